/*
 * Kinds of object in the arena. The id is what StringUtils writes to the stream, and getById maps it
 * back; count bounds the ids a reader accepts.
 */
package dradedor.engine.bomberman.model;

public enum WorldObjectType {
    ConcreteWall(0),
    BrickWall(1),
    Player(2),
    Bomb(3),
    Explosion(4),
    Bonus(5);

    public static final int count = values().length;

    public final int id;

    WorldObjectType(int id) {
        this.id = id;
    }

    public static WorldObjectType getById(int id) {
        return values()[id];
    }
}
