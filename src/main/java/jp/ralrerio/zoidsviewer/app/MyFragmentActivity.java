package jp.ralrerio.zoidsviewer.app;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

import jp.ralrerio.zoidsviewer.R;

/**
 * Base of the app's screens: a progress dialog that the screen shows while it waits.
 */
public class MyFragmentActivity extends FragmentActivity {

	private ProgressDialog progressDialog = null;

	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.progress_dialog_message));
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	// Dialog.dismiss hands itself to the UI thread, so this may be called from any thread.
	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
