/*
 * Operations a transcription client offers: connecting to a server, sending an audio file,
 * shutting down, and managing observers that are notified with each result.
 */
package es.udc.tic.rnasa.sigaim_transcriptor_client;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Observer;

public interface TranscriptionClientApi {

	public void transcribeFlac(Path audioFile);

	public boolean connect(InetSocketAddress server);

	boolean shutdown() throws InterruptedException;

	void addObserver(Observer observer);

	public void deleteObserver(Observer o);

	public void notifyObservers(Object arg);
}
