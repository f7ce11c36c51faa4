/*
 * What a game platform sees of an engine: it sets the game mode, hands in one connection per player
 * (local clients of type T, or sockets with their streams), may name the players, sets the stream
 * that receives the game log, runs the match and then reads each player's score and crash flag.
 */
package dradedor.engine;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.List;

import dradedor.engine.data.GameMode;

public interface GameEngine<T> {
    void run();

    void setGameMode(GameMode gameMode);

    int getPlayerCount();

    void loadConnections(T[] clients);

    void loadConnections(Socket[] clients, InputStreamReader[] inputStreams, OutputStreamWriter[] outputStreams);

    void setGameLogStream(OutputStream outputStream) throws IOException;

    void setPlayerNames(List<String> names);

    List<Integer> getScores();

    List<Boolean> getHasCrashed();
}
