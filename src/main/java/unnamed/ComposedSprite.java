/*
 * Holds one animation frame built from shared SceneElement parts, plus a list of typed hit
 * rectangles. Each part is placed at its own offset and has a transform byte. ResourceBank calls
 * load after it has read its parts, so each part id read here indexes bank.parts. draw paints the
 * parts in stored order, and getBounds measures their union relative to the frame origin.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class ComposedSprite {

    public int index;
    protected SceneElement[] parts;
    protected short[] offsetX;
    protected short[] offsetY;
    protected byte[] flips;
    protected Rect[] hitBoxes;

    /**
     * The stream holds a short part count, then for each part a short id, short x, short y and a
     * transform byte. After that come a byte box count and five shorts per box. Any exception is
     * swallowed, leaving the arrays partly filled.
     */
    protected void load(int i, DataInputStream in, ResourceBank bank) {
        try {
            index = i;
            short n = in.readShort();
            offsetX = new short[n];
            offsetY = new short[n];
            flips = new byte[n];
            parts = new SceneElement[n];
            for (int j = 0; j < n; j++) {
                short id = in.readShort();
                SceneElement el = bank.parts[id];
                offsetX[j] = in.readShort();
                offsetY[j] = in.readShort();
                flips[j] = in.readByte();
                parts[j] = el;
            }
            byte boxes = in.readByte();
            hitBoxes = new Rect[boxes];
            for (int j = 0; j < boxes; j++) {
                Rect box = new Rect();
                box.x = in.readShort();
                box.y = in.readShort();
                box.width = in.readShort();
                box.height = in.readShort();
                box.type = in.readShort();
                hitBoxes[j] = box;
            }
        } catch (Exception ignored) {
        }
    }

    public void draw(Graphics g, int x, int y) {
        for (int i = 0; i < parts.length; i++) {
            SceneElement el = parts[i];
            byte f = flips[i];
            el.paint(g, x + offsetX[i], y + offsetY[i], f);
        }
    }

    /**
     * Worked case: part A at (0,0), 10x8, transform 0, and part B at (5,-2), 10x8, transform 4.
     * Min is (0,-2). maxX = max(10, 5+8) = 13 and maxY = max(8, -2+10) = 8. The result is
     * Rect(0,-2,13,10).
     */
    public Rect getBounds() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i++) {
            SceneElement el = parts[i];
            byte f = flips[i];
            minX = Math.min(offsetX[i], minX);
            minY = Math.min(offsetY[i], minY);
            // 变换值 >= 4 时宽高互换
            maxX = Math.max(offsetX[i] + (f < 4 ? el.width : el.height), maxX);
            maxY = Math.max(offsetY[i] + (f < 4 ? el.height : el.width), maxY);
        }
        return new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Returns the frame's own array, so changing an entry changes this frame.
     */
    public Rect[] getHitBoxes() {
        return hitBoxes;
    }
}
