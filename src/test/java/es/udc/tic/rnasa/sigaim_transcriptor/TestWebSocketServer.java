package es.udc.tic.rnasa.sigaim_transcriptor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A WebSocket server for the tests on 127.0.0.1 at /websocket: each binary frame is answered with
 * a text frame holding its bytes read as UTF-8, so the expected transcription is known; pings are
 * answered with pongs. It keeps every connection it accepted.
 */
public class TestWebSocketServer implements AutoCloseable {

	/**
	 * Filled on the event-loop thread and read from test threads, hence a copy-on-write list.
	 */
	public final List<SocketChannel> accepted = new CopyOnWriteArrayList<>();
	/**
	 * One thread both accepts and serves every connection.
	 */
	private final NioEventLoopGroup group = new NioEventLoopGroup(1);
	private final InetSocketAddress address;

	public TestWebSocketServer() {
		// Port 0 lets the system choose a free port. syncUninterruptibly waits for the bind, so
		// the address read here holds the real port.
		address = (InetSocketAddress) new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// Added before any handshake, so connections that never finish one are
						// counted too.
						accepted.add(ch);
						// The aggregator joins the handshake request into one message of at most
						// 65536 bytes. The protocol handler serves /websocket with no subprotocols
						// and no extensions, accepts frames of up to 1 << 24 bytes (16 MiB), and
						// answers pings itself.
						ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
								new WebSocketServerProtocolHandler("/websocket", null, false, 1 << 24),
								new SimpleChannelInboundHandler<BinaryWebSocketFrame>() {
									@Override
									protected void channelRead0(ChannelHandlerContext ctx, BinaryWebSocketFrame frame) {
										// Sending the bytes of "hola mundo" gets back the text
										// "hola mundo".
										ctx.writeAndFlush(new TextWebSocketFrame(frame.content().toString(StandardCharsets.UTF_8)));
									}
								});
					}
				}).bind("127.0.0.1", 0).syncUninterruptibly().channel().localAddress();
	}

	public InetSocketAddress address() {
		return address;
	}

	@Override
	public void close() {
		// No quiet period and at most one second to finish; the group's channels, listening and
		// accepted, end with it.
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
	}
}
