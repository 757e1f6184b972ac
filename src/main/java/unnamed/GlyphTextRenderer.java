/*
 * Draws a string by looking each character up in a fixed table and choosing one of three drawing
 * paths from its table position. Positions 0-177 are cut from a grid image, digits and a few
 * symbols from a one-row strip, and the remaining letters are drawn with the small font through
 * ScrollingText. The constructor loads both images and builds the table; drawText advances a pen
 * position by each drawn character's width.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GlyphTextRenderer {

	private Image glyphImage;

	private Image symbolImage;

	private int glyphWidth;

	private int glyphHeight;

	private int symbolWidth;
	private int symbolHeight;

	/**
	 * Maps a one-character string to its table position as a decimal string. 业, 都 and 中 are listed
	 * twice, and the later put overwrites the earlier one, so the higher position is used.
	 */
	private Hashtable glyphIndex;
	
		private ScrollingText colorText;


	public GlyphTextRenderer() {
		this.glyphImage = Utils.loadImage("/b06");
		this.symbolImage = Utils.loadImage("/b05");
		this.colorText = new ScrollingText();
		this.glyphWidth = 14;
		this.glyphHeight = 14;
		this.symbolWidth = 9;
		this.symbolHeight = 14;
		

		this.glyphIndex = new Hashtable();

		// Positions 0-177 are glyph-image cells, 178-190 (digits, ?, !, ↑) are symbol-strip cells,
		// and 191-194 (A-D) use the font. drawText hard-codes these bounds, so an insertion shifts
		// every later position.
		String[] glyphChars = new String[]{
			"辽", "东", "幽", "州", "青", "并", "冀", "徐",
			"允", "西", "安", "长", "新", "野", "洛", "阳",
			"予", "扬", "建", "业", "江", "夏", "交", "沙",
			"荆", "定", "零", "陵", "衡", "郁", "林", "涪",
			"凉", "平", "成", "都", "汉", "中", "云", "南",
			"永", "晶", "刘", "备", "孙", "权", "曹", "操",
			"表", "璋", "所", "属", "收", "城", "防", "商",
			"业", "要", "塞", "都", "市", "大", "中", "小",
			"型", "需", "进", "攻", "结", "束", "本", "确",
			"认", "吗", "是", "否", "资", "金", "不", "足",
			"可", "获", "夺", "得", "提", "高", "和", "降",
			"低", "军", "的", "战", "略", "胜", "利", "灭",
			"亡", "年", "月", "-", "发", "展", "巩", "固",
			"道", "具", "武", "器", "征", "税", "会", "对",
			"等", "级", "强", "化", "还", "按", "键", "开",
			"始", "宝", "石", "最", "能", "继", "续", "功",
			"个", "仙", "桃", "灵", "芝", "虹", "剑", "龙",
			"鳞", "铠", "时", "间", "机", "太", "术", "下",
			"场", "斗", "自", "动", "回", "复", "生", "命",
			"无", "双", "击", "力", "御", "限", "欢", "迎",
			"购", "买", "什", "么", "多", "只", "持", "有",
			"了", "从", "使", "用", "教", "学", "之", "计",
			"返", "到",
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
			"?", "!", "↑", "A", "B", "C", "D"};

		for (int i = 0; i < glyphChars.length; i++) {
			this.glyphIndex.put(glyphChars[i], Integer.toString(i));
		}
	}

	public void drawText(
		Graphics graphics,
		String name,
		int x,
		int y) {
		if (name != null) {
			name = name.trim();
			int pos = x;
			// A character missing from glyphIndex draws nothing and does not move pos.
			for (int i = 0; i < name.length(); i++) {
				String curChar = new Character(name.charAt(i)).toString();
				if (this.glyphIndex.containsKey(curChar)) {
					int charIndex = Integer.parseInt((String) this.glyphIndex.get(curChar));
					if (charIndex <= 177) {
						// The glyph image is a grid ten cells wide. Index 23 is column 3, row 2,
						// so the image is drawn at (pos-42, y-28) and the 14x14 clip shows only
						// that cell.
						graphics.setClip(pos, y, this.glyphWidth, this.glyphHeight);
						graphics.drawImage(
							this.glyphImage,
							pos - charIndex % 10 * this.glyphWidth,
							y - charIndex / 10 * this.glyphHeight,
							0);
						pos += this.glyphWidth;
					} else
					if (charIndex <= 190) {
						// The symbol image is a single row: "5" has index 183, which is column 5,
						// so the image is drawn at pos-45.
						graphics.setClip(pos, y, this.symbolWidth, this.symbolHeight);
						graphics.drawImage(
							this.symbolImage,
							pos - (charIndex - 178) * this.symbolWidth,
							y,
							0);
						pos += this.symbolWidth;

					} else {
						// The clip is one pixel larger on every side than the character's font
						// box.
						graphics.setClip(
							pos - 1,
							y - 1,
							GameConfig.smallFont.stringWidth(curChar) + 2,
							GameConfig.smallFont.getHeight() + 2);
						this.colorText.drawTextColored(
							graphics,
							curChar,
							pos,
							y,
							0,
							0xffde00,
							0,
							GameConfig.smallFont);
						pos += GameConfig.smallFont.stringWidth(curChar);

					}
				}
			}
		
			// Each branch narrowed the clip, so the full screen is restored before returning.
			graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		}
	}
}
