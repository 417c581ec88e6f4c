package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Training behind the main-menu lock: the test opens screen 131 by its own call. Lessons,
 * practice and the way back to 131, walked in order by one user in one run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    /**
     * One boot serves the whole class. Each test starts where the previous one left off, which is
     * why the name prefixes fix the order.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
    }

    /**
     * getField finds only public fields, so players and the read field must stay public.
     */
    private static int piece(String team, int slot, String field) throws Exception {
        Object t = Phone.get("GameState." + team);
        Object[] players = (Object[]) t.getClass().getField("players").get(t);
        return ((Number) players[slot].getClass().getField(field).get(players[slot])).intValue();
    }

    /** From screen 131: picks a row, waits through loading to "ready", and starts with 5. */
    private static void start(int row) throws Exception {
        // At most three presses, because the three rows wrap. If the row is never reached, the
        // current row is started.
        for (int i = 0; i < 3 && Phone.i("GameCanvas.cursorRow") != row; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        assertTrue("ready screen", Phone.waitForScreen(10, -1, 30000));
        Phone.press(FIRE);
        assertTrue("match", Phone.waitForScreen(4, -1, 5000));
    }

    private static boolean at131() {
        return Phone.i("GameCanvas.gameState") == 2 && Phone.i("GameCanvas.gameState2") == 131;
    }

    /**
     * Plays a lesson as a user who reads and closes each message and takes the kick-offs, until
     * it ends back on screen 131; returns the ids of the messages in the order shown. notes
     * collects per step what the drill set up; help asks once for the task again in open play.
     */
    private static List<Integer> playLesson(boolean help, List<String> notes) throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        // The 150-second cap turns a stuck lesson into a failed assertion instead of a hang.
        long end = System.currentTimeMillis() + 150000;
        while (!at131() && System.currentTimeMillis() < end) {
            int step = Phone.i("GameState.tutorialStep");
            int phase = Phone.i("GameState.phase");
            if (Phone.i("GameCanvas.gameState") == 4 && Phone.b("GameState.messageShown")) {
                int id = Phone.i("GameState.messageId");
                seen.add(id);
                // Holds the key until this message closes or another replaces it, so an id is
                // recorded once per showing. A later repeat, such as 304 twice, counts again.
                while (Phone.i("GameCanvas.gameState") == 4 && Phone.b("GameState.messageShown")
                        && Phone.i("GameState.messageId") == id) {
                    Phone.press(LEFT_SOFT);
                }
            } else if (phase == 0 && help && step == 11) {
                // Cleared so that only the first open play at step 11 asks for help.
                help = false;
                Phone.press(LEFT_SOFT);
                assertTrue("the help key shows the task", Phone.b("GameState.messageShown"));
                assertEquals(304, Phone.i("GameState.messageId"));
            } else if (phase == 0 && step >= 33) {
                int onPitch = 0;
                for (int slot = 0; slot < 11; slot++) {
                    Object t = Phone.get("GameState.teamA");
                    Object p = ((Object[]) t.getClass().getField("players").get(t))[slot];
                    onPitch += p.getClass().getField("onPitch").getBoolean(p) ? 1 : 0;
                }
                String note = step + ":" + onPitch + (Phone.b("GameState.extraAttackersActive") ? "+" : "");
                if (!notes.contains(note)) {
                    notes.add(note);
                }
                Thread.sleep(50);
            } else if (phase != 0 && Phone.i("GameState.subPhase") == 5) {
                Phone.press(FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        assertTrue("back on the training screen", at131());
        return seen;
    }

    private static void assertDrillEnd(List<Integer> seen, int index) {
        int id = seen.get(index);
        // Any of these four ids passes, since the drill's outcome depends on how play went.
        assertTrue("drill result " + seen, id == 324 || id == 325 || id == 287 || id == 296);
    }

    @Test
    public void a_trainingScreenShowsThreeRowsAndGoesBack() throws Exception {
        Phone.call("GameCanvas.setState2", 131);
        assertTrue(Phone.waitForScreen(2, 131, 3000));
        Phone.frames(2);
        assertArrayEquals(new int[] {50, 51, 52}, (int[]) Phone.get("GameCanvas.menuItems"));
        for (int i = 1; i <= 3; i++) {
            Phone.press(DOWN);
            // The third press wraps from the last row back to row 0.
            assertEquals(i % 3, Phone.i("GameCanvas.cursorRow"));
        }
        Phone.press(UP);
        assertEquals("up from the first row wraps to the last", 2, Phone.i("GameCanvas.cursorRow"));
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 101, 3000));
        Phone.call("GameCanvas.setState2", 131);
        assertTrue(Phone.waitForScreen(2, 131, 3000));
    }

    @Test
    public void b_lessonZeroIsAShootingDrill() throws Exception {
        // No main-menu row picked yet: a first try, which loading also holds to lesson 0.
        start(0);
        assertEquals(6, Phone.i("GameCanvas.battleMode"));
        assertEquals(0, Phone.i("GameState.lessonIndex"));
        List<Integer> seen = playLesson(true, new ArrayList<String>());
        // Welcome (a first try), the help key, the task, the task again from the help key, the
        // result, the end.
        assertEquals(seen.toString(), 6, seen.size());
        assertEquals(seen.subList(0, 4).toString(), "[276, 314, 304, 304]");
        assertDrillEnd(seen, 4);
        assertEquals(313, (int) seen.get(5));
        assertEquals(11, Phone.i("GameState.eventType"));
    }

    @Test
    public void c_lessonOneShootsThenDefendsAloneAndAsATeam() throws Exception {
        // Until a main-menu row is picked, loading forces lesson 0 whatever 131 picks; a user picks
        // one on the way (the main menu counts the row picked as the continues: Options is 4).
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 101, 3000));
        // Up to eight presses to reach row 4, the row this test relies on.
        for (int i = 0; i < 8 && Phone.i("GameCanvas.cursorRow") != 4; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(2, 120, 5000));
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 101, 3000));
        Phone.call("GameCanvas.setState2", 131);
        assertTrue(Phone.waitForScreen(2, 131, 3000));
        start(1);
        assertEquals(1, Phone.i("GameState.lessonIndex"));
        List<String> notes = new ArrayList<String>();
        List<Integer> seen = playLesson(false, notes);
        // No welcome after two continues.
        assertEquals(seen.toString(), 8, seen.size());
        assertEquals("[314, 304]", seen.subList(0, 2).toString());
        assertDrillEnd(seen, 2);
        assertEquals(315, (int) seen.get(3));
        assertDrillEnd(seen, 4);
        assertEquals(315, (int) seen.get(5));
        assertDrillEnd(seen, 6);
        assertEquals(313, (int) seen.get(7));
        // One against one: keeper and one defender; then three attackers against the whole team.
        assertEquals("[33:2, 40:2+]", notes.toString());
    }

    @Test
    public void d_practicePlaysWithoutClockOrBudgetAndEndsOnTraining() throws Exception {
        start(2);
        assertEquals(2, Phone.i("GameCanvas.battleMode"));
        assertTrue("kick-off", Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                if (Phone.i("GameState.phase") == 2 && Phone.i("GameState.subPhase") == 5) {
                    // holds() cannot throw checked exceptions, so press failures are rethrown
                    // unchecked.
                    try {
                        Phone.press(FIRE);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return Phone.i("GameState.phase") == 0;
            }
        }));
        long budget = (Long) Phone.get("GameCanvas.defaultTimeLimit");
        // Reads the two fields exactly as they are read again below, so a change in either one
        // shows.
        int clock = Phone.i("GameCanvas.cellSize") * 60 + Phone.i("GameCanvas.attackTag");
        int keeper = piece("teamB", 0, "frameCount");
        int outfield = piece("teamB", 5, "frameCount");
        Phone.frames(60);
        assertEquals("no budget", budget, ((Long) Phone.get("GameCanvas.defaultTimeLimit")).longValue());
        assertEquals("no clock", clock, Phone.i("GameCanvas.cellSize") * 60 + Phone.i("GameCanvas.attackTag"));
        assertTrue("team B plays through its keeper", piece("teamB", 0, "frameCount") > keeper);
        // Slot 5 stands for the outfield. Its frame count must not move while the keeper's does.
        assertEquals("and only through it", outfield, piece("teamB", 5, "frameCount"));
        assertFalse(Phone.destroyed());

        // End match from the short pause menu {26, 105, 109, 110, 111}, then Yes.
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 3, 3000));
        // Three presses from the first row land on the fourth entry, 110.
        for (int i = 0; i < 3; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(2, 124, 3000));
        Phone.press(UP);
        Phone.press(FIRE);
        assertTrue("a finished practice returns to training", Phone.waitForScreen(2, 131, 20000));
    }

    @Test
    public void e_afterTwoContinuesTheRightSoftKeyLeavesALessonForTraining() throws Exception {
        start(0);
        assertTrue(Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.b("GameState.messageShown");
            }
        }));
        // BACK is the right soft key. After two continues it leaves the lesson straight for 131.
        Phone.press(BACK);
        assertTrue(Phone.waitForScreen(2, 131, 20000));
    }
}
