/*
 * Holds a fixed-point view transform and builds it from an eye point and a target point. lookAt
 * fills the scratch basis vectors and writes its result only to the saved fields. update then
 * copies those into the live fields, and transform multiplies points by the live fields. reset,
 * copyFrom and sameAs touch only the live fields, so a matrix built by lookAt stays staged until
 * update is called.
 */
package unnamed;

/**
 * The view: a 4x4 fixed-point matrix where 256 stands for 1.0. A point is a row vector, and row 3
 * holds the translation. horizon is the z part of the view direction (m22).
 */
public final class Camera
{
    public Camera() {
        basisX = new Vec3(0, 0, 0);
        basisY = new Vec3(0, 0, 0);
        basisZ = new Vec3(0, 0, 0);
    }

    /**
     * Multiplies the point as a row vector by the live matrix. Each output sums three products and
     * shifts the sum right by 8 to drop the 256 scale, then adds the row-3 term unscaled, so
     * translation is in plain units. Example with identity rotation and m30 = 10: x = 100 gives
     * (100*256 >> 8) + 10 = 110. The point's own w is never read.
     */
    public final void transform(final Vec3 point, final Vec3 result) {
        result.x = (point.x * this.m00 + point.y * this.m10 + point.z * this.m20 >> 8) + this.m30;
        result.y = (point.x * this.m01 + point.y * this.m11 + point.z * this.m21 >> 8) + this.m31;
        result.z = (point.x * this.m02 + point.y * this.m12 + point.z * this.horizon >> 8) + this.m32;
        result.w = (point.x * this.m03 + point.y * this.m13 + point.z * this.m23 >> 8) + this.m33;
    }

    /**
     * Sets the live fields to the identity, with 256 on the diagonal; the saved fields are left as
     * they are.
     */
    public final void reset() {
        this.m00 = 256;
        this.m01 = 0;
        this.m02 = 0;
        this.m03 = 0;
        this.m10 = 0;
        this.m11 = 256;
        this.m12 = 0;
        this.m13 = 0;
        this.m20 = 0;
        this.m21 = 0;
        this.horizon = 256;
        this.m23 = 0;
        this.m30 = 0;
        this.m31 = 0;
        this.m32 = 0;
        this.m33 = 256;
    }

    // builds a look-at matrix from the first point towards the second into the saved fields
    public final void lookAt(final Vec3 eye, final Vec3 target) {
        target.subtract(eye, this.basisZ);
        // When any component passes ±8192, all three are shifted right by 4 (divided by 16,
        // rounding down) in one single step, which keeps the direction: (16000, -320, 48) becomes
        // (1000, -20, 3).
        if (this.basisZ.x > 8192 || this.basisZ.x < -8192 || this.basisZ.y > 8192 || this.basisZ.y < -8192 || this.basisZ.z > 8192 || this.basisZ.z < -8192) {
            this.basisZ.x >>= 4;
            this.basisZ.y >>= 4;
            this.basisZ.z >>= 4;
        }
        // basisX = (-z.y, z.x, 0) has a zero dot product with basisZ and lies in the x-y plane,
        // and it is read from basisZ before normalize runs on either; when the direction's x and y
        // are both zero, basisX starts as the zero vector.
        this.basisX.x = -this.basisZ.y;
        this.basisX.y = this.basisZ.x;
        this.basisX.z = 0;
        this.basisX.w = 0;
        this.basisZ.normalize();
        this.basisX.normalize();
        this.basisZ.cross(this.basisX, this.basisY);
        // Basis vectors fill columns, and translation is minus each axis dotted with the first
        // point. Results go only to the saved fields; update applies them.
        this.savedM00 = this.basisX.x;
        this.savedM01 = this.basisY.x;
        this.savedM02 = this.basisZ.x;
        this.savedM03 = 0;
        this.savedM10 = this.basisX.y;
        this.savedM11 = this.basisY.y;
        this.savedM12 = this.basisZ.y;
        this.savedM13 = 0;
        this.savedM20 = this.basisX.z;
        this.savedM21 = this.basisY.z;
        this.savedM22 = this.basisZ.z;
        this.savedM23 = 0;
        this.savedM30 = -this.basisX.dot(eye);
        this.savedM31 = -this.basisY.dot(eye);
        this.savedM32 = -this.basisZ.dot(eye);
        this.savedM33 = 256;
    }

    /**
     * Makes the matrix built by lookAt live by copying all sixteen saved fields; without this call
     * transform keeps using the previous matrix.
     */
    public final void update() {
        this.m00 = this.savedM00;
        this.m01 = this.savedM01;
        this.m02 = this.savedM02;
        this.m03 = this.savedM03;
        this.m10 = this.savedM10;
        this.m11 = this.savedM11;
        this.m12 = this.savedM12;
        this.m13 = this.savedM13;
        this.m20 = this.savedM20;
        this.m21 = this.savedM21;
        this.horizon = this.savedM22;
        this.m23 = this.savedM23;
        this.m30 = this.savedM30;
        this.m31 = this.savedM31;
        this.m32 = this.savedM32;
        this.m33 = this.savedM33;
    }

    /**
     * Copies only the other camera's live fields; its saved fields and basis vectors are not
     * copied.
     */
    public final void copyFrom(final Camera matrix) {
        this.m00 = matrix.m00;
        this.m01 = matrix.m01;
        this.m02 = matrix.m02;
        this.m03 = matrix.m03;
        this.m10 = matrix.m10;
        this.m11 = matrix.m11;
        this.m12 = matrix.m12;
        this.m13 = matrix.m13;
        this.m20 = matrix.m20;
        this.m21 = matrix.m21;
        this.horizon = matrix.horizon;
        this.m23 = matrix.m23;
        this.m30 = matrix.m30;
        this.m31 = matrix.m31;
        this.m32 = matrix.m32;
        this.m33 = matrix.m33;
    }

    /**
     * True when the live values equal the other camera's, so a frame drawn through it still holds.
     */
    public final boolean sameAs(final Camera matrix) {
        return this.m00 == matrix.m00 && this.m01 == matrix.m01 && this.m02 == matrix.m02 && this.m03 == matrix.m03
            && this.m10 == matrix.m10 && this.m11 == matrix.m11 && this.m12 == matrix.m12 && this.m13 == matrix.m13
            && this.m20 == matrix.m20 && this.m21 == matrix.m21 && this.horizon == matrix.horizon && this.m23 == matrix.m23
            && this.m30 == matrix.m30 && this.m31 == matrix.m31 && this.m32 == matrix.m32 && this.m33 == matrix.m33;
    }
    
    /**
     * Scratch vectors, overwritten by every lookAt call.
     */
    private Vec3 basisX;
    private Vec3 basisY;
    private Vec3 basisZ;
    /**
     * Live matrix, read by transform, copyFrom and sameAs.
     */
    public int m00;
    public int m10;
    public int m20;
    public int m30;
    public int m01;
    public int m11;
    public int m21;
    public int m31;
    public int m02;
    public int m12;
    public int horizon;
    public int m32;
    public int m03;
    public int m13;
    public int m23;
    public int m33;
    /**
     * Staging matrix, written by lookAt and moved into the live fields by update.
     */
    public int savedM00;
    public int savedM10;
    public int savedM20;
    public int savedM30;
    public int savedM01;
    public int savedM11;
    public int savedM21;
    public int savedM31;
    public int savedM02;
    public int savedM12;
    public int savedM22;
    public int savedM32;
    public int savedM03;
    public int savedM13;
    public int savedM23;
    public int savedM33;
}
