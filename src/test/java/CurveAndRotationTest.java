/*
 * Builds NurbsCurve input as big-endian byte arrays in a count-prefixed layout, parses it with
 * readCurve and checks what evaluate writes into a Matrix4. The other tests exercise the
 * quaternion held by BoundingBox and the rotation, product and point transform of Matrix4 and
 * Vector3 directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CurveAndRotationTest {
    /**
     * The layout is a two-byte knot count, four bytes per knot, a two-byte point count, four bytes
     * per float bit pattern and two trailing zero bytes. For three knots and nine floats that is 2
     * + 12 + 2 + 36 + 2 = 54 bytes. Only the low byte of each count is written, so counts above
     * 255 do not fit.
     */
    private static byte[] curveData(int[] knots, float[] points) {
        byte[] data = new byte[2 + 4 * knots.length + 2 + 4 * points.length + 2];
        int pos = 0;
        data[pos + 1] = (byte) knots.length;
        pos += 2;
        for (int i = 0; i < knots.length; i++, pos += 4) {
            putInt(data, pos, knots[i]);
        }
        data[pos + 1] = (byte) points.length;
        pos += 2;
        for (int i = 0; i < points.length; i++, pos += 4) {
            putInt(data, pos, Float.floatToIntBits(points[i]));
        }
        return data;
    }

    private static void putInt(byte[] data, int pos, int value) {
        for (int i = 0; i < 4; i++) {
            // The highest byte goes first, so 100 is written as 0, 0, 0, 100.
            data[pos + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    /**
     * kind must be set before readCurve; the tests use 0 for position curves and 1 for rotation
     * curves. The assertion checks that readCurve reports the whole array as consumed, trailing
     * bytes included.
     */
    private static NurbsCurve curve(int kind, int[] knots, float[] points) {
        NurbsCurve curve = new NurbsCurve();
        curve.kind = kind;
        byte[] data = curveData(knots, points);
        assertEquals(data.length, curve.readCurve(data, 0, data.length));
        return curve;
    }

    /** The point that a position curve gives at time t. */
    private static Vector3 at(NurbsCurve curve, int t) {
        Matrix4 m = new Matrix4();
        Vector3 p = new Vector3();
        curve.evaluate(m, t);
        m.getTranslation(p);
        return p;
    }

    @Test
    public void aPositionCurveInterpolatesWithinTheSpanOfItsTime() {
        // With knots 0, 100, 200 and points (0,0,0), (10,0,0), (10,20,0), time 50 is halfway
        // through the first span and gives (5,0,0). Time 20 is a fifth of it and gives (2,0,0),
        // and 150 is halfway through the second span and gives (10,10,0).
        NurbsCurve curve = curve(0, new int[] {0, 100, 200}, new float[] {0, 0, 0, 10, 0, 0, 10, 20, 0});
        assertEquals(new Vector3(5, 0, 0), at(curve, 50));
        assertEquals(new Vector3(10, 10, 0), at(curve, 150));
        assertEquals(new Vector3(2, 0, 0), at(curve, 20));
        assertEquals(new Vector3(10, 20, 0), at(curve, 200));
        // outside its knots the curve holds its end points
        assertEquals(new Vector3(10, 20, 0), at(curve, 300));
        assertEquals(new Vector3(0, 0, 0), at(curve, -100));
        // a last span of equal knots ends on its last point
        curve = curve(0, new int[] {0, 100, 100}, new float[] {0, 0, 0, 10, 0, 0, 10, 20, 0});
        assertEquals(new Vector3(10, 20, 0), at(curve, 100));
    }

    @Test
    public void aRotationCurveBlendsUnitQuaternions() {
        float s = (float) Math.sin(Math.PI / 4), c = (float) Math.cos(Math.PI / 4);
        // Rotation points take four floats each as x, y, z, w. The first is the identity
        // (0,0,0,1), and (0,0,sin 45°,cos 45°) is a quarter turn about z.
        NurbsCurve curve = curve(1, new int[] {0, 100}, new float[] {0, 0, 0, 1, 0, 0, s, c});
        Matrix4 m = new Matrix4();
        curve.evaluate(m, 50);
        // halfway from none to a quarter turn about z is an eighth turn
        assertEquals(c, m.m00, 1e-5f);
        assertEquals(s, m.m10, 1e-5f);
    }

    @Test
    public void curvesWithTooFewPointsOrFallingKnotsAreRefused() {
        try {
            // Three floats make only one position point, too few for two knots; the second case
            // has knots that fall.
            curve(0, new int[] {0, 100}, new float[] {0, 0, 0});
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            curve(0, new int[] {100, 0}, new float[] {0, 0, 0, 1, 1, 1});
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void quaternionsAndMatricesConvertBothWays() {
        BoundingBox q = new BoundingBox();
        // a non-unit axis still gives a unit quaternion
        q.setAxisAngle(0, 0, 2, (float) Math.PI);
        assertEquals(1, q.qz, 1e-6f);
        assertEquals(0, q.qw, 1e-6f);
        Matrix4 m = new Matrix4();
        // A turn of 2 radians about x goes to a quaternion and back, so the y and z rows of the
        // rebuilt matrix must match the original. toMatrix writes the rotated axes, so the z part
        // of y equals m21.
        m.setRotationAxis(1, 0, 0, 2.0f);
        BoundingBox back = new BoundingBox();
        back.setFromMatrix(m);
        Matrix4 again = new Matrix4();
        again.setRotationQuaternion(back, 1);
        assertEquals(m.m11, again.m11, 1e-5f);
        assertEquals(m.m21, again.m21, 1e-5f);
        assertEquals(m.m12, again.m12, 1e-5f);
        Vector3 x = new Vector3(), y = new Vector3(), z = new Vector3();
        back.toMatrix(x, y, z);
        assertEquals(m.m21, y.z, 1e-5f);
        // a half turn about y, where the trace is negative
        m.setRotationAxis(0, 1, 0, (float) Math.PI);
        back.setFromMatrix(m);
        // A half turn about y is the quaternion (0, ±1, 0, 0), so only the size of qy is checked.
        assertEquals(1, Math.abs(back.qy), 1e-5f);
    }

    @Test
    public void rotationsComposeAndTurnPoints() {
        Matrix4 quarter = new Matrix4();
        // Two quarter turns about z make a half turn, so m00 is cos pi = -1.
        quarter.setRotationZ((float) Math.PI / 2);
        Matrix4 half = new Matrix4();
        half.multiplyInto(quarter, quarter);
        assertEquals(-1, half.m00, 1e-6f);
        Vector3 p = new Vector3();
        // With a translation of (5,0,0), the point (1,0,0) is first turned to (0,1,0) and then
        // shifted to (5,1,0).
        quarter.setTranslation(new Vector3(5, 0, 0));
        p.transformPoint(quarter, new Vector3(1, 0, 0));
        assertEquals(5, p.x, 1e-6f);
        assertEquals(1, p.y, 1e-6f);
    }
}
