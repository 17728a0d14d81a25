package unnamed;

/**
 * Fixed-point vector with 8 fractional bits (256 = 1.0). flags holds the clip outcode.
 */
public class Vec3
{
	public int posX;
	public int posY;
	public int posZ;
	public int flags;

	public Vec3() {
	}

	public Vec3(int x, int y, int z) {
		super();
		posX = x;
		posY = y;
		posZ = z;
		flags = 0;
	}

	public final void set(Vec3 other) {
		posX = other.posX;
		posY = other.posY;
		posZ = other.posZ;
	}

	public final int dot(Vec3 other) {
		// The >> 8 keeps the result at 8 fractional bits. Int overflow starts once components pass
		// about ±26,700.
		return posX * other.posX + posY * other.posY + posZ * other.posZ >> 8;
	}

	public final void cross(Vec3 other, Vec3 result) {
		result.posX = posY * other.posZ - posZ * other.posY >> 8;
		result.posY = posZ * other.posX - posX * other.posZ >> 8;
		result.posZ = posX * other.posY - posY * other.posX >> 8;
	}

	public final void add(Vec3 other, Vec3 result) {
		result.posX = posX + other.posX;
		result.posY = posY + other.posY;
		result.posZ = posZ + other.posZ;
		// flags are combined along with the components.
		result.flags = flags + other.flags;
	}

	public final void sub(Vec3 other, Vec3 result) {
		result.posX = posX - other.posX;
		result.posY = posY - other.posY;
		result.posZ = posZ - other.posZ;
		result.flags = flags - other.flags;
	}

	public final void scale(int factor) {
		posX = posX * factor >> 8;
		posY = posY * factor >> 8;
		posZ = posZ * factor >> 8;
	}

	public final void scaledTo(int factor, Vec3 result) {
		result.posX = posX * factor >> 8;
		result.posY = posY * factor >> 8;
		result.posZ = posZ * factor >> 8;
	}

	public final void normalize() {
		// Pre-shifting large vectors keeps the sum of squares within int range: 3 × 8192² fits.
		if(posX > 8192 || posX < -8192 || posY > 8192 || posY < -8192 || posZ > 8192 || posZ < -8192) {
			posX >>= 4;
			posY >>= 4;
			posZ >>= 4;
		}

		// If isqrt is an integer square root, (256, 0, 0) gives length 16 and becomes (4096, 0,
		// 0).
		int length = MathUtil.isqrt((posX * posX + posY * posY + posZ * posZ) >> 8);
		// A zero vector stays zero instead of dividing by zero.
		if(length <= 0) {
			length = 1;
		}

		posX = (posX << 8) / length;
		posY = (posY << 8) / length;
		posZ = (posZ << 8) / length;
	}
}
