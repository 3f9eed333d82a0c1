package jp.ralrerio.zoidsviewer.activity;

import android.content.Context;
import android.hardware.input.InputManager;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import jp.ralrerio.zoidsviewer.nativeInterface.GCGamePad;

/**
 * Physical gamepads: the first motion event of a joystick or gamepad plugs its device into the
 * native client, and each event sends its sticks; a removed device is unplugged.
 */
public class GamepadHandler implements InputManager.InputDeviceListener {

	// The plugged devices, by their input device id.
	private final SparseArray<GamepadDevice> devices = new SparseArray<GamepadDevice>();
	private int nextDeviceNumber = 0;

	public GamepadHandler(StreamingModeActivity activity) {
		InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
		inputManager.registerInputDeviceListener(this, null);
	}

	/** Returns true for a joystick's or gamepad's motion event, which it has sent; false for others. */
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		int source = ev.getSource();
		if ((source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
				&& (source & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) {
			return false;
		}
		GamepadDevice device = devices.get(ev.getDeviceId());
		if (device == null) {
			device = new GamepadDevice(nextDeviceNumber++, ev.getDevice());
			devices.put(ev.getDeviceId(), device);
		}
		device.sendAxes(ev);
		return true;
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		// A device is plugged in on its first event.
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		// Nothing that is sent depends on a device's configuration.
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		GamepadDevice device = devices.get(deviceId);
		if (device != null) {
			devices.remove(deviceId);
			GCGamePad.sendDeviceUnplugged(device.number);
		}
	}
}
