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

    public static void updateDemo() {
        // Placeholder: the tutorial script comes with the match engine.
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
}
