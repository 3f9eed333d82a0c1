/*
 * Tests API against a local HTTP server that echoes each request back as its method, User-Agent,
 * Content-Type and body joined by bars. Each assertion therefore reads what API actually sent:
 * that get returns the body whatever the status, that a subclass's user agent is used, and how
 * post encodes its form.
 */
package jp.ralrerio.io;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APITest {

	private HttpServer server;

	// Answers each request with its method, User-Agent, Content-Type and body; /fail with status 500.
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which uri() reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A missing header comes back from getFirst as null and is concatenated as the text
			// null, which the post test relies on.
			byte[] reply = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("User-Agent")
					+ "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Uri.Builder uri(String path) {
		return new Uri.Builder().scheme("http").encodedAuthority("127.0.0.1:" + server.getAddress().getPort()).path(path);
	}

	private static String[] reply(byte[] body) {
		// The limit of -1 keeps trailing empty fields, so an empty body still yields a fourth,
		// empty element instead of an index out of range.
		return new String(body, StandardCharsets.UTF_8).split("\\|", -1);
	}

	@Test
	public void getReturnsTheBodyForEveryStatusAndSendsASubclassesUserAgent() throws IOException {
		assertEquals("GET", reply(new API().get(uri("/ok")))[0]);
		// The /fail path answers 500, yet the echoed method is expected, so get must hand back an
		// error status's body too.
		assertEquals("GET", reply(new API().get(uri("/fail")))[0]);

		API withAgent = new API() {
			{
				userAgent = "StreamingViewer/1.0";
			}
		};
		assertEquals("StreamingViewer/1.0", reply(withAgent.get(uri("/ok")))[1]);
	}

	@Test
	public void postSendsItsFormParametersAsUtf8AndNoBodyWithoutThem() throws IOException {
		String[] form = reply(new API().post(uri("/ok"),
				Arrays.asList(new BasicNameValuePair("name", "日本語"), new BasicNameValuePair("q", "a b"))));
		assertEquals("POST", form[0]);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", form[2]);
		// The name's UTF-8 bytes are percent-encoded and the space in q becomes a plus, as form
		// encoding does.
		assertEquals("name=%E6%97%A5%E6%9C%AC%E8%AA%9E&q=a+b", form[3]);

		String[] empty = reply(new API().post(uri("/ok"), null));
		assertEquals("null", empty[2]);
		assertEquals("", empty[3]);
	}
}
