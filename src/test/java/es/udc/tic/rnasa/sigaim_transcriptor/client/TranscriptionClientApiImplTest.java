/*
 * Drives the WebSocket client against a TestWebSocketServer and records, through one listener,
 * every state event and every received transcription file. Each test connects, waiting up to ten
 * seconds for READY_FOR_DATA, then transcribes, pings, disconnects or reconnects and checks the
 * events that follow. One test runs the command-line client end to end and waits for it to report
 * done.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client;

import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.await;
import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.freePort;
import static es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.udc.tic.rnasa.sigaim_transcriptor.TestWebSocketServer;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.CommandClient;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranscriptionClientApiImplTest {

	@TempDir
	Path dir;

	private final TestWebSocketServer server = new TestWebSocketServer();
	private final TranscriptionClientApiImpl client = new TranscriptionClientApiImpl(server.address());
	/**
	 * Listeners may run on the client's network thread, so both lists are copy-on-write.
	 */
	private final List<TranscriptionStateEvent> events = new CopyOnWriteArrayList<>();
	private final List<Path> transcriptions = new CopyOnWriteArrayList<>();

	@BeforeEach
	void listen() {
		client.addTranscriptionListener(e -> {
			events.add(e.getTranscriptionStateEvent());
			if (e.getTranscriptionStateEvent() == TRANSCRIPTION_RECEIVED) {
				transcriptions.add(e.getTranscriptionBundle().getTranscription());
			}
		});
	}

	@AfterEach
	void stop() {
		client.shutdown();
		server.close();
	}

	/**
	 * A null local port lets the system choose one; a number binds the client's side of the
	 * connection to it.
	 */
	private void connected(Integer localPort) throws InterruptedException {
		client.connect(localPort);
		assertTrue(await(() -> events.contains(READY_FOR_DATA)), events.toString());
	}

	@Test
	void transcriptionEventsComeInOrder() throws Exception {
		connected(null);
		// The echoing server sends back the file's own bytes, so the transcription file must hold
		// "hola mundo".
		client.transcribeFlac(Files.writeString(dir.resolve("a.flac"), "hola mundo"));
		assertTrue(await(() -> !transcriptions.isEmpty()), events.toString());
		assertEquals("hola mundo", Files.readString(transcriptions.get(0)));
		List<TranscriptionStateEvent> order = List.of(CONNECTED, HANDSHAKE_COMPLETE, READY_FOR_DATA, AUDIO_SENT, TRANSCRIPTION_RECEIVED);
		// Filtering to these events and keeping each one's first occurrence lets other events and
		// repeats through, while these five must first appear in this order.
		assertEquals(order, events.stream().filter(order::contains).distinct().toList());
	}

	@Test
	void pingIsAnsweredAndDisconnectCloses() throws Exception {
		connected(null);
		client.ping();
		assertTrue(await(() -> events.contains(PONG_RECEIVED)), events.toString());
		client.disconnect();
		assertTrue(await(() -> events.contains(CONNECTION_CLOSED)), events.toString());
	}

	@Test
	void transcribingWhileNotConnectedIsRefused() {
		// The file is never created; the call is refused for the missing connection before any
		// reading.
		assertThrows(IllegalStateException.class, () -> client.transcribeFlac(dir.resolve("a.flac")));
		// The refusal emits exactly one event, NOT_CONNECTED.
		assertEquals(List.of(NOT_CONNECTED), events);
	}

	@Test
	void connectingAgainFromTheSameLocalPortKeepsTheConnection() throws Exception {
		int localPort = freePort();
		connected(localPort);
		// The server sees the client's chosen local port as the remote port of the connection.
		assertEquals(localPort, server.accepted.get(0).remoteAddress().getPort());
		events.clear();
		client.connect(localPort);
		// A second connect from the same local port only reports READY_FOR_DATA again and opens no
		// new connection.
		assertEquals(List.of(READY_FOR_DATA), events);
		assertEquals(1, server.accepted.size());
	}

	@Test
	void commandIsDoneOnceTheTranscriptionIsReceived() throws Exception {
		CommandClient command = new CommandClient(server.address());
		command.run(Files.writeString(dir.resolve("a.flac"), "hola").toFile());
		assertTrue(await(command::isDone));
	}
}
