package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The campaign map (screen 11): five warlords and thirty cities on a 6 x 5 grid. The player is
 * Warlord 0 (刘备, whose generals 关羽 and 张飞 fight the battles). Arrows move the cursor over the
 * cities, fire opens the eight commands, fire runs one and the right soft key closes them. Every
 * command costs an action point; when the points run out the month ends with income and fresh
 * points. The campaign is also a Savable: it writes its cities as save record 4.
 */
public class CampaignScreen extends Savable implements Screen {

	/**
	 * Pixel size of the campaign map: Camera's x and y limits.
	 */
	public static int screenWidth = 480;
	public static int screenHeight = 480;

	// The map is 6 columns (west to east) by 5 rows (north to south). Each cell holds one city,
	// and cities in cells side by side or one above the other border each other.
	private static final int columns = 6;
	private static final int rows = 5;
	private static final int cellWidth = 80;
	private static final int cellHeight = 96;
	private static final int[] mapCells = {
		16, 9, 14, 7, 12, 11,
		17, 1, 0, 28, 13, 27,
		15, 3, 29, 18, 8, 4,
		2, 10, 26, 6, 24, 5,
		20, 19, 23, 21, 22, 25 };
	// By city index: the starting owner (the Warlord index, 5 for the leaderless 黄巾 cities) and
	// the size (0 small, 1 medium, 2 large). The player starts with 零陵 and 荆州.
	private static final int[] startOwners = { 1, 1, 4, 4, 2, 2, 3, 1, 2, 1, 4, 5, 1, 1, 1,
		1, 5, 5, 3, 4, 4, 3, 2, 0, 3, 2, 0, 1, 1, 1 };
	private static final int[] startSizes = { 2, 2, 2, 1, 2, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1 };
	// Tax and defence a city starts with, by size.
	private static final int[] startTax = { 60, 120, 250 };
	private static final int[] startDefence = { 100, 200, 400 };
	// Flag colour by owner; red marks our cities.
	private static final int[] ownerColors = { 0xFF0000, 0x3050FF, 0x20A020, 0xFF9900, 0x9933CC, 0xE8E800 };

	private static final String saveName = "GAME_DATA";

	// Screen layout: status bar, map view, city panel.
	private static final int barHeight = 24;
	private static final int panelY = 256;
	private static final int menuX = 136;
	private static final int menuY = 40;
	private static final int menuRow = 18;

	private GameCanvas game;
	private Warlord[] warlords;
	private Warlord player;
	private City[] cities;
	private int year;
	private int month;
	private boolean started;
	// 0 map, 1 command menu, 2 waiting for the verification dialog
	private int state;
	private int cell;
	private int command;
	private String message;
	private Position cursor;
	private Camera camera;
	private Image mapImage;
	private ScrollingText textPainter;

	// Battle set-up, taken from the attacked city.
	private Progress progress;
	private City target;
	// Battles fought. The first one is free; the next needs the genuine-copy verification.
	private int battles;

	// Battle results (HudPanel.finishBattle), used when the campaign is entered again.
	private int bonusPoints;
	private int gold;
	private int heroLevel;
	private int heroExp;
	private int swordCount;
	private int shieldCount;
	private boolean ready;

	/**
	 * Tutorial step whose text the shop and enhance screens show (getMessageText).
	 */
	public int tutorialStep;
	/**
	 * Tutorial-done flags by command index: 2 the item shop (道具), 3 the weapon shop (武器). This is
	 * the live array of the saved SaveFlags.
	 */
	public boolean[] flags;
	/**
	 * 2 in a new game: the shops open their tutorials on the first visit.
	 */
	public int gameMode;

	private SaveData saveData;
	private SaveState saveState;
	private SaveFlags saveFlags;
	// Record i + 1 of the save store holds records[i]. A SaveStore loads into the Savable it was made
	// with, and the phone's record store may hand each open its own copy, so one is opened per use.
	private Savable[] records;

	public CampaignScreen(GameCanvas canvas) {
		game = canvas;
		textPainter = new ScrollingText();
		cursor = new Position();
		progress = new Progress();
		saveData = new SaveData();
		saveState = new SaveState();
		saveFlags = new SaveFlags();
		flags = saveFlags.getFlags();
		records = new Savable[] { saveData, saveState, saveFlags, this };
	}

