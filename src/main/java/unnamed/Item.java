/*
 * Shop item built from a type index from 0 to 6. The constructor copies the matching entry from
 * the parallel name, description and price tables, plus an id from its own table, and starts
 * enabled. The rest is plain accessors.
 */
package unnamed;

public class Item {
    int id;
    String name;
    String description;
    int value;
    boolean enabled;
    public static String[] names = new String[] {"强化宝石", "仙桃", "灵芝", "青虹剑",
            "龙鳞铠", "时间机器", "太平要术"};
    public static String[] descriptions = new String[] {
            "强化武器和防具需要的宝石",
            "下一场战斗中自动回复生命",
            "下一场战斗中自动回复无双",
            "下一场战斗中提高攻击力",
            "下一场战斗中提高防御力",
            "下一场战斗中时间无限",
            "下一场战斗中无双无限"
    };
    /**
     * These prices line up by index with names and descriptions. All three tables and the
     * constructor's id table need seven entries in the same order.
     */
    public static int[] prices = new int[] {999, 100, 100, 300, 300, 500, 999};

    public Item(int type) {
        // Type 3, for example, gets id 9 and price 300. Monster.engage checks for id 9. A type
        // outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        int[] id = {6, 7, 8, 9, 10, 11, 13};
        setId(id[type]);
        setName(names[type]);
        setDescription(descriptions[type]);
        setValue(prices[type]);
        setEnabled(true);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
