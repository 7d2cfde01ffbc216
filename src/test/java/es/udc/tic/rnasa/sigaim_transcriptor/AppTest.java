/*
 * Runs the command-line client the way a user does, in a JVM of its own through
 * TestSupport.runJava or in this JVM with System.out captured, against a TestWebSocketServer that
 * echoes the audio bytes back as text. The tests check the printed transcription, the failure
 * messages and the help text. They also check that option mistakes and --help lead to no
 * connection, by reading the server's list of accepted channels.
 */
package es.udc.tic.rnasa.sigaim_transcriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line, run as its user runs it.
 */
class AppTest {

	@TempDir
	Path dir;

	/**
	 * JUnit builds a new instance for each test, so each test gets its own server on its own port,
	 * closed after the test.
	 */
	private final TestWebSocketServer server = new TestWebSocketServer();

	@AfterEach
	void stopServer() {
		server.close();
	}

	private String runApp(String... args) throws Exception {
		return TestSupport.runJava(dir, App.class, args);
	}

	private String port() {
		return Integer.toString(server.address().getPort());
	}

	private String audioFile() throws Exception {
		// The audio is plain text, so the echoing server sends "hello world" back as the
		// transcription.
		return Files.writeString(dir.resolve("a.flac"), "hello world").toString();
	}

	@Test
	void printsTheTranscriptionAndEnds() throws Exception {
		// runJava fails the test unless the process ends by itself with status 0, so this also
		// shows the command exits once the transcription is printed.
		String output = runApp("--file", audioFile(), "--host", "127.0.0.1", "--port", port());
		assertTrue(output.contains("Received transcription:\nhello world\n"), output);
	}

	@Test
	void failuresAreReportedAndEndTheCommand() throws Exception {
		// A port that nothing listens on, so the connection is refused.
		String output = runApp("--file", audioFile(), "--host", "127.0.0.1", "--port", Integer.toString(TestSupport.freePort()));
		assertTrue(output.contains("Can't connect to the server"), output);

		// The file is never written, so the transcription fails on this side of a working server.
		output = runApp("--file", dir.resolve("missing.flac").toString(), "--host", "127.0.0.1", "--port", port());
		assertTrue(output.contains("An error ocurred while transcribing the audio file"), output);

		// A bare socket that accepts one connection and closes it at once, ending the connection
		// before any WebSocket handshake.
		try (ServerSocket closing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					closing.accept().close();
				} catch (IOException e) {
					// the test's assertion tells
				}
			}).start();
			output = runApp("--file", audioFile(), "--host", "127.0.0.1", "--port", Integer.toString(closing.getLocalPort()));
			assertTrue(output.contains("The connection with the server has been closed"), output);
		}
	}

	@Test
	void aMissingPortTakesTheDefault() throws Exception {
		String output = runApp("--file", audioFile(), "--host", "127.0.0.1");
		assertFalse(output.contains("File to send"), output);
		// Whether or not a server listens on 127.0.0.1:8080, the command tried it.
		assertTrue(output.contains("Can't connect to the server") || output.contains("Received transcription:"), output);
	}

	/**
	 * Runs App.main in this JVM and returns what it printed to System.out. The stream is restored
	 * in finally even if main throws.
	 */
	private String printed(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			App.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	@Test
	void mistakesInTheOptionsPrintTheHelp() throws Exception {
		assertTrue(printed("--host", "127.0.0.1", "--port", port()).contains("File to send"));
		// A port that is not a number is an option mistake like a missing --file, and prints the
		// help text too.
		assertTrue(printed("--file", audioFile(), "--host", "127.0.0.1", "--port", "eighty").contains("File to send"));
		// The list being empty shows neither run opened a connection.
		assertEquals(List.of(), server.accepted);
	}

	@Test
	void helpPrintsTheHelpAndSendsNothing() throws Exception {
		assertTrue(printed("--help", "--file", audioFile(), "--host", "127.0.0.1", "--port", port()).contains("File to send"));
		// Gives a connection, if one were made, time to reach the server before the list is
		// checked.
		Thread.sleep(500);
		assertEquals(List.of(), server.accepted);
	}
}
