/*
 * A Swing action built with AbstractAction's no-argument constructor, so no name is set.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SetServerAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	@Override
	public void actionPerformed(ActionEvent e) {

	}

}
