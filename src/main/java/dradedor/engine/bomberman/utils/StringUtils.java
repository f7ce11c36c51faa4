/*
 * Serializes the bomberman model to a character stream and parses it back. Every scalar becomes a
 * bracketed token whose body is escaped, so brackets and backslashes inside text cannot end the
 * token early. Sequences are wrapped in braces, with each element preceded by '>'. Each composite
 * writer emits its fields in a fixed order and the matching read method consumes tokens in that
 * same order, with no field names or separators, so a writer and its reader must always be changed
 * together. Readers throw InputMismatchException on malformed or truncated input instead of
 * returning partial objects.
 */
package dradedor.engine.bomberman.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.InputMismatchException;
import java.util.List;
import java.util.TreeSet;

import dradedor.engine.bomberman.model.Action;
import dradedor.engine.bomberman.model.Bomb;
import dradedor.engine.bomberman.model.Bonus;
import dradedor.engine.bomberman.model.BonusType;
import dradedor.engine.bomberman.model.Explosion;
import dradedor.engine.bomberman.model.Obstacle;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;
import dradedor.engine.bomberman.model.WorldObject;
import dradedor.engine.bomberman.model.WorldObjectType;

public class StringUtils {
    /**
     * Replaces each backslash with two backslashes, '[' with "\(" and ']' with "\)", and copies
     * every other character unchanged; for example "a[b]" becomes "a\(b\)". The result never
     * contains a bracket, which is what lets readString treat the first ']' it meets as the end of
     * the token.
     */
    public static String escapeString (String x) {
        StringBuilder res = new StringBuilder();
        for (char c: x.toCharArray()) {
            if (c == '\\') {
                res.append("\\\\");
            } else if (c == '[') {
                res.append("\\(");
            } else if (c == ']') {
                res.append("\\)");
            } else {
                res.append(c);
            }
        }
        return res.toString();
    }
    
