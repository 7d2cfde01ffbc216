package es.udc.tic.rnasa.sigaim_transcriptor.client;

import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.ChannelInitializerParams;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.ClientChannelInitializer;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.util.IdleStateAction;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEvent;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEventSource;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionListener;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Path;

import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main logic of the client.
 * 
 * 
 */
public class TranscriptionClientApiImpl implements TranscriptionClientApi,
		TranscriptionEventSource {
	static final Logger logger = LoggerFactory.getLogger(TranscriptionClientApiImpl.class);
	private Bootstrap bootstrap;
	private ChannelFuture channelFuture;
	private TranscriptionClientHandler domainHandler;
	private ChannelInitializerParams channelInitializerParams;
	EventListenerList listenerList = new EventListenerList();	

	/**
	 * Create a new TranscriptionClient using the given server
	 * 
	 * @param server
	 *            Server to connect to
	 */
	public TranscriptionClientApiImpl(InetSocketAddress server) {
		// The observable is set before the handler exists, so the initializer gets both this event
		// source and the domain handler below.
		channelInitializerParams = new ChannelInitializerParams();
		channelInitializerParams.setObservable(this);
		// IdleState Configuration
		channelInitializerParams.setReaderIdleTimeSeconds(60);
		// With a read timeout of 60 s and a write timeout of 30 s, an idle write triggers a
		// heartbeat before an idle read does; 0 turns the all-idle check off.
		channelInitializerParams.setReadIdleAction(IdleStateAction.HEARTBEAT);	
		channelInitializerParams.setWriterIdleTimeSeconds(30);
		channelInitializerParams.setWriteIdleAction(IdleStateAction.HEARTBEAT);	
		channelInitializerParams.setAllIdleTimeSeconds(0);
		channelInitializerParams.setAllIdleAction(IdleStateAction.HEARTBEAT);		
		
		// The server URI has to be set before the channel initializer is built, because that
		// initializer is built from these params.
		setServer(server);

		bootstrap = new Bootstrap();

		bootstrap.group(new NioEventLoopGroup());
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.option(ChannelOption.SO_KEEPALIVE, true);

		domainHandler = new TranscriptionClientHandler(this);
		channelInitializerParams.setDomainHandler(domainHandler);

		// The handler is shared by every connection this bootstrap makes, so it keeps the context
		// of the channel that was activated last.
		bootstrap.handler(new ClientChannelInitializer(channelInitializerParams));
	}

	/**
	 * Set the server to be used by the client
	 * 
	 * @param server
	 *            Server to connect
	 * @return <code>true</code> if service is changed properly
	 */
	public boolean setServer(InetSocketAddress server) {
		if (server == null) {
			return false;
		}
		try {
			String url = "ws://" + server.getHostString() + ":" + server.getPort() + "/websocket";
			channelInitializerParams.setServerWSUri(url);
			return true;
		} catch (URISyntaxException e) {
			logger.error("Error parsing URI",e);
		}
		return false;
	}

	@Override
	public void transcribeFlac(Path audioFile) throws IllegalStateException {
		// When there is no active channel, listeners get NOT_CONNECTED before the exception is
		// thrown, so the UI can react even if the caller ignores the exception.
		if (channelFuture != null && channelFuture.channel().isActive()) {
			domainHandler.sendFile(audioFile);
		} else {
			fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.NOT_CONNECTED, null));
			throw new IllegalStateException("Client is not connected to a server");
		}
	}

	@Override
	public void connect() {
		connect(null);
	}
	
	@Override
	public void connect(Integer localPort) {
		// The previous channel is either kept or closed first, so this client holds only one
		// channel that it follows.
		if (channelFuture != null) {
			InetSocketAddress previousServer = (InetSocketAddress) channelFuture.channel().remoteAddress();
			InetSocketAddress localAddress= (InetSocketAddress) channelFuture.channel().localAddress();
			
			Integer previousLocalPort = null;
			if (localAddress != null) {
				previousLocalPort = localAddress.getPort();
			}
			boolean sameServer = false;
			if (previousServer != null) {
				sameServer = previousServer.equals(channelInitializerParams.getServer());
			}
			
			boolean samePort = false;
			if (previousLocalPort != null) {
				samePort = previousLocalPort.equals(localPort);
			}
			
			// The same server and the same local port only report READY_FOR_DATA and keep the
			// channel; anything else closes it and connects anew below.
			if (channelFuture.channel().isActive()) {
				if (sameServer && samePort) {
					fireTranscriptionActionPerformed(new TranscriptionEvent(this,
								TranscriptionStateEvent.READY_FOR_DATA, null));					
					return;
				} else {
					channelFuture.channel().close().syncUninterruptibly();
				}
			} else {
				channelFuture.cancel(true);
			}
		}
		
		if (localPort != null) {
			// Once a local port is set, the bootstrap keeps it for all later connects, including
			// connects with a null port.
			bootstrap.localAddress(localPort);
		}
		logger.debug("Connecting to server: {} ", channelInitializerParams.getServer());
		// The future is kept before waiting, as READY_FOR_DATA listeners may send through it before
		// the wait returns. This blocks the caller until the connect attempt finishes, without
		// rethrowing its failure; the CONNECTED or CONNECTION_FAILED event is fired afterwards on
		// this thread.
		channelFuture = bootstrap.connect(channelInitializerParams.getServer());
		channelFuture.awaitUninterruptibly();
		if (channelFuture == null) {
			fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.READY_FOR_DATA, null));
		} else if (channelFuture.isSuccess()) {
			fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.CONNECTED, null));
		} else {
			fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.CONNECTION_FAILED, null));
		}
	}

	@Override
	public void disconnect() {
		if (channelFuture != null && channelFuture.channel() != null) {
			channelFuture.channel().disconnect();
		}

	}

	@Override
	public void shutdown() {
		if (channelFuture != null && channelFuture.channel() != null) {
			channelFuture.channel().close();
		}
		// The event loop threads end once the group has shut down; this does not wait for them, as
		// listeners call it from one of those threads. After this call the bootstrap cannot
		// connect again.
		bootstrap.group().shutdownGracefully();
	}
	
	@Override
	public void ping() {
		// This throws NullPointerException if connect was never called, since channelFuture is
		// still null then.
		if (channelFuture.channel().writeAndFlush(new PingWebSocketFrame(Unpooled.copiedBuffer("Hi!",
				CharsetUtil.UTF_8))).syncUninterruptibly().isSuccess()) {
			fireTranscriptionActionPerformed(new TranscriptionEvent(this,
					TranscriptionStateEvent.PING_SENT, null));
			logger.debug("Ping sent to server: {}", channelInitializerParams.getServer());
		} else {
			logger.error("Unable to sent ping sent to server: {}", channelInitializerParams.getServer());				
		}		
	}

	/**
	 * Add a new TranscriptionListener to check operation events.
	 * 
	 * @param l
	 *            TranscriptionListener to add
	 */
	public void addTranscriptionListener(TranscriptionListener l) {
		listenerList.add(TranscriptionListener.class, l);
	}

	/**
	 * Remove a new TranscriptionListener
	 * 
	 * @param l
	 *            TranscriptionListener to remove
	 */
	public void removeTranscriptionListener(TranscriptionListener l) {
		listenerList.remove(TranscriptionListener.class, l);
	}

	@Override
	public void fireTranscriptionActionPerformed(TranscriptionEvent event) {
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores pairs of class and listener; walking backwards in steps of 2
		// notifies the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TranscriptionListener.class) {
				((TranscriptionListener) listeners[i + 1])
						.transcriptionActionPerformed(event);
			}
		}
	}
}
