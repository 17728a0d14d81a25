package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Picker over the 20 players or the 5 trick-shot challenges; locked entries are skipped.
 * CellCursor.cellCount is the entry, which ScreenManager sets to 0 after construction. The pick is
 * written into options, then the row's one item is selected as on any menu.
 */
public class ProgressScreen extends StageScreen
{
	private int count;

	public ProgressScreen(int index, int flags, int count)
	{
		super();
		CellCursor.lastIndex = index;
		this.count = count;
	}

	private final boolean isLocked(int entry)
	{
		if(count == 5)
		{
			return !Setting.challenges[entry];
		}

		return !Setting.opponents[entry];
	}

	/**
	 * Steps by delta with wrap-around to the nearest unlocked entry, or stays on entry.
	 */
	private final int step(int entry, int delta)
	{
		int i = entry;

		do
		{
			i = (i + delta + count) % count;
		}
		while(i != entry && isLocked(i));

		return i;
	}

	/**
	 * The first opponent not yet beaten (still locked), or the one after player once all are
	 * unlocked.
	 */
	public static int nextOpponent(int player)
	{
		for(int i = 0; i < 20; i++)
		{
			if(!Setting.opponents[i] && i != player)
			{
				return i;
			}
		}

		return (player + 1) % 20;
	}

	public int measure(int keyCode)
	{
		switch(keyCode)
		{
			case 1:
			case 2:
			case 50:
			case 52:
				CellCursor.cellCount = step(CellCursor.cellCount, -1);
				return -1;

			case 5:
			case 6:
			case 54:
			case 56:
				CellCursor.cellCount = step(CellCursor.cellCount, 1);
				return -1;

			case -6:
			case 8:
			case 53:
			{
				int entry = CellCursor.cellCount;

				if(lastIndex == 28)
				{
					// A challenge is played by one human.
					ScreenManager.options |= CellTable.shiftBy(1, 12);
					ScreenManager.options |= CellTable.shiftBy(entry, 21);
				}
				else if(lastIndex == 4 || lastIndex == 17)
				{
					ScreenManager.options |= CellTable.shiftBy(entry, 7);
				}
				else
				{
					ScreenManager.options |= CellTable.shiftBy(entry, 2);

					// A career match is played against the next opponent not yet beaten.
					if(lastIndex == 3)
					{
						ScreenManager.options |= CellTable.shiftBy(nextOpponent(entry), 7);
					}
				}

				// Cell 1 is the row's one item: its target becomes the screen, and target 12
				// gives result 1.
				CellCursor.cellCount = 1;

				return super.measure(keyCode);
			}
		}

		return -1;
	}

	public void reset()
	{
	}

	public int render(Graphics g, int width, int height)
	{
		if(ScreenManager.backgroundImage != null)
		{
			g.drawImage(ScreenManager.backgroundImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		BitmapFont.drawStringById(g, CellTable.getStringId(CellTable.cells[lastIndex][2]), -1, ScreenManager.menuTop, -1);

		g.setColor(0x00be39ce);
		g.fillRect(0, ScreenManager.menuBottom, width, BitmapFont.lineHeight);

		// Players are named by strings 27 + 2i, challenges by the section labels.
		if(count == 5)
		{
			BitmapFont.drawStringById(g, BitmapFont.sectionIds[CellCursor.cellCount], -1, ScreenManager.menuBottom, -1);
		}
		else
		{
			BitmapFont.drawStringById(g, BitmapFont.glyphRange[1] + CellCursor.cellCount * 2, -1, ScreenManager.menuBottom, -1);
		}

		// 1 puts string 131 at the left and 9 at the right.
		return 1;
	}
}
