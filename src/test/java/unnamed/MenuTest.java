/*
 * Drives ScreenManager through key sequences and checks the static state it leaves behind (screen,
 * currentId, lastResult, chosenMode, options), which PoolGame reads between frames. Each test
 * starts from a fresh store, so unlocks and high breaks are at their defaults. Because that state
 * is static rather than per instance, every test depends on the reset in setUp and not just on a
 * new manager. Some tests paint between keys, so that what a screen loads or lays out while
 * drawing is in place before the next key or check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives ScreenManager with the key codes PoolGame.keyPressed passes on (53 select, 1 up, 6 down,
 * -7 back, -6 left soft key) and checks what the game reads: currentId, lastResult, chosenMode
 * and the options bits.
 */
public class MenuTest {
    /**
     * Rebuilt before each test, but the values checked live in static fields of ScreenManager, not
     * in this instance.
     */
    private ScreenManager menus;

    @Before
    public void setUp() {
        HostFixture.setUp();
        // Deleting the save and resetting everything puts the locked players and challenges back
        // to their defaults, which the skip-over-locked key sequences below count on.
        SaveManager.deleteSave();
        SaveManager.resetAll();
        // The menus live after the splashes, where the menu background loads.
        ScreenManager.durationIndex = 3;
        // 176 by 220 matches the images that paint() and shown() draw into.
        menus = new ScreenManager(176, 220);
    }

