/*
 * Drives a menu screen whose rows come from CellTable.cells and whose state lives in the static
 * CellCursor.lastIndex (the stage) and CellCursor.cellCount (the cursor). The constructor picks
 * the stage and starting cursor, measure turns key codes into cursor moves or a selection that
 * writes ScreenManager ids, options bits and SaveManager data, and render draws the title, rows
 * and highlight. Stage 31 is a timed sound prompt: render advances a 10 s countdown, reset raises
 * timeUp when it runs out and isDone hands that flag out once.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class StageScreen extends CellCursor
{
	public StageScreen()
	{
		CellCursor.lastIndex = 0;
		CellCursor.cellCount = 0;
	}
	
	public StageScreen(int stageIndex)
	{
		// On stage 31 the starting cursor follows the saved sound setting, 1 when on and 2 when
		// off; every other stage starts at the cell nextCell finds from 0.
		CellCursor.lastIndex = stageIndex;
		
		if(lastIndex == 31)
		{
			if(SaveManager.stateData.soundEnabled)
			{
				CellCursor.cellCount = 1;
			}
			else
			{
				CellCursor.cellCount = 2;
			}
		}
		else
		{
			if(CellCursor.lastIndex == 0)
			{
				if(BIGPoolMIDP1.catalogUrl != null)
				{
					// Stage 0 clears flag 6 of row 0 only when BIGPoolMIDP1.catalogUrl is set, and
					// always turns the menu music on.
					CellTable.setFlag(0, 6, false);
				}
				
				ScreenManager.menuMusic = true;
			}
			else
			{
				// Stages 14, 25 and 30 turn off the menu music that stage 0 turns on.
				if(CellCursor.lastIndex == 14 || CellCursor.lastIndex == 25 || CellCursor.lastIndex == 30)
				{
					ScreenManager.menuMusic = false;
				}
			}
			
			CellCursor.cellCount = nextCell(CellCursor.lastIndex, 0);
		}
	}

	public int measure(int e)
	{
		int cursor = CellCursor.cellCount;
		
		//the cursor position kept after a selection
		int nextCursor = 1;
		
		// nextCursor defaults to 1, so most selections put the cursor back on 1; the sound toggle
		// keeps the current cell and option 133 on screen 11 stores -1.
		switch(e)
		{
			case 1:
			case 50:
				//move the cursor to the previous field
				CellCursor.cellCount = previousCell(CellCursor.lastIndex, CellCursor.cellCount);

				break;
			
			case 6:
			case 56:
				//move the cursor to the next field
				CellCursor.cellCount = nextCell(CellCursor.lastIndex, CellCursor.cellCount);

				break;
			
			case -6:			
			case 8:
			case 53:
			{
				//select the option
				int nextState = CellTable.getTargetId(CellTable.cells[CellCursor.lastIndex][CellCursor.cellCount + 2]);
				
				// The selected cell is read at cellCount + 2, the same offset render uses for row
				// i, so cursor and drawn rows index the table alike.
				int optionId = CellTable.getStringId(CellTable.cells[CellCursor.lastIndex][CellCursor.cellCount + 2]);
				
				// These checks run before previousId and currentId are updated further down, so
				// previousId here still names the screen that came before the current one.
				if(lastIndex == 33 || lastIndex == 11)
				{
					if(optionId == 133)
					{
						PoolGame.gameOverPending = false;

						if(ScreenManager.previousId == 9)
						{
							//clear all save data
							SaveManager.resetAll();
							
							ScreenManager.currentId = 9;
							
							// Returns at once after the reset, so the screen-id update and cursor
							// store at the end are skipped.
							return 3;
						}
						else if(ScreenManager.currentId == 11)
						{
							ScreenManager.lastResult = 2;
							
							nextCursor = -1;
						}
						else if(ScreenManager.previousId == 1)
						{
							// options is only OR-ed in this method, so bits set by an earlier
							// selection are never cleared here.
							ScreenManager.options |= CellTable.shiftBy(Inventory.levelIds[PoolGame.level], 15);
							
							ScreenManager.options |= CellTable.shiftBy(0, 25);														

							SaveManager.stateData.gameInProgress = false;
							
							//clear the used data
							SaveManager.statsData.reset();
							
							SaveManager.levelData.reset();
							
							nextState = 3;
						}						
						else if(ScreenManager.previousId == 14 || ScreenManager.previousId == 30)
						{
							//save the game data
							SaveManager.writeSave();
						}
					}
					else if(optionId == 9 || optionId == 134)
					{					
						//go to the previous screen
						ScreenManager.currentId = ScreenManager.previousId;
						
						// Returns 1 without changing the cursor or saving anything.
						return 1;
					}
				}
				
				// On stage 31 any option other than 16 turns sound off; on other stages options 16
				// and 17 both flip the setting and save.
				if(lastIndex == 31)
				{
					if(optionId == 16)
					{
						//turn the music on
						SaveManager.stateData.soundEnabled = true;
					}
					else
					{
						//turn the music off
						SaveManager.stateData.soundEnabled = false;
					}	
				}
				else
				{
					if(optionId == 17 || optionId == 16)
					{
						//toggle the music
						if(SaveManager.stateData.soundEnabled)
						{
							SaveManager.stateData.soundEnabled = false;
						}
						else
						{
							SaveManager.stateData.soundEnabled = true;
						}
						
						//save the sound options
						SaveManager.writeSave();
						
						// Keeps the cursor on the toggled row instead of jumping back to 1.
						nextCursor = CellCursor.cellCount;
					}
				}

				if(lastIndex == 38)
				{
					if(optionId == 0)
					{
						//check if the user had chosen autoplay
						if(SaveManager.stateData.gameInProgress)
						{
							nextState = 1;
						}
						else
						{
							nextState = 36;
						}
					}
				}
				else if(lastIndex == 1)
				{
					ScreenManager.chosenMode = 0;
					
					ScreenManager.options |= CellTable.shiftBy(1, 12);
									
					if(optionId == 67)
					{
						//load the game state
						MatchRecord setting = SaveManager.levelData.entryAt(PoolGame.level, 0);
						
						PoolGame.framesWon[0] = setting.framesWon[0];
						
						PoolGame.framesWon[1] = setting.framesWon[1];
						
						// Saved frame counts below zero are clamped: for saved counts -1 and 2
						// play resumes at 0 and 2, and framesCompleted becomes 2.
						if(PoolGame.framesWon[0] < 0)
						{
							PoolGame.framesWon[0] = 0;
						}

						if(PoolGame.framesWon[1] < 0)
						{
							PoolGame.framesWon[1] = 0;
						}
						
						PoolGame.framesCompleted = PoolGame.framesWon[0] + PoolGame.framesWon[1];

						ScreenManager.options |= CellTable.shiftBy(Inventory.levelIds[PoolGame.level], 15);
					
						ScreenManager.options |= CellTable.shiftBy(setting.playerIds[0], 2);						
	
						ScreenManager.options |= CellTable.shiftBy(setting.playerIds[1], 7);
						
						ScreenManager.options |= CellTable.shiftBy(1, 25);
						
						ScreenManager.lastResult = 7;
					}
					else if(optionId == 68)
					{
						// With a game in progress the choice leads to screen 33; otherwise it
						// resets the stats and level data here and keeps the stage's own target.
						if(SaveManager.stateData.gameInProgress)
						{
							nextState = 33;
						}
						else
						{
							ScreenManager.options |= CellTable.shiftBy(Inventory.levelIds[PoolGame.level], 15);
							
							ScreenManager.options |= CellTable.shiftBy(0, 25);
																	
							//clear the used data
							SaveManager.statsData.reset();
							
							SaveManager.levelData.reset();
						}
					}
				}
				else if(lastIndex == 36)
				{
					ScreenManager.chosenMode = 0;
					
					ScreenManager.options |= CellTable.shiftBy(1, 12);	
					
					ScreenManager.options |= CellTable.shiftBy(Inventory.levelIds[PoolGame.level], 15);
					
					ScreenManager.options |= CellTable.shiftBy(0, 25);											
				}
				else if(lastIndex == 28)
				{
					ScreenManager.chosenMode = 2;

					ScreenManager.options |= CellTable.shiftBy(2, 17);
				}
				else if(lastIndex == 26)
				{
				}
				
				if(optionId == 1)
				{
					ScreenManager.chosenMode = 1;
					
					ScreenManager.options |= CellTable.shiftBy(1, 12);								
					
					ScreenManager.options |= CellTable.shiftBy(1, 15);
					
					//pick two different random levels
					Random oracle = new Random();
					
					// nextInt() % 19 lies in -18..18 before it goes through FixedMath.wrap.
					int levelId0 = FixedMath.wrap(oracle.nextInt() % 19);
					
					int levelId1 = FixedMath.wrap(oracle.nextInt() % 19);
					
					// Redraws only the second level until it differs from the first, so the two
					// ids written below are never equal.
					while(levelId0 == levelId1)
					{
						levelId1 = FixedMath.wrap(oracle.nextInt() % 19);
					}
					
					ScreenManager.options |= CellTable.shiftBy(levelId0, 2);
					ScreenManager.options |= CellTable.shiftBy(levelId1, 7);
					
					oracle = null;
				}
				else if(optionId == 20)
				{
					ScreenManager.chosenMode = 1;
					
					ScreenManager.options |= CellTable.shiftBy(2, 12);
				}
				
				// previousId takes the old currentId before currentId becomes nextState; render
				// and later selections read previousId to pick titles and branches.
				ScreenManager.previousId = ScreenManager.currentId;
				
				ScreenManager.currentId = nextState;			
				
				if(ScreenManager.currentId == 12)
				{
					if(lastIndex == 14 || lastIndex == 30)
					{
						if(optionId == 118)
						{
							// The highlight flags are one-shot: render paints the band at a fixed
							// y on the next frame and clears the flag.
							highlightBottom = true;
	
							ScreenManager.options |= CellTable.shiftBy(1, 24);
						}
						else if(optionId == 125)
						{
							if(lastIndex == 30)
							{
								ScreenManager.options |= CellTable.shiftBy(1, 25);
							}
						}					
						
						ScreenManager.options |= CellTable.shiftBy(0, 17);
						
						ScreenManager.lastResult = 7;
					}
					else if(lastIndex == 25)
					{					
						if(optionId == 22)
						{
							highlightTop = true;
							
							//reset the scores
							PoolGame.pointsWon[0] = PoolGame.pointsWon[1] = 0;
							
							ScreenManager.options |= CellTable.shiftBy(1, 14);
						}
						
						ScreenManager.lastResult = 7;
					}					
					else
					{
						ScreenManager.lastResult = 1;
					}
				}
				
				//save the new selected option
				CellCursor.cellCount = nextCursor;
				
				break;
			}
		}

		return CellCursor.cellCount;			
	}

	public void reset()
	{
		// Only stage 31 can time out, once render has summed at least 10000 ms.
		if(CellCursor.lastIndex == 31)
		{
			if(elapsedMs >= 10000)
			{
				timeUp = true;
			}
		}
	}

	public boolean isDone()
	{
		// Reading the flag clears it, so a second call returns false until reset raises it again.
		if(timeUp)
		{
			timeUp = false;
			
			return true;
		}
		
		return false;
	}

	public int render(Graphics g, int canvasWidth, int canvasHeight)
	{
		if(CellCursor.lastIndex != 31)
		{
			//render the background image if this screen has one
			if(ScreenManager.backgroundImage != null)
			{
				//draw the image in the middle of the menu
				int xStart = canvasWidth / 2;
				int yStart = canvasHeight / 2;
				
				g.drawImage(ScreenManager.backgroundImage, xStart, yStart, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else
		{
			Object name = null;
			
			// The first rendered frame zeroes the timer; each later frame adds
			// PoolGame.frameDeltaMs.
			if(firstFrame)
			{
				firstFrame = false;
				
				elapsedMs = 0;
			}
			else
			{
				elapsedMs += PoolGame.frameDeltaMs;
			}
			
			//draw a black background
			g.setColor(0x000000);
			
			g.fillRect(0, 0, canvasWidth, canvasHeight);	
			
			//draw the countdown
			int secondsLeft = 10 - (elapsedMs / 1000);
			
			//create the string representing the seconds left
			String temp = new String(Integer.toString(secondsLeft) + BitmapFont.getString(140));
			
			//draw the string at the bottom of the screen
			BitmapFont.drawStringById(g, 139, -1, canvasHeight - (BitmapFont.lineHeight * 3), -1);
			
			// secondsLeft uses integer division, so at 3500 ms the line reads 7 followed by string
			// 140; it drops below zero if rendering goes on past 10000 ms.
			BitmapFont.drawString(g, temp, -1, canvasHeight - (BitmapFont.lineHeight * 2), -1);
			
			name = null;
		}
		
		//get the height of a line
		int lineHeight = BitmapFont.lineHeight;
		
		//draw the menu's title
		if(CellTable.getStringId(CellTable.cells[lastIndex][2]) == 132)
		{
			// Title string 132 is replaced by 143 when arriving from screen 9 and by 144 when
			// arriving from screen 1.
			if(ScreenManager.previousId == 9)
			{
				BitmapFont.drawStringById(g, 143, -1, ScreenManager.menuTop, -1);	
			}
			else if(ScreenManager.previousId == 1)
			{
				BitmapFont.drawStringById(g, 144, -1, ScreenManager.menuTop, -1);	
			}
			else
			{
				BitmapFont.drawStringById(g, CellTable.getStringId(CellTable.cells[lastIndex][2]), -1, ScreenManager.menuTop, -1);			
			}
		}
		else
		{
			BitmapFont.drawStringById(g, CellTable.getStringId(CellTable.cells[lastIndex][2]), -1, ScreenManager.menuTop, -1);
		}
						
		//draw the cells
		int yIndex = ScreenManager.menuBottom;
		
		// Rows start at menuBottom and move down one lineHeight per drawn cell; a hidden cell
		// subtracts a line before the shared increment, so it takes no space.
		for(int i = 0; i < CellTable.getCount(lastIndex); i++)
		{
			//skip cells carrying flag 1 or 2
			if(!CellTable.hasFlag(1, lastIndex, i) && !CellTable.hasFlag(2, lastIndex, i))
			{
				//check if this is the selected cell
				if(i == CellCursor.cellCount)
				{
					//draw the highlight
					g.setColor(0x00be39ce);
					
					if(highlightTop)
					{
						// The one-shot highlights use fixed rows at y 64 and 80 instead of yIndex.
						g.fillRect(0, 64, canvasWidth, BitmapFont.lineHeight);	
						
						highlightTop = false;						
					}
					else if(highlightBottom)
					{
						g.fillRect(0, 80, canvasWidth, BitmapFont.lineHeight);
						
						highlightBottom = false;						
					}
					else
					{
						g.fillRect(0, yIndex, canvasWidth, BitmapFont.lineHeight);
					}
				}
				
				//draw the text
				int resId = CellTable.getStringId(CellTable.cells[lastIndex][i + 1 + 1]);
				
				// The two music entries share one row: outside stage 31 the shown id follows
				// soundEnabled, 16 when on and 17 when off, while stage 31 shows each cell's own
				// id.
				if(resId == 0x00000010 || resId == 0x00000011)
				{
					//check if the music should be on or off
					if(SaveManager.stateData.soundEnabled)
					{
						if(lastIndex != 31)
						{
							BitmapFont.drawStringById(g, 0x00000010, -1, yIndex, -1);
						}
						else
						{
							BitmapFont.drawStringById(g, resId, -1, yIndex, -1);							
						}
					}
					else
					{
						if(lastIndex != 31)
						{						
							BitmapFont.drawStringById(g, 0x00000011, -1, yIndex, -1);						
						}
						else
						{
							BitmapFont.drawStringById(g, resId, -1, yIndex, -1);
						}
					}
				}
				else if(resId == 0x00000080 || resId == 0x00000081)
				{
					//check if the sound should be on or off
					if(SaveManager.stateData.tutorialsEnabled)
					{
						// Entries 128 and 129 are likewise picked from tutorialsEnabled rather
						// than from the cell.
						BitmapFont.drawStringById(g, 0x00000080, -1, yIndex, -1);
					}
					else
					{
						BitmapFont.drawStringById(g, 0x00000081, -1, yIndex, -1);
					}
				}
				else
				{
					BitmapFont.drawStringById(g, resId, -1, yIndex, -1);
				}
					
				if(CellTable.hasFlag(2, lastIndex, i))
				{
					yIndex += lineHeight;
				}	
			}
			else
			{
				yIndex -= lineHeight;
			}

			//advance the menu options offset
			yIndex += lineHeight;
		}
		
		int expressionId = 0;
	
		// The returned id groups stages: 2 for the first group, 1 for the second, 4 for stage 26
		// and 0 for any other stage.
		switch(lastIndex)
		{
			case 0:
			case 11:
			case 14:
			case 25:
			case 30:
			case 31:
			case 33:
			{
				expressionId = 2;

				break;
			}

			case 9:		
			case 1:
			case 10:
			case 13:
			case 18:
			case 36:
			case 38:
			{
				expressionId = 1;

				break;
			}
			
			case 26:
			{
				expressionId = 4;

				break;
			}
		}
		
		return expressionId;
	}

	/**
	 * Milliseconds since the first rendered frame of stage 31, compared with 10000 in reset.
	 */
	private int elapsedMs;

	/**
	 * Cleared by the first render, so the countdown starts from zero once per instance.
	 */
	private boolean firstFrame = true;

	public boolean timeUp = false;

	public boolean highlightTop = false;

	public boolean highlightBottom = false;
}
