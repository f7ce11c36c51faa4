/*
 * A placed bomb: the ticks left until it explodes, its owner, and the players that may still walk
 * over it because they stood on it when it was placed.
 */
package dradedor.engine.bomberman.model;

import java.util.List;

public class Bomb extends WorldObject {
    public final int timeout;
    private final int owner;
    private List<Integer> walkableFor;

    public Bomb(double x, double y, double size, int timeout, int owner, List<Integer> walkableFor) {
        super(WorldObjectType.Bomb, x, y, size);
        this.timeout = timeout;
        this.owner = owner;
        this.walkableFor = walkableFor;
    }

    public int getOwner() {
        return owner;
    }

    public List<Integer> getWalkableFor() {
        return walkableFor;
    }

    public void setWalkable(List<Integer> walkableFor) {
        this.walkableFor = walkableFor;
    }

    public boolean isWalkableFor(int playerId) {
        return walkableFor.contains(playerId);
    }
}
