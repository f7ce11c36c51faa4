/*
 * Stand-in for the game platform that loads the engine; it is not part of the engine. It does the
 * platform's part only: it accepts one connection per player on a port and reads each one's
 * 64-character token, then drives Engine through GameEngine (game mode, sockets with their streams,
 * player names, game log file, run) and prints each player's name, score and crash flag.
 * Usage: PlatformStandIn <port> <1vs1vs1vs1|Duel> <game log file> <one name per player...>
 */
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import dradedor.engine.GameEngine;
import dradedor.engine.bomberman.Engine;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.utils.Client;
import dradedor.engine.data.GameMode;

public class PlatformStandIn {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String mode = args[1];
        List<String> names = Arrays.asList(args).subList(3, args.length);
        if (!mode.equals("1vs1vs1vs1") && !mode.equals("Duel")) {
            throw new IllegalArgumentException("Unknown mode: " + mode);
        }

        Rules rules = new Rules();
        if (mode.equals("Duel")) rules.PLAYER_COUNT = 2;
        GameEngine<Client> engine = new Engine(rules, false);
        engine.setGameMode(new GameMode(1, mode, rules.PLAYER_COUNT, null));
        int count = engine.getPlayerCount();
        if (names.size() != count) {
            throw new IllegalArgumentException(mode + " needs " + count + " player names");
        }

        Socket[] sockets = new Socket[count];
        InputStreamReader[] readers = new InputStreamReader[count];
        OutputStreamWriter[] writers = new OutputStreamWriter[count];
        try (ServerSocket server = new ServerSocket(port)) {
            for (int i = 0; i < count; i++) {
                System.out.printf("Waiting for %s on port %d\n", names.get(i), port);
                sockets[i] = server.accept();
                readers[i] = new InputStreamReader(sockets[i].getInputStream());
                writers[i] = new OutputStreamWriter(sockets[i].getOutputStream());
                char[] token = new char[64];
                int read = 0, n;
                while (read < token.length && (n = readers[i].read(token, read, token.length - read)) != -1) read += n;
                if (read != token.length) {
                    System.out.printf("Failed to read token of %s\n", names.get(i));
                    System.exit(1);
                }
            }
        }

        engine.loadConnections(sockets, readers, writers);
        engine.setPlayerNames(names);
        engine.setGameLogStream(new FileOutputStream(args[2]));
        engine.run();

        List<Integer> scores = engine.getScores();
        List<Boolean> crashed = engine.getHasCrashed();
        for (int i = 0; i < count; i++) {
            System.out.printf("%s: score %d, crashed %b\n", names.get(i), scores.get(i), crashed.get(i));
        }
    }
}
