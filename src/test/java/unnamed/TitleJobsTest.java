/*
 * Drives the title flow end to end through a Host that starts the MIDlet, feeds keys and frames,
 * and reads, sets or calls members by dotted path. Most tests start with menu, which answers the
 * sound prompt and waits for title state 3; open then moves the cursor and selects. Screen checks
 * count light pixels in the last painted frame with light. The After method stops whatever Host
 * the test left in h, and JUnit makes a fresh instance, so a fresh h, for each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Jobs J1-J3 and J5-J10 of JOBS.md: start, title menu, opening, help, about, sound, quit, pause, loading. */
public class TitleJobsTest {
	/**
	 * Tests compare music() against this value, so assertNotEquals accepts any other player state.
	 */
	static final int STARTED = 400; // javax.microedition.media.Player.STARTED
	Host h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/** Starts the game and answers the sound prompt; returns on the main menu (title state 3). */
	Host menu(boolean sound) {
		// Waits up to 10 s for the sound prompt (state 1); LSK answers with sound on and RSK with
		// sound off, then up to 20 s for the main menu.
		h = Host.start();
		h.waitFor("canvas.menuScreen.state", 1, 10000);
		h.key(sound ? Host.LSK : Host.RSK);
		h.waitFor("canvas.menuScreen.state", 3, 20000);
		return h;
	}

	/** Moves the cursor down n entries and selects with the title's select key. */
	void open(int n) {
		// With n of 0 it selects the entry under the cursor, so open(0) starts a new game in j3.
		for (int i = 0; i < n; i++) h.key(Host.DOWN);
		// LEFT is the title's select key; j2 shows that '5' (fire) leaves the menu in state 3.
		h.key(Host.LEFT);
	}

	Object music() {
		return h.call("canvas.music.player.getState");
	}

	/** Counts light (white or yellow; text is smoothed) pixels in a box of the last painted frame. */
	int light(int x0, int y0, int x1, int y1) {
		// The mask keeps the top two bits of red and green and needs all four set, so white
		// 0xffffff and yellow 0xffff00 count while black or blue never do. The box is half-open,
		// so a 20 by 20 box counts at most 400 pixels.
		BufferedImage img = h.screen();
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((img.getRGB(x, y) & 0xc0c000) == 0xc0c000) n++;
		return n;
	}

	@Test
	public void j1LogoThenSoundPromptThenMenu() {
		h = Host.start();
		h.frames(3);
		assertEquals(0, h.get("canvas.menuScreen.state"));
		assertNotNull(h.get("canvas.menuScreen.logoImages.0"));
		// 400 means every pixel of the top-left 20 by 20 box is light, while the box at 110,150
		// must hold none.
		assertTrue("white logo page", light(0, 0, 20, 20) == 400 && light(110, 150, 130, 170) == 0);
		h.waitFor("canvas.menuScreen.state", 1, 10000);
		h.frames(2);
		assertEquals("black prompt page", 0, light(0, 0, 20, 20));
		assertTrue("是否开启声音", light(80, 140, 160, 165) > 0);
		h.key(Host.LSK);
		assertEquals(true, h.call("canvas.menuScreen.isSoundOn"));
		assertEquals(STARTED, music());
		h.waitFor("canvas.menuScreen.state", 3, 20000);
	}

	@Test
	public void j2MenuMovesOverSixEntries() {
		menu(false);
		// After i presses of DOWN the selection is i % 6, so the sixth press wraps to entry 0 and
		// checks frames[5].
		int[] frames = {2, 3, 4, 6, 7, 1}; // title_ui frame of entries 1..5, 0 (4: sound off)
		for (int i = 1; i <= 6; i++) {
			h.key(Host.DOWN);
			assertEquals(i % 6, h.get("canvas.menuScreen.selected"));
			assertEquals(frames[i - 1], h.call("canvas.menuScreen.menuPanel.getFrame"));
		}
		h.key(Host.UP);
		assertEquals(5, h.get("canvas.menuScreen.selected"));
		h.key('5'); // fire is not the title's select key
		assertEquals(3, h.get("canvas.menuScreen.state"));
	}

	@Test
	public void j3NewGamePlaysStoryAndSkipsToCampaign() {
		menu(false);
		open(0);
		assertEquals(14, h.get("canvas.screenId"));
		h.waitFor("GameCanvas.progress", 100, 5000);
		h.frames(2);
		assertTrue("跳过 label", light(200, 300, 240, 320) > 0);
		h.waitFor("canvas.openingScreen.state", 1, 15000);
		assertEquals(h.get("canvas.openingScreen.storyLines.0").toString().substring(0, 5),
				h.get("canvas.openingScreen.textBox.lines.0").toString().substring(0, 5));
		h.waitFor("canvas.openingScreen.state", 2, 15000);
		h.key(Host.RSK);
		assertEquals(11, h.get("canvas.screenId"));
		assertSame(h.get("canvas.campaignScreen"), h.get("canvas.currentScreen"));
	}