	public void render(Graphics g) {
		int camX = camera.getX();
		int camY = camera.getY();
		g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.drawImage(mapImage, -camX, barHeight - camY, 20);
		for (int i = 0; i < mapCells.length; i++) {
			City city = cities[mapCells[i]];
			int x = cellX(i) - camX;
			int y = cellY(i) + barHeight - camY;
			g.setColor(0x806040);
			g.fillRect(x - 8, y, 16, 10);
			g.setColor(0);
			g.drawLine(x, y - 16, x, y);
			g.setColor(ownerColors[city.getType()]);
			g.fillRect(x + 1, y - 16, 12, 8);
			textPainter.drawText(g, city.getName(), x, y + 11, 17, GameConfig.smallFont);
			if (i == cell) {
				g.setColor(0xFFFFFF);
				g.drawRect(x - 20, y - 20, 40, 46);
			}
		}

		BorderPainter.drawFramedBox(g, BorderPainter.borderImage0, BorderPainter.borderImage1, 0, 0,
				GameConfig.screenWidth, barHeight, 0x5C1803);
		textPainter.drawText(g, year + "年" + month + "月", 6, 5, 20, GameConfig.smallFont);
		textPainter.drawText(g, "资金" + player.getGold(), 86, 5, 20, GameConfig.smallFont);
		textPainter.drawText(g, "行动" + player.getActionPoints(), GameConfig.screenWidth - 6, 5, 24, GameConfig.smallFont);

		City city = cities[mapCells[cell]];
		BorderPainter.drawFramedBox(g, BorderPainter.borderImage0, BorderPainter.borderImage1, 0, panelY,
				GameConfig.screenWidth, GameConfig.screenHeight - panelY, 0x5C1803);
		textPainter.drawText(g, city.getName() + " " + Warlord.leaderNames[city.getType()] + " "
				+ City.sizeNames[city.getSize()], 6, panelY + 4, 20, GameConfig.smallFont);
		textPainter.drawText(g, "税收" + city.getTax() + "  城防" + city.getDefence(), 6, panelY + 22, 20,
				GameConfig.smallFont);
		textPainter.drawText(g, message != null ? message : "5键选择命令", 6, panelY + 40, 20, GameConfig.smallFont);

		if (state == 1) {
			BorderPainter.drawFramedBox(g, BorderPainter.borderImage0, BorderPainter.borderImage1, menuX, menuY, 96,
					Warlord.commandNames.length * menuRow + 8, 0x5C1803);
			for (int i = 0; i < Warlord.commandNames.length; i++) {
				if (i == command) {
					g.setColor(0xA06200);
					g.fillRect(menuX + 4, menuY + 4 + i * menuRow, 88, menuRow);
				}
				textPainter.drawText(g, Warlord.commandNames[i], menuX + 10, menuY + 5 + i * menuRow, 20,
						GameConfig.smallFont);
			}
			textPainter.drawText(g, "返回", GameConfig.screenWidth - 6, GameConfig.screenHeight - 4, 40, GameConfig.smallFont);
		}
	}

	public void update() {
		camera.update();
		// The offer dialog holds the campaign until it answers. Unverified, the attack that asked
		// for it does not happen.
		if (state == 2) {
			if (!game.handleDialogResult()) {
				return;
			}
			BaseScene.resetKeys();
			state = 0;
			if (!game.verified) {
				message = "正版验证后才能继续征战";
			}
			return;
		}
		if (state == 0) {
			if (GameConfig.isUpKey()) {
				moveCursor(0, -1);
			} else if (GameConfig.isDownKey()) {
				moveCursor(0, 1);
			} else if (GameConfig.isLeftKey()) {
				moveCursor(-1, 0);
			} else if (GameConfig.isRightKey()) {
				moveCursor(1, 0);
			} else if (GameConfig.isFireKey()) {
				BaseScene.resetKeys();
				state = 1;
			}
		} else if (state == 1) {
			if (GameConfig.isUpKey()) {
				BaseScene.resetKeys();
				command = (command + Warlord.commandNames.length - 1) % Warlord.commandNames.length;
			} else if (GameConfig.isDownKey()) {
				BaseScene.resetKeys();
				command = (command + 1) % Warlord.commandNames.length;
			} else if (GameConfig.isFireKey()) {
				BaseScene.resetKeys();
				state = 0;
				runCommand(command);
			} else if (GameConfig.isRightSoftKey()) {
				BaseScene.resetKeys();
				state = 0;
			}
		}
	}

