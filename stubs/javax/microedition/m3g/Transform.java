/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

public class Transform {
    /** row-major 4x4 matrix */
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    /**
     * An array shorter than 16 fails here with ArrayIndexOutOfBoundsException, whereas M3G throws
     * IllegalArgumentException; a null array gives NullPointerException in both.
     */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            m[4 * r + 3] += m[4 * r] * tx + m[4 * r + 1] * ty + m[4 * r + 2] * tz;
        }
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            m[4 * r] *= sx;
            m[4 * r + 1] *= sy;
            m[4 * r + 2] *= sz;
        }
    }

    /** Gauss-Jordan elimination with partial pivoting. */
    public void invert() {
        float[] a = (float[]) m.clone();
        setIdentity();
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[4 * r + c]) > Math.abs(a[4 * p + c])) {
                    p = r;
                }
            }
            if (a[4 * p + c] == 0) {
                throw new ArithmeticException("singular transform");
            }
            for (int k = 0; k < 4; k++) {
                float t = a[4 * c + k]; a[4 * c + k] = a[4 * p + k]; a[4 * p + k] = t;
                t = m[4 * c + k]; m[4 * c + k] = m[4 * p + k]; m[4 * p + k] = t;
            }
            float d = a[4 * c + c];
            for (int k = 0; k < 4; k++) {
                a[4 * c + k] /= d;
                m[4 * c + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                float f = a[4 * r + c];
                if (r != c && f != 0) {
                    for (int k = 0; k < 4; k++) {
                        a[4 * r + k] -= f * a[4 * c + k];
                        m[4 * r + k] -= f * m[4 * c + k];
                    }
                }
            }
        }
    }
}
