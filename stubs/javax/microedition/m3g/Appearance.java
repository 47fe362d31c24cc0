/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    Texture2D[] textures = new Texture2D[2];
    PolygonMode polygonMode;
    CompositingMode compositingMode;

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }
}
