/*
 * Client built on Netty. connect creates a worker event loop group and a bootstrap whose channel
 * pipeline holds a chunked-write handler followed by a TranscriptionClientHandler, which does the
 * sending and receiving. Results reach observers through this Observable, which the handler
 * notifies.
 */
package es.udc.tic.rnasa.sigaim_transcriptor_client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Observable;

public class TranscriptionClientApiImpl extends Observable implements TranscriptionClientApi {
	private boolean connected;

	private InetSocketAddress server;
	private Bootstrap bootstrap;
	private EventLoopGroup workerGroup;
	private TranscriptionClientHandler channelHandler;

	public void transcribeFlac(Path audioFile) {
		this.channelHandler.sendFile(audioFile);
	}

	public boolean connect(InetSocketAddress server) {
		// A second connect while connected keeps the existing channel and returns true.
		if (this.connected) {
			return true;
		}

		this.server = server;

		this.workerGroup = new NioEventLoopGroup();
		ChannelFuture f = null;

		// This same handler instance is put into the pipeline, so transcribeFlac writes through
		// the channel it joined.
		this.channelHandler = new TranscriptionClientHandler(this);

		try {
			this.bootstrap = new Bootstrap();
			this.bootstrap.group(this.workerGroup);
			this.bootstrap.channel(NioSocketChannel.class);
			this.bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
			this.bootstrap.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					// Use a ChunkedWriteHandler for streaming
					ch.pipeline().addLast("streamer", new ChunkedWriteHandler());

					ch.pipeline().addLast("handler", TranscriptionClientApiImpl.this.channelHandler);
				}
			});
			f = this.bootstrap.connect(this.server);
			f.sync();
		} catch (Exception e) {
			// a failed connection is reported through the return value
		} finally {
			// f stays null if setting up the bootstrap threw before connecting; a refused
			// connection makes sync throw and leaves f unsuccessful.
			this.connected = (f != null ? f.isSuccess() : false);
		}

		return this.connected;
	}

	public boolean shutdown() throws InterruptedException {
		// Blocks until the worker group has terminated; the result reports whether that shutdown
		// succeeded.
		Future<?> f = this.workerGroup.shutdownGracefully();
		f.sync();
		this.connected = false;
		return f.isSuccess();
	}

	// Make this method public
	@Override
	public void setChanged() {
		super.setChanged();
	}
}
