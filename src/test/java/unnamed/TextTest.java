/*
 * Tests that the bitmap font draws string ids and wrapped text sections only where it measured
 * them, and that wrapping every section read from the text resources keeps each line under the
 * wrap width without losing text. The fonts keep their screen width in static state, so
 * constructing a font with a new width changes what later measure and wrap calls see.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
    @BeforeClass
    public static void setUp() {
        HostFixture.setUp();
        // The instance is discarded; only its effect on BitmapFont's static fields such as
        // lineHeight and wrapWidth is used, here for a 176 px screen.
        new BitmapFont(176);
    }

    /** Counts the white glyph pixels of image in the rectangle x, y, w, h. */
    private static int whitePixels(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Masking drops the alpha byte so only the colour is compared, and only pure white
            // counts.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }

    private static Image blackScreen() {
        // A black 176 by 220 screen makes every white pixel counted afterwards come from drawn
        // glyphs.
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        return image;
    }

    @Test
    public void drawsStringIdAndWrappedHelpSectionAsGlyphs() {
        Image image = blackScreen();
        Graphics g = image.getGraphics();
        assertEquals(16, BitmapFont.lineHeight);
        // id 87 is the main menu title, drawn at the top left
        int width = BitmapFont.measure(BitmapFont.getString(87));
        BitmapFont.drawStringById(g, 87, 0, 0, -1);
        assertTrue(whitePixels(image, 0, 0, width, 16) > 20);
        // No white to the right of the measured width shows that measure agrees with what is
        // drawn.
        assertEquals(0, whitePixels(image, width, 0, 176 - width, 16));

        TextPanel panel = new TextPanel(176, "/rules.txt", 1);
        assertTrue(panel.lineCount() > 3);
        // The assertions expect three 16 px lines starting at y 32, covering rows 32 to 79.
        panel.paintLines(g, 32, 0, 3, -1);
        for (int i = 0; i < 3; i++) {
            assertTrue(whitePixels(image, 0, 32 + i * 16, 176, 16) > 20);
        }
        // Row 80 is 32 + 3 * 16, and 140 is the remaining 220 - 80 rows, so nothing is drawn below
        // the third line.
        assertEquals(0, whitePixels(image, 0, 80, 176, 140));
    }

    private static String section(String resource, int k) throws Exception {
        InputStream in = TextTest.class.getResourceAsStream(resource);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        // Index 0 is any text before the first '#', so section k is the text after the k-th '#'.
        String text = new String(out.toByteArray(), "US-ASCII").split("#")[k];
        // Line breaks become spaces so the expected text matches lines joined with single spaces.
        return text.replace("\r\n", " ").trim();
    }

    /** Every section the code asks for exists, and wrapping keeps its text and fits the width. */
    @Test(timeout = 10000)
    public void wrapsEverySectionTheCodeReadsWithinWidthAndLosesNoText() throws Exception {
        String[] files = {"/rules.txt", "/about.txt", "/trickdesc.txt", "/tutorialstrings.txt"};
        // The number of sections checked in each file, counted from 1.
        int[] sections = {5, 4, 5, 5};
        for (int f = 0; f < files.length; f++) {
            for (int k = 1; k <= sections[f]; k++) {
                TextPanel panel = new TextPanel(176, files[f], k);
                StringBuffer joined = new StringBuffer();
                for (int i = 0; i < panel.lineCount(); i++) {
                    String line = panel.getLines()[i];
                    assertTrue(line, BitmapFont.measure(line) < BitmapFont.wrapWidth);
                    joined.append(i > 0 ? " " : "").append(line);
                }
                assertEquals(section(files[f], k), joined.toString());
            }
        }
        // On a 96 px screen some words fill a whole line, and are broken there.
        new BitmapFont(96);
        for (int k = 1; k <= 5; k++) {
            TextPanel panel = new TextPanel(96, "/rules.txt", k);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < panel.lineCount(); i++) {
                assertTrue(BitmapFont.measure(panel.getLines()[i]) < BitmapFont.wrapWidth);
                joined.append(panel.getLines()[i]);
            }
            // A word broken across lines is rejoined without a space, so spaces are removed on
            // both sides and only the characters are compared.
            assertEquals(section("/rules.txt", k).replace(" ", ""), joined.toString().replace(" ", ""));
        }
        // Restores the 176 px width that the other tests in this class rely on.
        new BitmapFont(176);
    }

    @Test
    public void everyStringIdUpTo150HasText() {
        for (int id = 0; id <= 150; id++) {
            assertTrue(BitmapFont.getString(id).trim().length() > 0);
        }
        // An id past the table, here 400, is expected to give the same text as id 150.
        assertEquals(BitmapFont.getString(150), BitmapFont.getString(400));
    }

    /** On a 96 px screen some words fill a whole line; TextFont breaks them and keeps the text. */
    @Test
    public void textFontBreaksAWordWiderThanTheLineAndLosesNoText() throws Exception {
        new TextFont(96);
        for (int k = 1; k <= 5; k++) {
            TextLines text = new TextLines("/rules.txt", k);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < text.lineCount; i++) {
                assertTrue(text.lines[i], TextFont.measureWidth(text.lines[i]) < TextFont.wrapWidth);
                joined.append(text.lines[i]);
            }
            assertEquals(section("/rules.txt", k).replace(" ", ""), joined.toString().replace(" ", ""));
        }
    }
}
