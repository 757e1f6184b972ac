/*
 * Keeps actors in a doubly linked list threaded through MoveableBlock fields: partner links
 * forward and sibling links back. head and size are tracked here. add appends at the tail, sort
 * reorders by getBottom ascending and rebuilds the back links, and clear detaches the list.
 */
package unnamed;

public class RoleList {

    public MoveableBlock head;
    public int size;

    public void add(MoveableBlock actor) {
        if (head == null) {
            head = actor;
            System.out.println("add new role");
        } else {
            // This only applies when the list already has a head. An actor whose phase is below 2
            // but not -1 or -2 (for example 0 or 1) is dropped if an actor with the same phase
            // exists. size is then unchanged. Phases -1, -2 and 2 or above are always appended.
            if (actor.phase != -1 && actor.phase != -2 && actor.phase < 2
                    && findById(actor.phase) != null) {
                return;
            }
            MoveableBlock last = lastNode();
            last.partner = actor;
            actor.sibling = last;
        }
        size++;
    }

    /**
     * head must be non-null; the early return gives the same node the loop would.
     */
    private MoveableBlock lastNode() {
        MoveableBlock node = head;
        if (node.partner == null) {
            return node;
        }
        while (node.partner != null) {
            node = node.partner;
        }
        return node;
    }

    public MoveableBlock findById(int id) {
        for (MoveableBlock node = head; node != null; node = node.partner) {
            if (node.phase == id) {
                return node;
            }
        }
        return null;
    }

    /**
     * Worked case with bottoms 30, 20, 10. Pass one finds 10, whose predecessor is 20, and the
     * non-adjacent swap gives 10, 20, 30. Pass two starts at 20, finds no smaller value, and the
     * loop ends.
     */
    public void sort() {
        if (head == null) {
            return;
        }

        // 选择排序：每轮把剩余节点中 getBottom() 最小的移到当前位置
        MoveableBlock prev = null;
        MoveableBlock node = head;
        while (node.partner != null) {
            MoveableBlock minPrev = node;
            MoveableBlock minCurr = node;
            MoveableBlock scan = node;
            while (scan.partner != null) {
                if (minCurr.getBottom() > scan.partner.getBottom()) {
                    minPrev = scan;
                    minCurr = scan.partner;
                }
                scan = scan.partner;
            }
            if (node != minCurr) {
                MoveableBlock next = minCurr.partner;
                if (node == head) {
                    head = minCurr;
                } else {
                    prev.partner = minCurr;
                }
                // When the minimum directly follows node, minPrev is node itself. The general
                // branch would then set minCurr.partner to minCurr, creating a self-loop.
                if (node.partner == minCurr) {
                    minCurr.partner = node;
                    node.partner = next;
                } else {
                    minCurr.partner = node.partner;
                    minPrev.partner = node;
                    node.partner = next;
                }
            }
            prev = minCurr;
            node = prev.partner;
        }

        // 重建反向链接
        head.sibling = null;
        MoveableBlock r = head;
        while (r != null && r.partner != null) {
            r.partner.sibling = r;
            r = r.partner;
        }
    }

    /**
     * Back links are cleared on every node. Forward links are cut only at head, which leaves the
     * chain unreachable from this list.
     */
    public void clear() {
        if (head == null) {
            return;
        }
        MoveableBlock r = head;
        while (r != null) {
            r.sibling = null;
            r = r.partner;
        }
        head.sibling = null;
        head.partner = null;
        head = null;
        size = 0;
    }
}
