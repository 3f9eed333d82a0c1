package jp.ralrerio.zoidsviewer.nativeInterface;

/**
 * Base of the native interfaces: loads the native streaming client library once, before any of
 * their native methods is called.
 */
public class GCLibrary {

    static {
        System.loadLibrary("gcclient");
    }

    protected GCLibrary()
    {
    }
}
