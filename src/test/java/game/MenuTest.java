/*
 * Drives the game's main menu and the screens it opens, using Phone to press keys and to read the
 * game's statics by name. One game is booted for the whole class, and the tests run in name order,
 * so each test starts where the previous one left the game. Most tests expect to end back on
 * main-menu screen 101. moveTo presses DOWN until the cursor reaches a row, and choose then
 * presses FIRE and waits for the expected screen. The last test answers No on the quit prompt, so
 * the game is still running when the class ends.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and the screens it opens, walked in order by one user in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Raw key codes handed to the canvas's keyPressed and keyReleased callbacks; the names give
     * the role each code plays in these tests.
     */
    private static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7, RIGHT_KEY = 54;

    @BeforeClass
    public static void boot() throws Exception {
        // This runs once, so every test shares this game and its cursor position, and the name
        // order of the methods matters.
        Phone.toMainMenu();
    }

    private static int row() {
        return Phone.i("GameCanvas.cursorRow");
    }

    private static void moveTo(int target) throws Exception {
        // The cap of 8 presses is enough on the 7-row main menu, because with wrapping 6 presses
        // reach any row. The cap only stops an endless loop when the target never shows, and the
        // assert then reports the row actually reached.
        for (int i = 0; i < 8 && row() != target; i++) {
            Phone.press(DOWN);
        }
        assertEquals(target, row());
    }

    /** Picks the highlighted main-menu row: the menu acts 10 frames after OK. */
    private static void choose(int row, int screen) throws Exception {
        moveTo(row);
        Phone.press(FIRE);
        assertTrue("screen " + screen, Phone.waitForScreen(2, screen, 5000));
    }

    @Test
    public void a_cursorMovesAndWraps() throws Exception {
        // Boot leaves the cursor on row 0, and this test depends on that.
        assertEquals(0, row());
        for (int i = 1; i <= 7; i++) {
            Phone.press(DOWN);
            // The modulo models the wrap: on the seventh press (i = 7) the cursor leaves row 6 and
            // lands on row 0.
            assertEquals(i % 7, row());
        }
        Phone.press(UP);
        assertEquals("up from the first row wraps to the last", 6, row());
        Phone.press(DOWN);
        assertEquals(0, row());
    }

    @Test
    public void b_lockedRowsShowALockAndRefuseSelection() throws Exception {
        // Rows 2 and 3 are locked. Waiting 15 frames is longer than the 10-frame delay before the
        // menu acts, so any screen change would already be visible.
        for (int locked = 2; locked <= 3; locked++) {
            moveTo(locked);
            Phone.press(FIRE);
            Phone.frames(15);
            assertEquals(101, Phone.i("GameCanvas.gameState2"));
            assertFalse(Phone.b("GameCanvas.highlighted"));
        }
        // The lock icon is drawn for exactly the items the menu lock refuses.
        int[] items = (int[]) Phone.get("GameCanvas.menuItems");
        // Builds one character per item in menu order, "L" where isBlockedTile reports a lock.
        // "--LL---" therefore marks rows 2 and 3, the same rows refused above.
        String locks = "";
        for (int item : items) {
            locks += Boolean.TRUE.equals(Phone.call("GameCanvas.isBlockedTile", item)) ? "L" : "-";
        }
        assertEquals("--LL---", locks);
    }

    @Test
    public void c_optionsToggleSoundLocksAndHelp() throws Exception {
        // Row 4 opens screen 120.
        choose(4, 120);
        assertTrue(Phone.b("GameCanvas.soundOn"));
        // On row 0, RIGHT_KEY leaves soundOn unchanged, and item 44 reports as blocked.
        Phone.press(RIGHT_KEY);
        assertTrue("music (row 0) is locked", Phone.b("GameCanvas.soundOn"));
        assertTrue(Boolean.TRUE.equals(Phone.call("GameCanvas.isBlockedTile", 44)));
        // On this screen, moveTo counts the options screen's own rows; row 2 flips soundOn on each
        // RIGHT_KEY press.
        moveTo(2);
        Phone.press(RIGHT_KEY);
        assertFalse("sound off", Phone.b("GameCanvas.soundOn"));
        Phone.press(RIGHT_KEY);
        assertTrue("sound on", Phone.b("GameCanvas.soundOn"));
        // Turning sound back on leaves currentSound at 9.
        assertEquals("the click plays", 9, Phone.i("GameCanvas.currentSound"));

        // Row 3 opens screen 121. The help text scrolls by itself, so scrollY drops below its
        // first value within 3 s with no key pressed.
        moveTo(3);
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(2, 121, 3000));
        final int top = Phone.i("GameCanvas.scrollY");
        assertTrue("help scrolls", Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameCanvas.scrollY") < top;
            }
        }));
        // Each BACK climbs one level: 121 to 120, then 120 to main menu 101.
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 120, 3000));
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 101, 3000));
    }

    @Test
    public void d_aboutScrollsAndShowsTheVersion() throws Exception {
        // Row 5 opens screen 119, which also scrolls on its own.
        choose(5, 119);
        final int top = Phone.i("GameCanvas.scrollY");
        assertTrue(Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameCanvas.scrollY") < top;
            }
        }));
        String shown = "";
        // Joins the lines with "|" so that a failure message shows every line, then looks for the
        // version text in any of them.
        for (String line : (String[]) Phone.get("GameCanvas.messages")) {
            shown += line + "|";
        }
        assertTrue(shown, shown.contains("1.0.0"));
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 101, 3000));
    }

    @Test
    public void e_hideAndShowRedrawAndKeepWorking() throws Exception {
        // hideNotify and showNotify are protected Canvas callbacks, so they are reached through
        // reflection and called the way the platform would call them.
        Method hide = Canvas.class.getDeclaredMethod("hideNotify");
        Method show = Canvas.class.getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        hide.invoke(Phone.canvas);
        show.invoke(Phone.canvas);
        // showNotify sets redrawCountdown above zero, and the frame loop then counts it back down
        // to zero within 2 s.
        assertTrue("showNotify asks for redraws", Phone.i("GameCanvas.redrawCountdown") > 0);
        assertTrue(Phone.waitFor(2000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameCanvas.redrawCountdown") == 0;
            }
        }));
        assertEquals(101, Phone.i("GameCanvas.gameState2"));
        int before = row();
        Phone.press(DOWN);
        // The menu still reacts after being hidden and shown: one DOWN moves the cursor one row,
        // with wrap, for example from 6 to 0.
        assertEquals((before + 1) % 7, row());
    }

    @Test
    public void f_quitConfirmNoReturnsToTheMenu() throws Exception {
        // Row 6 opens confirm screen 124 with the cursor on row 1, No. FIRE there returns to 101,
        // and the MIDlet is still the current one.
        choose(6, 124);
        assertEquals("No is the default", 1, row());
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(2, 101, 3000));
        assertFalse(Phone.destroyed());
    }
}
