/*
 * Search node for PathFinder. The constructor scores a cell by its steps from the root plus its
 * Manhattan distance to PathFinder.targetX and targetY, so the target must be set before nodes are
 * built.
 */
package unnamed;

public class PathNode {
    public int x;
    public int y;
    public int depth;
    public int heuristic;
    public int totalCost;
    public PathNode parent;
    public PathNode next;

    public PathNode(int x, int y, PathNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;
        heuristic = Math.abs(PathFinder.targetY - y) + Math.abs(PathFinder.targetX - x);
        if (parent != null) {
            depth = parent.depth + 1;
        } else {
            depth = 0;
        }
        totalCost = depth + heuristic;
    }

    public PathNode() {
    }
}
