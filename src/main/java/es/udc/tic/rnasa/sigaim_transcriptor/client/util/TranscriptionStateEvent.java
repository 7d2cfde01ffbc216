/*
 * Lists the states a transcription client can report, from connecting and handshaking through
 * sending audio and receiving transcriptions to pings and failures. Each constant carries a
 * human-readable description that getDescription returns.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.util;

public enum TranscriptionStateEvent {
	
	NOT_CONNECTED("The client is not connected"), CONNECTION_FAILED("The attemp to connect has failed"), CONNECTED("The connection has been stablished"),
	CONNECTION_CLOSED("The connection has been closed"), HANDSHAKE_ISSUED("The handshake with the server has been issued"), HANDSHAKE_COMPLETE("The handshake with the server is completed"),
	READY_FOR_DATA ("Peer is ready for sending and receiving data"), AUDIO_SENT("The transcription has been sent"), TRANSCRIPTION_FAILED ("The transcription has failed"),
	TRANSCRIPTION_RECEIVED ("The transcription has been received"), PING_SENT("Ping sent to peer"), PONG_RECEIVED("Pong received from peer"), EXCEPTION("An exception happened");
	
	private String description;

	private TranscriptionStateEvent(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Enum constants are single shared instances, so changing a description here changes it for
	 * every user of that constant in the running JVM.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

}
