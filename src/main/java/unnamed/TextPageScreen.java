/*
 * Shows a paged text screen. The constructor picks a text resource and section from Screen.level,
 * loads it into a TextLines pager, and works out lines per page and page count from the given
 * height. onKey then moves pageIndex or, on confirm, sets GameController routing fields, and paint
 * draws the current page. All state is static, so the latest constructor call decides what onKey
 * and paint use.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import javax.microedition.lcdui.Graphics;

/**
 * 分页文本显示屏幕。
 *用于显示帮助、关于、说明和其他文本内容。
 */
public final class TextPageScreen extends Screen
{
    private static int pageIndex;        // 当前页码(0-based)
    private static int linesPerPage;     // 每页行数
    private static int textKind;      // 当前关卡的文本类型标识
    private static int pageCount;        // 总页数
    private static boolean scrollable;   // 是否可滚动
    private static int textHeight = 1; // 内容区高度(px)
    private static int textX = 1; // 文本起始位置
    private static TextLines pager = null;
    private static String resourcePath = null; // 当前资源路径
    private static final int scrollbarX = GameController.screenWidth - 12; // 翻页箭头X位置

    /** 默认构造 */
    public TextPageScreen()
    {
        Screen.level = 0;
    }

    /**
     * @param level 关卡号
     * @param totalHeight 总高度(px)
     */
    public TextPageScreen(int level, int totalHeight)
    {
        // Layout example with totalHeight 320, listTop 20 and lineHeight 16: available 270, textX
        // 52, textHeight 270-52-16 = 202, so linesPerPage is 12.
        int availableHeight = totalHeight - 50;
        Screen.level = level;
        textX = GameController.listTop + TextFont.lineHeight * 2;
        textHeight = availableHeight - textX - TextFont.lineHeight;
        linesPerPage = textHeight / TextFont.lineHeight;
        // Clamping to at least 1 keeps the page-count loop below finite, since with 0 lines per
        // page linesPerPage*pages would never reach the line total.
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        scrollable = true;
        pageIndex = 0;
        pageCount = 1;

        // 根据关卡确定文本类型
        switch (Screen.level)
        {
        case 23: textKind = 0; resourcePath = "/rules.txt";           break;
        case 41: textKind = 5; resourcePath = "/about.txt";           break;
        case 42: textKind = 7; resourcePath = "/rules.txt";           break;
        case 37: textKind = 2; resourcePath = "/rules.txt";           break;
        case 39: textKind = 1; resourcePath = "/rules.txt";           break;
        case 27: textKind = 4; resourcePath = "/trickdesc.txt";        break;
        case 24: textKind = 3; resourcePath = "/about.txt";           break;
        case 40: textKind = 6; resourcePath = "/rules.txt";           break;
        // The default case leaves resourcePath as set by an earlier construction (null if there
        // was none) and then loads section 1 of it.
        default: textKind = 0;                                                break;
        }
        TextLines loadedPager;

        if (textKind == 4)
        {
        	int trickNum = ScreenTable.getBits21(GameController.flags);
            // An out-of-range trick number falls back to 1, so the section read is always 1 to 5.
            if (trickNum < 0 || trickNum >= 5) trickNum = 1;
            loadedPager = new TextLines(resourcePath, trickNum + 1);
        }
        else if (textKind == 0)
        {
            loadedPager = new TextLines(resourcePath, 1);
        }
        else if (textKind == 2)
        {
            loadedPager = new TextLines(resourcePath, 2);
        }
        else if (textKind == 1)
        {
            loadedPager = new TextLines(resourcePath, 3);
        }
        else if (textKind == 6)
        {
            loadedPager = new TextLines(resourcePath, 4);
        }
        else if (textKind == 3)
        {
            // "关于": 合并三段文本，第一段前插入应用信息
            TextLines section1 = new TextLines(resourcePath, 1);
            TextLines section2 = new TextLines(resourcePath, 2);
            TextLines section3 = new TextLines(resourcePath, 3);
            String[] versionLines = new String[3];
            versionLines[0] = BIGPoolMIDP1.appName;
            versionLines[1] = BIGPoolMIDP1.appVendor;
            versionLines[2] = BIGPoolMIDP1.appVersion;
            // Each section is inserted into the next at position 0, so section3 ends up as the
            // merged text that is shown.
            section1.insertLines(versionLines, 3, 0);
            section2.insertLines(section1.lines, section1.lineCount, 0);
            section3.insertLines(section2.lines, section2.lineCount, 0);
            loadedPager = section3;
        }
        else
        {
            if (textKind == 5) {
                loadedPager = new TextLines(resourcePath, 4);
            } else if (textKind == 7) {
                loadedPager = new TextLines(resourcePath, 5);
            } else {
                loadedPager = new TextLines(resourcePath, -1);
            }
        }
        pager = loadedPager;
        if (pager != null)
        {
            int pageTotal;
            // An empty or negative line count is treated as one line.
            if ((pageTotal = pager.lineCount) <= 0) pageTotal = 1;

            // 计算总页数
            if (pageTotal > linesPerPage)
            {
                // Finds the smallest page count that covers every line, for example 30 lines at 12
                // per page steps pages 0, 1, 2, 3 and stops at 3 because 36 is at least 30.
                for (int done = 0, pages = 0; done == 0;)
                {
                    if (linesPerPage * pages < pageTotal) {
                        pages++;
                    } else {
                        done = 1;
                        pageCount = pages;
                        if (pageCount < 1) pageCount = 1;
                    }
                }
            }
            else
            {
                // Text that fits on one page keeps pageCount 1 and turns off paging.
                scrollable = false;
            }
        }
        else
        {
            scrollable = false;
        }
    }

