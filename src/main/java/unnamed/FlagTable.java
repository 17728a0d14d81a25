package unnamed;

/**
 * Table of 25 boolean flags:
 * - 20 "corner" flags
 * - 5 "edge" flags
 *
 * Stored one byte per flag.
 */
public final class FlagTable {

    /**
     * Both arrays stay null until resetFlags runs, so call it or the constructor before readFlags,
     * writeFlags or setAllFlags.
     */
    public static boolean[] cornerFlags;
    public static boolean[] edgeFlags;
    private static int limit;              // total number of flags

    /**
     * Initialize all flags
     */
    public FlagTable() {
        resetFlags();
    }

    /**
     * Load flags from byte array (25 bytes, one per flag)
     */
    public static void readFlags(byte[] data, int offset) {
        // Needs data[offset..offset+24]: 20 corner bytes, then 5 edge bytes. Any nonzero byte
        // reads as set.
        for (int i = 0; i < 20; i++) {
            cornerFlags[i] = data[offset++] != 0;
        }
        for (int i = 0; i < 5; i++) {
            edgeFlags[i] = data[offset++] != 0;
        }
    }

    /**
     * Save flags into byte array
     */
    public static void writeFlags(byte[] data, int offset) {
        // Same 25-byte layout as readFlags, each flag stored as 0 or 1, so a written block reads
        // back unchanged.
        for (int i = 0; i < 20; i++) {
            data[offset++] = (byte)(cornerFlags[i] ? 1 : 0);
        }
        for (int i = 0; i < 5; i++) {
            data[offset++] = (byte)(edgeFlags[i] ? 1 : 0);
        }
    }

    public static int getLimit() {
        return limit;
    }

    /**
     * Only the first 4 corner flags and the first edge flag start set.
     */
    public static void resetFlags() {
        cornerFlags = new boolean[20];
        edgeFlags = new boolean[5];
        int i;
        for (i = 0; i < 20; ++i) {
            cornerFlags[i] = (i < 4 ? true : false);
        }
        for (i = 0; i < 5; ++i) {
            edgeFlags[i] = (i < 1 ? true : false);
        }
        // 0x19 is 25, the 20 corner flags plus the 5 edge flags.
        limit = 0x19;
    }

    /**
     * Writes into the existing arrays, so resetFlags must have created them.
     */
    public static void setAllFlags() {
        int i = 0;
        while (i < 20) {
            cornerFlags[i] = true;
            ++i;
        }
        for (i = 0; i < 5; ++i) {
            edgeFlags[i] = true;
        }
    }
}
