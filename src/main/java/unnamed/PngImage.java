/*
 * Rebuilds an image by assembling a complete PNG byte stream in memory from two resources and
 * handing it to the MIDP Image factory. Each call uses a fresh instance, so the fields hold only
 * one image. readSprite fills them from the palette file and the data file. writePng then emits
 * the signature, header, palette, the fixed TRNS_CHUNK bytes, image data and end chunk, in that
 * order. When even the palette file's first byte cannot be read, the data file is loaded as an
 * ordinary image instead.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 *  Rebuilds a paletted PNG from a palette file (.p) and an image data file (.i).
 *
 */
public class PngImage {
	public static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26,
			10 };
	public static final byte[] IHDR_CHUNK = { 0, 0, 0, 13, 73, 72, 68, 82 };
	public byte[] width;
	public byte[] height;
	public byte bitDepth;
	public int format;
	public int colorCount;
	public static final byte[] IHDR_TAIL = { 3, 0, 0, 0 };
	public int headerCrc;
	public int paletteSize;
	public byte[] PLTE_TYPE = { 80, 76, 84, 69 };
	public byte[] palette;
	public int paletteCrc;
	public byte[] TRNS_CHUNK = { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
			102 };
	public int dataLength;
	public byte[] IDAT_TYPE = { 73, 68, 65, 84 };
	public byte[] imageData;
	public int dataCrc;
	public static final byte[] IEND_CHUNK = { 0, 0, 0, 0, 73, 69, 78, 68, -82,
			66, 96, -126 };

	/**
	 * Returns null rather than throwing when a resource fails to read; frame 0 picks the first
	 * palette.
	 */
	protected static Image loadImage(String fileName) {
		try {
			return new PngImage().buildImage(fileName + ".p", 0, fileName
					+ ".i");
		} catch (IOException e) {
			return null;
		}
	}

	protected static Image loadImageFrame(String fileName, int frame) {
		try {
			return new PngImage().buildImage(fileName + ".p", frame, fileName
					+ ".i");
		} catch (IOException e) {
			return null;
		}
	}

	private Image buildImage(String spriteName, int frame, String imageName)
			throws IOException {
		loadSheet(spriteName, frame, imageName);
		if (format == -1) {
			return Image.createImage(imageName);
		}
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bas);
		writePng(stream);
		stream.flush();
		byte[] bytes = bas.toByteArray();
		return Image.createImage(bytes, 0, bytes.length);
	}

	private void loadSheet(String spriteName, int frame, String imageName)
			throws IOException {
		readSprite(spriteName, frame, imageName);
	}

	private void readSprite(String spriteName, int frame, String imageName)
			throws IOException {
		DataInputStream stream = Utils.openResource(spriteName);
		try {
			format = stream.readByte();
		} catch (Exception e) {
			format = -1;
			try { stream.close(); } catch (Exception x) {}
			return;
		}
		try {
			colorCount = stream.readUnsignedByte();
			bitDepth = stream.readByte();
			paletteSize = colorCount * 3;
			// Palettes lie back to back after the 3 header bytes: with colorCount 16 each is 48
			// bytes, and frame 2 skips 96 bytes to reach the third.
			stream.skip(paletteSize * frame);
			palette = new byte[paletteSize];
			stream.readFully(palette);
		} finally {
			stream.close();
		}
		DataInputStream iStream = Utils.openResource(imageName);
		try {
			// The data file starts with two raw 4-byte values that are copied unchanged into the
			// header; everything after them, up to end of stream, is the data chunk payload.
			width = new byte[4];
			iStream.readFully(width);
			height = new byte[4];
			iStream.readFully(height);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			for (int b = iStream.read(); b != -1; b = iStream.read()) bas.write(b);
			imageData = bas.toByteArray();
			dataLength = imageData.length;
		} finally {
			iStream.close();
		}
	}

	private void writePng(DataOutputStream stream) throws IOException {
		stream.write(PNG_SIGNATURE);

		stream.write(IHDR_CHUNK);
		stream.write(width);
		stream.write(height);
		stream.writeByte(bitDepth);
		stream.write(IHDR_TAIL);

		// The header CRC covers the type bytes (IHDR_CHUNK from offset 4, past its length prefix)
		// and the 13 data bytes, so 4 + 4 + 4 + 1 + 4 = 17.
		byte[] chunk = new byte[17];
		System.arraycopy(IHDR_CHUNK, 4, chunk, 0, 4);
		System.arraycopy(width, 0, chunk, 4, 4);
		System.arraycopy(height, 0, chunk, 8, 4);
		chunk[12] = bitDepth;
		System.arraycopy(IHDR_TAIL, 0, chunk, 13, 4);

		headerCrc = Crc32.crc32(chunk, 0, chunk.length);
		stream.writeInt(headerCrc);

		// The palette chunk's declared length is paletteSize, which matches the palette array that
		// readSprite allocated at that size.
		stream.writeInt(paletteSize);
		stream.write(PLTE_TYPE);

		stream.write(palette);

		chunk = new byte[4 + this.palette.length];

		System.arraycopy(PLTE_TYPE, 0, chunk, 0, 4);

		System.arraycopy(this.palette, 0, chunk, 4, this.palette.length);

		paletteCrc = Crc32.crc32(chunk, 0, chunk.length);
		stream.writeInt(paletteCrc);

		// TRNS_CHUNK goes out verbatim; no CRC is computed for it here.
		stream.write(TRNS_CHUNK);
		stream.writeInt(dataLength);
		stream.write(IDAT_TYPE);

		stream.write(imageData);

		chunk = new byte[4 + imageData.length];

		System.arraycopy(IDAT_TYPE, 0, chunk, 0, 4);

		System.arraycopy(imageData, 0, chunk, 4, this.imageData.length);

		dataCrc = Crc32.crc32(chunk, 0, chunk.length);

		stream.writeInt(dataCrc);
		stream.write(IEND_CHUNK);
	}
}
