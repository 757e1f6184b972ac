/*
 * Screen positions computed once, when the class is first loaded, from GameConfig's screen size,
 * together with a few fixed coordinate tables. Several fields hold the same value: ">> 1" and "/
 * 2" agree for non-negative sizes. On a 240 by 320 screen, the centre fields are 120 and 160, boxX
 * is 40, panelX is 6 and footerY is 260.
 */
package unnamed;

public class ScreenLayout {
    /**
     * An array of eight ints that all start at zero. The array is final, but its elements can
     * still be changed.
     */
    public static final int[] zeroSlots = new int[8];
    public static final int halfWidth = GameConfig.screenWidth / 2;
    public static final int halfHeight = GameConfig.screenHeight / 2;
    public static final int boxX = (GameConfig.screenWidth - 160) / 2;
    /**
     * Two rows of nine x,y pairs. In each row x drops by 3 for the first six entries and then
     * repeats, while y stays fixed per row (115 and 153).
     */
    public static final int[][][] buttonPos = new int[][][]{{{42, 115}, {39, 115}, {36, 115}, {33, 115}, {30, 115}, {27, 115}, {27, 115}, {27, 115}, {27, 115}}, {{108, 153}, {105, 153}, {102, 153}, {99, 153}, {96, 153}, {93, 153}, {93, 153}, {93, 153}, {93, 153}}};
    public static final int centerX = GameConfig.screenWidth >> 1;
    public static final int centerY = GameConfig.screenHeight >> 1;
    public static final int halfScreenW = GameConfig.screenWidth / 2;
    public static final int halfScreenH = GameConfig.screenHeight / 2;
    public static final int panelX = (GameConfig.screenWidth - 228) / 2;
    public static final int menuX = GameConfig.screenWidth / 2;
    public static final int menuY = GameConfig.screenHeight / 2;
    public static final int[] iconXs = {18, 67, 142};
    public static final int[] iconYs = {18, 84, 159};
    public static final int dialogX = GameConfig.screenWidth / 2;
    public static final int dialogY = GameConfig.screenHeight / 2;
    public static final int footerY = GameConfig.screenHeight - 60;
    public static final int titleX = GameConfig.screenWidth >> 1;
    public static final int titleY = GameConfig.screenHeight >> 1;
    public static final int scoreX = GameConfig.screenWidth >> 1;
    public static final int scoreY = GameConfig.screenHeight >> 1;
    public static final int timerX = GameConfig.screenWidth >> 1;
    public static final int timerY = GameConfig.screenHeight >> 1;
}
