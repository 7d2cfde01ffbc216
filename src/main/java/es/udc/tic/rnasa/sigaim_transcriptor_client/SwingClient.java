/*
 * Swing window that lets the user choose an audio file, send it through a TranscriptionClientApi
 * to a transcription server, and see the text that comes back. The constructor registers the
 * window as an observer of the client, builds the components and then connects. The Transcribe
 * button only starts a send; the result arrives later through update as the path of a received
 * text file. Closing the window shuts the client down before disposing the frame.
 */
package es.udc.tic.rnasa.sigaim_transcriptor_client;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import net.miginfocom.swing.MigLayout;

public class SwingClient implements Observer {
	private JFrame frame;
	private JTextField textFieldFile;
	private JFileChooser fc;

	private JButton btnTranscribeButton;
	private JButton btnOpenButton;

	private JTextPane textPaneTranscription;

	// The system properties transcription.server.host and transcription.server.port point it at
	// another server.
	private InetSocketAddress server = new InetSocketAddress(
			System.getProperty("transcription.server.host", "203.0.113.10"),
			Integer.getInteger("transcription.server.port", 8000));
	private TranscriptionClientApi client = new TranscriptionClientApiImpl();

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Components are built and shown on the Swing event thread, and a failure while building
		// is only printed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					SwingClient window = new SwingClient();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public SwingClient() {
		// The window is registered before connect so that every reply the client later receives
		// reaches update.
		this.client.addObserver(this);
		initialize();
		if (!this.client.connect(this.server)) {
			// Disabling the frame blocks both buttons, so no send is tried without a connection.
			this.frame.setEnabled(false);
			JOptionPane.showMessageDialog(this.frame, "Could not connect to the transcription server.",
					"Transcription server unreachable", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		this.frame = new JFrame();
		this.frame.setBounds(100, 100, 450, 300);
		// Closing is left to the listener below so the client's network threads are stopped before
		// the frame is disposed. An interruption while waiting is printed and the window still
		// closes.
		this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					SwingClient.this.client.shutdown();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				SwingClient.this.frame.setVisible(false);
				SwingClient.this.frame.dispose();
			}
		});
		// Column 0 grows with the width and column 1 fits the Open button; the third row grows so
		// the text pane takes the extra height.
		this.frame.getContentPane().setLayout(new MigLayout("", "[grow][]", "[][][grow]"));

		this.textFieldFile = new JTextField();
		// Not editable: the path is set only through the file chooser.
		this.textFieldFile.setEditable(false);
		this.frame.getContentPane().add(this.textFieldFile, "cell 0 0,growx");
		this.textFieldFile.setColumns(10);

		this.btnOpenButton = new JButton("Open");
		this.btnOpenButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (event.getSource() == SwingClient.this.btnOpenButton) {
					int returnVal = SwingClient.this.fc.showOpenDialog(SwingClient.this.frame);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = SwingClient.this.fc.getSelectedFile();
						SwingClient.this.textFieldFile.setText(file.toString());
						// Clears the previous transcription so old text is not shown for the new
						// file.
						SwingClient.this.textPaneTranscription.setText(null);
					}
				} // end if (event.getSource() == btnOpenButton)
			}
		});
		this.btnOpenButton.setToolTipText("Select audio file");
		this.frame.getContentPane().add(this.btnOpenButton, "cell 1 0");

		this.btnTranscribeButton = new JButton("Transcribe");
		this.btnTranscribeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The field text is used as given; the send returns at once and the transcription
				// is shown later by update.
				SwingClient.this.client
						.transcribeFlac(Paths.get(SwingClient.this.textFieldFile.getText()));
			}
		});
		this.frame.getContentPane().add(this.btnTranscribeButton, "cell 0 1 2 1,alignx center");

		this.textPaneTranscription = new JTextPane();
		this.textPaneTranscription.setContentType("text/plain; charset=UTF-8");
		this.frame.getContentPane().add(this.textPaneTranscription, "cell 0 2 2 1,grow");

		this.fc = new JFileChooser();
	}

	@Override
	public void update(Observable observable, Object arg) {
		// The argument is the path of the temporary file the handler wrote the reply into. update
		// is called from the network thread that read the reply, hence the hand-off to the event
		// thread below.
		Path transcriptionFile = (Path) arg;

		Charset charset = Charset.forName("UTF-8");
		try (BufferedReader reader = Files.newBufferedReader(transcriptionFile, charset)) {
			String line = null;
			String separator = "";
			StringBuilder transcription = new StringBuilder();
			// readLine drops line terminators, so a line break is put back between lines.
			while ((line = reader.readLine()) != null) {
				transcription.append(separator).append(line);
				separator = "\n";
			}
			// The pane is set on the Swing event thread.
			EventQueue.invokeLater(() -> this.textPaneTranscription.setText(transcription.toString()));
		} catch (IOException x) {
			// On a read error the pane keeps its current text.
			System.err.format("IOException: %s%n", x);
		}
	}

} // end class
