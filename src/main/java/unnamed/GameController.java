/*
 * Drives screen navigation and drawing. enterScreen and processCommand look up the kind of
 * screenId in ScreenTable and build the matching ItemList subclass into the static screen field.
 * updateScreen advances finished splash-like screens and calls onSelect. paint draws either a
 * loading bar alone, or the current screen plus footer labels chosen by the code that the screen
 * returns. Nearly all state is static and shared with the screens, which read rowHeight, lineGap
 * and background for their layout, and the background image is loaded lazily.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController {

    public static TableCanvas game;
    public static int width;
    public static int height;
    public static int result;
    /**
     * When showingProgress is set, paint draws only a bar filled progressValue/progressTotal of
     * its inner width, so progressTotal must then be nonzero.
     */
    public static int progressValue;
    public static int progressTotal;
    public static boolean showingProgress;
    public static int screenId;
    public static int prevScreenId;
    /**
     * Durations handed to splash screens, picked by difficulty, so difficulty must stay in 0..2
     * whenever a splash is built.
     */
    public static final int[] screenDelays;
    public static Image background;
    private TextRenderer textRenderer;
    public static int difficulty;
    public static int lastScreenId;
    public static int rowHeight;
    public static int lineGap;
    public static boolean backgroundLoaded;
    /**
     * Packed selection fields that processCommand clears one at a time with x & ~(((x >> s) & m)
     * << s). For example, with bits 2-6 holding 5, the field shifted back is 20, and x & ~20
     * zeroes just that field and leaves every other bit alone.
     */
    public static int stateBits;
    public static boolean needsRepaint;
    public static ItemList screen;

    static {
        showingProgress = false;
        progressTotal = 0;
        progressValue = 0;
        screenDelays = new int[]{2000, 2000, 10000};
        background = null;
        lastScreenId = -1;
        backgroundLoaded = false;
        difficulty = 0;
        rowHeight = 0;
        lineGap = 0;
        stateBits = 0;
        needsRepaint = true;
        screen = null;
    }

    /**
     * Stores the size and canvas and starts on screen 0 with 0 as the previous screen. It derives
     * row metrics from TextRenderer.fontHeight after a TextRenderer has been built for this width,
     * and does not keep the renderer reference. With a 12-pixel font, rowHeight is 12 and lineGap
     * 36.
     */
    public GameController(int width, int height, TableCanvas game) {
        textRenderer = null;
        GameController.width = width;
        GameController.height = height;
        GameController.game = game;
        screenId = 0;
        prevScreenId = 0;
        if (textRenderer == null) {
            textRenderer = new TextRenderer(width);
        }
        textRenderer = null;
        rowHeight = TextRenderer.fontHeight;
        lineGap = rowHeight * 3;
    }

    /**
     * Returns at once when the flag is set, and loads nothing unless difficulty is 2 or more, so
     * on lower levels background stays null and paint calls this on each paint. On an IOException
     * the flag stays false and a later call retries; a collection is requested before and after
     * decoding.
     */
    public static void loadBackground() {

        if (backgroundLoaded) {
            return;
        }
        try {
            if (background == null) {
                if (difficulty >= 2) {
                    System.gc();
                    background = Image.createImage("/mnuback.png");
                    System.gc();
                    backgroundLoaded = true;
                }
            }
        } catch (IOException ioexception) {
            backgroundLoaded = false;
        }
    }

    /**
     * Only acts after a successful load. It also drops the current screen, so paint shows no
     * screen content until one is built again, and the next enterScreen tries to load the image
     * again.
     */
    public static void releaseBackground() {

        if (!backgroundLoaded) {
            return;
        }

        if (background != null) {
            background = null;
        }
        screen = null;
        System.gc();
        backgroundLoaded = false;
    }

    /**
     * Switches directly to newScreenId: it stores the size, saves the old id as prevScreenId,
     * clears stateBits and result, then builds a screen by kind. Only kinds 13, 4, 7, 8, 14 and 11
     * get their own class here; kinds such as 5, 10 and 15, which processCommand builds specially,
     * become a plain ScreenGame. For example, screen 32 has kind 13 and becomes a splash of
     * /publishsplash.png.
     */
    public final void enterScreen(int newScreenId, int width, int height) {
        needsRepaint = true;
        if (!backgroundLoaded) {
            loadBackground();
        }
        GameController.width = width;
        GameController.height = height;

        prevScreenId = screenId;
        screenId = newScreenId;
        stateBits = 0;
        result = 0;
        System.gc();

        if (ScreenTable.getKind(screenId) == 13) {
            screen = new SplashScreen(screenId, "/publishsplash.png", screenDelays[difficulty]);
        } else {
            if (ScreenTable.getKind(screenId) == 4) {
                // Item 0 is the row's title entry; for screen 9 that is pack(2, 95, 0), so the
                // menu gets tag 2.
                screen = new MenuScreen(screenId,
                        ScreenTable.getTag(screenId, 0));
            } else {
                if (ScreenTable.getKind(screenId) == 7) {
                    screen = new GameScreen(screenId);
                } else if (ScreenTable.getKind(screenId) == 8) {
                    screen = new HelpScreen(screenId);
                } else if (ScreenTable.getKind(screenId) == 14) {
                    screen = new TextInputScreen(screenId);
                } else if (ScreenTable.getKind(screenId) == 11) {
                    screen = new HelpScreen2(screenId, height);
                } else {

                    screen = new ScreenGame(screenId);
                }
            }
        }
    }

    /**
     * For kinds 3, 10 and 13 and for screen 31, a finished screen is advanced by sending 53 as if
     * it were pressed. onSelect then runs on whatever screen is now current, which may be the one
     * just built.
     */
    public final int updateScreen() {
        int kind;
        if ((((kind = ScreenTable.getKind(screenId)) == 3) || (kind == 10) || (kind == 13)) || (screenId == 31)) {
            if (screen.isFinished()) {
                processCommand(53);
            }
        }

        if (screen != null) {
            screen.onSelect();
        }

        return result;
    }

    /**
     * Handles one key. Back (-7) picks the next screenId from the table below and then acts as 53.
     * Any other key goes to screen.itemHeight, whose return is the chosen item; -1 stops before
     * any rebuild unless BIGPoolMIDP1.storeFull is set. On 53, 8 or -6 a screen is built for the
     * kind of the current screenId, and ItemList.scrollOffset gets the item.
     */
    public static void processCommand(int key) {
        int screenItemId = 1;

        // On screens 15, 32 and 22 every key, even back, becomes 53, so the back table never runs
        // there and any press advances.
        if (((screenId == 15) || (screenId == 32)) || (screenId == 22)) {
            key = 53;
        }

        if (key == -7) {

            // Breaking out of this labelled block skips the generic return to prevScreenId below;
            // a plain break from the switch, as in default and case 6, reaches it.
            handled: {
                switch (screenId) {
                    case 0:
                    case 7:
                    case 8:
                    case 11:
                    case 14:
                    case 15:
                    case 19:
                    case 20:
                    case 22:
                    case 25:
                    case 26:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 41:
                        // Back keeps screenId here and uses the saved scroll offset as the item,
                        // so the same screen is rebuilt at its current position.
                        screenItemId = ItemList.scrollOffset;
                        break handled;
                    case 1:
                    case 13:
                    case 16:
                    case 28:
                    case 36:
                        stateBits = 0;
                        screenId = 38;
                        break handled;
                    case 2:
                        screenId = 13;
                        break handled;
                    case 3:
                        // While a saved game is in progress, back from screen 3 leads to screen 1;
                        // otherwise it leads to screen 36, whose row is screen 1's row without its
                        // first item.
                        if (SaveManager.stateData.gameInProgress) {
                            screenId = 1;
                        } else {
                            screenId = 36;
                        }
                        screenItemId = 1;
                        break handled;
                    case 4:
                        stateBits = stateBits & ~ScreenTable.shiftLeft((stateBits >> 2) & 31, 2);
                        screenId = 2;
                        break handled;
                    case 6:
                        // From screen 6, back does nothing when the previous screen was 7, 19 or
                        // 20; otherwise the plain break falls through to the generic return.
                        if ((prevScreenId != 7) && (prevScreenId != 19) && (prevScreenId != 20))
                            break;
                        return;
                    case 9:
                    case 10:
                    case 38:
                        stateBits = 0;
                        screenId = 0;
                        break handled;
                    case 17:
                        stateBits = stateBits & ~ScreenTable.shiftLeft((stateBits >> 2) & 31, 2);
                        screenId = 16;
                        break handled;
                    case 18:
                        // This clears a 3-bit field at bits 7-9, narrower than the 5-bit field
                        // cleared at bit 7 for screens 3 and 17.
                        stateBits = stateBits & ~ScreenTable.shiftLeft((stateBits >> 7) & 7, 7);
                        screenId = 17;
                        break handled;
                    case 27:
                        stateBits = 0;
                        screenId = prevScreenId;
                        break handled;
                    case 34:
                        // Screen 34 handles back through its own itemHeight and ignores the
                        // return; no screen is rebuilt.
                        screen.itemHeight(key);
                        return;
                    default:
                        break;
                }

                // Any other screen goes back to the previous one, clearing that screen's selection bits.
                if (prevScreenId == 18) {
                    stateBits = stateBits & ~ScreenTable.shiftLeft((stateBits >> 15) & 15, 15);
                } else {
                    if (prevScreenId == 3) {
                        stateBits = stateBits & ~ScreenTable.shiftLeft((stateBits >> 2) & 31, 2);
                        stateBits = stateBits & ~ScreenTable.shiftLeft((stateBits >> 7) & 31, 7);
                    } else {
                        if (prevScreenId == 17) {
                            stateBits = stateBits & ~ScreenTable.shiftLeft((stateBits >> 7) & 31, 7);
                        }
                    }
                }

                screenId = prevScreenId;
            }
            key = 53;
        } else if (screen != null) {
            // LevelSelectScreen and ScoreScreen both return -1 here, so on those screens keys only
            // change the view.
            screenItemId = screen.itemHeight(key);
        }

        // While the flag is set, navigation goes to screen 41 with item 0 and the intended target
        // saved as prevScreenId; this also overrides a -1 from the screen.
        if (BIGPoolMIDP1.storeFull) {

            prevScreenId = screenId;
            screenId = 41;
            screenItemId = 0;
        }

        if (screenItemId == -1) {
            return;
        }
        if ((key == 53) || (key == 8) || (key == -6)) {
            // These results block the rebuild, even though screenId may already have been changed
            // above.
            if ((result == 1) || (result == 7) || (result == 12) || (result == 9)) {
                return;
            }
            System.gc();

            // Unlike enterScreen, this switch gives kinds 5, 10, 1, 2, 3, 15 and 6 their own
            // screens, and uses a different splash image for each of kinds 10, 3 and 13.
            switch (ScreenTable.getKind(screenId)) {
                case 5:
                    screen = new LevelSelectScreen(screenId, height);
                    break;
                case 4:
                    screen = new MenuScreen(screenId, ScreenTable.getTag(screenId, screenItemId));
                    break;
                case 8:
                    screen = new HelpScreen(screenId);
                    break;
                case 11:
                    screen = new HelpScreen2(screenId, height);
                    break;
                case 7:
                    screen = new GameScreen(screenId);
                    break;
                case 10:
                    screen = new SplashScreen(screenId, "/logoscreen.png", screenDelays[difficulty]);
                    break;
                case 1:
                    // Timed screens get the chosen item's tag, with 20 for kind 1 and 5 for kind
                    // 2; the item is then reset so scrollOffset starts at 0.
                    screen = new TimedScreen(screenId, ScreenTable.getTag(screenId, screenItemId), 20);
                    screenItemId = 0;
                    break;
                case 2:
                    screen = new TimedScreen(screenId, ScreenTable.getTag(screenId, screenItemId), 5);
                    screenItemId = 0;
                    break;
                case 3:
                    screen = new SplashScreen(screenId, "/bladelogo.png", screenDelays[difficulty]);
                    break;
                case 13:
                    screen = new SplashScreen(screenId, "/publishsplash.png", screenDelays[difficulty]);
                    break;
                case 15:
                    screen = new ScoreScreen(screenId, height);
                    break;
                case 14:
                    screen = new TextInputScreen(screenId);
                    break;
                case 6:
                    screen = new StatusScreen(screenId);
                    break;
                default:
                    screen = new ScreenGame(screenId);
                    break;
            }

            if (screen != null) {
                ItemList.scrollOffset = screenItemId;
            }
            System.gc();
        }
    }

    /**
     * For a 176 by 208 screen the bar spans x 17 to 159 and y 197 to 205. With progress 1 of 2,
     * the white fill is 1 * (142 - 2) / 2 = 70 pixels wide and 6 high, inset one pixel inside the
     * red bar.
     */
    public final void paint(Graphics g) {
        int width = GameController.width;

        if (showingProgress) {

            int barLeft = width / 10;

            int barRight = width - barLeft;

            int barTop = height * 95 / 100;

            int barBottom = barTop + height * 4 / 100;

            g.setColor(0xff0000);
            g.fillRect(barLeft, barTop, barRight - barLeft, barBottom - barTop);

            int fillWidth = progressValue * (barRight - barLeft - 2) / progressTotal;

            g.setColor(0xffffff);
            g.fillRect(barLeft + 1, barTop + 1, fillWidth, barBottom - (barTop + 2));
        } else {
            int footer = 0;
            if (background == null) {
                loadBackground();
            }
            if (screen != null) {
                footer = screen.drawItem(g, width, height);
            }

            // The code returned by drawItem picks the footer. Codes 1, 3 and 5 put string 9
            // right-aligned on the bottom row, and 6 puts string 146 there. Codes 4, 5 and 6 put
            // string 21 at the bottom left; otherwise 1 and 2 put string 131 there. Code 0 draws
            // nothing.
            if ((footer == 1) || (footer == 5) || (footer == 3)) {
                TextRenderer.drawStringById(g, 9, (width - TextRenderer.stringWidth2(TextRenderer.getString(9))), (height - TextRenderer.fontHeight), -1);
            }

            if (footer == 6) {
                TextRenderer.drawStringById(g, 146, (width - TextRenderer.stringWidth2(TextRenderer.getString(146))), (height - TextRenderer.fontHeight), -1);
            }
            if ((footer == 4) || (footer == 5) || (footer == 6)) {
                TextRenderer.drawStringById(g, 21, 0, (height - TextRenderer.fontHeight), -1);
            } else {
                if ((footer == 2) || (footer == 1)) {
                    TextRenderer.drawStringById(g, 131, 0, (height - TextRenderer.fontHeight), -1);
                }
            }

            if (footer == 7) {

                // Footer 7 draws string 117 at the bottom left, with last argument 0xffffe0 on
                // screens 22 and 15 and 0 elsewhere.
                if ((screenId == 22)
                        || (screenId == 15)) {
                    TextRenderer.drawStringById(g, 117, 0, (height - TextRenderer.fontHeight), 0xffffe0);
                } else {
                    TextRenderer.drawStringById(g, 117, 0, (height - TextRenderer.fontHeight), 0);
                }
            }
        }
    }
}
