package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: glyph atlas /fonts.png, glyph table /fonts.fif and string table /strings.txt. All
 * state is static, so one instance built with a width must exist before any static call.
 */
public class BitmapFont
{
	public static int lineHeight;
	
	private static int spaceWidth;
	
	private static Image fontImage = null;
	
	public static int wrapWidth;
	
	public static int screenWidth;			
	
	public static final int[] sectionIds = new int[] {0x00000052, 0x00000053, 0x00000054, 0x00000055, 0x00000056};
	
	public static final int[] glyphRange = new int[] {0x0000001a, 0x0000001b, 0x0000001c, 0x0000001d, 0x0000001e, 0x0000001f,
		0x00000020, 0x00000021, 0x00000022, 0x00000023, 0x00000024, 0x00000025, 0x00000026, 0x00000027, 0x00000028, 0x00000029,
		0x0000002a, 0x0000002b, 0x0000002c, 0x0000002d, 0x0000002e, 0x0000002f, 0x00000030, 0x00000031, 0x00000032, 0x00000033,
		0x00000034, 0x00000035, 0x00000036, 0x00000037, 0x00000038, 0x00000039, 0x0000003a, 0x0000003b, 0x0000003c, 0x0000003d,
		0x0000003e, 0x0000003f, 0x00000040, 0x00000041};
	
	private static int[] glyphX;
	
	private static int[] glyphY;
	
	private static short[] glyphWidths;
	
	private static int[] lineCharCounts;
	
	private static char[][] strings;
	
	private static int stringCount;
	
	//constructors
	public BitmapFont()
	{
		
	}
	
	public BitmapFont(int width)
	{
		try
		{
			//load the font image
			fontImage = Image.createImage("/fonts.png");
			
			//load the glyph widths
			loadGlyphs();
		}
		catch(IOException e)
		{
			//I/O exception
			e.printStackTrace();
		}
		catch(NullPointerException e)
		{
			//null pointer exception
			e.printStackTrace();
		}
		
		BitmapFont.screenWidth = width;
		
		//wrap text at 70% of the screen width
		wrapWidth = BitmapFont.screenWidth * 70 / 100;
		
		// A 160 px tall atlas gives a lineHeight of 16.
		lineHeight = fontImage.getHeight() / 10;

		//get the number of lines in the strings file
		stringCount = countLines("/strings.txt");
		
		strings = new char[stringCount][];
		
		lineCharCounts = new int[stringCount];
		
		loadStrings(strings, lineCharCounts, "/strings.txt");
	}
	
	//counts the lines of a 1-byte encoded ASCII text file
	private final int countLines(String resourceName)
	{
		int lineCount = 0;

		InputStream inputStream = null;
		
		InputStreamReader streamReader = null;
	
		try
		{
			inputStream = getClass().getResourceAsStream(resourceName);
		
			streamReader = new InputStreamReader(inputStream, "US-ASCII");
		
			int nextByte = 0;
		
			char nextChar = 0;

			while((nextByte = streamReader.read()) > -1)
			{
				nextChar = (char) nextByte;
			
				if(nextChar == '\r')
				{
					//count the number of carriage return characters
					lineCount++;
				}
			}
		}
		catch(IOException e)
		{
			//I/O exception
		}
		finally
		{
			//close the stream
			try
			{
				streamReader.close();
			}
			catch(Exception e)
			{
			
			}
		}
	
		return lineCount;
	}

