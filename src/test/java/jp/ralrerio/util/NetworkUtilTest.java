/*
 * Checks NetworkUtil against Robolectric's shadowed system services: online state, the Wi-Fi
 * connection's MAC address, URL query parameters as a Bundle, and GET parameters encoded onto a
 * base URL.
 */
package jp.ralrerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

	@Test
	public void onlineOnlyWhileTheActiveNetworkIsConnected() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The arguments are detailed state, type, subtype, availability and state; only a
		// connected network is expected to count as online.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		assertSame(wifi, NetworkUtil.getNetworkInfo());
		assertTrue(NetworkUtil.isOnline());
		assertFalse(NetworkUtil.isOffline());

		// An available network that is still connecting is expected to count as offline.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		assertTrue(NetworkUtil.isOffline());

		// With no active network, getNetworkInfo must pass the null through and isOffline must
		// hold.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(NetworkUtil.getNetworkInfo());
		assertTrue(NetworkUtil.isOffline());
	}

	@Test
	public void theMacAddressIsTheWifiConnections() {
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setMacAddress("02:00:00:12:34:56");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(connection);
		assertEquals("02:00:00:12:34:56", NetworkUtil.getConnectionMacAddress());
	}

	@Test
	public void urlParamsBecomeABundleKeepingTheLastOfARepeatedKey() {
		// The key a appears twice, so two keys remain and the later value 2 wins; %20 in b is
		// decoded to a space.
		Bundle params = NetworkUtil.urlParamsToBundle("http://example.com/p?a=1&b=x%20y&a=2");
		assertEquals(2, params.size());
		assertEquals("2", params.getString("a"));
		assertEquals("x y", params.getString("b"));

		// A raw space in the path is expected to yield an empty Bundle, not a partial one.
		assertTrue(NetworkUtil.urlParamsToBundle("http://example.com/a b?a=1").isEmpty());
	}

	@Test
	public void getParametersAreEncodedOntoTheBasesSchemeAuthorityAndPath() {
		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("q", "a b&c");
		parameters.put("id", "ゾ");
		// The base's old query is dropped and the map's insertion order kept; the space becomes
		// %20 rather than a plus, the ampersand %26, and the katakana its three UTF-8 bytes.
		assertEquals("https://example.com:8080/a/b?q=a%20b%26c&id=%E3%82%BE",
				NetworkUtil.getEncodedUrlWithGetQueryParameters("https://example.com:8080/a/b?old=1", parameters));
	}
}
