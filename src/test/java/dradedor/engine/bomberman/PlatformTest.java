/*
 * The engine as a game platform drives it through GameEngine, with each player a remote program on
 * a loopback socket talking through RemoteClient. The peers are written here: one that plays, one
 * that answers garbage, one that hangs up, and one that answers with no move.
 */
package dradedor.engine.bomberman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import dradedor.engine.GameEngine;
import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.utils.Client;
import dradedor.engine.bomberman.utils.StringUtils;
import dradedor.engine.data.GameMode;

class PlatformTest {
	interface Peer {
		void play(BufferedReader in, Writer out) throws Exception;
	}

	/** Reads the rules, then answers each turn with what answer gives, until the engine hangs up. */
	private static Peer answering(List<Player> seen, java.util.function.Function<Player, Action> answer) {
		return (in, out) -> {
			StringUtils.readRules(in);
			while (true) {
				in.mark(1);
				if (in.read() == -1) return;
				in.reset();
				Player player = StringUtils.readPlayer(in);
				StringUtils.readWorld(in);
				seen.add(player);
				StringUtils.writeToken(out, answer.apply(player));
				out.flush();
			}
		};
	}

	@Test
	void platformRunsRemotePlayersAndReadsNamesScoresAndCrashes() throws Exception {
		List<Player> bomberSeen = new CopyOnWriteArrayList<>();
		List<Player> idleSeen = new CopyOnWriteArrayList<>();
		Peer[] peers = {
			// Drops a bomb whenever it can and stays on it, so it only ever hits itself.
			answering(bomberSeen, p -> Matches.act(0, 0, true)),
			(in, out) -> {
				StringUtils.readRules(in);
				out.write("garbage");
				out.flush();
				while (in.read() != -1) {}
			},
			(in, out) -> StringUtils.readRules(in),
			answering(idleSeen, p -> new Action()),
		};

		Rules rules = new Rules();
		GameEngine<Client> engine = new Engine(rules, false);
		engine.setGameMode(new GameMode(1, "1vs1vs1vs1", 4, null));
		Socket[] sockets = new Socket[4];
		InputStreamReader[] readers = new InputStreamReader[4];
		OutputStreamWriter[] writers = new OutputStreamWriter[4];
		List<Thread> threads = new ArrayList<>();
		try (ServerSocket server = new ServerSocket(0)) {
			for (int i = 0; i < 4; i++) {
				Peer peer = peers[i];
				Thread thread = new Thread(() -> {
					try (Socket socket = new Socket("localhost", server.getLocalPort())) {
						peer.play(new BufferedReader(new InputStreamReader(socket.getInputStream())), new OutputStreamWriter(socket.getOutputStream()));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				thread.start();
				threads.add(thread);
				sockets[i] = server.accept();
				readers[i] = new InputStreamReader(sockets[i].getInputStream());
				writers[i] = new OutputStreamWriter(sockets[i].getOutputStream());
			}
		}
		engine.loadConnections(sockets, readers, writers);
		engine.setPlayerNames(List.of("Ann", "Bob", "Cid", "Dee"));
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		engine.setGameLogStream(log);
		engine.run();
		for (Thread thread : threads) thread.join(5000);

		List<World> worlds = Matches.readLog(log.toString(), rules.GAME_DURATION);
		Player[] last = worlds.get(worlds.size() - 1).getPlayers();
		assertEquals(List.of("Ann", "Bob", "Cid", "Dee"), Arrays.stream(last).map(p -> p.playerName).toList());
		assertEquals(List.of(false, true, true, false), engine.getHasCrashed());
		assertEquals(Arrays.stream(last).map(Player::getScore).toList(), engine.getScores());
		assertEquals(-rules.PLAYER_SELF_HIT_PENALTY * (rules.PLAYER_LIVES_COUNT - last[0].getLivesLeft()), last[0].getScore());
		assertTrue(last[0].getLivesLeft() < rules.PLAYER_LIVES_COUNT, "the bomber never hit itself");

		// Every turn the engine sent the peer's own player, and the idle one was asked every tick.
		assertTrue(bomberSeen.stream().allMatch(p -> p.playerId == 0 && p.playerName.equals("Ann")));
		assertEquals(rules.GAME_DURATION, idleSeen.size());
		assertTrue(idleSeen.stream().allMatch(p -> p.playerId == 3 && p.getX() == 25 && p.getY() == 625));
	}
}
