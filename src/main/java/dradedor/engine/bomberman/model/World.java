/*
 * Holds one snapshot of a Bomberman-style match (tick, players, obstacles, bombs, explosions and
 * bonuses) and builds the opening snapshot. generate puts players in the corners and rings the
 * playfield with concrete walls. It sets a pillar on every cell whose column and row are both odd,
 * then scatters breakable bricks in one quarter and copies each into the other three quarters by
 * rotation, so every corner gets the same layout. The constructor copies every list into its own
 * ArrayList, and the getters return fresh arrays, so callers never hold the world's lists, though
 * the element objects are shared.
 */
package dradedor.engine.bomberman.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class World {

    public final int tick;
    private final ArrayList<Player> players;
    private final ArrayList<Obstacle> obstacles;
    private final ArrayList<Bomb> bombs;
    private final ArrayList<Explosion> explosions;
    private final ArrayList<Bonus> bonuses;

    /**
     * Copies each list, so later changes to the caller's lists do not reach this world; a null
     * list makes the ArrayList copy throw NullPointerException.
     */
    public World(int tick,
                 List<Player> players,
                 List<Obstacle> obstacles,
                 List<Bomb> bombs,
                 List<Explosion> explosions,
                 List<Bonus> bonuses) {
        this.tick = tick;
        this.players = new ArrayList<>(players);
        this.obstacles = new ArrayList<>(obstacles);
        this.bombs = new ArrayList<>(bombs);
        this.explosions = new ArrayList<>(explosions);
        this.bonuses = new ArrayList<>(bonuses);
    }

    /**
     * The world starts at tick 0 with only players and obstacles; bombs, explosions and bonuses
     * start empty.
     */
    public static World generate(Rules rules, String[] playerNames, Random random, Difficulty difficulty) {
        int playerCount = playerNames.length;
        Player[] players = new Player[playerCount];
        ArrayList<Obstacle> obstacles = new ArrayList<>();
        // The first player spawns at the centre of the top-left brick cell; each later spawn is
        // derived from the one before.
        double curX = rules.BRICK_SIZE / 2.0;
        double curY = rules.BRICK_SIZE / 2.0;
        for(int i=0;i<playerCount;i++) {
            players[i] = new Player(i, playerNames[i], curX, curY, rules.PLAYER_SIZE, rules.PLAYER_LIVES_COUNT, 0, false, 0, 0, rules.BOMBS_INITIAL_POWER, rules.BOMBS_INITIAL_AMOUNT, rules.BOMBS_INITIAL_AMOUNT);
            // With four players each next spawn is a quarter turn of the last, (x, y) becoming
            // (HEIGHT - y, x): with BRICK_SIZE 1 and HEIGHT 13, (0.5, 0.5) goes to (12.5, 0.5),
            // (12.5, 12.5), then (0.5, 12.5). With two, the second spawn is the first mirrored
            // through the centre; for any other PLAYER_COUNT every player shares the first spawn.
            if (rules.PLAYER_COUNT == 4) {
                double tmpCurX = rules.HEIGHT - curY;
                double tmpCurY = curX;
                curX = tmpCurX;
                curY = tmpCurY;
            } else if (rules.PLAYER_COUNT == 2) {
                curX = rules.WIDTH - curX;
                curY = rules.HEIGHT - curY;
            }
        }

        //Borders
        for(int i=0;i<rules.WORLD_HEIGHT_IN_BRICKS;i++) obstacles.add(new Obstacle(WorldObjectType.ConcreteWall, -rules.BRICK_SIZE / 2.0, rules.BRICK_SIZE / 2.0 + rules.BRICK_SIZE * i, rules.BRICK_SIZE, BonusType.NoBonus));
        // Border walls sit one brick outside the playfield, in columns at x = -BRICK_SIZE/2 and
        // WIDTH + BRICK_SIZE/2 and in rows just beyond the top and bottom edges, and none of them
        // carries a bonus.
        for(int i=0;i<rules.WORLD_HEIGHT_IN_BRICKS;i++) obstacles.add(new Obstacle(WorldObjectType.ConcreteWall, rules.WIDTH + rules.BRICK_SIZE / 2.0, rules.BRICK_SIZE / 2.0 + rules.BRICK_SIZE * i, rules.BRICK_SIZE, BonusType.NoBonus));
        for(int i=0;i<rules.WORLD_WIDTH_IN_BRICKS;i++) obstacles.add(new Obstacle(WorldObjectType.ConcreteWall, rules.BRICK_SIZE / 2.0 + rules.BRICK_SIZE * i, -rules.BRICK_SIZE / 2.0, rules.BRICK_SIZE, BonusType.NoBonus));
        for(int i=0;i<rules.WORLD_WIDTH_IN_BRICKS;i++) obstacles.add(new Obstacle(WorldObjectType.ConcreteWall, rules.BRICK_SIZE / 2.0 + rules.BRICK_SIZE * i, rules.HEIGHT + rules.BRICK_SIZE / 2.0, rules.BRICK_SIZE, BonusType.NoBonus));

        //Middle Walls
        for(int i=1;i<rules.WORLD_WIDTH_IN_BRICKS;i+=2) for(int j=1;j<rules.WORLD_HEIGHT_IN_BRICKS;j+=2) obstacles.add(new Obstacle(difficulty == Difficulty.EASY ? WorldObjectType.BrickWall : WorldObjectType.ConcreteWall, rules.BRICK_SIZE / 2.0 + rules.BRICK_SIZE * i, rules.BRICK_SIZE / 2.0 + rules.BRICK_SIZE * j, rules.BRICK_SIZE, BonusType.NoBonus));

        //Corner Space Assert
        ArrayList<Integer> blocks = new ArrayList<>();
        // Candidate brick cells in the top-left quarter skip pillar cells (both indices odd) and
        // cells with i + j below 2, which keeps the spawn cell and its two neighbours open. Each
        // cell is packed as i + j * WORLD_WIDTH_IN_BRICKS; with a width and height of 13, columns
        // 0..6 and rows 0..5 are scanned, and cell (2, 3) packs to 41.
        for(int i=0;i<(rules.WORLD_WIDTH_IN_BRICKS+1)/2;i++) for(int j=0;j<rules.WORLD_HEIGHT_IN_BRICKS/2;j++) if (((i%2 == 0) || (j%2 == 0)) && ((Math.abs(i) + Math.abs(j)) >= 2)) blocks.add(i + j * rules.WORLD_WIDTH_IN_BRICKS);

        //Random assert
        Collections.shuffle(blocks, random);

        //Corner Bricks
        for(int k=0;(k < (rules.BRICK_COUNT/4)) && (k < blocks.size());k++) {
            // Unpacks a shuffled cell back into column and row. Only BRICK_COUNT/4 cells are
            // taken, since each is placed four times; if there are fewer candidates, fewer bricks
            // appear.
            int i = blocks.get(k) % rules.WORLD_WIDTH_IN_BRICKS;
            int j = blocks.get(k) / rules.WORLD_WIDTH_IN_BRICKS;
            BonusType bonusType;
            // The first BONUS_BOMB_COUNT/4 chosen cells hold a bomb bonus and the next
            // BONUS_POWER_COUNT/4 hold a power bonus, placed at random by the shuffle. Integer
            // division drops remainders: 10 bomb bonuses give 2 per quarter, 8 in all.
            if (k < (rules.BONUS_BOMB_COUNT/4)) bonusType = BonusType.BonusBombs;
            else if (k < (rules.BONUS_BOMB_COUNT/4)+(rules.BONUS_POWER_COUNT/4)) bonusType = BonusType.BonusPower;
            else bonusType = BonusType.NoBonus;
            // Places the brick, then turns (i, j) a quarter turn to (j, WORLD_WIDTH_IN_BRICKS - 1
            // - i), so the four copies share one bonus type; for width 13, (2, 0) goes to (0, 10),
            // (10, 12), then (12, 2).
            for(int rot=0;rot<4;rot++) {
                obstacles.add(new Obstacle(WorldObjectType.BrickWall, rules.BRICK_SIZE / 2.0 + rules.BRICK_SIZE * i, rules.BRICK_SIZE / 2.0 + rules.BRICK_SIZE * j, rules.BRICK_SIZE, bonusType));
                int ni = j;
                int nj = rules.WORLD_WIDTH_IN_BRICKS - 1 - i;
                i = ni;
                j = nj;
            }
        }
        return new World(0, Arrays.asList(players), obstacles, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Each getter builds a new array, so changing the returned array leaves the world untouched.
     */
    public Player[] getPlayers() {
        return players.toArray(new Player[players.size()]);
    }

    public Obstacle[] getObstacles() {
        return obstacles.toArray(new Obstacle[obstacles.size()]);
    }

    public Bomb[] getBombs() {
        return bombs.toArray(new Bomb[bombs.size()]);
    }

    public Explosion[] getExplosions() {
        return explosions.toArray(new Explosion[explosions.size()]);
    }

    public Bonus[] getBonuses() {
        return bonuses.toArray(new Bonus[bonuses.size()]);
    }

    /**
     * The constructor gives the clone its own lists, but the element objects are shared, so
     * changing a player through either world shows in both.
     */
    @Override
    public World clone() {
        return new World(tick,
                         players,
                         obstacles,
                         bombs,
                         explosions,
                         bonuses);
    }

}
