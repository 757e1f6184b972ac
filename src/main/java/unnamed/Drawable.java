package unnamed;

public interface Drawable {
    /**
     * Action offsets from the facing for units below phase 2. Each facing (0, 21, 42, 63) owns 21
     * actions: 0 stand, 1 walk, 2 to 8 the normal chain (states 1 to 7), 9 to 15 the strong chain
     * (states 8 to 14), 16 burst start (state 15), 17 frenzy opener, 18 hit (state 17), 19
     * knockdown (state 18) and 20 death (state 19).
     *
     * States 1, 3, 5 and 7 play these offsets, and states 2, 4 and 6 the offset plus one.
     */
    public static final int[] walkActions = {2, 4, 6, 8};

    /**
     * States 8, 10, 12 and 14 play these offsets, and states 9, 11 and 13 the offset plus one.
     */
    public static final int[] attackActions = {9, 11, 13, 15};

    /**
     * The five steps of the state 16 frenzy: the opener, then the actions of states 8, 10, 12 and
     * 14. comboFrames gives each step's play count.
     */
    public static final int[] comboActions = {17, 9, 11, 13, 15};
    public static final int[] comboFrames = {1, 1, 1, 1, 1};

    /**
     * Forward moves in pixels per frame, by actionState - 1 (states 1 to 19) and frame, for phases
     * 0 and 1. classMoves is by unit class, then actionState - 30 (state 30 by attackMode - 1,
     * states 35 to 38 rows 5 to 8). The rows are empty, so no frame moves the unit.
     */
    public static final int[][] phaseZeroMoves = new int[19][0];
    public static final int[][] phaseOneMoves = new int[19][0];
    public static final int[][][] classMoves = new int[9][9][0];
}
