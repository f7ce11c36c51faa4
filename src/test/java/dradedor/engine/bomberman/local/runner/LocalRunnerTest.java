/*
 * LocalRunner started from a config file as a user starts it, with its replay window on screen
 * (these tests need a display, such as Xvfb): the live match, a Duel, the mouse player, a remote AI
 * over TCP, the replay controls, bad configurations, and the viewer on its own.
 */
package dradedor.engine.bomberman.local.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.utils.StringUtils;

/**
 * Each test starts LocalRunner in one of three ways: on the test thread through run, on a daemon
 * thread through runInBackground, or in a separate JVM through start when the runner may exit. The
 * test then finds its window and checks the slider, the labels and the painted pixels.
 */
class LocalRunnerTest {
	/**
	 * Compared exactly against pixels from Window.paint, so it must match the arena background the
	 * panel paints.
	 */
	private static final Color BACKGROUND = new Color(194, 253, 255);
	/**
	 * Indexed by player id from 0, so player 1's colour is at index 0; the tests compare these
	 * exactly with painted pixels.
	 */
	private static final Color[] PLAYER_COLORS = { new Color(246, 22, 0), new Color(75, 237, 0), new Color(216, 47, 237), new Color(237, 165, 47) };

	/**
	 * JUnit gives each test a fresh directory; config writes its files there.
	 */
	@TempDir
	Path dir;

	/**
	 * MouseEvent's class initialisation takes the toolkit lock. Done before any window exists, it
	 * cannot deadlock with the toolkit thread delivering a window's first mouse event.
	 */
	@BeforeAll
	static void loadMouseEvents() throws Exception {
		// Class.forName with a name initialises the class, which referring to MouseEvent.class
		// alone does not.
		Class.forName(MouseEvent.class.getName());
	}

	@AfterEach
	void closeWindows() {
		// window() takes the first showing JFrame it finds, so frames left open by an earlier test
		// would be picked up in place of the new one.
		for (Frame frame : Frame.getFrames()) frame.dispose();
	}

	/** The parts of the replay window that a user sees and touches. */
	static class Window {
		/**
		 * Filled by collect; speed is whichever JLabel comes last, and buttons keeps the content
		 * pane's order, which replayControlsPauseChangeSpeedAndSeek reads as play/pause, slower,
		 * faster.
		 */
		MainPanel panel;
		JSlider slider;
		JLabel speed;
		List<JButton> buttons = new ArrayList<>();

		/**
		 * Looks only at direct children, not into nested containers; each call appends buttons
		 * again, while the other fields are overwritten.
		 */
		void collect(Container container) {
			for (Component c : container.getComponents()) {
				if (c instanceof MainPanel) panel = (MainPanel) c;
				else if (c instanceof JSlider) slider = (JSlider) c;
				else if (c instanceof JLabel) speed = (JLabel) c;
				else if (c instanceof JButton) buttons.add((JButton) c);
			}
		}

		/**
		 * Each call paints the whole panel afresh, so two calls can see different worlds while
		 * playback runs.
		 */
		Color at(int x, int y) throws Exception {
			return new Color(paint().getRGB(x, y));
		}

		/**
		 * Painting into an image of the panel's current size on the EDT gives pixels whether or
		 * not the window has been drawn on screen; TYPE_INT_RGB has no alpha, so results compare
		 * equal to opaque Color constants.
		 */
		BufferedImage paint() throws Exception {
			return onEdt(() -> {
				BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				panel.paint(g);
				g.dispose();
				return image;
			});
		}

		int value() throws Exception {
			return onEdt(slider::getValue);
		}

		/**
		 * A press carries button 1 and its down mask, a move carries no button, and a release
		 * carries button 1 without the mask; the event goes straight to the panel on the EDT
		 * rather than through the system pointer.
		 */
		void mouse(int id, int x, int y) throws Exception {
			int modifiers = id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
			int button = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
			onEdt(() -> {
				panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
				return null;
			});
		}
	}

