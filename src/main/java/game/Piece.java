package game;

/**
 * One footballer. The statics hold the control, touch and shot state that all pieces share.
 * The human team's piece nearest the ball (or holding it) is under the keys; the others run
 * the CPU's choices: chase, hold the formation, dribble, pass, shoot, tackle, keep goal.
 * enterAsSubstitute (a substitute's data) stays empty: no screen of this build substitutes.
 */
public class Piece extends Actor {

    public static Piece controlled;
    public static Piece receiver;
    public static Piece shooter;
    public static Piece lastTouch;
    public static Piece previousTouch;
    public static Piece focusPiece;
    public static Piece assistingPiece;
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
    public int teamSlot;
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
    public int lastClockMinute;
    public int label;
    public int labelDigit;

    private boolean ready;
    // Frames the holder has had the ball; the CPU waits a little before it passes or shoots.
    private int holdTicks;

    // Screen compass 0..7 (up-left, up, up-right, right, down-right, down, down-left, left) as
    // world steps of 256: screen up-right is +x, down-right is +y.
    static final int[] DX = {0, 181, 256, 181, 0, -181, -256, -181};
    static final int[] DY = {-256, -181, 0, 181, 256, 181, 0, -181};
    // 4-4-2 by slot: posX (-16 own goal line .. 16 halfway), posY (-10..10), role (135 + role).
    static final byte[] FORMATION = {-15, 0, 0, -10, -7, 1, -10, -2, 1, -10, 2, 1, -10, 7, 1,
            -3, -8, 2, -3, -3, 2, -3, 3, 2, -3, 8, 2, 6, -3, 3, 6, 3, 3};
    // Running speed in world units per frame (about 4.5 m/s); a loose ball is taken within REACH.
    static final int SPEED = 700;
    static final int REACH = 1280;
    // The last pass, so that its receipt by a team-mate counts as completed.
    private static Piece passer;

