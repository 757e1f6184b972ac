/*
 * Base for scenes that tracks key input in static fields, so every scene sees the same key state.
 * Presses set a bit per key, record the code in a held list without duplicates, and make it
 * GameConfig.currentKey. Releases clear the bit and fall back to the latest key still held. render
 * simply delegates drawing to the subclass's renderContent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScene implements GameScene {
    /**
     * One bit per key, as given by keyCodeToMask.
     */
    public static int pressedKeys = 0;

    public static boolean anyKeyPressed = false;

    /**
     * Codes of keys currently held, with the most recent press last.
     */
    private static Vector heldKeys = new Vector();

    public void render(Graphics g) {
        renderContent(g);
    }

    public abstract void renderContent(Graphics g);

    /**
     * Digits 48 to 57 map to bits 0 to 9, '*' to bit 10 and '#' to bit 11. Device codes -1 to -5,
     * -7 and -6 take bits 12 to 18. Every other code shares 0x80000, so releasing any unlisted key
     * clears that bit for all of them.
     */
    protected int keyCodeToMask(int code) {
        switch (code) {
            // '0' - '9'
            case 48:
                return 0x00001;
            case 49:
                return 0x00002;
            case 50:
                return 0x00004;
            case 51:
                return 0x00008;
            case 52:
                return 0x00010;
            case 53:
                return 0x00020;
            case 54:
                return 0x00040;
            case 55:
                return 0x00080;
            case 56:
                return 0x00100;
            case 57:
                return 0x00200;
            // '*'
            case 42:
                return 0x00400;
            // '#'
            case 35:
                return 0x00800;
            // 负值为设备定义的键码
            case -1:
                return 0x01000;
            case -2:
                return 0x02000;
            case -3:
                return 0x04000;
            case -4:
                return 0x08000;
            case -5:
                return 0x10000;
            case -7:
                return 0x20000;
            case -6:
                return 0x40000;
            default:
                return 0x80000;
        }
    }

    /**
     * When GameConfig.captureKeys is set, the code only goes to GameConfig.capturedKey; heldKeys and
     * pressedKeys stay unchanged. The contains check keeps each code in heldKeys only once.
     */
    public void onKeyPressed(int keyCode) {
        anyKeyPressed = true;
        if (GameConfig.captureKeys) {
            GameConfig.capturedKey = keyCode;
        } else {
            Integer key = new Integer(keyCode);

            if (!heldKeys.contains(key))
                heldKeys.addElement(key);
            GameConfig.currentKey = keyCode;
            pressedKeys |= keyCodeToMask(keyCode);
        }
    }

    public void onKeyReleased(int keyCode) {
        // The bit is cleared even when the press was captured and never set it.
        pressedKeys &= ~keyCodeToMask(keyCode);

        heldKeys.removeElement(new Integer(keyCode));

        refreshCurrentKey();
    }

    /**
     * Makes currentKey the latest press still held. For example, press 50, press 52, then release
     * 52, and currentKey becomes 50.
     */
    public void refreshCurrentKey() {
        if (!heldKeys.isEmpty())
            GameConfig.currentKey = ((Integer) heldKeys.lastElement()).intValue();
        else
            resetKeys();
    }

    /**
     * Leaves pressedKeys untouched; only the held list, anyKeyPressed and currentKey are reset.
     */
    public static void resetKeys() {
        anyKeyPressed = false;
        heldKeys.removeAllElements();
        GameConfig.currentKey = 0;
    }
}
