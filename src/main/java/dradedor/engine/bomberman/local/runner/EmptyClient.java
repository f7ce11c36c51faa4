/*
 * Client that ignores the rules and disconnect notices and answers every turn with a new,
 * untouched Action, so its player does only what an Action's default fields produce.
 */
package dradedor.engine.bomberman.local.runner;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.utils.Client;

/**
 * Empty client does not do any actions
 */
public class EmptyClient extends Client {
	@Override
	public void init(Rules rules) {}

	@Override
	public void disconnect() {}

	@Override
	public Action getAction(Player player, World world) {
		return new Action();
	}
}
