package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays PoolGame as the MIDlet runs it: the canvas built once, tick and paint per frame, frameTick
 * where the screen state changes, and keys by keyPressed (-5 fire, -6 left soft key).
 */
public class GameTest {
    private static PoolGame game;
    private static Graphics g;

    @BeforeClass
    public static void setUpClass() {
        HostFixture.setUp();
        SaveManager.deleteSave();
        SaveManager.resetAll();
        SaveManager.stateData.tutorialsEnabled = false;
        g = Image.createImage(176, 220).getGraphics();
        game = new PoolGame(false);
        game.initSession();
        game.sizeChanged(176, 220);
        game.frameTick();
    }

    private static void step() {
        game.tick();
        game.paint(g);
    }

    private static void frame() {
        game.frameTick();
        game.paint(g);
    }

    private static void key(int code) {
        game.keyPressed(code);
        step();
        game.keyReleased(code);
        step();
    }

    /** Ball in hand placed, then aim, spin, offset and power each confirmed by fire. */
    private static void shoot() {
        for (int i = 0; i < 4; i++) {
            key(-5);
        }
    }

    private static void roll() {
        for (int n = 0; n < 3000 && rolling(); n++) {
            step();
        }
        for (int i = 0; i < 3; i++) {
            frame();
        }
    }

    private static boolean rolling() {
        for (int i = 0; i < 17; i++) {
            Puck b = game.balls[i];
            if ((b.flags & 2) != 0 ? b.pos.z < 2048 : b.isMoving()) {
                return true;
            }
        }
        return false;
    }

    /** What the menus leave behind when a match is chosen. */
    private static void start(int mode, int bits) {
        game.changeState(0);
        ScreenManager.durationIndex = 3;
        new ScreenManager(176, 220).openScreen(0, 176, 220);
        frame();
        ScreenManager.chosenMode = mode;
        ScreenManager.options = bits;
        ScreenManager.lastResult = 1;
        frame();
    }

    /** Player 0 breaks in-off: straight up into the top-left corner. */
    private static void inOff(int humans) {
        start(1, players(humans));
        game.applyState(12, 0);
        game.keyPressed(-6);
        key(-5);
        game.balls[0].setBody(-12032, 24000, -768);
        shoot();
        roll();
    }

    private static int players(int humans) {
        return CellTable.shiftBy(humans, 12) | CellTable.shiftBy(1, 2) | CellTable.shiftBy(2, 7)
            | CellTable.shiftBy(3, 15);
    }

    private static void breakOff() {
        game.changeState(0);
        ScreenManager.durationIndex = 3;
        new ScreenManager(176, 220).openScreen(0, 176, 220);
        game.keyPressed(-5);
        frame();
        game.applyState(12, 0);
        game.keyPressed(-6);
        // Sound on (both flags the player checks): MicroEmulator makes no audio/amr player, and
        // the collisions must still carry on.
        SaveManager.stateData.soundEnabled = true;
        SaveManager.stateData.tutorialsEnabled = true;
        key(-5);
        shoot();
        roll();
        SaveManager.stateData.soundEnabled = false;
        SaveManager.stateData.tutorialsEnabled = false;
    }

    @Test
    public void breakShotMovesTheReds() {
        breakOff();
        assertEquals(1, ScreenManager.chosenMode);
        int moved = 0;
        for (int i = 1; i < 11; i++) {
            if (game.balls[i].pos.y != 8533 + PoolGame.ballTier[i - 1] * 1332) {
                moved++;
            }
        }
        assertTrue(moved > 2);
    }

