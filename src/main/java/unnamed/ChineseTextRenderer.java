/*
 * Draws a short Chinese string from one image sheet of 14 by 14 pixel cells laid out in a single
 * row. The constructor maps each supported character to its column index. Drawing clips to one
 * cell per character and offsets the whole sheet so only that column shows. dispose releases the
 * sheet and map, so no drawing may follow it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChineseTextRenderer {
	private Image glyphSheet;
	private int glyphWidth;
	private int glyphHeight;
	private Hashtable glyphIndex;

	public ChineseTextRenderer() {
			this.glyphIndex = new Hashtable();
			// The character 将 appears twice; the later put overwrites the earlier one, so it maps
			// to column 11, not 9.
			String[] glyphs = { "战", "役", "评", "价", "击", "破", "敌", "兵", "副", "将", "主", "将", "分", "总" };
			for (int i = 0; i < glyphs.length; ++i) {
					this.glyphIndex.put(glyphs[i], Integer.toString(i));
			}
			this.glyphWidth = 14;
			this.glyphHeight = 14;
			this.glyphSheet = Utils.loadImage("/zi.png");
	}

	public void drawChineseText(final Graphics g, String text, int x, int y, final int anchor) {
			if (text == null) {
					return;
			}
			text = text.trim();
			int startX = x;
			switch (anchor) {
					// Anchors other than these two draw from x. Every
					// character advances one cell, even when it has no glyph.
					case Graphics.TOP | Graphics.RIGHT: {
							startX = x - text.length() * this.glyphWidth;
							break;
					}
					case Graphics.TOP | Graphics.HCENTER: {
							// Example: "总分" centred at x 100 has a width of 2 × 14 = 28, so
							// drawing starts at 86.
							startX = x - text.length() * this.glyphWidth / 2;
							break;
					}
			}
			for (int i = 0; i < text.length(); ++i) {
					final String glyph = new Character(text.charAt(i)).toString();
					// A character missing from the map is skipped but still advances one cell, so
					// it leaves a 14-pixel gap.
					if (this.glyphIndex.containsKey(glyph)) {
							final int index = Integer.parseInt((String)this.glyphIndex.get(glyph));
							// Clip to one cell and shift the sheet so the wanted glyph shows through.
							g.setClip(startX, y, this.glyphWidth, this.glyphHeight);
							g.drawImage(this.glyphSheet, startX - index * this.glyphWidth, y, 0);
					}
					startX += this.glyphWidth;
			}
			// The clip is reset to the whole screen rather than to whatever the caller had set
			// before.
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
	}

	/**
	 * After this, drawChineseText would throw on the null map, so the renderer must not be used
	 * again.
	 */
	public void dispose() {
			this.glyphSheet = null;
			this.glyphIndex.clear();
			this.glyphIndex = null;
	}
}
