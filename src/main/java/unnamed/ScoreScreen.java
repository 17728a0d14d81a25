/*
 * Shows a table of names and scores copied from BoardConfig, paged with the up and down keys. As
 * in LevelSelectScreen, itemHeight always returns -1 and drawItem returns footer code 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScoreScreen extends ScreenGame {

    private int scrollTop;
    private int cursor;
    private int rowsPerPage;
    private int entryCount;
    private int nameLength;
    private char names[][];
    private int scores[];
    private int rowCount;

    /**
     * Builds blank rows sized from BoardConfig, with every name all 'a' and every score 0.
     */
    public ScoreScreen() {
        scrollTop = 0;
        nameLength = 5;
        rowCount = 5;

        ItemList.selectedIndex = 0;
        rowCount = BoardConfig.rowCount;
        nameLength = BoardConfig.colCount;

        names = new char[rowCount][nameLength];

        scores = new int[rowCount];

        for (int i = 0; i < rowCount; i++) {
            scores[i] = 0;
            for (int j = 0; j < nameLength; j++) {
                names[i][j] = 97;
            }
        }
        cursor = 0;
    }

    public ScoreScreen(int i, int j) {
        scrollTop = 0;
        nameLength = 5;
        rowCount = 5;

        ItemList.selectedIndex = i;
        nameLength = BoardConfig.colCount;
        names = new char[rowCount][nameLength];
        scores = new int[rowCount];

        // Copies the score and name of each of the rowCount rows from BoardConfig, last row first.
        int l = rowCount - 1;
        for (int row = l; row >= 0; row--) {
            scores[row] = BoardConfig.getScore(row);
            names[row] = BoardConfig.getRow(row);
        }

        // Rows per page: a 208-pixel screen with a 12-pixel font gives (208 - 48) / 12 = 13.
        rowsPerPage = (j - TextRenderer.fontHeight * 4) / TextRenderer.fontHeight;
        int k1 = rowCount;
        boolean flag = false;
        // entryCount ends as the last page index: 5 rows at 2 per page make k1 go 3, 1, -1, so it
        // ends at 2.
        while (!flag) {
            if ((k1 -= rowsPerPage) <= 0) {
                flag = true;
                continue;
            }
            entryCount++;
        }

        cursor = 0;
    }

    /**
     * onInput - up/down: page through the score list
     * @param key input key
     *
     * @return always -1
     */
    public final int itemHeight(int key) {

        switch (key) {
            case 1:
            case 50:
                if (cursor > 0) {
                    cursor--;
                }
                // The first row drawn is the page number times rowsPerPage.
                scrollTop = cursor * rowsPerPage;
                break;
            case 6:
            case 56:
                if (cursor < entryCount) {
                    cursor++;
                }
                scrollTop = cursor * rowsPerPage;
                break;
        }

        return -1;
    }

    public final void onSelect() {
    }

    public final int drawItem(Graphics graphics, int width, int height) {
        graphics.drawImage(GameController.background, width / 2, height / 2, 3);
        TextRenderer.drawStringById(graphics, ScreenTable.getOffset(ScreenTable.table[ItemList.selectedIndex][2]), -1, GameController.rowHeight, -1);

        graphics.setColor(0xffffff);

        int gap = 0;
        int lineHeight = 0;

        int y = GameController.lineGap;
        // Draws from scrollTop until the page or the rows run out, with names at x 10 and scores
        // at the middle plus 15.
        for (int row = scrollTop; (row < scrollTop + rowsPerPage) && (row < rowCount); y += TextRenderer.fontHeight, row++) {

            graphics.setColor(0xffffff);

            TextRenderer.drawChars(graphics, names[row], nameLength, 10, y, 0xffffff);

            TextRenderer.drawString(graphics, Integer.toString(scores[row]), width / 2 + 15, y, 0xffffff);

        }

        return 3;
    }
}
