package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean running = true;

    public static long elapsedTicks = 0L;
    public static long elapsedTime = 0L;
    public static int frame = 0;
    public static long frameDelay = 90000L;

    public static int sceneIndex = 0;

    public static boolean paused2 = false;
    private static Graphics screenGraphics;
    private static Image backgroundImage;

    /** Current menu or game screen. */
    public static int gameState2;

    public static int frameDelay2 = 101;

    private static boolean fadeOut;

    private static boolean confirmPending;
    private static int editMode;

    public static int cursor = 0;

    private static DataBuffer dataBuffer = new DataBuffer();

    public static int continueCount = 0;
    private static int nextState = 101;

    public static byte[] cardIds;
    public static byte[] cardFlags;
    public static int cardCount;
    public static int handSize;

    public static byte[] cardOrder;

    private static boolean paused;
    public static String currentText;
    static String messages[];

    public static int panelX;

    public static int layoutY;

    public static int hintCount;

    private static final int quitRow;
    private static final int helpRow;
    private static final int scoresRow;
    private static final int startRow;
    static final int visibleRows;

    public static boolean highlighted;
    public static int holdStartFrame;

    private static int cursorRow;
    private static int cursorCol;
    private static int[] best;
    private static boolean pendingExit;
    static boolean demoMode;
    private static int turnCounter;

    public static int playerSide;

    private static int panelMode;
    public static int playerPosX;
    public static int playerPosY;

    public static boolean cutsceneActive;
    public static boolean aiEnabled;

    private static int bonusRow;
    private static boolean canDraw;
    private static int[] menuItemIds;
    private static int savedPosX;
    private static int savedPosY;

    public static int hintIndex;

    static int bonusTimerE;
    static int bonusTimerA;
    static int bonusTimerB;
    static int bonusTimerC;
    static int bonusTimerD;

    public static int coinCount;

    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int lineHeight;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int titleY;
    public static int footerY;
    public static int softKeyY;
    public static int softKeyWidth;
    public static int softKeyHeight;

    private static byte randomSeed;

    public static int battleMode;
    public static int highlightColor;
    public static int teamALineColor;
    public static int highlightShade;
    public static int teamBLineColor;

    private static byte[] levels;

    private static boolean canUpgrade;
    private static boolean showHints;
    private static boolean hintsVisible;

    private static byte[][] boardCells;
    private static byte[] moveBuffer;
    private static byte[] effectData;
    static short pathLengths[];
    private static byte[] codeTable;
    private static byte[] counters;

    private static int choiceIndex;
    private static int menuPhase;
    private static int currentTile;
    private static int targetTile;
    private static byte defaultOutcome;
    private static boolean canUndo;
    private static int boardSize;
    private static int codeMode;
    private static boolean inHelp;
    private static int helpScroll;
    private static int sizeVariant;

    private static int rankLevel;

    private static boolean extraRule;
    public static boolean playerStarts;
    private static boolean hasChoice;
    private static byte[] slotCounts;
    private static int bestIndex;
    private static byte[] scoreTable;
    private static int lastSlot;
    private static byte[] history;

    /** Handles input and transitions for the current menu or game screen. */
    private static void handleState() {

        // Dispatches on gameState2. Most cases only react to key presses and call setState2 to
        // change screens, so one call handles one screen for one tick. Cases 102 through 105 and
        // 122 run straight through and chain onward without waiting for input.
        switch (gameState2) {

            // Main menu. Rows run from 0 to visibleRows - 1. A window of seven rows starts at
            // cursor, so cursorRow stays between cursor and cursor + 6. Keys are ignored while
            // highlighted is set, so a row that has already been chosen cannot be changed.
            case 101:
                nextState = 101;
                if (isPressed(16) && !highlighted) {
                    canDraw = true;
                    // Moving down from the last visible row scrolls the window by one. Past the
                    // final row the window wraps back to the top, which matches the wrap of
                    // cursorRow below.
                    if (cursorRow == cursor + 6) {
                        if (cursor == visibleRows - 7) {
                            cursor = 0;
                        } else {
                            ++cursor;
                        }
                    }
                    cursorRow = wrapIndex(++cursorRow, visibleRows);

                } else if (isPressed(1) && !highlighted) {
                    canDraw = true;
                    // This mirrors the down case. Moving up from the top row of the window scrolls
                    // it up. From the very first row the window jumps to the last page,
                    // visibleRows - 7.
                    if (cursorRow == cursor)
                        if (cursor == 0) {
                            cursor = visibleRows - 7;
                        } else {
                            --cursor;
                        }
                    cursorRow = wrapIndex(--cursorRow, visibleRows);
                } else if (isPressed(8448) && !highlighted) {
                    // Selecting a row does not act at once. It sets highlighted and records the
                    // frame, and the action runs once more than 10 frames have passed. Blocked
                    // items can't be picked at all.
                    if (!isBlockedTile(menuItemIds[cursorRow])) {
                        highlighted = true;
                        holdStartFrame = frame;
                    }
                }
                else if (frame - holdStartFrame > 10 && highlighted) {
                    highlighted = false;

                    // continueCount records which row was picked, even for rows that match none of
                    // the branches below.
                    continueCount = cursorRow;
                    pendingExit = false;
                    playerStarts = true;
                    canDraw = true;

                    if (cursorRow == quitRow) {
                        // With sceneIndex > 0 the quit row goes to the setup chain at 103 with
                        // codeMode 0. Otherwise it opens 333 with paused2 false. The hintCount row
                        // opens 333 with paused2 true.
                        if (sceneIndex > 0) {
                            setState2(103);
                            codeMode = 0;
                        } else {
                            setState2(333);
                            paused2 = false;
                        }

                    }
                    else if (cursorRow == hintCount) {
                        setState2(333);
                        paused2 = true;
                    } else if (cursorRow == helpRow) {
                        setState2(120);
                    } else if (cursorRow == scoresRow) {
                        setState2(119);
                    }
                    else if (cursorRow == startRow) {
                        // bonusRow = 1 makes the confirmation at 124 call stop2 when accepted
                        // instead of restarting a round.
                        bonusRow = 1;
                        setState2(124);
                    }
                }

                break;

            case 102:
                canDraw = true;
                // A timer value at its top bound (2 for B and C, 3 for A, 4 for D) marks it as
                // unset, and it is rerolled here. A rolls 1 for a roll of 1 (1 chance in 10), 2
                // for rolls of 0 or 5 (2 in 10), and 0 otherwise. When A is nonzero, B is forced
                // to 1.
                if (bonusTimerB == 2) {
                    bonusTimerB = randomRange(0, 1);
                }
                if (bonusTimerC == 2) {
                    bonusTimerC = randomRange(0, 1);
                }
                if (bonusTimerA == 3) {
                    int roll;

                    if ((roll = randomRange(0, 9)) == 1) {
                        bonusTimerA = 1;
                    } else if (roll % 5 == 0) {
                        bonusTimerA = 2;
                    } else {
                        bonusTimerA = 0;
                    }
                    if (bonusTimerA != 0 && bonusTimerB == 2) {
                        bonusTimerB = 1;
                    }
                }
                if (bonusTimerB == 2) {
                    bonusTimerB = randomRange(0, 1);
                }
                // playerSide holds both sides' choices. /2 gives the home choice and %2 gives the
                // away choice, so for example playerSide 3 gives 1 and 1, and playerSide 2 gives 1
                // and 0.
                loadRecord(0, best[0], playerSide / 2);

                loadRecord(1, best[1], playerSide % 2);
                // When 120 was requested, the return skips the bonusTimerD reroll and the hint
                // setup below.
                if (nextState == 120) {
                    setState2(nextState);
                    return;
                } else {
                    if (codeMode == 0) {
                        panelMode = 2;
                        playerPosX = 5;
                        playerPosY = 5;
                        setState2(105);

                    } else {
                        setState2(103);
                    }
                }
                if (bonusTimerD == 4) {
                    bonusTimerD = randomRange(0, 3);
                }
                if (codeMode == 0) {
                    // Hints are shown only on the first turn, when turnCounter is 0, and only in
                    // codeMode 0.
                    hintsVisible = showHints = turnCounter == 0;
                }
                break;

            // Default pairing uses records 0 and 1. When both have the same level, the away side
            // gets choice 1 so the two sides can still be told apart.
            case 103:
                best[0] = 0;
                best[1] = 1;
                loadRecord(0, best[0], 0);

                loadRecord(1, best[1], 0);
                playerSide = 0;
                if (levels[0] == levels[1]) {
                    playerSide = 1;
                    loadRecord(1, best[1], 1);
                }

                setState2(104);

                break;
            case 104: {

                // Each team has a full colour and a dimmed copy of it. The copy is always derived
                // here, so changing the base colour updates both.
                highlightColor = 4474111;
                highlightShade = reduceColorBrightness(highlightColor);
                teamALineColor = 16776960;
                teamBLineColor = reduceColorBrightness(teamALineColor);

                // The demo and pending-exit paths start play directly with battleMode 0. The
                // randomRange result is thrown away, so the call only advances the random
                // sequence.
                if (demoMode || pendingExit) {

                    battleMode = 0;

                    randomRange(0, 1);
                    setState(6);

                } else {
                    if (codeMode == 0) {
                        setState2(102);
                    } else {
                        panelMode = 2;
                        playerPosX = 5;
                        playerPosY = 5;

                        setState2(105);

                    }
                }

                // Cards are reset to the identity order 0 to 15 every time. cardIds and cardOrder
                // must each hold at least 16 entries.
                for (int i = 0; i < 16; ++i) {
                    cardIds[i] = cardOrder[i] = (byte) i;
                }
                // cardCount of 3 acts as a marker that the flags are already set up, so they are
                // cleared to -1 only on the first pass.
                if (cardCount != 3) {
                    for (int i = 0; i < cardFlags.length; ++i) {
                        cardFlags[i] = -1;
                    }
                }

                cardCount = 3;
                handSize = 3;
            }

            break;

            case 105:
                if (panelMode == 2) {
                    GameState.homeTeam.playerPosX = savedPosX;
                    GameState.homeTeam.playerPosY = savedPosY;
                } else {
                    // Converts a cursor position on a 0 to 10 grid, centred on 5, into doubled
                    // offsets. The X axis is mirrored. For example, X 3 gives (5 - 3) << 1 = 4 and
                    // Y 7 gives (7 - 5) << 1 = 4. Mode 2 reuses the saved absolute position
                    // instead.
                    GameState.homeTeam.playerPosX = 5 - playerPosX << 1;
                    GameState.homeTeam.playerPosY = playerPosY - 5 << 1;
                }
                setState2(cutsceneActive ? 3 : 51);
                break;

            // Result screen. When accepted, it adds one win, draw or loss to scoreTable. Each
            // record takes three bytes: index 3n is wins, 3n+1 is draws and 3n+2 is losses.
            case 106:
                if (isPressed(8448)) {
                    inHelp = false;
                    helpScroll = 0;
                    if (codeMode == 0) {
                        setState2(101);
                        if (GameState.homeTeam.score > GameState.awayTeam.score) {
                            // The 255 check leaves a full count unchanged. Since a byte ranges
                            // from -128 to 127, the check always passes and the count wraps past
                            // 127.
                            if (scoreTable[3 * best[0]] < 255) {
                                ++scoreTable[3 * best[0]];
                            }
                        } else if (GameState.homeTeam.score == GameState.awayTeam.score) {
                            if (scoreTable[3 * best[0] + 1] < 255) {
                                ++scoreTable[3 * best[0] + 1];
                            }
                        } else if (scoreTable[3 * best[0] + 2] < 255) {
                            ++scoreTable[3 * best[0] + 2];
                        }
                    } else {
                        if (GameState.homeTeam.score > GameState.awayTeam.score) {
                            // defaultOutcome is 3 for a win, 2 for a draw and 1 for a loss. The
                            // index 3*code + 3 - outcome therefore lands on the win, draw or loss
                            // slot respectively.
                            defaultOutcome = 3;
                        } else if (GameState.homeTeam.score == GameState.awayTeam.score) {
                            defaultOutcome = 2;
                        } else {
                            defaultOutcome = 1;
                        }
                        if (counters == null) {
                            counters = new byte[10];
                        }
                        for (int i = 0; i < 10; ++i) {
                            if (choiceIndex == 0) {
                                // On the first round each counter is set to -100, 0 or 100. After
                                // that, the new value is blended into a running average weighted
                                // by choiceIndex. For example, an old value of 100 with
                                // choiceIndex 1 and a delta of 0 gives (0 + 100) / 2 = 50.
                                counters[i] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte delta = (byte) randomRange(-1, 1);
                                counters[i] = (byte) ((delta * 100 + counters[i] * choiceIndex) / (choiceIndex + 1));
                            }
                        }
                        if (scoreTable[3 * codeTable[best[0]] + 3 - defaultOutcome] < 255) {
                            ++scoreTable[3 * codeTable[best[0]] + 3 - defaultOutcome];
                        }
                        if (codeMode == 1) {
                            scoreFirstPhase();
                            // Rank 2 advances in steps. extraRule toggles a second leg at some
                            // stages, so choiceIndex may stay the same, go back by one, or jump by
                            // 3 depending on where the bracket stands.
                            if (rankLevel == 2) {
                                if (choiceIndex == 0 && extraRule) {
                                    choiceIndex += 3;
                                    extraRule = false;
                                } else if (choiceIndex == 2 || (choiceIndex < 2 && choiceIndex >= 0 && extraRule)) {
                                    if (extraRule) {
                                        --choiceIndex;
                                    }
                                    extraRule = true;
                                } else if (choiceIndex > 2 && choiceIndex < 6 && !extraRule) {
                                    extraRule = true;
                                } else {
                                    ++choiceIndex;
                                    extraRule = false;
                                }
                            } else {
                                ++choiceIndex;
                            }
                            // The small board (sizeVariant 1) skips stage 3.
                            if (choiceIndex == 3 && sizeVariant == 1) {
                                ++choiceIndex;
                            }
                        } else {
                            ++choiceIndex;
                            scoreTableCells();
                        }
                    }
                    if (codeMode == 1) {
                        setState2(115);
                    } else if (codeMode == 2) {
                        fadeOut = true;
                        setState2(122);
                    } else {
                        setState2(101);
                    }
                }
                if (isPressed(2048) && !demoMode) {
                    inHelp = !inHelp;
                    canDraw = true;
                }
                if (inHelp) {
                    // adjustIndex moves helpScroll through the help pages while the help overlay
                    // is open.
                    helpScroll = adjustIndex(4, 4, helpScroll, 2, true);
                }
                break;

            case 110:
                cursorRow = adjustIndex(1, 16, cursorRow, 2, true);
                if (isPressed(4096)) {
                    setState2(129);
                } else if (isPressed(8448)) {
                    if (cursorRow == 0) {
                        if (rankLevel <= 2) {
                            // Ranks 0 to 2 use a fixed board: 16 cells at rank 1 and 32 otherwise.
                            // Higher ranks size the board from sizeVariant, 32 or 16, and build
                            // fresh pairing tables.
                            boardSize = rankLevel == 1 ? 16 : 32;
                            resetBoard();
                            paused = false;
                            extraRule = false;
                            setState2(123);
                        } else {
                            boardSize = 32 - sizeVariant * 16;
                            allocBoards();
                            resetTargets();
                            clearStats();
                            buildPairTable();
                            setState2(123);
                        }
                        nextState = 110;
                        buildMoveTable();
                    } else if (hasChoice && choiceIndex >= 0) {
                        setState2(114);
                        loadRecord(0, codeTable[currentTile], 0);
                    }
                }
                break;

            case 111:
                // Finds the opponent cell for this stage. Stage 0 pairs neighbours (0 with 1, 2
                // with 3). Stage 1 pairs across within each group of 4 (0 with 2, 1 with 3). Stage
                // 2 reverses within the group (0 with 3, 1 with 2).
                if (choiceIndex == 0) {
                    targetTile = currentTile + (currentTile % 2 == 0 ? 1 : -1);
                } else if (choiceIndex == 1) {
                    if (currentTile % 4 / 2 == 0) {
                        targetTile = (byte) (currentTile + 2);
                    } else {
                        targetTile = (byte) (currentTile - 2);
                    }
                } else if (choiceIndex == 2) {
                    targetTile = (byte) ((currentTile >> 2) * 4 + 3 - currentTile % 4);
                } else if (choiceIndex < 7) {
                    if (canUndo && (rankLevel != 2 || (rankLevel == 2 && !extraRule))) {
                        setState2(112);
                        return;
                    } else {
                        int i;

                        // For later stages, finds currentTile in the stage's move list and takes
                        // its partner: the next entry if the position is even, the previous entry
                        // if it is odd.
                        for (i = 0; i < pathLengths[7 - choiceIndex] && moveBuffer[effectData[choiceIndex - 3] + i] != currentTile; ++i) {
                            ;
                        }
                        targetTile = moveBuffer[effectData[choiceIndex - 3] + i + (i % 2 == 0 ? 1 : -1)];
                    }
                } else if (choiceIndex == 8) {
                    if (defaultOutcome == 1) {
                        setState2(112);
                        return;
                    } else {
                        choiceIndex = -1;
                        setState2(113);
                        recordChoice();
                        // This string is built and then thrown away, so the statement has no
                        // effect.
                        new StringBuffer().append("cl_sav").append(rankLevel).toString();
                        return;
                    }
                }

                best[1] = targetTile;
                loadRecord(1, codeTable[best[1]], 0);
                setState2(114);
                break;

            case 112:
                if (isPressed(8448)) {
                    setState2(101);
                }
                break;

            case 113:

                if (isPressed(8448)) {
                    if (!confirmPending && fadeOut) {
                        confirmPending = true;
                    } else {
                        // Each rank stores two bytes in history, a flag of 1 followed by the code
                        // of the chosen record.
                        int slot = rankLevel;
                        history[slot * 2] = 1;
                        history[slot * 2 + 1] = codeTable[best[0]];
                        lastSlot = slot;
                        setState2(rankLevel <= 2 ? 101 : 123);
                        new StringBuffer().append("cl_sav").append(rankLevel).toString();
                        confirmPending = false;
                        fadeOut = false;
                        messages = null;
                    }
                    canDraw = true;
                }
                break;

            case 126:
            case 114: {

                if (isPressed(2048) && (choiceIndex > 0 || extraRule)) {
                    // Cycles through the four panel pages. This is allowed only after the first
                    // stage or while the extra leg is active.
                    menuPhase = ++menuPhase % 4;
                    cursorCol = 0;
                    canDraw = true;
                }
                if (isPressed(8448)) {
                    if (gameState2 == 114) {
                        if (codeMode == 1) {
                            showHints = hintsVisible = choiceIndex > 2 && (rankLevel != 2 || extraRule || choiceIndex == 6);
                            if (choiceIndex == 7) {
                                ++choiceIndex;
                                setState2(111);

                            } else {
                                setState2(116);
                                collectPairs();
                                paused = choiceIndex >= 3;
                            }

                        } else {
                            // In codeMode 2, the last round before the rotation step at 122 moves
                            // on to it.
                            if (choiceIndex == (boardSize >> 1) - 1) {
                                ++choiceIndex;
                                setState2(122);
                            } else {
                                setState2(116);
                                clearScores();
                            }

                        }
                        // The side that kicks off comes from playerStarts. The receiving side is
                        // always the other one.
                        GameState.kickoffSide = playerStarts ? 0 : 1;
                        GameState.receiveSide = 1 - GameState.kickoffSide;
                    } else {
                        menuPhase = 0;
                        setState2(canUndo ? 112 : 111);

                    }
                } else if (isPressed(4096) && gameState2 == 114) {
                    setState2(101);
                }
                if (menuPhase > 0) {
                    if (isPressed(1)) {
                        // The column is clamped to the range 0 to 6.
                        cursorCol = cursorCol <= 0 ? 0 : --cursorCol;
                    } else if (isPressed(16)) {
                        cursorCol = cursorCol >= 6 ? 6 : ++cursorCol;
                    }
                    if (rankLevel > 2) {
                        int previousRow;
                        previousRow = cursorRow;
                        cursorRow = adjustIndex(64, 4, cursorRow, 2, true);
                        if (previousRow != cursorRow) {
                            updatePairView();

                        }
                    }
                } else if (codeMode == 1) {
                    cursorRow = adjustIndex(64, 4, cursorRow, boardSize >> 2, false);

                } else {
                    cursorRow = adjustIndex(64, 4, cursorRow, 2, true);
                    cursorCol = adjustIndex(1, 16, cursorCol, (boardSize >> 1) - 3, true);

                }

            }

            break;

            case 115:
                if (isPressed(8448)) {
                    cursorRow = 0;
                    int next;
                    // This stage goes to screen 126 first for review. Case 126 shares the input
                    // handling of 114 but continues to 111 or 112 when accepted.
                    if (choiceIndex == 3 + sizeVariant % 2 && codeMode == 1 && !extraRule) {
                        next = 126;
                    } else {
                        fadeOut = true;
                        next = codeMode == 1 ? 111 : 114;
                    }
                    setState2(next);
                    canDraw = true;
                }
                break;
            case 116:

                if (isPressed(4096)) {
                    setState2(114);
                }
                else if (isPressed(8448)) {
                    bonusTimerD = randomRange(0, 3);
                    bonusTimerC = randomRange(0, 1);
                    int roll;
                    if ((roll = randomRange(0, 9)) == 1) {
                        bonusTimerA = 1;
                    } else if (roll % 5 == 0) {
                        bonusTimerA = 2;
                    } else {
                        bonusTimerA = 0;
                    }
                    bonusTimerB = bonusTimerA > 0 ? 1 : 0;
                    setState2(104);
                }
                break;

            case 119:

                if (isPressed(4352)) {
                    messages = null;
                    setState2(101);
                }

                break;

            case 120: {

                // During battle modes 2 and 6 the first two rows are hidden. Adding 2 to row keeps
                // the row numbers the same, so row 2 is always the sound toggle and row 3 always
                // opens 121.
                int inBattle = battleMode != 2 && battleMode != 6 ? 0 : 1;
                int row;
                cursorRow = adjustIndex(1, 16, cursorRow, cutsceneActive ? (inBattle != 0 ? 2 : 4) : 6, true);
                row = cursorRow;
                if (battleMode == 2 || battleMode == 6) {
                    row += 2;
                }

                if (isPressed(68) && row == 2) {
                    canUpgrade = !canUpgrade;
                    if (!canUpgrade) {
                        // Any exception from stopSound is ignored so that switching sound off
                        // always goes through.
                        try {
                            stopSound();
                        } catch (Exception e) {
                        }
                    } else {
                        playSound(9);
                    }
                }
                if (isPressed(8448) && row == 3) {
                    setState2(121);
                }

                if (isPressed(4096)) {
                    if (cutsceneActive) {
                        setState2(3);
                    } else {
                        setState2(101);

                    }
                }

                break;
            }

            case 121:
                if (isPressed(4352)) {
                    messages = null;
                    setState2(120);
                }
                break;

            case 122:
                // At the end of a codeMode 2 cycle, the codes in slots 14 and 15 are swapped with
                // those in 17 and 16, and then the player's cell is found again by its code.
                if (choiceIndex == (boardSize >> 1)) {
                    advanceTurn();
                    byte firstCode = codeTable[slotCounts[14]];
                    byte secondCode = codeTable[slotCounts[15]];
                    byte currentCode = codeTable[currentTile];
                    codeTable[slotCounts[14]] = codeTable[slotCounts[17]];
                    codeTable[slotCounts[15]] = codeTable[slotCounts[16]];

                    codeTable[slotCounts[17]] = firstCode;
                    codeTable[slotCounts[16]] = secondCode;

                    for (int i = 0; i < boardSize; ++i) {
                        if (currentCode == codeTable[i]) {
                            best[0] = i;
                            currentTile = i;
                            break;
                        }
                    }
                    buildMoveTable();
                    clearStats();

                    choiceIndex = 0;

                    if (bestIndex == 0) {
                        setState2(113);
                        recordChoice();
                        new StringBuffer().append("cl_sav").append(rankLevel).toString();
                    } else {
                        setState2(123);

                    }
                } else {
                    if (choiceIndex == 0) {
                        clearScores();
                        setState2(114);
                    } else {
                        advanceTurn();
                        setState2(115);

                    }
                }
                break;

            case 124: {

                if (isPressed(8448)) {
                    if (cursorRow == 0) {
                        holdStartFrame = frame;
                        highlighted = true;

                    } else {
                        setState2(cutsceneActive ? 3 : 101);
                    }
                }

                if (frame - holdStartFrame > 10 && highlighted) {
                    highlighted = false;
                    if (bonusRow == 0) {

                        restartRound();

                        // Only the first cardFlags.length entries are cleared, which keeps the
                        // loop within the array when it has fewer than 16 entries.
                        for (int i = 0; i < 16; ++i) {
                            cardIds[i] = (byte) i;
                            if (cardCount != 3 && i < cardFlags.length) {
                                cardFlags[i] = -1;
                            }
                        }

                        frameDelay2 = battleMode == 2 ? 131 : 101;

                        cutsceneActive = false;
                        aiEnabled = false;
                    } else {
                        stop2();
                    }
                }
            }
            // This step also runs after a state change made earlier in case 124.
            cursorRow = adjustIndex(1, 16, cursorRow, 2, true);
            break;
            case 125:
                if (isPressed(4352)) {
                    setState2(120);
                }
                break;

            case 129:

                cursorRow = adjustIndex(1, 16, cursorRow, menuItemIds.length, true);
                if (isPressed(8448)) {
                    choiceIndex = 0;
                    if (editMode == 0) {
                        codeMode = 1;
                        rankLevel = cursorRow;
                        // sizeVariant is 1 only for rank 1. The edit path adds 3 to the row so
                        // that its ranks start above the fixed ranks 0 to 2.
                        sizeVariant = (rankLevel < 1 || rankLevel > 1) ? 0 : 1;
                    } else {
                        sizeVariant = 0;
                        rankLevel = cursorRow + 3;
                        codeMode = 2;
                        boardSize = 32;
                        bestIndex = 0;
                        allocBoards();

                    }
                    hasChoice = false;
                    setState2(110);
                }
                if (isPressed(4096)) {
                    setState2(137);
                }
                break;

            case 131:
                if (isPressed(8448)) {
                    loadRecord(0, 24, 0);
                    loadRecord(1, 1, 0);
                    if (cursorRow == 2) {
                        battleMode = 2;
                    } else {
                        battleMode = 6;
                        GameState.matchType = cursorRow;
                    }

                    randomRange(0, 1);
                    setState(6);
                    // GameState.matchType is set only on the cursorRow != 2 path. When battleMode
                    // is 2, the value left over from earlier decides the control mode.
                    if (GameState.matchType == 0) {
                        GameState.controlMode = 2;
                    } else {
                        GameState.controlMode = 1;
                    }
                } else if (isPressed(4096)) {
                    setState2(101);
                }
                break;

            case 139:
                if (isPressed(8448)) {
                    if (cursorRow == 0) {
                        // For rank 2 stages at or beyond stage 3 outside the extra leg, fields 5
                        // and 6 of every board cell are cleared before the match is restarted.
                        // Case 51 does the same.
                        if (rankLevel == 2 && choiceIndex >= 3 && !extraRule) {
                            for (int i = 0; i < boardSize / 4; ++i) {
                                for (int j = 0; j < 4; ++j) {
                                    int cell = i * 4 + j;
                                    boardCells[cell][5] = 0;
                                    boardCells[cell][6] = 0;
                                }
                            }
                        }
                        resetBoard2();
                        GameState.homeTeam.score = 0;
                        GameState.awayTeam.score = 3;
                        hintIndex = 99;
                        resetMatchState();

                        buildArrowImages();

                        setState2(106);
                    } else {

                        setState2(51);

                    }

                }
                cursorRow = adjustIndex(1, 16, cursorRow, 2, true);

                break;

            case 15:
                if (isPressed(8448)) {
                    canUpgrade = cursorRow == 0;

                    setState2(101);
                }
                break;

            case 51:

                battleMode = 0;

                if (rankLevel == 2 && choiceIndex >= 3 && !extraRule) {
                    for (int i = 0; i < boardSize / 4; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            int cell = i * 4 + j;
                            boardCells[cell][5] = 0;
                            boardCells[cell][6] = 0;
                        }
                    }
                }
                setState(6);

                break;
        }
    }
}
