package unnamed;

/**
 * The career draw: level 0 holds 8 matches of 16 players, each later level half as many, up to
 * the final. levelIds gives the frames in a match of each level. Every value takes one byte,
 * and -1 marks a match not yet drawn or played.
 */
public final class Inventory {
    public static final int[] levelIds = new int[] { 3, 5, 7, 9 };
    public static final int[] rowCounts = new int[] { 8, 4, 2, 1 };
    private MatchRecord[][] records;

    public Inventory() {
        records = new MatchRecord[4][];
        for (int level = 0; level < 4; ++level) {
            records[level] = new MatchRecord[rowCounts[level]];
            for (int i = 0; i < rowCounts[level]; ++i) {
                records[level][i] = new MatchRecord();
            }
        }
        reset();
    }

    /**
     * Gives null past the end of the level.
     */
    public final MatchRecord entryAt(int level, int i) {
        if (i < 0 || i >= rowCounts[level]) {
            return null;
        }
        return records[level][i];
    }

    /**
     * Level 0 pairs players 0-1, 2-3 and so on; the later levels wait for their winners.
     */
    public final void reset() {
        for (int level = 0; level < 4; ++level) {
            for (int i = 0; i < rowCounts[level]; ++i) {
                MatchRecord record = records[level][i];
                record.framesWon[0] = record.framesWon[1] = -1;
                record.playerIds[0] = level == 0 ? 2 * i : -1;
                record.playerIds[1] = level == 0 ? 2 * i + 1 : -1;
            }
        }
    }

    public final int sizeBytes() {
        return (8 + 4 + 2 + 1) * 4;
    }

    public final void writeTo(byte[] buf, int off) {
        for (int level = 0; level < 4; ++level) {
            for (int i = 0; i < rowCounts[level]; ++i) {
                MatchRecord record = records[level][i];
                buf[off++] = (byte)record.playerIds[0];
                buf[off++] = (byte)record.framesWon[0];
                buf[off++] = (byte)record.playerIds[1];
                buf[off++] = (byte)record.framesWon[1];
            }
        }
    }

    public final void readFrom(byte[] buf, int off) {
        for (int level = 0; level < 4; ++level) {
            for (int i = 0; i < rowCounts[level]; ++i) {
                MatchRecord record = records[level][i];
                record.playerIds[0] = buf[off++];
                record.framesWon[0] = buf[off++];
                record.playerIds[1] = buf[off++];
                record.framesWon[1] = buf[off++];
            }
        }
    }
}
