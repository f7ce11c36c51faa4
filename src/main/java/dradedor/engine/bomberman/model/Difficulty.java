/*
 * World generation difficulty: EASY makes the pillars breakable bricks, MODERATE makes them concrete.
 */
package dradedor.engine.bomberman.model;

public enum Difficulty {
    EASY,
    MODERATE
}
