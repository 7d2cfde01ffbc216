/*
 * A Swing action whose constructor text becomes the action's name, shown on any button or menu
 * item built from it.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ConnectAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public ConnectAction(String string) {
		super(string);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

}
