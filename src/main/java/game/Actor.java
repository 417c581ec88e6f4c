package game;

import javax.microedition.lcdui.Graphics;

/**
 * Anything animated and drawn: pieces, ball, goal, markers and HUD animations. The statics hold
 * the global table and the ball-drawing state.
 */
public class Actor {

    // The global table: initSprites binds sheets only for actors listed here.
    public static Actor[] actors;
    public static int count;
    public static Actor[] drawList;
    public static int drawCount;
    public static Actor excluded;

    public static Actor ball;
    public static int ballAnchorX;
    public static int ballAnchorY;
    public static boolean trailsOn;
    public static boolean drawingTrail;
    public static int trailLength;
    public static int[] trailPoints;
    public static int trailStride;
    public static int shotType;
    public static int markerX;
    public static int markerY;
    public static boolean markerHidden;

    public static Actor marker;
    public static Actor cornerFlag;
    public static Actor effect;
    public static Actor uiActor;
    public static Actor selectionMarker;
    public static Actor focusMarker;
    public static Actor menuActor;
    public static Actor savedActor;
    public static Actor effectActor;
    public static Actor verticalActor;
    public static Actor horizontalActor;
    public static Actor specialActor;
    public static Actor defaultActor;
    public static Actor characterActor;

    public int x;
    public int y;
    public int z;
    public int vx;
    public int vy;
    public int vz;
    public int screenX;
    public int screenY;
    public Sprite sprite;
    public int type;
    public int state;
    public int updateMode;
    public int animation;
    public int frame;
    public int frameTime;
    public int frameOffset;
    public boolean finished;
    public boolean visible;
    public Actor owner;

    /**
     * Builds the table. Type is the sheet slot. actors[1] must be the only type-1 actor and
     * actors[3] the only type-3 one, because loadAssets re-animates exactly those two after
     * loading sheets 393 and 395. Actors that their owners draw themselves get state 3, so the
     * render pass skips them.
     */
    public static void init() {
        // Sixteen single actors plus 2 × 11 pieces fill the table exactly, so any further add runs
        // past the end.
        actors = new Actor[16 + 22];
        count = 0;
        // The ball takes actors[0]. Effect and the goal then land on indexes 1 and 3, as the class
        // comment requires.
        ball = add(new Actor(), 2, 0);
        effect = add(new Actor(), 1, 3);
        cornerFlag = add(new Actor(), 6, 0);
        // The goal stands on the +x goal line until the match engine places it.
        add(new Actor(), 3, 0).x = GameState.GOAL_X;
        marker = add(new Actor(), 2, 3);
        uiActor = add(new Actor(), 4, 3);
        // Nothing animates the two selection markers explicitly, so updateGame does.
        selectionMarker = add(new Actor(), 2, 3);
        selectionMarker.updateMode = 0;
        focusMarker = add(new Actor(), 2, 3);
        focusMarker.updateMode = 0;
        menuActor = add(new Actor(), 5, 3);
        savedActor = add(new Actor(), 5, 3);
        effectActor = add(new Actor(), 5, 3);
        verticalActor = add(new Actor(), 5, 3);
        horizontalActor = add(new Actor(), 5, 3);
        specialActor = add(new Actor(), 5, 3);
        defaultActor = add(new Actor(), 5, 3);
        characterActor = add(new Actor(), 5, 3);
        for (int side = 0; side < 2; side++) {
            GameState team = GameState.teams[side];
            for (int slot = 0; slot < 11; slot++) {
                Piece piece = new Piece();
                piece.team = team;
                piece.teamSlot = slot;
                piece.onPitch = true;
                // FORMATION holds three ints per slot (x, y, role), and slot 0 becomes the keeper
                // below.
                piece.posX = Piece.FORMATION[slot * 3];
                piece.posY = Piece.FORMATION[slot * 3 + 1];
                piece.role = Piece.FORMATION[slot * 3 + 2];
                add(piece, 0, 0);
                team.players[slot] = piece;
            }
            team.keeper = team.players[0];
        }
        // Sized to the full table, so every actor fits in the draw list once.
        drawList = new Actor[count];
        trailStride = 3;
        // Room for four trail points of x, y and z, trailStride ints apart.
        trailPoints = new int[4 * 3];
    }

