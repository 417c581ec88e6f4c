package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LessonRestartTest {
    /**
     * Before two continues (a fresh start counts none), the right soft key in a lesson restarts
     * the match as a plain one. The test opens screen 131 by its own call.
     */
    @Test
    public void rightSoftKeyInALessonRestartsThePlainMatch() throws Exception {
        Phone.toMainMenu();
        // A single call, so the reflective path used here does not reach the repeat count that
        // Competitions.screen avoids.
        Phone.call("GameCanvas.setState2", 131);
        assertTrue(Phone.waitForScreen(2, 131, 3000));
        Phone.press(-5);
        // The loading ends on the ready screen, and the next FIRE starts the lesson.
        assertTrue(Phone.waitForScreen(10, -1, 30000));
        Phone.press(-5);
        assertTrue(Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                // gameState 4 means the match is running; the welcome message must be on screen
                // before the soft key is pressed.
                return Phone.i("GameCanvas.gameState") == 4 && Phone.b("GameState.messageShown");
            }
        }));
        assertEquals("the welcome of a first try", 276, Phone.i("GameState.messageId"));
        assertEquals(-1, Phone.i("GameState.tutorialStep"));
        // -7 is the right soft key, the code Competitions calls BACK.
        Phone.press(-7);
        assertTrue(Phone.waitForScreen(4, -1, 5000));
        assertEquals(0, Phone.i("GameCanvas.battleMode"));
        assertFalse(Phone.b("GameState.messageShown"));
        // The match was set up again: the welcome had moved the script on to -1.
        assertEquals(-2, Phone.i("GameState.tutorialStep"));
    }
}
