/*
 * A map entity that draws its whole image, shifted by the view offset and with its stored
 * transform, only while it is active and has an image set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Decoration extends Entity {
    private byte transform;
    public Image image;
    public String label;

    public Decoration() {
    }

    public void render(Graphics g, int offsetX, int offsetY) {
        if (this.isActive() && this.image != null) {
            BorderPainter.drawRegionFrom(g, this.image, this.posX - offsetX, this.posY - offsetY, 0, 0, this.image.getWidth(), this.image.getHeight(), this.transform);
        }
    }

    public void resetState() {
    }

    public void setTransform(byte transform) {
        this.transform = transform;
    }

    /**
     * Clearing the image stops render from drawing anything until a new image is assigned.
     */
    public void afterTurn() {
        this.image = null;
    }
}
