/*
 * Anything placed in the arena: a type, a centre position and a size. Players and bombs are circles
 * of diameter size and every other type is a square of side size, which is how WorldGeometry tests
 * them against each other.
 */
package dradedor.engine.bomberman.model;

public class WorldObject {
    public final WorldObjectType type;
    public final double size;
    protected double x;
    protected double y;

    public WorldObject(WorldObjectType type, double x, double y, double size) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public boolean isCircle() {
        return type == WorldObjectType.Player || type == WorldObjectType.Bomb;
    }

    public boolean isSquare() {
        return !isCircle();
    }
}
