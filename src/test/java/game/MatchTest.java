/*
 * These tests play one quick match and then a second one, driven by key presses and by direct
 * writes into the running game: reflection moves the ball and the pieces and changes the game's
 * own fields. They run in name order on shared state. a sets the match up and starts it; b to f
 * check movement, the camera, passing, shooting, the CPU attack, restarts and goals; g plays
 * half-time and a shoot-out; h checks the result screen. Test i starts a second match and runs its
 * budget down until the program ends, so it must run last. Each step waits by polling conditions
 * with timeouts, not by counting fixed frames.
 */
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
    /**
     * These are the key codes for fire, right and star. GOAL_X is the x of the goal lines, at plus
     * and minus GOAL_X, and TOUCH_Y is the y of the touchline; the tests place the ball just
     * beyond both to force restarts.
     */
    private static final int FIRE = -5, RIGHT = -4, STAR = 42, GOAL_X = 135168, TOUCH_Y = 86016;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
    }

    /**
     * The lookup climbs the superclasses until one of them declares the field. If no class has the
     * name, getSuperclass reaches null and the next lookup throws a NullPointerException.
     */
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

    /**
     * Side 0 is teamA, the human's team, and side 1 is teamB.
     */
    private static Object team(int side) {
        return side == 0 ? Phone.get("GameState.teamA") : Phone.get("GameState.teamB");
    }

    private static Object piece(int side, int slot) throws Exception {
        return ((Object[]) member(team(side), "players"))[slot];
    }

    /**
     * The check requires gameState 4 as well, so a phase number is only accepted while a match is
     * running.
     */
    private static boolean phase(final int phase, long millis) throws InterruptedException {
        return Phone.waitFor(millis, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameCanvas.gameState") == 4 && Phone.i("GameState.phase") == phase;
            }
        });
    }

    /**
     * Uses the same superclass walk as member, but writes an int.
     */
    private static void setField(Object owner, String name, int value) throws Exception {
        Class c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(owner, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /** The test's own hand: the ball, free and still, at a world point. */
    private static void putBall(int x, int y) throws Exception {
        // Clearing the holder first releases the ball from any piece. Its velocity and height are
        // then zeroed, so it rests exactly at (x, y).
        Phone.set("Piece.holder", null);
        Object ball = Phone.get("Actor.ball");
        for (String v : new String[] {"vx", "vy", "vz", "z"}) {
            setField(ball, v, 0);
        }
        setField(ball, "y", y);
        setField(ball, "x", x);
    }

    /**
     * Puts the controlled piece and the ball at (x, 0) in open play and waits until he has it;
     * again when a CPU piece standing there takes it first.
     */
    private static Object giveBall(int x) throws Exception {
        // The loop makes up to three tries, each from open play. If the ball never reaches the
        // controlled piece, it fails with an AssertionError.
        for (int tries = 0; tries < 3; tries++) {
            playOn();
            Object piece = Phone.get("Piece.controlled");
            setField(piece, "y", 0);
            setField(piece, "x", x);
            putBall(x, 0);
            if (Phone.waitFor(5000, new Phone.Condition() {
                public boolean holds() {
                    // The ball must be held, and by the piece the human controls, not by a CPU
                    // piece.
                    return Phone.get("Piece.holder") != null && Phone.get("Piece.holder") == Phone.get("Piece.controlled");
                }
            })) {
                return Phone.get("Piece.controlled");
            }
        }
        throw new AssertionError("the controlled piece never got the ball");
    }

    /** +1 when the side attacks the +x goal. */
    private static int attacks(int side) throws Exception {
        // facingUp true means the side attacks the +x goal.
        return ((Boolean) member(team(side), "facingUp")).booleanValue() ? 1 : -1;
    }

    private static int score(int side) throws Exception {
        return num(team(side), "score");
    }

    /** Plays the human's restart or kick-off when it waits for fire, until open play. */
    private static void playOn() throws Exception {
        // This waits at most 60 seconds. Fire is pressed only when subPhase is 5 and side 0 has
        // the ball; otherwise the frames run on and the CPU takes its own restarts.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && Phone.i("GameState.phase") != 0) {
            if (Phone.i("GameState.subPhase") == 5 && Phone.i("GameState.possessionSide") == 0) {
                Phone.press(FIRE);
            }
            Phone.frames(5);
        }
        assertEquals(0, Phone.i("GameState.phase"));
    }

    /** At a moment when the game only waits for the human's throw-in, the whistle for time. */
    private static void endPeriod(int period) throws Exception {
        // During open play, each poll puts the ball over the touchline with side 1 touching it
        // last, so the human gets the throw-in. Then, while a restart (phase 2 to 5) waits on side
        // 0, hintIndex picks the period and startSituation(9, ...) ends it: g uses 1 for half-time
        // and 4 for the end of extra time.
        assertTrue(Phone.waitFor(120000, new Phone.Condition() {
            public boolean holds() {
                if (Phone.i("GameState.phase") == 0) {
                    try {
                        Phone.set("GameState.lastTouchSide", 1);
                        putBall(0, TOUCH_Y + 4096);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return Phone.i("GameState.phase") >= 2 && Phone.i("GameState.phase") <= 5
                        && Phone.i("GameState.subPhase") == 5 && Phone.i("GameState.possessionSide") == 0;
            }
        }));
        Phone.set("GameCanvas.hintIndex", period);
        Phone.call("GameState.startSituation", 9, 0, 0, 0);
    }

    /**
     * This calls Canvas's protected key handlers directly on the canvas, so a key can stay down
     * across frames, which Phone.press does not allow.
     */
    private static void key(String method, int code) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(Phone.canvas, code);
    }

    /** Holds a key down for some frames, as a player running or charging a kick does. */
    private static void hold(int code, int frames) throws Exception {
        key("keyPressed", code);
        Phone.frames(frames);
        key("keyReleased", code);
        // Two frames after the release let the game act on it.
        Phone.frames(2);
    }

    @Test
    public void a_setUpScreensLeadToTheLoadingAndReadyScreensAndFireStartsTheMatch() throws Exception {
        // Scene 1, then DOWN and FIRE from the main menu, start the quick match.
        Phone.set("GameCanvas.sceneIndex", 1);
        Phone.press(-2);
        Phone.press(FIRE);
        // 103 picks teams 0 and 1, 104 the colours, 102 reloads them, 105 the tactic, 51 loads.
        assertTrue(Phone.waitForScreen(6, -1, 10000));
        assertEquals(0, Phone.i("GameCanvas.battleMode"));
        String[] names = (String[]) Phone.get("GameCanvas.names");
        assertTrue(names[0] != null && names[1] != null);
        // The loading can take long, so the ready screen 10 gets up to 60 seconds.
        assertTrue("ready screen", Phone.waitForScreen(10, -1, 60000));
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(4, -1, 5000));
        // The teams line up beside the pitch first.
        assertEquals(14, Phone.i("GameState.phase"));
    }

    @Test
    public void b_bothTeamsAndTheBallPlayAndTheKeysMoveTheControlledPiece() throws Exception {
        // b starts from a's line-up, and PauseTest.toOpenPlay brings it to open play.
        PauseTest.toOpenPlay();
        Object ball = Phone.get("Actor.ball");
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                int x = num(piece(side, slot), "x");
                // Every piece of both sides must be within the goal lines, with |x| at most
                // GOAL_X.
                assertTrue("on the pitch", Math.abs(x) <= 135168);
            }
        }
        Object controlled = Phone.get("Piece.controlled");
        // The human controls a piece of team 0.
        assertEquals(team(0), member(controlled, "team"));
        // Right on the cursor runs the piece to the screen's right (+x and +y).
        int x0 = num(controlled, "x");
        int y0 = num(controlled, "y");
        hold(RIGHT, 6);
        assertTrue(num(controlled, "x") > x0 && num(controlled, "y") > y0);
        // The ball has left the centre spot, so it is moving in play.
        assertTrue(num(ball, "x") != 0 || num(ball, "y") != 0);
    }

    /**
     * Every cell of cellGrid that is not -1 counts as a shown card.
     */
    private static int cardsShown() {
        int shown = 0;
        for (byte cell : (byte[]) Phone.get("GameCanvas.cellGrid")) {
            shown += cell != -1 ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void ba_theCrowdsMosaicTurnsFromOnePictureToTheOther() throws Exception {
        // The flag fills all 26x20 cards, then after the hold the empty picture takes them all.
        assertTrue(Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                // 520 is all 26 × 20 cards.
                return cardsShown() == 520;
            }
        }));
        assertTrue(Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                return cardsShown() == 0;
            }
        }));
    }

    @Test
    public void c_theCameraFollowsTheBallAndFirePassesAndShoots() throws Exception {
        playOn();
        Object ball = Phone.get("Actor.ball");
        Phone.frames(3);
        // The ball's screen position minus the camera origin must lie inside the 176 × 220 screen.
        int sx = num(ball, "screenX") - Phone.i("GameCanvas.originX");
        int sy = num(ball, "screenY") - Phone.i("GameCanvas.originY");
        assertTrue("ball on screen " + sx + "," + sy, sx >= 0 && sx < 176 && sy >= 0 && sy < 220);
        // The ball at the controlled piece's feet: a short press of fire passes (tried again when
        // a CPU tackle takes the ball first).
        Object passer = null;
        int passes = 0;
        // The loop only runs again while passCount has not changed, that is, while the last press
        // did not pass.
        for (int tries = 0; tries < 3 && (passer == null || num(passer, "passCount") == passes); tries++) {
            passer = giveBall(0);
            passes = num(passer, "passCount");
            hold(FIRE, 2);
        }
        assertEquals(passes + 1, num(passer, "passCount"));
        // Twenty metres out, a long press fills the power bar and shoots.
        giveBall(attacks(0) * (GOAL_X - 51200));
        Object shooter = Phone.get("Piece.controlled");
        short[][] stats = (short[][]) Phone.get("GameCanvas.matchStats");
        // matchStats[0][0] counts side 0's shots.
        int shots = stats[0][0];
        hold(FIRE, 8);
        // Eight held frames must charge the shot to at least level 5.
        assertTrue(Phone.i("Piece.chargeLevel") >= 5);
        assertEquals(shots + 1, stats[0][0]);
        assertEquals(1, num(shooter, "shotCount"));
        // The ball's x velocity must point toward the goal that team 0 attacks.
        assertTrue(num(ball, "vx") * attacks(0) > 0);
    }

    @Test
    public void ca_nearTheGoalTheAimSliderShowsAndItsKnobAimsTheShot() throws Exception {
        Object shooter = null;
        int shots = 0;
        // Tried again when a CPU tackle takes the ball before the shot.
        for (int tries = 0; tries < 3 && (shooter == null || num(shooter, "shotCount") == shots); tries++) {
            shooter = giveBall(attacks(0) * (GOAL_X - 51200));
            shots = num(shooter, "shotCount");
            Phone.frames(2);
            // The slider's range on the goal line holds the goal mouth (posts at y +-9216).
            assertTrue(Phone.i("Piece.rangeStart") < -9216 && Phone.i("Piece.rangeEnd") > 9216);
            assertTrue(Phone.b("GameCanvas.sliderVisible"));
            // Fire stops the knob; the test's own hand sets it at the bar's left end, then lets go.
            key("keyPressed", FIRE);
            Phone.frames(3);
            // The knob is placed at the bar's own x, its left end.
            Phone.set("GameCanvas.sliderKnobX", Phone.get("GameCanvas.sliderBarX"));
            Phone.frames(3);
            key("keyReleased", FIRE);
            Phone.frames(2);
        }
        // The shot goes wide toward the range's start (-y), not straight at the goal.
        Object ball = Phone.get("Actor.ball");
        // The ball moves toward -y faster than a quarter of its x speed: with vx 4000, vy must be
        // below -1000.
        assertTrue(num(ball, "vy") < -Math.abs(num(ball, "vx")) / 4);
    }

    @Test
    public void d_theCpuTeamTakesTheBallAndAttacks() throws Exception {
        playOn();
        final Object ball = Phone.get("Actor.ball");
        final int toward = attacks(1);
        // The anonymous class keeps start between polls. Any loss of CPU possession or open play
        // resets it, and the test passes once team 1 has carried the ball more than 10000 further
        // in the direction it attacks.
        assertTrue(Phone.waitFor(90000, new Phone.Condition() {
            int start = Integer.MIN_VALUE;

            public boolean holds() {
                try {
                    Object holder = Phone.get("Piece.holder");
                    if (Phone.i("GameState.phase") != 0 || holder == null || member(holder, "team") != team(1)) {
                        start = Integer.MIN_VALUE;
                        return false;
                    }
                    int x = num(ball, "x") * toward;
                    if (start == Integer.MIN_VALUE) {
                        start = x;
                    }
                    return x - start > 10000;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }));
    }

    @Test
    public void e_theBallOutRestartsPlay() throws Exception {
        playOn();
        // The ball is placed 4096 beyond the touchline.
        putBall(1000, TOUCH_Y + 4096);
        assertTrue("throw-in", phase(5, 5000));
        playOn();
        // Over the goal line wide of the posts: a goal kick when the attackers touched it last,
        // a corner when the defenders did.
        int end = attacks(1) * (GOAL_X + 4096);
        Phone.set("GameState.lastTouchSide", 1);
        putBall(end, 30000);
        // The attackers, side 1, touched the ball last, so this is a goal kick for side 0.
        assertTrue("goal kick", phase(3, 5000));
        assertEquals(0, Phone.i("GameState.possessionSide"));
        playOn();
        Phone.set("GameState.lastTouchSide", 0);
        putBall(end, 30000);
        // The defenders touched it last, so side 1 gets the corner.
        assertTrue("corner", phase(4, 5000));
        assertEquals(1, Phone.i("GameState.possessionSide"));
    }

    @Test
    public void f_aGoalIsCountedCaptionedRecordedAndPlayRestartsFromTheCentre() throws Exception {
        playOn();
        int before = score(0) + score(1);
        // The side that is not ahead scores.
        int side = score(0) <= score(1) ? 0 : 1;
        // 2048 past the goal line at y 0 lies between the posts, so this counts as a goal.
        putBall(attacks(side) * (GOAL_X + 2048), 0);
        assertTrue(phase(1, 5000));
        assertEquals(before + 1, score(0) + score(1));
        byte[] goals = (byte[]) Phone.get("GameCanvas.goalLog");
        // goalLog takes 6 bytes per goal with the side first, so the new goal starts at index
        // before × 6.
        assertEquals(side, goals[before * 6]);
        assertTrue(Phone.waitFor(30000, new Phone.Condition() {
            public boolean holds() {
                // Once the timer passes 40, the caption is expected to end with the minute mark.
                return Phone.i("GameState.timer") > 40;
            }
        }));
        assertTrue(((String) Phone.get("GameCanvas.currentText")).endsWith("'"));
        assertTrue(phase(2, 60000));
        // Play restarts with the side that conceded.
        assertEquals(1 - side, Phone.i("GameState.possessionSide"));
        Object ball = Phone.get("Actor.ball");
        Phone.frames(3);
        assertEquals(0, num(ball, "x"));
        assertEquals(0, num(ball, "y"));
    }

    @Test
    public void g_halfTimeSwapsEndsAndATieAfterExtraTimeGoesToPenalties() throws Exception {
        // The direction is taken before half-time, so the swap of ends can be checked afterwards.
        boolean up = attacks(0) > 0;
        endPeriod(1);
        assertTrue(Phone.waitFor(30000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameCanvas.hintIndex") == 2 && Phone.i("GameState.phase") == 2;
            }
        }));
        assertEquals(!up, attacks(0) > 0);
        // Level the score, then blow for the end of extra time.
        while (score(0) != score(1)) {
            playOn();
            int side = score(0) < score(1) ? 0 : 1;
            putBall(attacks(side) * (GOAL_X + 2048), 0);
            assertTrue(phase(1, 5000));
        }
        endPeriod(4);
        assertTrue(Phone.waitFor(30000, new Phone.Condition() {
            public boolean holds() {
                // hintIndex 99 with phase 8 is the shoot-out.
                return Phone.i("GameCanvas.hintIndex") == 99 && Phone.i("GameState.phase") == 8;
            }
        }));
        // The human takes the first kick; it is counted either way.
        assertTrue(Phone.waitFor(60000, new Phone.Condition() {
            public boolean holds() {
                // Fire is pressed whenever a kick waits (subPhase 5) until one round of kicks is
                // counted.
                if (Phone.i("GameState.subPhase") == 5) {
                    try {
                        Phone.press(FIRE);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return Phone.i("GameState.shootoutRound") == 1;
            }
        }));
    }

    @Test
    public void h_theResultScreenShowsScoreGoalsStatsAndLineUpThenTheMainMenu() throws Exception {
        // Time is called while the next kick is being set up.
        assertTrue(Phone.waitFor(60000, new Phone.Condition() {
            // The whistle is timed while the next kick is being set up, with subPhase 0 and the
            // timer between 2 and 40.
            public boolean holds() {
                return Phone.i("GameState.subPhase") == 0 && Phone.i("GameState.timer") > 2
                        && Phone.i("GameState.timer") < 40;
            }
        }));
        Phone.call("GameState.startSituation", 9, 0, 0, 0);
        assertTrue(Phone.waitForScreen(2, 106, 60000));
        int goals = score(0) + score(1);
        byte[] record = (byte[]) Phone.get("GameCanvas.goalLog");
        // Goal f either made the total at least 2 or left the score 1:0, which g then levelled, so
        // at least two goals stand.
        assertTrue(goals >= 2);
        assertTrue("minute of the first goal", record[3] >= 0);
        short[][] stats = (short[][]) Phone.get("GameCanvas.matchStats");
        assertTrue(stats[0][0] + stats[1][0] >= 1);
        Phone.press(STAR);
        // STAR shows the line-up, and each starter's rating must lie between 3 and 10.
        assertTrue(Phone.b("GameCanvas.lineupShown"));
        for (int slot = 0; slot < 11; slot++) {
            int rating = num(piece(0, slot), "rating");
            assertTrue(rating >= 3 && rating <= 10);
        }
        Phone.press(FIRE);
        // FIRE leaves the result screen for the main menu.
        assertTrue(Phone.waitForScreen(2, 101, 5000));
    }

    @Test
    public void i_theBudgetCountsOpenPlayOnlyAndEndsTheProgramThrough333() throws Exception {
        // FIRE on the main menu, where h ended, starts another match.
        Phone.press(FIRE);
        assertTrue(Phone.waitForScreen(10, -1, 60000));
        Phone.press(FIRE);
        assertTrue(phase(14, 5000));
        long left = ((Long) Phone.get("GameCanvas.lastUpdate")).longValue();
        Thread.sleep(1000);
        // The budget stays frozen during the line-up (phase 14) and only falls once open play
        // starts.
        assertEquals(left, ((Long) Phone.get("GameCanvas.lastUpdate")).longValue());
        playOn();
        Thread.sleep(1000);
        assertTrue(((Long) Phone.get("GameCanvas.lastUpdate")).longValue() < left);
        assertTrue(Phone.waitFor(120000, new Phone.Condition() {
            public boolean holds() {
                // Whenever the budget climbs above 3000, it is set back to 1500, so it runs out
                // soon. Fire keeps each of the human's restarts going until the program is
                // destroyed.
                if (((Long) Phone.get("GameCanvas.lastUpdate")).longValue() > 3000) {
                    Phone.set("GameCanvas.lastUpdate", Long.valueOf(1500));
                }
                if (Phone.i("GameState.phase") != 0 && Phone.i("GameState.subPhase") == 5) {
                    try {
                        Phone.press(FIRE);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                return Phone.destroyed();
            }
        }));
    }
}
