package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shown after a frame won (7) or lost (8): the title, the one item and the frame score. Selecting
 * the item gives result 7, which goes back to play with a fresh frame (options bit 14).
 */
public class SelectScreen extends StageScreen
{
	public SelectScreen(int index)
	{
		super(index);
	}

	public int measure(int keyCode)
	{
		if(keyCode == 53 || keyCode == 8 || keyCode == -6)
		{
			ScreenManager.currentId = CellTable.getTargetId(CellTable.cells[lastIndex][3]);
			ScreenManager.lastResult = 7;
		}

		return -1;
	}

	public void reset()
	{
	}

	public int render(Graphics g, int width, int height)
	{
		super.render(g, width, height);

		String score = new StringBuffer().append(PoolGame.pointsWon[0]).append(" : ").append(PoolGame.pointsWon[1]).toString();
		BitmapFont.drawString(g, score, -1, ScreenManager.menuBottom + BitmapFont.lineHeight * 2, -1);

		// 4 puts string 21 at the left only.
		return 4;
	}
}
