/*
 * Test helper: runs an Engine match the way LocalRunner joins it (game mode, clients, game log) and
 * reads the game log back through StringUtils, with scripted clients and rules whose random parts are
 * fixed by their counts.
 */
package dradedor.engine.bomberman;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.utils.Client;
import dradedor.engine.bomberman.utils.StringUtils;
import dradedor.engine.data.GameMode;

final class Matches {
	/**
	 * The default rules with other bricks, bonus counts, initial bombs and duration. BRICK_COUNT 0
	 * leaves only walls and pillars; 120 fills every free cell, and a bonus count of 120 gives every
	 * brick that bonus.
	 */
	static Rules rules(int players, int bricks, int bombBonuses, int powerBonuses, int power, int bombs, int duration) {
		return new Rules(players, 40, 3, 10, 20, 5, 50, 15, power, bombs, 30, 10, bombBonuses, powerBonuses, 50, 5, 50,
				bricks, 13, 13, 10, 100, 100, 20, 650, 650, duration);
	}

	static Engine engine(Rules rules, boolean fragile, int players) {
		Engine engine = new Engine(rules, fragile);
		engine.setGameMode(new GameMode(1, "test", players, null));
		return engine;
	}

	static List<World> play(Rules rules, boolean fragile, Client... clients) throws IOException {
		Engine engine = engine(rules, fragile, clients.length);
		engine.loadConnections(clients);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		engine.setGameLogStream(log);
		engine.run();
		return readLog(log.toString(), rules.GAME_DURATION);
	}

	/** The rules, then exactly one world a tick, each followed by one separator. */
	static List<World> readLog(String log, int duration) throws IOException {
		Reader in = new StringReader(log);
		StringUtils.readRules(in);
		List<World> worlds = new ArrayList<>();
		for (int i = 0; i < duration; i++) {
			worlds.add(StringUtils.readWorld(in));
			in.read();
		}
		assertEquals(-1, in.read());
		return worlds;
	}

	static Player player(World world, int id) {
		return world.getPlayers()[id];
	}

	static Action act(double speedX, double speedY, boolean drop) {
		Action action = new Action();
		action.speedX = speedX;
		action.speedY = speedY;
		action.drop = drop;
		return action;
	}

	/** A client whose answer is a function of the player and world; it records the ticks it was asked. */
	static class Scripted extends Client {
		final List<Integer> askedTicks = new ArrayList<>();
		private final BiFunction<Player, World, Action> script;

		Scripted(BiFunction<Player, World, Action> script) {
			this.script = script;
		}

		@Override
		public void init(Rules rules) {}

		@Override
		public void disconnect() {}

		@Override
		public Action getAction(Player player, World world) {
			askedTicks.add(world.tick);
			return script.apply(player, world);
		}
	}
}
