package unnamed;

import javax.microedition.lcdui.Graphics;

public class HighScoreScreen extends StageScreen {
	private int visibleRows;
	private int scrollTop = 0;
	private int nameLength = 5;
	private int entryCount = 5;
	private char[][] names;
	private int[] scores;
	private int scrollLimit;

	public HighScoreScreen( )
	{
		CellCursor.lastIndex = 0;

		entryCount =SaveManager.scoreData.rowCount;
		nameLength = SaveManager.scoreData.colCount;


		names = new char[entryCount][nameLength];
		scores = new int[entryCount];



		for( int i = 0; i < entryCount; i++ )
                {
			scores[i] = 0;
			for( int j = 0; j < nameLength; j++ )
			{
				names[i][j] = 'a';
			}
		}



		selectedRow = 0;
	}

	public HighScoreScreen( int mId, int h )
        {
		CellCursor.lastIndex = mId;
		nameLength = SaveManager.scoreData.colCount;

		names = new char[entryCount][nameLength];
		scores = new int[entryCount];

		for( int i = entryCount - 1; i >= 0; i-- )
                {
			scores[i] = SaveManager.scoreData.getScore( i );
			names[i] = SaveManager.scoreData.getRow( i );
		}

		visibleRows = ( h - ( 4 * BitmapFont.lineHeight ) ) / BitmapFont.lineHeight;
		
		boolean step = false;
                int tmp = entryCount;

                while ( step == false )
                {
                        tmp -= visibleRows;
                        if ( tmp <= 0 )
                        {
                                step = true;
                        }
                        else
                        {
                                scrollLimit++;
                        }
                }

		selectedRow = 0;
	}

	public int measure( int key )
	{
		switch( key )
		{
		case '\u0001':
		case 0x32:
			if( selectedRow > 0 )
				selectedRow--;
			scrollTop = selectedRow * visibleRows;
			break;
		case '\u0006':
		case 0x38:
			if( selectedRow < scrollLimit )
				selectedRow++;
			scrollTop = selectedRow * visibleRows;
			break;

		}

		return -1;
	}

	public void reset() {

	}

	public int render( Graphics g, int w, int h )
	{
		int row;

		g.drawImage(ScreenManager.backgroundImage,w/2,h/2,3);
		
		BitmapFont.drawStringById( g, CellTable.getStringId(CellTable.cells[CellCursor.lastIndex][2]), -1, ScreenManager.menuTop, -1 );
		
		

		g.setColor( 0xFFFFFF );

		int curY = ScreenManager.menuBottom;
		for ( row = scrollTop; row < scrollTop + visibleRows && row < entryCount; row++ )
                {


				g.setColor( 0xFFFFFF );
				BitmapFont.drawChars( g, names[row], nameLength, 15, curY, 0xFFFFFF );
				BitmapFont.drawString( g, Integer.toString(scores[row]), w/2+15, curY, 0xFFFFFF );
				curY += BitmapFont.lineHeight;
			}
		return 3;
	}

	private int selectedRow;
}
