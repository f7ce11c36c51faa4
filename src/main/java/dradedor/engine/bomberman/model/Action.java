/*
 * What a player does in one tick: its velocity in world units per tick, and whether it drops a bomb.
 */
package dradedor.engine.bomberman.model;

public class Action {
    public double speedX;
    public double speedY;
    public boolean drop;

    /**
     * Shortens the velocity to PLAYER_MAX_SPEED when it is longer, keeping its direction.
     */
    public void normalize(Rules rules) {
        double speed = Math.hypot(speedX, speedY);
        if (speed > rules.PLAYER_MAX_SPEED) {
            speedX *= rules.PLAYER_MAX_SPEED / speed;
            speedY *= rules.PLAYER_MAX_SPEED / speed;
        }
    }
}
