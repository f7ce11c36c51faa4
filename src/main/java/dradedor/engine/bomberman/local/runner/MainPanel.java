/*
 * Swing panel that paints one World snapshot: the arena on the left, sized by the Rules WIDTH and
 * HEIGHT, and a 200-pixel stats column to its right. updateWorldState swaps the snapshot and
 * schedules a repaint; paintComponent then draws obstacles, bombs, explosions, bonuses and players
 * in that order, so later layers cover earlier ones where they overlap. Every entity is drawn
 * centred on its getX/getY, using size as its side or diameter, and player-related colours come
 * from a four-entry table indexed by player id modulo 4.
 */
package dradedor.engine.bomberman.local.runner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import dradedor.engine.bomberman.model.Bomb;
import dradedor.engine.bomberman.model.Bonus;
import dradedor.engine.bomberman.model.BonusType;
import dradedor.engine.bomberman.model.Explosion;
import dradedor.engine.bomberman.model.Obstacle;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;

/**
 * Main drawing panel, draws entire world
 */
public class MainPanel extends JPanel {
	private static final Color EXPLOSION_COLOR = new Color(81, 210, 255);
	private static final Color BRICK_WALL_CONTENTS_COLOR = new Color(0, 141, 255);
	private static final Color BRICK_WALL_COLOR = new Color(0, 70, 127);
	private static final Color CONCRETE_WALL_COLOR = new Color(67, 177, 144);
	private static final Color ARENA_BACKGROUND_COLOR = new Color(194, 253, 255);
	/**
	 * Always indexed with id % 4, so ids 0 to 3 get distinct colours and id 5, for example, reuses
	 * the colour of id 1.
	 */
	private static final Color[] playerColors = new Color[] {new Color(246, 22, 0), new Color(75, 237, 0), new Color(216, 47, 237), new Color(237, 165, 47)}; // Color for each player
	private static final Color BONUS_BACKGROUND_COLOR = new Color(255, 255, 255);
	private static final Color BONUS_TEXT_COLOR = new Color(0, 0, 255);

	private static final long serialVersionUID = 1L;

	/**
	 * Must be non-null before the first paint, since doPaint dereferences it without a check.
	 */
	private World world; // Current state to draw
	private Rules rules; // Settings to draw
	
	public MainPanel(World world, Rules rules) {
		this.world = world;
		this.rules = rules;
	}
	
	/**
	 * Call to update current state and redraw
	 * @param world new world state
	 */
	public void updateWorldState(World world) {
		this.world = world;
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Painting on g.create() keeps the clip, translate and font changes made by doPaint off
		// the Graphics that Swing passes in; the copy is disposed once painted.
		Graphics2D copy = (Graphics2D)g.create();
		doPaint(copy);
		copy.dispose();
	}
	
