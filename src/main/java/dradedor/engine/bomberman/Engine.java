/*
 * Runs a tick-based bomberman match between remote or local AI clients and streams each world
 * snapshot to a game log. run generates a world, starts and initializes the client threads, then
 * repeats a fixed number of ticks. Each tick loads the world's sub-states into fields, collects
 * one action per player and builds the next World through worldTick. worldTick runs handlers in a
 * fixed order: movement, damage, explosions, bombs, bomb placement, obstacles, bonuses. The
 * handlers mutate the loaded player array in place and fill fresh lists for the other objects.
 * setGameMode, loadConnections and setGameLogStream must all be called before run; setPlayerNames
 * is optional.
 */
package dradedor.engine.bomberman;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import dradedor.engine.GameEngine;
import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Bomb;
import dradedor.engine.bomberman.model.Bonus;
import dradedor.engine.bomberman.model.BonusType;
import dradedor.engine.bomberman.model.Difficulty;
import dradedor.engine.bomberman.model.Explosion;
import dradedor.engine.bomberman.model.Obstacle;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.model.WorldObject;
import dradedor.engine.bomberman.model.WorldObjectType;
import dradedor.engine.bomberman.utils.Client;
import dradedor.engine.bomberman.utils.ClientThread;
import dradedor.engine.bomberman.utils.RemoteClient;
import dradedor.engine.bomberman.utils.StringUtils;
import dradedor.engine.bomberman.utils.WorldGeometry;
import dradedor.engine.data.GameMode;

public class Engine implements GameEngine<Client> {
	/** Used game mode */
	private GameMode gameMode;

	/** Selects the world generation difficulty (easy when fragile) */
	private boolean isFragile;
	/** Bomberman rules to be used */
	private Rules rules;

	/** World to be run */
	private World world;

	/** Client threads */
	private ClientThread[] clientThreads;
	private final boolean evaluateInParallel = true;

	/**
	 * Since players' moves in each frame are resolved in the same time, we have
	 * to randomize the order in which are their moves evaluated so that there is
	 * no bias in favor of any player.
	 */
	private final int[] playerOrder;

	/** Game sub-states */
	private Player[] players;
	/**
	 * Replaced by worldLoad at the start of every tick; handlers only read these arrays, except
	 * players, whose elements are replaced or mutated and then passed on to the next World.
	 */
	private Obstacle[] obstacles;
	private Bomb[] bombs;
	private Explosion[] explosions;
	private Bonus[] bonuses;

	/* Data pending creation in current iteration */
	private ArrayList<Bomb> newBombs;
	/**
	 * Recreated empty at the start of every worldTick and handed to the next World, so any bomb,
	 * explosion, obstacle or bonus not added during a tick is gone from the world.
	 */
	private ArrayList<Explosion> newExplosions;
	private ArrayList<Obstacle> newObstacles;
	private ArrayList<Bonus> newBonuses;

	/** Vectors of explosion generation - right, left, down, up */
	private final int[] dx = { +1, -1, 0, 0 };
	private final int[] dy = { 0, 0, +1, -1 };

	/**
	 * A SecureRandom created in run, used both for world generation and for the per-tick shuffle
	 * of playerOrder.
	 */
	private Random random;
	private String[] playerNames;

	/**
	 * Written to once per tick during run and closed when run ends, so it must be set through
	 * setGameLogStream beforehand.
	 */
	private Writer gameLogWriter;

	public Engine(Rules rules, boolean isFragile) {
		this.isFragile = isFragile;
		this.rules = rules;

		// Sized from the rules' player count, not from the game mode; the shuffle in worldTick
		// covers exactly these indices.
		playerOrder = new int[rules.PLAYER_COUNT];
	}

