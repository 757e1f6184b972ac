package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs J24-J26 of JOBS.md and the battle side of J27: maps, stage tips, boss talk and time limit; drops and
 * level-up; the result page and what it hands back to the campaign; the revive offer when the hero is down.
 */
public class BattleFlowTest {
	static final String E = "canvas.battleScreen.", P = E + "players.0.";
	Host h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/** Continue on a fresh phone: a new campaign. */
	void campaign() {
		h = Host.start();
		h.waitFor("canvas.menuScreen.state", 1, 10000);
		h.key(Host.RSK);
		h.waitFor("canvas.menuScreen.state", 3, 20000);
		h.key(Host.DOWN, Host.LEFT);
		h.waitFor("canvas.progressTarget", 0, 20000);
	}

	/** From the campaign: cursor left onto 永晶 (刘璋's, small), fire, 进攻; returns once the battle takes keys. */
	void battle() {
		campaign();
		h.key(Host.LEFT, Host.FIRE, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.FIRE);
		h.waitFor(E + "suspended", true, 20000);
		h.waitFor(E + "suspended", false, 20000);
	}

	int num(String path) {
		return ((Number) h.get(path)).intValue();
	}

	/** Opens the exit as a cleared map does, puts the hero three tiles before it and walks in with the arrow keys. */
	void walkToExit() {
		int stage = num("GameEngine.stageIndex");
		Object exit = h.get(E + "tileMap.slots.1");
		int[] key = new int[1];
		h.sync(() -> {
			h.set("GameMap.exitOpen", true);
			String rect = E + "tileMap.slots.1.icon.";
			int side = ((int[]) h.get(E + "layoutData.1"))[4];
			int x = (num(rect + "x") * 2 + num(rect + "width")) * 8 + 8 + (side == 2 ? 48 : side == 3 ? -48 : 0);
			int y = (num(rect + "y") * 2 + num(rect + "height")) * 8 + 8 + (side == 0 ? 48 : side == 1 ? -48 : 0);
			key[0] = new int[] {Host.UP, Host.DOWN, Host.LEFT, Host.RIGHT}[side];
			h.call(P + "setPosition", x, y);
		});
		for (int i = 0; i < 10 && num("GameEngine.stageIndex") == stage; i++) h.hold(key[0], 4);
		assertEquals(stage + 1, num("GameEngine.stageIndex"));
		h.waitFor(() -> h.get(E + "tileMap.slots.1") != exit, 10000); // the next map is loaded and entered
		h.frames(2);
	}

	@Test
	public void j24ExitsLeadThroughMapsToBossTalkAndTimerEndsBattle() {
		battle();
		assertTrue(num("GameEngine.secondsLeft") > 470); // 8 minutes on a small city
		int[] seq = (int[]) h.get("GameEngine.mapSequence");
		assertEquals(5, seq.length);
		String[] tips = (String[]) h.get(E + "hud.tips");
		assertEquals(tips[0], h.get(E + "noticeQueue.0.name"));
		for (int stage = 1; stage < seq.length; stage++) {
			walkToExit();
			assertEquals(String.format("%03d.map", seq[stage] / 10), h.get(E + "tileMap.mapName"));
			if (stage * 2 < tips.length) assertEquals(tips[stage * 2], h.get(E + "noticeQueue.0.name")); // this map's tips
		}
		assertEquals(5, num(E + "state")); // the boss talk
		int line = num("GameEngine.textIndex");
		for (int i = 0; i < 20 && num(E + "state") == 5; i++) h.key(Host.FIRE);
		assertEquals(1, num(E + "state"));
		assertEquals(line + 1, num("GameEngine.textIndex"));
		String[][] names = (String[][]) h.get("Updatable.speakers"); // 刘璋's: pool 6 for a kind 8 general, 7 for 9
		assertTrue(Arrays.asList(names[6 + num(E + "monsters.0.phase") - 8]).contains(h.get(E + "selectedName")));
		h.set("GameEngine.secondsLeft", 2);
		h.waitFor(E + "won", true, 30000); // the time is up
		h.sync(() -> { // a second later: the win is not run again
			h.set("canvas.music.looping", true);
			h.set(E + "lastSecondTick", System.currentTimeMillis() - 1000);
			h.call(E + "tickCountdown");
		});
		assertEquals(true, h.get("canvas.music.looping"));
		h.waitFor(E + "state", 3, 30000); // after any pan back to the hero: the result page
		assertEquals(0, num("GameEngine.secondsLeft"));
	}

