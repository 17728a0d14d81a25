/*
 * Checks the fixed-point helpers and the camera. Square roots come back in 8.8 format, even where
 * a shift would overflow and for negative input. atan2 gives a 4096-step heading and round-trips
 * through dirX and dirY. Angles wrap by masking. A camera's lookAt only takes effect after update.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {
    @Test
    public void sqrtIsEightEightFixedPointWithoutOverflow() {
        // In 8.8 fixed point, 256 is 1.0 and its root is 1.0; 65536 is 256.0, whose root 16.0 is
        // 4096.
        assertEquals(256, FixedMath.sqrt(256));
        assertEquals(4096, FixedMath.sqrt(65536));
        // 16 * sqrt(2^31 - 1): v << 8 would overflow an int.
        assertEquals(741455, FixedMath.sqrt(Integer.MAX_VALUE));
        assertEquals(0, FixedMath.sqrt(-5));
    }

    @Test
    public void atan2RunsFromPlusYTowardPlusXInEveryQuadrant() {
        // Each row is x, y and the expected heading, with 1024 steps per quarter turn.
        int[][] cases = {{0, 9, 0}, {7, 7, 512}, {9, 0, 1024}, {7, -7, 1536},
                {0, -9, 2048}, {-7, -7, 2560}, {-9, 0, 3072}, {-7, 7, 3584}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][2], FixedMath.atan2(cases[i][0], cases[i][1]));
        }
    }

    @Test
    public void atan2UndoesDirXAndDirY() {
        for (int a = 0; a < 4096; a += 7) {
            int back = FixedMath.atan2(FixedMath.dirX(a), FixedMath.dirY(a));
            // Wraps the difference into -2048..2047 so that near-zero misses across the seam count
            // as small. For example, a 0 and back 4095 gives (4095 + 2048) & 4095 = 2047, minus
            // 2048, so -1.
            int error = ((back - a + 2048) & 4095) - 2048;
            assertTrue("angle " + a + " came back as " + back, error >= -3 && error <= 3);
        }
    }

    @Test
    public void anglesAreMasked() {
        assertEquals(FixedMath.dirX(300), FixedMath.dirX(300 + 4096 * 5));
        assertEquals(-256, FixedMath.dirX(-1024));
        assertEquals(256, FixedMath.dirY(-4096));
        // The pitch runs 1024 a turn.
        assertEquals(-256, FixedMath.sin(-256));
        assertEquals(FixedMath.cos(-240), FixedMath.cos(-240 + 1024 * 3));
    }

    @Test
    public void lookAtTakesEffectOnUpdateAndTransformsIntoTheView() {
        Camera camera = new Camera();
        camera.reset();
        Camera before = new Camera();
        before.copyFrom(camera);
        // From 10000 behind the origin along -y, looking along +y.
        camera.lookAt(new Vec3(0, -10000, 0), new Vec3(0, 0, 0));
        assertTrue(camera.sameAs(before));
        camera.update();
        assertFalse(camera.sameAs(before));

        Vec3 out = new Vec3();
        camera.transform(new Vec3(1000, 5000, -2000), out);
        // Screen right is world -x, screen down is world +z (the bed is at z 0, up is -z), depth
        // is the distance along +y.
        assertEquals(-1000, out.x);
        assertEquals(-2000, out.y);
        assertEquals(15000, out.z);
        assertEquals(256, out.w);
        assertEquals(0, camera.horizon);
    }
}
