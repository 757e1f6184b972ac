/*
 * Runs a shop in which update moves through numbered states and render draws whatever the current
 * state and the two tutorial panels call for. update reads keys through GameConfig and moves the
 * selection with held-key repeat. A buy first plays the highlight animation (state 4), then
 * charges money on entering state 5 and flies the item icon along pathPoints into the bag or to
 * the gem counter. Both selectItem and setState write state, but only setState runs the entry
 * code. A dialog panel and a message panel share one ScrollingText and walk
 * campaignScreen.tutorialStep through 24, 25, 26 and 36.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen with a list of items shown four rows at a time, a bag of up to four bought items and
 * a gem count kept between 0 and 99. The state value (0 to 8) drives both update and render.
 */
public class ShopScreen implements Screen {
	/**
	 * Gives access to campaignScreen (money, tutorial step, flags and saves), the music player,
	 * dialogs and screen switching.
	 */
	private GameCanvas game;

	/**
	 * Shared text box for both tutorial panels; whichever panel is in frame 1 fills and renders
	 * it.
	 */
	private ScrollingText bubble;

	/**
	 * setState writes it and runs the entry effects. selectItem and the state 2 dialog trigger
	 * write it directly and skip those effects. The value -1 exists only briefly inside onResume.
	 */
	private int state;
	SpriteHolder itemPanel;
	SpriteHolder itemHighlight;
	SpriteHolder dialogPanel;
	SpriteHolder messagePanel;
	SpriteHolder dialogCursor;
	Image itemSheet;
	Image background;
	Item[] items;
	/**
	 * Index into items of the highlighted row. It stays between 0 and items.length - 1.
	 */
	private int selected;
	private int scrollOffset; // top row shown in the menu
	private final int visibleRows = 4;
	int gems;
	GlyphTextRenderer textRenderer;
	/**
	 * update adds 100 per call, so frameLimit is counted in hundreds: 500 from state 0, 300 in
	 * state 4 and 700 in state 5.
	 */
	private int frameTimer = 0;
	private int frameLimit = 0;
	/**
	 * Toggled each time frameTimer passes frameLimit. The hint lines are drawn only while it is
	 * false.
	 */
	private boolean blinkOn;
	/**
	 * Positions filled by buildPath and read by render during state 5, at index frameTimer / 100.
	 */
	Vector pathPoints;
	/**
	 * Bought items in purchase order. Slot i is drawn at x = 21 + 28 * i, and a size of four
	 * counts as full.
	 */
	Vector bag = new Vector(4);
	/**
	 * Grows by 100 per update while up or down is held. It resets to 0 on an update where none of
	 * up, down or fire is pressed.
	 */
	private int holdTicks = 0;
	/**
	 * Set by fire in state 2. On the next blink toggle, dialog (2, 2) opens and the state moves to
	 * 8.
	 */
	private boolean confirmed = false;
	/**
	 * Number of updates, counted after the bubble finishes, before the dialog panel closes or
	 * hands over.
	 */
	int countdown; 
	/**
	 * Most fields stay null until onEnter, onExit and onPause have run, in that order, followed by
	 * onResume.
	 */
	public ShopScreen(GameCanvas canvas) {
		game = canvas;
		
		bubble = new ScrollingText();
	}

	/**
	 * Dereferences all five sprite holders, so every lifecycle method that creates them must have
	 * run first.
	 */
	public void release() {
		textRenderer = null;
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		items = null;
		itemPanel.getSprite().release();
		itemPanel = null;
		itemHighlight.getSprite().release();
		itemHighlight = null;
		itemSheet = null;
		background = null;
		pathPoints = null;
		dialogPanel.getSprite().release();
		dialogPanel = null;
		messagePanel.getSprite().release();
		messagePanel = null;
		dialogCursor.getSprite().release();
		dialogCursor = null;
	}

	public void enter() {
	}

