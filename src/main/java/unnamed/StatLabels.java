/*
 * Sixteen stat display labels in one shared constant array, level first.
 */
package unnamed;

public interface StatLabels {
    public static final String[] statNames = {"等级", "HP上限", "MP上限", "低攻", "高攻", "体力", "力量", "敏捷", "耐力",
    		"暴击概率‰", "暴击增量", "防御力", "魔抗", "闪避‰", "格挡反击‰", "攻速"};

}
