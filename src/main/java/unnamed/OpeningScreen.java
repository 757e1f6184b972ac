/*
 * Plays the opening story as a state machine, and also serves as a ring-burst effect when created
 * with the no-argument constructor. Setup order is onEnter (particles, random, text box), then
 * onExit and onPause (the left and right animations), then onResume (reset to state 0). update
 * spawns falling particles each tick. The story starts once a particle dies at or below y 220.
 * After that, each state waits for the text box to finish, waits ten more ticks, and then sets the
 * next line and animation frame. render draws the animations or rings, the particles, a black bar
 * and the text.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class OpeningScreen implements Screen {

	int tickCount = 0;

	/**
	 * Ticks left before the next story step. It is only decremented while the text box reports
	 * finished, and is reset to 10 at every step.
	 */
	int countdown = 0;

	boolean hitGround;

	int storyIndex;

	/**
	 * State s (1-10) shows storyLines[s-1], and storyIndex records which line is showing.
	 */
	String[] storyLines = new String[]{
		"那是一个发生在寒冷冬天里的故事……",
		"建安十三年秋，曹操起兵数十万南征，刘表亡，其子刘琮降曹。刘备弃新野败走襄阳。",
		"诸葛亮临危受命，出使东吴。",
		"同年冬，曹操伐吴，在诸葛亮借东风的帮助下，孙刘联军大破曹军于赤壁。\n赤壁之战就这样结束了。",
		"可是，不幸的事突然发生了。",
		"诸葛亮从借东风的高台下来时，不慎滑了一下，然后就摔了下去。",
		"更不幸的是",
		"他的脸先着地了……",
		"之后，诸葛亮一直沉睡不醒，没人知道他会变成什么样。",
		"两个月过去了……"};

	/**
	 * Wrap box passed to every setWrappedText call.
	 */
	int textWidth = 160;
	int textHeight = 40;

	ScrollingText textBox;

	int state;

	Vector particles;

	Random random;

	SpriteHolder leftAnim;

	SpriteHolder rightAnim;
	/**
	 * Instances built with no arguments have no particles, text box or animations, so only
	 * startBubbles and paintBubbles may be called on them.
	 */
	public OpeningScreen[] subScenes = new OpeningScreen[2];

	GameCanvas sceneManager;
	public OpeningScreen() {



	}
	public OpeningScreen(GameCanvas sceneManager) {



		this.sceneManager = sceneManager;
	}
	/**
	 * Calls release on both sprites, so onExit and onPause must have run. Afterwards update and
	 * render would dereference nulls until setup runs again.
	 */
	public void release() {
		this.particles = null;
		this.random = null;
		this.textBox = null;
		this.leftAnim.getSprite().release();
		this.leftAnim = null;
		this.rightAnim.getSprite().release();
		this.rightAnim = null;
	}

	public void enter() {

	}

	/**
	 * Must run before update or render, which use particles, random and textBox without null
	 * checks.
	 */
	public void onEnter() {
		this.particles = new Vector(20, 10);
		this.random = new Random();
		this.textBox = new ScrollingText();
		// render runs before the first line is set; MIDP takes a null font as the default, the host throws.
		this.textBox.setFont(GameConfig.smallFont);
	}

	public void onExit() {
		// Only creates the left animation; onPause creates the right one.
		this.leftAnim = new SpriteHolder("/opening_ui", 0, false);

	}

	public void onPause() {
		this.rightAnim = new SpriteHolder("/opening_ui", 6, false);

	}

	/**
	 * render also dereferences both animations, so both load methods must run before the first
	 * render.
	 */
	public void onResume() {
		this.countdown = 10;
		this.hitGround = false;
		this.setState(0);

	}

	public void onDestroy() {
	}

	public void update() {
	
		this.spawnParticle();
		this.updateParticles();
		// The skip key leaves immediately for screen 11, the same target as the end of the story.
		if (GameConfig.isRightSoftKey()) {
			BaseScene.resetKeys();
			this.sceneManager
				.switchScreen(11, 0);
			return;
		}
		

		// States that show an animation pass true to setWrappedText and play the sprite each tick.
		// Once the sprite has finished, they move text phase 2 to phase 4.
		switch (state) {
		case 0:
			// State 0 waits for hitGround, which updateParticles latches.
			if (this.hitGround) {
				this.storyIndex = 0;
				this.textBox.setWrappedText(
					this.storyLines[this.storyIndex],
					GameConfig.smallFont,
					this.textWidth,
					this.textHeight,
					3,
					false);
				this.setState(1);
			}
			break;
		case 1:
			if (this.textBox.isFinished()) {
				// Pre-decrement from 10 reaches 0 on the tenth finished tick.
				if (--this.countdown == 0) {

					this.countdown = 10;
					this.leftAnim.setVisible(true);
					this.leftAnim.setFrameAndRow(0, 1);
					this.storyIndex = 1;
					this.textBox.setWrappedText(
						this.storyLines[this.storyIndex],
						GameConfig.smallFont,
						this.textWidth,
						this.textHeight,
						3,
						true);
					this.setState(2);
				}
			}
			break;
		case 2:
			this.leftAnim.getSprite().play(this.leftAnim.getFrame(), this.leftAnim.getRow());
			if (this.leftAnim.getSprite().isFinished()
				&& this.textBox.getPhase() == 2) {
				this.textBox.setPhase(4);
			}
			if (this.textBox.isFinished()) {

				if (--this.countdown == 0) {

					this.countdown = 10;
					this.leftAnim.setFrameAndRow(1, 1);
					this.leftAnim.setVisible(true);
					this.storyIndex = 2;
					this.textBox.setWrappedText(
						this.storyLines[this.storyIndex],
						GameConfig.smallFont,
						this.textWidth,
						this.textHeight,
						3,
						true);
					this.setState(3);
				}
			}
			break;
		case 3:
			this.leftAnim.getSprite().play(this.leftAnim.getFrame(), this.leftAnim.getRow());
			if (this.leftAnim.getSprite().isFinished()
				&& this.textBox.getPhase() == 2) {
				this.textBox.setPhase(4);
			}
			if (this.textBox.isFinished()) {

				if (--this.countdown == 0) {

					this.countdown = 10;
					this.leftAnim.setFrameAndRow(5, 1);
					this.leftAnim.setVisible(true);
					this.rightAnim.setVisible(true);
					this.rightAnim.setFrameAndRow(6, 1);
					this.storyIndex = 3;
					this.textBox.setWrappedText(
						this.storyLines[this.storyIndex],
						GameConfig.smallFont,
						this.textWidth,
						this.textHeight,
						3,
						true);
					this.setState(4);
					// The ring effects must exist before state 4 reads them.
					for (int i = 0; i < this.subScenes.length; i++) {
						this.subScenes[i] = new OpeningScreen();
					}

				}

			}
			break;
		case 4:
			this.leftAnim.getSprite().play(this.leftAnim.getFrame(), this.leftAnim.getRow());
			this.rightAnim.getSprite().play(this.rightAnim.getFrame(), this.rightAnim.getRow());
			// At sprite frame 9 both rings start at the first entry of their buttonPos path, using
			// ring mode 2 and color sets A and B.
			if (this.leftAnim.getSprite().frame == 9) {
				this.subStep ++ ;
				this.subScenes[0].startBubbles(
					ScreenLayout.buttonPos[0][0][0],
					ScreenLayout.buttonPos[0][0][1],
					2,
					0);
				this.subScenes[1].startBubbles(
					ScreenLayout.buttonPos[1][0][0],
					ScreenLayout.buttonPos[1][0][1],
					2,
					1);
			} else if (this.leftAnim.getSprite().frame > 9
				&& this.leftAnim.getSprite().frame < 9 + ScreenLayout.buttonPos[0].length) {
				for (int i = 0; i < this.subScenes.length; i++) {
					this.subScenes[i].centerX = ScreenLayout.buttonPos[i][this.subStep][0];
					this.subScenes[i].centerY = ScreenLayout.buttonPos[i][this.subStep][1];

				}
				this.subStep ++ ;
		
			}

			if (this.leftAnim.getSprite().isFinished()
				&& this.rightAnim.getSprite().isFinished()
				&& this.textBox.getPhase() == 2) {
				this.textBox.setPhase(4);
			}
			{

				if (this.textBox.isFinished()) {

					if (--this.countdown == 0) {

						this.countdown = 10;

						this.storyIndex = 4;
						this.textBox.setWrappedText(
							this.storyLines[this.storyIndex],
							GameConfig.smallFont,
							this.textWidth,
							this.textHeight,
							3,
							false);
						this.setState(5);

					}

				}
			}
			break;
		case 5:
			if (this.textBox.isFinished()) {

				if (--this.countdown == 0) {

					this.countdown = 10;
					this.leftAnim.setVisible(true);
					this.leftAnim.setFrameAndRow(2, 1);
					this.storyIndex = 5;
					this.textBox.setWrappedText(
						this.storyLines[this.storyIndex],
						GameConfig.smallFont,
						this.textWidth,
						this.textHeight,
						3,
						true);
					this.setState(6);
				}
			}
			break;
		case 6:
			this.leftAnim.getSprite().play(this.leftAnim.getFrame(), this.leftAnim.getRow());
			if (this.leftAnim.getSprite().isFinished()
				&& this.textBox.getPhase() == 2) {
				this.textBox.setPhase(4);
			}
			if (this.textBox.isFinished()) {

				if (--this.countdown == 0) {

					this.countdown = 10;
					this.leftAnim.setVisible(false);
					this.storyIndex = 6;
					this.textBox.setWrappedText(
						this.storyLines[this.storyIndex],
						GameConfig.smallFont,
						this.textWidth,
						this.textHeight,
						3,
						false);
					this.setState(7);
				}
			}
			break;
		case 7:
			if (this.textBox.isFinished()) {

				if (--this.countdown == 0) {

					this.countdown = 10;
					this.leftAnim.setVisible(true);
					this.leftAnim.setFrameAndRow(3, 1);
					this.storyIndex = 7;
					this.textBox.setWrappedText(
						this.storyLines[this.storyIndex],
						GameConfig.smallFont,
						this.textWidth,
						this.textHeight,
						3,
						true);
					this.setState(8);
				}
			}
			break;
		case 8:
			this.leftAnim.getSprite().play(this.leftAnim.getFrame(), this.leftAnim.getRow());
			if (this.leftAnim.getSprite().isFinished()
				&& this.textBox.getPhase() == 2) {
				this.textBox.setPhase(4);
			}
			if (this.textBox.isFinished()) {

				if (--this.countdown == 0) {

					this.countdown = 10;
					this.leftAnim.setVisible(true);
					this.leftAnim.setFrameAndRow(4, 1);
					this.storyIndex = 8;
					this.textBox.setWrappedText(
						this.storyLines[this.storyIndex],
						GameConfig.smallFont,
						this.textWidth,
						this.textHeight,
						3,
						true);
					this.setState(9);
				}
			}
			break;
		case 9:
			this.leftAnim.getSprite().play(this.leftAnim.getFrame(), this.leftAnim.getRow());
			if (this.leftAnim.getSprite().isFinished()
				&& this.textBox.getPhase() == 2) {
				this.textBox.setPhase(4);
			}
			if (this.textBox.isFinished()) {

				if (--this.countdown == 0) {

					this.countdown = 10;
					this.leftAnim.setVisible(false);
					this.storyIndex = 9;
					this.textBox.setWrappedText(
						this.storyLines[this.storyIndex],
						GameConfig.smallFont,
						this.textWidth,
						this.textHeight,
						3,
						false);
					this.setState(10);
				}
			}
			break;
		// The last state leaves for screen 11 ten ticks after the final line finishes.
		case 10:
			if (this.textBox.isFinished()) {

				if (--this.countdown == 0) {

					this.countdown = 10;
					this.sceneManager.switchScreen(
						11,
						0);
				}
			}
			break;
		}
	}

	public void render(Graphics graphics) {
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

		// The right animation or the rings are drawn only in state 4. While the left sprite is
		// inside the ring frame window, the rings replace the right animation.
		if (this.rightAnim.isVisible()) {
			if (this.state == 4) {
				if (this.leftAnim.getSprite().frame >= 9
					&& this.leftAnim.getSprite().frame < 9 + ScreenLayout.buttonPos[0].length) {
					// The outer screen's own centerX and centerY are passed as the drawing offset.
					this.subScenes[0].paintBubbles(graphics, this.centerX, this.centerY);
					this.subScenes[1].paintBubbles(graphics, this.centerX, this.centerY);

				} else {
					this.rightAnim.getSprite().draw(graphics, ScreenLayout.halfWidth, ScreenLayout.halfHeight);
				}
			}
		}
		if (this.leftAnim.isVisible()) {

			this.leftAnim.getSprite().draw(
				graphics,
				ScreenLayout.halfWidth,
				ScreenLayout.halfHeight);
		}

		for (int i = 0; i < this.particles.size(); i++) {
			((Sparkle) this.particles.elementAt(i)).draw(graphics);
		}
		// Covers everything from y 220 down, so particles are hidden below the line where
		// hitGround triggers. The text sits 40 pixels into this bar.
		int barHeight = 220;
		graphics.setColor(0);
		graphics.fillRect(0, barHeight, GameConfig.screenWidth, GameConfig.screenHeight - barHeight);
		graphics.fillRect(0, 0, 0, GameConfig.screenHeight);
		graphics.fillRect(
			GameConfig.screenWidth - 0,
			0,
			0,
			GameConfig.screenHeight);
		this.textBox.render(
			graphics,
			ScreenLayout.boxX,
			barHeight + 40,
			0xffffff,
			Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffff);
		// Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, which places the skip label in the
		// bottom-right corner.
		graphics.drawString(
			"跳过",
			GameConfig.screenWidth,
			GameConfig.screenHeight,
			40);
	}

	private void setState(int newState) {
		this.state = newState;
	}

	private int windDir;

	private int windTimer;

	/**
	 * Adds one particle per tick until 40 exist. Each has color 0-3, a random x, y 0, width 0-2,
	 * lifetime 2-7 and rate 1-2.
	 */
	private void spawnParticle() {
		if (this.particles.size() < 40) {
			int color = Math.abs(this.random.nextInt()) % 4;
			int x = Math.abs(this.random.nextInt()) % GameConfig.screenWidth;
			int y = 0;
			int width = (Math.abs(this.random.nextInt()) % 3);
			int lifetime = (Math.abs(this.random.nextInt()) % 6 + 2);
			int rate = Math.abs(this.random.nextInt()) % 2 + 1;
			Sparkle spark = new Sparkle();
			spark.start(color, x, y, width, lifetime, rate);
			this.particles.addElement(spark);
		}
	}

	private void updateParticles() {
		// The wind direction holds for a random 1-2 extra ticks, then flips randomly to +1 or -1.
		if (this.windTimer > 0) {
			--this.windTimer;
		} else {
			this.windTimer = Math.abs(this.random.nextInt()) % 2 + 1;
			this.windDir = (this.random.nextInt() > 0 ? 1 : -1);
		}
		// The loop iterates backwards so removing a particle does not skip the next one.
		for (int i = this.particles.size() - 1; i >= 0; --i) {
			Sparkle spark = (Sparkle) this.particles.elementAt(i);
			if (spark.isActive()) {
				spark.update(this.windDir);
			} else {
				// hitGround latches here and is cleared only by onResume.
				if (!this.hitGround && spark.getPosY() >= 220) {
					this.hitGround = true;
				}
				this.particles.removeElement(spark);
			}
		}
	}

	private int[] colorSetA = new int[]{
		0x000000,
		0xf9fcf8,
		0xfcf3c8,
		0xf89530,
		0xff7018,
		0xf82600,
		0xc80002,
		0x710001,
		0x30000c};

	private int[] colorSetB = new int[]{
		0x000000,
		0xf9fbbe,
		0xa5fafd,
		0x25f0b4,
		0x04d8bd,
		0x09bdff,
		0x058edd,
		0x044cae,
		0x30000c};

	private int[] colorSetC = new int[]{
		0x000000,
		0xfafafa,
		0xe2e2e2,
		0x949494,
		0x8b8b8b,
		0x7c7c7c,
		0x646464,
		0x383838,
		0x181818};

	/**
	 * Ring i has diameter 20 + 10*i, so five rings measure 20, 30, 40, 50 and 60.
	 */
	public final int ringBaseSize = 20;

	public final int ringStep = 10;

	public int centerX = 0;

	public int centerY = 0;

	public int colorMode = 0;

	public boolean animating;

	/**
	 * Static, so every instance shares it, and the latest startBubbles call sets the mode for all
	 * rings. paintBubbles requires it to be 1 or 2.
	 */
	public static int mode = 0;

	public int frameIndex = 1;

	/**
	 * Each entry is an index into the active color set. Row r lists the colors for rings from the
	 * innermost outward.
	 */
	public byte[][] fadeFramesA = {
		{ 1, 2, 3, 4, 5, 6, 7, 8 },
		{ 2, 3, 4, 5, 6, 7, 8 },
		{ 3, 4, 5, 6, 7, 8 },
		{ 4, 5, 6, 7, 8 },
		{ 5, 6, 7, 8 },
		{ 6, 7, 8 },
		{ 7, 8 },
		{ 8 }};

	public byte[][] fadeFramesB = {
		{ 1, 2, 3, 4, 5 },
		{ 2, 3, 4, 5, 6 },
		{ 3, 4, 5, 6, 7 },
		{ 4, 5, 6, 7, 8 },
		{ 5, 6, 7, 8 },
		{ 6, 7, 8 },
		{ 7, 8 },
		{ 8 }};

	/**
	 * colorSet selects the color set: 0 for colorSetA, 1 for colorSetB, anything else colorSetC.
	 */
	public void startBubbles(int x, int y, int ringMode, int colorSet) {
		this.centerX = x;
		this.centerY = y;
		mode = ringMode;
		this.colorMode = colorSet;
		this.animating = true;
		this.frameIndex = 1;
	}
	public int subStep = 0;

	/**
	 * Draws one frame per call. With fadeFramesB, frameIndex runs 1..7 and animating clears after
	 * the seventh frame.
	 */
	public void paintBubbles(Graphics g, int x, int y) {
		if (this.animating) {

			byte[][] fadeFrames = null;

			if (mode == 1) {
				fadeFrames = this.fadeFramesA;
			} else if (mode == 2) {
				fadeFrames = this.fadeFramesB;
			}

			// Rings are drawn from largest to smallest so that smaller rings paint over larger
			// ones. For fadeFramesB row 1, the ring of size 60 uses color index 6 and the ring of
			// size 20 uses index 2.
			for (int i = fadeFrames[this.frameIndex].length - 1; i >= 0; i--) {
				int currentSize = this.ringBaseSize + (i * this.ringStep);
				if (this.colorMode == 0) {
					g.setColor(this.colorSetA[fadeFrames[this.frameIndex][i]]);

				} else if (this.colorMode == 1) {
					g.setColor(this.colorSetB[fadeFrames[this.frameIndex][i]]);

				} else {
					g.setColor(this.colorSetC[fadeFrames[this.frameIndex][i]]);

				}
				g.fillArc(
					(this.centerX - (currentSize / 2)) - x,
					(this.centerY - (currentSize / 2)) - y,
					currentSize,
					currentSize,
					0,
					360);

			}

			this.frameIndex += 1;
			if (this.frameIndex >= fadeFrames.length) {
				this.animating = false;
				this.frameIndex = 1;
			}
		}
	}
}