    /**
     * Every actor starts with updateMode 1; callers that want 0 set it afterwards.
     */
    private static Actor add(Actor actor, int type, int state) {
        actor.type = type;
        actor.state = state;
        actor.updateMode = 1;
        actors[count++] = actor;
        return actor;
    }

    /**
     * Leaves the ball dead on the grass and drops any trail. The anchor is projected at height 0.
     */
    public static void setBallPosition(int x, int y) {
        ball.x = x;
        ball.y = y;
        ball.z = 0;
        ball.vx = 0;
        ball.vy = 0;
        ball.vz = 0;
        trailLength = 0;
        GameCanvas.projectToScreen(x, y, 0);
        ballAnchorX = GameCanvas.projectedX;
        ballAnchorY = GameCanvas.projectedY;
    }

    /**
     * Only asked when the ball is past a goal line and both ball and goal are in the draw list.
     * True means the ball is drawn after (in front of) the goal: anywhere but inside the mouth,
     * under the bar (2.44 m).
     */
    public static boolean isBallInFrontOfGoal() {
        return !(ball.y > -GameState.POST_Y && ball.y < GameState.POST_Y && ball.z < GameState.BAR_Z);
    }

    public void setAnimation(int id, boolean restart) {
        // Asking for the running animation without restart leaves it playing where it is.
        if (!restart && id == animation) {
            return;
        }
        animation = id;
        frameOffset = 0;
        frameTime = 0;
        finished = false;
        // An unloaded sheet has no animations yet; its actors start again from frame 0.
        if (sprite != null && sprite.animFrames != null && id >= 0 && id < sprite.animFrames.length
                && sprite.animFrames[id].length > 0) {
            frame = sprite.animFrames[id][0];
        } else {
            frame = 0;
        }
    }

    public void animate() {
        if (sprite == null || sprite.animFrames == null || animation < 0 || animation >= sprite.animFrames.length) {
            return;
        }
        int[] sequence = sprite.animFrames[animation];
        if (sequence.length == 0) {
            return;
        }
        // An offset past the end, as after a sheet change, starts the sequence over instead of
        // indexing beyond it.
        if (frameOffset >= sequence.length) {
            frameOffset = 0;
        }
        // Each frame lasts animTicks calls: with 3, the first two calls return and the third
        // advances. A value of 0 or 1 advances on every call.
        if (++frameTime < sprite.animTicks[animation][frameOffset]) {
            return;
        }
        frameTime = 0;
        if (frameOffset + 1 < sequence.length) {
            frameOffset++;
        } else if (sprite.animLoop[animation]) {
            frameOffset = 0;
        } else {
            // A one-shot animation stays on its last frame and only raises finished.
            finished = true;
        }
        frame = sequence[frameOffset];
    }

