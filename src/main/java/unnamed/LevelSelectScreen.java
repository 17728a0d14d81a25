/*
 * Shows a paged list of match records for one of four levels, 0 to 3, read from
 * SaveManager.levelData. When ScreenTable.getCurrent is not 0, it shows only the current
 * TableCanvas points and frames instead. Keys change level and page; itemHeight returns -1, so
 * GameController.processCommand normally builds no new screen for them. The level starts from
 * TableCanvas.level and the page from 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelSelectScreen extends ScreenGame {

    private int level;
    /**
     * Records per page; for a 208-pixel screen with a 12-pixel font this is (208 - 48) / 53 = 3.
     */
    private int rowCount;
    /**
     * Twice the widest of the digits 0 to 3, used as the width of the right-hand box holding a
     * frame count.
     */
    private int valueWidth;
    public int page;

    public LevelSelectScreen() {
        ItemList.selectedIndex = 0;
    }

    /**
     * Selects the screen row used for the title, sizes pages and the value box, and starts on
     * TableCanvas.level at page 0.
     */
    public LevelSelectScreen(int index, int screenH) {
        int w;
        ItemList.selectedIndex = index;
        level = 0;
        page = 0;
        rowCount = (screenH - TextRenderer.fontHeight * 4) / (TextRenderer.fontHeight * 4 + 5);
        valueWidth = 0;
        for (int i = 0; i < 4; ++i) {
            w = TextRenderer.stringWidth2(Integer.toString(i));
            if (w > valueWidth) {
                valueWidth = w;
            }
        }
        valueWidth *= 2;
        GameController.needsRepaint = false;
        level = TableCanvas.level;
    }

    /**
     * onInput - left/right: change level, up/down: scroll entries
     * @param key input key
     *
     * @return always -1
     */
    public final int itemHeight(int key) {
        switch (key) {
            case 1:
            case 50:
                if (page > 0) {
                    --page;
                }
                break;
            case 2:
            case 52:
                if (level > 0) {
                    // Changing level always returns to the first page.
                    page = 0;
                    --level;
                }
                break;
            case 5:
            case 54:
                if (level < 3) {
                    page = 0;
                    ++level;
                }
                break;
            case 6:
            case 56:
                // Paging down is allowed while records remain past the next page: with 3 per page
                // and 7 records, page goes 0, 1, 2 and stops, since 9 is not below 7.
                if ((page + 1) * rowCount < Inventory.rowCounts[level]) {
                    ++page;
                }
                break;
        }
        return -1;
    }

    public final void onSelect() {
    }

    public final int drawItem(Graphics g, int w, int h) {
        g.drawImage(GameController.background, w / 2, h / 2, 3);
        int y = GameController.rowHeight;
        // The title string id is the offset field of the row's first packed entry.
        TextRenderer.drawStringById(g, ScreenTable.getOffset(ScreenTable.table[ItemList.selectedIndex][2]), -1, y, -1);

        // Mode 0 lists the stored records; any other mode shows only the current score.
        if (ScreenTable.getCurrent() == 0) {

            switch (level) {
                case 0: {
                    TextRenderer.drawStringById(g, 107, -1, GameController.rowHeight + TextRenderer.fontHeight, -1);
                    break;
                }
                case 1: {
                    TextRenderer.drawStringById(g, 108, -1, GameController.rowHeight + TextRenderer.fontHeight, -1);
                    break;
                }
                case 2: {
                    TextRenderer.drawStringById(g, 109, -1, GameController.rowHeight + TextRenderer.fontHeight, -1);
                    break;
                }
                case 3: {
                    TextRenderer.drawStringById(g, 110, -1, GameController.rowHeight + TextRenderer.fontHeight, -1);
                    break;
                }
            }


            y = GameController.lineGap + TextRenderer.fontHeight;
            int visible = MathUtil.min(rowCount, Inventory.rowCounts[level]);
            int remaining;
            int entry;
            int lastPage = 0;
            remaining = Inventory.rowCounts[level];
            boolean flag = false;
            // lastPage ends as the number of pages minus one. For 7 entries at 3 per page, remaining
            // goes 4, 1, -2, so lastPage = 2. With 0 entries, lastPage = 0.
            while (!flag) {
                if ((remaining -= rowCount) <= 0) {
                    flag = true;
                    continue;
                }
                lastPage++;
            }

            MatchRecord levelEntry;
            char[] questionMark = new char[1];
            questionMark[0] = 63;
            // Records are numbered across the whole level, so page 1 with 3 per page starts at
            // record 3. Each record draws two bars, one per side, followed by a gap.
            entry = page * rowCount;
            // The loop stops early if entryAt returns null before a full page is drawn.
            for (int row = 0; row < visible && (levelEntry = SaveManager.levelData.entryAt(level, entry)) != null; row++, entry++) {
                g.setColor(11548608);
                g.fillRect(0, y, w, TextRenderer.fontHeight);

                // A negative id draws a single '?'; otherwise the string id is playerIds * 2 +
                // glyphIndexes[1].
                if (levelEntry.playerIds[0] >= 0) {
                    TextRenderer.drawStringById(g, levelEntry.playerIds[0] * 2 + TextRenderer.glyphIndexes[1], 0, y, -1);
                } else {
                    TextRenderer.drawChars(g, questionMark, 1, 0, y, -1);
                }
                g.setColor(11184657);
                g.fillRect(w - valueWidth, y, valueWidth, TextRenderer.fontHeight);
                if (levelEntry.framesWon[0] >= 0) {
                    char[] chars = Integer.toString(levelEntry.framesWon[0]).toCharArray();
                    int textWidth = TextRenderer.charsWidth2(chars);
                    // Centres the count in the box: for w 176, valueWidth 14 and a 6-pixel text, x
                    // = 162 + 4 = 166. A negative count leaves the box empty.
                    TextRenderer.drawChars(g, Integer.toString(levelEntry.framesWon[0]).toCharArray(), Integer.toString(levelEntry.framesWon[0]).length(), w - valueWidth + (valueWidth - textWidth) / 2, y, -1);
                }
                y += TextRenderer.fontHeight + 5;
                g.setColor(11548608);
                g.fillRect(0, y, w, TextRenderer.fontHeight);
                if (levelEntry.playerIds[1] >= 0) {
                    TextRenderer.drawStringById(g, levelEntry.playerIds[1] * 2 + TextRenderer.glyphIndexes[1], 0, y, -1);
                } else {
                    TextRenderer.drawChars(g, questionMark, 1, 0, y, -1);
                }

                g.setColor(11184657);
                g.fillRect(w - valueWidth, y, valueWidth, TextRenderer.fontHeight);

                if (levelEntry.framesWon[1] >= 0) {
                    char[] chars = Integer.toString(levelEntry.framesWon[1]).toCharArray();
                    int textWidth = TextRenderer.charsWidth2(chars);
                    TextRenderer.drawChars(g, Integer.toString(levelEntry.framesWon[1]).toCharArray(), Integer.toString(levelEntry.framesWon[1]).length(), w - valueWidth + (valueWidth - textWidth) / 2, y, -1);
                }
                y += 2 * TextRenderer.fontHeight;
            }
            g.setColor(16777215);
            int viewMid = w / 2;
            int arrowRow = TextRenderer.fontHeight * 4;
            int arrowSize = 3;
            // Each arrow is three lines of length 6, 4 and 2 that narrow toward the tip. Here they
            // sit at x 10, 9 and 8, so this arrow points left; the right arrow mirrors it at w -
            // 10 to w - 8.
            if (level > 0) {
                for (int half = arrowSize; half > 0; half--) {
                    g.drawLine(7 + half, arrowRow - (10 + half), 7 + half, arrowRow - (10 - half));
                }
            }
            if (level < 3) {
                for (int half = arrowSize; half > 0; half--) {
                    g.drawLine(w - (7 + half), arrowRow - (10 + half), w - (7 + half), arrowRow - (10 - half));
                }
            }
            // The down arrow shows until lastPage is reached; the up arrow shows past page
            // 0.
            if (page != lastPage) {
                // The down arrow's lines sit at h - 3, h - 2 and h - 1, narrowing toward the
                // bottom edge.
                for (int half = arrowSize; half > 0; half--) {
                    g.drawLine(viewMid - half, h - half, viewMid + half, h - half);
                }
            }
            if (page > 0) {
                for (int half = arrowSize; half > 0; half--) {
                    g.drawLine(viewMid - half, arrowRow - (10 - half), viewMid + half, arrowRow - (10 - half));
                }
            }
        } else {
            // Points show as "a : b" and frames as "(c - d)", one line each, just above and below
            // the vertical middle.
            String score = TableCanvas.pointsScored[0] + " : " + TableCanvas.pointsScored[1];
            String frames = "(" + TableCanvas.framesWon[0] + " - " + TableCanvas.framesWon[1] + ")";

            TextRenderer.drawString(g, score, -1, h / 2 - TextRenderer.fontHeight / 2, -1);
            TextRenderer.drawString(g, frames, -1, h / 2 + TextRenderer.fontHeight / 2, -1);
        }

        // Footer code 3 makes GameController.paint draw string 9 at the bottom right.
        return 3;
    }
}
