package unnamed;

public class HudHelper {
    /**
     * Loads the battle map mapName with the heroes at tile column, row, then switches to
     * screen 2.
     */
    public static void startBattleMap(GameCanvas canvas, String mapName, int column, int row) {

        canvas.battleScreen.tileMap.loadMap(mapName, column, row, false);
        canvas.switchScreen(2, 0);
    }

    /**
     * Shake timer and mode are static on GameCanvas, so they affect every canvas.
     */
    public static void setShake(int timer, int mode) {
        GameCanvas.shakeTimer = timer;
        GameCanvas.shakeMode = (byte) mode;
    }

    public static void setFlash(int count, int type, boolean image) {
        GameCanvas.flashCount = count;
        GameCanvas.flashType = type;
        GameCanvas.flashImage = image;
    }
}
