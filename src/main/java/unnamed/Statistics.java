package unnamed;

/**
 * The mode-0 frame in progress, so that a match can be resumed after a restart. store copies it
 * from the table, and PoolGame reads the fields back when it resumes. Positions and scores take
 * two bytes each and the ball mask four.
 */
public final class Statistics {
    public static SavedBall[] savedBalls;
    public static int[] scores;
    public static int shooter;
    public static int lastPlayer;
    public static boolean breakShot;
    public static boolean ballInHand;
    public static int ballMask;

    public Statistics() {
        savedBalls = new SavedBall[17];
        for (int i = 0; i < 17; ++i) {
            savedBalls[i] = new SavedBall();
        }
        scores = new int[2];
        reset();
    }

    public final void store(Puck[] balls, int player, int[] points, boolean inHand, boolean onBreak, int mask) {
        for (int i = 0; i < 17; ++i) {
            savedBalls[i].pocketed = (balls[i].flags & 2) != 0;
            savedBalls[i].x = balls[i].pos.x;
            savedBalls[i].y = balls[i].pos.y;
        }
        scores[0] = points[0];
        scores[1] = points[1];
        shooter = player;
        // The call has no last player; at the start of a frame it is the other one.
        lastPlayer = player ^ 1;
        ballInHand = inHand;
        breakShot = onBreak;
        ballMask = mask;
    }

    public final void reset() {
        for (int i = 0; i < 17; ++i) {
            savedBalls[i].pocketed = false;
            savedBalls[i].x = 0;
            savedBalls[i].y = 0;
        }
        scores[0] = scores[1] = 0;
        shooter = lastPlayer = 0;
        breakShot = ballInHand = true;
        ballMask = 0;
    }

    public final int sizeBytes() {
        return 17 * 5 + 4 + 4 + 4;
    }

    public final void writeTo(byte[] buf, int off) {
        for (int i = 0; i < 17; ++i) {
            buf[off++] = (byte)(savedBalls[i].pocketed ? 1 : 0);
            buf[off++] = (byte)(savedBalls[i].x >> 8);
            buf[off++] = (byte)savedBalls[i].x;
            buf[off++] = (byte)(savedBalls[i].y >> 8);
            buf[off++] = (byte)savedBalls[i].y;
        }
        for (int i = 0; i < 2; ++i) {
            buf[off++] = (byte)(scores[i] >> 8);
            buf[off++] = (byte)scores[i];
        }
        buf[off++] = (byte)shooter;
        buf[off++] = (byte)lastPlayer;
        buf[off++] = (byte)(breakShot ? 1 : 0);
        buf[off++] = (byte)(ballInHand ? 1 : 0);
        for (int i = 24; i >= 0; i -= 8) {
            buf[off++] = (byte)(ballMask >> i);
        }
    }

    /**
     * The high byte of each pair keeps its sign, so negative positions read back unchanged.
     */
    public final void readFrom(byte[] buf, int off) {
        for (int i = 0; i < 17; ++i) {
            savedBalls[i].pocketed = buf[off++] != 0;
            savedBalls[i].x = buf[off] << 8 | buf[off + 1] & 255;
            savedBalls[i].y = buf[off + 2] << 8 | buf[off + 3] & 255;
            off += 4;
        }
        for (int i = 0; i < 2; ++i) {
            scores[i] = buf[off] << 8 | buf[off + 1] & 255;
            off += 2;
        }
        shooter = buf[off++];
        lastPlayer = buf[off++];
        breakShot = buf[off++] != 0;
        ballInHand = buf[off++] != 0;
        ballMask = 0;
        for (int i = 0; i < 4; ++i) {
            ballMask = ballMask << 8 | buf[off++] & 255;
        }
    }
}
