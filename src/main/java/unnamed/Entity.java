/*
 * Base class for map objects that have a position, a size, a draw order and an active flag.
 * Subclasses draw themselves relative to the map's top-left corner and react after each turn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Entity {
    public int phase;

    public int posX;
    public int posY;
    public int width;

    public int height;
    public int zOrder;
    /**
     * New entities start active. Missile clears this flag until its delay runs out.
     */
    private boolean active = true;
    public int priority;

    public int getBottom() {
        return posY + height;
    }

    public int getLeft() {
        return posX;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public boolean isActive() {
        return active;
    }

    public abstract void render(Graphics g, int mapLeft, int mapTop);

    public abstract void afterTurn();

    public abstract void resetState();
}
