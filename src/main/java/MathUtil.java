import java.io.DataInputStream;
import java.io.IOException;

/**
 * Shared maths, the big-endian readers of the packed asset data and the growing arrays of
 * Renderer and Tank.
 */
public final class MathUtil {

    private static final float PI = 3.1415927f;

    public static final float toRadians(float degrees) {
        return degrees * (PI / 180f);
    }

    public static final float toDegrees(float radians) {
        return radians * (180f / PI);
    }

    public static final float atan2(float y, float x) {
        return (float) Math.atan2(y, x);
    }

    public static final float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public static final int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static final float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static final int round(float value) {
        return Math.round(value);
    }

    public static final int sectorOf(float value) {
        return (int) Math.floor(value);
    }

    /**
     * Moves the angle current toward target by the fraction t, the short way round the circle.
     */
    public static final float smoothAngle(float current, float target, float t) {
        float diff = (target - current) % (2 * PI);
        if (diff > PI) {
            diff -= 2 * PI;
        } else if (diff < -PI) {
            diff += 2 * PI;
        }
        return current + diff * t;
    }

    /**
     * The unit vector at the given yaw around Z and pitch above the XY plane.
     */
    public static final void setFromAngles(Vector3 out, float yaw, float pitch) {
        float c = (float) Math.cos(pitch);
        out.set(c * (float) Math.cos(yaw), c * (float) Math.sin(yaw), (float) Math.sin(pitch));
    }

    /**
     * Whether the segment from start along dir for length reaches into the cone from eye around
     * forward whose half angle has the cosine cos.
     */
    public static final boolean inView(Vector3 start, Vector3 dir, float length, Vector3 eye, Vector3 forward, float cos) {
        for (int i = 0; i <= 4; i++) {
            float t = length * i / 4;
            float x = start.x + dir.x * t - eye.x;
            float y = start.y + dir.y * t - eye.y;
            float z = start.z + dir.z * t - eye.z;
            float dot = x * forward.x + y * forward.y + z * forward.z;
            if (dot > 0 && dot * dot >= cos * cos * (x * x + y * y + z * z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The short that stands for value under the position scale x and bias y of scaleBias.
     */
    public static final int quantize(float value, Vector3 scaleBias) {
        return clamp(Math.round((value - scaleBias.y) / scaleBias.x), -32768, 32767);
    }

    /**
     * Sets the position scale (x) and bias (y) that spread min to max over the short range.
     */
    public static final void setRange(Vector3 out, float min, float max) {
        float scale = (max - min) / 65535f;
        out.set(scale, min + 32768f * scale, 0f);
    }

    public static final int readByte(byte[] data, int offset) {
        return data[offset] & 0xff;
    }

    public static final int readShort(byte[] data, int offset) {
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    public static final int readInt(byte[] data, int offset) {
        return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static final float readFloat(byte[] data, int offset) {
        return Float.intBitsToFloat(readInt(data, offset));
    }

    public static final float[] readFloatArray(byte[] data, int offset) {
        float[] values = new float[readShort(data, offset)];
        for (int i = 0; i < values.length; i++) {
            values[i] = readFloat(data, offset + 2 + 4 * i);
        }
        return values;
    }

    public static final int[] readIntArray(byte[] data, int offset) {
        int[] values = new int[readShort(data, offset)];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt(data, offset + 2 + 4 * i);
        }
        return values;
    }

    public static final short[] readShortArray(byte[] data, int offset) {
        short[] values = new short[readShort(data, offset)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) readShort(data, offset + 2 + 2 * i);
        }
        return values;
    }

    public static final byte[] readBytes(DataInputStream in) throws IOException {
        byte[] values = new byte[in.readShort()];
        in.readFully(values);
        return values;
    }

    public static final short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static final int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * Stores item at index, growing the array when it is full; returns the array to keep.
     */
    public static final Object[] append(Object[] array, int index, Object item) {
        if (index >= array.length) {
            Object[] grown = new Object[Math.max(8, 2 * array.length)];
            System.arraycopy(array, 0, grown, 0, array.length);
            array = grown;
        }
        array[index] = item;
        return array;
    }

    /**
     * Takes item out of the first count entries, closing the gap; returns the array to keep.
     */
    public static final Object[] remove(Object[] array, int count, Object item) {
        for (int i = 0; i < count; i++) {
            if (array[i] == item) {
                System.arraycopy(array, i + 1, array, i, count - i - 1);
                array[count - 1] = null;
                break;
            }
        }
        return array;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * 1 for a PNG whose colour type carries alpha or that has a tRNS chunk, else 0.
     */
    public static final int alphaType(byte[] data, int offset, int length) {
        int colorType = data[offset + 25];
        if (colorType == 4 || colorType == 6) {
            return 1;
        }
        for (int pos = offset + 8; pos + 8 <= offset + length;) {
            int chunkLength = readInt(data, pos);
            if (data[pos + 4] == 't' && data[pos + 5] == 'R' && data[pos + 6] == 'N' && data[pos + 7] == 'S') {
                return 1;
            }
            pos += 12 + chunkLength;
        }
        return 0;
    }
}
