package es.udc.tic.rnasa.sigaim_transcriptor.client.cmc;

import es.udc.tic.rnasa.sigaim_transcriptor.client.TranscriptionClientApiImpl;
import es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.util.IdleStateAction;

import io.netty.channel.ChannelHandler;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Class that contains all the parameters to construct the {@link ClientChannelInitializer}.
 * The ChannelInitializer creates the {@link io.netty.channel.ChannelPipeline} of the client connection.
 *
 */
public class ChannelInitializerParams {

    //server information

    private URI serverWSUri;

    //Idle State Handler information

    private int readerIdleTimeSeconds;
    private int writerIdleTimeSeconds;
    private int allIdleTimeSeconds;

    private IdleStateAction readIdleAction;
    private IdleStateAction writeIdleAction;
    private IdleStateAction allIdleAction;

    //handlers

    private ChannelHandler domainHandler;

    //others

    private TranscriptionClientApiImpl observable;


    /**
     * Returns the port where Sigaim tries to connect to, part of the Server URL.
     *
     * @return the port where Sigaim tries to connect.
     */
    public int getPort() {
        // A URL without a port uses its scheme's default one.
        int port = serverWSUri.getPort();
        return port != -1 ? port : "wss".equalsIgnoreCase(serverWSUri.getScheme()) ? 443 : 80;
    }

    /**
     * Returns the server host without port of the Server URL.
     *
     * @return server host.
     */
    public String getServerHost() {
        // Returns null if the URL was never parsed with a host; getServer would then fail when
        // building the address.
        return serverWSUri.getHost();
    }

    /**
     * Resolves the host each time it is called, since a new InetSocketAddress is built from the
     * current URI on every call.
     */
    public InetSocketAddress getServer() {
        return new InetSocketAddress(this.getServerHost(), this.getPort());
    }

    /**
     * Return the websocket server url.
     *
     * @return server url
     */
    public URI getServerWSUri() {
        return serverWSUri;
    }

    /**
     * Sets server url
     */

    public void setServerWSUri(String serverWSUrl) throws URISyntaxException {
        // Only syntax is checked here; a URL without scheme or host is still accepted and only
        // fails later, when it is used. One without a port gets its scheme's default in getPort.
        this.serverWSUri = new URI(serverWSUrl);
    }

    public int getReaderIdleTimeSeconds() {
        return readerIdleTimeSeconds;
    }

    /**
     * These three timeouts pair with the three IdleStateAction fields below, one per idle kind:
     * read, write, and both.
     */
    public void setReaderIdleTimeSeconds(int readerIdleTimeSeconds) {
        this.readerIdleTimeSeconds = readerIdleTimeSeconds;
    }

    public int getWriterIdleTimeSeconds() {
        return writerIdleTimeSeconds;
    }

    public void setWriterIdleTimeSeconds(int writerIdleTimeSeconds) {
        this.writerIdleTimeSeconds = writerIdleTimeSeconds;
    }

    public int getAllIdleTimeSeconds() {
        return allIdleTimeSeconds;
    }

    public void setAllIdleTimeSeconds(int allIdleTimeSeconds) {
        this.allIdleTimeSeconds = allIdleTimeSeconds;
    }

    public IdleStateAction getReadIdleAction() {
        return readIdleAction;
    }

    public void setReadIdleAction(IdleStateAction readIdleAction) {
        this.readIdleAction = readIdleAction;
    }

    public IdleStateAction getWriteIdleAction() {
        return writeIdleAction;
    }

    public void setWriteIdleAction(IdleStateAction writeIdleAction) {
        this.writeIdleAction = writeIdleAction;
    }

    public IdleStateAction getAllIdleAction() {
        return allIdleAction;
    }

    public void setAllIdleAction(IdleStateAction allIdleAction) {
        this.allIdleAction = allIdleAction;
    }

    public ChannelHandler getDomainHandler() {
        return domainHandler;
    }

    /**
     * The same instance is added to every pipeline this initializer builds, so it must allow
     * sharing if more than one channel is opened.
     */
    public void setDomainHandler(ChannelHandler domainHandler) {
        this.domainHandler = domainHandler;
    }

    public TranscriptionClientApiImpl getObservable() {
        return observable;
    }

    /**
     * This object is given to both PongHandler and ClientChannelStateHandler as their event
     * source.
     */
    public void setObservable(TranscriptionClientApiImpl observable) {
        this.observable = observable;
    }
}
