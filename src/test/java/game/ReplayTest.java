/*
 * Checks the replay recording and playback of a quick match, reached through PauseTest's helpers
 * with replayEnabled set after the match starts. In open play, each frame appends one packet of
 * shorts to the 1290-entry ring commandQueue and moves queueWritePos. After a goal, the game opens
 * replay screen 50 with replayReadPos at queueReadPos. The tests run in name order on this one
 * match: recording, a goal scored through scoreGoal, auto-play, stepping, the replay menu, the
 * return to the match, and finally a quit that ends the MIDlet.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The replay ring of a quick match and the replay shown after a goal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReplayTest {
    /**
     * LEFT and RIGHT step replayReadPos back and forth.
     */
    private static final int FIRE = -5, LEFT = -3, RIGHT = -4, BACK = -7;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
        // The demo turns replays off with the menus; like the plays gate, the test opens it.
        PauseTest.toMatch();
        Phone.set("GameState.replayEnabled", true);
    }

    private static int position() {
        // The replay's current read position in the ring.
        return Phone.i("GameCanvas.replayReadPos");
    }

    @Test
    public void a_eachFrameOfPlayIsRecordedIntoTheRing() throws Exception {
        // This is the game's own array object, so it keeps seeing the packets written later in the
        // loop.
        short[] ring = (short[]) Phone.get("GameCanvas.commandQueue");
        for (int n = 0; n < 5; n++) {
            // Each pass waits for queueWritePos to move, then checks the packet that began at its
            // old value.
            final int written = Phone.i("GameCanvas.queueWritePos");
            assertTrue(Phone.waitFor(1000, new Phone.Condition() {
                public boolean holds() {
                    return Phone.i("GameCanvas.queueWritePos") != written;
                }
            }));
            // A packet holds the view origin and 4 shorts per sprite, its length at both ends.
            int length = ring[written];
            // A length of 12, for example, is 4 fixed shorts plus 2 sprites, and the copy of 12
            // then sits at (written + 11) % 1290. The modulo wraps the index past 1289 back to the
            // start.
            assertEquals(0, (length - 4) % 4);
            assertTrue("sprites were drawn", length > 4);
            assertEquals(length, ring[(written + length - 1) % 1290]);
        }
    }

    @Test
    public void b_aGoalsCutSceneOpensTheReplayAtItsStart() throws Exception {
        scoreGoal();
        assertTrue(Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                // Phase 1 follows the goal, and team A's score reads 1 through the public score
                // field of the team object.
                return Phone.i("GameState.phase") == 1;
            }
        }));
        assertEquals(1, ((Number) Phone.type("GameState").getField("score").get(Phone.get("GameState.teamA"))).intValue());
        Phone.press(BACK);
        // BACK during the celebration is ignored, so the state stays 4 rather than pausing.
        assertEquals("no pause while the goal is cheered", 4, Phone.i("GameCanvas.gameState"));
        assertTrue(Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                // Phase 16 comes before the replay screen. The replay then opens with
                // replayReadPos equal to queueReadPos.
                return Phone.i("GameState.phase") == 16;
            }
        }));
        assertTrue(Phone.waitForScreen(2, 50, 10000));
        assertEquals(Phone.i("GameCanvas.queueReadPos"), position());
    }

    @Test
    public void c_fireStartsAutoPlayWhichRunsToTheEndWithTheBar() throws Exception {
        // The replay waits on its first position until FIRE.
        int start = position();
        Phone.frames(3);
        assertEquals("stands still", start, position());
        Phone.press(FIRE);
        // Auto-play is finished when the read position has caught up with queueWritePos and
        // replayAutoPlay is false again.
        assertTrue(Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return position() == Phone.i("GameCanvas.queueWritePos") && !Phone.b("GameCanvas.replayAutoPlay");
            }
        }));
        Phone.frames(2);
        // At the end, the bar pixel at (59,214) shows its full colour.
        assertEquals("the bar is full", 0xE48C06, PauseTest.pixel(59, 214));
    }

    @Test
    public void d_leftAndRightStep() throws Exception {
        int end = position();
        // One LEFT moves the read position back, and the bar pixel is no longer full; RIGHT then
        // moves it forward again.
        Phone.press(LEFT);
        int back = position();
        assertTrue("back", back != end);
        Phone.frames(2);
        assertTrue("the bar shrinks", PauseTest.pixel(59, 214) != 0xE48C06);
        Phone.press(RIGHT);
        assertTrue("forward", position() != back);
    }

    @Test
    public void e_hideNotifyOpensTheReplayMenu() throws Exception {
        // Hiding during a replay opens pause screen 3 with replayMenu set and a shorter list of
        // four items.
        PauseTest.notify("hideNotify");
        assertTrue(Phone.waitForScreen(2, 3, 3000));
        assertTrue(Phone.b("GameCanvas.replayMenu"));
        Phone.frames(2);
        assertArrayEquals(new int[] {26, 105, 110, 111}, (int[]) Phone.get("GameCanvas.menuItems"));
        PauseTest.notify("showNotify");
        // BACK is ignored on this menu. Resume on row 1 returns to screen 50 at the same read
        // position, with replayMenu cleared.
        Phone.press(BACK);
        assertEquals("the replay menu ignores the right soft key", 3, Phone.i("GameCanvas.gameState2"));
        int at = position();
        PauseTest.moveTo(1);
        Phone.press(FIRE);
        assertTrue("resume goes back to the replay", Phone.waitForScreen(2, 50, 3000));
        assertEquals(at, position());
        assertFalse(Phone.b("GameCanvas.replayMenu"));
    }

    @Test
    public void f_rightSoftKeyReturnsToTheMatch() throws Exception {
        // BACK on the replay screen returns to state 4, sets replayDone, and the match goes on in
        // phase 2.
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(4, -1, 3000));
        assertTrue(Phone.b("GameState.replayDone"));
        assertTrue("the match goes on with the kick-off", Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameState.phase") == 2;
            }
        }));
    }

    /** Rides on this match, so that the pause test needs no third one. */
    @Test
    public void g_quitFromThePauseMenuAsksFirstThenEndsTheProgram() throws Exception {
        // From the kick-off back to open play, then pause. Row 7 asks with confirmType 1; UP
        // selects Yes, and FIRE ends the MIDlet.
        PauseTest.toOpenPlay();
        PauseTest.pause();
        PauseTest.moveTo(7);
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(2, 124, 3000));
        assertEquals(1, Phone.i("GameCanvas.confirmType"));
        Phone.press(PauseTest.UP);
        Phone.press(FIRE);
        assertTrue(Phone.waitFor(3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.destroyed();
            }
        }));
    }

    /**
     * The ball is put in the goal the human attacks while the match is paused, so the frame loop
     * does not race the move; the match then finds the goal itself.
     */
    private static void scoreGoal() throws Exception {
        PauseTest.pause();
        // The sign of x is flipped by team A's facingUp so that the ball lands in the goal team A
        // attacks; y is 0.
        int goalX = 135168 + 1024;
        Object teamA = Phone.get("GameState.teamA");
        boolean up = teamA.getClass().getField("facingUp").getBoolean(teamA);
        Phone.call("Actor.setBallPosition", up ? goalX : -goalX, 0);
        // The ball's holder is cleared so that nothing holds the ball at its new position.
        Phone.set("Piece.holder", null);
        // Resuming lets the match loop find the goal on its own.
        Phone.press(BACK);
    }
}
