/*
 * Runs the weapon and armour upgrade screen. update() reads keys and moves a numeric state through
 * changeState() and evaluateUpgrade(). render() draws the base panel, then either the opening
 * prompt or the levels, costs and prompts of that state, with a tutorial dialog panel and an
 * upgrade message panel layered on top. onEnter() and onPause() create the sprite holders and
 * images, and onDestroy() then puts the state to 0 and starts the shop music, so all three must
 * run before update() or render(). An upgrade goes from state 1 to 7, then to 8 when the icon
 * animation stops, where levels and resources change, and back to 1 after the next animation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Upgrade shop for weapon and armour. States: 0 is the prompt. 1 means both costs are covered. 2
 * means getMoney() is below moneyCost, 3 means gems are below gemCost, and 4 means both are
 * short. 5 is armour at 99 and 6 is weapon at 99. 7 plays the upgrade animation and 8 applies the
 * upgrade. 9 and 10 wait for a dialog result.
 */
public class EnhanceScreen implements Screen {

    private GameCanvas game;
    /**
     * Scrolling text box reused by both panels; whichever panel reaches its text frame reloads it
     * with the message for the current tutorialStep.
     */
    private ScrollingText gauge;
    private int armorLevel;
    private int weaponLevel;
    private int moneyCost;
    private int gemCost;
    private int state;
    /**
     * Queue of selectedTarget values, one Integer per finished upgrade, whose notices have not yet
     * closed; the head is the notice on screen.
     */
    Vector pendingChoices;
    SpriteHolder weaponPanel;
    SpriteHolder weaponIcon;
    SpriteHolder dialogPanel;
    SpriteHolder messagePanel;
    SpriteHolder dialogCursor;
    Image coinIcon;
    Image background;
    /**
     * 0 selects the weapon and 1 the armour, for costs, shown levels and which level an upgrade
     * raises.
     */
    private int selectedTarget;
    GlyphTextRenderer textRenderer;
    /**
     * update() adds 100 per call in the blinking states and flips blinkOn once frameTimer exceeds
     * frameInterval; with the 500 set by state 0, that is every sixth call.
     */
    private int frameTimer = 0;
    private int frameInterval = 0;
    private boolean blinkOn;
    /**
     * Read only in state 4, where it alternates which shortage the prompt names.
     */
    private boolean useGold;
    /**
     * Countdown before the dialog panel acts after its text has finished; it is set to 4 when the
     * reader passes the last line.
     */
    private int timer;
    /**
     * Set by the fire key in states 2 to 4; on the next blink flip it opens a purchase dialog
     * instead of acting at once.
     */
    private boolean confirming = false;

    public EnhanceScreen(GameCanvas midlet) {
        game = midlet;
        gauge = new ScrollingText();
    }

    /**
     * Requires onEnter and onPause to have run, because every holder is dereferenced here.
     */
    public void release() {
        textRenderer = null;
        weaponPanel.getSprite().release();
        weaponPanel = null;
        weaponIcon.sprite.release();
        weaponIcon = null;
        coinIcon = null;
        background = null;
        dialogPanel.sprite.release();
        dialogPanel = null;
        messagePanel.getSprite().release();
        messagePanel = null;
        dialogCursor.getSprite().release();
        dialogCursor = null;
        pendingChoices.removeAllElements();
        pendingChoices = null;
    }

    public void enter() {
    }

