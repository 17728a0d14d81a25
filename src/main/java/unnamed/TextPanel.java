package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width into lines that are drawn with BitmapFont.
 */
public class TextPanel
extends BitmapFont {
    private String text;
    private String[] lines = null;
    private int lineCount;

    public TextPanel(int width, String resourceName, int section) {
        this.text = resourceName;
        // The first pass only counts lines to size the array. The second fills it, and its count
        // is the one kept.
        this.lineCount = this.wrapText(this.text, section);
        this.lines = new String[this.lineCount];
        this.lineCount = this.wrapInto(this.lines, this.text, section);
    }

    public String[] getLines() {
        return this.lines;
    }

    /**
     * Inserts newLineCount lines from the given array before line position, which must lie in
     * 0..lineCount. Example: lines a, b, c with x, y inserted at 1 give a, x, y, b, c.
     */
    public void insertLines(String[] newLines, int newLineCount, int position) {
        String[] combined = new String[newLineCount + this.lineCount];
        int i = 0;
        while (i < position) {
            combined[i] = this.lines[i];
            ++i;
        }
        i = position;
        while (i < newLineCount + position) {
            combined[i] = newLines[i - position];
            ++i;
        }
        i = position + newLineCount;
        while (i < newLineCount + this.lineCount) {
            combined[i] = this.lines[i - newLineCount];
            ++i;
        }
        this.lines = combined;
        this.lineCount += newLineCount;
    }

    public int lineCount() {
        return this.lineCount;
    }

    /**
     * Draws up to count lines starting at line firstLine, each one lineHeight further from y. A
     * start outside the text draws nothing, and drawing stops at the last line.
     */
    public void paintLines(Graphics graphics, int y, int firstLine, int count, int rgb) {
        if (firstLine < 0 || firstLine >= this.lineCount) {
            return;
        }
        int i = 0;
        int line = firstLine;
        while (i < count) {
            if (line >= this.lineCount) {
                return;
            }
            BitmapFont.drawString(graphics, this.lines[line], -1, y + i * BitmapFont.lineHeight, rgb);
            ++i;
            ++line;
        }
    }
}
