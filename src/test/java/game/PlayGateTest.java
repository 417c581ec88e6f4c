package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayGateTest {
    /** The demo's plays gate: Play with no plays left ends the program through screen 333. */
    @Test
    public void playWithNoPlaysLeftEndsTheProgram() throws Exception {
        Phone.toMainMenu();
        // A fresh start has sceneIndex 0, so Play, one DOWN away at row 1, meets the gate.
        assertEquals(0, Phone.i("GameCanvas.sceneIndex"));
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.destroyed();
            }
        }));
    }
}
