package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped into lines of a given width, drawn a number of lines at a time.
 */
public final class ScrollText extends TextRenderer {

	/* ------------------------------------------------------------------------ properties */

	/** The unwrapped source text. */
	private String source;

	/** The wrapped lines. */
	public String[] lines = null;
	public int lineCount;

	/* ------------------------------------------------------------------------ constructor */

	public ScrollText(String src, int maxWidth, TableCanvas host) {
		this.source = src;
		this.host = host;

		// show progress while the text is wrapped
		GameController.showingProgress = true;
		// The progress fields are set here while the text is wrapped.
		GameController.progressValue = 0;

		// first count the lines, then fill them
		lineCount = countWrappedLines(source, maxWidth);
		GameController.progressTotal = lineCount;
		lines = new String[lineCount];
		lineCount = wrapText(lines, source, maxWidth);

		GameController.showingProgress = false;
	}

	/* ------------------------------------------------------------------------ toolkit */

	/**
	 * Inserts lines at the given index, moving the following lines back.
	 * @param lines2
	 * @param count
	 * @param where
	 */
	public final void insertLines(String[] lines2, int count, int where) {
		// where must lie from 0 to lineCount, and lines2 needs count entries. For lineCount 5,
		// count 2 and where 1: old line 0, then two new lines, then old lines 1 to 4.
		String[] newLines = new String[count + lineCount];

		// copy the first half
		for (int i = 0; i < where; i++) newLines[i] = lines[i];

		// inject new lines
		for (int i = where; i < count + where; i++) newLines[i] = lines2[i - where];

		// append the last half
		for (int i = where + count; i < count + lineCount; i++) newLines[i] = lines[i - count];

		lines = newLines; lineCount += count;
	}

	/**
	 * Draws a number of lines starting at the given line index.
	 *
	 * @param gfx
	 *   The graphics context to draw on.
	 *
	 * @param anchor
	 *   Position of the first line; each further line is placed one font height below.
	 *
	 * @param start
	 *   At which line index to begin drawing the text lines.
	 *
	 * @param end
	 *   The number of lines to draw.
	 *
	 * @param scrollY
	 *   Passed on to the string drawing.
	 */
	public final void drawLines(Graphics gfx, int anchor, int start, int end, int scrollY) {

		// out of range: draw string 150 instead
		if (start < 0 || start >= lineCount) {
			// Any start outside the lines draws string 150 at the anchor instead.
			drawStringById(gfx, 150, -1, anchor, scrollY);
			return;
		}

		// end is a number of lines, not an index.
		for (int i = 0, j = start; i < end; i++, j++) {
			// stop after the last line
			if (j >= lineCount) return;

			drawString(gfx, lines[j], -1, (anchor + (i * fontHeight)), scrollY);
		}
	}
}
