package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenX;
    public static int screenY;
    public static long gameTime = 0L;
    public static int screenState = 1;
    public static int stateValue = 0;
    private static Graphics screenGraphics;
    public static boolean animate;
    public static int pauseCounter = 0;
    private static Sprite powerBarSprite;
    private static Image clockImage;
    private static Image scoreBoxImage;
    private static Sprite introSprite = new Sprite();
    private static Image digitsImage;
    static Graphics clockGraphics;
    public static int softKeyMode = 0;
    public static String messageName;
    public static int messageIcon;
    public static int textY;
    private static boolean stateFlag;
    private static boolean modeFlag;
    public static int bannerTimer;
    public static int bannerHeight;
    public static int bannerTextId;
    public static boolean textOnly;
    private static boolean drawFlag;
    private static boolean inputFlag;
    private static int nameOffsetY;
    public static int gameMode;
    public static int minutes;
    public static int seconds;
    public static int clockTicks;
    public static int clockSpeed;
    public static int clockLimit;
    private static int clockSlide;
    private static boolean clockSliding;
    protected static int cameraX;
    protected static int cameraY;
    public static int cameraSpeed;
    static int viewWidth;
    static int viewHeight;
    static int viewDepth;
    private static int animCounter;
    static boolean effectActive;
    private static boolean hudVisible;
    public static String bannerText;
    public static int powerBarX;
    public static int powerBarY;
    private static int powerBarFrame;
    private static int powerBarWidth;
    private static StringBuffer clockBuffer;
    private static int introX;
    public static boolean trailsEnabled;
    public static int frameCount;
    public static int aimStartFrame;
    public static boolean showAim;
    private static byte menuIndex;
    public static int displayMode;
    private static byte[] resultTable;
    public static String[][] playerNames;
    public static boolean homeOnLeft;

    private static void drawEntities() {
        beginEntityPass();
        Entity.drawCount = 0;
        int ballX = 0;
        int ballY = 0;
        for (int index = 0; index < Entity.count; index++) {
            Entity entity;
            if ((entity = Entity.all[index]) != Entity.excluded && entity.state != 3) {
                entity.updateScreenPosition(cameraX, cameraY);
                if (entity.visible || entity.type == 2) {
                    if (entity.state == 2) {
                        entity.draw(screenGraphics, cameraX, cameraY);
                    } else {
                        if (entity.type == 2) {
                            ballX = entity.screenX;
                            ballY = entity.screenY;
                            // The ball is sorted by its anchor position rather than its projected
                            // one. Its real screen position is kept in ballX/ballY and restored
                            // after the loop.
                            entity.screenX = Entity.ballAnchorX;
                            entity.screenY = Entity.ballAnchorY;
                            if (Player.raiseBall) {
                                // Raising the anchor by one pixel moves the ball ahead of entities
                                // on the same screenY row, since ties go before earlier entries.
                                entity.screenY--;
                            }
                        }
                        if (displayMode == 2 && entity.type == 0) {
                            Player player = (Player) entity;
                            // In display mode 2 only the first roster player of team index 1 is
                            // listed among players. Other players of that team are never added to
                            // the draw list.
                            if (entity == Entity.excluded || player.team.index == 1 && player.rosterIndex != 0) {
                                continue;
                            }
                        }
                        // insert into the draw list, ordered by screen depth
                        int slot;
                        // Insertion sort on screenY: an entity stops before the first entry that
                        // is not strictly higher on screen, so equal screenY lands ahead of
                        // earlier ties. Lower on screen is drawn later and so in front.
                        for (slot = 0; slot < Entity.drawCount && ((Entity) Entity.drawList[slot]).screenY < entity.screenY; slot++) {}
                        // Shifts the tail right by one to open the slot. drawList must hold at
                        // least Entity.count entries or this writes past its end.
                        for (int moved = Entity.drawCount; moved > slot; moved--) {
                            Entity.drawList[moved] = Entity.drawList[moved - 1];
                        }
                        Entity.drawList[slot] = entity;
                        Entity.drawCount++;
                    }
                }
            }
        }
        // Restores the projected ball position set aside during sorting. If no ball entity was
        // visited, this writes 0,0.
        Entity.ball.screenX = ballX;
        ((Entity) Entity.ball).screenY = ballY;
        // past the goal line the ball is drawn in front of or behind the goal frame
        if (((Entity) Entity.ball).x > 135168 || ((Entity) Entity.ball).x < -135168) {
            int goalSlot = -1;
            int ballSlot = -1;
            for (int slot = 0; slot < Entity.drawCount; slot++) {
                Entity entity;
                if ((entity = Entity.drawList[slot]).type == 3) {
                    goalSlot = slot;
                } else if (entity.type == 2) {
                    ballSlot = slot;
                }
            }
            // Reordering only happens when both the goal and the ball made it into the draw list.
            if (goalSlot != -1 && ballSlot != -1) {
                if (goalSlot < ballSlot) {
                    if (!Entity.isBallBehindGoal()) {
                        // The ball currently draws after the goal but should be behind it. Entries
                        // from goalSlot up shift right and the ball takes goalSlot, so it draws
                        // first.
                        for (int slot = ballSlot; slot > goalSlot; slot--) {
                            Entity.drawList[slot] = Entity.drawList[slot - 1];
                        }
                        Entity.drawList[goalSlot] = Entity.ball;
                    }
                } else if (Entity.isBallBehindGoal()) {
                    // The reverse case: entries between the two shift left and the ball takes the
                    // goal's old slot, so it draws just after the goal.
                    for (int slot = ballSlot; slot < goalSlot; slot++) {
                        Entity.drawList[slot] = Entity.drawList[slot + 1];
                    }
                    Entity.drawList[goalSlot] = Entity.ball;
                }
            }
        }
        if (showAim) {
            int aimX = Match.home.leftSide ? 135168 : -135168;
            // Interpolates the aim marker from aimMin to aimMax over 61 frames. For example, with
            // aimMin 0, aimMax 6100 and 30 frames elapsed, aimY is 3000. Nothing clamps it, so it
            // runs past aimMax after 61 frames.
            int aimY = Player.aimMin + (Player.aimMax - Player.aimMin) * (frameCount - aimStartFrame) / 61;
            Entity.marker.setAnimation(Match.home.leftSide ? 33 : 34, true);
            projectToScreen(aimX, aimY, 0);
            Entity.marker.screenX = screenX;
            ((Entity) Entity.marker).screenY = screenY;
            Entity.marker.draw(screenGraphics, cameraX, cameraY);
        }
        for (int slot = 0; slot < Entity.drawCount; slot++) {
            if (Entity.drawList[slot].type == 2 && (Entity.trailsOn && trailsEnabled && Player.controlled.team.control == 0 || effectActive)) {
                // draw the ball trail from the recorded positions
                Entity.drawingTrail = true;
                Entity trailBall;
                // The ball is redrawn at each trail point by mutating it. Position, frame and
                // frame time are saved here and must be restored before its own draw below.
                int savedX = ((Entity) (trailBall = Entity.drawList[slot])).x;
                int savedY = trailBall.y;
                int savedZ = trailBall.z;
                int savedFrameTime = trailBall.frameTime;
                int savedFrame = trailBall.frame;
                // Trail points run oldest first. The animation index counts down as step rises, so
                // the newest point gets the lowest offset.
                for (int step = 0; step < Entity.trailLength && Entity.shotType != 7; step++) {
                    int point = step;
                    trailBall.x = Entity.trailPoints[point * Entity.trailStride];
                    trailBall.y = Entity.trailPoints[point * Entity.trailStride + 1];
                    trailBall.z = Entity.trailPoints[point * Entity.trailStride + 2];
                    if (Entity.shotType == 9 && (Player.controlled.flags & 4) != 0 || Entity.shotType == 1 && (Player.controlled.flags & 2) != 0
                            || Entity.shotType == 2 && (Player.controlled.flags & 2) != 0 || Player.receiver != null && (Player.receiver.flags & 0x10) != 0 || effectActive) {
                        // The highlighted trail uses animations from 5 up. The normal trail uses
                        // animations from 1 up, so trailLength above 4 would overlap the two
                        // ranges.
                        trailBall.setAnimation(5 + Entity.trailLength - step - 1, true);
                    } else {
                        trailBall.setAnimation(1 + Entity.trailLength - step - 1, true);
                    }
                    trailBall.updateScreenPosition(cameraX, cameraY);
                    trailBall.draw(screenGraphics, cameraX, cameraY);
                }
                trailBall.x = savedX;
                trailBall.y = savedY;
                trailBall.z = savedZ;
                // Resets the ball to animation 0, then puts back the saved frame. setAnimation
                // alone would restart the ball's own animation every frame.
                trailBall.setAnimation(0, true);
                trailBall.frameTime = savedFrameTime;
                trailBall.frame = savedFrame;
                trailBall.updateScreenPosition(cameraX, cameraY);
                Entity.drawingTrail = false;
            }
            Entity.drawList[slot].draw(screenGraphics, cameraX, cameraY);
        }
        int showName;
        // The name is shown only during match states 3 to 7 with phase 5 through 10.
        if ((showName = Match.state != 4 && Match.state != 5 && Match.state != 3 && Match.state != 7 && Match.state != 6 || Match.phase < 5 || Match.phase >= 11 ? 0 : 1)
                != 0 && Match.focusPlayer != null) {
            drawPlayerName(Match.focusPlayer, false);
        }
        if (effectActive) {
            Entity.effect.draw(screenGraphics, cameraX, cameraY);
            Entity.effect.animate();
            if (Entity.effect.finished) {
                effectActive = false;
            }
        }
        if (animate) {
            for (int index = 0; index < Entity.count; index++) {
                Entity entity;
                if ((entity = Entity.all[index]).type == 2) {
                    // the faster the ball, the more often it animates
                    int speed;
                    // The summed speed is capped at 1024, so speed >> 6 ranges 0 to 16.
                    if ((speed = Math.abs(entity.vx) + Math.abs(entity.vy) + Math.abs(entity.vz)) > 1024) {
                        speed = 1024;
                    }
                    // The interval is 10 at rest and can go negative when fast; for example, speed
                    // 640 gives an interval of 0. Below speed 192, interval is 8 or more and the
                    // ball never animates here.
                    int interval = 10 - (speed >> 6);
                    // The counter increments on every frame, even when the interval blocks
                    // animation. One counter is shared by every ball entity.
                    if (animCounter++ >= interval && interval < 8) {
                        animCounter = 0;
                        entity.animate();
                    }
                } else if (entity.state != 3) {
                    entity.animate();
                }
            }
        }
        endEntityPass();
    }

    private static void drawPlayerName(Player player, boolean raised) {
        // nameOffsetY lifts the label above the sprite. When the focus player's team has control
        // 1, or raised is set, the name is dropped 16 pixels instead.
        int nameY = 0 + ((Entity) player).screenY - cameraY - nameOffsetY;
        if (Match.focusPlayer.team.control == 1 || raised) {
            nameY += 16;
        }
        drawText(screenGraphics, playerNames[player.team.index][player.rosterIndex], player.screenX - cameraX, nameY, 1, 5, 0);
    }

    private static void drawBorder() {
        Sprite.sheets[4].drawFrame(screenGraphics, 23, 0, 171, 212, 2, 0, 0);
    }

    private static void drawOverlay() {
        if (Match.state != 14 && Match.state != 15 && Match.state != 11 && Match.state != 12 && Match.state != 16 && Match.state != 9
                && (Match.state != 1 || Match.phase != 0) && displayMode != 6) {
            drawBorder();
        }
        drawPowerBar();
        if (displayMode == 6) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 209, 176, 11);
            drawTextById(screenGraphics, 191, 8, 212, 1, 0, 0);
            drawTextById(screenGraphics, softKeyMode < 2 ? 53 : 54, 168, 212, 1, 2, 0);
            drawSoftKeys();
            return;
        }
        if (displayMode == 2) {
            drawSoftKeys();
            return;
        }
        hudVisible = false;
        switch (Match.state) {
            case 1:
                if (Match.phase == 0 && Player.controlled != null && Player.controlled.team.index != Match.attackingTeam) {
                    drawPlayerName(Player.controlled, true);
                }
                if (Match.phase <= 4 && Match.timer > 20) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawScore(screenGraphics);
                }
                if (Match.timer <= 85) {
                    if (Match.timer == 35) {
                        prepareBanner();
                    }
                    drawIntro();
                    if (Match.timer == 85) {
                        bannerText = null;
                        bannerTextId = 267;
                        // Picks a row in resultTable, six bytes per total goal count. A total
                        // score of 0 yields row -6 and an out-of-bounds index.
                        int row = (Match.home.score + Match.away.score - 1) * 6;
                        if (resultTable[row] != resultTable[row + 2]) {
                            bannerTextId = 275;
                        } else {
                            // Adds an offset from randomRange(0, 3) to text 267 to vary the banner
                            // message; the exact range of the offset depends on randomRange.
                            bannerTextId += randomRange(0, 3);
                        }
                        bannerText = getText(bannerTextId);
                        openBanner();
                    }
                } else if (Match.timer < 200) {
                    drawBannerBox(159, bannerHeight + 3, 55, 16753664);
                    if (bannerTimer > 4 && bannerTimer < 50) {
                        if (bannerTimer < 30) {
                            screenGraphics.setClip(0, 162, 176, bannerHeight - 2);
                            screenGraphics.setColor(16753664);
                            screenGraphics.fillRect(0, 162, 176, bannerHeight - 2);
                            textY = 163;
                            drawTextBlock(bannerText, 50, 163, 7, 1, 0, 0, 3);
                        } else {
                            screenGraphics.setClip(0, 160, 176, bannerHeight - 2);
                            drawTeamIcon(messageIcon, 50, 171);
                            drawText(screenGraphics, messageName, 73, 172, 1, 0, 0);
                        }
                        drawBannerEdge(5, 155 + bannerHeight - 45);
                    }
                }
                hudVisible = true;
                break;
            case 2:
                if (Match.phase == 5) {
                    drawStatusBanner();
                }
                hudVisible = true;
                break;
            case 3:
                if (Match.phase == 5 && !Match.transitioning) {
                    drawResultBanner(181, 9);
                }
                if (Match.phase == 0 && Match.timer > 10) {
                    drawCaption(129);
                }
                hudVisible = true;
                break;
            case 4:
                if (Match.phase == 5) {
                    // This string is built and then dropped; drawBannerFrame draws whatever
                    // bannerText already holds.
                    new StringBuffer().append(getText(174)).append(' ').append(getText(175)).toString();
                    drawBannerFrame();
                }
                if (Match.phase == 0 && Match.timer > 10) {
                    drawCaption(126);
                }
                drawSetPieceInfo();
                hudVisible = true;
                break;
            case 5:
                if (Match.phase == 5) {
                    drawResultBanner(127, 2);
                }
                if (Match.phase == 0 && Match.timer > 10) {
                    drawCaption(127);
                }
                hudVisible = true;
                drawSetPieceInfo();
                break;
            case 6:
                if (Match.phase == 1 && !Match.transitioning) {
                    drawResultBanner(128, 3);
                }
                drawSetPieceInfo();
                if (Match.phase == 0 && Match.timer > 15) {
                    drawCaption(131);
                }
                hudVisible = true;
                break;
            case 7:
                if (Match.phase == 1 && !Match.transitioning) {
                    if (textOnly) {
                        drawBannerFrame();
                    } else if (Match.taker != null && Match.taker.label != 0) {
                        bannerText = playerNames[Match.taker.team.index][Match.taker.rosterIndex];
                        drawBannerFrame();
                        if (bannerTimer > 4 && bannerTimer < 29) {
                            int width = textWidth(bannerText, 1);
                            screenGraphics.setClip(54 + width, 154, 6, 8);
                            // digitsImage is a vertical strip of 8-pixel digits. The clip shows
                            // one 6x8 cell, and the image is shifted up by labelDigit*8 to line up
                            // the wanted digit.
                            screenGraphics.drawImage(digitsImage, 53 + width, 130 - Match.taker.labelDigit * 8, 20);
                        }
                    }
                }
                if (Match.phase == 0 && Match.timer > 15) {
                    drawCaption(132);
                }
                drawSetPieceInfo();
                hudVisible = true;
                break;
            case 8:
                if (Match.phase == 0) {
                    screenGraphics.setColor(0);
                    drawCaption(130);
                }
                if (Match.phase == 5 && Match.attackingTeam == 1) {
                    Entity anchor = Match.home.players[0];
                    if (Match.kickSide == -1) {
                        // Projects first for the left side, then reprojects with the mirrored x
                        // offset. Only the last projection lands in screenX/screenY.
                        projectToScreen(anchor.x - 1280, anchor.y - 7680, 0);
                        if (gameMode != 99 && !Match.focusPlayer.team.leftSide) {
                            projectToScreen(anchor.x + 1280, anchor.y - 7680, 0);
                        }
                        Entity.marker.screenX = screenX;
                        ((Entity) Entity.marker).screenY = screenY;
                        if (Entity.marker.animationId != 37) {
                            Entity.marker.setAnimation(37, true);
                        }
                        Entity.marker.draw(screenGraphics, cameraX, cameraY);
                        Entity.marker.animate();
                    } else if (Match.kickSide == 1) {
                        projectToScreen(anchor.x - 1280, anchor.y + 5120, 0);
                        if (gameMode != 99 && !Match.focusPlayer.team.leftSide) {
                            projectToScreen(anchor.x + 1280, anchor.y + 5120, 0);
                        }
                        Entity.marker.screenX = screenX;
                        ((Entity) Entity.marker).screenY = screenY;
                        if (Entity.marker.animationId != 38) {
                            Entity.marker.setAnimation(38, true);
                        }
                        Entity.marker.draw(screenGraphics, cameraX, cameraY);
                        Entity.marker.animate();
                    }
                }
                if (gameMode == 99 && Match.shootoutRound != 0 && Match.phase == 0) {
                    // shootout score table
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawPanel(30, 140, 116, 52, 0, 7104883, 10855847);
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(3355443);
                    screenGraphics.drawLine(55, 160, 143, 160);
                    screenGraphics.drawLine(33, 178, 143, 178);
                    for (int column = 0; column < 5; column++) {
                        screenGraphics.drawLine(54 + 18 * column, 143, 54 + 18 * column, 177);
                    }
                    drawTeamIcon(0, 37, 146);
                    drawIconFrame(screenGraphics, 37, 146);
                    drawTeamIcon(1, 37, 164);
                    drawIconFrame(screenGraphics, 37, 164);
                    drawTextById(screenGraphics, 130, 88, 182, 1, 1, 0);
                    // Shows at most the last 10 kicks of the current block. For example, round 12
                    // shows 2 kicks. Kicks alternate between the two rows, two per column.
                    for (int kick = 0; kick < (Match.shootoutRound - 1) % 10 + 1; kick++) {
                        Entity.marker.setAnimation(Match.shootoutGoals[kick] ? 32 : 31, false);
                        Entity.marker.sprite.drawFlipped(screenGraphics, 63 + 18 * (kick / 2), 151 + 18 * (kick % 2), false, false, Entity.marker.frame, 0);
                    }
                }
                break;
            case 9:
                if (Match.timer == 1) {
                    hudVisible = true;
                }
                if (screenState == 5) {
                    drawPitch(cameraX, cameraY);
                    drawEntities();
                }
                if (Match.timer < 55) {
                    drawStatusBanner();
                    break;
                }
                if (Match.timer == 55) {
                    openBanner();
                    break;
                }
                drawBannerBox(150, bannerHeight + 3, 80, 16753664);
                if (bannerTimer > 4 && bannerTimer < 75) {
                    drawTextBlock(bannerText, 50, 154, 7, 1, 0, 0, -1);
                    drawBannerEdge(5, 146 + bannerHeight - 45);
                }
                break;
            case 11:
            case 12:
            case 13:
                if (Match.state == 11 || Match.state == 13) {
                    if (Match.state == 11) {
                        drawBackground();
                        drawGoal(544 - cameraX, 128 - cameraY, false);
                    } else if (Match.timer < 300) {
                        if (homeOnLeft) {
                            selectColors(1, 1);
                        } else {
                            selectColors(3, 1);
                        }
                        drawGoal(685 - cameraX, 350 - cameraY, true);
                        if (homeOnLeft) {
                            selectColors(3, 1);
                        } else {
                            selectColors(1, 1);
                        }
                        drawGoal(861 - cameraX, 291 - cameraY, true);
                    }
                    drawTextBar(134, true);
                    screenGraphics.setClip(0, 24, 176, 172);
                }
                drawSceneLayer(Match.state - 11);
                break;
            case 14:
            case 15:
                drawTextBar(134, true);
                break;
            case 16:
                drawBackground();
                drawGoal(544 - cameraX, 128 - cameraY, false);
                screenGraphics.setClip(0, 0, 176, 220);
                drawTextBar(134, true);
                if (Match.timer < 60 && !isKeyPressed(4352)) {
                    break;
                }
                // Ends the intro scene once 60 ticks pass or any key in mask 4352 is held. It
                // returns before the final clip reset because the state has changed.
                setScreenState(2);
                showText(107);
                openBanner();
                Match.state = 1;
                Match.phase = 4;
                return;
            default:
                hudVisible = true;
                break;
        }
        if (hudVisible) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (gameMode != 99) {
                if ((Entity.shotType == 1 || Entity.shotType == 10) && !Entity.markerHidden) {
                    projectToScreen(Entity.markerX, Entity.markerY, 0);
                    Entity.marker.screenX = screenX;
                    ((Entity) Entity.marker).screenY = screenY;
                    Entity.marker.setAnimation(20, true);
                    Entity.marker.draw(screenGraphics, cameraX, cameraY);
                }
                drawClock();
                drawScore(screenGraphics);
                drawSoftKeys();
                drawMiniMap();
                if (Match.showDistance()) {
                    // Distance is in tenths of a meter, rounded to the nearest meter; for example,
                    // 127 becomes "13 m".
                    drawText(screenGraphics, new StringBuffer().append((Match.distance() + 5) / 10).append(" m").toString(), 88, 30, 1, 5, 1);
                }
            } else {
                drawSoftKeys();
            }
        } else if (Match.state == 8 && Match.phase > 3) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (gameMode != 99) {
                drawClock();
                drawScore(screenGraphics);
            }
            drawSoftKeys();
        } else if ((Match.state == 7 || Match.state == 3 || Match.state == 6 || Match.state == 5 || Match.state == 4) && Match.phase > 5) {
            drawClock();
            drawScore(screenGraphics);
            drawSoftKeys();
        }
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void drawTransition() {
        if (Match.transitioning) {
            screenGraphics.setColor(0, 0, 0);
            int timer = Match.transitionTimer;
            int start = 0;
            if (timer > 0) {
                // grid of squares that grow and shrink with the timer
                int size = timer % 16 < 8 ? timer % 16 * 2 : 32 - timer % 16 * 2;
                for (int column = 0; column < 12; column++) {
                    for (int row = 0; row < 14; row++) {
                        screenGraphics.fillRect(column * 16 + 8 - (size >> 1), row * 16 + 8 - (size >> 1), size, size);
                    }
                }
            }
            Match.updateTransition();
        }
    }

    private static void drawPowerBar() {
        int lift = 0;
        if (displayMode == 6) {
            lift = 10;
        }
        if (Player.chargeMode == 5 && Player.chargeLevel >= 3 || Player.chargeMode == 7 || Player.chargeMode == 2 || Player.chargeMode == 3
                || Player.shooter != null && (Player.shooter.action == 3 || Player.shooter.action == 4) || gameTime < Player.chargeUntil) {
            if (Player.shooter != null && (Player.shooter.action == 3 || Player.shooter.action == 4)) {
                if (!Player.shooter.team.leftSide) {
                    // The bar is hidden while a shooter stands beyond x = ±49152 toward their own
                    // side during action 3 or 4.
                    if (((Entity) Player.shooter).x >= 49152) {
                        return;
                    }
                } else if (((Entity) Player.shooter).x <= -49152) {
                    return;
                }
            }
            // Only chargeMode 7 uses a 15-step scale; every other mode, including 2, fills against
            // 12.
            int maxLevel = Player.chargeMode == 2 || Player.chargeMode != 7 ? 12 : 15;
            // The fill is clipped to the charged fraction. For example, width 60 at level 6 of 12
            // shows 30 pixels.
            int fill = powerBarWidth * Player.chargeLevel / maxLevel;
            screenGraphics.setClip(powerBarX, powerBarY - lift - 13, fill, powerBarSprite.heights[1]);
            powerBarSprite.paintFrame(screenGraphics, 1, powerBarX, powerBarY - lift - 13, 0);
            if (Player.chargeBonus != 0) {
                int bonus = powerBarWidth * Player.chargeBonus;
                if (Player.chargeMode == 2) {}
                int bonusWidth;
                // The bonus mark is placed against the 12-step scale and clamped to the bar's end.
                if ((bonusWidth = bonus / 12) > powerBarWidth) {
                    bonusWidth = powerBarWidth;
                }
                int markX = powerBarX + bonusWidth;
                Sprite.sheets[4].drawFrameAt(screenGraphics, 41, powerBarFrame, markX, powerBarY - lift - 14, 0, 0);
                // Alternates the marker frame every draw so the bonus mark blinks.
                powerBarFrame = powerBarFrame == 0 ? 1 : 0;
            }
        }
    }

    private static void drawScore(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        int leftTeam = homeOnLeft ? 0 : 1;
        int start = 0;
        int leftScore;
        int rightScore;
        if (homeOnLeft) {
            leftScore = Match.home.score;
            rightScore = Match.away.score;
        } else {
            rightScore = Match.home.score;
            leftScore = Match.away.score;
        }
        // Two-digit scores need a wider black box: 13 pixels rather than 9. The second badge and
        // box shift right by that width.
        int leftWidth = leftScore > 9 ? 13 : 9;
        int rightWidth = rightScore > 9 ? 13 : 9;
        graphics.drawImage(scoreBoxImage, 37, 7, 0);
        drawTeamBadge(graphics, leftTeam, 39, 10);
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(50, 7, leftWidth, 13);
        drawText(graphics, new StringBuffer().append("").append(leftScore).toString(), 37 + (leftWidth >> 1) + 13, 13, 1, 5, 0);
        graphics.drawImage(scoreBoxImage, 50 + leftWidth, 7, 0);
        drawTeamBadge(graphics, 1 - leftTeam, 50 + leftWidth + 2, 10);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(63 + leftWidth, 7, rightWidth, 13);
        drawText(graphics, new StringBuffer().append("").append(rightScore).toString(), 63 + leftWidth + (rightWidth >> 1), 13, 1, 5, 0);
    }

    public static void refreshClock() {
        renderClock();
    }

    private static void renderClock() {
        clockGraphics.setClip(0, 0, 33, 26);
        clockGraphics.setColor(43, 62, 77);
        clockGraphics.fillRect(0, 0, 33, 13);
        clockGraphics.setColor(0);
        clockGraphics.drawRect(0, 0, 32, 12);
        // One buffer is reused, and it is emptied first so the digits do not pile up across calls.
        // Minutes and seconds are zero-padded to two digits, so 5 min 7 s reads "05:07".
        clockBuffer.delete(0, clockBuffer.length());
        if (minutes < 10) {
            clockBuffer.append('0');
        }
        clockBuffer.append(minutes);
        clockBuffer.append(':');
        if (seconds < 10) {
            clockBuffer.append('0');
        }
        clockBuffer.append(seconds);
        drawText(clockGraphics, clockBuffer.toString(), 16, 3, 1, 1, 0);
    }

    private static void drawClock() {
        screenGraphics.setClip(4, 7, 33, 13);
        screenGraphics.drawImage(clockImage, 4, 7, 0);
        if (clockSliding) {
            clockSlide += 2;
            // The slide grows by 2 per frame and its offset is capped at 13. clockSliding is never
            // cleared here.
            screenGraphics.setClip(4, 33 - (clockSlide > 13 ? 13 : clockSlide), 33, 13);
            screenGraphics.drawImage(clockImage, 4, 7, 0);
        }
    }

    private static void drawIntro() {
        if (Match.timer < 47) {
            // slide in, blink, slide out
            if (Match.timer < 17) {
                // From timer 12, the sprite slides in 30 pixels per tick from x 238, reaching 88
                // at timer 17. It holds until 27, then slides back out from 27 to 32.
                introX = 238 - (Match.timer - 12) * 30;
            } else if (Match.timer < 27) {
                introX = 88;
            } else if (Match.timer < 33) {
                introX = 88 - (Match.timer - 15 - 12) * 30;
            }
            // Between timers 18 and 26 the sprite is skipped two ticks out of every four, which
            // makes it blink.
            if (Match.timer > 17 && Match.timer < 27 && Match.timer % 4 < 2) {
                return;
            }
            introSprite.drawModule(screenGraphics, 0, introX - introSprite.widths[0], 98, 0, 0, 0);
            return;
        }
        drawStatusBanner();
    }
}
