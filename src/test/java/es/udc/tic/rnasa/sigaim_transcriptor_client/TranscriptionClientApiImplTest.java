package es.udc.tic.rnasa.sigaim_transcriptor_client;

import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.udc.tic.rnasa.sigaim_transcriptor.TestSupport;

import java.net.InetSocketAddress;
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
		client.addObserver((observable, transcription) -> transcriptions.add((Path) transcription));
		try (TestRawServer server = new TestRawServer()) {
			assertTrue(client.connect(server.address()));
			client.transcribeFlac(Files.writeString(dir.resolve("one.flac"), "one"));
			assertTrue(await(() -> transcriptions.size() == 1));
			client.transcribeFlac(Files.writeString(dir.resolve("two.flac"), "second file"));
			assertTrue(await(() -> transcriptions.size() == 2));
			assertEquals("heard one", Files.readString(transcriptions.get(0)));
			assertEquals("heard second file", Files.readString(transcriptions.get(1)));
			assertEquals(1, server.accepted.get());
			client.shutdown();
		}
	}

	@Test
	void connectingWhereNoServerListensFails() throws Exception {
		assertFalse(client.connect(new InetSocketAddress("127.0.0.1", TestSupport.freePort())));
		client.shutdown();
	}
}
