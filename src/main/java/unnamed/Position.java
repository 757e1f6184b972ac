package unnamed;

/**
 * Mutable integer point. move adds deltas in place with no bounds check, so values wrap on int
 * overflow.
 */
public class Position {
    private int x;
    private int y;

    /**
     * 默认构造函数，初始化坐标为 (0, 0)
     */
    public Position() {
    }

    /**
     * 带参构造函数，初始化坐标
     *
     * @param x 横坐标
     * @param y 纵坐标
     */
    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 获取 x 坐标
     *
     * @return x 坐标值
     */
    public int getX() {
        return x;
    }

    /**
     * 设置 x 坐标
     *
     * @param x 横坐标
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * 获取 y 坐标
     *
     * @return y 坐标值
     */
    public int getY() {
        return y;
    }

    /**
     * 设置 y 坐标
     *
     * @param y 纵坐标
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * 移动坐标
     *
     * @param dx x 方向位移
     * @param dy y 方向位移
     */
    public void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * 设置坐标
     *
     * @param x 横坐标
     * @param y 纵坐标
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
