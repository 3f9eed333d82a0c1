/*
 * Tests how StreamingModeActivity starts, refuses and ends a session. Each test sets
 * ShadowGCGamePad's static switches, launches or connects through the base class, and drives the
 * server side with closeFromServer. It then waits on the main looper for recorded client calls,
 * drawn frames or a dialog. The refusal, crash, socket and timeout paths all end in the one error
 * dialog that assertCommonErrorDialog checks, and the refusal and close paths also expect
 * STOP_WEB_SESSION as the last broadcast. The switches are reset before each test, so they must be
 * set before launching.
 */
package jp.ralrerio.zoidsviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

import jp.ralrerio.zoidsviewer.R;
import jp.ralrerio.zoidsviewer.gcdongle.GCClientBufferView;
import jp.ralrerio.zoidsviewer.nativeInterface.GCGamePad;
import jp.ralrerio.zoidsviewer.stubs.ShadowGCGamePad;
import jp.ralrerio.zoidsviewer.stubs.ShadowGCRender;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StreamingSessionTest extends StreamingScreenTestBase {

	/**
	 * The broadcast action sent when the activity gives up the session.
	 */
	private static final String STOP_WEB_SESSION = "jp.ralrerio.browser.stopWebSession";

	@Test
	public void startHandsTheSessionToTheNativeClientAndShowsTheStream() {
		launch("token1", System.currentTimeMillis());

		// The progress dialog is the first dialog shown at launch.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		// The receiver call is made after the setup calls, so once it is seen the setup calls can
		// be checked in order.
		waitFor(() -> ShadowGCGamePad.calls.contains("receiver"));
		assertSent("local socket jp.ralrerio.zoidsviewer.comittee", "server game.example:9000", "token token1");
		assertTrue(ShadowGCGamePad.calls.contains("audio 44100 1024"));
		ViewGroup screen = (ViewGroup) activity.findViewById(R.id.gamepad_layout).getParent();
		// The buffer view is added as the last child of the gamepad layout's parent.
		assertEquals(GCClientBufferView.class, screen.getChildAt(screen.getChildCount() - 1).getClass());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.gamepad_layout).getVisibility());
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
				screen.getSystemUiVisibility());
	}

	@Test
	public void aLaunchWithoutTokenOrWithAnOldStartTimeIsRefused() {
		// Age 0 with a null token covers the missing token. Age 10000 with a valid token covers a
		// start time ten seconds old.
		for (long age : new long[] { 0, 10000 }) {
			// The loop launches twice in one test, so the statics are reset again before each
			// launch.
			newProcess();
			launch(age == 0 ? null : "token1", System.currentTimeMillis() - age);
			AlertDialog dialog = assertCommonErrorDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(activity.isFinishing());
			assertEquals(STOP_WEB_SESSION, lastBroadcast());
			assertFalse(ShadowGCGamePad.calls.contains("create"));
			// Each pass destroys its own activity. Clearing controller afterwards keeps endSession
			// from destroying the last one a second time.
			controller.pause().stop().destroy();
		}
		controller = null;
	}

	@Test
	public void theNativeClientsNoticesDismissTheProgressAndDrawFrames() {
		// This must be set before connecting, because the first frame carries the config as
		// "rPUTCONFIG:racing:".
		ShadowGCGamePad.gameConfig = "racing";
		connect();

		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertEquals("racing", StreamingModeActivity.gamepad_name);
		assertNull(ReflectionHelpers.getField(activity, "mRenderTimer"));
		int frames = ShadowGCRender.frames.get();
		// The frame count keeps growing after the first frames, so drawing goes on.
		waitFor(() -> ShadowGCRender.frames.get() > frames);
	}

	@Test
	public void aGameThatCrashedShowsTheError() {
		connect();
		ShadowGCGamePad.closeFromServer(GCGamePad.CR_GAME_CRASHED, 0);
		// The receiver returns after writing the end-of-session byte, and only then is the dialog
		// awaited.
		waitFor(() -> ShadowGCGamePad.calls.contains("receiver returns"));
		waitFor(StreamingSessionTest::errorDialogShows);
		assertCommonErrorDialog();
		// A crash shows the error but leaves the activity running.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aSocketClosedWithoutTheEndByteEndsTheReceiver() {
		connect();
		Thread receiver = ReflectionHelpers.getStaticField(StreamingModeActivity.class, "localSocketReceiverThread");
		// With this switch off the socket is closed with no end byte, so the app's receiver thread
		// must end on end-of-stream alone.
		ShadowGCGamePad.sendsEndOfSession = false;
		ShadowGCGamePad.closeFromServer(GCGamePad.CR_GAME_CRASHED, 0);
		waitFor(() -> !receiver.isAlive());
	}

	@Test
	public void noFrameWithinTenSecondsOfConnectingShowsTheError() {
		// No frame ever arrives. waitFor's 20-second deadline is longer than the activity's own
		// no-frame limit.
		ShadowGCGamePad.sendsFrames = false;
		launch("token1", System.currentTimeMillis());
		waitFor(StreamingSessionTest::errorDialogShows);
		assertCommonErrorDialog();
	}

	@Test
	public void aLocalSocketThatCannotBeOpenedShowsTheError() throws IOException {
		// Binding the app's socket name first makes the activity's bind fail with "Address already
		// in use".
		LocalServerSocket taken = new LocalServerSocket("jp.ralrerio.zoidsviewer.comittee");
		launch("token1", System.currentTimeMillis());
		waitFor(StreamingSessionTest::errorDialogShows);
		assertCommonErrorDialog();
		taken.close();
	}

	@Test
	public void anyOtherCloseEndsTheSession() {
		connect();
		// Any close reason other than a crash finishes the activity, sends the stop broadcast and
		// stops the client.
		ShadowGCGamePad.closeFromServer(GCGamePad.CR_CLIENT_CLOSE_RECEIVED, 0);
		waitFor(() -> activity.isFinishing());
		assertEquals(STOP_WEB_SESSION, lastBroadcast());
		assertTrue(ShadowGCGamePad.calls.contains("stop"));
	}

	private String lastBroadcast() {
		List<Intent> broadcasts = shadowOf(activity).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}

	/**
	 * The progress dialog is excluded because it is shown first and would otherwise count as the
	 * error.
	 */
	private static boolean errorDialogShows() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
	}

	/**
	 * Casting to AlertDialog fails the test if the latest dialog is any other kind.
	 */
	private static AlertDialog assertCommonErrorDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
		assertEquals("Error", alert.getTitle().toString());
		assertEquals("The game could not be played. Please try again later.", alert.getMessage().toString());
		return (AlertDialog) dialog;
	}
}
