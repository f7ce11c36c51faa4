/*
 * Stand-in for a contestant's remote AI program; it is not part of the engine. It connects to the
 * engine, sends a 64-character token in one write and reads the rules. Each turn it reads the player
 * and the world and answers with the Action that the project's QuickStartStrategy picks, all in
 * StringUtils' tokens. It ends when the engine closes the connection.
 * Usage: RemoteAiStandIn <port> [host], the host defaulting to localhost.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.security.SecureRandom;

import dradedor.engine.bomberman.local.runner.QuickStartStrategy;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Strategy;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.utils.StringUtils;

public class RemoteAiStandIn {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String host = args.length > 1 ? args[1] : "localhost";
        try (Socket socket = new Socket(host, port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Writer out = new OutputStreamWriter(socket.getOutputStream());

            // The token is 32 random bytes in hex, written at once.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            out.write(token.toString());
            out.flush();

            Strategy strategy = new QuickStartStrategy();
            strategy.init(StringUtils.readRules(in));
            while (true) {
                // End of stream before the next turn means the engine has closed the connection.
                in.mark(1);
                if (in.read() == -1) {
                    break;
                }
                in.reset();
                Player player = StringUtils.readPlayer(in);
                World world = StringUtils.readWorld(in);
                StringUtils.writeToken(out, strategy.getAction(player, world));
                out.flush();
            }
        }
    }
}
