/*
 * Shows a paged text screen chosen by the cell index it is built with. The constructor picks a
 * text resource and section, builds a TextPanel from them, and works out how many lines fit on a
 * page and how many pages there are. measure uses key codes to leave the screen or to move
 * pageIndex within pageCount. render draws the title, the current page and the scroll arrows. All
 * paging state is static, so the most recently built instance sets it for every instance.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import javax.microedition.lcdui.Graphics;

public class HelpScreen extends CellCursor
{
	private static int pageIndex;
	private static int linesPerPage;
	private static int contentType;
	/**
	 * Set only when the text is longer than one page, so short text keeps an earlier value;
	 * canScroll being false stops measure from paging with it.
	 */
	private static int pageCount;
	private static boolean canScroll;
	private static int listHeight = 1;
	private static int topY = 1;
	private static TextPanel pager = null;
	/**
	 * The default case leaves this unchanged, so an unknown index reuses the previous
	 * construction's path, or null the first time.
	 */
	private static String resourcePath = null;
	private static final int arrowX = ScreenManager.screenWidth - 12;


	public HelpScreen() {
		lastIndex = 0;
	}

	public HelpScreen(int index, int height) {
		lastIndex = index;
		// The text area runs from two font lines below menuTop to one line above height; menuTop
		// 20, lineHeight 12 and height 200 give topY 44, listHeight 144 and linesPerPage 12.
		topY = ScreenManager.menuTop + BitmapFont.lineHeight * 2;
		listHeight = height - topY - BitmapFont.lineHeight;
		linesPerPage = listHeight / BitmapFont.lineHeight;
		// A floor of one keeps the page-count loop below from spinning forever, since with zero
		// lines per page its test never fails.
		if(linesPerPage < 1) {
			linesPerPage = 1;
		}

		canScroll = true;
		pageIndex = 0;
		
		switch(lastIndex)
		{
			case 23: 
				contentType = 0;
				resourcePath = "/rules.txt";
				break;
			case 24: 
				contentType = 3;
				resourcePath = "/about.txt";
				break;
			case 27: 
				contentType = 4;
				resourcePath = "/trickdesc.txt";
				break;
			case 37: 
				contentType = 2;
				resourcePath = "/rules.txt";
				break;
			case 39: 
				contentType = 1;
				resourcePath = "/rules.txt";
				break;
			case 40: 
				contentType = 6;
				resourcePath = "/rules.txt";
				break;
			case 41: 
				contentType = 5;
				resourcePath = "/about.txt";
				break;
			case 42: 
				contentType = 7;
				resourcePath = "/rules.txt";
				break;
			default: 
				contentType = 0;
		}
		if(contentType == 4)
		{
			// Trick sections are numbered from 2: trick index 3 reads section 4, while a negative
			// index or one of 5 or more falls back to section 2.
			int trickIndex = CellTable.getChallenge(ScreenManager.options);
			if(trickIndex >= 0) {
				Setting mapData = SaveManager.mapData;
				if(trickIndex >= 5) {
					trickIndex = 1;
				}
			}
			else {
				trickIndex = 1;
			}

			pager = new TextPanel(ScreenManager.screenWidth, resourcePath, trickIndex + 1);
		}
		else if(contentType == 0) {
			pager = new TextPanel(ScreenManager.screenWidth, resourcePath, 1);
		}
		else if(contentType == 2) {
			pager = new TextPanel(ScreenManager.screenWidth, resourcePath, 2);
		}
		else if(contentType == 1) {
			pager = new TextPanel(ScreenManager.screenWidth, resourcePath, 3);
		}
		else if(contentType == 6) {
			pager = new TextPanel(ScreenManager.screenWidth, resourcePath, 4);
		}
		else if(contentType == 3) {
			// Each later panel receives the previous panel's lines at position 0, so thirdPanel
			// carries the name, vendor and version lines along with all three sections.
			TextPanel firstPanel = new TextPanel(ScreenManager.screenWidth, resourcePath, 1);
			TextPanel secondPanel = new TextPanel(ScreenManager.screenWidth, resourcePath, 2);
			TextPanel thirdPanel = new TextPanel(ScreenManager.screenWidth, resourcePath, 3);
			String[] headerLines = new String[3];
			headerLines[0] = BIGPoolMIDP1.appName;
			headerLines[1] = BIGPoolMIDP1.vendor;
			headerLines[2] = BIGPoolMIDP1.version;
			firstPanel.insertLines(headerLines, 3, 0);
			secondPanel.insertLines(firstPanel.getLines(), firstPanel.lineCount(), 0);
			thirdPanel.insertLines(secondPanel.getLines(), secondPanel.lineCount(), 0);
			pager = thirdPanel;
		}
		else if(contentType == 5) {
			pager = new TextPanel(ScreenManager.screenWidth, resourcePath, 4);
		}
		else if(contentType == 7) {
			pager = new TextPanel(ScreenManager.screenWidth, resourcePath, 5);
		}
		else {
			pager = new TextPanel(ScreenManager.screenWidth, resourcePath, -1);
		}

		if(pager != null) {
			int lineCount = pager.lineCount();
			if(lineCount <= 0) {
				lineCount = 1;
			}

			if(lineCount <= linesPerPage) {
				canScroll = false;
			}
			else {
				int done = 0;
				int pages = 0;
				// Ceiling division by counting: 30 lines at 12 per page stops at 3 pages.
				while(done == 0) {
					if(linesPerPage * pages < lineCount) {
						++pages;
					}
					else {
						done = 1;
					}
				}

				pageCount = pages;
				int shownLines = linesPerPage * pageCount;
				if(pageCount < 1) {
					pageCount = 1;
				}
			}
		}
		else {
			canScroll = false;
		}
	}

	@Override
	public int measure(int keyCode) {
		// Returns -1 unless leaving from index 42 sets it to 1; keys -6, 8 and 53 leave, 1 and 50
		// page up, 6 and 56 page down.
		CellCursor.cellCount = -1;
		switch(keyCode) {
			case -6: 
			case 8: 
			case 53: {
				// Other indexes take their next id from column 3 of their cell entry; the listed
				// ones keep currentId unless a branch below sets it.
				if(lastIndex != 23 && lastIndex != 24 && lastIndex != 37 && lastIndex != 39 && lastIndex != 40 && lastIndex != 42 && lastIndex != 41) {
					ScreenManager.currentId = CellTable.getTargetId(CellTable.cells[lastIndex][3]);
				}

				if(lastIndex == 41) {
					ScreenManager.lastResult = 1;
					break;
				}
				if(lastIndex == 42) {
					ScreenManager.currentId = 0;
					CellCursor.cellCount = 1;
					break;
				}
				if(lastIndex == 40) {
					ScreenManager.lastResult = 18;
					ScreenManager.currentId = 0;
					break;
				}
				if(ScreenManager.currentId == 12) {
					ScreenManager.lastResult = 1;
				}
				break;
			}
			case 1: 
			case 50: {
				if(pageIndex > 0 && canScroll) {
					--pageIndex;
				}
				break;
			}
			case 6: 
			case 56: {
				if(pageIndex < pageCount - 1 && canScroll) {
					++pageIndex;
				}
				break;
			}
		}

		return CellCursor.cellCount;
	}

	@Override
	public void reset() {
	}

	@Override
	public int render(Graphics graphics, int width, int height) {
		graphics.drawImage(ScreenManager.backgroundImage, width / 2, height / 2, 3);
		int result;
		// Returns 6 for indexes 27 and 40, 4 for 41 and 42, and 3 otherwise.
		if(lastIndex != 27 && lastIndex != 40) {
			if(lastIndex != 41 && lastIndex != 42) {
				result = 3;
			}
			else {
				result = 4;
			}
		}
		else {
			result = 6;
		}
		BitmapFont.drawStringById(graphics, CellTable.getStringId(CellTable.cells[lastIndex][2]), -1, BitmapFont.lineHeight, -1);
		pager.paintLines(graphics, topY, pageIndex * linesPerPage, linesPerPage, -1);
		boolean canScrollDown = false;
		graphics.setColor(0xFFFFFF);

		if(lastIndex != 40 && lastIndex != 42) {
			// Scroll indicators
			if(canScroll && pageIndex != pageCount - 1) {
				for(int i = 4; i > 0; --i) {
					graphics.drawLine(arrowX - i, height - BitmapFont.lineHeight * 2 - i,
							arrowX + i, height - BitmapFont.lineHeight * 2 - i);
				}
			}

			if(pageIndex > 0) {
				for(int j = 4; j > 0; --j) {
					graphics.drawLine(arrowX - j, ScreenManager.menuBottom + j,
							arrowX + j, ScreenManager.menuBottom + j);
				}
			}
		}

		return result;
	}
}
