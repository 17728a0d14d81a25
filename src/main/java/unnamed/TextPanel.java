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

    public TextPanel(int n, String string, int n2) {
        this.text = string;
        // The first pass only counts lines to size the array. The second fills it, and its count
        // is the one kept.
        this.lineCount = this.wrapText(this.text, n2);
        this.lines = new String[this.lineCount];
        this.lineCount = this.wrapInto(this.lines, this.text, n2);
    }

    public String[] getLines() {
        return this.lines;
    }

    /**
     * Inserts n lines from the given array before line n2, which must lie in 0..lineCount.
     * Example: lines a, b, c with x, y inserted at 1 give a, x, y, b, c.
     */
    public void insertLines(String[] stringArray, int n, int n2) {
        String[] stringArray2 = new String[n + this.lineCount];
        int n3 = 0;
        while (n3 < n2) {
            stringArray2[n3] = this.lines[n3];
            ++n3;
        }
        n3 = n2;
        while (n3 < n + n2) {
            stringArray2[n3] = stringArray[n3 - n2];
            ++n3;
        }
        n3 = n2 + n;
        while (n3 < n + this.lineCount) {
            stringArray2[n3] = this.lines[n3 - n];
            ++n3;
        }
        this.lines = stringArray2;
        this.lineCount += n;
    }

    public int lineCount() {
        return this.lineCount;
    }

    /**
     * Draws up to n3 lines starting at line n2, each one lineHeight further from n. A start
     * outside the text draws nothing, and drawing stops at the last line.
     */
    public void paintLines(Graphics graphics, int n, int n2, int n3, int n4) {
        if (n2 < 0 || n2 >= this.lineCount) {
            return;
        }
        int n5 = 0;
        int n6 = n2;
        while (n5 < n3) {
            if (n6 >= this.lineCount) {
                return;
            }
            BitmapFont.drawString(graphics, this.lines[n6], -1, n + n5 * BitmapFont.lineHeight, n4);
            ++n5;
            ++n6;
        }
    }
}
