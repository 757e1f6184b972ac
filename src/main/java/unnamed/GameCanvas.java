/*
 * Top-level scene that holds each of the six game screens and routes frames to the current one.
 * switchScreen picks a screen by id, releases the previous one and may start a loading sequence.
 * While progress is below 100, renderContent draws the loading bar and tip dialog instead of the
 * screen, and tickScreen holds back updates; drawLoading fires the screen's lifecycle hooks at
 * fixed progress stops. The class also runs screen shake and flash effects, pauses on hide and
 * resumes on the next key, and applies message-dialog answers to the enhance, campaign and battle
 * screens.
 */
package unnamed;

import cat.platform.j2me.MainLet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseScene {

    /**
     * Static handle to the canvas, assigned as the constructor's last step, after the first
     * switchScreen call.
     */
    public static GameCanvas instance;
    public GameEngine battleScreen;
    public TitleScene menuScreen;
    public CampaignScreen campaignScreen;
    public ShopScreen shopScreen;
    public EnhanceScreen enhanceScreen;
    public OpeningScreen openingScreen;
    public SoundPlayer music;
    public boolean battleStarted;
    public Screen currentScreen;
    public Screen previousScreen;
    /**
     * Frames of shake left: renderContent calls shakeScreen while this is positive, and each call
     * takes one off.
     */
    public static int shakeTimer;
    /**
     * Mode 1 shakes diagonally and swings back only to 0; any other value shakes vertically,
     * bounded by shakeRange.
     */
    public static byte shakeMode = 0;
    private int shakeOffsetY;
    private int shakeOffsetX;
    private int shakeRange;
    /**
     * True while the Y offset is moving up (decreasing by 2 per frame).
     */
    private boolean shakeDirection;
    private boolean shakeFlip;
    private final byte cycleCount;
    // --- 屏幕闪烁 ---
    public static int flashCount;
    /**
     * -1 and 0 pick a tiled battle image when flashImage is set; with flashImage false the value
     * itself is the fill colour.
     */
    public static int flashType;
    public static boolean flashImage;
    private int flashFrame;
    // --- 加载进度 ---
    public static int progress = 100;
    public static int progressTarget;
    public String[][] tipTexts;
    int progressStep;
    /**
     * Percent values at which triggerProgressEvent fires lifecycle hooks. Progress starts at 0 and
     * rises by progressStep (5), so it lands on every multiple of 5 and each stop is hit exactly
     * once; a step that skips a stop would skip its hook.
     */
    int[] progressStops;
    // --- 加载图片 ---
    public Image[] loadingImages;
    public AnimatedSprite dialogBox;
    public int dialogFrame;
    /**
     * Phase 1 means no tip has been chosen for this load yet; drawLoading moves it to 2 after
     * picking a tip and advancing dialogFrame.
     */
    public byte dialogPhase;
    public int tipChoice;
    ScrollingText textPainter;
    private int textX;
    private int textY;
    private int imageWidth;
    private int imageHeight;
    private int lastScreenId;
    private int screenId;
    // --- 消息框 ---
    public Dialog dialog;
    /**
     * Set when an offer is accepted in handleDialogResult; only the constructor sets it false.
     */
    public boolean actionDone;
    public int messageIndex;
    /**
     * Set either by loadVerification from stored data or by accepting message 1.
     */
    public boolean verified;
    public boolean itemUsed;
    public String[] messages;

    private Repaintable repaintTarget;

    private boolean paused;

    public GameCanvas() {
        music = new SoundPlayer();
        battleStarted = false;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
        shakeRange = 0;
        shakeDirection = true;
        shakeFlip = true;
        cycleCount = 2;
        flashFrame = 0;
        tipTexts = new String[][]{{"按1键可使用强力攻击", "使用不同的攻击键可以运用不同的连招",
                "按9键切换关羽和张飞", "无双槽闪烁时按0键进入爆发状态，爆发后按0键可使用乱舞攻击",
                "按右软键查看人物属性", "打败敌人可能掉落强化宝石", "打击掉落的宝箱可获得珍贵宝物",
                "如果觉得时间紧，可在道具店中购买时间机器", "购买青虹剑可提高50%攻击力", "购买龙鳞铠可提高25%防御力",
                "购买太平要术后无双无限", "如果觉得难，可以去武器店强化武器和防具", "评价81分以上可额外获得一颗强化宝石",
                "评价96分以上可额外获得两颗强化宝石", "一直按住5键可连续攻击", "按#键可开启/关闭敌人血条的显示"},
                {"征税可获得立刻三倍税收的资金", "城防降低到0之后就会被占领", "税收越高，每月收入越高",
                "武器店可以强化武器和防具", "强化宝石可以在道具店购买", "道具店贩卖各种战争道具", "只可进攻相邻的敌方城市",
                "可以对敌方城市使用计谋，降低城防或税收", "插着红色旗帜的是我方城池", "我方城池越多，每月可行动的次数就越多"}};
        progressStep = 5;
        progressStops = new int[]{15, 35, 55, 75, 95};
        loadingImages = new Image[2];
        dialogFrame = 2;
        dialogPhase = 1;
        tipChoice = 0;
        textPainter = new ScrollingText();
        textX = 222;
        textY = 78;
        imageWidth = 0;
        imageHeight = 0;
        actionDone = false;
        messageIndex = 0;
        verified = false;
        itemUsed = false;
        messages = new String[]{"一桶霸业即将正式开始，立刻进行正版验证，开启后续激情爆笑的三国之旅并附赠20000资金！只需验证一次！",
                "立刻获得20000资金，不再为钱所困，购买道具强化武器随心所欲！", "武器等级立刻提高5级，攻城略地不再困难！",
                "防具等级立刻提高5级，攻城略地不再困难！", "战斗尚未结束，英雄怎可轻易倒下？立刻原地复活，附赠本次战役无限无双！"};
        menuScreen = new TitleScene(this);
        battleScreen = new GameEngine(this);
        campaignScreen = new CampaignScreen(this);
        shopScreen = new ShopScreen(this);
        enhanceScreen = new EnhanceScreen(this);
        openingScreen = new OpeningScreen(this);
        // Starts on the title screen. Code -1 skips the loading sequence, and progress is already
        // 100, so the title shows at once.
        switchScreen(1, -1);
        instance = this;
    }

    public void renderContent(Graphics g) {
        g.setFont(GameConfig.smallFont);
        g.setColor(-16777216);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // While paused, only the resume prompt is drawn, and music is stopped on every such frame
        // when sound is on.
        if (isPaused()) {

            if (menuScreen.isSoundOn()) {
                music.stop();
            }
            g.setColor(16777215);
            g.drawString("按任意键继续", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1,
                    GameConfig.anchorBottomCenter);
            return;
        }
        // The translate happens before anything is drawn, so the whole frame, loading view or
        // screen, is offset.
        if (shakeTimer > 0) {
            shakeScreen(g);
        }
        if (progress < 100) {
            drawLoading(g);
        } else
            currentScreen.render(g);
    }

    public void shakeScreen(Graphics g) {
        shakeTimer--;
        // The offset moves 2 pixels per frame. Going below -shakeRange reverses the swing and
        // flips shakeFlip, which in mode 1 decides whether X follows Y or mirrors it.
        if (shakeDirection) {
            shakeOffsetY -= 2;
            if (shakeOffsetY < -shakeRange) {
                shakeDirection = false;
                shakeFlip = !shakeFlip;
            }
        } else {
            shakeOffsetY += 2;
            // Mode 1 stops the downward swing at 0, so Y never goes positive. With shakeRange 0, Y
            // runs -2, 0, -2, 0.
            if (shakeMode == 1) {
                if (shakeOffsetY >= 0) {
                    shakeDirection = true;
                }
            } else if (shakeOffsetY > shakeRange) {
                shakeDirection = true;
            }
        }
        // X is only recomputed in mode 1; in other modes it keeps its last value.
        if (shakeMode == 1) {
            if (shakeFlip) {
                shakeOffsetX = (shakeDirection ? shakeOffsetY : -shakeOffsetY);
            } else {
                shakeOffsetX = (shakeDirection ? -shakeOffsetY : shakeOffsetY);
            }
        }
        g.translate(shakeOffsetX, shakeOffsetY);
    }

    public void drawFlash(Graphics g) {
        // Image mode tiles battleScreen.images[0] for type -1 or images[1] for type 0 over the
        // screen; any other type draws nothing.
        if (flashImage) {
            Image flashImage;
            if (flashType == -1) {
                flashImage = battleScreen.images[0];
            } else if (flashType == 0) {
                flashImage = battleScreen.images[1];
            } else {
                flashImage = null;
            }
            if (flashImage == null) {
                return;
            }
            // Columns and rows are the screen size divided by the tile size, rounded up. Width 240
            // with a 64-pixel tile gives 3 remainder 48, so 4 columns.
            final int columns =
                    (GameConfig.screenWidth % flashImage.getWidth() == 0) ? (GameConfig.screenWidth / flashImage
                            .getWidth()) : (GameConfig.screenWidth / flashImage.getWidth() + 1);
            final int rows =
                    (GameConfig.screenHeight % flashImage.getHeight() == 0) ? (GameConfig.screenHeight / flashImage
                            .getHeight()) : (GameConfig.screenHeight / flashImage.getHeight() + 1);
            if (flashType == -1) {
                // The full tiling is drawn over itself min(flashCount, 4) times, and flashCount
                // drops by one per call.
                final int flashLimit = (flashCount > 4) ? 4 : flashCount;
                for (int i = 0; i < flashLimit; ++i) {
                    for (int j = 0; j < rows; ++j) {
                        for (int k = 0; k < columns; ++k) {
                            g.drawImage(flashImage, 0 + flashImage.getWidth() * k, 0 + flashImage.getHeight() * j, 0);
                        }
                    }
                }
                --flashCount;
            } else if (flashType == 0) {
                // Type 0 ramps up instead: flashFrame counts calls and min(flashFrame, 4) layers
                // are drawn; when it reaches flashCount, both reset to 0. flashCount 3 draws 0, 1
                // and 2 layers, then ends.
                for (int flashLimit = (flashFrame > 4) ? 4 : flashFrame, j = 0; j < flashLimit; ++j) {
                    for (int i = 0; i < rows; ++i) {
                        for (int k = 0; k < columns; ++k) {
                            g.drawImage(flashImage, 0 + flashImage.getWidth() * k, 0 + flashImage.getHeight() * i, 0);
                        }
                    }
                }
                if (++flashFrame >= flashCount) {
                    flashCount = 0;
                    flashFrame = 0;
                }
            }
        } else {
            // Without an image, flashType is the fill colour, and one frame of the count is spent
            // per call.
            g.setColor(flashType);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            --flashCount;
        }
    }

    public void triggerProgressEvent() {
        // The matching stop's index picks the hook: 15 onEnter, 35 onExit, 55 onPause, 75
        // onResume, 95 onDestroy. The outer break ends the scan after a match, and values between
        // stops do nothing.
        for (int i = 0; i < progressStops.length; ++i) {
            if (progress == progressStops[i]) {
                switch (i) {
                    case 0: {
                        currentScreen.onEnter();
                        break;
                    }
                    case 1: {
                        currentScreen.onExit();
                        break;
                    }
                    case 2: {
                        currentScreen.onPause();
                        break;
                    }
                    case 3: {
                        currentScreen.onResume();
                        break;
                    }
                    case 4: {
                        currentScreen.onDestroy();
                        break;
                    }
                }
                break;
            }
        }
    }

    public void drawLoading(Graphics g) {
        // Runs only while progress trails progressTarget. switchScreen sets these to 0 and 100, so
        // each call adds 5 and a load lasts 20 calls.
        if (progress < progressTarget) {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            progress += progressStep;
            if (progress >= 100) {
                progress = 100;
            }
            triggerProgressEvent();
            final int imageStartX = (GameConfig.screenWidth - imageWidth) / 2;
            // The first call of each load only loads the two bar images and records their size;
            // drawing starts on the next call.
            if (loadingImages[0] == null) {
                loadingImages[0] = Utils.loadImage("/l00");
                loadingImages[1] = Utils.loadImage("/l01");
                imageWidth = loadingImages[0].getWidth();
                imageHeight = loadingImages[0].getHeight();
            } else {
                final int imageStartY = 50;
                g.drawImage(loadingImages[0], GameConfig.screenWidth >> 1, imageStartY, GameConfig.anchorTopCenter);
                // The clip reveals the filled image from the left in proportion to progress.
                // Progress 40 of target 100 with a 200-pixel image shows 80 pixels over the empty
                // one.
                g.setClip(imageStartX, imageStartY, progress * imageWidth / progressTarget, imageHeight);
                g.drawImage(loadingImages[1], imageStartX, imageStartY, 0);
                // The clip is restored to the full screen so the percent text and dialog are not
                // cut.
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                textPainter.drawText(g, progress + "%", GameConfig.screenWidth >> 1, imageStartY + imageHeight,
                        GameConfig.anchorTopCenter, GameConfig.smallFont);
            }
            if (dialogBox == null) {
                dialogBox = new AnimatedSprite("/dialog_ui", false);
            }
            if (dialogBox != null) {
                // Runs once per load: it advances dialogFrame and picks a random tip, from
                // tipTexts[0] when screenId is 2 and from tipTexts[1] otherwise.
                if (dialogPhase == 1) {
                    dialogFrame++;
                    dialogPhase = 2;
                    String[] tips = (screenId == 2) ? tipTexts[0] : tipTexts[1];
                    tipChoice = Utils.nextBelow(tips.length);
                    textPainter.setWrappedText(tips[tipChoice], GameConfig.smallFont, textX, textY, 1, false);
                }
                if (dialogPhase == 2) {
                    dialogBox.play(dialogFrame, -1);
                    dialogBox.draw(g, ScreenLayout.centerX, ScreenLayout.centerY);
                    textPainter.render(g, 9, 233, 16777215, 20);
                }
            }
            // At 100 the load ends. progressTarget drops to 0 so later calls do nothing, and
            // dialogFrame is preset for the next load. The next phase 1 adds one, so a load off
            // screen 2 plays frame 1. The images and dialog sprite are released and reloaded next
            // time.
            if (progress == 100) {
                progressTarget = 0;
                dialogFrame = screenId == 2 ? Utils.nextInRange(1, 2) * 2 : 0;
                dialogPhase = 1;
                for (int k = 0; k < loadingImages.length; ++k) {
                    loadingImages[k] = null;
                }
                if (dialogBox != null) {
                    dialogBox.release();
                    dialogBox = null;
                }
            }
        }
    }

    /**
     * Player values are set after resetGame and loadStage, so the campaign, shop and enhance
     * values below replace whatever those two calls set.
     */
    public void startBattle() {
        battleStarted = true;
        battleScreen.resetGame();
        battleScreen.loadStage();
        // Level and experience come from the campaign screen after resetGame and loadStage have
        // run.
        final Player player = (Player) battleScreen.getCurrentPlayer();
        player.setLevel(campaignScreen.getHeroLevel());
        player.disabled = false;
        player.setExp(campaignScreen.getHeroExp());
        battleScreen.state = 1;
        // The time limit is in seconds. Example: a battleMinutes entry of 5 gives 300.
        GameEngine.secondsLeft = GameEngine.battleMinutes[campaignScreen.getDifficulty().getIndex()] * 60;
        GameEngine.goldIngots = 0;
        GameEngine.gems = 0;
        battleScreen.suspended = true;
        battleScreen.won = false;
        player.setTriggers(shopScreen.getBag());
        player.setArmorLevel((byte) enhanceScreen.getArmorLevel());
        player.setWeaponLevel((byte) enhanceScreen.getWeaponLevel());
        // applyUpgrade is called with the campaign level set above, after the bag, armor and
        // weapon levels are in place.
        player.applyUpgrade(player.getLevel());
        player.setGems(0);
        player.setSkill(0);
        battleScreen.bossDefeated = false;
        battleScreen.timerEnabled = true;
        GameEngine.frozen = false;
        Monster.generalsKilled = 0;
        Monster.lieutenantsKilled = 0;
        Monster.soldiersKilled = 0;
        GameEngine.frozen = false;
        GameEngine.bonusPoints = 0;
        GameEngine.swordCount = campaignScreen.getSwordCount();
        GameEngine.shieldCount = campaignScreen.getShieldCount();
        // Battle music is loaded and set to loop every time, but it only starts when sound is on.
        music.load("/1_battle.mid");
        music.setLooping(true);
        if (menuScreen.isSoundOn()) {
            music.play();
        }
        // Clears the revive flag that handleDialogResult sets for message 5, so it counts per
        // battle.
        itemUsed = false;
        battleScreen.continueOnDeath = true;
    }

    public void switchScreen(int id, int code) {
        boolean release = true;
        boolean enter = true;
        boolean loadProgress = false;
        // The old id and screen are kept before the switch so the previous screen can be released
        // below.
        lastScreenId = screenId;
        previousScreen = currentScreen;
        screenId = id;
        switch (screenId) {
            case 1: {
                currentScreen = menuScreen;
                release = true;
                loadProgress = true;
                break;
            }
            case 11: {
                currentScreen = campaignScreen;
                release = true;
                loadProgress = true;
                break;
            }
            case 12: {
                currentScreen = shopScreen;
                release = true;
                loadProgress = true;
                break;
            }
            case 13: {
                currentScreen = enhanceScreen;
                release = true;
                loadProgress = true;
                break;
            }
            // The battle screen never starts the loading sequence, because loadProgress stays
            // false.
            case 2: {
                currentScreen = battleScreen;
                release = true;
                break;
            }
            case 14: {
                currentScreen = openingScreen;
                release = true;
                loadProgress = true;
                break;
            }
        }
        // The previous screen is released only when the id really changes, so re-entering the same
        // id keeps its resources. A garbage collection is requested after each release.
        if (previousScreen != null && release && lastScreenId != screenId) {
            previousScreen.release();
            if (previousScreen instanceof GameEngine) {
                // Only this local reference is cleared. battleScreen still holds the same
                // GameEngine.
                previousScreen = null;
            }
            System.gc();
        }
        if (currentScreen != null && enter) {
            currentScreen.enter();
        }
        // Code -1 suppresses loading even for screens that allow it; any other code restarts it
        // from 0 toward 100.
        if (code != -1 && loadProgress) {
            progress = 0;
            progressTarget = 100;
        }
        resetKeys();
    }

    public void update() {
        // Paused frames skip all screen logic.
        if (isPaused()) {
            if (menuScreen.isSoundOn()) {
                music.stop();
            }
            return;
        }
        tickScreen();
    }

    public void tickScreen() {
        // Screen logic is held back while loading, matching renderContent, which shows the loading
        // view until 100.
        if (progress >= 100) {
            currentScreen.update();
        }
    }

    public void startDialog(int index, int type) {
        // index is 1-based: message 1 uses messages[0]. It is kept in messageIndex so
        // handleDialogResult knows which offer was answered.
        messageIndex = index;
        dialog = new Dialog(MainLet.instance, MainLet.instance.dis, MainLet.instance.can, index, type,
                messages[index - 1], 1, 0);
        dialog.open();
    }

    public void loadVerification() {
        try {
            // Opens or creates the store. When it has records, record 1 is read as a run of
            // big-endian ints; bytes past the last multiple of 4 are ignored.
            final RecordStore store = RecordStore.openRecordStore("SMS_DATA", true);
            if (store.getNumRecords() > 0) {
                final byte[] d = store.getRecord(1);
                final ByteArrayInputStream bai = new ByteArrayInputStream(d);
                final DataInputStream dis = new DataInputStream(bai);
                final int[] val = new int[dis.available() / 4];
                for (int i = 0; i < val.length; ++i) {
                    val[i] = dis.readInt();
                }
                // Ints are checked in groups of three. The first group whose first value is 1
                // decides: verified when its other two values are equal, not verified otherwise.
                // 1,7,7 sets verified, while 0,7,7 sets it false and moves on.
                for (int i = 0; i < val.length; i += 3) {
                    if (val[i] == 1 && val[i + 1] == val[i + 2]) {
                        verified = true;
                        break;
                    }
                    if (val[i] == 1 && val[i + 1] != val[i + 2]) {
                        verified = false;
                        break;
                    }
                    verified = false;
                }
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public boolean handleDialogResult() {
        // -1 means no answer yet: nothing changes, the dialog is kept and false is returned.
        if (dialog.result == -1) {
            return false;
        }
        switch (dialog.result) {
            // Results 2 and 5 accept the offer; the effect depends on which message was shown.
            case 2:
            case 5: {
                switch (messageIndex) {
                    case 1: {
                        verified = true;
                        campaignScreen.confirmChoice();
                        break;
                    }
                    case 2: {
                        campaignScreen.confirmChoice();
                        break;
                    }
                    case 3: {
                        // The weapon level rises by 5, capped at 99: 90 becomes 95, and 96 becomes
                        // 99.
                        enhanceScreen.setWeaponLevel(
                                enhanceScreen.getWeaponLevel() + 5 < 99 ? (enhanceScreen.getWeaponLevel() + 5) : 99);
                        break;
                    }
                    case 4: {
                        enhanceScreen
                                .setArmorLevel(enhanceScreen.getArmorLevel() + 5 < 99 ? (enhanceScreen.getArmorLevel() + 5) : 99);
                        break;
                    }
                    case 5: {
                        // Re-applies the selected player's upgrade at its current level and sets
                        // itemUsed, which startBattle clears for the next battle.
                        battleScreen.players[battleScreen.selectedIndex]
                                .applyUpgrade(battleScreen.players[battleScreen.selectedIndex].getLevel());
                        itemUsed = true;
                        break;
                    }
                }
                actionDone = true;
                break;
            }
            // Other results change no game state.
            default:
                switch (messageIndex) {
                    case 5: {
                        // 战斗场景复活道具
                        if (messageIndex == 1) {
                            actionDone = true;
                            battleScreen.players[battleScreen.selectedIndex]
                                    .applyUpgrade(battleScreen.players[battleScreen.selectedIndex].getLevel());
                            itemUsed = true;
                        }
                        break;
                    }
                }
                break;
        }
        // Message 1 keeps its index after the dialog closes, and every other index resets to 0.
        // The dialog is dropped, and true reports that an answer was handled.
        if (messageIndex != 1) {
            messageIndex = 0;
        }
        dialog = null;
        return true;
    }

    public void onKeyPressed(int keyCode) {
        // When paused, the key only resumes play and is not passed on to BaseScene.onKeyPressed.
        if (isPaused()) {
            resume();
            return;
        }
        super.onKeyPressed(keyCode);
    }

    // ==================== Repaintable Support ====================

    /**
     * 设置渲染目标，用于触发 repaint() 和 serviceRepaints()
     */
    public void setRepaintTarget(Repaintable target) {
        this.repaintTarget = target;
    }

    /**
     * 触发屏幕重绘
     */
    public void repaintNow() {
        // Does nothing until setRepaintTarget has supplied a target.
        if (repaintTarget != null) {
            repaintTarget.repaint();
            repaintTarget.serviceRepaints();
        }
    }

    public void onHide() {
        // paused makes update and renderContent skip the screen until resume clears it; resume
        // restarts music only when sound is on.
        paused = true;
        if (menuScreen.isSoundOn()) {
            music.stop();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void resume() {
        paused = false;
        if (menuScreen.isSoundOn()) {
            music.play();
        }
    }
}
