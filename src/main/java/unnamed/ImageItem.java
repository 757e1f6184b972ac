/*
 * A single map tile that draws a tileSize square from the top-left corner of its image using its
 * transform, or fills a solid square when no image is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem {
    protected Image image;
    protected byte transform;
    public int index = -1;
    private int fillColor;

    public ImageItem() {
    }

    public ImageItem(Image image, int index) {
        this.image = image;
        this.index = index;
    }

    public void draw(Graphics g, int posX, int posY) {
        if (this.image != null) {
            BorderPainter.drawRegionFrom(g, this.image, posX, posY, 0, 0, GameMap.tileSize, GameMap.tileSize, this.transform);
        } else {
            g.setColor(this.fillColor);
            g.fillRect(posX, posY, GameMap.tileSize, GameMap.tileSize);
        }

    }

    public void setTransform(byte transform) {
        this.transform = transform;
    }
}
