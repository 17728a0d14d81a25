package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuckTest {
    static Puck ball(int color, int y) {
        Puck puck = new Puck();
        puck.setRadius(768);
        puck.setColor(color);
        puck.setBody(0, y, -768);
        return puck;
    }

    /** One tick of PoolGame.moveBalls for two balls at speedFactor 1: spin, then two substeps. */
    static void tick(Puck cue, Puck other) {
        cue.updateSpin();
        for (int step = 0; step < 2; step++) {
            cue.pos.x += cue.vel.x;
            cue.pos.y += cue.vel.y;
            other.pos.x += other.vel.x;
            other.pos.y += other.vel.y;
            if ((cue.isMoving() || other.isMoving()) && cue.overlaps(other) != 0) {
                cue.collide(other);
            }
            cue.applyFriction(50);
            other.applyFriction(50);
        }
    }

    /** Shoots the cue ball up the table at a ball 3000 ahead and returns where the cue ball stops. */
    static int cueRestAfter(int topSpin) {
        Puck cue = ball(16777184, -3000);
        Puck red = ball(16711680, 0);
        cue.strike(400, 0, 0, topSpin, 0);
        for (int i = 0; i < 1000; i++) {
            tick(cue, red);
        }
        return cue.pos.y;
    }

    @Test
    public void cueBallPassesItsSpeedToTheBallItHitsAndFrictionStopsBoth() {
        Puck cue = ball(16777184, -3000);
        Puck red = ball(16711680, 0);
        // Power 400 along yaw 0 (+y) moves 800 a substep.
        cue.strike(400, 0, 0, 0, 0);
        assertEquals(800, cue.vel.y);
        assertEquals(0, cue.vel.x);

        while (!red.isMoving()) {
            int before = cue.vel.y;
            tick(cue, red);
            assertTrue(cue.vel.y < before);
        }
        // Head on, nearly all of the cue ball's speed goes to the red, straight ahead.
        assertEquals(0, red.vel.x);
        assertTrue(red.vel.y > 600 && cue.vel.y >= 0 && cue.vel.y < 40);
        assertTrue(cue.pos.y < red.pos.y - 1400);

        int redSpeed = red.vel.y;
        red.applyFriction(50);
        assertTrue(red.vel.y <= redSpeed - 4);

        for (int i = 0; i < 1000; i++) {
            tick(cue, red);
        }
        assertFalse(cue.isMoving() || red.isMoving());
        assertTrue(red.pos.y > 20000);
    }

    @Test
    public void drawPullsTheCueBallBackAndFollowRunsItOn() {
        int plain = cueRestAfter(0);
        assertTrue(cueRestAfter(-3) < plain - 3000);
        assertTrue(cueRestAfter(3) > plain + 3000);
    }

    /** A slow cue ball (each velocity component below 8) that overlaps a resting ball. */
    @Test(timeout = 5000)
    public void aSlowCueBallIsSteppedOutOfARestingBall() {
        Puck cue = ball(16777184, -1500);
        Puck red = ball(16711680, 0);
        cue.setVelocity(3, 5, 0);
        assertTrue(cue.collide(red));
        assertTrue(cue.pos.y < -1500 && cue.pos.x < 0);
        assertTrue(red.isMoving());

        Ball white = new Ball();
        Ball black = new Ball();
        white.radius = black.radius = 768;
        white.colorKey = 0xFFFFE0;
        white.setPosition(0, -1500, -768);
        black.setPosition(0, 0, -768);
        white.setVelocity(-4, 6, 0);
        assertTrue(white.collideWith(black));
        assertTrue(white.position.y < -1500 && white.position.x > 0);
        assertTrue(black.isMoving());
    }

    @Test
    public void aTipOffTheBallMissesIt() {
        Puck cue = ball(16777184, 0);
        cue.strike(400, 0, 3, 3, 0);
        assertFalse(cue.isMoving());
    }
}
