/*
 * Shows a paged help or about text chosen by the screen id in ItemList.selectedIndex. The
 * two-argument constructor picks a text resource and a ScrollText index for that id, loads the
 * text into the shared textPage and splits it into pages of pageSize lines. itemHeight turns pages
 * or leaves the screen on a key action. drawItem paints the background, the title, the current
 * page and the up and down arrows. All state is static, so each new instance replaces what earlier
 * ones set, and drawItem relies on textPage having been set by the two-argument constructor.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen2 extends ItemList {

    /**
     * Zero-based page on display; the constructor resets it to 0 and itemHeight keeps it between 0
     * and pageCount - 1.
     */
    private static int scrollIndex;
    /**
     * Lines shown per page; the two-argument constructor never leaves it below 1.
     */
    private static int pageSize;
    /**
     * Chooses which ScrollText index, or which chain of blocks for the about page, the constructor
     * loads.
     */
    private static int pageType;
    /**
     * Set only when the text needs more than one page; while scrollable is false its value has no
     * effect on paging or drawing.
     */
    private static int pageCount;
    private static boolean scrollable;
    private static int availableHeight = 1;
    /**
     * Y coordinate at which the first text line of a page is drawn.
     */
    private static int topMargin;
    private static ScrollText textPage;
    private static String textFile;
    /**
     * X coordinate of the arrow tips, 12 pixels left of GameController.width; fixed once when the
     * class loads.
     */
    private static final int rightEdge;

    static {
        topMargin = 1;
        textPage = null;
        textFile = null;
        rightEdge = GameController.width - 12;
    }

    public HelpScreen2() {
        super();
        // Only sets the screen id; no text is loaded here.
        ItemList.selectedIndex = 0;
    }

    public HelpScreen2(int screen, int screenHeight) {
        super();
        ItemList.selectedIndex = screen;
        System.gc();
        // The text starts one row plus two font heights down from the top.
        HelpScreen2.topMargin = GameController.rowHeight + (TextRenderer.fontHeight << 1);
        // With screenHeight 208, rowHeight 20 and fontHeight 14, topMargin is 48, availableHeight
        // is 208 - 48 - 14 = 146 and pageSize is 146 / 14 = 10.
        HelpScreen2.availableHeight = screenHeight - HelpScreen2.topMargin - TextRenderer.fontHeight;
        HelpScreen2.pageSize = HelpScreen2.availableHeight / TextRenderer.fontHeight;
        // Keeps paging working when the screen is shorter than the margins.
        if (HelpScreen2.pageSize < 1) {
            HelpScreen2.pageSize = 1;
        }
        HelpScreen2.scrollable = true;
        HelpScreen2.scrollIndex = 0;
        // Ids outside these cases use type 0 and keep the textFile left by the last construction,
        // which is null at first.
        switch (ItemList.selectedIndex) {
            case 23: {
                HelpScreen2.pageType = 0;
                HelpScreen2.textFile = "/rules.txt";
                break;
            }
            case 24: {
                HelpScreen2.pageType = 3;
                HelpScreen2.textFile = "/about.txt";
                break;
            }
            case 41: {
                HelpScreen2.pageType = 5;
                HelpScreen2.textFile = "/about.txt";
                break;
            }
            case 37: {
                HelpScreen2.pageType = 2;
                HelpScreen2.textFile = "/rules.txt";
                break;
            }
            case 39: {
                HelpScreen2.pageType = 1;
                HelpScreen2.textFile = "/rules.txt";
                break;
            }
            case 40: {
                HelpScreen2.pageType = 6;
                HelpScreen2.textFile = "/rules.txt";
                break;
            }
            case 42: {
                HelpScreen2.pageType = 7;
                HelpScreen2.textFile = "/rules.txt";
                break;
            }
            case 27: {
                HelpScreen2.pageType = 4;
                HelpScreen2.textFile = "/trickdesc.txt";
                break;
            }
            default: {
                HelpScreen2.pageType = 0;
                break;
            }
        }
        // Each type passes its own index as ScrollText's second argument; for type 4 the index
        // comes from ScreenTable.getSpan of GameController.stateBits.
        if (HelpScreen2.pageType == 4) {
            int span = ScreenTable.getSpan(GameController.stateBits);
            // A span outside 0..4 falls back to 1, so the index passed always lies in 1..5.
            if (span < 0 || span >= 5) {
                span = 1;
            }
            HelpScreen2.textPage = new ScrollText(HelpScreen2.textFile, span + 1, GameController.game);
        } else if (HelpScreen2.pageType == 0) {
            HelpScreen2.textPage = new ScrollText(HelpScreen2.textFile, 1, GameController.game);
        } else if (HelpScreen2.pageType == 2) {
            HelpScreen2.textPage = new ScrollText(HelpScreen2.textFile, 2, GameController.game);
        } else if (HelpScreen2.pageType == 1) {
            HelpScreen2.textPage = new ScrollText(HelpScreen2.textFile, 3, GameController.game);
        } else if (HelpScreen2.pageType == 6) {
            HelpScreen2.textPage = new ScrollText(HelpScreen2.textFile, 4, GameController.game);
        } else if (HelpScreen2.pageType == 3) {
            // Each insertLines call hands on the previous block's lines and count with 0 as the
            // last argument. The application name, vendor and version go into the first block, the
            // first block into the second, and the second into the third, which becomes textPage.
            ScrollText scrollText = new ScrollText(HelpScreen2.textFile, 1, GameController.game);
            ScrollText scrollText2 = new ScrollText(HelpScreen2.textFile, 2, GameController.game);
            ScrollText scrollText3 = new ScrollText(HelpScreen2.textFile, 3, GameController.game);
            String[] array;
            (array = new String[3])[0] = BIGPoolMIDP1.appName;
            array[1] = BIGPoolMIDP1.vendor;
            array[2] = BIGPoolMIDP1.version;
            scrollText.insertLines(array, 3, 0);
            scrollText2.insertLines(scrollText.lines, scrollText.lineCount, 0);
            scrollText3.insertLines(scrollText2.lines, scrollText2.lineCount, 0);
            HelpScreen2.textPage = scrollText3;
        } else if (HelpScreen2.pageType == 5) {
            HelpScreen2.textPage = new ScrollText(HelpScreen2.textFile, 5, GameController.game);
        } else {
            HelpScreen2.textPage = new ScrollText(HelpScreen2.textFile, -1, GameController.game);
        }
        if (HelpScreen2.textPage != null) {
            int lineCount;
            // Empty text counts as one line, so it fits on a single page that does not scroll.
            if ((lineCount = HelpScreen2.textPage.lineCount) <= 0) {
                lineCount = 1;
            }
            if (lineCount <= HelpScreen2.pageSize) {
                HelpScreen2.scrollable = false;
            } else {
                // Finds the smallest n with pageSize * n >= lineCount, which is a ceiling
                // division: 25 lines at 10 per page give 3 pages.
                int pageCountForLines = 0;
                boolean done = false;
                while (!done) {
                    if (HelpScreen2.pageSize * pageCountForLines >= lineCount) {
                        done = true;
                    } else {
                        ++pageCountForLines;
                    }
                }
                HelpScreen2.pageCount = pageCountForLines;
                if (HelpScreen2.pageCount < 1) {
                    HelpScreen2.pageCount = 1;
                }
            }
            return;
        }
        HelpScreen2.scrollable = false;
    }

    @Override
    public final int itemHeight(int keyAction) {
        // The return value defaults to -1; only the confirm action on screen 42 changes it to 1.
        ItemList.scrollOffset = -1;
        switch (keyAction) {
            // Actions 50 and 1 go back one page and stop at the first page.
            case 50:
            case 1: {
                if (HelpScreen2.scrollIndex > 0 && HelpScreen2.scrollable) {
                    --HelpScreen2.scrollIndex;
                    break;
                }
                break;
            }
            case 56:
            case 6: {
                // Stops on the last page; nothing moves while the text fits on one page.
                if (HelpScreen2.scrollIndex < HelpScreen2.pageCount - 1 && HelpScreen2.scrollable) {
                    ++HelpScreen2.scrollIndex;
                    break;
                }
                break;
            }
            case -6:
            case 8:
            case 53:{
                // Screens other than these seven take their next screen from column 3 of their
                // ScreenTable row; the seven listed screens leave screenId as it is.
                if (ItemList.selectedIndex != 23 && ItemList.selectedIndex != 24 && ItemList.selectedIndex != 37 && ItemList.selectedIndex != 39 && ItemList.selectedIndex != 40 && ItemList.selectedIndex != 42 && ItemList.selectedIndex != 41) {
                    GameController.screenId = ScreenTable.getIndex(ScreenTable.table[ItemList.selectedIndex][3]);
                }
                // Screen 41 sets result 1; 42 returns to screen 0 with return value 1; 40 sets
                // result 18 and screen 0. Any other screen sets result 1 only when screenId,
                // looked up or unchanged, is 12.
                if (ItemList.selectedIndex == 41) {
                    GameController.result = 1;
                    break;
                }
                if (ItemList.selectedIndex == 42) {
                    GameController.screenId = 0;
                    ItemList.scrollOffset = 1;
                    break;
                }
                if (ItemList.selectedIndex == 40) {
                    GameController.result = 18;
                    GameController.screenId = 0;
                    break;
                }
                if (GameController.screenId == 12) {
                    GameController.result = 1;
                    break;
                }
                break;
            }
        }
        return ItemList.scrollOffset;
    }

    @Override
    public final void onSelect() {
    }

    @Override
    public final int drawItem(Graphics graphics, int width, int height) {
        // Anchor 3 combines HCENTER and VCENTER, so the background image is centred on the area.
        graphics.drawImage(GameController.background, width / 2, height / 2, 3);
        // The returned style is 3 by default, 5 for screens 27 and 40, and 4 for screens 41 and
        // 42; the drawing here does not use it.
        int lineStyle = 3;
        if (ItemList.selectedIndex == 27 || ItemList.selectedIndex == 40) {
            lineStyle = 5;
        } else if (ItemList.selectedIndex == 41 || ItemList.selectedIndex == 42) {
            lineStyle = 4;
        }
        // The title string comes from column 2 of the screen's ScreenTable row.
        TextRenderer.drawStringById(graphics, ScreenTable.getOffset(ScreenTable.table[ItemList.selectedIndex][2]), -1, TextRenderer.fontHeight, -1);
        HelpScreen2.textPage.drawLines(graphics, HelpScreen2.topMargin, HelpScreen2.scrollIndex * HelpScreen2.pageSize, HelpScreen2.pageSize, -1);
        if (HelpScreen2.scrollable) {
            int indent = 0;
            // Down arrow while more pages follow.
            if (HelpScreen2.scrollIndex != HelpScreen2.pageCount - 1) {
                graphics.setColor(0);
                // The white lines narrow from width 8 at the top to width 2 at the bottom, which
                // forms a downward triangle about two font heights above the bottom.
                graphics.fillRect(HelpScreen2.rightEdge - 4, height + 5 - (TextRenderer.fontHeight << 1) - 4, 4, 4);
                graphics.setColor(16777215);
                for (int offset = 4; offset > 0; --offset) {
                    graphics.drawLine(HelpScreen2.rightEdge - offset, height + 5 - (TextRenderer.fontHeight << 1) - offset, HelpScreen2.rightEdge + offset, height + 5 - (TextRenderer.fontHeight << 1) - offset);
                }
            }
            // Up arrow when not on the first page.
            if (HelpScreen2.scrollIndex > 0) {
                graphics.setColor(0);
                // These lines widen downward from width 2 to width 8, which forms an upward
                // triangle just below GameController.lineGap.
                graphics.fillRect(HelpScreen2.rightEdge - 4, GameController.lineGap, 4, 4);
                graphics.setColor(16777215);
                for (int offset = 4; offset > 0; --offset) {
                    graphics.drawLine(HelpScreen2.rightEdge - offset, GameController.lineGap + offset, HelpScreen2.rightEdge + offset, GameController.lineGap + offset);
                }
            }
        }
        return lineStyle;
    }
}
