/*
 * Carries camera-space points and outcodes for PolygonRenderer; its methods write into this vector
 * or a result vector and shift each product right by 8 to keep the fraction.
 */
package unnamed;

/**
 * Fixed-point vector with 8 fractional bits (256 = 1.0). w holds the clip outcode.
 */
public class Vec3
{
	public int x;
	public int y;
	public int z;
	public int w;

	public Vec3() {
	}

	public Vec3(int x, int y, int z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
		w = 0;
	}

	/**
	 * Copies x, y and z only; w keeps its old value.
	 */
	public final void set(Vec3 other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	/**
	 * (256, 0, 0) dotted with itself gives 65536 >> 8 = 256, which is 1.0.
	 */
	public final int dot(Vec3 other) {
		return x * other.x + y * other.y + z * other.z >> 8;
	}

	public final void cross(Vec3 other, Vec3 result) {
		result.x = y * other.z - z * other.y >> 8;
		result.y = z * other.x - x * other.z >> 8;
		result.z = x * other.y - y * other.x >> 8;
	}

	public final void add(Vec3 other, Vec3 result) {
		result.x = x + other.x;
		result.y = y + other.y;
		result.z = z + other.z;
		// w is combined along with the components.
		result.w = w + other.w;
	}

	public final void subtract(Vec3 other, Vec3 result) {
		result.x = x - other.x;
		result.y = y - other.y;
		result.z = z - other.z;
		result.w = w - other.w;
	}

	public final void scale(int factor) {
		x = x * factor >> 8;
		y = y * factor >> 8;
		z = z * factor >> 8;
	}

	public final void scaledTo(int factor, Vec3 result) {
		result.x = x * factor >> 8;
		result.y = y * factor >> 8;
		result.z = z * factor >> 8;
	}

	public final void normalize() {
		// Components beyond 8192 are first shifted down by 4, keeping direction, so the sum of
		// squares stays within int.
		if(x > 8192 || x < -8192 || y > 8192 || y < -8192 || z > 8192 || z < -8192) {
			x >>= 4;
			y >>= 4;
			z >>= 4;
		}

		// The root is in 8.8 fixed point, so (256, 0, 0) gives length 256 and stays (256, 0, 0).
		int length = FixedMath.sqrt((x * x + y * y + z * z) >> 8);
		// A zero vector gets length 1 and so stays zero instead of dividing by zero.
		if(length <= 0) {
			length = 1;
		}

		x = (x << 8) / length;
		y = (y << 8) / length;
		z = (z << 8) / length;
	}
}
