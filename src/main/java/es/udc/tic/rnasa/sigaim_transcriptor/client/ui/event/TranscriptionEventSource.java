/*
 * A contract for a component that raises a TranscriptionEvent through
 * fireTranscriptionActionPerformed.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event;

public interface TranscriptionEventSource {
	public void fireTranscriptionActionPerformed(TranscriptionEvent e);
}
