/*
 * Tests the streaming screen while it is left and returned to: pausing or the stop broadcast posts
 * an ongoing notification and sends the leave calls, resuming or the resume broadcast clears it,
 * an error from the server waits for the return to show, and the background timer ends the
 * session.
 */
package jp.ralrerio.zoidsviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import jp.ralrerio.zoidsviewer.nativeInterface.GCGamePad;
import jp.ralrerio.zoidsviewer.stubs.ShadowGCGamePad;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

public class BackgroundTest extends StreamingScreenTestBase {

	private ShadowNotificationManager notifications() {
		return shadowOf(activity.getSystemService(NotificationManager.class));
	}

	@Test
	public void leavingShowsTheOngoingNotificationAndSleepsAndReturningWakes() {
		connect();
		controller.pause();
		Notification notification = notifications().getAllNotifications().get(0);
		// The ongoing flag keeps the notification from being swiped away, and its content intent
		// must reopen the streaming screen.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(StreamingModeActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertSent("input 116 1", "audio pause 1");

		controller.resume();
		assertEquals(0, notifications().size());
		assertSent("input 116 1", "input 117 1", "audio pause 0");
	}

	@Test
	public void theStopAndResumeBroadcastsLeaveAndReturn() {
		connect();
		activity.sendBroadcast(new Intent(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));
		// Broadcasts are delivered on the main looper, so the test idles it before checking.
		idle();
		assertEquals(1, notifications().size());
		assertSent("input 116 1", "audio pause 1");

		activity.sendBroadcast(new Intent(StreamingModeActivity.RESUME_SESSION_BROADCAST_NAME));
		idle();
		assertEquals(0, notifications().size());
		assertSent("input 116 1", "input 117 1", "audio pause 0");
	}

	@Test
	public void anErrorThatArrivesWhileAwayShowsOnReturn() {
		connect();
		controller.pause();
		ShadowGCGamePad.closeFromServer(GCGamePad.CR_IDLE_TIMEOUT, 0);
		// The error sets the static flag asynchronously, so the test polls for it; while paused,
		// the latest dialog must not be showing.
		waitFor(() -> ReflectionHelpers.<Integer>getStaticField(StreamingModeActivity.class, "mErrorFlag") == 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		controller.resume();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void fifteenMinutesAwayWriteTimeoutAndEndTheSession() throws IOException {
		connect();
		controller.pause();
		Timer timer = ReflectionHelpers.getField(activity, "mBackgroundedIdleTimer");
		// Timer's internal queue is read by reflection to find the scheduled task and its next run
		// time.
		TimerTask task = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(timer, "queue"), "getMin");
		long delay = ReflectionHelpers.<Long>getField(task, "nextExecutionTime") - System.currentTimeMillis();
		// The delay must fall between 840000 and 900000 ms; it is at most fifteen minutes because
		// time has passed since scheduling.
		assertTrue(delay > 14 * 60 * 1000 && delay <= 15 * 60 * 1000);

		// Running the task directly avoids waiting fifteen minutes; it must write timeout to the
		// app's private file, finish the activity and disconnect.
		task.run();
		assertEquals("timeout", new String(Files.readAllBytes(activity.getFileStreamPath("zoidsmhview").toPath())));
		assertTrue(activity.isFinishing());
		assertSent("stop");
		assertFalse(ReflectionHelpers.<Boolean>getStaticField(StreamingModeActivity.class, "gameServerConnected"));
	}
}