    public void update() {
        // Returns early until handleDialogResult() reports the dialog done. evaluateUpgrade() then
        // rechecks the costs against current gold and gems, and because state is 9 or 10, it
        // always lands in a state from 1 to 6.
        if (state == 9) {
            if (!game.handleDialogResult()) {
                return;
            }
            BaseScene.resetKeys();
            evaluateUpgrade();
            confirming = false;
        } else if (state == 10) {
            if (!game.handleDialogResult()) {
                return;
            }
            BaseScene.resetKeys();
            evaluateUpgrade();
            confirming = false;
        }
        // Leaving needs the right soft key with no panel showing, or with an upgrade notice (steps
        // 300 and 301) on screen. It is blocked in states 7 to 10 and while the target switch
        // animation (icon frame 3) plays, and the four saves run before switching to screen 11.
        if ((!dialogPanel.isVisible() && !messagePanel.isVisible() || game.campaignScreen.tutorialStep == 300 || game.campaignScreen.tutorialStep == 301) && GameConfig.isRightSoftKey()
                && (state == 0 || state >= 1 && state <= 6 && weaponIcon.getFrame() != 3)) {
            BaseScene.resetKeys();
            game.campaignScreen.saveGameData(1);
            game.campaignScreen.saveGameData(2);
            game.campaignScreen.saveGameData(3);
            game.campaignScreen.saveGameData(4);
            game.switchScreen(11, 0);
            return;
        }
        switch (state) {
            case 0:
                if (!dialogPanel.isVisible() && !messagePanel.isVisible()) {
                    frameTimer += 100;
                    if (frameTimer > frameInterval) {
                        frameTimer = 0;
                        blinkOn = !blinkOn;
                    }
                    if (GameConfig.isFireKey()) {
                        BaseScene.resetKeys();
                        // evaluateUpgrade fills in both costs and the state. The checks below
                        // choose state 3, 2 or 1 again, except at level 99 (5, 6) or both short (4).
                        evaluateUpgrade();
                        if (state >= 4) {
                        } else if (game.shopScreen.getGems() < gemCost) {
                            changeState(3);
                        } else if (game.campaignScreen.getMoney() < moneyCost) {
                            changeState(2);
                        } else {
                            changeState(1);
                        }
                    } else if (GameConfig.isKey(48)) {
                        BaseScene.resetKeys();
                        dialogPanel.setVisible(true);
                        dialogPanel.setFrameAndRow(0, 1);
                        game.campaignScreen.tutorialStep = 27;
                    }
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                frameTimer += 100;
                if (frameTimer > frameInterval) {
                    frameTimer = 0;
                    blinkOn = !blinkOn;
                    // useGold flips only when blinkOn turns on, so the shortage prompt, drawn only
                    // while blinkOn is off, alternates between gold and gems on each showing.
                    if (state == 4 && blinkOn) {
                        useGold = !useGold;
                    }
                    // State 4 matches this first branch, so when short of both it opens dialog 2
                    // and waits in state 9; only state 3 reaches the gem branch, which opens
                    // dialog 3 or 4 by target unless that level is 99.
                    if ((state == 2 || state == 4) && confirming) {
                        game.startDialog(2, 2);
                        state = 9;
                    } else if ((state == 3 || state == 4) && confirming) {
                        if (selectedTarget == 0 ? getWeaponLevel() < 99 : getArmorLevel() < 99) {
                            if (selectedTarget == 0) {
                                game.startDialog(3, 2);
                            } else {
                                game.startDialog(4, 2);
                            }
                            state = 10;
                        }
                    }
                }
                // Either key toggles the target and recomputes costs and state, then starts icon
                // frame 3; this is set after evaluateUpgrade() because changeState() puts the icon
                // on frame 2.
                if (GameConfig.isUpKey() || GameConfig.isDownKey()) {
                    BaseScene.resetKeys();
                    if (selectedTarget == 0) {
                        selectedTarget = 1;
                    } else {
                        selectedTarget = 0;
                    }
                    evaluateUpgrade();
                    weaponIcon.setFrameAndRow(3, 1);
                }
                if (GameConfig.isFireKey()) {
                    // Only state 1 has both costs covered and starts the animation at once; in
                    // states 2 to 4 the first press only arms confirming.
                    if (state == 1) {
                        BaseScene.resetKeys();
                        changeState(7);
                    } else if ((state == 2 || state == 3 || state == 4) && !confirming) {
                        confirming = !confirming;
                    }
                }
                // The 0 key opens the buy dialog for the selected item at once in any of states 1
                // to 6, unless that item is at level 99.
                if (GameConfig.isKey(48)) {
                    BaseScene.resetKeys();
                    if (selectedTarget == 0 ? getWeaponLevel() < 99 : getArmorLevel() < 99) {
                        if (selectedTarget == 0) {
                            game.startDialog(3, 2);
                        } else {
                            game.startDialog(4, 2);
                        }
                        state = 10;
                    }
                }
                break;

            case 7:
                // Only the timer runs here; render() shows the gold and gem counts when frameTimer
                // is 200, which is one update in seven since resetTimer(6) makes it cycle from 0
                // to 600.
                frameTimer += 100;
                if (frameTimer > frameInterval) {
                    frameTimer = 0;
                }
                break;

            case 8:
            default:
                break;
        }
        // Chains the icon animations by polling isStopped(): frame 3 (target switch) returns to
        // frame 2, frame 4 (state 7) leads to state 8, and frame 5 (state 8) returns to state 1
        // and prices the next level.
        if (weaponIcon.isVisible()) {
            if (weaponIcon.getFrame() == 3 && weaponIcon.getSprite().isStopped()) {
                weaponIcon.setFrameAndRow(2, -1);
            } else if (weaponIcon.getFrame() == 4 && weaponIcon.getSprite().isStopped()) {
                changeState(8);
            } else if (weaponIcon.getFrame() == 5 && weaponIcon.getSprite().isStopped()) {
                changeState(1);
                evaluateUpgrade();
            }
            weaponIcon.getSprite().play(weaponIcon.getFrame(), weaponIcon.getRow());
        }
        if (dialogPanel.isVisible()) {
            dialogPanel.getSprite().play(dialogPanel.getFrame(), dialogPanel.getRow());
            if (dialogPanel.getFrame() == 0 && dialogPanel.getSprite().isStopped()) {
                dialogPanel.setFrameAndRow(1, -1);
                // Once the opening animation stops, the panel switches to its text frame and loads
                // the message for the current step.
                gauge.setWrappedText(game.campaignScreen.getMessageText(game.campaignScreen.tutorialStep), GameConfig.defaultFont, 222, 78, 4, false);
            } else if (dialogPanel.getFrame() == 1) {
                if (GameConfig.isFireKey() || GameConfig.isDownKey()) {
                    BaseScene.resetKeys();
                    // Fire or down scrolls one line while lines remain below the visible ones, and
                    // only in phase 1; at the end it sets phase 4 and starts timer at 4.
                    if (gauge.getOffset() < gauge.getLineCount() - gauge.getVisibleLines()) {
                        if (gauge.getPhase() == 1) {
                            gauge.scrollBy(1);
                            gauge.setPhase(3);
                        }
                    } else if (!gauge.isFinished() && gauge.getPhase() == 1) {
                        gauge.setPhase(4);
                        timer = 4;
                    }
                }
                if (gauge.isFinished()) {
                    timer--;
                    if (timer == 0) {
                        // Step 27 hands over to the message panel as step 28; step 36 just closes
                        // the dialog.
                        if (game.campaignScreen.tutorialStep == 27) {
                            game.campaignScreen.tutorialStep = 28;
                            dialogPanel.setVisible(false);
                            messagePanel.setVisible(true);
                            messagePanel.setFrameAndRow(0, 1);
                        } else if (game.campaignScreen.tutorialStep == 36) {
                            dialogPanel.setVisible(false);
                        }
                    }
                }
            }
        }
        if (messagePanel.isVisible()) {
            messagePanel.getSprite().play(messagePanel.getFrame(), messagePanel.getRow());
            // Message panel cycle: frame 0 opens, frame 1 shows the text until it finishes, and
            // frame 2 closes, after which the step decides what comes next.
            if (messagePanel.getFrame() == 0 && messagePanel.getSprite().isStopped()) {
                messagePanel.setFrameAndRow(1, -1);
                gauge.setText(game.campaignScreen.getMessageText(game.campaignScreen.tutorialStep), GameConfig.defaultFont, 200, 30, 5);
            } else if (messagePanel.getFrame() == 1) {
                if (gauge.isFinished()) {
                    messagePanel.setFrameAndRow(2, 1);
                }
            } else if (messagePanel.getFrame() == 2 && messagePanel.getSprite().isStopped()) {
                if (game.campaignScreen.tutorialStep == 28) {
                    // Step 28 leads on to the reward message of step 29 only while flags[3] is
                    // clear.
                    if (!game.campaignScreen.flags[3]) {
                        messagePanel.setFrameAndRow(0, 1);
                        game.campaignScreen.tutorialStep = 29;
                    } else {
                        messagePanel.setVisible(false);
                    }
                } else if (game.campaignScreen.tutorialStep == 29) {
                    // One-time reward of 500 gold and 10 coins. Setting flag 3 keeps onPause
                    // from starting the tutorial again.
                    game.campaignScreen.addMoney(500);
                    game.shopScreen.setGems(game.shopScreen.gems + 10);
                    game.campaignScreen.flags[3] = true;
                    messagePanel.setVisible(false);
                    // If the campaign reports complete, a further dialog at step 36 follows the
                    // reward.
                    if (game.campaignScreen.isComplete()) {
                        dialogPanel.setVisible(true);
                        dialogPanel.setFrameAndRow(0, 1);
                        dialogPanel.getSprite().play(0, 1);
                        game.campaignScreen.tutorialStep = 36;
                    }
                } else if (game.campaignScreen.tutorialStep == 300 || game.campaignScreen.tutorialStep == 301) {
                    // Each finished message consumes the head of the queue, the message just
                    // shown. The next queued message then opens; an empty queue hides the panel.
                    if (pendingChoices.size() > 0) {
                        pendingChoices.removeElementAt(0);
                    }
                    if (pendingChoices.size() > 0) {
                        int i = ((Integer) pendingChoices.elementAt(0)).intValue();
                        messagePanel.setFrameAndRow(0, 1);
                        game.campaignScreen.tutorialStep = 300 + i;
                    } else {
                        messagePanel.setVisible(false);
                    }
                }
            }
        }
    }

    public void render(Graphics g) {
        // The base panel is drawn in every state, under all other elements.
        weaponPanel.getSprite().draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
        if (state == 0) {
            if (!dialogPanel.isVisible() && !messagePanel.isVisible()) {
                textRenderer.drawText(g, "要强化武器还是防具?", 13, 257);
                // The key hints vanish while blinkOn is set, which makes them blink; the back
                // label stays.
                if (!blinkOn) {
                    textRenderer.drawText(g, "5键继续", 13, 297);
                    textRenderer.drawText(g, "0键教学", 94, 297);
                }
                textRenderer.drawText(g, "返回", 202, 297);
            }
        } else {
            g.drawImage(background, ScreenLayout.panelX, 0, 0);
            textRenderer.drawText(g, Integer.toString(game.campaignScreen.getYear()), ScreenLayout.panelX + 25, 7);
            textRenderer.drawText(g, "年", ScreenLayout.panelX + 52, 7);
            // A one-digit month starts 16 pixels further in and a two-digit month 9.
            textRenderer.drawText(g, Integer.toString(game.campaignScreen.getMonth()), ScreenLayout.panelX + 55 + (game.campaignScreen.getMonth() < 10 ? 16 : 9), 7);
            textRenderer.drawText(g, "月", ScreenLayout.panelX + 81, 7);
            // Each 14 by 14 clip shows one cell of the coinIcon strip; drawing the image 70 pixels
            // left of the clip exposes image columns 70 to 83.
            g.setClip(ScreenLayout.panelX + 98, 7, 14, 14);
            g.drawImage(coinIcon, ScreenLayout.panelX + 98 - 70, 7, 0);
            if (state != 7 || frameTimer == 200) {
                String s = Integer.toString(game.campaignScreen.getMoney());
                // Right-aligns up to five digits at 9 pixels each, so 150 starts 18 pixels after
                // panelX + 115.
                textRenderer.drawText(g, s, ScreenLayout.panelX + 115 + (5 - s.length()) * 9, 7);
            }
            g.setClip(ScreenLayout.panelX + 165, 8, 14, 14);
            g.drawImage(coinIcon, ScreenLayout.panelX + 165 - 84, 8, 0);
            if (state != 7 || frameTimer == 200) {
                int i = game.shopScreen.getGems();
                textRenderer.drawText(g, Integer.toString(i), ScreenLayout.panelX + 188 + (i < 10 ? 0 : -4), 7);
            }
            int i = 116;
            int j = 51;
            int k = 40;
            g.setClip(i, j, 14, 14);
            g.drawImage(coinIcon, i - 126, j, 0);
            textRenderer.drawText(g, "武器等级", i + 20, j);
            int l = weaponLevel;
            // In states 1 and 7 the selected level is shown one higher with an arrow as a preview;
            // by state 8 the stored level has already risen.
            if ((state == 7 || state == 1) && selectedTarget == 0) {
                l++;
                textRenderer.drawText(g, "↑", i + 81, j);
            }
            textRenderer.drawText(g, Integer.toString(l), i + 91 + (l < 10 ? 9 : 0), j);
            j += k;
            g.setClip(i, j, 14, 14);
            g.drawImage(coinIcon, i - 140, j, 0);
            textRenderer.drawText(g, "防具等级", i + 20, j);
            l = armorLevel;
            if ((state == 7 || state == 1) && selectedTarget == 1) {
                l++;
                textRenderer.drawText(g, "↑", i + 81, j);
            }
            textRenderer.drawText(g, Integer.toString(l), i + 91 + (l < 10 ? 9 : 0), j);
            j += k;
            if (weaponIcon.isVisible()) {
                // In state 8 the icon sits beside the selected level row at y 64 or 104; otherwise
                // it marks the selected menu entry at y 131 or 151.
                if (state == 8) {
                    weaponIcon.getSprite().draw(g, 214, 64 + selectedTarget * k);
                } else {
                    weaponIcon.getSprite().draw(g, i - 2, j + selectedTarget * 20);
                }
            }
            i += 28;
            textRenderer.drawText(g, "强化武器", i, j);
            j += 20;
            textRenderer.drawText(g, "强化防具", i, j);
            String s1 = "";
            if (selectedTarget == 0) {
                s1 = "强化武器";
            } else {
                s1 = "强化防具";
            }
            i = 13;
            j = 257;
            k = 20;
            // The cost line shows only in states 1 to 4 and not while frame 3 plays; otherwise
            // only the level 99 texts of states 5 and 6 or the success text of state 8 are drawn.
            if (state != 1 && state != 2 && state != 3 && state != 4 || weaponIcon.getFrame() == 3) {
                if (state == 5) {
                    textRenderer.drawText(g, "防具等级最高", i, j);
                    textRenderer.drawText(g, "不能继续强化", i, j + k);
                    textRenderer.drawText(g, "返回", 202, 297);
                } else if (state == 6) {
                    textRenderer.drawText(g, "武器等级最高", i, j);
                    textRenderer.drawText(g, "不能继续强化", i, j + k);
                    textRenderer.drawText(g, "返回", 202, 297);
                } else if (state == 8) {
                    textRenderer.drawText(g, "强化成功", i, j);
                }
            } else {
                // Upgrade cost line: gold amount, then gem amount, each after its icon
                textRenderer.drawText(g, s1 + "需", i, j);
                i += 70;
                g.setClip(i, j, 14, 14);
                g.drawImage(coinIcon, i - 70, j, 0);
                i += 14;
                String s2 = Integer.toString(moneyCost);
                textRenderer.drawText(g, Integer.toString(moneyCost), i, j);
                // Moves past the gold amount at 9 pixels per digit, so a cost of 150 pushes the
                // gem icon 27 pixels right.
                i += s2.length() * 9;
                g.setClip(i, j, 14, 14);
                g.drawImage(coinIcon, i - 84, j, 0);
                i += 14;
                textRenderer.drawText(g, Integer.toString(gemCost), i, j);
                // The action and shortage prompts blink with blinkOn, while the cost line above
                // them stays.
                if (!blinkOn) {
                    i = 13;
                    j += 2 * k;
                    if (state == 1) {
                        textRenderer.drawText(g, "按5键强化", i, j);
                        textRenderer.drawText(g, "按0键购买强化", 94, 297);
                    } else if (state == 2) {
                        i += 9;
                        textRenderer.drawText(g, "资金不足", i, j);
                        textRenderer.drawText(g, "按0键购买强化", 94, 297);
                    } else if (state == 3) {
                        i += 9;
                        textRenderer.drawText(g, "宝石不足", i, j);
                        textRenderer.drawText(g, "按0键购买强化", 94, 297);
                    } else if (state == 4) {
                        i += 9;
                        if (useGold) {
                            textRenderer.drawText(g, "资金不足", i, j);
                        } else {
                            textRenderer.drawText(g, "宝石不足", i, j);
                        }
                        textRenderer.drawText(g, "按0键购买强化", 94, 297);
                    }
                }
                textRenderer.drawText(g, "返回", 202, 297);
            }
        }
        if (dialogPanel.isVisible()) {
            dialogPanel.getSprite().draw(g, ScreenLayout.centerX, ScreenLayout.centerY);
            if (dialogPanel.getFrame() == 1) {
                gauge.render(g, 9, 233, 0, 20);
                if (gauge.getOffset() < gauge.getLineCount() - gauge.getVisibleLines()) {
                    dialogCursor.getSprite().play(dialogCursor.getFrame(), dialogCursor.getRow());
                    dialogCursor.getSprite().draw(g, ScreenLayout.halfScreenW, ScreenLayout.halfScreenH);
                }
            }
        }
        if (messagePanel.isVisible()) {
            messagePanel.getSprite().draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
            if (messagePanel.getFrame() == 1) {
                gauge.render(g, (GameConfig.screenWidth - gauge.getWidth()) / 2, 130 + (36 - gauge.getFont().getHeight()) / 2, 0, 20);
            }
        }
    }

    private void changeState(int i) {
        // Acts only on a real change, so repeating the current state keeps the icon frame and
        // blink timing; every change starts with blinkOn off.
        if (state != i) {
            state = i;
            blinkOn = false;
            switch (i) {
                case 0:
                    weaponIcon.setVisible(false);
                    weaponPanel.getSprite().play(weaponPanel.getFrame(), weaponPanel.getRow());
                    resetTimer(5);
                    break;

                case 7:
                    // Frame 4 plays the upgrade animation, and update() moves to state 8 when it
                    // stops; resetTimer(6) sets the 600 interval that the counter flicker uses.
                    weaponIcon.setFrameAndRow(4, 2);
                    resetTimer(6);
                    break;

                case 8:
                    // Applies the upgrade with the costs from the last evaluateUpgrade(): at
                    // weapon level 14 the level becomes 15, gems drop by 2 and gold by 150. The
                    // target is queued, and the message panel opens for it only if not already
                    // showing; otherwise the queue shows it later.
                    weaponIcon.setFrameAndRow(5, 1);
                    if (selectedTarget == 0) {
                        setWeaponLevel(weaponLevel + 1);
                    } else {
                        setArmorLevel(armorLevel + 1);
                    }
                    game.shopScreen.setGems(game.shopScreen.getGems() - gemCost);
                    game.campaignScreen.addMoney(-moneyCost);
                    pendingChoices.addElement(new Integer(selectedTarget));
                    if (!messagePanel.isVisible()) {
                        messagePanel.setVisible(true);
                        messagePanel.setFrameAndRow(0, 1);
                        game.campaignScreen.tutorialStep = 300 + selectedTarget;
                    }
                    break;

                default:
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // All choice states share this setup: panel frame 1 and the icon visible on
                    // frame 2.
                    weaponPanel.setFrameAndRow(1, -1);
                    weaponPanel.getSprite().play(weaponPanel.getFrame(), weaponPanel.getRow());
                    weaponIcon.setVisible(true);
                    weaponIcon.setFrameAndRow(2, -1);
                    break;
            }
        }
    }

    private void resetTimer(int i) {
        blinkOn = false;
        frameTimer = 0;
        // The interval uses the same units as the 100 added per update, so n gives a flip after n
        // + 1 calls.
        frameInterval = 100 * i;
    }

    public int getArmorLevel() {
        return armorLevel;
    }

    public void setArmorLevel(int i) {
        armorLevel = i;
    }

    public int getWeaponLevel() {
        return weaponLevel;
    }

    public void setWeaponLevel(int i) {
        weaponLevel = i;
    }

    // Picks the state for the selected item: maxed out, or which resource is short.
    private void evaluateUpgrade() {
        if (armorLevel == 99 && selectedTarget == 1) {
            changeState(5);
        } else if (weaponLevel == 99 && selectedTarget == 0) {
            changeState(6);
        } else {
            if (selectedTarget == 0) {
                // Worked example at level 14: moneyCost is 15 × 10 = 150 and gemCost is 15 /
                // 10 + 1 = 2. At level 98 the costs are 990 and 10.
                moneyCost = (weaponLevel + 1) * 10;
                gemCost = (weaponLevel + 1) / 10 + 1;
            } else {
                moneyCost = (armorLevel + 1) * 10;
                gemCost = (armorLevel + 1) / 10 + 1;
            }
            // Both-short is tested first, so state 4 wins over 2 and 3; otherwise a gold shortage
            // is reported before a gem one.
            if (moneyCost > game.campaignScreen.getMoney() && gemCost > game.shopScreen.getGems()) {
                changeState(4);
            } else if (moneyCost > game.campaignScreen.getMoney()) {
                changeState(2);
            } else if (gemCost > game.shopScreen.getGems()) {
                changeState(3);
            } else {
                changeState(1);
            }
        }
    }

    public void onEnter() {
        // Creates the queue, renderer, panel, icon and images that update(), render() and
        // changeState() use.
        pendingChoices = new Vector();
        textRenderer = new GlyphTextRenderer();
        weaponPanel = new SpriteHolder("/weapon_ui", 4, false);
        weaponIcon = new SpriteHolder("/weapon_ui", 4, false);
        coinIcon = Utils.loadImage("/c08");
        background = Utils.loadImage("/b00");
    }

    public void onExit() {
    }

    public void onPause() {
        // Every visit starts on the weapon, and the dialog, cursor and message holders are
        // recreated each time.
        selectedTarget = 0;
        dialogPanel = new SpriteHolder("/dialog_ui", 0, false);
        dialogCursor = new SpriteHolder("/dialog_ui", 6, false);
        dialogCursor.setFrameAndRow(6, -1);
        messagePanel = new SpriteHolder("/message_ui", 0, false);
        // In game mode 2 the tutorial dialog opens at step 27 until flags[3] is set by the reward
        // at step 29.
        if (game.campaignScreen.gameMode == 2 && !game.campaignScreen.flags[3]) {
            game.campaignScreen.tutorialStep = 27;
            dialogPanel.setVisible(true);
            dialogPanel.setFrameAndRow(0, 1);
        }
    }

    public void onResume() {
    }

    public void onDestroy() {
        // -1 makes state differ from 0, so changeState(0) runs its setup even if the screen was
        // left in state 0.
        state = -1;
        changeState(0);
        game.music.load("/2_shop.mid");
        game.music.setLooping(true);
        // The track is always loaded and set to loop, but it starts only when sound is on.
        if (game.menuScreen.isSoundOn()) {
            game.music.play();
        }
        // Clears any armed purchase so the next visit does not open a dialog.
        confirming = false;
    }
}
