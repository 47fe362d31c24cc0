/*
 * Textured quad drawn in screen pixels through the renderer's ortho camera. buildAppearance must
 * run before setColor or draw, because it builds the unit quad with 0..1 texture coordinates and
 * an additive appearance without depth testing. setTexture selects a texture and a pixel rectangle
 * of its image, and draw maps a viewport rectangle onto the ortho camera's unit square.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Sprite extends Assets {
    private static Vector3 tmpOrigin;
    private VertexBuffer vertices;
    private TriangleStripArray strip;
    private Texture2D texture;
    private Appearance appearance;
    private CompositingMode compositing;
    
    public final void activate() {
        Renderer.instance.useOrthoCamera();
    }
    
    public final void deactivate() {
        Renderer.instance.useCamera();
    }
    
    public final void buildAppearance() {
        this.buildGeometry();
        (this.compositing = new CompositingMode()).setBlending(CompositingMode.ALPHA);
        this.compositing.setBlending(CompositingMode.ALPHA_ADD);
        // Blending ends up as ALPHA_ADD. With depth test and depth write off, the quad draws over
        // the scene at any depth and leaves the depth buffer as it was.
        this.compositing.setDepthTestEnable(false);
        this.compositing.setDepthWriteEnable(false);
        (this.appearance = new Appearance()).setPolygonMode(Assets.cullFrontMode);
        this.appearance.setCompositingMode(this.compositing);
    }
    
    private void buildGeometry() {
        final short[] array = new short[12];
        final short[] array2 = new short[8];
        final Vector3 origin = Sprite.tmpOrigin;
        final Vector3 unitX = Vector3.UNIT_X;
        origin.set(0.0f, 0.0f, 0.0f);
        // Corners (0,0), (1,0), (0,1), (1,1) match the texture coordinates below. The same vector
        // serves as the quantize parameter here and as scale and bias in applyPositions.
        buildQuad(array, 0, Vector3.UNIT_X, Vector3.UNIT_Y, origin, 1.0f, 1.0f, unitX);
        putShortPair(array2, 0, 0, 0);
        putShortPair(array2, 1, 1, 0);
        putShortPair(array2, 2, 0, 1);
        putShortPair(array2, 3, 1, 1);
        final VertexArray vertexArray = new VertexArray(4, 3, 2);
        vertexArray.set(0, 4, array);
        final VertexArray vertexArray2 = new VertexArray(4, 2, 2);
        vertexArray2.set(0, 4, array2);
        this.vertices = new VertexBuffer();
        this.vertices.setDefaultColor(-65536);
        applyPositions(this.vertices, vertexArray, unitX);
        this.vertices.setTexCoords(0, vertexArray2, 1.0f, null);
        this.strip = createStrip(1);
    }
    
    public final void setColor(final int defaultColor) {
        this.vertices.setDefaultColor(defaultColor);
    }
    
    public final void setTexture(final int n, final int n2, final int n3, final int n4, final int n5) {
        // An id of −1 draws untextured, and an id with no stored texture also leaves the texture
        // null.
        if (n == -1) {
            this.texture = null;
            return;
        }
        this.texture = getTexture(n);
        if (this.texture == null) {
            return;
        }
        // map the given pixel rectangle of the image onto the unit texture space
        final Image2D image = this.texture.getImage();
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Example: a 128 by 64 image with a 16 by 16 rectangle at (32, 16) gives scale (0.125,
        // 0.25) and translation (0.25, 0.25), so s from 0 to 1 reads pixels 32 to 48.
        final float n6 = n4 / (float)width;
        final float n7 = n5 / (float)height;
        final float n8 = n2 / (float)width;
        final float n9 = n3 / (float)height;
        this.texture.setScale(n6, n7, 1.0f);
        this.texture.setTranslation(n8, n9, 0.0f);
    }
    
    public final void draw(final int n, final int n2, final int n3, final int n4) {
        final Graphics3D graphics3D = Renderer.graphics3D;
        final float n5 = 1.0f / Renderer.viewWidth;
        final float n6 = 1.0f / Renderer.viewHeight;
        // Screen y grows downward while the camera's y grows upward. Example: in a 240 by 320
        // viewport, draw(0, 0, 240, 320) gives translation (0, 1) and scale (1, −1), so the quad
        // covers the whole ortho square.
        final float n7 = n * n5;
        final float n8 = (Renderer.viewHeight - n2) * n6;
        final float n9 = n3 * n5;
        final float n10 = n4 * n6;
        Assets.transform.setIdentity();
        Assets.transform.postTranslate(n7, n8, 0.0f);
        Assets.transform.postScale(n9, -n10, 1.0f);
        // The texture is applied on every draw, so a change made by setTexture, including null,
        // takes effect at the next draw.
        this.appearance.setTexture(0, this.texture);
        graphics3D.render(this.vertices, this.strip, this.appearance, Assets.transform);
    }
    
    static {
        Sprite.tmpOrigin = new Vector3();
    }
}
