/*
 * Runs a battle campaign. It builds a random sequence of map codes for the chosen difficulty, lays
 * out monster spawns for each stage, and drives a per-frame state machine. The byte state picks
 * both the update branch and the overlay drawn over the world. Static fields such as stageIndex,
 * mapSequence, timeLimits and the treasure counters are public static, so they outlive a single
 * stage. resetGame must run before loadStage, spawnMonsters or enter, because it creates the map
 * and the sequence those read. enter must create the sprites before update and render use them.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine implements Screen, Updatable {
    /**
     * Selects the update and render branch: 1 play, 2 pause menu, 3 HUD only, 4 status panel, 5
     * dialog, 6 break animation, 7 waiting for the death dialog's answer.
     */
    public byte state = 1;
    public HudPanel hud;
    public GameCanvas host;
    public GameMap tileMap;
    public EntityList effects;
    /**
     * Index into players of the controlled hero; getCurrentPlayer and most per-frame logic read
     * players[selectedIndex].
     */
    public int selectedIndex;
    public Player[] players;
    public Monster[] monsters;
    public PathFinder pathFinder;
    public Image[] images = new Image[2];
    /**
     * Per-player step sizes that initPlayers copies into each Player, indexed the same way as
     * players.
     */
    public int[] playerStepSizes = {8, 12};
    /**
     * Set by the constructor, so it refers to the most recently built engine; updateGame passes it
     * to Player.onUse.
     */
    public static GameEngine instance;
    /**
     * When true, updateAllActors returns at once and no actor moves.
     */
    public static boolean frozen = false;
    public static int bonusPoints = 0;
    /**
     * Counted down once per second by tickCountdown and clamped at 0; reaching 0 calls onWin.
     */
    public static int secondsLeft = 0;
    public static int goldIngots = 0;
    public static int gems = 0;
    /**
     * Sword and shield counts rise in processDrops; each sword adds 5 to the attack shown on the
     * status panel.
     */
    public static int swordCount = 0;
    public static int shieldCount = 0;
    /**
     * Gates tickCountdown; updatePlayerStatus clears it when the player holds item 11, and nothing
     * in this class sets it back to true.
     */
    public boolean timerEnabled = true;
    public static final int[] battleMinutes = {8, 11, 13};
    /**
     * ScoreDigits pop-ups that processDrops creates for health and energy gains.
     */
    public Vector floatingTexts = new Vector<>();
    public Vector pendingResources = new Vector<>();
    public Vector pendingDrops = new Vector<>();
    /**
     * Holds at most three CountdownText entries, because addMessage drops the oldest; updateGame
     * removes each entry once it reports finished.
     */
    public Vector messages = new Vector<>(3);
    /**
     * Monsters whose attackStep updateMonsters turns into sprite rows; clearObjects empties it
     * between stages.
     */
    public Vector activeMonsters = new Vector<>();
    public Vector noticeQueue = new Vector<>();
    public static boolean tipsEnabled = true;
    public AnimatedSprite actionPanel;
    /**
     * Position in the dialog sequence (0 to 5) and the actionPanel row it plays; see updateDialog.
     */
    public byte dialogStep = 0;
    public byte dialogFrame = 0;
    /**
     * Which dialog pair the next dialog uses; it is static, so every engine shares it.
     * updateDialog advances it and wraps it per player phase.
     */
    public static int textIndex = 0;
    /**
     * Name picked in dialog step 0 and reused for the second line, so both lines name the same
     * speaker.
     */
    String selectedName = "";
    public AnimatedSprite breakPanel;
    /**
     * After the break sequence ends, keeps breakPanel playing and drawn in state 1 until its
     * animation stops.
     */
    public boolean showBreak = false;
    public boolean bossDefeated = false;
    public AnimatedSprite[] menuSprites = new AnimatedSprite[3];
    public AnimatedSprite statusPanel;
    /**
     * Step of the status panel sequence, 1 to 3; updateGame resets it to 1 each time the panel
     * opens.
     */
    public byte statusStep = 1;
    public AnimatedSprite[] arrowSprites = new AnimatedSprite[2];
    /**
     * Row 0 is the exit arrow and row 1 the arrow beside the player. Each row holds screen x,
     * screen y and a direction (0 up, 1 down, 2 left, 3 right), filled by updateOverlays.
     */
    public int[][] overlayPos = new int[2][3];
    public boolean[] overlayVisible = new boolean[2];
    /**
     * When true, updateGame only refreshes the HUD and skips all play logic.
     */
    public boolean suspended = false;
    /**
     * Set by onWin; the countdown and last-stage checks test it so that they do not call onWin
     * again.
     */
    public boolean won = false;
    /**
     * Taken at construction; updateGame waits more than 10 seconds past it before the last stage
     * can be won.
     */
    public long startTime = System.currentTimeMillis();
    public SpriteHolder speechPanel;
    ScrollingText textBox;
    public int menuIndex = 1;
    public boolean helpOpen = false;
    /**
     * Each timestamp paces one periodic effect in tickCountdown or updatePlayerStatus. Each is
     * reset to the current time when its effect fires, so intervals are measured from the last
     * firing rather than on a fixed schedule.
     */
    long lastSecondTick = System.currentTimeMillis();
    long lastLowHealthTick = System.currentTimeMillis();
    long lastDecayTick = System.currentTimeMillis();
    long lastRegenTick = System.currentTimeMillis();
    long lastAuraTick = System.currentTimeMillis();
    private Random random = new Random();
    /**
     * mapDefs holds one MapDef per row of the table in buildMapDefs; currentDef is the entry last
     * matched by getSideRects or buildSpawnLayout.
     */
    private MapDef[] mapDefs;
    private MapDef currentDef;
    /**
     * After buildMapSequence, holds one map code per stage. The thousands digit is the stage
     * category, code / 10 names the map, and the last digit (0 to 3) pairs with the next stage's
     * last digit, 0 with 1 and 2 with 3.
     */
    public static int[] mapSequence;
    public static int stageIndex;
    /**
     * Per-stage monster time limits passed to Monster.setLimit; entry 0 stays 0 because the first
     * stage spawns no monsters.
     */
    public static int[] timeLimits;
    /**
     * Built by buildSpawnLayout. Row 0 is a header of base kind, direction and position; each
     * later row holds kind code, direction, x and y for one monster.
     */
    private int[][] monsterLayout;
    /**
     * Side rectangles of the current stage from getSideRects: row 0 is where the player enters,
     * row 1 the exit that updateOverlays points to.
     */
    public int[][] layoutData;

    /**
     * Cleared when the player declines the death dialog; after that, later deaths no longer open
     * it.
     */
    public boolean continueOnDeath = true;

    /**
     * Publishes itself as instance and builds the helpers that do not depend on a stage; the map
     * and the players come later, through resetGame.
     */
    public GameEngine(GameCanvas host) {
        GameEngine.instance = this;
        this.host = host;
        this.pathFinder = new PathFinder(this);
        this.effects = new EntityList(this);
        this.hud = new HudPanel(host);
        this.textBox = new ScrollingText();
    }

    private void initPlayers() {
        this.players = new Player[2];
        for (int index = 0; index < this.players.length; index++) {
            // Both players start inactive, with step sizes 8 and 12.
            this.players[index] = new Player(index, null, this.pathFinder, true);
            this.players[index].setActive(false);
            this.players[index].setStepSize(this.playerStepSizes[index]);
        }
        // GameConfig.player refers to player 0 from here on; setSelectedIndex does not change it.
        GameConfig.player = this.players[0];
    }

    /**
     * Builds the stage's monsters from monsterLayout, so loadLayout must already have run for the
     * current stageIndex. Each monster is led by the current player, scaled to the campaign level,
     * set to full health and appended to the map's actor list.
     */
    public void spawnMonsters() {
        ScoreDigits.loadImages();
        // Stage 0 gets no monsters; it only marks the final phase and sets a zero limit.
        if (stageIndex == 0) {
            Monster.finalPhase = true;
            Monster.setLimit(0);
            return;
        }
        // The monsters array is sized from Monster.baseTurns, and the loop indexes monsterLayout
        // with the same index, so the array must not outgrow the layout's rows.
        Monster.resetTurns(this.monsterLayout.length - 1);
        int level = this.host.campaignScreen.getProgress().getLevel();
        Monster.setLimit(timeLimits[stageIndex]);
        MoveableBlock leader = getCurrentPlayer();
        this.monsters = new Monster[Monster.baseTurns + 1];
        for (int index = 0; index < this.monsters.length; index++) {
            // Kind is column 0 plus 2 and the position is columns 2 and 3. Row 0 is the header, so
            // its kind is 6 to 9; the other rows carry codes 0 to 3, which give kinds 2 to 5.
            this.monsters[index] = new Monster(this.monsterLayout[index][0] + 2, null, this.pathFinder);
            this.monsters[index].setActive(true);
            this.monsters[index].setLeader(leader);
            this.monsters[index].setMoveMode(1);
            this.monsters[index].resetState();
            this.monsters[index].setPosition(this.monsterLayout[index][2], this.monsterLayout[index][3]);
            this.monsters[index].updateLevel(this.host.campaignScreen.getBaseLevel(), level);
            this.monsters[index].setHp(this.monsters[index].getMaxHealth());
            this.monsters[index].knockedOut = false;
            this.tileMap.actors.add(this.monsters[index]);
        }
        Monster.finalPhase = false;
        Monster.advancing = false;
        Monster.roundCount = Monster.baseTurns;
    }

    /**
     * Returns null until initPlayers has created the players.
     */
    public MoveableBlock getCurrentPlayer() {
        if (this.players == null) {
            return null;
        }
        return this.players[this.selectedIndex];
    }

    /**
     * Switches control to players[index]. It is activated in move mode 0, while monsters stay in
     * mode 1, and every existing monster is re-pointed at it as leader. The previously selected
     * player is not deactivated here.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        MoveableBlock leader = this.players[index];
        leader.setActive(true);
        leader.setMoveMode(0);
        if (this.monsters != null) {
            for (int i = 0; i < this.monsters.length; i++) {
                this.monsters[i].setLeader(leader);
            }
        }
        GameConfig.playerKind = index;
    }

    /**
     * Runs the pause menu for one frame. Fire or the left soft key picks menuIndex: 1 resumes, 2
     * toggles sound and starts or stops the looping music, 3 toggles tips, 4 opens help, and 5
     * resumes and calls onWin. While help is open the fire key does nothing.
     */
    public void updateMenu() {
        if (GameConfig.isFireKey() || GameConfig.isLeftSoftKey()) {
            if (!this.helpOpen) {
                // Items 1 to 5 wrap both ways. Item 4 opens the help screen, and either soft key
                // closes it before the right soft key can resume the game.
                switch (this.menuIndex) {
                    case 1:
                        this.state = 1;
                        break;
                    case 2:
                        this.host.menuScreen.setSoundOn(!this.host.menuScreen.isSoundOn());
                        if (this.host.menuScreen.isSoundOn()) {
                            this.host.music.setLooping(true);
                            this.host.music.play();
                        } else {
                            this.host.music.stop();
                        }
                        break;
                    case 3:
                        tipsEnabled = !tipsEnabled;
                        // Turning tips off also drops the queued notices.
                        if (!tipsEnabled) {
                            this.noticeQueue.removeAllElements();
                        }
                        break;
                    case 4:
                        this.host.menuScreen.loadHelp();
                        this.helpOpen = true;
                        break;
                    case 5:
                        this.state = 1;
                        onWin();
                        break;
                }
                BaseScene.resetKeys();
            } else if (GameConfig.isLeftSoftKey() && this.helpOpen) {
                this.helpOpen = false;
                BaseScene.resetKeys();
            }
        } else if (GameConfig.isRightSoftKey()) {
            if (this.helpOpen) {
                this.helpOpen = false;
            } else {
                this.state = 1;
            }
            BaseScene.resetKeys();
        } else if (GameConfig.isUpKey()) {
            if (!this.helpOpen) {
                this.menuIndex--;
                this.menuIndex = this.menuIndex < 1 ? 5 : this.menuIndex;
                BaseScene.resetKeys();
            }
        } else if (GameConfig.isDownKey() && !this.helpOpen) {
            this.menuIndex++;
            this.menuIndex = this.menuIndex > 5 ? 1 : this.menuIndex;
            BaseScene.resetKeys();
        }
        // Sprite 0 shows the menu frame and sprite 1 highlights row menuIndex. Sprite 2 shows one
        // of rows 6 to 9 for the four sound and tips combinations: with tips on it is 7 with sound
        // or 6 without, and with tips off it is 9 or 8.
        this.menuSprites[0].play(0, -1);
        this.menuSprites[1].play(this.menuIndex, -1);
        if (tipsEnabled) {
            this.menuSprites[2].play(this.host.menuScreen.isSoundOn() ? 7 : 6, -1);
        } else {
            this.menuSprites[2].play(this.host.menuScreen.isSoundOn() ? 9 : 8, -1);
        }
    }

    /**
     * State 3 only advances the HUD.
     */
    public void updateHudFrame() {
        this.hud.update();
    }

    /**
     * Dispatches one frame to the handler for the current state.
     */
    public void update() {
        switch (this.state) {
            case 1: {
                // A death while continueOnDeath is set opens the continue dialog and moves to
                // state 7, but updateGame still runs for the rest of this frame.
                if (this.players[this.selectedIndex].getHealth() <= 0 && this.continueOnDeath) {
                    BaseScene.resetKeys();
                    this.state = 7;
                    this.host.startDialog(5, 2);
                }
                updateGame();
                // After updateBreak ends, breakPanel keeps playing here until its single run
                // stops.
                if (this.showBreak) {
                    this.breakPanel.play(0, 1);
                    if (this.breakPanel.isStopped()) {
                        this.showBreak = false;
                    }
                }
                break;
            }
            case 2:
                updateMenu();
                break;
            case 3:
                updateHudFrame();
                break;
            case 4:
                updateStatus();
                break;
            case 5:
                updateDialog();
                break;
            case 6:
                updateBreak();
                break;
            case 7:
                // Waits until the host reports the dialog answered. actionDone then decides
                // whether a later death may open the dialog again, and it is cleared for the next
                // time.
                if (this.host.handleDialogResult()) {
                    BaseScene.resetKeys();
                    this.state = 1;
                    if (this.host.actionDone) {
                        this.continueOnDeath = true;
                    } else {
                        this.continueOnDeath = false;
                    }
                    this.host.actionDone = false;
                }
                break;
        }
    }

    private void updateStatus() {
        // Three steps: play the open animation once, hold until a soft key, then play the close
        // animation and return to state 1.
        switch (this.statusStep) {
            case 1:
                this.statusPanel.play(0, 1);
                if (this.statusPanel.isStopped()) {
                    this.statusStep++;
                } else {
                    return;
                }
                break;
            case 2:
                this.statusPanel.play(1, -1);
                if (GameConfig.isLeftSoftKey() || GameConfig.isRightSoftKey()) {
                    this.statusStep++;
                } else {
                    return;
                }
                break;
            case 3:
                this.statusPanel.play(2, 1);
                if (this.statusPanel.isStopped()) {
                    // statusStep returns to 1 so that the next opening starts with the open
                    // animation.
                    this.statusStep = 1;
                    this.state = 1;
                    return;
                }
                return;
        }
    }

    /**
     * Plays the break animation once in state 6, pausing the map and flashing its background on
     * listed frames. On frame 20 it restores the map, marks the boss defeated, starts a HUD flash
     * and returns to state 1.
     */
    public void updateBreak() {
        // Without the sprite the state stays 6 and nothing advances.
        if (this.breakPanel == null) {
            return;
        }
        this.breakPanel.play(0, 1);
        int[] frames = {1, 5, 9, 13, 17};
        int index = 0;
        // flash the screen white/red on the listed frames
        while (index < frames.length) {
            if (this.breakPanel.frame != frames[index]) {
                index++;
                continue;
            }
            this.tileMap.isPaused = true;
            // Even positions in frames (1, 9, 17) give white and odd ones (5, 13) give red. The
            // colour holds on the frames in between, until the next listed frame or frame 20.
            if (index % 2 == 0) {
                this.tileMap.backgroundColor = 16777215;
            } else {
                this.tileMap.backgroundColor = 16711680;
            }
            break;
        }
        if (this.breakPanel.frame == 20) {
            this.tileMap.backgroundColor = 0;
            this.tileMap.isPaused = false;
            this.bossDefeated = true;
            HudHelper.setFlash(4, -1, true);
            // showBreak lets state 1 finish the animation after control returns.
            this.showBreak = true;
            this.state = 1;
        }
    }

    /**
     * Runs a two-line dialog in six steps: open animation, first line, camera pan to the map
     * centre, second panel animation, second line, then a pan back to the player before state 1.
     * Text advances only on the fire key, and the pan steps wait for settleCamera.
     */
    private void updateDialog() {
        switch (this.dialogStep) {
            case 0:
                // Player phase 0 uses panel rows 2 then 3; any other phase uses rows 4 then 5.
                this.dialogFrame = (byte) (getCurrentPlayer().phase == 0 ? 2 : 4);
                this.actionPanel.play(this.dialogFrame, 1);
                if (this.actionPanel.isStopped()) {
                    this.dialogStep++;
                    this.dialogFrame++;
                    // Speaker lists come in pairs per round. The odd entry is used when the
                    // layout's leading monster is kind 9, the even one otherwise. For example,
                    // round 3 with kind 9 gives round 2 and lineIndex 5.
                    int round = this.host.campaignScreen.getProgress().getRound() - 1;
                    int lineIndex = this.monsterLayout[0][0] + 2 == 9 ? (round * 2) + 1 : round * 2;
                    String[] lines = speakers[lineIndex];
                    this.selectedName = lines[Utils.nextBelow(lines.length)];
                    String text = replacePlaceholder(dialogs[getCurrentPlayer().phase][textIndex][0], this.selectedName);
                    // The line is wrapped with the default font into a 222 by 78 box.
                    this.textBox.setWrappedText(text, GameConfig.defaultFont, 222, 78, 4, false);
                    return;
                }
                return;
            case 1:
                this.actionPanel.play(this.dialogFrame, -1);
                if (GameConfig.isFireKey()) {
                    BaseScene.resetKeys();
                    // On the last page (offset at least lineCount minus visibleLines), a press
                    // ends the line; on earlier pages it scrolls one line. Both act only while the
                    // text box is in phase 1, and otherwise the press is used up with no effect.
                    if (this.textBox.getOffset() >= this.textBox.getLineCount() - this.textBox.getVisibleLines()) {
                        if (!this.textBox.isFinished() && this.textBox.getPhase() == 1) {
                            this.textBox.setPhase(4);
                            this.dialogStep = 2;
                            this.actionPanel.reset();
                            // The pan target is the map centre, half the map width and half its
                            // height.
                            CameraCenter.centerCamera(this.tileMap.mapWidth >> 1, this.tileMap.mapHeight >> 1);
                            return;
                        }
                        return;
                    }
                    if (this.textBox.getPhase() == 1) {
                        this.textBox.scrollBy(1);
                        this.textBox.setPhase(3);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Step 2 waits for the pan to finish, then starts panel row 7 once.
                if (settleCamera()) {
                    this.dialogStep = 3;
                    this.dialogFrame = 7;
                    this.actionPanel.play(this.dialogFrame, 1);
                    return;
                }
                return;
            case 3:
                this.actionPanel.play(this.dialogFrame, 1);
                if (this.actionPanel.isStopped()) {
                    this.dialogStep = 4;
                    this.dialogFrame++;
                    // The second line uses the same speaker name picked in step 0.
                    String text2 = replacePlaceholder(dialogs[getCurrentPlayer().phase][textIndex][1], this.selectedName);
                    this.textBox.setWrappedText(text2, GameConfig.defaultFont, 222, 78, 4, false);
                    return;
                }
                return;
            case 4:
                this.actionPanel.play(this.dialogFrame, -1);
                if (GameConfig.isFireKey()) {
                    BaseScene.resetKeys();
                    if (this.textBox.getOffset() >= this.textBox.getLineCount() - this.textBox.getVisibleLines()) {
                        if (!this.textBox.isFinished() && this.textBox.getPhase() == 1) {
                            this.textBox.setPhase(4);
                            this.dialogStep = 5;
                            // The pan now returns to the current player's left and bottom.
                            CameraCenter.centerCamera(getCurrentPlayer().getLeft(), getCurrentPlayer().getBottom());
                            return;
                        }
                        return;
                    }
                    if (this.textBox.getPhase() == 1) {
                        this.textBox.scrollBy(1);
                        this.textBox.setPhase(3);
                        return;
                    }
                    return;
                }
                return;
            case 5:
                if (settleCamera()) {
                    // textIndex wraps at the number of dialog pairs for the player's phase, so
                    // successive dialogs cycle through them.
                    textIndex++;
                    if (textIndex >= dialogs[getCurrentPlayer().phase].length) {
                        textIndex = 0;
                    }
                    this.dialogStep = 0;
                    this.state = 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public boolean settleCamera() {
        boolean settled = false;
        // GameConfig.panX and GameConfig.panY hold the pending pan in x and y. Each call works off
        // up to 10 pixels per axis, and the camera stays clamped to the map. The method returns
        // true only when the pan was already finished on entry, so callers move on one frame after
        // the last step.
        if (GameConfig.panX == 0 && GameConfig.panY == 0) {
            settled = true;
        } else {
            // The pan moves the battle screen's map, not this.tileMap. With panX at 25, successive
            // calls leave 15, 5 and then 0, and the fourth call returns true.
            GameMap map = this.host.battleScreen.tileMap;
            for (int step = 0; step < 10; step++) {
                if (GameConfig.panX > 0) {
                    GameConfig.panX--;
                    // The pan is used up even when the camera already sits at an edge, so a pan
                    // towards the border still ends.
                    if (map.cameraLeft < map.mapWidth - GameConfig.screenWidth) {
                        map.cameraLeft++;
                    }
                } else if (GameConfig.panX < 0) {
                    GameConfig.panX++;
                    if (map.cameraLeft > 0) {
                        map.cameraLeft--;
                    }
                }
                if (GameConfig.panY > 0) {
                    GameConfig.panY--;
                    if (map.cameraTop < map.mapHeight - GameConfig.screenHeight) {
                        map.cameraTop++;
                    }
                } else if (GameConfig.panY < 0) {
                    GameConfig.panY++;
                    if (map.cameraTop > 0) {
                        map.cameraTop--;
                    }
                }
            }
            // After moving, the map is flagged that the camera changed and its recenter flag is
            // cleared.
            map.cameraJustChanged = true;
            map.recenterCamera = false;
        }
        return settled;
    }

    public String replacePlaceholder(String text, String name) {
        StringBuffer buffer = new StringBuffer();
        int indexOf = text.indexOf("@name");
        if (indexOf == -1) {
            return text;
        }
        buffer.append(text.substring(0, indexOf));
        buffer.append(name);
        buffer.append(text.substring(indexOf + 5, text.length()));
        return buffer.toString();
    }

    /**
     * Runs one play frame in this order: HUD, camera follow, actor moves, player timers,
     * countdown, grid events, one key, effects, drops, monster animations, arrows, messages and
     * the last-stage win check.
     */
    private void updateGame() {
        this.hud.update();
        // While suspended, only the HUD keeps moving.
        if (this.suspended) {
            return;
        }
        // The camera follows the player only while no pan is pending, so a dialog pan is not
        // overridden.
        if (GameConfig.panX == 0 && GameConfig.panY == 0) {
            this.tileMap.centerCameraOnPlayer();
        }
        updateAllActors();
        updatePlayerStatus();
        if (this.timerEnabled) {
            tickCountdown();
        }
        // When the player enters a new grid cell, the map is told the tile coordinates, which are
        // the pixel position divided by tileSize.
        if (this.players[this.selectedIndex].gridChanged) {
            this.tileMap.onClick(this.players[this.selectedIndex].posX / GameMap.tileSize,
                    this.players[this.selectedIndex].posY / GameMap.tileSize);
        }
        // Input is read only while the player is idle, with no pending movement and no path. At
        // most one key acts per frame, taken in this order.
        if (this.players[this.selectedIndex].pendingX == 0 && this.players[this.selectedIndex].pendingY == 0 && !this.players[this.selectedIndex].hasPath()) {
            if (GameConfig.isUpKey()) {
                this.players[this.selectedIndex].moveUp(this.tileMap, true);
            } else if (GameConfig.isDownKey()) {
                this.players[this.selectedIndex].moveDown(this.tileMap, true);
            } else if (GameConfig.isLeftKey()) {
                this.players[this.selectedIndex].moveLeft(this.tileMap, true);
            } else if (GameConfig.isRightKey()) {
                this.players[this.selectedIndex].moveRight(this.tileMap, true);
            } else if (GameConfig.isFireKey()) {
                this.players[this.selectedIndex].isBlocking(this.tileMap);
            } else if (GameConfig.isKey(Canvas.KEY_NUM1)) {
                this.players[this.selectedIndex].onTileAction(this.tileMap);
            } else if (GameConfig.isKey(Canvas.KEY_NUM0)) {
                this.players[this.selectedIndex].onSpecialAction();
            } else if (GameConfig.isKey(Canvas.KEY_NUM9)) {
                this.players[this.selectedIndex].onUse(instance);
                BaseScene.resetKeys();
            } else if (GameConfig.isLeftSoftKey()) {
                // The pause menu opens only from play, and always starts with help closed.
                if (this.state == 1) {
                    this.state = 2;
                    this.helpOpen = false;
                }
                BaseScene.resetKeys();
            } else if (GameConfig.isRightSoftKey()) {
                // The status panel opens at step 1 so that its open animation plays.
                this.state = 4;
                this.statusStep = 1;
                BaseScene.resetKeys();
            } else if (GameConfig.currentKey == Canvas.KEY_POUND) {
                SettingLoader.showHealthBars = !SettingLoader.showHealthBars;
                BaseScene.resetKeys();
            }
        }
        this.effects.update();
        processDrops();
        updateMonsters();
        updateOverlays();
        // Stepping index back after a removal keeps the next message from being skipped.
        for (int index = 0; index < this.messages.size(); index++) {
            CountdownText message = (CountdownText) this.messages.elementAt(index);
            message.tick();
            if (message.isFinished()) {
                this.messages.removeElementAt(index);
                index--;
            }
        }
        // The last stage ends in a win once its exit is open and more than 10 seconds have passed
        // since construction; 10001 ms passes but 10000 does not.
        if (stageIndex == mapSequence.length - 1 && GameMap.exitOpen && ((int) (System.currentTimeMillis() - this.startTime)) > 10000 && !this.won) {
            onWin();
        }
    }

    /**
     * Turns each active monster's attackStep into sprite rows. Step 1 plays row 11 once and then
     * moves to 2; step 3 plays row 7 once, launches the monster's projectile and moves to 4. Steps
     * 2 and 4 loop rows 0 and 10 and are never advanced here, and other steps play nothing.
     */
    public void updateMonsters() {
        for (int index = 0; index < this.activeMonsters.size(); index++) {
            Monster monster = (Monster) this.activeMonsters.elementAt(index);
            if (monster.attackStep == 1) {
                monster.sprite.play(11, 1);
                if (monster.sprite.isStopped()) {
                    monster.setAttackStep(monster.attackStep + 1);
                }
            } else if (monster.attackStep == 2) {
                monster.sprite.play(0, -1);
            } else if (monster.attackStep == 3) {
                monster.sprite.play(7, 1);
                if (monster.sprite.isStopped()) {
                    monster.launchProjectile(monster);
                    monster.setAttackStep(monster.attackStep + 1);
                }
            } else if (monster.attackStep == 4) {
                monster.sprite.play(10, -1);
            }
        }
    }

    /**
     * While the exit is open, places two arrows in screen coordinates. One sits at the centre of
     * the exit rectangle and faces its direction; the other sits beside the player's feet and
     * points the way to go.
     */
    public void updateOverlays() {
        if (GameMap.exitOpen) {
            this.overlayVisible[0] = true;
            this.overlayVisible[1] = true;
            int targetX = this.layoutData[1][0] + (this.layoutData[1][2] / 2);
            int targetY = this.layoutData[1][1] + (this.layoutData[1][3] / 2);
            int baseDirection = this.layoutData[1][4];
            Player player = (Player) getCurrentPlayer();
            this.overlayPos[0][0] = targetX - player.cameraX;
            this.overlayPos[0][1] = targetY - player.cameraY;
            this.overlayPos[0][2] = baseDirection;
            this.overlayPos[1][0] = player.getLeft() - player.cameraX;
            this.overlayPos[1][1] = player.getBottom() - player.cameraY;
            // threshold is half the shorter screen side minus 10; on a 240 by 320 screen it is
            // 110.
            int threshold = (GameConfig.screenWidth <= GameConfig.screenHeight ? GameConfig.screenWidth : GameConfig.screenHeight) / 2 - 10;
            int offset = 50;
            int up = 0;
            int down = 1;
            int left = 2;
            int right = 3;
            // For an exit facing 0 or 1, the player arrow turns left or right only when the player
            // is more than threshold to one side of the exit. For 2 or 3, it turns down or up when
            // the player is more than threshold above or below. Otherwise it copies the exit's
            // direction.
            switch (this.overlayPos[0][2]) {
                case 0:
                case 1:
                    if (this.overlayPos[1][0] > this.overlayPos[0][0] + threshold) {
                        this.overlayPos[1][2] = left;
                        break;
                    } else if (this.overlayPos[1][0] < this.overlayPos[0][0] - threshold) {
                        this.overlayPos[1][2] = right;
                        break;
                    } else {
                        this.overlayPos[1][2] = baseDirection;
                        break;
                    }
                case 2:
                case 3:
                    if (this.overlayPos[1][1] < this.overlayPos[0][1] - threshold) {
                        this.overlayPos[1][2] = down;
                        break;
                    } else if (this.overlayPos[1][1] > this.overlayPos[0][1] + threshold) {
                        this.overlayPos[1][2] = up;
                        break;
                    } else {
                        this.overlayPos[1][2] = baseDirection;
                        break;
                    }
            }
            // The arrow is offset 50 pixels from the player's feet in its direction. Up also
            // clears the first sprite frame's height plus 5, and sideways arrows rise by half the
            // player's height.
            switch (this.overlayPos[1][2]) {
                case 0:
                    this.overlayPos[1][1] -= (player.sprite.getFrameBounds(0).height + 5) + offset;
                    break;
                case 1:
                    this.overlayPos[1][1] += offset;
                    break;
                case 2:
                    this.overlayPos[1][0] -= offset;
                    this.overlayPos[1][1] -= player.height / 2;
                    break;
                case 3:
                    this.overlayPos[1][0] += offset;
                    this.overlayPos[1][1] -= player.height / 2;
                    break;
            }
            for (int arrow = 0; arrow < this.arrowSprites.length; arrow++) {
                if (this.arrowSprites[arrow] != null) {
                    // Each arrow plays the sprite row equal to its direction.
                    this.arrowSprites[arrow].play(this.overlayPos[arrow][2], -1);
                }
            }
            // Within 100 screen pixels of the exit arrow, the player arrow is hidden for this
            // frame; it becomes visible again at the top of the next call.
            if (Utils.distance(this.overlayPos[0][0], this.overlayPos[0][1], this.overlayPos[1][0], this.overlayPos[1][1]) < 100) {
                this.overlayVisible[1] = false;
            }
        }
    }

    /**
     * Updates pending pickups and applies each one that hits, according to its phase. Phases 0 to
     * 2 restore 100, 300 or 500 health, 3 adds 100 energy, 4 adds experience equal to the owner's
     * power, and 5 and 6 count a gold ingot or a gem. Phases 9 and 10 count a sword or shield with
     * a notice, and any other phase is removed with no effect.
     */
    public void processDrops() {
        for (int index = 0; index < this.pendingDrops.size(); index++) {
            Missile drop = (Missile) this.pendingDrops.elementAt(index);
            drop.update();
            if (drop.isHit()) {
                int[] points = {100, 300, 500};
                Player player = (Player) getCurrentPlayer();
                switch (drop.phase) {
                    case 0:
                    case 1:
                    case 2:
                        player.setHealth(player.getHealth() + points[drop.phase]);
                        // The pop-up x is shifted by half the digit count times digitWidth, so 300
                        // with 3 digits gives 3 * digitWidth / 2. Its y sits one player height
                        // above the player's bottom, less the camera.
                        int offset = new StringBuffer().append(points[drop.phase]).append("").toString().length() * ScoreDigits.digitWidth / 2;
                        ScoreDigits floatText = new ScoreDigits(player.getLeft() + offset - player.cameraX, player.getBottom() - player.height - player.cameraY, ScoreDigits.KIND_GAIN, points[drop.phase]);
                        this.floatingTexts.addElement(floatText);
                        addMessage(0, points[drop.phase]);
                        break;
                    case 3:
                        int value = 100;
                        player.addEnergy(value);
                        int offset2 = new StringBuffer().append(value).append("").toString().length() * ScoreDigits.digitWidth / 2;
                        ScoreDigits bonusText = new ScoreDigits(player.getLeft() + offset2 - player.cameraX, player.getBottom() - player.height - player.cameraY, ScoreDigits.KIND_BONUS, value);
                        this.floatingTexts.addElement(bonusText);
                        addMessage(1, value);
                        break;
                    case 4:
                        int power = drop.getOwner().getPower();
                        player.addExp(power);
                        addMessage(2, power);
                        break;
                    case 5:
                        goldIngots++;
                        addMessage(3, 1);
                        break;
                    case 6:
                        gems++;
                        addMessage(4, 1);
                        break;
                    case 9:
                        swordCount++;
                        // Sword and shield notices go to the battle screen's notice queue and add
                        // no line to messages.
                        this.host.battleScreen.noticeQueue.addElement(new MessagePanel("获得秘宝剑，攻击力+5", 6));
                        break;
                    case 10:
                        shieldCount++;
                        this.host.battleScreen.noticeQueue.addElement(new MessagePanel("获得秘宝铠，最大生命值+10", 6));
                        break;
                }
                // Every drop that hits leaves both the map and the list; stepping index back keeps
                // the loop on the element that moved into this slot.
                this.tileMap.removeSprite(drop, 0);
                this.pendingDrops.removeElementAt(index);
                index--;
            }
        }
    }

    /**
     * Builds one line from labels[type], so type must be 0 to 6. Types 0 and 1 get the first
     * prefix and the rest get the second, and any amount of 0 or more is appended. Oldest lines
     * are dropped until fewer than 3 remain, so the list never exceeds 3.
     */
    public void addMessage(int type, int amount) {
        String[] labels = {"生命", "无双", "经验", "元宝", "宝石", "秘宝剑", "秘宝铠"};
        CountdownText message = new CountdownText(new StringBuffer().append(type < 2 ? "恢复" : "获得").append(labels[type]).append("　").append(amount > -1 ? new StringBuffer().append(amount).append("").toString() : "").toString());
        while (this.messages.size() >= 3) {
            this.messages.removeElementAt(0);
        }
        this.messages.addElement(message);
    }

    /**
     * Walks the map's actor list from head along partner links and moves every actor whose phase
     * is not 10; the walk ends at a null partner.
     */
    public void updateAllActors() {
        if (frozen) {
            return;
        }
        MoveableBlock actor = this.tileMap.actors.head;
        while (true) {
            MoveableBlock current = actor;
            if (current != null) {
                if (current.phase != 10) {
                    current.updatePosition(this.tileMap);
                }
                actor = current.partner;
            } else {
                return;
            }
        }
    }

    /**
     * Removes one second when at least 1000 ms have passed since the last tick. Because the tick
     * resets to now, a late frame does not catch up on missed seconds. With 1 second left, the
     * next tick reaches 0 and calls onWin unless the run is already won.
     */
    public void tickCountdown() {
        if (((int) (System.currentTimeMillis() - this.lastSecondTick)) >= 1000) {
            secondsLeft--;
            secondsLeft = secondsLeft < 0 ? 0 : secondsLeft;
            this.lastSecondTick = System.currentTimeMillis();
            if (secondsLeft == 0 && !this.won) {
                onWin();
            }
        }
    }

    public void updatePlayerStatus() {
        Player player = (Player) getCurrentPlayer();
        // A slow regen of 1 energy point every 5 seconds, only while health is 300 or less.
        if (player.getHealth() <= 300 && ((int) (System.currentTimeMillis() - this.lastLowHealthTick)) >= 5000) {
            player.addEnergy(1);
            this.lastLowHealthTick = System.currentTimeMillis();
        }
        // Burst drains 1 energy point every 0.5 seconds and stops once energy is 1 or less.
        if (player.inBurst && ((int) (System.currentTimeMillis() - this.lastDecayTick)) >= 500) {
            player.addEnergy(-1);
            this.lastDecayTick = System.currentTimeMillis();
            if (player.getEnergy() <= 1) {
                player.inBurst = false;
            }
        }
        // Item triggers work as follows: 7 heals 1 every 300 ms while the player is alive, 8 adds
        // 1 energy every 5 seconds, and 11 stops the countdown. Each id shares one timestamp, so
        // two triggers of id 7 or 8 still fire once per interval.
        for (int index = 0; index < player.triggers.size(); index++) {
            switch (((Item) player.triggers.elementAt(index)).getId()) {
                case 7:
                    if (((int) (System.currentTimeMillis() - this.lastRegenTick)) >= 300) {
                        if (player.getHealth() > 0) {
                            player.setHealth(player.getHealth() + 1);
                        }
                        this.lastRegenTick = System.currentTimeMillis();
                    }
                    break;
                case 8:
                    if (((int) (System.currentTimeMillis() - this.lastAuraTick)) >= 5000) {
                        player.addEnergy(1);
                        this.lastAuraTick = System.currentTimeMillis();
                    }
                    break;
                case 11:
                    this.timerEnabled = false;
                    break;
                case 13:
                    // Types 13 and itemUsed add 100 on every frame, with no interval.
                    player.addEnergy(100);
                    break;
            }
        }
        if (this.host.itemUsed) {
            player.addEnergy(100);
        }
    }

    /**
     * Draws the world, then the overlay for the state. That is the break panel when showBreak is
     * set, the pause menu or help, the status panel with its numbers, the dialog panel with text,
     * or the break sequence.
     */
    public void render(Graphics graphics) {
        renderWorld(graphics);
        switch (this.state) {
            case 1:
                if (this.showBreak) {
                    this.breakPanel.draw(graphics, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
                    return;
                }
                return;
            case 2:
                if (this.helpOpen) {
                    this.host.menuScreen.renderHelp(graphics);
                    return;
                }
                // The menu sits on a filled rectangle at 36, 39, sized 167 by 207, under the three
                // menu sprites centred on the screen.
                graphics.setColor(6035459);
                graphics.fillRect(36, 39, 167, 207);
                for (int index = 0; index < this.menuSprites.length; index++) {
                    this.menuSprites[index].draw(graphics, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
                }
                return;
            case 3:
            default:
                return;
            case 4:
                if (this.statusPanel != null) {
                    this.statusPanel.draw(graphics, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
                    // Numbers appear only while the panel is held open: health, attack and energy,
                    // centred at x 175 with bottoms at y 115, 135 and 155.
                    if (this.statusStep == 2) {
                        int x = 175;
                        int y = 115;
                        int lineHeight = 20;
                        Player player = (Player) getCurrentPlayer();
                        String hpText = new StringBuffer().append(player.getHealth()).append("/").append(player.getMaxHealth()).toString();
                        ScoreDigits.drawTextImage(graphics, ScoreDigits.digitImages[6], hpText, x, y, GameConfig.anchorBottomCenter);
                        // Shown attack is 100 + 2 * weapon level + hero level + 5 per sword. Weapon
                        // level 10, hero level 3 and 1 sword show 128.
                        String attackText = new StringBuffer().append("").append(100 + (player.getWeaponLevel() * 2) + player.getHeroLevel() + (swordCount * 5)).toString();
                        ScoreDigits.drawTextImage(graphics, ScoreDigits.digitImages[6], attackText, x, y + lineHeight, GameConfig.anchorBottomCenter);
                        String energyText = new StringBuffer().append(player.getEnergy()).append("/").append(player.MAX_ENERGY).toString();
                        ScoreDigits.drawTextImage(graphics, ScoreDigits.digitImages[6], energyText, x, y + (lineHeight * 2), GameConfig.anchorBottomCenter);
                        return;
                    }
                    return;
                }
                return;
            case 5:
                switch (this.dialogStep) {
                    case 0:
                        this.actionPanel.draw(graphics, ScreenLayout.centerX, ScreenLayout.centerY);
                        return;
                    case 1:
                        this.actionPanel.draw(graphics, ScreenLayout.centerX, ScreenLayout.centerY);
                        this.textBox.render(graphics, 9, 233, 0, Graphics.TOP | Graphics.LEFT);
                        // The speech sprite is drawn while more lines remain below the visible
                        // page, using the same offset test as updateDialog.
                        if (this.textBox.getOffset() < this.textBox.getLineCount() - this.textBox.getVisibleLines()) {
                            this.speechPanel.getSprite().play(this.speechPanel.getFrame(), this.speechPanel.getRow());
                            this.speechPanel.getSprite().draw(graphics, ScreenLayout.halfScreenW, ScreenLayout.halfScreenH);
                            return;
                        }
                        return;
                    case 2:
                    // The pan steps, 2 and 5, draw no panel.
                    default:
                        return;
                    case 3:
                        this.actionPanel.draw(graphics, ScreenLayout.centerX, ScreenLayout.centerY);
                        return;
                    case 4:
                        this.actionPanel.draw(graphics, ScreenLayout.centerX, ScreenLayout.centerY);
                        this.textBox.render(graphics, 9, 233, 0, Graphics.TOP | Graphics.LEFT);
                        if (this.textBox.getOffset() < this.textBox.getLineCount() - this.textBox.getVisibleLines()) {
                            this.speechPanel.getSprite().play(this.speechPanel.getFrame(), this.speechPanel.getRow());
                            this.speechPanel.getSprite().draw(graphics, ScreenLayout.halfScreenW, ScreenLayout.halfScreenH);
                            return;
                        }
                        return;
                }
            case 6:
                this.breakPanel.draw(graphics, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
                return;
        }
    }

    /**
     * Draws the map layers, then the label of the first active actor with phase other than 0 that
     * collides with the current player (only one). The exit arrows, the message lines and the HUD
     * are drawn on top.
     */
    private void renderWorld(Graphics graphics) {
        this.tileMap.drawLayers(graphics, 0, 0, true);
        for (MoveableBlock actor = this.tileMap.actors.head; actor != null; actor = actor.partner) {
            if (actor.phase != 0 && actor.isActive() && getCurrentPlayer().collidesWith(actor)) {
                actor.drawLabel(graphics);
                break;
            }
        }
        // Arrows to the exit are drawn once it is open, on every stage but the last.
        if (GameMap.exitOpen && stageIndex < mapSequence.length - 1) {
            for (int index = 0; index < this.arrowSprites.length; index++) {
                if (this.overlayVisible[index] && this.arrowSprites[index] != null) {
                    this.arrowSprites[index].draw(graphics, this.overlayPos[index][0], this.overlayPos[index][1]);
                }
            }
        }
        renderMessages(graphics);
        this.hud.paint(graphics);
    }

    /**
     * Reserves a column as wide as a sample gold message with four digits, so every line starts at
     * the same x. The first message sits at footerY, and each later one is one font height plus 2
     * higher.
     */
    public void renderMessages(Graphics graphics) {
        int top = ScreenLayout.footerY;
        for (int index = 0; index < this.messages.size(); index++) {
            String text = ((CountdownText) this.messages.elementAt(index)).getText();
            int stringWidth = GameConfig.smallFont.stringWidth("获得元宝　9999");
            int height = GameConfig.smallFont.getHeight();
            this.textBox.drawTextColored(graphics, text, GameConfig.screenWidth - stringWidth, top - ((height + 2) * index), 0, 16777215, 0, GameConfig.smallFont);
        }
    }

    /**
     * Clears stage objects, creates a new map, then rebuilds the map table and stage sequence and
     * returns to stage 0. loadStage and spawnMonsters depend on this having run.
     */
    public void resetGame() {
        prepareStage();
        this.tileMap = new GameMap(this);
        initStage();
    }

    public void prepareStage() {
        clearObjects();
    }

    /**
     * Creates the players only on first use; after that it just deactivates them, so the same
     * Player objects carry over between stages.
     */
    private void clearObjects() {
        GameConfig.cache.clear();
        if (this.players == null) {
            initPlayers();
        }
        for (int index = 0; index < this.players.length; index++) {
            if (this.players[index] != null) {
                this.players[index].setActive(false);
            }
        }
        if (this.activeMonsters != null) {
            this.activeMonsters.removeAllElements();
        }
    }

    /**
     * Computes layoutData and monsterLayout for stageIndex, then starts the battle map named by
     * getStageCode at the entrance tile from getStagePosition; the facing in position[2] is not
     * passed on.
     */
    public void loadStage() {
        loadLayout();
        String code = getStageCode();
        int[] position = getStagePosition();
        HudHelper.startBattleMap(this.host, code, position[0], position[1]);
    }

    /**
     * Both players are unlinked in a separate first loop, so neither carries old sibling or
     * partner links into the list. Each is then reset and added in index order.
     */
    public void addPlayersTo(RoleList list) {
        for (int index = 0; index < this.players.length; index++) {
            this.players[index].sibling = null;
            this.players[index].partner = null;
        }
        for (int index = 0; index < this.players.length; index++) {
            this.players[index].resetState();
            list.add(this.players[index]);
        }
    }

    public void setPlayersPosition(int x, int y) {
        for (int index = 0; index < this.players.length; index++) {
            this.players[index].setPosition(x, y);
        }
    }

    /**
     * Frees stage resources and nulls each sprite, so that enter builds fresh ones next time.
     */
    public void release() {
        this.hud.unload();
        this.tileMap.clear();
        for (int index = 0; index < this.images.length; index++) {
            this.images[index] = null;
        }
        ScoreDigits.releaseImages();
        // always releases the first element until the list is empty
        for (int index = 0; index < this.pendingResources.size(); index++) {
            ((AttackEffect) this.pendingResources.elementAt(index)).releaseEffect();
            this.pendingResources.removeElementAt(index);
            index--;
        }
        for (int index = 0; index < this.pendingDrops.size(); index++) {
            ((Missile) this.pendingDrops.elementAt(index)).afterTurn();
            this.pendingDrops.removeElementAt(index);
            index--;
        }
        this.pendingDrops.removeAllElements();
        for (int index = 0; index < this.menuSprites.length; index++) {
            if (this.menuSprites[index] != null) {
                this.menuSprites[index].release();
                this.menuSprites[index] = null;
            }
        }
        for (int index = 0; index < this.arrowSprites.length; index++) {
            if (this.arrowSprites[index] != null) {
                this.arrowSprites[index].release();
                this.arrowSprites[index] = null;
            }
        }
        if (this.statusPanel != null) {
            this.statusPanel.release();
            this.statusPanel = null;
        }
        if (this.actionPanel != null) {
            this.actionPanel.release();
            this.actionPanel = null;
        }
        if (this.breakPanel != null) {
            this.breakPanel.release();
            this.breakPanel = null;
        }
        if (this.speechPanel != null) {
            this.speechPanel.getSprite().release();
            this.speechPanel = null;
        }
    }

    /**
     * Loads HUD and map assets and sets the map's entrance and exit for stageIndex, using
     * getSideRects for this stage and the next. It then creates each UI sprite that is null, such
     * as those release cleared.
     */
    public void enter() {
        this.hud.load();
        this.tileMap.reload();
        // The exit starts open only on the first stage.
        GameMap.exitOpen = stageIndex == 0;
        int[][] tiles = getSideRects(stageIndex);
        // Rectangles are converted from pixels to tiles by dividing by 16; a rectangle at 288, 16
        // sized 64 by 32 becomes 18, 1, 4, 2.
        Rect entrance = new Rect(tiles[0][0] / 16, tiles[0][1] / 16, tiles[0][2] / 16, tiles[0][3] / 16);
        Rect exit = new Rect(tiles[1][0] / 16, tiles[1][1] / 16, tiles[1][2] / 16, tiles[1][3] / 16);
        // On the last stage, getStageCode returns null and the next-stage rectangles come from the
        // last stage itself.
        String nextCode = getStageCode(stageIndex + 1);
        // getSideRects also sets currentDef, so after this call it refers to the next stage's map
        // until buildSpawnLayout sets it again.
        int[][] nextTiles = getSideRects(stageIndex + 1 > mapSequence.length - 1 ? mapSequence.length - 1 : stageIndex + 1);
        // The next stage's entry tile is the centre of its row 0 in tiles: 288, 16, 64, 32 gives
        // (288 + 32) / 16 = 20 and (16 + 16) / 16 = 2.
        int nextX = (nextTiles[0][0] + nextTiles[0][2] / 2) / 16;
        int nextY = (nextTiles[0][1] + nextTiles[0][3] / 2) / 16;
        this.tileMap.setDialog("", entrance, 100, 100, nextCode, exit, nextX, nextY);
        this.images[0] = Utils.loadImage("/c05");
        this.images[1] = Utils.loadImage("/c09");
        for (int index = 0; index < this.menuSprites.length; index++) {
            if (this.menuSprites[index] == null) {
                this.menuSprites[index] = new AnimatedSprite("/system_ui", false);
            }
        }
        for (int index = 0; index < this.arrowSprites.length; index++) {
            if (this.arrowSprites[index] == null) {
                this.arrowSprites[index] = new AnimatedSprite("/c19", false);
            }
        }
        if (this.statusPanel == null) {
            this.statusPanel = new AnimatedSprite("/status_ui", false);
        }
        if (this.actionPanel == null) {
            this.actionPanel = new AnimatedSprite("/dialog_ui", false);
        }
        if (this.breakPanel == null) {
            this.breakPanel = new AnimatedSprite("/break", false);
        }
        if (this.speechPanel == null) {
            this.speechPanel = new SpriteHolder("/dialog_ui", 6, false);
            this.speechPanel.setFrameAndRow(6, -1);
        }
    }

    public void resetPlayers() {
        for (int index = 0; index < this.players.length; index++) {
            this.players[index].resetMovement();
            this.players[index].clearTrail();
        }
    }

    public String toString() {
        return new StringBuffer().append(super.toString()).append(" ").append(this.tileMap.mapName).toString();
    }

    /**
     * Marks the run won and switches the music to the win track, unlooped, playing it only when
     * sound is on; it does not change state.
     */
    public void onWin() {
        this.won = true;
        this.host.music.load("/3_Won.mid");
        this.host.music.setLooping(false);
        if (this.host.menuScreen.isSoundOn()) {
            this.host.music.play();
        }
    }

    /**
     * The map table must exist before buildMapSequence reads it, and stageIndex is reset only
     * after the sequence is built.
     */
    public void initStage() {
        buildMapDefs();
        buildMapSequence();
        stageIndex = 0;
    }

    /**
     * getSideRects runs first and sets currentDef, and buildSpawnLayout then looks up its own
     * entry for the same stage.
     */
    public void loadLayout() {
        this.layoutData = getSideRects(stageIndex);
        buildSpawnLayout();
    }

    /**
     * Returns the entry tile, which is the centre of layoutData row 0 divided by 16, and a facing
     * that flips the row's direction within its pair (0 and 1, 2 and 3). Direction 2 gives facing
     * 3, and stage 0 always faces 1.
     */
    public int[] getStagePosition() {
        int[] position = new int[3];
        position[0] = (this.layoutData[0][0] + (this.layoutData[0][2] / 2)) / 16;
        position[1] = (this.layoutData[0][1] + (this.layoutData[0][3] / 2)) / 16;
        int facing = this.layoutData[0][4] % 2 == 0 ? this.layoutData[0][4] + 1 : this.layoutData[0][4] - 1;
        position[2] = stageIndex == 0 ? 1 : facing;
        return position;
    }

    /**
     * Each row becomes one MapDef. buildMapSequence, buildSpawnLayout and getSideRects find
     * entries by getCode, and entries sharing code / 10 are treated as the sides of one map.
     */
    private void buildMapDefs() {
        int[][] mapDefData = {
                {0, 0, 288, 16, 64, 32, 240, 176},
                {10, 1, 240, 320, 64, 32, 224, 192},
                {20, 2, 16, 240, 32, 64, 224, 208},
                {30, 3, 432, 256, 32, 64, 240, 224},
                {140, 0, 144, 16, 64, 32, 224, 192},
                {140, 1, 224, 336, 64, 32, 224, 192},
                {150, 0, 304, 16, 64, 32, 224, 208},
                {150, 2, 16, 240, 32, 64, 224, 208},
                {151, 0, 336, 16, 64, 32, 208, 208},
                {151, 2, 16, 240, 32, 64, 208, 208},
                {160, 0, 32, 16, 64, 32, 208, 208},
                {160, 3, 384, 240, 32, 64, 208, 208},
                {161, 0, 64, 16, 64, 32, 208, 208},
                {161, 3, 384, 240, 32, 64, 208, 208},
                {170, 1, 304, 336, 64, 32, 176, 224},
                {170, 2, 16, 112, 32, 64, 176, 224},
                {171, 1, 304, 336, 64, 32, 208, 192},
                {171, 2, 16, 96, 32, 64, 208, 192},
                {180, 1, 64, 336, 64, 32, 208, 208},
                {180, 3, 384, 96, 32, 64, 208, 208},
                {181, 1, 64, 336, 64, 32, 256, 224},
                {181, 3, 384, 96, 32, 64, 256, 224},
                {190, 2, 16, 144, 32, 64, 208, 224},
                {190, 3, 368, 160, 32, 64, 208, 224},
                {240, 0, 176, 16, 64, 32, 192, 208},
                {240, 1, 176, 352, 64, 32, 192, 208},
                {250, 0, 288, 16, 64, 32, 208, 208},
                {250, 2, 16, 160, 32, 64, 208, 208},
                {260, 0, 64, 16, 64, 32, 208, 224},
                {260, 3, 368, 256, 32, 64, 208, 224},
                {270, 1, 160, 352, 96, 32, 208, 224},
                {270, 2, 16, 96, 32, 64, 208, 224},
                {280, 1, 176, 352, 64, 32, 208, 224},
                {280, 3, 368, 176, 32, 64, 208, 224},
                {290, 2, 16, 320, 32, 80, 192, 256},
                {290, 3, 352, 96, 32, 80, 192, 256},
                {291, 2, 16, 176, 32, 64, 208, 224},
                {291, 3, 368, 176, 32, 64, 208, 224},
                {340, 0, 128, 16, 160, 32, 208, 224},
                {340, 1, 160, 352, 96, 32, 208, 224},
                {390, 2, 16, 112, 32, 80, 288, 208},
                {390, 3, 432, 176, 32, 96, 288, 208},
                {391, 2, 16, 96, 32, 112, 192, 208},
                {391, 3, 432, 192, 32, 96, 192, 208},
                {400, 1, 224, 400, 176, 32, 304, 272},
                {400, 2, 16, 256, 32, 64, 304, 272},
                {400, 3, 576, 256, 32, 64, 304, 272},
                {152, 0, 288, 16, 64, 32, 224, 176},
                {152, 2, 16, 224, 32, 48, 224, 176},
                {162, 0, 48, 16, 80, 32, 208, 208},
                {162, 3, 368, 256, 32, 64, 208, 208},
                {172, 1, 304, 320, 64, 32, 208, 192},
                {172, 2, 16, 80, 32, 64, 208, 192},
                {182, 1, 64, 320, 64, 32, 208, 192},
                {182, 3, 384, 96, 32, 64, 208, 192},
                {251, 0, 288, 16, 64, 32, 192, 192},
                {251, 2, 16, 176, 32, 64, 192, 192},
                {261, 0, 64, 16, 64, 32, 208, 192},
                {261, 3, 368, 256, 32, 64, 208, 192},
                {271, 1, 176, 336, 64, 32, 192, 192},
                {271, 2, 16, 96, 32, 64, 192, 192},
                {281, 1, 176, 336, 64, 32, 192, 208},
                {281, 3, 368, 176, 32, 64, 192, 208}
        };
        this.mapDefs = new MapDef[mapDefData.length];
        for (int index = 0; index < this.mapDefs.length; index++) {
            this.mapDefs[index] = new MapDef(mapDefData[index]);
        }
    }

    /**
     * Picks a category per stage, then replaces each category with a concrete map code, working
     * backwards from the last stage, and finally fills timeLimits.
     */
    private void buildMapSequence() {
        byte difficulty = this.host.campaignScreen.getProgress().getDifficulty();
        if (difficulty == 0) {
            // Difficulty 0 uses categories 0 to 4 in order, 1 adds one extra stage of category 1
            // or 2, and 2 adds two or three extra stages.
            mapSequence = new int[]{0, 1, 2, 3, 4};
        } else if (difficulty == 1) {
            // A draw above 50 out of 0 to 99 picks 1, so 2 is slightly more likely, at 51 of 100.
            int extra = Math.abs(this.random.nextInt()) % 100 > 50 ? 1 : 2;
            mapSequence = new int[]{0, 1, extra, 2, 3, 4};
        } else if (difficulty == 2) {
            // total is 7 or 8 with even odds, leaving 2 or 3 extra picks.
            int total = 7 + (Math.abs(this.random.nextInt()) % 100 < 50 ? 0 : 1);
            System.out.println(new StringBuffer().append("mapNum= ").append(total).toString());
            int[] chosen = new int[total - 5];
            for (int index = 0; index < chosen.length; index++) {
                if (index == 0) {
                    chosen[index] = Math.abs(this.random.nextInt()) % 100 > 50 ? 1 : 2;
                } else if (chosen[index - 1] == 2) {
                    chosen[index] = 2;
                } else {
                    chosen[index] = Math.abs(this.random.nextInt()) % 100 > 50 ? 1 : 2;
                }
            }
            if (total == 7) {
                mapSequence = new int[]{0, 1, chosen[0], chosen[1], 2, 3, 4};
            } else if (total == 8) {
                mapSequence = new int[]{0, 1, chosen[0], chosen[1], chosen[2], 2, 3, 4};
            }
        }
        int previous = -1;
        // Walking backwards means mapSequence[index + 1] already holds a full code when index is
        // filled.
        for (int index = mapSequence.length - 1; index >= 0; index--) {
            if (mapSequence[index] == 4) {
                // The last stage always holds category 4 and becomes 4001, 4002 or 4003.
                int pick = (Math.abs(this.random.nextInt()) % 3) + 1;
                mapSequence[index] = 4000 + pick;
            } else {
                Vector candidates = new Vector();
                // The next stage's last digit selects which last digit this map needs: 0 pairs
                // with 1 and 2 with 3, in both directions.
                int nextDigit = mapSequence[index + 1] % 10;
                for (int mapIndex = 0; mapIndex < this.mapDefs.length; mapIndex++) {
                    if (this.mapDefs[mapIndex].getCode() / 1000 == mapSequence[index]) {
                        int match = -1;
                        if (nextDigit == 0 && this.mapDefs[mapIndex].getCode() % 10 == 1) {
                            match = this.mapDefs[mapIndex].getCode();
                        } else if (nextDigit == 1 && this.mapDefs[mapIndex].getCode() % 10 == 0) {
                            match = this.mapDefs[mapIndex].getCode();
                        } else if (nextDigit == 2 && this.mapDefs[mapIndex].getCode() % 10 == 3) {
                            match = this.mapDefs[mapIndex].getCode();
                        } else if (nextDigit == 3 && this.mapDefs[mapIndex].getCode() % 10 == 2) {
                            match = this.mapDefs[mapIndex].getCode();
                        }
                        // From a matching entry, the candidates are entries with the same code /
                        // 10. For category 0, only those with the matched last digit count;
                        // otherwise those with a different last digit count, provided their map is
                        // not the next stage's map.
                        if (match != -1) {
                            for (int other = 0; other < this.mapDefs.length; other++) {
                                if (this.mapDefs[other].getCode() / 10 == match / 10) {
                                    if (mapSequence[index] == 0) {
                                        if (this.mapDefs[other].getCode() % 10 == match % 10 && !candidates.contains(this.mapDefs[other])) {
                                            candidates.addElement(this.mapDefs[other]);
                                        }
                                    } else if (this.mapDefs[other].getCode() % 10 != match % 10 && this.mapDefs[other].getCode() / 10 != mapSequence[index + 1] / 10 && !candidates.contains(this.mapDefs[other])) {
                                        candidates.addElement(this.mapDefs[other]);
                                    }
                                }
                            }
                        }
                    }
                }
                // One candidate is picked at random. The table must supply at least one, since an
                // empty list makes the modulo divide by zero.
                mapSequence[index] = ((MapDef) candidates.elementAt(Math.abs(this.random.nextInt()) % candidates.size())).getCode();
            }
        }
        // Entry 0 stays 0. The last stage gets 16, 30 or 36 by difficulty, and the others get 12,
        // 24 or 30.
        timeLimits = new int[mapSequence.length];
        for (int index = 1; index < timeLimits.length; index++) {
            int limit = 0;
            if (timeLimits.length - 1 == index) {
                if (difficulty == 0) {
                    timeLimits[index] = 16;
                } else if (difficulty == 1) {
                    timeLimits[index] = 30;
                } else if (difficulty == 2) {
                    timeLimits[index] = 36;
                }
            } else {
                if (difficulty == 0) {
                    limit = 12;
                } else if (difficulty == 1) {
                    limit = 24;
                } else if (difficulty == 2) {
                    limit = 30;
                }
                timeLimits[index] = limit;
            }
        }
    }

    /**
     * Fills monsterLayout for the current stage: a header row, then total rows, each with a kind
     * code 0 to 3, the header's direction and a grid position near the entrance.
     */
    private void buildSpawnLayout() {
        for (int index = 0; index < this.mapDefs.length; index++) {
            if (this.mapDefs[index].getCode() == mapSequence[stageIndex]) {
                this.currentDef = this.mapDefs[index];
                break;
            }
        }
        int[] spawn = new int[4];
        // The header kind is 6 or 7 on map 400 and 4 or 5 elsewhere.
        if (this.currentDef.getCode() / 10 == 400) {
            spawn[0] = (Math.abs(this.random.nextInt()) % 2) + 6;
        } else {
            spawn[0] = (Math.abs(this.random.nextInt()) % 2) + 4;
        }
        // The direction is the map's last digit flipped within its pair: 0 and 1 swap, and 2 and 3
        // swap.
        spawn[1] = this.currentDef.getCode() % 10;
        if (spawn[1] == 0) {
            spawn[1] = 1;
        } else if (spawn[1] == 1) {
            spawn[1] = 0;
        } else if (spawn[1] == 2) {
            spawn[1] = 3;
        } else if (spawn[1] == 3) {
            spawn[1] = 2;
        }
        spawn[2] = this.currentDef.getMargin();
        spawn[3] = this.currentDef.getSpacing();
        // total is 6, 8 or 10 by difficulty, plus 2 on map 400.
        int total;
        if (this.host.campaignScreen.getProgress().getDifficulty() == 0) {
            total = 6;
        } else {
            total = this.host.campaignScreen.getProgress().getDifficulty() == 1 ? 8 : 10;
        }
        if (this.currentDef.getCode() / 10 == 400) {
            total += 2;
        }
        // first is an even split point of at least 4. With total 8, the draw % 4 plus 1 is 1 to 4;
        // halving and doubling gives 0, 2, 2 or 4, so first is 4, 6, 6 or 8 and the rest is 4, 2,
        // 2 or 0.
        int first = (((Math.abs(this.random.nextInt()) % (total - 4)) + 1) / 2 * 2) + 4;
        int[] slots = new int[4];
        // slots[k] counts monsters with kind code k. Difficulty 0 uses codes 0 and 2, difficulty 2
        // uses 1 and 3, and difficulty 1 splits each part evenly between two codes; with total 8
        // and first 6 it gives 3, 3, 1, 1.
        switch (this.host.campaignScreen.getProgress().getDifficulty()) {
            case 0:
                slots[0] = first;
                slots[2] = total - first;
                break;
            case 1:
                slots[0] = slots[1] = first / 2;
                slots[2] = slots[3] = (total - first) / 2;
                break;
            case 2:
                slots[1] = first;
                slots[3] = total - first;
                break;
        }
        int[][] spawnLayout = new int[total + 1][4];
        int perRow = 4;
        int[] xOrder = {1, 2, 0, 3};
        int[] yOrder = {1, 3, 0, 4};
        int baseX = 0;
        int baseY = 0;
        int stepX = 0;
        int stepY = 0;
        // Each entrance side sets a grid origin and step. Sides 0 and 1 lay rows of 4 across x,
        // and sides 2 and 3 lay columns of 4 down y.
        if (this.currentDef.getCode() % 10 == 0) {
            baseX = this.currentDef.getMargin() - 48;
            baseY = this.currentDef.getSpacing() + 16;
            stepX = 32;
            stepY = 16;
        } else if (this.currentDef.getCode() % 10 == 1) {
            baseX = this.currentDef.getMargin() - 48;
            baseY = this.currentDef.getSpacing() - 16;
            stepX = 32;
            stepY = -16;
        } else if (this.currentDef.getCode() % 10 == 2) {
            baseX = this.currentDef.getMargin() + 32;
            baseY = this.currentDef.getSpacing() - 32;
            stepX = 32;
            stepY = 16;
        } else if (this.currentDef.getCode() % 10 == 3) {
            baseX = this.currentDef.getMargin() - 32;
            baseY = this.currentDef.getSpacing() - 32;
            stepX = -32;
            stepY = 16;
        }
        System.arraycopy(spawn, 0, spawnLayout[0], 0, spawn.length);
        // remaining reorders the counts so that slot index s maps back, through s + 1 or s - 1, to
        // the original slots index as the kind code. Each monster takes the first code with a
        // count left.
        int[] remaining = {slots[1], slots[0], slots[3], slots[2]};
        int spare = 0;
        for (int n = 0; n < total; n++) {
            for (int slot = 0; slot < remaining.length; slot++) {
                if (remaining[slot] != 0) {
                    spawnLayout[n + 1][0] = slot % 2 == 0 ? slot + 1 : slot - 1;
                    remaining[slot]--;
                    break;
                }
            }
            spawnLayout[n + 1][1] = spawn[1];
            if (this.currentDef.getCode() % 10 == 0 || this.currentDef.getCode() % 10 == 1) {
                // Along a row, xOrder places monsters at grid positions 1, 2, 0, 3. On side 0 with
                // margin 160, the first four get x 144, 176, 112 and 208, and monster 4 starts the
                // next row 16 lower.
                spawnLayout[n + 1][2] = baseX + (xOrder[n % perRow] * stepX);
                spawnLayout[n + 1][3] = baseY + (n / perRow * stepY);
            } else {
                spawnLayout[n + 1][2] = baseX + ((n / perRow) * stepX);
                spawnLayout[n + 1][3] = baseY + (yOrder[n % perRow] * stepY);
            }
        }
        this.monsterLayout = spawnLayout;
    }

    /**
     * Names the current stage's map from code / 10. 0 becomes "000", values below 100 get one
     * leading zero (14 becomes "014"), and larger values are used as they are.
     */
    public String getStageCode() {
        int code = mapSequence[stageIndex] / 10;
        String result;
        if (code == 0) {
            result = "000";
        } else if (code < 100) {
            result = new StringBuffer().append("0").append(Integer.toString(code)).toString();
        } else {
            result = Integer.toString(code);
        }
        return result;
    }

    /**
     * Uses the same naming for any stage and returns null past the last one.
     */
    public String getStageCode(int index) {
        if (index >= mapSequence.length) {
            return null;
        }
        int code = mapSequence[index] / 10;
        String result;
        if (code == 0) {
            result = "000";
        } else if (code < 100) {
            result = new StringBuffer().append("0").append(Integer.toString(code)).toString();
        } else {
            result = Integer.toString(code);
        }
        return result;
    }

    /**
     * Also sets currentDef to the stage's entry. Collects every entry sharing its code / 10 and
     * returns one five-value row per entry, ending with the entry's last digit, with the stage's
     * own entry moved to row 0. A map with a single entry instead gets a row 0 from its margin and
     * spacing with zero size, and a row 1 from its other values.
     */
    public int[][] getSideRects(int stage) {
        for (int index = 0; index < this.mapDefs.length; index++) {
            if (this.mapDefs[index].getCode() == mapSequence[stage]) {
                this.currentDef = this.mapDefs[index];
                break;
            }
        }
        Vector group = new Vector();
        int currentIndex = 0;
        for (int index = 0; index < this.mapDefs.length; index++) {
            if (this.mapDefs[index].getCode() / 10 == this.currentDef.getCode() / 10) {
                group.addElement(this.mapDefs[index]);
                if (this.mapDefs[index].getCode() == this.currentDef.getCode()) {
                    currentIndex = group.size() - 1;
                }
            }
        }
        int[][] result;
        if (group.size() == 1) {
            result = new int[2][];
            MapDef mapDef = (MapDef) group.elementAt(0);
            result[0] = new int[]{mapDef.getMargin(), mapDef.getSpacing(), 0, 0, mapDef.getCode() % 10};
            result[1] = new int[]{mapDef.getLevel(), mapDef.getRate(), mapDef.getLimit(), mapDef.getOffset(), mapDef.getCode() % 10};
        } else {
            result = new int[group.size()][];
            for (int index = 0; index < group.size(); index++) {
                MapDef mapDef = (MapDef) group.elementAt(index);
                result[index] = new int[]{mapDef.getLevel(), mapDef.getRate(), mapDef.getLimit(), mapDef.getOffset(), mapDef.getCode() % 10};
            }
            // move the current map's entry to the front
            if (currentIndex != 0) {
                // The swap copies the values through a temporary array, so each row array stays in
                // place and only its contents change.
                int[] swap = new int[5];
                System.arraycopy(result[0], 0, swap, 0, result[0].length);
                System.arraycopy(result[currentIndex], 0, result[0], 0, result[currentIndex].length);
                System.arraycopy(swap, 0, result[currentIndex], 0, swap.length);
            }
        }
        return result;
    }

    /**
     * These lifecycle callbacks do nothing here; stage assets are loaded by enter and freed by
     * release.
     */
    public void onEnter() {
    }

    public void onExit() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
