/*
 * Chooses and starts a client front end from the runtime arguments. With no arguments it starts
 * the Swing client straight away. Otherwise it parses them with jopt-simple and prints the help
 * text for help or ? and on any parse error. It builds the server address from --host and --port,
 * then runs the Swing client for --gui, or else the command client with the given file.
 */
package es.udc.tic.rnasa.sigaim_transcriptor;

import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.CommandClient;
import es.udc.tic.rnasa.sigaim_transcriptor.client.ui.SwingClient;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main clase of the client package
 * 
 * 
 */
public class App {
	static final Logger logger = LoggerFactory.getLogger(App.class);

	/**
	 * 
	 * @param args
	 *            Runtime arguments, if any
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			SwingClient swingClient = new SwingClient();
			swingClient.run();
		} else {
			String defaultServerHost = "203.0.113.10";
			Integer defaultServerPort = 8080;

			OptionParser parser = new OptionParser();
			// Posixly correct parsing stops reading options at the first non-option argument, so
			// options must come before any others.
			parser.posixlyCorrect(true);
			OptionSpec<Void> startX = parser.accepts("gui", "run in X mode");
			// --file is required unless --gui is given, so a command-line run with no --file fails
			// parsing and prints the help text; a missing --host or --port takes its default.
			OptionSpec<File> fileToSend = parser.accepts("file", "File to send")
					.requiredUnless(startX).withRequiredArg().ofType(File.class);
			OptionSpec<String> serverHost = parser.accepts("host", "Server host")
					.withRequiredArg()
					.ofType(String.class).defaultsTo(defaultServerHost);
			OptionSpec<Integer> serverPort = parser.accepts("port", "Server port")
					.withRequiredArg()
					.ofType(Integer.class).defaultsTo(defaultServerPort);
			List<String> helpSynonyms = Arrays.asList("help", "?");
			// Marking help as forHelp lets it parse even when --file is absent, so the help check
			// below is reached instead of the catch.
			OptionSpec<Void> help = parser.acceptsAll(helpSynonyms).forHelp();

			OptionSet options = null;
			try {
				options = parser.parse(args);
				if (options.has(help)) {
					parser.printHelpOn(System.out);
					return;
				}

				Boolean guiMode = options.has(startX);
				Boolean fileSpecified = options.has(fileToSend);
				// In --gui mode without --file this is null; only the command client uses it.
				File file = fileToSend.value(options);
				InetSocketAddress server = new InetSocketAddress(serverHost
						.value(options), serverPort.value(options));
				logger.debug("Gui mode? {}", guiMode);
				logger.debug("File specified: {}", fileSpecified);
				logger.debug("server host specified: {}", serverHost.value(options));
				logger.debug("server port specified: {}", serverPort.value(options));
				if (guiMode || args.length == 0) {
					SwingClient swingClient = new SwingClient(server);
					swingClient.run();
				} else {
					CommandClient commandClient = new CommandClient(server);
					commandClient.run(file);
				}
			} catch (OptionException e) {
				// Parse failures, such as a non-numeric --port or --file given no value, print the
				// usage and end main without starting a client.
				parser.printHelpOn(System.out);
			}
		}
	}

}
