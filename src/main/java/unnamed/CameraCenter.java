package unnamed;

public class CameraCenter {

    public CameraCenter() {
    }

    // Offsets the given point by the centred map origin and the tile map's scroll offset.
    public static void centerCamera(int x, int y) {
        // `>> 1` binds looser than `+`, so the screen size and the map size are summed before
        // halving. For example, (240 + 480) >> 1 = 360.
        GameConfig.panX = x - (GameConfig.screenWidth + GameEngine.instance.tileMap.getMapWidth() >> 1) - GameEngine.instance.tileMap.cameraLeft;
        GameConfig.panY = y - (GameConfig.screenHeight + GameEngine.instance.tileMap.getMapHeight() >> 1) - GameEngine.instance.tileMap.cameraTop;
    }
}