    /** 关卡处理按键：
     * - 上/下：翻页
     * - 确认：离开本屏幕
     */
    public final int onKey(int key)
    {
        // -1 is returned unless the confirm branch for level 42 sets it to 1.
        Screen.param = -1;
        switch (key)
        {
        case -2: case 56: // 下一页
            // Paging is clamped to 0 through pageCount-1 and ignored when not scrollable.
            if (pageIndex < pageCount - 1 && scrollable) pageIndex++;
            break;
        case -1: case 50: // 上一页
            if (pageIndex > 0 && scrollable) pageIndex--;
            break;
        case -6: case 8: case 53: // 确认
            // Only levels outside this list take their next screen from column 3 of the screen
            // table; the listed levels keep the current screenId.
            if (Screen.level != 23 && Screen.level != 24 && Screen.level != 37 && Screen.level != 39 && Screen.level != 40 && Screen.level != 42 && Screen.level != 41)
            {
                GameController.screenId = ScreenTable.getLowBits(ScreenTable.table[Screen.level][3]);
            }
            // Level 41 goes straight to result 1; levels 42 and 40 jump to screen 0 instead, and
            // other levels set result 1 only when screenId is 12.
            if (Screen.level != 41)
            {
                if (Screen.level == 42)
                {
                    GameController.screenId = 0;
                    Screen.param = 1;
                    break;
                }
                if (Screen.level == 40)
                {
                    GameController.result = 18;
                    GameController.screenId = 0;
                    break;
                }
                if (GameController.screenId != 12) break;
            }
            GameController.result = 1;
            break;
        }
        return Screen.param;
    }

    /** 帮助页面无动画 */
    public final void tick()
    {
    }

    public final int paint(Graphics g, int sw, int sh)
    {
        // Anchor 3 is HCENTER|VCENTER, so the background is centred on the screen.
        g.drawImage(GameController.background, sw / 2, sh / 2, 3);

        int titleAnchor = 3;
        if (Screen.level == 27 || Screen.level == 40) {
            titleAnchor = 6;
        } else if (Screen.level == 41 || Screen.level == 42) {
            titleAnchor = 4;
        }

        int titleY = TextFont.lineHeight;
        int titleIdx = ScreenTable.getMidBits(ScreenTable.table[Screen.level][2]);
        TextFont.drawString(g, titleIdx, -1, titleY);

        // 内容区域: 当前页的文本行
        int contentLeft = 0;
        // The page starts at row pageIndex*linesPerPage, for example page 2 with 12 lines per page
        // starts at row 24.
        int startRow = pageIndex * linesPerPage;
        int totalContentLines = -1;
        pager.drawLines(g, textX, startRow, linesPerPage, totalContentLines);

        // page indicator (bottom area)
        int indicatorY = sh - TextFont.lineHeight * 5;
        g.setColor(0xFFFFFF);
        // The down arrow is drawn on every page but the last, as four lines whose width shrinks
        // from 8 to 2 as they approach indicatorY, giving a downward tip.
        if (pageIndex != pageCount - 1) {
            for (int j = 4; j > 0; j--)
            {
                g.drawLine(scrollbarX - j, indicatorY - j, scrollbarX + j, indicatorY - j);
            }
        }
        // The up arrow is drawn on every page but the first, with lines widening below listBottom
        // so its tip points up.
        if (pageIndex > 0) {
            for (int k = 4; k > 0; k--)
            {
                g.drawLine(scrollbarX - k, GameController.listBottom + k, scrollbarX + k, GameController.listBottom + k);
            }
        }
        // The returned anchor is 3 by default, 6 for levels 27 and 40, and 4 for levels 41 and 42.
        return titleAnchor;
    }
}
