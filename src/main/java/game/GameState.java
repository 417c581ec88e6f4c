package game;

/**
 * The statics are the match: referee, flow, tutorial, messages and rule switches. Each instance
 * is one team; there are exactly two, teamA (side 0, the human) and teamB (side 1).
 * The lesson script (updateLesson) and its drill state stand at the end.
 */
public class GameState {

    // Created with the class: the boot status text and loadRecord reach the teams before a match.
    public static GameState teamA = new GameState(0);
    public static GameState teamB = new GameState(1);
    /**
     * Indexed by side, so teams[i].sideIndex is i.
     */
    public static GameState[] teams = {teamA, teamB};

    public static int phase;
    public static int subPhase;
    public static int timer;
    public static int tick;
    public static int previousRestartType;
    public static boolean halted;
    public static boolean kickoffDone;
    public static boolean situationActive;
    public static int situationTimer;
    public static boolean transitioning;
    public static int transitionTimer;
    public static int possessionSide;
    // -1: nobody has touched the ball.
    public static int lastTouchSide = -1;
    public static int leftIndex;
    public static int rightIndex = 1;
    public static int concedingSide = -1;
    // -1: no focus marker.
    public static int focusIndex = -1;
    public static int pendingPieceIndex = -1;
    public static Piece focusPlayer;
    public static Piece taker;
    public static Piece shootoutKicker;
    public static Actor target;
    public static int diveSide;
    public static int shootoutRound;
    /**
     * Ten entries. Rounds past ten wrap and overwrite the oldest.
     */
    public static boolean[] shootoutGoals = new boolean[10];
    public static Object activeEvent;
    public static Object queuedEvent;
    public static int eventId;
    public static int eventType;
    public static int tutorialStep;
    public static boolean extraAttackersActive;
    public static boolean messageShown;
    public static int messageId;
    public static long messageMinTime;
    public static long messageCloseTime;
    public static boolean backEnabled;
    public static boolean sliderForced;
    public static boolean compactSlider;
    public static int subMode;
    public static int pending;
    public static int matchType;
    public static int lessonIndex;
    public static int controlMode;
    public static boolean extraTime;
    public static boolean penalties;
    public static boolean goldenGoal;
    public static boolean replayEnabled;
    public static boolean demoMode;
    public static boolean replayDone;
    public static int matchMode;

    // The restart spot of the current situation, in world units; distance() measures from it.
    private static int restartX;
    private static int restartY;
    // Goals of each side in the current shoot-out; the score already holds the match goals.
    private static int[] shootoutScore = new int[2];

    // Pitch lines: goal lines, touchlines, posts, bar, in world units.
    static final int GOAL_X = 135168;
    /**
     * At 2560 units a metre, GOAL_X is 52.8 m from centre, TOUCH_Y 33.6 m, POST_Y 3.6 m and BAR_Z
     * 2.44 m.
     */
    static final int TOUCH_Y = 86016;
    static final int POST_Y = 9216;
    static final int BAR_Z = 6246;

    public Piece[] players = new Piece[11];
    public Piece keeper;
    public int score;
    public int strength;
    public int sideIndex;
    public int controlType;
    public boolean facingUp;
    public int playerPosX;
    public int playerPosY;
    public int shotTotal;
    public int passTotal;
    public int power;
    // The piece that runs for the ball this frame; the others keep their formation places.
    Piece chaser;

    private GameState(int side) {
        sideIndex = side;
    }

    public static void startSituation(int type, int side, int x, int y) {
        // Remembers the phase being left, before the new type replaces it.
        previousRestartType = phase;
        phase = type;
        subPhase = 0;
        timer = 0;
        possessionSide = side;
        situationActive = true;
        situationTimer = 0;
        restartX = x;
        restartY = y;
        // Every situation opens with a caption or banner that slides in from frame 0.
        GameCanvas.openBanner();
    }

