package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

/**
 * Starts the MIDlet in MicroEmulator's headless mode with the application descriptor, starts a
 * match, pauses and resumes it, then follows the catalogue link and quits.
 */
public class MidletTest {
    private static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private interface Condition {
        boolean holds();
    }

    @Test
    public void startsPausesResumesAndQuits() throws Exception {
        final BIGPoolMIDP1 midlet = (BIGPoolMIDP1)HostFixture.startMidlet(
                "com.ixtatec.WSC2007.BIGPoolMIDP1", "src/main/jad/CueSport.jad");
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        assertEquals("Cue Sport", BIGPoolMIDP1.appName);
        assertEquals("http://localhost:8080/catalogue", BIGPoolMIDP1.catalogUrl);
        // The splash sequence begins with the music question.
        waitFor("the first splash", new Condition() {
            public boolean holds() {
                return ScreenManager.currentId == 31;
            }
        });

        // The keys pass the splashes to the menu, where the menu music's player is loaded. Spare
        // presses cover one that a splash misses on a heavily loaded machine.
        for (int i = 0; i < 8 && ScreenManager.currentId != 0; i++) {
            press(midlet, -5);
        }
        assertEquals(0, ScreenManager.currentId);
        assertTrue(PoolGame.soundPlayer.isLoaded());

        // Play > Two Players, both players and the match length chosen, then Continue.
        press(midlet, -2);
        press(midlet, -5);
        press(midlet, -2);
        press(midlet, -2);
        for (int i = 0; i < 5; i++) {
            press(midlet, -5);
        }
        assertEquals(2, midlet.canvas.humanPlayers);

        // A pause saves: an unlock made before it is what the store gives back.
        Setting.opponents[10] = true;
        access.pauseApp();
        assertTrue(BIGPoolMIDP1.paused);
        // The game thread spins while paused; a long pause must not keep it from seeing the resume.
        Thread.sleep(2000);
        Setting.opponents[10] = false;
        SaveManager.readSave();
        assertTrue(Setting.opponents[10]);

        // After the resume the match goes on with its players and mode, from its pause menu.
        access.startApp();
        assertFalse(BIGPoolMIDP1.paused);
        waitFor("the pause menu", new Condition() {
            public boolean holds() {
                return ScreenManager.currentId == 25;
            }
        });
        assertEquals(2, midlet.canvas.humanPlayers);
        assertEquals(1, midlet.canvas.mode);

        // Quit Game, the fourth item, confirmed, leads back to the main menu.
        press(midlet, -2);
        press(midlet, -2);
        press(midlet, -2);
        press(midlet, -5);
        press(midlet, -5);
        assertEquals(0, ScreenManager.currentId);

        // The catalogue item (fourth on the main menu), once confirmed, hands the descriptor's URL
        // to the platform, and the game goes on at the main menu.
        press(midlet, -2);
        press(midlet, -2);
        press(midlet, -2);
        press(midlet, -5);
        assertEquals(40, ScreenManager.currentId);
        press(midlet, -5);
        waitFor("the catalogue request", new Condition() {
            public boolean holds() {
                return "http://localhost:8080/catalogue".equals(HostFixture.requestedUrl)
                        && !BIGPoolMIDP1.paused;
            }
        });

        // Exit, the last item, confirmed, ends the game thread and the MIDlet.
        Thread gameThread = midlet.gameThread;
        press(midlet, -1);
        press(midlet, -5);
        assertEquals(11, ScreenManager.currentId);
        press(midlet, -5);
        gameThread.join(20000);
        assertFalse(gameThread.isAlive());
        assertTrue(midlet.canvas == null);
    }

    /**
     * Presses a key and waits until a whole frame has run after it, so that the game loop has read
     * the menu's result however slow the machine is.
     */
    private static void press(BIGPoolMIDP1 midlet, int key) throws InterruptedException {
        final PoolGame canvas = midlet.canvas;
        final Thread gameThread = midlet.gameThread;
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        for (int i = 0; i < 2; i++) {
            final long frame = canvas.frameStart;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return canvas.frameStart != frame || !gameThread.isAlive();
                }
            });
        }
    }
}