    /**
     * The ball's step (also while play is frozen): a held ball goes with its holder; a free one
     * flies under gravity, bounces at half height, slows in the air and more on the grass, and
     * stops in the net or bounces off a post. Shots leave a trail of their last four points.
     */
    public void advance() {
        // A held ball is not moved here; only its anchor is projected again below.
        if (Piece.holder == null) {
            x += vx;
            y += vy;
            z += vz;
            if (z > 0 || vz > 0) {
                // Gravity takes 90 a tick while airborne or rising. Air drag takes 1/128, so vx
                // 1280 loses 10; under 128 the integer division leaves it unchanged.
                vz -= 90;
                vx -= vx / 128;
                vy -= vy / 128;
            }
            if (z < 0) {
                z = 0;
                // Landing faster than 270 bounces back at half speed (vz -1000 becomes 500);
                // slower landings stay down.
                vz = vz < -270 ? -vz / 2 : 0;
            }
            if (z == 0 && vz == 0) {
                // Grass friction of 1/32 applies only on the ground: vx 3200 loses 100 a tick.
                vx -= vx / 32;
                vy -= vy / 32;
                // Below 64 in summed speed the ball stops, so it never creeps.
                if (Math.abs(vx) + Math.abs(vy) < 64) {
                    vx = 0;
                    vy = 0;
                }
            }
            int ax = Math.abs(x);
            int ay = Math.abs(y);
            // The post box reaches 1024 units behind the goal line and 512 either side of the
            // post, under the bar. At 2560 units a metre, BAR_Z is 2.44 m.
            if (ax > GameState.GOAL_X && ax < GameState.GOAL_X + 1024 && ay > GameState.POST_Y - 512
                    && ay < GameState.POST_Y + 512 && z < GameState.BAR_Z) {
                // A post: the ball comes back out.
                vx = -vx / 2;
                // Only vx turns round and halves, while vy is kept. The ball is set 256 units
                // inside the field so the box is not hit again next tick.
                x = x > 0 ? GameState.GOAL_X - 256 : 256 - GameState.GOAL_X;
            } else if (ax > GameState.GOAL_X + 5120 && ay < GameState.POST_Y) {
                // The net, 2 m deep.
                x = x > 0 ? GameState.GOAL_X + 5120 : -GameState.GOAL_X - 5120;
                vx = 0;
                vy = 0;
            }
            if (trailsOn) {
                // A sliding window: with four points held, the oldest is dropped by shifting the
                // other three down one stride.
                if (trailLength == 4) {
                    System.arraycopy(trailPoints, trailStride, trailPoints, 0, 3 * trailStride);
                    trailLength = 3;
                }
                trailPoints[trailLength * trailStride] = x;
                trailPoints[trailLength * trailStride + 1] = y;
                trailPoints[trailLength * trailStride + 2] = z;
                trailLength++;
                // The trail ends and clears once summed speed falls under 1000.
                if (Math.abs(vx) + Math.abs(vy) < 1000) {
                    trailsOn = false;
                    trailLength = 0;
                }
            }
        }
        // Projected at height 0, so the anchor is the ground point below the ball, held or free.
        GameCanvas.projectToScreen(x, y, 0);
        ballAnchorX = GameCanvas.projectedX;
        ballAnchorY = GameCanvas.projectedY;
    }

    public void updateScreenPosition(int camX, int camY) {
        // The corner flag is placed in map pixels by updateCamera, not in world units.
        if (this != cornerFlag) {
            GameCanvas.projectToScreen(x, y, z);
            screenX = GameCanvas.projectedX;
            screenY = GameCanvas.projectedY;
        }
        int sx = screenX - camX;
        int sy = screenY - camY;
        // Visible within a 32-pixel margin around the 176 × 220 screen, so sx runs from -31 to
        // 207.
        visible = sx > -32 && sx < 176 + 32 && sy > -32 && sy < 220 + 32;
    }

    public void draw(Graphics g, int camX, int camY) {
        if (sprite == null || sprite.images == null) {
            return;
        }
        int sx = screenX - camX;
        int sy = screenY - camY;
        boolean mirror = false;
        int pal = sprite.palette;
        if (this instanceof Piece) {
            Piece piece = (Piece) this;
            // Frames face right; a piece heading left (up-left, down-left, left) is mirrored.
            mirror = piece.direction == 0 || piece.direction >= 6;
            // Palettes follow the setKit kits: 0 and 1 the teams, 2 the keepers.
            pal = piece.teamSlot == 0 ? 2 : piece.team.sideIndex;
        }
        sprite.drawFlipped(g, sx, sy, mirror, false, frame, pal);
        // The replay redraws the world pass from these entries.
        if (GameCanvas.inWorldPass && sprite.index >= 0) {
            // Sheets with a negative index are drawn but not recorded.
            GameCanvas.addPacketEntry(sprite.index, sx, sy, mirror, false, frame, pal);
        }
    }

    /**
     * Draws this sprite at another actor's screen position, overwriting its own. An index outside
     * 0 to count-1 draws nothing.
     */
    public void draw(Graphics g, int camX, int camY, int index) {
        if (index < 0 || index >= count) {
            return;
        }
        screenX = actors[index].screenX;
        screenY = actors[index].screenY;
        draw(g, camX, camY);
    }
}
