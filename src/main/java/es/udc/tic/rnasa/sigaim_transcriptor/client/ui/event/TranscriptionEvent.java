/*
 * An event object tying the source that raised it to a TranscriptionStateEvent and a
 * TranscriptionBundle of audio and transcription paths. A TranscriptionEventSource raises it
 * through fireTranscriptionActionPerformed, and a TranscriptionListener receives it.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event;

import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionBundle;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent;

import java.util.EventObject;

public class TranscriptionEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final TranscriptionStateEvent transcriptionStateEvent;
	/**
	 * Set only by the constructor, but the bundle's paths can still change through its own setters
	 * after the event is built.
	 */
	private TranscriptionBundle transcriptionBundle;
	
	public TranscriptionEvent(Object source,
			TranscriptionStateEvent transcriptionStateEvent, TranscriptionBundle transcriptionBundle) {
		super(source);
		this.transcriptionStateEvent = transcriptionStateEvent;
		this.transcriptionBundle = transcriptionBundle;
	}

	/**
	 * @return the transcriptionStateEvent
	 */
	public TranscriptionStateEvent getTranscriptionStateEvent() {
		return transcriptionStateEvent;
	}

	/**
	 * @return the transcriptionBundle
	 */
	public TranscriptionBundle getTranscriptionBundle() {
		return transcriptionBundle;
	}
	
	

}