    public static void resetPlay() {
        subPhase = 0;
        timer = 0;
        diveSide = 0;
        shootoutRound = 0;
        for (int i = 0; i < shootoutGoals.length; i++) {
            shootoutGoals[i] = false;
        }
        transitioning = false;
        transitionTimer = 0;
        messageShown = false;
        eventId = 0;
        situationActive = false;
        focusPlayer = null;
        taker = null;
        shootoutKicker = null;
        target = null;
        pendingPieceIndex = -1;
        lastTouchSide = -1;
        replayDone = false;
        Piece.lastTouch = null;
        Piece.previousTouch = null;
        Piece.receiver = null;
        Piece.shooter = null;
        Piece.focusPiece = null;
        Piece.assistingPiece = null;
        Actor.shotType = 0;
        Actor.trailLength = 0;
        Actor.markerHidden = true;
    }

    public static void updateRules() {
        // tick runs for the whole match. timer counts ticks in the current phase and is reset by
        // startSituation and resume, so the first tick of a phase sees timer 1.
        tick++;
        timer++;
        if (situationActive) {
            situationTimer++;
        }
        switch (phase) {
            case 0:
                checkBall();
                break;
            case 1:
                // The goal caption and the banner run until timer 200; then the replay prompt or
                // straight to the kick-off (P8 brings phase 16 back here with subPhase 4).
                if (subPhase == 4) {
                    startSituation(2, possessionSide, 0, 0);
                } else if (timer >= 200) {
                    if (replayEnabled) {
                        startSituation(16, possessionSide, 0, 0);
                    } else {
                        // The next tick starts the kick-off through the branch above.
                        subPhase = 4;
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Ball and kick-off places are set once, on the first tick of phase 2, and slot 10
                // of the kicking side takes it.
                if (timer == 1 && phase == 2) {
                    Actor.setBallPosition(0, 0);
                    taker = teams[possessionSide].players[10];
                    Piece.placeForKickOff();
                }
                // The caption shows first; then the taker stands at the ball and waits for the
                // human's fire or the CPU's moment.
                if (subPhase == 0 && timer >= (phase == 2 ? 10 : 40)) {
                    // Reached after 10 ticks of caption for a kick-off and 40 for other restarts.
                    subPhase = 5;
                    openBannerAt(restartX, restartY);
                } else if (subPhase == 5 && (isPlayerTurn() ? GameCanvas.isPressed(256) : timer >= 70)) {
                    // Fire (256) starts the human's restart; the CPU takes its own at timer 70.
                    Piece.takeRestart(phase == 2);
                    kickoffDone = true;
                    resume();
                }
                break;
            case 8:
                updateShootout();
                break;
            case 9:
                // The banner names the break (half time after periods 1 and 3), and after it the
                // period logic decides: next period, shoot-out or the result screen.
                if (timer == 1) {
                    GameCanvas.bannerTextId = GameCanvas.hintIndex == 1 || GameCanvas.hintIndex == 3 ? 253 : 254;
                    GameCanvas.messageText = GameCanvas.getString(GameCanvas.bannerTextId);
                } else if (timer == 130) {
                    GameCanvas.resetMatchState();
                }
                break;
            case 14:
                // The teams walk on; the kick-off follows, or fire / right soft skips the walk.
                if (timer >= 150 || GameCanvas.isPressed(4352)) {
                    startSituation(2, possessionSide, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    // The taker is put at the ball and named; the ball goes to the restart spot. The banner of
    // a restart repeats its caption.
    private static void openBannerAt(int x, int y) {
        GameCanvas.openBanner();
        if (phase != 2) {
            GameCanvas.messageText = GameCanvas.getString(phase == 3 ? 129 : phase == 4 ? 126 : 127);
        }
        Actor.setBallPosition(x, y);
        Piece.holder = null;
        focusPlayer = taker;
        Piece.placeTaker(taker, x, y);
        if (phase == 2) {
            // The camera comes back to the ball for every kick-off.
            GameCanvas.setPaused(true);
        }
    }

    // Back to open play after a restart or a kick-off.
    private static void resume() {
        previousRestartType = phase;
        phase = 0;
        subPhase = 0;
        timer = 0;
        situationActive = false;
    }

    // Open play: the ball over a goal line is a goal, a corner or a goal kick; over a touchline a
    // throw-in for the side that did not touch it last.
    private static void checkBall() {
        Actor ball = Actor.ball;
        if (ball.x > GOAL_X || ball.x < -GOAL_X) {
            boolean upEnd = ball.x > 0;
            // The attacker is the side whose goal lies at the other end: team A attacks +x when
            // facingUp.
            int attacker = teamA.facingUp == upEnd ? 0 : 1;
            int lineX = upEnd ? GOAL_X : -GOAL_X;
            if (ball.y > -POST_Y && ball.y < POST_Y && ball.z < BAR_Z) {
                goal(attacker);
            } else if (lastTouchSide == 1 - attacker) {
                // Last touched by the defenders, so it is a corner. With no touch yet (-1) it
                // falls to a goal kick.
                GameCanvas.countMatchStat(attacker, 2);
                // The corner spot is 512 units (0.2 m) inside both the goal line and the
                // touchline.
                startRestart(4, attacker, upEnd ? lineX - 512 : lineX + 512, ball.y > 0 ? TOUCH_Y - 512 : 512 - TOUCH_Y);
            } else {
                // Goal kick from the edge of the goal area (5.5 m out).
                startRestart(3, 1 - attacker, upEnd ? lineX - 14080 : lineX + 14080, ball.y > 0 ? 14080 : -14080);
            }
        } else if (ball.y > TOUCH_Y || ball.y < -TOUCH_Y) {
            // The throw-in is 512 units inside the touchline where the ball left. Team A takes it
            // when nobody has touched the ball yet.
            startRestart(5, lastTouchSide == 0 ? 1 : 0, ball.x, ball.y > 0 ? TOUCH_Y - 512 : 512 - TOUCH_Y);
        }
    }

    private static void startRestart(int type, int side, int x, int y) {
        Piece.holder = null;
        startSituation(type, side, x, y);
        // Picked after startSituation, as the taking side's piece nearest the spot.
        taker = Piece.nearest(teams[side], x, y, type == 3);
    }

    // The score goes up before recordGoal, which files the goal under the score sum; the
    // conceding side kicks off.
    private static void goal(int side) {
        teams[side].score++;
        Piece.holder = null;
        Piece.focusPiece = null;
        // An assist needs the last two touches both by the scoring side.
        Piece.assistingPiece = Piece.previousTouch != null && Piece.previousTouch.team.sideIndex == side
                && Piece.lastTouch.team.sideIndex == side ? Piece.previousTouch : null;
        GameCanvas.recordGoal(side);
        focusPlayer = Piece.lastTouch;
        concedingSide = 1 - side;
        startSituation(1, 1 - side, 0, 0);
    }

    /**
     * A shoot-out kick (period 99) at the +x goal: set-up with the caption (subPhase 0), aim and
     * keeper side (5), the ball on its way (10), the result shown (11). The human shoots with
     * fire and aims with the keys; as keeper he picks the dive side with the keys.
     */
    private static void updateShootout() {
        // Each side's kick k comes from slot 10 - k: rounds 0 and 1 use slot 10, and 2 and 3 use
        // slot 9. After ten kicks each it wraps to slot 10, so the keeper never kicks.
        Piece shooter = teams[possessionSide].players[10 - shootoutRound / 2 % 10];
        Piece keeper = teams[1 - possessionSide].keeper;
        if (subPhase == 0) {
            if (timer == 1) {
                if (shootoutRound == 0) {
                    shootoutScore[0] = 0;
                    shootoutScore[1] = 0;
                }
                // The ball sits 31232 units (12.2 m) before the +x goal line and 256 off centre.
                Actor.setBallPosition(0x19600, 0x100);
                Piece.holder = null;
                Piece.prepareShootout(shooter, keeper);
                taker = shooter;
                focusPlayer = shooter;
                shootoutKicker = shooter;
                diveSide = 0;
            }
            if (timer >= 60) {
                subPhase = 5;
            }
        } else if (subPhase == 5) {
            int key = Piece.heldDirection;
            // Held directions 0, 1 and 7 mean -1, 3 to 5 mean +1, and anything else, none
            // included, means the centre.
            int side = key == 0 || key == 1 || key == 7 ? -1 : key >= 3 && key <= 5 ? 1 : 0;
            // When the CPU kicks against a human team A, the same keys steer the keeper's dive.
            if (possessionSide == 1 && teamA.controlType == 0) {
                diveSide = side;
            }
            boolean human = teams[possessionSide].controlType == 0;
            if (human ? GameCanvas.isPressed(256) : timer >= 100) {
                int aim = human ? side : GameCanvas.randomRange(-1, 1);
                if (teams[1 - possessionSide].controlType != 0) {
                    diveSide = GameCanvas.randomRange(-1, 1);
                }
                // Each aim step is 6400 units (2.5 m), inside the 3.6 m post.
                Piece.shootPenalty(shooter, aim * 6400);
                subPhase = 10;
                timer = 0;
            }
        } else if (subPhase == 10) {
            Actor ball = Actor.ball;
            boolean scored = ball.x > GOAL_X && ball.y > -POST_Y && ball.y < POST_Y && ball.z < BAR_Z;
            // A kick ends on a goal, a save, the ball over the line wide, or after 40 ticks.
            if (scored || Piece.holder == keeper || ball.x > GOAL_X || timer > 40) {
                shootoutRound++;
                shootoutGoals[(shootoutRound - 1) % 10] = scored;
                if (scored) {
                    shootoutScore[possessionSide]++;
                    teams[possessionSide].score++;
                    GameCanvas.recordGoal(possessionSide);
                }
                subPhase = 11;
                timer = 0;
            }
        } else if (subPhase == 11 && timer >= 40) {
            // Five kicks each, then sudden death: decided once one side cannot catch up.
            int kicks0 = (shootoutRound + 1) / 2;
            // Side 0 is counted as the first kicker. After 7 rounds it has taken 4 and side 1 has
            // taken 3, leaving 1 and 2 of the first five.
            int kicks1 = shootoutRound / 2;
            int left0 = kicks0 < 5 ? 5 - kicks0 : 0;
            int left1 = kicks1 < 5 ? 5 - kicks1 : 0;
            // Decided once one side cannot reach the other even by scoring all its remaining
            // kicks, or, past five each, when equal kicks leave unequal scores.
            if (shootoutScore[0] + left0 < shootoutScore[1] || shootoutScore[1] + left1 < shootoutScore[0]
                    || kicks0 == kicks1 && kicks0 >= 5 && shootoutScore[0] != shootoutScore[1]) {
                GameCanvas.resetMatchState();
            } else {
                // Otherwise the other side kicks next.
                startSituation(8, 1 - possessionSide, 0x19500, 0x100);
            }
        }
    }

    public static boolean isFrozen() {
        // Nothing in this engine halts play; the flag is kept for the match start to clear.
        return halted;
    }

    public static boolean isPlayerTurn() {
        return teams[possessionSide].controlType == 0;
    }

    /**
     * Exchanges the players behind two pieces on the pitch, the way swapSquadPlayers exchanges a piece
     * with a bench card: card bytes, names and squad order move, slots and positions stay.
     */
    public static void swapPitchPlayers(Piece a, Piece b) {
        int first = a.teamSlot;
        int second = b.teamSlot;
        // Each player record is 12 bytes at slot × 12, in team A's tables.
        for (int k = 0; k < 12; k++) {
            byte tmp = GameCanvas.playerRecords[first * 12 + k];
            GameCanvas.playerRecords[first * 12 + k] = GameCanvas.playerRecords[second * 12 + k];
            GameCanvas.playerRecords[second * 12 + k] = tmp;
        }
        String name = GameCanvas.nameTable[0][first];
        GameCanvas.nameTable[0][first] = GameCanvas.nameTable[0][second];
        GameCanvas.nameTable[0][second] = name;
        // As in swapSquadPlayers, the squad order follows only outside the menus or from a paused match.
        if (GameCanvas.gameState != 2 || GameCanvas.matchPaused) {
            int from = -1;
            int to = -1;
            // Both players must appear among the 16 squad entries; otherwise the order stays as it
            // is.
            for (int slot = 0; slot < 16; slot++) {
                if (GameCanvas.squadOrder[slot] == first) {
                    from = slot;
                }
                if (GameCanvas.squadOrder[slot] == second) {
                    to = slot;
                }
            }
            if (from >= 0 && to >= 0) {
                byte swap = GameCanvas.squadOrder[from];
                GameCanvas.squadOrder[from] = GameCanvas.squadOrder[to];
                GameCanvas.squadOrder[to] = swap;
            }
        }
        // Fatigue and match counts go with the player. Goals, assists and rating are left alone:
        // only screen 106 writes them.
        int t = a.fatigue;
        a.fatigue = b.fatigue;
        b.fatigue = t;
        t = a.passCount;
        a.passCount = b.passCount;
        b.passCount = t;
        t = a.tackleCount;
        a.tackleCount = b.tackleCount;
        b.tackleCount = t;
        t = a.shotCount;
        a.shotCount = b.shotCount;
        b.shotCount = t;
        t = a.saveCount;
        a.saveCount = b.saveCount;
        b.saveCount = t;
    }

    public static void updateTransition() {
        transitionTimer++;
        // Two pulses of the 16-tick square pattern.
        if (transitionTimer >= 32) {
            transitioning = false;
            transitionTimer = 0;
        }
    }

    public static boolean showDistance() {
        // Only free kicks print the distance, and no rule of this engine gives one.
        return false;
    }

    /** Decimetres from the restart spot to the centre of the goal the taking side attacks. */
    public static int distance() {
        // The goal the side in possession attacks: +x when facingUp.
        int goalX = teams[possessionSide].facingUp ? GOAL_X : -GOAL_X;
        double dx = goalX - restartX;
        double dy = restartY;
        // 256 units make a decimetre, so 25600 units straight out gives 100. The cast binds before
        // the shift.
        return (int) Math.sqrt(dx * dx + dy * dy) >> 8;
    }

    public void setStrength(int v) {
        // The goals (score) are not touched: loadRecord runs between the legs of a tie.
        strength = v;
    }

    /**
     * Picks the piece that runs for the ball (the outfield piece nearest to it) and, for the
     * human team, fills the power gauge while it has the ball.
     */
    public void updateTeam() {
        chaser = Piece.nearest(this, Actor.ball.x, Actor.ball.y, false);
        // One point every 8 ticks up to 110, so filling from 0 takes 880 ticks of holding the
        // ball.
        if (controlType == 0 && Piece.holder != null && Piece.holder.team == this && (tick & 7) == 0 && power < 110) {
            power++;
        }
    }

    // ---- The lesson script (battleMode 6) ----

    // Open-play ticks after which a drill ends when its aim was not reached.
    private static final int DRILL_TICKS = 250;
    // Ticks a script message stays up before the left soft key closes it (304 and 315 excepted).
    private static final int READ_TICKS = 20;

    // The current drill: its task message has been shown, its open-play ticks, and the tackles
    // and goals team A had when it began.
    private static boolean drillBriefed;
    private static int drillTicks;
    private static int drillTackles;
    private static int drillGoals;

    /**
     * The lesson script. The match calls it in battleMode 6 while no message is up, at the
     * kick-off (phase 2, subPhase 5), in open play, after a goal and in phase 10, the hold between
     * two drills. Lesson 0 is one shooting drill (step 11); lesson 1 is a shooting drill (29), then
     * one against one in defence (33) and defence as a team against three attackers (40). A drill
     * ends on its aim (a goal by team A, a tackle in defence), on any other goal, or after
     * DRILL_TICKS of open play; its result message holds play in phase 10. Closing the last
     * message returns to the training screen.
     */
    public static void updateLesson() {
        if (tutorialStep < 0) {
            // -2 greets a first try; -1 points at the help key and starts the first drill.
            if (tutorialStep == -2) {
                openMessage(276);
                tutorialStep = -1;
                return;
            }
            extraAttackersActive = false;
            openMessage(314);
            // Lesson 0 starts at step 11 and any other lesson at 29.
            startDrill(lessonIndex == 0 ? 11 : 29);
            return;
        }
        if (phase == 10) {
            // updateLesson runs only with no message up, so this means the final message has been
            // closed.
            if (messageId == 313) {
                GameCanvas.restartRound();
                GameCanvas.menuEntryScreen = 131;
                return;
            }
            // Drills follow 29, 33, 40. Step 11 and step 40 are each the last of their lesson.
            int next = tutorialStep == 29 ? 33 : tutorialStep == 33 ? 40 : -1;
            if (next < 0) {
                openMessage(313);
                return;
            }
            startDrill(next);
            // Team A kicks off for a shot at goal, team B when team A defends.
            startSituation(2, next >= 33 ? 1 : 0, 0, 0);
            return;
        }
        if (!drillBriefed) {
            // 304 (shoot) and 315 (defend) are the tasks the help key shows again in open play;
            // they close at once.
            drillBriefed = true;
            openMessage(tutorialStep >= 33 ? 315 : 304);
            return;
        }
        if (phase == 1) {
            // A goal ends the drill, and the message tells whether team A's score rose since it
            // began.
            endDrill(teamA.score > drillGoals ? 324 : 287);
        } else if (phase == 0) {
            drillTicks++;
            // Tackles end only the defence drills, and count only when made since the drill began.
            if (tutorialStep >= 33 && tackles() > drillTackles) {
                endDrill(296);
            } else if (drillTicks > DRILL_TICKS) {
                endDrill(325);
            }
        }
    }

    private static void openMessage(int id) {
        messageId = id;
        messageShown = true;
        // Measured in elapsedTicks.
        messageMinTime = GameCanvas.elapsedTicks + READ_TICKS;
    }

    private static void startDrill(int step) {
        tutorialStep = step;
        // The aim slider shows only in the shooting drills, 11 and 29.
        eventType = step;
        // The next call shows this drill's task message before anything else.
        drillBriefed = false;
        drillTicks = 0;
        // Baselines, so only tackles and goals made during this drill count.
        drillTackles = tackles();
        drillGoals = teamA.score;
        if (step == 40) {
            // Team B's slots 8 to 10 attack; all of team A plays again, those beside the
            // touchline included.
            extraAttackersActive = true;
        } else if (step == 33) {
            // One against one: team A keeps its keeper and the outfield player nearest team B's
            // slot 9, the attacker; the others wait beside the -y touchline, where the line-up
            // stands, and are not updated.
            Piece attacker = teamB.players[9];
            Piece defender = Piece.nearest(teamA, attacker.x, attacker.y, false);
            for (int slot = 1; slot < 11; slot++) {
                Piece piece = teamA.players[slot];
                if (piece != defender) {
                    piece.onPitch = false;
                    // At -106496 units they stand 20480 (8 m) beyond the -y touchline.
                    piece.y = -0x1a000;
                }
            }
        }
    }

    private static void endDrill(int id) {
        openMessage(id);
        phase = 10;
    }

    private static int tackles() {
        int sum = 0;
        for (int slot = 0; slot < 11; slot++) {
            sum += teamA.players[slot].tackleCount;
        }
        return sum;
    }
}
