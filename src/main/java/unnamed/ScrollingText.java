/*
 * Lays out text and animates it onto an MIDP Graphics, one frame per render call. setWrappedText
 * or setText stores the lines, clamps the box size, derives how many lines fit and selects an
 * effect, which may set a starting phase. Each render call then draws one frame of that effect and
 * advances the shared counters (offset, tick, charIndex, highlightLine, colorIndex, phase).
 * Effects 2, 3, 4 and 5 can set finished; the others loop or stay static until the caller changes
 * state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollingText {


	private int width;
	private int height;
	private int visibleLines;
	private int lineCount;
	/**
	 * Index of the first visible line for effects 0 to 4, but a horizontal pixel shift for the
	 * single-line effects 5 and 6.
	 */
	private int offset;
	/**
	 * How many characters of the highlighted line effect 2 has revealed.
	 */
	private int charIndex;
	private int highlightLine;
	private Font font;
	/**
	 * Shared index into the three color tables; effects 3 and 4 step it each frame and use it both
	 * as a color and as the progress of a one-line slide.
	 */
	private int colorIndex;
	private int[] grayColors = {0x333333, 0x666666, 0x808080, 0xCCCCCC, 0xFFFFFF};
	private int[] shadowColors = {0x000000, 0x1B0D00, 0x361B00, 0x522800, 0x6D3600};
	private int[] glowColors = {0xFFDE00, 0xE7BF00, 0xCFA000, 0xB88100, 0xA06200};
	/**
	 * With effect 3, chooses whether the last page stays lit (phase 2) or fades out and finishes
	 * (phase 4).
	 */
	private boolean holdAtEnd;
	private int phase;
	private String[] lines;
	private int effect;
	private boolean finished;

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setVisibleLines(int visibleLines) {
		this.visibleLines = visibleLines;
	}

	public int getVisibleLines() {
		return visibleLines;
	}

	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}

	public int getLineCount() {
		return lineCount;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}

	public int getPhase() {
		return phase;
	}

	/**
	 * Phase 3 starts colorIndex at the last table index so the slide counts down from no shift,
	 * while phases 0 and 1 start at index 0. Effect 3 changes its own phases by plain assignment,
	 * so these resets apply only when this method is called.
	 */
	public void setPhase(int phase) {
		this.phase = phase;
		if(this.phase == 3) {
			this.colorIndex = this.shadowColors.length - 1;
			this.tick = 0;
		} else if(this.phase == 1) {
			this.tick = 0;
			this.colorIndex = 0;
		} else if(this.phase == 0) {
			this.colorIndex = 0;
		}
	}

	/**
	 * Effect 3 starts fading in from phase 0 and effect 4 starts static in phase 1; other effects
	 * leave phase as it was.
	 */
	public void setEffect(int effect) {
		this.effect = effect;
		if(this.effect == 3) {
			setPhase(0);
		} else if(this.effect == 4) {
			setPhase(1);
		}
	}

	/**
	 * Also restarts the typewriter: the highlighted line becomes the first visible one with no
	 * characters revealed.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
		this.highlightLine = offset;
		this.charIndex = 0;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Unlike setOffset this keeps charIndex, which effect 2 has already reset to 0 by the time it
	 * scrolls.
	 */
	public void scrollBy(int offset) {
		this.offset += offset;
		this.highlightLine = this.offset;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Breaks lines greedily against getWidth(), so the width must be stored first. Each '\n' ends
	 * a line and is dropped. A character that would push the running width past the limit starts
	 * the next line; with width 20 and 6-pixel characters, "abcd" becomes "abc" and "d". The
	 * remainder is always appended, so "" gives one empty line and a trailing newline gives a
	 * trailing empty line.
	 */
	public final String[] wrapText(String str, final Font f) {
		if(str == null) {
			return null;
		}
		Vector temp = new Vector();
		int width = 0;
		int i = 0;
		while(str.length() > i) {
			switch(str.charAt(i)) {
				case '\n':
					temp.addElement(str.substring(0, i));
					width = 0;
					str = str.substring(i + 1);
					i = 0;
					break;
				case '\t':
					// tabs are expanded to seven spaces in place
					StringBuffer string = new StringBuffer(str);
					string.deleteCharAt(i);
					string.insert(i, "       ");
					str = string.toString();
					// i is not advanced, so the next pass measures the first inserted space.
					break;
				default:
					if(width + f.charWidth(str.charAt(i)) > this.getWidth()) {
						temp.addElement(str.substring(0, i));
						width = 0;
						// The overflowing character is kept, not consumed, so it begins the next
						// line.
						str = str.substring(i);
						i = 0;
						break;
					}
					width += f.charWidth(str.charAt(i));
					++i;
			}
		}
		temp.addElement(str);
		String[] ret = new String[temp.size()];
		temp.copyInto(ret);
		return ret;
	}

	/**
	 * Font and effect are set before the sizes because the clamps and the line count read the
	 * font, and width is stored before wrapText measures against it. Height is raised to at least
	 * one font line, so visibleLines is at least 1; for example, height 50 with a 12-pixel font
	 * gives 4.
	 */
	public void setWrappedText(String text, Font f, int width, int height, int effect, boolean holdAtEnd) {
		this.setFont(f);
		this.setEffect(effect);
		this.setFinished(false);
		this.setOffset(0);
		if(height < f.getHeight()) {
			this.setHeight(f.getHeight());
		} else {
			this.setHeight(height);
		}
		if(width < f.charWidth('\u54C8')) {
			this.setWidth(f.charWidth('\u54C8'));
		} else {
			this.setWidth(width);
		}
		this.setVisibleLines(this.getHeight() / this.getFont().getHeight());
		this.lines = this.wrapText(text, f);
		if(this.lines != null) {
			this.setLineCount(this.lines.length);
		}
		this.holdAtEnd = holdAtEnd;
		this.tick = 0;
	}

	/**
	 * Keeps the text as one unwrapped line. Effect 6 starts the text just past the right edge
	 * using the unclamped width argument. For effects other than 5 and 6, offset, highlightLine
	 * and charIndex keep their earlier values.
	 */
	public void setText(String text, Font f, int width, int height, int effect) {
		this.setFont(f);
		this.setEffect(effect);
		if(effect == 5) {
			this.setOffset(0);
		} else if(effect == 6) {
			this.setOffset(width);
		}
		this.setFinished(false);
		if(height < f.getHeight()) {
			this.setHeight(f.getHeight());
		} else {
			this.setHeight(height);
		}
		if(width < f.charWidth('\u54C8')) {
			this.setWidth(f.charWidth('\u54C8'));
		} else {
			this.setWidth(width);
		}
		this.setVisibleLines(this.getHeight() / this.getFont().getHeight());
		this.lines = new String[] {text};
		if(this.lines != null) {
			this.setLineCount(this.lines.length);
		}
		this.tick = 0;
	}

	/**
	 * Frame counter shared by all effects, serving as a delay, a step divider or a hold timer;
	 * both text setters reset it.
	 */
	int tick;

	public ScrollingText() {}

	public ScrollingText(int width) {
	}


	/**
	 * Draws one frame and advances the animation, so timings below count calls. The color argument
	 * only shows in effect 2; the other effects set their own colors before drawing.
	 */
	public void render(Graphics g, int x, int y, int color, final int anchor) {
		int i = 0;
		g.setColor(color);
		g.setFont(font);
		switch(effect) {
			case 0:
				for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
					drawText(g, lines[i], x, y + this.font.getHeight() * (i - this.offset), anchor, this.font);
				}
				break;
			case 1:
				this.tick++;
				if(!this.isFinished()) {
					for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
						// Row spacing uses this.font's height while the glyphs come from
						// GameConfig.defaultFont.
						drawText(g, lines[i], x, y + this.font.getHeight() * (i - this.offset), anchor, GameConfig.defaultFont);
					}
					// Advances one line every 5 ticks; stepping past the last full page wraps back
					// to offset 0, so this effect loops and never sets finished.
					if(this.tick % 5 == 0 && this.offset <= this.lines.length - this.getVisibleLines()) {
						// With fewer lines than visible rows the bound above is negative, so the
						// text never scrolls.
						++this.offset;
						if(this.offset > (this.lines.length - this.getVisibleLines())) {
							this.tick = 0;
							this.offset = 0;
						}
					}
				}
				break;
			case 2:
				// typewriter: reveal the highlighted line one character at a time
				this.tick++;
				if(!this.isFinished()) {
					for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
						if(i < this.highlightLine) {
							g.drawString(this.lines[i], x, y + this.font.getHeight() * (i - this.offset), anchor);
						}
						if(i == this.highlightLine) {
							g.drawSubstring(this.lines[i], 0, this.charIndex, x, y + this.font.getHeight() * (i - this.offset), anchor);
							// Reveals one character every second tick; completing a line (an empty line
							// at once) moves the highlight down and restarts tick.
							if(this.tick % 2 == 0) {
								++this.charIndex;
								// The second test holds whenever i is in the visible range, so
								// finishing a line always advances the highlight.
								if(this.charIndex >= this.lines[i].length() && this.highlightLine - this.offset < this.getVisibleLines()) {
									++this.highlightLine;
									this.charIndex = 0;
									this.tick = 0;
								}
							}
						}
					}
					// The page turns ten frames after its last row is revealed. For example, with
					// 3 visible rows and 5 lines, offset becomes 3 and the run ends when
					// highlightLine reaches 5 and ten more frames pass. The break skips the
					// end-of-text check for this frame.
					if(highlightLine - this.offset == this.getVisibleLines() && this.tick == 10) {
						this.scrollBy(this.getVisibleLines());
						if(this.offset >= this.lineCount) {
							this.setFinished(true);
						}
						break;
					}
					if(this.highlightLine == this.getLineCount() && this.tick == 10) {
						this.setFinished(true);
					}
				}
				break;
			case 3:
				// gray fade: 0 fade in, 1 hold, 3 scroll up one line, 2 stay, 4 fade out
				if(!this.isFinished()) {
					if(this.phase == 0) {
						// Fade in: frames use entries 0 to 3, after which colorIndex rests at the
						// last entry for the hold.
						g.setColor(this.grayColors[this.colorIndex]);
						for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
							g.drawString(this.lines[i], x, y + this.font.getHeight() * (i - this.offset), anchor);
						}
						++this.colorIndex;
						if(this.colorIndex == this.grayColors.length - 1) {
							this.tick = 0;
							this.phase = 1;
						}
					} else if(this.phase == 1) {
						g.setColor(this.grayColors[this.colorIndex]);
						for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
							g.drawString(this.lines[i], x, y + this.font.getHeight() * (i - this.offset), anchor);
						}
						this.tick++;
						// After 20 lit frames, the page slides if lines remain below it; otherwise
						// it holds or fades out according to holdAtEnd.
						if(this.tick == 20) {
							if(this.offset < (this.lineCount - this.visibleLines)) {
								this.colorIndex = this.grayColors.length - 2;
								this.phase = 3;
							} else {
								if(this.holdAtEnd) {
									this.phase = 2;
								} else {
									this.phase = 4;
								}
							}
						}
					} else if(this.phase == 3) {
						// t grows as colorIndex counts 3, 2, 1, 0. With a 12-pixel font t is 3, 6,
						// 9, 12, so on the last frame the page sits a full line higher, and
						// scrollBy(1) then redraws it in the same place with t 0.
						int t = ((this.grayColors.length - 1 - this.colorIndex) * this.font.getHeight()) / (this.grayColors.length - 1);
						// One extra row is drawn so the incoming line slides into the bottom slot
						// while the top line darkens.
						for(i = this.offset; i - this.offset < this.getVisibleLines() + 1 && i < this.lines.length; ++i) {
							if(i == this.offset) {
								g.setColor(this.grayColors[this.colorIndex]);
							} else {
								g.setColor(this.grayColors[this.grayColors.length - 1]);
							}
							g.drawString(this.lines[i], x, y + this.font.getHeight() * (i - this.offset) - t, anchor);
						}
						--this.colorIndex;
						if(this.colorIndex == -1) {
							this.colorIndex = this.grayColors.length - 1;
							this.tick = 0;
							this.phase = 1;
							this.scrollBy(1);
						}
					} else if(this.phase == 2) {
						// Terminal hold: draws the lit page and never sets finished.
						g.setColor(this.grayColors[this.colorIndex]);
						for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
							g.drawString(this.lines[i], x, y + this.font.getHeight() * (i - this.offset), anchor);
						}
					} else if(this.phase == 4) {
						g.setColor(this.grayColors[this.colorIndex]);
						for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
							g.drawString(this.lines[i], x, y + this.font.getHeight() * (i - this.offset), anchor);
						}
						// Fades from the lit last entry down to 0 over five frames, then finishes.
						--this.colorIndex;
						if(this.colorIndex == -1) {
							this.setFinished(true);
							break;
						}
					}
				}
				break;
			case 4:
				if(!this.isFinished()) {
					// Draws statically with the current colorIndex and changes nothing, so leaving
					// this phase needs a setPhase call.
					if(this.phase == 1) {
						for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
							drawOutlined(g, lines[i], x, y + this.font.getHeight() * (i - this.offset), this.shadowColors[this.colorIndex], this.glowColors[this.colorIndex], anchor);
						}
					} else if(this.phase == 3) {
						// From setPhase(3) colorIndex starts at 4, so t runs from 0 to one full
						// line over five frames while rows are drawn one line lower, and the page
						// rises into place. Only the bottom visible row takes the changing colors;
						// the rest use entry 0.
						int t = ((this.shadowColors.length - 1 - this.colorIndex) * this.font.getHeight()) / (this.shadowColors.length - 1);
						for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
							int j = 0;
							if(!((i - this.offset) < (this.getVisibleLines() - 1))) {
								j = this.colorIndex;
							}
							drawOutlined(g, lines[i], x, y + this.font.getHeight() * (i - this.offset + 1) - t, this.shadowColors[j], this.glowColors[j], anchor);
						}
						// tick is reset on every pass, so colorIndex drops once per frame.
						this.tick++;
						if(this.tick == 1) {
							this.tick = 0;
							--this.colorIndex;
							if(this.colorIndex == -1) {
								this.colorIndex = 0;
								this.phase = 1;
							}
						}
					} else if(this.phase == 4) {
						for(i = this.offset; i - this.offset < this.getVisibleLines() && i < this.lines.length; ++i) {
							drawOutlined(g, lines[i], x, y + this.font.getHeight() * (i - this.offset), this.shadowColors[this.colorIndex], this.glowColors[this.colorIndex], anchor);
						}
						// Steps by two, so from 0 it draws entries 0, 2 and 4, then finishes when
						// the index reaches 6.
						this.colorIndex += 2;
						if(this.colorIndex >= this.shadowColors.length) {
							this.setFinished(true);
							break;
						}
					}
				}
				break;
			case 5:
				// single line scrolled left once, with a pause before and after
				if(!isFinished()) {
 					// The clip remains on g after render returns, and anchor is ignored here
 					// because text is positioned by its left-top corner.
 					g.setClip(x, y, width, height);
					drawText(g, lines[0], x - offset, y, Graphics.LEFT | Graphics.TOP, font);
					// Offset 0 is the opening pause of 12 frames. After it, scrolling starts only
					// if the text is wider than the box; otherwise the effect finishes at once.
					if(this.offset == 0) {
						this.tick++;
						if(this.tick == 12) {
							this.tick = 0;
							if(this.offset < font.stringWidth(lines[0]) - width) {
								this.offset += 6;
							} else
								this.setFinished(true);
						}
					} else {
						// Moves 6 pixels a frame until the tail is in view, then holds 12 frames;
						// text 100 wide in a 40-pixel box stops at offset 60 after ten steps.
						if(this.offset < font.stringWidth(lines[0]) - width) {
							this.offset += 6;
						} else {
							this.tick++;
							if(this.tick == 12)
								this.setFinished(true);
						}
					}
				}
				break;
			case 6:
				// marquee: single line scrolling left forever
				if(!isFinished()) {
					g.setClip(x, y, width, height);
					drawText(g, lines[0], x + offset, y, Graphics.LEFT | Graphics.TOP, font);
					// Moves 4 pixels left each frame and restarts at the right edge once the text
					// has fully left the box; this effect never finishes.
					this.offset -= 4;
					if(this.offset < -font.stringWidth(lines[0])) {
						this.offset = width;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the string shifted one pixel left, right, up and down in the outline color, then once
	 * on top, which leaves g's color set to color.
	 */
	private void drawOutlined(Graphics g, String str, int x, int y, int outlineColor, int color, int align) {
		g.setColor(outlineColor);
		g.drawString(str, x - 1, y, align);
		g.drawString(str, x + 1, y, align);
		g.drawString(str, x, y - 1, align);
		g.drawString(str, x, y + 1, align);
		g.setColor(color);
		g.drawString(str, x, y, align);
	}

	public void drawText(Graphics g, String str, int x, int y, int align, Font f) {
		g.setFont(f);
		// Uses the first shadow and glow entries, the same pair effect 4 shows at colorIndex 0.
		drawOutlined(g, str, x, y, this.shadowColors[0], this.glowColors[0], align);
	}

	public void drawTextColored(Graphics g, String str, int x, int y, int outlineColor, int color, int align, Font f) {
		g.setFont(f);
		drawOutlined(g, str, x, y, outlineColor, color, align);
	}
}
