/*
 * Holds one purchase request as filled in by PayCodes.buildPayResult: the main destination and
 * message, which code set was used (kind), its description and the message count, plus an
 * alternate destination and code that are set only for direct-send destinations. The setters are
 * package-private, so values are assigned from within the package and callers outside only read
 * them.
 */
package unnamed;

public class PayResult {

    private String altDest;
    private String altCode;
    private String dest;
    private String code;
    private String desc;
    /**
     * count is assigned by buildPayResult, but this class offers no getter for it.
     */
    private int count;
    private int kind;

    public String getCode() {
        return code;
    }

    public String getDest() {
        return dest;
    }

    public int getKind() {
        return kind;
    }

    public String getAltCode() {
        return altCode;
    }

    public String getAltDest() {
        return altDest;
    }

    public String getDesc() {
        return desc;
    }

    void setAltDest(String altDest) {
        this.altDest = altDest;
    }

    void setAltCode(String altCode) {
        this.altCode = altCode;
    }

    void setKind(int kind) {
        this.kind = kind;
    }

    void setDest(String dest) {
        this.dest = dest;
    }

    void setCode(String code) {
        this.code = code;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }
}
