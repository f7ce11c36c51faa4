/*
 * Starts a local match from a properties file: it shows the replay window, checks mode and
 * blockType, builds one client per player from the clientN entries, then runs the engine on the
 * main thread. The engine's game log is written into an in-memory pipe, and a separate thread
 * parses the other end into World snapshots that it pushes to the replay window. An unknown mode,
 * block type or client entry throws IllegalStateException out of main, while I/O failures print a
 * stack trace and exit with status 1. The listener thread must start before the engine runs, and
 * the pipe must be closed after it, so the reader sees end of stream.
 */
package dradedor.engine.bomberman.local.runner;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.swing.SwingUtilities;

import dradedor.engine.bomberman.Engine;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.utils.Client;
import dradedor.engine.bomberman.utils.RemoteClient;
import dradedor.engine.bomberman.utils.StringUtils;
import dradedor.engine.data.GameMode;

/**
 * Program entry point, which creates Engine with desired configuration and players, and also opens ReplayWindow
 */
public class LocalRunner {
	public static void main(String[] args) {
		Rules rules = new Rules();
		// The window shares this Rules instance, so the Duel change to PLAYER_COUNT below is made
		// on an object it already holds.
		ReplayWindow replayWindow = new ReplayWindow(rules);

		// Display main window (asynchronously)
		SwingUtilities.invokeLater(() -> replayWindow.init());

		// Load config and players
		String config = args.length > 0 ? args[0] : "config.properties";

		// With no argument, config.properties is read relative to the working directory.
		Properties properties = new Properties();
		try (InputStream fin = new FileInputStream(new File(config))) {
			properties.load(fin);

			String mode = properties.getProperty("mode");
			if (mode != null && (mode.equals("1vs1vs1vs1") || mode.equals("Duel"))) {
				// Duel sets PLAYER_COUNT to 2 before the Engine is built from these rules;
				// 1vs1vs1vs1 keeps whatever Rules starts with, and the GameMode below gets 4 or 2
				// to match.
				if (mode.equals("Duel")) rules.PLAYER_COUNT = 2;

				String blockType = properties.getProperty("blockType");
				if (blockType != null && (blockType.equals("Solid") || blockType.equals("Fragile"))) {
					// Fragile passes true and Solid passes false; any other value, including a
					// missing key, is rejected in the else branch.
					Engine engine = new Engine(rules, blockType.equals("Fragile"));
					engine.setGameMode(new GameMode(1, mode, mode.equals("1vs1vs1vs1") ? 4 : 2, null));

					Client[] clients = new Client[engine.getPlayerCount()]; // Array of clients
					for(int i = 0; i < clients.length; i++) {
						// Entries take the form Kind or TCP:port, so client2=TCP:5000 splits into
						// [TCP, 5000]; a missing entry becomes the empty string, which matches no
						// case and throws.
						String details = properties.getProperty("client" + (i+1), "");
						String[] params = details.split(":");
						switch(params[0]) {
							case "TCP": {
								System.out.printf("Loading remote client for player %d\n", i+1);
								int port = Integer.valueOf(params[1]);

								// Accept one connection on supplied port
								ServerSocket server = new ServerSocket(port);
								System.out.printf("Waiting for connection on port %d\n", port);
								// accept blocks until someone connects, so players load strictly
								// in order and every later entry waits for earlier TCP players.
								Socket socket = server.accept();
								System.out.printf("Connection established from %s\n", socket.getRemoteSocketAddress().toString());
								// Only the listening socket is closed; the accepted socket stays
								// open for RemoteClient, and no further connections are taken on
								// this port.
								server.close();

								// Create input and output streams to exchange messages
								InputStreamReader in = new InputStreamReader(socket.getInputStream());
								OutputStreamWriter out = new OutputStreamWriter(socket.getOutputStream());

								// Read token from remote client
								System.out.printf("Reading token from client\n");
								// Integer.SIZE is 32, so exactly 64 characters are expected; reads
								// go on until they arrive, and end of stream before that exits with
								// status 1.
								char[] token = new char[Integer.SIZE * 2];
								int read = 0, n;
								while (read < token.length && (n = in.read(token, read, token.length - read)) != -1) read += n;
								if (read != token.length) {
									System.out.printf("Failed to read token\n");
									System.exit(1);
									return;
								}

								// Add RemoteClient with loaded parameters
								clients[i] = new RemoteClient(socket, in, out);

								System.out.printf("Remote client for player %d is loaded\n", i+1);
								break;
							}
							case "QuickStart": {
								clients[i] = new QuickStartClient();
								System.out.printf("QuickStart client for player %d is loaded\n", i+1);
								break;
							}
							case "Mouse": {
								clients[i] = new MouseClient(replayWindow.getMouseObserver());
								System.out.printf("Mouse client for player %d is loaded\n", i+1);
								break;
							}
							case "Empty": {
								clients[i] = new EmptyClient();
								System.out.printf("Empty client for player %d is loaded\n", i+1);
								break;
							}
							default: {
								throw new IllegalStateException(String.format("Unable to parse parameters for %s: %s", "client"+(i+1), details));
							}
						}
					}

					if (properties.containsKey("speed")) {
						// The speed is handed over as the raw property string; parsing it is up to
						// ReplayWindow.
						replayWindow.setSpeed(properties.getProperty("speed"));
					}

					engine.loadConnections(clients);

					// Pipe game log to replay window
					PipedInputStream pin = new PipedInputStream();
					PipedOutputStream pout = new PipedOutputStream(pin);
					BufferedOutputStream bpout = new BufferedOutputStream(pout);
					// A BufferedReader is needed here because the listener peeks with mark and
					// reset, which it supports.
					BufferedReader bpin = new BufferedReader(new InputStreamReader(pin));

					engine.setGameLogStream(bpout);

					// Listen to game log
					Thread replayListener = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Read Rules
								StringUtils.readRules(bpin);

								// Read ticks
								while (true) {
									// Peek one character: mark(1) lets reset undo the read, so
									// readWorld still sees the first character of the next world,
									// while -1 means the writing side was closed.
									bpin.mark(1);
									int c = bpin.read();
									// If next char is EOF
									if (c == -1) {
										bpin.close();
										break;
									} else {
										bpin.reset();
									}
									World w = StringUtils.readWorld(bpin);
									replayWindow.addWorld(w);

									// Skip the character that ends the world
									bpin.read();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}, "ReplayListener");
					// Started before engine.run because a pipe has a fixed buffer, and with no
					// reader the engine's writes would block once it fills.
					replayListener.start();

					// Play the game
					System.out.println("Engine started");
					// Blocks the main thread for the whole game.
					engine.run();
					System.out.println("Engine stopped");

					// Close the log pipe so the listener reaches its end
					bpout.close();
				} else {
					throw new IllegalStateException(String.format("Unable to parse parameters for %s: %s", "blockType", blockType));
				}
			} else {
				throw new IllegalStateException(String.format("Unable to parse parameters for %s: %s", "mode", mode));
			}
		} catch (FileNotFoundException e) {
			// Both failures print the trace and exit with status 1; the IllegalStateException
			// thrown for bad settings is not caught here and escapes main.
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
