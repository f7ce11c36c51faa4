/*
 * The token format of the game log and the remote protocol: rules and worlds survive a write and a
 * read, and malformed input is refused.
 */
package dradedor.engine.bomberman.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import dradedor.engine.bomberman.model.Bomb;
import dradedor.engine.bomberman.model.Bonus;
import dradedor.engine.bomberman.model.BonusType;
import dradedor.engine.bomberman.model.Difficulty;
import dradedor.engine.bomberman.model.Explosion;
import dradedor.engine.bomberman.model.Player;
import dradedor.engine.bomberman.model.Rules;
import dradedor.engine.bomberman.model.World;

class StringUtilsTest {
    @Test
    void rulesAndWorldSurviveAWriteAndARead() throws IOException {
        Rules rules = new Rules();
        // Random(1) gives the same world on every run; the first name holds brackets and a
        // backslash, which the string format must escape.
        World generated = World.generate(rules, new String[] { "a[b]\\c", "B", "C", "D" }, new Random(1), Difficulty.MODERATE);
        List<Player> players = new ArrayList<>(Arrays.asList(generated.getPlayers()));
        // Fractional values (60.5, 70.25) and a negative one (-50) test how doubles and signs are
        // written.
        players.set(1, new Player(1, "B", 60.5, 70.25, 40, 2, -50, true, 3, 18, 2, 3, 1));
        // One bomb, explosion and bonus each, so every list reader and writer sees a non-empty
        // list.
        World busy = new World(7, players, Arrays.asList(generated.getObstacles()),
                List.of(new Bomb(75, 25, 50, 9, 1, List.of(1, 3))),
                List.of(new Explosion(125, 25, 50, 4, new TreeSet<>(Set.of(0, 2)))),
                List.of(new Bonus(225, 25, 30, BonusType.BonusPower, 6)));

        StringWriter out = new StringWriter();
        StringUtils.writeToken(out, rules);
        StringUtils.writeToken(out, busy);
        Reader in = new StringReader(out.toString());
        Rules readRules = StringUtils.readRules(in);
        World readWorld = StringUtils.readWorld(in);
        // The two reads must use up exactly what was written, with nothing left over.
        assertEquals(-1, in.read());

        StringWriter again = new StringWriter();
        StringUtils.writeToken(again, readRules);
        StringUtils.writeToken(again, readWorld);
        // Comparing the re-written text checks every written field without needing equals on the
        // model classes.
        assertEquals(out.toString(), again.toString());
        assertEquals("a[b]\\c", readWorld.getPlayers()[0].playerName);
        assertEquals(rules.GAME_DURATION, readRules.GAME_DURATION);
    }

    @Test
    void malformedInputIsRefused() {
        // Each case feeds one kind of malformed input: here and on the next line a bracket is
        // missing at one end.
        assertThrows(InputMismatchException.class, () -> StringUtils.readString(new StringReader("abc]")));
        assertThrows(InputMismatchException.class, () -> StringUtils.readString(new StringReader("[abc")));
        // An unknown escape and a trailing backslash are both refused.
        assertThrows(InputMismatchException.class, () -> StringUtils.unescapeString("a\\x"));
        assertThrows(InputMismatchException.class, () -> StringUtils.unescapeString("a\\"));
        assertThrows(InputMismatchException.class, () -> StringUtils.readInteger(new StringReader("[1.5]")));
        assertThrows(InputMismatchException.class, () -> StringUtils.readDouble(new StringReader("[x]")));
        // Booleans are case-sensitive, so "True" is refused.
        assertThrows(InputMismatchException.class, () -> StringUtils.readBoolean(new StringReader("[True]")));
        // Type codes outside their range (6 for world objects, -1 for bonuses) are refused.
        assertThrows(InputMismatchException.class, () -> StringUtils.readWorldObjectType(new StringReader("[6]")));
        assertThrows(InputMismatchException.class, () -> StringUtils.readBonusType(new StringReader("[-1]")));
        // List delimiters must match; a wrong opening or closing sign is refused.
        assertThrows(InputMismatchException.class, () -> StringUtils.readIntegers(new StringReader(">[1]}")));
        assertThrows(InputMismatchException.class, () -> StringUtils.readIntegers(new StringReader("{>[1]]")));
        assertThrows(InputMismatchException.class, () -> StringUtils.readAction(new StringReader("[1.0][0.0]")));
    }
}
