/*
 * A Swing window that drives a transcription client. Its buttons call connect, disconnect, ping
 * and transcribeFlac on a TranscriptionClientApiImpl, and the client reports back through
 * transcriptionActionPerformed, which switches buttons on or off and shows a dialog for each
 * state. The constructor registers the frame as the client's listener and then builds the widgets.
 * Callbacks move onto the Swing event thread with invokeLater before they touch any component. The
 * server address lives in a field and is passed to the client whenever the user edits it in an
 * IpAddressPane.
 */
package es.udc.tic.rnasa.sigaim_transcriptor.client.ui;

import es.udc.tic.rnasa.sigaim_transcriptor.client.TranscriptionClientApiImpl;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEvent;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionListener;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionBundle;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionStateEvent;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingClientFrame implements TranscriptionListener {
	final static Logger logger = LoggerFactory.getLogger(SwingClientFrame.class);

	/**
	 * Current target address. It comes from the constructor argument or the loopback default, and
	 * is replaced after each successful edit in the server pane.
	 */
	private InetSocketAddress server;
	private TranscriptionClientApiImpl client;
	private JFrame frame;
	private JTextField textFieldFile;
	private JFileChooser fileChooser;
	private JButton btnTranscribe;
	private JButton btnOpen;
	private JButton btnPing;
	private JButton btnConnect;
	private JButton btnDisconnect;
	private JTextPane textPaneTranscription;
	private IpAddressPane ipAddressPane;
	private JButton btnSetServer;

	public InetSocketAddress getServer() {
		return server;
	}

	/**
	 * Create the application.
	 */
	public SwingClientFrame(InetSocketAddress server) {

		// Used only when the caller passes null: the loopback address in text form on port 8080.
		InetSocketAddress defaultServer = new InetSocketAddress(InetAddress.getLoopbackAddress().getHostAddress(), 8080);
		this.server = server == null ? defaultServer : server;
		client = new TranscriptionClientApiImpl(this.server);
		// The frame receives every state change of the client through this registration, so the
		// buttons never query the client for results directly.
		client.addTranscriptionListener(this);
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setName("frame");
		frame.setBounds(100, 100, 522, 358);
		frame.setLocationRelativeTo(null);
		// Closing is handled by the window listener instead, so that the client is shut down
		// before the frame is disposed and the JVM exits.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (client != null)
					client.shutdown();
				frame.setVisible(false);
				frame.dispose();
				System.exit(0);
			}
		});

		// There are two columns, the first of which grows, and four rows; only the last row grows,
		// to give the transcription pane the spare height.
		frame.getContentPane().setLayout(new MigLayout("", "[grow,center][]", "[][][][grow]"));

		btnPing = new JButton("Ping");
		// Ping, Transcribe and Disconnect start disabled. Only a READY_FOR_DATA or
		// TRANSCRIPTION_RECEIVED event enables them.
		btnPing.setEnabled(false);
		btnPing.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				client.ping();
			}
		});
		
		btnConnect = new JButton("Connect");
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				client.connect();
			}
		});
		
		btnSetServer = new JButton("Set server");
		btnSetServer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showServerPane();
			}
		});
		// flowx makes the buttons added later to cell 0 0 line up in one horizontal row: Set
		// server, Connect, Disconnect, Ping.
		frame.getContentPane().add(btnSetServer, "flowx,cell 0 0");
		btnConnect.setFont(new Font("Dialog", Font.BOLD, 12));
		frame.getContentPane().add(btnConnect, "cell 0 0");
		
		btnDisconnect = new JButton("Disconnect");
		btnDisconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				client.disconnect();
			}
		});
		btnDisconnect.setEnabled(false);
		frame.getContentPane().add(btnDisconnect, "cell 0 0");
		frame.getContentPane().add(btnPing, "cell 0 0");

		textFieldFile = new JTextField();
		// The field is read-only, so the path it holds can only come from the file chooser.
		textFieldFile.setEditable(false);
		frame.getContentPane().add(textFieldFile, "cell 0 1,growx");
		textFieldFile.setColumns(10);

		btnOpen = new JButton("Open");
		btnOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Handle open button action.
				if (e.getSource() == btnOpen) {
					int returnVal = fileChooser.showOpenDialog(frame);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fileChooser.getSelectedFile();
						textFieldFile.setText(file.toString());
						// The previous transcription is cleared so the pane never shows text for a
						// file other than the one selected.
						textPaneTranscription.setText(null);
						logger.info("Opening: {}", file.toString());
					} else {
						logger.info("Open command cancelled by user");
					}
				}
			}
		});

		btnOpen.setToolTipText("Select audio file");
		frame.getContentPane().add(btnOpen, "cell 1 1");

		btnTranscribe = new JButton("Transcribe");
		btnTranscribe.setEnabled(false);
		btnTranscribe.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The path is taken from the text field. No result is used here; the text appears
				// later, when the client fires TRANSCRIPTION_RECEIVED.
				client.transcribeFlac(Paths.get(textFieldFile.getText()));
			}
		});
		// Spans both columns of row 2 so the button is centred under the file field and the Open
		// button.
		frame.getContentPane().add(btnTranscribe, "flowx,cell 0 2 2 1,alignx center");

		textPaneTranscription = new JTextPane();
		textPaneTranscription.setEditable(false);
		textPaneTranscription.setContentType("text/plain; charset=UTF-8");
		frame.getContentPane().add(textPaneTranscription, "cell 0 3 2 1,grow");

		fileChooser = new JFileChooser();
		// The chooser opens in the JVM's working directory.
		fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		
		ipAddressPane = new IpAddressPane(frame, true, server);
	}
	
	/**
	 * Preloads the pane with the current address and shows it, then reads the edited address back.
	 * If resolving it throws UnknownHostException, neither the field nor the client is updated,
	 * because server is assigned before setServer and both lines are skipped.
	 */
	private void showServerPane(){
		ipAddressPane.setIpAddress(server);
		ipAddressPane.setLocationRelativeTo(frame);
		ipAddressPane.pack();
		ipAddressPane.setVisible(true);
		try {
			server = ipAddressPane.getIpAddress();
			client.setServer(server);
		} catch (UnknownHostException e1) {
			JOptionPane.showMessageDialog(frame,
					"The server specified can't be resolved. \n" + " Please check it.", 
					"Server unknown", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void setVisible(boolean b) {
		frame.setVisible(b);
	}

	@Override
	public void transcriptionActionPerformed(TranscriptionEvent event) {
		// Copied into final locals so the anonymous Runnable can capture them.
		final TranscriptionBundle transcriptionBundle = event.getTranscriptionBundle();
		final TranscriptionStateEvent stateEvent = event.getTranscriptionStateEvent();
		// Every button and dialog change runs on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {
				switch (stateEvent) {
				// NOT_CONNECTED, CONNECTION_FAILED and CONNECTION_CLOSED all set the same
				// disconnected layout: Open and Connect on, everything else off. Only the dialog
				// title and icon differ.
				case NOT_CONNECTED:
					btnOpen.setEnabled(true);
					btnTranscribe.setEnabled(false);
					btnPing.setEnabled(false);
					btnConnect.setEnabled(true);
					btnDisconnect.setEnabled(false);
					JOptionPane.showMessageDialog(frame, stateEvent.getDescription(), 
						"Not connected", JOptionPane.WARNING_MESSAGE);
					break;
				case CONNECTION_FAILED:
					btnOpen.setEnabled(true);
					btnTranscribe.setEnabled(false);
					btnPing.setEnabled(false);
					btnConnect.setEnabled(true);
					btnDisconnect.setEnabled(false);
					JOptionPane.showMessageDialog(frame, stateEvent.getDescription(), 
							"Connection failed", JOptionPane.ERROR_MESSAGE);
					break;
				case CONNECTION_CLOSED:
					btnOpen.setEnabled(true);
					btnTranscribe.setEnabled(false);
					btnPing.setEnabled(false);
					btnConnect.setEnabled(true);
					btnDisconnect.setEnabled(false);
					JOptionPane.showMessageDialog(frame, stateEvent.getDescription(), 
							"Connection closed", JOptionPane.ERROR_MESSAGE);
					break;
				// Connected and idle, so every button is enabled.
				case READY_FOR_DATA:
					btnOpen.setEnabled(true);
					btnTranscribe.setEnabled(true);
					btnPing.setEnabled(true);
					btnConnect.setEnabled(true);
					btnDisconnect.setEnabled(true);
					JOptionPane.showMessageDialog(frame, stateEvent.getDescription(), 
							"Ready for transcription", JOptionPane.INFORMATION_MESSAGE);
					break;
				// Button states are left as they were; only an error dialog is shown.
				case TRANSCRIPTION_FAILED:
					JOptionPane.showMessageDialog(frame, stateEvent.getDescription(),
							"Transcription error", JOptionPane.ERROR_MESSAGE);
					break;
				case TRANSCRIPTION_RECEIVED:
					btnOpen.setEnabled(true);
					btnTranscribe.setEnabled(true);
					btnPing.setEnabled(true);
					btnConnect.setEnabled(true);
					btnDisconnect.setEnabled(true);
					// The transcription file is read as UTF-8 to match the pane's content type.
					// readLine strips line terminators, so a line break is put back between lines.
					try(BufferedReader reader = Files.newBufferedReader(transcriptionBundle.getTranscription(), Charset.forName("UTF-8"))){
						String line = null;
						// The separator is empty for the first line, so lines "a" and "b" become
						// "a\nb" with no leading or trailing break.
						String separator = "";
						StringBuilder transcription = new StringBuilder();
						while((line = reader.readLine()) != null) {
							transcription.append(separator).append(line);
							separator = "\n";
						}
						textPaneTranscription.setText(transcription.toString());
					} catch (IOException e) {
						JOptionPane.showMessageDialog(frame, 
								                      "An error ocurred while reading the transcription file: "
								                          + transcriptionBundle.getTranscription(), 
								                      "File reading failed", 
								                      JOptionPane.ERROR_MESSAGE);
					}
					
					break;
				case PONG_RECEIVED:
					JOptionPane.showMessageDialog(frame, stateEvent.getDescription(),
							"Server alive", JOptionPane.INFORMATION_MESSAGE);
					break;
				case EXCEPTION:
					JOptionPane.showMessageDialog(frame, stateEvent.getDescription(),
							"Ups!", JOptionPane.ERROR_MESSAGE);
					break;
				// Any other state is ignored and the UI is left unchanged.
				default:
					break;
				}
			}		
		});
	}
}
