package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Single-page status screen. It shows two counts taken from subState.
 */
public class StatusScreen extends StageScreen
{
	public StatusScreen() {
		super();
		lastIndex = 0;
	}

	public StatusScreen(int index) {
		super();
		lastIndex = index;
	}

	@Override
	public int measure(int keyCode) {
		switch(keyCode) {
			case -6: 
			case 8: 
			case 53: {
				// Leaving always returns to the id in column 3 of the cell entry. Id 12 also ORs
				// the shiftBy(1, 14) flag into subState.
				ScreenManager.currentId = CellTable.getLow6(CellTable.cells[lastIndex][3]);
				if(ScreenManager.currentId == 12) {
					ScreenManager.subState |= CellTable.shiftBy(1, 14);
					ScreenManager.lastResult = 1;
				}

				CellCursor.cellCount = 0;
			}
		}

		return -1;
	}

	@Override
	public void reset() {
	}

	@Override
	public int render(Graphics graphics, int width, int height) {
		int result = 6;
		graphics.drawImage(ScreenManager.backgroundImage, width / 2, height / 2, 3);
		int midX = width / 4 * 3;
		int oneThird = height / 3;
		int twoThirds = oneThird * 2;
		BitmapFont.drawStringById(graphics, CellTable.getMid12(CellTable.cells[lastIndex][2]), -1, ScreenManager.menuTop, -1);
		int earnedBubbles = CellTable.getBits2(ScreenManager.subState);
		int storedBubbles = CellTable.getBits7(ScreenManager.subState);
		// A count n draws glyph glyphRange[1] + 2n, so each count uses every second glyph.
		BitmapFont.drawStringById(graphics, BitmapFont.glyphRange[1] + earnedBubbles * 2, -1, oneThird, -1);
		BitmapFont.drawStringById(graphics, 12, -1, -1, -1);
		BitmapFont.drawStringById(graphics, BitmapFont.glyphRange[1] + storedBubbles * 2, -1, twoThirds - BitmapFont.lineHeight, -1);
		// Result is 4 when entered from screens 7, 19 or 20, and 6 otherwise.
		if(ScreenManager.previousId == 7 || ScreenManager.previousId == 19 || ScreenManager.previousId == 20) {
			result = 4;
		}

		return result;
	}
}
