/**
 * 2×2 matrix stored by column, so multiply returns (m00·x + m10·y, m01·x + m11·y). setRotation
 * builds a counterclockwise rotation, whose transposed copy is its inverse. add, invert and
 * multiplyInPlace change a matrix or vector in place, while multiply and transposed return new
 * objects.
 */
final class Mat22 {
    private float m00, m01, m10, m11;
    Mat22() {
        this.setIdentity() ;
    }
    Mat22(float m00, float m01, float m10, float m11) {
        this.set(m00, m01, m10, m11);
    }
    private Mat22(final Mat22 mat) {
        this.set(mat.m00, mat.m01, mat.m10, mat.m11);
    }
    private void setIdentity() {
        this.m00 = this.m11 = 1 ;
        this.m10 = this.m01 = 0 ;
    }
    private void set(float m00, float m01, float m10, float m11) {
        this.m00 = m00 ;
        this.m01 = m01 ;
        this.m10 = m10 ;
        this.m11 = m11 ;
    }
    final void add(Mat22 mat) {
        this.m00 += mat.m00 ;
        this.m01 += mat.m01 ;
        this.m10 += mat.m10 ;
        this.m11 += mat.m11 ;
    }
    final Vector2D multiply(Vector2D rhs) {
        return new Vector2D(this.m00 * rhs.x + this.m10 * rhs.y,
                            this.m01 * rhs.x + this.m11 * rhs.y) ;
    }

    /**
     * Both outputs go to a temporary first, so x is not overwritten before the y row reads it.
     */
    final void multiplyInPlace(Vector2D other) {
        Vector2D result = new Vector2D();
        result.x = this.m00 * other.x + this.m10 * other.y;
        result.y = this.m01 * other.x + this.m11 * other.y;
        other.set(result);
    }
    /**
     * The angle is in radians: π/2 sends (1, 0) to (cos, sin) = (0, 1).
     */
    final void setRotation(float angle) {
        //+ve cc, -ve is cw
        final float rs, rc ;
        rs = (float) Math.sin(angle) ;
        rc = (float) Math.cos(angle) ;
        this.m00 = rc ;
        this.m01 = rs ;
        this.m10 = -rs ;
        this.m11 = rc ;
    }
    final Mat22 transposed() {
        return new Mat22(this.m00, this.m10, this.m01, this.m11) ;
    }
    /**
     * Uses the adjugate over the determinant. A singular matrix ends up all zeros, since det stays
     * 0 after setIdentity, so a mass matrix built only from zero inverse masses and inertias
     * inverts to zero.
     */
    final void invert() {
        float det;
        det = this.m00 * this.m11 - this.m10 * this.m01;
        if (det != 0.0f)
            det = 1.0f / det;
        else
            this.setIdentity();

        this.set(
                 det * this.m11, -det * this.m01,
                 -det * this.m10, det * this.m00) ;
    }

    @Override
    public final String toString() {
        return "PWMatrix[[" + this.m00 + ", " + this.m01 + "], " +
                 "["+this.m10+", "+ this.m11+"]]" ;
    }

    @Override
    public final Object clone() {
        return new Mat22(this) ;
    }
}
