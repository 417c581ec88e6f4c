/*
 * Walks the main-menu cursor up to row 6, confirms quitting on screen 124, and waits until the
 * MIDlet is destroyed.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    /** Quit, then Yes on the confirm: exitApplication destroys the MIDlet. */
    @Test
    public void quitConfirmYesEndsTheProgram() throws Exception {
        Phone.toMainMenu();
        while (Phone.i("GameCanvas.cursorRow") != 6) {
            Phone.press(-1);
        }
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(2, 124, 3000));
        // UP on the confirm screen moves its cursor to row 0, where FIRE ends the program.
        Phone.press(-1);
        assertEquals(0, Phone.i("GameCanvas.cursorRow"));
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.destroyed();
            }
        }));
    }
}
