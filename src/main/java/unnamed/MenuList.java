/*
 * Shows a paged list of text rows with a score beside each, taken from BoardConfig, and extends
 * GameScreen but replaces its key, tick and paint handling. The two-argument constructor works out
 * how many rows fit on one page and how many extra pages exist. onKey changes only the page, and
 * paint draws that page's rows. With the no-argument constructor inx stays 0, so paint draws only
 * the background and title.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuList extends GameScreen
{
    /**
     * Rows per page, set by the two-argument constructor.
     */
    private int   inx;
    /**
     * Current page, between 0 and scrollInx.
     */
    private int   displayInx;
    /**
     * Index of the first row on the current page, always displayInx * inx.
     */
    private int   currTopInx = 0;
    private int   stretch    = 5;
    private int   rows       = 5;
    private char  txts[][];
    private int   rank[];
    /**
     * Count of pages after the first.
     */
    private int   scrollInx;

    public MenuList()
    {
        level = 0;
        rows = BoardConfig.rowCount;
        stretch = BoardConfig.colCount;
        // Every row starts filled with 'a' and a score of 0.
        txts = new char[rows][stretch];
        rank = new int[rows];
        for(int i = 0; i < rows; ++i)
        {
            rank[i] = 0;
            for(int j = 0; j < stretch; ++j)
                txts[i][j] = 'a';

        }

        displayInx = 0;
    }

    /**
     * This overload keeps rows at its initial 5 instead of reading BoardConfig.rowCount, and copies
     * each row's text and score from BoardConfig.
     */
    public MenuList(int menuType, int canvasHeight)
    {
        level = menuType;
        stretch = BoardConfig.colCount;
        txts = new char[rows][stretch];
        rank = new int[rows];
        for(int i = rows - 1; i >= 0; --i)
        {
            rank[i] = BoardConfig.getScore(i);
            txts[i] = BoardConfig.getRow(i);
        }

        // Four line heights are reserved for the title and margins. Example: height 200 and
        // lineHeight 20 give (200 - 80) / 20 = 6 rows per page.
        inx = (canvasHeight - TextFont.lineHeight * 4) / TextFont.lineHeight;
        // count how many extra pages the rows need
        boolean flag = false;
        // Example: with 5 rows and 2 per page, j goes to 3, 1 and then -1, so scrollInx ends at 2.
        for(int j = rows; !flag;)
        {
            j -= inx;
            if(j <= 0)
                flag = true;
            else
                scrollInx++;
        }

        displayInx = 0;
    }

    public final int onKey(int keyCode)
    {
        switch(keyCode)
        {
        case -2: 
        case 56: 
            // 50 and 56 are the keypad '2' and '8' codes. displayInx stays between 0 and scrollInx,
            // the count of extra pages.
            if(displayInx < scrollInx)
                displayInx++;
            break;

        case -1: 
        case 50: 
            if(displayInx > 0)
                displayInx--;
            break;

        default:
            // All keys return -1, but only the move keys reach the currTopInx update.
            return -1;
        }
        currTopInx = displayInx * inx;
        return -1;
    }

    public final void tick()
    {
    }

    public final int paint(Graphics g, int width, int height)
    {
        g.drawImage(GameController.background, width / 2, height / 2, 3);
        TextFont.drawString(g, ScreenTable.getMidBits(ScreenTable.table[Screen.level][2]), -1, GameController.listTop);
        g.setColor(16777215);
        int j = 0;
        for(int k = currTopInx; k < currTopInx + inx && k < rows; ++k)
        {
            int l = GameController.listBottom + j * TextFont.lineHeight;
            g.setColor(16777215);
            // Each row's text is drawn at x 15 and its score at width / 2 + 15, one lineHeight per
            // row down from listBottom.
            TextFont.drawChars(g, txts[k], stretch, 15, l);
            TextFont.drawText(g, Integer.toString(rank[k]), width / 2 + 15, l);
            j++;
        }

        return 3;
    }
}
