/*
 * Carries out, for each idle event on a client connection, the action that the shared
 * ChannelInitializerParams names for that kind of idleness. An IdleStateEvent from an idle-state
 * handler earlier in the pipeline reaches userEventTriggered, which picks the read, write or
 * all-idle action and then writes a heartbeat, closes the channel or does nothing. Any other user
 * event is passed on unchanged.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler;

import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.ChannelInitializerParams;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.util.IdleStateAction;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts on the idle events of the connection with the {@link IdleStateAction} set for each kind of
 * idleness in the {@link ChannelInitializerParams}.
 *
 */
public class IdleStateActionHandler extends ChannelInboundHandlerAdapter {

    static final Logger logger = LoggerFactory.getLogger(IdleStateActionHandler.class);

    /**
     * The params are read again at every event, so the actions in force are the ones set in this
     * object at that moment.
     */
    private ChannelInitializerParams channelInitializerParams;

    public IdleStateActionHandler(ChannelInitializerParams channelInitializerParams) {
        this.channelInitializerParams = channelInitializerParams;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only idle events are handled here; every other event goes on to the next handler. Idle
        // events stop here in all cases.
        if (!(evt instanceof IdleStateEvent)) {
            super.userEventTriggered(ctx, evt);
            return;
        }
        IdleState state = ((IdleStateEvent) evt).state();
        // READER_IDLE takes the read action and WRITER_IDLE the write action; anything else, which
        // is ALL_IDLE, takes the all-idle action.
        IdleStateAction action = state == IdleState.READER_IDLE ? channelInitializerParams.getReadIdleAction()
                : state == IdleState.WRITER_IDLE ? channelInitializerParams.getWriteIdleAction()
                : channelInitializerParams.getAllIdleAction();
        logger.debug("{} on the connection: {}", state, action.getDescription());
        switch (action) {
        case HEARTBEAT:
            // An unsolicited pong is a heartbeat that asks the server for no answer (RFC 6455, 5.5.3).
            ctx.writeAndFlush(new PongWebSocketFrame());
            break;
        case CLOSE:
            ctx.close();
            break;
        // NONE ends up here: nothing is written and the channel stays open.
        default:
            break;
        }
    }
}
