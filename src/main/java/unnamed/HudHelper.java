package unnamed;

public class HudHelper {
    /**
     * Loads the battle map named text with the heroes at tile column i, row j, then switches to
     * screen 2.
     */
    public static void showMessage(GameCanvas gmc, String text, int i, int j) {

        gmc.battleScreen.tileMap.loadMap(text, i, j, false);
        gmc.switchScreen(2, 0);
    }

    /**
     * Shake timer and mode are static on GameCanvas, so they affect every canvas.
     */
    public static void setHudMode(int i, int j) {
        GameCanvas.shakeTimer = i;
        GameCanvas.shakeMode = (byte) j;
    }

    public static void setHudFocus(int i, int j, boolean flag) {
        GameCanvas.flashCount = i;
        GameCanvas.flashType = j;
        GameCanvas.flashImage = flag;
    }
}
