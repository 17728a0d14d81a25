/*
 * Multi-tap name entry over a fixed row of characters, with the score in its title. onKey edits
 * the row: repeated presses of one digit key cycle a pending character, and other keys commit it
 * and move the cursor. tick commits a pending character after a second and blinks the cursor, and
 * paint draws the row. lastKeyTime doubles as a flag, with -1 meaning nothing is pending.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NameInputScreen extends GameScreen
{
 private char currentChar = ' ';
 private int cycleLimit = -1;
 private int cycleCount = -1;
 private int cursor;
 private int keyIndex = -1;
 private int lastKey = 0;
 private long lastKeyTime = -1;
 private int charSpacing = 0;
 private int maxLength = 5;
 private char[] text; // 0 to maxLength-1
 private final char[] keyChars = {'0','1','a','d','g','j','m','p','t','w'};
 /**
  * Presses per key, the last one giving the digit itself: key 7 gives P, Q, R, S, then 7.
  */
 private final int[] keyCounts = {1,1,4,4,4,4,4,5,4,5,0};
 /**
  * Added to a lowercase key letter to give its uppercase form: 'a' + -32 is 'A'.
  */
 private int cycleBase = -32;
 private static String title = null;
 private static boolean cursorBlink = true;
 private static long blinkTime = 0L;
 
 public NameInputScreen()
 {
 super();
 Screen.level = 0;
 text = new char[maxLength];
 for (int i=0; i<maxLength; i++) { text[i] = ' '; }
 cursor = 0;
 }
    
    public NameInputScreen(int screen)
    {
    super();
    Screen.level = screen;
    maxLength = BoardConfig.colCount;
    text = new char[maxLength];
    // text now refers to BoardConfig.blankRow itself, so edits write straight into that array.
    text = BoardConfig.blankRow;
    cursor = 0;
    currentChar = text[0];
    // Spaces the slots evenly with a margin of one slot at each side: width 240 and 5 slots give
    // 40, putting the slots at x = 40 to 200.
    charSpacing = GameController.screenWidth / (maxLength + 1);
    title = new String(TextFont.getString(148)+PoolGameCanvas.lastFoulScore);
    blinkTime = java.lang.System.currentTimeMillis();
    }
 
 public final int onKey(int key)
 {
  switch (key)
    {
    default:
    
    if (key == lastKey) 
    {
    // same key again: cycle through its characters
    lastKeyTime = System.currentTimeMillis();
    cycleCount++;
    
    // With cycleLimit 4, key 2 gives A, B, C, then the digit 2 on the fourth press, and A again on
    // the fifth, resetting cycleCount to 1.
    if (cycleCount == cycleLimit) {
    currentChar = (char)(keyIndex + 48); }
    else if (cycleCount > cycleLimit) {
    cycleCount = 1;
    currentChar = keyChars[keyIndex];
    currentChar += (char)cycleBase; }
    else {
    currentChar++; }
    }
    else
    {
     int l;
    switch (key) {
     case 50: l = 2; break;
     case 51: l = 3; break;
     case 52: l = 4; break;
     case 53: l = 5; break;
     case 54: l = 6; break;
     case 55: l = 7; break;
     case 56: l = 8; break;
     case 57: l = 9; break;
     default: l = -1; break;
     }
    keyIndex = l;
    if (keyIndex == -1) { return 1; }
    lastKey = key;
    cycleCount = 1;
    
    // A new key first commits the previous pending character and advances, wrapping to slot 0 past
    // the end.
    if (lastKeyTime != -1) {
     text[cursor] = currentChar;
     cursor++;
     if (cursor > (maxLength - 1))
     {
     cursor = 0; }
    }
   
    lastKeyTime = System.currentTimeMillis();
    currentChar = keyChars[keyIndex];
    currentChar += (char)cycleBase;
    cycleLimit = keyCounts[keyIndex];

    }
    Screen.param = 0;
    return -1;
    case 35:
    lastKey = -1;
    return -1;
    case 42:
    lastKey = -1;
    return 1;
    case -4:
    // Commits and moves right, stopping at the last slot instead of wrapping; tick also sends this
    // key to commit a timed-out character.
    text[cursor] = currentChar;
    cursor++;
    if (cursor > (maxLength - 1))
    {
    cursor = maxLength - 1;
    }
    lastKeyTime = -1;
    currentChar = text[cursor];
    this.lastKey = -1;
    return 1;
    case -3:
    text[cursor] = currentChar;
    cursor--;
    if (cursor < 0)
    {
    cursor = maxLength - 1;
    }
    currentChar = text[cursor];
    lastKeyTime = -1;
    this.lastKey = -1;
    return 1;
    case 48:
    // Keys 0 and 1 write their digit straight into the slot, replacing any pending character, and
    // advance with wrap.
    text[cursor] = '0';
    cursor++;
    if (cursor > (maxLength - 1))
    {
    cursor = 0;
    }
    currentChar = text[cursor];
    lastKeyTime = -1;
    this.lastKey = -1;
    return 1;
    case 49:
    text[cursor] = '1';
    cursor++;
    if (cursor > (maxLength - 1))
    {
    cursor = 0;
    }
    currentChar = text[cursor];
    lastKeyTime = -1;
    this.lastKey = -1;
    return 1;
    case -7:
    // Clears the current slot and steps left, but not past slot 0.
    text[cursor] = ' ';
    if (cursor > 0) { cursor--; }
    currentChar = text[cursor];
    lastKeyTime = -1; // reset flag allowing new char with 1st keystroke
    this.lastKey = -1;
    return 1;
    case -6:
    // exit and store the entered name, with any pending character, and the score
    if (lastKeyTime != -1) { text[cursor] = currentChar; }
    // Stores the row and the score, then writes the save; the score is zeroed only afterwards, so
    // insertScore receives it.
    BoardConfig.setBlankRow(text);
   BoardConfig.insertScore(text, PoolGameCanvas.lastFoulScore);
   SaveManager.writeSave();
   PoolGameCanvas.lastFoulScore = 0;
    GameController.screenId = 12;
    GameController.result = 7;
    return 1;
    case -2:
    case -1:
    return 1;
    }
  }

 
 public final void tick()
 {
  // A character pending for over 1000 ms is committed as if the move-right key were pressed.
  if (lastKeyTime != -1L) { // if not in look mode
  long timePassed = System.currentTimeMillis() - lastKeyTime;
  if (timePassed > 1000) { 
   onKey(-4); }
  }
  if (java.lang.System.currentTimeMillis() - blinkTime >= 500) {
  cursorBlink = !cursorBlink;
  blinkTime = java.lang.System.currentTimeMillis(); }
 }

 
 public final int paint(Graphics g, int paramX, int paramY)
 {
  g.drawImage(GameController.background, (paramX / 2), (paramY / 2), Graphics.VCENTER|Graphics.HCENTER);
  
  TextFont.drawString(g, ScreenTable.getMidBits(ScreenTable.table[Screen.level][2]), -1, GameController.listTop);
  
  TextFont.drawText(g, title, -1, GameController.listBottom);
  
  for (int i=0; i<maxLength; i++)
  {
    if (i == cursor) {
     g.setColor(0xFF0000);
    g.drawChar(currentChar, charSpacing * (i + 1), paramY / 2,
    Graphics.BASELINE|Graphics.HCENTER);
   }
    else
     { g.setColor(0xFFFFFF);
    g.drawChar(text[i], charSpacing * (i + 1), paramY / 2,
    Graphics.BASELINE|Graphics.HCENTER); }
   }
   
  //draws the cursor while not typing
  int nextCharX = charSpacing * (cursor + 1) + 4;
  // The bar shows only when nothing is pending, during the on half of the 500 ms blink.
  if (lastKeyTime == -1 && cursorBlink)
  {
  g.setColor(0xFFFFE0);
  g.fillRect(nextCharX, (paramY / 2) - TextFont.lineHeight,
  2, TextFont.lineHeight);
  }
  
  return 5;
 }
  
  
}
