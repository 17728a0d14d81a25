package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class CellCursor {
    public static int lastIndex;
    public static int cellCount;

    /**
     * Both fields are static, so constructing any cursor resets them for all cursors.
     */
    public CellCursor() {
        lastIndex = 0;
        cellCount = 0;
    }

    public abstract void reset();

    public abstract int measure(int value);

    public abstract int render(Graphics graphics, int x, int y);

    public boolean isDone() {
        return false;
    }

    /**
     * Steps back with wrap-around to the nearest cell in row n that has neither flag 1 nor flag 2.
     * If none qualifies, it returns n2 itself.
     */
    public int previousCell(int n, int n2) {
        int n3 = n2 - 1;
        if (n3 < 0) {
            n3 = CellTable.getCount(n) - 1;
        }
        while (n3 != n2) {
            if (!CellTable.hasFlag(1, n, n3) && !CellTable.hasFlag(2, n, n3)) {
                return n3;
            }
            n3 += -1;
            if (n3 >= 0) continue;
            n3 = CellTable.getCount(n) - 1;
        }
        return n3;
    }

    /**
     * The same search forwards, wrapping from the last cell to 0.
     */
    public int nextCell(int n, int n2) {
        int n3 = n2 + 1;
        if (n3 == CellTable.getCount(n)) {
            n3 = 0;
        }
        while (n3 != n2) {
            if (!CellTable.hasFlag(1, n, n3) && !CellTable.hasFlag(2, n, n3)) {
                return n3;
            }
            ++n3;
            if (n3 < CellTable.getCount(n)) continue;
            n3 = 0;
        }
        return n3;
    }
}
