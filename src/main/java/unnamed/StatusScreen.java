package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Single-page status screen. It shows the names of the two players taken from options.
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
				// the shiftBy(1, 14) flag into options.
				ScreenManager.currentId = CellTable.getTargetId(CellTable.cells[lastIndex][3]);
				if(ScreenManager.currentId == 12) {
					ScreenManager.options |= CellTable.shiftBy(1, 14);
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
		BitmapFont.drawStringById(graphics, CellTable.getStringId(CellTable.cells[lastIndex][2]), -1, ScreenManager.menuTop, -1);
		int playerOne = CellTable.getPlayerOne(ScreenManager.options);
		int playerTwo = CellTable.getPlayerTwo(ScreenManager.options);
		// Player id n has its name at string glyphRange[1] + 2n, so each id uses every second string.
		BitmapFont.drawStringById(graphics, BitmapFont.glyphRange[1] + playerOne * 2, -1, oneThird, -1);
		BitmapFont.drawStringById(graphics, 12, -1, -1, -1);
		BitmapFont.drawStringById(graphics, BitmapFont.glyphRange[1] + playerTwo * 2, -1, twoThirds - BitmapFont.lineHeight, -1);
		// Result is 4 when entered from screens 7, 19 or 20, and 6 otherwise.
		if(ScreenManager.previousId == 7 || ScreenManager.previousId == 19 || ScreenManager.previousId == 20) {
			result = 4;
		}

		return result;
	}
}
