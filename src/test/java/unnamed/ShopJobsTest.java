package unnamed;

import static org.junit.Assert.*;
import static unnamed.CampaignJobsTest.*;

import org.junit.After;
import org.junit.Test;

/** Jobs J14, J15, J16 and J27 of JOBS.md: item shop, enhance, their tutorial, the paid offers by SMS. */
public class ShopJobsTest {
	Host h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	/** Pages the shop or enhance tutorial (screen "shopScreen" or "enhanceScreen") with fire until it closes. */
	static void tutorial(Host h, String screen) {
		String p = "canvas." + screen + ".";
		for (int i = 0; i < 100 && ((Boolean) h.get(p + "dialogPanel.visible") || (Boolean) h.get(p + "messagePanel.visible")); i++)
			if ((Boolean) h.get(p + "dialogPanel.visible")) h.key(Host.FIRE);
			else h.frames(2);
		assertFalse("tutorial still open", (Boolean) h.get(p + "dialogPanel.visible") || (Boolean) h.get(p + "messagePanel.visible"));
	}

	/** A new campaign, then command 道具 (2) or 武器 (3). */
	Host shop(int command) {
		h = campaign(Host.start(), 1);
		run(h, command);
		settle(h, command == ITEMS ? 12 : 13);
		return h;
	}

	Object s(String path) {
		return h.get("canvas.shopScreen." + path);
	}

	int gold() {
		return (Integer) h.get("canvas.campaignScreen.player.gold");
	}

	@Test
	public void j14ShopSellsForFundsOnceEachAndRefusesShortFunds() {
		shop(ITEMS);
		tutorial(h, "shopScreen");
		int gold = gold();
		h.key(Host.FIRE, Host.DOWN, Host.FIRE); // 仙桃, 100
		h.waitFor("canvas.shopScreen.state", 3, 5000); // owned: not for sale again
		assertEquals(gold - 100, gold());
		assertArrayEquals(new int[] {7, -1, -1, -1}, (int[]) s("getBagIds()"));
		h.key(Host.FIRE);
		h.frames(10);
		assertEquals(gold - 100, gold());
		h.key(Host.UP, Host.FIRE); // a gem, 999
		h.waitFor("canvas.shopScreen.state", 2, 5000); // 401 left: short of funds
		assertEquals(10 + 1, s("gems"));
		assertEquals(gold - 100 - 999, gold());
	}

	@Test
	public void j15EnhanceRaisesWeaponAndArmourForFundsAndGems() {
		shop(WEAPONS);
		tutorial(h, "enhanceScreen");
		int gold = gold();
		h.key(Host.FIRE, Host.FIRE);
		h.waitFor("canvas.enhanceScreen.state", 8, 5000);
		h.waitFor("canvas.enhanceScreen.state", 1, 5000);
		assertEquals(2, h.get("canvas.enhanceScreen.weaponLevel"));
		assertEquals(gold - 20, gold()); // (level + 1) * 10
		assertEquals(10 - 1, s("gems")); // (level + 1) / 10 + 1
		h.key(Host.DOWN, Host.FIRE);
		h.waitFor("canvas.enhanceScreen.state", 8, 5000);
		h.waitFor("canvas.enhanceScreen.state", 1, 5000);
		assertEquals(2, h.get("canvas.enhanceScreen.armorLevel"));
		assertEquals(gold - 40, gold());
		assertEquals(10 - 2, s("gems"));
		assertEquals(2, h.get("canvas.enhanceScreen.weaponLevel"));
	}

	@Test
	public void j16TutorialPagesTextsAndRewardsOnce() {
		shop(ITEMS);
		assertEquals(true, s("dialogPanel.visible")); // a new game opens it on the first visit
		assertEquals(24, h.get("canvas.campaignScreen.tutorialStep"));
		tutorial(h, "shopScreen");
		assertEquals(1000 + 500, gold());
		assertEquals(10, s("gems"));
		assertEquals(true, h.get("canvas.campaignScreen.flags.2"));
		h.key('0'); // again from the welcome page
		assertEquals(true, s("dialogPanel.visible"));
		Object text = h.call("canvas.campaignScreen.getMessageText", 24);
		h.waitFor(() -> text.equals(String.join("", (String[]) s("bubble.lines"))), 5000); // the texts page
		tutorial(h, "shopScreen");
		assertEquals(1000 + 500, gold());
		assertEquals(10, s("gems"));
	}

