/*
 * A player's state: position, lives, score, crash flag, the stun and immunity left after a hit, and
 * its bombs (reach, how many it may have out at once, and how many it may still place). A stunned
 * player or one with no lives left cannot act.
 */
package dradedor.engine.bomberman.model;

public class Player extends WorldObject {
    public final int playerId;
    public final String playerName;
    private int livesLeft;
    private int score;
    private boolean hasCrashed;
    private int stunDuration;
    private int immuneDuration;
    private int bombsPower;
    private int bombsCount;
    private int bombsLeft;

    public Player(int playerId, String playerName, double x, double y, double size, int livesLeft, int score,
            boolean hasCrashed, int stunDuration, int immuneDuration, int bombsPower, int bombsCount, int bombsLeft) {
        super(WorldObjectType.Player, x, y, size);
        this.playerId = playerId;
        this.playerName = playerName;
        this.livesLeft = livesLeft;
        this.score = score;
        this.hasCrashed = hasCrashed;
        this.stunDuration = stunDuration;
        this.immuneDuration = immuneDuration;
        this.bombsPower = bombsPower;
        this.bombsCount = bombsCount;
        this.bombsLeft = bombsLeft;
    }

    public void move(double dx, double dy) {
        x += dx;
        y += dy;
    }

    public boolean isStunned() {
        return stunDuration > 0;
    }

    public boolean isImmune() {
        return immuneDuration > 0;
    }

    public boolean canPerformActions() {
        return !isStunned() && livesLeft > 0;
    }

    public void tickDurations() {
        stunDuration = Math.max(0, stunDuration - 1);
        immuneDuration = Math.max(0, immuneDuration - 1);
    }

    public int getLivesLeft() {
        return livesLeft;
    }

    public void setLivesLeft(int livesLeft) {
        this.livesLeft = livesLeft;
    }

    public int getScore() {
        return score;
    }

    public void increaseScore(int amount) {
        score += amount;
    }

    public boolean getHasCrashed() {
        return hasCrashed;
    }

    public void setHasCrashed(boolean hasCrashed) {
        this.hasCrashed = hasCrashed;
    }

    public int getStunDuration() {
        return stunDuration;
    }

    public void setStunDuration(int stunDuration) {
        this.stunDuration = stunDuration;
    }

    public int getImmuneDuration() {
        return immuneDuration;
    }

    public void setImmuneDuration(int immuneDuration) {
        this.immuneDuration = immuneDuration;
    }

    public int getBombsPower() {
        return bombsPower;
    }

    public void increaseBombsPower(int amount) {
        bombsPower += amount;
    }

    public int getBombsCount() {
        return bombsCount;
    }

    public void increaseBombsCount(int amount) {
        bombsCount += amount;
    }

    public int getBombsLeft() {
        return bombsLeft;
    }

    public void increaseBombsLeft(int amount) {
        bombsLeft += amount;
    }

    /**
     * Copies every value, so the copy can be moved and changed without touching this player.
     */
    @Override
    public Player clone() {
        return new Player(playerId, playerName, x, y, size, livesLeft, score, hasCrashed, stunDuration, immuneDuration,
                bombsPower, bombsCount, bombsLeft);
    }
}
