/*
 * Stand-in for the native streaming client library behind GCGamePad; Robolectric runs these
 * methods in place of its native ones. It is not the real client and makes no network connection.
 * It prints and keeps each call it gets, and while the client runs it
 * plays the server's side over the app's local socket: 'c' once connected, then an 'r' notice a
 * frame, the first announcing the game's gamepad config, until the client is stopped or the server
 * closes the session.
 */
package jp.ralrerio.zoidsviewer.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ralrerio.zoidsviewer.nativeInterface.GCGamePad;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GCGamePad.class)
public class ShadowGCGamePad {

	private static final long FRAME_MILLIS = 50;
	private static final int CONNECT_TRIES = 250;
	// Ends the app's local socket receiver loop.
	private static final int END_OF_SESSION = 0xFF;

	/** Each call that reached the client, in order, as it was printed: "input 116 1" and the like. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** The gamepad config that the server announces with the first frame. */
	public static volatile String gameConfig = "standard";
	/** While false, the server sends no frame once connected. */
	public static volatile boolean sendsFrames = true;
	/** While false, the session ends with the socket closed and no end-of-session byte, as a dying client's is. */
	public static volatile boolean sendsEndOfSession = true;
	// The name of the app's local socket server, which the receiver connects to.
	private static volatile String localSocketName;

	private static volatile boolean running = false;
	private static volatile int closeReason = GCGamePad.CR_UNSPECIFIED;
	private static volatile int closeKey = 0;

	private static void record(String call) {
		calls.add(call);
		System.out.println("[native client stand-in] " + call);
	}

	/** The server ends the session with this reason and key. */
	public static void closeFromServer(int reason, int key) {
		closeReason = reason;
		closeKey = key;
		running = false;
	}

	@Implementation
	protected static void gc_set_server_address(String hostname, int port) {
		record("server " + hostname + ":" + port);
	}

	@Implementation
	protected static void gc_set_security_token(String token) {
		record("token " + token);
	}

	@Implementation
	protected static boolean gc_set_localsocket_name(String name) {
		localSocketName = name;
		record("local socket " + name);
		return true;
	}

	@Implementation
	protected static boolean gc_set_opensles_audio(int sampleRate, int framesPerBuffer) {
		record("audio " + sampleRate + " " + framesPerBuffer);
		return true;
	}

	@Implementation
	protected static void gc_set_touch_input_name(String name) {
		record("touch input name " + name);
	}

	@Implementation
	protected static int gc_create() {
		running = true;
		record("create");
		return 0;
	}

	@Implementation
	protected static void gc_receiver() {
		record("receiver");
		LocalSocket socket = new LocalSocket();
		try {
			connect(socket);
			OutputStream out = socket.getOutputStream();
			out.write('c');
			String frame = "rPUTCONFIG:" + gameConfig + ":";
			while (running) {
				if (sendsFrames) {
					out.write(frame.getBytes(StandardCharsets.UTF_8));
					frame = "r";
				}
				Thread.sleep(FRAME_MILLIS);
			}
			if (sendsEndOfSession) {
				out.write(END_OF_SESSION);
			}
			socket.close();
		} catch (IOException | InterruptedException e) {
			record("receiver ended: " + e);
		}
		running = false;
		record("receiver returns");
	}

	// The app starts its local socket server on another thread: wait for it a while.
	private static void connect(LocalSocket socket) throws IOException, InterruptedException {
		for (int tries = 1; ; tries++) {
			try {
				socket.connect(new LocalSocketAddress(localSocketName));
				return;
			} catch (IOException e) {
				if (tries == CONNECT_TRIES || !running) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	@Implementation
	protected static void gc_stop() {
		running = false;
		record("stop");
	}

	@Implementation
	protected static void gc_audio_pause(int pause) {
		record("audio pause " + pause);
	}

	@Implementation
	protected static boolean gc_send_input(int axis, int value) {
		record("input " + axis + " " + value);
		return running;
	}

	@Implementation
	protected static boolean gc_send_device_plugged(int deviceId, String name, int buttonCount) {
		record("device plugged " + deviceId + " " + name + " " + buttonCount);
		return running;
	}

	@Implementation
	protected static void gc_send_device_unplugged(int deviceId) {
		record("device unplugged " + deviceId);
	}

	@Implementation
	protected static boolean gc_send_device_axis(int deviceId, int axis, int value) {
		record("device axis " + deviceId + " " + axis + " " + value);
		return running;
	}

	@Implementation
	protected static int gc_get_server_side_close_reason() {
		return closeReason;
	}

	@Implementation
	protected static int gc_get_server_side_close_key() {
		return closeKey;
	}

	/** Robolectric resets no shadow that its config names: each test calls this first. */
	public static void reset() {
		running = false;
		closeReason = GCGamePad.CR_UNSPECIFIED;
		closeKey = 0;
		gameConfig = "standard";
		sendsFrames = true;
		sendsEndOfSession = true;
		localSocketName = null;
		calls.clear();
	}
}
