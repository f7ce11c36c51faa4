/*
 * Decides whether two world objects overlap, treating each one as either a circle of diameter size
 * or an axis-aligned square of side size centred at its position. checkCollision chooses the test
 * from the two shapes and turns squares into corner bounds. The circle tests work through
 * point-to-shape distances compared with EPS, so touching counts as a hit. Two squares must
 * overlap with positive area to collide.
 */
package dradedor.engine.bomberman.utils;

import dradedor.engine.bomberman.model.WorldObject;

public class WorldGeometry {
    /**
     * Tolerance that absorbs floating-point rounding in the distance and overlap comparisons.
     */
    public static final double EPS = 1e-12;
    
    /**
     * The circle-and-square case is handled in both argument orders by passing the circle first;
     * any other pair of shapes returns false.
     */
    public static boolean checkCollision(WorldObject a, WorldObject b) {
        if (a.isCircle() && b.isCircle()) {
            return checkCircleCircleCollision(a.getX(), a.getY(), a.size / 2, b.getX(), b.getY(), b.size / 2);
        } else if (a.isCircle() && b.isSquare()) {
            return checkCircleRectangleCollision(a.getX(), a.getY(), a.size / 2, b.getX() - b.size / 2, b.getY() - b.size / 2, b.getX() + b.size / 2, b.getY() + b.size / 2);
        } else if (a.isSquare() && b.isCircle()) {
            return checkCircleRectangleCollision(b.getX(), b.getY(), b.size / 2, a.getX() - a.size / 2, a.getY() - a.size / 2, a.getX() + a.size / 2, a.getY() + a.size / 2);
        } else if (a.isSquare() && b.isSquare()) {
            return checkRectangleRectangleCollision(a.getX() - a.size / 2, a.getY() - a.size / 2, a.getX() + a.size / 2, a.getY() + a.size / 2, b.getX() - b.size / 2, b.getY() - b.size / 2, b.getX() + b.size / 2, b.getY() + b.size / 2);
        }
        return false;
    }

    /**
     * Intersects the two intervals on each axis; for [0,1]x[0,1] and [1,2]x[0,1], xLo and xHi are
     * both 1, so squares that share only an edge do not collide.
     */
    public static boolean checkRectangleRectangleCollision(double xLo1, double yLo1, double xHi1, double yHi1, double xLo2, double yLo2, double xHi2, double yHi2) {
        double xLo = Math.max(xLo1, xLo2);
        double xHi = Math.min(xHi1, xHi2);
        double yLo = Math.max(yLo1, yLo2);
        double yHi = Math.min(yHi1, yHi2);

        if (xLo + WorldGeometry.EPS < xHi && yLo + WorldGeometry.EPS < yHi) {
            return true;  // nonzero area
        } else {
            return false;  // zero area, may be edge-adjacent
        }
    }

    /**
     * The gap between the centre distance and r1 + r2 is clamped at zero, so touching counts; for
     * example centres at (0,0) and (2,0) with radii of 1 each give 0, which is a hit.
     */
    public static boolean checkCircleCircleCollision(double x1, double y1, double r1, double x2, double y2, double r2) {
        if (getPointToCircleDistance(x1, y1, x2, y2, r1 + r2) <= EPS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zero distance means the centre lies inside the rectangle grown by rC. For a circle at
     * (1.5,1.5) with radius 0.5 against [0,1]x[0,1], the nearest corner gives about 0.207, so
     * there is no hit even though their bounding boxes touch.
     */
    public static boolean checkCircleRectangleCollision(double xC, double yC, double rC, double xLo, double yLo, double xHi, double yHi) {
        // distance from the centre to the rectangle grown by the radius (two strips plus rounded corners)
        double res = getPointToRectangleDistance(xC, yC, xLo, yLo - rC, xHi, yHi + rC);
        res = Math.min(res, getPointToRectangleDistance(xC, yC, xLo - rC, yLo, xHi + rC, yHi));
        res = Math.min(res, getPointToCircleDistance(xC, yC, xLo, yLo, rC));
        res = Math.min(res, getPointToCircleDistance(xC, yC, xLo, yHi, rC));
        res = Math.min(res, getPointToCircleDistance(xC, yC, xHi, yLo, rC));
        res = Math.min(res, getPointToCircleDistance(xC, yC, xHi, yHi, rC));

        if (res <= EPS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clamps the point into the box to find its nearest point, and returns 0 at once when the
     * point is already inside.
     */
    public static double getPointToRectangleDistance(double xP, double yP, double xLo, double yLo, double xHi, double yHi) {
        if (xLo <= xP && xP <= xHi && yLo <= yP && yP <= yHi) {
            return 0;
        }
        double xM = Math.min(Math.max(xP, xLo), xHi);
        double yM = Math.min(Math.max(yP, yLo), yHi);
        return Math.hypot(xP - xM, yP - yM);
    }

    /**
     * Clamped at zero, so a point inside the circle gives 0 and not a negative distance.
     */
    public static double getPointToCircleDistance(double xP, double yP, double xC, double yC, double rC) {
        return Math.max(0, Math.hypot(xP - xC, yP - yC) - rC);
    }
    
    public WorldGeometry() {
        
    }
}
