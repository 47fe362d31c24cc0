/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;
    boolean colorClear = true;
    boolean depthClear = true;

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