	/**
	 * Entry point of the engine
	 */
	@Override
	public void run() {
		// Prepare random generator
		random = new SecureRandom();

		// Without setPlayerNames, players get default names numbered from 1, e.g. "Player 1" and
		// "Player 2" for two players.
		if (playerNames == null) {
			playerNames = new String[getPlayerCount()];
			for (int i = 0; i < getPlayerCount(); i++) {
				playerNames[i] = "Player " + (i + 1);
			}
		}

		// Generate initial world state
		world = World.generate(rules, playerNames, random, isFragile ? Difficulty.EASY : Difficulty.MODERATE);

		// Start all of the client threads
		for (ClientThread cth : clientThreads) {
			// Threads are started before the rules are logged and before init, so clients exist
			// before any request reaches them.
			cth.start();
		}

		try {
			// The rules are written once as a log header, ahead of all world snapshots.
			StringUtils.writeToken(gameLogWriter, rules);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Initialize the client AIs with given ruleset
		initRules();

		// Main tick loop
		for (int tick = 0; tick < rules.GAME_DURATION; tick++) {
			// The world is logged before it is ticked, so the log holds the states of ticks 0 to
			// GAME_DURATION-1 and never the final world produced by the last tick.
			try {
				StringUtils.writeToken(gameLogWriter, world);
				gameLogWriter.append('\n');
				gameLogWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Load world into instance field
			worldLoad(world);
			// Get user actions
			Action[] clientActions = getClientActions();
			// Perform world tick
			world = worldTick(clientActions);
		}
		// Close game log writer
		try {
			// Closing here ends the log stream after the last snapshot; a failure is only printed
			// and does not stop the client disconnects below.
			this.gameLogWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Disconnect all of the client threads
		for (ClientThread cth : clientThreads) {
			cth.disconnect();
		}
	}

	/**
	 * Initializes AIs with provided ruleset
	 */
	private void initRules() {
		for (int i = 0; i < clientThreads.length; i++) {
			// Called once, after the threads have started and before the first tick.
			clientThreads[i].init();
		}
	}

	/**
	 * Loads items of provided world into instance fields
	 * 
	 * @param world
	 *            World to be loaded
	 */
	private void worldLoad(World world) {
		// Must run before getClientActions and worldTick, which both read these fields.
		players = world.getPlayers();
		obstacles = world.getObstacles();
		bombs = world.getBombs();
		explosions = world.getExplosions();
		bonuses = world.getBonuses();
	}

	/**
	 * Asks client threads for their current actions
	 * 
	 * @return array of current actions
	 */
	private Action[] getClientActions() {
		// Indexed by client position, which the rest of the engine also treats as the player index
		// and playerId.
		Action[] actions = new Action[clientThreads.length];

		// Requests are all sent before any answer is read, so the clients can compute their moves
		// at the same time rather than one after another.
		for (int i = 0; i < clientThreads.length; i++)
			if (players[i].canPerformActions())
				clientThreads[i].requestUserAction(players[i], world);

		// Players that cannot act get a default Action; any other player's answer is taken as
		// returned, even when the thread reports a crash.
		for (int i = 0; i < clientThreads.length; i++)
			if (players[i].canPerformActions()) {
				actions[i] = clientThreads[i].getUserAction();
				// A crash is copied onto the player, which is what getHasCrashed reports later.
				if (clientThreads[i].hasCrashed()) {
					players[i].setHasCrashed(true);
				}
			} else
				actions[i] = new Action();

		return actions;
	}

	/**
	 * Core method of the engine
	 * 
	 * @param actions
	 *            user actions
	 * @return new instance of the world resulting from time step
	 */
	private World worldTick(Action[] actions) {
		// Randomize player order
		for (int i = 0; i < playerOrder.length; i++) {
			// Reset to the identity each tick, so each shuffle starts from the same order.
			playerOrder[i] = i;
		}
		for (int i = 0; i < playerOrder.length; i++) {
			// A Fisher-Yates shuffle that fills the array from the back: with 4 players, i=0 swaps
			// a random index 0..3 into slot 3, and i=1 swaps a random index 0..2 into slot 2.
			int id = random.nextInt(playerOrder.length - i);
			// Swap elements
			int tmp = playerOrder[id];
			playerOrder[id] = playerOrder[playerOrder.length - 1 - i];
			playerOrder[playerOrder.length - 1 - i] = tmp;
		}

		// Prepare lists for data pending creation in current iteration
		newBombs = new ArrayList<Bomb>();
		newExplosions = new ArrayList<Explosion>();
		newObstacles = new ArrayList<Obstacle>();
		newBonuses = new ArrayList<Bonus>();

		// In specific order do...

		// Move players
		movePlayers(actions);

		// Handle player hits - scores for bomb owners, stun and immune durations
		handlePlayerDamage();

		// Tick explosions and handle them
		handleExplosions();

		// Tick bombs and handle them
		handleBombs();

		// Place new bombs
		placeBombs(actions);

		// Handle obstacles (walls, bricks) and destroy them (by explosion)
		handleObstacles();

		// Handle bonuses (destruction, pickups)
		handleBonuses();

		// The player array mutated during the tick becomes the next world's players; everything
		// else comes only from the lists filled during this tick.
		return new World(world.tick + 1, Arrays.asList(players), newObstacles, newBombs, newExplosions, newBonuses);
	}

	/**
	 * Moves all of the players in discrete time step.
	 * 
	 * @param actions
	 *            user actions
	 */
	private void movePlayers(Action[] actions) {
		// Players move in index order, not in playerOrder, and no player is tested against another
		// player, so that order does not change the outcome.
		for (int i = 0; i < players.length; i++) {
			Player p = players[i];
			ArrayList<Obstacle> closeObstacles = new ArrayList<Obstacle>();
			ArrayList<Bomb> closeBombs = new ArrayList<Bomb>();

			// Filter out distant obstacles (walls/bricks)
			double distThreshold = rules.PLAYER_MAX_SPEED + rules.PLAYER_SIZE
					+ 2 * Math.max(rules.BOMB_SIZE, rules.BRICK_SIZE);
			// The threshold is this tick's largest possible travel plus the player size plus two
			// of the larger of bomb and brick size; objects farther away are dropped before the
			// 128 substeps.
			for (Obstacle obj : this.obstacles) {
				if (Math.hypot(p.getX() - obj.getX(), p.getY() - obj.getY()) <= distThreshold)
					closeObstacles.add(obj);
			}
			// Filter out distant bombs
			for (Bomb b : this.bombs) {
				if (Math.hypot(p.getX() - b.getX(), p.getY() - b.getY()) <= distThreshold)
					closeBombs.add(b);
			}

			// Each tick is split into 128 substeps, so a blocked player stops at most one small
			// step short of an obstacle instead of a whole tick short.
			final int ITERS_PER_TICK = 128;
			for (int iter = 0; iter < ITERS_PER_TICK; iter++) {
				// Create new player
				Player nPlayer = players[i].clone();
				// Each substep moves from the last accepted position by 1/128 of the speed: speedX
				// 2.0 gives 0.015625 per substep, 2.0 in total if nothing blocks.
				nPlayer.move(actions[i].speedX / ITERS_PER_TICK, actions[i].speedY / ITERS_PER_TICK);

				// Check collision with walls
				boolean collisionFound = false;

				// Only the obstacles and bombs kept by the distance filter are tested.
				for (Obstacle obj : closeObstacles) {
					if (WorldGeometry.checkCollision(nPlayer, obj))
						collisionFound = true;
				}

				// Check collision with bombs
				for (Bomb obj : closeBombs) {
					// A bomb blocks only when it is not walkable for this player and the player is
					// not immune, e.g. the bomb a player has just dropped while standing on it.
					if (!obj.isWalkableFor(players[i].playerId) && !players[i].isImmune()) {
						if (WorldGeometry.checkCollision(nPlayer, obj))
							collisionFound = true;
					}
				}

				// A rejected substep discards the move on both axes, so a diagonal move into a
				// wall does not slide along it.
				if (collisionFound) {
					continue;
				}
				// Accept new player
				players[i] = nPlayer;
			}
		}
	}

	/**
	 * Handles player - explosion collisions. Increases player's immune and stun
	 * durations, increases score of bomb owners and decreases number of
	 * player's lives.
	 */
	private void handlePlayerDamage() {
		// Damage is tested against the previous tick's explosions and the players' new positions
		// after movement.
		for (Player p : players) {
			TreeSet<Integer> s = null;

			// Find explosions hitting the player
			for (Explosion e : explosions) {
				if (WorldGeometry.checkCollision(e, p)) {
					if (s == null)
						s = new TreeSet<Integer>();
					// The creator IDs of every explosion touching the player are merged, so a
					// player hit by two explosions from one owner counts that owner once.
					s.addAll(e.getCreators());
				}
			}

			// Immune players take no damage and only tick their durations; a player who is hit has
			// no durations ticked this tick.
			if (p.isImmune() || s == null || s.isEmpty()) {
				// Not hit - only tick down durations
				p.tickDurations();
			} else {
				// Create scores
				for (int j : s) {
					if (j != p.playerId) {
						// Points are shared between creators: with creators {0,2} hitting player 2
						// and PLAYER_HIT_SCORE 100, player 0 gains 100/2 and player 2 loses
						// PLAYER_SELF_HIT_PENALTY/2.
						players[j].increaseScore(rules.PLAYER_HIT_SCORE / s.size());
					} else {
						players[j].increaseScore(-rules.PLAYER_SELF_HIT_PENALTY / s.size());
					}
				}
				// Stun and immunity are set to fixed values, not added, so a hit overwrites what
				// is left of the previous durations.
				p.setStunDuration(rules.PLAYER_AFTER_HIT_STUN_DURATION);
				p.setImmuneDuration(rules.PLAYER_AFTER_HIT_IMMUNE_DURATION);
				p.setLivesLeft(p.getLivesLeft() - 1);
			}
		}
	}

	/**
	 * Ticks all of the living explosions and destroys old ones
	 */
	private void handleExplosions() {
		for (Explosion e : explosions) {
			// An explosion survives only while its timeout would stay positive after this tick;
			// one at timeout 1 is dropped.
			if (e.getTimeout() - 1 > 0) { // Live
				newExplosions.add(e.tick());
			}
		}
	}

	/**
	 * Ticks all of the living bombs and creates new explosions as a result
	 */
	private void handleBombs() {
		// Marks bombs already consumed in this tick so that later passes neither re-explode them
		// nor carry them over.
		boolean[] bombPendingDestruction = new boolean[bombs.length];

		for (int i = 0; i < bombs.length; i++) {
			// First pass: bombs whose timeout reaches zero this tick detonate, credited only to
			// their owner.
			if (!bombPendingDestruction[i]) {
				Bomb b = bombs[i];

				// Explode bombs whose timeout runs out
				if (b.timeout - 1 == 0) {
					bombPendingDestruction[i] = true;
					generateBombExplosion(b, null);
				}
			}
		}

		// Second pass: bombs touched by the previous tick's explosions detonate. Explosions
		// created just now are not tested, so a chain reaction advances one bomb per tick.
		for (int i = 0; i < bombs.length; i++) {
			if (!bombPendingDestruction[i]) {
				Bomb b = bombs[i];
				TreeSet<Integer> creators = null;

				// Test collision with explosions
				for (Explosion e : explosions) {
					if (WorldGeometry.checkCollision(e, b)) {
						if (creators == null)
							creators = new TreeSet<Integer>();
						creators.addAll(e.getCreators());
					}
				}

				if (creators != null) {
					// Destroy bomb on collision
					bombPendingDestruction[i] = true;
					// The detonated bomb's owner shares credit with the players whose explosions
					// set it off.
					creators.add(b.getOwner());
					generateBombExplosion(b, creators);
				}
			}
		}

		// Third pass: every bomb that did not detonate is carried over with its timeout lowered by
		// one.
		for (int i = 0; i < bombs.length; i++) {
			if (!bombPendingDestruction[i]) {
				Bomb b = bombs[i];
				ArrayList<Integer> playerCollisions = new ArrayList<Integer>();
				// Test collision with players
				for (Player pl : players) {
					if (WorldGeometry.checkCollision(b, pl)) {
						playerCollisions.add(pl.playerId);
					}
				}
				// The walkable list is rebuilt from the players still overlapping the bomb, so
				// once a player steps off a bomb, it blocks them.
				newBombs.add(new Bomb(b.getX(), b.getY(), rules.BOMB_SIZE, b.timeout - 1, b.getOwner(), playerCollisions));
			}
		}
	}

	/**
	 * Creates new bombs from player's bomb drop actions
	 * 
	 * @param actions
	 *            user actions
	 */
	private void placeBombs(Action[] actions) {
		// Bombs are placed in the shuffled order, so when two players drop on the same cell, a
		// random one gets it.
		for (int j = 0; j < this.players.length; j++) {
			int i = playerOrder[j];
			// Bomb placement
			if (actions[i].drop && this.players[i].getBombsLeft() > 0) {
				ArrayList<Integer> playerCollisions = new ArrayList<Integer>();

				// The bomb is centred on the grid cell through snapToGrid, not on the player's
				// exact position.
				Bomb b = new Bomb(rules.snapToGrid(this.players[i].getX()), rules.snapToGrid(this.players[i].getY()),
						rules.BOMB_SIZE, rules.BOMB_DELAY, this.players[i].playerId, null);

				// Test collision with other bombs
				boolean collisionFound = false;
				// Tested against newBombs, which already holds the surviving bombs and any bomb
				// placed earlier this tick, so one cell never gets two bombs.
				for (Bomb o : newBombs) {
					if (WorldGeometry.checkCollision(b, o))
						collisionFound = true;
				}

				if (!collisionFound) {
					// Test collision with players
					for (Player pl : players) {
						if (WorldGeometry.checkCollision(b, pl)) {
							playerCollisions.add(pl.playerId);
						}
					}
					// Players standing on the new bomb may walk off it; everyone else is blocked
					// by it.
					b.setWalkable(playerCollisions);
					newBombs.add(b);
					// The allowance is spent only when the bomb is actually placed;
					// generateBombExplosion gives it back on detonation.
					this.players[i].increaseBombsLeft(-1);
				}
			}
		}
	}

	/**
	 * Generates new explosions from bomb explosion
	 * 
	 * @param b
	 *            original bomb
	 * @param creators
	 *            set of player explosion creators
	 */
	private void generateBombExplosion(Bomb b, Set<Integer> creators) {
		// A bomb that times out is credited to its owner alone.
		if (creators == null) {
			creators = new TreeSet<Integer>();
			creators.add(b.getOwner());
		}

		// Middle explosion 'nucleus'
		Explosion e = new Explosion(b.getX(), b.getY(), rules.EXPLOSION_SIZE, rules.EXPLOSION_DURATION, creators);
		newExplosions.add(e);

		// Imitate explosion wave with four (up, down, left, right) spreading
		// waves which eventually stop on collision
		int power = players[b.getOwner()].getBombsPower();
		// The reach is read from the owner's current bomb power at detonation, not when the bomb
		// was placed; after all four arms are built, the owner gets one bomb allowance back.
		for (int dir = 0; dir < 4; dir++) {
			for (int j = 1; j <= power; j++) {
				// Segment j is centred half the bomb size plus (j-0.5) explosion sizes from the
				// bomb: with bomb size 1 and EXPLOSION_SIZE 1, segment 1 is 1.0 away and segment 2
				// is 2.0 away.
				e = new Explosion(b.getX() + dx[dir] * (b.size / 2.0 + rules.EXPLOSION_SIZE / 2.0 + rules.EXPLOSION_SIZE * (j - 1)),
						b.getY() + dy[dir] * (b.size / 2.0 + rules.EXPLOSION_SIZE / 2.0 + rules.EXPLOSION_SIZE * (j - 1)), rules.EXPLOSION_SIZE,
						rules.EXPLOSION_DURATION, creators);
				newExplosions.add(e);
				// The segment that touches an obstacle is added before the arm stops, so a brick
				// in the path is still hit. The obstacles are those of the previous tick, so
				// bricks destroyed this tick still stop the wave.
				if (checkExplosion(e, obstacles))
					break;
			}
		}
		// Return bomb allowance for owner
		players[b.getOwner()].increaseBombsLeft(1);
	}

	/**
	 * Checks collisions between given explosion and given obstacles
	 * 
	 * @param e
	 *            explosion
	 * @param obstacle
	 *            array of obstacles
	 * @return true if collision is found
	 */
	private boolean checkExplosion(Explosion e, WorldObject[] obstacle) {
		// Scans every obstacle without stopping early; the result is true if any one of them
		// collides.
		boolean collisionFound = false;
		for (int k = 0; k < obstacle.length; k++)
			if (WorldGeometry.checkCollision(e, obstacle[k]))
				collisionFound = true;
		return collisionFound;
	}

	/**
	 * Handles obstacles, gives scores for destroying them for the players
	 */
	private void handleObstacles() {
		// Only brick walls are tested against explosions, so every other obstacle is carried into
		// the next world each tick.
		for (int i = 0; i < obstacles.length; i++) {
			Obstacle o = obstacles[i];
			TreeSet<Integer> s = null;

			if (o.type == WorldObjectType.BrickWall) {
				// Detect collisions for bricks
				for (Explosion e : explosions) {
					if (WorldGeometry.checkCollision(e, o)) {
						// Destroy obstacle on collision
						if (s == null)
							s = new TreeSet<Integer>();
						s.addAll(e.getCreators());
					}
				}
			}
			// Points for a brick are shared like hit points: two creators with WALL_HIT_SCORE 10
			// get 10/2 each.
			if (s != null && !s.isEmpty())
				// Create scores
				for (int j : s) {
					players[j].increaseScore(rules.WALL_HIT_SCORE / s.size());
				}
			// Untouched obstacles carry over; a brick with a creator set is dropped from the next
			// world.
			if(s == null){
				newObstacles.add(obstacles[i]);
			} else {
				// Destroyed brick releases its hidden bonus
				if(o.getContents() != BonusType.NoBonus){
					// A revealed bonus starts with BONUS_IMMUNE_DURATION, so explosions still
					// alive in the next ticks cannot destroy it right away.
					newBonuses.add(new Bonus(rules.snapToGrid(o.getX()), rules.snapToGrid(o.getY()), rules.BONUS_SIZE, 
							o.getContents(), rules.BONUS_IMMUNE_DURATION));	
				}
			}
		}
	}

	/**
	 * Handles bonuses. Processes pickups, increases players' current and max.
	 * bomb count, ... decreases immune durations.
	 */
	private void handleBonuses() {
		// Only bonuses from the previous tick are handled here; ones revealed this tick are
		// already in newBonuses and stay untouched until the next tick.
		for (Bonus b : bonuses) {
			boolean isDestroyed = false;

			// If immune - cannot be destroyed by explosion
			if (!b.isImmune()) {
				// A bonus that is destroyed is neither carried over nor picked up.
				for (Explosion e : explosions) {
					if (WorldGeometry.checkCollision(e, b))
						isDestroyed = true;
				}
			}

			if (!isDestroyed) {
				Player pickedBy = null;
				// Test for player pickups - shuffled players in case two or
				// more players try to pickup the bonus in same time
				for (int i = 0; i < players.length; i++) {
					// Players are tested in the shuffled order and the first overlapping one takes
					// the bonus, so ties are settled at random.
					Player p = players[playerOrder[i]];
					if (WorldGeometry.checkCollision(p, b)) {
						pickedBy = p;
						break;
					}
				}

				// If no collisions with players and not destroyed - reinsert
				// the bonus
				if (pickedBy == null) {
					// Tick immune duration
					Bonus nb = new Bonus(b.getX(), b.getY(), b.size, b.bonusType, b.getImmuneDuration());
					// The copy, not the previous world's bonus, has its duration ticked.
					nb.tickDurations();
					newBonuses.add(nb);
				} else {
					// Bonus pickup increases player ability
					switch (b.bonusType) {
					case NoBonus:
						break;
					// A bombs bonus raises both the maximum and the count left, so the extra bomb
					// can be used at once.
					case BonusBombs:
						players[pickedBy.playerId].increaseBombsCount(1);
						players[pickedBy.playerId].increaseBombsLeft(1);
						break;
					case BonusPower:
						players[pickedBy.playerId].increaseBombsPower(1);
						break;
					default:
						break;
					}
					// ... and increases player score
					players[pickedBy.playerId].increaseScore(rules.BONUS_PICKUP_SCORE);
				}
			}
		}
	}

	/**
	 * Sets game mode
	 * 
	 * @param gameMode
	 *            game mode to be used
	 */
	@Override
	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	/**
	 * Returns number of players to be connected to the engine
	 * 
	 * @return player count
	 */
	@Override
	public int getPlayerCount() {
		// A missing mode gives -1, which no array length can match, so loadConnections then
		// throws.
		if (gameMode == null) {
			System.err.println("No GameMode is set");
			return -1;
		}
		return gameMode.getPlayerCount();
	}

	/**
	 * Loads connections from list of local clients to be used for
	 * communication with AIs.
	 * 
	 * @param clients
	 *            client array
	 */
	@Override
	public void loadConnections(Client[] clients) {
		int k = getPlayerCount();
		// Exactly one client per player is required; each is wrapped in a ClientThread bound to
		// these rules.
		if (clients.length == k) {
			clientThreads = new ClientThread[k];

			for (int i = 0; i < k; i++)
				clientThreads[i] = new ClientThread(clients[i], rules);
		} else
			throw new IllegalStateException("Wrong number of sockets passed to loadConnections");
	}

	/**
	 * Loads connections from list of network clients to be used for
	 * communication with AIs.
	 * 
	 * @param clients
	 *            array of network clients
	 * @param inputStreams
	 *            array of their input stream readers
	 * @param outputStreams
	 *            array of their output stream writers
	 */
	@Override
	public void loadConnections(Socket[] clients, InputStreamReader[] inputStreams, OutputStreamWriter[] outputStreams) {
		int k = getPlayerCount();
		// All three arrays must have exactly one entry per player; entries with the same index
		// form one remote client.
		if (clients.length == k && inputStreams.length == k && outputStreams.length == k) {
			clientThreads = new ClientThread[k];

			for (int i = 0; i < k; i++)
				clientThreads[i] = new ClientThread(new RemoteClient(clients[i], inputStreams[i], outputStreams[i]), rules);
		} else
			throw new IllegalStateException("Wrong number of sockets passed to loadConnections");
	}

	/**
	 * Sets OutputStream to where log containing game rules and world snapshots
	 * will be streamed
	 * 
	 * @param outputStream
	 *            output stream to be used
	 */
	@Override
	public void setGameLogStream(OutputStream outputStream) throws IOException {
		// Only wraps the stream; run writes to it, flushes after every snapshot and closes it at
		// the end.
		this.gameLogWriter = new OutputStreamWriter(outputStream);
	}

	/**
	 * Puts given player names into array
	 */
	@Override
	public void setPlayerNames(List<String> names) {
		int k = getPlayerCount();

		playerNames = new String[k];

		// Extra names are ignored; if fewer names are given, the remaining slots stay null and the
		// defaults in run are not used.
		for (int i = 0; i < k && i < names.size(); i++)
			playerNames[i] = names.get(i);
	}

	/**
	 * Returns current scores achieved by individual players
	 */
	@Override
	public List<Integer> getScores() {
		// Reads the world that run left last, so after a full run these are the final scores.
		Player[] pl = world.getPlayers();
		List<Integer> res = new ArrayList<Integer>();
		for (int i = 0; i < pl.length; i++) {
			res.add(pl[i].getScore());
		}
		return res;
	}

	@Override
	public List<Boolean> getHasCrashed() {
		// Lists per player, in player order, the crash flag copied from the client threads in
		// getClientActions.
		Player[] pl = world.getPlayers();
		List<Boolean> res = new ArrayList<Boolean>();
		for (int i = 0; i < pl.length; i++) {
			res.add(pl[i].getHasCrashed());
		}
		return res;
	}

}
