package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Jobs J18-J23 of JOBS.md: keys in battle. One battle serves the class, in name order: J18-J20 play
 * on the guide map, J21 goes on to the first map with enemies, J23 ends by quitting the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleControlsTest {
	static final String E = "canvas.battleScreen.";
	static final int STARTED = 400; // javax.microedition.media.Player.STARTED
	static Host h;

	/** From the start, as a user: sound off, new game, skip the opening, attack the city left of ours. */
	static Host battle() {
		Host h = Host.start();
		h.waitFor("canvas.menuScreen.state", 1, 10000);
		h.key(Host.RSK);
		h.waitFor("canvas.menuScreen.state", 3, 20000);
		h.key(Host.LEFT);
		h.waitFor("canvas.openingScreen.state", 2, 30000);
		h.key(Host.RSK);
		h.waitFor("GameCanvas.progress", 100, 10000);
		h.key(Host.LEFT, Host.FIRE, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN);
		assertEquals(5, h.get("canvas.campaignScreen.command")); // 进攻
		h.key(Host.FIRE);
		h.waitFor("canvas.screenId", 2, 5000);
		h.waitFor("GameCanvas.progress", 100, 20000);
		h.frames(2);
		h.waitFor(E + "suspended", false, 20000); // the heroes' entry
		return h;
	}

	@BeforeClass
	public static void start() {
		h = battle();
	}

	@AfterClass
	public static void stop() {
		if (h != null) h.stop();
	}

	/** The hero that has the keys. */
	static String hero() {
		return E + "players." + h.get(E + "selectedIndex") + ".";
	}

	/** The object at a path given with its trailing dot. */
	static Object at(String p) {
		return h.get(p.substring(0, p.length() - 1));
	}

	static int num(String path) {
		return ((Number) h.get(path)).intValue();
	}

	/** Waits until the hero is idle, collecting each action state and its sprite action on the way. */
	static List<String> idle(String p, long ms) {
		List<String> seen = new ArrayList<>();
		h.waitFor(() -> {
			String s = h.get(p + "actionState") + ":" + (num(p + "sprite.actionIndex") - num(p + "facing"));
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
			return s.startsWith("0:");
		}, ms);
		return seen;
	}

	@Test
	public void j18ArrowsMoveFiveChainsOneStrikesHoldingRepeats() {
		String p = hero();
		int x = num(p + "posX"), y = num(p + "posY");
		h.hold(Host.RIGHT, 4);
		assertTrue(num(p + "posX") > x);
		assertEquals(63, h.get(p + "facing"));
		h.hold(Host.DOWN, 4);
		assertTrue(num(p + "posY") > y);
		assertEquals(21, h.get(p + "facing"));
		idle(p, 3000);

		h.key('5'); // chain step 1 (action 2), then its hold state 2 (action 3)
		h.waitFor(p + "actionState", 2, 3000);
		h.key('1'); // from hold 2 the strong attack of that step: state 10 (action 11), then 11
		assertTrue(idle(p, 5000).containsAll(Arrays.asList("10:11", "11:12")));

		h.press('5'); // held: the chain runs 1, 3, 5, 7 and starts again
		List<String> seen = new ArrayList<>();
		h.waitFor(() -> {
			String s = h.get(p + "actionState") + ":" + (num(p + "sprite.actionIndex") - num(p + "facing"));
			if (!seen.contains(s)) seen.add(s);
			return seen.contains("7:8") && s.startsWith("1:");
		}, 10000);
		h.release('5');
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("1:2", "3:4", "5:6", "7:8")));
		idle(p, 5000);
	}

	@Test
	public void j19NineSwitchesHeroWithSharedState() {
		int from = num(E + "selectedIndex"), to = 1 - from;
		String p = E + "players." + from + ".", q = E + "players." + to + ".";
		h.key(Host.LEFT);
		idle(p, 3000);
		h.set(p + "energy", 30);
		int hp = num(p + "hp"), x = num(p + "posX"), y = num(p + "posY");
		h.key('9');
		h.waitFor(E + "selectedIndex", to, 3000);
		assertEquals(false, h.get(p + "active"));
		assertEquals(true, h.get(q + "active"));
		assertEquals(hp, h.get(q + "hp"));
		assertEquals(30, h.get(q + "energy"));
		assertEquals(h.get(p + "level"), h.get(q + "level"));
		assertEquals(h.get(p + "armorLevel"), h.get(q + "armorLevel"));
		assertSame(h.get(p + "triggers"), h.get(q + "triggers"));
		assertEquals(42, h.get(q + "facing"));
		assertEquals(x, h.get(q + "posX"));
		idle(q, 3000);
		h.hold(Host.UP, 3); // the keys move the new hero
		assertTrue(num(q + "posY") < y);
		assertEquals(x, h.get(p + "posX"));
		h.key('9');
		h.waitFor(E + "selectedIndex", from, 3000);
		assertEquals(true, h.get(p + "active"));
		idle(p, 3000);
	}

	@Test
	public void j20ZeroBurstsWithMusouThenFrenzyAtFifty() {
		String p = hero();
		idle(p, 3000);
		h.set(p + "energy", 0);
		h.key('0'); // no musou: nothing happens
		assertEquals(0, h.get(p + "actionState"));
		assertEquals(false, h.get(p + "inBurst"));

		h.set(p + "energy", 100);
		h.key('0');
		assertEquals(15, h.get(p + "actionState"));
		assertEquals(16, num(p + "sprite.actionIndex") - num(p + "facing"));
		h.waitFor(p + "inBurst", true, 5000); // burst: attack doubled, musou drains
		int musou = num(p + "energy");
		h.waitFor(() -> num(p + "energy") < musou, 3000);

		h.key('0'); // in burst with musou >= 50: the frenzy combo costs 50
		assertEquals(16, h.get(p + "actionState"));
		assertTrue(num(p + "energy") <= 50);
		List<String> seen = idle(p, 10000);
		for (String step : new String[] {"16:17", "16:9", "16:11", "16:13", "16:15"})
			assertTrue(seen.toString(), seen.contains(step));
		h.key('0'); // under 50: no second frenzy
		assertEquals(0, h.get(p + "actionState"));
	}

	/** Columns of enemy HP bars on screen: the bar (c25 fill) is 3 pixels tall; enemy bodies are taller. */
	static int barColumns() {
		BufferedImage img = h.screen();
		int n = 0;
		for (int y = 30; y < 285; y++)
			for (int x = 0; x < 240; x++) {
				int run = 0;
				while (run < 4 && (img.getRGB(x, y + run) & 0xffffff) == 0xe02020) run++;
				if (run == 3 && (img.getRGB(x, y - 1) & 0xffffff) != 0xe02020) n++;
			}
		return n;
	}

	/** Puts the hero on the guide map's exit; the game's exit check then loads the first map with enemies. */
	static void enemies() {
		if (num("GameEngine.stageIndex") > 0) return;
		int tile = num("GameMap.tileSize");
		String exit = E + "tileMap.slots.1.icon.";
		h.set(hero() + "posY", num(exit + "y") * tile + tile / 2);
		h.set(hero() + "posX", num(exit + "x") * tile + tile / 2);
		h.waitFor(() -> h.get(E + "monsters") != null && num("GameCanvas.progress") == 100, 20000);
		h.frames(2);
		h.waitFor(E + "suspended", false, 20000);
	}

	@Test
	public void j21PoundTogglesEnemyHpBars() {
		enemies();
		assertTrue(((Object[]) h.get(E + "monsters")).length > 0);
		assertEquals(true, h.get("SettingLoader.showHealthBars"));
		h.frames(2);
		assertTrue("bars shown", barColumns() > 0);
		h.key('#');
		assertEquals(false, h.get("SettingLoader.showHealthBars"));
		h.frames(1);
		assertEquals("bars hidden", 0, barColumns());
		h.key('#');
		h.frames(1);
		assertTrue("bars shown again", barColumns() > 0);
	}

	/** The rules of a hit: attack by action state, burst and swords; damage both ways; musou per hit. */
	@Test
	public void j21bHitRules() {
		enemies();
		h.key(Host.LSK); // the system menu holds the battle still
		String p = hero(), m = null;
		for (int i = 0; m == null; i++)
			if (Boolean.TRUE.equals(h.get(E + "monsters." + i + ".active"))) m = E + "monsters." + i + ".";
		int[][] attack = {{1, 0, 100}, {2, 0, 0}, {7, 0, 400}, {8, 0, 200}, {14, 0, 800}, {7, 1, 800}}; // state, burst, attack
		for (int[] a : attack) {
			h.set(p + "actionState", a[0]);
			h.set(p + "inBurst", a[1] == 1);
			assertEquals(a[2], h.call(p + "getAttack"));
		}
		h.set("GameEngine.swordCount", 2); // +5% each
		assertEquals(880, h.call(p + "getAttack"));
		h.set("GameEngine.swordCount", 0);
		h.set(p + "actionState", 16); // frenzy: the opener deals nothing, the last step twice state 14
		h.set(p + "sprite.actionIndex", num(p + "facing") + 17);
		assertEquals(0, h.call(p + "getAttack"));
		h.set(p + "sprite.actionIndex", num(p + "facing") + 15);
		assertEquals(1600, h.call(p + "getAttack"));

		h.set(p + "actionState", 14);
		h.set(p + "inBurst", false);
		h.set(p + "energy", 0);
		int hp = num(m + "hp"), speed = num(p + "speed");
		int guard = (Integer) h.call(m + (num(p + "phase") == 0 ? "getAttack" : "getDefense"));
		int power = 800 * (100 + speed) / 10 * (150 - guard); // the level bonus is capped at 150
		h.call(m + "engage", at(p));
		int dealt = hp - num(m + "hp");
		assertTrue(dealt + " of " + power, dealt >= power * 90 / 100000 && dealt <= power * 110 / 100000);
		assertEquals(1, h.get(p + "energy"));

		hp = num(p + "hp");
		h.set(m + "attackMode", (byte) 0); // counts as mode 1
		int modifier = Math.max(75, Math.min(125, 100 - (num(p + "level") + num(p + "armorLevel") - num(m + "level") * 2)));
		int base = ((int[]) h.call(m + "getSkills"))[0] * (100 - num(p + "armorLevel") / 2) * modifier;
		h.call(p + "engage", at(m));
		int taken = hp - num(p + "hp");
		assertTrue(taken + " of " + base, taken >= Math.max(10, base * 90 / 1000000) && taken <= Math.max(12, base * 110 / 1000000));
		assertEquals(4, h.get(p + "energy"));
		h.set(p + "actionState", 0);
		h.key(Host.RSK);
	}

	/** Monster rules: the sorted head has no predecessor, a boxed-in actor has no path, a blocked next cell drops the path, the final phase counts turns. */
	@Test
	public void j21cMonsterRules() {
		enemies();
		h.key(Host.LSK); // the system menu holds the battle still
		String t = E + "tileMap.", m = null, last = E + "monsters." + (((Object[]) h.get(E + "monsters")).length - 1) + ".";
		int active = 0; // active ones before the last
		for (int i = 0; !(E + "monsters." + i + ".").equals(last); i++)
			if (Boolean.TRUE.equals(h.get(E + "monsters." + i + ".active"))) {
				active++;
				if (m == null && h.get(E + "monsters." + i) != h.get(t + "actors.head")) m = E + "monsters." + i + ".";
			}
		assertNotNull("an active monster that is not the head", m);
		Map<String, Object> saved = new HashMap<>(); // put back at the end
		for (String f : "posX posY gridX gridY anchorX anchorY pendingX pendingY moveMode moved path pathIndex facing".split(" "))
			saved.put(m + f, h.get(m + f));
		for (String f : new String[] {last + "active", last + "actionState", "Monster.finalPhase", "Monster.turnCount", "Monster.soldiersKilled", "GameMap.exitOpen"})
			saved.put(f, h.get(f));
		int x = num(m + "posX"), y = num(m + "posY"), half = num("GameMap.tileSize") / 2;
		boolean[][] walkable = (boolean[][]) h.get(t + "walkable");
		assertFalse("walls right of and below the corner cell", walkable[0][1] || walkable[1][0]);

		h.call(m + "setPosition", half, half); // to the corner cell: the next sort makes it the head
		h.set(t + "mobileDirty", true);
		h.frames(2);
		assertSame(at(m), h.get(t + "actors.head"));
		assertNull("head has no predecessor", h.get(t + "actors.head.sibling"));
		assertNull("boxed in: no path", h.call(E + "pathFinder.findPath", at(m), x, y));

		h.set(m + "moveMode", 0); // follows path; its next cell (1, 0) is a wall
		h.set(m + "moved", false);
		h.set(m + "pendingX", 0);
		h.set(m + "pendingY", 0);
		h.set(m + "path", new int[] {1});
		h.set(m + "pathIndex", 0);
		h.call(m + "updateBehaviour", at(t));
		assertNull("path dropped", h.get(m + "path"));
		assertEquals(0, h.get(m + "pendingX"));
		assertEquals(0, h.get(m + "pendingY"));

		h.set("Monster.finalPhase", true);
		h.set("Monster.turnCount", 1); // the last monster's reset uses the last turn, then counts the active ones
		h.call(last + "reset");
		assertEquals(false, h.get(last + "active"));
		assertEquals(active, h.get("Monster.turnCount"));
		assertEquals(false, h.get("GameMap.exitOpen"));

		for (Map.Entry<String, Object> e : saved.entrySet()) h.set(e.getKey(), e.getValue());
		h.set(t + "mobileDirty", true);
		h.key(Host.RSK);
	}

	/** Width of the run of white status digits from (175, y): cells of 9 pixels placed 8 apart. */
	static int digits(BufferedImage img, int y) {
		int x = 175;
		while (x < 240 && (img.getRGB(x, y) & 0xffffff) == 0xffffff) x++;
		return x - 175;
	}

	@Test
	public void j22RightSoftKeyShowsStatusUntilSoftKey() {
		String p = hero();
		h.key(Host.RSK);
		assertEquals(4, num(E + "state"));
		h.waitFor(E + "statusStep", 2, 3000);
		int seconds = num("GameEngine.secondsLeft"), x = num(E + "monsters.0.posX");
		h.frames(12);
		assertEquals("the battle waits", seconds, h.get("GameEngine.secondsLeft"));
		assertEquals(x, h.get(E + "monsters.0.posX"));
		BufferedImage img = h.screen();
		String hp = h.get(p + "hp") + "/" + h.get(p + "maxHp");
		String attack = "" + (100 + num(p + "weaponLevel") * 2 + num(p + "level") + num("GameEngine.swordCount") * 5);
		String musou = h.get(p + "energy") + "/100";
		assertEquals(Math.min(65, hp.length() * 8 + 1), digits(img, 120));
		assertEquals(attack.length() * 8 + 1, digits(img, 140));
		assertEquals(musou.length() * 8 + 1, digits(img, 160));
		h.key(Host.RSK);
		h.waitFor(E + "state", 1, 3000);
		assertEquals(1, num(E + "statusStep"));
		h.key(Host.RSK); // opens again; the left soft key closes too
		h.waitFor(E + "statusStep", 2, 3000);
		h.key(Host.LSK);
		h.waitFor(E + "state", 1, 3000);
	}

	@Test
	public void j23LeftSoftKeyMenuResumesTogglesHelpsAndQuits() {
		h.key(Host.LSK);
		assertEquals(2, num(E + "state"));
		assertEquals(1, h.get(E + "menuIndex"));
		h.key(Host.UP);
		assertEquals(5, h.get(E + "menuIndex"));
		h.key(Host.DOWN, Host.DOWN);
		h.key(Host.FIRE); // 2 music
		assertEquals(true, h.call("canvas.menuScreen.isSoundOn"));
		assertEquals(STARTED, h.call("canvas.music.player.getState"));
		assertEquals(7, h.get(E + "menuSprites.2.actionIndex"));
		h.key(Host.LSK);
		assertEquals(false, h.call("canvas.menuScreen.isSoundOn"));
		assertNotEquals(STARTED, h.call("canvas.music.player.getState"));

		h.key(Host.DOWN, Host.FIRE); // 3 tutorial tips
		assertEquals(false, h.get("GameEngine.tipsEnabled"));
		assertEquals(0, h.call(E + "noticeQueue.size"));
		assertEquals(8, h.get(E + "menuSprites.2.actionIndex"));
		h.key(Host.FIRE);
		assertEquals(true, h.get("GameEngine.tipsEnabled"));

		h.key(Host.DOWN, Host.FIRE); // 4 help, closed by a soft key
		assertEquals(true, h.get(E + "helpOpen"));
		assertEquals("【基本操作】", h.get("canvas.menuScreen.textPanel.lines.0"));
		h.key(Host.RSK);
		assertEquals(false, h.get(E + "helpOpen"));
		assertEquals(2, num(E + "state"));

		h.key(Host.UP, Host.UP, Host.UP, Host.FIRE); // 1 resume
		assertEquals(1, num(E + "state"));
		h.key(Host.LSK, Host.RSK); // the right soft key resumes too
		assertEquals(1, num(E + "state"));

		h.key(Host.LSK, Host.UP, Host.FIRE); // 5 quit: the battle ends
		assertEquals(1, num(E + "state"));
		assertEquals(true, h.get(E + "won"));
		h.waitFor(E + "state", 3, 10000);
	}
}
