/*
 * Runs the title sequence as a state machine, with update and render called once per frame. The
 * order is a timed logo (0), a sound prompt (1), the title animation (2), a band-by-band menu
 * reveal (4), then the main menu (3). From the menu, the help (6), about (5) and exit-confirmation
 * (7) screens return to 3. enter must run before update, render or release, because it creates the
 * sprite holders they use. The scene owns soundOn and starts or stops game.music to match it, and
 * help and about share one ScrollingText.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScene implements Screen
{
    private GameCanvas game;

    private int state;
    /**
     * True until the first enter call, which is the only one that loads the logos and sets up the
     * reveal bands.
     */
    private boolean firstRun;

    // Logo Screen
    private Image[] logoImages;
    /**
     * Logo timer in ms, advanced by 100 per update and compared for exact equality with duration
     * and duration / 2, so duration must be a multiple of 200.
     */
    private int frameTick;
    private int logoIndex;
    private int duration;

    /** 标题 */
    public SpriteHolder titleBanner;

    /** 主菜单 */
    public SpriteHolder menuPanel;

    public SpriteHolder helpPanel;

    /** 是否开启声音. */
    private boolean soundOn;

    // Menu Variables
    private int selected = 0;

    /**
     * Reveal level per 40 px band, from 0 (fully covered) to 5 (fully open); render uses it to
     * index the cover heights.
     */
    private int[] slotLevels;
    /**
     * Highest band index allowed to open so far in state 4.
     */
    private int revealIndex;

    // 游戏选择阶段
    private int selection;

    private ScrollingText textPanel;
    /**
     * Help file contents after cleaning; null until loadHelp has read them.
     */
    public String helpText = null;

    public TitleScene(GameCanvas game)
    {
        logoImages = new Image[2];
        frameTick = 0;
        logoIndex = 0;

        this.game = game;

        firstRun = true;
        setState(0);
    }

    /**
     * Needs enter to have run first, because it calls release on all three holders' sprites.
     */
    public void release()
    {
        logoImages = null;

        titleBanner.getSprite().release();
        titleBanner = null;
        menuPanel.getSprite().release();
        menuPanel = null;
        helpPanel.getSprite().release();
        helpPanel = null;

        helpText = null;
        textPanel = null;
    }

    public void enter()
    {
        if(firstRun)
        {
            firstRun = false;

            // 1. Logo
            for(int i = 0; i<logoImages.length; i++){
                logoImages[i] = Utils.loadImage("/logo_0.png");
            }

            // 2. Title
            titleBanner = new SpriteHolder("/title_ui", 8, false);
            // The banner starts at frame 8, row 1 and begins playing, so that state 2 can wait for
            // isFinished; the menu stays hidden until then.
            titleBanner.setFrameAndRow(8, 1);
            titleBanner.getSprite().play(titleBanner.getFrame(), titleBanner.getRow());

            // 3. Menu
            menuPanel = new SpriteHolder("/title_ui", 1, false);
            menuPanel.setFrameAndRow(1, -1);
            menuPanel.setVisible(false);

            helpPanel = new SpriteHolder("/help_ui", 0, false);
            helpPanel.setVisible(true);

            // One reveal level for each entry in ScreenLayout.zeroSlots, all starting fully
            // covered.
            slotLevels = new int[ScreenLayout.zeroSlots.length];

            for(int i = 0; i < slotLevels.length; i++)
                slotLevels[i] = 0;

            revealIndex = 0;
        }
        else
        {
            // 3. Title
            titleBanner = new SpriteHolder("/title_ui", 0, false);
            // Later entries skip the logo and the reveal. Frame 0 and a visible menu suit state 3,
            // which the scene is still in after leaving through the first two menu items.
            titleBanner.setFrameAndRow(0, -1);

            // 4. Menu
            menuPanel = new SpriteHolder("/title_ui", 1, false);
            menuPanel.setFrameAndRow(1, -1);
            menuPanel.setVisible(true);

            helpPanel = new SpriteHolder("/help_ui", 0, false);
            helpPanel.setVisible(true);
        }

        // Music is reloaded on every entry but started here only when sound was already chosen; on
        // the first entry soundOn is still false, and the prompt starts the music.
        game.music.load("/0_slgmode.mid");
        game.music.setLooping(true);

        if(soundOn)
            game.music.play();

        frameTick = 0;
        logoIndex = 0;
        duration = 4000;
        // The cursor returns to the first item, which matches menu frame 1 set above.
        selected = 0;
    }

    public void update()
    {
        switch(state)
        {
        case 0: // logo
            // At 100 per tick with duration 4000, the logo swaps after 20 updates and the prompt
            // appears after 40.
            frameTick += 100;

            if(frameTick == duration / 2)
                logoIndex = 1;
            else if(frameTick == duration)
                setState(1);

            break;

        case 1: // sound prompt
            // The prompt draws yes at the bottom left and no at the bottom right. isLeftSoftKey
            // picks yes and isRightSoftKey picks no.
            if(GameConfig.isLeftSoftKey())
            {
                BaseScene.resetKeys();
                soundOn = true;
                game.music.setLooping(true);
                game.music.play();
                // Yes starts the music here, because enter skipped it while soundOn was false.
                setState(2);
            }
            else if(GameConfig.isRightSoftKey())
            {
                BaseScene.resetKeys();
                soundOn = false;
                setState(2);
            }

            break;

        case 2: // title animation
            titleBanner.getSprite().play(titleBanner.getFrame(), titleBanner.getRow());

            // When the banner finishes, control passes to the reveal (state 4), not straight to
            // the menu.
            if(titleBanner.getSprite().isFinished())
            {
                frameTick = 0;
                duration = 500;
                titleBanner.setFrameAndRow(0, -1);
                menuPanel.setVisible(true);
                setState(4);
            }
            break;

        case 3: // main menu
            titleBanner.getSprite().play(titleBanner.getFrame(), titleBanner.getRow());
            menuPanel.getSprite().play(menuPanel.getFrame(), menuPanel.getRow());

            if(GameConfig.isUpKey())
            {
                BaseScene.resetKeys();
                // Six items wrap both ways: up from 0 gives (-1 + 6) % 6 = 5, and down from 5
                // gives 6 % 6 = 0.
                selected = (--selected + 6) % 6;
                updateCursor(selected);
            }
            else if(GameConfig.isDownKey())
            {
                BaseScene.resetKeys();
                selected = ++selected % 6;
                updateCursor(selected);
            }
            else if(GameConfig.isLeftKey())
            {
                // The left direction key, not a soft key, confirms the highlighted item.
                BaseScene.resetKeys();

                if(selected == 0)
                {
                    // selection records which of the first two items was picked, for other screens
                    // to read through getSelection.
                    selection = 0;
                    game.music.stop();
                    game.switchScreen(14, 0);
                }
                else if(selected == 1)
                {
                    selection = 1;
                    game.switchScreen(11, 0);
                }
                else if(selected == 2)
                {
                    loadHelp();
                    setState(6);
                }
                else if(selected == 3)
                {
                	String s = "";

                	 s = "游戏版本：\nV1.0\n服务提供商：\n北京示例科技有限公司\n客服电话：\n010-12345678\n客服EMAIL：\nservice@studio.example\n"
                				+ "示例是致力于手机AAA质量游戏的开发和运营，"
                				+ "在游戏中向用户提供更多情感和吸引力，为手机用户提供全新的娱乐互动生活方式。";

                    // Help may not have created the text panel yet.
                    if(textPanel == null)
                        textPanel = new ScrollingText(0);

                    // The about text uses the same wrap width and height as the help text, so both
                    // pages lay out in the same box.
                    textPanel.setWrappedText(s, GameConfig.smallFont, GameConfig.screenWidth - 16,
                        GameConfig.screenHeight - GameConfig.largeFont.getHeight() * 2 - 20, 0, false);
                    setState(5);
                }
                else if(selected == 4)
                {
                    soundOn = !soundOn;
                    // updateCursor runs after the toggle, so the sound item shows the new state.
                    updateCursor(selected);

                    if(soundOn)
                    {
                        game.music.setLooping(true);
                        game.music.play();
                    }
                    else
                    {
                        game.music.stop();
                    }
                }
                else if(selected == 5)
                {
                    setState(7);
                }
            }

            break;

        case 4: // menu reveal
            // Each tick the reveal front moves one band, and every band at or behind it opens one
            // level, up to 5. With 8 bands the last one reaches 5 on tick 11. zeroSlots must be
            // non-empty, or the index at length - 1 throws.
            if(revealIndex < slotLevels.length - 1)
                revealIndex++;

            for(int i = 0; i < slotLevels.length; i++)
                if(i <= revealIndex && slotLevels[i] < 5)
                    slotLevels[i]++;

            titleBanner.getSprite().play(titleBanner.getFrame(), titleBanner.getRow());
            menuPanel.getSprite().play(menuPanel.getFrame(), menuPanel.getRow());

            if(slotLevels[slotLevels.length - 1] == 5)
                setState(3);

            break;

        case 5: // about text
            // Plays the panel on frame 0 here; in state 6, renderHelp does this instead.
            helpPanel.getSprite().play(0, -1);

            if(GameConfig.isUpKey())
            {
                BaseScene.resetKeys();

                // Pages overlap by one line. With 10 visible lines, up from offset 12 gives 12 - 9
                // = 3; from 3, since 3 - 10 is not positive, the offset snaps to 0.
                if(textPanel.getOffset() - textPanel.getVisibleLines() > 0)
                    textPanel.scrollBy(-(textPanel.getVisibleLines() - 1));
                else
                    textPanel.setOffset(0);
            }
            else if(GameConfig.isDownKey())
            {
                BaseScene.resetKeys();

                // Down stops once the last line is showing: with 25 lines and 10 visible, the
                // offset goes 0, 9, 18, then stays because 18 + 10 = 28 is not below 25.
                if(textPanel.getOffset() + textPanel.getVisibleLines() < textPanel.getLineCount())
                    textPanel.scrollBy(textPanel.getVisibleLines() - 1);
            }
            else if(GameConfig.isRightSoftKey() || GameConfig.isLeftSoftKey())
            {
                BaseScene.resetKeys();
                setState(3);
            }

            break;

        case 6: // help text
            // Help scrolling is handled in renderHelp, so this state only watches for leaving.
            if(GameConfig.isRightSoftKey() || GameConfig.isLeftSoftKey())
            {
                BaseScene.resetKeys();
                setState(3);
            }

            break;

		case 7: { // exit confirmation

			if (GameConfig.isLeftSoftKey()) {
				BaseScene.resetKeys();
				// Yes closes the music player and raises GameView.stopped, while the scene stays
				// in state 7.
				game.music.close();
				GameView.stopped = true;
			} else if (GameConfig.isRightSoftKey()) {
				BaseScene.resetKeys();
				setState(3);
			}
			break;

		}

        }
    }

    public void render(Graphics g)
    {
        switch(state)
        {
        case 0:
            g.setColor(0xffffff);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

            // Falls back to a loading message while the current logo slot has no image.
            if(logoImages[logoIndex] != null)
            {
                g.drawImage(logoImages[logoIndex], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                g.setColor(0x000000);
                g.drawString("加载中。。。", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, GameConfig.anchorBottomCenter);     //Loading...
            }

            break;

        case 1:
            g.setColor(0x000000);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setFont(GameConfig.smallFont);
            g.setColor(0xffffff);
            g.drawString("是否开启声音", GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
            // These labels must stay in line with isLeftSoftKey as yes and isRightSoftKey as no in
            // update.
            g.drawString("是", 0, GameConfig.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("否", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            break;

        case 2:
            titleBanner.getSprite().draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
            break;

        case 3:
        case 4:
            titleBanner.getSprite().draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);
            menuPanel.getSprite().draw(g, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2);

            g.setColor(0x000000);
            // Cover heights by reveal level: level 0 hides a whole 40 px band and level 5 hides
            // none. Each cover sits at its band's bottom edge; for example, band 1 at level 2 is a
            // 20 px rectangle from y 60 to y 80.
            int[] h = { 40, 32, 20, 8, 2, 0 };

            for(int i = 0; i < slotLevels.length; i++)
                g.fillRect(0, (i + 1) * 40 - h[slotLevels[i]], GameConfig.screenWidth, h[slotLevels[i]]);

            break;

        case 5:
            helpPanel.getSprite().draw(g, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
            textPanel.drawText(g, "关于产品", GameConfig.screenWidth >> 1, 8, Graphics.HCENTER | Graphics.TOP, GameConfig.largeFont);
            drawTopRule(g);
            // Text starts one large-font line plus 12 px down, just below the rule drawn at font
            // height plus 8.
            textPanel.render(g, 8, GameConfig.largeFont.getHeight() + 12, 0xffffff, 20);
            drawBottomRule(g);
            break;

        case 6:
            renderHelp(g);
            break;
        case 7:

            g.setColor(0x000000);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0xffffff);
            g.drawString("确认离开游戏吗?", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
            // Same layout as the sound prompt: yes on the left soft key and no on the right,
            // matching state 7 in update.
            g.drawString("是", 0, GameConfig.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("否", GameConfig.screenWidth, GameConfig.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

        }
    }

    public void onEnter()
    {}

    public void onExit()
    {}

    public void onPause()
    {
    }

    public void onResume()
    {}

    public void onDestroy()
    {}

    // Accessors

    public void setState(int s)
    {
        state = s;
    }

    public boolean isSoundOn()
    {
        return soundOn;
    }

    public void setSoundOn(boolean soundOn)
    {
        this.soundOn = soundOn;
    }

    // Private

    private void updateCursor(int index)
    {
        // Menu frames follow the items one-to-one from frame 1, except the sound item, which has
        // frame 5 for on and frame 6 for off; that shifts the exit item to frame 7.
        if(index == 0)
            menuPanel.setFrameAndRow(1, -1);
        else if(index == 1)
            menuPanel.setFrameAndRow(2, -1);
        else if(index == 2)
            menuPanel.setFrameAndRow(3, -1);
        else if(index == 3)
            menuPanel.setFrameAndRow(4, -1);
        else if(index == 4)
        {
            if(soundOn)
                menuPanel.setFrameAndRow(5, -1);
            else
                menuPanel.setFrameAndRow(6, -1);
        }
        else if(index == 5)
            menuPanel.setFrameAndRow(7, -1);
    }

    public int getSelection()
    {
        return selection;
    }

    public void setSelection(int index)
    {
        selection = index;
    }

    /**
     * Creates the text and panel holders lazily. The help file is read only once and then kept in
     * helpText; it is wrapped into the panel on every call.
     */
    public void loadHelp()
    {
        if(textPanel == null)
            textPanel = new ScrollingText(0);
        
        // Every opening starts at the top of the text.
        textPanel.setOffset(0);

        if(helpPanel == null)
            helpPanel = new SpriteHolder("/help_ui", 0, false);

        if(helpText == null)
        {

            InputStream is = getClass().getResourceAsStream("/help.txt");
            try
            {
                byte[] bytes = new byte[is.available()];
                int i = 0;
                int b;

                while((b = is.read()) != -1)
                    bytes[i++] = (byte) b;

                // helpText is assigned only after decoding succeeds, so a read error leaves it
                // null and the next call tries again.
                helpText = new String(bytes, "UTF-8").trim();
                helpText = helpText.substring(1);

                StringBuffer sb = new StringBuffer();
                // Carriage returns and spaces are removed, so CRLF line ends wrap as single
                // newlines.
                for(int j = 0; j < helpText.length(); j++)
                {
                    char c = helpText.charAt(j);
                    if(c != '\r' && c != ' ')
                        sb.append(c);
                }
                helpText = sb.toString();
            }

            catch(IOException iOException)
            {}
            finally
            {
                if(is != null)
                    try { is.close(); } catch(IOException e) {}
            }
        }

        // Wrapped on every entry, because the about text shares this panel.
        textPanel.setWrappedText(helpText, GameConfig.smallFont, GameConfig.screenWidth - 16,
            GameConfig.screenHeight - GameConfig.largeFont.getHeight() * 2 - 20, 0, false);
    }

    public void renderHelp(Graphics g)
    {
        // Unlike the other render paths, this one also plays the panel and reads the up and down
        // keys, so help scrolls from render with the same paging as the about page.
        helpPanel.getSprite().play(0, -1);
        helpPanel.getSprite().draw(g, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
        textPanel.drawText(g, "游戏帮助", GameConfig.screenWidth >> 1, 8, Graphics.HCENTER | Graphics.TOP, GameConfig.largeFont);
        drawTopRule(g);
        textPanel.render(g, 8, GameConfig.largeFont.getHeight() + 12, 0xffffff, 20);
        drawBottomRule(g);

        if(GameConfig.isUpKey())
        {
            BaseScene.resetKeys();

            if(textPanel.getOffset() - textPanel.getVisibleLines() > 0)
                textPanel.scrollBy(-(textPanel.getVisibleLines() - 1));
            else
                textPanel.setOffset(0);
        }
        else if(GameConfig.isDownKey())
        {
            BaseScene.resetKeys();

            if(textPanel.getOffset() + textPanel.getVisibleLines() < textPanel.getLineCount())
                textPanel.scrollBy(textPanel.getVisibleLines() - 1);
        }
    }

    private void drawTopRule(Graphics g)
    {
        g.setColor(0x000000);
        // The shadow line sits one pixel right of and below the yellow rule; with a 16 px font the
        // yellow line is at y 24 and the shadow at y 25.
        g.drawLine(11, GameConfig.largeFont.getHeight() + 8 + 1, GameConfig.screenWidth - 10 - 1,
            GameConfig.largeFont.getHeight() + 8 + 1);
        g.setColor(0xffde00);
        g.drawLine(10, GameConfig.largeFont.getHeight() + 8, GameConfig.screenWidth - 10, GameConfig.largeFont.getHeight() + 8);
    }

    /**
     * Bottom counterpart: yellow at screenHeight - 10 - font height, shadow one row lower. With a
     * 320 px screen and 16 px font that is y 294 and 295.
     */
    private void drawBottomRule(Graphics g)
    {
        g.setColor(0x000000);
        g.drawLine(11, GameConfig.screenHeight - 9 - GameConfig.largeFont.getHeight(), GameConfig.screenWidth - 10 - 1,
            GameConfig.screenHeight - 9 - GameConfig.largeFont.getHeight());
        g.setColor(0xffde00);
        g.drawLine(10, GameConfig.screenHeight - 10 - GameConfig.largeFont.getHeight(), GameConfig.screenWidth - 10,
            GameConfig.screenHeight - 10 - GameConfig.largeFont.getHeight());
    }

}