	public void enter() {
		state = 0;
	}

	public void release() {
		mapImage = null;
	}

	/**
	 * Stop 15: the first entry starts the campaign (a new game, or the saved one on Continue);
	 * later entries take in the result of the battle just fought.
	 */
	public void onEnter() {
		if (!started) {
			startGame();
		}
		if (ready) {
			ready = false;
			finishBattle();
		}
	}

	public void onExit() {
		mapImage = Utils.loadImage("/m00");
	}

	public void onPause() {
		camera = Camera.getInstance();
		camera.setBounds(0, 0, GameConfig.screenWidth, panelY - barHeight);
		camera.follow(cursor, true);
	}

	public void onResume() {
	}

	public void onDestroy() {
		game.music.load("/0_slgmode.mid");
		game.music.setLooping(true);
		if (game.menuScreen.isSoundOn()) {
			game.music.play();
		}
	}

	// ---------------------------------------------------------------- campaign

	private void startGame() {
		started = true;
		warlords = new Warlord[5];
		for (int i = 0; i < warlords.length; i++) {
			warlords[i] = new Warlord(i);
		}
		player = warlords[0];
		player.setHuman(true);
		cities = new City[City.cityNames.length];
		for (int i = 0; i < cities.length; i++) {
			int size = startSizes[i];
			cities[i] = new City(new int[] { i, 0, 0, size, startTax[size], startDefence[size], startOwners[i] });
			if (startOwners[i] < warlords.length) {
				warlords[startOwners[i]].addCity(cities[i]);
			}
		}
		year = 209;
		month = 1;
		player.setGold(1000);
		player.refreshActionPoints();
		battles = 0;
		heroLevel = 1;
		heroExp = 0;
		swordCount = 0;
		shieldCount = 0;
		game.shopScreen.clearBag();
		game.shopScreen.setGems(0);
		// Player takes weapon and armour levels from 1 up.
		game.enhanceScreen.setWeaponLevel(1);
		game.enhanceScreen.setArmorLevel(1);
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		gameMode = 2;
		// Title entry 1 (Continue) reads the saved game over the new one, if there is one.
		if (game.menuScreen.getSelection() == 1 && new SaveStore(saveName, records[0]).loadRecord(1) != null) {
			for (int i = 1; i < records.length; i++) {
				new SaveStore(saveName, records[i]).loadRecord(i + 1);
			}
			year = saveData.getYear();
			month = saveData.getMonth();
			player.setGold(saveData.getMoney());
			battles = saveData.getStage();
			player.setActionPoints(saveData.getTurn());
			heroLevel = saveData.getTally();
			heroExp = saveData.getCleared();
			game.shopScreen.setGems(saveData.getRewards());
			swordCount = saveData.getStrikes();
			shieldCount = saveData.getBonus();
			game.shopScreen.setBag(saveData.getSlots());
			game.enhanceScreen.setWeaponLevel(saveState.getLevel());
			game.enhanceScreen.setArmorLevel(saveState.getDifficulty());
			gameMode = 0;
		}
		for (int i = 0; i < mapCells.length; i++) {
			if (mapCells[i] == player.getCity(0).getNameIndex()) {
				cell = i;
			}
		}
		cursor.setPosition(cellX(cell), cellY(cell));
	}

	/**
	 * The battle's rating lowers the attacked city's defence by ten per point; defence 0 means the
	 * city is captured. The funds found in battle are added.
	 */
	private void finishBattle() {
		player.addGold(gold);
		int defence = target.getDefence();
		target.addDefence(-bonusPoints * 10);
		message = target.getName() + "城防-" + (defence - target.getDefence());
		if (target.getDefence() == 0) {
			if (target.getType() < warlords.length) {
				warlords[target.getType()].removeCity(target);
			}
			player.addCity(target);
			message = "占领了" + target.getName() + "！";
		}
		saveAll();
	}

