package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sparkle {
    private int shape;

    private int posX;

    private int posY;

    private int velocityX;

    private int velocityY;

    private int phase;

    private int driftTarget;

    private boolean active;

    private int color;

    public void start(int shape, int x, int y, int velocX, int velocY,
            int driftTarget) {
        setShape(shape);
        setPosX(x);
        setPosY(y);
        setVelocityX(velocX);
        setVelocityY(velocY);

        // 初始化状态
        phase = 1;
        this.driftTarget = driftTarget;

        // 形状0-2为白色
        if (shape == 0 | shape == 1 | shape == 2)
            setColor(0xffffff);
        // 其余为浅灰色
        else
            setColor(0xefefef);

        setActive(true);
    }

    /**
     * driftTarget is multiplied by windDir in place on every call, so a wind of -1 flips its sign
     * and 1 keeps it. Any other factor would compound, for example 2 turns 2 into 4, 8, 16, and 0
     * leaves it at 0 from then on.
     */
    public void update(int windDir) {
        // 如果对象未激活，则返回
        if (!active)
            return;

        // 目标值乘以倍率
        driftTarget *= windDir;

        // phase steps one unit toward driftTarget and drops to 0 on reaching it. With driftTarget 3 and
        // a start of 1, it runs 2, 3, 0, 1, 2 and so on, and that value is added to velocityX.
        if (phase < driftTarget)
            // 如果未到目标值，则自增
            phase++;
        else if (phase > driftTarget)
            // 如果超过目标值，则自减
            phase--;
        else
            // 到达目标值则归零
            phase = 0;

        // 根据当前中间值更改水平方向的速率
        velocityX += phase;

        // 限制水平速率范围
        if (velocityX < -6)
            velocityX = -6;
        else if (velocityX > 6)
            velocityX = 6;

        // 根据速率来移动x,y位置
        posX += velocityX;
        // Vertical speed is never changed after start.
        posY += velocityY;

        // 超出边界则停用
        if (posX < -20 || posX > 260 || posY > 220)
            active = false;
    }

    public void draw(Graphics g) {
        // 如果未激活，则不显示出来
        if (!active)
            return;

        // Shapes 3 and 4 draw the same small plus. Any other value draws nothing.
        switch (shape) {
            case 0:
                g.setColor(color);
                g.fillRect(posX - 2, posY - 1, 4, 2);
                g.fillRect(posX - 1, posY - 2, 2, 4);
                break;
            case 1:
                g.setColor(color);
                g.fillRect(posX - 1, posY - 2, 2, 4);
                g.fillRect(posX + 1, posY - 1, 1, 2);
                break;
            case 2:
                g.setColor(color);
                g.fillRect(posX - 2, posY - 1, 4, 2);
                g.fillRect(posX - 1, posY + 1, 2, 1);
                break;
            case 3:
                g.setColor(color);
                g.fillRect(posX - 1, posY, 3, 1);
                g.fillRect(posX, posY - 1, 1, 3);

                break;
            case 4:
                g.setColor(color);
                g.fillRect(posX - 1, posY, 3, 1);
                g.fillRect(posX, posY - 1, 1, 3);

                break;
        }
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public void setVelocityX(int velocX) {
        velocityX = velocX;
    }

    public void setVelocityY(int velocY) {
        velocityY = velocY;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
