/*
 * Turns the mouse into a player's controls: each turn it reads the pointer position and button
 * state from the MouseControls it was given, while init and disconnect do nothing.
 */
package dradedor.engine.bomberman.local.runner;

import java.awt.Point;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.utils.Client;

/**
 * Client that follows the mouse pointer and drops bombs while a mouse button is pressed
 */
public class MouseClient extends Client {
	private MouseControls controls; // Mouse instance

	public MouseClient(MouseControls controls) {
		this.controls = controls;
	}
	
	@Override
	public void init(Rules rules) {}
	
	@Override
	public void disconnect() {}
	
	@Override
	public Action getAction(Player player, World world) {
		Point p = controls.getPointerPosition();
		boolean placeBombs = controls.isMouseButtonPressed();

		// Move towards the pointer
		Action result = new Action();
		// Speed is the raw offset from player to pointer, no limit applied here: pointer (120,80)
		// and player (100,100) give speed (20,-20).
		result.speedX = p.x - player.getX();
		result.speedY = p.y - player.getY();
		result.drop = placeBombs;
		return result;
	}
}