	private void runCommand(int index) {
		City city = cities[mapCells[cell]];
		boolean ours = city.getType() == 0;
		switch (index) {
		case 0: // 发展: tax up
			if (!ours) {
				message = "只能在我方城池使用";
				return;
			}
			int tax = city.getTax();
			city.develop();
			message = city.getName() + "税收+" + (city.getTax() - tax);
			break;
		case 1: // 巩固: defence up
			if (!ours) {
				message = "只能在我方城池使用";
				return;
			}
			int defence = city.getDefence();
			city.fortify();
			message = city.getName() + "城防+" + (city.getDefence() - defence);
			break;
		case 2: // 道具
			spendPoint();
			game.switchScreen(12, 0);
			return;
		case 3: // 武器
			spendPoint();
			game.switchScreen(13, 0);
			return;
		case 4: // 征税: three times the tax at once
			if (!ours) {
				message = "只能在我方城池使用";
				return;
			}
			player.addGold(city.getTax() * 3);
			message = "征税获得" + city.getTax() * 3 + "资金";
			break;
		case 5: // 进攻
			if (ours || !bordersOurs(cell)) {
				message = game.tipTexts[1][6];
				return;
			}
			// The free part ends with the first battle: the campaign proper waits for the
			// genuine-copy verification.
			if (battles > 0) {
				game.loadVerification();
				if (!game.verified) {
					game.startDialog(1, 2);
					state = 2;
					return;
				}
			}
			target = city;
			progress.level = city.getDefence();
			progress.round = city.getType();
			progress.difficulty = city.getSize();
			battles++;
			message = null;
			spendPoint();
			game.startBattle();
			return;
		case 6: // 降防之计
		case 7: // 降税之计
			if (ours || !bordersOurs(cell)) {
				message = "只可对相邻的敌方城市使用计谋";
				return;
			}
			if (index == 6) {
				int before = city.getDefence();
				city.addDefence(-50);
				message = city.getName() + "城防-" + (before - city.getDefence());
			} else {
				int before = city.getTax();
				city.addTax(-20);
				message = city.getName() + "税收-" + (before - city.getTax());
			}
			break;
		}
		spendPoint();
	}

	private void spendPoint() {
		player.consumeActionPoint();
		if (player.getActionPoints() == 0) {
			endMonth();
		}
	}

	private void endMonth() {
		month++;
		if (month > 12) {
			month = 1;
			year++;
		}
		int before = player.getGold();
		player.collectTaxes();
		player.refreshActionPoints();
		message = year + "年" + month + "月，收入" + (player.getGold() - before) + "资金";
		saveAll();
	}

	private void moveCursor(int dx, int dy) {
		BaseScene.resetKeys();
		int column = cell % columns + dx;
		int row = cell / columns + dy;
		if (column >= 0 && column < columns && row >= 0 && row < rows) {
			cell = row * columns + column;
			cursor.setPosition(cellX(cell), cellY(cell));
			message = null;
		}
	}

	/**
	 * True when a city of ours is in a neighbouring cell.
	 */
	private boolean bordersOurs(int c) {
		int column = c % columns;
		int row = c / columns;
		return (column > 0 && cities[mapCells[c - 1]].getType() == 0)
				|| (column < columns - 1 && cities[mapCells[c + 1]].getType() == 0)
				|| (row > 0 && cities[mapCells[c - columns]].getType() == 0)
				|| (row < rows - 1 && cities[mapCells[c + columns]].getType() == 0);
	}

	private int cellX(int c) {
		return cellWidth / 2 + c % columns * cellWidth;
	}

	private int cellY(int c) {
		return cellHeight / 2 + c / columns * cellHeight;
	}

	// ---------------------------------------------------------------- shops

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	/**
	 * The player's funds, 0..99999.
	 */
	public int getMoney() {
		return player.getGold();
	}

	public void addMoney(int delta) {
		player.addGold(delta);
	}

	/**
	 * Both tutorials are done.
	 */
	public boolean isComplete() {
		return flags[2] && flags[3];
	}

	/**
	 * Item shop: steps 24 (dialog), 25 and 26 (messages). Weapon shop: 27 (dialog), 28 and 29
	 * (messages), 300 and 301 after an upgrade. 36 closes both tutorials.
	 */
	public String getMessageText(int step) {
		switch (step) {
		case 24:
			return "欢迎光临道具店！这里贩卖各种战争道具和强化宝石。用上下键选择，按5键购买。道具在下一场战斗中生效，背包最多放4件，每种1件；强化宝石最多持有99个，可在武器店强化武器和防具。";
		case 25:
			return "道具只在下一场战斗中生效";
		case 26:
			return "完成道具店教学，奖励资金500，强化宝石10个";
		case 27:
			return "欢迎来到武器店！这里可以强化武器和防具。用上下键选择强化武器或强化防具，按5键强化。每次强化需要资金和强化宝石，等级越高花费越多，最高99级。";
		case 28:
			return "武器越强攻击力越高，防具越强生命值越高";
		case 29:
			return "完成武器店教学，奖励资金500，强化宝石10个";
		case 36:
			return "道具店和武器店的教学都已完成！按右软键返回战略地图，继续征战天下吧！";
		case 300:
			return "武器强化成功，攻击力提高了";
		case 301:
			return "防具强化成功，生命值提高了";
		}
		return "";
	}

