package game;

/**
 * The statics are the match: referee, flow, tutorial, messages and rule switches. Each instance
 * is one team; there are exactly two, teamA (side 0, the human) and teamB (side 1).
 * The rules engine (updateRules beyond its counters, isFrozen's countdown, updateDemo,
 * updateTeam, showDistance) is a later issue; until then those bodies are the plainest ones.
 */
public class GameState {

    // Created with the class: the boot status text and loadRecord reach the teams before a match.
    public static GameState teamA = new GameState(0);
    public static GameState teamB = new GameState(1);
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
    public static int selectedIndex = -1;
    // -1: no focus marker.
    public static int focusIndex = -1;
    public static int pendingPieceIndex = -1;
    public static Piece focusPlayer;
    public static Piece taker;
    public static Piece fallbackPiece;
    public static Actor target;
    public static int kickSide;
    public static int shootoutRound;
    public static boolean[] shootoutGoals = new boolean[10];
    public static Object activeEvent;
    public static Object queuedEvent;
    public static int eventId;
    public static int eventType;
    public static int tutorialStep;
    public static boolean reserveActive;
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
    public static int difficulty;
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

    private GameState(int side) {
        sideIndex = side;
    }

    public static void startSituation(int type, int side, int x, int y) {
        previousRestartType = phase;
        phase = type;
        subPhase = 0;
        timer = 0;
        possessionSide = side;
        situationActive = true;
        situationTimer = 0;
        restartX = x;
        restartY = y;
    }

    public static void resetPlay() {
        subPhase = 0;
        timer = 0;
        kickSide = 0;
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
        fallbackPiece = null;
        target = null;
        pendingPieceIndex = -1;
        lastTouchSide = -1;
        replayDone = false;
        Piece.lastTouch = null;
        Piece.previousTouch = null;
        Piece.receiver = null;
        Piece.shooter = null;
        Piece.focusPiece = null;
        Piece.pairedPiece = null;
        Actor.shotType = 0;
        Actor.trailLength = 0;
        Actor.markerHidden = true;
    }

    public static void updateRules() {
        tick++;
        timer++;
        if (situationActive) {
            situationTimer++;
        }
        // Placeholder: ball events, phase steps, period end, statistics and the shoot-out come
        // with the match engine.
    }

    public static boolean isFrozen() {
        // Placeholder: nothing halts play yet, so no countdown clears the flag.
        return halted;
    }

    public static boolean isPlayerTurn() {
        return teams[possessionSide].controlType == 0;
    }

    /**
     * Exchanges the players behind two pieces on the pitch, the way swapCards exchanges a piece
     * with a bench card: card bytes, names and squad order move, slots and positions stay.
     */
    public static void swapHeroes(Piece a, Piece b) {
        int first = a.unitType;
        int second = b.unitType;
        for (int k = 0; k < 12; k++) {
            byte tmp = GameCanvas.cardBytes[first * 12 + k];
            GameCanvas.cardBytes[first * 12 + k] = GameCanvas.cardBytes[second * 12 + k];
            GameCanvas.cardBytes[second * 12 + k] = tmp;
        }
        String name = GameCanvas.nameTable[0][first];
        GameCanvas.nameTable[0][first] = GameCanvas.nameTable[0][second];
        GameCanvas.nameTable[0][second] = name;
        // As in swapCards, the squad order follows only outside the menus or from a paused match.
        if (GameCanvas.gameState != 2 || GameCanvas.cutsceneActive) {
            int from = -1;
            int to = -1;
            for (int slot = 0; slot < 16; slot++) {
                if (GameCanvas.cardOrder[slot] == first) {
                    from = slot;
                }
                if (GameCanvas.cardOrder[slot] == second) {
                    to = slot;
                }
            }
            if (from >= 0 && to >= 0) {
                byte swap = GameCanvas.cardOrder[from];
                GameCanvas.cardOrder[from] = GameCanvas.cardOrder[to];
                GameCanvas.cardOrder[to] = swap;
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
        // Placeholder: which restarts print the distance comes with the match engine.
        return false;
    }

    /** Decimetres from the restart spot to the centre of the goal the taking side attacks. */
    public static int distance() {
        int goalX = teams[possessionSide].facingUp ? 135168 : -135168;
        double dx = goalX - restartX;
        double dy = restartY;
        return (int) Math.sqrt(dx * dx + dy * dy) >> 8;
    }

    public void setScore(int v) {
        // The goals (score) are not touched: loadRecord runs between the legs of a tie.
        strength = v;
    }

    public void updateTeam() {
        // Placeholder: formation targets, pressing and the power gauge come with the match engine.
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
    public static void updateDemo() {
        if (tutorialStep < 0) {
            // -2 greets a first try; -1 points at the help key and starts the first drill.
            if (tutorialStep == -2) {
                openMessage(276);
                tutorialStep = -1;
                return;
            }
            reserveActive = false;
            openMessage(314);
            startDrill(difficulty == 0 ? 11 : 29);
            return;
        }
        if (phase == 10) {
            if (messageId == 313) {
                GameCanvas.restartRound();
                GameCanvas.frameDelay2 = 131;
                return;
            }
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
            endDrill(teamA.score > drillGoals ? 324 : 287);
        } else if (phase == 0) {
            drillTicks++;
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
        messageMinTime = GameCanvas.elapsedTicks + READ_TICKS;
    }

    private static void startDrill(int step) {
        tutorialStep = step;
        // The aim slider shows only in the shooting drills, 11 and 29.
        eventType = step;
        drillBriefed = false;
        drillTicks = 0;
        drillTackles = tackles();
        drillGoals = teamA.score;
        if (step == 40) {
            // Team B's slots 8 to 10 attack; all of team A plays again, those beside the
            // touchline included.
            reserveActive = true;
        } else if (step == 33) {
            // One against one: team A keeps its keeper and the outfield player nearest team B's
            // slot 9, the attacker; the others wait beside the -y touchline, where the line-up
            // stands, and are not updated.
            Piece attacker = teamB.players[9];
            Piece defender = teamA.players[1];
            for (int slot = 1; slot < 11; slot++) {
                Piece piece = teamA.players[slot];
                if (Math.abs(piece.x - attacker.x) + Math.abs(piece.y - attacker.y)
                        < Math.abs(defender.x - attacker.x) + Math.abs(defender.y - attacker.y)) {
                    defender = piece;
                }
            }
            for (int slot = 1; slot < 11; slot++) {
                Piece piece = teamA.players[slot];
                if (piece != defender) {
                    piece.onPitch = false;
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
