/*
 * Holds one map entry as eight package-visible values with setters and getters. The array
 * constructor fills them in a fixed order, and the empty constructor leaves every field zero or
 * false.
 */
package unnamed;

public class MapDef {
    /**
     * The fields have package access, so code in the same package can read or write them without
     * going through the accessors.
     */
    int code;
    boolean active;
    int level;
    int rate;
    int limit;
    int offset;
    int margin;
    int spacing;

    /**
     * Leaves code 0 and active false, so the entry stays inactive until setActive(true) is called.
     */
    public MapDef() {

    }

    /**
     * Needs at least eight entries. The first two are combined as decimal digits: {3, 5, ...}
     * gives code 35. Only this constructor marks the entry active.
     */
    public MapDef(int[] config) {
        // The digits are not range-checked, so a second entry above 9 carries over: {3, 12, ...}
        // gives 42. The entries from config[2] to config[7] go to level, rate, limit, offset,
        // margin and spacing, in that order.
        setCode(config[0] * 10 + config[1]);
        setLevel(config[2]);
        setRate(config[3]);
        setLimit(config[4]);
        setOffset(config[5]);
        setMargin(config[6]);
        setSpacing(config[7]);
        setActive(true);
    }


    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
