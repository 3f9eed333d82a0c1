package jp.ralrerio.util;

/**
 * Logging helper over android.util.Log. A message without a tag goes under the app's tag.
 */
public class Log {

	private static final String TAG = "zoidsviewer";

	private Log() {}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void stackTrace(Throwable e) {
		android.util.Log.w(TAG, android.util.Log.getStackTraceString(e));
	}
}
