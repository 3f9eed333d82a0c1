package jp.ralrerio.zoidsviewer.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.ralrerio.zoidsviewer.nativeInterface.GCGamePad;
import jp.ralrerio.zoidsviewer.stubs.ShadowGCGamePad;
import jp.ralrerio.zoidsviewer.stubs.ShadowGCRender;
import jp.ralrerio.zoidsviewer.stubs.ShadowLocalSocketImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Launches StreamingModeActivity as the app is launched, and ends its session after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StreamingScreenTestBase {

	protected ActivityController<StreamingModeActivity> controller;
	protected StreamingModeActivity activity;

	// Each session of the app has a process of its own, which Robolectric does not give: start
	// from the statics of a new process, and from new stand-ins.
	@Before
	public void newProcess() {
		ShadowGCGamePad.reset();
		ShadowGCRender.reset();
		ShadowLocalSocketImpl.reset();
		ReflectionHelpers.setStaticField(StreamingModeActivity.class, "isForeground", true);
		ReflectionHelpers.setStaticField(StreamingModeActivity.class, "isReadyLocalSocket", false);
		ReflectionHelpers.setStaticField(StreamingModeActivity.class, "mErrorFlag", 0);
	}

	protected void launch(String token, long starttime) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamingModeActivity.class)
				.putExtra("hostname", "game.example").putExtra("port", 9000)
				.putExtra("securitytoken", token).putExtra("starttime", starttime)
				.putExtra("userinfo", "user1");
		controller = Robolectric.buildActivity(StreamingModeActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Launches a session and waits until its frames are drawn. */
	protected void connect() {
		launch("token1", System.currentTimeMillis());
		waitFor(() -> ShadowGCRender.frames.get() > 0);
	}

	/** Runs the main looper until the condition holds, and once more for what came with it. */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
		idle();
	}

	protected void touch(int action, int viewId) {
		View view = activity.findViewById(viewId);
		int[] location = new int[2];
		view.getLocationInWindow(location);
		MotionEvent event = MotionEvent.obtain(0, 0, action,
				location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f, 0);
		activity.dispatchTouchEvent(event);
		idle();
	}

	protected void tap(int viewId) {
		touch(MotionEvent.ACTION_DOWN, viewId);
		touch(MotionEvent.ACTION_UP, viewId);
	}

	/** Asserts that the native client got these calls, in this order. */
	protected static void assertSent(String... expected) {
		List<String> calls = new ArrayList<>(ShadowGCGamePad.calls);
		int from = 0;
		for (String call : expected) {
			int index = calls.subList(from, calls.size()).indexOf(call);
			assertTrue(call + " after " + calls.subList(0, from) + " in " + calls, index >= 0);
			from += index + 1;
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void endSession() throws InterruptedException {
		Thread client = ReflectionHelpers.getStaticField(StreamingModeActivity.class, "clientNativeThread");
		Thread receiver = ReflectionHelpers.getStaticField(StreamingModeActivity.class, "localSocketReceiverThread");
		GCGamePad.stopClient();
		for (Thread thread : new Thread[] { client, receiver }) {
			if (thread != null) {
				thread.join(5000);
			}
		}
		idle();
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}
}
