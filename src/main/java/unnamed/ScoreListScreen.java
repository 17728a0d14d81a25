package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScoreListScreen extends StageScreen {
	private int levelIndex;
	private int rowHeight;
	private int valueColumnWidth;

	public ScoreListScreen( )
	{
		CellCursor.lastIndex = 0;
	}

	public int cursorPos;

	public ScoreListScreen( int mId, int h )
        {
		CellCursor.lastIndex = mId;
		levelIndex = 0;
		cursorPos  = 0;

		rowHeight = ( h - ( BitmapFont.lineHeight * 5 ) ) / ( ( BitmapFont.lineHeight * 3 ) + 5 );

		valueColumnWidth = 0;
		for ( int i = 0; i < 4; i++ )
		{
			int width = BitmapFont.measure( Integer.toString( i ) );
			if ( width > valueColumnWidth )
				valueColumnWidth = width;
		}
		valueColumnWidth *= 2;

		levelIndex = PoolGame.level;
		ScreenManager.menuMusic = false;
	}

	public int measure( int key )
	{
		switch( key )
		{
		case '\u0001':
		case 0x32:
			if(cursorPos > 0) 						//up
			cursorPos--;
			break;

		case '\u0002':
		case 0x34:
			if(levelIndex>0)
                          {
				cursorPos =0; 					//left
			        levelIndex--;
                            }               break;

		case '\u0005':
		case 0x36:
			if ( levelIndex < 3 )
                        {
				cursorPos = 0; //right
				levelIndex++;
			}
			break;

		case '\u0006':
		case 0x38:
			if( (cursorPos+1)*rowHeight < Inventory.rowCounts[levelIndex] )
                        {
				//down
                                cursorPos++;
			}
			break;

		}
		return -1;
	}

	public void reset()      {

		}

    public int render( Graphics g, int w, int h )
	{
		int i;
		String nameStr;
		String amountStr;

		g.drawImage(ScreenManager.backgroundImage,w/2,h/2,3);
		BitmapFont.drawStringById( g, CellTable.getStringId(CellTable.cells[CellCursor.lastIndex][2]), -1, ScreenManager.menuTop, -1 );

			if (CellTable.getChosenMode()==0)
                        {
		switch( levelIndex )
		{
			case 0:
				BitmapFont.drawStringById( g, 107, -1, ScreenManager.menuTop + BitmapFont.lineHeight, -1 );
				break;
			case 1:
				BitmapFont.drawStringById( g, 108, -1, ScreenManager.menuTop + BitmapFont.lineHeight, -1 );
				break;
			case 2:
				BitmapFont.drawStringById( g, 109, -1, ScreenManager.menuTop + BitmapFont.lineHeight, -1 );
				break;
			case 3:
				BitmapFont.drawStringById( g, 110, -1, ScreenManager.menuTop + BitmapFont.lineHeight, -1 );
				break;
		}

		{
			int lastPage 	= 4;
			int cnt       	= FixedMath.min( rowHeight, Inventory.rowCounts[levelIndex] );
			int pageCnt   	= 0;
			int curCnt      = Inventory.rowCounts[levelIndex];
			boolean step    = false;
			while( !step )
                          {
				curCnt -= rowHeight;
				if( curCnt <= 0 )
				{
					step = true;
				}
				else
				{
					pageCnt++;
				}
			}

			char [] questionMark = new char[1];
			questionMark[0] = '?';

			int curY = ScreenManager.menuBottom + BitmapFont.lineHeight;
			int ind = 0;
			i = cursorPos * rowHeight;
			while( ind < cnt )
			{
				MatchRecord r = SaveManager.levelData.entryAt( levelIndex, i );
				if( r == null )
				{
					break;
				}
                                {
					g.setColor( 0x4444AA );
					g.fillRect( 0, curY, w, BitmapFont.lineHeight );

					if( r.playerIds[0] >= 0 )
					{
						BitmapFont.drawStringById( g, r.playerIds[0] * 2 + BitmapFont.glyphRange[1], 0, curY, -1 );
					}
					else
					{
						BitmapFont.drawChars( g, questionMark, 1, 0, curY, -1 );
					}

					g.setColor( 0xAAAA11 );
					g.fillRect( w - valueColumnWidth, curY, valueColumnWidth, BitmapFont.lineHeight );

					if( r.framesWon[0] >= 0 )
					{
						amountStr = Integer.toString( r.framesWon[0] );
						int measure = BitmapFont.measureChars( amountStr.toCharArray(), amountStr.length() );
						BitmapFont.drawChars( g, amountStr.toCharArray(), amountStr.length(), w - valueColumnWidth + ( (valueColumnWidth - measure) / 2 ), curY, -1 );
					}

					curY += BitmapFont.lineHeight;
				}

				curY += 5;
			
				{
					g.setColor( 0x4444AA );
					g.fillRect( 0, curY, w, BitmapFont.lineHeight );

					if( r.playerIds[1] >= 0 )
					{
						BitmapFont.drawStringById( g, r.playerIds[1] * 2 + BitmapFont.glyphRange[1], 0, curY, -1 );
					}
					else
					{
						BitmapFont.drawChars( g, questionMark, 1, 0, curY, -1 );
					}

					g.setColor( 0xAAAA11 );
					g.fillRect( w - valueColumnWidth, curY, valueColumnWidth, BitmapFont.lineHeight );

					if( r.framesWon[1] >= 0 )
					{
						amountStr = Integer.toString( r.framesWon[1] );
						int measure = BitmapFont.measureChars( amountStr.toCharArray(), amountStr.length() );
						BitmapFont.drawChars( g, amountStr.toCharArray(), amountStr.length(), w - valueColumnWidth + ( (valueColumnWidth - measure) / 2 ), curY, -1 );
					}

					curY += BitmapFont.lineHeight;
				}

				curY += BitmapFont.lineHeight;

				ind++;
				i++;
			}

			g.setColor( 0xFFFFFF );
                        int midX, arrowY, iMax, jShift;
			midX = w/2;
			arrowY = BitmapFont.lineHeight * 4;
			if( levelIndex > 0 )
			{
				//left arrow
				for (jShift = 3; jShift>0; jShift--) {
				g.drawLine( 7+jShift, arrowY-(10+jShift), 7+jShift, arrowY-(10-jShift) ); }
			}
			if( levelIndex < lastPage - 1 )
			{
				//right arrow
				for (jShift = 3; jShift>0; jShift--) {
				iMax = w;
				g.drawLine(iMax-(7+jShift), arrowY-(10+jShift), iMax-(7+jShift), arrowY-(10-jShift) );}
			}
			if( cursorPos != pageCnt )
			{
				//down arrow
				for (jShift = 3; jShift>0; jShift--) {
				iMax = h;
				g.drawLine( midX-jShift, iMax-jShift, midX+jShift, iMax-jShift ); }
			}
			if( cursorPos > 0 )
			{
				//up arrow
				for (jShift = 3; jShift>0; jShift--) {
				g.drawLine( midX-jShift, arrowY-(10-jShift), midX+jShift, arrowY-(10-jShift) ); }
			}

		}
                        }
                        else
                        {
		nameStr = new StringBuffer().append(PoolGame.pointsWon[0]).append(" : ").append(PoolGame.pointsWon[1]).toString();

		amountStr = new StringBuffer().append("(").append(PoolGame.framesWon[0]).append(" - ").append(PoolGame.framesWon[1]).append(")").toString();

		int nameStrWidth = BitmapFont.measure( nameStr ) + 48;

		{

			BitmapFont.drawString( g, nameStr , -1, h/2 - (BitmapFont.lineHeight/2), -1 );


			BitmapFont.drawString( g, amountStr, -1, h/2 + (BitmapFont.lineHeight/2), -1 );


		}
                        }


		return 3;
	}
}
