/*
 * A mutable pair of file system paths, one to an audio file and one to its transcription, that a
 * TranscriptionEvent carries.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.util;

import java.nio.file.Path;

public class TranscriptionBundle {
	
	private Path transcription;
	private Path audio;
	
	/**
	 * Takes the audio path first, the reverse of the field order, so callers must pass the
	 * arguments in that order.
	 */
	public TranscriptionBundle(Path audio, Path transcription) {
		super();
		this.audio = audio;
		this.transcription = transcription;
	}
	
	
	public Path getTranscription() {
		return transcription;
	}



	public void setTranscription(Path transcription) {
		this.transcription = transcription;
	}



	public Path getAudio() {
		return audio;
	}



	public void setAudio(Path audio) {
		this.audio = audio;
	}



	

	

}
