/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    VertexArray positions;
    float positionScale;
    float[] positionBias;
    final VertexArray[] texCoords = new VertexArray[2];
    final float[] texCoordScales = new float[2];
    int defaultColor = 0xffffffff;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias == null ? null : (float[]) bias.clone();
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
    }

    public void setDefaultColor(int color) {
        defaultColor = color;
    }
}
