/*
 * An AI that picks one Action per tick. init hands it the rules of the match, which getRules returns.
 */
package dradedor.engine.bomberman.model;

public abstract class Strategy {
    private Rules rules;

    public void init(Rules rules) {
        this.rules = rules;
    }

    public Rules getRules() {
        return rules;
    }

    public abstract Action getAction(Player player, World world);
}