	@Test
	public void j27PaidOfferAnswersUnpaidAndGrantsNothing() throws Exception {
		shop(ITEMS);
		tutorial(h, "shopScreen");
		h.key(Host.FIRE, Host.FIRE); // a gem for 999: 501 left
		h.waitFor("canvas.shopScreen.state", 2, 5000);
		h.frames(20);
		assertEquals(2, s("state")); // the buying press opens no offer
		h.press(Host.FIRE); // short of funds: fire opens offer 2 on the next blink
		h.waitFor("canvas.shopScreen.state", 8, 5000);
		h.release(Host.FIRE);
		assertEquals(h.get("canvas.messages.1"), h.get("dis.getCurrent().items.0.getText()"));
		assertEquals("org.microemu.cldc.sms.Connection", h.call("javax.microedition.io.Connector.open", "sms://" + h.get("SmsManager.destination")).getClass().getName());
		assertEquals(1, answer(h, 0)); // sending failed
		Object store = h.call("javax.microedition.rms.RecordStore.openRecordStore", "SMS_DATA", false);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream((byte[]) store.getClass().getMethod("getRecord", int.class).invoke(store, 1)));
		assertArrayEquals(new int[] {2, 0, (Integer) h.get("SmsManager.segmentCount")}, new int[] {in.readInt(), in.readInt(), in.readInt()}); // offer 2: none sent
		h.key('5'); // any key resumes the paused game
		h.waitFor("canvas.shopScreen.state", 2, 5000);
		assertNull(h.get("canvas.dialog"));
		assertEquals(501, gold());
		assertEquals(false, h.get("canvas.actionDone"));
	}

	/** The shop's refusals past a bag of 4 and 99 gems; enhance's refusals when short and at level 99. */
	@Test
	public void shopAndEnhanceRefusals() {
		shop(ITEMS);
		tutorial(h, "shopScreen");
		h.key(Host.FIRE);
		for (int i = 1; i <= 4; i++) { // 仙桃, 灵芝, 青虹剑, 龙鳞铠: 800
			h.key(Host.DOWN, Host.FIRE);
			final int n = i;
			h.waitFor(() -> h.call("canvas.shopScreen.bag.size").equals(n), 5000);
		}
		h.waitFor("canvas.shopScreen.state", 6, 5000);
		h.key(Host.DOWN, Host.FIRE); // 时间机器: the bag is full
		assertEquals(4, h.call("canvas.shopScreen.bag.size"));
		h.call("canvas.campaignScreen.addMoney", 2000);
		h.call("canvas.shopScreen.setGems", 98);
		for (int i = 0; i < 5; i++) h.key(Host.UP);
		h.key(Host.FIRE);
		h.waitFor("canvas.shopScreen.state", 7, 5000); // 99 gems: no more
		assertEquals(99, s("gems"));
		h.key(Host.RSK);
		settle(h, 11);
		run(h, WEAPONS);
		settle(h, 13);
		tutorial(h, "enhanceScreen");
		h.call("canvas.enhanceScreen.setWeaponLevel", 99);
		h.key(Host.FIRE, Host.FIRE);
		assertEquals(6, h.get("canvas.enhanceScreen.state")); // weapon at 99
		h.frames(20);
		assertEquals(99, h.get("canvas.enhanceScreen.weaponLevel"));
		h.call("canvas.enhanceScreen.setWeaponLevel", 1);
		h.call("canvas.enhanceScreen.changeState", 0); // back to the prompt
		h.call("canvas.shopScreen.setGems", 0);
		h.call("canvas.campaignScreen.addMoney", -99999);
		h.key(Host.FIRE);
		assertEquals(4, h.get("canvas.enhanceScreen.state")); // short of both
		h.call("canvas.shopScreen.setGems", 5);
		h.key(Host.DOWN);
		assertEquals(2, h.get("canvas.enhanceScreen.state")); // short of funds
		h.call("canvas.campaignScreen.addMoney", 99999);
		h.call("canvas.shopScreen.setGems", 0);
		h.key(Host.DOWN);
		assertEquals(3, h.get("canvas.enhanceScreen.state")); // short of gems
		h.call("canvas.enhanceScreen.setArmorLevel", 99);
		h.key(Host.DOWN);
		assertEquals(5, h.get("canvas.enhanceScreen.state")); // armour at 99
		h.key(Host.FIRE, '0'); // neither an upgrade nor offer 4
		assertEquals(99, h.get("canvas.enhanceScreen.armorLevel"));
		assertNull(h.get("canvas.dialog"));
	}

	/** PayCodes' argument checks: 3-digit vendor and game ids, 2-digit action, 3-digit model, an even fee of at most 2 digits. */
	@Test
	public void payCodesRefuseBadArguments() {
		h = Host.start();
		String[][] bad = {{"57", "002", "06", "101", "2"}, {"574", "0a2", "06", "101", "2"}, {"574", "002", "6", "101", "2"},
				{"574", "002", "06", "1010", "2"}, {"574", "002", "06", "101", "3"}, {"574", "002", "06", "101", "100"}};
		for (String[] a : bad)
			try {
				h.call("PayCodes.buildPayResult", (Object[]) a);
				fail(String.join(",", a));
			} catch (RuntimeException e) {
				assertEquals(IllegalArgumentException.class.getName(), e.getCause().getClass().getName());
			}
	}
}
