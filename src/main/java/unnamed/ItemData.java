package unnamed;

public class ItemData {
    // 道具类型文字描述
    public static String[] itemTypeNames = { "普通道具", "升级道具", "收费道具" };

    /**
     * Has the same length as itemTypeNames.
     */
    public static boolean[] paidFlags = { false, false, false };

    public static String[] playerKeys = { "player0", "player1" };

    /**
     * One flag per hero, in playerKeys order. Player.loadProgress copies it into flagged.
     */
    public static boolean[] isJ9Platform = { false, false };
}
