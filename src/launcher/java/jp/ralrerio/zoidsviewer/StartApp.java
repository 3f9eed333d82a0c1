/*
 * Starts the app under Robolectric, as the launcher of a phone would, and prints what its screen
 * shows. Not part of the test suite: README.md gives the command. The session is given by the
 * system properties hostname, port, securitytoken and userinfo; starttime (epoch ms) is now
 * unless given; seconds (default 3) is how long the session runs before it is printed. An error
 * dialog is answered with OK.
 */
package jp.ralrerio.zoidsviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import jp.ralrerio.zoidsviewer.activity.StreamingModeActivity;
import jp.ralrerio.zoidsviewer.stubs.ShadowGCRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamingModeActivity.class);
		intent.putExtra("hostname", System.getProperty("hostname"));
		if (System.getProperty("port") != null) {
			intent.putExtra("port", Integer.parseInt(System.getProperty("port")));
		}
		intent.putExtra("securitytoken", System.getProperty("securitytoken"));
		intent.putExtra("userinfo", System.getProperty("userinfo"));
		intent.putExtra("starttime", Long.getLong("starttime", System.currentTimeMillis()));

		ActivityController<StreamingModeActivity> controller =
				Robolectric.buildActivity(StreamingModeActivity.class, intent).setup();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		StreamingModeActivity activity = controller.get();

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			System.out.println("dialog: none");
		} else if (dialog instanceof ProgressDialog) {
			System.out.println("dialog: progress");
		} else if (dialog instanceof AlertDialog) {
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			System.out.println("dialog: \"" + alert.getTitle() + "\": \"" + alert.getMessage() + "\"");
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("pressed OK");
		}
		System.out.println("connected: "
				+ ReflectionHelpers.getStaticField(StreamingModeActivity.class, "gameServerConnected"));
		System.out.println("video frames drawn: " + ShadowGCRender.frames.get());
		System.out.println("gamepad: "
				+ (activity.findViewById(R.id.gamepad_layout).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("finishing: " + activity.isFinishing());

		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
