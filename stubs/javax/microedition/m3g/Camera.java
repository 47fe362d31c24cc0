/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

public class Camera extends Node {
    final float[] params = new float[4];
    boolean perspective;

    public void setParallel(float height, float aspectRatio, float near, float far) {
        set(false, height, aspectRatio, near, far);
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(true, fovy, aspectRatio, near, far);
    }

    private void set(boolean perspective, float a, float b, float c, float d) {
        this.perspective = perspective;
        params[0] = a;
        params[1] = b;
        params[2] = c;
        params[3] = d;
    }
}
