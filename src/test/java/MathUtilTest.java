/*
 * Checks MathUtil on its own, without starting the game: byte reading, quantizing, angle
 * smoothing, array growth and removal, and the view cone test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void readsBigEndianValuesAndCountedArrays() {
        byte[] data = {(byte) 0xff, (byte) 0xfe, 0, 2, 0x3f, (byte) 0x80, 0, 0, 0x40, 0, 0, 0};
        assertEquals(255, MathUtil.readByte(data, 0));
        assertEquals(-2, MathUtil.readShort(data, 0));
        assertEquals(0x3f800000, MathUtil.readInt(data, 4));
        // The array at offset 2 has the count 2 followed by the bit patterns 0x3f800000 and
        // 0x40000000, which are 1.0 and 2.0.
        assertArrayEquals(new float[] {1f, 2f}, MathUtil.readFloatArray(data, 2), 0f);
    }

    @Test
    public void quantizeInvertsThePositionScaleAndBiasOfSetRange() {
        Vector3 scaleBias = new Vector3();
        MathUtil.setRange(scaleBias, -0.2f, 16f);
        assertEquals(-32768, MathUtil.quantize(-0.2f, scaleBias));
        assertEquals(32767, MathUtil.quantize(16f, scaleBias));
        int stored = MathUtil.quantize(5f, scaleBias);
        // A stored short decodes as scale times stored plus bias, so 5 is only checked to within
        // one step of the scale.
        assertEquals(5f, scaleBias.x * stored + scaleBias.y, scaleBias.x);
    }

    @Test
    public void smoothAngleTurnsTheShortWayRound() {
        float pi = (float) Math.PI;
        // From -pi + 0.1 to pi - 0.1 the short way is -0.2, across -pi. A quarter of that moves
        // the angle to -pi + 0.05.
        assertEquals(-pi + 0.05f, MathUtil.smoothAngle(-pi + 0.1f, pi - 0.1f, 0.25f), 1e-4f);
        assertEquals(0.5f, MathUtil.smoothAngle(0f, 1f, 0.5f), 1e-6f);
    }

    @Test
    public void grownArraysKeepOrderWhenAnEntryIsRemoved() {
        // Starting with one slot, the second append grows the array to max(8, 2) = 8. Removing the
        // first entry therefore leaves the third slot null.
        Object[] array = new Object[1];
        array = MathUtil.append(array, 0, "a");
        array = MathUtil.append(array, 1, "b");
        array = MathUtil.append(array, 2, "c");
        array = MathUtil.remove(array, 3, "a");
        assertEquals("b", array[0]);
        assertEquals("c", array[1]);
        assertEquals(null, array[2]);
    }

    @Test
    public void inViewAcceptsASegmentThatEntersTheCone() {
        Vector3 eye = new Vector3(0, 0, 0);
        Vector3 forward = new Vector3(0, 1, 0);
        float cos = (float) Math.cos(Math.PI / 4);
        // The first segment runs from (-5,10,0) to (0,10,0), and its later samples lie inside the
        // 45-degree cone ahead. The second runs at y = -10, behind the eye, where every dot
        // product is negative.
        assertTrue(MathUtil.inView(new Vector3(-5, 10, 0), new Vector3(1, 0, 0), 5, eye, forward, cos));
        assertFalse(MathUtil.inView(new Vector3(-5, -10, 0), new Vector3(1, 0, 0), 10, eye, forward, cos));
    }
}
