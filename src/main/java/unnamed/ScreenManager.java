/*
 * Keeps the menu system's shared state in static fields: screen size, the menu band position, the
 * current and previous screen ids, an options bitfield and the active screen. openScreen and
 * handleKey both build a new screen object from CellTable.getKind of currentId, and kinds that
 * match no case get a plain StageScreen. Keys go to handleKey, which either works out a back
 * target itself or asks the active screen through measure. On confirm keys it then rebuilds the
 * screen. updateScreen is called each tick and feeds key 53 to splash-type screens once they
 * report done. paint draws the screen and then the softkey labels chosen by the code that render
 * returns.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenManager {
	public static int screenWidth;
	public static int screenHeight;
	public static int lastResult;
	public static boolean menuMusic = true;
	public static int currentId = -1;
	public static int previousId = 0;
	/**
	 * Indexed by durationIndex and passed to every ImageScreen that is built.
	 */
	public static final int[] splashDurations;
	public static Image backgroundImage = null;
	public static int chosenMode = -1;
	public static boolean backgroundLoaded = false;
        private BitmapFont loader = null;
	public static final int lastPage;
	public static int durationIndex;
	public static int menuTop;
	public static int menuBottom;
	/**
	 * Bitfield of menu choices; backing out clears the fields at bits 2, 7 and 15.
	 */
	public static int options;
	/**
	 * Active screen; every key, update and paint goes to it, and it is replaced in openScreen and
	 * handleKey.
	 */
	public static CellCursor screen = null;

	static {
		splashDurations = new int[] { 2000, 2000, 10000 };
		lastPage = 5;
		durationIndex = 0;
		menuTop = 0;
		menuBottom = 0;
		options = 0;
		screen = null;
	}

	public ScreenManager( int w, int h )
	{
		screenWidth = w;
		screenHeight = h;

		currentId = -1;
		previousId = 0;

		// The BitmapFont is constructed before menuTop is derived from BitmapFont.lineHeight; the
		// instance itself is not kept.
		if ( loader == null )
			loader = new BitmapFont( screenWidth );

                        loader = null;


		// With height 208 and lineHeight 10, menuTop is 104 - 20 = 84 and menuBottom is 104;
		// screens draw their title at menuTop and their rows from menuBottom down.
		menuTop = ( screenHeight / 2 ) - ( 2 * BitmapFont.lineHeight );
		menuBottom = menuTop + ( 2 * BitmapFont.lineHeight );
	}

	public void loadBackground()
	{
		if ( backgroundLoaded )
			return;

		try
		{
			// No background is loaded until durationIndex reaches 2. A failed load leaves
			// backgroundLoaded false, so paint tries again while backgroundImage is null.
			if ( backgroundImage == null && durationIndex >= 2 )
                        {
				backgroundImage = Image.createImage( "/mnuback.png" );
				System.gc();

				backgroundLoaded = true;
			}
		}
		catch ( IOException ioe )
		{
			backgroundLoaded = false;
		}
	}

	public void unloadBackground()
	{
		if ( !backgroundLoaded )
			return;

		if ( backgroundImage != null )
                {
			backgroundImage = null;
		}

		// Dropping the reference before gc lets the image memory be reclaimed; the next openScreen
		// or paint loads it again.
		System.gc();
		backgroundLoaded = false;
	}


	public final void openScreen( int nextId, int w, int h )
	{
		menuMusic = true;

		if (!backgroundLoaded)
			loadBackground();

		screenWidth = w;
		screenHeight = h;

		// previousId is the target of the back key for id 27 and for the default case.
		previousId = currentId;
		currentId = nextId;
		options =0;
		lastResult = 0;


	if ( CellTable.getKind(currentId) == 13 )
         {
			screen = new ImageScreen( currentId, "/publishsplash.png", splashDurations[durationIndex]);

		}

		else if ( CellTable.getKind(currentId) ==4 )
        	{
                	screen = new VariantScreen( currentId, CellTable.getFlag(currentId, 0) );
        	}

		else if( CellTable.getKind(currentId) == 7 )
		{
			screen = new SelectScreen( currentId );
		}
		else if( CellTable.getKind(currentId) == 8 )
		{
			screen = new OptionsScreen( currentId );
		}
		else if( CellTable.getKind(currentId) == 14 )
		{
			
			screen = new ResultScreen( currentId, screenHeight );
		}
		
		else if( CellTable.getKind(currentId)  == 11 )
		{
			screen = new HelpScreen( currentId, h );
		}
		else
		{

			screen = new StageScreen(currentId);
		}
	}

	public final int updateScreen() {
                // Kinds 3, 10 and 13, and id 31, advance on their own by acting as if key 53 were
                // pressed once the screen is done.
                int currentKind = CellTable.getKind(currentId);
                if ((currentKind == 3 || currentKind == 10
                                || currentKind == 13 || currentId == 31)
                                && screen.isDone())
                {
			handleKey( 53 );
		}
		screen.reset();
		return lastResult;
	}

	
	
	public final void handleKey( int keyId )
        {
		int nextSubMenu = 1;
		// On these ids any key acts as key 53.
		if( currentId == 15 || currentId == 32 || currentId == 22 )
			keyId = 53;
        	// Key -7 never reaches the screen: currentId is set to a back target and keyId becomes
        	// 53, so the screen is rebuilt below. Ids in the first group keep currentId and carry
        	// over the screen's cellCount, so the same screen comes back at the same item.
        	if( keyId == -7 )
		{
			switch( currentId )
			{
			case 0:
			case 7:
			case 8:
			case 11:
			case 14:
			case 15:
			case 19:
			case 20:
			case 22:
			case 25:
			case 26:
			case 30:
			case 31:
			case 32:
			case 33:
			case 41:
				nextSubMenu = screen.cellCount;
				break;
			case 13:

			case 28:

			case 16:
			case 1:
			case 36:
				options =0;
				currentId = 38;
				break;

			case 2:
				currentId = 13;
				break;

			case 3:
				if( SaveManager.stateData.gameInProgress )
					currentId = 1;
				else
					currentId = 36;
				nextSubMenu = 1;
				break;

			case 4:
				// Reads the 5-bit field at bits 2-6 of options and clears the bits
				// CellTable.shiftBy derives from it. The same pattern is used below with other
				// field positions.
				options &= ~( CellTable.shiftBy( ( options >> 2 ) & 0x1F, 2 ) );
				currentId = 2;
				break;
		
			case 9:
			case 10:
			case 38:
				options = 0;
				currentId = 0;
				break;

			case 17:
				options &= ~( CellTable.shiftBy( ( options >> 2 ) & 0x1F, 2 ) );
				currentId = 16;
				break;

			case 18:
				options &= ~( CellTable.shiftBy( ( options >> 7 ) & 0x7, 7 ) );
				currentId = 17;
				break;

			case 27:
			options =0;
			currentId = previousId;
			break;

                                // The screen handles this key itself, and nothing is rebuilt.
                                case 34:
                                 {   
				screen.measure( keyId );
                                    return;

			}

			case 6:
				if (previousId == 7 ||previousId ==19||previousId == 20)
					return;
				// otherwise handled like the default case
			default:
                            
				if( previousId == 18 )
				{
					
				options &= ~( CellTable.shiftBy( ( options >> 15 ) & 0xF, 15 ) );
			}
				else if( previousId == 3 )
				{
					options &= ~( CellTable.shiftBy( ( options >> 2 ) & 0x1F, 2 ) );
					options &= ~( CellTable.shiftBy( ( options >> 7 ) & 0x1F, 7 ) );
				}
				else if( previousId == 17 )
				{
				
					options &= ~( CellTable.shiftBy( ( options >> 7 ) & 0x1F, 7 ) );
				}
				currentId = previousId;
                                                break;
			}
			keyId = 53;
		}
		else
		{
			// The screen returns the chosen sub-item; -1 means stay, which returns at the check
			// below.
			nextSubMenu = screen.measure( keyId );
		}

		// A full store overrides any navigation. The screen goes to id 41 at item 0, whatever the
		// key, and the current id is kept as previousId.
		if( BIGPoolMIDP1.storageFull )
		{
			if( currentId != 41 )
				keyId = 53;
			nextSubMenu = 0;
			previousId = currentId;
			currentId = 41;
		}

		if( nextSubMenu == -1 )
			return;


		if( keyId == 53 || keyId == 8 || keyId == -6 )
		{
			// While lastResult is 1, 7, 12 or 9 the current screen is kept.
			if( lastResult == 1 || lastResult == 7 || lastResult == 12 || lastResult == 9 )
				return;

			switch( CellTable.getKind(currentId) )
			{
			case 4:
				screen = new VariantScreen( currentId, CellTable.getFlag(currentId, nextSubMenu) );
				break;

			case 0: 
		        	screen = new StageScreen(currentId);
		        	break;
			
			// Kinds 1 and 2 differ only in the last ProgressScreen argument, 20 or 5, and both
			// start at item 0.
			case 1: 
					screen = new ProgressScreen( currentId, CellTable.getFlag(currentId, nextSubMenu), 20 );
					nextSubMenu = 0;
					break;
			
			case 2: 
					screen = new ProgressScreen( currentId, CellTable.getFlag(currentId, nextSubMenu), 5 );
					nextSubMenu = 0;
					break;

			
			case 14:
				screen = new ResultScreen( currentId, screenHeight );
				break;
			case 3:
				
					screen = new ImageScreen(currentId, "/bladelogo.png", splashDurations[durationIndex]);

				
				break;
			case 7:
				screen = new SelectScreen( currentId );
				break;
			case 8: screen = new OptionsScreen( currentId );
				break;
			case 10:
					screen = new ImageScreen(currentId, "/logoscreen.png", splashDurations[durationIndex]);
				break;
			case 11:
				screen = new HelpScreen( currentId, screenHeight );
				break;
			case 13:
	
					screen = new ImageScreen(currentId, "/publishsplash.png", splashDurations[durationIndex]);
				break;
			case 15:
				screen = new HighScoreScreen( currentId, screenHeight );
				break;
			case 5:
				screen = new ScoreListScreen( currentId, screenHeight );
				break;
			case 6:
		screen = new StatusScreen(currentId);
				break;
			default: 

					screen = new StageScreen(currentId);
				break;

			}

			// cellCount keeps the chosen item; the back key reads it again for the first group of
			// ids.
			screen.cellCount = nextSubMenu;
			System.gc();
		}
		
	}

	public final void paint( Graphics g )
	{
		int displayType = 0;
		
		if ( backgroundImage == null ) {
			loadBackground();
		}

		int result = screen.render( g, screenWidth, screenHeight );
		displayType= 0;
		
		// The render result selects the softkey labels. Results 1, 3 and 6 draw string 9
		// right-aligned, and 5 draws 146 there. Results 4, 5 and 6 draw string 21 at the left, and
		// 1 and 2 draw 131 there. For example, result 6 draws 9 on the right and 21 on the left.
		if( result == 1 || result == 6 || result == 3 )
                {
			displayType = 0;
			BitmapFont.drawStringById( g, 9, screenWidth - BitmapFont.measure( BitmapFont.getString( 9 ) ), screenHeight - BitmapFont.lineHeight, -1 );
		}
		if( result == 5 )
			BitmapFont.drawStringById( g, 146, screenWidth - BitmapFont.measure( BitmapFont.getString( 146 ) ), screenHeight - BitmapFont.lineHeight, -1 );

		if( result == 4 || result == 6 || result == 5 )
			BitmapFont.drawStringById( g, 21, 0, screenHeight - BitmapFont.lineHeight, -1 );
		else if( result == 2 || result == 1 )
			BitmapFont.drawStringById( g, 131, 0, screenHeight - BitmapFont.lineHeight, -1 );
		// Result 7 draws string 117 with color 0, or 0xFFFFE0 on screen id 22.
		if( result == 7 )
		{
			displayType = 0;
			int displayY = screenHeight - BitmapFont.lineHeight;
			if ( currentId != 22 )
				BitmapFont.drawStringById( g, 117, displayType, displayY, 0 );
			else
				BitmapFont.drawStringById( g, 117, displayType, displayY, 0xFFFFE0 );
		}
	}
}
