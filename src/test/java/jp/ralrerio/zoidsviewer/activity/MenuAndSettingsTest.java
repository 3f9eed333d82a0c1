/*
 * Tests the streaming activity's options menu. pressMenuKey opens the menu with key events and
 * reads the open panel's menu by reflection. Before connect() the menu holds Settings only; after
 * it, the System menu item sends an end-game input only when its dialog is confirmed. Turning
 * vibration on in the settings screen takes effect once the stream is paused and resumed.
 */
package jp.ralrerio.zoidsviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import jp.ralrerio.zoidsviewer.R;
import jp.ralrerio.zoidsviewer.stubs.ShadowGCGamePad;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MenuAndSettingsTest extends StreamingScreenTestBase {

	/**
	 * Sends a full down and up pair to the decor view and idles the main looper so the panel gets
	 * built. It then asserts that the options panel's state is open and returns that panel's menu.
	 */
	private Menu pressMenuKey() {
		View window = activity.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle();
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		assertTrue(ReflectionHelpers.<Boolean>getField(panel, "isOpen"));
		return ReflectionHelpers.getField(panel, "menu");
	}

	@Test
	public void onceConnectedTheMenuOffersTheSystemMenuWhoseOkEndsTheGame() {
		connect();
		Menu menu = pressMenuKey();
		// The System menu item comes first and Settings second, so the item indexes below rely on
		// this order.
		assertEquals(2, menu.size());
		assertEquals("System menu", menu.getItem(0).getTitle().toString());
		assertEquals(R.id.settings, menu.getItem(1).getItemId());

		shadowOf(activity).clickMenuItem(R.id.system_menu);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("End the game?", shadowOf(dialog).getMessage().toString());
		// Cancel is pressed first, and the looper is idled so any posted handler runs before the
		// check that no end-game input went out.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ShadowGCGamePad.calls.contains("input 65535 1"));

		shadowOf(activity).clickMenuItem(R.id.system_menu);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The press must come before the release, and assertSent checks that order.
		assertSent("input 65535 1", "input 65535 0");
	}

	@Test
	public void beforeTheConnectionTheMenuOffersOnlySettings() {
		launch(null, System.currentTimeMillis());
		Menu menu = pressMenuKey();
		assertEquals(1, menu.size());
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
	}

	@Test
	public void vibrationTurnedOnInSettingsIsReadBackWhenTheStreamResumes() {
		connect();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		tap(R.id.gamepad_layout);
		tap(R.id.gamepad_1_button);
		// Vibration is off before the settings change, so the later vibrating result can only come
		// from the preference.
		assertFalse(shadowOf(vibrator).isVibrating());

		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StreamingModePreferenceActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing first means the resume below must read the preference again, as it would on
		// returning from the settings screen.
		controller.pause();
		StreamingModePreferenceActivity settings =
				Robolectric.buildActivity(StreamingModePreferenceActivity.class, intent).setup().get();
		CheckBoxPreference vibration = (CheckBoxPreference) settings.findPreference(StreamingModePreferenceActivity.KEY_VIBRATION);
		assertEquals("Vibration", vibration.getTitle().toString());
		// Calling the checkbox's own onClick toggles and stores the value the way a tap would.
		ReflectionHelpers.callInstanceMethod(vibration, "onClick");
		controller.resume();

		tap(R.id.gamepad_layout);
		tap(R.id.gamepad_1_button);
		assertTrue(shadowOf(vibrator).isVibrating());
	}
}
