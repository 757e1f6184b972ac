/*
 * Loads /setting.ini into static fields, splitting lines on CRLF and tokens on single spaces. npc
 * and map set the names held here, while voc and hero entries are collected and then copied into
 * the ItemData arrays.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SettingLoader {

    public static boolean showHealthBars = true;
    public static String mapName = "Map01";
    public static String npcName = "Npc";

    public SettingLoader() {
    }

    public static void loadSettings() {
        DataInputStream dis = null;
        try {
            // An IOException while reading leaves every field as it was, since parsing starts only
            // after the whole file is read.
            dis = Utils.openResource("/setting.ini");
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            // Copies the stream byte by byte into memory, then decodes it as one string in the
            // platform default encoding.
            for (int b = dis.read(); b != -1; b = dis.read()) bas.write(b);
            byte buffer[] = bas.toByteArray();
            String lines[] = Utils.split(new String(buffer), "\r\n");
            Vector vocNames = new Vector();
            Vector vocPaidFlags = new Vector();
            Vector heroKeys = new Vector();
            for (int i = 0; i < lines.length; i++) {
                String tokens[] = Utils.split(lines[i], " ");
                // Lines with fewer than two tokens and unknown keys are skipped; a repeated npc or
                // map line overrides the earlier one.
                if (tokens.length >= 2) {
                    if (tokens[0].equals("npc")) {
                        npcName = tokens[1];
                    } else if (tokens[0].equals("map")) {
                        mapName = tokens[1];
                    } else if (tokens[0].equals("voc")) {
                        vocNames.addElement(tokens[1]);
                        // A voc line carries a name and a paid flag, so it needs three tokens.
                        vocPaidFlags.addElement(tokens[2]);
                    } else if (tokens[0].equals("hero")) {
                        heroKeys.addElement(tokens[1]);
                    }
                }
            }

            ItemData.itemTypeNames = new String[vocNames.size()];
            ItemData.paidFlags = new boolean[vocNames.size()];
            for (int j = 0; j < vocNames.size(); j++) {
                ItemData.itemTypeNames[j] = vocNames.elementAt(j).toString();
                // Only the exact text true marks an entry as paid; any other value, including
                // TRUE, gives false.
                ItemData.paidFlags[j] = vocPaidFlags.elementAt(j).toString().equals("true");
            }

            ItemData.playerKeys = new String[heroKeys.size()];
            for (int k = 0; k < heroKeys.size(); k++) {
                ItemData.playerKeys[k] = heroKeys.elementAt(k).toString();
            }

        } catch (IOException e) {
        } finally {
            if (dis != null) try { dis.close(); } catch (IOException e) {}
        }
    }
}
