/*
 * Computes a CRC-32 checksum over a byte range. The 256-entry lookup table is built lazily on the
 * first call and then shared by all later calls.
 */
package unnamed;

final class Crc32 {
    private static int[] crcTable;

    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) {
                if ((c & 0x1) == 0x1) {
                    // 0xEDB88320 is the standard reflected CRC-32 polynomial.
                    c = 0xEDB88320 ^ c >>> 1;
                }
                else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    private static int crcUpdate(final byte[] buf, final int offset, final int len) {
        // Starting from all ones and inverting at the end in crc32 means an empty range gives 0.
        int c = -1;
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int k = offset; k < offset + len; ++k) {
            // Masking with 0xFF drops the sign extension of negative bytes before the table
            // lookup.
            c = (crcTable[(c ^ buf[k]) & 0xFF] ^ c >>> 8);
        }
        return c;
    }

    static int crc32(final byte[] buf, final int offset, final int len) {
        return ~crcUpdate(buf, offset, len);
    }
}