	/**
	 * Offers 1 (verification) and 2 both give 20000 funds.
	 */
	public void confirmChoice() {
		addMoney(20000);
	}

	/**
	 * Saves record slot (1..4): 1 funds, calendar, action points, battles, hero values, gems,
	 * swords, shields and the bag; 2 weapon and armour levels; 3 the tutorial flags; 4 the
	 * cities.
	 */
	public void saveGameData(int slot) {
		if (slot == 1) {
			saveData.setYear(year);
			saveData.setMonth(month);
			saveData.setMoney(player.getGold());
			saveData.setStage(battles);
			saveData.setTurn(player.getActionPoints());
			saveData.setTally(heroLevel);
			saveData.setCleared(heroExp);
			saveData.setRewards(game.shopScreen.getGems());
			saveData.setStrikes(swordCount);
			saveData.setBonus(shieldCount);
			saveData.setSlots(game.shopScreen.getBagIds());
		} else if (slot == 2) {
			saveState.setLevel(game.enhanceScreen.getWeaponLevel());
			saveState.setDifficulty(game.enhanceScreen.getArmorLevel());
		}
		new SaveStore(saveName, records[slot - 1]).saveRecord(records[slot - 1], slot);
	}

	private void saveAll() {
		for (int i = 1; i <= records.length; i++) {
			saveGameData(i);
		}
	}

	/**
	 * Per city: owner, tax, defence. Tax is set before defence so the defence cap uses the level
	 * the tax gives.
	 */
	public void write(DataOutputStream out) throws IOException {
		for (int i = 0; i < cities.length; i++) {
			out.writeByte(cities[i].getType());
			out.writeInt(cities[i].getTax());
			out.writeInt(cities[i].getDefence());
		}
	}

	public void read(DataInputStream in) throws IOException {
		for (int i = 0; i < warlords.length; i++) {
			warlords[i].clearCities();
		}
		for (int i = 0; i < cities.length; i++) {
			cities[i].setType(in.readByte());
			cities[i].setTax(in.readInt());
			cities[i].setDefence(in.readInt());
			if (cities[i].getType() < warlords.length) {
				warlords[cities[i].getType()].addCity(cities[i]);
			}
		}
	}

	// ---------------------------------------------------------------- battle

	/**
	 * Starting values handed back by the last battle (setHeroLevel, setHeroExp).
	 */
	public int getHeroLevel() {
		return heroLevel;
	}

	public int getHeroExp() {
		return heroExp;
	}

	public Progress getDifficulty() {
		return progress;
	}

	public Progress getProgress() {
		return progress;
	}

	/**
	 * The attacked city's level (0..2 by its tax).
	 */
	public int getBaseLevel() {
		return target.getLevel();
	}

	public int getSwordCount() {
		return swordCount;
	}

	public int getShieldCount() {
		return shieldCount;
	}

	public void setBonusPoints(int points) {
		bonusPoints = points;
	}

	/**
	 * The funds found in the battle (its gold ingots), added when the campaign is entered.
	 */
	public void setGold(int amount) {
		gold = amount;
	}

	public void setHeroLevel(int level) {
		heroLevel = level;
	}

	public void setHeroExp(int exp) {
		heroExp = exp;
	}

	public void setSwordCount(int count) {
		swordCount = count;
	}

	public void setShieldCount(int count) {
		shieldCount = count;
	}

	public void setReady(boolean flag) {
		ready = flag;
	}

	/**
	 * The attacked city as the battle reads it: level is its defence (Monster level = defence /
	 * 10), round its owner (1..5, picking the enemy names), difficulty and index its size (0..2:
	 * maps and minutes of the battle).
	 */
	public static class Progress {
		int level;
		int round;
		byte difficulty;

		public int getLevel() {
			return level;
		}

		public int getRound() {
			return round;
		}

		public byte getDifficulty() {
			return difficulty;
		}

		public int getIndex() {
			return difficulty;
		}
	}
}
