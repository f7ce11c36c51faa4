/*
 * Chooses one move-and-drop action per tick for a bomberman player, clearing destructible walls
 * outward from where it started. The start position, in pixels and grid cells, is captured on tick
 * 0 and kept in fields together with the returningToStart flag, so one instance must see every
 * tick from tick 0 on. Each call scans bombs, explosions and obstacles. While its own explosion
 * lasts the player waits, while its own bomb exists it hides diagonally from it, and otherwise it
 * walks back to the start after a drop or goes beside the chosen wall and drops a bomb.
 */
package dradedor.engine.bomberman.local.runner;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Bomb;
import dradedor.engine.bomberman.model.Explosion;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.Strategy;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.model.WorldObject;
import dradedor.engine.bomberman.model.WorldObjectType;

public class QuickStartStrategy extends Strategy {

	/**
	 * Start position in pixels, set only when world.tick is 0 and read on every later tick.
	 */
	double startX;
	double startY;
	
	/**
	 * Start cell, found with the same rounding used for every pixel-to-cell step: with BRICK_SIZE
	 * 50, x = 175 gives round((175 - 25) / 50) = 3.
	 */
	int startGridX;
	int startGridY;
	
	/**
	 * Set by a bomb drop and cleared once the player is back within 1e-6 of the start.
	 */
	boolean returningToStart = false;
	
