package unnamed;

public class CameraCenter {

    public CameraCenter() {
    }

    // Offsets the given point by the centred map origin and the tile map's scroll offset.
    public static void centerCamera(int i, int j) {
        // `>> 1` binds looser than `+`, so the screen size and the map size are summed before
        // halving. For example, (240 + 480) >> 1 = 360.
        GameConfig.menuIndex = i - (GameConfig.screenWidth + GameWorld.instance.tileMap.getMapWidth() >> 1) - GameWorld.instance.tileMap.offsetX;
        GameConfig.menuCount = j - (GameConfig.screenHeight + GameWorld.instance.tileMap.getMapHeight() >> 1) - GameWorld.instance.tileMap.offsetY;
    }
}
