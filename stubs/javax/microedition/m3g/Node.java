/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

public abstract class Node extends Object3D {
    boolean renderingEnable = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnable = enable;
    }
}