	// Concrete walls sit on cells where both grid coordinates are odd
	boolean isConcrete(int x, int y)
	{
		if (x%2 == 1 && y%2 == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// Manhattan distance
	double dist(double x1, double y1, double x2, double y2)
	{
		return Math.abs(x2 - x1) + Math.abs(y2 - y1);
	}
	
	@Override
	public Action getAction(Player player, World world) {
		Action action = new Action();
		Rules rules = getRules();
		
		Bomb myBomb = null;
		
		WorldObject nextWall = null;
		
		boolean anyMyExplosions = false;
		
		// The start is captured only here, so a first call made after tick 0 leaves all start
		// fields at zero.
		if (world.tick == 0)
		{
			startX = player.getX();
			startY = player.getY();
			startGridX = (int)Math.round( (startX - rules.BRICK_SIZE/2.0) / rules.BRICK_SIZE );
			startGridY = (int)Math.round( (startY - rules.BRICK_SIZE/2.0) / rules.BRICK_SIZE );
		}
		
		double playerX = player.getX();
		double playerY = player.getY();
		
		int playerGridX = (int)Math.round( (playerX - rules.BRICK_SIZE/2.0) / rules.BRICK_SIZE );
		int playerGridY = (int)Math.round( (playerY - rules.BRICK_SIZE/2.0) / rules.BRICK_SIZE );
		
		// If the player owns several bombs, the last one in the list is kept.
		for (Bomb bomb : world.getBombs())
		{
			if (bomb.getOwner() == player.playerId)
			{
				myBomb = bomb;
			}
		}
		
		for (Explosion explosion : world.getExplosions())
		{
			if (explosion.getCreators().contains(player.playerId))
			{
				anyMyExplosions = true;
			}
		}
		
		// Pick the destructible wall closest to the start, ties broken by distance to the player
		for (WorldObject wall : world.getObstacles())
		{
			if (wall.type == WorldObjectType.ConcreteWall)
			{
				continue;
			}
			
			double wallX = wall.getX();
			double wallY = wall.getY();
			
			double originDist = dist(startX, startY, wallX, wallY); 
			double playerDist = dist(playerX, playerY, wallX, wallY);
			if (nextWall == null || (originDist < dist(startX, startY, nextWall.getX(), nextWall.getY())) ||
					((originDist == dist(startX, startY, nextWall.getX(), nextWall.getY())) && playerDist < dist(playerX, playerY, nextWall.getX(), nextWall.getY())))
			{
				nextWall = wall;
			}
		}
		
		// Waiting still while any of its own blasts is active keeps the player out of the flames.
		if (anyMyExplosions)
		{
			action.speedX = 0;
			action.speedY = 0;
		}
		else if (myBomb != null)
		{
			// The default target is the player itself, so when no hiding cell qualifies the
			// distance below is zero and the method returns at once.
			double targetX = playerX;
			double targetY = playerY;
			
			double distance = Double.POSITIVE_INFINITY;
			
			int bombGridX = (int)Math.round( (myBomb.getX() - rules.BRICK_SIZE/2.0) / rules.BRICK_SIZE );
			int bombGridY = (int)Math.round( (myBomb.getY() - rules.BRICK_SIZE/2.0) / rules.BRICK_SIZE );
			
			// Hide in a diagonal cell near the bomb that is reachable by an L-shaped path
			for (int dx = -2; dx <= 2; dx++)
			{
				for (int dy = -2; dy <= 2; dy++)
				{
					// Only cells off both the bomb's row and its column are candidates.
					if (dx == 0 || dy == 0) continue;

					// A candidate must be on the map, not farther from the start than the bomb,
					// and not concrete.
					if (bombGridX + dx >= 0 && bombGridX + dx < rules.WORLD_WIDTH_IN_BRICKS && 
						bombGridY + dy >= 0 && bombGridY + dy < rules.WORLD_HEIGHT_IN_BRICKS  &&
						dist(bombGridX + dx, bombGridY + dy, startGridX, startGridY) <= dist(bombGridX, bombGridY, startGridX, startGridY) && 
						!isConcrete(bombGridX + dx, bombGridY + dy))
					{
						double curX = (bombGridX + dx + 0.5) * rules.BRICK_SIZE;
						double curY = (bombGridY + dy + 0.5) * rules.BRICK_SIZE;
						
						boolean anyPath = false;
						
						// Two L-shaped routes are tested. The first runs horizontally along the
						// player's row and then vertically, the second vertically and then
						// horizontally. Only concrete cells block them.
						int relX = bombGridX + dx - playerGridX;
						int relY = bombGridY + dy - playerGridY;
						
						boolean isOk = true;
						for (int xOff = Math.min(relX, 0); xOff <= Math.max(relX, 0); xOff++)
						{
							if (isConcrete(playerGridX + xOff, playerGridY))
							{
								isOk = false;
							}
						}
						for (int yOff = Math.min(relY, 0); yOff <= Math.max(relY, 0); yOff++)
						{
							if (isConcrete(playerGridX + relX, playerGridY + yOff))
							{
								isOk = false;
							}
						}
						if (isOk)
						{
							anyPath = true;
						}
						
						isOk = true;
						for (int yOff = Math.min(relY, 0); yOff <= Math.max(relY, 0); yOff++)
						{
							if (isConcrete(playerGridX, playerGridY + yOff))
							{
								isOk = false;
							}
						}
						for (int xOff = Math.min(relX, 0); xOff <= Math.max(relX, 0); xOff++)
						{
							if (isConcrete(playerGridX + xOff, playerGridY + relY))
							{
								isOk = false;
							}
						}
						if (isOk)
						{
							anyPath = true;
						}
						
						// Among reachable candidates, the one nearest the player by pixel
						// Manhattan distance wins.
						if (anyPath && distance > dist(playerX, playerY, curX, curY))
						{
							distance = dist(playerX, playerY, curX, curY);
							targetX = curX;
							targetY = curY;
						}
					}
				}
			}
			
			if (dist(playerX, playerY, targetX, targetY) < 1e-6)
			{
				return action;
			}
			
			// Moving horizontally requires an even row, which has no concrete, and the player's
			// whole height between that row's edges. Failing that, the player tries a vertical
			// move under the column rule. Otherwise it drifts back to its cell centre so a later
			// tick can turn.
			if (Math.abs(playerX - targetX) > 1e-6 && playerGridY % 2 == 0 && 
					(playerGridY - 1 + 0.5 + 0.5) * rules.BRICK_SIZE < playerY - player.size / 2.0 && 
					playerY + player.size / 2.0 < (playerGridY + 1 - 0.5 + 0.5) * rules.BRICK_SIZE)
			{
				action.speedX = targetX - playerX;
				action.speedY = 0;
			}
			else if (Math.abs(playerY - targetY) > 1e-6 && playerGridX % 2 == 0 && 
					(playerGridX - 1 + 0.5 + 0.5) * rules.BRICK_SIZE < playerX - player.size / 2.0 && 
					playerX + player.size / 2.0 < (playerGridX + 1 - 0.5 + 0.5) * rules.BRICK_SIZE)
			{
				action.speedX = 0;
				action.speedY = targetY - playerY;
			}
			else
			{
				action.speedX = (playerGridX + 0.5) * rules.BRICK_SIZE - playerX;
				action.speedY = (playerGridY + 0.5) * rules.BRICK_SIZE - playerY;
			}
		}
		else
		{
			// With no own bomb left, the player walks back to the start by the same corridor
			// rules. Once it arrives, the flag clears and the wall logic below runs in that same
			// call.
			if (returningToStart)
			{
				if (dist(playerX, playerY, startX, startY) < 1e-6)
				{
					returningToStart = false;
				}
				else if (Math.abs(playerX - startX) > 1e-6 && playerGridY % 2 == 0 && 
						(playerGridY - 1 + 0.5 + 0.5) * rules.BRICK_SIZE < playerY - player.size / 2.0 && 
						playerY + player.size / 2.0 < (playerGridY + 1 - 0.5 + 0.5) * rules.BRICK_SIZE)
				{
					action.speedX = startX - playerX;
					action.speedY = 0;
				}
				else if (Math.abs(playerY - startY) > 1e-6 && playerGridX % 2 == 0 && 
						(playerGridX - 1 + 0.5 + 0.5) * rules.BRICK_SIZE < playerX - player.size / 2.0 && 
						playerX + player.size / 2.0 < (playerGridX + 1 - 0.5 + 0.5) * rules.BRICK_SIZE)
				{
					action.speedX = 0;
					action.speedY = startY - playerY;
				}
				else
				{
					action.speedX = (playerGridX + 0.5) * rules.BRICK_SIZE - playerX;
					action.speedY = (playerGridY + 0.5) * rules.BRICK_SIZE - playerY;
				}
			}
			
			if (!returningToStart && nextWall != null)
			{
				int xW = (int)Math.round( (nextWall.getX() - rules.BRICK_SIZE/2.0) / rules.BRICK_SIZE );
				int yW = (int)Math.round( (nextWall.getY() - rules.BRICK_SIZE/2.0) / rules.BRICK_SIZE );
				
				int targetGridX = playerGridX;
				int targetGridY = playerGridY;
				// The standing cell is the first of left, up, right, down that is inside the map,
				// not concrete, and closer to the start than the wall. Example: start (0,0), wall
				// (2,0) gives (1,0). If none fits, the player's own cell is used.
				if (xW != 0 && !isConcrete(xW - 1, yW) && dist(startGridX, startGridY, xW - 1, yW) < dist(startGridX, startGridY, xW, yW))
				{
					targetGridX = xW - 1;
					targetGridY = yW;
				}
				else if (yW != 0 && !isConcrete(xW, yW - 1) && dist(startGridX, startGridY, xW, yW - 1) < dist(startGridX, startGridY, xW, yW))
				{
					targetGridX = xW;
					targetGridY = yW - 1;
				}
				else if (xW != rules.WORLD_WIDTH_IN_BRICKS - 1 && !isConcrete(xW + 1, yW) && dist(startGridX, startGridY, xW + 1, yW) < dist(startGridX, startGridY, xW, yW))
				{
					targetGridX = xW + 1;
					targetGridY = yW;
				}
				else if (yW != rules.WORLD_HEIGHT_IN_BRICKS - 1 && !isConcrete(xW, yW + 1) && dist(startGridX, startGridY, xW, yW + 1) < dist(startGridX, startGridY, xW, yW))
				{
					targetGridX = xW;
					targetGridY = yW + 1;
				}
				
				double targetX = (targetGridX + 0.5) * rules.BRICK_SIZE;
				double targetY = (targetGridY + 0.5) * rules.BRICK_SIZE;
				
				// Within half a brick of the target, the player drops the bomb and starts
				// returning. Next tick, the bomb branch takes over until the bomb and its blast
				// are gone.
				if (dist(targetX, targetY, playerX, playerY) < rules.BRICK_SIZE / 2.0)
				{
					action.speedX = 0;
					action.speedY = 0;
					action.drop = true;
					
					returningToStart = true;
				}
				else if (targetGridY % 2 == 1)
				{
					if (Math.abs(targetX - playerX) < 1e-6)
					{
						action.speedX = 0;
						action.speedY = targetY - playerY;
					}
					else
					{
						action.speedX = targetX - playerX;
						action.speedY = 0;
					}
				}
				else
				{
					if (Math.abs(targetY - playerY) < 1e-6)
					{
						action.speedX = targetX - playerX;
						action.speedY = 0;
					}
					else
					{
						action.speedX = 0;
						action.speedY = targetY - playerY;
					}
				}
			}
		}
		
		return action;
	}

}
