/*
 * A revealed bonus lying in the arena. While its immune duration lasts, explosions cannot destroy it.
 */
package dradedor.engine.bomberman.model;

public class Bonus extends WorldObject {
    public final BonusType bonusType;
    private int immuneDuration;

    public Bonus(double x, double y, double size, BonusType bonusType, int immuneDuration) {
        super(WorldObjectType.Bonus, x, y, size);
        this.bonusType = bonusType;
        this.immuneDuration = immuneDuration;
    }

    public int getImmuneDuration() {
        return immuneDuration;
    }

    public boolean isImmune() {
        return immuneDuration > 0;
    }

    public void tickDurations() {
        immuneDuration = Math.max(0, immuneDuration - 1);
    }
}
