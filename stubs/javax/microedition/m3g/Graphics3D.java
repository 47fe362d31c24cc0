/*
 * Stand-in for the phone's JSR 184 (M3G) renderer: it keeps the target, viewport and camera it is
 * given and draws nothing, so the 2D screens of the game show without the 3D scenes.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    Object target;
    Camera camera;
    Transform cameraTransform;
    final int[] viewport = new int[4];

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform;
    }

    public void resetLights() {
    }

    public void clear(Background background) {
    }

    public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }
}
