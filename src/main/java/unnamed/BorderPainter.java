/*
 * Paints framed boxes: the interior is filled with a solid colour, then one edge tile is repeated
 * along all four sides and one corner image is placed at each corner, using transformed copies of
 * the same two images. The four sides and four corners are drawn by drawBorderTiles, which
 * drawFramedBox calls only after it has narrowed the clip to the box. The caller's clip is saved
 * first and restored at the end. The remaining helpers pass text or image regions straight to the
 * Graphics object.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BorderPainter {
	/**
	 * Both border images are loaded once, when the class is first used; if a .png fails to load,
	 * Utils.loadImage returns null and the field stays null.
	 */
	public static Image borderImage0 = Utils.loadImage("/border0.png");
	public static Image borderImage1 = Utils.loadImage("/border1.png");
	public static void drawText(Graphics g, String text, int x, int y, int anchor) {
			g.drawString(text, x, y, anchor);
	}

	/**
	 * The fill comes first so the border images land on top of it, and the one-pixel inset leaves
	 * the outermost ring of the box to the border alone.
	 */
	public static void drawFramedBox(Graphics g, Image cornerImage, Image tileImage, int x, int y, int width, int height, int bgColor) {
			int prevClipX = g.getClipX();
			int prevClipY = g.getClipY();
			int prevClipW = g.getClipWidth();
			int prevClipH = g.getClipHeight();
			// Clipping to the box, within the caller's clip, keeps the last tile in each run from
			// spilling past the box when the length is not a multiple of the tile size.
			g.clipRect(x, y, width, height);
			g.setColor(bgColor);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
			drawBorderTiles(g, cornerImage, tileImage, x, y, width, height);
			g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}

	private static void drawBorderTiles(Graphics g, Image cornerImage, Image tileImage, int x, int y, int width, int height) {
			int tileW = tileImage.getWidth();
			int tileH = tileImage.getHeight();
			int cornerW = cornerImage.getWidth();
			int cornerH = cornerImage.getHeight();
			// Each run starts after the first corner and stops before the far one, for example
			// width 100, corner 10, tile 8: innerW is 96, so top tiles start at 10, 18, up to 90,
			// and the last one reaches 98, under the right-hand corner.
			int innerW = width - (cornerW - tileW) * 2;
			// Side tiles are drawn rotated, so they step by the tile width vertically.
			int innerH = height - (cornerH - tileW) * 2;
			// Top edge untransformed; the bottom run below reuses the tile with a drawRegion
			// transform code, anchored to the box's bottom edge.
			for (int offset = cornerW; offset < innerW; offset += tileW) {
					g.drawImage(tileImage, x + offset, y, Graphics.TOP | Graphics.LEFT);
			}
			for (int offset = cornerW; offset < innerW; offset += tileW) {
					g.drawRegion(tileImage, 0, 0, tileW, tileH, 1, x + offset, y + height, Graphics.BOTTOM | Graphics.LEFT);
			}
			for (int offset = cornerH; offset < innerH; offset += tileW) {
					g.drawRegion(tileImage, 0, 0, tileW, tileH, 6, x, y + offset, Graphics.TOP | Graphics.LEFT);
			}
			for (int offset = cornerH; offset < innerH; offset += tileW) {
					g.drawRegion(tileImage, 0, 0, tileW, tileH, 5, x + width, y + offset, Graphics.TOP | Graphics.RIGHT);
			}
			// Corners are drawn last so they cover the tile ends that run into them; each corner
			// is the same image with a different transform code and anchor.
			g.drawImage(cornerImage, x, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(cornerImage, 0, 0, cornerW, cornerH, 2, x + width, y, Graphics.TOP | Graphics.RIGHT);
			g.drawRegion(cornerImage, 0, 0, cornerW, cornerH, 1, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
			g.drawRegion(cornerImage, 0, 0, cornerW, cornerH, 3, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * The int parameter is ignored, and any exception from drawRegion, for example a source
	 * rectangle outside the image, is swallowed so nothing is drawn.
	 */
	public static void drawRegionAt(Graphics g, int dummy, Image image, int x, int y, int srcX, int srcY, int srcW, int srcH, int transform) {
			try {
					g.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception e) {
			}
	}

	/**
	 * Same as drawRegionAt without the unused int parameter.
	 */
	public static void drawRegionFrom(Graphics g, Image image, int x, int y, int srcX, int srcY, int srcW, int srcH, int transform) {
			try {
					g.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception e) {
			}
	}
}
