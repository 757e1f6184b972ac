/*
 * Declares a pair of methods for writing an object's state to a data stream and reading it back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Savable
{
    public abstract void write(DataOutputStream os) throws IOException;

    public abstract void read(DataInputStream is) throws IOException;
}
