/*
 * Holds the saved game settings: level, difficulty, five flags, pause state and sound switch. It
 * serialises them to data streams in one fixed field order. A new instance starts at level 1,
 * difficulty 1, all flags false, not paused, sound on.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveState extends Savable {
	private int level;
	private int difficulty;
	private boolean[] flags;
	private boolean paused;
	private boolean soundEnabled;

	public SaveState() {
			level = 1;
			difficulty = 1;
			flags = new boolean[5];
			paused = false;
			soundEnabled = true;
	}

	/**
	 * Fields must be read in the exact order write emits them: two ints, five flag booleans, then
	 * paused and sound. A shorter stream throws IOException partway, leaving the fields read so
	 * far already set.
	 */
	public void read(DataInputStream stream) throws IOException {
		setLevel(stream.readInt());
		setDifficulty(stream.readInt());
		boolean[] flags = new boolean[5];
		for (int i = 0; i < flags.length; ++i) {
				flags[i] = stream.readBoolean();
		}
		setFlags(flags);
		setPaused(stream.readBoolean());
		setSoundEnabled(stream.readBoolean());
	}

	public void write(DataOutputStream stream) throws IOException {
		stream.writeInt(this.getLevel());
		stream.writeInt(this.getDifficulty());
		// The number of flag booleans written follows the current array, while read always expects
		// five.
		for (int i = 0; i < this.flags.length; ++i) {
				stream.writeBoolean(this.flags[i]);
		}
		stream.writeBoolean(this.paused);
		stream.writeBoolean(this.soundEnabled);
	}

	public int getLevel() {
			return this.level;
	}

	public void setLevel(final int level) {
			this.level = level;
	}

	public int getDifficulty() {
			return this.difficulty;
	}

	public void setDifficulty(final int difficulty) {
			this.difficulty = difficulty;
	}

	/**
	 * The live array is returned, not a copy, so changes by the caller alter this state directly.
	 */
	public boolean[] getFlags() {
			return this.flags;
	}

	public void setFlags(final boolean[] flags) {
			this.flags = flags;
	}

	public boolean isPaused() {
			return this.paused;
	}

	public void setPaused(final boolean paused) {
			this.paused = paused;
	}

	public boolean isSoundEnabled() {
			return this.soundEnabled;
	}

	public void setSoundEnabled(final boolean soundEnabled) {
			this.soundEnabled = soundEnabled;
	}
}
