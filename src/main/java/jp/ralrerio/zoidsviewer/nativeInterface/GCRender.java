/*
 * Wraps native rendering in static calls for initialising, resizing the screen, drawing a frame
 * and setting a scale with X and Y values, forwarding each argument unchanged.
 */
package jp.ralrerio.zoidsviewer.nativeInterface;

public class GCRender extends GCLibrary {
    private GCRender()
    {
        
    }
    static public void init()
    {
        gc_init();
    }

    static public void resizeScreen(int w, int h)
    {
        gc_resize_screen(w, h);
    }


    static public void render()
    {
        gc_render();
    }
    /**
     * Scale, X and Y are forwarded to gc_setscale in that order, without range checks.
     */
    static public void setScale(float Scale, float X, float Y)
    {
        gc_setscale(Scale,X, Y);
    }
    private static native void gc_init();
    private static native void gc_resize_screen(int w, int h);
    private static native void gc_render();
    private static native void gc_setscale(float Scale, float X, float Y);
}
