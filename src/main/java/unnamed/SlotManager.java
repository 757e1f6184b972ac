/*
 * Tracks 19 slots, each named by an id copied from a row of effectTable, through a timed state
 * machine driven by static calls. init must run first to fill slotIds and sortedOrder. activate
 * sets a slot ACTIVE and stamps the time, and tryConsume turns ACTIVE into CONSUMED. tick is
 * polled repeatedly: it moves ACTIVE or CONSUMED slots older than 500 ms to REUSE and clears READY
 * slots to NONE. deactivate sets READY.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class SlotManager {

    public static boolean enabled = false;
    public static boolean paused = false;

    /**
     * The row init copies is chosen by effectTable[0][0]. The copy takes 19 entries, which only
     * the 19-entry rows 1 to 4 can supply.
     */
    private final static byte[][] effectTable = new byte[][]{
        {1, 3, 2, 1, 1, 1, 1, 2, 4},
        {1, 2, 3, 4, 5, 6, 7, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57},
        {1, 6, 2, 5, 20, 21, 22, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57},
        {1, 2, 3, 4, 5, 21, 22, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57},
        {15, 16, 17, 18, 24, 22, 21, 42, 35, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57}
    };

    /**
     * The values do not follow the lifecycle order. The flow is NONE, then ACTIVE (activate), then
     * CONSUMED (consume), then REUSE (after 500 ms in tick). A separate path is READY
     * (deactivate), then NONE on the next tick.
     */
    private static final byte STATE_NONE = 0;
    private static final byte STATE_READY = 1;
    private static final byte STATE_ACTIVE = 2;
    private static final byte STATE_CONSUMED = 4;
    private static final byte STATE_REUSE = 3;

    private static final byte OP_ACTIVATE = 0;
    private static final byte OP_DEACTIVATE = 1;
    private static final byte OP_COOLDOWN = 2;
    private static final byte OP_CLEAR = 3;
    private static final byte OP_CLEAR_ALL = 4;
    private static final byte OP_CONSUME = 5;
    private static final byte OP_IS_COOLDOWN = 6;
    private static final byte OP_IS_READY = 7;
    private static final byte OP_NUKE = 8;
    private static final byte OP_ANY_BUSY = 9;

    /**
     * These are parallel arrays indexed by slot: the id, the state and the time of the last
     * activation.
     */
    public static byte[] slotIds = new byte[19];
    public static byte[] slotStates = new byte[19];
    public static long[] slotTimes = new long[19];

    /**
     * Read only by sortGroups.
     */
    private static int[][] slotGroups = new int[][]{{0}, {2}, {1}, {3}, {4}, {0, 0}, {1, 1}, {2, 2}, {3, 3}, {0, 0, 1}};

    public static int[] sortedOrder;

    /**
     * Selection sort on group length, descending, and not stable. For the shown groups,
     * sortedOrder comes out as {9,5,6,7,8,1,2,3,4,0}.
     */
    private static void sortGroups() {
        int[][] order = new int[slotGroups.length][2];
        int i;
        for (i = 0; i < order.length; i++) {
            order[i][0] = i;
            order[i][1] = slotGroups[i].length;
        }
        // 按组长度从大到小排序
        for (i = 0; i < order.length - 1; i++) {
            int best = i;
            for (int j = i + 1; j < order.length; j++) {
                if (order[best][1] < order[j][1]) {
                    best = j;
                }
            }
            if (best != i) {
                int idx = order[best][0];
                order[best][0] = order[i][0];
                order[i][0] = idx;
                int size = order[best][1];
                order[best][1] = order[i][1];
                order[i][1] = size;
            }
        }
        sortedOrder = new int[order.length];
        for (i = 0; i < order.length; i++) {
            sortedOrder[i] = order[i][0];
        }
    }

    public static void init(MIDlet context) {
        System.arraycopy(effectTable[effectTable[0][0]], 0, slotIds, 0, 19);
        sortGroups();
    }



    public static void activate(int id) {
        handleCommand(OP_ACTIVATE, id);
    }

    public static void deactivate(int id) {
        handleCommand(OP_DEACTIVATE, id);
    }
        /**
         * ACTIVE and CONSUMED slots leave only after more than 500 ms since activate. READY is
         * cleared on the very next tick, whatever the time.
         */
        public static void tick() {
        int i;
        for (i = 0; i < SlotManager.slotStates.length; i++) {
            switch (slotStates[i]) {
                case STATE_ACTIVE:
                    if (System.currentTimeMillis() - slotTimes[i] > 500L) {
                        handleCommand(OP_COOLDOWN, slotIds[i]);
                    }
                    break;
                case STATE_CONSUMED:
                    if (System.currentTimeMillis() - slotTimes[i] > 500L) {
                        handleCommand(OP_COOLDOWN, slotIds[i]);
                    }
                    break;
                case STATE_READY:
                    handleCommand(OP_CLEAR, slotIds[i]);
                    break;
            }
        }
    }

	

    /**
     * Takes a slot index, not an id. The id is then searched again, so the first slot holding that
     * id is the one affected.
     */
    public static boolean tryConsume(int slot) {
        return handleCommand(OP_CONSUME, slotIds[slot]);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int abs(int num) {
        if (num < 0) {
            num = 0 - num;
        }
        return num;
    }

    /**
     * Because of abs, -5 and 5 find the same slot. Returns the first matching index, or -1.
     */
    private static int indexOfSlot(int id) {
        int target = abs(id);
        for (int j = 0; j < SlotManager.slotIds.length; j++) {
            if (SlotManager.slotIds[j] == target) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Slot operations return false, and change nothing, when the id is not found. OP_CLEAR_ALL
     * always returns true. OP_NUKE does the same reset but reports whether any slot was busy.
     */
    public static boolean handleCommand(int opcode, int id) {
        switch (opcode) {
            case OP_ACTIVATE: {
                int slot = indexOfSlot(id);
                if (slot < 0) {
                    return false;
                }
                SlotManager.slotStates[slot] = STATE_ACTIVE;
                slotTimes[slot] = System.currentTimeMillis();
                return true;
            }
            case OP_DEACTIVATE: {
                int slot = indexOfSlot(id);
                if (slot < 0) {
                    return false;
                }
                SlotManager.slotStates[slot] = STATE_READY;
                return true;
            }
            case OP_COOLDOWN: {
                int slot = indexOfSlot(id);
                if (slot < 0) {
                    return false;
                }
                SlotManager.slotStates[slot] = STATE_REUSE;
                return true;
            }
            case OP_CLEAR: {
                int slot = indexOfSlot(id);
                if (slot < 0) {
                    return false;
                }
                SlotManager.slotStates[slot] = STATE_NONE;
                slotTimes[slot] = 0L;
                return true;
            }
            case OP_CLEAR_ALL:
                for (int k = 0; k < SlotManager.slotStates.length; k++) {
                    SlotManager.slotStates[k] = STATE_NONE;
                    slotTimes[k] = 0L;
                }
                return true;
            case OP_CONSUME: {
                int slot = indexOfSlot(id);
                if (slot < 0) {
                    return false;
                }
                // Only an ACTIVE slot can be consumed, so a second consume before the next
                // activate returns false.
                if (SlotManager.slotStates[slot] == STATE_ACTIVE) {
                    SlotManager.slotStates[slot] = STATE_CONSUMED;
                    return true;
                }
                return false;
            }
            case OP_IS_COOLDOWN: {
                int slot = indexOfSlot(id);
                if (slot < 0) {
                    return false;
                }
                if (SlotManager.slotStates[slot] == STATE_REUSE) {
                    return true;
                }
                return false;
            }
            case OP_IS_READY: {
                int slot = indexOfSlot(id);
                if (slot < 0) {
                    return false;
                }
                if (SlotManager.slotStates[slot] == STATE_READY) {
                    return true;
                }
                return false;
            }
            case OP_NUKE: {
                int count = 0;
                for (int k = 0; k < SlotManager.slotStates.length; k++) {
                    if (SlotManager.slotStates[k] != STATE_NONE) {
                        count++;
                        SlotManager.slotStates[k] = STATE_NONE;
                        slotTimes[k] = 0L;
                    }
                }
                return count > 0;
            }
            case OP_ANY_BUSY:
                for (int k = 0; k < SlotManager.slotStates.length; k++) {
                    if (SlotManager.slotStates[k] != STATE_NONE) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }
}
