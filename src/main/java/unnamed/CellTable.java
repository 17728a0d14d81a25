/*
 * Holds a static table of menu rows and the bit helpers that read it, plus extractors for fields
 * packed into the menu options int. Each row starts with a kind and the count that CellCursor uses
 * as the number of cells, followed by one packed int per cell built by pack. hasFlag and getFlag
 * read cell c at element c + 2, while setFlag takes the raw element index. getTargetId and
 * getStringId split a packed cell back into its fields.
 */
package unnamed;

public class CellTable {
    /**
     * Row 12 holds a zero count and no cells. In most rows the first cell carries flag 2, which
     * previousCell and nextCell in CellCursor step over.
     */
    public static final int[][] cells = new int[][]{{0, 8, CellTable.pack(2, 87, 0), CellTable.pack(0, 1, 12), CellTable.pack(0, 142, 38), CellTable.pack(0, 135, 35), CellTable.pack(1, 141, 40), CellTable.pack(0, 3, 9), CellTable.pack(0, 4, 10), CellTable.pack(0, 5, 11)}, {0, 3, CellTable.pack(2, 88, 0), CellTable.pack(0, 67, 6), CellTable.pack(0, 68, 3)}, {1, 2, CellTable.pack(2, 89, 0), CellTable.pack(0, 0, 12)}, {1, 2, CellTable.pack(2, 89, 0), CellTable.pack(0, 0, 6)}, {1, 2, CellTable.pack(2, 90, 0), CellTable.pack(0, 0, 18)}, {5, 2, CellTable.pack(2, 91, 0), CellTable.pack(0, 7, 14)}, {6, 2, CellTable.pack(2, 92, 0), CellTable.pack(0, 12, 12)}, {7, 2, CellTable.pack(2, 93, 0), CellTable.pack(0, 13, 12)}, {7, 2, CellTable.pack(2, 94, 0), CellTable.pack(0, 13, 12)}, {4, 4, CellTable.pack(2, 95, 0), CellTable.pack(0, 129, 9), CellTable.pack(0, 16, 9), CellTable.pack(0, 126, 33)}, {0, 5, CellTable.pack(2, 96, 0), CellTable.pack(0, 106, 23), CellTable.pack(0, 138, 37), CellTable.pack(0, 145, 39), CellTable.pack(0, 112, 24)}, {0, 3, CellTable.pack(2, 97, 0), CellTable.pack(0, 133, 11), CellTable.pack(0, 134, 0)}, {0, 0}, {4, 3, CellTable.pack(2, 98, 0), CellTable.pack(0, 19, 12), CellTable.pack(0, 20, 12)}, {4, 6, CellTable.pack(2, 99, 0), CellTable.pack(0, 21, 12), CellTable.pack(0, 7, 5), CellTable.pack(0, 118, 12), CellTable.pack(0, 16, 14), CellTable.pack(0, 23, 33)}, {3, 1, CellTable.pack(0, 0, 22)}, {1, 2, CellTable.pack(2, 10, 0), CellTable.pack(0, 0, 17)}, {1, 2, CellTable.pack(2, 11, 0), CellTable.pack(0, 0, 18)}, {4, 5, CellTable.pack(2, 102, 0), CellTable.pack(0, 71, 6), CellTable.pack(0, 72, 6), CellTable.pack(0, 73, 6), CellTable.pack(0, 74, 6)}, {8, 2, CellTable.pack(2, 103, 0), CellTable.pack(0, 14, 6)}, {8, 2, CellTable.pack(2, 104, 0), CellTable.pack(0, 14, 0)}, {0, 1, CellTable.pack(2, 105, 0)}, {10, 1, CellTable.pack(0, 0, 0)}, {11, 2, CellTable.pack(2, 111, 0)}, {11, 2, CellTable.pack(2, 113, 0)}, {4, 5, CellTable.pack(2, 99, 0), CellTable.pack(0, 21, 12), CellTable.pack(0, 22, 12), CellTable.pack(0, 16, 25), CellTable.pack(0, 23, 33)}, {0, 2, CellTable.pack(2, 2, 0), CellTable.pack(0, 149, 28)}, {11, 1, CellTable.pack(2, 121, 0), CellTable.pack(0, 21, 12)}, {2, 2, CellTable.pack(2, 2, 0), CellTable.pack(0, 2, 27)}, {0, 3, CellTable.pack(2, 75, 0), CellTable.pack(0, 9, 0)}, {4, 7, CellTable.pack(2, 99, 0), CellTable.pack(0, 21, 12), CellTable.pack(0, 7, 5), CellTable.pack(0, 118, 12), CellTable.pack(0, 16, 30), CellTable.pack(0, 125, 12), CellTable.pack(0, 23, 33)}, {0, 3, CellTable.pack(2, 130, 0), CellTable.pack(0, 16, 32), CellTable.pack(0, 17, 32)}, {13, 1, CellTable.pack(0, 0, 15)}, {0, 3, CellTable.pack(2, 132, 0), CellTable.pack(0, 133, 0), CellTable.pack(0, 134, 0)}, {14, 1, CellTable.pack(2, 136, 9)}, {15, 1, CellTable.pack(2, 135, 12)}, {0, 2, CellTable.pack(2, 88, 0), CellTable.pack(0, 68, 3)}, {11, 1, CellTable.pack(2, 138, 0)}, {0, 4, CellTable.pack(2, 142, 0), CellTable.pack(0, 0, 1), CellTable.pack(0, 2, 28), CellTable.pack(0, 20, 16)}, {11, 1, CellTable.pack(2, 145, 0)}, {11, 1, CellTable.pack(2, 132, 0)}, {11, 1, CellTable.pack(2, 112, 0)}, {11, 1, CellTable.pack(2, 150, 0)}};

