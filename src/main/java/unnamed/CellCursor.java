/*
 * Base for cursors that move over the cells of one CellTable row, with subclasses supplying reset,
 * measure and render. The two movement methods step through the row with wrap-around and pass over
 * cells carrying flag 1 or 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class CellCursor {
    /**
     * Static, so every cursor shares these two counters, and constructing any cursor sets both
     * back to 0.
     */
    public static int lastIndex;
    public static int cellCount;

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
     * Steps back with wrap-around to the nearest cell in the row that has neither flag 1 nor flag 2.
     * If none qualifies, it returns cell itself.
     */
    public int previousCell(int row, int cell) {
        int candidate = cell - 1;
        if (candidate < 0) {
            candidate = CellTable.getCount(row) - 1;
        }
        while (candidate != cell) {
            if (!CellTable.hasFlag(1, row, candidate) && !CellTable.hasFlag(2, row, candidate)) {
                return candidate;
            }
            candidate += -1;
            if (candidate >= 0) continue;
            candidate = CellTable.getCount(row) - 1;
        }
        return candidate;
    }

    /**
     * Mirror of previousCell going forward. With a count of 3, cell 2 gives candidate 3, which
     * wraps to 0; if cell 0 has flag 2, cell 1 is checked next; if every other cell is flagged,
     * the loop comes back to cell and returns it.
     */
    public int nextCell(int row, int cell) {
        int candidate = cell + 1;
        if (candidate == CellTable.getCount(row)) {
            candidate = 0;
        }
        while (candidate != cell) {
            if (!CellTable.hasFlag(1, row, candidate) && !CellTable.hasFlag(2, row, candidate)) {
                return candidate;
            }
            ++candidate;
            if (candidate < CellTable.getCount(row)) continue;
            candidate = 0;
        }
        return candidate;
    }
}
