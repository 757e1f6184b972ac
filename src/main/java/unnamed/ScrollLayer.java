/*
 * Background image layer that drifts across a GameMap. load reads its file name, start position,
 * per-axis step intervals and tiled flag from a stream. draw both paints it relative to the map
 * camera and advances its drift, so each draw call is one frame of motion.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollLayer {
    public String fileName;
    public Image image;
    public int x, y;
    public int xStepFrames;
    public int yStepFrames;
    public int xFrameCounter;
    public int yFrameCounter;
    public boolean tiled;
    public GameMap map;

    public ScrollLayer(GameMap map) {
        this.map = map;
    }

    public void draw(Graphics g) {
        int drawX = x - map.cameraLeft;
        int drawY = y - map.cameraTop;
        // Drawing is skipped when the image lies wholly off screen, but the drift below still
        // advances.
        if (drawX + image.getWidth() >= 0 && drawX <= GameConfig.screenWidth && drawY + image.getHeight() >= 0
                && drawY <= GameConfig.screenHeight) {
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        ++xFrameCounter;
        ++yFrameCounter;
        // Moves one pixel every xStepFrames draws, and 0 disables motion on that axis. With
        // xStepFrames 3, x grows by 1 on every third draw.
        if (xStepFrames != 0 && xFrameCounter == xStepFrames) {
            xFrameCounter = 0;
            ++x;
        }
        if (yStepFrames != 0 && yFrameCounter == yStepFrames) {
            yFrameCounter = 0;
            ++y;
        }
        // Leaving the map on one side wraps the layer to the other: past mapWidth goes to 0,
        // fully left of 0 goes to mapWidth.
        if (x + image.getWidth() < 0) {
            x = map.mapWidth;
        } else if (x > map.mapWidth) {
            x = 0;
        }
        if (y + image.getHeight() < 0) {
            y = map.mapHeight;
        } else if (y > map.mapHeight) {
            y = 0;
        }
    }

    public void load(DataInputStream dis) throws IOException {
        fileName = dis.readUTF();
        image = Utils.loadImage("/" + fileName);
        x = dis.readShort();
        y = dis.readShort();
        // The step intervals are single signed bytes read after the two short coordinates; this
        // field order must match the data.
        xStepFrames = dis.readByte();
        yStepFrames = dis.readByte();
        tiled = dis.readBoolean();
    }
}