	/**
	 * Counts the rows a text would take when wrapped at wrapWidth. lineNumber -1 takes the whole
	 * file; otherwise it takes the text after the lineNumber-th '#' up to the next '#'.
	 */
	public final int wrapText(String resourceName, int lineNumber)
	{
		InputStream inputStream = null;
		
		InputStreamReader streamReader = null;
		
		int x = 0;			
		
		int nx = 0;
		
		int nc = 0;
		
		int lineStartId = 0;
		
		int lineCount = 0;
	
		try
		{
			Class myClass = getClass();
	
			inputStream = myClass.getResourceAsStream(resourceName);
		
			streamReader = new InputStreamReader(inputStream, "US-ASCII");
		
			int nextByte = 0;
		
			char nextChar = 0;

			if(lineNumber != -1)
			{
				while(lineStartId != lineNumber)
				{
					if((nextChar = (char) streamReader.read()) == '#')
					{
						lineStartId++;
					}
				}
			}
					
			while((nextByte = streamReader.read()) > -1)
			{
				nextChar = (char) nextByte;
				
				//check if we've stopped
				if(lineNumber != -1 && nextChar == '#')
				{
					break;
				}
				
				boolean newLine = false;
				
				int glyphId = charIndex(nextChar);

				if(glyphId == -2)
				{
					// x is the row width and nx the width of the current word. On overflow the new
					// row starts with the word that overflowed.
					x += spaceWidth;
					
					nx = 0;
					
					nc = 0;
				}
				else if(glyphId >= 0)
				{
					// Quote characters take no width.
					if(nextChar != '"')
					{
						x += glyphWidths[glyphId];
						
						nx += glyphWidths[glyphId];
						
						nc++;						
					}
				}
				
				//check if we've gone beyond the wrap width
				if(x >= wrapWidth)
				{
					x = nx;
					
					newLine = true;
				}
				
				if(newLine)
				{
					lineCount++;
				}
				
				if(nextChar == '\r')
				{
					x = 0;
					
					nx = 0;
					
					lineCount++;
				}
			}
		}
		catch(Exception e)
		{
		}		
		finally
		{
			//close the stream
			try
			{
				streamReader.close();
			}
			catch(Exception e)
			{
			
			}		
		}

		return lineCount;
	}

	/**
	 * Stores one entry per '\r'-terminated line, with quotes and '\n' removed. Blank lines make no
	 * entry and do not advance the index, so trailing slots of out can stay null.
	 */
	private final void loadStrings(char[][] out, int[] lineLengths, String resourceName)
	{
		InputStream inputStream = null;
		
		InputStreamReader streamReader = null;
		
		StringBuffer lineBuffer = null;
			
		Class myClass = getClass();
		
		try
		{
			lineBuffer = new StringBuffer();
			
			inputStream = myClass.getResourceAsStream(resourceName);
		
			streamReader = new InputStreamReader(inputStream, "US-ASCII");
		
			int nextByte = 0;
		
			int lineId = 0;
			
			char nextChar = 0;
			
			while((nextByte = streamReader.read()) > -1)
			{
				nextChar = (char) nextByte;
				
				if(nextChar == '\r' && lineBuffer.length() > 0)
				{
					//check if we've reached the next line
					out[lineId] = new char[lineBuffer.length()];
					
					//copy the line into the output array
					lineBuffer.getChars(0, lineBuffer.length(), out[lineId], 0);
					
					if(lineLengths != null)
					{
						lineLengths[lineId] = out[lineId].length;
					}
					
					lineBuffer.setLength(0);
					
					lineId++;
				}
				else if(nextChar != '"' && nextChar != '\r' && nextChar != '\n')
				{
					lineBuffer.append(nextChar);
				}
			}
		}
		catch(IOException e)
		{
			//I/O exception
		}
		finally
		{
			//close the stream
			try
			{
				streamReader.close();
			}
			catch(IOException e)
			{
			
			}		
		}
	}
	
