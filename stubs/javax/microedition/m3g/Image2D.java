/* Stand-in for the phone's JSR 184 (M3G) class of this name: only the members the game calls. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, Object image) {
        this.format = format;
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
