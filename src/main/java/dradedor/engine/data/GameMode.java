/*
 * A game mode as a platform names it: an id, a name, how many players it seats and an optional
 * description.
 */
package dradedor.engine.data;

public class GameMode {
    private final int id;
    private final String name;
    private final int playerCount;
    private final String description;

    public GameMode(int id, String name, int playerCount, String description) {
        this.id = id;
        this.name = name;
        this.playerCount = playerCount;
        this.description = description;
    }

    public int getPlayerCount() {
        return playerCount;
    }
}
