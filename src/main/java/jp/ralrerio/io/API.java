/*
 * Sends HTTP GET and form-encoded POST requests through the Apache HTTP client and returns the
 * response body as raw bytes. post and get each build a request from a Uri.Builder and pass it to
 * httpRequest. httpRequest creates a fresh client for every call, applies a 15-second connection
 * timeout and the optional userAgent, then hands the response to downLoadContent. The body comes
 * back whatever the status code, so callers must judge the bytes themselves.
 */
package jp.ralrerio.io;

import android.net.Uri;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import jp.ralrerio.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class API {
	public final static int HTTP_CONNECTION_TIMEOUT_MILLIS = 15000;

	private static final String TAG = "API";

	/**
	 * Sent as the User-Agent header when non-null, and left unset here, so subclasses must assign
	 * it; while it is null the client's default agent is used.
	 */
	protected String userAgent = null;


	public byte[] post(Uri.Builder uri, List<NameValuePair> params) throws IOException {

		Log.d(TAG, "POST : " + uri.toString());

		HttpPost httpPost = new HttpPost(uri.build().toString());

		if (params != null) {
			// With null params the POST goes out with no body entity at all; the form fields are
			// encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}

		return httpRequest(httpPost);
	}

	public byte[] get(Uri.Builder uri) throws ClientProtocolException, IOException {

		Log.d(TAG, "GET  : " + uri.toString());

		HttpGet httpGet = new HttpGet(uri.build().toString());

		return httpRequest(httpGet);
	}

	protected byte[] httpRequest(HttpUriRequest httpUriRequest)
			throws IOException, UnknownHostException {

		DefaultHttpClient client = new DefaultHttpClient();

		HttpParams params = client.getParams();
		// Only the connect phase is bounded by this value; no socket read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT_MILLIS);

		if (userAgent != null) {
			params.setParameter("http.useragent", userAgent);
		}

		try {
			HttpResponse response = client.execute(httpUriRequest);

			return downLoadContent(response);
		} finally {
			// The body must be read before this shutdown, because shutting down releases the
			// connection the entity is read from; it runs when a request fails too.
			client.getConnectionManager().shutdown();
		}
	}

	protected byte[] downLoadContent(HttpResponse response) throws IOException {

		byte[] responseByte = null;

		final int RESULT_OK = 200;
		int code = response.getStatusLine().getStatusCode();

		Log.d(TAG, "StatusCode : " + code);

		// Any code other than 200, including other 2xx codes such as 204, takes the second branch,
		// which returns the body just the same but first logs it as text using the platform
		// default charset.
		if (code == RESULT_OK) {
			responseByte = EntityUtils.toByteArray(response.getEntity());
		} else {
			responseByte = EntityUtils.toByteArray(response.getEntity());
			String res = new String(responseByte);
			Log.d("response", "" + res);
		}

		return responseByte;
	}



}
