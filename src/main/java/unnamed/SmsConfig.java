/*
 * Static settings for text-message payment: a destination code, a cost table and a support number.
 */
package unnamed;

public class SmsConfig {
    public static String shortCode = "00000000000";
    public static int[] costs = new int[] {2, 2, 2, 4, 2, 2, 2};
    public static String supportPhone = "010-55550123";
}