    /**
     * Reverses escapeString: a backslash must be followed by '\', '(' or ')', which become '\',
     * '[' and ']'; for example "a\(b\)" becomes "a[b]". A lone trailing backslash or any other
     * pair throws, so text that escapeString could not have produced is rejected rather than
     * passed through.
     */
    public static String unescapeString (String x) throws InputMismatchException {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < x.length(); ++i) {
            char c = x.charAt(i);
            if (c == '\\') {
                if (i == x.length() - 1)
                    throw new InputMismatchException("Last character of string is '\\'");
                if (x.charAt(i + 1) == '\\') {
                    res.append('\\');
                } else if (x.charAt(i + 1) == '(') {
                    res.append('[');
                } else if (x.charAt(i + 1) == ')') {
                    res.append(']');
                } else {
                    throw new InputMismatchException("Unrecognized sequence " + c + x.charAt(i + 1));
                }
                // Skips the second character of the pair; without it, for input "\\(" the second
                // backslash would start a new escape and the "(" would be misread as part of it.
                ++i;
            } else {
                res.append(c);
            }
        }
        return res.toString();
    }
    
    /**
     * Base writer that every other overload reduces to: the escaped text inside one pair of square
     * brackets, with nothing written between consecutive tokens.
     */
    public static void writeToken (Writer out, String x) throws IOException {
        out.write("[");
        out.write(escapeString(x));
        out.write("]");
    }
    
    /**
     * Decimal text, the only form readInteger accepts through Integer.parseInt; for example 42 is
     * written as "[42]".
     */
    public static void writeToken (Writer out, int x) throws IOException {
        writeToken(out, Integer.toString(x));
    }
    
    /**
     * Double.toString text, which Double.parseDouble in readDouble reads back; for example 2.0 is
     * written as "[2.0]" and 1.5 as "[1.5]".
     */
    public static void writeToken (Writer out, double x) throws IOException {
        writeToken(out, Double.toString(x));
    }
    
    /**
     * Writes exactly "true" or "false", the only two strings readBoolean accepts.
     */
    public static void writeToken (Writer out, boolean x) throws IOException {
        writeToken(out, Boolean.toString(x));
    }
    
    /**
     * Only the numeric id is written; readWorldObjectType checks it against WorldObjectType.count
     * and maps it back with getById.
     */
    public static void writeToken (Writer out, WorldObjectType x) throws IOException {
        writeToken(out, x.id);
    }
    
    public static void writeToken (Writer out, BonusType x) throws IOException {
        writeToken(out, x.id);
    }
    
    /**
     * Three consecutive tokens with no enclosing frame, in the order readAction reads them; for
     * example speedX 1.0, speedY 0.0 and drop true give "[1.0][0.0][true]".
     */
    public static void writeToken (Writer out, Action x) throws IOException {
        writeToken(out, x.speedX);
        writeToken(out, x.speedY);
        writeToken(out, x.drop);
    }
    
    /**
     * The type token comes first because readWorldObject needs it before the coordinates to
     * rebuild the object.
     */
    public static void writeToken (Writer out, WorldObject x) throws IOException {
        writeToken(out, x.type);
        writeToken(out, x.getX());
        writeToken(out, x.getY());
        writeToken(out, x.size);
    }
    
    /**
     * walkableFor is written as a brace-framed integer list, read back by readBomb through
     * readIntegers.
     */
    public static void writeToken (Writer out, Bomb x) throws IOException {
        writeToken(out, x.getX());
        writeToken(out, x.getY());
        writeToken(out, x.size);
        writeToken(out, x.timeout);
        writeToken(out, x.getOwner());
        writeToken(out, x.getWalkableFor());
    }
    
    /**
     * Duration is written before the bonus type, the same stream order that readBonus uses.
     */
    public static void writeToken (Writer out, Bonus x) throws IOException {
        writeToken(out, x.getX());
        writeToken(out, x.getY());
        writeToken(out, x.size);
        writeToken(out, x.getImmuneDuration());
        writeToken(out, x.bonusType);
    }
    
    public static void writeToken (Writer out, Explosion x) throws IOException {
        writeToken(out, x.getX());
        writeToken(out, x.getY());
        writeToken(out, x.size);
        writeToken(out, x.getTimeout());
        // Creators are written as an integer list; readExplosion rebuilds them into a TreeSet.
        writeToken(out, x.getCreators());
    }
    
    public static void writeToken (Writer out, Obstacle x) throws IOException {
        writeToken(out, x.type);
        writeToken(out, x.getX());
        writeToken(out, x.getY());
        writeToken(out, x.size);
        // Contents is a BonusType id token, which readObstacle always expects, so every obstacle
        // carries one.
        writeToken(out, x.getContents());
    }
    
    /**
     * Thirteen tokens in the exact order readPlayer consumes them, beginning with the id and name.
     */
    public static void writeToken (Writer out, Player x) throws IOException {
        writeToken(out, x.playerId);
        writeToken(out, x.playerName);
        writeToken(out, x.getX());
        writeToken(out, x.getY());
        writeToken(out, x.size);
        writeToken(out, x.getLivesLeft());
        writeToken(out, x.getScore());
        writeToken(out, x.getHasCrashed());
        writeToken(out, x.getStunDuration());
        writeToken(out, x.getImmuneDuration());
        writeToken(out, x.getBombsPower());
        writeToken(out, x.getBombsCount());
        writeToken(out, x.getBombsLeft());
    }
    
    /**
     * Frames a list as "{", then ">" plus one token per element, then "}"; for example the values
     * 3 and 7 give "{>[3]>[7]}" and an empty collection gives "{}".
     */
    public static void writeToken (Writer out, Collection<Integer> x) throws IOException {
        out.write("{");
        for (int obj: x) {
            out.write(">");
            writeToken(out, obj);
        }
        out.write("}");
    }

    /**
     * Same framing as the integer list, with each element written as a full WorldObject record.
     */
    public static void writeToken (Writer out, WorldObject[] x) throws IOException {
        out.write("{");
        for (WorldObject obj: x) {
            out.write(">");
            writeToken(out, obj);
        }
        out.write("}");
    }

    public static void writeToken (Writer out, Obstacle[] x) throws IOException {
        out.write("{");
        for (Obstacle obj: x) {
            out.write(">");
            writeToken(out, obj);
        }
        out.write("}");
    }

    public static void writeToken (Writer out, Bomb[] x) throws IOException {
        out.write("{");
        for (Bomb obj: x) {
            out.write(">");
            writeToken(out, obj);
        }
        out.write("}");
    }

    public static void writeToken (Writer out, Bonus[] x) throws IOException {
        out.write("{");
        for (Bonus obj: x) {
            out.write(">");
            writeToken(out, obj);
        }
        out.write("}");
    }

    public static void writeToken (Writer out, Explosion[] x) throws IOException {
        out.write("{");
        for (Explosion obj: x) {
            out.write(">");
            writeToken(out, obj);
        }
        out.write("}");
    }

    /**
     * Each player record follows its own '>' marker; readPlayers stops at the first character that
     * is not '>'.
     */
    public static void writeToken (Writer out, Player[] x) throws IOException {
        out.write("{");
        for (Player obj: x) {
            out.write(">");
            writeToken(out, obj);
        }
        out.write("}");
    }

    /**
     * Tick followed by five framed lists, in the order readWorld reads them back; the world itself
     * has no enclosing frame.
     */
    public static void writeToken (Writer out, World x) throws IOException {
        writeToken(out, x.tick);
        writeToken(out, x.getPlayers());
        writeToken(out, x.getObstacles());
        writeToken(out, x.getBombs());
        writeToken(out, x.getExplosions());
        writeToken(out, x.getBonuses());
    }
    
    /**
     * Twenty-seven values with no names or count, so their position alone identifies each one;
     * readRules and the Rules constructor arguments must follow this exact order.
     */
    public static void writeToken (Writer out, Rules r) throws IOException {
        writeToken(out, r.PLAYER_COUNT);
        writeToken(out, r.PLAYER_SIZE);
        writeToken(out, r.PLAYER_LIVES_COUNT);
        writeToken(out, r.PLAYER_MAX_SPEED);
        writeToken(out, r.PLAYER_AFTER_HIT_IMMUNE_DURATION);
        writeToken(out, r.PLAYER_AFTER_HIT_STUN_DURATION);
        writeToken(out, r.BOMB_SIZE);
        writeToken(out, r.BOMB_DELAY);
        writeToken(out, r.BOMBS_INITIAL_POWER);
        writeToken(out, r.BOMBS_INITIAL_AMOUNT);
        writeToken(out, r.BONUS_SIZE);
        writeToken(out, r.BONUS_IMMUNE_DURATION);
        writeToken(out, r.BONUS_BOMB_COUNT);
        writeToken(out, r.BONUS_POWER_COUNT);
        writeToken(out, r.EXPLOSION_SIZE);
        writeToken(out, r.EXPLOSION_DURATION);
        writeToken(out, r.BRICK_SIZE);
        writeToken(out, r.BRICK_COUNT);
        writeToken(out, r.WORLD_WIDTH_IN_BRICKS);
        writeToken(out, r.WORLD_HEIGHT_IN_BRICKS);
        writeToken(out, r.WALL_HIT_SCORE);
        writeToken(out, r.PLAYER_HIT_SCORE);
        writeToken(out, r.PLAYER_SELF_HIT_PENALTY);
        writeToken(out, r.BONUS_PICKUP_SCORE);
        writeToken(out, r.WIDTH);
        writeToken(out, r.HEIGHT);
        writeToken(out, r.GAME_DURATION);
    }
    
    /**
     * Reads one character at a time with no lookahead, so consecutive tokens can be read from the
     * same stream. The first character must be '[' (whitespace is not skipped, and end of stream
     * also throws), and the body runs to the first ']'.
     */
    public static String readString(Reader in) throws IOException, InputMismatchException {
        int x = in.read();
        if (x != '[')
            throw new InputMismatchException();
        StringBuilder builder = new StringBuilder();
        while ((x = in.read()) != -1 && x != ']') {
            builder.append((char)x);
        }
        // The loop stops only on ']' or at end of stream, so this check rejects a token whose
        // closing bracket never arrives.
        if (x != ']')
            if (x == -1)
                throw new InputMismatchException("Expected ] but stream ended unexpectedly");
            else
                throw new InputMismatchException("Expected ] but " + (char)x + " found");
        // Unescaping happens only after the frame is found, so an escaped "\)" inside the body is
        // never taken as the end of the token.
        return unescapeString(builder.toString());
    }
    
    /**
     * NumberFormatException is turned into InputMismatchException so callers handle one failure
     * type; for example "[1.5]" or "[]" fails here.
     */
    public static int readInteger(Reader in) throws IOException, InputMismatchException {
        try {
            return Integer.parseInt(readString(in));
        } catch (NumberFormatException e) {
            throw new InputMismatchException(e.getMessage());
        }
    }

    public static double readDouble(Reader in) throws IOException, InputMismatchException {
        try {
            return Double.parseDouble(readString(in));
        } catch (NumberFormatException e) {
            throw new InputMismatchException(e.getMessage());
        }
    }
    
    /**
     * Case-sensitive exact match, so "[True]" or "[1]" throws.
     */
    public static boolean readBoolean(Reader in) throws IOException, InputMismatchException {
        String s = readString(in);
        if (s.equals("true"))
            return true;
        if (s.equals("false"))
            return false;
        throw new InputMismatchException();
    }
    
    public static Action readAction(Reader in) throws IOException, InputMismatchException {
        Action action = new Action();
        action.speedX = readDouble(in);
        action.speedY = readDouble(in);
        action.drop = readBoolean(in);
        return action;
    }
    
    /**
     * Range-checks the id before getById, so an id outside 0 to count-1 is reported as malformed
     * input.
     */
    public static WorldObjectType readWorldObjectType(Reader in) throws IOException, InputMismatchException {
        int x = StringUtils.readInteger(in);
        if (x < 0 || x >= WorldObjectType.count)
            throw new InputMismatchException();
        return WorldObjectType.getById(x);
    }
    
    public static BonusType readBonusType(Reader in) throws IOException, InputMismatchException {
        int x = StringUtils.readInteger(in);
        if (x < 0 || x >= BonusType.count)
            throw new InputMismatchException();
        return BonusType.getById(x);
    }
    
    public static WorldObject readWorldObject(Reader in) throws IOException, InputMismatchException {
        WorldObjectType type = StringUtils.readWorldObjectType(in);
        double x = StringUtils.readDouble(in);
        double y = StringUtils.readDouble(in);
        double sz = StringUtils.readDouble(in);
        return new WorldObject(type, x, y, sz);
    }
    
    public static Obstacle readObstacle(Reader in) throws IOException, InputMismatchException {
        WorldObjectType type = StringUtils.readWorldObjectType(in);
        double x = StringUtils.readDouble(in);
        double y = StringUtils.readDouble(in);
        double size = StringUtils.readDouble(in);
        // Read last, matching the writer, which puts contents after the size.
        BonusType contents = StringUtils.readBonusType(in);

        return new Obstacle(type, x, y, size, contents);
    }
    
    public static Bomb readBomb(Reader in) throws IOException, InputMismatchException {
        double x = StringUtils.readDouble(in);
        double y = StringUtils.readDouble(in);
        double size = StringUtils.readDouble(in);
        int timeout = StringUtils.readInteger(in);
        int owner = StringUtils.readInteger(in);
        // The list must still be framed as "{...}" even when it is empty.
        List<Integer> walkableFor = StringUtils.readIntegers(in);

        return new Bomb(x, y, size, timeout, owner, walkableFor);
    }
    
    public static Bonus readBonus(Reader in) throws IOException, InputMismatchException {
        double x = StringUtils.readDouble(in);
        double y = StringUtils.readDouble(in);
        double size = StringUtils.readDouble(in);
        int immuneDuration = StringUtils.readInteger(in);
        BonusType bonusType = StringUtils.readBonusType(in);

        // The constructor takes bonusType before immuneDuration, the reverse of their order in the
        // stream.
        return new Bonus(x, y, size, bonusType, immuneDuration);
    }
    
    public static Explosion readExplosion(Reader in) throws IOException, InputMismatchException {
        double x = StringUtils.readDouble(in);
        double y = StringUtils.readDouble(in);
        double size = StringUtils.readDouble(in);
        int timeout = StringUtils.readInteger(in);
        List<Integer> creators = StringUtils.readIntegers(in);

        // Wrapping the list in a TreeSet drops duplicate creator ids and sorts the rest in
        // ascending order.
        return new Explosion(x, y, size, timeout, new TreeSet<>(creators));
    }
    
    public static Player readPlayer(Reader in) throws IOException, InputMismatchException {
        int playerId = StringUtils.readInteger(in);
        // Returned unescaped, so names may contain brackets and backslashes.
        String playerName = StringUtils.readString(in);
        double x = StringUtils.readDouble(in);
        double y = StringUtils.readDouble(in);
        double size = StringUtils.readDouble(in);
        int livesLeft = StringUtils.readInteger(in);
        int score = StringUtils.readInteger(in);
        boolean hasCrashed = StringUtils.readBoolean(in);
        int stunDuration = StringUtils.readInteger(in);
        int immuneDuration = StringUtils.readInteger(in);
        int bombsPower = StringUtils.readInteger(in);
        int bombsCount = StringUtils.readInteger(in);
        int bombsLeft = StringUtils.readInteger(in);

        return new Player(playerId, playerName, x, y, size, livesLeft, score, hasCrashed, stunDuration, immuneDuration, bombsPower, bombsCount, bombsLeft);
    }
    
    /**
     * Requires '{', then reads one integer after each '>', and the first character that is not '>'
     * must be '}'; for example "{>[3]>[7]}" gives [3, 7] and "{}" gives an empty list. End of
     * stream inside the list throws, and since InputMismatchException is unchecked it need not be
     * declared.
     */
    public static List<Integer> readIntegers(Reader in) throws IOException {
        int c = in.read();
        if (c != '{')
            throw new InputMismatchException();
        ArrayList<Integer> res = new ArrayList<>();
        while ((c = in.read()) == '>') {
            res.add(StringUtils.readInteger(in));
        }
        if (c != '}')
            throw new InputMismatchException();
        return res;
    }

    /**
     * Same framing as readIntegers, with each element parsed by readWorldObject.
     */
    public static List<WorldObject> readWorldObjects(Reader in) throws IOException {
        int c = in.read();
        if (c != '{')
            throw new InputMismatchException();
        ArrayList<WorldObject> res = new ArrayList<>();
        while ((c = in.read()) == '>') {
            res.add(StringUtils.readWorldObject(in));
        }
        if (c != '}')
            throw new InputMismatchException();
        return res;
    }

    public static List<Obstacle> readObstacles(Reader in) throws IOException {
        int c = in.read();
        if (c != '{')
            throw new InputMismatchException();
        ArrayList<Obstacle> res = new ArrayList<>();
        while ((c = in.read()) == '>') {
            res.add(StringUtils.readObstacle(in));
        }
        if (c != '}')
            throw new InputMismatchException();
        return res;
    }

    public static List<Bomb> readBombs(Reader in) throws IOException {
        int c = in.read();
        if (c != '{')
            throw new InputMismatchException();
        ArrayList<Bomb> res = new ArrayList<>();
        while ((c = in.read()) == '>') {
            res.add(StringUtils.readBomb(in));
        }
        if (c != '}')
            throw new InputMismatchException();
        return res;
    }

    public static List<Bonus> readBonuses(Reader in) throws IOException {
        int c = in.read();
        if (c != '{')
            throw new InputMismatchException();
        ArrayList<Bonus> res = new ArrayList<>();
        while ((c = in.read()) == '>') {
            res.add(StringUtils.readBonus(in));
        }
        if (c != '}')
            throw new InputMismatchException();
        return res;
    }

    public static List<Explosion> readExplosions(Reader in) throws IOException {
        int c = in.read();
        if (c != '{')
            throw new InputMismatchException();
        ArrayList<Explosion> res = new ArrayList<>();
        while ((c = in.read()) == '>') {
            res.add(StringUtils.readExplosion(in));
        }
        if (c != '}')
            throw new InputMismatchException();
        return res;
    }

    /**
     * Same framing as readIntegers, with each element parsed by readPlayer; list order follows
     * stream order.
     */
    public static List<Player> readPlayers(Reader in) throws IOException {
        int c = in.read();
        if (c != '{')
            throw new InputMismatchException();
        ArrayList<Player> res = new ArrayList<>();
        while ((c = in.read()) == '>') {
            res.add(StringUtils.readPlayer(in));
        }
        if (c != '}')
            throw new InputMismatchException();
        return res;
    }

    /**
     * Reads the tick and the five lists in the order writeToken(World) produced them; any
     * reordering shifts every token after it.
     */
    public static World readWorld(Reader in) throws IOException, InputMismatchException {
        int tick = readInteger(in);
        List<Player> players = readPlayers(in);
        List<Obstacle> obstacles = readObstacles(in);
        List<Bomb> bombs = readBombs(in);
        List<Explosion> explosions = readExplosions(in);
        List<Bonus> bonuses = readBonuses(in);

        return new World(tick, players, obstacles, bombs, explosions, bonuses);
    }
    
    /**
     * Each local is read in its own statement, so the sequence of statements is the wire order and
     * must mirror writeToken(Rules) one for one.
     */
    public static Rules readRules(Reader in) throws IOException, InputMismatchException {
        int PLAYER_COUNT = readInteger(in);
        double PLAYER_SIZE = readDouble(in);
        int PLAYER_LIVES_COUNT = readInteger(in);
        double PLAYER_MAX_SPEED = readDouble(in);
        int PLAYER_AFTER_HIT_IMMUNE_DURATION = readInteger(in);
        int PLAYER_AFTER_HIT_STUN_DURATION = readInteger(in);
        double BOMB_SIZE = readDouble(in);
        int BOMB_DELAY = readInteger(in);
        int BOMBS_INITIAL_POWER = readInteger(in);
        int BOMBS_INITIAL_AMOUNT = readInteger(in);
        int BONUS_SIZE = readInteger(in);
        int BONUS_IMMUNE_DURATION = readInteger(in);
        int BONUS_BOMB_COUNT = readInteger(in);
        int BONUS_POWER_COUNT = readInteger(in);
        double EXPLOSION_SIZE = readDouble(in);
        int EXPLOSION_DURATION = readInteger(in);
        double BRICK_SIZE = readDouble(in);
        int BRICK_COUNT = readInteger(in);
        int WORLD_WIDTH_IN_BRICKS = readInteger(in);
        int WORLD_HEIGHT_IN_BRICKS = readInteger(in);
        int WALL_HIT_SCORE = readInteger(in);
        int PLAYER_HIT_SCORE = readInteger(in);
        int PLAYER_SELF_HIT_PENALTY = readInteger(in);
        int BONUS_PICKUP_SCORE = readInteger(in);
        double WIDTH = readDouble(in);
        double HEIGHT = readDouble(in);
        int GAME_DURATION = readInteger(in);

        return new Rules(
                PLAYER_COUNT,
                PLAYER_SIZE,
                PLAYER_LIVES_COUNT,
                PLAYER_MAX_SPEED,
                PLAYER_AFTER_HIT_IMMUNE_DURATION,
                PLAYER_AFTER_HIT_STUN_DURATION,
                BOMB_SIZE,
                BOMB_DELAY,
                BOMBS_INITIAL_POWER,
                BOMBS_INITIAL_AMOUNT,
                BONUS_SIZE,
                BONUS_IMMUNE_DURATION,
                BONUS_BOMB_COUNT,
                BONUS_POWER_COUNT,
                EXPLOSION_SIZE,
                EXPLOSION_DURATION,
                BRICK_SIZE,
                BRICK_COUNT,
                WORLD_WIDTH_IN_BRICKS,
                WORLD_HEIGHT_IN_BRICKS,
                WALL_HIT_SCORE,
                PLAYER_HIT_SCORE,
                PLAYER_SELF_HIT_PENALTY,
                BONUS_PICKUP_SCORE,
                WIDTH,
                HEIGHT,
                GAME_DURATION
        );
    }
}
