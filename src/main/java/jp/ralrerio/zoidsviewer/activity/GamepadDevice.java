package jp.ralrerio.zoidsviewer.activity;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.ralrerio.zoidsviewer.nativeInterface.GCGamePad;

/**
 * One physical gamepad as the native client knows it: its number, given when it is plugged in.
 */
public class GamepadDevice {

	private static final int[] BUTTON_KEYS = {
		KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_C,
		KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Z,
		KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2,
		KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR,
		KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_MODE };

	// The sticks' axes and the native client's axes they go to.
	private static final int[] STICK_AXES = {
		MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ };
	private static final int[] GC_AXES = {
		StreamingModeActivity.GC_AXIS_ANALOGL_X, StreamingModeActivity.GC_AXIS_ANALOGL_Y,
		StreamingModeActivity.GC_AXIS_ANALOGR_X, StreamingModeActivity.GC_AXIS_ANALOGR_Y };

	final int number;

	/** Plugs the device into the native client with its name and the count of its gamepad buttons. */
	GamepadDevice(int number, InputDevice device) {
		this.number = number;
		int buttons = 0;
		for (boolean has : device.hasKeys(BUTTON_KEYS)) {
			if (has) {
				buttons++;
			}
		}
		GCGamePad.sendDevicePlugged(number, device.getName(), buttons);
	}

	/** Sends the sticks, scaled from -1..1 to the analog range of -65535..65535. */
	void sendAxes(MotionEvent ev) {
		for (int i = 0; i < STICK_AXES.length; i++) {
			int value = Math.round(ev.getAxisValue(STICK_AXES[i]) * StreamingModeActivity.ANALOG_MAX_DATA);
			GCGamePad.sendDeviceAxis(number, GC_AXES[i], value);
		}
	}
}
