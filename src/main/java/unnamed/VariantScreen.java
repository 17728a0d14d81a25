package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Handles stages 18 and 9 before the normal handling in StageScreen.
 */
public class VariantScreen extends StageScreen
{
	//variables
	public int variant;	
	
	//constructors
	public VariantScreen(int id, int variant)
	{
		super(id);
		
		CellCursor.lastIndex = id;
	
		this.variant = variant;
	}

	//methods
	public int measure(int event)
	{
		if(event == 53 || event == -6 || event == 8)
		{
			//save the current state
			int state = CellCursor.cellCount;
		
			//get the current option
			int option = CellTable.getStringId(CellTable.cells[lastIndex][state + 2]);
			
			if(lastIndex == 18)
			{
				int frames = 1;
				
				if(option == 0x0000004a)
				{
					frames = 9;
				}
				else if(option == 0x00000049)
				{
					frames = 7;
				}
				else if(option == 0x00000048)
				{
					frames = 3;
				}
				else if(option == 0x00000047)
				{
					frames = 1;
				}

				// On stage 18 the chosen option sets the frames of the match; unmatched options give
				// 1. Control then continues into the parent's selection.
				ScreenManager.options |= CellTable.shiftBy(frames, 15);
			}
			else if(lastIndex == 9)				
			{
				if(option == 0x00000081 || option == 0x00000080)
				{
					//toggle the sound
					if(SaveManager.stateData.tutorialsEnabled)
					{
						SaveManager.stateData.tutorialsEnabled = false;					
					}
					else
					{
						SaveManager.stateData.tutorialsEnabled = true;
					}
					
					//save the game
					SaveManager.writeSave();
					
					// Sound and music toggles return the cursor unchanged and skip the parent's
					// selection, so the screen stays.
					return state;
				}
				else if(option == 0x00000011 || option == 0x00000010)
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
				
					//save the game
					SaveManager.writeSave();
					
					return state;
				}
			}

		}
	
		return super.measure(event);
	}

	/**
	 * Empty, so this screen never times out.
	 */
	public void reset()
	{
	
	}

	public int render(Graphics g, int canvasWidth, int canvasHeight)
	{		
		//call the parent's render function
		int ready = super.render(g, canvasWidth, canvasHeight);
		
		return ready;
	}
}
