package es.udc.tic.rnasa.sigaim_transcriptor.client;

import java.nio.file.Path;

/**
 * Basic transcription operations, common across clients
 * 
 * 
 */
public interface TranscriptionClientApi {
	/**
	 * Send an audio file to be transcribed
	 * 
	 * @param audioFile
	 *            File to transcribed, must be a valid flac audio file
	 */
	void transcribeFlac(Path audioFile) throws IllegalStateException;

	/**
	 * Connect to the server
	 */
	void connect();
	
	/**
	 * Connect to the server using a defined local port
	 * 
	 * @param localPort Local port to use
	 */
	void connect(Integer localPort);

	/**
	 * Disconnect from the server
	 */
	void disconnect();

	/**
	 * Close and shutdown the client. Called once for the entire application
	 * lifecycle.
	 */
	void shutdown();

	/**
	 * Test the server connection
	 */
	void ping();
}