	/**
	 * invokeAndWait blocks until the task has run on the EDT; task.get then returns the result or
	 * rethrows the callable's exception wrapped in ExecutionException. Calling this from the EDT
	 * itself makes invokeAndWait throw.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Polls at most 300 times, 50 ms apart, which is about 15 seconds; the condition runs on the
	 * calling thread, not on the EDT.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting until " + what);
	}

	/**
	 * Each poll looks at the first showing JFrame only and is done once that frame holds both the
	 * panel and the slider.
	 */
	static Window window() throws Exception {
		Window window = new Window();
		waitFor("the window opens", () -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing() && frame instanceof JFrame) {
					window.collect(((JFrame) frame).getContentPane());
					return window.panel != null && window.slider != null;
				}
			}
			return false;
		});
		return window;
	}

	/**
	 * Each argument becomes one "key=value" line of a properties file.
	 */
	Path config(String... lines) throws Exception {
		Path file = Files.createTempFile(dir, "config", ".properties");
		Files.write(file, List.of(lines));
		return file;
	}

	/** Runs LocalRunner on the config on this thread and returns what it printed. */
	static String run(Path config) {
		// stdout is restored in finally, so an exception from main reaches the caller, as
		// badConfigurationStopsWithTheKeyOrStatusOne needs, without leaving output redirected.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			LocalRunner.main(new String[] { config.toString() });
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	static Thread runInBackground(Path config) {
		// A daemon thread does not keep the JVM alive if a run is still going when the tests end,
		// and an exception in it does not fail the test.
		Thread thread = new Thread(() -> LocalRunner.main(new String[] { config.toString() }));
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Runs LocalRunner in its own JVM, which may exit; returns its exit status and output. */
	static Process start(Path config) throws Exception {
		// Uses the running JVM's own launcher when the platform reports it and falls back to java
		// on the path; stderr is merged so that one stream holds all output.
		String java = ProcessHandle.current().info().command().orElse("java");
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LocalRunner.class.getName(), config.toString())
				.redirectErrorStream(true).start();
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket closes before the port is
		// returned, so LocalRunner can bind it later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Connects once LocalRunner listens on the port. */
	static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return new Socket("localhost", port);
			} catch (java.net.ConnectException e) {
				// Rethrows on the 202nd refused attempt (i = 201), about ten seconds after the
				// first.
				if (i > 200) throw e;
				Thread.sleep(50);
			}
		}
	}

	@Test
	void quickStartMatchPlaysLiveWithStatsAndNeverStepsBack() throws Exception {
		Path config = config("mode=1vs1vs1vs1", "blockType=Solid", "client1=QuickStart", "client2=QuickStart", "client3=QuickStart", "client4=QuickStart", "speed=x8.00");
		List<Integer> shown = new CopyOnWriteArrayList<>();
		Thread runner = runInBackground(config);
		Window window = window();
		onEdt(() -> {
			// The listener runs on the EDT while the test thread reads the list, which is why it
			// is a CopyOnWriteArrayList.
			window.slider.addChangeListener(e -> shown.add(window.slider.getValue()));
			return null;
		});
		// Waits up to 60 s for main to return; running out of time does not fail here, but the
		// waits below do.
		runner.join(60000);
		// The slider ranges over world indices, so GAME_DURATION worlds give a maximum of
		// GAME_DURATION - 1.
		waitFor("every world reaches the window", () -> window.slider.getMaximum() == new Rules().GAME_DURATION - 1);
		waitFor("playback moves on", () -> shown.size() > 0 && shown.get(shown.size() - 1) > 50);

		for (int i = 1; i < shown.size(); i++) {
			assertTrue(shown.get(i) >= shown.get(i - 1), "playback stepped back from " + shown.get(i - 1) + " to " + shown.get(i));
		}
		assertEquals("x8.00", window.speed.getText());
		// The stats column lists every player in its colour.
		BufferedImage image = window.paint();
		// For player id the band runs from y = 18 + 72·id for 72 rows (id 0: 18 to 89, id 1: 90 to
		// 161), with x from 650 to 849; one pixel in the exact player colour is enough.
		for (int id = 0; id < 4; id++) {
			boolean found = false;
			for (int x = 650; x < 850 && !found; x++)
				for (int y = 18 + 72 * id; y < 18 + 72 * (id + 1) && !found; y++)
					found = image.getRGB(x, y) == PLAYER_COLORS[id].getRGB();
			assertTrue(found, "no stats for player " + (id + 1));
		}
	}

	@Test
	void duelPutsTwoPlayersInOppositeCorners() throws Exception {
		String printed = run(config("mode=Duel", "blockType=Solid", "client1=Empty", "client2=Empty", "speed=x8.00"));
		// Only two clients are configured, so nothing may be printed for player 3.
		assertTrue(printed.contains("Empty client for player 2 is loaded"));
		assertFalse(printed.contains("player 3"));
		Window window = window();
		waitFor("a world is shown", () -> window.slider.getValue() > 0);
		// Player 1 starts at (25, 25) and player 2 at (625, 625); the other two corners must stay
		// empty.
		assertEquals(PLAYER_COLORS[0], window.at(25, 25));
		assertEquals(PLAYER_COLORS[1], window.at(625, 625));
		assertEquals(BACKGROUND, window.at(625, 25));
		assertEquals(BACKGROUND, window.at(25, 625));
	}

	@Test
	void mousePlayerFollowsThePointerAndDropsABombOnLeftClick() throws Exception {
		runInBackground(config("mode=1vs1vs1vs1", "blockType=Solid", "client1=Mouse", "client2=Empty", "client3=Empty", "client4=Empty", "speed=x8.00"));
		Window window = window();
		// 50 pixels to the right of player 1's start at (25, 25).
		window.mouse(MouseEvent.MOUSE_MOVED, 75, 25);
		waitFor("the player reaches the pointer", () -> {
			try {
				// The start pixel must be background too, so the whole player has moved rather
				// than only overlapping the pointer.
				return window.at(75, 25).equals(PLAYER_COLORS[0]) && window.at(25, 25).equals(BACKGROUND);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		window.mouse(MouseEvent.MOUSE_PRESSED, 75, 25);
		window.mouse(MouseEvent.MOUSE_RELEASED, 75, 25);
		// The bomb shows as a dark ring around the player standing on it.
		waitFor("a bomb lies under the player", () -> {
			try {
				// 22 pixels right of the player's centre at x = 75 lies outside the player's own
				// colour, where the ring shows.
				return window.at(97, 25).equals(Color.DARK_GRAY);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void remoteAiOverTcpPlaysItsPlayer() throws Exception {
		int port = freePort();
		Path config = config("mode=1vs1vs1vs1", "blockType=Solid", "client1=TCP:" + port, "client2=Empty", "client3=Empty", "client4=Empty");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The runner prints from another thread, so stdout is swapped here for the whole exchange
		// instead of through run.
		System.setOut(new PrintStream(printed, true));
		List<Player> seen = new ArrayList<>();
		try {
			Thread runner = runInBackground(config);
			try (Socket peer = connect(port)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
				Writer out = new OutputStreamWriter(peer.getOutputStream());
				// The token arrives in two pieces, as a network may split it.
				for (int piece = 0; piece < 2; piece++) {
					// 16 characters repeated twice make 32 per piece, 64 in all; the 300 ms pause
					// makes the engine see the first half alone.
					out.write("0123456789abcdef".repeat(2));
					out.flush();
					Thread.sleep(300);
				}
				// The rules come once before any turn.
				assertEquals(new Rules().GAME_DURATION, StringUtils.readRules(in).GAME_DURATION);
				while (true) {
					// Peeking one character tells end of stream, which is how the engine ends the
					// match, apart from the start of the next turn.
					in.mark(1);
					if (in.read() == -1) break;
					in.reset();
					seen.add(StringUtils.readPlayer(in));
					StringUtils.readWorld(in);
					// One step to the right on the first turn, then stand still.
					Action action = new Action();
					// From x = 25 the step of 10 shows up in the next turn as x = 35, checked
					// below.
					action.speedX = seen.size() == 1 ? 10 : 0;
					StringUtils.writeToken(out, action);
					out.flush();
				}
			}
			runner.join(10000);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("Remote client for player 1 is loaded"));
		assertTrue(printed.toString().contains("Engine stopped"));
		// One question per tick, GAME_DURATION in all.
		assertEquals(new Rules().GAME_DURATION, seen.size());
		assertEquals(25, seen.get(0).getX(), 1e-9);
		assertEquals(35, seen.get(1).getX(), 1e-9);
		assertFalse(seen.get(seen.size() - 1).getHasCrashed());
	}

	@Test
	void replayControlsPauseChangeSpeedAndSeek() throws Exception {
		// run returns once main does, with the window still open and playing.
		run(config("mode=1vs1vs1vs1", "blockType=Solid", "client1=Empty", "client2=Empty", "client3=Empty", "client4=Empty", "speed=x2.00"));
		Window window = window();
		JButton playPause = window.buttons.get(0), slower = window.buttons.get(1), faster = window.buttons.get(2);
		waitFor("the start speed is shown", () -> window.speed.getText().equals("x2.00"));
		waitFor("playback moves on", () -> window.slider.getValue() > 2);

		// 300 ms lets any step already under way land before the paused value is read; it must
		// then hold for 400 ms.
		onEdt(() -> { playPause.doClick(); return null; });
		Thread.sleep(300);
		int paused = window.value();
		Thread.sleep(400);
		assertEquals(paused, window.value(), "paused playback moved");

		// One step faster from x2.00 shows x3.00; two steps slower from there show x1.00.
		onEdt(() -> { faster.doClick(); return null; });
		waitFor("faster", () -> window.speed.getText().equals("x3.00"));
		onEdt(() -> { slower.doClick(); slower.doClick(); return null; });
		waitFor("slower", () -> window.speed.getText().equals("x1.00"));

		// Seek to the live end, then back, and play on from there.
		onEdt(() -> { window.slider.setValue(window.slider.getMaximum()); return null; });
		Thread.sleep(200);
		assertEquals(new Rules().GAME_DURATION - 1, window.value());
		// Still paused, so the value stays at 100 until play resumes.
		onEdt(() -> { window.slider.setValue(100); return null; });
		Thread.sleep(200);
		assertEquals(100, window.value());
		onEdt(() -> { playPause.doClick(); return null; });
		waitFor("playback resumes from the seek", () -> window.slider.getValue() > 101);
		// Above 101 and below 120 shows that play went on from the seek point, not from the end or
		// the start.
		assertTrue(window.value() < 120);
	}

	@Test
	void unknownSpeedTextListsTheValidCaptions() throws Exception {
		// An unknown caption is reported with the valid ones and the run goes on at x1.00; the
		// output is passed as the failure message.
		String printed = run(config("mode=Duel", "blockType=Solid", "client1=Empty", "client2=Empty", "speed=fast"));
		assertTrue(printed.contains("Speed with text fast is not found among: [x0.33, x0.50, x1.00, x2.00"), printed);
		Window window = window();
		waitFor("the default speed is shown", () -> window.speed.getText().equals("x1.00"));
	}

	@Test
	void badConfigurationStopsWithTheKeyOrStatusOne() throws Exception {
		// In each row the first entry is the key the error must name and the rest are the config
		// lines.
		String[][] bad = {
			{ "mode", "mode=Battle", "blockType=Solid" },
			{ "blockType", "mode=Duel", "blockType=Glass" },
			{ "client2", "mode=Duel", "blockType=Solid", "client1=Empty", "client2=Robot" },
		};
		for (String[] lines : bad) {
			String[] config = java.util.Arrays.copyOfRange(lines, 1, lines.length);
			IllegalStateException e = assertThrows(IllegalStateException.class, () -> run(config(config)));
			assertTrue(e.getMessage().contains(lines[0]), e.getMessage());
		}

		// A missing file ends the runner with exit status 1, so it runs in its own JVM.
		Process missing = start(dir.resolve("missing.properties"));
		assertEquals(1, missing.waitFor());
		assertTrue(new String(missing.getInputStream().readAllBytes()).contains("FileNotFoundException"));

		int port = freePort();
		Process tcp = start(config("mode=Duel", "blockType=Solid", "client1=TCP:" + port, "client2=Empty"));
		try (Socket socket = connect(port)) {
			// Five bytes, then the close from try-with-resources, leave the token short of its 64
			// characters.
			socket.getOutputStream().write("short".getBytes());
		}
		assertEquals(1, tcp.waitFor());
		assertTrue(new String(tcp.getInputStream().readAllBytes()).contains("Failed to read token"));
	}

	@Test
	void viewerAloneOpensOnAnEmptyArena() throws Exception {
		ReplayWindow.main(new String[0]);
		Window window = window();
		// A maximum of 0 leaves one position; the centre and a corner show no player.
		assertEquals(0, window.slider.getMaximum());
		assertEquals(BACKGROUND, window.at(325, 325));
		assertEquals(BACKGROUND, window.at(25, 25));
	}
}
