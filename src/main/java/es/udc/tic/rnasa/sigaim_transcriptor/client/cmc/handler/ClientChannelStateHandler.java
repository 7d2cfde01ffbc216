/*
 * Logs channel activity together with the remote server address and turns connection and handshake
 * changes into transcription events on one event source. Every override calls its super method
 * afterwards, so each event, read, write and exception is passed on unchanged; the handler only
 * observes. A listener on the source therefore sees CONNECTED when the socket opens, then
 * HANDSHAKE_ISSUED, then HANDSHAKE_COMPLETE followed by READY_FOR_DATA, and finally
 * CONNECTION_CLOSED. EXCEPTION can arrive at any point in between.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.handler;

import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEvent;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEventSource;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To log channel activity with the server socket address, and to notify the transcription state events.
 *
 */
public class ClientChannelStateHandler extends ChannelDuplexHandler {

    static final Logger logger = LoggerFactory.getLogger(ClientChannelStateHandler.class);

    /**
     * Receives every state event this handler fires; all of them are built with this handler as
     * the event's source and a null third argument.
     */
    private TranscriptionEventSource transcriptionEventSource;

    public ClientChannelStateHandler(TranscriptionEventSource transcriptionEventSource) {
        this.transcriptionEventSource = transcriptionEventSource;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // remoteAddress may be null once the channel is closed, which would throw here.
        String address = ctx.channel().remoteAddress().toString();
        // Identity comparison is enough because the handshake states are enum constants. On
        // completion two events are fired in this order, so listeners learn the handshake finished
        // before they are told data may be sent.
        if(evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE){
            transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this, TranscriptionStateEvent.HANDSHAKE_COMPLETE, null));
            transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this, TranscriptionStateEvent.READY_FOR_DATA, null));
            logger.debug("HANDSHAKE_COMPLETE with server {}", address);
        }else if(evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_ISSUED){
            transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this, TranscriptionStateEvent.HANDSHAKE_ISSUED, null));
            logger.debug("HANDSHAKE_ISSUED with server {}", address);
        }else{
            // Any other user event, such as an idle state event, is only logged and fires no
            // transcription event.
            logger.debug("{} with client {}", evt.toString(), address);
        }
        // Forwarded so that handlers after this one still receive the event.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Fired when the socket connects, which comes before any handshake event.
        transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this, TranscriptionStateEvent.CONNECTED, null));
        logger.info("Connection with Server {} active", ctx.channel().remoteAddress().toString());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Fired on every channel close, whether the server or the client closed it.
        transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this, TranscriptionStateEvent.CONNECTION_CLOSED, null));
        logger.info("Connection with server {} closed", ctx.channel().remoteAddress().toString());
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        logger.debug("Reading {} from server {}", msg.getClass().getName(), ctx.channel().remoteAddress().toString());
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        logger.debug("Writing {} to server {}", msg.getClass(), ctx.channel().remoteAddress().toString());
        super.write(ctx, msg, promise);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The event carries no details of the error; the cause appears only in the log. The super
        // call then passes the exception on down the pipeline.
        transcriptionEventSource.fireTranscriptionActionPerformed(new TranscriptionEvent(this, TranscriptionStateEvent.EXCEPTION, null));
        logger.error("Caught exception procesing data from server " + ctx.channel().remoteAddress().toString(), cause);
        super.exceptionCaught(ctx, cause);
    }
}
