/*
 * Static helpers for Android connectivity checks and URL handling, each getting its system service
 * from the shared application instance. isOnline reads the active network from
 * ConnectivityManager, and isOffline is its negation. The URL helpers turn a URL's query string
 * into a Bundle, or rebuild a base URL with new query parameters, logging a URISyntaxException
 * instead of throwing it.
 */
package jp.ralrerio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.ralrerio.app.SharedApplication;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class NetworkUtil {

	private NetworkUtil()
	{

	}

	public static NetworkInfo getNetworkInfo()
	{
	    ConnectivityManager cm = (ConnectivityManager) SharedApplication.getInstance()
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Null when no network is active.
	    return cm.getActiveNetworkInfo();
	}

	//オンライン確認
	public static boolean isOnline() {
		NetworkInfo info = getNetworkInfo();
		ConnectivityManager cm = (ConnectivityManager) SharedApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when an active network exists and reports itself connected; a network still
		// connecting counts as offline.
		return info != null && cm != null && cm.getActiveNetworkInfo() != null &&
				cm.getActiveNetworkInfo().isConnected() ;
	}

	//オフライン確認
	public static boolean isOffline() {
		return !isOnline();
	}


	public static String getConnectionMacAddress()
	{
		WifiManager wifiManager= (WifiManager) SharedApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	public static Bundle urlParamsToBundle(String url) {
		Bundle parameters = new Bundle();
		try {
			List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
			if (params != null && params.size() > 0) {
				Iterator<NameValuePair> iter = params.iterator();
				while (iter.hasNext()) {
					NameValuePair pair = iter.next();
					// Repeated names keep only the last value, so ?a=1&a=2 yields a=2.
					parameters.putString(pair.getName(), pair.getValue());
				}
			}
		} catch (URISyntaxException e) {
			Log.stackTrace(e);
		}
		// For a malformed URL this Bundle is empty.
		return parameters;
	}

	public static String getEncodedUrlWithGetQueryParameters(String base, Map<String,String> parameters) {
		String ret = null;
		try {
			URI uri = new URI(base);
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(uri.getScheme());
			// The authority is copied raw so it is not encoded twice, while the path is decoded
			// and then re-encoded; the base's own query and fragment are dropped.
			builder.encodedAuthority(uri.getRawAuthority());
			builder.path(uri.getPath());

			for(Map.Entry<String,String> entry : parameters.entrySet()) {
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}

			ret = builder.toString();
		} catch(URISyntaxException e) {
			Log.stackTrace(e);
		}
		// Null when base cannot be parsed.
		return ret;
	}
}
