/*
 * One grid-sized segment of a blast, alive for timeout more ticks. creators are the players credited
 * with whatever it hits.
 */
package dradedor.engine.bomberman.model;

import java.util.Set;

public class Explosion extends WorldObject {
    private final int timeout;
    private final Set<Integer> creators;

    public Explosion(double x, double y, double size, int timeout, Set<Integer> creators) {
        super(WorldObjectType.Explosion, x, y, size);
        this.timeout = timeout;
        this.creators = creators;
    }

    public int getTimeout() {
        return timeout;
    }

    public Set<Integer> getCreators() {
        return creators;
    }

    /**
     * The same segment one tick older.
     */
    public Explosion tick() {
        return new Explosion(x, y, size, timeout - 1, creators);
    }
}
