/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, Appearance[] appearances) {
        this.vertices = vertices;
        this.appearances = appearances;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