    // flags in bits 18 and up, a 12-bit value in bits 6..17, a 6-bit value in bits 0..5
    public static final int pack(int flags, int stringId, int targetId) {
        // stringId must stay below 4096 and targetId below 64, or they spill into the next field. Example:
        // pack(2, 87, 0) = 524288 + 5568 = 529856.
        return flags << 18 | stringId << 6 | targetId << 0;
    }

    public static final int getKind(int n) {
        return cells[n][0];
    }

    public static final int getCount(int n) {
        return cells[n][1];
    }

    /**
     * mask is tested against the flag bits of cell in row.
     */
    public static final boolean hasFlag(int mask, int row, int cell) {
        // Example: hasFlag(1, 0, 4) reads element 6 of row 0, which is pack(1, 141, 40). Its flag
        // bits are 1, so the test is true.
        return (CellTable.cells[row][cell + 1 + 1] >> 18 & mask) != 0;
    }

    /**
     * Unlike hasFlag, index here is a raw array index, so 2 is subtracted first; index 4 is cell 2.
     * Only flag 1 (bit 18, value 262144) is toggled, and only when its state differs from on.
     */
    public static final void setFlag(int row, int index, boolean on) {
        if (CellTable.hasFlag(1, row, index - 2) == on) {
            return;
        }
        int[] cellRow = CellTable.cells[row];
        // The early return has already left when the bit matched on, so this XOR always turns the
        // bit to the requested state.
        cellRow[index] = cellRow[index] ^ 262144;
    }

    public static final int getFlag(int row, int cell) {
        // No mask is applied, so every bit from 18 up comes back; pack(2, 87, 0) gives 2.
        return CellTable.cells[row][cell + 1 + 1] >> 18;
    }

    public static final int getTargetId(int n) {
        // Keeps the low 6 bits. pack(1, 141, 40) = 271208 gives 40 here, and getStringId gives 141
        // from the same value because its 4095 mask drops the flag bit.
        return n >> 0 & 63;
    }

    public static final int getStringId(int n) {
        return n >> 6 & 4095;
    }

    public static final int shiftBy(int value, int shift) {
        return value << shift;
    }

    /**
     * These extractors read fields of the packed menu options: 2 bits at 12, 5 bits at 2 and at 7,
     * single bits at 14, 24 and 25, 3 bits at 21, 4 bits at 15 and 3 bits at 17. The last two
     * share bits 17 and 18.
     */
    public static final int getHumanPlayers(int n) {
        return n >> 12 & 3;
    }

    public static final int getPlayerOne(int n) {
        return n >> 2 & 31;
    }

    public static final int getPlayerTwo(int n) {
        return n >> 7 & 31;
    }

    public static final int getNewFrame(int n) {
        return n >> 14 & 1;
    }

    public static final int getConcede(int n) {
        return n >> 24 & 1;
    }

    public static final int getResume(int n) {
        return n >> 25 & 1;
    }

    public static final int getChallenge(int n) {
        return n >> 21 & 7;
    }

    public static final int getMatchFrames(int n) {
        // Example: with only bit 17 set (131072), getMatchFrames gives 4 and getPackedMode gives
        // 1.
        return n >> 15 & 15;
    }

    /**
     * setupCanvas passes this field of ScreenManager.options to the canvas as the value for states
     * 1 and 9.
     */
    public static final int getPackedMode(int n) {
        return n >> 17 & 7;
    }

    /**
     * Returns the live ScreenManager field, not a value decoded from an options int.
     */
    public static final int getChosenMode() {
        return ScreenManager.chosenMode;
    }
}
