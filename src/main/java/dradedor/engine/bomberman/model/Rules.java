/*
 * The rules of a match. Sizes and distances are in world units, which the replay window draws as
 * pixels; durations are in ticks. The fields keep the order in which StringUtils writes and reads
 * them, and the full constructor takes them in that order. The default rules are a square arena of
 * 13 x 13 cells of 50 units, four players, and a match of 900 ticks.
 */
package dradedor.engine.bomberman.model;

public class Rules {
    public int PLAYER_COUNT;
    public final double PLAYER_SIZE;
    public final int PLAYER_LIVES_COUNT;
    public final double PLAYER_MAX_SPEED;
    public final int PLAYER_AFTER_HIT_IMMUNE_DURATION;
    public final int PLAYER_AFTER_HIT_STUN_DURATION;
    public final double BOMB_SIZE;
    public final int BOMB_DELAY;
    public final int BOMBS_INITIAL_POWER;
    public final int BOMBS_INITIAL_AMOUNT;
    public final int BONUS_SIZE;
    public final int BONUS_IMMUNE_DURATION;
    public final int BONUS_BOMB_COUNT;
    public final int BONUS_POWER_COUNT;
    public final double EXPLOSION_SIZE;
    public final int EXPLOSION_DURATION;
    public final double BRICK_SIZE;
    public final int BRICK_COUNT;
    public final int WORLD_WIDTH_IN_BRICKS;
    public final int WORLD_HEIGHT_IN_BRICKS;
    public final int WALL_HIT_SCORE;
    public final int PLAYER_HIT_SCORE;
    public final int PLAYER_SELF_HIT_PENALTY;
    public final int BONUS_PICKUP_SCORE;
    public final double WIDTH;
    public final double HEIGHT;
    public final int GAME_DURATION;

    public Rules() {
        this(4, 40, 3, 10, 20, 5, 50, 15, 1, 1, 30, 10, 8, 8, 50, 5, 50, 80, 13, 13, 10, 100, 100, 20, 650, 650, 900);
    }

    public Rules(int PLAYER_COUNT, double PLAYER_SIZE, int PLAYER_LIVES_COUNT, double PLAYER_MAX_SPEED,
            int PLAYER_AFTER_HIT_IMMUNE_DURATION, int PLAYER_AFTER_HIT_STUN_DURATION, double BOMB_SIZE, int BOMB_DELAY,
            int BOMBS_INITIAL_POWER, int BOMBS_INITIAL_AMOUNT, int BONUS_SIZE, int BONUS_IMMUNE_DURATION,
            int BONUS_BOMB_COUNT, int BONUS_POWER_COUNT, double EXPLOSION_SIZE, int EXPLOSION_DURATION,
            double BRICK_SIZE, int BRICK_COUNT, int WORLD_WIDTH_IN_BRICKS, int WORLD_HEIGHT_IN_BRICKS,
            int WALL_HIT_SCORE, int PLAYER_HIT_SCORE, int PLAYER_SELF_HIT_PENALTY, int BONUS_PICKUP_SCORE,
            double WIDTH, double HEIGHT, int GAME_DURATION) {
        this.PLAYER_COUNT = PLAYER_COUNT;
        this.PLAYER_SIZE = PLAYER_SIZE;
        this.PLAYER_LIVES_COUNT = PLAYER_LIVES_COUNT;
        this.PLAYER_MAX_SPEED = PLAYER_MAX_SPEED;
        this.PLAYER_AFTER_HIT_IMMUNE_DURATION = PLAYER_AFTER_HIT_IMMUNE_DURATION;
        this.PLAYER_AFTER_HIT_STUN_DURATION = PLAYER_AFTER_HIT_STUN_DURATION;
        this.BOMB_SIZE = BOMB_SIZE;
        this.BOMB_DELAY = BOMB_DELAY;
        this.BOMBS_INITIAL_POWER = BOMBS_INITIAL_POWER;
        this.BOMBS_INITIAL_AMOUNT = BOMBS_INITIAL_AMOUNT;
        this.BONUS_SIZE = BONUS_SIZE;
        this.BONUS_IMMUNE_DURATION = BONUS_IMMUNE_DURATION;
        this.BONUS_BOMB_COUNT = BONUS_BOMB_COUNT;
        this.BONUS_POWER_COUNT = BONUS_POWER_COUNT;
        this.EXPLOSION_SIZE = EXPLOSION_SIZE;
        this.EXPLOSION_DURATION = EXPLOSION_DURATION;
        this.BRICK_SIZE = BRICK_SIZE;
        this.BRICK_COUNT = BRICK_COUNT;
        this.WORLD_WIDTH_IN_BRICKS = WORLD_WIDTH_IN_BRICKS;
        this.WORLD_HEIGHT_IN_BRICKS = WORLD_HEIGHT_IN_BRICKS;
        this.WALL_HIT_SCORE = WALL_HIT_SCORE;
        this.PLAYER_HIT_SCORE = PLAYER_HIT_SCORE;
        this.PLAYER_SELF_HIT_PENALTY = PLAYER_SELF_HIT_PENALTY;
        this.BONUS_PICKUP_SCORE = BONUS_PICKUP_SCORE;
        this.WIDTH = WIDTH;
        this.HEIGHT = HEIGHT;
        this.GAME_DURATION = GAME_DURATION;
    }

    /**
     * The centre of the grid cell that holds x: with BRICK_SIZE 50, 60 and 99 both give 75.
     */
    public double snapToGrid(double x) {
        return (Math.floor(x / BRICK_SIZE) + 0.5) * BRICK_SIZE;
    }
}
