/*
 * Fills a sprite table from a stream: after one skipped byte and a short count, each entry is a
 * short index into the bank's frames followed by a short value.
 */
package unnamed;

import java.io.DataInputStream;

public class SpriteData {
    protected int type;
    protected ComposedSprite[] templates;
    public short[] values;

    public SpriteData() {
    }

    protected void load(int type, DataInputStream in, ResourceBank bank) {
        try {
            this.type = type;
            in.readByte();
            short count = in.readShort();
            this.templates = new ComposedSprite[count];
            this.values = new short[count];

            for (int i = 0; i < count; ++i) {
                this.templates[i] = bank.frames[in.readShort()];
                this.values[i] = in.readShort();
            }
        } catch (Exception e) {
        }

    }
}
