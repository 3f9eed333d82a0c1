package jp.ralrerio.zoidsviewer.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.ralrerio.zoidsviewer.R;

/**
 * The settings of the streaming screen. The values are kept in the default shared preferences,
 * where StreamingModeActivity reads them back when it resumes.
 */
public class StreamingModePreferenceActivity extends PreferenceActivity {

	/** The vibration checkbox's key. */
	public static final String KEY_VIBRATION = "vibration";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.streaming_preference);
	}
}
