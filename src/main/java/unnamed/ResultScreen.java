/*
 * Lets the player type a name for a break score with phone-style multi-tap keys, then stores it in
 * the score table. measure handles each key: digit keys 2 to 9 cycle a pending letter held in
 * currentChar, and other codes move the cursor, erase or commit. reset commits a letter that has
 * waited more than a second and blinks the caret. render draws the cells and shows the pending
 * letter at the cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ResultScreen extends StageScreen
{
    public ResultScreen() {
        this.currentChar = ' ';
        this.cycleLength = -1;
        this.pressCount = -1;
        this.keyIndex = -1;
        this.lastKey = 0;
        this.lastPressTime = -1L;
        this.cellWidth = 0;
        this.maxLength = 5;
        // keyChars holds the first lowercase letter for keys 2 to 9, and charOffset of -32 turns
        // it upper-case, so key 2 starts at 'A'; slots 0 and 1 are never reached, because keyIndex
        // is only set to 2 through 9. keyCycleLengths gives the press count at which the key's
        // digit appears instead of a letter.
        this.keyChars = new char[] { '0', '1', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w' };
        this.keyCycleLengths = new int[] { 1, 1, 4, 4, 4, 4, 4, 5, 4, 5, 0 };
        this.charOffset = -32;
        CellCursor.lastIndex = 0;
        this.text = new char[this.maxLength];
        for (int i = 0; i < this.maxLength; ++i) {
            this.text[i] = ' ';
        }
        this.cursor = 0;
    }

    public ResultScreen(final int selectedIndex, final int height) {
        this.currentChar = ' ';
        this.cycleLength = -1;
        this.pressCount = -1;
        this.keyIndex = -1;
        this.lastKey = 0;
        this.lastPressTime = -1L;
        this.cellWidth = 0;
        this.maxLength = 5;
        this.keyChars = new char[] { '0', '1', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w' };
        this.keyCycleLengths = new int[] { 1, 1, 4, 4, 4, 4, 4, 5, 4, 5, 0 };
        this.charOffset = -32;
        CellCursor.lastIndex = selectedIndex;
        this.maxLength = SaveManager.scoreData.colCount;
        this.text = new char[this.maxLength];
        // The array allocated above is replaced by the table's blankRow itself, so edits write
        // straight into it. maxLength must not exceed its length.
        this.text = SaveManager.scoreData.blankRow;
        this.cursor = 0;
        this.currentChar = this.text[0];
        // Cells are spaced evenly with one spare step, each centred at cellWidth*(i+1): a
        // 176-pixel screen and five cells give a width of 29 and centres from 29 to 145.
        this.cellWidth = ScreenManager.screenWidth / (this.maxLength + 1);
        ResultScreen.title = new String(new StringBuffer().append(BitmapFont.getString(148)).append(PoolGame.breakScore).toString());
        ResultScreen.blinkTime = System.currentTimeMillis();
    }

    /**
     * Returns 1 for most keys; '#' and every multi-tap digit press return -1.
     */
    public final int measure(final int lastKey) {
        switch (lastKey) {
            // Keys '0' and '1' write their digit straight into the cursor cell and advance,
            // wrapping to the first cell after the last; any pending letter is replaced rather
            // than stored.
            case 48: {
                this.text[this.cursor] = '0';
                ++this.cursor;
                if (this.cursor > this.maxLength - 1) {
                    this.cursor = 0;
                }
                this.currentChar = this.text[this.cursor];
                this.lastPressTime = -1L;
                this.lastKey = -1;
                return 1;
            }
            case 49: {
                this.text[this.cursor] = '1';
                ++this.cursor;
                if (this.cursor > this.maxLength - 1) {
                    this.cursor = 0;
                }
                this.currentChar = this.text[this.cursor];
                this.lastPressTime = -1L;
                this.lastKey = -1;
                return 1;
            }
            case 35: {
                this.lastKey = -1;
                return -1;
            }
            case 42: {
                this.lastKey = -1;
                return 1;
            }
            // Code 2 stores the pending letter and steps left, wrapping from the first cell to the
            // last.
            case 2: {
                this.text[this.cursor] = this.currentChar;
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = this.maxLength - 1;
                }
                this.currentChar = this.text[this.cursor];
                this.lastPressTime = -1L;
                this.lastKey = -1;
                return 1;
            }
            // Code 5 stores the pending letter and steps right, but stays on the last cell instead
            // of wrapping; reset uses this code to commit a timed-out letter.
            case 5: {
                this.text[this.cursor] = this.currentChar;
                ++this.cursor;
                if (this.cursor > this.maxLength - 1) {
                    --this.cursor;
                }
                this.lastPressTime = -1L;
                this.currentChar = this.text[this.cursor];
                this.lastKey = -1;
                return 1;
            }
            // Code -7 blanks the cursor cell and steps left, stopping at the first cell.
            case -7: {
                this.text[this.cursor] = ' ';
                if (this.cursor > 0) {
                    --this.cursor;
                }
                this.currentChar = this.text[this.cursor];
                this.lastPressTime = -1L;
                this.lastKey = -1;
                return 1;
            }
            // A pending letter is committed first. The name is kept as the next default and
            // inserted with the break before everything is persisted, and the break is cleared
            // afterwards.
            case -6: {
                if (this.lastPressTime != -1L) {
                    this.text[this.cursor] = this.currentChar;
                }
                SaveManager.scoreData.setBlankRow(this.text);
                SaveManager.scoreData.insertScore(this.text, PoolGame.breakScore);
                SaveManager.writeSave();
                PoolGame.breakScore = 0;
                ScreenManager.currentId = 12;
                ScreenManager.lastResult = 7;
                return 1;
            }
            case 1:
            case 6: {
                return 1;
            }
            default: {
                // Same key again: with cycle length 4 on key 2, presses 1 to 3 give 'A', 'B' and
                // 'C', press 4 gives '2', and press 5 restarts at 'A' with pressCount 1. No timing
                // is checked here; the commit paths clear lastKey, including the one reset
                // triggers.
                if (lastKey == this.lastKey) {
                    this.lastPressTime = System.currentTimeMillis();
                    ++this.pressCount;
                    if (this.pressCount == this.cycleLength) {
                        this.currentChar = (char)(this.keyIndex + 48);
                    }
                    else if (this.pressCount > this.cycleLength) {
                        this.pressCount = 1;
                        this.currentChar = this.keyChars[this.keyIndex];
                        this.currentChar += this.charOffset;
                    }
                    else {
                        ++this.currentChar;
                    }
                }
                else {
                    switch (lastKey) {
                        case 50: {
                            this.keyIndex = 2;
                            break;
                        }
                        case 51: {
                            this.keyIndex = 3;
                            break;
                        }
                        case 52: {
                            this.keyIndex = 4;
                            break;
                        }
                        case 53: {
                            this.keyIndex = 5;
                            break;
                        }
                        case 54: {
                            this.keyIndex = 6;
                            break;
                        }
                        case 55: {
                            this.keyIndex = 7;
                            break;
                        }
                        case 56: {
                            this.keyIndex = 8;
                            break;
                        }
                        case 57: {
                            this.keyIndex = 9;
                            break;
                        }
                        default: {
                            this.keyIndex = -1;
                            break;
                        }
                    }
                    // Codes outside '2'..'9' leave the text and lastKey untouched.
                    if (this.keyIndex == -1) {
                        return 1;
                    }
                    this.lastKey = lastKey;
                    this.pressCount = 1;
                    // A different digit key first commits the pending letter and advances with
                    // wrap, then starts on the new key's first letter.
                    if (this.lastPressTime != -1L) {
                        this.text[this.cursor] = this.currentChar;
                        ++this.cursor;
                        if (this.cursor > this.maxLength - 1) {
                            this.cursor = 0;
                        }
                    }
                    this.lastPressTime = System.currentTimeMillis();
                    this.currentChar = this.keyChars[this.keyIndex];
                    this.currentChar += this.charOffset;
                    this.cycleLength = this.keyCycleLengths[this.keyIndex];
                }
                CellCursor.cellCount = 0;
                return -1;
            }
        }
    }

    /**
     * A pending letter older than 1000 ms is committed through measure(5), which also moves right.
     * Separately, the caret visibility flips every 500 ms, timed by the static blinkTime.
     */
    public final void reset() {
        final long lastPressTime = this.lastPressTime;
        long idleTime = 0L;
        if (lastPressTime != -1L) {
            final long currentTimeMillis = System.currentTimeMillis();
            idleTime = currentTimeMillis - this.lastPressTime;
            if (idleTime > 1000L) {
                this.measure(5);
            }
        }
        if (System.currentTimeMillis() - ResultScreen.blinkTime >= 500L) {
            ResultScreen.cursorVisible = !ResultScreen.cursorVisible;
            ResultScreen.blinkTime = System.currentTimeMillis();
        }
    }

    public final int render(final Graphics graphics, final int width, final int height) {
        // Anchor 3 centres the background on the given size; anchor 33 centres each character
        // horizontally on its cell, with its bottom at mid-height.
        graphics.drawImage(ScreenManager.backgroundImage, width / 2, height / 2, 3);
        BitmapFont.drawStringById(graphics, CellTable.getStringId(CellTable.cells[CellCursor.lastIndex][2]), -1, BitmapFont.lineHeight, -1);
        BitmapFont.drawString(graphics, ResultScreen.title, -1, BitmapFont.lineHeight * 3, -1);
        for (int i = 0; i < this.maxLength; ++i) {
            // The cursor cell shows currentChar in red (0xFF0000), so a letter that is still
            // cycling is visible before it is stored in text.
            if (i == this.cursor) {
                graphics.setColor(16711680);
                graphics.drawChar(this.currentChar, this.cellWidth * (i + 1), height / 2, 33);
            }
            else {
                graphics.setColor(16777215);
                graphics.drawChar(this.text[i], this.cellWidth * (i + 1), height / 2, 33);
            }
        }
        final int caretX = this.cellWidth * (this.cursor + 1) + 4;
        // The 2-pixel caret beside the cursor cell is drawn only while no letter is pending and
        // the blink phase is on.
        if (this.lastPressTime == -1L && ResultScreen.cursorVisible) {
            graphics.setColor(16777184);
            graphics.fillRect(caretX, height / 2 - BitmapFont.lineHeight, 2, BitmapFont.lineHeight);
        }
        // 5 puts string 146 at the right and 21 at the left.
        return 5;
    }
    
    private char currentChar;
    private int cycleLength;
    private int pressCount;
    private int keyIndex;
    private int lastKey;
    /**
     * Time of the last multi-tap press, or -1 when no letter is pending; commits and cursor moves
     * set it back to -1.
     */
    private long lastPressTime;
    private int cursor;
    private int cellWidth;
    private int maxLength;
    private char[] text;
    private final char[] keyChars;
    private final int[] keyCycleLengths;
    private int charOffset;
    /**
     * Static, and set only by the two-argument constructor.
     */
    private static String title;
    private static boolean cursorVisible = true;
    private static long blinkTime;
}
