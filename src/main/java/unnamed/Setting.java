package unnamed;

/**
 * Table of 25 boolean flags:
 * - 20 opponent flags
 * - 5 challenge flags
 *
 * Stored one byte per flag.
 */
public final class Setting {

    /**
     * Both arrays stay null until reset runs, so call it or the constructor before readFrom,
     * writeTo or init.
     */
    public static boolean[] opponents;
    public static boolean[] challenges;
    private static int limit;              // total number of flags

    /**
     * Initialize all flags
     */
    public Setting() {
        reset();
    }

    /**
     * Load flags from byte array (25 bytes, one per flag)
     */
    public static void readFrom(byte[] data, int offset) {
        // Needs data[offset..offset+24]: 20 opponent bytes, then 5 challenge bytes. Any nonzero byte
        // reads as set.
        for (int i = 0; i < 20; i++) {
            opponents[i] = data[offset++] != 0;
        }
        for (int i = 0; i < 5; i++) {
            challenges[i] = data[offset++] != 0;
        }
    }

    /**
     * Save flags into byte array
     */
    public static void writeTo(byte[] data, int offset) {
        // Same 25-byte layout as readFrom, each flag stored as 0 or 1, so a written block reads
        // back unchanged.
        for (int i = 0; i < 20; i++) {
            data[offset++] = (byte)(opponents[i] ? 1 : 0);
        }
        for (int i = 0; i < 5; i++) {
            data[offset++] = (byte)(challenges[i] ? 1 : 0);
        }
    }

    public static int sizeBytes() {
        return limit;
    }

    /**
     * Only the first 4 opponents and the first challenge start unlocked.
     */
    public static void reset() {
        opponents = new boolean[20];
        challenges = new boolean[5];
        int i;
        for (i = 0; i < 20; ++i) {
            opponents[i] = (i < 4 ? true : false);
        }
        for (i = 0; i < 5; ++i) {
            challenges[i] = (i < 1 ? true : false);
        }
        // 0x19 is 25, the 20 opponent flags plus the 5 challenge flags.
        limit = 0x19;
    }

    /**
     * Writes into the existing arrays, so reset must have created them.
     */
    public static void init() {
        int i = 0;
        while (i < 20) {
            opponents[i] = true;
            ++i;
        }
        for (i = 0; i < 5; ++i) {
            challenges[i] = true;
        }
    }
}
