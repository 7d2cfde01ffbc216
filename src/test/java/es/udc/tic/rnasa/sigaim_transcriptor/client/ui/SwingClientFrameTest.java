/*
 * Works the Swing window that App opens with --gui, the way a user would: it clicks buttons, fills
 * fields and closes the dialogs that report each outcome, all through TestSupport lookups among
 * the showing windows. A TestWebSocketServer echoes the audio as the transcription. After each
 * test the server is closed, the dialog that follows a lost connection is dismissed, and every
 * window is disposed. One test runs this class's main in a JVM of its own to see that closing the
 * window ends the process.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.ui;

import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.await;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.button;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.click;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.dismiss;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.find;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.setText;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.udc.tic.rnasa.sigaim_transcriptor.App;
import es.udc.tic.rnasa.sigaim_transcriptor.TestSupport;
import es.udc.tic.rnasa.sigaim_transcriptor.TestWebSocketServer;

import io.netty.channel.Channel;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window, started by App and worked through its buttons and dialogs.
 */
class SwingClientFrameTest {

	@TempDir
	Path dir;

	private final TestWebSocketServer server = new TestWebSocketServer();

	/**
	 * Closing the server while the client is connected brings up a "Connection closed" dialog,
	 * which is dismissed before the windows are disposed.
	 */
	@AfterEach
	void stop() throws Exception {
		boolean connected = server.accepted.stream().anyMatch(Channel::isActive);
		server.close();
		if (connected) {
			dismiss("Connection closed");
		}
		TestSupport.disposeWindows();
	}

	private static void start(int port) throws Exception {
		// The same arguments a user gives open the window on the server named.
		App.main(new String[] { "--gui", "--host", "127.0.0.1", "--port", Integer.toString(port) });
	}

	/**
	 * Starts on the test server and waits for the dialog that confirms the connection is ready.
	 */
	private void connected() throws Exception {
		start(server.address().getPort());
		click("Connect");
		dismiss("Ready for transcription");
	}

	/**
	 * The IP field of the IpAddressPane shown (15 columns), or its port field (5 columns).
	 */
	private static JFormattedTextField serverField(int columns) throws InterruptedException {
		return find(JFormattedTextField.class, field -> field.getColumns() == columns);
	}

	@Test
	void startsOnTheDefaultServerOrTheOneGiven() throws Exception {
		App.main(new String[0]);
		click("Set server");
		assertEquals("127.0.0.1", serverField(15).getText());
		assertEquals("8080", serverField(5).getText());
		click("Ok");
		// Closes this first window before a second one is started on the test server.
		TestSupport.disposeWindows();

		connected();
		// One connection, from the second window only.
		assertEquals(1, server.accepted.size());
	}

	@Test
	void connectEnablesTheButtonsAndDisconnectClosesTheConnection() throws Exception {
		connected();
		assertTrue(button("Transcribe").isEnabled() && button("Ping").isEnabled() && button("Disconnect").isEnabled());
		click("Disconnect");
		dismiss("Connection closed");
		// Once disconnected, Transcribe is disabled again.
		assertFalse(button("Transcribe").isEnabled());
	}

	@Test
	void connectWithNoServerFails() throws Exception {
		// Nothing listens on this port, so Connect ends in a "Connection failed" dialog.
		start(TestSupport.freePort());
		click("Connect");
		dismiss("Connection failed");
	}

	@Test
	void pingShowsTheServerAlive() throws Exception {
		connected();
		click("Ping");
		dismiss("Server alive");
	}

	@Test
	void aChosenFileIsTranscribedInThePane() throws Exception {
		connected();
		// The only text field that is not editable holds the file path; it is set directly instead
		// of through a file chooser.
		setText(find(JTextField.class, field -> !field.isEditable()), Files.writeString(dir.resolve("a.flac"), "hello world").toString());
		click("Transcribe");
		JTextPane pane = find(JTextPane.class, p -> true);
		// The echoing server sends the file's text back, so the pane must show it.
		assertTrue(await(() -> "hello world".equals(pane.getText())), pane.getText());
	}

	@Test
	void theServerSetIsUsedAndAnUnknownOneIsRefused() throws Exception {
		// Starts on a port with no server, so the connection below can only reach the test server
		// through the values entered here.
		start(TestSupport.freePort());
		click("Set server");
		setText(serverField(15), "127.0.0.1");
		setText(serverField(5), Integer.toString(server.address().getPort()));
		click("Ok");
		click("Set server");
		// An unparseable address brings up "Server unknown" and keeps the server set before it.
		setText(serverField(15), "[::1");
		click("Ok");
		dismiss("Server unknown");
		click("Connect");
		dismiss("Ready for transcription");
		// Connect still reaches the test server, over a single connection.
		assertEquals(1, server.accepted.size());
	}

	@Test
	void closingTheWindowEndsTheProcess() throws Exception {
		// runJava fails unless the child JVM ends by itself with status 0 within thirty seconds,
		// so closing the window must end the process.
		TestSupport.runJava(dir, SwingClientFrameTest.class, Integer.toString(server.address().getPort()));
		// The connection the child made is seen to end on the server's side.
		assertTrue(await(() -> !server.accepted.get(0).isActive()));
	}

	/**
	 * Run in a process of its own by the test above: starts the window as App does, connects and
	 * closes the window.
	 */
	public static void main(String[] args) throws Exception {
		// The port of the parent's test server, passed as the only argument.
		start(Integer.parseInt(args[0]));
		click("Connect");
		dismiss("Ready for transcription");
		JFrame frame = find(JFrame.class, f -> true);
		// Sends the event a user's close button sends, on the event thread.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
	}
}
