package es.udc.tic.rnasa.sigaim_transcriptor.client.ui;

import java.net.InetSocketAddress;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A swing version of the client which is used to provide a demo of the client functionality.
 * Using this client, a user may select a flac file from disk. Once submitted, the flac file is 
 * sent to the server, and after some time the resulting transcription is received.
 * 
 *
 */
public class SwingClient {

	/**
	 * Class logger.
	 */
	final static Logger logger = LoggerFactory.getLogger(SwingClient.class);
	
	/**
	 * A socket that holds the server ipaddress and port.
	 */
	private InetSocketAddress server;
	
	/**
	 * Constructor for the swing client.
	 * @param server The server ipaddress and port.
	 */
	public SwingClient(InetSocketAddress server) {
		this.server = server;
	}
	
	/**
	 * Empty constructor.
	 */
	public SwingClient() {
		// The null server is passed on unchanged to SwingClientFrame.
		this(null);
	}

	/**
	 * Start the swing client.
	 */
	public void run() {
		// The frame is built on the event dispatch thread as Swing requires, so run() returns
		// before the window exists.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					SwingClientFrame window = new SwingClientFrame(server);
					window.setVisible(true);
				} catch (Exception ex) {
					// Failures while creating the frame are only logged; the caller of run() never
					// sees them.
					SwingClient.logger.error("Error running Swing Client", ex);
				}
			}
		});
	}
}