	@Test
	public void j5HelpPagesAndReturns() {
		menu(false);
		open(2);
		assertEquals(6, h.get("canvas.menuScreen.state"));
		assertEquals("【基本操作】", h.get("canvas.menuScreen.textPanel.lines.0"));
		// The test expects one DOWN to move the offset by one fewer than the visible line count,
		// and UP to bring it back to 0.
		int page = (Integer) h.call("canvas.menuScreen.textPanel.getVisibleLines") - 1;
		h.key(Host.DOWN);
		assertEquals(page, h.call("canvas.menuScreen.textPanel.getOffset"));
		h.key(Host.UP);
		assertEquals(0, h.call("canvas.menuScreen.textPanel.getOffset"));
		h.key(Host.RSK);
		assertEquals(3, h.get("canvas.menuScreen.state"));
	}

	@Test
	public void j6AboutShowsVersionAndReturns() {
		menu(false);
		open(3);
		assertEquals(5, h.get("canvas.menuScreen.state"));
		assertEquals("V1.0", h.get("canvas.menuScreen.textPanel.lines.1"));
		h.frames(2);
		assertTrue("about text painted", light(8, 40, 120, 120) > 0);
		h.key(Host.LSK);
		assertEquals(3, h.get("canvas.menuScreen.state"));
	}

	@Test
	public void j7SoundSwitchDrivesMusicPerScreen() {
		menu(false);
		assertNotEquals(STARTED, music());
		open(4);
		assertEquals(true, h.call("canvas.menuScreen.isSoundOn"));
		assertEquals(STARTED, music());
		h.key(Host.LEFT);
		assertEquals(false, h.call("canvas.menuScreen.isSoundOn"));
		assertNotEquals(STARTED, music());
		h.key(Host.LEFT);
		Object titleTrack = h.get("canvas.music.player");
		// From entry 4 three UPs reach entry 1, which LEFT selects.
		h.key(Host.UP, Host.UP, Host.UP, Host.LEFT); // continue: the campaign loads its own track
		h.waitFor("GameCanvas.progress", 100, 5000);
		assertNotSame(titleTrack, h.get("canvas.music.player"));
		assertEquals(STARTED, music());
		h.sync(() -> { // a track of no known type makes no player and is skipped, not played
			h.set("canvas.music.mimeType", null);
			h.call("canvas.music.load", "/help.txt");
			h.call("canvas.music.play");
		});
		assertNull(h.get("canvas.music.player"));
	}

	@Test
	public void j8QuitAsksThenEndsMidlet() {
		menu(false);
		open(5);
		assertEquals(7, h.get("canvas.menuScreen.state"));
		h.key(Host.RSK);
		assertEquals(3, h.get("canvas.menuScreen.state"));
		h.key(Host.LEFT);
		h.key(Host.LSK);
		assertEquals(true, h.get("GameView.stopped"));
		// Passes once MainLet.instance becomes null.
		h.waitFor("cat.platform.j2me.MainLet.instance", null, 3000);
		assertNull(h.get("canvas.music.player"));
	}

	@Test
	public void j9HidePausesAndAnyKeyResumes() throws Exception {
		menu(true);
		// pauseApp through MicroEmulator's MIDlet access stands in for the phone hiding the
		// MIDlet.
		org.microemu.MIDletBridge.getMIDletAccess(h.midlet).pauseApp();
		h.frames(2);
		assertEquals(true, h.call("canvas.isPaused"));
		assertNotEquals(STARTED, music());
		assertEquals("black page", 0, light(0, 0, 240, 100));
		assertTrue("按任意键继续", light(60, 140, 180, 180) > 0);
		h.key(Host.DOWN);
		assertEquals(false, h.call("canvas.isPaused"));
		assertEquals(STARTED, music());
		// The menu opened with selection 0 and DOWN would have moved it to 1, so 0 shows the press
		// did nothing but resume.
		assertEquals("the key only resumes", 0, h.get("canvas.menuScreen.selected"));
	}

	@Test
	public void j10LoadingBarShowsTipAndRunsStagedLoads() {
		menu(false);
		assertNull(h.get("canvas.openingScreen.leftAnim"));
		open(0);
		int last = (Integer) h.get("GameCanvas.progress");
		assertTrue(last < 100);
		// tipChoice indexes the tip array kept at tipTexts.1, and the first painted line must be a
		// prefix of that tip.
		String tip = ((String[]) h.get("canvas.tipTexts.1"))[(Integer) h.get("canvas.tipChoice")];
		assertTrue(tip.startsWith((String) h.get("canvas.textPainter.lines.0")));
		while (last < 100) {
			h.frames(1);
			int p = (Integer) h.get("GameCanvas.progress");
			assertTrue(p >= last);
			last = p;
			// Progress must never fall, and from 15 up to but not including 100 the particle list
			// stays empty.
			if (p < 100 && p >= 15) assertEquals("no update while loading", 0, h.call("canvas.openingScreen.particles.size"));
		}
		for (String loaded : new String[] {"textBox", "particles", "leftAnim", "rightAnim"})
			assertNotNull(loaded, h.get("canvas.openingScreen." + loaded));
		// After a full load the countdown starts at 10 and the progress target is reset to 0.
		assertEquals(10, h.get("canvas.openingScreen.countdown"));
		assertEquals(0, h.get("GameCanvas.progressTarget"));
	}
}
