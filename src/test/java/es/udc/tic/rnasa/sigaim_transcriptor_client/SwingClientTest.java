/*
 * Checks the older Swing client started by its own main, which finds its server through the
 * transcription.server.host and transcription.server.port system properties. A TestRawServer
 * answers each file with "heard " and the file's text, and counts connections opened and ended.
 * The tests cover an unreachable server, a transcription shown on the event thread, and closing
 * the window.
 */
package es.udc.tic.rnasa.sigaim_transcriptor_client;

import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.await;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.click;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.dismiss;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.find;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.setText;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.udc.tic.rnasa.sigaim_transcriptor.TestSupport;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The older client's window, started by its own main on the server its settings name.
 */
class SwingClientTest {

	@TempDir
	Path dir;

	/**
	 * TestRawServer's constructor can throw IOException, so this field initializer makes the
	 * test's constructor declare an exception.
	 */
	private final TestRawServer server = new TestRawServer();

	SwingClientTest() throws Exception {
	}

	@AfterEach
	void stop() throws Exception {
		TestSupport.disposeWindows();
		server.close();
	}

	private void start(int port) {
		// The properties are set before main runs, as the client reads its server from them.
		System.setProperty("transcription.server.host", "127.0.0.1");
		System.setProperty("transcription.server.port", Integer.toString(port));
		SwingClient.main(new String[0]);
	}

	@Test
	void anUnreachableServerLeavesTheWindowDisabled() throws Exception {
		start(TestSupport.freePort());
		dismiss("Transcription server unreachable");
		// The window stays disabled once the unreachable-server dialog is closed.
		assertFalse(find(JFrame.class, frame -> true).isEnabled());
	}

	@Test
	void aChosenFileIsTranscribedInThePane() throws Exception {
		start(server.address().getPort());
		Path audio = Files.writeString(dir.resolve("a.flac"), "hello world");
		// The window's only text field takes the file path.
		setText(find(JTextField.class, f -> true), audio.toString());
		JTextPane pane = find(JTextPane.class, p -> true);
		List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
		// Records, for each change to the pane's document, whether it happened on the event
		// thread.
		pane.getDocument().addUndoableEditListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		click("Transcribe");
		assertTrue(await(() -> "heard hello world".equals(pane.getText())), pane.getText());
		// At least one change must be seen, and every one must have been on the event thread.
		assertTrue(!onEventThread.isEmpty() && !onEventThread.contains(false), onEventThread.toString());
	}

	@Test
	void closingTheWindowShutsTheClientDown() throws Exception {
		start(server.address().getPort());
		JFrame frame = find(JFrame.class, f -> true);
		// Waiting for the connection first means the close below ends a real connection.
		assertTrue(await(() -> server.accepted.get() == 1));
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// The server counts a connection as ended when its read fails as the client's socket
		// closes.
		assertTrue(await(() -> server.ended.get() == 1));
		// The frame has been disposed.
		assertFalse(frame.isDisplayable());
	}
}
