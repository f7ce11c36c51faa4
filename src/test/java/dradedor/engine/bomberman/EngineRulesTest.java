/*
 * The rules that the matches rest on, each played out by Engine with scripted clients on an arena
 * whose layout is fixed: movement against walls and bombs, a bomb's life and arms, chain reactions,
 * damage and its credit, bricks with bonuses and their pickups, and crashed clients.
 */
package dradedor.engine.bomberman;

import static dradedor.engine.bomberman.Matches.act;
import static dradedor.engine.bomberman.Matches.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import dradedor.engine.bomberman.Matches.Scripted;
import dradedor.engine.bomberman.local.runner.EmptyClient;
import dradedor.engine.bomberman.local.runner.QuickStartClient;
import dradedor.engine.bomberman.model.Bomb;
import dradedor.engine.bomberman.model.Bonus;
import dradedor.engine.bomberman.model.BonusType;
import dradedor.engine.bomberman.model.Explosion;
import dradedor.engine.bomberman.model.Obstacle;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;

class EngineRulesTest {
	private static Set<String> explosionCells(World world) {
		return Arrays.stream(world.getExplosions()).map(e -> (int) e.getX() + "," + (int) e.getY()).collect(Collectors.toSet());
	}

	@Test
	void wallsAndBombsThatAreNotWalkableBlockMovement() throws Exception {
		// Player 0 drops a bomb where it stands, walks off it to the right, then turns back.
		Scripted dropper = new Scripted((p, w) -> w.tick == 0 ? act(0, 0, true) : w.tick <= 5 ? act(10, 0, false) : act(-10, 0, false));
		// Player 1 starts in the bottom-right corner, asks for a step longer than the top speed,
		// then pushes into the border below.
		Scripted pusher = new Scripted((p, w) -> w.tick == 0 ? act(-30, -40, false) : act(0, 10, false));
		List<World> worlds = Matches.play(Matches.rules(2, 0, 0, 0, 1, 1, 12), false, dropper, pusher);

		assertEquals(75, player(worlds.get(6), 0).getX(), 1e-9, "its own bomb does not block the player standing on it");
		Player back = player(worlds.get(11), 0);
		assertTrue(back.getX() > 70 && back.getX() < 70.1, "stopped where it touches the bomb: " + back.getX());
		assertEquals(619, player(worlds.get(1), 1).getX(), 1e-9, "held to the top speed in the same direction");
		assertEquals(617, player(worlds.get(1), 1).getY(), 1e-9);
		Player pushed = player(worlds.get(11), 1);
		assertTrue(pushed.getY() > 629.9 && pushed.getY() < 630, "stopped where it touches the wall: " + pushed.getY());
		assertEquals(619, pushed.getX(), 1e-9);
	}

	@Test
	void bombExplodesOnTimeoutWithArmsStoppedByWallsAndGivesItsBombBack() throws Exception {
		// Power 2: walk to cell (1,0), drop there, then keep walking right out of reach.
		Scripted dropper = new Scripted((p, w) -> w.tick == 5 ? act(0, 0, true) : act(10, 0, false));
		List<World> worlds = Matches.play(Matches.rules(2, 0, 0, 0, 2, 1, 22), false, dropper, new EmptyClient());

		Bomb bomb = worlds.get(6).getBombs()[0];
		assertEquals(75, bomb.getX(), 1e-9);
		assertEquals(15, bomb.timeout);
		assertEquals(0, player(worlds.get(6), 0).getBombsLeft());
		assertEquals(1, worlds.get(20).getBombs()[0].timeout);

		World exploded = worlds.get(21);
		assertEquals(0, exploded.getBombs().length);
		// Right runs its full power; the border (left, up) and the pillar below stop the others at
		// the first segment, which still reaches the wall.
		assertEquals(Set.of("75,25", "125,25", "175,25", "25,25", "-25,25", "75,-25", "75,75"), explosionCells(exploded));
		for (Explosion e : exploded.getExplosions()) {
			assertEquals(5, e.getTimeout());
			assertEquals(Set.of(0), e.getCreators());
		}
		assertEquals(1, player(exploded, 0).getBombsLeft());
		assertEquals(3, player(exploded, 0).getLivesLeft(), "out of reach");
	}

	@Test
	void explosionSetsOffAnotherBombOneTickLater() throws Exception {
		// Two bombs: A at (0,0) on tick 0, B two cells to the right on tick 11.
		Scripted dropper = new Scripted((p, w) -> w.tick == 0 || w.tick == 11 ? act(0, 0, true) : w.tick <= 10 ? act(10, 0, false) : act(0, 10, false));
		List<World> worlds = Matches.play(Matches.rules(2, 0, 0, 0, 1, 2, 20), false, dropper, new EmptyClient());

		assertTrue(explosionCells(worlds.get(16)).contains("75,25"), "A has exploded next to B");
		Bomb b = worlds.get(16).getBombs()[0];
		assertEquals(125, b.getX(), 1e-9);
		assertEquals(11, b.timeout);
		World chained = worlds.get(17);
		assertEquals(0, chained.getBombs().length);
		assertTrue(explosionCells(chained).containsAll(Set.of("125,25", "175,25", "125,75")));
		assertEquals(2, player(chained, 0).getBombsLeft());
	}

