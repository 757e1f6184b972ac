package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs J4, J11, J12, J13, J17 and J28 of JOBS.md: the campaign map, its commands, attack, save and
 * load, and the genuine-copy gate. The player starts with 荆州 and 零陵 (cities 26 and 23); the
 * cursor starts on 零陵 and 衡阳 (city 21, an enemy) is the next cell to the right.
 */
public class CampaignJobsTest {
	static final int LINGLING = 23, JINGZHOU = 26, HENGYANG = 21;
	static final int DEVELOP = 0, CONSOLIDATE = 1, ITEMS = 2, WEAPONS = 3, LEVY = 4, ATTACK = 5, LOWER_DEF = 6, LOWER_TAX = 7;
	Host h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/** Starts the game, sound off, and takes menu entry 0 (new game) or 1 (continue) to the campaign. */
	static Host campaign(Host h, int entry) {
		h.waitFor("canvas.menuScreen.state", 1, 10000);
		h.key(Host.RSK);
		h.waitFor("canvas.menuScreen.state", 3, 20000);
		if (entry == 1) h.key(Host.DOWN);
		h.key(Host.LEFT);
		if (entry == 0) {
			settle(h, 14);
			h.key(Host.RSK); // skips the opening
		}
		settle(h, 11);
		return h;
	}

	/** Waits until screen id is current and its loading bar is done (switchScreen sets the id before it resets the bar). */
	static void settle(Host h, int id) {
		for (int i = 0; i < 2; i++) {
			h.waitFor(() -> h.get("canvas.screenId").equals(id) && h.get("canvas.progress").equals(100), 60000);
			h.frames(2);
		}
	}

	/** Opens the command menu, moves down to command n and runs it. */
	static void run(Host h, int n) {
		h.key(Host.FIRE);
		assertEquals(1, h.get("canvas.campaignScreen.state"));
		for (int i = 0; i < 8 && !h.get("canvas.campaignScreen.command").equals(n); i++) h.key(Host.DOWN);
		h.key(Host.FIRE);
	}

	/** Runs 进攻 where it opens the verification dialog (which stops the painting that key() waits for). */
	static void attackToDialog(Host h) {
		h.key(Host.FIRE);
		for (int i = 0; i < 8 && !h.get("canvas.campaignScreen.command").equals(ATTACK); i++) h.key(Host.DOWN);
		h.press(Host.FIRE);
		h.waitFor("canvas.campaignScreen.state", 2, 5000);
		h.release(Host.FIRE);
	}

	/** Presses the dialog's command (0 confirm, 1 cancel) as its CommandListener gets it; waits for the answer. */
	static Object answer(Host h, int command) {
		Object form = h.get("dis.getCurrent()");
		Object c = h.get("dis.getCurrent().getCommands()." + command);
		h.sync(() -> h.call("dis.getCurrent().listener.commandAction", c, form));
		h.waitFor(() -> !h.get("canvas.dialog.result").equals(-1), 5000);
		return h.get("canvas.dialog.result");
	}

	/** Quits the battle from its system menu (LSK, item 5) and waits for the campaign. */
	static void quitBattle(Host h) {
		settle(h, 2);
		h.waitFor("canvas.battleScreen.suspended", false, 20000); // keys wait for the opening of the map
		h.press(Host.LSK);
		h.waitFor("canvas.battleScreen.state", 2, 5000);
		h.release(Host.LSK);
		h.key(Host.UP);
		assertEquals(5, h.get("canvas.battleScreen.menuIndex"));
		h.key(Host.FIRE);
		assertEquals(true, h.get("canvas.battleScreen.won"));
		settle(h, 11);
	}

	Object c(String path) {
		return h.get("canvas.campaignScreen." + path);
	}

	Object city(int i, String field) {
		return c("cities." + i + "." + field);
	}

	int ap() {
		return (Integer) c("player.actionPoints");
	}

	int gold() {
		return (Integer) c("player.gold");
	}

	@Test
	public void j11MapShowsCitiesCalendarFundsPointsAndEndsMonths() {
		h = campaign(Host.start(), 1);
		assertSame(h.get("canvas.campaignScreen"), h.get("canvas.currentScreen"));
		assertEquals(0, city(LINGLING, "getType()"));
		assertEquals(0, city(JINGZHOU, "getType()"));
		assertEquals(3, city(HENGYANG, "getType()"));
		assertEquals(209, c("year"));
		assertEquals(1, c("month"));
		assertEquals(1000, gold());
		assertEquals(4, ap()); // two cities
		int cell = (Integer) c("cell");
		h.key(Host.RIGHT);
		assertEquals(cell + 1, c("cell"));
		h.key(Host.LEFT);
		for (int i = 0; i < 4; i++) run(h, CONSOLIDATE);
		assertEquals(2, c("month"));
		assertEquals(1000 + 60 + 120, gold()); // income: the tax of both cities
		assertEquals(4, ap());
	}

	@Test
	public void j12CityCommandsChangeTheirValueForAPoint() {
		h = campaign(Host.start(), 1);
		run(h, DEVELOP);
		assertEquals(100, city(LINGLING, "tax"));
		assertEquals(3, ap());
		run(h, CONSOLIDATE);
		assertEquals(150, city(LINGLING, "defence"));
		assertEquals(2, ap());
		run(h, LEVY);
		assertEquals(1000 + 3 * 100, gold());
		assertEquals(1, ap());
		h.key(Host.RIGHT);
		run(h, LOWER_DEF);
		assertEquals(50, city(HENGYANG, "defence"));
		assertEquals(2, c("month")); // the last point ended the month
		assertEquals(4, ap());
		run(h, LOWER_TAX);
		assertEquals(40, city(HENGYANG, "tax"));
		assertEquals(3, ap());
	}

