package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick match behind the plays gate, from the set-up screens to the result screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    private static final int FIRE = -5, RIGHT = -4, UP = -1;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
    }

    private static Object member(Object owner, String name) throws Exception {
        Class c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    private static int num(Object owner, String name) throws Exception {
        return ((Number) member(owner, name)).intValue();
    }

    private static Object team(int side) {
        return side == 0 ? Phone.get("GameState.teamA") : Phone.get("GameState.teamB");
    }

    private static Object piece(int side, int slot) throws Exception {
        return ((Object[]) member(team(side), "players"))[slot];
    }

    private static boolean phase(final int phase, long millis) throws InterruptedException {
        return Phone.waitFor(millis, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameCanvas.gameState") == 4 && Phone.i("GameState.phase") == phase;
            }
        });
    }

    /** Holds a key down for some frames, as a player running or charging a kick does. */
    private static void hold(int code, int frames) throws Exception {
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(Phone.canvas, code);
        Phone.frames(frames);
        released.invoke(Phone.canvas, code);
        Phone.frames(2);
    }

    /** Kicks off when it is the human's kick-off; waits for open play. */
    private static void toOpenPlay() throws Exception {
        assertTrue(Phone.waitFor(30000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameState.phase") == 0 || Phone.i("GameState.phase") == 2
                        && Phone.i("GameState.subPhase") == 5;
            }
        }));
        if (Phone.i("GameState.phase") != 0) {
            Phone.press(FIRE);
        }
        assertTrue(phase(0, 20000));
    }

    @Test
    public void a_setUpScreensLeadToTheLoadingAndReadyScreensAndFireStartsTheMatch() throws Exception {
        Phone.set("GameCanvas.sceneIndex", 1);
        Phone.press(-2);
        Phone.press(FIRE);
        // 103 picks teams 0 and 1, 104 the colours, 102 reloads them, 105 the tactic, 51 loads.
        assertTrue(Phone.waitForScreen(6, -1, 10000));
        assertEquals(0, Phone.i("GameCanvas.battleMode"));
        String[] names = (String[]) Phone.get("GameCanvas.names");
        assertTrue(names[0] != null && names[1] != null);
        assertTrue("ready screen", Phone.waitForScreen(10, -1, 60000));
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(4, -1, 5000));
        // The teams line up beside the pitch first.
        assertEquals(14, Phone.i("GameState.phase"));
    }

    @Test
    public void b_bothTeamsAndTheBallPlayAndTheKeysMoveTheControlledPiece() throws Exception {
        toOpenPlay();
        Object ball = Phone.get("Actor.ball");
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                int x = num(piece(side, slot), "x");
                assertTrue("on the pitch", Math.abs(x) <= 135168);
            }
        }
        Object controlled = Phone.get("Piece.controlled");
        assertEquals(team(0), member(controlled, "team"));
        // Right on the cursor runs the piece to the screen's right (+x and +y).
        int x0 = num(controlled, "x");
        int y0 = num(controlled, "y");
        hold(RIGHT, 6);
        assertTrue(num(controlled, "x") > x0 && num(controlled, "y") > y0);
        assertTrue(num(ball, "x") != 0 || num(ball, "y") != 0);
    }
}
