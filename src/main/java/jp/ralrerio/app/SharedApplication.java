package jp.ralrerio.app;

import android.app.Application;

/**
 * The application. Code without a context of its own reaches the app's context through getInstance().
 */
public class SharedApplication extends Application {

	private static SharedApplication instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static SharedApplication getInstance() {
		return instance;
	}
}
