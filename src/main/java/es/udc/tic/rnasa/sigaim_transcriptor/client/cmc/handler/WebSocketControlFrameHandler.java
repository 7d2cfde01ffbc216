package es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.util.ReferenceCountUtil;

import javax.websocket.CloseReason;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To log websocket close frames received from the server.
 *
 */
public class WebSocketControlFrameHandler extends SimpleChannelInboundHandler<CloseWebSocketFrame> {

    static final Logger logger = LoggerFactory.getLogger(WebSocketControlFrameHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, CloseWebSocketFrame msg) throws Exception {
        // Logged, then passed on to the protocol handler, which closes the channel; retained because
        // the base class releases the frame after this method returns.
        logger.debug("The server sent a close frame, with code {}", CloseReason.CloseCodes.getCloseCode(msg.statusCode()));
        ctx.fireChannelRead(ReferenceCountUtil.retain(msg));
    }
}