	/**
	 * Actual paint procedure
	 * @param g graphics context
	 */
	private void doPaint(Graphics2D g) {
		Shape clip = g.getClip(); // Save old clipping area
		
		// Draw inside arena area
		int width = (int) rules.WIDTH;
		int height = (int) rules.HEIGHT;
		// The arena size is truncated to whole pixels, so a WIDTH of 640.7 clips at 640.
		g.clipRect(0, 0, width, height); // Clip to arena
		
		// Prepare
		
		g.setColor(ARENA_BACKGROUND_COLOR);
		g.fillRect(0, 0, width, height);
		
		// Obstacles
		
		for(Obstacle obj: world.getObstacles()) {
			Shape shape = null;
			
			switch(obj.type) {
				case ConcreteWall: {
					g.setColor(CONCRETE_WALL_COLOR);
					// The top-left corner is the centre minus half the size, so x=50 with size 20
					// spans 40 to 60.
					shape = new Rectangle2D.Double(obj.getX() - obj.size/2.0, obj.getY() - obj.size/2.0, obj.size, obj.size);
					break;
				}
				case BrickWall: {
					g.setColor(BRICK_WALL_COLOR);
					shape = new Rectangle2D.Double(obj.getX() - obj.size/2.0, obj.getY() - obj.size/2.0, obj.size, obj.size);
					break;
				}
				default: {
					// Unsupported object, no drawing
					break;
				}
			}
			
			// Obstacle types other than the two walls get no shape, yet their contents letter
			// below is still drawn.
			if(shape != null) {
				g.fill(shape);
			}
			
			// Hidden contents show a letter: B for BonusBombs, P for BonusPower and ? for any
			// other kind.
			if(obj.getContents() != BonusType.NoBonus) {
				String txt;
				if(obj.getContents() == BonusType.BonusBombs) txt = "B";
				else if(obj.getContents() == BonusType.BonusPower) txt = "P";
				else txt = "?";
				
				g.setColor(BRICK_WALL_CONTENTS_COLOR);
				drawStringCentered(g, (float)obj.getX(), (float)obj.getY(), txt);
			}
		}
		
		// Bombs
		
		for(Bomb obj: world.getBombs()) {
			// A CHORD arc swept from 0 to 360 degrees is a full circle of diameter size.
			Shape shape = new Arc2D.Double(obj.getX() - obj.size/2.0, obj.getY() - obj.size/2.0, obj.size, obj.size, 0, 360, Arc2D.CHORD);

			g.setColor(Color.DARK_GRAY);
			g.fill(shape);
			// The outline takes the owner's colour, using the same id % 4 mapping as the players.
			g.setColor(playerColors[obj.getOwner() % playerColors.length]);
			g.draw(shape);
			g.setColor(Color.WHITE);
			drawStringCentered(g, (float)obj.getX(), (float)obj.getY(), Integer.toString(obj.timeout));
		}
		
		// Explosions
		
		for(Explosion obj: world.getExplosions()) {
			Shape shape = null;
			
			g.setColor(EXPLOSION_COLOR);
			shape = new Rectangle2D.Double(obj.getX() - obj.size/2.0, obj.getY() - obj.size/2.0, obj.size, obj.size);
			
			g.fill(shape);
			g.setColor(Color.WHITE);
			drawStringCentered(g, (float)obj.getX(), (float)obj.getY(), Integer.toString(obj.getTimeout()));
		}
		
		// Bonuses
		
		for(Bonus obj: world.getBonuses()) {
			Shape shape = null;

			g.setColor(BONUS_BACKGROUND_COLOR);
			shape = new Rectangle2D.Double(obj.getX() - obj.size/2.0, obj.getY() - obj.size/2.0, obj.size, obj.size);
			
			g.fill(shape);
			g.setColor(BONUS_TEXT_COLOR);
			g.draw(shape);
			// Immune bonuses get a second outline inset 2 pixels on every side, so size 20 gives a
			// 16-pixel inner square.
			if(obj.isImmune()) {
				Shape shape2 = new Rectangle2D.Double(obj.getX() - obj.size/2.0 + 2, obj.getY() - obj.size/2.0 + 2, obj.size - 4, obj.size - 4);
				g.draw(shape2);
			}
			
			String txt;
			if(obj.bonusType == BonusType.BonusBombs) txt = "B";
			else if(obj.bonusType == BonusType.BonusPower) txt = "P";
			else txt = "?";
			
			drawStringCentered(g, (float)obj.getX(), (float)obj.getY(), txt);
		}
		
		// Players
		
		for(Player obj: world.getPlayers()) {
			// Stunned is checked first, so a player who is both stunned and immune is drawn as a
			// white disc with a coloured rim.
			if(obj.isStunned()) {
				Shape shape = new Arc2D.Double(obj.getX() - obj.size/2.0, obj.getY() - obj.size/2.0, obj.size, obj.size, 0, 360, Arc2D.CHORD);

				g.setColor(Color.WHITE);
				g.fill(shape);
				g.setColor(playerColors[obj.playerId % playerColors.length]);
				g.draw(shape);
			} else if(obj.isImmune()) {
				Shape shape = new Arc2D.Double(obj.getX() - obj.size/2.0, obj.getY() - obj.size/2.0, obj.size, obj.size, 0, 360, Arc2D.CHORD);

				g.setColor(Color.WHITE);
				g.fill(shape); // Fill whole player shape
				g.setColor(playerColors[obj.playerId % playerColors.length]);
				g.draw(shape); // Draw whole player object border
				
				// Draw smaller ball inside
				Shape shape2 = new Arc2D.Double(obj.getX() - obj.size/2.0 + 2, obj.getY() - obj.size/2.0 + 2, obj.size - 4, obj.size - 4, 0, 360, Arc2D.CHORD);
				// The colour is still the player colour set for the rim, so this disc, inset 2
				// pixels, fills the inside solid and leaves a thin white ring.
				g.fill(shape2);
			} else {
				Shape shape = new Arc2D.Double(obj.getX() - obj.size/2.0, obj.getY() - obj.size/2.0, obj.size, obj.size, 0, 360, Arc2D.CHORD);
				
				g.setColor(playerColors[obj.playerId % playerColors.length]);
				g.fill(shape);
			}
		}
		
		// Restoring first matters because clipRect only narrows the current clip; otherwise the
		// stats clip would intersect the arena clip and leave nothing visible.
		g.setClip(clip); // Restore old clipping area

		// Draw info panel
		g.clipRect(width, 0, 200, height); // Clip to the stats panel
		g.translate(width, 0); // Go to panel coordinates
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, height); // Fill background
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, 200, height); // Border
		
		// Serves both as the baseline offset and as the row pitch; each translate moves down one
		// 18-pixel row.
		int fontHeight = 18; // Font height and the space it needs
		
		Font font = Font.decode("Dialog Bold 18"); // Create a font
		g.setFont(font);
		g.setColor(Color.BLACK);
		
		// Shows the current tick against the last tick index, so tick 37 of a 200-tick game reads
		// 37/199.
		String tickString = String.format("%d/%d", world.tick, rules.GAME_DURATION - 1); // Strings to display time
		Rectangle2D tickBounds = font.getStringBounds(tickString, g.getFontRenderContext()); // Text bounds
		// Subtracting the bounds width and x offset from 200 puts the end of the text on the
		// panel's right border.
		g.drawString(tickString, (int)Math.round(200 - tickBounds.getWidth() - tickBounds.getX()), fontHeight); // Draw aligned to the right

		g.translate(0, fontHeight);
		
		// Each player takes four rows (name, score, stats and an empty spacer), which is 72 pixels
		// per player below the 18-pixel time row.
		for(Player p: world.getPlayers()) {
			font = Font.decode("Dialog Bold 16"); // Create a font
			g.setFont(font);
			g.setColor(playerColors[p.playerId % playerColors.length]);
			
			// A crashed player's name gets the prefix [X].
			String playerString = (p.getHasCrashed() ? "[X]" : "") + p.playerName + ":"; // Strings to display player crash state and name
			
			font = Font.decode("Monospaced Bold 16"); // Create a font
			g.setFont(font);
			String scoreString = "\u2211:" + p.getScore(); // Strings to display score of the player
			String livesString = "\u2665\ufe0ex" + p.getLivesLeft(); // Strings to display player lives
			String bombsString = "\uD83D\uDCA3\ufe0e" + p.getBombsLeft() + "/" + p.getBombsCount(); // Strings to display player bombs
			String powerString = "\uD83D\uDCA5\ufe0e" + p.getBombsPower(); // Strings to display player bomb power
			// The format pads each part on the left to at least 2, 7 and 4 characters, which keeps
			// the columns lined up in the monospaced font while the values are short.
			String statString = String.format("%2s %7s %4s", livesString, bombsString, powerString); // Strings to display player stats

			g.drawString(playerString, 2, fontHeight);
			g.translate(0, fontHeight);
			
			g.drawString(scoreString, 2, fontHeight);
			g.translate(0, fontHeight);

			g.drawString(statString, 2, fontHeight);
			g.translate(0, fontHeight);
			
			g.translate(0, fontHeight);
		}
		
		// End of info panel
		g.translate(-width, 0); // Go to arena coordinates
	}
	
	/**
	 * Helper function to center aligned strings
	 * @param g graphics context
	 * @param x horizontal center coordinate
	 * @param y vertical center coordinate
	 * @param txt string to display
	 */
	private void drawStringCentered(Graphics2D g, float x, float y, String txt) {
		Rectangle2D stringBounds = g.getFont().getStringBounds(txt, g.getFontRenderContext()); // Text bounds
		// Bounds y is negative because the ascent lies above the baseline, so the baseline falls
		// below the centre: y=100, bounds y=-14 and height 18 give 100+14-9=105.
		g.drawString(txt, (int)Math.round(x - stringBounds.getX() - stringBounds.getWidth()/2), (int)Math.round(y - stringBounds.getY() - stringBounds.getHeight()/2)); // Draw centered
	}
}