	/** Queues a drop of kind at the hero the way a dying monster does and waits until it is picked up. */
	void drop(int kind) throws Exception {
		Constructor<?> c = h.loader.loadClass("unnamed.Missile").getConstructors()[0];
		Object m = c.newInstance(kind, num(P + "posX"), num(P + "posY"), (byte) 1, h.get(E + "monsters.0"));
		h.sync(() -> h.call(E + "monsters.0.addProjectile", m, true));
		h.waitFor(() -> num(E + "pendingDrops.size()") == 0, 10000);
	}

	String lastMessage() {
		return (String) h.get(E + "messages." + (num(E + "messages.size()") - 1) + ".text");
	}

	@Test
	public void j25DropsGiveGainsAndLevelUpShowsPopup() throws Exception {
		battle();
		walkToExit(); // a map with monsters
		h.set("GameEngine.frozen", true);
		h.sync(() -> h.call(P + "setHp", 100));
		drop(1);
		assertEquals(400, num(P + "hp"));
		assertEquals("恢复生命　300", lastMessage());
		int energy = num(P + "energy");
		drop(3);
		assertEquals(Math.min(100, energy + 100), num(P + "energy"));
		assertEquals("恢复无双　100", lastMessage());
		int power = (Integer) h.call(E + "monsters.0.getPower");
		drop(4);
		assertEquals(power, num(P + "exp"));
		assertEquals("获得经验　" + power, lastMessage());
		drop(5);
		drop(6);
		assertEquals(1, num("GameEngine.goldIngots"));
		assertEquals(1, num("GameEngine.gems"));
		assertEquals("获得宝石　1", lastMessage());
		int max = num(P + "maxHp");
		drop(9);
		drop(10);
		assertEquals(1, num("GameEngine.swordCount"));
		assertEquals(1, num("GameEngine.shieldCount"));
		assertEquals(max + 10, (int) (Integer) h.call(P + "getMaxHealth"));
		int n = num(E + "noticeQueue.size()");
		assertEquals("获得秘宝铠，最大生命值+10", h.get(E + "noticeQueue." + (n - 1) + ".name"));
		h.sync(() -> h.call(P + "setExp", 100));
		drop(4); // 100 + power passes the 102 that level 1 needs
		assertEquals(2, num(P + "level"));
		assertEquals(100 + power - 102, num(P + "exp"));
		assertEquals(num(P + "maxHp"), num(P + "hp"));
		n = num(E + "noticeQueue.size()");
		assertEquals("升级了！最大生命值+10，攻击力+1，按右软键可查看人物属性", h.get(E + "noticeQueue." + (n - 1) + ".name"));
	}

	@Test
	public void j26ResultPageRatesAndCampaignTakesRewards() {
		battle();
		// The tallies of a flawless battle: the general, 3 lieutenants and 52 soldiers; 7 ingots, 1 gem.
		h.set("Monster.generalsKilled", (byte) 1);
		h.set("Monster.lieutenantsKilled", (byte) 3);
		h.set("Monster.soldiersKilled", 52);
		h.set("GameEngine.goldIngots", 7);
		h.set("GameEngine.gems", 1);
		h.sync(() -> {
			h.call(P + "setLevel", 3);
			h.call(P + "setExp", 50);
		});
		int funds = num("canvas.campaignScreen.player.gold");
		h.key(Host.LSK, Host.UP, Host.FIRE); // system menu, last entry: quit the battle
		h.waitFor(E + "state", 3, 10000);
		assertEquals(100, num("GameEngine.bonusPoints"));
		assertEquals(0, num(E + "hud.rank"));
		h.waitFor(E + "hud.subState", 7, 20000); // rows shown, rank played, its reward given
		assertArrayEquals(new int[] {25, 25, 50, 100}, (int[]) h.get(E + "hud.scoreValues"));
		assertEquals(3, num("GameEngine.gems"));
		assertEquals("“真三国无双”评价奖励！强化宝石+2！", h.get(E + "noticeQueue.0.name"));
		assertEquals("本战役共获得7资金，3强化宝石", h.get(E + "noticeQueue.1.name"));
		h.waitFor("canvas.screenId", 11, 30000);
		h.waitFor("canvas.progressTarget", 0, 20000);
		assertEquals(funds + 7, num("canvas.campaignScreen.player.gold"));
		assertEquals(0, num("canvas.campaignScreen.cities.19.type")); // 永晶's defence 100 - 100 * 10: captured
		assertEquals("占领了永晶！", h.get("canvas.campaignScreen.message"));
		assertEquals(3, num("canvas.shopScreen.gems"));
		h.sync(() -> h.call("canvas.startBattle")); // the next battle starts from what this one handed back
		assertEquals(3, num(P + "level"));
		assertEquals(50, num(P + "exp"));
	}

