/*
 * Defines every screen as a row of a static int table and offers bit helpers for reading it and
 * other packed ints. A row index is the screenId used by GameController, which reads each row's
 * kind and, for menus and timed screens, an item's tag. setFlag edits rows in place, so its
 * changes last for the whole run.
 */
package unnamed;

public final class ScreenTable {

    /**
     * Each row holds the kind (read by getKind), then the count (read by getGroup), then
     * packed entries from index 2. The first packed entry is drawn as the screen title. Row {0, 0}
     * has no packed entries, so hasFlag, setFlag and getTag on it throw.
     */
    public static final int[][] table = {{0, 8, pack(2, 87, 0), pack(0, 1, 12), pack(0, 142, 38), pack(0, 135, 35), pack(1, 141, 40), pack(0, 3, 9), pack(0, 4, 10), pack(0, 5, 11)}, {0, 3, pack(2, 88, 0), pack(0, 67, 6), pack(0, 68, 3)}, {1, 2, pack(2, 89, 0), pack(0, 0, 12)}, {1, 2, pack(2, 89, 0), pack(0, 0, 6)}, {1, 2, pack(2, 90, 0), pack(0, 0, 18)}, {5, 2, pack(2, 91, 0), pack(0, 7, 14)}, {6, 2, pack(2, 92, 0), pack(0, 12, 12)}, {7, 2, pack(2, 93, 0), pack(0, 13, 12)}, {7, 2, pack(2, 94, 0), pack(0, 13, 12)}, {4, 4, pack(2, 95, 0), pack(0, 129, 9), pack(0, 16, 9), pack(0, 126, 33)}, {0, 5, pack(2, 96, 0), pack(0, 106, 23), pack(0, 138, 37), pack(0, 145, 39), pack(0, 112, 24)}, {0, 3, pack(2, 97, 0), pack(0, 133, 11), pack(0, 134, 0)}, {0, 0}, {4, 3, pack(2, 98, 0), pack(0, 19, 12), pack(0, 20, 12)}, {4, 6, pack(2, 99, 0), pack(0, 21, 12), pack(0, 7, 5), pack(0, 118, 12), pack(0, 16, 14), pack(0, 23, 33)}, {3, 1, pack(0, 0, 22)}, {1, 2, pack(2, 10, 0), pack(0, 0, 17)}, {1, 2, pack(2, 11, 0), pack(0, 0, 18)}, {4, 5, pack(2, 102, 0), pack(0, 71, 6), pack(0, 72, 6), pack(0, 73, 6), pack(0, 74, 6)}, {8, 2, pack(2, 103, 0), pack(0, 14, 6)}, {8, 2, pack(2, 104, 0), pack(0, 14, 0)}, {0, 1, pack(2, 105, 0)}, {10, 1, pack(0, 0, 0)}, {11, 2, pack(2, 111, 0)}, {11, 2, pack(2, 113, 0)}, {4, 5, pack(2, 99, 0), pack(0, 21, 12), pack(0, 22, 12), pack(0, 16, 25), pack(0, 23, 33)}, {0, 2, pack(2, 2, 0), pack(0, 149, 28)}, {11, 1, pack(2, 121, 0), pack(0, 21, 12)}, {2, 2, pack(2, 2, 0), pack(0, 2, 27)}, {0, 3, pack(2, 75, 0), pack(0, 9, 0)}, {4, 7, pack(2, 99, 0), pack(0, 21, 12), pack(0, 7, 5), pack(0, 118, 12), pack(0, 16, 30), pack(0, 125, 12), pack(0, 23, 33)}, {0, 3, pack(2, 130, 0), pack(0, 16, 32), pack(0, 17, 32)}, {13, 1, pack(0, 0, 15)}, {0, 3, pack(2, 132, 0), pack(0, 133, 0), pack(0, 134, 0)}, {14, 1, pack(2, 136, 9)}, {15, 1, pack(2, 135, 12)}, {0, 2, pack(2, 88, 0), pack(0, 68, 3)}, {11, 1, pack(2, 138, 0)}, {0, 4, pack(2, 142, 0), pack(0, 0, 1), pack(0, 2, 28), pack(0, 20, 16)}, {11, 1, pack(2, 145, 0)}, {11, 1, pack(2, 132, 0)}, {11, 1, pack(2, 112, 0)}, {11, 1, pack(2, 150, 0)}};

    /**
     * The flag bit that setFlag both tests and toggles.
     */
    public static int tagValue = 1;

    // Entry layout: flags from bit 18, a 12-bit offset from bit 6, a 6-bit value in bits 0-5.
    private static int pack(int flags, int offset, int value) {
        // For example, pack(2, 87, 0) is 524288 + 5568 = 529856; getTag then gives 2, getOffset 87
        // and getValue 0.
        return flags << 18 | offset << 6 | value << 0;
    }

    public static final int getKind(int screen) {
        return table[screen][0];
    }

    public static final int getGroup(int screen) {
        return table[screen][1];
    }

    /**
     * Items count from 0 after the two header cells, so item 0 is index 2, the title. The result
     * is true when any bit of flag is set in the bits from 18 up.
     */
    public static final boolean hasFlag(int flag, int screen, int item) {
        if ((table[screen][item + 1 + 1] >> 18 & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Flips the tagValue bit by XOR only when its state differs from on, so repeating a call
     * changes nothing. For example, on pack(0, 1, 12) with on true, getTag then returns 1.
     */
    public static final void setFlag(int screen, int item, boolean on) {
        int index = item;
        if (hasFlag(tagValue, screen, index) == on) {
            return;
        }
        table[screen][index + 2] ^= tagValue << 18;
    }

    /**
     * Returns every bit from 18 up, unmasked.
     */
    public static final int getTag(int screen, int item) {
        return table[screen][item + 1 + 1] >> 18;
    }

    public static final int getValue(int entry) {
        return entry >> 0 & 0x3f;
    }

    public static final int getOffset(int entry) {
        return entry >> 6 & 0xfff;
    }

    /**
     * GameController uses this to put an extracted field back at its position before masking it
     * out.
     */
    public static final int shiftLeft(int value, int bits) {
        return value << bits;
    }

    /**
     * Each extractor shifts its field down and masks it to its width; for example, bits2to6(84) is
     * (84 >> 2) & 31 = 21.
     */
    public static final int bits12to13(int value) {
        return value >> 12 & 3;
    }

    public static final int bits2to6(int value) {
        return value >> 2 & 0x1f;
    }

    public static final int bits7to11(int value) {
        return value >> 7 & 0x1f;
    }

    public static final int bit14(int value) {
        return value >> 14 & 1;
    }

    public static final int bit24(int value) {
        return value >> 24 & 1;
    }

    public static final int bit25(int value) {
        return value >> 25 & 1;
    }

    public static final int bits17to19(int value) {
        return value >> 17 & 7;
    }

    /**
     * The same field that processCommand clears when going back to screen 18.
     */
    public static final int bits15to18(int value) {
        return value >> 15 & 0xf;
    }

    public static final int bits21to23(int value) {
        return value >> 21 & 7;
    }

    public static final int getCurrent() {
        // This reads the chosen mode, as CellTable.getChosenMode does; it starts at -1.
        return ScreenManager.chosenMode;
    }
}
