/*
 * Builds the SMS payment details for a purchase from a bundled resource of "key:value" lines.
 * buildPayResult checks the ids and the fee and then calls buildSmsCode, which reads the config,
 * picks one code and destination and puts the caller's ids into the message. If the chosen
 * destination is marked for direct sending, buildFreeCode adds a second code and destination.
 * Config reading, key lookup, splitting, decoding and base-62 encoding are helpers shared by both
 * builders. Every lookup reads the resource again, and nothing is cached between calls.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PayCodes {

    /**
     * The stored code must contain '|'. The ids are inserted at that point and "-fee" is appended.
     * For example, code "AB|CD" with ids 001, 002, 00, 000 and fee 10 gives "AB00100200000CD-10".
     */
    private static String[] buildFreeCode(String vendorId, String gameId, String actionId, String modelId, String fee) {
        try {
            String config = readConfig();
            String code = decodeCode(findValue(config, "DJFreeCode"));
            String dest = decodeCode(findValue(config, "DJFreeDest"));
            // A ';' after the first character means several options. The code and destination
            // lists are paired by position, and one pair is picked using the current time modulo
            // the count.
            if (code.indexOf(';') > 0) {
                String[] codes = splitString(code, ";");
                String[] dests = splitString(dest, ";");
                int idx = (int) (System.currentTimeMillis() % codes.length);
                code = codes[idx];
                dest = dests[idx];
            }
            int sep = code.indexOf('|');
            String prefix = code.substring(0, sep);
            String suffix = code.substring(sep + 1);
            code = prefix + vendorId + gameId + actionId + modelId + suffix + "-" + fee;
            return new String[]{dest, code};
        } catch (Exception e) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    /**
     * Returns five strings: destination, message text, kind ("2" for the second code set, "1" for
     * the first), description, and "true" or "false" for direct sending.
     */
    private static String[] buildSmsCode(String vendorId, String gameId, String actionId, String modelId) {
        try {
            String config = readConfig();
            String code1 = findValue(config, "DJSMSCode1");
            String code2 = findValue(config, "DJSMSCode2");
            if ((code1 == null || code1.length() == 0) && (code2 == null || code2.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            boolean useShortCode;
            String code, dest, desc, shortCodeVal;
            // The second code, when present, is chosen about 70% of the time.
            if ((code2 != null && code2.length() > 0) && System.currentTimeMillis() % 10L < 7L || code1 == null || code1.length() == 0) {
                code = decodeCode(code2);
                dest = decodeCode(findValue(config, "DJSMSDest2"));
                desc = findValue(config, "DJSMSDesc2");
                shortCodeVal = findValue(config, "DJSMSShortCode2");
                useShortCode = "1".equals(shortCodeVal);
                if (code.indexOf(';') > 0) {
                    String[] codes = splitString(code, ";");
                    String[] dests = splitString(dest, ";");
                    String[] descs = splitString(desc, ";");
                    int idx = (int) (System.currentTimeMillis() % codes.length);
                    // When a per-option short-code list is present, its entry at the same index
                    // replaces the single flag read above.
                    if (shortCodeVal != null && shortCodeVal.length() > 0) {
                        useShortCode = "1".equals(splitString(shortCodeVal, ";")[idx]);
                    }
                    code = codes[idx];
                    dest = dests[idx];
                    desc = descs[idx];
                }

                int sep = code.indexOf('|');
                // A destination that starts with 'x' or 'X' marks direct sending. That letter is
                // dropped from the returned destination, and the message is only the part before
                // '|'.
                boolean directSend = dest.toUpperCase().startsWith("X");
                String prefix = code.substring(0, sep);
                String suffix;
                if (directSend) {
                    suffix = prefix;
                } else if (useShortCode) {
                    // The short form replaces the four ids with a five-character base-62 value
                    // built from the vendor id, the game id and the text after '|'.
                    suffix = prefix + encodeId(vendorId, gameId, code.substring(sep + 1));
                } else {
                    suffix = prefix + vendorId + gameId + actionId + modelId + code.substring(sep + 1);
                }
                return new String[]{directSend ? dest.substring(1) : dest, suffix, "2", desc, directSend ? "true" : "false"};
            } else {
                code = decodeCode(code1);
                dest = decodeCode(findValue(config, "DJSMSDest1"));
                desc = findValue(config, "DJSMSDesc1");
                shortCodeVal = findValue(config, "DJSMSShortCode1");
                useShortCode = "1".equals(shortCodeVal);
                if (code.indexOf(';') > 0) {
                    String[] codes = splitString(code, ";");
                    String[] dests = splitString(dest, ";");
                    String[] descs = splitString(desc, ";");
                    int idx = (int) (System.currentTimeMillis() % codes.length);
                    if (shortCodeVal != null && shortCodeVal.length() > 0) {
                        useShortCode = "1".equals(splitString(shortCodeVal, ";")[idx]);
                    }
                    code = codes[idx];
                    dest = dests[idx];
                    desc = descs[idx];
                }

                boolean directSend = dest.toUpperCase().startsWith("X");
                int sep = code.indexOf('|');
                String prefix = code.substring(0, sep);
                String suffix;
                if (directSend) {
                    suffix = prefix;
                } else if (useShortCode) {
                    suffix = prefix + encodeId(vendorId, gameId, code.substring(sep + 1));
                } else {
                    suffix = prefix + vendorId + gameId + actionId + modelId + code.substring(sep + 1);
                }
                return new String[]{directSend ? dest.substring(1) : dest, suffix, "1", desc, directSend ? "true" : "false"};
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    /**
     * Defaults for the optional ids are applied after validation, so a null actionId or modelId
     * passes the checks and then becomes "00" or "000".
     */
    public static PayResult buildPayResult(String vendorId, String gameId, String actionId, String modelId, String fee) {
        validateArgs(vendorId, gameId, actionId, modelId, fee);
        PayResult result = new PayResult();
        if (modelId == null) {
            modelId = "000";
        }
        if (actionId == null) {
            actionId = "00";
        }
        int amount = Integer.parseInt(fee);
        String[] smsInfo = buildSmsCode(vendorId, gameId, actionId, modelId);
        int kind = Integer.parseInt(smsInfo[2]);
        result.setDest(smsInfo[0]);
        result.setCode(smsInfo[1]);
        result.setKind(kind);
        result.setDesc(smsInfo[3]);
        // The count is the fee divided by kind. For example, fee 10 with kind 2 gives 5, and with
        // kind 1 gives 10.
        result.setCount(amount / kind);

        // The alternate pair is filled only for direct-send destinations. Otherwise it stays null
        // in the result.
        if (smsInfo[4].equals("true")) {
            String[] freeInfo = buildFreeCode(vendorId, gameId, actionId, modelId, fee);
            result.setAltDest(freeInfo[0]);
            result.setAltCode(freeInfo[1]);
        }
        return result;
    }

    private static boolean isNumber(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rules: vendorId and gameId must be exactly three numeric characters, actionId and modelId
     * are checked only when not null, and the fee must be at most two characters and an even
     * number.
     */
    private static void validateArgs(String vendorId, String gameId, String actionId, String modelId, String fee) {
        if (vendorId == null || gameId == null || vendorId.length() != 3 || gameId.length() != 3 || !isNumber(vendorId) || !isNumber(gameId)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if (actionId != null && (actionId.length() != 2 || !isNumber(actionId))) {
            throw new IllegalArgumentException("无效动作ID！");
        }
        if (modelId != null && (modelId.length() != 3 || !isNumber(modelId))) {
            throw new IllegalArgumentException("无效机型ID！");
        }
        if (fee == null || fee.length() > 2 || !isNumber(fee)) {
            throw new IllegalArgumentException("无效计费金额！");
        }
        if (Integer.parseInt(fee) % 2 != 0) {
            throw new IllegalArgumentException("无效计费金额！");
        }
    }

    /**
     * The resource is read in 512-byte chunks, and each chunk is turned into a String as UTF-8 on
     * its own. Carriage returns become spaces, so trim later removes them from line ends.
     */
    private static String readConfig() throws IOException {
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        try {
            is = (new Object()).getClass().getResourceAsStream("/dcn.bin");
            byte[] buf = new byte[512];
            int len;
            while ((len = is.read(buf)) > 0) {
                sb.append(new String(buf, 0, len, "UTF-8"));
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return sb.toString().replace('\r', ' ');
    }

    // Returns the text after ':' on the first newline-terminated line that starts with the key.
    private static String findValue(String config, String key) {
        int cur = 0;
        int next = config.indexOf("\n");
        String val = null;
        while (next > 0) {
            String entry = config.substring(cur, next).trim();
            if (entry.startsWith(key)) {
                val = entry.substring(entry.indexOf(':') + 1);
                return val;
            }
            cur = next + 1;
            next = config.indexOf("\n", cur);
        }

        return val;
    }

    /**
     * Empty fields are kept, and a trailing delimiter yields a trailing empty string. For example,
     * "a;;b;" gives {"a", "", "b", ""}, and "" gives {""}.
     */
    private static String[] splitString(String str, String delimiter) {
        Vector temp = new Vector();
        int patLength = delimiter.length();
        int rn = 0;
        int rn2 = 0;


        // indexOf returns -1 when no delimiter is left. -1 is never at least rn, so the loop ends
        // there.
        while (str.indexOf(delimiter, rn) >= rn) {
            rn2 = str.indexOf(delimiter, rn);
            if (rn2 == rn) {
                temp.addElement("");
            } else {
                temp.addElement(str.substring(rn, rn2));
            }
            rn = rn2 + patLength;
        }

        if (rn < str.length()) {
            temp.addElement(str.substring(rn));
        } else {
            temp.addElement("");
        }


        String[] strReturn = new String[temp.size()];
        temp.copyInto(strReturn);

        return strReturn;
    }

    // Drops the last character and shifts digits and uppercase letters to undo the stored encoding.
    private static String decodeCode(String code) {
        code = code.substring(0, code.length() - 1);
        byte[] src = code.getBytes();
        byte[] dst = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            // Digits shift down by three with wrap-around: '0' to '2' become '7' to '9', and '3'
            // to '9' become '0' to '6'. Uppercase letters do the same, so 'A' to 'C' become 'X' to
            // 'Z' and 'D' to 'Z' become 'A' to 'W'. Every other byte passes through unchanged.
            if (src[i] >= 48 && src[i] <= 57) {
                if (src[i] <= 50) {
                    dst[i] = (byte) (src[i] + 7);
                } else {
                    dst[i] = (byte) (src[i] - 3);
                }
            } else if (src[i] >= 65 && src[i] <= 90) {
                if (src[i] <= 67) {
                    dst[i] = (byte) (src[i] + 23);
                } else {
                    dst[i] = (byte) (src[i] - 3);
                }
            } else {
                dst[i] = src[i];
            }
        }

        return new String(dst);
    }

    // Writes the joined ids in base 62 (0-9, A-Z, a-z), left-padded with '0' to five characters.
    private static String encodeId(String vendorId, String gameId, String seq) {
        String code = vendorId + gameId + seq;
        int id = Integer.parseInt(code);
        if (id > 916132831) {
            throw new IllegalArgumentException(new StringBuffer("cpId:").append(vendorId).append("gameId:").append(gameId).append("channelId:").append(seq).append(", too large! unsupports!@_@").toString());
        }
        byte[] ret = new byte[200];
        int c = 0;
        int rest;
        while (true) {
            // Digits come out least significant first. For example, id 62 writes '0', becomes 1,
            // then writes '1'. The digits are reversed to "10" and padded to "00010".
            rest = id % 62;
            if (rest >= 10 && rest < 36) {
                ret[c++] = (byte) (rest - 10 + 65);
            } else if (rest >= 36 && rest < 62) {
                ret[c++] = (byte) (rest - 36 + 97);
            } else {
                ret[c++] = (byte) (rest - 0 + 48);
            }

            if (id < 62) {
                code = new String(trimPositiveBytes(ret));
                int left = 5 - code.length();
                if (left == 0) {
                    return code;
                }
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < left; i++) {
                    sb.append('0');
                }
                sb.append(code);
                return sb.toString();
            } else {
                id = (id - rest) / 62;
            }
        }
    }

    // Reverses the array and keeps as many trailing entries as there are positive bytes.
    private static byte[] trimPositiveBytes(byte[] bytes) {
        byte[] tmp = new byte[bytes.length];
        int num = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] > 0) {
                num++;
            }
            tmp[bytes.length - i - 1] = bytes[i];
        }

        bytes = new byte[num];
        for (int i = 0; i < num; i++) {
            bytes[i] = tmp[tmp.length - num + i];
        }

        return bytes;
    }
}
