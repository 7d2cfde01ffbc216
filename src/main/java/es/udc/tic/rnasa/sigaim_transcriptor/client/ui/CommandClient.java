package es.udc.tic.rnasa.sigaim_transcriptor.client.ui;

import es.udc.tic.rnasa.sigaim_transcriptor.client.TranscriptionClientApiImpl;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionEvent;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.event.TranscriptionListener;
import es.udc.tic.rnasa.sigaim_transcriptor.client.util.TranscriptionBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple command client intended to provide a demo of the client functionality.  The basic steps
 * followed by this client are:
 * 
 * 1. Connect to the server
 * 2. Wait for the ready signal (which indicates that we are ready to
 *      start sending data to be transcribed)
 * 3. Transcribe an audio file
 * 4. Wait until the transcription is received from the server
 * 5. Shutdown the client
 *
 */
public class CommandClient implements TranscriptionListener {

	/**
	 * Class logger.
	 */
	final static Logger logger = LoggerFactory.getLogger(CommandClient.class);
	
	/**
	 * Is the command finished?
	 */
	private boolean done;
	
	/**
	 * A socket that holds the server ipaddress and port.
	 */
	private InetSocketAddress server;
	
	/**
	 * The speech recognition client.
	 */
	private TranscriptionClientApiImpl client;
	
	/**
	 * The flac file to transcribe.
	 */
	private File file;
	
	/**
	 * Empty constructor (the {@link TranscriptionClientApiImpl} is created without a server address).
	 */
	public CommandClient() {
		// The server field is still null here, so the client is always built with a null address
		// by this constructor.
		this.client = new TranscriptionClientApiImpl(this.server);
		client.addTranscriptionListener(this);
	}

	/**
	 * Constructor for the command class.
	 * @param server The server ipaddress and port.
	 */
	public CommandClient(InetSocketAddress server) {
		this.server = server;
		this.client = new TranscriptionClientApiImpl(this.server);
		client.addTranscriptionListener(this);
	}
	
	/**
	 * Start the command client.
	 */
	public void run(File file) {
		// The file is stored before connect() is called, as READY_FOR_DATA needs it to be set by
		// then.
		this.done = false;
		this.file = file;
		client.connect();
	}

	/**
	 * Is the command finished?
	 * @return True if the command is finished.
	 */
	public boolean isDone() {
		return done;
	}
	
	/**
	 * Get the socket that holds the server ipaddress and port.
	 * @return The socket that holds the server ipaddress and port.
	 */
	public InetSocketAddress getServer() {
		return this.server;
	}
	
	/**
	 * End the command: shut the client down.
	 */
	private void finish() {
		this.client.shutdown();
		this.done = true;
	}

	/**
	 * Once the client is ready for data, the command tries to transcribe the given flac file.
	 * 
	 * When the transcription is retrieved, the {@link TranscriptionClientApiImpl#shutdown()} method is 
	 * invoked.
	 */
	@Override
	public void transcriptionActionPerformed(TranscriptionEvent event) {
		// The bundle is read for every event but used only on TRANSCRIPTION_RECEIVED.
		TranscriptionBundle transcriptionBundle = event.getTranscriptionBundle();		
		switch(event.getTranscriptionStateEvent()) {
		case NOT_CONNECTED:
			logger.error("You are not connected to any server");
			break;
		case CONNECTION_FAILED:
			logger.error("Can't connect to the server");
			finish();
			break;
		case CONNECTED:
			logger.warn("You are connected to the server");
			break;
		case CONNECTION_CLOSED:
			logger.warn("The connection with the server has been closed");
			finish();
			break;
		case READY_FOR_DATA:
			logger.info("You can send audio files now");
			// The path is made absolute and normalized before sending, e.g. "dir/../a.flac"
			// becomes "<working dir>/a.flac".
			this.client.transcribeFlac(this.file.toPath().toAbsolutePath().normalize());
			break;
		case AUDIO_SENT:
			logger.info("The audio file has been sent");
			break;
		case TRANSCRIPTION_FAILED:
			logger.error("An error ocurred while transcribing the audio file");
			finish();
			break;
		case TRANSCRIPTION_RECEIVED:
			logger.info("The transcription has been received");
			// The transcription file is read as UTF-8 from the path carried in the bundle.
			try(BufferedReader reader = Files.newBufferedReader(transcriptionBundle.getTranscription(), Charset.forName("UTF-8"))) {
				String line = null;
				String separator = "";
				StringBuilder transcription = new StringBuilder();
				while((line = reader.readLine()) != null) {
					// readLine() drops line terminators, so a line separator is put back between
					// lines.
					transcription.append(separator).append(line);
					separator = System.lineSeparator();
				}
				System.out.println("Received transcription:");
				System.out.println(transcription.toString());
			} catch (IOException ex) {
				logger.error("An error ocurred while reading the transcription file: " + transcriptionBundle.getTranscription());
			}
			// Shutdown happens after the read, whether or not it succeeded.
			finish();
			break;
		case PING_SENT:
			logger.info("Sending a prove to the server to check if it's alive");
			break;
		case PONG_RECEIVED:
			logger.info("The server is alive!");
			break;
		// Any other state is ignored.
		default:
			break;
		}
	}
}