    /** Keys, the choice of the controlled piece and the power bar; runs also while frozen. */
    public static void updateAll() {
        // Each direction is read from two key bits, so either key that maps to it gives the
        // direction.
        boolean up = GameCanvas.isHeld(1 | 0x4000);
        boolean down = GameCanvas.isHeld(16 | 0x10000);
        boolean left = GameCanvas.isHeld(64 | 0x20000);
        boolean right = GameCanvas.isHeld(4 | 0x8000);
        int d = -1;
        // Diagonals are tested first, so two arrows held together give the diagonal rather than
        // either straight direction. A dedicated diagonal key alone does the same.
        if (up && left || GameCanvas.isHeld(128)) {
            d = 0;
        } else if (up && right || GameCanvas.isHeld(2)) {
            d = 2;
        } else if (down && right || GameCanvas.isHeld(8)) {
            d = 4;
        } else if (down && left || GameCanvas.isHeld(32)) {
            d = 6;
        } else if (up) {
            d = 1;
        } else if (right) {
            d = 3;
        } else if (down) {
            d = 5;
        } else if (left) {
            d = 7;
        }
        heldDirection = d;
        GameState human = GameState.teamA.controlType == 0 ? GameState.teamA
                : GameState.teamB.controlType == 0 ? GameState.teamB : null;
        Piece pick = null;
        if (human != null) {
            Actor ball = Actor.ball;
            GameState taker = GameState.taker == null ? null : GameState.taker.team;
            // During a restart (phases 2..8), the human side's taker is under the keys, however
            // far the others are from the ball.
            if (GameState.phase >= 2 && GameState.phase <= 8 && taker == human) {
                pick = GameState.taker;
            } else if (holder != null && holder.team == human && holder != human.keeper) {
                pick = holder;
            } else if (chargeMode == 2 && controlled != null) {
                pick = controlled;
            } else {
                pick = nearest(human, ball.x, ball.y, false);
                // A little hysteresis keeps the control from flickering between two pieces.
                if (controlled != null && controlled.team == human && controlled != human.keeper
                        && controlled.distanceTo(ball.x, ball.y) < pick.distanceTo(ball.x, ball.y) + 2560) {
                    pick = controlled;
                }
            }
        }
        if (pick != controlled) {
            controlled = pick;
            // This stays -1 when no piece is picked or the pick is not in the actor list.
            currentIndex = -1;
            for (int i = 0; i < Actor.count; i++) {
                if (Actor.actors[i] == pick) {
                    currentIndex = i;
                }
            }
        }
        // The aim slider's range on the goal line, while the human holds the ball in shooting
        // range: the goal mouth widened by half his distance to it, so the nearer he stands, the
        // more of the bar the mouth fills. Fire held in range stops the knob (shotPhase 3).
        rangeStart = rangeEnd = shotPhase = 0;
        if (controlled != null && GameState.phase == 0 && holder == controlled && controlled.inShootingRange()) {
            // Example: standing 20000 from the goal centre gives a range of -(POST_Y + 10000) to
            // POST_Y + 10000.
            rangeEnd = GameState.POST_Y + controlled.distanceTo(controlled.team.facingUp ? GameState.GOAL_X : -GameState.GOAL_X, 0) / 2;
            rangeStart = -rangeEnd;
        }
        // Outside open play no charge survives, so a restart never fires a bar carried over from
        // before.
        if (controlled == null || GameState.phase != 0) {
            chargeMode = 0;
            return;
        }
        // Fire held charges the bar (0..12); on release the holder shoots when in range, else
        // passes toward the held direction. Fire without the ball is a tackle.
        if (holder == controlled) {
            if (GameCanvas.isHeld(256)) {
                // The first held frame starts the bar at 0 and each later frame adds one, so the
                // bar is full after 13 frames.
                if (chargeMode != 2) {
                    chargeMode = 2;
                    chargeLevel = 0;
                } else if (chargeLevel < 12) {
                    chargeLevel++;
                }
                if (controlled.inShootingRange()) {
                    shooter = controlled;
                    controlled.action = 3;
                    shotPhase = 3;
                }
            } else if (chargeMode == 2) {
                chargeMode = 0;
                chargeUntil = GameCanvas.elapsedTicks + 10;
                // The aim across the goal follows whether the held direction points up or down the
                // screen. Up-left, up and left aim at -6000; right to down aim at +6000; up-right,
                // down-left and no key aim at the centre. The sign is flipped for the team
                // attacking -x.
                int aim = d == 0 || d == 1 || d == 7 ? -6000 : d >= 3 && d <= 5 ? 6000 : 0;
                aim *= controlled.team.facingUp ? 1 : -1;
                if (GameCanvas.sliderVisible) {
                    // The slider shows: the knob's place on the bar is the aim across the range.
                    aim = rangeStart + (rangeEnd - rangeStart) * (GameCanvas.sliderKnobX - GameCanvas.sliderBarX) / GameCanvas.sliderScaleWidth;
                }
                if (controlled.inShootingRange()) {
                    controlled.shoot(controlled.team.facingUp ? GameState.GOAL_X : -GameState.GOAL_X, aim, chargeLevel);
                } else {
                    // With no direction held, the pass goes the way the holder faces.
                    controlled.pass(d >= 0 ? d : controlled.direction, chargeLevel);
                }
            }
        } else {
            chargeMode = 0;
            // This uses pressed, not held, so one press gives at most one tackle.
            if (GameCanvas.isPressed(256)) {
                controlled.tackle();
            }
        }
    }

    /** The outfield piece of the team nearest to (x, y), or its keeper when asked for. */
    static Piece nearest(GameState team, int x, int y, boolean keeper) {
        if (keeper) {
            return team.keeper;
        }
        Piece best = null;
        int bestDistance = Integer.MAX_VALUE;
        // Only slots 1..10 are searched, so the keeper is never returned here, and on a tie the
        // lower slot wins. With ten pieces the result is never null.
        for (int slot = 1; slot < 11; slot++) {
            int distance = team.players[slot].distanceTo(x, y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = team.players[slot];
            }
        }
        return best;
    }

