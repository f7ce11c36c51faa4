/*
 * Runs a client's decision-making on its own thread, talking to the game loop through two blocking
 * queues: commands go in on qin and an ActionReady reply comes back on qout. The game thread calls
 * init, then requestUserAction followed by getUserAction for each turn, and finally disconnect.
 * getUserAction blocks until a reply arrives, so it must only follow a requestUserAction. A
 * missing action marks the client as crashed and a default Action takes its place.
 */
package dradedor.engine.bomberman.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;

public class ClientThread extends Thread {

    private Client client;
    private Rules rules;

    private enum State {
        ActionRequested,
        ActionReady,
        DisconnectRequested,
        InitRequested
    }

    private BlockingQueue<State> qin;
    private BlockingQueue<State> qout;
    private volatile Action userAction;
    private volatile Player curPlayer;
    private volatile World curWorld;
    private volatile boolean crashed;

    public ClientThread(Client client, Rules rules) {
        this.qin = new LinkedBlockingDeque<>();
        this.qout = new LinkedBlockingDeque<>();
        this.client = client;
        this.rules = rules;
        userAction = null;
        crashed = false;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until a command arrives, and commands run one at a time in queue order.
                // The finally block disconnects the client whether the loop ends by command or by
                // interruption.
                State nextState = qin.take();
                if (nextState == State.DisconnectRequested) break;
                if (nextState == State.ActionRequested) {
                    // Clears any leftover answer before the client is asked again.
                    userAction = null;
                    try {
                        userAction = client.getAction(curPlayer, curWorld);
                    } catch (RuntimeException e) {
                        // A client that fails gives no action, so it is marked crashed, and the
                        // reply is still posted so the game loop goes on.
                        e.printStackTrace();
                    }
                    qout.put(State.ActionReady);
                } else if (nextState == State.InitRequested) {
                    client.init(rules);
                }
            }
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        } finally {
            client.disconnect();
        }
    }

    public void requestUserAction(Player player, World world) {
        try {
            // The player and world are set before the put, so the worker reads this turn's values
            // once it takes the command.
            curPlayer = player;
            curWorld = world;
            qin.put(State.ActionRequested);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public Action getUserAction() {
        Action result = null;
        try {
            // Waits for the worker's reply, then takes and clears the shared action so each action
            // is handed out only once.
            State threadState = qout.take();
            if (threadState == State.ActionReady) {
                result = userAction;
                userAction = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A null action, whether the client gave none or the wait was interrupted, sets crashed
        // and falls back to a default Action; either way the result is normalized against the
        // rules.
        if (result == null) {
            crashed = true;
            result = new Action();
        }
        result.normalize(rules);
        return result;
    }

    public long getTimeConsumed() {
        return client.getTotalTime();
    }

    public void init() {
        try {
            qin.put(State.InitRequested);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued behind earlier commands, so pending requests are served before the worker stops and
     * disconnects the client.
     */
    public void disconnect() {
        try {
            qin.put(State.DisconnectRequested);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setCrashed(boolean crashed) {
        this.crashed = crashed;
    }

    public boolean hasCrashed() {
        return crashed;
    }

}
