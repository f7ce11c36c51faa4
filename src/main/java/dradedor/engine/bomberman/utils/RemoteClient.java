/*
 * Plays a player through a remote AI program over a socket, in StringUtils' tokens: init sends the
 * rules once, and each getAction sends the player and the world, then reads one Action back. An
 * answer that cannot be read, or a broken connection, closes the socket and yields no action, so
 * ClientThread marks the player crashed and every later turn fails at once. getTotalTime counts the
 * time spent talking to the remote.
 */
package dradedor.engine.bomberman.utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.InputMismatchException;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;

public class RemoteClient extends Client {
    private final Socket socket;
    private final InputStreamReader in;
    private final OutputStreamWriter out;

    public RemoteClient(Socket socket, InputStreamReader in, OutputStreamWriter out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    @Override
    public void init(Rules rules) {
        try {
            StringUtils.writeToken(out, rules);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Action getAction(Player player, World world) {
        if (socket.isClosed()) {
            return null;
        }
        long start = System.nanoTime();
        try {
            StringUtils.writeToken(out, player);
            StringUtils.writeToken(out, world);
            out.flush();
            return StringUtils.readAction(in);
        } catch (IOException | InputMismatchException e) {
            // After a bad answer the stream is out of step, so the connection is not used again.
            e.printStackTrace();
            disconnect();
            return null;
        } finally {
            totalTime += System.nanoTime() - start;
        }
    }

    @Override
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
