/*
 * Exposes a native streaming client to Java through static methods only: creation, stop and
 * destroy, audio pause, input events, server and socket settings, close-reason queries and the
 * drawing surface. Each public method passes its arguments unchanged to a private or public native
 * method and returns that method's result where it has one. No state is kept on the Java side, so
 * any order or pairing of calls is enforced, if at all, by the native code.
 */
package jp.ralrerio.zoidsviewer.nativeInterface;

import android.view.Surface;

public class GCGamePad extends GCLibrary {
    /**
     * Private so no instance is ever made; every member is static.
     */
    private GCGamePad()
    {
    }
    /**
     * Distinct int codes running from 0 to 13 without gaps, letting code that holds such an int
     * name it by constant rather than by number.
     */
    public static final int CR_UNSPECIFIED = 0;
    public static final int CR_IDLE_TIMEOUT = 1;
    public static final int CR_MAXTIME_EXCEEDED = 2;
    public static final int CR_PAID_TIME_EXCEEDED = 3;

    public static final int CR_CLIENT_CLOSE_RECEIVED = 4;
    public static final int CR_PROCESS_KILLED = 5;
    public static final int CR_GAME_CRASHED = 6;
    public static final int CR_GAME_EXIT = 7;
    public static final int CR_GAME_INTENTIONAL_EXIT = 8;
    public static final int CR_GAME_SINGLE_EXIT = 9;
    public static final int CR_INCORRECT_SECURITY_TOKEN = 10;
    public static final int CR_TERMINATED_FOR_UPDATE = 11;
    public static final int CR_SYSTEM_CONFIRMATION_MENU_EXIT = 12;
    public static final int CR_STUCK_CONNECTION = 13;
    public static void InitClient()
    {

    }
    /**
     * Returns the int from gc_create as is; its meaning is defined only by the native side.
     */
    public static int CreateClient()
    {
        return gc_create();

    }
    public static void stopClient()
    {
        gc_stop();
    }
    public static void ReceiverClient()
    {
        gc_receiver();
    }
    public static void AudioPause(int x)
    {
        gc_audio_pause(x);
    }
    public static int FeedAudio(final byte[] audio, final int size)
    {
        return 0;
    }
    public static void DestroyClient()
    {
        gc_destroy();
    }
    /**
     * The boolean comes straight from the native call, and the Java side adds no range check on
     * _axis or _pressed.
     */
    public static boolean	sendInput(int _axis, int _pressed)
    {
        return gc_send_input( _axis, _pressed);
    }
    /**
     * The name String and counts reach native code unchecked, so a null _name is passed through as
     * null.
     */
    public static boolean	sendDevicePlugged(int _device_number, String _name, int _button_count)
    {
        return gc_send_device_plugged( _device_number, _name, _button_count);
    }
    public static void	sendDeviceUnplugged(int _device_number)
    {
        gc_send_device_unplugged( _device_number);
    }


    public static boolean	sendDeviceAxis(int _device_number, int _axis, int _pressed)
    {
        return gc_send_device_axis( _device_number, _axis, _pressed);
    }
    public static boolean	sendMultitouchMove(int	x, int	y, int	pressure, int	id)
    {
        return gc_send_multitouch_move( x, y, pressure, id);
    }
    /**
     * Arguments keep the order axisx, a, b, axisy when forwarded, so the second axis value goes
     * last, not second.
     */
    public static boolean	sendMouse(int	axisx, int a, int	b, int axisy)
    {
        return gc_send_mouse( axisx, a, b, axisy);
    }
    private static native void gc_destroy();
    private static native int	gc_create();
    private static native boolean	gc_send_input(int _axis, int	_value);
    private static native boolean	gc_send_device_plugged(int _device_id,	String      _name,  int	_buttoncnt);
    private static native void	gc_send_device_unplugged(int _device_id);
    private static native boolean	gc_send_device_axis(int _device_id, int _axis, int _value);
    private static native boolean	gc_send_multitouch_move(int x, int y, int p, int id);
    private static native boolean	gc_send_mouse(int axisx, int a, int b, int axisy);
    /**
     * Public, unlike the other natives, so it can be called directly as well as through
     * setSurface; both reach the same native method.
     */
    public static native void gc_set_Surface(final Surface	surface);

    private static native void gc_stop();
    private static native void gc_receiver();
    private static native void gc_audio_pause(int x);
    /**
     * Reached through setLocalSocketName and setOpenslesAudio further down, which return these
     * booleans unchanged.
     */
    private static native boolean gc_set_localsocket_name(final String name);
    private static native boolean gc_set_opensles_audio(int x, int y);
    static public void setServerAddress(String hostname,int port)
    {
        gc_set_server_address(hostname,port);
    }
    private static native void gc_set_server_address(final String hostname, final int port);

    static public void setSecurityToken(final String s)
    {
        gc_set_security_token(s);
    }
    private static native void gc_set_security_token(final String s);
    static public void setTouchInputName(final String s)
    {
        gc_set_touch_input_name(s);
    }
    private static native void gc_set_touch_input_name(final String s);
    static public int getServerSideCloseReason()
    {
        return gc_get_server_side_close_reason();
    }
    static private native int gc_get_server_side_close_reason();

    static public int getServerSideCloseKey()
    {
        return gc_get_server_side_close_key();
    }
    static private native int gc_get_server_side_close_key();

    static public boolean	setLocalSocketName(final String	sns)
    {
        return gc_set_localsocket_name(sns);
    }
    /**
     * samplerate becomes the native x and framesperbuffer the native y, in that order.
     */
    static public boolean	setOpenslesAudio(int samplerate, int framesperbuffer)
    {
        return gc_set_opensles_audio(samplerate, framesperbuffer);
    }
    static public void setSurface(final Surface	surface)
    {
        gc_set_Surface(surface);
    }



}
