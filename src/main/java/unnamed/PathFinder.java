/*
 * Finds a tile path for a MoveableBlock by best-first search over the four neighbours of each grid
 * cell. The open and closed lists are singly linked PathNode chains hung off static sentinel
 * heads. The goal cell is also static, so every instance shares this state and searches must not
 * overlap. findPath turns pixel positions into tiles. searchPath stores the packed path in
 * actor.path and resets pathIndex.
 */
package unnamed;

public class PathFinder {

    private GameEngine map;

    /**
     * Goal tile of the current search; searchPath sets it at the start of each search.
     */
    protected static int targetX;
    protected static int targetY;

    private static final int[] STEP_DX = {0, -1, 0, 1};
    private static final int[] STEP_DY = {-1, 0, 1, 0};

    private static final int SEARCH_CAPACITY = 512;

    /**
     * Sentinel heads: the first real node is next, and the sentinel is never part of the path.
     */
    private static PathNode openList = new PathNode();
    private static PathNode closedList = new PathNode();

    public PathFinder(GameEngine m) {
        map = m;
    }

    /**
     * Pixel to tile is integer division. For example, with tileSize 16, posX 40 maps to column 2.
     */
    public int[] findPath(MoveableBlock actor, int dstX, int dstY) {
        int startX = actor.posX / GameMap.tileSize;
        int startY = actor.posY / GameMap.tileSize;
        int endX = dstX / GameMap.tileSize;
        int endY = dstY / GameMap.tileSize;
        return searchPath(startX, startY, endX, endY, actor);
    }

    private int[] searchPath(int startX, int startY, int endX, int endY, MoveableBlock actor) {
        targetX = endX;
        targetY = endY;

        openList.next = null;
        closedList.next = null;

        appendNode(openList, new PathNode(startX, startY, null));

        PathNode cursor = null;

        // Takes the lowest totalCost node. If it is the goal, the loop stops and the node stays in
        // the open list. Otherwise the node moves to closed and its neighbours are added. A cell's
        // parent is fixed when the cell is first found, and its cost is never reconsidered.
        while (openList.next != null) {
            cursor = popCheapest();
            if (cursor.x == targetX && cursor.y == targetY) {
                break;
            }

            // Appending first briefly chains the rest of the open list behind cursor in the closed
            // list. removeNode then nulls cursor.next, which cuts that tail off again.
            appendNode(closedList, cursor);
            removeNode(openList, cursor);

            for (int dir = 0; dir < 4; dir++) {
                int nx = cursor.x + STEP_DX[dir];
                int ny = cursor.y + STEP_DY[dir];

                // A neighbour is accepted only if it is inside the grid, not yet in either list,
                // and free for this actor.
                if (nx >= 0 && nx < map.tileMap.gridCols
                        && ny >= 0 && ny < map.tileMap.gridRows
                        && !containsNode(nx, ny, openList)
                        && !containsNode(nx, ny, closedList)
                        && map.tileMap.isFreeCell(actor, nx, ny)) {
                    appendNode(openList, new PathNode(nx, ny, cursor));
                }
            }
        }

        // No path means the open list ran dry, as a found goal stays in it. When start equals
        // goal, the path has one cell.
        if (openList.next == null) {
            actor.path = null;
        } else {
            // 坐标打包为 (y << 16) + x，按起点到终点的顺序存放
            int[] buffer = new int[SEARCH_CAPACITY];
            int count = 0;
            while (cursor != null) {
                buffer[count++] = (cursor.y << 16) + cursor.x;
                cursor = cursor.parent;
            }
            actor.path = new int[count];
            for (int i = 0; i < count; i++) {
                actor.path[count - i - 1] = buffer[i];
            }
            actor.pathIndex = 0;
        }

        // Emptying both sentinels drops every node, so the next search starts from empty lists.
        openList.next = null;
        closedList.next = null;
        return actor.path;
    }

    /**
     * Walks to the tail on every append, so cost grows with list length.
     */
    private static void appendNode(PathNode list, PathNode node) {
        while (list.next != null) {
            list = list.next;
        }
        list.next = node;
    }

    /**
     * Matches by identity, not by coordinates, and detaches the removed node's next link.
     */
    private static void removeNode(PathNode list, PathNode node) {
        PathNode prev = list;
        PathNode cur = list.next;
        while (cur != null) {
            if (cur == node) {
                prev.next = cur.next;
                cur.next = null;
                return;
            }
            prev = cur;
            cur = cur.next;
        }
    }

    /**
     * Matches by coordinates, so a cell is never queued twice.
     */
    private static boolean containsNode(int x, int y, PathNode list) {
        boolean found = false;
        PathNode cur = list.next;
        while (cur != null) {
            if (cur.x == x && cur.y == y) {
                found = true;
                break;
            }
            cur = cur.next;
        }
        return found;
    }

    /**
     * The open list must not be empty. The strict < keeps the earliest of several equal-cost
     * nodes. The chosen node is not unlinked here.
     */
    private static PathNode popCheapest() {
        PathNode best = openList.next;
        PathNode iter = best.next;
        while (iter != null) {
            if (iter.totalCost < best.totalCost) {
                best = iter;
            }
            iter = iter.next;
        }
        return best;
    }
}
