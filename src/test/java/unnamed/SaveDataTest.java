/*
 * Exercises SaveManager on the emulator's in-memory record store: an empty store gives defaults,
 * written changes survive closing the store, and high breaks are inserted in descending order. The
 * store is deleted before each test, so each starts empty.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SaveDataTest {

    @Before
    public void emptyStore() {
        HostFixture.setUp();
        SaveManager.deleteSave();
    }

    @Test
    public void emptyStoreGivesDefaults() {
        // Non-default values are set in memory first, so openSave on an empty store must overwrite
        // each one for the asserts to pass.
        SaveManager.stateData.soundEnabled = true;
        SaveManager.stateData.tutorialsEnabled = false;
        Setting.opponents[9] = true;
        BoardConfig.scores[0] = 99;
        SaveManager.levelData.entryAt(0, 0).framesWon[0] = 2;
        SaveManager.openSave();
        assertFalse(SaveManager.stateData.soundEnabled);
        assertTrue(SaveManager.stateData.tutorialsEnabled);
        assertFalse(SaveManager.stateData.gameInProgress);
        assertTrue(Setting.opponents[3]);
        assertFalse(Setting.opponents[9]);
        assertTrue(Setting.challenges[0]);
        assertFalse(Setting.challenges[1]);
        assertEquals(5, BoardConfig.scores[0]);
        MatchRecord first = SaveManager.levelData.entryAt(0, 0);
        assertEquals(-1, first.framesWon[0]);
        assertEquals(1, first.playerIds[1]);
        // Row index rowCounts[3] is one past the last row of group 3, and entryAt gives null
        // there.
        assertNull(SaveManager.levelData.entryAt(3, Inventory.rowCounts[3]));
    }

    @Test
    public void changesSurviveClosingTheStore() {
        SaveManager.openSave();
        SaveManager.stateData.soundEnabled = true;
        SaveManager.stateData.tutorialsEnabled = false;
        SaveManager.stateData.gameInProgress = true;
        Setting.opponents[7] = true;
        Setting.challenges[3] = true;
        BoardConfig.insertScore("BREAK".toCharArray(), 107);
        SaveManager.levelData.entryAt(0, 0).framesWon[1] = 2;
        Puck[] balls = new Puck[17];
        for (int i = 0; i < 17; ++i) {
            balls[i] = new Puck();
            // The offset by i makes each ball's position distinct; ball 16 is saved at (-12784,
            // 25584).
            balls[i].setBody(-12800 + i, 25600 - i, -768);
        }
        // Flags 2 on ball 5 comes back as pocketed, while ball 4 with no flags does not.
        balls[5].flags = 2;
        int[] points = new int[] { 130, 4 };
        // With the top bit set the mask is a negative int, so the check shows all 32 bits survive
        // the round trip.
        SaveManager.statsData.store(balls, 1, points, false, true, 1073743870 | 1 << 31);
        assertTrue(SaveManager.writeSave());
        SaveManager.closeStore();

        // Every data block is reset before readSave, so what the asserts see can come only from
        // the store.
        SaveManager.stateData.reset();
        SaveManager.mapData.reset();
        SaveManager.scoreData.reset();
        SaveManager.levelData.reset();
        SaveManager.statsData.reset();
        SaveManager.readSave();

        assertTrue(SaveManager.stateData.soundEnabled);
        assertFalse(SaveManager.stateData.tutorialsEnabled);
        assertTrue(SaveManager.stateData.gameInProgress);
        assertTrue(Setting.opponents[7] && Setting.challenges[3]);
        assertEquals(107, BoardConfig.getScore(0));
        assertArrayEquals("BREAK".toCharArray(), BoardConfig.getRow(0));
        assertEquals(2, SaveManager.levelData.entryAt(0, 0).framesWon[1]);
        assertTrue(Statistics.savedBalls[5].pocketed);
        assertFalse(Statistics.savedBalls[4].pocketed);
        assertEquals(-12784, Statistics.savedBalls[16].x);
        assertEquals(25584, Statistics.savedBalls[16].y);
        assertEquals(130, Statistics.scores[0]);
        assertEquals(1, Statistics.shooter);
        assertFalse(Statistics.ballInHand);
        assertTrue(Statistics.breakShot);
        assertEquals(1073743870 | 1 << 31, Statistics.ballMask);
    }

    @Test
    public void highBreaksKeepDescendingOrder() {
        BoardConfig.reset();
        // A null name with score 0 is not placed and gives -1.
        assertEquals(-1, BoardConfig.insertScore(null, 0));
        assertEquals(0, BoardConfig.insertScore("FIRST".toCharArray(), 40));
        // A score equal to an existing one goes below it, so EQUAL lands at row 1 after FIRST, and
        // LOWER's 4 lands at the last row, 4.
        assertEquals(1, BoardConfig.insertScore("EQUAL".toCharArray(), 40));
        assertEquals(4, BoardConfig.insertScore("LOWER".toCharArray(), 4));
        assertArrayEquals(new int[] { 40, 40, 5, 4, 4 }, BoardConfig.scores);
        assertArrayEquals("FIRST".toCharArray(), BoardConfig.getRow(0));
        assertArrayEquals("EQUAL".toCharArray(), BoardConfig.getRow(1));
        assertArrayEquals("BBBBB".toCharArray(), BoardConfig.getRow(3));
        assertArrayEquals("LOWER".toCharArray(), BoardConfig.getRow(4));
    }
}
