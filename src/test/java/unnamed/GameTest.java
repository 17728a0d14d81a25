package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    private static PoolGame game;

    @BeforeClass
    public static void setUpClass() {
        HostFixture.setUp();
        new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        SaveManager.deleteSave();
        SaveManager.resetAll();
        g = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
        game = new PoolGame(false);
        game.initSession();
        game.sizeChanged(176, 220);
        game.frameTick();
    }

    static javax.microedition.lcdui.Graphics g;

    static int step() {
        int r = game.tick();
        game.paint(g);
        return r;
    }

    static boolean rolling() {
        for (int i = 0; i < 17; i++) {
            Puck b = game.balls[i];
            if ((b.hitCount & 2) != 0 ? b.pos.z < 2048 : b.isMoving()) {
                return true;
            }
        }
        return false;
    }

    static void dump(String s) {
        StringBuffer sb = new StringBuffer(s + " sc=" + ScreenManager.currentId + " shooter=" + game.shooter
            + " pts=" + PoolGame.pointsWon[0] + "/" + PoolGame.pointsWon[1] + " sets=" + PoolGame.setsWon[0] + "/" + PoolGame.setsWon[1] + " :");
        for (int i = 0; i < 17; i++) {
            Puck b = game.balls[i];
            sb.append(" " + i + "(" + b.pos.x + "," + b.pos.y + "," + b.pos.z + "," + b.hitCount + ")");
        }
        System.out.println(sb);
    }

    static void fire() {
        game.keyPressed(-5);
        step();
        game.keyReleased(-5);
        step();
    }

    static void roll() {
        int n = 0;
        while (rolling() && n < 3000) {
            step();
            n++;
        }
        for (int k = 0; k < 3; k++) {
            game.frameTick();
        }
    }

    static void start(int mode, int bits) {
        game.changeState(0);
        ScreenManager.durationIndex = 3;
        new ScreenManager(176, 220).openScreen(0, 176, 220);
        ScreenManager.pendingSound = mode;
        ScreenManager.subState = bits;
        ScreenManager.lastResult = 1;
        game.frameTick();
    }

    @Test
    public void trick() {
        SaveManager.stateData.tutorialsEnabled = false;
        for (int L = 0; L < 5; L++) {
            for (int p = 0; p < 60; p += 5) {
                start(2, CellTable.shiftBy(1, 12) | CellTable.shiftBy(L, 21));
                fire();
                fire();
                fire();
                game.keyPressed(p < 25 ? -2 : -1);
                int q = p < 25 ? p : p - 25;
                for (int k = 0; k < q; k++) step();
                game.keyReleased(-1);
                game.keyReleased(-2);
                step();
                fire();
                roll();
                dump("L" + L + " p" + p);
                if (ScreenManager.currentId != 26) {
                    game.keyPressed(-6);
                    step();
                } else {
                    System.out.println("WIN");
                }
            }
        }
    }

    public void explore() {
        System.out.println("state after init: " + ScreenManager.currentId);
        ScreenManager.durationIndex = 3;
        new ScreenManager(176, 220).openScreen(0, 176, 220);
        SaveManager.stateData.tutorialsEnabled = false;
        game.keyPressed(-5);
        game.keyReleased(-5);
        System.out.println("after 53: " + ScreenManager.currentId + " lr=" + ScreenManager.lastResult);
        game.frameTick();
        dump("started");
        game.applyState(12, 0);
        game.keyPressed(-6);
        for (int k = 0; k < 5; k++) {
            game.keyPressed(-5);
            step();
            game.keyReleased(-5);
            step();
            dump("fire " + k);
        }
        int n = 0;
        while (rolling() && n < 3000) {
            step();
            n++;
        }
        dump("rolled " + n);
        for (int k = 0; k < 3; k++) {
            System.out.println("ft " + game.frameTick());
            dump("ft");
        }
        game.keyPressed(-6);
        step();
        dump("cpu");
        int n2 = 0;
        while (rolling() && n2 < 3000) {
            step();
            n2++;
        }
        dump("cpu rolled " + n2);
        for (int k = 0; k < 3; k++) {
            System.out.println("ft " + game.frameTick());
            dump("ft");
        }
    }
}
