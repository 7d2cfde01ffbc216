package es.udc.tic.rnasa.sigaim_transcriptor.client.cmc;

import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler.ClientChannelStateHandler;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler.IdleStateActionHandler;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler.PongHandler;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler.WebSocketControlFrameHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;

/**
 * Adds different handlers to the new {@link SocketChannel}'s pipeline,
 * those handlers are used to process flow through the different channels.
 *
 */

public class ClientChannelInitializer extends ChannelInitializer<SocketChannel> {

    private final ChannelInitializerParams channelInitializerParams;

    public ClientChannelInitializer(ChannelInitializerParams channelInitializerParams) {
        this.channelInitializerParams = channelInitializerParams;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {

        ChannelPipeline pipeline = ch.pipeline();

        URI uri = channelInitializerParams.getServerWSUri();
        // A new handshaker is built per channel from the current URI, using version 13 with no
        // subprotocol, no extensions, and empty extra headers.
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders());
        // The true flag makes the protocol handler close the channel on a close frame, which it
        // consumes.
        WebSocketClientProtocolHandler webSocketClientProtocolHandler = new WebSocketClientProtocolHandler(handshaker, true);

        pipeline.addLast("HttpClientCodec", new HttpClientCodec());
        // Upgrade responses larger than 65536 bytes cannot be aggregated and fail the handshake.
        pipeline.addLast("HttpObjectAggregator", new HttpObjectAggregator(65536));
        // Near the socket, so every read and write counts against the idle times.
        pipeline.addLast("IdleStateHandler", new IdleStateHandler(channelInitializerParams.getReaderIdleTimeSeconds(),
                channelInitializerParams.getWriterIdleTimeSeconds(), channelInitializerParams.getAllIdleTimeSeconds()));
        pipeline.addLast("IdleStateActionHandler", new IdleStateActionHandler(channelInitializerParams));
        // PongHandler sits before the protocol handler so it sees pong frames first, then passes
        // them on.
        pipeline.addLast("PongHandler", new PongHandler(channelInitializerParams.getObservable()));
        // Before the protocol handler too, which consumes close frames; it logs them and passes them on.
        pipeline.addLast("WebSocketControlFrameHandler", new WebSocketControlFrameHandler());
        pipeline.addLast("WebSocketClientProtocolHandler", webSocketClientProtocolHandler);
        // Added after the protocol handler, so the domain handler only gets frames once they are
        // decoded from the upgraded connection.
        pipeline.addLast("DomainHandler", channelInitializerParams.getDomainHandler());
        // Placed last so it sees the handshake events fired by the protocol handler and inbound
        // messages no earlier handler consumed.
        pipeline.addLast("ActivityLoggingHandler", new ClientChannelStateHandler(channelInitializerParams.getObservable()));
    }

    public ChannelInitializerParams getChannelInitializerParams() {
        return channelInitializerParams;
    }
}
