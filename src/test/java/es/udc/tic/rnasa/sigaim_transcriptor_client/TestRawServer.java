package es.udc.tic.rnasa.sigaim_transcriptor_client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A server of the raw protocol for the tests on 127.0.0.1: it reads an 8-byte length and that many
 * bytes, and answers each file with an 8-byte length and the text "heard " followed by the file's
 * bytes read as UTF-8. It counts the connections it accepted and those that ended.
 */
class TestRawServer implements AutoCloseable {

	final AtomicInteger accepted = new AtomicInteger();
	final AtomicInteger ended = new AtomicInteger();
	/**
	 * Loopback only, backlog 50, on a free port.
	 */
	private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

	TestRawServer() throws IOException {
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					accepted.incrementAndGet();
					// One thread for each connection.
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// closed
			}
		});
		// A daemon, so the accepting thread never keeps the JVM alive.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(Socket socket) {
		try (socket; DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				// The length is an 8-byte big-endian long, cast to int; the read fails once the
				// client closes.
				byte[] file = new byte[(int) in.readLong()];
				in.readFully(file);
				byte[] text = ("heard " + new String(file, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				out.writeLong(text.length);
				out.write(text);
				out.flush();
			}
		} catch (IOException e) {
			// Any end of the connection counts, the client closing included.
			ended.incrementAndGet();
		}
	}

	InetSocketAddress address() {
		return (InetSocketAddress) serverSocket.getLocalSocketAddress();
	}

	@Override
	public void close() throws IOException {
		// Stops accepting; connections already open go on.
		serverSocket.close();
	}
}
