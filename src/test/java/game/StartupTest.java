/*
 * Boots the game and polls GameCanvas.gameState until the title (state 8), marking every state
 * passed on the way, then checks that a key leaves the title for the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    /** Boot: logo and bar, menu loading, publisher screen, title; a key opens the main menu. */
    @Test
    public void bootShowsPublisherAndTitleThenMenu() throws Exception {
        Phone.start();
        // Indexed by state value, so states 0 to 11 can be marked.
        final boolean[] seen = new boolean[12];
        assertTrue(Phone.waitFor(30000, new Phone.Condition() {
            public boolean holds() {
                seen[Phone.i("GameCanvas.gameState")] = true;
                return Phone.i("GameCanvas.gameState") == 8;
            }
        }));
        assertTrue("logo and boot loading", seen[1]);
        assertTrue("menu loading", seen[5]);
        assertTrue("publisher screen", seen[11]);
        // Lets frames run to show the title does not move on by itself.
        Phone.frames(3);
        assertEquals("the title waits for a key", 8, Phone.i("GameCanvas.gameState"));
        Phone.press(-5);
        assertTrue(Phone.waitForScreen(2, 101, 3000));
    }
}