	@Test
	void hitsShareCreditPenaliseSelfHitsThenStunAndProtect() throws Exception {
		// Player 0 bombs cell (4,0) and retreats; player 1 bombs cell (6,0) and stays on it, so A's
		// blast sets off B, whose creators are both owners, and B's blast hits player 1.
		Scripted first = new Scripted((p, w) -> w.tick < 20 ? act(10, 0, false) : w.tick == 20 ? act(0, 0, true) : act(-10, 0, false));
		Scripted second = new Scripted((p, w) -> w.tick < 30 ? act(-10, 0, false) : act(0, 0, w.tick == 30));
		// Player 2 bombs its own corner and stays there.
		Scripted selfBomber = new Scripted((p, w) -> act(0, 0, w.tick == 0));
		Rules rules = Matches.rules(4, 0, 0, 0, 1, 1, 60);
		List<World> worlds = Matches.play(rules, false, first, second, selfBomber, new EmptyClient());

		Explosion chained = Arrays.stream(worlds.get(37).getExplosions()).filter(e -> e.getX() == 325).findFirst().get();
		assertEquals(Set.of(0, 1), chained.getCreators());
		Player hit = player(worlds.get(38), 1);
		assertEquals(rules.PLAYER_HIT_SCORE / 2, player(worlds.get(38), 0).getScore());
		assertEquals(-rules.PLAYER_SELF_HIT_PENALTY / 2, hit.getScore());
		assertEquals(2, hit.getLivesLeft());
		assertEquals(5, hit.getStunDuration());
		assertEquals(20, hit.getImmuneDuration());

		Player selfHit = player(worlds.get(17), 2);
		assertEquals(-rules.PLAYER_SELF_HIT_PENALTY, selfHit.getScore());
		assertEquals(2, selfHit.getLivesLeft());

		// Stunned for five ticks: not asked to act, then asked again; immune while the blast lasts.
		assertFalse(second.askedTicks.stream().anyMatch(t -> t >= 38 && t <= 42));
		assertTrue(second.askedTicks.contains(43));
		assertEquals(0, player(worlds.get(43), 1).getStunDuration());
		assertEquals(0, player(worlds.get(58), 1).getImmuneDuration());
		assertEquals(2, player(worlds.get(59), 1).getLivesLeft());
		assertEquals(2, player(worlds.get(59), 2).getLivesLeft());
	}

	@Test
	void destroyedBrickRevealsItsBonusWhosePickupImprovesThePlayer() throws Exception {
		for (BonusType type : new BonusType[] { BonusType.BonusBombs, BonusType.BonusPower }) {
			// Bomb cell (1,0) next to the brick at (2,0), hide at (0,1), then walk onto the bonus.
			Scripted player = new Scripted((p, w) -> {
				int t = w.tick;
				if (t < 5) return act(10, 0, false);
				if (t == 5) return act(0, 0, true);
				if (t <= 10) return act(-10, 0, false);
				if (t <= 15) return act(0, 10, false);
				if (t <= 25) return act(0, 0, false);
				if (t <= 30) return act(0, -10, false);
				return act(10, 0, false);
			});
			Rules rules = Matches.rules(2, 120, type == BonusType.BonusBombs ? 120 : 0, type == BonusType.BonusPower ? 120 : 0, 1, 1, 45);
			List<World> worlds = Matches.play(rules, false, player, new EmptyClient());

			assertTrue(hasBrickAt(worlds.get(21), 125, 25));
			World revealed = worlds.get(22);
			assertFalse(hasBrickAt(revealed, 125, 25));
			Bonus bonus = revealed.getBonuses()[0];
			assertEquals(type, bonus.bonusType);
			assertEquals(125, bonus.getX(), 1e-9);
			assertEquals(rules.BONUS_IMMUNE_DURATION, bonus.getImmuneDuration());
			assertEquals(rules.WALL_HIT_SCORE, player(revealed, 0).getScore());
			assertEquals(1, worlds.get(26).getBonuses().length, "immune to the blast that revealed it");
			assertEquals(rules.BONUS_IMMUNE_DURATION - 4, worlds.get(26).getBonuses()[0].getImmuneDuration());

			World picked = worlds.stream().filter(w -> w.tick > 22 && w.getBonuses().length == 0).findFirst().get();
			Player p = player(picked, 0);
			assertEquals(rules.WALL_HIT_SCORE + rules.BONUS_PICKUP_SCORE, p.getScore());
			assertEquals(type == BonusType.BonusBombs ? 2 : 1, p.getBombsCount());
			assertEquals(type == BonusType.BonusBombs ? 2 : 1, p.getBombsLeft());
			assertEquals(type == BonusType.BonusPower ? 2 : 1, p.getBombsPower());
		}
	}

	private static boolean hasBrickAt(World world, double x, double y) {
		for (Obstacle o : world.getObstacles()) {
			if (o.getX() == x && o.getY() == y) return true;
		}
		return false;
	}

	@Test
	void clientWithoutAnActionIsMarkedCrashedAndTheMatchGoesOn() throws Exception {
		QuickStartClient disconnected = new QuickStartClient();
		disconnected.disconnect();
		Engine engine = Matches.engine(Matches.rules(2, 0, 0, 0, 1, 1, 10), false, 2);
		engine.loadConnections(new QuickStartClient[] { disconnected, new QuickStartClient() });
		engine.setGameLogStream(new java.io.ByteArrayOutputStream());
		engine.run();

		assertEquals(List.of(true, false), engine.getHasCrashed());

		// A client that throws while choosing is marked crashed too, and the match still ends.
		Scripted throwing = new Scripted((player, world) -> { throw new IllegalStateException("no move"); });
		List<World> worlds = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> Matches.play(Matches.rules(2, 0, 0, 0, 1, 1, 10), false, throwing, new QuickStartClient()));
		assertTrue(player(worlds.get(9), 0).getHasCrashed());
	}
}
