/*
 * Logs each pong frame the server sends, fires PONG_RECEIVED on the event source, and then
 * forwards the frame so later handlers still receive it. Only PongWebSocketFrame messages reach
 * channelRead0; the base class passes any other message on untouched.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler;

import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEvent;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEventSource;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies the pong frames received from the server and passes them on through the pipeline.
 *
 */
public class PongHandler extends SimpleChannelInboundHandler<PongWebSocketFrame> {

    static final Logger logger = LoggerFactory.getLogger(PongHandler.class);

    private TranscriptionEventSource transcriptionEventSource;

    public PongHandler(TranscriptionEventSource transcriptionEventSource) {
        this.transcriptionEventSource = transcriptionEventSource;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, PongWebSocketFrame msg) throws Exception {
        logger.debug("Received a pong message from server {}", ctx.channel().remoteAddress().toString());
        // The event is fired before the frame is forwarded, so listeners are told first. It
        // carries no frame data, only the fact that a pong arrived.
        transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this, TranscriptionStateEvent.PONG_RECEIVED, null));
        // retained because SimpleChannelInboundHandler releases the frame after this method returns
        ctx.fireChannelRead(ReferenceCountUtil.retain(msg));
    }

}
