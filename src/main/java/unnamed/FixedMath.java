package unnamed;

/**
 * Integer math in fixed point (256 = 1.0) and the tables the physics and the drawing read. A yaw
 * runs 4096 a turn from +y toward +x; the camera pitch runs 1024 a turn.
 */
public final class FixedMath
{
	/** 16384 * sin over a quarter turn in 1024 steps; the other quarters are folded onto it. */
	private static final short[] quarter = new short[1025];

	/** Circle profile, falloff[i] = 16 * sqrt(i + 1): 256 at index 255, the centre row. */
	public static final int[] falloff = new int[256];

	/**
	 * Spin per cue-tip offset: 7 x 7 offsets (side sx, height sy, each -3..3) for each cue elevation
	 * 0..6, four shorts per entry at ((sx + 3) + (sy + 3) * 7 + elevation * 49) * 4. The first is
	 * spin across the shot (swerve, only with a raised cue), the second spin along it (positive
	 * draws the ball back, negative runs it on), the third side spin taken off the cushions, and a
	 * nonzero fourth marks a tip off the ball's face, which misses it.
	 */
	public static final short[] spinTable = new short[7 * 7 * 7 * 4];

	static {
		for(int i = 0; i <= 1024; ++i) {
			quarter[i] = (short)(Math.sin(i * Math.PI / 2048) * 16384 + 0.5);
		}

		for(int i = 0; i < 256; ++i) {
			falloff[i] = sqrt(i + 1);
		}

		int index = 0;
		for(int elevation = 0; elevation < 7; ++elevation) {
			for(int sy = -3; sy <= 3; ++sy) {
				for(int sx = -3; sx <= 3; ++sx) {
					// A tip right of centre (sx > 0) swerves the ball and kicks it off a cushion to
					// the shooter's right; a tip above centre (sy > 0) runs it on.
					spinTable[index] = (short)(sx * elevation * 4);
					spinTable[index + 1] = (short)(-sy * 64);
					spinTable[index + 2] = (short)(sx * 64);
					spinTable[index + 3] = (short)(sx * sx + sy * sy > 13 ? 1 : 0);
					index += 4;
				}
			}
		}
	}

	/**
	 * 16 * sqrt(v): the square root in 8.8 fixed point, so sqrt(256) is 256. Negative gives 0.
	 */
	public static final int sqrt(int v) {
		if(v <= 0) {
			return 0;
		}

		long rest = (long)v << 8;
		long root = 0;
		long bit = 1L << 40;
		while(bit > rest) {
			bit >>= 2;
		}

		while(bit != 0) {
			if(rest >= root + bit) {
				rest -= root + bit;
				root = (root >> 1) + bit;
			}
			else {
				root >>= 1;
			}

			bit >>= 2;
		}

		return (int)root;
	}

	public static final int abs(int v) {
		return v < 0 ? -v : v;
	}

	/**
	 * Angle of (x, y) from +y toward +x, 4096 a turn, in 0..4095: (1, 0) gives 1024, (0, -1) 2048.
	 */
	public static final int atan2(int x, int y) {
		long ax = x < 0 ? -(long)x : x;
		long ay = y < 0 ? -(long)y : y;
		int angle;
		if(ax <= ay) {
			angle = octant(ax, ay);
		}
		else {
			angle = 1024 - octant(ay, ax);
		}

		if(y < 0) {
			angle = 2048 - angle;
		}

		if(x < 0) {
			angle = -angle;
		}

		return angle & 4095;
	}

	/**
	 * The angle 0..512 whose tangent is near/far, found by halving over the sine quarter.
	 */
	private static int octant(long near, long far) {
		int low = 0;
		int high = 512;
		while(low < high) {
			int mid = low + high + 1 >> 1;
			if(quarter[mid] * far <= quarter[1024 - mid] * near) {
				low = mid;
			}
			else {
				high = mid - 1;
			}
		}

		return low;
	}

	/**
	 * 256 * sin of a yaw in 4096 a turn: the x step of a unit move along it.
	 */
	public static final int dirX(int a) {
		a &= 4095;
		int s = a & 2047;
		if(s > 1024) {
			s = 2048 - s;
		}

		s = quarter[s] + 32 >> 6;
		return a < 2048 ? s : -s;
	}

	/**
	 * 256 * cos of a yaw in 4096 a turn: the y step of a unit move along it.
	 */
	public static final int dirY(int a) {
		return dirX(a + 1024);
	}

	/**
	 * 256 * sin of a pitch in 1024 a turn.
	 */
	public static final int sin(int a) {
		return dirX(a << 2);
	}

	/**
	 * 256 * cos of a pitch in 1024 a turn.
	 */
	public static final int cos(int a) {
		return dirX((a << 2) + 1024);
	}

	/**
	 * Folds a remainder of % 19 (-18..18) onto 0..18.
	 */
	public static final int wrap(int v) {
		return v < 0 ? v + 19 : v;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	/**
	 * A triangle wave of period 1024 running -255..256, for shading polygons by a phase.
	 */
	public static final int fogShade(int a) {
		a &= 1023;
		return a < 512 ? a - 255 : 768 - a;
	}
}
