/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    final int components;
    final short[] values;

    public VertexArray(int vertexCount, int componentCount, int componentSize) {
        components = componentCount;
        values = new short[vertexCount * componentCount];
    }

    public void set(int first, int count, short[] data) {
        System.arraycopy(data, 0, values, first * components, count * components);
    }

    public void set(int first, int count, byte[] data) {
        for (int i = 0; i < count * components; i++) {
            values[first * components + i] = data[i];
        }
    }
}
