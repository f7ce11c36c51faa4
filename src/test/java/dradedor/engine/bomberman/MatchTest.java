/*
 * Whole matches with the default rules and the local runner's clients, read back from the game log:
 * QuickStart players clear bricks and collect bonuses, fragile pillars break while solid ones stay,
 * and an Empty player never moves.
 */
package dradedor.engine.bomberman;

import static dradedor.engine.bomberman.Matches.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import dradedor.engine.bomberman.local.runner.EmptyClient;
import dradedor.engine.bomberman.local.runner.QuickStartClient;
import dradedor.engine.bomberman.model.Obstacle;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.model.WorldObjectType;

class MatchTest {
	/**
	 * Plays one full match with default rules and four QuickStart clients; fragile makes the
	 * pillars bricks, so each call yields GAME_DURATION worlds, 900 here.
	 */
	private static List<World> quickStartMatch(boolean fragile) throws Exception {
		return Matches.play(new Rules(), fragile, new QuickStartClient(), new QuickStartClient(), new QuickStartClient(), new QuickStartClient());
	}

	private static long count(World world, WorldObjectType type) {
		return Arrays.stream(world.getObstacles()).filter(o -> o.type == type).count();
	}

	/** Obstacles inside the arena on cells whose column and row are both odd. */
	private static List<Obstacle> pillars(World world) {
		// The arena spans 0 to 650 with its centre at 325, so the first filter drops the border
		// walls, whose centres lie outside it, such as -25.
		return Arrays.stream(world.getObstacles())
				.filter(o -> Math.abs(o.getX() - 325) < 325 && Math.abs(o.getY() - 325) < 325)
				.filter(o -> (int) (o.getX() / 50) % 2 == 1 && (int) (o.getY() / 50) % 2 == 1)
				.toList();
	}

	@Test
	void quickStartPlayersClearBricksCollectBonusesAndScore() throws Exception {
		List<World> worlds = quickStartMatch(false);
		World first = worlds.get(0);
		World last = worlds.get(worlds.size() - 1);

		// 80 is the default BRICK_COUNT, so every brick is present on the first tick.
		assertEquals(80, count(first, WorldObjectType.BrickWall));
		// Fewer than 40 left means the players cleared more than half of the bricks.
		assertTrue(count(last, WorldObjectType.BrickWall) < 40, "bricks left: " + count(last, WorldObjectType.BrickWall));
		assertTrue(worlds.stream().anyMatch(w -> w.getBonuses().length > 0), "no bonus was revealed");
		Player[] players = last.getPlayers();
		assertTrue(Arrays.stream(players).anyMatch(p -> p.getBombsCount() > 1 || p.getBombsPower() > 1), "no bonus was picked up");
		assertTrue(Arrays.stream(players).allMatch(p -> p.getScore() > 0), "scores did not move");
	}

	@Test
	void fragilePillarsBreakWhileSolidOnesStay() throws Exception {
		List<World> solid = quickStartMatch(false);
		// The 13 cells per side have 6 odd indices (1 to 11), and 6 x 6 gives 36 pillars.
		assertEquals(36, pillars(solid.get(0)).size());
		assertTrue(pillars(solid.get(solid.size() - 1)).stream().allMatch(o -> o.type == WorldObjectType.ConcreteWall));
		assertEquals(36, pillars(solid.get(solid.size() - 1)).size());

		// A second, independent match, where the pillars start as bricks and explosions can
		// destroy them.
		List<World> fragile = quickStartMatch(true);
		assertTrue(pillars(fragile.get(0)).stream().allMatch(o -> o.type == WorldObjectType.BrickWall));
		assertTrue(pillars(fragile.get(fragile.size() - 1)).size() < 36, "no pillar was destroyed");
	}

	@Test
	void emptyPlayerStaysWhereItStarts() throws Exception {
		List<World> worlds = Matches.play(new Rules(), false, new EmptyClient(), new QuickStartClient(), new QuickStartClient(), new QuickStartClient());
		// Cell (0,0) is centred at 25,25, and every logged tick is checked, not just the last.
		for (World world : worlds) {
			assertEquals(25, player(world, 0).getX(), 1e-9);
			assertEquals(25, player(world, 0).getY(), 1e-9);
		}
	}
}
