/*
 * A screen that the canvas passes drawing, ticks, key events and hiding to.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameScene {
    void onHide();

    void render(Graphics g);

    void update();

    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);
}
