package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shown after a match won (19) or lost (20): the title, the one item and the frames won. A won
 * match goes on to the status screen with the next match set up; a lost one goes back to the main
 * menu.
 */
public class OptionsScreen extends StageScreen
{
	public OptionsScreen(int index)
	{
		super(index);
	}

	public int measure(int keyCode)
	{
		if(keyCode == 53 || keyCode == 8 || keyCode == -6)
		{
			if(lastIndex == 19)
			{
				// The same player and frame count against the next opponent, as the game reads
				// them when the status screen starts the match.
				ScreenManager.options |= CellTable.shiftBy(1, 12);
				ScreenManager.options |= CellTable.shiftBy(PoolGame.playerIds[0], 2);
				ScreenManager.options |= CellTable.shiftBy(ProgressScreen.nextOpponent(PoolGame.playerIds[0]), 7);
				ScreenManager.options |= CellTable.shiftBy(PoolGame.matchFrames, 15);
			}
			else
			{
				ScreenManager.options = 0;
			}
		}

		return super.measure(keyCode);
	}

	public void reset()
	{
	}

	public int render(Graphics g, int width, int height)
	{
		super.render(g, width, height);

		String score = new StringBuffer().append("(").append(PoolGame.framesWon[0]).append(" - ").append(PoolGame.framesWon[1]).append(")").toString();
		BitmapFont.drawString(g, score, -1, ScreenManager.menuBottom + BitmapFont.lineHeight * 2, -1);

		return 4;
	}
}