	/**
	 * Fills out with the wrapped rows and returns how many there are. out must have room for every
	 * row.
	 */
	public final int wrapInto(String[] out, String resourceName, int lineNumber)
	{
		InputStream inputStream = null;
		
		InputStreamReader streamReader = null;
		
		StringBuffer lineBuffer;

		StringBuffer nextBuffer;
		
		int maxWidth = 0;		
		
		int x = 0;
		
		int nx = 0;
		
		int nc = 0;			
		
		int lineStartId = 0;
		
		int lineCount = 0;
	
		Class myClass = getClass();
	
		try
		{
			inputStream = myClass.getResourceAsStream(resourceName);
		
			streamReader = new InputStreamReader(inputStream, "US-ASCII");
		
			lineBuffer = new StringBuffer();
			
			nextBuffer = new StringBuffer();
			
			int nextByte = 0;
		
			char nextChar = 0;
			
			if(lineNumber != -1)
			{
				while(lineStartId != lineNumber)
				{
					if((nextChar = (char) streamReader.read()) == '#')
					{
						lineStartId++;
					}
				}
			}
			
			while((nextByte = streamReader.read()) > -1)
			{
				nextChar = (char) nextByte;
				
				//check if we've stopped
				if(lineNumber != -1 && nextChar == '#')
				{
					break;
				}
				
				boolean newLine = false;

				int glyphId = charIndex(nextChar);

				if(glyphId == -2)
				{
					x += spaceWidth;
					
					nx = 0;
					
					nc = 0;
				}
				else if(glyphId >= 0)
				{
					if(nextChar != '"' && nextChar != '"')
					{
						x += glyphWidths[glyphId];
						
						nx += glyphWidths[glyphId];
						
						nc++;						
					}
				}
				
				if(nextChar != '"' && nextChar != '\r' && nextChar != '\n')
				{				
					lineBuffer.append(nextChar);
				}				
				
				//check if we've gone beyond the wrap width
				if(x >= wrapWidth)
				{
					//a word that fills the whole line is broken before the character that overflowed
					if(nc == lineBuffer.length())
					{
						lineBuffer.insert(nc - 1, ' ');
						
						nc = 1;
						
						nx = glyphWidths[glyphId];
					}
					
					//find the last word; nc stays its length on the next line
					for(int i = nc; i > 0; i--)
					{
						nextBuffer.insert(0, lineBuffer.charAt(lineBuffer.length() - 1));
						
						lineBuffer.deleteCharAt(lineBuffer.length() - 1);
					}
					
					//remove the new space
					lineBuffer.setLength(lineBuffer.length() - 1);
					
					//add the string to the previous line
					out[lineCount] = lineBuffer.toString();
					
					lineBuffer.setLength(0);
					
					lineBuffer.insert(0, nextBuffer);
					
					nextBuffer.setLength(0);						
					
					x = nx;
					
					newLine = true;
				}				
				
				if(newLine)
				{					
					lineCount++;
					
					continue;
				}
				
				if(nextChar == '\r')
				{
					if(lineBuffer.length() > 0)
					{
						out[lineCount] = lineBuffer.toString();
						
						lineBuffer.setLength(0);
						
						maxWidth = x = nx = nc = 0;
						
						lineCount++;
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			//close the stream
			try
			{
				streamReader.close();
			}
			catch(Exception e)
			{
			
			}		
		}
		
		return lineCount;
	}
	
	//loads the glyph positions
	private final void loadGlyphs()
	{
		try
		{
			//open the resource stream
			InputStream inputStream = getClass().getResourceAsStream("/fonts.fif");
			
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			
			//skip the first value
			dataInputStream.readInt();
			
			int j = 0;

			//read the number of characters
			j = dataInputStream.readInt();
			
			//read each character's x, y position and width
			glyphX = new int[j];
			
			glyphY = new int[j];
			
			glyphWidths = new short[j];
			
			for(int i = 0; i < j; i++)
			{
				glyphX[i] = dataInputStream.readInt();
				
				glyphY[i] = dataInputStream.readInt();
				
				glyphWidths[i] = (short) dataInputStream.readInt();
			}
			
			dataInputStream.close();					
		}
		catch(IOException e)
		{
			//I/O exception
		}
		
		//the space is half as wide as the 'a' character
		int spaceId = charIndex('a');
		
		spaceWidth = (short) (glyphWidths[spaceId] / 2);
	}

	//gets a string from a text file of name strings.txt
	public static final String getString(int lineNumber)
	{
		String out = null;
	
		if(lineNumber < 150 && lineNumber >= 0)
		{
			out = new String(strings[lineNumber]);
		}
		else
		{
			out = new String(strings[150]);
		}
		
		return out;
	}
	
	/**
	 * A space gives -2, '!'..'~' give 0..93 ('A' is 32), and anything else gives -1, which draws
	 * nothing and does not advance.
	 */
	public static int charIndex(char c)
	{
		if(c == ' ')
		{
			return -2;
		}
	
		else if(c >= '!' && c <= '~')
		{
			return c - 0x21;
		}
		
		return -1;
	}	
	
	public static int measureChars(char[] s, int e)
	{
		int x = 0;
		
		int i = 0;
		
		for(i = 0; i < e; i++)
		{
			char c = s[i];
			
			int id = charIndex(c);
			
			if(id == -2)
			{
				x += spaceWidth;
			}
			else if(id >= 0)
			{
				x += glyphWidths[id];
			}
		}
		
		return x;
	}
	
	public static int measure(String s)
	{
		return measureChars(s.toCharArray(), s.length());
	}
	
	public static int drawChars(Graphics g, char[] stringChars, int e, int x, int y, int rgb)
	{
		//get the graphics components
		int w = g.getClipWidth();
		
		int h = g.getClipHeight();
		
		int i = 0;

		int l = 0;
		
		int stringWidth = measureChars(stringChars, stringChars.length);
		
		//check if the string should be centered horizontally
		if(x == -1)
		{
			x = w / 2;
			
			x -= stringWidth / 2;
		}

		if(x == -2)
		{
			x = w - stringWidth;
		}
		
		//check if the string should be centered vertically
		if(y == -1)
		{
			y = h / 2;
			
			y -= lineHeight / 2;
		}
		
		if(y == -2)
		{
			y = h - lineHeight;
		}
		
		//loop through the string		

		int le = stringChars.length;
		
		int ls = 0;
		
		// A lone '\r' or '\n' only advances by a space.
		if(le == 1 && (stringChars[0] == '\r' || stringChars[0] == '\n'))
		{
			g.translate(spaceWidth, 0);
			
			return 1;
		}
		else
		{
			if(stringChars[0] == '\r' || stringChars[0] == '\n')
			{
				ls = 1;
			}
			
			if(stringChars[le - 1] == '\r' || stringChars[le - 1] == '\n')
			{
				le--;
			}
		}
		
		g.translate(x, y);
		
		for(i = 0; i < e; i++)
		{
			char nc = stringChars[i];
			
			int id = charIndex(nc);
			
			if(id < 0)
			{
				if(id == -2)
				{
					//skip space
					g.translate(spaceWidth, 0);
				}
			}
			else
			{
				int srcX = glyphX[id];
				
				int srcY = glyphY[id];
				
				//set the clip to the glyphWidth
				g.setClip(0, 0, glyphWidths[id], lineHeight);
				
				if(stringChars[i] != '\r' && stringChars[i] != '\n')
				{
					g.drawImage(fontImage, -srcX, -srcY, Graphics.LEFT | Graphics.TOP);						
				}
				
				g.translate(glyphWidths[id], 0);
			}
		}
		
		//reset the translate
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		
		//reset the clip
		g.setClip(0, 0, w, h);
		
		return e;
	}	

	/**
	 * Ids of 150 or more fall back to entry 150.
	 */
	public static int drawStringById(Graphics g, int lineNumber, int x, int y, int rgb)
	{
		String s = null;
	
		if(lineNumber >= 150)
		{
			s = new String(strings[150]);
		}
		else
		{
			//get the string using the line number
			s = new String(strings[lineNumber]);
		}
	
		//display the string
		return drawString(g, s, x, y, -1);
	}
	
	//draw the string
	public static int drawString(Graphics g, String s, int x, int y, int rgb)
	{
		//get the graphics components
		int w = g.getClipWidth();
		
		int h = g.getClipHeight();
		
		int i = 0;
		
		int e = s.length();
		
		int l = 0;
		
		int stringWidth = measure(s);
		
		//check if the string should be centered horizontally
		if(x == -1)
		{
			x = w / 2;
			
			x -= stringWidth / 2;
		}

		if(x == -2)
		{
			x = w - stringWidth;
		}
		
		//check if the string should be centered vertically
		if(y == -1)
		{
			y = h / 2;
			
			y -= lineHeight / 2;
		}
		
		if(y == -2)
		{
			y = h - lineHeight;
		}
		
		//loop through the string
		char[] stringChars = s.toCharArray();
		
		g.translate(x, y);
		

		int ls = 0;
		
		int le = 0;

		for(i = 0; i < e; i++)
		{
			char nc = stringChars[i];
			
			int id = charIndex(nc);
			
			if(id < 0)
			{
				if(id == -2)
				{
					//skip space
					g.translate(spaceWidth, 0);
				}
			}
			else
			{
				int srcX = glyphX[id];
				
				int srcY = glyphY[id];
				
				//set the clip to the glyph width
				g.setClip(0, 0, glyphWidths[id], 16);
				
				if(stringChars[i] != '\r' && stringChars[i] != '\n')
				{
					g.drawImage(fontImage, -srcX, -srcY, Graphics.LEFT | Graphics.TOP);						
				}
				
				g.translate(glyphWidths[id], 0);
			}
		}
		
		//reset the translate
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		
		//reset the clip
		g.setClip(0, 0, w, h);

		return e;
	}	
}
