package unnamed;

public interface Combatant {
    /**
     * Rows are by monster type, phase - 2: 0 and 1 foot soldiers, 2 and 3 archers (phases 4 and 5
     * shoot), 4 and 5 lieutenants, 6 the general and 7 the strategist of the boss talk, 8 the
     * treasure chest. Columns: attack, defence, health percent, drop rounds, unused, attack range
     * in pixels.
     */
    public static final int[][] unitStats = {
            {10, 10, 100, 1, 0, 24}, {20, 20, 150, 1, 0, 24},
            {10, 5, 80, 1, 0, 96}, {20, 10, 120, 1, 0, 96},
            {30, 30, 400, 3, 0, 32}, {30, 30, 400, 3, 0, 32},
            {40, 40, 800, 5, 0, 32}, {40, 40, 600, 5, 0, 96},
            {0, 0, 100, 0, 0, 0}};

    /**
     * Damage base of attack modes 1, 2, ... by type. Mode 0 counts as mode 1.
     */
    public static final int[][] skillTable = {
            {20}, {30}, {20}, {30},
            {40, 50, 60}, {40, 50, 60},
            {60, 70, 80, 150}, {50, 50, 60, 60, 150},
            {0}};

    /**
     * Attack modes picked for state 30 by type. Mode 0 only plays the standing action.
     */
    public static final byte[][] attackVariants = {
            {0, 1}, {0, 1}, {0, 1}, {0, 1},
            {0, 1, 2, 3}, {0, 1, 2, 3},
            {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5},
            {0}};

    /**
     * Shown as name + level + "级", by phase - 2.
     */
    public static final String[] levelNames = {"步兵", "精兵", "弓兵", "弩兵", "副将", "副将", "大将", "军师", "宝箱"};
}