    /**
     * Each code acts on whatever screen the previous code left open, so the order of the array is
     * the path through the menus.
     */
    private void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            menus.handleKey(codes[i]);
        }
    }

    /**
     * Draws into a throwaway image; tests call it where a screen's drawn state matters, such as
     * backgroundImage being loaded once the menu is reached.
     */
    private void paint() {
        menus.paint(Image.createImage(176, 220).getGraphics());
    }

    /**
     * Captures one frame at the current static screenHeight, so two frames can be compared pixel
     * by pixel with Arrays.equals.
     */
    private int[] shown() {
        int h = ScreenManager.screenHeight;
        Image image = Image.createImage(176, h);
        menus.paint(image.getGraphics());
        int[] rgb = new int[176 * h];
        image.getRGB(rgb, 0, 176, 0, 0, 176, h);
        return rgb;
    }

    @Test
    public void splashesPassToTheMainMenu() {
        // Going back before the splashes and dropping the background lets the test check that
        // reaching the main menu loads it again.
        ScreenManager.durationIndex = 0;
        menus.unloadBackground();
        menus.openScreen(31, 176, 220);
        // The first select leaves an ImageScreen, and three more reach menu 0.
        menus.handleKey(53);
        assertTrue(ScreenManager.screen instanceof ImageScreen);
        keys(new int[] {53, 53, 53});
        assertEquals(0, ScreenManager.currentId);
        assertTrue(ScreenManager.screen instanceof StageScreen);
        paint();
        assertNotNull(ScreenManager.backgroundImage);
    }

    @Test
    public void quickMatchStartsFromTheMainMenu() {
        menus.openScreen(0, 176, 220);
        // Select on the main menu's first item leads to screen 12, where updateScreen reports 1
        // and the options hold a one-frame, one-human match with two different players.
        menus.handleKey(53);
        assertEquals(12, ScreenManager.currentId);
        assertEquals(1, menus.updateScreen());
        assertEquals(1, ScreenManager.chosenMode);
        int bits = ScreenManager.options;
        assertEquals(1, CellTable.getHumanPlayers(bits));
        assertEquals(1, CellTable.getMatchFrames(bits));
        assertTrue(CellTable.getPlayerOne(bits) != CellTable.getPlayerTwo(bits));
    }

    @Test
    public void pickersSkipLockedPlayers() {
        menus.openScreen(0, 176, 220);
        // New game, then two players: player 1 goes up from 0 past the locked 19..4.
        keys(new int[] {6, 53, 6, 6, 53, 1});
        assertTrue(ScreenManager.screen instanceof ProgressScreen);
        paint();
        keys(new int[] {53, 6, 6, 53, 53});
        assertTrue(ScreenManager.screen instanceof StatusScreen);
        paint();
        menus.handleKey(53);
        assertEquals(1, ScreenManager.lastResult);
        assertEquals(1, ScreenManager.chosenMode);
        int bits = ScreenManager.options;
        assertEquals(2, CellTable.getHumanPlayers(bits));
        // 3 is where the single up press from player 0 lands once the locked 19 down to 4 are
        // skipped.
        assertEquals(3, CellTable.getPlayerOne(bits));
        assertEquals(2, CellTable.getPlayerTwo(bits));
        assertEquals(1, CellTable.getMatchFrames(bits));
        assertEquals(1, CellTable.getNewFrame(bits));
    }

    @Test
    public void trickShotChallengeStarts() {
        // Unlocking challenge 2 gives the down press past the locked challenge 1 somewhere to
        // land; getChallenge then reads 2.
        Setting.challenges[2] = true;
        menus.openScreen(0, 176, 220);
        // New game, trick shots, down from challenge 0 past the locked 1, then its description.
        keys(new int[] {6, 53, 6, 53, 6, 53});
        assertEquals(27, ScreenManager.currentId);
        assertTrue(ScreenManager.screen instanceof HelpScreen);
        menus.handleKey(53);
        assertEquals(1, ScreenManager.lastResult);
        assertEquals(2, ScreenManager.chosenMode);
        int bits = ScreenManager.options;
        assertEquals(2, CellTable.getChallenge(bits));
        assertEquals(1, CellTable.getHumanPlayers(bits));
        assertEquals(0, CellTable.getNewFrame(bits));
    }

    @Test
    public void optionsToggleAndStaySaved() {
        menus.openScreen(0, 176, 220);
        // Up past help and rules to the options, then tutorials and music.
        keys(new int[] {1, 1, 1, 53, 53, 6, 53});
        assertEquals(9, ScreenManager.currentId);
        // Closing the store and resetting stateData before openSave means the asserted values come
        // from the store, not from memory. Against the defaults (sound off, tutorials on), the two
        // toggles give tutorials off and sound on.
        SaveManager.closeStore();
        SaveManager.stateData.reset();
        SaveManager.openSave();
        assertFalse(SaveManager.stateData.tutorialsEnabled);
        assertTrue(SaveManager.stateData.soundEnabled);
    }

    @Test
    public void helpPageOpensAndBackReturns() {
        menus.openScreen(0, 176, 220);
        keys(new int[] {1, 1, 53, 53});
        assertEquals(23, ScreenManager.currentId);
        assertTrue(ScreenManager.screen instanceof HelpScreen);
        paint();
        // Down, select, then -7 (back) returns to screen 10.
        keys(new int[] {6, 53, -7});
        assertEquals(10, ScreenManager.currentId);
    }

    @Test
    public void afterAFrameTheNextIsRacked() {
        menus.openScreen(7, 176, 220);
        // Puts the value 1 at bit 14 of options before the key; after select, updateScreen returns
        // 7 and getNewFrame reads 1.
        ScreenManager.options |= CellTable.shiftBy(1, 14);
        paint();
        menus.handleKey(53);
        assertEquals(7, menus.updateScreen());
        assertEquals(1, CellTable.getNewFrame(ScreenManager.options));
    }

    @Test
    public void afterAMatchWonTheNextOpponentIsSetUpAndLostGoesHome() {
        // Screen 19 builds the next match from these: player one stays 1, player two moves from 2
        // to 4, and the match length of 3 frames carries over.
        PoolGame.playerIds[0] = 1;
        PoolGame.playerIds[1] = 2;
        PoolGame.matchFrames = 3;
        menus.openScreen(19, 176, 220);
        ScreenManager.options |= CellTable.shiftBy(1, 14);
        paint();
        menus.handleKey(53);
        assertEquals(6, ScreenManager.currentId);
        int bits = ScreenManager.options;
        assertEquals(1, CellTable.getHumanPlayers(bits));
        assertEquals(1, CellTable.getPlayerOne(bits));
        assertEquals(4, CellTable.getPlayerTwo(bits));
        assertEquals(3, CellTable.getMatchFrames(bits));
        menus.handleKey(53);
        assertEquals(1, ScreenManager.lastResult);

        // From screen 20, select goes home and clears options to 0, and updateScreen then reports
        // 0.
        menus.openScreen(20, 176, 220);
        ScreenManager.options |= CellTable.shiftBy(1, 14);
        menus.handleKey(53);
        assertEquals(0, ScreenManager.currentId);
        assertEquals(0, ScreenManager.options);
        assertEquals(0, menus.updateScreen());
    }

    @Test
    public void highBreakNameIsEntered() {
        // A break of 50 is enough to enter the table; once the name is stored it shows at row 0
        // and breakScore is set back to 0.
        PoolGame.breakScore = 50;
        menus.openScreen(34, 176, 220);
        paint();
        // A, right, D, right, then the left soft key.
        keys(new int[] {50, 5, 51, 5, -6});
        assertEquals(12, ScreenManager.currentId);
        assertEquals(7, ScreenManager.lastResult);
        assertEquals(50, BoardConfig.getScore(0));
        assertEquals('A', BoardConfig.getRow(0)[0]);
        assertEquals('D', BoardConfig.getRow(0)[1]);
        assertEquals(0, PoolGame.breakScore);
    }

    @Test
    public void highBreakNameKeepsTheLetterStillPending() {
        PoolGame.breakScore = 50;
        menus.openScreen(34, 176, 220);
        // A, right, then D and at once the left soft key.
        keys(new int[] {50, 5, 51, -6});
        assertEquals('A', BoardConfig.getRow(0)[0]);
        assertEquals('D', BoardConfig.getRow(0)[1]);
    }

    @Test
    public void highBreaksPageDownToTheLastPage() {
        // Two rows a page, so the five high breaks take three pages.
        menus = new ScreenManager(176, 6 * BitmapFont.lineHeight);
        // Uses the static screenHeight, as shown() does, so the screen and the captured image have
        // the same height.
        menus.openScreen(0, 176, ScreenManager.screenHeight);
        // Down twice then select opens the high break table.
        keys(new int[] {6, 6, 53});
        assertTrue(ScreenManager.screen instanceof HighScoreScreen);
        menus.handleKey(6);
        int[] second = shown();
        menus.handleKey(6);
        // With rows 0-1, 2-3 and 4 on the three pages, the second down moves from page two to the
        // last page, which holds one row, so the frame must change.
        assertFalse(Arrays.equals(second, shown()));
    }
}