    @Test
    public void paintShowsTheTableAndTheBalls() {
        start(1, players(1));
        game.keyPressed(-6);
        step();
        Image image = Image.createImage(176, 220);
        game.paint(image.getGraphics());
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        // The bed's colour from /meshdata.dat, and the cue ball's near-white within the bed's rows.
        int bed = 0;
        int top = 220;
        int bottom = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0x0A7A32) {
                bed++;
                top = Math.min(top, i / 176);
                bottom = Math.max(bottom, i / 176);
            }
        }
        int white = 0;
        for (int i = top * 176; i < bottom * 176; i++) {
            int c = pixels[i];
            if ((c >> 16 & 0xFF) > 0xC0 && (c >> 8 & 0xFF) > 0xC0 && (c & 0xFF) > 0xA0) {
                white++;
            }
        }
        assertTrue(bed > 5000);
        assertTrue(white > 4);
    }

    @Test
    public void cheatCodeUnlocksEveryPlayerAndChallenge() {
        start(1, players(1));
        game.changeState(0);
        int[] keys = {35, 49, 57, 55, 57};
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            game.keyReleased(keys[i]);
        }
        for (int i = 0; i < 20; i++) {
            assertTrue(Setting.opponents[i]);
        }
        for (int i = 0; i < 5; i++) {
            assertTrue(Setting.challenges[i]);
        }
        Setting.reset();
    }

    @Test
    public void computerTakesItsOwnShot() {
        breakOff();
        assertEquals(1, game.shooter);
        int[] x = new int[17];
        for (int i = 0; i < 17; i++) {
            x[i] = game.balls[i].pos.x;
        }
        game.keyPressed(-6);
        step();
        assertTrue(game.balls[0].isMoving());
        roll();
        int moved = 0;
        for (int i = 1; i < 17; i++) {
            if (game.balls[i].pos.x != x[i]) {
                moved++;
            }
        }
        assertTrue(moved > 0);
    }

    @Test
    public void computerBreaksFromTheSpotAndPlacesTheCueBallAfterAFoul() {
        start(1, players(1));
        game.applyState(12, 1);
        game.keyPressed(-6);
        step();
        step();
        assertTrue(game.balls[0].isMoving());
        assertEquals(-3200, game.balls[0].pos.x);
        // The human's in-off gives the computer ball in hand on the spot; it places it and shoots.
        inOff(1);
        game.keyPressed(-6);
        step();
        step();
        assertTrue(game.balls[0].isMoving());
        // It was placed at x = -3584, left of the spot; a shot from the spot would still be right of -3200.
        assertTrue(game.balls[0].pos.x < -3200);
    }

    @Test
    public void computerAimsBehindTheBallOnThePocketLine() {
        Vec3[] pockets = {new Vec3(12800, 25600, -768)};
        Vec3[] normals = {new Vec3(-181, -181, 0)};
        Puck[] balls = {new Puck(), new Puck()};
        balls[0].setBody(0, -8000, -768);
        balls[1].setBody(6400, 12800, -768);
        ShotEngine engine = new ShotEngine(2, 1, pockets, normals, balls, 768);
        PoolGame.breakShot = false;
        engine.planMove(0, 2);
        Vec3 aim = new Vec3();
        engine.readOutput(aim, new Vec3());
        // Two radii from the red, away from the pocket along the line (-0.447, -0.894).
        assertEquals(6400 - 687, aim.x, 16);
        assertEquals(12800 - 1373, aim.y, 16);
    }

    @Test
    public void foulGivesBallInHandAndAPotScores() {
        inOff(2);
        assertEquals(4, PoolGame.pointsWon[1]);
        assertEquals(1, game.shooter);
        game.keyPressed(-6);
        key(-3);
        assertEquals(-17066 - 384, game.balls[0].pos.y);
        key(-5);
        game.balls[0].setBody(-12032, 18000, -768);
        game.balls[1].setBody(-12032, 21000, -768);
        shoot();
        roll();
        assertTrue((game.balls[1].flags & 2) != 0);
        assertEquals(5, PoolGame.pointsWon[1]);
        assertEquals(1, game.shooter);
    }

    @Test
    public void trickShotIsLostAndWonByItsRule() {
        // A frame start banner is dismissed first, so none is left open.
        start(1, players(1));
        game.keyPressed(-6);
        start(2, CellTable.shiftBy(1, 12) | CellTable.shiftBy(2, 21));
        assertEquals(11264, game.balls[2].pos.x);
        // Too soft to reach the red: the layout is set up again.
        key(-5);
        key(-5);
        key(-5);
        game.keyPressed(-2);
        for (int i = 0; i < 25; i++) {
            step();
        }
        game.keyReleased(-2);
        key(-5);
        roll();
        assertEquals(-17066, game.balls[0].pos.y);
        assertEquals(0, ScreenManager.currentId);
        game.keyPressed(-6);
        // Straight up at the default power: red to the middle pocket, green pots the far red.
        shoot();
        roll();
        assertEquals(26, ScreenManager.currentId);
        assertTrue(Setting.challenges[3]);
    }

    @Test
    public void aTrickShotFailsOnItsLastForbiddenLink() {
        Puck[] balls = new Puck[17];
        for (int i = 0; i < 17; i++) {
            balls[i] = new Puck();
        }
        Rack rack = new Rack(1);
        rack.applyLevel(balls, 0, 1);
        // Cushion, the red, the red into pocket 5: solved.
        assertEquals(2, rack.evaluateWin(3, new int[] {2, 0, 0, 1, 0, 1, 3, 1, 5}));
        rack.reset(balls);
        // The same, and the cue ball also touches the blue, which the level's last link forbids.
        assertEquals(0, rack.evaluateWin(4, new int[] {2, 0, 0, 1, 0, 1, 3, 1, 5, 1, 0, 3}));
    }

    @Test
    public void frameEndOpensTheAfterFrameScreen() {
        start(1, players(1));
        game.applyState(12, 1);
        // The computer trails by more than the table holds, so it concedes on its turn.
        PoolGame.pointsWon[0] = 200;
        step();
        game.keyPressed(-6);
        frame();
        assertEquals(7, ScreenManager.currentId);
        assertEquals(1, PoolGame.framesWon[0]);
    }

    @Test
    public void savedFrameIsRestored() {
        start(0, players(1));
        game.applyState(12, 0);
        game.keyPressed(-6);
        // A career match of players 1 and 2 in which player 1 has won a frame.
        PoolGame.framesWon[0] = 1;
        key(-5);
        shoot();
        roll();
        assertTrue(game.balls[0].pos.y != -17066);
        int[] x = new int[17];
        int[] y = new int[17];
        for (int i = 0; i < 17; i++) {
            x[i] = game.balls[i].pos.x;
            y[i] = game.balls[i].pos.y;
        }
        // Exit and a new start, which reads the save back.
        game.hideNotify();
        SaveManager.closeStore();
        SaveManager.statsData.reset();
        SaveManager.levelData.reset();
        PoolGame.framesWon[0] = 0;
        PoolGame.playerIds[0] = PoolGame.playerIds[1] = 0;
        SaveManager.openSave();
        // Play > Career > Continue Career.
        game.changeState(0);
        ScreenManager menus = new ScreenManager(176, 220);
        menus.openScreen(0, 176, 220);
        int[] keys = {6, 53, 53, 53};
        for (int i = 0; i < keys.length; i++) {
            menus.handleKey(keys[i]);
        }
        frame();
        for (int i = 0; i < 17; i++) {
            if ((game.balls[i].flags & 2) == 0) {
                assertEquals(x[i], game.balls[i].pos.x);
                assertEquals(y[i], game.balls[i].pos.y);
            }
        }
        assertFalse(PoolGame.breakShot);
        assertEquals(1, PoolGame.playerIds[0]);
        assertEquals(2, PoolGame.playerIds[1]);
        assertEquals(1, PoolGame.framesWon[0]);
        assertEquals(0, PoolGame.framesWon[1]);
        assertEquals(1, PoolGame.framesCompleted);
    }

    @Test
    public void aFrameResumedByTheStartKeepsItsFramesWonAndBreaker() {
        start(0, players(1));
        game.applyState(12, 0);
        game.keyPressed(-6);
        PoolGame.framesWon[0] = 1;
        key(-5);
        shoot();
        roll();
        int shooter = game.shooter;
        SaveManager.writeSave();
        PoolGame.framesWon[0] = 0;
        start(0, players(1) | CellTable.shiftBy(1, 25));
        assertEquals(1, PoolGame.framesWon[0]);
        assertEquals(shooter, game.shooter);
        assertFalse(PoolGame.breakShot);
    }
}
