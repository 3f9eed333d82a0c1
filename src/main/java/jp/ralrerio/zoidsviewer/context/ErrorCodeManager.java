/*
 * Reads the common error dialog's title and message from string resources through the context
 * SharedApplication stores in onCreate, so neither works before the application has been created.
 */
package jp.ralrerio.zoidsviewer.context;

import jp.ralrerio.app.SharedApplication;
import jp.ralrerio.zoidsviewer.R;

/**
 * The texts of the error dialogs.
 */
public class ErrorCodeManager {

	private ErrorCodeManager() {}

	public static String getCommonErrorTitle() {
		return SharedApplication.getInstance().getString(R.string.error_message_common_title);
	}

	public static String getCommonErrorMessage() {
		return SharedApplication.getInstance().getString(R.string.error_message_common);
	}
}
