/*
 * A concrete wall or a brick. A brick may hide a bonus that appears when an explosion destroys it.
 */
package dradedor.engine.bomberman.model;

public class Obstacle extends WorldObject {
    private final BonusType contents;

    public Obstacle(WorldObjectType type, double x, double y, double size, BonusType contents) {
        super(type, x, y, size);
        this.contents = contents;
    }

    public BonusType getContents() {
        return contents;
    }
}
