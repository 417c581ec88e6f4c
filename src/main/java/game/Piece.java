package game;

/**
 * One footballer. The statics hold the control, touch and shot state that all pieces share.
 * The AI, the controls and the per-minute updates belong to the match engine (a later issue);
 * until then update, updateAll, updateClock and setCell do only their bookkeeping.
 */
public class Piece extends Actor {

    public static Piece controlled;
    public static Piece receiver;
    public static Piece shooter;
    public static Piece lastTouch;
    public static Piece previousTouch;
    public static Piece focusPiece;
    public static Piece pairedPiece;
    public static Piece holder;
    public static Piece[] targets = new Piece[2];
    public static boolean[] targetFlags = new boolean[2];
    public static Actor activeTarget;
    public static long lastActionTime;
    public static int actionCount;
    public static Piece selectedPiece;
    public static int selectionStage;
    public static Piece pendingPiece;
    public static int rangeStart;
    public static int rangeEnd;
    public static int shotPhase;
    public static int chargeMode;
    public static int chargeLevel;
    public static int chargeBonus;
    public static long chargeUntil;
    public static boolean raiseBall;
    // -1: no cursor key held.
    public static int heldDirection = -1;
    // -1: no selection marker until a piece is controlled.
    public static int currentIndex = -1;

    public GameState team;
    public int unitType;
    public int role;
    public int posX;
    public int posY;
    public int action;
    public int direction;
    public int flags;
    public int aiState;
    public boolean hasBall;
    public int actionTimer;
    public boolean onPitch;
    public int goals;
    public int assists;
    public int rating;
    public int passCount;
    public int tackleCount;
    public int shotCount;
    public int saveCount;
    public int fatigue;
    public int mp;
    public long frameCount;
    public int moveFrames;
    public int label;
    public int labelDigit;

    private boolean ready;

    public static void updateAll() {
        // Placeholder: keys, control, camera focus and shot state come with the match engine.
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void update() {
        // Placeholder: AI and movement come with the match engine.
        frameCount++;
    }

    public void updateClock(int minute) {
        // Called every frame for 15 s of each minute; the guard makes it act once per minute.
        if (minute != moveFrames) {
            moveFrames = minute;
            // Placeholder: fatigue and the other per-minute updates come with the match engine.
        }
    }

    public void setCell(int minute) {
        // Placeholder: the player data read from cardBytes comes with the match engine.
    }

    public void resetState() {
        goals = 0;
        assists = 0;
        rating = 0;
        passCount = 0;
        tackleCount = 0;
        shotCount = 0;
        saveCount = 0;
        actionTimer = 0;
        action = 0;
        hasBall = false;
        aiState = 0;
        onPitch = true;
        state = 0;
    }

    public void setAnimation(int id) {
        setAnimation(id, true);
    }
}
