/*
 * What a bonus gives when picked up, or what a brick hides: nothing, one more bomb, or one more
 * field of explosion reach. The id is what StringUtils writes to the stream.
 */
package dradedor.engine.bomberman.model;

public enum BonusType {
    NoBonus(0),
    BonusBombs(1),
    BonusPower(2);

    public static final int count = values().length;

    public final int id;

    BonusType(int id) {
        this.id = id;
    }

    public static BonusType getById(int id) {
        return values()[id];
    }
}
