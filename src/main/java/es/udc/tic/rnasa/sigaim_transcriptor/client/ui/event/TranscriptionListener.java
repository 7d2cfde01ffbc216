/*
 * A callback that receives a TranscriptionEvent, marked as a standard EventListener.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event;

import java.util.EventListener;

public interface TranscriptionListener extends EventListener{
	public void transcriptionActionPerformed(TranscriptionEvent e);
}
