/*
 * Read-only view of pointer position and button state that MouseClient polls every turn.
 */
package dradedor.engine.bomberman.local.runner;

import java.awt.Point;

/**
 * Minimal interface to MouseClient. Allows getting mouse position and button states
 */
public interface MouseControls {
	Point getPointerPosition();

	boolean isMouseButtonPressed();
}
