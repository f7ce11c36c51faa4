/*
 * A player's controller as the engine's ClientThread drives it: init once with the rules, one
 * getAction per turn (null when it has no answer), and disconnect at the end. getTotalTime is the
 * time in nanoseconds that the client has spent answering, for clients that measure it.
 */
package dradedor.engine.bomberman.utils;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;

public abstract class Client {
    protected long totalTime;

    public abstract void init(Rules rules);

    public abstract void disconnect();

    public abstract Action getAction(Player player, World world);

    public long getTotalTime() {
        return totalTime;
    }
}