	@Test
	public void j13AttackStartsBattleAndItsResultCapturesAtDefenceZero() {
		h = campaign(Host.start(), 1);
		h.key(Host.RIGHT);
		run(h, LOWER_DEF);
		run(h, LOWER_DEF);
		assertEquals(0, city(HENGYANG, "defence"));
		assertEquals(3, city(HENGYANG, "getType()")); // a ploy does not capture
		run(h, ATTACK);
		settle(h, 2);
		assertEquals(true, h.get("canvas.battleStarted"));
		assertEquals(1, ap());
		assertEquals(0, h.call("canvas.campaignScreen.getProgress().getLevel")); // the city's defence
		quitBattle(h);
		assertEquals(false, c("ready"));
		assertEquals(0, city(HENGYANG, "getType()"));
		assertEquals(3, h.call("canvas.campaignScreen.player.getCityCount"));
		assertEquals("占领了衡阳！", c("message"));
	}

	@Test
	public void j28VerificationGateStopsAttacksWhileUnpaid() {
		h = campaign(Host.start(), 1);
		h.key(Host.RIGHT);
		run(h, ATTACK); // the first battle is free
		quitBattle(h);
		int gold = gold(), points = ap();
		attackToDialog(h);
		assertEquals(1, h.get("canvas.messageIndex"));
		assertEquals(h.get("canvas.messages.0"), h.get("dis.getCurrent().items.0.getText()"));
		assertEquals(1, answer(h, 0)); // confirm reaches the stand-in: sending failed, unpaid
		assertSame(h.get("can"), h.get("dis.getCurrent()"));
		h.key('5'); // any key resumes the paused game
		h.waitFor("canvas.campaignScreen.state", 0, 5000);
		assertEquals(false, h.get("canvas.verified"));
		assertEquals(gold, gold());
		assertEquals(points, ap());
		assertEquals(11, h.get("canvas.screenId"));
		attackToDialog(h); // still gated: it asks again and no battle starts
		answer(h, 1);
		h.key('5');
		h.waitFor("canvas.campaignScreen.state", 0, 5000);
		assertEquals(11, h.get("canvas.screenId"));
		assertEquals(1, c("battles"));
	}

	@Test
	public void j4ContinueOpensTheSavedCampaignAndNewGameDoesNot() {
		h = campaign(Host.start(), 1);
		run(h, DEVELOP);
		for (int i = 0; i < 3; i++) run(h, CONSOLIDATE); // the month end saves
		h = campaign(h.restart(), 1);
		assertEquals(2, c("month"));
		assertEquals(100, city(LINGLING, "tax"));
		assertEquals(250, city(LINGLING, "defence"));
		assertEquals(1000 + 100 + 120, gold());
		assertEquals(0, c("gameMode"));
		h = campaign(h.restart(), 0);
		assertEquals(1, c("month"));
		assertEquals(60, city(LINGLING, "tax"));
		assertEquals(1000, gold());
	}

	@Test
	public void j17LeavingShopAndEnhanceSavesWhatContinueReads() {
		h = campaign(Host.start(), 1);
		run(h, ITEMS);
		settle(h, 12);
		ShopJobsTest.tutorial(h, "shopScreen");
		h.key(Host.FIRE, Host.DOWN, Host.FIRE); // buys 仙桃 (id 7, 100)
		h.waitFor("canvas.shopScreen.state", 3, 5000);
		h.key(Host.RSK);
		settle(h, 11);
		run(h, WEAPONS);
		settle(h, 13);
		ShopJobsTest.tutorial(h, "enhanceScreen");
		h.key(Host.FIRE, Host.FIRE); // weapon level 1 -> 2 for 20 and 1 gem
		h.waitFor("canvas.enhanceScreen.weaponLevel", 2, 5000);
		h.waitFor("canvas.enhanceScreen.state", 1, 5000);
		h.key(Host.RSK);
		settle(h, 11);
		h = campaign(h.restart(), 1);
		assertEquals(2, h.get("canvas.enhanceScreen.weaponLevel"));
		assertEquals(7, h.get("canvas.shopScreen.getBagIds().0"));
		assertEquals(10 + 10 - 1, h.get("canvas.shopScreen.gems"));
		assertEquals(1000 + 500 - 100 + 500 - 20, gold());
		assertEquals(2, ap());
		assertEquals(true, c("flags.2"));
		assertEquals(true, c("flags.3"));
	}

	/** Rules the commands rest on: refused commands cost nothing; funds stay within 0..99999. */
	@Test
	public void refusedCommandsCostNothingAndFundsAreClamped() {
		h = campaign(Host.start(), 1);
		run(h, LOWER_DEF); // own city
		run(h, ATTACK);
		h.key(Host.RIGHT);
		run(h, DEVELOP); // enemy city
		run(h, LEVY);
		h.key(Host.RIGHT); // 郁林: an enemy city that borders none of ours
		run(h, ATTACK);
		run(h, LOWER_TAX);
		assertEquals(4, ap());
		assertEquals(1000, gold());
		assertEquals(100, city(LINGLING, "defence"));
		assertEquals(60, city(HENGYANG, "tax"));
		assertEquals(false, h.get("canvas.battleStarted"));
		h.call("canvas.campaignScreen.addMoney", 200000);
		assertEquals(99999, gold());
		h.call("canvas.campaignScreen.addMoney", -300000);
		assertEquals(0, gold());
	}
}
