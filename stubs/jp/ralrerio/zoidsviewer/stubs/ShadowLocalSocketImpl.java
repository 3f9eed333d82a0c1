/*
 * Stand-in for Android's local sockets, which Robolectric lacks (a LocalServerSocket fails there
 * with "socket not created"). Sockets meet inside this process by name: a server binds the name,
 * a client connects to it, and accept hands the server the client's other end. What one end
 * writes, the other reads, one write at a time.
 */
package jp.ralrerio.zoidsviewer.stubs;

import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

	// The bound names, each with the clients that wait to be accepted.
	private static final Map<String, BlockingQueue<ShadowLocalSocketImpl>> servers = new ConcurrentHashMap<>();
	// Handed to a waiting accept when its server closes.
	private static final ShadowLocalSocketImpl CLOSED = new ShadowLocalSocketImpl();

	private String boundName;
	// A bound server's clients that wait to be accepted.
	private BlockingQueue<ShadowLocalSocketImpl> waiting;
	private Pipe input;
	private Pipe output;

	@Implementation
	protected void create(int sockType) {
	}

	@Implementation
	protected void bind(LocalSocketAddress endpoint) throws IOException {
		BlockingQueue<ShadowLocalSocketImpl> queue = new LinkedBlockingQueue<>();
		if (servers.putIfAbsent(endpoint.getName(), queue) != null) {
			throw new IOException("Address already in use: " + endpoint.getName());
		}
		boundName = endpoint.getName();
		waiting = queue;
	}

	@Implementation
	protected void listen(int backlog) {
	}

	@Implementation
	protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
		ShadowLocalSocketImpl client;
		try {
			client = waiting.take();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
		if (client == CLOSED) {
			throw new IOException("Socket closed");
		}
		ShadowLocalSocketImpl accepted = Shadow.extract(socket);
		accepted.input = client.output;
		accepted.output = client.input;
	}

	@Implementation
	protected void connect(LocalSocketAddress address, int timeout) throws IOException {
		BlockingQueue<ShadowLocalSocketImpl> server = servers.get(address.getName());
		if (server == null) {
			throw new IOException("Connection refused: " + address.getName());
		}
		input = new Pipe();
		output = new Pipe();
		server.add(this);
	}

	@Implementation
	protected InputStream getInputStream() {
		return input.in;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return output.out;
	}

	@Implementation
	protected void close() {
		// A server unbinds its own name only: another may have bound it since.
		if (waiting != null) {
			servers.remove(boundName, waiting);
			waiting.add(CLOSED);
		}
		if (output != null) {
			output.end();
		}
		if (input != null) {
			input.end();
		}
	}

	/** Robolectric resets no shadow that its config names: each test calls this first. */
	public static void reset() {
		servers.clear();
	}

	/** One direction of a connection: the writes, in order, then the end. */
	private static final class Pipe {
		private static final byte[] END = new byte[0];
		private final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();
		private byte[] current;
		private int position;

		void end() {
			writes.add(END);
		}

		final OutputStream out = new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				writes.add(Arrays.copyOfRange(b, off, off + len));
			}

			@Override
			public void close() {
				end();
			}
		};

		final InputStream in = new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public synchronized int read(byte[] b, int off, int len) throws IOException {
				if (current == null) {
					try {
						current = writes.take();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
					position = 0;
				}
				if (current == END) {
					return -1;
				}
				int count = Math.min(len, current.length - position);
				System.arraycopy(current, position, b, off, count);
				position += count;
				if (position == current.length) {
					current = null;
				}
				return count;
			}
		};
	}
}
