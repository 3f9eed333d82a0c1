/*
 * Tests the streaming screen's gamepads: touches on the on-screen gamepad, which follow
 * StreamingUiControl's path, and motion events from a physical joystick, both checked by the calls
 * the stubbed native gamepad records.
 */
package jp.ralrerio.zoidsviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;

import jp.ralrerio.zoidsviewer.R;
import jp.ralrerio.zoidsviewer.stubs.ShadowGCGamePad;

import org.junit.Test;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class GamepadTest extends StreamingScreenTestBase {

	/** Connects, and gives the window its focus back as the progress dialog leaves it. */
	private void connectAndFocus() {
		connect();
		controller.windowFocusChanged(true);
	}

	@Test
	public void theOnScreenGamepadShowsOnATouchSendsItsButtonsAndOpensSettings() {
		connectAndFocus();
		View gamepad = activity.findViewById(R.id.gamepad_layout);
		// While the gamepad is hidden, a down only shows it, so this first tap sends nothing.
		tap(R.id.gamepad_1_button);
		assertEquals(View.VISIBLE, gamepad.getVisibility());
		assertFalse(ShadowGCGamePad.calls.toString(), ShadowGCGamePad.calls.contains("input 1 1"));

		tap(R.id.gamepad_1_button);
		tap(R.id.gamepad_dpad_up);
		// Button 1 is axis 1, sent with 1 on press and 0 on release; up is the dpad's first arrow,
		// so its direction is 0 times 2.
		assertSent("input 1 1", "input 1 0", "input 10000 0", "input 10000 -1");

		// StreamingUiControl.GamePadInit makes the activity the settings view's click listener.
		activity.findViewById(R.id.settings).performClick();
		assertEquals(StreamingModePreferenceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachControlSendsItsOwnAxisOrDirection() {
		connectAndFocus();
		// Tapping the layout only shows the gamepad, so every control tapped after it sends.
		tap(R.id.gamepad_layout);
		for (int id : new int[] { R.id.gamepad_back, R.id.gamepad_start, R.id.gamepad_dpad_right,
				R.id.gamepad_dpad_down, R.id.gamepad_dpad_left }) {
			tap(id);
		}
		// Back and start take GC_AXIS_BUTTON_9 and GC_AXIS_PAUSE_BUTTON from BUTTON_AXES; right,
		// down and left are arrows 1 to 3, so their directions are 2, 4 and 6.
		assertSent("input 9 1", "input 9 0", "input 19 1", "input 19 0",
				"input 10000 2", "input 10000 4", "input 10000 6");
	}

	@Test
	public void leavingReleasesAHeldButton() {
		connectAndFocus();
		tap(R.id.gamepad_layout);
		// Only a down: the button stays held and pressed until something releases it.
		touch(MotionEvent.ACTION_DOWN, R.id.gamepad_2_button);
		assertTrue(activity.findViewById(R.id.gamepad_2_button).isPressed());
		controller.pause();
		idle();
		assertSent("input 2 1", "input 2 0");
	}

	private static MotionEvent motion(InputDevice device, int source, float x, float y) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, x);
		coords.setAxisValue(MotionEvent.AXIS_Y, y);
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
				0, 0, 1, 1, device.getId(), 0, source, 0);
		// getDevice must return the pad, since GamepadDevice reads its name and keys from it.
		shadowOf(event).setDevice(device);
		return event;
	}

	@Test
	public void aJoystickIsPluggedInOnceSendsItsSticksAndIsUnpluggedWhenRemoved() {
		connect();
		InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Pad");
		ReflectionHelpers.setField(pad, "mId", 7);
		InputManager inputManager = activity.getSystemService(InputManager.class);
		shadowOf(inputManager).addInputDevice(pad);
		// Of GamepadDevice's button keys the pad has only A and B, so it is plugged in with a
		// count of 2.
		shadowOf(inputManager).addInputDeviceKeys(7, new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B });

		assertTrue(activity.dispatchGenericMotionEvent(motion(pad, InputDevice.SOURCE_JOYSTICK, 1f, -1f)));
		assertTrue(activity.dispatchGenericMotionEvent(motion(pad, InputDevice.SOURCE_JOYSTICK, 0.5f, 0f)));
		// The second event finds the device under id 7, so it is plugged in once, as number 0.
		assertEquals(1, Collections.frequency(ShadowGCGamePad.calls, "device plugged 0 Pad 2"));
		// Sticks are scaled by ANALOG_MAX_DATA: x of 1 gives 65535, y of -1 gives -65535, and 0.5
		// gives Math.round(32767.5), which is 32768.
		assertSent("device axis 0 128 65535", "device axis 0 129 -65535", "device axis 0 130 0",
				"device axis 0 131 0", "device axis 0 128 32768", "device axis 0 129 0");

		// A touchscreen source is expected to be refused, and its y of 1 never sent.
		assertFalse(activity.dispatchGenericMotionEvent(motion(pad, InputDevice.SOURCE_TOUCHSCREEN, 1f, 1f)));
		assertFalse(ShadowGCGamePad.calls.contains("device axis 0 129 65535"));

		// Device 7's listeners are notified through InputManagerGlobal by reflection, and idling
		// runs the notification; the pad's number 0 must then be unplugged.
		ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
				ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 7));
		idle();
		assertSent("device unplugged 0");
	}
}
