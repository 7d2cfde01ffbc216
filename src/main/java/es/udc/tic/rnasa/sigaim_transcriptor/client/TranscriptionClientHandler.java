package es.udc.tic.rnasa.sigaim_transcriptor.client;

import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEvent;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEventSource;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionBundle;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific logic to send and receive data from the WS
 * 
 * 
 */
@ChannelHandler.Sharable
public class TranscriptionClientHandler extends
		SimpleChannelInboundHandler<TextWebSocketFrame> {
	static final Logger logger = LoggerFactory.getLogger(TranscriptionClientHandler.class);	
	private Path sentAudio;
	private Path receivedFile;
	private ChannelHandlerContext context;
	private TranscriptionEventSource transcriptionEventSource;

	@SuppressWarnings("unused")
	private TranscriptionClientHandler() {

	}

	/**
	 * Create a new TranscriptionClientHandler
	 * 
	 * @param transcriptionEventSource
	 *            EventSource to fire events over
	 */
	public TranscriptionClientHandler(
			TranscriptionEventSource transcriptionEventSource) {
		this();
		this.transcriptionEventSource = transcriptionEventSource;
	}

	/**
	 * Detect when the channel is activated in order to get a reference to the
	 * context
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		// sendFile writes through this context, so it has to be called only after a channel has
		// become active. The event goes on to ClientChannelStateHandler, which fires CONNECTED.
		context = ctx;
		ctx.fireChannelActive();
	}

	/**
	 * Send a file to the server
	 * 
	 * @param file
	 *            File to send
	 */
	public void sendFile(Path file) {
		// This is remembered so that failure and result events can report which audio the
		// transcription belongs to.
		sentAudio = file;
		try (FileInputStream inputStream = new FileInputStream(file.toFile())) {
			ByteBuf buffer = Unpooled.buffer();
			// The whole file is read in one go, with its size taken from available(), and sent as
			// a single binary frame.
			buffer.writeBytes(inputStream, inputStream.available());
			// Create the frame and flush
			BinaryWebSocketFrame frame = new BinaryWebSocketFrame(buffer);
			// The listener is set before the write starts, so AUDIO_SENT comes before the reply.
			context.writeAndFlush(frame, context.newPromise().addListener(future -> {
				if (future.isSuccess()) {
					transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this,
							TranscriptionStateEvent.AUDIO_SENT, new TranscriptionBundle(sentAudio, null)));
				}
			}));
		} catch (IOException e) {
			transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.TRANSCRIPTION_FAILED, 
					new TranscriptionBundle(sentAudio, null)));
			logger.error("Unable to send file to server", e);
		}
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg)
			throws Exception {
		logger.debug("Received a WebSocketFrame of type {}", msg.getClass());        
		logger.info("Transcription received: {}", msg.text());
		try {
			// A new temporary file is created for every text frame, so a fragmented reply is split
			// across files; only the final fragment's file is reported.
			receivedFile = Files.createTempFile("client_", ".txt");
			// Received transcriptions are deleted when the JVM exits, so listeners need to copy
			// them if they want to keep them.
			receivedFile.toFile().deleteOnExit();
		} catch (IOException e) {
			transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.TRANSCRIPTION_FAILED, 
					new TranscriptionBundle(sentAudio, receivedFile)));
			logger.error("There was an error creating the temporary file for received data", e);
			return;
		}
		// Append received data to the temporary file
		try (FileOutputStream outputStream = new FileOutputStream(
				receivedFile.toFile(), true)) {
			// SimpleChannelInboundHandler releases msg after this method returns, so its content
			// has to be used before then.
			msg.content().readBytes(outputStream, msg.content().readableBytes());
		} catch (IOException e) {
			transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.TRANSCRIPTION_FAILED, 
					new TranscriptionBundle(sentAudio, receivedFile)));
			logger.error("Error writing received data to file", e);
			return;
		}
		// Check if last frame
		if (msg.isFinalFragment()) {
			transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.TRANSCRIPTION_RECEIVED, 
					new TranscriptionBundle(sentAudio, receivedFile)));
			logger.debug("Transcription received");
		}
	}

}
