/*
 * Draws text with a bitmap font and supplies a table of strings and word-wrapped lines. The
 * constructor must run first: it loads the glyph sheet and each glyph's sheet position and width,
 * derives line height, wrap width and space width, then reads each non-blank line of the string
 * file into a table indexed from 0. Measuring and drawing map each character through charIndex to
 * a glyph and add up widths. Each glyph is drawn by clipping to its cell and offsetting the whole
 * sheet. Text files end lines with '\r', have quotes dropped, and split sections with '#'.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextFont
{
 public static int lineHeight;
 private static int spaceWidth;
 public static int screenWidth;
 public static int wrapWidth;
 public static final int[]letterIndexes =
 {26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,
 53,54,55,56,57,58,59,60,61,62,63,64,65};
  public static final int[]symbolIndexes =
  {82,83,84,85,86};
  private static int[]stringLengths;
 private static char[][]strings; 
 private static int stringCount;
 private static Image fontImage = null;
 private static int[]glyphX;
 private static int[]glyphY;
 private static short[]glyphWidth;
 
 public TextFont() {}
 
 public TextFont(int screenWidthParam)
 {
  try
  {
   fontImage = Image.createImage("/fonts.png");
   loadGlyphs();
  }
  catch (IOException e)
  {
   e.printStackTrace();
  }
  catch (NullPointerException e)
  {
   e.printStackTrace();  
  }
  
   screenWidth = screenWidthParam;
   // A 240-pixel screen gives 168.
   wrapWidth = ((screenWidth*0x46)/0x64); // 70% of the screen width
    lineHeight = fontImage.getHeight()/10;
    // The table is sized by a separate counting pass over the same file before the strings are
    // read.
    stringCount = countRows("/strings.txt");
    strings = new char[stringCount][];
    stringLengths = new int[stringCount];
   loadStrings(strings, stringLengths, "/strings.txt");
 }
 
 
 
 
private final int countRows(String filename)
{
    InputStream inputStream = null;
    InputStreamReader inputStreamReader = null;
    int rows = 0;
    try {
    inputStream = this.getClass().getResourceAsStream(filename);
    inputStreamReader = new InputStreamReader(inputStream, "US-ASCII");
    int ch;
    while ((ch = inputStreamReader.read()) > -1)
    {
    // Counts '\r' characters, so a final line without one is not counted.
    if ((char)ch == '\r') { rows++; }
    }
    }
    catch (IOException ioe) { }
    finally
    {
    try { inputStreamReader.close(); } catch(Exception e) { }
    }
    return rows;
}
 
/**
 * Counts the rows that a '#'-delimited section, or the whole file when index is -1, takes when
 * wrapped to wrapWidth. Each '\r' starts a row, and reaching wrapWidth starts one whose width is
 * the current word's width so far.
 */
