/**
 * Holds a rotation as a quaternion (qx, qy, qz, qw) that starts as identity. It can be set from an
 * axis and angle or from the 3x3 part of a Matrix4, turned into three basis vectors, and blended
 * between two rotations with normalized linear interpolation.
 */
public final class BoundingBox {

    /**
     * qw defaults to 1, so a new instance is the identity rotation (0, 0, 0, 1).
     */
    public float qx, qy, qz, qw = 1;

    public final void setIdentity() {
        this.qx = 0;
        this.qy = 0;
        this.qz = 0;
        this.qw = 1;
    }

    public final void setAxisAngle(float x, float y, float z, float radians) {
        // An axis whose squared length is 0.0001 or less gives identity, instead of dividing by a
        // near-zero length.
        final float fMag2 = x * x + y * y + z * z;
        if (fMag2 <= 0.0001f) {
            setIdentity();
            return;
        }
        final float angle = 0.5f * radians;
        float sAngle = (float) Math.sin(angle);
        // The sine is divided by the axis length so a non-unit axis still yields a unit
        // quaternion. Example: axis (0, 0, 2), angle pi, sine 1 / 2 = 0.5, giving qz = 1, qw = 0.
        if (!approxEquals(fMag2, 1, 0.0001f)) {
            final float fMag = (float) Math.sqrt(fMag2);
            sAngle /= fMag;
        }
        this.qx = x * sAngle;
        this.qy = y * sAngle;
        this.qz = z * sAngle;
        this.qw = (float) Math.cos(angle);
    }

    public final void setAxisAngleVec(Vector3 axis, float angle) {
        setAxisAngle(axis.x, axis.y, axis.z, angle);
    }

    /**
     * The tolerance is inclusive: a difference equal to errorMax counts as equal.
     */
    public static final boolean approxEquals(float a, float b, float errorMax) {
        return Math.abs(a - b) <= errorMax;
    }

    /**
     * Only the upper-left 3x3 rotation part of the matrix is read; translation is ignored.
     */
    public final void setFromMatrix(Matrix4 m) {
        setFromMatrixElements(m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22);
    }

    /**
     * Sets this rotation from the elements of a 3x3 rotation matrix.
     *
     * @param m00 Matrix element 0, 0.
     * @param m01 Matrix element 0, 1.
     * @param m02 Matrix element 0, 2.
     * @param m10 Matrix element 1, 0.
     * @param m11 Matrix element 1, 1.
     * @param m12 Matrix element 1, 2.
     * @param m20 Matrix element 2, 0.
     * @param m21 Matrix element 2, 1.
     * @param m22 Matrix element 2, 2.
     */
    private void setFromMatrixElements(float m00, float m01, float m02, float m10, float m11, float m12, float m20, float m21, float m22) {
        // A non-negative trace means qw is large enough to divide by. Example identity: trace 3, s
        // = 2, qw = 1, factor 0.25, and all zero off-diagonals give x, y and z = 0.
        final float trace = m00 + m11 + m22;
        if (trace >= 0.0f) {
            float s = (float) Math.sqrt(trace + 1.0);
            this.qw = 0.5f * s;
            s = 0.5f / s;
            this.qx = (m21 - m12) * s;
            this.qy = (m02 - m20) * s;
            this.qz = (m10 - m01) * s;
        } else {
            float s;
            // With a negative trace, the largest diagonal element picks the component to solve
            // first, so s stays away from zero. Example: a half turn about x has diagonal (1, -1,
            // -1), s = sqrt(1 + 2 + 1) = 2, qx = 1, the rest 0.
            final float maxDiagonal = Math.max(Math.max(m00, m11), m22);
            if (maxDiagonal == m00) {
                s = (float) Math.sqrt(m00 - (m11 + m22) + 1.0f);
                this.qx = 0.5f * s;
                s = 0.5f / s;
                this.qy = (m01 + m10) * s;
                this.qz = (m20 + m02) * s;
                this.qw = (m21 - m12) * s;

            } else if (maxDiagonal == m11) {
                s = (float) Math.sqrt(m11 - (m22 + m00) + 1.0f);
                this.qy = 0.5f * s;
                s = 0.5f / s;
                this.qz = (m12 + m21) * s;
                this.qx = (m01 + m10) * s;
                this.qw = (m02 - m20) * s;
            } else {
                s = (float) Math.sqrt(m22 - (m00 + m11) + 1.0f);
                this.qz = 0.5f * s;
                s = 0.5f / s;
                this.qx = (m20 + m02) * s;
                this.qy = (m12 + m21) * s;
                this.qw = (m10 - m01) * s;
            }
        }
    }

    /**
     * Writes the columns of the rotation matrix, the rotated x, y and z axes, into the three
     * output vectors; the zero initializers are all overwritten.
     */
    public final void toMatrix(Vector3 xOut, Vector3 yOut, Vector3 zOut) {
        float m00 = 0, m01 = 0, m02 = 0, m10 = 0, m11 = 0, m12 = 0, m20 = 0, m21 = 0, m22 = 0;

        final float xx2 = this.qx * 2;
        final float yy2 = this.qy * 2;
        final float zz2 = this.qz * 2;
        final float xw2 = this.qw * xx2;
        final float yw2 = this.qw * yy2;
        final float zw2 = this.qw * zz2;
        final float xx2_ = this.qx * xx2;
        final float xy2 = this.qx * yy2;
        final float xz2 = this.qx * zz2;
        final float yy2_ = this.qy * yy2;
        final float yz2 = this.qy * zz2;
        final float zz2_ = this.qz * zz2;

        m00 = 1 - (yy2_ + zz2_);
        m01 = xy2 - zw2;
        m02 = xz2 + yw2;

        m10 = xy2 + zw2;
        m11 = 1 - (xx2_ + zz2_);
        m12 = yz2 - xw2;

        m20 = xz2 - yw2;
        m21 = yz2 + xw2;
        m22 = 1 - (xx2_ + yy2_);

        xOut.x = m00;
        xOut.y = m10;
        xOut.z = m20;

        yOut.x = m01;
        yOut.y = m11;
        yOut.z = m21;

        zOut.x = m02;
        zOut.y = m12;
        zOut.z = m22;
    }

    /**
     * Blends the components linearly and then rescales to unit length: alpha 0 gives ma, alpha 1
     * gives mb, each normalized.
     */
    public final void lerp(BoundingBox ma, BoundingBox mb, float alpha) {
        final BoundingBox mc = this;
        mc.qx = ma.qx + alpha * (mb.qx - ma.qx);
        mc.qy = ma.qy + alpha * (mb.qy - ma.qy);
        mc.qz = ma.qz + alpha * (mb.qz - ma.qz);
        mc.qw = ma.qw + alpha * (mb.qw - ma.qw);
        normalize(mc);
    }

    /**
     * Reads the argument and writes the normalized result into this instance, not into the
     * argument. A norm under 0.0001 sets all four components to zero instead of dividing.
     */
    public final void normalize(BoundingBox qOut) {
        final float norm = (float) Math.sqrt(qOut.qx * qOut.qx + qOut.qy * qOut.qy + qOut.qz * qOut.qz + qOut.qw * qOut.qw);
        float inverseNorm = norm < 0.0001f ? 0 : 1.0f / norm;
        this.qx = qOut.qx * inverseNorm;
        this.qy = qOut.qy * inverseNorm;
        this.qz = qOut.qz * inverseNorm;
        this.qw = qOut.qw * inverseNorm;
    }
}
