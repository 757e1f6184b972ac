/*
 * Shared static helpers: random numbers drawn from one Random instance, string splitting, image
 * and resource loading, overlap and distance tests, and an integer square root.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Utils {
	public static Random random;
	static {
			random = new Random();
	}

	public static int nextNonNegative() {
			return Math.abs(random.nextInt());
	}

	public static int nextBelow(int n) {
			// n must be positive; 0 throws ArithmeticException from the remainder.
			return nextNonNegative() % n;
	}

	public static int nextInRange(int min, int max) {
			// Both bounds are inclusive: min 3, max 5 takes the remainder by 3 and adds 3, giving
			// 3, 4 or 5.
			return nextNonNegative() % (max - min + 1) + min;
	}

	/**
	 * Empty fields are kept: "a,,b" split on "," gives "a", "" and "b"; text without the delimiter
	 * gives a one-element array holding the whole text.
	 */
	public static String[] split(String text, String delimiter) {
			Vector parts = new Vector();
			int start = 0;
			for (int index = text.indexOf(delimiter); index < text.length() && index != -1; index = text.indexOf(delimiter, index + delimiter.length())) {
					parts.addElement(text.substring(start, index));
					start = index + delimiter.length();
			}
			parts.addElement(text.substring(start));
			String[] result = new String[parts.size()];
			for (int i = 0; i < parts.size(); i++) {
					result[i] = (String)parts.elementAt(i);
			}
			return result;
	}

	/**
	 * Only paths ending in .png go through Image.createImage, which returns null on failure; every
	 * other path is handed to PngImage.
	 */
	public static Image loadImage(String path) {
			if (path.endsWith(".png")) {
					try {
							return Image.createImage(path);
					}
					catch (IOException e) {
							e.printStackTrace();
							return null;
					}
			}
			return PngImage.loadImage(path);
	}

	/**
	 * The .png suffix is stripped before the base path and variant number are passed to PngImage.
	 */
	public static Image loadImageVariant(String path, int variant) {
			if (path.endsWith(".png")) {
					path = path.substring(0, path.indexOf(".png"));
			}
			return PngImage.loadImageFrame(path, variant);
	}

	public static DataInputStream openResource(String name) {
			return new DataInputStream(Utils.class.getResourceAsStream(name));
	}

	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
			// Compares the distance between the two rectangle centres with half their summed
			// sizes. Touching edges count as overlap: x 0 and 10, both 10 wide, have centres 10
			// apart against a limit of 10.
			int dx = Math.abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
			int dy = Math.abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));
			if (dx <= ((w1 + w2) >> 1) && dy <= ((h1 + h2) >> 1)) {
					return true;
			}
			return false;
	}

	public static boolean isRandomHit(int n) {
			// True with a chance of about one in n.
			if (nextNonNegative() % n == 0) {
					return true;
			}
			return false;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
			return (int)sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	// Integer square root, computed bit by bit.
	public static final long sqrt(long value) {
			long result = 0L;
			// The scan starts at bit 2^62 and moves down one even power at a time, giving the
			// floor of the root, for example 10 gives 3; a negative value never passes the test
			// and gives 0.
			for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2) {
					if (value >= result + bit) {
							value -= result + bit;
							result = (result >> 1) + bit;
					}
					else {
							result >>= 1;
					}
			}
			return result;
	}
}