	public void update() {
		// While state 8 waits for the dialog result, nothing else in update runs, not even the
		// panel animations.
		if (state == 8) {
			if (game.handleDialogResult()) {
				// setState(1) re-runs selectItem, so the state drops back to 2 if the item is
				// still too costly. confirmed is cleared on either result.
				setState(1);
				if (game.actionDone == true) {
					confirmed = false;
				} else {
					confirmed = false;
				}
			} else {
				return;
			}
		}

		// Leaving is blocked during the flight (state 5) and while a tutorial panel is open. All
		// four save slots are written before the screen switches.
		if (GameConfig.isRightSoftKey()) {
			if (state != 5 && !dialogPanel.isVisible() && !messagePanel.isVisible()) {
				BaseScene.resetKeys();
				game.campaignScreen.saveGameData(1);
				game.campaignScreen.saveGameData(2);
				game.campaignScreen.saveGameData(3);
				game.campaignScreen.saveGameData(4);
				game.switchScreen(11, 0);
				return;
			}
		}

		switch (state) {
			case 0:
				if (!dialogPanel.isVisible() && !messagePanel.isVisible()) {
					// The blink and the keys work only once both tutorial panels are closed.
					frameTimer += 100;
					if (frameTimer > frameLimit) {
						frameTimer = 0;
						blinkOn = !blinkOn;
					}

					if (GameConfig.isFireKey()) {
						BaseScene.resetKeys();
						setState(1);
					} else if (GameConfig.isKey(48)) {
						BaseScene.resetKeys();
						dialogPanel.setVisible(true);
						dialogPanel.setFrameAndRow(0, 1);
						game.campaignScreen.tutorialStep = 24;
					}
				}
				break;

			case 1:
			case 2:
			case 3:
			case 6:
			case 7:
				frameTimer += 100;
				if (frameTimer > frameLimit) {
					frameTimer = 0;
					blinkOn = !blinkOn;

					// The dialog opens on the first blink tick after fire was pressed, not at
					// once.
					if (state == 2 && confirmed) {
						game.startDialog(2, 2);
						state = 8;
					}
				}

				if (GameConfig.isUpKey()) {
					holdTicks += 100;
					// A move fires on the first tick and then every 200 after a pause. With one
					// update per tick, moves land at holdTicks 100, 600, 800, 1000 and so on.
					if (holdTicks == 100 || (holdTicks >= 500 && holdTicks % 200 == 0)) {
						if (selected > 0) {
							selected--;
							// The list scrolls up only when selected is above the last three rows.
							// For example, with 6 items, stepping up from row 3 to row 2 lowers an
							// offset of 2 to 1.
							if (selected < items.length - 3 && scrollOffset > 0) {
								scrollOffset--;
							}
							// Frame 3 is the move animation. When it finishes it settles back to
							// frame 2 below, and render hides the description while it plays.
							itemHighlight.setFrameAndRow(3, 1);
							selectItem(items[selected]);
						}
					}
				} else if (GameConfig.isDownKey()) {
					holdTicks += 100;
					if (holdTicks == 100 || (holdTicks >= 500 && holdTicks % 200 == 0)) {
						if (selected < items.length - 1) {
							selected++;
							// Scrolls once the cursor passes row 2, but never beyond items.length
							// - 4, so the four drawn rows stay in range. For example, with 6 items
							// the offset stops at 2.
							if (selected > 2 && scrollOffset < items.length - 4) {
								scrollOffset++;
							}
							itemHighlight.setFrameAndRow(3, 1);
							selectItem(items[selected]);
						}
					}
				} else if (GameConfig.isFireKey()) {
					BaseScene.resetKeys();
					// Only state 1 can buy. The highlight then plays frame 4, and the end of that
					// animation starts state 5.
					if (state == 1) {
						setState(4);
					}
					// In state 2 fire only sets confirmed; a second press does not clear it.
					if (state == 2 && !confirmed) {
						confirmed = !confirmed;
					}
				} else {
					holdTicks = 0;
				}
				break;

			case 4:
				// State 4 only cycles the timer through 100, 200, 300 and 0 to blink the money
				// figure. The move to state 5 comes from the highlight animation.
				frameTimer += 100;
				if (frameTimer > frameLimit) {
					frameTimer = 0;
				}
				break;

			case 5:
				frameTimer += 100;
				// Uses >= so the purchase commits on the seventh update, when frameTimer reaches
				// 700.
				if (frameTimer >= frameLimit) {
					frameTimer = 0;
					// Row 0 adds 1 to the gems instead of going into the bag. It is disabled once
					// the count reaches 99.
					if (selected == 0) {
						setGems(gems + 1);
						if (gems == 99) {
							items[selected].setEnabled(false);
						}
						setState(1);
					} else {
						// The bag holds the same Item object, so disabling it here also marks the
						// bag entry disabled.
						bag.addElement(items[selected]);
						items[selected].setEnabled(false);
						if (bag.size() == 4) {
							// With a full bag, every row from 1 on is disabled; row 0 keeps its
							// own enabled state.
							for (int i = 1; i < items.length; i++) {
								items[i].setEnabled(false);
							}
							setState(6);
						} else {
							setState(1);
						}
					}
				}
				break;
		}

		if (itemHighlight.isVisible()) {
			// Frame 3 (move) settles to frame 2. Frame 4 (buy) settles to frame 2 and starts the
			// flight. The sprite is advanced here on each update.
			if (itemHighlight.getFrame() == 3 && itemHighlight.getSprite().isFinished()) {
				itemHighlight.setFrameAndRow(2, -1);
			} else if (itemHighlight.getFrame() == 4 && itemHighlight.getSprite().isFinished()) {
				itemHighlight.setFrameAndRow(2, -1);
				setState(5);
			}
			itemHighlight.getSprite().play(itemHighlight.getFrame(), itemHighlight.getRow());
		}

		if (dialogPanel.isVisible()) {
			dialogPanel.getSprite().play(dialogPanel.getFrame(), dialogPanel.getRow());
			// Frame 0 is the opening animation. Its end switches to frame 1 and loads the text.
			if (dialogPanel.getFrame() == 0 && dialogPanel.getSprite().isFinished()) {
				dialogPanel.setFrameAndRow(1, -1);
				// Text is wrapped into a 222 x 78 box for the current tutorialStep (24 or 36).
				bubble.setWrappedText(game.campaignScreen.getMessageText(game.campaignScreen.tutorialStep), GameConfig.defaultFont, 222, 78, 4, false);
			} else if (dialogPanel.getFrame() == 1) {
				if (GameConfig.isFireKey() || GameConfig.isDownKey()) {
					BaseScene.resetKeys();
					// While lines are still hidden, each press scrolls one line, but only when the
					// bubble is in phase 1. On the last page a press moves the bubble to phase 4
					// and arms the 4-update countdown.
					if (bubble.getOffset() < bubble.getLineCount() - bubble.getVisibleLines()) {
						if (bubble.getPhase() == 1) {
							bubble.scrollBy(1);
							bubble.setPhase(3);
						}
					} else {
						if (!bubble.isFinished()) {
							if (bubble.getPhase() == 1) {
								bubble.setPhase(4);
								countdown = 4;
							}
						}
					}
				}

				if (bubble.isFinished()) {
					--countdown;
					// After that press, countdown reaches 0 on the fourth update that finds the
					// bubble finished. Step 24 then hands over to the message panel at step 25,
					// and step 36 just closes the panel.
					if (countdown == 0) {
						if (game.campaignScreen.tutorialStep == 24) {
							game.campaignScreen.tutorialStep = 25;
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
			// Same pattern as the dialog panel: frame 0 opens, frame 1 shows the text until the
			// bubble finishes, then frame 2 plays and its end advances the chain.
			if (messagePanel.getFrame() == 0 && messagePanel.getSprite().isFinished()) {
				messagePanel.setFrameAndRow(1, -1);
				bubble.setText(game.campaignScreen.getMessageText(game.campaignScreen.tutorialStep), GameConfig.defaultFont, 200, 30, 5);
			} else if (messagePanel.getFrame() == 1) {
				if (bubble.isFinished()) {
					messagePanel.setFrameAndRow(2, 1);
				}
			} else if (messagePanel.getFrame() == 2 && messagePanel.getSprite().isFinished()) {
				// Message chain: step 25 goes on to 26 only while flags[2] is unset. Step 26
				// grants 500 money and 10 gems, sets flags[2] so this happens once, and opens
				// step 36 if setup is complete.
				if (game.campaignScreen.tutorialStep == 25) {
					if (!game.campaignScreen.flags[2]) {
						game.campaignScreen.tutorialStep = 26;
						messagePanel.setFrameAndRow(0, 1);
					} else {
						messagePanel.setVisible(false);
					}
				} else if (game.campaignScreen.tutorialStep == 26) {
					game.campaignScreen.addMoney(500);
					setGems(gems + 10);
					game.campaignScreen.flags[2] = true;
					messagePanel.setVisible(false);
					// isComplete decides whether the closing tutorial dialog at step 36 follows.
					if (game.campaignScreen.isComplete()) {
						dialogPanel.setVisible(true);
						dialogPanel.setFrameAndRow(0, 1);
						dialogPanel.getSprite().play(0, 1);
						game.campaignScreen.tutorialStep = 36;
					}
				}
			}
		}
	}

	public void render(Graphics g) {
		// The base panel is drawn first, then the content of the state, then any open tutorial
		// panel on top.
		itemPanel.getSprite().draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);

		int bx = 13,
		    by = 257,
		    gap = 20;
		switch (state) {

		case 0:
			// The state 0 text is hidden while either panel is open. The two key hints at y 297
			// blink; the right-hand label does not.
			if (!messagePanel.isVisible() && !dialogPanel.isVisible()) {
				textRenderer.drawText(g, "\u6b22\u8fce!", bx, by);
				textRenderer.drawText(g, "\u9700\u8981\u4e70\u4ec0\u4e48\u4e1c\u897f\u5417?", bx, by + gap);

				if (!blinkOn) {
					textRenderer.drawText(g, "5\u952e\u7ee7\u7eed", 13, 297);
					textRenderer.drawText(g, "0\u952e\u6559\u5b66", 94, 297);
				}

				textRenderer.drawText(g, "\u8fd4\u56de", 202, 297);
			}
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 1:
		case 2:
		case 3:
			// States 1 to 7 share one layout: a header with date, money and gems, four list rows,
			// the bag, and a footer.
			g.drawImage(background, ScreenLayout.panelX, 0, 0);

			textRenderer.drawText(g, Integer.toString(game.campaignScreen.getYear()), ScreenLayout.panelX + 25, 7);
			textRenderer.drawText(g, "\u5e74", ScreenLayout.panelX + 52, 7);
			// The month's x shifts 16 px for one digit and 9 px for two. For example, month 3 is
			// drawn at panelX + 71.
			textRenderer.drawText(g, Integer.toString(game.campaignScreen.getMonth()), ScreenLayout.panelX + 55 + (game.campaignScreen.getMonth() < 10 ? 16 : 9), 7);
			textRenderer.drawText(g, "\u6708", ScreenLayout.panelX + 81, 7);
			// Each icon is a 14 px cell of itemSheet. The clip exposes one cell and the sheet is
			// shifted left by that cell's offset, here 70.
			g.setClip(ScreenLayout.panelX + 98, 7, 14, 14);
			g.drawImage(itemSheet, ScreenLayout.panelX + 98 - 70, 7, 0);

			// In state 4 the money is drawn only when frameTimer is 200, one update in four, so it
			// blinks while the buy animation plays.
			if (state != 4 || frameTimer == 200) {
				String moneyValue = Integer.toString(game.campaignScreen.getMoney());
				// Right-aligns up to five digits in 9 px columns. For example, 500 has length 3
				// and is drawn 18 px further right.
				textRenderer.drawText(g, moneyValue, ScreenLayout.panelX + 115 + (5 - moneyValue.length()) * 9, 7);
			}

			g.setClip(ScreenLayout.panelX + 165, 8, 14, 14);
			g.drawImage(itemSheet, ScreenLayout.panelX + 165 - 84, 8, 0);
			// Two-digit counts move 4 px left.
			textRenderer.drawText(g, Integer.toString(gems), ScreenLayout.panelX + 188 + (gems < 10 ? 0 : -4), 7);

			int ix = 15,
			    iy = 42,
			    ih = 14;
			if (itemHighlight.isVisible()) {
				// Uses the same row y as the list: 42 + 20 * (selected - scrollOffset).
				itemHighlight.getSprite().draw(g, ix, iy + (selected - scrollOffset) * gap);
			}

			// Always draws visibleRows rows starting at scrollOffset, so items needs at least four
			// entries.
			for (int i = scrollOffset; i < scrollOffset + visibleRows; i++) {
				Item item = items[i];
				g.setClip(ix, iy + (i - scrollOffset) * gap, ih, ih);
				// The icon cell is chosen by item.id. A disabled item shows -- instead of its
				// price.
				g.drawImage(itemSheet, ix - item.id * ih, iy + (i - scrollOffset) * gap, 0);
				textRenderer.drawText(g, item.getName(), 33, iy + (i - scrollOffset) * gap);

				if (item.isEnabled()) {
					textRenderer.drawText(g, Integer.toString(item.getValue()), 100, iy + (i - scrollOffset) * gap);
				} else {
					textRenderer.drawText(g, "--", 100, iy + (i - scrollOffset) * gap);
				}
			}

			int slotsX = 21,
			    slotsY = 140,
			    slotW = 14,
			    slotGap = 14;
			for (int i = 0; i < bag.size(); i++) {
				Item item = (Item) bag.elementAt(i);
				// Slot i sits at 21 + 28 * i, the same x that buildPath aims at for the next free
				// slot.
				g.setClip(slotsX + i * (slotW + slotGap), slotsY, slotW, slotW);
				g.drawImage(itemSheet, slotsX + i * (slotW + slotGap) - item.id * slotW, slotsY, 0);
			}

			// Outside states 4 and 5, and when the move animation is not playing, the footer shows
			// the description, a limit line (id 6 has its own), the blinking state hint and the
			// back label. The break then skips the flight drawing.
			if ((state != 4 && state != 5) && itemHighlight.getFrame() != 3) {
				textRenderer.drawText(g, items[selected].getDescription(), 13, 257);
				if (items[selected].getId() == 6) {
					textRenderer.drawText(g, "\u6700\u591a\u53ea\u80fd\u6301\u670999\u4e2a", 13, 277);
				} else {
					textRenderer.drawText(g, "\u6700\u591a\u53ea\u80fd\u6301\u67091\u4e2a", 13, 277);
				}

				if (!blinkOn) {
					if (state == 1) {
						textRenderer.drawText(g, "\u63095\u952e\u8d2d\u4e70", 13, 297);
					} else if (state == 2) {
						textRenderer.drawText(g, "\u8d44\u91d1\u4e0d\u8db3", 13, 297);
					} else if (state == 3) {
						textRenderer.drawText(g, "\u4e0d\u53ef\u7ee7\u7eed\u8d2d\u4e70", 13, 297);
					} else if (state == 6) {
						textRenderer.drawText(g, "\u4e0d\u53ef\u7ee7\u7eed\u8d2d\u4e70", 13, 297);
					} else if (state == 7) {
						textRenderer.drawText(g, "\u4e0d\u53ef\u7ee7\u7eed\u8d2d\u4e70", 13, 297);
					}
				}
				textRenderer.drawText(g, "\u8fd4\u56de", 202, 297);
				break;
			}

			if (state == 5) {
				// frameTimer / 100 picks one path point per update, starting from the start point
				// at 0.
				Position itemPos = (Position) pathPoints.elementAt(frameTimer / 100);
				g.setClip(itemPos.getX(), itemPos.getY(), 14, 14);
				g.drawImage(itemSheet, itemPos.getX() - items[selected].id * 14, itemPos.getY(), 0);
			}
			break;
		}

		if (dialogPanel.isVisible()) {
			dialogPanel.getSprite().draw(g, ScreenLayout.centerX, ScreenLayout.centerY);
			if (dialogPanel.getFrame() == 1) {
				bubble.render(g, 9, 233, 0, 20);

				// The cursor sprite is shown only while more lines remain below.
				if (bubble.getOffset() < bubble.getLineCount() - bubble.getVisibleLines()) {
					dialogCursor.getSprite().play(dialogCursor.getFrame(), dialogCursor.getRow());
					dialogCursor.getSprite().draw(g, ScreenLayout.halfScreenW, ScreenLayout.halfScreenH);
				}
			}
		}

		if (messagePanel.isVisible()) {
			messagePanel.getSprite().draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
			if (messagePanel.getFrame() == 1) {
				// Centres the bubble horizontally, and vertically within a 36 px band starting at
				// y 130.
				bubble.render(g, (GameConfig.screenWidth - bubble.getWidth()) / 2, 130 + (36 - bubble.getFont().getHeight()) / 2, 0, 20);
			}
		}
	}

	/**
	 * Does nothing if the state is unchanged, so onResume sets -1 first to force the state 0 entry
	 * code.
	 */
	private void setState(int newState) {
		if (state != newState) {
			state = newState;
			blinkOn = false;
			if (state == 0) {
				itemPanel.setFrameAndRow(0, -1);
				itemPanel.getSprite().play(itemPanel.getFrame(), itemPanel.getRow());
				itemPanel.setVisible(true);
				itemHighlight.setVisible(false);
				// A blink period of 500 means five updates per toggle.
				setFrameLimit(5);
			} else if (state == 1) {
				itemPanel.setFrameAndRow(1, -1);
				itemPanel.getSprite().play(itemPanel.getFrame(), itemPanel.getRow());
				itemHighlight.setFrameAndRow(2, -1);
				itemHighlight.setVisible(true);
				// Entering state 1 re-checks the current row, so the state can end as 2, 3 or 7
				// without their entry code.
				selectItem(items[selected]);
			} else if (state == 2) {
				itemPanel.setFrameAndRow(1, -1);
				itemPanel.getSprite().play(itemPanel.getFrame(), itemPanel.getRow());
				itemHighlight.setFrameAndRow(2, -1);
				itemHighlight.setVisible(true);
			} else if (state == 3) {
				itemPanel.setFrameAndRow(1, -1);
				itemPanel.getSprite().play(itemPanel.getFrame(), itemPanel.getRow());
				itemHighlight.setFrameAndRow(2, -1);
				itemHighlight.setVisible(true);
			} else if (state == 4) {
				// Frame 4 is the buy animation; the timer here only drives the money blink.
				itemHighlight.setFrameAndRow(4, 1);
				frameTimer = 0;
				frameLimit = 300;
			} else if (state == 5) {
				itemHighlight.setVisible(false);
				frameTimer = 0;
				frameLimit = 700;
				// Money is charged once, on entry. The item is added, or the gems raised, only
				// when the flight ends.
				game.campaignScreen.addMoney(-items[selected].getValue());
				if (selected == 0) {
					// Row 0 flies to the gem icon in the header. Other rows fly from their list
					// row to the next free bag slot.
					buildPath(15, 42, ScreenLayout.panelX + 165, 8);
				} else {
					buildPath(15, 42 + 20 * (selected - scrollOffset), 21 + bag.size() * 28, 140);
				}
			} else if (state == 6) {
				itemPanel.setFrameAndRow(1, -1);
				itemPanel.getSprite().play(itemPanel.getFrame(), itemPanel.getRow());
				itemHighlight.setFrameAndRow(2, -1);
				itemHighlight.setVisible(true);
			} else if (state == 7) {
				itemPanel.setFrameAndRow(1, -1);
				itemPanel.getSprite().play(itemPanel.getFrame(), itemPanel.getRow());
				itemHighlight.setFrameAndRow(2, -1);
				itemHighlight.setVisible(true);
			}
		}
	}

	/**
	 * Writes state directly, so no entry code runs and blinkOn keeps its value. A disabled item
	 * with id 6 gives 7, and any other disabled item gives 3. Otherwise affordability decides:
	 * money 40 with value 50 gives 2, while money 50 gives 1.
	 */
	private void selectItem(Item item) {
		if (item.enabled == false) {
			if (item.getId() == 6) {
				state = 7;
			} else {
				state = 3;
			}
		} else {
			if (game.campaignScreen.getMoney() - item.value < 0) {
				state = 2;
			} else {
				state = 1;
			}
		}
	}

	/**
	 * Converts a count of updates to the timer's 100-per-update scale and restarts the blink in
	 * its off phase.
	 */
	private void setFrameLimit(int count) {
		blinkOn = false;
		frameTimer = 0;
		frameLimit = 100 * count;
	}

	public int getGems() {
		return gems;
	}

	/**
	 * For example, adding 10 to 95 stores 99, and any negative value stores 0.
	 */
	public void setGems(int newGems) {
		if (newGems < 0) {
			newGems = 0;
		} else if (newGems > 99) {
			newGems = 99;
		}
		gems = newGems;
	}

	/**
	 * Copies ids in order up to the first -1, reusing existing bag Items and appending new ones.
	 * Bag entries past the copied ids are left as they were.
	 */
	public void setBag(int[] itemIds) {
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] != -1) {
				if (i + 1 > bag.size()) {
					Item item = new Item(0);
					item.setId(itemIds[i]);
					bag.addElement(item);
				} else {
					Item item = (Item) bag.elementAt(i);
					item.setId(itemIds[i]);
					bag.setElementAt(item, i);
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Returns four ids in bag order padded with -1, the same form setBag reads.
	 */
	public int[] getBagIds() {
		int[] itemIds = new int[4];
		for (int i = 0; i < itemIds.length; i++) {
			if (i + 1 > bag.size()) {
				itemIds[i] = -1;
			} else {
				itemIds[i] = ((Item) bag.elementAt(i)).getId();
			}
		}
		return itemIds;
	}

	private int abs(int value) {
		if (value < 0) {
			value = -value;
		}
		return value;
	}

	// Fills pathPoints with the eased steps a bought item flies along to its slot.
	private void buildPath(int startX, int startY, int endX, int endY) {
		int x = startX;
		int y = startY;
		// Percent of the distance covered per step. The first six add up to 95, and the last entry
		// is never applied because the final step snaps to the end point.
		int[] steps = { 5, 10, 15, 20, 30, 15, 5 };
		// Reuses the vector from onPause. It ends up with 8 positions: the start, six eased
		// steps and the end.
		pathPoints.removeAllElements();
		pathPoints.addElement(new Position(x, y));

		// Steps are measured along the longer axis, and the other axis moves in proportion.
		boolean mainAxisIsY = abs(endY - startY) > abs(endX - startX);
		for (int s = 0; s < steps.length; s++) {
			if (s == steps.length - 1) {
				x = endX;
				y = endY;
				pathPoints.addElement(new Position(x, y));
				break;
			}

			if (mainAxisIsY) {
				int my = (endY - startY) * (steps[s]);
				int mx = my * (endX - startX);
				int halfOffset = (endX - startX > 0 ? 1 : -1) * 50;
				// mx divided by the main-axis distance equals dx times the percent, and adding ±50
				// before dividing by 100 rounds half away from zero. Example from (15, 42) to (21,
				// 140): the first step adds (30 + 50) / 100 = 0 to x and (490 + 50) / 100 = 5 to
				// y. Rounding errors that build up are absorbed by the final snap.
				x = x + (mx / (endY - startY) + halfOffset) / 100;
				halfOffset = (endY - startY > 0 ? 1 : -1) * 50;
				y = y + (my + halfOffset) / 100;
				pathPoints.addElement(new Position(x, y));
			} else {
				// Same scheme with x as the main axis.
				int mx = (endX - startX) * (steps[s]);
				int my = mx * (endY - startY);
				int halfOffset1 = (endY - startY > 0 ? 1 : -1) * 50;
				int halfOffset2 = (endX - startX > 0 ? 1 : -1) * 50;
				y = y + (my / (endX - startX) + halfOffset1) / 100;
				x = x + (mx + halfOffset2) / 100;
				pathPoints.addElement(new Position(x, y));
			}
		}

	}

	public Vector getBag() {
		// Returns the vector itself, so changes made by callers change the shop's bag.
		return bag;
	}

	public void clearBag() {
		if (bag != null) {
			// Empties the bag without re-enabling any item.
			bag.removeAllElements();
		}
	}

	public void onEnter() {
		// Creates one Item for each entry of Item.names, each built from its index.
		textRenderer = new GlyphTextRenderer();
		items = new Item[Item.names.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item(i);
		}
	}

	public void onExit() {
		// Loads the list sprites and the two images that render uses.
		itemPanel = new SpriteHolder("/item_ui", 3, false);
		itemHighlight = new SpriteHolder("/item_ui", 3, false);
		itemSheet = Utils.loadImage("/c08");
		background = Utils.loadImage("/b00");
	}

	/**
	 * Needs onEnter first. It disables items already in the bag, or every item except id 6
	 * when the bag holds four.
	 */
	public void onPause() {
		// A capacity of 7 is only an initial size; buildPath stores eight points.
		pathPoints = new Vector(7);
		dialogPanel = new SpriteHolder("/dialog_ui", 0, false);
		messagePanel = new SpriteHolder("/message_ui", 0, false);
		dialogCursor = new SpriteHolder("/dialog_ui", 6, false);
		dialogCursor.setFrameAndRow(6, -1);
		if (bag.size() == 4) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].id != 6) {
					items[i].setEnabled(false);
				}
			}
		} else {
			for (int i = 0; i < bag.size(); i++) {
				Item bagItem = (Item) bag.elementAt(i);
				for (int j = 0; j < items.length; j++) {
					// For each bag entry, only the first item with a matching id is disabled.
					if (bagItem.getId() == items[j].id) {
						items[j].setEnabled(false);
						break;
					}
				}
			}
		}
	}

	public void onResume() {
		if (gems == 99) {
			// Keeps row 0 disabled when the gem count is already at 99.
			items[0].setEnabled(false);
		}
		// In game mode 2 the tutorial dialog opens each time until step 26 sets flags[2].
		if (game.campaignScreen.gameMode == 2 && !game.campaignScreen.flags[2]) {
			dialogPanel.setVisible(true);
			dialogPanel.setFrameAndRow(0, 1);
			game.campaignScreen.tutorialStep = 24;
		}

		state = -1;
		setState(0);
	}

	public void onDestroy() {
		// Loads the shop music and loops it, playing it only when sound is on in the menu screen.
		game.music.load("/2_shop.mid");
		game.music.setLooping(true);
		if (game.menuScreen.isSoundOn()) {
			game.music.play();
		}
	}
}