	@Test
	public void j27HeroDownOffersReviveUnpaidAndBattleEnds() {
		battle();
		walkToExit(); // a map with monsters
		h.sync(() -> h.call(P + "setHp", 30));
		// Keys idle: the monsters come and hit the hero until it falls.
		h.waitFor(() -> h.get("canvas.dialog") != null
				&& h.get("canvas.dialog.form") == h.call("cat.platform.j2me.MainLet.instance.dis.getCurrent"), 90000);
		assertEquals(7, num(E + "state"));
		assertEquals(5, num("canvas.messageIndex"));
		assertEquals(h.get("canvas.messages.4"), h.get("canvas.dialog.text"));
		Object form = h.get("canvas.dialog.form");
		h.sync(() -> h.call("canvas.dialog.commandAction", h.get("canvas.dialog.confirm"), form)); // 确定
		h.waitFor(() -> num("canvas.dialog.result") != -1, 10000);
		assertNotEquals(2, num("canvas.dialog.result")); // not paid
		h.frames(2); // the battle is shown again
		h.key(Host.FIRE); // any key ends the pause the dialog left
		h.waitFor(E + "state", 3, 20000); // not revived: the hero falls and the battle ends
		assertEquals(false, h.get(E + "continueOnDeath"));
		assertEquals(false, h.get("canvas.itemUsed"));
		assertEquals(0, num(P + "hp"));
		h.waitFor("canvas.screenId", 11, 60000); // the result page hands back to the campaign
	}

	@Test
	public void ratingThresholdsGiveRanksAndRankOneGivesAGem() {
		battle(); // 5 maps: 3 lieutenants, soldier limits 12 * 3 + 16 = 52
		int[][] cases = { // score, generals, lieutenants, soldiers, rank
				{96, 1, 3, 44, 0}, {81, 1, 3, 13, 1}, {80, 1, 3, 12, 2}, {66, 1, 2, 0, 2},
				{65, 1, 1, 15, 3}, {51, 1, 0, 3, 3}, {50, 1, 0, 0, 4}, {95, 1, 3, 42, 1}};
		for (int[] c : cases) {
			h.set(E + "state", (byte) 1);
			h.set("Monster.generalsKilled", (byte) c[1]);
			h.set("Monster.lieutenantsKilled", (byte) c[2]);
			h.set("Monster.soldiersKilled", c[3]);
			h.sync(() -> h.call(E + "onWin"));
			h.waitFor(E + "state", 3, 10000);
			assertEquals(c[0], num("GameEngine.bonusPoints"));
			assertEquals("score " + c[0], c[4], num(E + "hud.rank"));
		}
		h.waitFor(E + "hud.subState", 7, 20000);
		assertEquals(1, num("GameEngine.gems"));
		assertEquals("“无双”评价奖励！强化宝石+1", h.get(E + "noticeQueue.0.name"));
	}

	@Test
	public void citySizeSetsTimeLimitMapsAndReinforcements() {
		campaign();
		int[] minutes = {8, 11, 13}, soldiers = {12, 24, 30}, last = {16, 30, 36};
		for (int size = 0; size < 3; size++) {
			h.set("canvas.campaignScreen.progress.difficulty", (byte) size);
			h.sync(() -> h.call("canvas.startBattle"));
			assertEquals(minutes[size] * 60, num("GameEngine.secondsLeft"));
			int[] seq = (int[]) h.get("GameEngine.mapSequence"), limits = (int[]) h.get("GameEngine.timeLimits");
			assertTrue(Arrays.toString(seq), size < 2 ? seq.length == 5 + size : seq.length == 7 || seq.length == 8);
			assertEquals(0, seq[0] / 1000); // a guide map first
			assertEquals(400, seq[seq.length - 1] / 10); // the general's map last
			int[] want = new int[seq.length];
			Arrays.fill(want, 1, seq.length - 1, soldiers[size]);
			want[seq.length - 1] = last[size];
			assertArrayEquals(want, limits);
		}
	}
}
