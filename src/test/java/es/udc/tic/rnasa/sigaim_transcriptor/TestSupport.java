package es.udc.tic.rnasa.sigaim_transcriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Waiting, running a program in a process of its own, and finding and working the windows.
 */
public final class TestSupport {

	/**
	 * Waits up to ten seconds for the condition; returns whether it came true.
	 */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// 200 tries of 50 ms make the ten seconds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// Checked once more, so a condition that came true during the last sleep still counts.
		return condition.getAsBoolean();
	}

	/**
	 * A port of this machine that nothing listens on.
	 */
	public static int freePort() throws IOException {
		// The socket is closed before returning, so the port is free but not held for the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Runs the main class in a JVM of its own and returns what it printed; fails unless it ends by
	 * itself with status 0.
	 */
	public static String runJava(Path dir, Class<?> main, String... args) throws Exception {
		// The same java and class path as this JVM, so the main class and its dependencies are
		// found.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(List.of(args));
		// Output goes to a file, not a pipe, so a process that prints much never blocks on an
		// unread pipe.
		Path output = Files.createTempFile(dir, "output", ".txt");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		try {
			assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the process did not end");
			assertEquals(0, process.exitValue(), Files.readString(output));
		} finally {
			// Ends the process if an assertion failed while it still ran; once it has ended this
			// does nothing.
			process.destroyForcibly();
		}
		return Files.readString(output);
	}

	/**
	 * Waits for a component of the type, in a showing window, that the predicate accepts.
	 */
	public static <T extends Component> T find(Class<T> type, Predicate<T> accept) throws InterruptedException {
		// Keeps the first component found; compareAndSet stops a later window from replacing it.
		AtomicReference<T> found = new AtomicReference<>();
		assertTrue(await(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) {
					found.compareAndSet(null, find(window, type, accept));
				}
			}
			return found.get() != null;
		}), "no " + type.getSimpleName() + " found");
		return found.get();
	}

	/**
	 * Depth first, the component itself before its children; null when nothing in the tree
	 * matches.
	 */
	private static <T extends Component> T find(Component component, Class<T> type, Predicate<T> accept) {
		if (type.isInstance(component) && accept.test(type.cast(component))) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, accept);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static AbstractButton button(String text) throws InterruptedException {
		return find(AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Clicks later on the event thread, as a click that opens a modal dialog does not return.
	 */
	public static void click(String text) throws InterruptedException {
		AbstractButton button = button(text);
		SwingUtilities.invokeLater(button::doClick);
	}

	public static void setText(JTextComponent field, String text) throws Exception {
		// Returns only once the text is set on the event thread.
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/**
	 * Waits for the dialog with this title and closes it.
	 */
	public static void dismiss(String title) throws Exception {
		JDialog dialog = find(JDialog.class, d -> title.equals(d.getTitle()));
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	public static void disposeWindows() throws Exception {
		// Disposes every window, shown or not, so the next test starts with none.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}
}
