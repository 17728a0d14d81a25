/*
 * Loads text resources and draws text in one small proportional font. The constructor reads
 * /strings.txt twice, first counting '\r' to size the tables and then storing each non-empty line;
 * after that, getString and drawStringById serve lines by number. countWrappedLines and wrapText
 * walk a resource in the same way, first to size and then to fill an array of lines that fit in
 * 70% of the screen width, optionally limited to one '#'-separated section. The draw methods
 * resolve the -1 and -2 position codes against the clip size.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
    public TextRenderer() {
    }

    public TextRenderer(final int screenWidthParam) {
        TextRenderer.screenWidth = screenWidthParam;
        // Wrap width is 70% of the screen, rounded down: 240 pixels gives 168. Font.getFont(64, 0,
        // 8) asks for the proportional face, plain style and small size.
        TextRenderer.wrapWidth = TextRenderer.screenWidth * 70 / 100;
        TextRenderer.font = Font.getFont(64, 0, 8);
        TextRenderer.fontHeight = TextRenderer.font.getHeight();
        TextRenderer.spaceWidth = TextRenderer.font.charWidth(' ');
        // The table is sized by the '\r' count, which can exceed the number of lines loadStrings
        // stores, since blank lines are skipped; slots that are not filled stay null.
        TextRenderer.stringCount = this.countLines("/strings.txt");
        TextRenderer.strings = new char[TextRenderer.stringCount][];
        TextRenderer.stringLengths = new int[TextRenderer.stringCount];
        this.loadStrings(TextRenderer.strings, TextRenderer.stringLengths, "/strings.txt");
    }

    /**
     * Counts carriage returns, so only lines ending in '\r' count; a read error ends the count
     * early.
     */
    private final int countLines(final String s) {
        int rows = 0;
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(this.getClass().getResourceAsStream(s), "US-ASCII");
            for (int read = inputStreamReader.read(); read > -1; read = inputStreamReader.read()) {
                if ((char)read == '\r') {
                    ++rows;
                }
            }
        }
        catch (IOException ex) {}
        finally {
            try {
                inputStreamReader.close();
            }
            catch (Exception ex2) {}
        }
        return rows;
    }

    public final int countWrappedLines(final String s, final int index) {
        InputStreamReader inputStreamReader = null;
        int lineLen = 0;
        int wordLen = 0;
        int lap = 0;
        int rows = 0;
        try {
            inputStreamReader = new InputStreamReader(this.getClass().getResourceAsStream(s), "US-ASCII");
            // skip to the requested '#'-separated section
            if (index != -1) {
                while (lap != index) {
                    if ((char)inputStreamReader.read() == '#') {
                        ++lap;
                    }
                }
            }
            for (int read2 = inputStreamReader.read(); read2 > -1; read2 = inputStreamReader.read()) {
                final char c = (char)read2;
                if (index != -1 && c == '#') {
                    break;
                }
                // A space adds spaceWidth and ends the word, and a printable character other than
                // '"' adds its font width; everything else, including '\r' and '\n', adds nothing.
                final int charIndex = charIndex(c);
                if (charIndex == -2) {
                    lineLen += TextRenderer.spaceWidth;
                    wordLen = 0;
                }
                else if (charIndex >= 0 && c != '\"') {
                    final int charWidth = TextRenderer.font.charWidth(c);
                    lineLen += charWidth;
                    wordLen += charWidth;
                }
                if (lineLen >= TextRenderer.wrapWidth) {
                    // the current word moves on to the next line
                    lineLen = wordLen;
                    ++rows;
                }
                else if (c == '\r') {
                    // Every '\r' counts, as wrapText also stores a line of zero-width characters;
                    // blank lines only make the count larger.
                    lineLen = 0;
                    wordLen = 0;
                    ++rows;
                }
            }
        }
        catch (Exception ex2) {}
        finally {
            try {
                inputStreamReader.close();
            }
            catch (Exception ex) {}
        }
        return rows;
    }

    /**
     * Fills array from row 0 and returns the row count, so array needs at least as many slots as
     * countWrappedLines gives for the same resource and index. host must be set, because each
     * stored line bumps GameController.progressValue and calls host.refreshScreen; showingProgress
     * stays set for the whole call.
     */
    public final int wrapText(final String[] array, final String s, final int index) {
        InputStreamReader inputStreamReader = null;
        int lineLen = 0;
        int wordLen = 0;
        int wordSize = 0;
        int rows = 0;
        GameController.showingProgress = true;
        try {
            inputStreamReader = new InputStreamReader(this.getClass().getResourceAsStream(s), "US-ASCII");
            final StringBuffer sb = new StringBuffer();
            final StringBuffer word = new StringBuffer();
            int lap = 0;
            // skip to the requested '#'-separated section
            if (index != -1) {
                while (lap != index) {
                    if ((char)inputStreamReader.read() == '#') {
                        ++lap;
                    }
                }
            }
            for (int read2 = inputStreamReader.read(); read2 > -1; read2 = inputStreamReader.read()) {
                final char c = (char)read2;
                if (index != -1 && c == '#') {
                    // end of the section; the progress flag is cleared below
                    break;
                }
                final int charIndex = charIndex(c);
                if (charIndex == -2) {
                    lineLen += TextRenderer.spaceWidth;
                    // wordSize counts the current word's characters. A space resets it, so the
                    // space stays on the current line.
                    wordSize = (wordLen = 0);
                }
                else if (charIndex >= 0 && c != '\"') {
                    final int charWidth = TextRenderer.font.charWidth(c);
                    lineLen += charWidth;
                    wordLen += charWidth;
                    ++wordSize;
                }
                // Quote and line-break characters never enter the line text.
                if (c != '\"' && c != '\r' && c != '\n') {
                    sb.append(c);
                }
                if (lineLen >= TextRenderer.wrapWidth) {
                    // move the unfinished word over to the next line; a word that fills the whole
                    // line is broken before the character that overflowed
                    if (wordSize == sb.length()) {
                        sb.insert(wordSize - 1, ' ');
                        wordSize = 1;
                        wordLen = TextRenderer.font.charWidth(c);
                    }
                    // Example: sb "HELLO WOR" with wordSize 3 moves "WOR" into word and leaves
                    // "HELLO ", then the trailing space is dropped and "HELLO" is stored. For one
                    // unbroken word "ABCDEFG", the inserted space gives "ABCDEF G", only 'G'
                    // moves, and "ABCDEF" is stored.
                    for (int i = wordSize; i > 0; --i) {
                        word.insert(0, sb.charAt(sb.length() - 1));
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    sb.setLength(sb.length() - 1);
                    array[rows] = sb.toString();
                    sb.setLength(0);
                    // The carried word starts the next line, and lineLen is set to its width.
                    sb.insert(0, word);
                    word.setLength(0);
                    lineLen = wordLen;
                    ++rows;
                    ++GameController.progressValue;
                    this.host.refreshScreen();
                }
                else if (c == '\r' && sb.length() > 0) {
                    array[rows] = sb.toString();
                    ++GameController.progressValue;
                    this.host.refreshScreen();
                    sb.setLength(0);
                    lineLen = 0;
                    wordLen = 0;
                    wordSize = 0;
                    ++rows;
                }
            }
        }
        catch (Exception ex2) {}
        finally {
            try {
                inputStreamReader.close();
            }
            catch (Exception ex) {}
        }
        // Reached after errors too, because exceptions are caught above, so the flag is cleared
        // whenever the walk ends.
        GameController.showingProgress = false;
        return rows;
    }

    /**
     * Collects characters up to each '\r', skipping quotes and '\n', and stores the line as a char
     * array, with its length in array2 when that is given; empty lines are not stored and use no
     * slot.
     */
    private final void loadStrings(final char[][] array, final int[] array2, final String s) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(this.getClass().getResourceAsStream(s), "US-ASCII");
            int stringIndex = 0;
            final StringBuffer sb = new StringBuffer();
            for (int read = inputStreamReader.read(); read > -1; read = inputStreamReader.read()) {
                final char c = (char)read;
                if (c == '\r' && sb.length() > 0) {
                    array[stringIndex] = new char[sb.length()];
                    sb.getChars(0, sb.length(), array[stringIndex], 0);
                    if (array2 != null) {
                        array2[stringIndex] = array[stringIndex].length;
                    }
                    sb.setLength(0);
                    ++stringIndex;
                }
                else if (c != '\"' && c != '\r' && c != '\n') {
                    sb.append(c);
                }
            }
        }
        catch (IOException ex) {}
        finally {
            try {
                inputStreamReader.close();
            }
            catch (IOException ex2) {}
        }
    }
    
    /**
     * Indices outside 0 to 149 fall back to string 150, so the resource needs at least 151
     * non-empty lines; each call returns a new String.
     */
    public static final String getString(final int index) {
        if (index < 150 && index >= 0) {
            return new String(TextRenderer.strings[index]);
        }
        return new String(TextRenderer.strings[150]);
    }

    /**
     * Maps ' ' to -2, printable ASCII '!' to '~' to 0 through 93 (for example, 'A' gives 32), and
     * anything else to -1.
     */
    public static int charIndex(final char c) {
        if (c == ' ') {
            return -2;
        }
        if (c >= '!' && c <= '~') {
            return c - '!';
        }
        return -1;
    }

    public static int charsWidth2(final char[] array) {
        return TextRenderer.font.charsWidth(array, 0, array.length);
    }

    public static int stringWidth2(final String s) {
        return TextRenderer.font.stringWidth(s);
    }

    /**
     * x of -1 centres in the clip and -2 aligns right; y of -1 centres and -2 aligns bottom.
     * Colour -1 means white. It returns count, or 1 when only a single line break was passed.
     */
    public static int drawChars(final Graphics graphics, final char[] array, final int count, int x, int y, final int color) {
        graphics.setFont(TextRenderer.font);
        // Centring uses the clip's size, not its position, and the width covers the whole array,
        // including any line break trimmed below: a 176-wide clip and 60-pixel text give x = 88 -
        // 30 = 58.
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        TextRenderer.fontHeight = graphics.getFont().getHeight();
        final int charsWidth = graphics.getFont().charsWidth(array, 0, array.length);
        if (x == -1) {
            x = clipWidth / 2 - charsWidth / 2;
        }
        if (x == -2) {
            x = clipWidth - charsWidth;
        }
        if (y == -1) {
            y = clipHeight / 2 - TextRenderer.fontHeight / 2;
        }
        if (y == -2) {
            y = clipHeight - TextRenderer.fontHeight;
        }
        int start = 0;
        int length = array.length;
        // A lone line break draws a space instead; otherwise one leading and one trailing '\r' or
        // '\n' are skipped.
        if (length == 1 && (array[0] == '\r' || array[0] == '\n')) {
            graphics.drawChar(' ', x, y, 0);
            return 1;
        }
        if (array[0] == '\r' || array[0] == '\n') {
            start = 1;
        }
        if (array[length - 1] == '\r' || array[length - 1] == '\n') {
            --length;
        }
        if (color == -1) {
            graphics.setColor(16777215);
        }
        else {
            graphics.setColor(color);
        }
        // Anchor 0 places x and y at the text's top-left corner.
        graphics.drawChars(array, start, length - start, x, y, 0);
        return count;
    }

    /**
     * Ids of 150 or more fall back to string 150, then drawString does the positioning and returns
     * the length.
     */
    public static int drawStringById(final Graphics graphics, final int id, final int x, final int y, final int color) {
        String s = null;
        if (id >= 150) {
            s = new String(TextRenderer.strings[150]);
        }
        else {
            s = new String(TextRenderer.strings[id]);
        }
        return drawString(graphics, s, x, y, color);
    }

    /**
     * Uses the same -1/-2 position codes and colour rule as drawChars, measures the whole string,
     * and returns the string's length.
     */
    public static int drawString(final Graphics graphics, final String s, int x, int y, final int color) {
        graphics.setFont(TextRenderer.font);
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int length = s.length();
        TextRenderer.fontHeight = graphics.getFont().getHeight();
        final int stringWidth = graphics.getFont().stringWidth(s);
        if (x == -1) {
            x = clipWidth / 2 - stringWidth / 2;
        }
        if (x == -2) {
            x = clipWidth - stringWidth;
        }
        if (y == -1) {
            y = clipHeight / 2 - TextRenderer.fontHeight / 2;
        }
        if (y == -2) {
            y = clipHeight - TextRenderer.fontHeight;
        }
        if (color == -1) {
            graphics.setColor(16777215);
        }
        else {
            graphics.setColor(color);
        }
        graphics.drawString(s, x, y, 0);
        return length;
    }
    
    /**
     * Canvas that wrapText refreshes after each stored line.
     */
    public TableCanvas host;
    public static int screenWidth;
    public static int wrapWidth;
    /**
     * Overwritten with the current font's height on every draw call.
     */
    public static int fontHeight;
    private static int spaceWidth;
    public static final int[] glyphIndexes = { 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
                                          40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
                                          54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65 };
    
    public static final int[] specialIndexes = { 82, 83, 84, 85, 86 };

    private static int[] stringLengths;
    private static char[][] strings;
    private static int stringCount;
    private static Font font;
}
