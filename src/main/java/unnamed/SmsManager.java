/*
 * Singleton that keeps text-message payment state in static fields. sendSms builds a payment
 * result from fixed codes plus the requested type. It then sets the status, message count, mode,
 * destination, note and operator index from that result. setSegmentCount also restarts the segment
 * index, so each new request starts from the first segment.
 */
package unnamed;

import java.util.Random;

public class SmsManager {
    public static SmsManager instance = null;
    public static Random random = new Random();
    public static String phoneNumber = null;
    public static int sendCount = 0;
    public static int mode = 0;
    public static int segmentIndex = 0;
    public static int segmentCount = 0;
    public static int status = 0;
    public static String messageText = "";
    public static String note = null;
    public static String destination = null;
    public static String statusCode = null;
    public static String extraInfo = null;
    public static String errorMessage = null;
    public static String[] segments = null;
    public static String[] replies = null;
    public static String[] contentParts = null;
    public static String[] recipients = null;
    public static String[] ids = null;
    public static boolean enabled = true;
    public static int operatorIndex;

    private SmsManager() {
        instance = this;
    }

    public static SmsManager getInstance() {
        // Creates the object only while instance is null. The constructor stores itself in
        // instance, so later calls reuse the same object.
        return instance == null ? new SmsManager() : instance;
    }

    public void setMode(int mod) {
        mode = mod;
    }

    public void setStatus(int s) {
        status = s;
    }

    public void setSegmentCount(int c) {
        // A count of zero or less throws. A valid count restarts segmentIndex at 0.
        if (c <= 0) {
            throw new NumberFormatException("发送的短信数量必须大于或等于 1");
        }
        segmentCount = c;
        segmentIndex = 0;
    }

    public void setOperatorIndex(int i) {
        operatorIndex = i;
    }

    public int detectOperator(String s) {
        String s_Array[] = {
                "  ",
                "北京掌上通网络技术有限公司",
                "北京北纬通信科技股份有限公司",
                "长沙掌讯公司"
        };
        // Entry 0 is skipped. The first listed name found in s gives its index, and no match
        // returns 2.
        for (int i = 1; i < s_Array.length; i++) {
            if (s.indexOf(s_Array[i]) != -1) {
                return i;
            }
        }
        return 2;
    }

    public boolean sendSms(int payTypeIndex, int type, int money) {
        PayResult payResult = PayCodes.buildPayResult("574",
                "002",
                "06",
                "101", "" + type);
        statusCode = payResult.getDesc();
        errorMessage = payResult.getAltDest();
        int n = payResult.getKind();
        // Without an alternate destination the message count is type / kind. With one, status
        // becomes 1 and one extra message is added. Example: type 6 and kind 2 give 3, or 4 with
        // an alternate. A quotient of 0 without an alternate makes setSegmentCount throw.
        if (errorMessage == null) {
            setStatus(0);
            setSegmentCount(type / n);
        } else {
            extraInfo = payResult.getAltCode();
            setStatus(1);
            setSegmentCount(type / n + 1);
        }
        destination = payResult.getDest().trim();
        note = payResult.getCode().trim();
        // mode is the result's kind minus 1.
        setMode(n - 1);
        // The operator index depends on which provider name appears in the result's description.
        setOperatorIndex(detectOperator(statusCode));
        return true;
    }
}
