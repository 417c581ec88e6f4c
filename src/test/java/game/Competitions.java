package game;

import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Steps of the competition screens, behind the main-menu lock: a test opens the family menu
 * (137) itself. The player's match is not played: its result is set on the two teams and the
 * result screen 106 is entered, as the match end hands it on (restartRound, nextScreen 106).
 */
final class Competitions {
    /**
     * UP, DOWN, FIRE and BACK are the negative key codes Phone.press sends; STAR and SIX are the
     * character codes of '*' and '6'.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7, STAR = 42, SIX = 54;

    private Competitions() {
    }

    /**
     * Accepts an array of any number type; each element is widened through Number, so a byte
     * element keeps its sign.
     */
    static int[] ints(String path) {
        Object a = Phone.get(path);
        int[] out = new int[java.lang.reflect.Array.getLength(a)];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Number) java.lang.reflect.Array.get(a, i)).intValue();
        }
        return out;
    }

    /**
     * setState2 as Phone.call does it, but through a method handle: after 15 reflective calls the
     * JDK would define an accessor class in the MIDlet's class loader, which cannot see it.
     */
    static void screen(int id) throws Exception {
        Method m = Phone.type("GameCanvas").getDeclaredMethod("setState2", int.class);
        m.setAccessible(true);
        try {
            // The handle is invoked with the id alone, and any Throwable is rethrown unchecked so
            // the callers' throws clause covers it.
            MethodHandles.lookup().unreflect(m).invoke(id);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    static byte[][] teamStats() {
        return (byte[][]) Phone.get("GameCanvas.teamStats");
    }

    static void expect(int screen) throws Exception {
        // On failure the message shows which screen was actually reached.
        assertTrue("screen " + screen + ", on " + Phone.i("GameCanvas.gameState2"), Phone.waitForScreen(2, screen, 5000));
    }

    static void ok(int next) throws Exception {
        Phone.press(FIRE);
        expect(next);
    }

    /** From the main menu: family 0 cups / 1 leagues, the row of its list, "new": the overview. */
    static void start(int family, int row) throws Exception {
        screen(137);
        expect(137);
        // Leagues are one row below cups in the family menu.
        if (family == 1) {
            Phone.press(DOWN);
        }
        ok(129);
        for (int i = 0; i < row; i++) {
            Phone.press(DOWN);
        }
        ok(110);
        ok(114);
    }

    static void score(int a, int b) throws Exception {
        Field score = Phone.type("GameState").getField("score");
        // teamA takes a and teamB takes b, so a is the player's side of the result.
        score.setInt(Phone.get("GameState.teamA"), a);
        score.setInt(Phone.get("GameState.teamB"), b);
    }

    /** On 116 (next match): the player's match ends a:b; OK on 106 hands the result on. */
    static void result(int a, int b, int next) throws Exception {
        expect(116);
        score(a, b);
        screen(106);
        expect(106);
        ok(next);
    }

    /**
     * As result, but through the match's own start (104, 105, 51, loading, "ready") and end: the
     * final whistle (hintIndex 100) ends it through resetMatchState, and the menus reload into 106.
     */
    static void play(int a, int b, int next) throws Exception {
        expect(116);
        Phone.press(FIRE);
        assertTrue("ready", Phone.waitForScreen(10, -1, 20000));
        score(a, b);
        // A hintIndex of 100 makes resetMatchState treat this as the final whistle rather than a
        // period end.
        Phone.set("GameCanvas.hintIndex", 100);
        Phone.call("GameCanvas.resetMatchState");
        assertTrue(Phone.waitForScreen(2, 106, 20000));
        ok(next);
    }
}