    int distanceTo(int tx, int ty) {
        // The sum is taken in double because squared world distances overflow an int (100000
        // squared is 10^10).
        double dx = tx - x;
        double dy = ty - y;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    // Where the slot stands, in world units: the formation place with the team's shift, slid
    // toward the ball in open play (the keeper keeps to his line), mirrored for the -x attack.
    private int homeX(boolean withBall) {
        int sign = team.facingUp ? 1 : -1;
        // Each formation unit is 4224 world units, and the team's shift counts at half weight.
        int fx = (posX + team.playerPosX / 2 - 16) * 4224;
        if (teamSlot == 0) {
            // The keeper stands 2560 in front of his own goal line, whatever the formation.
            return sign * (2560 - GameState.GOAL_X);
        }
        if (withBall) {
            // Ball x in the team's own frame plus GOAL_X is 0 at his own goal line. The line
            // therefore moves up by half the ball's distance from it, capped 12800 short of the
            // goal it attacks.
            fx += (Actor.ball.x * sign + GameState.GOAL_X) / 2;
            if (fx > GameState.GOAL_X - 12800) {
                fx = GameState.GOAL_X - 12800;
            }
        }
        return sign * fx;
    }

    private int homeY(boolean withBall) {
        int sign = team.facingUp ? 1 : -1;
        int fy = (posY + team.playerPosY / 2) * 7800;
        if (teamSlot == 0) {
            // The keeper follows a quarter of the ball's y, never more than 6400 off the centre.
            fy = withBall ? clamp(Actor.ball.y * sign / 4, 6400) : 0;
        } else if (withBall) {
            // An outfield piece takes three quarters of its place from the formation and one
            // quarter from the ball.
            fy = fy * 3 / 4 + Actor.ball.y * sign / 4;
        }
        return sign * fy;
    }

    private static int clamp(int v, int limit) {
        return v > limit ? limit : v < -limit ? -limit : v;
    }

    // Sets the velocity toward (tx, ty) at the given speed; within a step it stops there.
    private void moveTo(int tx, int ty, int speed) {
        int distance = distanceTo(tx, ty);
        // Within 256 the piece stops, so it does not jitter about its target.
        if (distance < 256) {
            vx = 0;
            vy = 0;
        } else if (distance <= speed) {
            vx = tx - x;
            vy = ty - y;
        } else {
            // The long keeps the offset times the speed from overflowing for large offsets.
            vx = (int) ((long) (tx - x) * speed / distance);
            vy = (int) ((long) (ty - y) * speed / distance);
        }
    }

    boolean inShootingRange() {
        int goalX = team.facingUp ? GameState.GOAL_X : -GameState.GOAL_X;
        // In range means within 65536 of the goal line along x and within 40960 of the centre
        // along y.
        return Math.abs(goalX - x) < 0x10000 && Math.abs(y) < 0xA000;
    }

    // The kick-off line-up: every piece at its formation place in its own half, the taker at the
    // ball and a team-mate beside him.
    static void placeForKickOff() {
        for (int side = 0; side < 2; side++) {
            GameState team = GameState.teams[side];
            for (int slot = 0; slot < 11; slot++) {
                Piece piece = team.players[slot];
                piece.x = piece.homeX(false);
                piece.y = piece.homeY(false);
                piece.vx = 0;
                piece.vy = 0;
                piece.aiState = 0;
                piece.action = 0;
                piece.hasBall = false;
                piece.direction = team.facingUp ? 2 : 6;
                // Ready as after the line-up, which lessons and practice skip (the aim slider
                // shows only for a ready piece).
                piece.ready = true;
            }
        }
        holder = null;
        shooter = null;
        GameState team = GameState.teams[GameState.possessionSide];
        // Slot 9 stands beside the centre spot because takeRestart passes a kick-off to slot 9;
        // the two must agree.
        Piece mate = team.players[9];
        mate.x = team.facingUp ? -1024 : 1024;
        mate.y = 5120;
    }

    // The restart taker at the ball, just behind it as seen from the goal he attacks.
    static void placeTaker(Piece taker, int ballX, int ballY) {
        int sign = taker.team.facingUp ? 1 : -1;
        taker.x = ballX - sign * 640;
        taker.y = ballY;
        taker.vx = 0;
        taker.vy = 0;
        taker.direction = taker.team.facingUp ? 2 : 6;
    }

    /** The taker plays the ball: a short pass at a kick-off, otherwise a pass of CPU or human choice. */
    static void takeRestart(boolean kickOff) {
        Piece taker = GameState.taker;
        // Calling gain() first makes the taker the holder and the last touch, so the pass counts
        // as his.
        taker.gain();
        if (kickOff) {
            taker.passTo(taker.team.players[9], 2);
        } else if (taker.team.controlType == 0) {
            taker.pass(heldDirection >= 0 ? heldDirection : taker.direction, 6);
        } else {
            // A CPU keeper's restart is a kick at level 10; other CPU takers vary between 4 and 9.
            taker.pass(taker.direction, taker.teamSlot == 0 ? 10 : GameCanvas.randomRange(4, 9));
        }
    }

    // A shoot-out kick at the +x goal: the others wait in the centre circle.
    static void prepareShootout(Piece shooter, Piece keeper) {
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                Piece piece = GameState.teams[side].players[slot];
                // Pieces are spread 3000 apart from -15000 to 15000, with one team on each side of
                // the centre line.
                piece.x = (slot - 5) * 3000;
                piece.y = side == 0 ? -6000 : 6000;
                piece.vx = 0;
                piece.vy = 0;
                piece.action = 0;
            }
        }
        shooter.x = 0x19600 - 1280;
        shooter.y = 0x100;
        shooter.direction = 2;
        // The keeper stands 1024 in front of the +x goal line, facing the shooter.
        keeper.x = GameState.GOAL_X - 1024;
        keeper.y = 0;
        keeper.direction = 6;
    }

    static void shootPenalty(Piece shooter, int aimY) {
        shooter.gain();
        // A penalty is a level-8 shot scattered up to 2500 either way of the chosen aim.
        shooter.shoot(GameState.GOAL_X, aimY + GameCanvas.randomRange(-2500, 2500), 8);
    }

    // Takes the ball: completes a team-mate's pass, notes the touch, ends a shot.
    void gain() {
        // This is checked before passer is cleared. Only a team-mate other than the passer
        // completes a pass; an opponent's touch or the passer's own does not.
        if (passer != null && passer.team == team && passer != this) {
            GameCanvas.countMatchStat(team.sideIndex, 8);
        }
        passer = null;
        receiver = null;
        if (holder != null) {
            holder.hasBall = false;
        }
        // Any touch ends a shot, so a save or an interception clears the shooter's action.
        if (shooter != null) {
            shooter.action = 0;
            shooter = null;
        }
        holder = this;
        hasBall = true;
        holdTicks = 0;
        touch();
        Actor.trailsOn = false;
        Actor.trailLength = 0;
    }

    private void touch() {
        // previousTouch changes only when a different piece touches, so repeated touches by one
        // piece keep the earlier toucher.
        if (lastTouch != this) {
            previousTouch = lastTouch;
            lastTouch = this;
        }
        GameState.lastTouchSide = team.sideIndex;
        // Possession moves only in open play; a restart keeps the side it was awarded to.
        if (GameState.phase == 0) {
            GameState.possessionSide = team.sideIndex;
        }
    }

    // The holder sends the ball toward (tx, ty); he cannot take it back for a few frames.
    private void kick(int tx, int ty, int speed, int lift) {
        Actor ball = Actor.ball;
        int distance = distanceTo(tx, ty);
        // This guards the division below.
        if (distance == 0) {
            distance = 1;
        }
        ball.vx = (int) ((long) (tx - x) * speed / distance);
        ball.vy = (int) ((long) (ty - y) * speed / distance);
        ball.vz = lift;
        holder = null;
        hasBall = false;
        // For 8 frames update() will not let the kicker regain the loose ball, so it leaves his
        // feet.
        actionTimer = 8;
        touch();
        lastActionTime = GameCanvas.elapsedTicks;
        actionCount++;
    }

    // A pass to the team-mate best placed along direction d: ahead and not too far.
    void pass(int d, int level) {
        Piece best = null;
        long bestScore = Long.MIN_VALUE;
        // The keeper is never the receiver. A receiver is always found, since every score beats
        // Long.MIN_VALUE.
        for (int slot = 1; slot < 11; slot++) {
            Piece mate = team.players[slot];
            int distance = mate.distanceTo(x, y);
            if (mate == this) {
                continue;
            }
            // The score is the mate's offset projected onto direction d (compass steps are 256
            // long, hence the /256), less half the distance. Mates within 5120 score far below all
            // others. Examples for direction 3: a mate 10000 straight ahead scores 5000, one 20000
            // ahead scores 10000, and one 10000 square to the side scores -5000.
            long score = ((long) DX[d] * (mate.x - x) + (long) DY[d] * (mate.y - y)) / 256 - distance / 2
                    - (distance < 5120 ? 100000 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = mate;
            }
        }
        passTo(best, level);
    }

    void passTo(Piece mate, int level) {
        action = 0;
        passCount++;
        team.passTotal++;
        GameCanvas.countMatchStat(team.sideIndex, 10);
        passer = this;
        receiver = mate;
        // Aimed a little ahead of a running receiver; long passes are lofted.
        int tx = mate.x + mate.vx * 8;
        int ty = mate.y + mate.vy * 8;
        int distance = distanceTo(tx, ty);
        // Example: 28000 away at level 6 gives 1000 + 240 = 1240. Speeds are held to 900..3400,
        // and passes over 60000 are lifted at 500.
        int speed = distance / 28 + level * 40;
        speed = speed < 900 ? 900 : speed > 3400 ? 3400 : speed;
        kick(tx, ty, speed, distance > 60000 ? 500 : 0);
    }

    // A shot at the goal line x = goalX toward y = aimY; the harder, the higher and wilder.
    void shoot(int goalX, int aimY, int level) {
        shooter = this;
        action = 4;
        shotCount++;
        team.shotTotal++;
        GameCanvas.countMatchStat(team.sideIndex, 0);
        // The scatter grows with power: at level 12 it reaches up to 3600 either way.
        aimY += GameCanvas.randomRange(-level * 300, level * 300);
        // A shot counts as on target only after the scatter, and only if it lands between the
        // posts.
        if (aimY > -GameState.POST_Y && aimY < GameState.POST_Y) {
            GameCanvas.countMatchStat(team.sideIndex, 1);
        }
        // The kick aims 2560 beyond the goal line so the ball runs through it. Level 12 gives
        // speed 4040 and a lift of 720 plus a random 0..200.
        kick(goalX + (goalX > 0 ? 2560 : -2560), aimY, 2600 + level * 120, level * 60 + GameCanvas.randomRange(0, 200));
        // The shot trail is shown only while a human plays.
        Actor.trailsOn = controlled != null;
        Actor.trailLength = 0;
    }

    // A tackle on an opponent holding the ball close by: half of them win it.
    void tackle() {
        Piece opponent = holder;
        // A tackle works only against an opposing holder within 2048, and not while this piece is
        // still recovering.
        if (opponent == null || opponent.team == team || actionTimer > 0 || distanceTo(opponent.x, opponent.y) > 2048) {
            return;
        }
        // The tackler is out for 20 frames whether he wins or not, so tackleCount counts attempts.
        actionTimer = 20;
        tackleCount++;
        GameCanvas.countMatchStat(team.sideIndex, 11);
        if (GameCanvas.randomRange(0, 1) == 0) {
            // The loser also waits 20 frames, so he cannot take the ball straight back.
            opponent.actionTimer = 20;
            GameCanvas.countMatchStat(team.sideIndex, 9);
            gain();
        }
    }

    // The CPU holder: shoot when in range, pass under pressure or after a while, else dribble.
    private void decide() {
        int d = team.facingUp ? 2 : 6;
        if (teamSlot == 0) {
            // A CPU keeper holding the ball waits 25 frames, then kicks at level 10 toward the
            // attack.
            if (holdTicks > 25) {
                pass(d, 10);
            }
            return;
        }
        Piece opponent = nearest(GameState.teams[1 - team.sideIndex], x, y, false);
        // After 6 frames a random draw each frame decides between a shot (in range only) and a
        // pass, the pass only when an opponent is within 6400. After 50 frames a pass may come
        // anyway.
        if (holdTicks > 6 && inShootingRange() && GameCanvas.randomRange(0, 7) == 0) {
            shoot(team.facingUp ? GameState.GOAL_X : -GameState.GOAL_X, GameCanvas.randomRange(-7000, 7000),
                    GameCanvas.randomRange(6, 12));
        } else if (holdTicks > 6 && opponent.distanceTo(x, y) < 6400 && GameCanvas.randomRange(0, 5) == 0
                || holdTicks > 50 && GameCanvas.randomRange(0, 29) == 0) {
            pass(d, 6);
        } else {
            int goalX = team.facingUp ? GameState.GOAL_X : -GameState.GOAL_X;
            // The holder dribbles toward a point 12800 short of the goal line, at three quarters
            // of his current y. This uses 7/8 of SPEED, which fatigue does not reduce.
            moveTo(goalX - (goalX > 0 ? 12800 : -12800), y * 3 / 4, SPEED * 7 / 8);
        }
    }

    // The keeper keeps to his line, dives at a shot coming his way and rushes a loose ball in
    // his area.
    private void keep() {
        Actor ball = Actor.ball;
        int sign = team.facingUp ? 1 : -1;
        int lineX = sign * (2560 - GameState.GOAL_X);
        // Only a loose ball heading for his goal faster than 800 a frame counts as a shot coming
        // his way. This also keeps ball.vx away from zero for the division below.
        boolean incoming = holder == null && ball.vx * sign < -800;
        if (incoming && Math.abs(ball.x - lineX) < 30000) {
            // These are the frames until the ball reaches his line. The ball's y at that moment,
            // held within the posts plus 1024, is where he goes.
            int frames = (lineX - ball.x) / ball.vx;
            moveTo(lineX, clamp(ball.y + ball.vy * frames, GameState.POST_Y + 1024), 1400);
            // He dives when the ball is within one frame's travel plus 2560 along x and 3840
            // across, and below the bar.
            if (actionTimer == 0 && Math.abs(ball.x - x) < Math.abs(ball.vx) + 2560 && Math.abs(ball.y - y) < 3840
                    && ball.z < GameState.BAR_Z) {
                save(30);
            }
        } else if (holder == null && Math.abs(ball.x + sign * GameState.GOAL_X) < 14080 && Math.abs(ball.y) < 23000) {
            moveTo(ball.x, ball.y, SPEED);
        } else {
            moveTo(homeX(true), homeY(true), SPEED / 2);
        }
    }

    // A dive at the ball: about two in three are saved; the keeper is down for the given ticks.
    private void save(int ticks) {
        actionTimer = ticks;
        // Draws below 65 are saved. The keeper stays down for the given ticks even when he misses.
        if (GameCanvas.randomRange(0, 99) < 65) {
            gain();
            saveCount++;
            GameCanvas.countMatchStat(team.sideIndex, 7);
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void update() {
        frameCount++;
        // The cooldown runs first, so a timer of 1 expires this very frame.
        if (actionTimer > 0) {
            actionTimer--;
        }
        Actor ball = Actor.ball;
        // Fatigue takes 2 a minute off the speed: after 90 minutes, 700 becomes 520.
        int speed = SPEED - fatigue * 2;
        // The velocity is rebuilt every frame, so a piece given no move stands still.
        vx = 0;
        vy = 0;
        switch (GameState.phase) {
            case 0:
                if (this == controlled) {
                    if (heldDirection >= 0) {
                        // Diagonal steps are 181 against 256 straight, so running diagonally is as
                        // fast as running straight.
                        vx = DX[heldDirection] * speed / 256;
                        vy = DY[heldDirection] * speed / 256;
                    }
                } else if (holder == this) {
                    decide();
                } else if (teamSlot == 0) {
                    keep();
                } else if (this == team.chaser && team.controlType != 0) {
                    moveTo(ball.x + ball.vx * 4, ball.y + ball.vy * 4, speed);
                    tackle();
                } else {
                    moveTo(homeX(true), homeY(true), speed * 3 / 4);
                }
                if (holder == this) {
                    holdTicks++;
                } else if (holder == null && actionTimer == 0 && ball.z < 2560 && distanceTo(ball.x, ball.y) < REACH
                        && Math.abs(ball.x) <= GameState.GOAL_X && Math.abs(ball.y) <= GameState.TOUCH_Y) {
                    gain();
                }
                break;
            case 1:
            case 14:
                // Back to (or onto) the pitch for the kick-off.
                moveTo(homeX(false), homeY(false), speed / 2);
                break;
            case 3:
            case 4:
            case 5:
                if (this != GameState.taker) {
                    moveTo(homeX(true), homeY(true), speed / 2);
                } else if (GameState.subPhase == 0) {
                    moveTo(ball.x, ball.y, speed);
                }
                break;
            case 8:
                // The keeper goes the way he chose once the kick is taken.
                if (GameState.subPhase >= 10 && this == GameState.teams[1 - GameState.possessionSide].keeper) {
                    // The keeper moves only across his line, toward 6400 on the chosen side.
                    moveTo(x, GameState.diveSide * 6400, 900);
                    // He catches the ball within 2560 and under the bar; the dive keeps him down
                    // for 60 frames.
                    if (holder == null && actionTimer == 0 && distanceTo(ball.x, ball.y) < 2560 && ball.z < GameState.BAR_Z) {
                        save(60);
                    }
                }
                break;
            default:
                break;
        }
        x += vx;
        y += vy;
        // Pieces may run up to 7680 beyond the goal and touch lines.
        x = clamp(x, GameState.GOAL_X + 7680);
        y = clamp(y, GameState.TOUCH_Y + 7680);
        if (vx != 0 || vy != 0) {
            long best = Long.MIN_VALUE;
            // The facing is the compass point with the largest dot product with the velocity; ties
            // keep the lower number.
            for (int d = 0; d < 8; d++) {
                long dot = (long) DX[d] * vx + (long) DY[d] * vy;
                if (dot > best) {
                    best = dot;
                    direction = d;
                }
            }
            setAnimation(1, false);
        } else {
            setAnimation(0, false);
        }
        // The held ball runs just ahead of the holder's feet.
        if (holder == this) {
            // The ball sits three compass steps ahead: 768 straight, 543 on a diagonal. Its
            // velocity is copied so it moves with him.
            ball.x = x + DX[direction] * 3;
            ball.y = y + DY[direction] * 3;
            ball.z = 0;
            ball.vx = vx;
            ball.vy = vy;
            ball.vz = 0;
        }
    }

    public void updateClock(int minute) {
        // Called every frame for 15 s of each minute; the guard makes it act once per minute.
        if (minute != lastClockMinute) {
            lastClockMinute = minute;
            // A minute more in the legs; update() takes it off the running speed.
            fatigue++;
        }
    }

    public void enterAsSubstitute(int minute) {
        // A substitute's data would come from playerRecords; no screen of this build substitutes.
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
