package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLines extends TextFont {

    private String text;
    public int lineCount;
    public String[] lines = null;

    public TextLines(String textKey, int maxLineWidth) {
        text = textKey;
        // Two passes: the count sizes the array, then lineCount takes whatever the load pass
        // reports filling.
        lineCount = countWrappedLines(text, maxLineWidth);
        lines = new String[lineCount];
        lineCount = loadWrappedLines(lines, text, maxLineWidth);
    }

    /**
     * position must lie in 0..lineCount. Inserting 2 lines at 1 into 3 gives [old0, new0, new1,
     * old1, old2].
     */
    public final void insertLines(String[] newLines, int newLineCount, int position) {
        String[] combined = new String[newLineCount + lineCount];
        int i = 0;

        for (int j = 0; j < position; ++j) {
            combined[j] = lines[j];
        }

        for (int j = position; j < newLineCount + position; ++j) {
            combined[j] = newLines[j - position];
        }

        for (int j = position + newLineCount; j < newLineCount + lineCount; ++j) {
            combined[j] = lines[j - newLineCount];
        }

        lines = combined;
        lineCount += newLineCount;
    }

    /**
     * A startLine outside 0..this.lineCount-1 draws nothing, and drawing stops at the last line. x
     * is used as the vertical position.
     */
    public final void drawLines(Graphics g, int x, int startLine, int lineCount, int highlightLine) {
        if (startLine < 0 || startLine >= this.lineCount) {
            return;
        }

        for (int i = 0; i < lineCount && startLine < this.lineCount; ++i, ++startLine) {
            drawText(g, lines[startLine], -1, x + i * lineHeight);
        }
    }
}
