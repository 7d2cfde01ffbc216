/*
 * Checks that idle events and close frames end or keep up a connection as set. One test drives
 * IdleStateActionHandler alone in an EmbeddedChannel, where events run at once on the calling
 * thread. The others use a real client against a TestWebSocketServer and wait for
 * CONNECTION_CLOSED after a read timeout or after a close frame the server sends.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler;

import static es.udc.tic.rnasa.sigaim_transcriptor.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.udc.tic.rnasa.sigaim_transcriptor.TestWebSocketServer;
import es.udc.tic.rnasa.sigaim_transcriptor.client.TranscriptionClientApiImpl;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.ChannelInitializerParams;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.ClientChannelInitializer;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.util.IdleStateAction;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ConnectionUpkeepTest {

	@Test
	void eachIdleEventGetsItsAction() {
		ChannelInitializerParams params = new ChannelInitializerParams();
		params.setReadIdleAction(IdleStateAction.CLOSE);
		params.setWriteIdleAction(IdleStateAction.HEARTBEAT);
		params.setAllIdleAction(IdleStateAction.NONE);

		// An EmbeddedChannel runs the handler on this thread, so whatever it writes can be read
		// back right after each event.
		EmbeddedChannel channel = new EmbeddedChannel(new IdleStateActionHandler(params));
		channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
		// WRITER_IDLE is set to HEARTBEAT, which writes a pong frame.
		assertInstanceOf(PongWebSocketFrame.class, channel.readOutbound());
		channel.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
		// ALL_IDLE is set to NONE, so nothing is written and the channel stays open.
		assertNull(channel.readOutbound());
		assertTrue(channel.isOpen());
		channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
		// READER_IDLE is set to CLOSE.
		assertFalse(channel.isOpen());
	}

	@Test
	void theIdleTimesSetInTheClientActOnItsConnection() throws Exception {
		try (TestWebSocketServer server = new TestWebSocketServer()) {
			TranscriptionClientApiImpl client = new TranscriptionClientApiImpl(server.address());
			// The params are reached through the client's private bootstrap field. Changing them
			// before connect() puts them in force on the new connection.
			Field bootstrap = TranscriptionClientApiImpl.class.getDeclaredField("bootstrap");
			bootstrap.setAccessible(true);
			ChannelInitializerParams params = ((ClientChannelInitializer) ((Bootstrap) bootstrap.get(client)).config().handler())
					.getChannelInitializerParams();
			// The test server sends nothing unasked, so after one second without reading the
			// reader-idle event fires and CLOSE ends the connection.
			params.setReaderIdleTimeSeconds(1);
			params.setReadIdleAction(IdleStateAction.CLOSE);
			List<TranscriptionStateEvent> events = new CopyOnWriteArrayList<>();
			client.addTranscriptionListener(e -> events.add(e.getTranscriptionStateEvent()));
			client.connect();
			// await allows ten seconds, well past the one-second idle time.
			assertTrue(await(() -> events.contains(TranscriptionStateEvent.CONNECTION_CLOSED)), events.toString());
			client.shutdown();
		}
	}

	@Test
	void aCloseFrameFromTheServerIsLoggedAndEndsTheConnection() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try (TestWebSocketServer server = new TestWebSocketServer()) {
			TranscriptionClientApiImpl client = new TranscriptionClientApiImpl(server.address());
			List<TranscriptionStateEvent> events = new CopyOnWriteArrayList<>();
			client.addTranscriptionListener(e -> events.add(e.getTranscriptionStateEvent()));
			client.connect();
			assertTrue(await(() -> events.contains(TranscriptionStateEvent.READY_FOR_DATA)));
			// System.err is swapped only once the connection is ready, so the capture holds what
			// is logged after that; finally restores it.
			System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
			// The close frame is written straight on the server's side of the single accepted
			// connection.
			server.accepted.get(0).writeAndFlush(new CloseWebSocketFrame(WebSocketCloseStatus.ENDPOINT_UNAVAILABLE));
			assertTrue(await(() -> events.contains(TranscriptionStateEvent.CONNECTION_CLOSED)));
			client.shutdown();
		} finally {
			System.setErr(err);
		}
		// The close status sent is ENDPOINT_UNAVAILABLE, which is code 1001; the log is expected
		// to name that code GOING_AWAY, its RFC 6455 name.
		assertTrue(log.toString(StandardCharsets.UTF_8).contains("The server sent a close frame, with code GOING_AWAY"), log.toString());
	}
}
