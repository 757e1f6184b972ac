/*
 * Draws and advances the battle HUD and the results screen, switching on the battle screen's
 * state. In states 1 and 4, paint draws the frame animation, kill counter, countdown clock, hero
 * level, health, rage and experience bars and item badges; in state 3 it reveals score rows step
 * by step. update() drives the same states each tick: it turns the won flag into state 3, works
 * out rank and scores, and queues reward notices. processDialog() pops finished notices and acts
 * on their code, which can lead to finishBattle(). load() must run before paint, which uses
 * uiAnim, barImages and iconImage unchecked; unload() releases them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HudPanel
{
	/**
	 * Animation indices passed to uiAnim.play; ANIM_START and ANIM_IDLE share index 0, so they
	 * differ only in the count argument given to play.
	 */
	public static int ANIM_START = 0;
	public static byte ANIM_IDLE = 0;
	public static byte ANIM_ALERT = 1;
	public static byte ANIM_PAUSE = 2;
	public static byte ANIM_MOVE = 3;
	public static byte ANIM_RETREAT = 4;
	public static byte ANIM_FINISH = 5;

	/**
	 * uiAnim is drawn on every HUD frame; valueAnim plays the rank index on the results screen;
	 * wonAnim is the results title, created only once the battle is won.
	 */
	public AnimatedSprite uiAnim;
	public AnimatedSprite valueAnim;
	public AnimatedSprite wonAnim;
	public ChineseTextRenderer textRenderer;
	/**
	 * Rank 0 is best (bonus points 96 or more) and 4 is worst; it picks the valueAnim sequence and
	 * the gem reward.
	 */
	public byte rank = 0;
	/**
	 * False hides the lower half of the HUD and skips everything after the clock; update sets it
	 * while the hero is near the bottom of the screen.
	 */
	public boolean drawFull = true;
	
	/**
	 * Starts at -1 so that any level other than -1 counts as a change and flashes on the
	 * first paint.
	 */
	private int lastBarValue = -1;
	/**
	 * Set when the hero level changes, and cleared once all three offset rows have been drawn.
	 */
	private boolean barFlashing = false;
	private byte barFlashFrame = 0;
	/**
	 * One row per flash frame: frame 0 is shifted 4 pixels up and left and drawn with digit image
	 * 5; the next two use image 4.
	 */
	private byte barFlashOffsets[][] =
	{
		{-4, -4},
		{0, 0},
		{0, 1},
	};
	
	/**
	 * Same -1 start as lastBarValue, so the kill counter flashes on the first paint.
	 */
	private int lastKillTotal = -1;
	private boolean killFlashing = false;
	private byte killFlashFrame = 0;
	private byte killFlashOffsets[][] =
	{
		{-3, -3},
		{0, 0},
		{0, 1},
	};
	
	/**
	 * Index 0 holds three equal-height rows (health on top, then two rage frames); index 1 is the
	 * experience bar.
	 */
	private Image barImages[] = new Image[2];
	/**
	 * Always 1 or 2: the row of barImages[0] used for the rage bar.
	 */
	private byte barFrame = 1;
	private long barAnimTime = System.currentTimeMillis();
	
	/**
	 * Static strip of 14-pixel cells shared by all panels; cell 11 is the clock icon and item ids
	 * select the badge cells.
	 */
	public static Image iconImage;
	
	/**
	 * Toggled every 500 ms so the clock's colon blinks once a second.
	 */
	private boolean colonVisible = true;
	private long colonBlinkTime = System.currentTimeMillis();
	
	private GameCanvas game;
	ScrollingText digitRenderer;

    public HudPanel(GameCanvas game)
	{
		this.game = game;
		digitRenderer = new ScrollingText();
	}
    
    /**
     * Only the head of the notice queue is drawn; later messages wait until it is removed. The
     * clip is reset afterwards because callers draw on after this.
     */
    public void paintOverlay(Graphics g)
    {
        if (GameEngine.instance.noticeQueue.size() > 0)
        {
            MessagePanel message = (MessagePanel)GameEngine.instance.noticeQueue.elementAt(0);

            // The message frame is drawn centred only when it has been loaded.
            if (MessagePanel.messageUi != null)
                MessagePanel.messageUi.draw(g, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
            
            // With a 16-pixel font the text top is at 130 + (36 - 16) / 2 - 76 = 64, centred
            // horizontally.
            if(message.state == 4)
                message.transition.render(g,(GameConfig.screenWidth - message.transition.getWidth() ) / 2,130 + (36 - message.transition.getFont().getHeight()) / 2 - 76, 0 , 20);
        }
        
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Results-screen step: 0 waits for the title intro, 1 shows the title, 2 to 5 add one score
     * row each, 6 shows all rows plus the rank, 7 and 8 show reward notices.
     */
    private byte subState = 0;
    /**
     * Counts update ticks within steps 1 to 5; a step advances on the 13th tick.
     */
    private int stepCounter = 0;
    /**
     * Index 0 is the title; indices 1 to 4 label scoreValues[0] to [3].
     */
    private String scoreLabels[] =
    {
        "战役评价",
        "击破敌兵",
        "击破副将",
        "击破主将",
        "总分",
    };
    private int scoreValues[] = new int[4];
    public String tips[] =
    {
        "战役开始！转为操作关羽和张飞！",
        "请跟随箭头方向移动！",
        "敌人出现！全灭敌军之后才可继续前进！",
        "5键攻击，9键切换主角，可选择关羽或张飞",
        "使用不同的攻击键可以运用不同的连招",
        "0键进入爆发状态，再按0键使用乱舞攻击",
        "注意！左上角倒计时归0后战役结束！",
        "左键进入系统菜单，右键查看人物属性",
        "在系统菜单中可关闭教学提示",
        "在系统菜单中可退出战役",
    };
    
    public void paint(Graphics g)
	{	    
		// States 1 and 4 draw the HUD, state 3 the results screen; any other state draws nothing.
		switch (game.battleScreen.state)
		{
			case 1:
			case 4:
			{				
				// The overlay goes first so the frame animation is drawn over it; paintOverlay
				// also leaves a full-screen clip for the steps below.
				paintOverlay(g);
				
				if (!drawFull)
	            {
	                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight >> 1);
	            }
				
                uiAnim.draw(g, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1);
				
                // While retreating or finishing, only the frame animation shows; this break leaves
                // the outer switch.
                if (game.battleScreen.suspended ||
                    game.battleScreen.won)
                {
                    break;
                }
                
                int killTotal, rageWidth;
                killTotal = Monster.soldiersKilled + Monster.lieutenantsKilled + Monster.generalsKilled;
                
                int iconWidth = 14, iconHeight = 14;
                int iconX = 6, iconY = 4;
                {
                    int leftX = 192;
                    int leftY = 6;
                    
                    Image leftImg = ScoreDigits.digitImages[4];
                    // A new total is taken only while no flash runs, and lastKillTotal is updated
                    // every frame, so a kill during a flash starts no second flash.
                    if (lastKillTotal != killTotal && !killFlashing)
                    {
                        killFlashing = true;
                        killFlashFrame = 0;
                    }
                    if (killFlashing)
                    {
                        // For a change from 3 to 4 kills: frame 0 draws image 5 at (189, 3), then
                        // image 4 at (192, 6) and (192, 7), then the flash ends.
                        leftImg = ((killFlashFrame == 0) ? ScoreDigits.digitImages[5] : ScoreDigits.digitImages[4]);
                        
                        leftX += this.killFlashOffsets[killFlashFrame][0];
                        leftY += this.killFlashOffsets[killFlashFrame][1];
                        
                        ++killFlashFrame;
                        if (killFlashFrame >= killFlashOffsets.length)
                        {
                            killFlashing = false;
                        }
                    }
                    ScoreDigits.drawNumberWave(g, leftImg, killTotal, leftX, leftY, 5);
                    lastKillTotal = killTotal;
                }
                
                {
                    // The clip keeps one 14-pixel cell; shifting the strip left by 11 cells brings
                    // the clock icon into it.
                    g.setClip(iconX, iconY, iconWidth, iconHeight);
                    g.drawImage(iconImage, iconX - 11 * iconWidth, iconY, 0);
                    
                    int iconX2 = iconX + iconWidth + 1, iconY2 = iconY + 2;
                    int secondsLeft = GameEngine.secondsLeft;
                    // For example, 125 seconds gives minute 2 and second 5, shown as "2:05" or "2
                    // 05" as the colon blinks.
                    int minute = secondsLeft / 60;
                    int second = secondsLeft % 60;
                    
                    if ((int)(System.currentTimeMillis() - colonBlinkTime) >= 500)
                    {
                        colonBlinkTime = System.currentTimeMillis();
                        colonVisible = !colonVisible;
                    }
                    String time = minute + (colonVisible ? ":" : " ") + (((second > 9) ? (second + "") : ("0" + second)));
                    
                    ScoreDigits.drawTextImage(g, ScoreDigits.digitImages[6], time, iconX2, iconY2, GameConfig.anchorTopLeft);
                }
                
                
                // With the hero near the bottom, only the frame top, kill counter and clock are
                // drawn.
                if (!drawFull)
                {
                    break;
                }
                
                int heroLevel = ((Player)game.battleScreen.getCurrentPlayer()).getHeroLevel();
                {
                    int leftX = 25;
                    int leftY = 300;
                    
                    Image leftImg = ScoreDigits.digitImages[4];
                    // Same flash scheme as the kill counter, but with offsets of -4 and anchored
                    // at (25, 300).
                    if (lastBarValue != heroLevel && !barFlashing)
                    {
                        barFlashing = true;
                        barFlashFrame = 0;
                    }
                    if (barFlashing)
                    {
                        leftImg = ((barFlashFrame == 0) ? ScoreDigits.digitImages[5] : ScoreDigits.digitImages[4]);
                        
                        leftX += this.barFlashOffsets[barFlashFrame][0];
                        leftY += this.barFlashOffsets[barFlashFrame][1];
                        
                        ++barFlashFrame;
                        if (barFlashFrame >= barFlashOffsets.length)
                        {
                            barFlashing = false;
                        }
                    }
                    ScoreDigits.drawNumber(g, leftImg, heroLevel, leftX, leftY, 5);
                    lastBarValue = heroLevel;
                }
                
                int statusBarX1 = 60, statusBarY1 = 300 - 1, statusBarX2 = 60, statusBarY2 = 306, statusBarX3 = 60 - 3, statusBarY3 = 317 - 1;
                
                int statusBarW1 = barImages[0].getWidth();
                // A third of the image height, since barImages[0] holds three stacked rows.
                int statusBarH1 = barImages[0].getHeight() / 3;
                int statusBarW2 = barImages[1].getWidth();
                int statusBarH2 = barImages[1].getHeight();
                
                Player p = (Player)game.battleScreen.getCurrentPlayer();
                
                // 血测量
                g.setClip(statusBarX1, statusBarY1, p.getHealth() * statusBarW1 / p.getMaxHealth(), statusBarH1);
                // The clip above crops the top row to health * W1 / maxHealth pixels; for example,
                // 30 of 120 on a 90-pixel bar gives 22.
                g.drawImage(barImages[0], statusBarX1, statusBarY1, 0);
                
                // 怒气条
                rageWidth = p.getEnergy() * statusBarW1 / 100;
                
                // Below 50 energy the rage bar stays on row 1; from 50 it swaps between rows 1 and
                // 2 every 200 ms, or every 100 ms at exactly 100.
                if(p.getEnergy() < 50)
                    barFrame = 1;
                else {
                    if ((int)(System.currentTimeMillis() - barAnimTime) >= (p.getEnergy() == 100 ? 100 : 200))
                    {
                        barFrame = (byte)(barFrame == 1 ? 2 : 1);
                        barAnimTime = System.currentTimeMillis();
                    }
                }
                g.setClip(statusBarX2, statusBarY2, rageWidth, statusBarH1);
                // Raising the image by barFrame rows puts the chosen rage row inside the clip.
                g.drawImage(barImages[0], statusBarX2, statusBarY2 - statusBarH1 * barFrame, 0);
                
                // Same cropping as health, scaled by exp over expToNextLevel().
                g.setClip(statusBarX3, statusBarY3, p.getExp() * statusBarW2 / p.expToNextLevel(), statusBarH2);
                g.drawImage(barImages[1], statusBarX3, statusBarY3, 0);
                
                int badgeX = 149, badgeY = 297;
                int badgeSpacing = 24;
                // Badges are laid out 24 pixels apart. Each badge's item id picks its cell in the
                // iconImage strip.
                for (int i = 0; i < p.triggers.size(); ++i)
                {
                	int index = ((Item)p.triggers.elementAt(i)).getId();
                	
                	g.setClip(badgeX + badgeSpacing * i, badgeY, iconWidth, iconHeight);
                	g.drawImage(iconImage, badgeX + badgeSpacing * i - index * iconWidth, badgeY, 0);
                }
                
                // Restores the full-screen clip that the bars and badges narrowed.
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                
				break;
			}
			case 3:
			{
			    // 成绩结算
				if (wonAnim != null)
				{
					// wonAnim is null until update handles the won flag.
					wonAnim.draw(g, ScreenLayout.titleX, ScreenLayout.titleY);
				}
				g.setColor(0);
				int titleY = 39;
				// Rows run 20 pixels apart from y 87, so row i sits at 87 + 20 * (i - 1); values
				// end 16 pixels left of the unit text at x 176.
				int scoreX = 70, scoreY = 87;
				int rankScoreX = scoreX + 106;
				switch (subState)
				{
				    case 1:
				    {
				        textRenderer.drawChineseText(g, scoreLabels[0], GameConfig.screenWidth / 2, titleY, 17);
				        
				        break;
				    }
				    
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    {
                        textRenderer.drawChineseText(g, scoreLabels[0], GameConfig.screenWidth / 2, titleY, 17);
                        // Step n shows rows 1 to n - 1, so step 2 shows one row and step 5 all
                        // four; label i pairs with scoreValues[i - 1].
                        for (int i = 1; i < subState; ++i)
                        {
                            textRenderer.drawChineseText(g, scoreLabels[i], scoreX, scoreY + (20) * (i - 1), 0);
                            digitRenderer.drawText(g, "" + scoreValues[i - 1], rankScoreX - 16, scoreY + (20) * (i - 1), 24, GameConfig.smallFont);
                            textRenderer.drawChineseText(g, "分", rankScoreX, scoreY + (20) * (i - 1), 24);
                        }
                        
                        break;
                    }
                
				    case 6:
				    {
				        textRenderer.drawChineseText(g, scoreLabels[0], GameConfig.screenWidth / 2, (titleY), 17);
				        for (int i = 1; i < scoreLabels.length; ++i)
				        {
    				        textRenderer.drawChineseText(g, scoreLabels[i], scoreX, scoreY + (20) * (i - 1), 0);
    				        digitRenderer.drawText(g, scoreValues[i - 1] + "", rankScoreX - 16, scoreY + (20) * (i - 1), 24, GameConfig.smallFont);
    				        textRenderer.drawChineseText(g, "分", rankScoreX, scoreY + (20) * (i - 1), 24);
				        }
				        
				        if (valueAnim != null)
				        {
				            valueAnim.draw(g, ScreenLayout.scoreX, ScreenLayout.scoreY);
				        }
				        
				        break;
				    }
				    
				    // Steps 7 and 8 add the notice overlay on top of the finished score table.
				    case 7:
				    case 8:
				    {
				        textRenderer.drawChineseText(g, scoreLabels[0], GameConfig.screenWidth / 2, (titleY), 17);
                        for (int i = 1; i < scoreLabels.length; ++i)
                        {
                            textRenderer.drawChineseText(g, scoreLabels[i], scoreX, scoreY + (20) * (i - 1), 0);
                            digitRenderer.drawText(g, scoreValues[i - 1] + "", rankScoreX - 16, scoreY + (20) * (i - 1), 24, GameConfig.smallFont);
                            textRenderer.drawChineseText(g, "分", rankScoreX, scoreY + (20) * (i - 1), 24);
                        }
                        
                        if (valueAnim != null)
                        {
                            valueAnim.draw(g, ScreenLayout.scoreX, ScreenLayout.scoreY);
                        }
                        
                        paintOverlay(g);
				        break;
				    }
				}
				break;
			}
		}
	}

	public void update()
	{
		switch (game.battleScreen.state)
		{
			case 1:
			{
			    Player me = (Player)game.battleScreen.getCurrentPlayer();
			    // posY - cameraY is the hero's screen y; within 30 pixels of the bottom of a
			    // running battle, the lower HUD is hidden.
			    if (me.posY - me.cameraY > GameConfig.screenHeight - 30 && !game.battleScreen.suspended && !game.battleScreen.won)
			    {
			        drawFull = false;
			    }
			    else
			    {
			        drawFull = true;
			    }
			    
			    // 更新ui图
   				if (uiAnim != null)
   				{
   					// The retreat animation plays once, then suspended is cleared; the break skips
   					// processDialog for this tick.
   					if (game.battleScreen.suspended)
   					{
   						uiAnim.play(ANIM_RETREAT, 1);
   						if (uiAnim.isStopped())
   						{
   							game.battleScreen.suspended = false;
   					    }
   						break;
   					}
   					else
   					if (game.battleScreen.won)
                    {
                        // Once the finish animation ends, the panel enters state 3 at step 0,
                        // freezes play and clears pending notices.
                        uiAnim.play(ANIM_FINISH, 1);
                        if (uiAnim.isStopped())
                        {
                            game.battleScreen.won = false;
                            game.battleScreen.state = 3;
                            subState = 0;
                            GameEngine.bonusPoints = Monster.calcScore();
                            
                            GameEngine.frozen = true;
         	  			    GameEngine.instance.noticeQueue.removeAllElements();
      	  			    
           					// For example, 85 points gives rank 1 and 50 gives rank 4.
           					if (GameEngine.bonusPoints >= 96)
           					    rank = 0;
           					else
           					if (GameEngine.bonusPoints >= 81)
           					    rank = 1;
           					else
           					if (GameEngine.bonusPoints >= 66)
           					    rank = 2;
           					else if (GameEngine.bonusPoints >= 51)
           					    rank = 3;
           					else
           					    rank = 4;
           					// Created only once; step 6 keeps playing the rank sequence and checks
           					// when it stops.
           					if (valueAnim == null) {
               					valueAnim = new AnimatedSprite("/battle_val");
               					valueAnim.play(rank, 1);
           					}
           					if (wonAnim == null)
           					{
           						wonAnim = new AnimatedSprite("/battle_won", false);
           					}
           					
           					if (textRenderer == null)
           					    textRenderer = new ChineseTextRenderer();
                        }
                        break;
                    }
   					else if (me.getState() == 20)
   					{
   						uiAnim.play(ANIM_START, 1);
   					}
   					else if (me.phase == 0)
   					{
   						uiAnim.play(ANIM_IDLE, -1);
   					}
   					else if (game.battleScreen.getCurrentPlayer().phase == 1)
   					{
   						uiAnim.play(ANIM_ALERT, -1);
   					}
   				}
   				
   				// Notices advance only in ordinary play, since the suspended and won branches
   				// break before this.
   				processDialog();
				break;
			}
			
			case 3:
			{
				// Results steps advance only while play is frozen, which the win transition sets.
				if (!GameEngine.frozen)
				{
					break;
				}
				
				switch (subState)
				{
					case 0:
					{					    
					    // The intro plays once; when it stops, all four score rows are computed
					    // before the first row appears.
					    if (wonAnim != null)
    						{
    						    wonAnim.play(0, 1);
    						    if (wonAnim.isStopped())
    						    {
         						    subState = 1;
         						    stepCounter = 0;
        						
        						    int index, sum = 0;
        						    // Index 0 of timeLimits is left out of the sum used to scale
        						    // soldier kills.
        						    for (index = 1; index < GameEngine.timeLimits.length; ++index)
        						    {
        						        sum += GameEngine.timeLimits[index];
        						    }
        						
        						    // Integer division, e.g. soldiersKilled 90 with sum 120 gives 18.
        						    // Each row is then capped: 25, 25, 50 and 100.
        						    scoreValues[0] = (Monster.soldiersKilled * 25 / sum);
        						    // Lieutenant kills are scaled by the number of maps less two,
        						    // e.g. 5 kills over 7 maps gives 5 * 25 / 5 = 25.
        						    scoreValues[1] = (Monster.lieutenantsKilled * 25 / (GameEngine.mapSequence.length - 2));
        						    scoreValues[2] = (Monster.generalsKilled * 50);
        						    // The same total that set bonusPoints and rank when the battle
        						    // was won.
        						    scoreValues[3] = Monster.calcScore();
        							if (scoreValues[0] > 25)
        							{
        								scoreValues[0] = 25;
        							}
        							if (scoreValues[1] > 25)
        							{
        								scoreValues[1] = 25;
        							}
        							if (scoreValues[2] > 50)
        							{
        								scoreValues[2] = 50;
        							}
        							if (scoreValues[3] > 100)
        							{
        								scoreValues[3] = 100;
        							}
    						    }
    						}
					    	
					    	break;
					    }
   						
					    case 1:
  						case 2:
  						case 3:
       					case 4:
       					case 5:
       					{
       					    if (wonAnim != null)
    						{
          						wonAnim.play(1, -1);
    						}
          					if (++stepCounter > 12)
          					{
          					    ++subState;
          					    stepCounter = 0;
          					}
          					
          					break;
       					}
       					
       					case 6:
       					{
       					    if (wonAnim != null)
        					{
        						wonAnim.play(1, -1);
        					}
        					// Stopped is tested before this tick's play call below; when the rank
        					// animation ends, rewards are queued once by moving to step 7 or 8.
        					if (valueAnim.isStopped())
        					{
        					    if (rank < 2)
        					    {
        					        subState = 7;
        					        if (rank == 0)
                					    GameEngine.gems += 2;
                					else if (rank == 1)
                					    ++GameEngine.gems;
        					        
        					        String msg;
        					        msg = "“真三国无双”评价奖励！强化宝石+2！";
        					        if (rank == 1)
        					            msg = "“无双”评价奖励！强化宝石+1";
        					        
                                    // Code 1 moves to step 8 when dismissed; being queued first,
                                    // this notice shows before the summary.
                                    MessagePanel rankAwardDialog = new MessagePanel(msg, 1);
                                    game.battleScreen.noticeQueue.addElement(rankAwardDialog);
                                }
                                else
                                    subState = 8;

                                String str = "本战役共获得" + GameEngine.goldIngots + "资金，" + GameEngine.gems + "强化宝石";
                                // Code 2 ends the battle when dismissed, so the summary is always
                                // the last notice.
                                MessagePanel battleAwardDialog = new MessagePanel(str , 2);
                                game.battleScreen.noticeQueue.addElement(battleAwardDialog);
        					}
       					    
       					    if (valueAnim != null)
    						{
    							valueAnim.play(rank, 1);
    							
    							// Rank 0 shakes the screen on frames 2, 5, 8, 11 and 14, rank 1 on
    							// frames 2 and 5, each at the tick frameTicks reads 100.
    							if (rank == 0)
    							{
    							    int frames[] =
    							    {
    							        2, 5, 8, 11, 14,
    							    };
    							    
    							    for (int i = 0; i < frames.length; ++i)
    							    {
    							        if (valueAnim.frame == frames[i] && valueAnim.frameTicks == 100)
    							        {
    							            HudHelper.setShake(2, 0);
    							            break;
    							        }
    							    }
    							}
    							else
    							if (rank == 1)
    							{
    							    if ((valueAnim.frame == 2 || valueAnim.frame == 5) && valueAnim.frameTicks == 100)
                                    {
    							        HudHelper.setShake(2, 0);
                                    }
    							}
    						}
       					    
       					    break;
       					}
       					
       					case 7:
       					case 8:
       					{
       					    processDialog();
       					    
       					    break;
       					}
       					
		            }
				
				break;
			}
				
		}
	}
	
	/**
	 * Only the head notice is updated; once finished it is removed and its getDuration() value
	 * picks the action: 1 moves to step 8, 2 ends the battle, 3 sets ten seconds left on the last
	 * stage.
	 */
	public void processDialog()
	{
	    if (GameEngine.instance.noticeQueue.size() > 0)
		{
            MessagePanel dialog = (MessagePanel)GameEngine.instance.noticeQueue.elementAt(0);
            dialog.update();
            
            if (dialog.isFinished())
            {
                GameEngine.instance.noticeQueue.removeElementAt(0);
                switch (dialog.getDuration())
				{
					case 1:
					{
						subState = 8;
						break;
					}
					
					case 2:
					{
						finishBattle();
						break;
					}
					
					case 3:
					{
					    // The last stage is the final index of mapSequence.
					    if (GameEngine.stageIndex == GameEngine.mapSequence.length - 1)
					    {
					        GameEngine.secondsLeft = 10;
					    }
					    
					    break;
					}
                }
            }
        }
	}
	
	/**
	 * Hands the battle's results to the campaign and shop screens and switches to screen 11.
	 */
	public void finishBattle()
	{
		game.battleStarted = false;
				
		Player p = (Player)game.battleScreen.getCurrentPlayer();
		// Cleared so the next battle starts with no badges.
		p.triggers.removeAllElements();
		
		game.campaignScreen.setBonusPoints(GameEngine.bonusPoints);
		game.campaignScreen.setGold(GameEngine.goldIngots);
		// Gems are added to the shop's stored count, while bonus points and gold are passed as
		// they are.
		game.shopScreen.setGems(game.shopScreen.getGems() + GameEngine.gems);
		game.campaignScreen.setHeroLevel(p.getHeroLevel());
		game.campaignScreen.setHeroExp(p.getExp());
		game.campaignScreen.setSwordCount(GameEngine.swordCount);
		game.campaignScreen.setShieldCount(GameEngine.shieldCount);
		game.campaignScreen.setReady(true);
		game.switchScreen(11, 0);
	}

	public void load()
	{
		// Created only once; it starts on the idle or alert sequence to match the hero's phase.
		if (uiAnim == null)
		{
			uiAnim = new AnimatedSprite("/act_ui");
			uiAnim.play((game.battleScreen.getCurrentPlayer().phase == 0 ? ANIM_IDLE : ANIM_ALERT), 1);
		}
		for (int i = 0; i < barImages.length; ++i)
		{
			if (barImages[i] == null)
			{
				// Loads "/c01" and "/c02" into slots 0 and 1, skipping any slot already loaded.
				barImages[i] = Utils.loadImage("/c0" + (i + 1));
			}
		}
		if(iconImage == null)
		    iconImage = Utils.loadImage("/c08");
		MessagePanel.initMessageUi();
	}

	public void unload()
	{
		if (uiAnim != null)
		{
			uiAnim.release();
			uiAnim = null;
		}
		if (valueAnim != null)
		{
			valueAnim.release();
			valueAnim = null;
		}
		if (wonAnim != null)
		{
			wonAnim.release();
			wonAnim = null;
		}
		if (textRenderer != null)
		{
		    textRenderer.dispose();
		    textRenderer = null;
		}
		for (int i = 0; i < barImages.length; ++i)
		{
			barImages[i] = null;
		}
		MessagePanel.releaseMessageUi();
		
		// The icon strip is static, so this clears it for every panel, and the next load reloads
		// it.
		iconImage = null;
	}
	
	public void onStart()
    {}
    
    public void onStop()
    {}
    
    public void onPause()
    {}
    
    public void onResume()
    {}
    
    public void onDestroy()
    {}
    
}
