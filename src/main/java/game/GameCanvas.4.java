package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws every screen state into a 176x220 area through the static graphics field;
 * updateScene picks what to draw and which input to handle from state, and counts one frame per
 * call.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static long timerStart = 0L;
    public static long timerElapsed = 0L;
    public static boolean firstMenuEntry = true;
    public static long timeLimit = 90000L;
    public static int displayNumber = 0;
    public static boolean exitRequested = false;
    private static Graphics graphics;
    private static Image bufferImage;
    public static String[] texts;
    static byte[][] byteTables;
    static int[][] intTables;
    private static byte[] pauseMenuTargets;
    private static byte[] replayMenuTargets;
    public static int state;
    private static int submenuType;
    public static int auxCounter = 0;
    private static Image[] cornerImages = new Image[4];
    private static Sprite primarySprite = new Sprite();
    private static Image overlayImage;
    private static Image pauseImage;
    private static Sprite secondarySprite = new Sprite();
    private static Sprite extraSprite = new Sprite();
    public static boolean activeFlag;
    public static byte[] substitutions;
    public static int substitutionsLeft;
    private static int scrollY;
    private static int softkeyLabel;
    private static boolean pendingFlag;
    public static int primaryCount;
    public static int secondaryCount;
    public static int tertiaryCount;
    static int cameraX;
    static int cameraY;
    public static int cameraMode;
    private static int frameCount;
    private static int selection;
    private static int[] teamIds;
    static boolean matchRunning;
    public static boolean inGameMenu;
    public static boolean replayMenu;
    private static int confirmType;
    public static int optionIndex;
    private static boolean redraw;
    private static int[] menuItems;
    public static int matchType;
    protected static int viewportX;
    protected static int viewportY;
    private static Actor actor;
    static boolean replayStopped;
    static int levelIndex;
    static int stageIndex;
    static int roundIndex;
    static int periodIndex;
    private static boolean musicOn;
    private static boolean vibrationOn;
    static byte[] fontHeights;
    static byte[] smallFontHeights;
    public static int replayStart;
    public static int replayEnd;
    public static int replayPos;
    public static boolean replayPaused;
    public static int gameMode;
    public static short[][] teamStats;
    private static int eventCount;
    private static byte[] eventLog;
    private static String[] teamNames;
    static String[] labels;
    public static String[][] playerNames;
    public static byte[] playerData;
    private static boolean soundOn;
    private static byte[] teamMap;
    private static int recordIndex;
    private static int teamSource;
    private static boolean showLineup;
    private static int lineupSide;
    private static int extraRating;
    private static int difficulty;
    public static boolean sidesSwapped;
    private static boolean recordSet;

    /**
     * Draws the four corner images as a 2x2 tiling of the 176x220 screen, each tile 88x110. It
     * does this only on a redraw frame and never over the in-game menu.
     */
    private static void drawCorners() {
        if (!inGameMenu && redraw) {
            graphics.setColor(16777215);
            // The clip is reset to the whole screen first, so a smaller clip left by earlier
            // drawing cannot cut off part of the tiles.
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(cornerImages[0], 0, 0, 0);
            graphics.drawImage(cornerImages[1], 88, 0, 0);
            graphics.drawImage(cornerImages[2], 0, 110, 0);
            graphics.drawImage(cornerImages[3], 88, 110, 0);
        }
    }

    public static void resetCounters() {
        primaryCount = 0;
        tertiaryCount = 0;
        secondaryCount = 0;
    }

    /**
     * Replaces only the first occurrence of target. For example, replaceChar("a#b#", '#', "12")
     * gives "a12b#". Text without target comes back unchanged.
     */
    public static String replaceChar(String text, char target, String replacement) {
        StringBuffer buffer = new StringBuffer(text);
        int index;
        if ((index = text.indexOf(target)) != -1) {
            buffer.deleteCharAt(index);
            return buffer.insert(index, replacement).toString();
        }
        return text;
    }

    public static String replaceChar(int textId, char target, String replacement) {
        return replaceChar(getString(textId), target, replacement);
    }

    public static String replaceChar(String text, char target, int replacementId) {
        return replaceChar(text, target, getString(replacementId));
    }

    public static String replaceChar(int textId, char target, int replacementId) {
        return replaceChar(getString(textId), target, getString(replacementId));
    }

    /**
     * Draws a panel as an outline in borderColor, then the bevelled fill over it. Both calls get
     * the same rectangle and margin.
     */
    private static void drawPanel(int x, int y, int width, int height, int margin, int borderColor, int fillColor) {
        drawOutlineBox(x, y, width, height, margin, borderColor);
        drawBeveledBox(x, y, width, height, margin, fillColor, true);
    }

    /**
     * Runs one frame for the current state: it draws the screen, reads the keys and may change
     * state. frameCount goes up once for every call, whatever the state, and drives the blinking
     * and the first-frame sound.
     */
    private static void updateScene() {
        switch (state) {
            case 3:
                {
                    int friendlyMatch;
                    // The short pause menu applies to a match type 99, to any non-zero match mode
                    // except 9, and to mode 9 only when isSpecialMatch holds. It also applies to
                    // game modes 2 and 6.
                    int shortMenu = (friendlyMatch = matchType == 99 ? 1 : 0) == 0 && GameState.matchMode == 0
                            && gameMode != 2 && gameMode != 6
                            && (GameState.matchMode != 9 || !isSpecialMatch()) ? 0 : 1;
                    // The short pause menu drops three targets. itemCount is then raised by one
                    // for the extra entry at index 0, which is the return-to-main entry handled
                    // when selection is 0.
                    int itemCount = replayMenu ? replayMenuTargets.length
                            : shortMenu != 0 ? pauseMenuTargets.length - 3 : pauseMenuTargets.length;
                    itemCount++;
                    // The expensive background (the replay frame, or the scene, sprites and
                    // notice) is rebuilt only when a redraw was asked for. Later frames draw only
                    // the list over it.
                    if (redraw) {
                        if (replayMenu) {
                            applyPacket();
                        } else {
                            updateViewport(viewportX, viewportY);
                            renderSprites();
                            drawNotice();
                        }
                        drawOverlay(true);
                    }
                    if (replayMenu) {
                        // Each menuItems array holds one more entry than its target table, because
                        // index 0 is the exit entry. That is why target is selection - 1.
                        menuItems = new int[]{26, 105, 110, 111};
                    } else if (shortMenu != 0) {
                        menuItems = new int[]{26, 105, 109, 110, 111};
                    } else {
                        menuItems = new int[]{26, 105, 107, 108, 106, 109, 110, 111};
                    }
                    drawItemList(graphics, 30, 52, itemCount, selection, menuItems);
                    // Game modes 2 and 6 show no score bar.
                    if (gameMode != 6 && gameMode != 2) {
                        String scoreLine;
                        drawTextBox(scoreLine = new StringBuffer().append(labels[0]).append(" ")
                                .append(GameState.firstSide.score).append(":").append(GameState.secondSide.score)
                                .append(" ").append(labels[1]).toString(), 0, 27, 176, fontHeights[1] + 2, 4766212);
                    }
                    drawDialog(161, !replayMenu, true);
                    redraw = false;
                    // Selection is clamped or wrapped into 0..itemCount-1 by adjustIndex before it
                    // is mapped to target. Do not read selection before this line.
                    selection = adjustIndex(1, 16, selection, itemCount, true);
                    int target = selection - 1;
                    // the short menu hides three entries, so later entries map three slots further
                    if (shortMenu != 0 && !replayMenu && target > 0) {
                        target += 3;
                    }
                    // On key mask 8448 with selection 0, the menu leaves to state 333 with
                    // exitRequested set, and returns at once without finishing the frame.
                    if (isPressed(8448)) {
                        if (selection == 0) {
                            setState2(333);
                            setState(2);
                            exitRequested = true;
                            return;
                        }
                        // Resume goes to state 4, but only outside the replay menu. Every other
                        // choice goes through state 2 before setState2 picks the screen.
                        setState(target == 0 && !replayMenu ? 4 : 2);
                        if (target == 0) {
                            if (replayMenu) {
                                applyPacket();
                                setState2(50);
                                replayMenu = false;
                            } else {
                                inGameMenu = false;
                            }
                            pauseImage = null;
                            break;
                        }
                        // Items 106 to 108 have no target state, so choosing them only changes
                        // state and stops there.
                        if (menuItems[selection] > 105 && menuItems[selection] < 109) {
                            break;
                        }
                        setState2(replayMenu ? (int) replayMenuTargets[target] : (int) pauseMenuTargets[target]);
                        // Targets 5 and 6 pick confirmType 0 or 1 for the confirm dialog in state
                        // 124. In the replay menu this is overwritten with target - 1.
                        if (target == 5 || target == 6) {
                            confirmType = target - 5;
                        }
                        if (replayMenu) {
                            confirmType = target - 1;
                        }
                        break;
                    }
                    // Key mask 4096 closes the pause menu, but the replay menu ignores it.
                    if (isPressed(4096) && !replayMenu) {
                        setState(4);
                        inGameMenu = false;
                    }
                    break;
                }
            case 50:
                {
                    // Advances the replay by one step every frame, before the keys are read, so
                    // the pause toggle applies from the next frame.
                    playPacket();
                    if (isPressed(256)) {
                        replayPaused = !replayPaused;
                    }
                    // The replay ends on key 4096, or on key 256 once the position has reached the
                    // end. Key 256 also flips the pause first, but that is overwritten by the
                    // pause set below when the replay ends.
                    if (!isPressed(4096) && (replayPos != replayEnd || !isPressed(256))) {
                        drawSoftkeys(134, false);
                        if (frameCount % 10 < 5) {
                            drawTextWidth(graphics, "R", 5, 8, 0, 0, 0);
                        }
                        for (int side = 0; side < 2; side++) {
                            // Side 0 lights up while key 64 is pressed or held, and side 1 while
                            // key 4 is. Either one also cancels the pause.
                            if ((!isPressed(64) && !isHeld(64) || side != 0) && (!isPressed(4) && !isHeld(4) || side != 1)) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(251, 207, 2);
                                replayPaused = false;
                            }
                            drawTextWidth(graphics, side == 0 ? "4" : "6", side == 0 ? 5 : 75, 213, 1, 0, 0);
                            graphics.setClip(0, 0, 176, 220);
                            graphics.fillRect(side == 0 ? 20 : 62, 211, 2, 8);
                            graphics.fillTriangle(side == 0 ? 20 : 64, 211, side == 0 ? 12 : 72, 215, side == 0 ? 20 : 64, 219);
                        }
                        graphics.setColor(16777215);
                        graphics.drawRect(24, 212, 36, 5);
                        graphics.setColor(228, 140, 6);
                        // The progress bar is 35 pixels wide inside the 36-pixel frame. Example:
                        // start 1200, pos 10, end 100 gives progress 100 and total 190, so the
                        // fill is 18 pixels.
                        int progress = replayPos - replayStart;
                        int total = replayEnd - replayStart;
                        // replay positions wrap around a buffer of 1290 entries
                        if (progress < 0) {
                            progress = replayPos + 1290 - replayStart;
                        }
                        // A total of zero, where the end equals the start, is taken as a full 1290
                        // lap, which keeps the division below from dividing by zero.
                        if (total <= 0) {
                            total = replayEnd + 1290 - replayStart;
                        }
                        graphics.fillRect(25, 213, 35 * progress / total, 4);
                        // At the end of the replay a solid stop square is shown. Otherwise a pause
                        // or play icon blinks on a 10-frame cycle, lit for 5 frames.
                        if (replayPos == replayEnd) {
                            graphics.fillRect(90, 211, 8, 8);
                        } else if (frameCount % 10 < 5) {
                            if (replayPaused) {
                                graphics.fillRect(90, 211, 4, 8);
                                graphics.fillRect(96, 211, 4, 8);
                            } else {
                                graphics.fillTriangle(91, 210, 99, 214, 91, 218);
                            }
                        }
                        drawTextWidth(graphics, "5", 105, 213, 1, 0, 0);
                        break;
                    }
                    replayPaused = true;
                    replayStopped = true;
                    GameState.replayDone = true;
                    setState(4);
                    break;
                }
            case 51:
                handleState();
                break;
            case 101:
                {
                    // The menu sound plays on frame 1 of the main menu. The first-entry flag is
                    // cleared only when sound is on, so with sound off the sound is tried again on
                    // the next entry.
                    if (frameCount == 1 && firstMenuEntry) {
                        playSound(12);
                        if (soundOn) {
                            firstMenuEntry = false;
                        }
                    }
                    drawOverlay(false);
                    drawCorners();
                    menuItems = new int[]{26, 27, 37, 31, 32, 34, 35};
                    drawItemList(graphics, 24, 45, 7, selection, menuItems);
                    drawTextById(192, 0, 195, 176, fontHeights[1] + 2, 4766212);
                    drawDialog(0, false, true);
                    drawTextWidth(graphics, new StringBuffer().append(texts[25]).append(displayNumber).toString(), 88, 35, 1, 1, 2);
                    redraw = false;
                    handleState();
                    break;
                }
            case 102:
                handleState();
                break;
            case 103:
                handleState();
                break;
            case 104:
                {
                    int startIndex = 0;
                    drawTextBox(new StringBuffer().append(getString(376)).append(" ").append(getString(13)).toString(), 0, 195, 176,
                            fontHeights[1] + 2, 4766212);
                    drawDialog(3, true, true);
                    redraw = false;
                    handleState();
                    break;
                }
            case 105:
                handleState();
                break;
            case 106:
                softkeyLabel = -1;
                drawOverlay(false);
                drawCorners();
                drawPanel(5, 82, 162, 100, 4, 7104883, 15394538);
                if (!matchRunning) {
                    softkeyLabel = 206;
                }
                if (showLineup) {
                    Actor.instance.sprites.drawFrame(graphics, 27, 0, 63, 62, 0, 0);
                    drawTextWidth(graphics, labels[lineupSide], 118, 65, 1, 1, 0);
                    drawTeamEmblem(lineupSide, 70, 63);
                    drawMovingSprite(108, 63, 48, 4, 0);
                    scrollY--;
                    // The own side (side 0) lists 11 starters plus one row for each substitution
                    // used, out of 3. The other side lists only 11 rows.
                    int rows = 11 + (lineupSide == 0 ? 3 - substitutionsLeft : 0);
                    // The list scrolls up one pixel per frame with 13-pixel rows. Once the last
                    // row is above y 84 it restarts at the bottom of the panel.
                    if (scrollY + rows * 13 < 84) {
                        scrollY = 182 - fontHeights[1] - 2;
                    }
                    // order maps each row to a player index, starting as the identity. Entries 0
                    // to 2 of substitutions hold the slots going off, entries 3 to 5 hold the
                    // slots coming on, and -1 marks an unused substitution.
                    byte[] order = new byte[16];
                    for (int slot = 0; slot < 16; slot++) {
                        order[slot] = (byte) slot;
                    }
                    // swap the two listed slots of every substitution made
                    for (int sub = 0; sub < 3; sub++) {
                        if (substitutions[sub] != -1 && lineupSide == 0) {
                            byte swap = order[substitutions[sub]];
                            order[substitutions[sub]] = order[substitutions[sub + 3]];
                            order[substitutions[sub + 3]] = swap;
                        }
                    }
                    for (int row = 0; row < rows; row++) {
                        // Only rows that fall inside the visible panel band, from y 92 to the
                        // bottom line, are drawn.
                        if (scrollY + row * 13 >= 92 && scrollY + row * 13 <= 182 - fontHeights[1] - 2) {
                            drawTextWidth(graphics, new StringBuffer().append("").append(row + 1).toString(), 28, scrollY + row * 13 + 3, 1, 0,
                                    1);
                            // Rows from 11 on are substitutes. They show a fixed role label and
                            // extraRating in place of a player's role and rating.
                            drawTextWidth(graphics, row < 11 ? getString(135 + GameState.teams[lineupSide].players[row].roleId) : getString(349), 48, scrollY + row * 13 + 3, 1, 0, 1);
                            drawTextWidth(graphics, playerNames[lineupSide][order[row]], 98, scrollY + row * 13 + 3, 1, 1, 1);
                            drawTextWidth(graphics, new StringBuffer().append("").append(row < 11 ? GameState.teams[lineupSide].players[row].rating : extraRating)
                                    .append(getString(350)).toString(), 148, scrollY + row * 13 + 3, 1, 2, 1);
                        }
                    }
                } else {
                    // teamSource 0 uses the team ids directly. Any other value maps them through
                    // teamMap.
                    int firstTeam = teamSource == 0 ? teamIds[GameState.firstTeamSlot] : (int) teamMap[teamIds[GameState.firstTeamSlot]];
                    Actor.instance.sprites.drawFrame(graphics, 27, 0, -49, 56, 0, 0);
                    Actor.instance.sprites.drawFrame(graphics, 27, 0, 115, 56, 0, 0);
                    drawIdleArrow(graphics, firstTeam, 34, 57);
                    drawFrameOutline(graphics, 34, 57);
                    drawTextWidth(graphics, teamNames[firstTeam], 6, 59 + smallFontHeights[1] - 3, 1, 0, 0);
                    int secondTeam = teamSource == 0 ? teamIds[GameState.secondTeamSlot] : (int) teamMap[teamIds[GameState.secondTeamSlot]];
                    drawIdleArrow(graphics, secondTeam, 131, 57);
                    drawFrameOutline(graphics, 131, 57);
                    drawTextWidth(graphics, teamNames[secondTeam], 170, 59 + smallFontHeights[1] - 3, 1, 2, 0);
                    // The score is printed second side first unless sidesSwapped, so it reads in
                    // the same left-right order as the team names.
                    drawTextWidth(graphics, new StringBuffer().append("").append(sidesSwapped ? GameState.firstSide.score : GameState.secondSide.score).append(getString(344))
                            .append(sidesSwapped ? GameState.secondSide.score : GameState.firstSide.score).toString(), 88, 56, 0, 1, 0);
                    int rows;
                    // Match type 100 shows only the 10 stat rows. A total score above 100 shows
                    // 110 rows. Otherwise each logged event adds one row above the stats. A
                    // running match drops the 10 stat rows.
                    if (matchType == 100) {
                        rows = 10;
                    } else if (GameState.firstSide.score + GameState.secondSide.score > 100) {
                        rows = 110;
                    } else {
                        rows = 10 + eventCount;
                    }
                    if (matchRunning) {
                        rows -= 10;
                    }
                    int events = eventCount;
                    scrollY--;
                    if (scrollY + rows * 13 < 84) {
                        scrollY = 182 - fontHeights[1] - 2;
                    }
                    for (int row = 0; row < rows; row++) {
                        // statIndex is negative on event rows. The string looked up from it there
                        // is replaced before it is drawn.
                        int statIndex = row - events;
                        if (scrollY + row * 13 >= 92 && scrollY + row * 13 <= 182 - fontHeights[1] - 2) {
                            String line = getString(174 + statIndex);
                            graphics.setColor(16777215);
                            graphics.fillRect(9, scrollY + row * 13 - 1, 158, 9);
                            if (row < events) {
                                line = "";
                                // Each event has 6 bytes. When byte 0 and byte 2 differ, a prefix
                                // label is added. Byte 2 selects the side. Byte 3 is a minute, -1
                                // for a fixed label or -2 for nothing.
                                if (eventLog[row * 6] != eventLog[row * 6 + 2]) {
                                    line = new StringBuffer().append(line).append(getString(329)).toString();
                                }
                                if (eventLog[row * 6 + 2] == 0) {
                                    for (int player = 0; player < 16; player++) {
                                        // For side 0 the event stores a player number, which is
                                        // matched against byte 8 of each 12-byte player record.
                                        // For side 1 it indexes the names directly.
                                        if (eventLog[row * 6 + 1] == playerData[0 + player * 12 + 8]) {
                                            line = new StringBuffer().append(line).append(playerNames[0][player]).append(" ")
                                                    .toString();
                                            break;
                                        }
                                    }
                                } else {
                                    line = new StringBuffer().append(line).append(playerNames[1][eventLog[row * 6 + 1]]).append(" ")
                                            .toString();
                                }
                                if (eventLog[row * 6 + 3] == -1) {
                                    line = new StringBuffer().append(line).append(getString(130)).toString();
                                } else if (eventLog[row * 6 + 3] != -2) {
                                    line = new StringBuffer().append(line).append(" ").append(eventLog[row * 6 + 3]).append("'")
                                            .toString();
                                }
                            }
                            if (row > events - 1) {
                                int firstValue = teamStats[GameState.firstTeamSlot][statIndex];
                                int secondValue = teamStats[GameState.secondTeamSlot][statIndex];
                                // these two rows are shown as a percentage of the stat two rows further on
                                if (statIndex == 8 || statIndex == 9) {
                                    firstValue = teamStats[GameState.firstTeamSlot][statIndex + 2] == 0 ? 0 : 100 * teamStats[GameState.firstTeamSlot][statIndex] / teamStats[GameState.firstTeamSlot][statIndex + 2];
                                    secondValue = teamStats[GameState.secondTeamSlot][statIndex + 2] == 0 ? 0 : 100 * teamStats[GameState.secondTeamSlot][statIndex] / teamStats[GameState.secondTeamSlot][statIndex + 2];
                                }
                                // The larger value of the two is drawn in style 2 to mark which
                                // side leads that stat. Equal values are both drawn in style 1.
                                drawTextWidth(graphics, new StringBuffer().append("").append(firstValue).append(statIndex > 7 ? '%' : ' ').toString(),
                                        18, scrollY + row * 13, 1, 0, firstValue > secondValue ? 2 : 1);
                                drawTextWidth(graphics, new StringBuffer().append("").append(secondValue).append(statIndex > 7 ? '%' : ' ').toString(),
                                        158, scrollY + row * 13, 1, 2, firstValue < secondValue ? 2 : 1);
                            }
                            drawTextWidth(graphics, line, 88, scrollY + row * 13, 1, 1, 1);
                        }
                    }
                }
                drawTextById(softkeyLabel != -1 ? softkeyLabel : 13, 0, 195, 176, fontHeights[1] + 2, 4766212);
                drawDialog(7, false, true);
                redraw = false;
                handleState();
                break;
            case 107:
                // Restarts the replay from its start and opens the replay screen.
                replayStopped = true;
                replayPos = replayStart;
                setState2(50);
                break;
            case 110:
                drawOverlay(false);
                drawCorners();
                if (redraw) {
                    int column = 0;
                    int line = 0;
                    drawPanel(7, 110, 162, 73, 4, 7104883, 13816534);
                    if (selection == 0) {
                        drawLocalizedText(graphics, 165 + (difficulty < 2 ? 0 : 1) * 2, 88, 120, 1, 1, 1);
                        drawLocalizedText(graphics, 169, 88, 138, 1, 1, 1);
                        measureTextBox(wrapText(getString(170), 142), 88, 156, 7, 1, 1, 1, -1);
                    } else if (recordSet && recordIndex >= 0) {
                        drawIdleArrow(graphics, teamMap[teamIds[0]], 55, 129 + fontHeights[1] - smallFontHeights[1] - 10);
                        loadRecord(0, teamMap[teamIds[0]], 0);
                        drawTextWidth(graphics, labels[0], 84, 129, 1, 0, 1);
                    } else {
                        measureTextBox(wrapText(getString(166 + (difficulty < 2 ? 0 : 1) * 2), 142), 88, 130, 7, 1, 1, 1, -1);
                    }
                }
                menuItems = new int[]{112, 113};
                drawItemList(graphics, 30, 60, 2, selection, menuItems);
                drawDialog(113, true, recordIndex != -1 && recordSet || selection == 0);
                handleState();
                break;
            case 111:
            case 122:
                handleState();
                break;
            case 112:
                setState2(333);
                setState(2);
                exitRequested = false;
                break;
            case 115:
                drawOverlay(false);
                drawCorners();
                drawInfoPanel();
                drawTextBox(getString(13), 0, 195, 176, fontHeights[1] + 2, 4766212);
                drawDialog(8, false, true);
                redraw = false;
                handleState();
                break;
            case 116:
                drawOverlay(false);
                drawCorners();
                drawInfoPanel();
                drawDialog(5 + (difficulty < 2 ? 0 : 1), true, true);
                redraw = false;
                handleState();
                break;
            case 119:
                drawOverlay(false);
                drawCorners();
                showMessageById(223, 34);
                drawDialog(34, true, false);
                redraw = false;
                handleState();
                break;
            case 120:
                {
                    drawOverlay(inGameMenu);
                    drawNotice();
                    drawCorners();
                    // In game modes 2 and 6 the options menu loses its first two entries, and its
                    // text ids start 2 higher. The in-game menu shows 2 or 4 items, and the menu
                    // outside a match shows 6.
                    int restricted = gameMode != 2 && gameMode != 6 ? 0 : 1;
                    int itemCount;
                    menuItems = new int[itemCount = inGameMenu ? restricted != 0 ? 2 : 4 : 6];
                    for (int item = 0; item < itemCount; item++) {
                        menuItems[item] = 44 + item + (restricted != 0 ? 2 : 0);
                    }
                    // The panel is centred near y 99, with 18 pixels for each item. Example: 4
                    // items gives a top of 67.
                    int top = 99 - itemCount * 8;
                    drawPanel(4, top, 160, itemCount * 18 + 6, 4, 7104883, 16777215);
                    for (int item = 0; item < itemCount; item++) {
                        int rowY = top + 7 + item * 18;
                        if (item == selection) {
                            Actor.instance.sprites.drawFrame(graphics, 12, 0, 12, rowY, 0, 0);
                        } else {
                            Actor.instance.sprites.drawFrame(graphics, 11, 0, 12, rowY, 0, 0);
                        }
                        // The first 3 items, or only the first one when restricted, are on/off
                        // toggles and get a switch sprite and a state label.
                        if (item < (restricted != 0 ? 1 : 3)) {
                            Actor.instance.sprites.drawFrame(graphics, 8, 0, 98, rowY + 1, 0, 0);
                            if (item == selection && !isBlockedTile(menuItems[item])) {
                                drawMovingSprite(126, rowY + 1, 27, 1, 0);
                            }
                        }
                        rowY += 5;
                        int textEnd = 20 + drawLocalizedText(graphics, menuItems[item], 20, rowY, 1, 4, item == selection ? 0 : 1);
                        if (isBlockedTile(menuItems[item])) {
                            if (item < (restricted != 0 ? 1 : 4)) {
                                drawLockIcon(graphics, 99, rowY - 1, 10);
                            } else {
                                drawLockIcon(graphics, textEnd + 1, rowY - 1, 6);
                            }
                        }
                        if (item < (restricted != 0 ? 1 : 3)) {
                            // When restricted, the single toggle shows the sound setting rather
                            // than music.
                            int enabled = item == 0 && (restricted != 0 ? soundOn : musicOn) || item == 1 && vibrationOn || item == 2 && soundOn ? 1 : 0;
                            drawLocalizedText(graphics, 162 + (enabled != 0 ? 0 : 1), 126, rowY + 1, 1, 5, 1);
                        }
                    }
                    // The third argument is true only when the cursor is past the toggle items.
                    drawDialog(32, true, selection > (restricted != 0 ? 0 : 2) + 0);
                    redraw = false;
                    handleState();
                    break;
                }
            case 121:
                drawOverlay(inGameMenu);
                drawCorners();
                showMessageById(249, 46);
                drawDialog(47, true, false);
                redraw = false;
                handleState();
                break;
            case 124:
                if (replayMenu) {
                    if (redraw) {
                        applyPacket();
                        drawOverlay(true);
                    }
                } else {
                    drawOverlay(inGameMenu);
                    drawNotice();
                    drawCorners();
                }
                menuItems = new int[]{148, 149};
                drawItemList(graphics, 28, 70, 2, selection, menuItems);
                drawDialog(110 + confirmType, false, true);
                redraw = false;
                handleState();
                break;
            case 129:
                // Any submenuType other than 0 or 1 keeps the menuItems left over from the last
                // screen.
                switch (submenuType) {
                    case 0:
                        menuItems = new int[]{38, 39, 40};
                        break;
                    case 1:
                        menuItems = new int[]{41, 42};
                        break;
                    default:
                        break;
                }
                drawOverlay(false);
                drawCorners();
                drawItemList(graphics, 24, 73, menuItems.length, selection, menuItems);
                drawDialog(28 + submenuType, true, true);
                drawTextById(13, 0, 195, 176, fontHeights[1] + 2, 4766212);
                handleState();
                break;
            case 139:
                {
                    drawOverlay(false);
                    drawCorners();
                    menuItems = new int[]{148, 149};
                    drawItemList(graphics, 28, 70, 2, selection, menuItems);
                    drawDialog(379, false, true);
                    int column = 0;
                    int line = 0;
                    drawPanel(7, 110, 162, 73, 4, 7104883, 13816534);
                    measureTextBox(wrapText(getString(378), 142), 88, 140, 7, 1, 1, 1, -1);
                    redraw = false;
                    handleState();
                    break;
                }
            case 333:
                // Both branches call stop2. exitRequested makes no difference here.
                if (exitRequested) {
                    stop2();
                    break;
                }
                stop2();
                break;
            default:
                break;
        }
        frameCount++;
    }
}
