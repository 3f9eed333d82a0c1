package jp.ralrerio.zoidsviewer.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The on-screen gamepad of the streaming screen (layout streaming_gamepad). It is hidden until the
 * stream is touched; while it shows, a finger going down or up on one of its buttons is posted to
 * the screen's handler as a press or a release, which the handler sends to the native client.
 */
public class StreamingUiControl {

	// The buttons' axes: button n is axis n, back is button 9 and start is the pause button.
	private static final String[] BUTTON_NAMES = {
		"gamepad_1_button", "gamepad_2_button", "gamepad_3_button", "gamepad_4_button",
		"gamepad_l_button", "gamepad_r_button", "gamepad_lt_button", "gamepad_rt_button",
		"gamepad_rr_button", "gamepad_back", "gamepad_start" };
	private static final int[] BUTTON_AXES = { 1, 2, 3, 4, 5, 6, 7, 8, 10,
		StreamingModeActivity.GC_AXIS_BUTTON_9, StreamingModeActivity.GC_AXIS_PAUSE_BUTTON };

	// The dpad's arrows in the order of their directions: a hat's eighths, clockwise from up.
	private static final String[] DPAD_NAMES = {
		"gamepad_dpad_up", "gamepad_dpad_right", "gamepad_dpad_down", "gamepad_dpad_left" };

	private static final String[] VIEW_NAMES = { "gamepad_layout", "gamepad_dpad_bg", "settings" };

	private static final long VIBRATION_MILLIS = 30;

	private static StreamingModeActivity activity;
	private static View gamepadView;
	private static View gamepadLayout;
	private static final View[] buttons = new View[BUTTON_NAMES.length];
	private static final View[] dpadArrows = new View[DPAD_NAMES.length];
	private static final Rect dpadArea = new Rect();
	private static boolean vibrationEnabled = false;
	private static Handler inputHandler;
	// The button or dpad arrow that each finger (by pointer id) holds.
	private static final SparseArray<View> held = new SparseArray<View>();

	private StreamingUiControl() {}

	/** Fills id_list with the gamepad views' {name, "id"} pairs and returns their count. */
	public static int ViewInit(Context context, StreamingModeActivity streamingActivity,
			ViewGroup layout, View gamepad, String[][] id_list) {
		activity = streamingActivity;
		gamepadView = gamepad;
		int count = 0;
		for (String[] names : new String[][] { VIEW_NAMES, DPAD_NAMES, BUTTON_NAMES }) {
			for (String name : names) {
				id_list[count][0] = name;
				id_list[count][1] = "id";
				count++;
			}
		}
		return count;
	}

	/** Takes the resource ids of the names that ViewInit listed, in the same order. */
	public static void GamePadInit(int[] viewlist_id) {
		gamepadLayout = gamepadView.findViewById(viewlist_id[0]);
		gamepadView.findViewById(viewlist_id[2]).setOnClickListener(activity);
		int next = VIEW_NAMES.length;
		for (int i = 0; i < dpadArrows.length; i++) {
			dpadArrows[i] = gamepadView.findViewById(viewlist_id[next++]);
		}
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = gamepadView.findViewById(viewlist_id[next++]);
		}
		held.clear();
	}

	/** Places the dpad, in window coordinates, below the bars above the gamepad. */
	public static void WindowFocusChanged(ImageView dpad_background, int AppBarHeight) {
		dpadArea.set(dpad_background.getLeft(), dpad_background.getTop() + AppBarHeight,
				dpad_background.getRight(), dpad_background.getBottom() + AppBarHeight);
	}

	public static void Pause() {
		releaseAll();
	}

	public static void Resume(boolean showGamepad, boolean vibration) {
		vibrationEnabled = vibration;
		gamepadLayout.setVisibility(showGamepad ? View.VISIBLE : View.INVISIBLE);
	}

	public static void stopSession() {
		releaseAll();
	}

	/** Touches that no view took. The touchpad mode is not offered: touches always go to the gamepad. */
	public static void onTouchEvent(Handler handler, MotionEvent event, boolean touchpadMode) {
		inputHandler = handler;
		int action = event.getActionMasked();
		if (gamepadLayout.getVisibility() != View.VISIBLE) {
			if (action == MotionEvent.ACTION_DOWN) {
				gamepadLayout.setVisibility(View.VISIBLE);
			}
			return;
		}
		int index = event.getActionIndex();
		int pointerId = event.getPointerId(index);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			View view = findView(event.getX(index), event.getY(index));
			if (view != null) {
				held.put(pointerId, view);
				send(view, true);
				vibration();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			View released = held.get(pointerId);
			if (released != null) {
				held.remove(pointerId);
				send(released, false);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			releaseAll();
			break;
		default:
			break;
		}
	}

	public static void vibration() {
		if (vibrationEnabled) {
			((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_MILLIS);
		}
	}

	public static void Click(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	// The dpad is found by its placed area, its direction by the side of its centre the finger is on.
	private static View findView(float x, float y) {
		if (dpadArea.contains((int) x, (int) y)) {
			float dx = x - dpadArea.exactCenterX();
			float dy = y - dpadArea.exactCenterY();
			if (Math.abs(dx) > Math.abs(dy)) {
				return dx > 0 ? dpadArrows[1] : dpadArrows[3];
			}
			return dy > 0 ? dpadArrows[2] : dpadArrows[0];
		}
		int[] location = new int[2];
		for (View button : buttons) {
			button.getLocationInWindow(location);
			if (x >= location[0] && x < location[0] + button.getWidth()
					&& y >= location[1] && y < location[1] + button.getHeight()) {
				return button;
			}
		}
		return null;
	}

	private static void send(View view, boolean pressed) {
		view.setPressed(pressed);
		int type = StreamingModeActivity.MESSAGE_TYPE_KEY;
		int value = 0;
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == view) {
				value = BUTTON_AXES[i];
			}
		}
		for (int i = 0; i < dpadArrows.length; i++) {
			if (dpadArrows[i] == view) {
				type = StreamingModeActivity.MESSAGE_TYPE_DPAD;
				value = i * 2;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putIntArray(StreamingModeActivity.MESSAGE_KEY, new int[] { value, pressed ? 1 : 0 });
		Message message = inputHandler.obtainMessage(type);
		message.setData(bundle);
		inputHandler.sendMessage(message);
	}

	private static void releaseAll() {
		for (int i = 0; i < held.size(); i++) {
			send(held.valueAt(i), false);
		}
		held.clear();
	}
}
