/*
 * Stand-in for the transcription server, which is not part of this repository and cannot be had
 * here. It serves the two protocols the clients speak, on this machine:
 *  - WebSocket at /websocket (port 8080 unless the first argument says otherwise): each binary
 *    frame is one FLAC file, answered with one text frame; pings get pongs.
 *  - The older raw protocol (port 8000 unless the second argument says otherwise): an 8-byte
 *    big-endian length then the FLAC bytes, answered with an 8-byte length then the UTF-8 text.
 * The FLAC is decoded with jflac and the speech recognised with Sphinx4's US English model, which
 * expects 16 kHz, 16-bit, mono audio.
 */
package stub;

import edu.cmu.sphinx.api.Configuration;
import edu.cmu.sphinx.api.SpeechResult;
import edu.cmu.sphinx.api.StreamSpeechRecognizer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;

public class TranscriptionServerStub {

	private static final int MAX_FILE_BYTES = 64 << 20;

	private final StreamSpeechRecognizer recognizer;

	public TranscriptionServerStub() throws IOException {
		Configuration configuration = new Configuration();
		configuration.setAcousticModelPath("resource:/edu/cmu/sphinx/models/en-us/en-us");
		configuration.setDictionaryPath("resource:/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict");
		configuration.setLanguageModelPath("resource:/edu/cmu/sphinx/models/en-us/en-us.lm.bin");
		recognizer = new StreamSpeechRecognizer(configuration);
	}

	public static void main(String[] args) throws Exception {
		int webSocketPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int rawPort = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
		TranscriptionServerStub stub = new TranscriptionServerStub();
		EventLoopGroup group = new NioEventLoopGroup();
		serve(group, webSocketPort, () -> new ChannelHandler[] { new HttpServerCodec(),
				new HttpObjectAggregator(65536),
				new WebSocketServerProtocolHandler("/websocket", null, false, MAX_FILE_BYTES),
				new SimpleChannelInboundHandler<BinaryWebSocketFrame>() {
					@Override
					protected void channelRead0(ChannelHandlerContext ctx, BinaryWebSocketFrame frame) {
						String text = stub.transcribe(ByteBufUtil.getBytes(frame.content()));
						ctx.writeAndFlush(new TextWebSocketFrame(text));
					}
				} });
		serve(group, rawPort, () -> new ChannelHandler[] {
				new LengthFieldBasedFrameDecoder(MAX_FILE_BYTES + 8, 0, 8, 0, 8),
				new SimpleChannelInboundHandler<ByteBuf>() {
					@Override
					protected void channelRead0(ChannelHandlerContext ctx, ByteBuf flac) {
						byte[] text = stub.transcribe(ByteBufUtil.getBytes(flac)).getBytes(StandardCharsets.UTF_8);
						ctx.write(Unpooled.copyLong(text.length));
						ctx.writeAndFlush(Unpooled.wrappedBuffer(text));
					}
				} });
		System.out.println("Transcription server stub: WebSocket on port " + webSocketPort
				+ " (/websocket), raw protocol on port " + rawPort);
	}

	private static void serve(EventLoopGroup group, int port, Supplier<ChannelHandler[]> handlers)
			throws InterruptedException {
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(handlers.get());
					}
				}).bind("127.0.0.1", port).sync();
	}

	/**
	 * Decodes a whole FLAC file to PCM and returns the words the recogniser heard in it.
	 */
	synchronized String transcribe(byte[] flac) {
		if (flac.length < 4 || !"fLaC".equals(new String(flac, 0, 4, StandardCharsets.US_ASCII))) {
			return "Not a FLAC file";
		}
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		FLACDecoder decoder = new FLACDecoder(new ByteArrayInputStream(flac));
		decoder.addPCMProcessor(new PCMProcessor() {
			@Override
			public void processStreamInfo(StreamInfo streamInfo) {
			}

			@Override
			public void processPCM(ByteData pcmData) {
				pcm.write(pcmData.getData(), 0, pcmData.getLen());
			}
		});
		try {
			decoder.decode();
		} catch (IOException | RuntimeException e) {
			return "Not a valid FLAC file";
		}
		recognizer.startRecognition(new ByteArrayInputStream(pcm.toByteArray()));
		StringBuilder text = new StringBuilder();
		SpeechResult result;
		while ((result = recognizer.getResult()) != null) {
			text.append(' ').append(result.getHypothesis());
		}
		recognizer.stopRecognition();
		return text.toString().trim();
	}
}
