/*
 * Exercises the older raw-socket client, which sends each file as an 8-byte length and its bytes
 * and delivers each reply to its observers as the path of a file. Two tests use a TestRawServer or
 * a bare ServerSocket, and the second controls how the reply bytes are split across reads. Each
 * test records the transcriptions through an observer and shuts the client down at the end.
 */
package es.udc.tic.rnasa.sigaim_transcriptor_client;

import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.udc.tic.rnasa.sigaim_transcriptor.TestSupport;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranscriptionClientApiImplTest {

	@TempDir
	Path dir;

	private final TranscriptionClientApiImpl client = new TranscriptionClientApiImpl();

	@Test
	void eachFileSentComesBackAsATranscriptionOnOneConnection() throws Exception {
		List<Path> transcriptions = new CopyOnWriteArrayList<>();
		// The observer's second argument is the transcription's path.
		client.addObserver((observable, transcription) -> transcriptions.add((Path) transcription));
		try (TestRawServer server = new TestRawServer()) {
			// connect reports success as a boolean.
			assertTrue(client.connect(server.address()));
			client.transcribeFlac(Files.writeString(dir.resolve("one.flac"), "one"));
			assertTrue(await(() -> transcriptions.size() == 1));
			client.transcribeFlac(Files.writeString(dir.resolve("two.flac"), "second file"));
			assertTrue(await(() -> transcriptions.size() == 2));
			assertEquals("heard one", Files.readString(transcriptions.get(0)));
			assertEquals("heard second file", Files.readString(transcriptions.get(1)));
			// Both files went over one connection.
			assertEquals(1, server.accepted.get());
			client.shutdown();
		}
	}

	/**
	 * The first reply comes in two parts, the second file being sent between them, and its second
	 * part runs together with the whole second reply.
	 */
	@Test
	void repliesInPartsOrRunTogetherAreEachDelivered() throws Exception {
		List<Path> transcriptions = new CopyOnWriteArrayList<>();
		client.addObserver((observable, transcription) -> transcriptions.add((Path) transcription));
		// The test plays the server by hand on a bare socket to control how the replies are split.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			assertTrue(client.connect((InetSocketAddress) server.getLocalSocketAddress()));
			// The buffered stream keeps what is written from reaching the client until flush.
			try (Socket socket = server.accept(); DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
				client.transcribeFlac(Files.writeString(dir.resolve("one.flac"), "one"));
				// The request is the 8-byte length and the 3 bytes of "one".
				in.readFully(new byte[8 + 3]);
				// The length 9 is that of "heard one", but only its first 5 bytes, "heard", are
				// sent now.
				out.writeLong(9);
				out.writeBytes("heard");
				out.flush();
				// Gives the client time to read the partial reply before the rest comes.
				Thread.sleep(500);
				client.transcribeFlac(Files.writeString(dir.resolve("two.flac"), "two"));
				in.readFully(new byte[8 + 3]);
				// These 4 bytes complete the first reply, and the second reply follows it in the
				// same flush.
				out.writeBytes(" one");
				out.writeLong(9);
				out.writeBytes("heard two");
				out.flush();
				assertTrue(await(() -> transcriptions.size() == 2), transcriptions.toString());
				assertEquals("heard one", Files.readString(transcriptions.get(0)));
				assertEquals("heard two", Files.readString(transcriptions.get(1)));
			}
			client.shutdown();
		}
	}

	@Test
	void connectingWhereNoServerListensFails() throws Exception {
		// With nothing listening, connect returns false.
		assertFalse(client.connect(new InetSocketAddress("127.0.0.1", TestSupport.freePort())));
		client.shutdown();
	}
}