public final int countWrappedLines(String path, int index) {
    
    InputStream inputStream = null;
    InputStreamReader inputStreamReader = null;
    int rows = 0;
    int lineLen = 0;
    int wordLen = 0;
    int lap = 0;
    char ch;
    
    try {
    inputStream = this.getClass().getResourceAsStream(path);
    inputStreamReader = new InputStreamReader(inputStream, "US-ASCII");
    int rch;
    // skip to the requested '#'-separated section
    if (index != -1)
    {
    // Section n starts after the n-th '#'; index 0 starts at the head of the file.
    while (lap != index) {
    if ((char)inputStreamReader.read() == '#') { lap++; }
    }
    }
    
    while ((rch = inputStreamReader.read()) > -1)
    {
     ch = (char)rch;
    
    if (index != -1) { if (ch == '#') { break; } }
    
    int number = charIndex(ch);
    if (number == -2) { lineLen += spaceWidth; wordLen = 0; }
    else if (number >= 0 && ch != '"') { lineLen += glyphWidth[number]; wordLen += glyphWidth[number]; }
    
    if (lineLen >= wrapWidth) { lineLen = wordLen; rows++; }
    
    if (ch == '\r') { lineLen = 0; wordLen = 0; rows++; }
    }
   
    }
    catch (Exception e) {  }
    finally
    {
    try { inputStreamReader.close(); } catch(Exception e) { }
    }
    return rows;
}

 private final void loadStrings(char[][]tableStrings, int[]textLen, String tableFilename)
 {
    InputStream inputStream = null;
    InputStreamReader inputStreamReader = null;
    try
    {
    inputStream = this.getClass().getResourceAsStream(tableFilename);
    inputStreamReader = new InputStreamReader(inputStream,"US-ASCII");
    int stringIndex = 0;
    int ch;
    StringBuffer sb = new StringBuffer();
    
    while ((ch = inputStreamReader.read()) > -1)
    {
    // A line break ends a string only if it has characters, so blank lines take no index; '\n' and
    // quotes are never stored.
    if ((char)ch == '\r' && sb.length() > 0) 
    {
    tableStrings[stringIndex] = new char[sb.length()];
    sb.getChars(0, sb.length(), tableStrings[stringIndex],0);
    
    if (textLen != null)
    {
        textLen[stringIndex] = tableStrings[stringIndex].length;
    }
    
     sb.setLength(0);
     stringIndex++;
    }
    else if ((char)ch != '"' && (char)ch != '\r' && (char)ch != '\n')
    {
    sb.append((char)ch);
    }
    }
    
    }
    catch (IOException e)
    {
    }
    finally
    {
    try { inputStreamReader.close(); } catch(IOException e) { }
    }
 
 }
 
 /**
  * Fills array with the wrapped rows of a section and returns how many there are; the caller's
  * array must be large enough. A row is stored when its '\r' arrives or when the width reaches
  * wrapWidth, so text after the last break is not stored.
  */
 public final int loadWrappedLines(String[]array, String filename, int index)
  {
   InputStream inputStream = null;
   InputStreamReader inputStreamReader = null;
   int lineLen = 0;
   int wordLen = 0;
   int wordSize = 0;
   int lap = 0;
   int rows = 0;
  try
  {
   inputStream = this.getClass().getResourceAsStream(filename);
   inputStreamReader = new InputStreamReader(inputStream, "US-ASCII");
   int read;
   StringBuffer sb = new StringBuffer();
   StringBuffer word = new StringBuffer();

   // skip to the requested '#'-separated section
   if (index != -1)
   {
   while (lap != index) 
    {
    if ((char)inputStreamReader.read() == '#') { lap++; }
    }
   }
   
   while ((read = inputStreamReader.read()) > -1)
   {      
    char ch = (char)read;
    if (index != -1) { if (ch == '#') { break; } }
    
    int number = charIndex(ch);
    
    // wordSize counts characters and wordLen counts pixels of the word in progress; a space ends
    // the word.
    if (number == -2) { lineLen += spaceWidth; wordSize = 0; wordLen = 0; }
    else if (number >= 0 && ch != '"')
    {
    lineLen += glyphWidth[number];
    wordLen += glyphWidth[number];
    wordSize++;
    }
    
    if (ch != '"' && ch != '\r' && ch != '\n') 
    {
    sb.append(ch); 
    }
    
    if (lineLen < wrapWidth)
    {
    if (ch == '\r' && sb.length() > 0)
    {
    array[rows] = sb.toString();
    sb.setLength(0);
    lineLen = 0;
    wordLen = 0;
    wordSize = 0;
    rows++;
    }
    }
    else
    {
    // move the unfinished word over to the next line; a word that fills the whole line is broken
    // before the character that overflowed
    if (wordSize == sb.length()) { sb.insert(wordSize-1, ' '); wordSize = 1; wordLen = glyphWidth[number]; }
    // For a single word "abcdef" overflowing at 'f', the inserted space gives "abcde f", so only
    // 'f' moves on and "abcde" is stored.
    for (int i = wordSize; i > 0; i--)
    {
    // Moves the last wordSize characters into word. Then the next step drops the space before them.
    // For "ab cd" overflowing at 'd', word becomes "cd" and the stored line is "ab".
    word.insert(0, sb.charAt(sb.length()-1));
    sb.deleteCharAt(sb.length()-1);
    }
    // Removes the character just before the moved word, which is the separating space; if a space
    // itself overflowed, wordSize is 0 and that space is what gets removed.
    sb.setLength(sb.length()-1);
    array[rows] = sb.toString();
    sb.setLength(0);
    sb.insert(0, word);
    word.setLength(0);
    // The next row starts with the width of the word that was carried over.
    lineLen = wordLen;
    rows++;
    }
   }
  }
  catch (Exception e)
  {
  }
  finally
  {
    try { inputStreamReader.close(); } catch(Exception e) { }
  }
  return rows;
 }
 
 private final void loadGlyphs()
 {
  DataInputStream dataInputStream;
 try
 {
 // Layout: an unused int, a glyph count, then x, y and width as ints for each glyph.
 dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/fonts.fif"));
 // first value is not used
 dataInputStream.readInt();
 int glyphCount = dataInputStream.readInt();
    glyphX = new int[glyphCount];
       glyphY = new int[glyphCount];
     glyphWidth = new short[glyphCount];
    for (int k=0; k<glyphCount; k++) {
     glyphX[k] = dataInputStream.readInt();
      glyphY[k] = dataInputStream.readInt();
      glyphWidth[k] = (short)dataInputStream.readInt(); }
    dataInputStream.close();
 }  
 catch (IOException e)
 {
 }
  
    // Space is half the width of 'a', which is glyph 64: an 8-pixel 'a' gives 4.
    spaceWidth = glyphWidth[charIndex('a')]/2;

  }
  
 
 public static final String getString(int index)
  {
   String s = null;
   
   // Indexes outside 0 to 149 fall back to string 150.
   if (index < 150 && index >= 0) {
    s = new String(strings[index]);
   } else { s = new String(strings[150]); }
   return s;
  }
 
  public static int charIndex(char c)
 {
  // Returns -2 for a space, -1 for anything outside printable ASCII 33 to 126, and otherwise the
  // glyph number: 'A' (65) gives 32.
  if (c == ' ') { return -2; }
  else if (c < 33 || c > 126) { return -1; }
  return c-33;
 
 }
  
  /**
   * Sums the glyph widths of the first length characters, adding spaceWidth per space; other
   * unmapped characters add nothing.
   */
  public static int measureWidth(char[] text, int length)
  {
  int width = 0;
  for (int i=0; i<length; i++) {
  int num = charIndex(text[i]);
  if (num == -2) { width += spaceWidth; }
  else if (num < 0) { continue; }
  else { width += glyphWidth[num]; }
  }
  return width; 
  }
  
  public static int measureWidth(String textParam) {
  int width = 0;
  char[] text = textParam.toCharArray();
   width = measureWidth(text, textParam.length());
  return width; 
  }
    
  public static int drawChars(Graphics graphics, char[] text, int length,
  int x, int y)
 {
  int clipWidth = graphics.getClipWidth();
  int clipHeight = graphics.getClipHeight();
  int width = 0;// width of the drawn characters(need for centering)
  int number;
  
  width = measureWidth(text, length);
  
  // An x of -1 centres and -2 right-aligns within the clip, and y works the same way: clip width
  // 240 and text width 100 give x = 70.
  if (x == -1) { x = (clipWidth / 2) - (width / 2); }
  if (x == -2) { x = clipWidth - width; }
  if (y == -1) { y = (clipHeight / 2) - (lineHeight / 2); }
  if (y == -2) { y = clipHeight - lineHeight; }
    
  if (text.length == 1 && (text[0] == '\r' || text[0] == '\n'))
  {
   // A lone line break draws nothing and returns 1. The origin is reset as after drawing.
   graphics.translate(spaceWidth, 0);
   graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
   return 1;
  }
  
  graphics.translate(x, y);
  
  for (int i=0; i<length; i++) {
  
  if((number = charIndex(text[i])) < 0) {
  if (number == -2) { graphics.translate(spaceWidth, 0); } }
  
  else
  {
  int origX = glyphX[number];
  int origY = glyphY[number];
   // Clipping to the glyph's cell at the origin and drawing the whole sheet shifted back by the
   // glyph's position shows just that glyph; anchor 20 is TOP|LEFT.
   graphics.setClip(0, 0, glyphWidth[number], lineHeight);
   

   if (text[i] != '\r' && text[i] != '\n')
   {
    graphics.drawImage(fontImage, -origX, -origY, 20);
   }
   // Moves the origin past the glyph so the next one lands right after it.
   graphics.translate(glyphWidth[number], 0);
  }
 }
  // Resets translation to zero rather than to any translation the caller had, and restores a clip
  // of the original size at 0,0.
  graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
  graphics.setClip(0, 0, clipWidth, clipHeight);
  
   // Returns the character count, not the width.
   return length;
  }
  
 public static int drawString(Graphics graphics, int id, int x, int y)
 {
  String string = null;
  // IDs of 150 and above fall back to string 150.
  if (id >= 150) {
   string = new String(strings[150]); }
  else { string = new String(strings[id]); }
  return drawText(graphics, string, x, y);
 }
 
 /**
  * Same drawing as drawChars but for a String; each glyph cell is a fixed 16 pixels high rather
  * than lineHeight, and a lone line break gets no special case.
  */
 public static int drawText(Graphics graphics, String text, int x, int y) {
 
        int width;
        int length;
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
     length = text.length();
    
  width = measureWidth(text);
  char[] ch2 = text.toCharArray();
    
  if (x == -1) { x = (clipWidth / 2) - (width / 2); }
  if (x == -2) { x = clipWidth - width; }
  if (y == -1) { y = (clipHeight / 2) - (lineHeight / 2); }
  if (y == -2) { y = clipHeight - lineHeight; }
    
  graphics.translate(x, y);
    
    int number = 0;
  
    for (int i=0; i<length; i++) {
   
   if ((number = charIndex(ch2[i])) < 0) {
  if (number == -2) { graphics.translate(spaceWidth, 0); }
   }
   else
   {
  int origX = glyphX[number];
  int origY = glyphY[number];
   graphics.setClip(0, 0, glyphWidth[number], 16);

   if (ch2[i] != '\r' && ch2[i] != '\n')
   {
    graphics.drawImage(fontImage, -origX, -origY, 20);
   }
   graphics.translate(glyphWidth[number], 0);
  }
  
 }
  
  graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
  graphics.setClip(0, 0, clipWidth, clipHeight);
  
   return length;
 }

}
