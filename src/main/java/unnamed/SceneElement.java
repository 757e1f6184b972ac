/*
 * Holds one drawable element read from a binary stream. A type byte selects which fields load
 * reads and how paint draws them. Type 0 is an image region, types 1-9 are Graphics primitives,
 * and type 10 is text. paint takes its first point from the caller and its other coordinates from
 * the loaded fields.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneElement {
	protected int type;

	/**
	 * Stays -1 for types 0 and 10... wait, not 10: stays -1 for type 0, which reads no color, and
	 * paint still sets it.
	 */
	protected int color = -1;

	protected String text;

	protected int index;

	/**
	 * Used only by type 0, as the region's position within image.
	 */
	protected short x;

	protected short y;

	protected short width;

	protected short height;

	/**
	 * For arcs these are the start angle and arc angle. For rounded rectangles they are the corner
	 * arc sizes. For types 4 and 5 they are the third vertex.
	 */
	protected int x2;

	protected int y2;

	protected Image image;

	/**
	 * For types 1, 4 and 5, width and height are passed as the second point's coordinates rather
	 * than as a size.
	 */
	protected void paint(Graphics g, int x, int y, byte anchor) {
		g.setColor(this.color);

		switch (this.type) {
		case 0:
			BorderPainter.drawRegionAt(
				g,
				this.index,
				this.image,
				x,
				y,
				this.x,
				this.y,
				this.width,
				this.height,
				anchor);
			break;
		case 1:
			g.drawLine(x, y, this.width, this.height);
			break;

		case 2:
			g.drawRect(x, y, this.width, this.height);
			break;

		case 3:
			g.fillRect(x, y, this.width, this.height);
			break;

		case 4:
			// Type 4 outlines a triangle through (x, y), (width, height) and (x2, y2).
			g.drawLine(x, y, this.width, this.height);
			g.drawLine(this.x2, this.y2, this.width, this.height);
			g.drawLine(x, y, this.x2, this.y2);
			break;

		case 5:
			g.fillTriangle(x, y, this.width, this.height, this.x2, this.y2);
			break;

		case 6:
			g.drawArc(x, y, this.width, this.height, this.x2, this.y2);
			break;

		case 7:
			g.fillArc(x, y, this.width, this.height, this.x2, this.y2);
			break;

		case 8:
			g.drawRoundRect(x, y, this.width, this.height, this.x2, this.y2);
			break;

		case 9:
			g.fillRoundRect(x, y, this.width, this.height, this.x2, this.y2);
			break;

		case 10:
			BorderPainter.drawText(g, this.text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void load(int index, DataInputStream in, ResourceBank bank) {
		// Each record is a type byte followed by that type's fields: four shorts and an image byte
		// for 0, an int color for the rest, two shorts for 1-3, four shorts for 4-9, and a UTF
		// string for 10. Any exception is swallowed and leaves fields partly set.
		try {
			this.index = index;
			this.type = in.readByte();
			switch (this.type) {
			case 0:
				this.x = in.readShort();
				this.y = in.readShort();
				this.width = in.readShort();
				this.height = in.readShort();
				// This is a signed byte, so only bank indices 0-127 can be reached.
				byte imageNum = in.readByte();
				this.image = bank.images[imageNum];
				break;
			case 1:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				break;
			case 2:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				break;
			case 3:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				break;
			case 4:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				this.x2 = in.readShort();
				this.y2 = in.readShort();
				break;
			case 5:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				this.x2 = in.readShort();
				this.y2 = in.readShort();
				break;
			case 6:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				this.x2 = in.readShort();
				this.y2 = in.readShort();
				break;
			case 7:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				this.x2 = in.readShort();
				this.y2 = in.readShort();
				break;
			case 8:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				this.x2 = in.readShort();
				this.y2 = in.readShort();
				break;
			case 9:
				this.color = in.readInt();
				this.width = in.readShort();
				this.height = in.readShort();
				this.x2 = in.readShort();
				this.y2 = in.readShort();
				break;
			case 10:
				this.color = in.readInt();
				this.text = in.readUTF();
				break;
			}
		} catch (Exception e) {
		}
	}
}
