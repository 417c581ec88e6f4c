package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game from its JAD in MicroEmulator's headless mode, as the phone would: the jar is
 * loaded by MicroEmulator's MIDlet class loader, which also serves the jar's resources to the
 * game's getResourceAsStream calls. The game's classes therefore live in that loader, and tests
 * reach their statics by name. The game runs at its own pace on its own thread; tests wait for
 * what it shows. One start per JVM: the build forks a JVM per test class.
 */
final class Phone {
    static MIDlet midlet;
    static Canvas canvas;
    private static ClassLoader loader;

    private Phone() {
    }

    static void start() throws Exception {
        // Starts MicroEmulator headless on the JAD named by the game.jad property, defaulting to
        // target/football.jad.
        org.microemu.app.Headless.main(new String[] {System.getProperty("game.jad", "target/football.jad")});
        // The MIDlet starts on the emulator's own thread, so its arrival is polled for.
        waitFor(10000, new Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m.getClass().getName().equals("game.AppHost");
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        // Game classes must come from this loader; the same names loaded from the test class path
        // would be other classes with their own statics.
        loader = midlet.getClass().getClassLoader();
        Display display = Display.getDisplay(midlet);
        // Waits up to 5 seconds (500 × 10 ms) for the game to put up its canvas.
        for (int i = 0; i < 500 && display.getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        canvas = (Canvas) display.getCurrent();
    }

    static Class type(String name) throws Exception {
        return loader.loadClass("game." + name);
    }

    private static Field field(String owner, String name) throws Exception {
        Field f = type(owner).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static of a game class: "GameCanvas.gameState2". */
    static Object get(String path) {
        try {
            int dot = path.indexOf('.');
            // Splits at the first dot: "GameCanvas.gameState2" gives class GameCanvas and field
            // gameState2. Only static fields work, as the owner passed is null.
            return field(path.substring(0, dot), path.substring(dot + 1)).get(null);
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    static int i(String path) {
        // Works for any numeric field, byte, short or int alike.
        return ((Number) get(path)).intValue();
    }

    static boolean b(String path) {
        return ((Boolean) get(path)).booleanValue();
    }

    static void set(String path, Object value) {
        try {
            int dot = path.indexOf('.');
            field(path.substring(0, dot), path.substring(dot + 1)).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    /** Calls a static method of a game class with int, boolean or object arguments. */
    static Object call(String path, Object... args) {
        try {
            int dot = path.indexOf('.');
            String name = path.substring(dot + 1);
            for (Method m : type(path.substring(0, dot)).getDeclaredMethods()) {
                // Takes the first method with this name and argument count; overloads of equal
                // arity are not told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(path);
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to the given time for the game to reach a condition; false if it never does. */
    static boolean waitFor(long millis, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(10);
        }
        // One last check after the deadline, so a condition reached during the final sleep still
        // counts.
        return c.holds();
    }

    /** Waits until the game is on the given top state and menu screen (-1: any screen). */
    static boolean waitForScreen(final int state, final int screen, long millis) throws InterruptedException {
        return waitFor(millis, new Condition() {
            public boolean holds() {
                return i("GameCanvas.gameState") == state && (screen < 0 || i("GameCanvas.gameState2") == screen);
            }
        });
    }

    /** Waits for the given number of painted frames, or a change of top state. */
    static void frames(int n) throws InterruptedException {
        // Allows 300 ms per frame plus one second; on timeout it simply returns, leaving the
        // caller's asserts to fail.
        final int until = i("GameCanvas.frame") + n;
        final int state = i("GameCanvas.gameState");
        waitFor(n * 300L + 1000L, new Condition() {
            public boolean holds() {
                // A change of top state also ends the wait.
                return i("GameCanvas.frame") >= until || i("GameCanvas.gameState") != state;
            }
        });
    }

    private static void key(String method, int code) throws Exception {
        // keyPressed and keyReleased are protected in Canvas, so reflection stands in for the
        // platform.
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** A press and release of one key: the game takes a key only when none was held a frame before. */
    static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        // Held for two frames so the game sees the key down, then released for two so the next
        // press counts as new.
        frames(2);
        key("keyReleased", keyCode);
        frames(2);
    }

    /** Boots to the main menu as a new user does: a key on the title screen. */
    static void toMainMenu() throws Exception {
        start();
        if (!waitForScreen(8, -1, 30000)) {
            throw new AssertionError("title screen not reached, state " + i("GameCanvas.gameState"));
        }
        // FIRE leaves the title screen.
        press(-5);
        waitForScreen(2, 101, 5000);
    }

    static boolean destroyed() {
        // True once the current MIDlet is no longer the one started, including when there is none.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }
}
