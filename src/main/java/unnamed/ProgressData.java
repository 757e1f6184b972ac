package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ProgressData implements StatLabels
{
    /**
     * One int per stat name, in statNames order.
     */
    public int[] values = new int[statNames.length];

    public int score;

    public String name;

    public String label;

    public static void skipData(DataInputStream is) throws IOException
    {
        // Skips 4 bytes for each stat name and 4 for the score, as readData reads.
        is.skip(statNames.length * 4 + 4);
    }

    public void readData(DataInputStream is) throws IOException
    {
        for(int i = 0; i < values.length; i++)
            values[i] = is.readInt();

        score = is.readInt();
    }
}
