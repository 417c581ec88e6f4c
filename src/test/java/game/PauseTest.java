/*
 * Drives the pause menu of a quick match through Phone. toMatch sets sceneIndex to 1 so that Play
 * starts a match, goes through the ready screen to state 4, and waits for open play. pause then
 * presses BACK, which shows state 2, screen 3. The tests run in name order on one game: d resumes
 * play, e pauses through hideNotify, f ends the match to the main menu, and g starts a new match
 * and exits, ending the MIDlet. ReplayTest reuses these static helpers. pixel reads
 * MicroEmulator's display image, so it sees what was last painted.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a quick match (behind the plays gate), walked in order by one user. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Package-private so that ReplayTest can reuse the same key codes.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7, RIGHT_KEY = 54;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
        toMatch();
    }

    /** Play with a play left, through the set-up screens, to open play. */
    static void toMatch() throws Exception {
        Phone.set("GameCanvas.sceneIndex", 1);
        // No cap here: the loop relies on the menu wrapping so that DOWN always reaches row 1.
        while (Phone.i("GameCanvas.cursorRow") != 1) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        // State 10 is the ready screen, allowed up to 60 s to appear. FIRE then leads to state 4
        // within 5 s.
        assertTrue("ready screen", Phone.waitForScreen(10, -1, 60000));
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(4, -1, 5000));
        toOpenPlay();
    }

    /** Kicks off when it is the human's kick-off, and waits for open play. */
    static void toOpenPlay() throws Exception {
        // "&&" binds tighter than "||", so this waits for phase 0, or for phase 2 together with
        // subPhase 5.
        assertTrue(Phone.waitFor(30000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameState.phase") == 0 || Phone.i("GameState.phase") == 2
                        && Phone.i("GameState.subPhase") == 5;
            }
        }));
        // FIRE is pressed only in the phase 2 case; it is the kick-off that leads on to phase 0 in
        // state 4.
        if (Phone.i("GameState.phase") != 0) {
            Phone.press(FIRE);
        }
        assertTrue(Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameCanvas.gameState") == 4 && Phone.i("GameState.phase") == 0;
            }
        }));
    }

    static void pause() throws Exception {
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 3, 3000));
    }

    static void moveTo(int row) throws Exception {
        // The pause menu has eight items, so 9 presses always reach the target when wrapping
        // works.
        for (int i = 0; i < 9 && Phone.i("GameCanvas.cursorRow") != row; i++) {
            Phone.press(DOWN);
        }
        assertEquals(row, Phone.i("GameCanvas.cursorRow"));
    }

    /** The phone's screen as the player sees it. */
    static BufferedImage screen() throws Exception {
        // Follows the device display's private context field to its display component.
        // getDisplayImage is looked up by name at run time, and its J2SE image wraps the
        // BufferedImage that is actually painted.
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        Object component = ((org.microemu.EmulatorContext) context.get(display)).getDisplayComponent();
        Object image = component.getClass().getMethod("getDisplayImage").invoke(component);
        return (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
    }

    static int pixel(int x, int y) throws Exception {
        // The mask drops the alpha byte and leaves 0xRRGGBB, so the values compare directly with
        // the colour constants used here.
        return screen().getRGB(x, y) & 0xFFFFFF;
    }

    static void notify(String name) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Phone.canvas);
    }

    @Test
    public void a_rightSoftKeyFreezesAndDimsTheSceneUnderTheScoreLine() throws Exception {
        // Waits two frames so the scene is painted before (20,120) is sampled as the unpaused
        // colour.
        Phone.frames(2);
        int pitch = pixel(20, 120);
        pause();
        assertTrue(Phone.b("GameCanvas.matchPaused"));
        final int tick = Phone.i("GameState.tick");
        Phone.frames(10);
        // After 10 frames the tick has not moved, so the simulation is frozen and only painting
        // goes on.
        assertEquals("the match stands still", tick, Phone.i("GameState.tick"));
        int dimmed = pixel(20, 120);
        // Only the green byte (mask 0xFF00) is compared. The test passes when either the sampled
        // pixel or the one just below it is darker than the unpaused sample.
        assertTrue("dimmed", (dimmed & 0xFF00) < (pitch & 0xFF00) || (pixel(20, 121) & 0xFF00) < (pitch & 0xFF00));
        // (2,28) must still hold the exact score-line colour, so that area is drawn over the
        // dimming.
        assertEquals("score line", 0x48BA04, pixel(2, 28));
        String[] names = (String[]) Phone.get("GameCanvas.names");
        assertTrue(names[0] != null && names[1] != null);
        Phone.press(BACK);
        // The same BACK key that paused the match now resumes it, and the tick moves again.
        assertTrue("right soft key resumes", Phone.waitForScreen(4, -1, 3000));
        Phone.frames(3);
        assertTrue(Phone.i("GameState.tick") > tick);
    }

    @Test
    public void b_lockedItemsShowALockAndDoNothing() throws Exception {
        pause();
        int[] items = (int[]) Phone.get("GameCanvas.menuItems");
        // The pause menu lists eight items, with rows 2 to 4 locked.
        assertArrayEquals(new int[] {26, 105, 107, 108, 106, 109, 110, 111}, items);
        String locks = "";
        for (int item : items) {
            locks += Boolean.TRUE.equals(Phone.call("GameCanvas.isBlockedTile", item)) ? "L" : "-";
        }
        assertEquals("--LLL---", locks);
        for (int row = 2; row <= 4; row++) {
            moveTo(row);
            Phone.press(FIRE);
            // After FIRE on a locked row and 3 frames, the game is still on state 2, screen 3.
            Phone.frames(3);
            assertEquals(2, Phone.i("GameCanvas.gameState"));
            assertEquals(3, Phone.i("GameCanvas.gameState2"));
        }
    }

    @Test
    public void c_optionsShowTheInMatchRowsAndReturnToThePause() throws Exception {
        // Row 5 opens options screen 120, which in a match shows four items.
        moveTo(5);
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(2, 120, 3000));
        assertArrayEquals("music, vibration, sound, help", new int[] {44, 45, 46, 47}, (int[]) Phone.get("GameCanvas.menuItems"));
        moveTo(2);
        Phone.press(RIGHT_KEY);
        assertFalse("sound off", Phone.b("GameCanvas.soundOn"));
        Phone.press(RIGHT_KEY);
        assertTrue("sound on", Phone.b("GameCanvas.soundOn"));
        // From options, BACK returns to pause screen 3, not to the main menu.
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 3, 3000));
    }

    @Test
    public void d_resumeGoesBackToTheMatch() throws Exception {
        // Row 1 resumes the match: state 4, and matchPaused is cleared.
        moveTo(1);
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(4, -1, 3000));
        assertFalse(Phone.b("GameCanvas.matchPaused"));
    }

    @Test
    public void e_hideNotifyPausesAndShowNotifyRedraws() throws Exception {
        // After resuming, the match may be in any phase, so this waits for open play again before
        // hiding.
        toOpenPlay();
        notify("hideNotify");
        // hideNotify alone pauses the match, giving the same state and screen as BACK.
        assertEquals(2, Phone.i("GameCanvas.gameState"));
        assertEquals(3, Phone.i("GameCanvas.gameState2"));
        Phone.frames(3);
        // Another application covered the screen; showing the game again repaints all of it.
        java.awt.Graphics cover = screen().getGraphics();
        cover.setColor(java.awt.Color.BLACK);
        cover.fillRect(0, 0, 176, 220);
        Phone.frames(3);
        // While paused, only the menu is repainted each frame, so (4,150) keeps the black (0)
        // painted over it until showNotify repaints the whole frozen scene.
        assertEquals("only the menu is redrawn each frame", 0, pixel(4, 150));
        notify("showNotify");
        Phone.frames(3);
        assertTrue("the frozen scene is back", pixel(4, 150) != 0);
        assertEquals("still paused", 3, Phone.i("GameCanvas.gameState2"));
    }

    @Test
    public void f_endMatchAsksFirstThenRestartsToTheMainMenu() throws Exception {
        // Row 6 asks for confirmation with confirmType 0 and the cursor on row 1, No; FIRE on No
        // goes back to screen 3.
        moveTo(6);
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(2, 124, 3000));
        assertEquals(0, Phone.i("GameCanvas.confirmType"));
        assertEquals("No is the default", 1, Phone.i("GameCanvas.cursorRow"));
        Phone.press(FIRE);
        assertTrue("No goes back to the pause", Phone.waitForScreen(2, 3, 3000));
        moveTo(6);
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(2, 124, 3000));
        // UP moves to row 0, Yes. FIRE then passes through state 5 and reaches main menu 101
        // within 10 s, with matchPaused cleared.
        Phone.press(UP);
        Phone.press(FIRE);
        assertTrue("restartRound loads the menus", Phone.waitForScreen(5, -1, 3000));
        assertTrue(Phone.waitForScreen(2, 101, 10000));
        assertFalse(Phone.b("GameCanvas.matchPaused"));
    }

    @Test
    public void g_exitEndsTheProgramAtOnce() throws Exception {
        // f left the game on the main menu, so a new match is started. Row 0 of its pause menu
        // exits at once, so this test has to run last.
        toMatch();
        pause();
        assertEquals("the first row is exit", 0, Phone.i("GameCanvas.cursorRow"));
        Phone.press(FIRE);
        assertTrue(Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.destroyed();
            }
        }));
    }
}
