package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveFlags extends Savable {
    private boolean[] flags = new boolean[5];

    /**
     * Five booleans in fixed order. read must match this order. An IOException ends the write
     * loop silently, leaving the remaining flags unwritten; read passes it on to the caller.
     */
    public void write(DataOutputStream o) {
        try {
            for (int i = 0; i < flags.length; i++)
                o.writeBoolean(flags[i]);
        } catch (IOException ex) {
        }
    }

    public void read(DataInputStream in) throws IOException {
        for (int j = 0; j < flags.length; j++)
            flags[j] = in.readBoolean();
    }

    public boolean[] getFlags() {
        return flags;
    }

    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }
}
