/*
 * Adapts a QuickStartStrategy to the Client interface and forwards the rules and each turn's
 * decision to it.
 */
package dradedor.engine.bomberman.local.runner;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.Strategy;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.utils.Client;

/**
 * Client running the simple quick start strategy
 */
public class QuickStartClient extends Client {
	private Strategy strategy = new QuickStartStrategy();

	@Override
	public void init(Rules rules) {
		if(strategy != null) strategy.init(rules);
	}

	@Override
	public void disconnect() {
		// Dropping the strategy is final: later init calls do nothing, and getAction returns null
		// instead of an Action.
		strategy = null;
	}

	@Override
	public Action getAction(Player player, World world) {
		if(strategy != null) return strategy.getAction(player, world);
		
		/* Return no action if no strategy is set or it has been disconnected */
		return null;
	}
}
