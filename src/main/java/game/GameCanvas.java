package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import jukebox.JukeboxPlayer;

public final class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTicks = 0L;
    public static int gameState = 1;
    public static int frame = 0;
    public static boolean active = true;
    public static long frameDelay = 90000L;
    public static int sceneIndex = 0;
    private static Graphics screenGraphics;
    public static boolean inWorldPass;
    static boolean painting;
    private static Image publisherLogo;
    public static String[] labels;
    static byte[][] cupData;
    static int[][] colorTable;
    static int[] cupColorCounts;
    static int[] cupDepths;
    static int[][] imagePalettes;
    public static byte[][] mapData;
    private static byte[] pauseMenuTargets;
    private static byte[] replayMenuTargets;
    public static int gameState2;
    public static int menuEntryScreen = 101;
    private static boolean pauseHandled;
    public static int cursor = 0;
    private static Image[] backgroundImages = new Image[4];
    private static Image[] cornerImages = new Image[4];
    private static Image logoImage;
    private static Sprite dataPanelA = new Sprite();
    private static Sprite gaugeSprite;
    private static Image flagsImage;
    private static Image clockImage;
    private static Image badgeFrameImage;
    private static Image dimStripe;
    private static Sprite nameLabel = new Sprite();
    private static Sprite introSprite = new Sprite();
    private static Sprite captionSprite = new Sprite();
    private static Image digitStripImage;
    private static Image smallFlagsImage;
    static Graphics clockGraphics;
    static Graphics screenBuffer;
    public static int mainMenuRow = 0;
    public static byte[] lineupSlots;
    public static byte[] substitutionLog;
    public static byte[] squadOrder;
    private static boolean resumeRequested;
    private static boolean hintShown;
    static int shakeTimer;
    public static int shakeMagnitude;
    private static boolean firstLoad = true;
    private static boolean fogActive;
    static byte[][][] animFrames;
    public static int scrollX;
    public static int menuScrollY;
    static int shakeOffset;
    public static int cameraOffset;
    private static int[] matchTeams;
    public static boolean matchPaused;
    public static boolean replayMenu;
    public static int strengthA;
    public static int strengthB;
    public static boolean redraw;
    public static int hintIndex;
    public static int cellSize;
    private static boolean menuLocked;
    protected static int originX;
    protected static int originY;
    private static boolean replayMode;
    static byte[] levelBytes;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static Image layer1Tiles;
    static Image floorImage;
    static byte[][] frameCache;
    static int targetWidth;
    static int targetHeight;
    static Image[] cellImages;
    static int pitchPalette;
    static int pitchVariant;
    static int goalSheetPalette = 0;
    public static String currentText;
    public static int menuIndex;
    public static int menuCount;
    public static boolean showFocusMarker;
    private static boolean enableRadar;
    static String gaugeLabel;
    public static int settingSound;
    public static int settingMusic;
    public static int settingVibration;
    public static int settingDifficulty;
    public static int settingLanguage;
    private static short[] commandQueue;
    public static int pressedKeys;
    private static byte randomSeed;
    public static int battleMode;
    static byte[] teamDatabase;
    private static String[] teamCodes;
    private static String[] matchTeamCodes;
    private static boolean soundOn;
    private static byte[] slotTeamIds;
    private static int competitionMode;
    public static int matchesFinished;
    static int redrawCountdown;

    public GameCanvas() {
        // Every screen is drawn for a 176x220 display with no system soft-key bar.
        setFullScreenMode(true);
    }

    // The main loop: paint does one frame's work, so each pass asks for a repaint, waits for it,
    // and sleeps out the rest of the frame period.
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = 60L - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException ex) {
            }
        }
    }

    // Entering a top-level state restarts its frame count: the load steps run on set frames.
    static void setState(int s) {
        gameState = s;
        frame = 0;
    }

    static void fillScreen(int rgb) {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(rgb);
        screenGraphics.fillRect(0, 0, 176, 220);
    }

    protected final void paint(Graphics g) {
        // redrawCountdown forces a background repaint on each of the next frames, even when this
        // paint call returns early below.
        if (redrawCountdown > 0) {
            redraw = true;
            redrawCountdown--;
        }
        // Guards against re-entry. A paint call that arrives while another is still running is
        // skipped, and that frame's tick is not advanced.
        if (painting) {
            return;
        }
        painting = true;
        screenGraphics = g;
        updateKeyState();
        switch (gameState) {
            case 1:
                fillScreen(0);
                // On the first frame only the logo is loaded and drawn. Later frames redraw it,
                // advance the bar, and run one loading step per tick.
                if (frame == 0) {
                    try {
                        logoImage = Image.createImage("/RF08/logo.png");
                        g.drawImage(logoImage, 88, 80, Graphics.HCENTER | Graphics.TOP);
                        System.gc();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
                g.drawImage(logoImage, 88, 80, Graphics.HCENTER | Graphics.TOP);
                // The bar is scaled against 31 ticks, while the loading steps end at tick 13.
                drawProgressBar(58, 165, 60, frame, 31);
                loadResources();
                break;
            case 2:
                runMenuFrame();
                break;
            case 3:
                prepareMatch();
                setState(4);
                break;
            case 4:
                elapsedTicks += 1L;
                // In battleMode 6, the key with code 4096 either restarts the match through state
                // 3 or, after two continues, restarts the round and shows a message.
                if (battleMode == 6) {
                    if (isPressed(4096)) {
                        GameState.messageShown = false;
                        if (mainMenuRow < 2) {
                            battleMode = 0;
                            setState(3);
                        } else {
                            restartRound();
                            menuEntryScreen = 131;
                            GameState.messageShown = true;
                        }
                    }
                } else if (isPressed(4096) && GameState.phase != 14 && GameState.phase != 15 && GameState.phase != 11
                        && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 16
                        && GameState.phase != 9 && (GameState.phase != 1 || GameState.subPhase != 0)) {
                    // Pause the match
                    setState(2);
                    setState2(3);
                    matchPaused = true;
                    replayMenu = false;
                }
                if (battleMode == 6 && !GameState.messageShown && isPressed(8192) && GameState.phase == 0) {
                    GameState.messageShown = true;
                    pressedKeys &= ~0x2000;
                }
                if (!GameState.messageShown && battleMode == 6 && (GameState.phase == 0
                        || GameState.phase == 2 && GameState.subPhase == 5 || GameState.phase == 1
                        || GameState.phase == 10)) {
                    GameState.updateLesson();
                }
                // While a message is up, the game does not advance and only the scene and HUD are
                // redrawn. Messages 315 and 304 can only be closed in battleMode 6.
                if (GameState.messageShown && gameState != 5) {
                    if (elapsedTicks > GameState.messageMinTime && isPressed(8192) && GameState.messageId != 315
                            && GameState.messageId != 304
                            || isPressed(8192) && battleMode == 6
                                    && (GameState.messageId == 315 || GameState.messageId == 304)) {
                        GameState.messageShown = false;
                        // The close time is stored and key state is reset, so the same press does
                        // not also act on the resumed game.
                        GameState.messageCloseTime = elapsedTicks;
                        resetKeyState();
                    }
                    updateViewport(originX, originY);
                    renderSprites();
                    drawHud();
                    break;
                }
                updateTimer();
                updateGame();
                refreshView(false);
                updateViewport(originX, originY);
                // The crowd's card mosaic, built at loading in these modes, stands behind the far
                // touchline (y -86016) by the halfway line. Its front row starts at the projected
                // point; the grid is drawn from its back row, 19 rows (57 pixels each way) before.
                if (battleMode == 0 || battleMode == 3 || battleMode == 6) {
                    projectToScreen(-15360, -90112, 0);
                    drawCells(projectedX - originX - 57, projectedY - originY - 57, false);
                    updateCellCache();
                }
                // inWorldPass is true only while world sprites are drawn, so rendering code can
                // tell that pass apart from overlay drawing.
                inWorldPass = true;
                renderSprites();
                inWorldPass = false;
                if (enableRadar && hintIndex != 99
                        && (GameState.phase == 0 && battleMode != 5
                                || GameState.phase <= 7 && GameState.phase > 0
                                || GameState.phase == 8 && GameState.subPhase == 9)
                        && battleMode != 2 && battleMode != 6) {
                    drawRadar();
                }
                if (GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2 || GameState.subPhase > 5
                        || GameState.eventId >= 10010) {
                    Actor.selectionMarker.draw(g, originX, originY, Piece.currentIndex);
                    if (showFocusMarker && GameState.phase != 8) {
                        Actor.focusMarker.draw(g, originX, originY, GameState.focusIndex);
                    }
                }
                paintFrame();
                drawProgressSlider();
                drawFadeEffect();
                drawSavedMenu();
                // Every 300 ticks during phase 0 in battleMode 0, one of sounds 1 or 2 is played
                // at random.
                if (GameState.phase == 0 && frame % 300 == 150 && battleMode == 0) {
                    playSound(randomRange(0, 1) == 0 ? 1 : 2);
                }
                break;
            case 5:
                loadMenuAssets();
                paintLoading();
                break;
            case 6:
                loadAssets();
                paintBackground();
                break;
            case 8:
                g.drawImage(backgroundImages[0], 0, 0, 0);
                g.drawImage(backgroundImages[1], 88, 0, 0);
                g.drawImage(backgroundImages[2], 0, 110, 0);
                g.drawImage(backgroundImages[3], 88, 110, 0);
                // With music disabled, the intro wait is skipped by jumping tick ahead to 92.
                if (frame == 1 && !soundOn) {
                    frame = 92;
                }
                // Blinking prompt
                if (frame % 10 < 5) {
                    drawLocalizedText(g, 247, 88, 202, 1, 1, 0);
                }
                if (anyKeyPressed()) {
                    setState(2);
                    setState2(menuEntryScreen);
                    // The four quarter images are released once the screen is left, because each
                    // one takes a sizable share of memory.
                    backgroundImages[0] = backgroundImages[1] = backgroundImages[2] = backgroundImages[3] = null;
                }
                break;
            case 9:
                soundOn = JukeboxPlayer.enabled;
                setState(8);
                playSound(12);
                active = false;
                break;
            case 10:
                if (isPressed(256)) {
                    // The scene data is dropped before the match starts so it can be collected.
                    animFrames = null;
                    setState(3);
                }
                if (redraw) {
                    redraw = false;
                    paintBackground();
                }
                if (frame % 10 < 5) {
                    drawLocalizedText(g, 248, 88, 199, 1, 1, 0);
                    break;
                }
                g.setColor(5133);
                g.fillRect(0, 197, 176, 220);
                break;
            case 11:
                if (frame == 1) {
                    try {
                        fillScreen(0);
                        publisherLogo = Image.createImage("/RF08/ubi.png");
                        g.drawImage(publisherLogo, 88, 70, Graphics.HCENTER | Graphics.TOP);
                        drawLocalizedText(g, 388, 88, 170, 1, 1, 0);
                        drawLocalizedText(g, 389, 88, 184, 1, 1, 0);
                        break;
                    } catch (IOException ex) {
                        break;
                    }
                }
                if (frame > 30) {
                    setState(9);
                    publisherLogo = null;
                    System.gc();
                }
                break;
            default:
                break;
        }
        // tick counts frames within the current state. The loading steps depend on it rising by
        // one per paint.
        frame++;
        if (matchPaused) {
            // While a cutscene is running, the frame counters of all 11 actors on both sides keep
            // advancing.
            for (int i = 0; i < 11; i++) {
                GameState.teamA.players[i].frameCount += 1L;
                GameState.teamB.players[i].frameCount += 1L;
            }
        }
        painting = false;
    }

    private static boolean isBlockedTile(int cellId) {
        switch (gameState2) {
            case 3:
                if (cellId >= 106 && cellId <= 108) {
                    return true;
                }
                break;

            case 101:
                // For level 101, cells 28 to 31 and every cell from 36 upward are blocked.
                if ((cellId >= 28 && cellId <= 31)
                        || (cellId >= 36)) {
                    return true;
                }
                break;

            case 120:
                // For level 120, every cell except 46 and 47 is blocked.
                if (cellId != 46 && cellId != 47) {
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    private static void loadImages(int type) {
        try {
            // Both image sets load from string ids 420 to 423. Type 1 is passed as the palette
            // index and also selects the corner set.
            for (int i = 0; i < 4; i++) {
                if (type == 1) {
                    cornerImages[i] = loadImage(getString(420 + i), type);
                } else {
                    backgroundImages[i] = loadImage(getString(420 + i), type);
                }
                // Memory is collected after each image so that only one decode's temporary buffers
                // are live at a time.
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resource loading helpers, one step per tick
    private static void loadResources() {
        try {
            // Work runs on odd ticks only. Even ticks fall to the default branch, which collects
            // memory and sleeps 200 ms so the bar can repaint between heavy steps.
            switch (frame) {
                case 1:
                    break;

                case 3:
                    loadStartup();
                    break;

                case 5:
                    byte[] data = new byte[900];
                    readResource("/a", data);

                    parseSection(data, 2);
                    parseSection(data, 3);
                    parseSection(data, 4);
                    parseSection(data, 5);
                    parseSection(data, 6);
                    parseSection(data, 7);
                    parseSection(data, 8);

                    lineupSlots = new byte[16];
                    squadOrder = new byte[16];
                    substitutionLog = new byte[6];
                    frameCache = new byte[4][];
                    teamStats = new byte[32][8];
                    bracket = new byte[32];
                    matchTeams = new int[2];
                    names = new String[2];
                    nameTable = new String[2][16];
                    unitNames = nameTable[0];
                    playerRecords = new byte[384];
                    teamAttributes = new byte[2][8];
                    kitStyles = new byte[2];
                    matchTeamCodes = new String[2];
                    slotTeamIds = new byte[32];
                    goalLog = new byte[600];
                    matchStats = new short[2][12];
                    fixtures = new byte[64];
                    ownScores = new short[16];
                    ownAssists = new short[16];
                    ownAverageRatings = new short[11];
                    starRatingOffsets = new byte[10];
                    competitionResults = new byte[10];
                    scoreTable = new byte[282];
                    loadingTipIndex = new int[1];
                    playersTakenOff = new int[4];

                    // At the start, every card holds its own index in both id and order.
                    for (byte i = 0; i < 16; ++i) {
                        squadOrder[i] = i;
                        lineupSlots[i] = i;
                    }

                    // -1 marks an empty slot
                    for (byte i = 0; i < 6; ++i) {
                        substitutionLog[i] = -1;
                    }
                    loadSounds();
                    break;

                case 7:
                    resetCup();
                    break;

                case 9:
                    loadImages(0);
                    System.out.println("create splash .. ");
                    break;

                case 11:
                    break;

                case 13:
                    // Loading finishes by switching to state 5, which runs loadMenuAssets.
                    setState(5);
                    break;

                default:
                    System.gc();
                    Thread.sleep(200);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadMenuAssets() {
        try {
            switch (frame) {
                case 1:
                    unloadLevel();
                    break;

                case 3:
                    imagePalettes = new int[4][256];
                    cupData = new byte[7][];
                    colorTable = new int[7][];
                    cupDepths = new int[7];
                    cupColorCounts = new int[7];
                    flagsImage = loadImage(getString(408), 0);
                    break;

                case 5:
                    loadImages(1);
                    break;

                case 7:
                    loadTeamDatabase();
                    break;

                case 9:
                case 11:
                case 19:
                case 23:
                    break;

                case 13:
                    smallFlagsImage = loadImage(getString(414), 0);
                    break;

                case 15:
                    dataPanelA.active = -1;
                    dataPanelA.load(getString(406));
                    break;

                case 17:
                    nameLabel.active = -1;
                    nameLabel.load(getString(412));
                    break;

                case 21: {
                    loadImage(getString(401), 0);
                }
                break;

                case 25:
                    digitStripImage = loadImage(getString(413), 0);
                    break;

                case 27: {
                    byte[] data = new byte[900];

                    readResource("/a", data);

                    parseSection(data, 0);
                    parseSection(data, 1);
                    break;
                }

                case 29:
                    battleMode = 0;
                    GameState.matchType = 11;
                    GameState.extraTime = false;
                    GameState.penalties = false;
                    GameState.demoMode = true;
                    GameState.goldenGoal = false;
                    GameState.replayEnabled = false;
                    loadMusic();
                    break;

                case 31:
                    matchPaused = false;
                    if (firstLoad) {
                        setState(11);
                        redraw = true;
                        firstLoad = false;
                        logoImage = null;
                        System.gc();
                    } else {
                        // Resets mp for all 11 actors on both sides, but only if players already
                        // exist, because this path also runs on first start.
                        if (GameState.teamA != null && GameState.teamA.players[0] != null) {
                            for (int i = 0; i < 11; ++i) {
                                Piece actor = GameState.teamA.players[i];
                                GameState.teamB.players[i].mp = 0;
                                actor.mp = 0;
                            }
                        }
                        setState(2);
                        setState2(menuEntryScreen);
                    }
                    break;

                default:
                    System.gc();
                    Thread.sleep(200);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Releases the resources of the current level
    private static void unloadLevel() {
        try {
            // Corner images are released only when unloading from state 6.
            if (gameState == 6) {
                cornerImages[0] = cornerImages[1] = cornerImages[2] = cornerImages[3] = null;
            }
            cupData = null;
            colorTable = null;
            cupColorCounts = null;
            cupDepths = null;
            if (Sprite.slots[1] != null) {
                Sprite.slots[1].release();
            }
            if (Sprite.slots[3] != null) {
                Sprite.slots[3].release();
            }
            cellImages = null;
            mapData = null;
            if (gaugeSprite != null) {
                gaugeSprite.release();
            }
            dimStripe = null;
            dataPanelA.release();
            nameLabel.release();
            introSprite.release();
            captionSprite.release();
            flagsImage = null;
            screenBuffer = null;
            smallFlagsImage = null;
            clockImage = null;
            levelBytes = null;
            bufferImage = null;
            bufferGraphics = null;
            floorImage = null;
            layer1Tiles = null;
            clockImage = null;
            clockGraphics = null;
            badgeFrameImage = null;
            teamDatabase = null;
            commandQueue = null;
            gaugeLabel = null;
            currentText = null;
            for (int i = 0; i < 4; ++i) {
                // frameCache must already hold at least 4 entries here.
                frameCache[i] = null;
            }
            System.gc();
            // The short sleep gives the collector time to run before the next allocation step.
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadAssets() {
        try {
            switch (frame) {
                case 1:
                    buildMatchFlagImages();

                    // Resolve the winners' names
                    if (competitionMode == 0) {
                        matchTeamCodes[0] = teamCodes[matchTeams[0]];
                        matchTeamCodes[1] = teamCodes[matchTeams[1]];
                    } else {
                        matchTeamCodes[0] = teamCodes[slotTeamIds[matchTeams[0]]];
                        matchTeamCodes[1] = teamCodes[slotTeamIds[matchTeams[1]]];
                    }
                    menuLabels = new String[2];

                    for (int i = 0; i < teamCodes.length; ++i) {
                        teamCodes[i] = null;
                    }
                    unloadLevel();
                    releaseMusic();
                    break;

                case 3: {
                    bufferImage = Image.createImage(192, 240);
                    bufferGraphics = bufferImage.getGraphics();
                    break;
                }

                case 5:
                    // Values above the allowed range are replaced with a random valid choice: 0 to
                    // 1 here, 0 to 2 for pitchPalette, and 0 to 3 for goalSheetPalette.
                    if (pitchVariant > 1) {
                        pitchVariant = randomRange(0, 1);
                    }
                    floorImage = loadImage(getString(404), 0);
                    break;

                case 7:
                case 27:
                case 29:
                case 35:
                case 37:
                case 39:
                    break;

                case 9:
                    Sprite.slots[1].load(getString(393));
                    Actor.actors[1].setAnimation(Actor.actors[1].animation, true);
                    Sprite.slots[1].prepare();
                    // Frame 73 takes image 1 or 0 from slot 2, depending on whether pitchPalette is
                    // 1.
                    Sprite.frames[73] = Sprite.slots[2].images[pitchPalette == 1 ? 1 : 0][0];
                    break;

                case 11:
                    if (pitchPalette > 2) {
                        pitchPalette = randomRange(0, 2);
                    }
                    layer1Tiles = loadImage(getString(402 + pitchVariant),
                            pitchPalette);
                    break;

                case 13:
                    loadLevel(pitchVariant);
                    break;

                case 15:
                    Sprite.slots[1].load(getString(393));
                    Actor.actors[1].setAnimation(Actor.actors[1].animation, true);
                    break;

                case 17:
                    if (goalSheetPalette > 3) {
                        goalSheetPalette = randomRange(0, 3);
                    }
                    Sprite.slots[3].load(getString(395));
                    Sprite.slots[3].palette = goalSheetPalette;
                    Actor.actors[3].setAnimation(Actor.actors[3].animation, true);
                    break;

                case 19:
                    if (null == gaugeSprite) {
                        gaugeSprite = new Sprite();
                    }
                    gaugeSprite.active = 50;
                    gaugeSprite.load(getString(409));
                    // The HUD takes its sizes from the sheet: the power bar fills frame 1, the team
                    // gauge fills frame 0 one pixel inside frame 3, its label centred on it.
                    powerBarWidth = gaugeSprite.widths[1];
                    gaugeMaxWidth = gaugeSprite.widths[0];
                    gaugeHeight = gaugeSprite.heights[0];
                    labelOffsetX = gaugeSprite.widths[3] >> 1;
                    labelOffsetY = (gaugeSprite.heights[3] - gaugeHeight >> 1) + 3;
                    // Bottom left, clear of the radar (x 95 on) and the score box: the gauge at
                    // y 196, the power bar under it along the screen's edge, the aim slider above
                    // it. battleMode 6 lifts all three by 10, above the lesson's soft-key strip.
                    powerBarX = 9;
                    powerBarY = 220;
                    sliderBarX = 8;
                    sliderBarY = 196 - gaugeSprite.heights[2] - 5;
                    break;

                case 21:
                    commandQueue = new short[1290];
                    packetBuffer = new short[260];
                    break;

                case 23:
                    cellGrid = new byte[520];
                    cellOrder = new short[520];
                    // Cell data is loaded only for battle modes 0, 3 and 6.
                    if (battleMode != 0 && battleMode != 3 && battleMode != 6) {
                        break;
                    }
                    loadCellResource("/t");
                    loadCellImages();
                    break;

                case 25:
                    introSprite.active = -1;
                    dataPanelA.active = -1;
                    introSprite.load(getString(407));
                    dataPanelA.load(getString(406));
                    break;

                case 31:
                    nameLabel.active = -1;
                    nameLabel.load(getString(412));
                    break;

                case 33:
                    captionSprite.active = -1;
                    captionSprite.load(getString(405));
                    break;

                case 41:
                    clockImage = Image.createImage(33, 26);
                    clockGraphics = clockImage.getGraphics();
                    clockGraphics.setClip(0, 0, 33, 26);
                    clockGraphics.setColor(0);
                    clockGraphics.fillRect(0, 0, 33, 26);
                    badgeFrameImage = Image.createImage("/RF08/nt");
                    break;

                case 43:
                    // Scores are read and written back so both sides refresh their displayed
                    // values.
                    strengthA = GameState.teamA.strength;
                    strengthB = GameState.teamB.strength;
                    GameState.teamA.setStrength(strengthA);
                    GameState.teamB.setStrength(strengthB);

                    // With matchesFinished 0 or 1 and no continues used, the match is set up as
                    // battleMode 6, with matchesFinished as its lessonIndex.
                    if (matchesFinished <= 1 && mainMenuRow < 1) {
                        GameState.matchType = 2;
                        battleMode = 6;
                        GameState.lessonIndex = matchesFinished;
                    }
                    setState(10);
                    // tick is assigned after setState(10), so this value overrides whatever
                    // setState left there.
                    frame = 38;
                    break;

                default:
                    System.gc();
                    Thread.sleep(200);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Image loadImage(String resourcePath, int paletteIndex) throws Exception {
        return decodeImage(resourcePath, paletteIndex, false);
    }

    // Decodes a palette-indexed, run-length packed image; "cupN" resources only keep their raw data
    private static Image decodeImage(String p, int pi, boolean screen) throws Exception {
        // The path is always prefixed with "/RF08", so callers pass names that start with "/". The
        // header reads 8 skipped bytes, then width and height as little-endian shorts, then 10
        // more skipped bytes.
        DataInputStream stream = new DataInputStream(p.getClass().getResourceAsStream("/RF08" + p));
        stream.skipBytes(8);
        int w = readShortLE(stream);
        int h = readShortLE(stream);
        stream.skipBytes(10);

        int height = h;

        // Large screen images are built in strips of at most 4800 pixels
        if (screen && w * height > 4800) {
            // The strip height is rounded down, so the last strip may cover fewer rows of the
            // image than the buffer holds.
            height = 4800 / w;
        }

        int size = height * w;
        int[] data = new int[size];
        Image img = null;
        if (screen) {
            img = Image.createImage(w, h);
        }

        int palCount = stream.readUnsignedByte();
        int patCount = stream.readUnsignedByte();
        // Computes the fewest bits that can index patCount colors. For patCount = 16, tmp starts
        // at 15, the loop runs 4 times, indexBits = 4 and the mask is 15. For patCount = 1 both
        // are 0.
        int tmp = patCount - 1;
        int pos = 1;
        int indexBits = 0;

        // Number of bits needed for a color index
        while (tmp != 0) {
            tmp >>= 1;
            pos <<= 1;
            indexBits++;
        }
        pos--; // Bit mask

        // In state 5 the palette table allocated by loadMenuAssets (4 x 256) is reused. Every other
        // state gets a table sized from this file's palette count.
        if (gameState != 5) {
            imagePalettes = new int[palCount][];
        }
        // Matches names like "/cupN..." that are 13 characters long. The digit N from '1' upward
        // gives slot 0 upward in the seven-entry cup arrays, so N must stay within '1' to '7'.
        if (p.length() == 13 && p.substring(1, 4).equals("cup")) {
            int zc = p.charAt(4) - '1';
            colorTable[zc] = new int[palCount * patCount];
            cupColorCounts[zc] = patCount;
        }
        for (int i = 0; i < palCount; ++i) {
            if (gameState != 5) {
                imagePalettes[i] = new int[patCount];
            }
            for (int j = 0; j < patCount; ++j) {
                int tc;
                // Any color whose alpha byte is zero is stored as 0, so all transparent entries
                // share one value.
                if (((tc = readIntLE(stream)) & 0xFF000000) == 0) {
                    tc = 0;
                }
                imagePalettes[i][j] = tc;
                if (p.length() == 13 && p.substring(1, 4).equals("cup")) {
                    colorTable[p.charAt(4) - '1'][i * patCount + j] = tc;
                }
            }
        }

        int type = readShortLE(stream);
        int len = readShortLE(stream);
        // Cup resources keep the palette, bit depth and packed bytes for later use. The method
        // returns null for them and never builds an image, so callers must not draw the result.
        if (p.length() == 13 && p.substring(1, 4).equals("cup")) {
            int ty = p.charAt(4) - '1';
            cupDepths[ty] = indexBits;
            cupData[ty] = new byte[len];
            stream.readFully(cupData[ty]);
            stream.close();
            return null;
        }

        int k1 = 0;
        int maxp = w * h;
        int offset = 0;
        if (screen) {
            // In format 25840, the low indexBits bits of each byte pick the color and the
            // remaining high bits hold the run length minus one. With indexBits = 4, byte 0x35
            // writes color 5 four times.
            if (type == 25840) {
                while (k1 < maxp) {
                    tmp = stream.readUnsignedByte() & 0xFF;
                    int data1 = imagePalettes[pi][tmp & pos];
                    int data2 = tmp >> indexBits;
                    while (data2-- >= 0) {
                        // k2 wraps at the strip size, so the same buffer is refilled for each
                        // strip. A strip is flushed when it is full or when the last pixel of the
                        // image has been written.
                        int k2 = k1 % size;
                        data[k2] = data1;
                        k1++;
                        if (k2 != size - 1 && k1 != maxp) {
                            continue;
                        }
                        // Flush a full strip into the target image
                        Image strip = Image.createRGBImage(data, w, height, true);
                        img.getGraphics().drawImage(strip, 0, offset, 0);
                        offset += height;
                    }
                }
            }
        } else if (type == 25840) {
            while (k1 < maxp) {
                tmp = stream.readUnsignedByte() & 0xFF;
                int data1 = imagePalettes[pi][tmp & pos];
                int data2 = tmp >> indexBits;
                // The post-decrement test runs the body data2 + 1 times, which matches the
                // run-minus-one encoding.
                while (data2-- >= 0) {
                    data[k1++] = data1;
                }
            }
        } else if (type == 10225) {
            // In format 10225, a byte above 127 means (byte - 128) copies of the color index in
            // the next byte. Any other byte is a single literal color index.
            while (k1 < maxp) {
                if ((tmp = stream.readUnsignedByte() & 0xFF) > 127) {
                    int data1 = imagePalettes[pi][stream.readUnsignedByte() & 0xFF];
                    int data2 = tmp - 128;
                    while (data2-- > 0) {
                        data[k1++] = data1;
                    }
                    continue;
                }
                data[k1++] = imagePalettes[pi][tmp];
            }
        } else if (type == 22258) {
            // In format 22258 the roles are reversed. A byte above 127 means (byte - 128) literal
            // indices follow, and any other byte n means n copies of the next index.
            while (k1 < maxp) {
                if ((tmp = stream.readUnsignedByte() & 0xFF) > 127) {
                    tmp -= 128;
                    while (tmp-- > 0) {
                        data[k1++] = imagePalettes[pi][stream.readUnsignedByte() & 0xFF];
                    }
                    continue;
                }
                int data1 = imagePalettes[pi][stream.readUnsignedByte() & 0xFF];
                while (tmp-- > 0) {
                    data[k1++] = data1;
                }
            }
        }

        // In loading states 5 and 6 the palette table is kept for the next loads. Elsewhere it is
        // dropped right after decoding to free memory.
        if (gameState != 5 && gameState != 6) {
            imagePalettes = null;
        }
        stream.close();
        if (!screen) {
            img = Image.createRGBImage(data, w, h, true);
        }
        System.gc();
        return img;
    }

    private static void loadStartup() {
        try {
            loadStrings();
            Actor.init();
            glyphMaxY = new byte[2];
            offsetTable = new byte[2];
            initSprites();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static int[] playersTakenOff;
    public static int substitutionsLeft, textY;
    public static String appProperty;
    public static int scorerSide;
    public static int layoutY;
    public static String[][] nameTable;
    static String[] messages;
    static byte[] glyphMaxY, offsetTable;
    static short[] roundSizes;

    private static int rowCount, rowY, tickerWidth;
    public static int textX;
    private static boolean knockoutStage, clipGlyphs, clearScreenPending;
    private static int screenFrame;
    private static StringBuffer textBuffer;
    private static byte[] ratingScales;
    private static int maxOriginX, maxOriginY;

    // Reads the string table that follows the offset table in the packed resource.
    private static void loadStrings() throws Exception {
        DataInputStream stream;
        // The first word is the offset table entry count; each entry is 4 bytes, so 10 entries
        // skip 40 bytes to reach the second block's header.
        int i = (stream = new DataInputStream("/o".getClass().getResourceAsStream("/RF08/o"))).readUnsignedShort() * 4;
        stream.skipBytes(i);
        i = stream.readUnsignedShort();
        // The second block's entry count is also its string count; its 4-byte entries are skipped
        // since the strings follow them in order.
        stream.skipBytes(i * 4);
        labels = null;
        labels = new String[i];
        for (int j = 0; j < i; j++) {
            labels[j] = stream.readUTF();
        }
        stream.close();
    }

    public static String getString(int i) {
        return labels[i];
    }

    // Reads one record of the second block of the packed resource into levelBytes.
    private static void loadLevel(int record) throws Exception {
        DataInputStream stream;
        // Same layout as loadStrings: the first block's 4-byte offset table is read to find where
        // the second block starts.
        int count = (stream = new DataInputStream("/o".getClass().getResourceAsStream("/RF08/o"))).readUnsignedShort();
        byte[] table = new byte[count * 4];
        stream.readFully(table);
        // The first table entry gives the length of the first block's data, which is skipped
        // whole.
        stream.skipBytes(readInt32(table, 0));
        stream.readUnsignedShort();
        // The table buffer is reused and sized from the first block's count, so it holds the
        // second block's entries only if both blocks have at least that many.
        stream.readFully(table);
        int offset;
        // Record 0 starts right after the table; a later record starts where the one before it
        // ends.
        if (record > 0) {
            offset = readInt32(table, (record - 1) * 4);
            stream.skipBytes(offset);
        } else {
            offset = 0;
        }
        stream.skip(12L);
        // Each record is preceded by a 12-byte header, so the payload length is its end offset
        // minus 12 minus its start, for example 200 - 12 - 80 = 108 bytes.
        levelBytes = new byte[readInt32(table, record * 4) - 12 - offset];
        stream.readFully(levelBytes);
        // Both scroll limits are set after each level load, whatever record was read.
        maxOriginX = 0x84F;
        maxOriginY = 0x253;
        stream.close();
    }

    private static void initSprites() {
        Sprite.slots = new Sprite[9];
        for (int i = 0; i < 9; i++) {
            Sprite.slots[i] = new Sprite();
            Sprite.slots[i].index = i;
            // Entries 1 and 3 stay as empty buffers with no data loaded; the actor loop below
            // skips setAction for types 1 and 3 to match.
            if (392 + i == 395 || 392 + i == 393) {
                continue;
            }
            Sprite.slots[i].load(getString(392 + i));
            if (i >= 7) {
                // Only the last two items, 7 and 8, fill the glyph tables at slots 0 and 1; the
                // height is scaled by 4/3, so a base of 9 gives 12 and an offset of 3.
                glyphMaxY[i - 9 + 2] = (byte) (Sprite.slots[i].data[0] * 4 / 3);
                offsetTable[i - 9 + 2] = (byte) (glyphMaxY[i - 9 + 2] - Sprite.slots[i].data[0]);
            }
        }
        // Actor type is used as an index into the 9 buffers, so it must stay below 9.
        for (int i = 0; i < Actor.count; i++) {
            Actor.actors[i].sprite = Sprite.slots[Actor.actors[i].type];
            if (Actor.actors[i].type != 3 && Actor.actors[i].type != 1) {
                Actor.actors[i].setAnimation(Actor.actors[i].animation, true);
            }
        }
        // Line height is three glyph heights plus 3 pixels, so a height of 12 gives 39.
        lineHeight = glyphMaxY[1] * 3 + 3;
    }

    // Parses one section of a packed table; section offsets follow the section count at the start.
    private static void parseSection(byte[] data, int section) {
        // Section offsets start after the count word and the offset table, so a count of 3 puts
        // section 0 at byte 2 + 3 * 2 = 8; later sections add their stored offset to that base.
        int pos = 2 + readInt16(data, 0) * 2;
        if (section != 0) {
            // Offset entry k holds the start of section k + 1, which is why section 1 reads the
            // entry at byte 2 and section 0 uses no entry at all.
            pos += readInt16(data, 2 + (section - 1) * 2);
        }
        if (section == 0) {
            byte count;
            // Counts are signed bytes, so a stored value above 127 gives a negative array size and
            // throws.
            animFrames = new byte[count = data[pos++]][][];
            for (int i = 0; i < count; i++) {
                byte n = data[pos++];
                animFrames[i] = new byte[n][];
                for (int j = 0; j < n; j++) {
                    // Every animation frame is exactly 8 bytes; the cursor advances by 8 per frame
                    // with no length prefix.
                    animFrames[i][j] = new byte[8];
                    System.arraycopy(data, pos, animFrames[i][j], 0, 8);
                    pos += 8;
                }
            }
            return;
        }
        if (section == 1) {
            byte count;
            mapData = new byte[count = data[pos++]][];
            for (int i = 0; i < count; i++) {
                byte n = data[pos++];
                mapData[i] = new byte[n];
                System.arraycopy(data, pos, mapData[i], 0, n);
                pos += n;
            }
            return;
        }
        if (section >= 2 && section <= 7) {
            byte size;
            byte[] bytes = new byte[size = data[pos++]];
            System.arraycopy(data, pos, bytes, 0, size);
            // Sections 2 and 3 are read but dropped, so their bytes are never kept.
            if (section == 2 || section == 3) {
                return;
            }
            if (section == 4) {
                ratingScales = bytes;
            } else if (section == 5) {
                roundOffsets = bytes;
            } else {
                if (section == 6) {
                    pauseMenuTargets = bytes;
                    return;
                }
                if (section == 7) {
                    replayMenuTargets = bytes;
                }
            }
            return;
        }
        if (section == 8) {
            byte count;
            roundSizes = new short[count = data[pos++]];
            for (int i = 0; i < count; i++) {
                // Path lengths are 16-bit values packed back to back, 2 bytes each.
                roundSizes[i] = readInt16(data, pos);
                pos += 2;
            }
        }
    }

    // Little-endian 16-bit read.
    private static int readShortLE(DataInputStream stream) throws Exception {
        int value = 0;
        int low;
        int result;
        return result = (low = stream.readByte() & 0xFF) | (stream.readByte() & 0xFF) << 8;
    }

    // Little-endian 32-bit read.
    private static int readIntLE(DataInputStream stream) throws Exception {
        int value = 0;
        int b0;
        int b1;
        int b2;
        int result;
        return result = (b2 = (b1 = (b0 = stream.readByte() & 0xFF) | (stream.readByte() & 0xFF) << 8) | (stream.readByte() & 0xFF) << 16) | (stream.readByte() & 0xFF) << 24;
    }

    private static int wrapIndex(int index, int count) {
        // Adding count first keeps index - 1 from going negative, so stepping below 0 wraps to
        // count - 1. This holds only when the index is at least -count.
        return (index + count) % count;
    }

    private static int adjustIndex(int keyLow, int keyHigh, int index, int count, boolean flag) {
        if (isPressed(keyLow) || isPressed(keyHigh)) {
            int next;
            if (isPressed(keyLow)) {
                index--;
                next = index;
            } else {
                index++;
                next = index;
            }
            index = wrapIndex(next, count);
            // A redraw is requested only when the caller asks for it and a key actually moved the
            // index.
            redraw = flag ? true : redraw;
        }
        return index;
    }

    private static void showMessageById(int id, int param2) {
        drawMessage(getString(id));
    }

    private static void drawMessage(String text) {
        screenGraphics.setClip(0, 0, 176, 220);
        if (gameState2 != 0x71) {
            drawPanel(5, 56, 166, 110, 4, 0x6C6973, 0xD2D2D6);
        }
        screenGraphics.setColor(0xFFFFFF);
        int lines;
        if (gameState2 == 0x77 || gameState2 == 0x71 && layoutY > 55) {
            lines = drawMultiline(text, scrollY);
        } else {
            lines = drawMultiline(text, scrollY);
        }
        // The text scrolls up 2 pixels per call and restarts at 170 once its last 12-pixel line
        // moves above y 50.
        scrollY -= 2;
        if (scrollY + lines * 12 < 50) {
            scrollY = 170;
        }
    }

    static void swapSquadPlayers(int first, int second) {
        // Each player record is 12 bytes in playerRecords, so player 3 starts at byte 36.
        int base1 = 0 + first * 12;
        int base2 = 0 + second * 12;
        // Indices below 11 are players on the pitch; an index of 11 or more names a bench slot, whose
        // bytes and name are swapped by hand.
        if (first < 11) {
            Piece hero = GameState.teamA.players[first];
            if (second < 11) {
                GameState.swapPitchPlayers(hero, GameState.teamA.players[second]);
            } else {
                for (int k = 0; k < 12; k++) {
                    byte tmp = playerRecords[base1 + k];
                    playerRecords[base1 + k] = playerRecords[base2 + k];
                    playerRecords[base2 + k] = tmp;
                }
                String tmpName = nameTable[0][first];
                nameTable[0][first] = nameTable[0][second];
                nameTable[0][second] = tmpName;
                byte from = -1;
                byte to = -1;
                // squadOrder is remapped only outside state 2 or during a cutscene. If either index
                // is missing from the 16 slots, from or to stays -1 and the access throws.
                if (gameState != 2 || matchPaused) {
                    for (byte slot = 0; slot < 16; slot++) {
                        if (squadOrder[slot] == first) {
                            from = slot;
                        }
                        if (squadOrder[slot] == second) {
                            to = slot;
                        }
                    }
                    byte swap = squadOrder[from];
                    squadOrder[from] = squadOrder[to];
                    squadOrder[to] = swap;
                }
                hero.fatigue = 0;
                hero.enterAsSubstitute(cellSize);
            }
            // The piece is positioned to finish its move on the next frames, one step short of a
            // full cell.
            hero.lastClockMinute = cellSize - 1;
            hero.updateClock(cellSize);
        }
    }

    public static void commitSubstitutions() {
        // remaining keeps the starting count for the second loop, while substitutionsLeft is decremented
        // as bench players come on.
        int remaining = substitutionsLeft;
        for (int i = 0; i < 5; i++) {
            // Bench slots are lineupSlots 11 to 15; ids below 11 are pitch players, who go into
            // playersTakenOff, and the slot gets the marker value 43 + i.
            if (lineupSlots[11 + i] < 11) {
                playersTakenOff[3 - substitutionsLeft] = lineupSlots[11 + i];
                substitutionLog[6 - substitutionsLeft] = lineupSlots[11 + i];
                substitutionsLeft--;
                lineupSlots[11 + i] = (byte) (43 + i);
            } else if (lineupSlots[11 + i] < 32) {
                lineupSlots[11 + i] = (byte) (11 + i);
            }
        }
        for (int i = 0; i < 11; i++) {
            // Pitch slots holding an id above 10 hand it to substitutionLog before every pitch slot
            // is reset to its own index.
            if (lineupSlots[i] > 10) {
                substitutionLog[3 - remaining] = lineupSlots[i];
                remaining--;
            }
            lineupSlots[i] = (byte) i;
        }
    }

    private static void drawInfoPanel() {
        int i;
        screenGraphics.setClip(0, 0, 176, 220);
        drawPanel(5, 38, 162, 110, 4, 0x6C6973, 0xD2D2D6);
        String s;
        if (competitionMode == 1) {
            int base = 0;
            int index;
            // The base index subtracted from roundIndex picks which label to show. It is 4 only
            // in state 0x73 unless rank 2 has the extra rule, so the same choice can map to a
            // different string.
            if (gameState2 == 0x73 && (competitionKind != 2 || !secondLeg)) {
                index = 4;
            } else {
                index = 3;
            }
            if (!knockoutStage) {
                s = getString(0x79);
            } else {
                s = getString(0x7A + roundIndex - index);
            }
        } else {
            s = getString(0x1D);
        }
        drawLabeledButton(27, 13, 44, s, 1, 0, 1, false, false);
        rowCount = 0;
        // Rows stop at half the board size or at the first entry whose leading byte is -1; each
        // candidate entry is 4 bytes.
        while (rowCount < teamCount >> 1 && fixtures[rowCount * 4] != -1) {
            rowCount++;
        }
        rowY = scrollY;
        for (i = 0; i < rowCount; i++) {
            // In code mode 1 while not knockoutStage, every pair of rows gets a lettered group header (A,
            // B, ...), adding 28 pixels.
            if (i % 2 == 0 && !knockoutStage && competitionMode == 1) {
                rowY += 24;
                if (rowY > 55 + glyphMaxY[1] && rowY < 134 - glyphMaxY[1]) {
                    drawTextWidth(screenGraphics, new StringBuffer().append(getString(0x78)).append(" ").append((char) (65 + (i >> 1))).toString(), 25, rowY + 3, 1, 0, 1);
                }
                rowY += 4;
            }
            rowY += 15;
            // Rows are drawn only inside the visible band between y 67 and 134.
            if (rowY > 67 && rowY < 134) {
                int side = 0;
                if (competitionKind == 2) {
                    if (gameState2 == 0x73) {
                        // side chooses which half of the pair goes on the left; it swaps both the
                        // item columns and the score order below.
                        side = secondLeg && roundIndex >= 3 || roundIndex == 1 && !secondLeg || roundIndex == 2 || roundIndex == 7 ? 0 : 1;
                    } else {
                        side = secondLeg && roundIndex < 6 ? 1 : 0;
                    }
                }
                // The entry equal to matchTeams[0] blinks, drawn during 5 of every 10 timer ticks.
                if (fixtures[i * 4 + side] != matchTeams[0] || screenFrame % 10 < 5) {
                    drawTeamFlag(screenGraphics, slotTeamIds[fixtures[i * 4 + side]], 25, rowY);
                    drawFrameOutline(screenGraphics, 25, rowY);
                }
                drawTextWidth(screenGraphics, teamCodes[slotTeamIds[fixtures[i * 4 + side]]], 44, rowY + 3, 1, 0, 1);
                if (fixtures[i * 4 + (1 - side)] != matchTeams[0] || screenFrame % 10 < 5) {
                    drawTeamFlag(screenGraphics, slotTeamIds[fixtures[i * 4 + (1 - side)]], 138, rowY);
                    drawFrameOutline(screenGraphics, 138, rowY);
                }
                drawTextWidth(screenGraphics, teamCodes[slotTeamIds[fixtures[i * 4 + (1 - side)]]], 132, rowY + 3, 1, 2, 1);
                if (gameState2 == 0x73) {
                    drawTextWidth(screenGraphics, new StringBuffer().append(fixtures[i * 4 + 2 + side]).append(getString(0x15B)).append(fixtures[i * 4 + 3 - side]).toString(), 89, rowY + 3, 1, 1, 1);
                } else {
                    drawLocalizedText(screenGraphics, 0x15C, 88, rowY + 3, 1, 1, 1);
                }
            }
        }
        scrollY--;
        // The list scrolls 1 pixel per call and resets to 117 once the estimated height, 27 or 18
        // pixels per row, has moved past y 31.
        if (scrollY + rowCount * (!knockoutStage && competitionMode == 1 ? 3 : 2) * 18 / 2 < 31) {
            scrollY = 117;
        }
    }

    public static void buildGoalCaption() {
        int index;
        // The sum is clamped to the 100 six-byte records of goalLog, so index stays at most
        // 99. A sum of 0 gives -1, which this clamp does not catch.
        if ((index = GameState.teamA.score + GameState.teamB.score - 1) > 99) {
            index = 99;
        }
        // When bytes 0 and 2 of the record differ, the name is chosen by byte 2 and a suffix
        // string is added.
        if (goalLog[index * 6] != goalLog[index * 6 + 2]) {
            if (goalLog[index * 6 + 2] == 0) {
                scorerSide = 0;
                currentText = getScorerName(index, scorerSide);
            } else {
                scorerSide = 1;
                currentText = nameTable[1][goalLog[index * 6 + 1]];
            }
            currentText = new StringBuffer().append(currentText).append(getString(0x149)).toString();
        } else if (goalLog[index * 6] == 0) {
            scorerSide = 0;
            currentText = getScorerName(index, scorerSide);
        } else {
            scorerSide = 1;
            currentText = nameTable[1][goalLog[index * 6 + 1]];
        }
        currentText = new StringBuffer().append(currentText).append(" ").append(goalLog[index * 6 + 3]).append("'").toString();
    }

    private static String getScorerName(int index, int type) {
        for (int i = 0; i < 16; i++) {
            // Byte 8 of each 12-byte card record is matched against the action's card key. If no
            // card matches, the result is an empty string.
            if (goalLog[index * 6 + 1] == playerRecords[0 + i * 12 + 8]) {
                return new StringBuffer().append(nameTable[type][i]).append(" ").toString();
            }
        }
        return "";
    }

    private static void drawBannerIcon(int x, int y) {
        nameLabel.drawFrame(screenGraphics, 0, x, y, 0, 0, 0);
    }

    private static void drawOverlay(boolean draw) {
        if (!redraw) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (matchPaused && !replayMenu) {
            updateViewport(originX, originY);
            renderSprites();
        }
        // A failed load is swallowed and retried on the next call; nothing is drawn until an image
        // loads.
        if (dimStripe == null) {
            try {
                dimStripe = loadImage(getString(0x19A), 0);
            } catch (Exception ex) {
            }
        }
        if (draw && dimStripe != null) {
            screenGraphics.setClip(0, 0, 176, 220);
            // The image is tiled every 2 pixels down the whole 220-pixel screen.
            for (int y = 0; y < 220; y += 2) {
                screenGraphics.drawImage(dimStripe, 0, y, 0);
            }
        }
    }

    private static void drawDialog(int textId, boolean yes, boolean no) {
        if (!redraw) {
            return;
        }
        drawBackground(0, 0);
        drawLocalizedText(screenGraphics, textId, 52, 3, 0, 1, 0);
        if (yes) {
            Actor.uiActor.sprite.draw(screenGraphics, 7, 0, 128, 206, 0, 0);
            drawLocalizedText(screenGraphics, gameState2 == 0x72 ? 0 : 0xBC, 154, 212, 1, 1, 0);
        }
        if (no) {
            Actor.uiActor.sprite.draw(screenGraphics, 6, 0, 0, 206, 0, 0);
            drawLocalizedText(screenGraphics, gameState2 == 0x33 && !matchPaused ? 0x14 : gameState2 == 0x78 ? 0xE : 0xBB, 19, 212, 1, 1, 0);
        }
    }

    private static void drawBackground(int x, int y) {
        int mode = 0;
        if (gameState2 == 3 || (gameState2 == 0x7C && matchPaused) || (gameState2 == 0x79 && matchPaused)) {
            mode = 1;
        }
        Actor.uiActor.setAnimation(mode, false);
        Actor.uiActor.sprite.drawFlipped(screenGraphics, x, y, false, false, Actor.uiActor.frame, 0);
    }

    private static void drawTextById(int id, int x, int y, int w, int h, int color) {
        drawTextBox(getString(id), x, y, w, h, color);
    }

    // Fills a bar and scrolls the text across it from right to left.
    private static void drawTextBox(String text, int x, int y, int w, int h, int color) {
        clipLeft = x;
        clipRight = x + w - 2;
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, w, h);
        clipGlyphs = true;
        tickerWidth = drawTextWidth(screenGraphics, text, textX, y + h / 2, 1, 4, 1);
        clipGlyphs = false;
        textX -= 3;
        // The scroll restarts from the right screen edge, x 176, once the text's right end passes
        // the bar's left edge.
        if (textX + tickerWidth < x) {
            textX = 176;
        }
    }

    private static int drawTextBlockById(int id, int x, int y, int lineHeight, int unused, int flags, int color, int maxLines) {
        return drawTextBlock(getString(id), x, y, lineHeight, unused, flags, color, maxLines);
    }

    private static int drawTextBlock(String text, int x, int y, int lineHeight, int unused, int flags, int color, int maxLines) {
        return drawWrappedText(text, x, y, lineHeight, flags, color, maxLines, false, false);
    }

    // Draws text split at '^' (or at spaces), returning the number of lines.
    private static int drawWrappedText(String text, int x, int y, int lineHeight, int flags, int color, int maxLines, boolean spaceSplit, boolean noScale) {
        int width = measureString(text);
        int left = x;
        if ((flags & 2) != 0) {
            left -= width;
        } else if ((flags & 1) != 0) {
            left -= width >> 1;
        }
        // Text aligned right or centered is kept at least 6 pixels from the left edge before
        // wrapping to the 170 limit.
        if (left < 6) {
            left = 6;
        }
        String wrapped = fitText(text, left, 170);
        if (!noScale) {
            // Line spacing is scaled by 4/3 unless noScale is set, so 12 becomes 16.
            lineHeight = lineHeight * 4 / 3;
        }
        if (wrapped == null) {
            return 0;
        }
        int length = wrapped.length();
        int start = 0;
        int lineCount = 0;
        int dashCount = 0;
        while (start < length) {
            int end;
            // Character 94 is '^' and 32 is a space; spaceSplit chooses which one ends a line.
            if ((end = wrapped.indexOf(spaceSplit ? 32 : 94, start)) == -1) {
                end = length;
            }
            if (y > 0 && y < 220) {
                String seg = wrapped.substring(start, end);
                if (gameState2 == 0x77 || gameState2 == 0x79 || gameState2 == 0x71 || gameState2 == -1) {
                    // In the scrolling text states, the second line starting with '-' gets the
                    // application property value appended.
                    if (dashCount == 1 && gameState2 != 0x79 && seg != null && !seg.equals("") && seg.trim().charAt(0) == '-') {
                        seg = new StringBuffer().append(seg).append(" ").append(AppHost.midlet.getAppProperty(getString(0x180))).toString();
                    }
                    screenGraphics.setColor(0xFFFFFF);
                    // A leading '-' marks a highlighted line: it is drawn yellow and the dash is
                    // removed.
                    if (seg.length() != 0 && seg.charAt(0) == '-') {
                        screenGraphics.setColor(0xFFFF00);
                        seg = seg.substring(1, seg.length());
                    }
                }
                if (gameState2 != 0x77 && gameState2 != 0x79 && gameState2 != 0x71 && gameState2 != -1) {
                    int unused = 0;
                    if (maxLines == -1) {
                        drawTextWidth(screenGraphics, seg, x, y, 1, flags, color);
                    } else if (y >= textY && y <= textY + lineHeight * (maxLines - 1)) {
                        drawTextWidth(screenGraphics, seg, x, y, 1, flags, color);
                    }
                } else if (y >= 62 && y <= 170 - glyphMaxY[1] * 2) {
                    if (gameState2 == 0x77 || gameState2 == 0x71) {
                        drawTextWidth(screenGraphics, seg, x, y, 1, 1, 1);
                    } else if (gameState2 == -1) {
                        drawTextWidth(screenGraphics, seg, x, y, 1, 0, 1);
                    } else {
                        drawTextWidth(screenGraphics, seg, x, y, 1, 0, 1);
                    }
                }
            }
            String part;
            if ((gameState2 == 0x77 || gameState2 == 0x79 || gameState2 == 0x71 || gameState2 == -1) && (part = wrapped.substring(start, end)) != null && !part.equals("") && part.trim().charAt(0) == '-') {
                dashCount++;
            }
            y += lineHeight;
            start = end + 1;
            lineCount++;
        }
        return lineCount;
    }

    private static int drawMultiline(String text, int y) {
        // The split lines are cached in messages and built only once, so later calls ignore a new
        // text until messages is reset to null.
        if (messages == null) {
            if (gameState2 == 0x79) {
                messages = splitLines(fitText(text, 18, 170));
            } else {
                messages = splitLines(text);
                if (appProperty == null) {
                    appProperty = AppHost.midlet.getAppProperty(getString(0x180));
                }
                StringBuffer buffer = new StringBuffer();
                String[] m = messages;
                // Outside state 0x79 the text must have at least 5 lines, or index 4 throws.
                m[4] = buffer.append(m[4]).append(appProperty).toString();
            }
        }
        int pos = y;
        for (int i = 0; i < messages.length; i++) {
            pos += 12;
            // Lines are 12 pixels apart and drawn only between y 66 and 141.
            if (pos >= 66) {
                if (pos > 141) {
                    break;
                }
                if (messages[i].indexOf(45) == 0) {
                    drawTextWidth(screenGraphics, messages[i].substring(1, messages[i].length()), gameState2 == 0x79 ? 18 : 88, pos, 1, gameState2 == 0x79 ? 0 : 1, 0);
                } else {
                    drawTextWidth(screenGraphics, messages[i], gameState2 == 0x79 ? 18 : 88, pos, 1, gameState2 == 0x79 ? 0 : 1, 0);
                }
            }
        }
        return messages.length;
    }

    private static String fitText(String text, int x, int maxWidth) {
        if (x + measureString(text) > maxWidth) {
            text = wrapText(text, maxWidth - x);
        }
        return text;
    }

    // Width of the widest '^'-separated line.
    private static int measureString(String s) {
        int index = 0;
        int start = 0;
        int max = 0;
        if (s.indexOf(94) == -1) {
            return measureText(s, 1);
        }
        for (; index < s.length(); index++) {
            // The last character also closes a segment and is measured with it.
            if (s.charAt(index) == '^' || index == s.length() - 1) {
                int end = s.charAt(index) == '^' ? index : index + 1;
                String part = "";
                if (start < end) {
                    part = s.substring(start, end);
                }
                int w = measureText(part, 1);
                if (max < w) {
                    max = w;
                }
                start = index + 1;
            }
        }
        return max;
    }

    private static String[] splitLines(String s) {
        int count = 0;
        int length = s.length();
        // This counts the '^'-separated parts so the array fits; a trailing '^' adds no extra
        // empty part.
        for (int start = 0; start < length; ) {
            int indexOf;
            count++;
            if ((indexOf = s.indexOf(94, start)) == -1) {
                break;
            }
            start = indexOf + 1;
        }
        String[] ss = new String[count];
        int pos = 0;
        int i3 = 0;
        int idx = 0;
        while (i3 < length) {
            int indexOf1;
            // When no '^' remains, indexOf returns -1, which is below pos, so the last part runs
            // to the end of the string.
            if ((indexOf1 = s.indexOf(94, i3)) < pos) {
                indexOf1 = length;
            }
            ss[idx] = s.substring(pos, indexOf1);
            pos = i3 = indexOf1 + 1;
            idx++;
        }
        return ss;
    }

    private static void paintLoading() {
        if (frame == 0) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (firstLoad) {
            fillScreen(0);
            screenGraphics.drawImage(logoImage, 88, 80, Graphics.HCENTER | Graphics.TOP);
            // The compact layout shows a logo and offsets the progress value by 26.
            drawProgressBar(58, 165, 60, frame + 26, 56);
            return;
        }
        // The full-screen clear runs once per block, after which the flag is cleared.
        if (clearScreenPending) {
            fillScreen(0x7236);
            clearScreenPending = false;
        }
        drawPanel(19, 99, 138, 42, 4, 0x6C6973, 0xD2D2D6);
        drawLocalizedText(screenGraphics, 0xE0, 88, 114, 1, 0x4 | 0x1, 1);
        if (frame != 0) {
            drawProgressBar(48, 128, 80, frame, 30);
        }
    }



	public static long elapsedTime = 0L;
	public static int substitutionAllowance;
	public static int substitutionListBase;
	private static int[] loadingTipIndex;
	public static int animFrame;
	public static int bandInset;
	public static int slideLineX;
	public static int lineHeight;
	public static boolean showingSubstitutions;
	static int cursorX;
	static int cursorY;
	public static String messageText;
	public static int pitchPanelLeft;
	public static int pitchPanelTop;
	public static int pitchPanelWidth;
	public static int pitchPanelHeight;
	public static int innerLeft;
	public static int innerTop;
	public static int innerWidth;
	public static int baseX;
	public static int baseY;
	public static int baseWidth;
	static String[] names;

	// '^' marks a line break; single markers between words are turned into spaces before wrapping
	private static String wrapText(String text, int maxWidth) {
		int start = 0;
		int end = 1;
		String result = "";
		int i1 = 0;
		while(i1 < text.length()) {
			// Only a lone '^' with non-marker neighbours is folded; a doubled "^^" and markers at
			// either end are kept as real breaks. When a space is put in, i1 steps past it so the
			// inserted space is not examined again.
			if(i1 != 0 && i1 != text.length() - 1 && text.charAt(i1 - 1) != '^' && text.charAt(i1) == '^' && text.charAt(i1 + 1) != '^') {
				String prefix = text.substring(0, i1);
				String suffix = text.substring(i1 + 1, text.length());
				String sep = "";
				// A space is inserted only when neither neighbour is already a space, so "a^b"
				// becomes "a b" while "a ^b" just loses the marker.
				if (text.charAt(i1 - 1) != ' ' && text.charAt(i1 + 1) != ' ') {
					sep = " ";
					i1++;
				}
				text = prefix + sep + suffix;
				continue;
			}
			i1++;
		}
		int lineNo = 0;
		if (text.length() < 2) {
			return text;
		}
		do {
			int width;
			// The line grows one character at a time until it reaches maxWidth or meets a kept
			// '^'. text.charAt(end) needs end < length, which the loop condition guarantees after
			// the first pass; shorter texts are returned as they are.
			if ((width = measureText(text.substring(start, end), 1)) < maxWidth && text.charAt(end) != '^') {
				end++;
			} else {
				if (text.charAt(end) != '^') {
					// Backs up to the last space inside the line so words are not split; a line
					// with no space stays broken at the width limit.
					for(; end >= 0 && text.charAt(end) != ' ' && text.substring(start, end).indexOf(32) != -1; end--)
						;
				}
				result = result + text.substring(start, end) + "^";
				// A space or '^' at end is dropped; a line broken inside a word goes on from end.
				start = text.charAt(end) == ' ' || text.charAt(end) == '^' ? end + 1 : end;
				end = start + 1;
			}
		} while(end < text.length());
		int length = text.length();
		String wrapped;
		// The unfinished last line is appended without a trailing '^'.
		return wrapped = result + text.substring(start, length);
	}

	private static void paintBackground() {
		if (frame == 0)
			return;
		fillScreen(5133);
		drawPanel(14, 48, 146, 120, 4, 7104883, 13816534);
		Actor.uiActor.sprite.draw(screenGraphics, 27, 0, 33, 57, 0, 0);
		drawLocalizedText(screenGraphics, 160, 88, 57 + glyphMaxY[1] / 2 - 2, 1, 1, 0);
		int scene = loadingTipIndex[0];
		String text;
		drawTextBlock(text = wrapText(getString(225 + scene), 138), 88, 115, 7, 1, 1, 1, -1);
		// The name row is drawn only once mainMenuRow is at least 1 or when the state is not 10.
		if(mainMenuRow >= 1 || gameState != 10) {
			if(battleMode == 2) {
				drawLocalizedText(screenGraphics, 52, 88, 152, 1, 1, 1);
			} else if(battleMode == 6) {
				drawLocalizedText(screenGraphics, 50 + GameState.lessonIndex, 88, 152, 1, 1, 1);
			} else if(frame < 7) {
				if(names[0] != null)
					drawTextWidth(screenGraphics, names[0] + " " + getString(330) + " " + names[1], 88, 152, 1, 1, 1);
			} else if((frame - 7) / 3 < 11)
				drawTextWidth(screenGraphics, nameTable[0][(frame - 7) / 3], 88, 152, 1, 1, 1);
		}
		drawProgressBar(48, 163, 80, frame, 38);
		// Frame sprites are drawn only when data exists for this scene, and only when the wrapped
		// text fits in 4 lines, so they do not overlap longer text.
		if(animFrames == null || scene >= animFrames.length || animFrames[scene] == null)
			return;
		if(countLines(text) <= 4)
			for(int k = 0; k < animFrames[scene].length; k++)
				Sprite.slots[animFrames[scene][k][0]].drawFlipped(screenGraphics, (animFrames[scene][k][3] * 176) / 176, (((readInt16(animFrames[scene][k], 4) - 33) * 220) / 220) + 5, animFrames[scene][k][6] == 1, false, readInt16(animFrames[scene][k], 1), animFrames[scene][k][7]);
	}

	private static void drawProgressBar(int x, int y, int width, int value, int max) {
		screenGraphics.setClip(0, 0, 176, 220);
		if(firstLoad) {
			screenGraphics.setColor(1515606);
			screenGraphics.fillRect(x, y + 2, width, 1 + (firstLoad ? 1 : 0));
			screenGraphics.setColor(16742144);
			// Value is clamped to max so the fill never runs past the bar. max must be non-zero.
			if(value > max)
				value = max;
			screenGraphics.fillRect(x, y + 2, (value * width) / max, 1 + (firstLoad ? 1 : 0));
			screenGraphics.setColor(13421772);
			screenGraphics.drawRect(x - 2, y, width + 3, 4 + (firstLoad ? 1 : 0));
			return;
		}
		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(x, y, width, 4);
		screenGraphics.setColor(0);
		screenGraphics.drawRect(x, y, width - 1, 3);
		screenGraphics.setColor(16742144);
		if(value > max)
			value = max;
		// The fill is inset by 1 pixel inside the black border, hence the -2 width.
		screenGraphics.fillRect(x + 1, y + 1, (value * width) / max - 2, 2);
	}

	private static void drawLabeledButton(int spriteIndex, int x, int y, String label, int size, int color, int mode, boolean showIcon, boolean showCursor) {
		screenGraphics.setClip(0, 0, 176, 220);
		if(showIcon) {
			Actor.uiActor.sprite.draw(screenGraphics, spriteIndex, 0, x, y, 0, 0);
			Actor.uiActor.sprite.draw(screenGraphics, 10, 0, x + 29, y + 1, 0, 0);
		} else
			Actor.uiActor.sprite.draw(screenGraphics, spriteIndex, 0, x + 20, y + 1, 0, 0);
		int textY = y + (size == 1 ? 3 : 4);
		if((mode & 1) != 0) {
			drawTextWidth(screenGraphics, label, 88, textY, size, mode, color);
		} else
			drawTextWidth(screenGraphics, label, x, textY, size, mode, color);
		if(showCursor)
			drawMovingSprite(88, textY - 2, 50, 1, 0);
	}

	private static void drawCaption(int messageId) {
		String message = getString(messageId);
		screenGraphics.setClip(0, 65, 176, 31);
		if(animFrame < 23) {
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(0, 65 + bandInset, animFrame * 36, 65 + bandInset);
			screenGraphics.drawLine(176 - animFrame * 36, 94 - bandInset, 176, 94 - bandInset);
		} else {
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(slideLineX, 65 + bandInset, 176, 65 + bandInset);
		}
		if(animFrame > 4) {
			if(GameState.pending == 0 && GameState.phase >= 3 && GameState.phase <= 8 && hintIndex != 99 && animFrame == 5)
				playSound(5);
			screenGraphics.setColor(16753664);
			screenGraphics.fillRect(0, 66 + bandInset, 176, 28 - bandInset * 2);
			screenGraphics.setClip(0, 46, 176, 220);
			if(animFrame < 17)
				captionSprite.drawFrame(screenGraphics, 0, 128, 46, 0, 0, 0);
			if(animFrame < 18)
				drawTextWidth(screenGraphics, message, 65, 76, 0, 1, 0);
			if(animFrame > 17 && animFrame < 23)
				bandInset += 3;
			if(animFrame > 22)
				slideLineX += 88;
		}
		animFrame++;
	}

	private static void drawStatusBanner() {
		if(battleMode == 2)
			return;
		// Outside phase 1 the band height shrinks by a quarter on each call until it is reset at
		// the end.
		if(GameState.phase != 1)
			lineHeight = (lineHeight * 3) / 4;
		screenGraphics.setClip(0, 0, 176, 220);
		slideVertical(164, lineHeight, 50, 16753664);
		if(animFrame > 4 && animFrame < 45) {
			int row;
			row = 165 + (lineHeight >> 1) - (GameState.phase == 1 ? 3 : 0);
			drawMatchFlagAt(GameState.leftIndex, 46, row, 16);
			drawTickMark(screenGraphics, 46, row, 0, 16);
			drawMatchFlagAt(GameState.rightIndex, 117, row, 16);
			drawTickMark(screenGraphics, 117, row, 0, 16);
			drawTextWidth(screenGraphics, matchTeamCodes[GameState.leftIndex], 39, row, 0, 6, 0);
			drawTextWidth(screenGraphics, matchTeamCodes[GameState.rightIndex], 137, row, 0, 4, 0);
			// In phase 1 the unselected side's score blinks, shown for 3 of every 6 ticks.
			if(GameState.phase != 1 || GameState.concedingSide == GameState.leftIndex || GameState.tick % 6 < 3) {
				// invert swaps which player's score appears on each side of the '-'.
				drawTextWidth(screenGraphics, "" + (invert ? GameState.teamA : GameState.teamB).score, 80, row, 0, 6, 0);
			}
			if(GameState.phase != 1 || GameState.concedingSide == GameState.rightIndex || GameState.tick % 6 < 3) {
				drawTextWidth(screenGraphics, "" + (invert ? GameState.teamB : GameState.teamA).score, 97, row, 0, 4, 0);
			}
			drawTextWidth(screenGraphics, "-", 88, row, 0, 5, 0);
			if(GameState.phase == 1) {
				drawTextWidth(screenGraphics, currentText, 88, row + glyphMaxY[1], 1, 1, 0);
			}
		}
		// The height is reset to three text lines plus 3 after drawing, so next frame's shrink
		// starts from this value.
		lineHeight = (glyphMaxY[1] * 3) + 3;
	}

	private static void drawResultBanner(int screenId, int option) {
		drawBannerFrame();
	}

	private static void drawBannerFrame() {
		drawButtonBar();
		messageText = fitText(messageText, 50, 170);
		countLines(messageText);
		int lineCount;
		// Up to 3 lines use the standard band height plus 3; longer text gets 10 pixels per line.
		slideVertical(145, (lineCount = countLines(messageText)) <= 3 ? lineHeight + 3 : lineCount * 10, 35, 16753664);
		if(animFrame <= 4 || animFrame >= 30)
			return;
		if(showingSubstitutions) {
			drawAnswerList(0, animFrame < 17 ? 3 : 0);
			// On the last visible frame the follow mode ends and the shown answer count catches up
			// to substitutionAllowance.
			if(animFrame == 29) {
				showingSubstitutions = false;
				substitutionListBase = substitutionAllowance;
			}
		} else
			drawTextBlock(messageText, 50, 150, 7, 1, 0, 0, -1);
		drawBannerIcon(5, 141 + lineHeight - 45);
	}

	private static void drawAnswerList(int x, int mode) {
		drawFlagCell(screenGraphics, x, 50, 156, 0, true, false);
		screenGraphics.setColor(13421772);
		for(int i = 0; i < substitutionListBase - substitutionsLeft; i++) {
			screenGraphics.setClip(50, 151, 126, lineHeight + 5);
			screenGraphics.setColor(mode == 3 ? 39168 : 16737792);
			int rowY = 160 + 8 * i;
			screenGraphics.fillTriangle(143, rowY - (mode == 3 ? 0 : 5), 152, rowY - (mode == 3 ? 0 : 5), 147, rowY - (mode == 3 ? 5 : 0));
			// Flags are read counting back from substitutionListBase, offset by mode; mode 3 (green, up
			// arrows) reads 3 entries further along than mode 0.
			drawTextWidth(screenGraphics, nameTable[0][substitutionLog[(i + mode + 3) - substitutionListBase]], 70, 155 + 8 * i, 1, 0, mode == 3 ? 1 : 0);
		}
	}

	private static void drawItemList(Graphics graphics, int x, int y, int count, int size, int[] items) {
		int frameCount = Actor.uiActor.sprite.getFrameCount(4);
		graphics.setClip(0, 0, 176, 220);
		// In state 101 the list scrolls: 7 rows starting at cursor are shown and count is ignored.
		for(int index = gameState2 == 101 ? cursor : 0; index < (gameState2 == 101 ? cursor + 7 : count); index++) {
			int textY = (y + (glyphMaxY[1] / 3)) + 2;
			if(index == cursorRow) {
				if(highlighted)
					Actor.uiActor.sprite.draw(graphics, 3, frame % frameCount, 12, y, 0, 0);
				else
					Actor.uiActor.sprite.draw(graphics, 4, (frame >> 1) % frameCount, 12, y, 0, 0);
			} else if(items[index] == 26)
				Actor.uiActor.sprite.draw(graphics, 5, 0, 12, y, 0, 0);
			else
				Actor.uiActor.sprite.draw(graphics, 2, 0, 12, y, 0, 0);
			drawLocalizedText(graphics, items[index], x, textY, 1, 0, 0);
			if(isBlockedTile(items[index]))
				drawLockIcon(graphics, x - 2, (y - 1) + 9, 10);
			y += 19;
		}
	}

	private static void drawOutlineBox(int x, int y, int w, int h, int corner, int color) {
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(color);
		screenGraphics.drawLine(x + corner, y, x + w, y);
		// Every edge is drawn twice, one pixel apart, giving a 2-pixel outline; the octagon spans
		// w + corner by h + corner.
		screenGraphics.drawLine((x + corner) + 1, y - 1, (x + w) - 1, y - 1);
		screenGraphics.drawLine(x + corner, y, x, y + corner);
		screenGraphics.drawLine((x + corner) - 1, y, x, (y + corner) - 1);
		screenGraphics.drawLine(x, y + corner, x, y + h);
		screenGraphics.drawLine(x - 1, (y + corner) + 1, x - 1, (y + h) - 1);
		screenGraphics.drawLine(x, y + h, x + corner, y + corner + h);
		screenGraphics.drawLine(x, y + h + 1, (x + corner) - 1, y + corner + h);
		screenGraphics.drawLine(x + w, y, x + w + corner, y + corner);
		screenGraphics.drawLine(x + w + 1, y, x + w + corner, (y + corner) - 1);
		screenGraphics.drawLine(x + w + corner, y + corner, x + w + corner, y + h);
		screenGraphics.drawLine((x + w + corner) + 1, (y + corner) + 1, (x + w + corner) + 1, (y + h) - 1);
		screenGraphics.drawLine(x + w + corner, y + h, x + w, y + h + corner);
		screenGraphics.drawLine(x + w + corner, y + h + 1, (x + w) + 1, y + h + corner);
		screenGraphics.drawLine(x + corner, y + h + corner, x + w, y + h + corner);
		screenGraphics.drawLine((x + corner) + 1, y + h + corner + 1, (x + w) - 1, y + h + corner + 1);
		screenGraphics.setColor(5525841);
		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void drawBeveledBox(int x, int y, int w, int h, int corner, int color, boolean inset) {
		if(inset) {
			// Inset shrinks the box by 4 on every side.
			x += 4;
			y += 4;
			w -= 8;
			h -= 8;
		}
		screenGraphics.setClip(0, 0, 176, 220);
		screenGraphics.setColor(color);
		// Two overlapping rectangles plus four corner triangles fill the octagon that the lines
		// below outline.
		screenGraphics.fillRect(x + corner, y, w - corner, h + corner);
		screenGraphics.fillRect(x, y + corner, w + corner, h - corner);
		screenGraphics.fillTriangle(x + corner, y, x, y + corner, x + corner, y + corner);
		screenGraphics.fillTriangle(x, y + h, x + corner, y + h, x + corner, y + h + corner);
		screenGraphics.fillTriangle(x + w, y, x + w, y + corner, x + w + corner, y + corner);
		screenGraphics.fillTriangle(x + w, y + h + corner, x + w, y + h, x + w + corner, y + h);
		screenGraphics.drawLine(x + corner, y, x + w, y);
		screenGraphics.drawLine((x + corner) + 1, y - 1, (x + w) - 1, y - 1);
		screenGraphics.drawLine(x + corner, y, x, y + corner);
		screenGraphics.drawLine((x + corner) - 1, y, x, (y + corner) - 1);
		screenGraphics.drawLine(x, y + corner, x, y + h);
		screenGraphics.drawLine(x - 1, (y + corner) + 1, x - 1, (y + h) - 1);
		screenGraphics.drawLine(x, y + h, x + corner, y + corner + h);
		screenGraphics.drawLine(x, y + h + 1, (x + corner) - 1, y + corner + h);
		screenGraphics.drawLine(x + w, y, x + w + corner, y + corner);
		screenGraphics.drawLine(x + w + 1, y, x + w + corner, (y + corner) - 1);
		screenGraphics.drawLine(x + w + corner, y + corner, x + w + corner, y + h);
		screenGraphics.drawLine((x + w + corner) + 1, (y + corner) + 1, (x + w + corner) + 1, (y + h) - 1);
		screenGraphics.drawLine(x + w + corner, y + h, x + w, y + h + corner);
		screenGraphics.drawLine(x + w + corner, y + h + 1, (x + w) + 1, y + h + corner);
		screenGraphics.drawLine(x + corner, y + h + corner, x + w, y + h + corner);
		screenGraphics.drawLine((x + corner) + 1, y + h + corner + 1, (x + w) - 1, y + h + corner + 1);
		screenGraphics.setColor(5525841);
		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void drawMarker(int x, int y, int fillColor, int edgeColor) {
		screenGraphics.setColor(fillColor);
		screenGraphics.fillRect(x, y, 3, 3);
		screenGraphics.setColor(edgeColor);
		screenGraphics.drawLine(x - 1, y, x - 1, y + 2);
		screenGraphics.drawLine(x + 3, y, x + 3, y + 2);
		screenGraphics.drawLine(x, y - 1, x + 2, y - 1);
		screenGraphics.drawLine(x, y + 3, x + 2, y + 3);
	}

	public static int absoluteValue(int value) {
		if(value < 0)
			return -value;
		else
			return value;
	}

	private static void slideHorizontal(int targetX, int y, int startFrame, int span, int offset) {
		if(animFrame - startFrame < span + 1 && animFrame - startFrame >= 0) {
			screenGraphics.setClip(0, y - 1, 176, 2);
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(176 - slideLineX, y, (176 - slideLineX) + 70, y);
			// The line moves in by half of (176 - targetX) each frame until it passes targetX; it
			// is then snapped to targetX for frames span+2..span+3 and slid out again from frame
			// offset.
			if(176 - slideLineX - 1 > targetX)
				slideLineX += (176 - targetX) >> 1;
		} else if(animFrame - startFrame > span + 1 && animFrame - startFrame < span + 3)
			slideLineX = targetX;
		else if(animFrame - startFrame < span + offset + 1 && animFrame - startFrame >= offset) {
			screenGraphics.setClip(0, y - 1, 176, 2);
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(slideLineX, y, slideLineX + 70, y);
			if(slideLineX < 176)
				slideLineX += (176 - targetX) >> 1;
		}
		animFrame++;
	}

	// Band that opens from two sliding lines, stays until startFrame, then closes; finished 20 frames later
	private static void slideVertical(int y, int height, int startFrame, int color) {
		if(animFrame > startFrame + 20)
			return;
		// The band closes in 4 steps of a quarter of its half height, over the 5 frames before
		// startFrame.
		int step = (height >> 1) / 4;
		screenGraphics.setClip(0, y, 176, height + 1);
		screenGraphics.setColor(0);
		if(animFrame < startFrame) {
			// The two lines cross the 176-pixel width in 36-pixel steps, so they meet after about
			// 5 frames; the fill starts after frame 4.
			screenGraphics.drawLine(0, y + bandInset, animFrame * 36, y + bandInset);
			screenGraphics.drawLine(176 - animFrame * 36, (y + height) - bandInset, 176, (y + height) - bandInset);
		} else
			screenGraphics.drawLine(slideLineX, y + height / 2, 176, y + height / 2);
		if(animFrame > 4) {
			screenGraphics.setColor(color);
			screenGraphics.fillRect(0, (y + 1) + bandInset, 176, (height - 1) - bandInset * 2);
			if(animFrame > startFrame - 6 && animFrame < startFrame)
				bandInset += step;
			// After startFrame the middle line is pushed 88 pixels a frame, leaving the screen in
			// 2 frames.
			if(animFrame > startFrame)
				slideLineX += 88;
		}
		animFrame++;
	}

	private static void setPanelBounds(int left, int top, int width, int height) {
		pitchPanelLeft = left;
		pitchPanelTop = top;
		pitchPanelWidth = width;
		pitchPanelHeight = height;
		// The far edge is inset 30 pixels on each side (width - 60), and the base sits 5 pixels
		// above the bottom, forming the trapezoid used by computePointerPosition.
		innerLeft = pitchPanelLeft + 30;
		innerTop = pitchPanelTop;
		innerWidth = pitchPanelWidth - 60;
		baseX = pitchPanelLeft;
		baseY = (pitchPanelTop + pitchPanelHeight) - 5;
		baseWidth = pitchPanelWidth;
	}

	// Maps a point of the pitch onto the trapezoid set up by setPanelBounds
	private static void computePointerPosition(int card, int pos, int angle) {
		int adjusted;
		// Positions run 0..1056 along the pitch; for the right-hand side while gameState is 4 the
		// position is mirrored as 528 - pos, so 528 marks the halfway line. Offset is the distance
		// below innerTop, for example pos 528 with baseY - innerTop = 100 gives 528 * 100 * 2 /
		// 1056 = 100, the full depth.
		int offset = ((adjusted = card != GameState.leftIndex && gameState == 4 ? 528 - pos : pos) * (baseY - innerTop) * 2) / 1056;
		int scaled;
		// Row width is interpolated between innerWidth at the top and baseWidth at the base, and
		// angle runs over -336..336 across it (scaled by 2/672, then halved), so angle 0 lands on
		// the panel centre, pitchPanelWidth/2 + pitchPanelLeft.
		cursorX = (((scaled = (angle * ((baseWidth * offset + innerWidth * ((baseY - innerTop) - offset)) / (baseY - innerTop)) * 2) / 672) >> 1) + (pitchPanelWidth >> 1)) + pitchPanelLeft;
		cursorY = innerTop + offset;
	}

	private static void drawTeamPanel(int index, int clipX, int clipY, int clipW, int clipH) {
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
		if(matchFlagsImage != null && gameState == 4) {
			Actor.uiActor.sprite.draw(screenGraphics, 27, 0, 80, 29, 0, 0);
			drawTextWidth(screenGraphics, names[index], 106, 32, 1, 0, 0);
			drawMatchFlag(index, 90, 30);
		}
		screenGraphics.setColor(16777215);
		screenGraphics.setClip(clipX, clipY, clipW, clipH);
		screenGraphics.drawLine(innerLeft, innerTop, innerLeft + innerWidth, innerTop);
		screenGraphics.drawLine(baseX, baseY, baseX + baseWidth, baseY);
		screenGraphics.drawLine(innerLeft, innerTop, baseX, baseY);
		screenGraphics.drawLine(innerLeft + innerWidth, innerTop, baseX + baseWidth, baseY);
		computePointerPosition(index, 466, -84);
		int x1 = cursorX;
		int y1 = cursorY;
		computePointerPosition(index, 528, -84);
		// The side lines end on the base row for the left side and on the top row otherwise,
		// because positions are mirrored for the right side.
		screenGraphics.drawLine(x1, y1, cursorX, index == GameState.leftIndex ? baseY : innerTop);
		computePointerPosition(index, 466, 84);
		screenGraphics.drawLine(x1, y1, cursorX, cursorY);
		int x2 = cursorX;
		int y2 = cursorY;
		computePointerPosition(index, 528, 84);
		screenGraphics.drawLine(x2, y2, cursorX, index == GameState.leftIndex ? baseY : innerTop);
		computePointerPosition(index, 360, -177);
		int x3 = cursorX;
		int y3 = cursorY;
		if(index == GameState.leftIndex)
			screenGraphics.drawArc(x3 + 25, y3 - 5, ((pitchPanelWidth >> 1)+ pitchPanelLeft - x3 - 25) * 2, 10, 0, 180);
		else
			screenGraphics.drawArc(x3 + 18, y3 - 5, ((pitchPanelWidth >> 1) + pitchPanelLeft - x3 - 18) * 2, 10, 0, -180);
		computePointerPosition(index, 528, -177);
		screenGraphics.drawLine(x3, y3, cursorX, index == GameState.leftIndex ? baseY : innerTop);
		computePointerPosition(index, 360, 177);
		screenGraphics.drawLine(x3, y3, cursorX, cursorY);
		int x4 = cursorX;
		int y4 = cursorY;
		computePointerPosition(index, 528, 177);
		screenGraphics.drawLine(x4, y4, cursorX, index == GameState.leftIndex ? baseY : innerTop);
		if(index == GameState.leftIndex) {
			screenGraphics.drawArc((pitchPanelWidth >> 1)+ pitchPanelLeft - 20, innerTop - 10, 40, 20, 0, -180);
			return;
		} else {
			screenGraphics.drawArc((pitchPanelWidth >> 1) + pitchPanelLeft - 30, baseY - 15, 60, 30, 0, 180);
			return;
		}
	}

/**
 * Canvas that draws every screen state into a 176x220 area through the static graphics field;
 * updateScene picks what to draw and which input to handle from state, and counts one frame per
 * call.
 */
    private static int submenuType;
    private static Image overlayImage;
    private static Sprite secondarySprite = new Sprite();
    private static Sprite extraSprite = new Sprite();
    public static boolean activeFlag;
    private static int scrollY;
    private static int tickerTextId;
    private static boolean pendingFlag;
    public static int cameraMode;
    private static int confirmType;
    public static int optionIndex;
    private static int[] menuItems;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static int lineupSide;
    private static int substituteRating;

    /**
     * Draws the four corner images as a 2x2 tiling of the 176x220 screen, each tile 88x110. It
     * does this only on a redraw frame and never over the in-game menu.
     */
    private static void drawCorners() {
        if (!matchPaused && redraw) {
            screenGraphics.setColor(16777215);
            // The clip is reset to the whole screen first, so a smaller clip left by earlier
            // drawing cannot cut off part of the tiles.
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.drawImage(cornerImages[0], 0, 0, 0);
            screenGraphics.drawImage(cornerImages[1], 88, 0, 0);
            screenGraphics.drawImage(cornerImages[2], 0, 110, 0);
            screenGraphics.drawImage(cornerImages[3], 88, 110, 0);
        }
    }

    public static void openBanner() {
        animFrame = 0;
        slideLineX = 0;
        bandInset = 0;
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
     * state. screenFrame goes up once for every call, whatever the state, and drives the blinking
     * and the first-frame sound.
     */
    private static void runMenuFrame() {
        switch (gameState2) {
            case 3:
                {
                    int friendlyMatch;
                    // The short pause menu applies to a match type 99, to any non-zero match mode
                    // except 9, and to mode 9 only when isSpecialMatch holds. It also applies to
                    // game modes 2 and 6.
                    int shortMenu = (friendlyMatch = hintIndex == 99 ? 1 : 0) == 0 && GameState.matchMode == 0
                            && battleMode != 2 && battleMode != 6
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
                            updateViewport(originX, originY);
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
                    drawItemList(screenGraphics, 30, 52, itemCount, cursorRow, menuItems);
                    // Game modes 2 and 6 show no score bar.
                    if (battleMode != 6 && battleMode != 2) {
                        String scoreLine;
                        drawTextBox(scoreLine = new StringBuffer().append(names[0]).append(" ")
                                .append(GameState.teamA.score).append(":").append(GameState.teamB.score)
                                .append(" ").append(names[1]).toString(), 0, 27, 176, glyphMaxY[1] + 2, 4766212);
                    }
                    drawDialog(161, !replayMenu, true);
                    redraw = false;
                    // Selection is clamped or wrapped into 0..itemCount-1 by adjustIndex before it
                    // is mapped to target. Do not read selection before this line.
                    cursorRow = adjustIndex(1, 16, cursorRow, itemCount, true);
                    int target = cursorRow - 1;
                    // the short menu hides three entries, so later entries map three slots further
                    if (shortMenu != 0 && !replayMenu && target > 0) {
                        target += 3;
                    }
                    // On key mask 8448 with selection 0, the menu leaves to state 333 with
                    // exitRequested set, and returns at once without finishing the frame.
                    if (isPressed(8448)) {
                        if (cursorRow == 0) {
                            setState2(333);
                            setState(2);
                            paused2 = true;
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
                                matchPaused = false;
                            }
                            dimStripe = null;
                            break;
                        }
                        // Items 106 to 108 have no target state, so choosing them only changes
                        // state and stops there.
                        if (menuItems[cursorRow] > 105 && menuItems[cursorRow] < 109) {
                            break;
                        }
                        setState2(replayMenu ? replayMenuTargets[target] : pauseMenuTargets[target]);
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
                        matchPaused = false;
                    }
                    break;
                }
            case 50:
                {
                    // Advances the replay by one step every frame, before the keys are read, so
                    // the pause toggle applies from the next frame.
                    playPacket();
                    if (isPressed(256)) {
                        replayAutoPlay = !replayAutoPlay;
                    }
                    // The replay ends on key 4096, or on key 256 once the position has reached the
                    // end. Key 256 also flips the pause first, but that is overwritten by the
                    // pause set below when the replay ends.
                    if (!isPressed(4096) && (replayReadPos != queueWritePos || !isPressed(256))) {
                        drawSoftkeys(134, false);
                        if (screenFrame % 10 < 5) {
                            drawTextWidth(screenGraphics, "R", 5, 8, 0, 0, 0);
                        }
                        for (int side = 0; side < 2; side++) {
                            // Side 0 lights up while key 64 is pressed or held, and side 1 while
                            // key 4 is. Either one also cancels the pause.
                            if ((!isPressed(64) && !isHeld(64) || side != 0) && (!isPressed(4) && !isHeld(4) || side != 1)) {
                                screenGraphics.setColor(16777215);
                            } else {
                                screenGraphics.setColor(251, 207, 2);
                                replayAutoPlay = false;
                            }
                            drawTextWidth(screenGraphics, side == 0 ? "4" : "6", side == 0 ? 5 : 75, 213, 1, 0, 0);
                            screenGraphics.setClip(0, 0, 176, 220);
                            screenGraphics.fillRect(side == 0 ? 20 : 62, 211, 2, 8);
                            screenGraphics.fillTriangle(side == 0 ? 20 : 64, 211, side == 0 ? 12 : 72, 215, side == 0 ? 20 : 64, 219);
                        }
                        screenGraphics.setColor(16777215);
                        screenGraphics.drawRect(24, 212, 36, 5);
                        screenGraphics.setColor(228, 140, 6);
                        // The progress bar is 35 pixels wide inside the 36-pixel frame. Example:
                        // start 1200, pos 10, end 100 gives progress 100 and total 190, so the
                        // fill is 18 pixels.
                        int progress = replayReadPos - queueReadPos;
                        int total = queueWritePos - queueReadPos;
                        // replay positions wrap around a buffer of 1290 entries
                        if (progress < 0) {
                            progress = replayReadPos + 1290 - queueReadPos;
                        }
                        // A total of zero, where the end equals the start, is taken as a full 1290
                        // lap, which keeps the division below from dividing by zero.
                        if (total <= 0) {
                            total = queueWritePos + 1290 - queueReadPos;
                        }
                        screenGraphics.fillRect(25, 213, 35 * progress / total, 4);
                        // At the end of the replay a solid stop square is shown. Otherwise a pause
                        // or play icon blinks on a 10-frame cycle, lit for 5 frames.
                        if (replayReadPos == queueWritePos) {
                            screenGraphics.fillRect(90, 211, 8, 8);
                        } else if (screenFrame % 10 < 5) {
                            if (replayAutoPlay) {
                                screenGraphics.fillRect(90, 211, 4, 8);
                                screenGraphics.fillRect(96, 211, 4, 8);
                            } else {
                                screenGraphics.fillTriangle(91, 210, 99, 214, 91, 218);
                            }
                        }
                        drawTextWidth(screenGraphics, "5", 105, 213, 1, 0, 0);
                        break;
                    }
                    replayAutoPlay = true;
                    redrawAllTiles = true;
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
                    if (screenFrame == 1 && active) {
                        playSound(12);
                        if (soundOn) {
                            active = false;
                        }
                    }
                    drawOverlay(false);
                    drawCorners();
                    menuItems = new int[]{26, 27, 37, 31, 32, 34, 35};
                    drawItemList(screenGraphics, 24, 45, 7, cursorRow, menuItems);
                    drawTextById(192, 0, 195, 176, glyphMaxY[1] + 2, 4766212);
                    drawDialog(0, false, true);
                    drawTextWidth(screenGraphics, new StringBuffer().append(labels[25]).append(sceneIndex).toString(), 88, 35, 1, 1, 2);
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
                            glyphMaxY[1] + 2, 4766212);
                    drawDialog(3, true, true);
                    redraw = false;
                    handleState();
                    break;
                }
            case 105:
                handleState();
                break;
            case 106:
                tickerTextId = -1;
                drawOverlay(false);
                drawCorners();
                drawPanel(5, 82, 162, 100, 4, 7104883, 15394538);
                if (!demoMode) {
                    tickerTextId = 206;
                }
                if (lineupShown) {
                    Actor.uiActor.sprite.draw(screenGraphics, 27, 0, 63, 62, 0, 0);
                    drawTextWidth(screenGraphics, names[lineupSide], 118, 65, 1, 1, 0);
                    drawMatchFlag(lineupSide, 70, 63);
                    drawMovingSprite(108, 63, 48, 4, 0);
                    scrollY--;
                    // The own side (side 0) lists 11 starters plus one row for each substitution
                    // used, out of 3. The other side lists only 11 rows.
                    int rows = 11 + (lineupSide == 0 ? 3 - substitutionsLeft : 0);
                    // The list scrolls up one pixel per frame with 13-pixel rows. Once the last
                    // row is above y 84 it restarts at the bottom of the panel.
                    if (scrollY + rows * 13 < 84) {
                        scrollY = 182 - glyphMaxY[1] - 2;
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
                        if (substitutionLog[sub] != -1 && lineupSide == 0) {
                            byte swap = order[substitutionLog[sub]];
                            order[substitutionLog[sub]] = order[substitutionLog[sub + 3]];
                            order[substitutionLog[sub + 3]] = swap;
                        }
                    }
                    for (int row = 0; row < rows; row++) {
                        // Only rows that fall inside the visible panel band, from y 92 to the
                        // bottom line, are drawn.
                        if (scrollY + row * 13 >= 92 && scrollY + row * 13 <= 182 - glyphMaxY[1] - 2) {
                            drawTextWidth(screenGraphics, new StringBuffer().append("").append(row + 1).toString(), 28, scrollY + row * 13 + 3, 1, 0,
                                    1);
                            // Rows from 11 on are substitutes. They show a fixed role label and
                            // substituteRating in place of a player's role and rating.
                            drawTextWidth(screenGraphics, row < 11 ? getString(135 + GameState.teams[lineupSide].players[row].role) : getString(349), 48, scrollY + row * 13 + 3, 1, 0, 1);
                            drawTextWidth(screenGraphics, nameTable[lineupSide][order[row]], 98, scrollY + row * 13 + 3, 1, 1, 1);
                            drawTextWidth(screenGraphics, new StringBuffer().append("").append(row < 11 ? GameState.teams[lineupSide].players[row].rating : substituteRating)
                                    .append(getString(350)).toString(), 148, scrollY + row * 13 + 3, 1, 2, 1);
                        }
                    }
                } else {
                    // teamSource 0 uses the team ids directly. Any other value maps them through
                    // teamMap.
                    int firstTeam = competitionMode == 0 ? matchTeams[GameState.leftIndex] : slotTeamIds[matchTeams[GameState.leftIndex]];
                    Actor.uiActor.sprite.draw(screenGraphics, 27, 0, -49, 56, 0, 0);
                    Actor.uiActor.sprite.draw(screenGraphics, 27, 0, 115, 56, 0, 0);
                    drawTeamFlag(screenGraphics, firstTeam, 34, 57);
                    drawFrameOutline(screenGraphics, 34, 57);
                    drawTextWidth(screenGraphics, teamCodes[firstTeam], 6, 59 + offsetTable[1] - 3, 1, 0, 0);
                    int secondTeam = competitionMode == 0 ? matchTeams[GameState.rightIndex] : slotTeamIds[matchTeams[GameState.rightIndex]];
                    drawTeamFlag(screenGraphics, secondTeam, 131, 57);
                    drawFrameOutline(screenGraphics, 131, 57);
                    drawTextWidth(screenGraphics, teamCodes[secondTeam], 170, 59 + offsetTable[1] - 3, 1, 2, 0);
                    // The score is printed second side first unless sidesSwapped, so it reads in
                    // the same left-right order as the team names.
                    drawTextWidth(screenGraphics, new StringBuffer().append("").append(invert ? GameState.teamA.score : GameState.teamB.score).append(getString(344))
                            .append(invert ? GameState.teamB.score : GameState.teamA.score).toString(), 88, 56, 0, 1, 0);
                    int rows;
                    // Match type 100 shows only the 10 stat rows. A total score above 100 shows
                    // 110 rows. Otherwise each logged event adds one row above the stats. A
                    // running match drops the 10 stat rows.
                    if (hintIndex == 100) {
                        rows = 10;
                    } else if (GameState.teamA.score + GameState.teamB.score > 100) {
                        rows = 110;
                    } else {
                        rows = 10 + goalLogCount;
                    }
                    if (demoMode) {
                        rows -= 10;
                    }
                    int events = goalLogCount;
                    scrollY--;
                    if (scrollY + rows * 13 < 84) {
                        scrollY = 182 - glyphMaxY[1] - 2;
                    }
                    for (int row = 0; row < rows; row++) {
                        // statIndex is negative on event rows. The string looked up from it there
                        // is replaced before it is drawn.
                        int statIndex = row - events;
                        if (scrollY + row * 13 >= 92 && scrollY + row * 13 <= 182 - glyphMaxY[1] - 2) {
                            String line = getString(174 + statIndex);
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(9, scrollY + row * 13 - 1, 158, 9);
                            if (row < events) {
                                line = "";
                                // Each event has 6 bytes. When byte 0 and byte 2 differ, a prefix
                                // label is added. Byte 2 selects the side. Byte 3 is a minute, -1
                                // for a fixed label or -2 for nothing.
                                if (goalLog[row * 6] != goalLog[row * 6 + 2]) {
                                    line = new StringBuffer().append(line).append(getString(329)).toString();
                                }
                                if (goalLog[row * 6 + 2] == 0) {
                                    for (int player = 0; player < 16; player++) {
                                        // For side 0 the event stores a player number, which is
                                        // matched against byte 8 of each 12-byte player record.
                                        // For side 1 it indexes the names directly.
                                        if (goalLog[row * 6 + 1] == playerRecords[0 + player * 12 + 8]) {
                                            line = new StringBuffer().append(line).append(nameTable[0][player]).append(" ")
                                                    .toString();
                                            break;
                                        }
                                    }
                                } else {
                                    line = new StringBuffer().append(line).append(nameTable[1][goalLog[row * 6 + 1]]).append(" ")
                                            .toString();
                                }
                                if (goalLog[row * 6 + 3] == -1) {
                                    line = new StringBuffer().append(line).append(getString(130)).toString();
                                } else if (goalLog[row * 6 + 3] != -2) {
                                    line = new StringBuffer().append(line).append(" ").append(goalLog[row * 6 + 3]).append("'")
                                            .toString();
                                }
                            }
                            if (row > events - 1) {
                                int firstValue = matchStats[GameState.leftIndex][statIndex];
                                int secondValue = matchStats[GameState.rightIndex][statIndex];
                                // these two rows are shown as a percentage of the stat two rows further on
                                if (statIndex == 8 || statIndex == 9) {
                                    firstValue = matchStats[GameState.leftIndex][statIndex + 2] == 0 ? 0 : 100 * matchStats[GameState.leftIndex][statIndex] / matchStats[GameState.leftIndex][statIndex + 2];
                                    secondValue = matchStats[GameState.rightIndex][statIndex + 2] == 0 ? 0 : 100 * matchStats[GameState.rightIndex][statIndex] / matchStats[GameState.rightIndex][statIndex + 2];
                                }
                                // The larger value of the two is drawn in style 2 to mark which
                                // side leads that stat. Equal values are both drawn in style 1.
                                drawTextWidth(screenGraphics, new StringBuffer().append("").append(firstValue).append(statIndex > 7 ? '%' : ' ').toString(),
                                        18, scrollY + row * 13, 1, 0, firstValue > secondValue ? 2 : 1);
                                drawTextWidth(screenGraphics, new StringBuffer().append("").append(secondValue).append(statIndex > 7 ? '%' : ' ').toString(),
                                        158, scrollY + row * 13, 1, 2, firstValue < secondValue ? 2 : 1);
                            }
                            drawTextWidth(screenGraphics, line, 88, scrollY + row * 13, 1, 1, 1);
                        }
                    }
                }
                drawTextById(tickerTextId != -1 ? tickerTextId : 13, 0, 195, 176, glyphMaxY[1] + 2, 4766212);
                drawDialog(7, false, true);
                redraw = false;
                handleState();
                break;
            case 107:
                // Restarts the replay from its start and opens the replay screen.
                redrawAllTiles = true;
                replayReadPos = queueReadPos;
                setState2(50);
                break;
            case 110:
                drawOverlay(false);
                drawCorners();
                if (redraw) {
                    int column = 0;
                    int line = 0;
                    drawPanel(7, 110, 162, 73, 4, 7104883, 13816534);
                    if (cursorRow == 0) {
                        drawLocalizedText(screenGraphics, 165 + (competitionKind < 2 ? 0 : 1) * 2, 88, 120, 1, 1, 1);
                        drawLocalizedText(screenGraphics, 169, 88, 138, 1, 1, 1);
                        drawTextBlock(wrapText(getString(170), 142), 88, 156, 7, 1, 1, 1, -1);
                    } else if (canContinueCompetition && roundIndex >= 0) {
                        drawTeamFlag(screenGraphics, slotTeamIds[matchTeams[0]], 55, 129 + glyphMaxY[1] - offsetTable[1] - 10);
                        loadRecord(0, slotTeamIds[matchTeams[0]], 0);
                        drawTextWidth(screenGraphics, names[0], 84, 129, 1, 0, 1);
                    } else {
                        drawTextBlock(wrapText(getString(166 + (competitionKind < 2 ? 0 : 1) * 2), 142), 88, 130, 7, 1, 1, 1, -1);
                    }
                }
                menuItems = new int[]{112, 113};
                drawItemList(screenGraphics, 30, 60, 2, cursorRow, menuItems);
                drawDialog(113, true, roundIndex != -1 && canContinueCompetition || cursorRow == 0);
                handleState();
                break;
            case 111:
            case 122:
                handleState();
                break;
            case 112:
                setState2(333);
                setState(2);
                paused2 = false;
                break;
            case 113:
                // The won competition: the winner's flag and code under the competition's name.
                drawOverlay(false);
                drawCorners();
                if (redraw) {
                    drawPanel(5, 82, 162, 60, 4, 7104883, 15394538);
                    drawLocalizedText(screenGraphics, 119, 88, 92, 1, 1, 1);
                    drawTeamFlag(screenGraphics, slotTeamIds[matchTeams[0]], 60, 114);
                    drawFrameOutline(screenGraphics, 60, 114);
                    drawTextWidth(screenGraphics, teamCodes[slotTeamIds[matchTeams[0]]], 80, 117, 1, 0, 1);
                }
                drawDialog(38 + competitionKind, false, true);
                redraw = false;
                handleState();
                break;
            case 114:
            case 126:
                {
                    // Page 0 is a cup group or four rows of a division from cursorCol; '*' turns
                    // to the scorers, assists and stars lists of buildRankings, four rows from
                    // cursorCol.
                    drawOverlay(false);
                    drawCorners();
                    drawDialog(overviewPage > 0 ? 114 + overviewPage : competitionMode == 1 ? 120 : 38 + competitionKind, gameState2 == 114, true);
                    redraw = false;
                    drawPanel(5, 38, 162, 110, 4, 0x6C6973, 0xD2D2D6);
                    drawLabeledButton(27, 13, 44, competitionMode == 1 ? overviewPage == 0 ? getString(120) + " " + (char) (65 + cursorRow) : getString(38 + competitionKind)
                            : getString(118) + " " + (cursorRow + 1), 1, 0, 1, false, false);
                    int[] order = new int[4];
                    for (int row = 0; row < 4 && cursorCol + row < 16; row++) {
                        // The league table follows standingsOrder once a round is played. A group
                        // is ranked here by points, then goal difference, as simulateCupRound
                        // ranks it when the group stage ends.
                        order[row] = competitionMode == 1 ? cursorRow * 4 + row : roundIndex == 0 ? cursorRow * 16 + cursorCol + row : standingsOrder[cursorRow * 16 + cursorCol + row];
                        for (int at = row; competitionMode == 1 && at > 0 && teamStats[order[at]][1] * 1000 + readInt16(teamStats[order[at]], 5)
                                > teamStats[order[at - 1]][1] * 1000 + readInt16(teamStats[order[at - 1]], 5); at--) {
                            int swap = order[at];
                            order[at] = order[at - 1];
                            order[at - 1] = swap;
                        }
                    }
                    for (int row = 0; row < 4 && cursorCol + row < 16; row++) {
                        int y = 66 + row * 18;
                        int slot = order[row];
                        String name;
                        String value;
                        if (overviewPage == 0) {
                            name = teamCodes[slotTeamIds[slot]];
                            value = "" + teamStats[slot][1];
                            // won, drawn, lost, then the goal difference
                            for (int column = 2; column < 5; column++) {
                                drawTextWidth(screenGraphics, "" + teamStats[slot][column], 60 + column * 16, y + 3, 1, 2, 1);
                            }
                            drawTextWidth(screenGraphics, "" + readInt16(teamStats[slot], 5), 142, y + 3, 1, 2, 1);
                        } else {
                            // The high byte is the team within the list's half, the low byte its
                            // player; stars are ratings times 100.
                            short[] entry = rankings[overviewPage - 1][cursorCol + row];
                            slot = (competitionKind <= 2 ? 0 : cursorRow * (teamCount >> 1)) + (entry[1] >> 8);
                            int player = 1410 + 6 * (slotTeamIds[slot] * 16 + (entry[1] & 0xff));
                            name = readString(readInt16(teamDatabase, player), teamDatabase[player + 2] >> 4 & 15);
                            value = overviewPage < 3 ? "" + entry[0] : entry[0] / 100 + "." + entry[0] % 100 / 10;
                        }
                        drawTextWidth(screenGraphics, "" + (cursorCol + row + 1), 20, y + 3, 1, 2, 1);
                        drawTeamFlag(screenGraphics, slotTeamIds[slot], 25, y);
                        drawFrameOutline(screenGraphics, 25, y);
                        drawTextWidth(screenGraphics, name, 42, y + 3, 1, 0, slot == playerSlot ? 0 : 1);
                        drawTextWidth(screenGraphics, value, 164, y + 3, 1, 2, 1);
                    }
                    handleState();
                    break;
                }
            case 123:
                // A new season keeps the teams that 122 promoted and relegated. A new competition
                // takes them from the pool where the team picker of 103 starts (slotTeamIds cleared,
                // mapCol by competitionKind); the demo has no team choice, as in the friendly, so the
                // player gets the pool's first team, in slot 0.
                if (competitionMode == 1 || slotTeamIds[0] == -1) {
                    setState2(103);
                    for (int slot = 0; slot < teamCount; slot++) {
                        slotTeamIds[slot] = mapData[mapRow][mapCol + slot];
                    }
                    playerSlot = matchTeams[0] = 0;
                }
                setState2(114);
                break;
            case 137:
                // The competition family menu of the locked main-menu item 37: cups or leagues.
                menuItems = new int[]{28, 29};
                drawOverlay(false);
                drawCorners();
                drawItemList(screenGraphics, 24, 73, 2, cursorRow, menuItems);
                drawDialog(37, true, true);
                handleState();
                break;
            case 115:
                drawOverlay(false);
                drawCorners();
                drawInfoPanel();
                drawTextBox(getString(13), 0, 195, 176, glyphMaxY[1] + 2, 4766212);
                drawDialog(8, false, true);
                redraw = false;
                handleState();
                break;
            case 116:
                drawOverlay(false);
                drawCorners();
                drawInfoPanel();
                drawDialog(5 + (competitionKind < 2 ? 0 : 1), true, true);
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
                    drawOverlay(matchPaused);
                    drawNotice();
                    drawCorners();
                    // In game modes 2 and 6 the options menu loses its first two entries, and its
                    // text ids start 2 higher. The in-game menu shows 2 or 4 items, and the menu
                    // outside a match shows 6.
                    int restricted = battleMode != 2 && battleMode != 6 ? 0 : 1;
                    int itemCount;
                    menuItems = new int[itemCount = matchPaused ? restricted != 0 ? 2 : 4 : 6];
                    for (int item = 0; item < itemCount; item++) {
                        menuItems[item] = 44 + item + (restricted != 0 ? 2 : 0);
                    }
                    // The panel is centred near y 99, with 18 pixels for each item. Example: 4
                    // items gives a top of 67.
                    int top = 99 - itemCount * 8;
                    drawPanel(4, top, 160, itemCount * 18 + 6, 4, 7104883, 16777215);
                    for (int item = 0; item < itemCount; item++) {
                        int rowY = top + 7 + item * 18;
                        if (item == cursorRow) {
                            Actor.uiActor.sprite.draw(screenGraphics, 12, 0, 12, rowY, 0, 0);
                        } else {
                            Actor.uiActor.sprite.draw(screenGraphics, 11, 0, 12, rowY, 0, 0);
                        }
                        // The first 3 items, or only the first one when restricted, are on/off
                        // toggles and get a switch sprite and a state label.
                        if (item < (restricted != 0 ? 1 : 3)) {
                            Actor.uiActor.sprite.draw(screenGraphics, 8, 0, 98, rowY + 1, 0, 0);
                            if (item == cursorRow && !isBlockedTile(menuItems[item])) {
                                drawMovingSprite(126, rowY + 1, 27, 1, 0);
                            }
                        }
                        rowY += 5;
                        int textEnd = 20 + drawLocalizedText(screenGraphics, menuItems[item], 20, rowY, 1, 4, item == cursorRow ? 0 : 1);
                        if (isBlockedTile(menuItems[item])) {
                            if (item < (restricted != 0 ? 1 : 4)) {
                                drawLockIcon(screenGraphics, 99, rowY - 1, 10);
                            } else {
                                drawLockIcon(screenGraphics, textEnd + 1, rowY - 1, 6);
                            }
                        }
                        if (item < (restricted != 0 ? 1 : 3)) {
                            // When restricted, the single toggle shows the sound setting rather
                            // than music.
                            int enabled = item == 0 && (restricted != 0 ? soundOn : musicOn) || item == 1 && vibrationOn || item == 2 && soundOn ? 1 : 0;
                            drawLocalizedText(screenGraphics, 162 + (enabled != 0 ? 0 : 1), 126, rowY + 1, 1, 5, 1);
                        }
                    }
                    // The third argument is true only when the cursor is past the toggle items.
                    drawDialog(32, true, cursorRow > (restricted != 0 ? 0 : 2));
                    redraw = false;
                    handleState();
                    break;
                }
            case 121:
                drawOverlay(matchPaused);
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
                    drawOverlay(matchPaused);
                    drawNotice();
                    drawCorners();
                }
                menuItems = new int[]{148, 149};
                drawItemList(screenGraphics, 28, 70, 2, cursorRow, menuItems);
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
                drawItemList(screenGraphics, 24, 73, menuItems.length, cursorRow, menuItems);
                drawDialog(28 + submenuType, true, true);
                drawTextById(13, 0, 195, 176, glyphMaxY[1] + 2, 4766212);
                handleState();
                break;
            case 131:
                // Training: two lessons and practice, under the title of the main-menu row that
                // leads here. Its handler only acts on OK and back, so the cursor moves here.
                drawOverlay(false);
                drawCorners();
                menuItems = new int[]{50, 51, 52};
                cursorRow = adjustIndex(1, 16, cursorRow, menuItems.length, true);
                drawItemList(screenGraphics, 24, 73, menuItems.length, cursorRow, menuItems);
                drawDialog(31, true, true);
                drawTextById(13, 0, 195, 176, glyphMaxY[1] + 2, 4766212);
                redraw = false;
                handleState();
                break;
            case 139:
                {
                    drawOverlay(false);
                    drawCorners();
                    menuItems = new int[]{148, 149};
                    drawItemList(screenGraphics, 28, 70, 2, cursorRow, menuItems);
                    drawDialog(379, false, true);
                    int column = 0;
                    int line = 0;
                    drawPanel(7, 110, 162, 73, 4, 7104883, 13816534);
                    drawTextBlock(wrapText(getString(378), 142), 88, 140, 7, 1, 1, 1, -1);
                    redraw = false;
                    handleState();
                    break;
                }
            case 333:
                // Both branches call exitApplication. exitRequested makes no difference here.
                if (paused2) {
                    exitApplication();
                    break;
                }
                exitApplication();
                break;
            default:
                break;
        }
        screenFrame++;
    }


    private static boolean running = true;

    public static boolean paused2 = false;

    private static boolean fadeOut;

    private static boolean confirmPending;

    private static int nextState = 101;

    public static int panelX;

    public static int exitRow;

    private static final int quitRow = 1;
    private static final int optionsRow = 4;
    private static final int aboutRow = 5;
    private static final int quitGameRow = 6;
    static final int visibleRows = 7;

    public static boolean highlighted;
    public static int holdStartFrame;

    private static int cursorRow;
    private static int cursorCol;
    private static int turnCounter;

    private static int panelMode;
    public static int playerPosX;
    public static int playerPosY;

    private static int savedPosX;
    private static int savedPosY;

    static int bonusTimerE;
    static int kitVariant;

    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int titleY;
    public static int footerY;
    public static int softKeyY;
    public static int softKeyWidth;
    public static int softKeyHeight;

    public static int teamBRadarColor;
    public static int teamARadarColor;
    public static int teamBRadarShade;
    public static int teamARadarShade;

    private static boolean extraTimeAllowed;
    private static boolean shootoutAllowed;

    private static byte[] starRatingOffsets;

    private static int roundIndex;
    private static int overviewPage;
    private static int playerSlot;
    private static int opponentSlot;
    private static byte playerOutcome;
    private static boolean lineupShown;
    private static int sizeVariant;

    private static int competitionKind;

    private static boolean secondLeg;
    private static boolean canContinueCompetition;
    private static int leaguePosition;
    private static byte[] scoreTable;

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
                    redraw = true;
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
                    redraw = true;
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
                    if (!isBlockedTile(menuItems[cursorRow])) {
                        highlighted = true;
                        holdStartFrame = frame;
                    }
                }
                else if (frame - holdStartFrame > 10 && highlighted) {
                    highlighted = false;

                    // mainMenuRow records which row was picked, even for rows that match none of
                    // the branches below.
                    mainMenuRow = cursorRow;
                    pendingExit = false;
                    invert = true;
                    redraw = true;

                    if (cursorRow == quitRow) {
                        // With sceneIndex > 0 the quit row goes to the setup chain at 103 with
                        // competitionMode 0. Otherwise it opens 333 with paused2 false. The exitRow row
                        // opens 333 with paused2 true.
                        if (sceneIndex > 0) {
                            setState2(103);
                            competitionMode = 0;
                        } else {
                            setState2(333);
                            paused2 = false;
                        }

                    }
                    else if (cursorRow == exitRow) {
                        setState2(333);
                        paused2 = true;
                    } else if (cursorRow == optionsRow) {
                        setState2(120);
                    } else if (cursorRow == aboutRow) {
                        setState2(119);
                    }
                    else if (cursorRow == quitGameRow) {
                        // confirmType = 1 makes the confirmation at 124 call exitApplication when accepted
                        // instead of restarting a round.
                        confirmType = 1;
                        setState2(124);
                    }
                }

                break;

            case 102:
                redraw = true;
                // A timer value at its top bound (2 for B and C, 3 for A, 4 for D) marks it as
                // unset, and it is rerolled here. A rolls 1 for a roll of 1 (1 chance in 10), 2
                // for rolls of 0 or 5 (2 in 10), and 0 otherwise. When A is nonzero, B is forced
                // to 1.
                if (kitVariant == 2) {
                    kitVariant = randomRange(0, 1);
                }
                if (pitchVariant == 2) {
                    pitchVariant = randomRange(0, 1);
                }
                if (pitchPalette == 3) {
                    int roll;

                    if ((roll = randomRange(0, 9)) == 1) {
                        pitchPalette = 1;
                    } else if (roll % 5 == 0) {
                        pitchPalette = 2;
                    } else {
                        pitchPalette = 0;
                    }
                    if (pitchPalette != 0 && kitVariant == 2) {
                        kitVariant = 1;
                    }
                }
                if (kitVariant == 2) {
                    kitVariant = randomRange(0, 1);
                }
                // playerSide holds both sides' choices. /2 gives the home choice and %2 gives the
                // away choice, so for example playerSide 3 gives 1 and 1, and playerSide 2 gives 1
                // and 0.
                loadRecord(0, matchTeams[0], kitCombination / 2);

                loadRecord(1, matchTeams[1], kitCombination % 2);
                // When 120 was requested, the return skips the goalSheetPalette reroll and the hint
                // setup below.
                if (nextState == 120) {
                    setState2(nextState);
                    return;
                } else {
                    if (competitionMode == 0) {
                        panelMode = 2;
                        playerPosX = 5;
                        playerPosY = 5;
                        setState2(105);

                    } else {
                        setState2(103);
                    }
                }
                if (goalSheetPalette == 4) {
                    goalSheetPalette = randomRange(0, 3);
                }
                if (competitionMode == 0) {
                    // Hints are shown only on the first turn, when turnCounter is 0, and only in
                    // competitionMode 0.
                    shootoutAllowed = extraTimeAllowed = turnCounter == 0;
                }
                break;

            // Default pairing uses records 0 and 1. When both have the same level, the away side
            // gets choice 1 so the two sides can still be told apart.
            case 103:
                matchTeams[0] = 0;
                matchTeams[1] = 1;
                loadRecord(0, matchTeams[0], 0);

                loadRecord(1, matchTeams[1], 0);
                kitCombination = 0;
                if (kitStyles[0] == kitStyles[1]) {
                    kitCombination = 1;
                    loadRecord(1, matchTeams[1], 1);
                }

                setState2(104);

                break;
            case 104: {

                // Each team has a full colour and a dimmed copy of it. The copy is always derived
                // here, so changing the base colour updates both.
                teamBRadarColor = 4474111;
                teamBRadarShade = reduceColorBrightness(teamBRadarColor);
                teamARadarColor = 16776960;
                teamARadarShade = reduceColorBrightness(teamARadarColor);

                // The demo and pending-exit paths start play directly with battleMode 0. The
                // randomRange result is thrown away, so the call only advances the random
                // sequence.
                if (demoMode || pendingExit) {

                    battleMode = 0;

                    randomRange(0, 1);
                    setState(6);

                } else {
                    if (competitionMode == 0) {
                        setState2(102);
                    } else {
                        panelMode = 2;
                        playerPosX = 5;
                        playerPosY = 5;

                        setState2(105);

                    }
                }

                // Line-up slots are reset to the identity order 0 to 15 every time. lineupSlots and squadOrder
                // must each hold at least 16 entries.
                for (int i = 0; i < 16; ++i) {
                    lineupSlots[i] = squadOrder[i] = (byte) i;
                }
                // substitutionsLeft of 3 acts as a marker that the flags are already set up, so they are
                // cleared to -1 only on the first pass.
                if (substitutionsLeft != 3) {
                    for (int i = 0; i < substitutionLog.length; ++i) {
                        substitutionLog[i] = -1;
                    }
                }

                substitutionsLeft = 3;
                substitutionAllowance = 3;
            }

            break;

            case 105:
                if (panelMode == 2) {
                    GameState.teamA.playerPosX = savedPosX;
                    GameState.teamA.playerPosY = savedPosY;
                } else {
                    // Converts a cursor position on a 0 to 10 grid, centred on 5, into doubled
                    // offsets. The X axis is mirrored. For example, X 3 gives (5 - 3) << 1 = 4 and
                    // Y 7 gives (7 - 5) << 1 = 4. Mode 2 reuses the saved absolute position
                    // instead.
                    GameState.teamA.playerPosX = 5 - playerPosX << 1;
                    GameState.teamA.playerPosY = playerPosY - 5 << 1;
                }
                setState2(matchPaused ? 3 : 51);
                break;

            // Result screen. When accepted, it adds one win, draw or loss to scoreTable. Each
            // record takes three bytes: index 3n is wins, 3n+1 is draws and 3n+2 is losses.
            case 106:
                if (isPressed(8448)) {
                    lineupShown = false;
                    lineupSide = 0;
                    if (competitionMode == 0) {
                        setState2(101);
                        if (GameState.teamA.score > GameState.teamB.score) {
                            // The 255 check leaves a full count unchanged; the counts are
                            // unsigned bytes.
                            if ((scoreTable[3 * matchTeams[0]] & 0xFF) < 255) {
                                ++scoreTable[3 * matchTeams[0]];
                            }
                        } else if (GameState.teamA.score == GameState.teamB.score) {
                            if ((scoreTable[3 * matchTeams[0] + 1] & 0xFF) < 255) {
                                ++scoreTable[3 * matchTeams[0] + 1];
                            }
                        } else if ((scoreTable[3 * matchTeams[0] + 2] & 0xFF) < 255) {
                            ++scoreTable[3 * matchTeams[0] + 2];
                        }
                    } else {
                        if (GameState.teamA.score > GameState.teamB.score) {
                            // playerOutcome is 3 for a win, 2 for a draw and 1 for a loss. The
                            // index 3*code + 3 - outcome therefore lands on the win, draw or loss
                            // slot respectively.
                            playerOutcome = 3;
                        } else if (GameState.teamA.score == GameState.teamB.score) {
                            playerOutcome = 2;
                        } else {
                            playerOutcome = 1;
                        }
                        if (starRatingOffsets == null) {
                            starRatingOffsets = new byte[10];
                        }
                        for (int i = 0; i < 10; ++i) {
                            if (roundIndex == 0) {
                                // On the first round each counter is set to -100, 0 or 100. After
                                // that, the new value is blended into a running average weighted
                                // by roundIndex. For example, an old value of 100 with
                                // roundIndex 1 and a delta of 0 gives (0 + 100) / 2 = 50.
                                starRatingOffsets[i] = (byte) (randomRange(-1, 1) * 100);
                            } else {
                                byte delta = (byte) randomRange(-1, 1);
                                starRatingOffsets[i] = (byte) ((delta * 100 + starRatingOffsets[i] * roundIndex) / (roundIndex + 1));
                            }
                        }
                        if ((scoreTable[3 * slotTeamIds[matchTeams[0]] + 3 - playerOutcome] & 0xFF) < 255) {
                            ++scoreTable[3 * slotTeamIds[matchTeams[0]] + 3 - playerOutcome];
                        }
                        if (competitionMode == 1) {
                            simulateCupRound();
                            // Rank 2 advances in steps. secondLeg toggles a second leg at some
                            // stages, so roundIndex may stay the same, go back by one, or jump by
                            // 3 depending on where the bracket stands.
                            if (competitionKind == 2) {
                                if (roundIndex == 0 && secondLeg) {
                                    roundIndex += 3;
                                    secondLeg = false;
                                } else if (roundIndex == 2 || (roundIndex < 2 && roundIndex >= 0 && secondLeg)) {
                                    if (secondLeg) {
                                        --roundIndex;
                                    }
                                    secondLeg = true;
                                } else if (roundIndex > 2 && roundIndex < 6 && !secondLeg) {
                                    secondLeg = true;
                                } else {
                                    ++roundIndex;
                                    secondLeg = false;
                                }
                            } else {
                                ++roundIndex;
                            }
                            // The small board (sizeVariant 1) skips stage 3.
                            if (roundIndex == 3 && sizeVariant == 1) {
                                ++roundIndex;
                            }
                        } else {
                            ++roundIndex;
                            simulateLeagueRound();
                        }
                    }
                    if (competitionMode == 1) {
                        setState2(115);
                    } else if (competitionMode == 2) {
                        fadeOut = true;
                        setState2(122);
                    } else {
                        setState2(101);
                    }
                }
                if (isPressed(2048) && !demoMode) {
                    lineupShown = !lineupShown;
                    redraw = true;
                }
                if (lineupShown) {
                    // adjustIndex switches lineupSide between the two teams while the line-up
                    // is shown.
                    lineupSide = adjustIndex(4, 4, lineupSide, 2, true);
                }
                break;

            case 110:
                cursorRow = adjustIndex(1, 16, cursorRow, 2, true);
                if (isPressed(4096)) {
                    setState2(129);
                } else if (isPressed(8448)) {
                    if (cursorRow == 0) {
                        if (competitionKind <= 2) {
                            // Ranks 0 to 2 use a fixed board: 16 cells at rank 1 and 32 otherwise.
                            // Higher ranks size the board from sizeVariant, 32 or 16, and build
                            // fresh pairing tables.
                            teamCount = competitionKind == 1 ? 16 : 32;
                            resetCup();
                            knockoutStage = false;
                            secondLeg = false;
                            setState2(123);
                        } else {
                            teamCount = 32 - sizeVariant * 16;
                            allocateLeagueTables();
                            clearTeamSlots();
                            clearStats();
                            buildPairTable();
                            setState2(123);
                        }
                        nextState = 110;
                        clearRankingStats();
                    } else if (canContinueCompetition && roundIndex >= 0) {
                        setState2(114);
                        loadRecord(0, slotTeamIds[playerSlot], 0);
                    }
                }
                break;

            case 111:
                // Finds the opponent cell for this stage. Stage 0 pairs neighbours (0 with 1, 2
                // with 3). Stage 1 pairs across within each group of 4 (0 with 2, 1 with 3). Stage
                // 2 reverses within the group (0 with 3, 1 with 2).
                if (roundIndex == 0) {
                    opponentSlot = playerSlot + (playerSlot % 2 == 0 ? 1 : -1);
                } else if (roundIndex == 1) {
                    if (playerSlot % 4 / 2 == 0) {
                        opponentSlot = (byte) (playerSlot + 2);
                    } else {
                        opponentSlot = (byte) (playerSlot - 2);
                    }
                } else if (roundIndex == 2) {
                    opponentSlot = (byte) ((playerSlot >> 2) * 4 + 3 - playerSlot % 4);
                } else if (roundIndex < 7) {
                    if (eliminated && (competitionKind != 2 || (competitionKind == 2 && !secondLeg))) {
                        setState2(112);
                        return;
                    } else {
                        int i;

                        // For later stages, finds playerSlot in the stage's move list and takes
                        // its partner: the next entry if the position is even, the previous entry
                        // if it is odd.
                        for (i = 0; i < roundSizes[7 - roundIndex] && bracket[roundOffsets[roundIndex - 3] + i] != playerSlot; ++i) {
                            ;
                        }
                        opponentSlot = bracket[roundOffsets[roundIndex - 3] + i + (i % 2 == 0 ? 1 : -1)];
                    }
                } else if (roundIndex == 8) {
                    if (playerOutcome == 1) {
                        setState2(112);
                        return;
                    } else {
                        roundIndex = -1;
                        setState2(113);
                        recordCompetitionWin();
                        // This string is built and then thrown away, so the statement has no
                        // effect.
                        new StringBuffer().append("cl_sav").append(competitionKind).toString();
                        return;
                    }
                }

                matchTeams[1] = opponentSlot;
                loadRecord(1, slotTeamIds[matchTeams[1]], 0);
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
                        int slot = competitionKind;
                        competitionResults[slot * 2] = 1;
                        competitionResults[slot * 2 + 1] = slotTeamIds[matchTeams[0]];
                        lastWonCompetition = slot;
                        setState2(competitionKind <= 2 ? 101 : 123);
                        new StringBuffer().append("cl_sav").append(competitionKind).toString();
                        confirmPending = false;
                        fadeOut = false;
                        messages = null;
                    }
                    redraw = true;
                }
                break;

            case 126:
            case 114: {

                if (isPressed(2048) && (roundIndex > 0 || secondLeg)) {
                    // Cycles through the four panel pages. This is allowed only after the first
                    // stage or while the extra leg is active.
                    overviewPage = ++overviewPage % 4;
                    cursorCol = 0;
                    redraw = true;
                    // The lists belong to the division shown, which '4'/'6' may have changed on
                    // page 0.
                    buildRankings();
                }
                if (isPressed(8448)) {
                    if (gameState2 == 114) {
                        if (competitionMode == 1) {
                            extraTimeAllowed = shootoutAllowed = roundIndex > 2 && (competitionKind != 2 || secondLeg || roundIndex == 6);
                            if (roundIndex == 7) {
                                ++roundIndex;
                                setState2(111);

                            } else {
                                setState2(116);
                                collectPairs();
                                knockoutStage = roundIndex >= 3;
                            }

                        } else {
                            // In competitionMode 2, the last round before the rotation step at 122 moves
                            // on to it.
                            if (roundIndex == (teamCount >> 1) - 1) {
                                ++roundIndex;
                                setState2(122);
                            } else {
                                setState2(116);
                                buildLeagueFixtures();
                            }

                        }
                        // The side that kicks off comes from playerStarts. The receiving side is
                        // always the other one.
                        GameState.leftIndex = invert ? 0 : 1;
                        GameState.rightIndex = 1 - GameState.leftIndex;
                    } else {
                        overviewPage = 0;
                        setState2(eliminated ? 112 : 111);

                    }
                } else if (isPressed(4096) && gameState2 == 114) {
                    setState2(101);
                }
                if (overviewPage > 0) {
                    if (isPressed(1)) {
                        // The column is clamped to the range 0 to 6.
                        cursorCol = cursorCol <= 0 ? 0 : --cursorCol;
                    } else if (isPressed(16)) {
                        cursorCol = cursorCol >= 6 ? 6 : ++cursorCol;
                    }
                    if (competitionKind > 2) {
                        int previousRow;
                        previousRow = cursorRow;
                        cursorRow = adjustIndex(64, 4, cursorRow, 2, true);
                        if (previousRow != cursorRow) {
                            buildRankings();

                        }
                    }
                } else if (competitionMode == 1) {
                    cursorRow = adjustIndex(64, 4, cursorRow, teamCount >> 2, false);

                } else {
                    cursorRow = adjustIndex(64, 4, cursorRow, 2, true);
                    cursorCol = adjustIndex(1, 16, cursorCol, (teamCount >> 1) - 3, true);

                }

            }

            break;

            case 115:
                if (isPressed(8448)) {
                    cursorRow = 0;
                    int next;
                    // This stage goes to screen 126 first for review. Case 126 shares the input
                    // handling of 114 but continues to 111 or 112 when accepted.
                    if (roundIndex == 3 + sizeVariant % 2 && competitionMode == 1 && !secondLeg) {
                        next = 126;
                    } else {
                        fadeOut = true;
                        next = competitionMode == 1 ? 111 : 114;
                    }
                    setState2(next);
                    redraw = true;
                }
                break;
            case 116:

                if (isPressed(4096)) {
                    setState2(114);
                }
                else if (isPressed(8448)) {
                    goalSheetPalette = randomRange(0, 3);
                    pitchVariant = randomRange(0, 1);
                    int roll;
                    if ((roll = randomRange(0, 9)) == 1) {
                        pitchPalette = 1;
                    } else if (roll % 5 == 0) {
                        pitchPalette = 2;
                    } else {
                        pitchPalette = 0;
                    }
                    kitVariant = pitchPalette > 0 ? 1 : 0;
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
                cursorRow = adjustIndex(1, 16, cursorRow, matchPaused ? (inBattle != 0 ? 2 : 4) : 6, true);
                row = cursorRow;
                if (battleMode == 2 || battleMode == 6) {
                    row += 2;
                }

                if (isPressed(68) && row == 2) {
                    soundOn = !soundOn;
                    if (!soundOn) {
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
                    if (matchPaused) {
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
                // At the end of a competitionMode 2 cycle, the codes in slots 14 and 15 are swapped with
                // those in 17 and 16, and then the player's cell is found again by its code.
                if (roundIndex == (teamCount >> 1)) {
                    sortStandings();
                    byte firstCode = slotTeamIds[standingsOrder[14]];
                    byte secondCode = slotTeamIds[standingsOrder[15]];
                    byte currentCode = slotTeamIds[playerSlot];
                    slotTeamIds[standingsOrder[14]] = slotTeamIds[standingsOrder[17]];
                    slotTeamIds[standingsOrder[15]] = slotTeamIds[standingsOrder[16]];

                    slotTeamIds[standingsOrder[17]] = firstCode;
                    slotTeamIds[standingsOrder[16]] = secondCode;

                    for (int i = 0; i < teamCount; ++i) {
                        if (currentCode == slotTeamIds[i]) {
                            matchTeams[0] = i;
                            playerSlot = i;
                            break;
                        }
                    }
                    clearRankingStats();
                    clearStats();

                    roundIndex = 0;

                    if (leaguePosition == 0) {
                        setState2(113);
                        recordCompetitionWin();
                        new StringBuffer().append("cl_sav").append(competitionKind).toString();
                    } else {
                        setState2(123);

                    }
                } else {
                    if (roundIndex == 0) {
                        buildLeagueFixtures();
                        setState2(114);
                    } else {
                        sortStandings();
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
                        setState2(matchPaused ? 3 : 101);
                    }
                }

                if (frame - holdStartFrame > 10 && highlighted) {
                    highlighted = false;
                    if (confirmType == 0) {

                        restartRound();

                        // Only the first substitutionLog.length entries are cleared, which keeps the
                        // loop within the array when it has fewer than 16 entries.
                        for (int i = 0; i < 16; ++i) {
                            lineupSlots[i] = (byte) i;
                            if (substitutionsLeft != 3 && i < substitutionLog.length) {
                                substitutionLog[i] = -1;
                            }
                        }

                        menuEntryScreen = battleMode == 2 ? 131 : 101;

                        matchPaused = false;
                        replayMenu = false;
                    } else {
                        exitApplication();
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

            case 137:
                cursorRow = adjustIndex(1, 16, cursorRow, 2, true);
                if (isPressed(8448)) {
                    submenuType = cursorRow;
                    setState2(129);
                } else if (isPressed(4096)) {
                    setState2(101);
                }
                break;

            case 129:

                cursorRow = adjustIndex(1, 16, cursorRow, menuItems.length, true);
                if (isPressed(8448)) {
                    roundIndex = 0;
                    if (submenuType == 0) {
                        competitionMode = 1;
                        competitionKind = cursorRow;
                        // sizeVariant is 1 only for rank 1. The edit path adds 3 to the row so
                        // that its ranks start above the fixed ranks 0 to 2.
                        sizeVariant = (competitionKind < 1 || competitionKind > 1) ? 0 : 1;
                    } else {
                        sizeVariant = 0;
                        competitionKind = cursorRow + 3;
                        competitionMode = 2;
                        teamCount = 32;
                        leaguePosition = 0;
                        allocateLeagueTables();

                    }
                    canContinueCompetition = false;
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
                        GameState.lessonIndex = cursorRow;
                    }

                    randomRange(0, 1);
                    setState(6);
                    // GameState.lessonIndex is set only on the cursorRow != 2 path. When battleMode
                    // is 2, the value left over from earlier decides the control mode.
                    if (GameState.lessonIndex == 0) {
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
                        if (competitionKind == 2 && roundIndex >= 3 && !secondLeg) {
                            for (int i = 0; i < teamCount / 4; ++i) {
                                for (int j = 0; j < 4; ++j) {
                                    int cell = i * 4 + j;
                                    teamStats[cell][5] = 0;
                                    teamStats[cell][6] = 0;
                                }
                            }
                        }
                        resetMatchTeams();
                        GameState.teamA.score = 0;
                        GameState.teamB.score = 3;
                        hintIndex = 99;
                        resetMatchState();

                        buildMatchFlagImages();

                        setState2(106);
                    } else {

                        setState2(51);

                    }

                }
                cursorRow = adjustIndex(1, 16, cursorRow, 2, true);

                break;

            case 15:
                if (isPressed(8448)) {
                    soundOn = cursorRow == 0;

                    setState2(101);
                }
                break;

            case 51:

                battleMode = 0;

                if (competitionKind == 2 && roundIndex >= 3 && !secondLeg) {
                    for (int i = 0; i < teamCount / 4; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            int cell = i * 4 + j;
                            teamStats[cell][5] = 0;
                            teamStats[cell][6] = 0;
                        }
                    }
                }
                setState(6);

                break;
        }
    }

/**
 * The game canvas, holding the shared static state of the game.
 */
  /**
   * Remaining time of the current period in milliseconds.
   */
  public static long defaultTimeLimit = frameDelay;
  private static int mapRow;
  private static int mapCol;
  private static boolean pendingExit;
  private static boolean paused3;
  public static int menuCursor;
  public static int menuRow;
  public static int menuColumn;
  public static int scrollLimit;
  private static int lengthIndex;
  private static int pickSlot;
  static boolean demoMode;
  public static int kitCombination;
  public static int barX;
  public static int barY;
  public static long lastUpdate;
  private static long lastClockTime;
  public static int attackTag;
  public static int warningTime;
  public static int dayCount;
  public static int dayValue;
  private static boolean afterDialog;
  private static boolean eventSent;
  private static boolean snapPending;
  private static int offsetX;
  private static int offsetY;
  private static int startX;
  private static int startY;
  public static int dwellFrames;
  static int soundOption;
  static int vibrationOption;
  static int cameraOption;
  static int radarOption;
  static int pitchLayout;
  static int weatherOption;
  public static boolean eventDone;
  public static int keys;
  public static short[][] matchStats;
  /**
   * The number of records in goalLog (six bytes each).
   */
  private static int goalLogCount;
  private static int rowIndex;
  public static int firstLegScoreA;
  public static int firstLegScoreB;
  private static int bitMask;
  public static boolean invert;
  private static int lastWonCompetition;

  /**
   * Switches to the given game state and prepares it.
   */
  public static void setState2( int newState ) {
    // Closing the old state is skipped whenever state 3 is involved on either side, so entering or
    // leaving state 3 keeps whatever the previous state had prepared.
    if ( gameState2 != 3 && newState != 3 ) {
      closeState();
    }
    // Leaving state 103 puts the tactic and formation back to 5 and the skill setting to 2, before
    // the new state is stored.
    if ( gameState2 == 103 ) {
      playerPosX = 5;
      playerPosY = 5;
      panelMode = 2;
    }
    gameState2 = newState;
    redraw = true;
    cursorRow = 0;
    screenFrame = 0;
    cursorCol = 0;
    scrollY = 96;
    menuScrollY = 0;
    messages = null;
    if ( newState == 103 ) {
      if ( competitionMode != 0 ) {
        // With a nonzero code mode every code table entry is set to -1; playerSlot is set to -2
        // on each pass, so only its final value matters.
        for ( int iLoop = 0; iLoop < slotTeamIds.length; iLoop++ ) {
          slotTeamIds[iLoop] = -1;
          playerSlot = -2;
        }
      }
      mapRow = 0;
      if ( competitionMode == 0 ) {
        mapCol = 0;
      } else if ( competitionKind != 2 && competitionKind != 4 ) {
        if ( competitionKind != 0 && competitionKind != 3 ) {
          if ( competitionKind == 1 ) {
            mapCol = 0;
          }
        } else {
          mapCol = 32;
        }
      } else {
        mapCol = 16;
      }
      pickSlot = 0;
      // Both selected teams start on the same map entry, and only pick slot 0 is loaded here.
      matchTeams[0] = matchTeams[1] = mapData[mapRow][mapCol];
      loadRecord( pickSlot, matchTeams[0], 0 );
      return;
    }
    if ( newState != 124 && newState != 53 ) {
      if ( newState == 106 ) {
        // Example: with a line height of 13 for lineHeights[1], the content starts at 182 - 13 - 2
        // - 13 = 154.
        scrollY = 182 - glyphMaxY[1] - 2 - 13;
        int recordCount = goalLogCount;
        // each record is six bytes long
        for ( int iLoop = 0; iLoop < recordCount; iLoop++ ) {
          // A record counts only when bytes 0 and 2 agree and both player indexes at offsets 1 and
          // 5 are below 11, which keeps them inside the eleven player slots.
          if ( goalLog[iLoop * 6] == goalLog[iLoop * 6 + 2] && goalLog[iLoop * 6 + 1] < 11 && goalLog[iLoop * 6 + 5] < 11 ) {
            // A side byte of 0 credits team A and any other value credits team B; tallies for the
            // code mode are kept for team A, and only failures are counted for team B.
            if ( goalLog[iLoop * 6] == 0 ) {
              if ( competitionMode != 0 ) {
                goalsScored++;
                ownScores[goalLog[iLoop * 6 + 1]]++;
                // An assist index of -1 or 0 counts as no assist, so slot 0 never gets one.
                if ( goalLog[iLoop * 6 + 5] != -1 && goalLog[iLoop * 6 + 5] != 0 ) {
                  ownAssists[goalLog[iLoop * 6 + 5]]++;
                }
              }
              GameState.teamA.players[goalLog[iLoop * 6 + 1]].goals++;
              if ( goalLog[iLoop * 6 + 5] != -1 && goalLog[iLoop * 6 + 5] != 0 ) {
                GameState.teamA.players[goalLog[iLoop * 6 + 5]].assists++;
              }
            } else {
              if ( competitionMode != 0 ) {
                goalsConceded++;
              }
              GameState.teamB.players[goalLog[iLoop * 6 + 1]].goals++;
              if ( goalLog[iLoop * 6 + 5] != -1 && goalLog[iLoop * 6 + 5] != 0 ) {
                GameState.teamB.players[goalLog[iLoop * 6 + 5]].assists++;
              }
            }
          }
        }
        for ( int side = 0; side < 2; side++ ) {
          for ( int slot = 0; slot < 11; slot++ ) {
            GameState team = side == 0 ? GameState.teamA : GameState.teamB;
            // The divisor is half the ratingScales entry for the chosen length; an entry below 2 makes
            // it 0 and the rating divisions below throw ArithmeticException.
            int divisor = ratingScales[lengthIndex] / 2;
            // Example with divisor 1: 6 passes, 3 tackles, 4 shots, no saves, one goal, no assists
            // and a team A win give 6 + 2 + 1 + 1 + 0 + 1 + 0 + 1 = 12, which the clamp below
            // lowers to 10.
            team.players[slot].rating = 6 + team.players[slot].passCount / (3 * divisor) + team.players[slot].tackleCount / (3 * divisor) + team.players[slot].shotCount / (4 * divisor)
                + team.players[slot].saveCount / (2 * divisor) + (team.players[slot].goals + 1) / 2 + (team.players[slot].assists + 1) / 2
                + (team == GameState.teamA ? 1 : -1) * (GameState.teamA.score > GameState.teamB.score ? 1 : GameState.teamA.score < GameState.teamB.score ? -1 : 0);
            // ratings are kept between 3 and 10
            if ( team.players[slot].rating < 3 ) {
              team.players[slot].rating = 3;
            } else if ( team.players[slot].rating > 10 ) {
              team.players[slot].rating = 10;
            }
            if ( competitionMode != 0 && side == 0 ) {
              // Running average over roundIndex earlier values, scaled by 100. Example: a stored
              // 700 with roundIndex 2 and a new rating of 10 gives (1000 + 1400) / 3 = 800.
              ownAverageRatings[slot] = (short) ((team.players[slot].rating * 100 + ownAverageRatings[slot] * roundIndex) / (roundIndex + 1));
            }
          }
        }
        // 7 after a team A win, 5 after a loss, 6 after a draw.
        substituteRating = 6 + (GameState.teamA.score > GameState.teamB.score ? 1 : GameState.teamA.score < GameState.teamB.score ? -1 : 0);
        return;
      }
      if ( newState != 114 && newState != 126 ) {
        if ( newState == 101 ) {
          cursorRow = mainMenuRow;
          demoMode = false;
          pendingExit = false;
          competitionMode = 0;
          GameState.leftIndex = 0;
          GameState.rightIndex = 1;
          return;
        }
        if ( newState == 130 ) {
          menuCursor = 0;
          return;
        }
        if ( newState == 125 ) {
          if ( lastWonCompetition == 0 ) {
            Sprite.setKit( 0, -3, 0, 0, 0, false, -1 );
            return;
          }
          cursorRow = lastWonCompetition;
          loadRecord( 0, competitionResults[cursorRow * 2 + 1], 0 );
          return;
        }
        if ( newState == 104 && competitionMode != 0 ) {
          kitCombination = 0;
          loadRecord( 0, slotTeamIds[matchTeams[0]], kitCombination / 2 );
          loadRecord( 1, slotTeamIds[matchTeams[1]], kitCombination % 2 );
          if ( kitStyles[0] == kitStyles[1] ) {
            kitCombination = 1;
            loadRecord( 1, slotTeamIds[matchTeams[1]], 1 );
            return;
          }
        } else {
          if ( newState == 102 || newState == 120 ) {
            return;
          }
          if ( newState == 110 ) {
            eliminated = false;
            new StringBuffer().append( "cl_sav" ).append( competitionKind ).toString();
            return;
          }
          if ( newState == 113 ) {
            int count = 0;
            pendingExit = true;
            if ( bitMask == 0 ) {
              pendingExit = false;
            }
            // Shifts the mask left and keeps only nine bits, so after nine calls any mask ends up
            // 0.
            bitMask = bitMask << 1 & 0x1ff;
            return;
          }
          if ( newState == 137 ) {
            demoMode = false;
          }
        }
        return;
      }
      if ( newState == 114 && (roundIndex != 7 || competitionKind > 2) ) {
        new StringBuffer().append( "cl_sav" ).append( competitionKind ).toString();
      }
      if ( competitionMode == 1 ) {
        // In code mode 1 a row holds four tiles, otherwise sixteen; the column is taken from
        // playerSlot only when roundIndex is 0, and from leaguePosition otherwise.
        rowIndex = playerSlot >> 2;
        cursorRow = rowIndex;
      } else {
        rowIndex = playerSlot >> 4;
        cursorRow = rowIndex;
        cursorCol = (roundIndex == 0 ? playerSlot : leaguePosition) % 16;
      }
      buildRankings();
      overviewPage = 0;
      return;
    }
    // Reached only for states 124 and 53.
    cursorRow = 1;
  }

  private static void resetMatchTeams() {
    GameState.teamA.controlType = 0;
    GameState.teamB.controlType = 1;
    if ( battleMode == 3 ) {
      GameState.teamA.controlType = 1;
    } else if ( battleMode == 2 ) {
      GameState.teamA.playerPosX = savedPosX;
      GameState.teamA.playerPosY = savedPosY;
    }
    // firstSide and possession both follow invert, and secondSide is always the other of 0 and 1.
    GameState.leftIndex = invert ? 0 : 1;
    GameState.possessionSide = GameState.leftIndex;
    GameState.rightIndex = 1 - GameState.leftIndex;

    GameState.teamA.facingUp = invert;
    GameState.teamB.facingUp = !invert;
    GameState.halted = false;
    GameState.tick = 0;
    for ( int iLoop = 0; iLoop < 12; iLoop++ ) {
      matchStats[0][iLoop] = 0;
      matchStats[1][iLoop] = 0;
    }

    // keep the scores of the previous match before clearing them
    firstLegScoreA = GameState.teamA.score;
    firstLegScoreB = GameState.teamB.score;
    GameState.teamA.score = 0;
    GameState.teamB.score = 0;

    goalLogCount = 0;
    GameState.activeEvent = null;
    GameState.queuedEvent = null;
    Piece.holder = null;
    Piece.targets[0] = null;
    Piece.targets[1] = null;
    Piece.targetFlags[0] = false;
    Piece.targetFlags[1] = false;
    GameState.concedingSide = -1;
    for ( int side = 0; side < 2; side++ ) {
      for ( int slot = 0; slot < 11; slot++ ) {
        GameState.teams[side].players[slot].setAnimation( 0 );
        GameState.teams[side].players[slot].resetState();
        GameState.teams[side].players[slot].fatigue = 0;
      }
    }
  }

  /**
   * Resets the play values when a match starts.
   */
  private static void prepareMatch() {
    resetMatchTeams();
    for ( int side = 0; side < 2; side++ ) {
      GameState.teams[side].shotTotal = 0;
      GameState.teams[side].passTotal = 0;
    }
    GameState.kickoffDone = false;
    // Skill levels below 2 start the tutorial step at -2, higher levels at -1.
    GameState.tutorialStep = mainMenuRow < 2 ? -2 : -1;
    if ( battleMode == 4 ) {
      Actor.setBallPosition( 83968, 0 );
      refreshView( true );
      GameState.phase = 0;
    }
    else {
      if ( battleMode != 2 && battleMode != 6 ) {
        GameState.resetPlay();
        GameState.phase = -1;
        GameState.previousRestartType = GameState.phase;
        if ( !demoMode ) {
          // Outside demo mode the camera is aimed at a fixed point and the ball is placed at the
          // origin for the kickoff.
          setCursorTarget( true, 0x740, 0x20, 0, -1 );
          refreshView( true );
          setFrame( 0, 2 );
          GameState.startSituation( 0xe, GameState.possessionSide, 0, 0 );
          Actor.setBallPosition( 0, 0 );
        }
        else {
          GameState.situationActive = false;
          GameState.situationTimer = 0;
          projectToScreen( 0x19600, 0, 0 );
          setCursorTarget( true, projectedX, projectedY, 0, -1 );
          refreshView( true );
        }
        // All eleven players of both sides are placed on one row near the centre, with the spot
        // chosen by the pitch layout, and made ready with no ball.
        for ( int slot = 0; slot < 11; slot++ ) {
          Piece actorA = invert ? GameState.teamA.players[slot] : GameState.teamB.players[slot];
          actorA.x = pitchLayout == 0 ? 0x1a00 : 0x2000;
          actorA.y = pitchLayout == 0 ? -0x1a000 : -0x19600;
          actorA.aiState = 4;
          actorA.setReady( true );
          actorA.hasBall = false;
          Piece actorB = invert ? GameState.teamB.players[slot] : GameState.teamA.players[slot];
          actorB.x = pitchLayout == 0 ? 0x2400 : 0x2a00;
          actorB.y = pitchLayout == 0 ? -0x1a000 : -0x19600;
          actorB.aiState = 4;
          actorB.setReady( true );
          actorB.hasBall = false;
        }
      }
      else {
        GameState.startSituation( 2, GameState.possessionSide, 0, 0 );
      }
      // nextPhase increments hintIndex, so setting 0 here makes the match start in phase 1.
      hintIndex = 0;
      nextPhase();
      refreshClock();
    }
    // Demo mode goes straight to phase 99 and a type 8 situation, replacing whatever kickoff was
    // set up above.
    if ( demoMode ) {
      hintIndex = 99;
      GameState.shootoutRound = 0;
      GameState.possessionSide = 0;
      GameState.teamA.facingUp = true;
      GameState.teamB.facingUp = false;
      Actor.setBallPosition( 0x19600, 0x100 );
      refreshView( true );
      GameState.startSituation( 8, GameState.possessionSide, 0x19500, 0x100 );
    }
    queueReadPos = 0;
    queueWritePos = 0;
    queueHasData = false;
    eventDone = false;
  }

  /**
   * Restarts play after a break.
   */
  public static void restartRound() {
    GameCanvas.setState( 5 );
    if ( !replayMenu ) {
      updateViewport( originX, originY );
      renderSprites();
    } else {
      applyPacket();
    }
    drawOverlay( true );
    active = true;
    Piece.lastActionTime = 0L;
    Piece.actionCount = 0;
    // Sixteen cell flags are randomized, but only the first eleven indexes are player slots, so
    // the players' timers and animations are reset only there.
    for ( int iLoop = 0; iLoop < 0x10; iLoop++ ) {
      randomizePlayerFlag( 0, iLoop );
      if ( iLoop < 0xb ) {
        Piece actorA = GameState.teamA.players[iLoop];
        GameState.teamB.players[iLoop].actionTimer = 0;
        actorA.actionTimer = 0;
        GameState.teamA.players[iLoop].setAnimation( 0 );
        GameState.teamB.players[iLoop].setAnimation( 0 );
      }
    }
    cellSize = 0;
  }

  /**
   * Returns true when the match is decided at the end of the current phase.
   */
  public static boolean canAdvance() {
    boolean result = false;
    if ( hintIndex == 2 ) {
      // After phase 2, or phase 4, the match is decided when no further phases are enabled, when
      // the scores differ without the extra rule, or when with the extra rule the scores differ
      // from the saved earlier scores in swapped order.
      result = !extraTimeAllowed
          || GameState.teamA.score != GameState.teamB.score
          && !secondLeg
          || secondLeg && (GameState.teamB.score != firstLegScoreA
          || GameState.teamA.score != firstLegScoreB);
    } else if ( hintIndex == 4 ) {
      result = !shootoutAllowed
          || GameState.teamA.score != GameState.teamB.score
          && !secondLeg
          || secondLeg && (GameState.teamB.score != firstLegScoreA
          || GameState.teamA.score != firstLegScoreB);
    } else if ( hintIndex == 99 ) {
      // Phases 99 and 100 always end the match; any other phase never does.
      result = true;
    } else if ( hintIndex == 100 ) {
      result = true;
    }
    return result;
  }

  /**
   * Ends the current phase and either finishes the match or starts the next
   * phase.
   */
  static void resetMatchState() {
    if ( canAdvance() ) {
      if ( GameCanvas.gameState2 != 0x8b ) {
        restartRound();
      }
      menuEntryScreen = 0x6a;
      // The counter stops at 255.
      if ( matchesFinished < 255 ) {
        matchesFinished++;
      }
    } 
    else {
      // An undecided phase 4 leads into phase 99; any other undecided phase swaps possession and
      // sides and starts the next phase.
      if ( hintIndex == 4 ) {
        hintIndex = 99;
        GameState.shootoutRound = 0;
        GameState.situationActive = false;
        GameState.possessionSide = 0;
        GameState.teamA.facingUp = true;
        GameState.teamB.facingUp = false;
        GameState.startSituation( 8, GameState.possessionSide, 0x19500, 0x100 );
      } else {
        GameState.possessionSide = 1 - GameState.possessionSide;
        GameState.teamA.facingUp = !GameState.teamA.facingUp;
        GameState.teamB.facingUp = !GameState.teamB.facingUp;
        GameState.startSituation( 2, GameState.possessionSide, 0, 0 );
        nextPhase();
      }
    }
    try {
      stopSound();
    } catch ( Exception ex ) {
      // the sound could not be stopped; nothing else to do
    }
  }

  /**
   * Returns whether player a is in the lead or not
   */
  public static boolean isPlayerAhead() {
    if ( hintIndex == 99 ) {
      if ( secondLeg ) {
        // With the extra rule the totals include the saved scores of the previous match.
        if ( GameState.teamA.score + firstLegScoreA > GameState.teamB.score + firstLegScoreB ) {
          return true;
        }
        return false;
      } else if ( GameState.teamA.score > GameState.teamB.score ) {
        return true;
      }
      return false;
    }
    if ( !secondLeg && GameState.teamA.score > GameState.teamB.score
        || secondLeg && (GameState.teamA.score + firstLegScoreA > GameState.teamB.score + firstLegScoreB
                         ||
        GameState.teamA.score + firstLegScoreA == GameState.teamB.score + firstLegScoreB && (invert && firstLegScoreA > GameState.teamB.score || !invert && GameState.teamA.score > firstLegScoreB))
    ) {
      return true;
    }
    return false;
  }

  /**
   * Starts the next phase and resets its clock.
   */
  private static void nextPhase() {
    hintIndex++;
    lastUpdate = defaultTimeLimit;
    // Example: 90000 ms gives 90 seconds, so cellSize is 1 minute and attackTag is 30 seconds.
    attackTag = (int) lastUpdate / 1000;
    cellSize = attackTag / 60;
    attackTag %= 60;
    afterDialog = false;
    eventSent = false;
    clockSlide = 0;
    // Phase 1 picks from 2 to 3 and later phases from 2 to 5, using randomRange's own meaning of
    // its arguments.
    dayCount = randomRange( 2, 1 + (hintIndex == 1 ? 2 : 4) );
    dayValue = 0;
    // Phases 1 and 2 end at 45 minutes plus the added time, later phases at 15 minutes.
    warningTime = hintIndex <= 2 ? 45 + dayCount : 15;
  }

  /**
   * Advances the match clock and ends the phase when its time is up.
   */
  private static void updateTimer() {

    // -- The clock only runs while play is going on
    if ( frame == 1 || GameState.phase != 0 ) {
      // The reference time keeps moving forward while the clock is stopped, so a pause is not
      // later taken off the remaining time.
      lastClockTime = System.currentTimeMillis();
      return;
    }

    if ( battleMode == 2 || battleMode == 6 ) {
      return;
    }
    if ( hintIndex == 99 ) {
      return;
    }

    if ( !eventSent ) {
      long currentTime = System.currentTimeMillis();
      // The jukebox is stopped only on the first update of a full period, when the remaining time
      // still equals the period length.
      if ( lastUpdate == frameDelay ) {
        GameCanvas.stopJukebox();
      }

      // The time since the last update is taken off the remaining time; once it goes below zero it
      // is held at 0 and the game leaves through state 0x14d.
      lastUpdate -= currentTime - lastClockTime;
      if ( lastUpdate < 0 ) {
        lastUpdate = 0;
        setState2( 0x14d );
        setState( 2 );
        paused2 = false;
        return;
      }
      GameCanvas.defaultTimeLimit = lastUpdate;
      lastClockTime = currentTime;
      attackTag = (int) lastUpdate / 1000;
      cellSize = attackTag / 60;
      attackTag %= 60;
    }

    // From the end of regular time on, dayCount and dayValue hold the added time that is left.
    // Example: warning time 47 at 45:20 gives 1 minute and 40 seconds.
    if ( cellSize >= (hintIndex <= 2 ? 45 : 15) ) {
      afterDialog = true;
      dayCount = warningTime - cellSize;
      int backup = 0;
      dayValue = (60 - attackTag) % 60;
      if ( dayValue != 0 ) {
        dayCount--;
      }
      if ( dayCount <= 0 ) {
        dayValue = 0;
        dayCount = 0;
      }
    }

    // -- End the phase once the ball may be stopped
    if ( cellSize >= warningTime ) {
      int ballSeen = 0;
      // The phase ends when the ball is inside x = ±0x10800, or beyond it with the last touches by
      // one side; only then, and if the last touch was not action 0xd, is situation 9 started.
      if ( Actor.ball.x > 0x10800 || Actor.ball.x < -0x10800 ) {
        if ( Actor.ball.x > 0x10800 ) {
          if ( Piece.lastTouch != null && !GameState.teams[Piece.lastTouch.team.sideIndex].facingUp && Piece.previousTouch != null && !GameState.teams[Piece.previousTouch.team.sideIndex].facingUp
              ||
          GameState.phase != 0 && GameState.phase == 3 && !GameState.teams[Piece.lastTouch.team.sideIndex].facingUp ) {
            ballSeen = 1;
          }
        } else if ( Actor.ball.x < -0x10800 ) {
          if ( Piece.lastTouch != null && GameState.teams[Piece.lastTouch.team.sideIndex].facingUp && Piece.previousTouch != null && GameState.teams[Piece.previousTouch.team.sideIndex].facingUp
              ||
          GameState.phase != 0 && GameState.phase == 3 && GameState.teams[GameState.lastTouchSide].facingUp ) {
            ballSeen = 1;
          }
        }
      } else {
        ballSeen = 1;
      }

      if ( ballSeen != 0 && (Piece.lastTouch == null && Piece.receiver == null || Piece.lastTouch != null && Piece.lastTouch.action != 0xd) )
      {
        GameState.startSituation( 9, GameState.possessionSide, Actor.ball.x, Actor.ball.y );
        eventSent = true;
      }
      // The clock display is held at the final minute once time is up.
      cellSize = warningTime;
      attackTag = 0;
    }

    // -- Add the minutes of the earlier periods
    if ( hintIndex == 2 ) {
      // Phase 2 shows 45 minutes more and phase 4 shows 15 more, so the clock continues from the
      // earlier periods.
      cellSize += 45;
    } else if ( hintIndex == 4 ) {
      cellSize += 15;
    }

    refreshClock();

    // Players get the clock only during the first 15 seconds of each minute.
    if ( attackTag < 15 ) {
      if ( battleMode == 4 ) {
        GameState.teamB.keeper.updateClock( cellSize );
        return;
      }

      for ( int slot = 10; slot >= 0; slot-- ) {
        if ( battleMode != 6 || GameState.tutorialStep < 33 || GameState.teamA.players[slot].onPitch ) {
          GameState.teamA.players[slot].updateClock( cellSize );
        }
        if ( battleMode != 2 && (battleMode != 6 || slot == 0 || GameState.phase != 0 || GameState.tutorialStep >= 33 && slot == 9) ) {
          GameState.teamB.players[slot].updateClock( cellSize );
        } else if ( slot == 0 ) {
          GameState.teamB.keeper.updateClock( cellSize );
        }
      }
    }
  }

  /**
   * Updates all actors, teams and players for one frame.
   */
  private static void updateGame() {
    int index;

    for ( index = Actor.count - 1; index >= 0; index-- ) {
      Actor actor1;
      // Only actors in update mode 0 are animated here.
      if ( (actor1 = Actor.actors[index]).updateMode == 0 ) {
        actor1.animate();
      }
    }

    Piece.updateAll();

    // While the game is frozen, only the ball moves on; rules, teams and players wait.
    if ( GameState.isFrozen() ) {
      Actor.ball.advance();
      return;
    }
    GameState.updateRules();

    GameState.teamA.updateTeam();
    GameState.teamB.updateTeam();

    for ( index = 10; index >= 0; index-- ) {
      if ( battleMode != 6 || GameState.tutorialStep < 33 || GameState.teamA.players[index].onPitch || GameState.tutorialStep == 40 ) {
        GameState.teamA.players[index].update();
      }
      // In battle mode 2, and in most steps of mode 6, team B is updated only through its keeper.
      if ( battleMode != 2 && (battleMode != 6 || index == 0 || GameState.phase != 0 || GameState.tutorialStep >= 33 && index == 9
          || GameState.extraAttackersActive && (index == 10 || index == 9 || index == 8)) ) {
        GameState.teamB.players[index].update();
      } else if ( index == 0 ) {
        GameState.teamB.keeper.update();
      }
    }

    Actor.ball.advance();
  }

  public static void setPaused(boolean isPause) {
    cameraState = 0;
    snapPending = isPause;
  }

  /**
   * Moves the camera to the given point and keeps it on the given actor.
   */
  public static void setFocusTarget( boolean isPause, Actor focus, int x, int y, int speed, int fID ) {
    focusTarget = focus;
    dwellFrames = fID;
    setCursorTarget( isPause, x, y, speed, -1 );
    followAfterPan = true;
  }

  /**
   * Makes the camera follow the given actor.
   */
  public static void setFocusTarget( boolean isPause, Actor focus, boolean snapToTarget ) {
    cameraState = 1;
    snapPending = isPause;
    focusTarget = focus;
    leadByDirection = snapToTarget;
  }

  /**
   * Sets the camera's target position. The frame delay gives the speed of the
   * move; a frame index from 0 to 7 shifts the point in that direction.
   */
  public static void setCursorTarget( boolean isPause, int x, int y, int frameDelay, int frameIndex ) {

    switch ( frameIndex ) {
    case 0: {
      x -= 29;
      y -= 20;
      break;
    }
    case 1: {
      y -= 20;
      break;
    }
    case 2: {
      x += 29;
      y -= 20;
      break;
    }
    case 3: {
      x += 29;
      break;
    }
    case 4: {
      x += 29;
      y += 20;
      break;
    }
    case 5: {
      y += 20;
      break;
    }
    case 6: {
      x -= 29;
      y += 20;
      break;
    }
    case 7: {
      x -= 29;
      break;
    }
    }

    cameraState = 2;
    snapPending = isPause;
    followAfterPan = false;

    // -- Set up the camera for panning to the desired location
    if ( targetX != x - 88 || targetY != y - 110 ) {
      targetX = x - 88;
      targetY = y - 110;
      targetX = clamp( targetX, 0, maxOriginX );
      targetY = clamp( targetY, 0, maxOriginY );

      int deltaX = Math.abs( targetX - originX );
      int deltaY = Math.abs( targetY - originY );
      // A straight horizontal or vertical move takes the plain speed; otherwise the longer axis
      // gets the speed and the shorter one is scaled to keep a straight line. Values are in 1/256
      // pixels. Example: speed 8 and distances of 100 and 50 give steps of 2048 and 1024.
      if ( deltaX == 0 || deltaY == 0 ) {
        offsetX = clamp( frameDelay, 0, deltaX ) << 8;
        offsetY = clamp( frameDelay, 0, deltaY ) << 8;
      } 
      else if ( deltaX > deltaY ) {
        offsetX = clamp( frameDelay, 0, deltaX ) << 8;
        offsetY = (offsetX * deltaY) / deltaX;
      } 
      else {
        offsetY = clamp( frameDelay, 0, deltaY ) << 8;
        offsetX = (offsetY * deltaX) / deltaY;
      }
      // The step sizes above are magnitudes; their sign comes from the direction of the move.
      if ( targetX < originX ) {
        offsetX = -offsetX;
      }
      if ( targetY < originY ) {
        offsetY = -offsetY;
      }
      stepCount = 1;
      startX = originX;
      startY = originY;
    }
  }

	public static int projectedX;
	public static int projectedY;
	public static int statusCode = 0;
	private static Image spareImage;
	static Graphics spareGraphics;
	public static String statusText;
	private static boolean extraFlag;
	private static int velocityX;
	private static int velocityY;
	private static int cameraState;
	private static boolean followAfterPan;
	private static Actor focusTarget;
	private static boolean leadByDirection;
	private static int targetX;
	private static int targetY;
	private static int stepCount;
	public static boolean atTarget;
	public static boolean focusClamped;
	private static int cachedLeft;
	private static int cachedTop;
	private static int cachedRight;
	private static int cachedBottom;
	static boolean redrawAllTiles;
	static int frameCursor;
	static int rangeStart;
	static int rangeLength;
	static long nextUpdateTime;
	static int cellCols;
	static int cellRows;
	static byte[] cellGrid;
	static short[] cellOrder;
	static int cellOrderCount;
	static int[] pixelIndices;
	static int[] paletteScale;

	public static void refreshView(boolean snap) {
		if (snapPending) {
			snap = true;
			snapPending = false;
		}

		if (cameraState == 0) {
			if ((Piece.selectedPiece != null && (Piece.selectionStage > 2 || GameState.phase != 0))
					|| Piece.pendingPiece != null) {
				if (Piece.selectedPiece != null)
					focusTarget = Piece.selectedPiece;
				else
					focusTarget = Piece.pendingPiece;

				leadByDirection = true;
			} else {
				focusTarget = Actor.ball;
				leadByDirection = false;
			}
		}

		if (cameraState == 0 || cameraState == 1) {
			int focusX = focusTarget.x;
			int focusY = focusTarget.y;
			if (cameraState == 0) {
				// Clamps the focus so the camera stops following past the edge of the play field;
				// focusClamped records whether this clamp took effect.
				if (GameState.phase == 0)
					focusY = clamp(focusY, -79360, 79360);
				else if (GameState.phase == 5)
					focusY = clamp(focusY, -84480, 84480);

				// Phase 3 leaves the camera where it is, after the focus has been picked but
				// before any target is computed.
				if (GameState.phase == 3) {
					return;
				}

				if (focusY != focusTarget.y || focusX != focusTarget.x)
					focusClamped = true;
				else
					focusClamped = false;
			}

			projectToScreen(focusX, focusY, 0);
			offsetX = projectedX - focusTarget.screenX;
			offsetY = projectedY - focusTarget.screenY;
			// The target keeps the projected focus point at a fixed spot on the 176x220 screen;
			// the pieces' direction then nudges it by a tile step of 29x20.
			targetX = projectedX - 88;
			targetY = projectedY - 110;
			if (leadByDirection && !focusClamped) {
				Piece piece;
				switch ((piece = (Piece) focusTarget).direction) {
					case 0 :
						targetX -= 29;
						targetY -= 20;
						break;
					case 1 :
						targetY -= 20;
						break;
					case 2 :
						targetX += piece.team.facingUp ? 29 : 0;
						targetY -= piece.team.facingUp ? 20 : 0;
						break;
					case 3 :
						targetX += piece.team.facingUp ? 29 : 0;
						break;
					case 4:
						targetX += 29;
						targetY += 20;
						break;
					case 5 :
						targetY += 20;
						break;
					case 6 :
						targetX -= piece.team.facingUp ? 0 : 29;
						// On a flipped board, directions 2/3 and 6/7 swap which side gets the
						// 29/20 nudge, so the lead-in points the same way on screen either way.
						targetY += piece.team.facingUp ? 0 : 20;
						break;
					case 7 :
						targetX -= piece.team.facingUp ? 0 : 29;
						break;
				}
			}
		}

		if (snap) {
			redrawAllTiles = true;
			originX = targetX;
			originY = targetY;
			velocityX = 0;
			velocityY = 0;
		} else if (cameraState == 2) {
			atTarget = false;
			// Scripted pan: offsets are in 1/256 units per step, so with offsetX = 512 each step
			// adds 2 pixels times the step count.
			int nextX = startX + (offsetX * stepCount >> 8);
			int nextY = startY + (offsetY * stepCount >> 8);
			// If the next step would pass the target, it lands exactly on it rather than
			// overshooting.
			if (crossesLine(targetX, targetY, originX, originY, nextX, nextY)) {
				originX = targetX;
				originY = targetY;
			} else if (originX == targetX && originY == targetY) {
				atTarget = true;
				// Once at the target, dwellFrames counts dwell frames; when it runs out, the camera
				// returns to following, and in phase 1 the next update snaps.
				if (followAfterPan && --dwellFrames <= 0) {
					cameraState = 1;
					followAfterPan = false;
					if (GameState.phase == 1)
						snapPending = true;
				}
			} else {
				originX = nextX;
				originY = nextY;
				++stepCount;
			}
		} else {
			int stepX = clampDelta(targetX - originX, offsetX);
			int stepY = clampDelta(targetY - originY, offsetY);
			// A step against the previous frame's motion is dropped, so the camera never reverses
			// direction in one frame and jitters around the target.
			if (velocityX > 0 && stepX < 0 || velocityX < 0 && stepX > 0)
				stepX = 0;

			if (velocityY > 0 && stepY < 0 || velocityY < 0 && stepY > 0)
				stepY = 0;

			originX += stepX;
			originY += stepY;
			velocityX = stepX;
			velocityY = stepY;
		}

		// maxOriginX and maxOriginY act as the maximum origin, keeping the view inside the map.
		originX = clamp(originX, 0, maxOriginX);
		originY = clamp(originY, 0, maxOriginY);
		// The marker anchor depends on which horizontal band of the map the camera is in.
		if (originX < 503) {
			Actor.cornerFlag.screenX = 95;
			Actor.cornerFlag.screenY = 496;
		} else if (originX < 1175) {
			Actor.cornerFlag.screenX = 913;
			Actor.cornerFlag.screenY = 770;
		} else if (originX < 1848) {
			Actor.cornerFlag.screenX = 1440;
			Actor.cornerFlag.screenY = 46;
		} else {
			Actor.cornerFlag.screenX = 2258;
			Actor.cornerFlag.screenY = 320;
		}
	}

	/**
	 * A delta larger than the limit is replaced by the limit plus 1 (deltas under 16) or plus 2,
	 * keeping the sign; e.g. delta -40, limit 10 gives -12.
	 */
	private static int clampDelta(int delta, int limit) {
		if (Math.abs(delta) > Math.abs(limit)) {
			delta = (delta < 0 ? -1 : 1)
					* ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(limit));
		}

		return delta;
	}

	private static void updateViewport(int x, int y) {
		// Viewport in 16-pixel tiles; right and bottom are inclusive, so a 176x220 view spans 12
		// by 14 tiles plus a partial one.
		int left = x >> 4;
		int top = y >> 4;
		int right = x + 176 >> 4;
		int bottom = y + 220 >> 4;
		if (redrawAllTiles) {
			redrawAllTiles = false;
			redrawRegion(left, top, right, bottom);
			cachedLeft = left;
			cachedTop = top;
			cachedRight = right;
			cachedBottom = bottom;
		} else {
			int dStart;
			int dEnd;
			// Only the newly exposed column strip is redrawn; this assumes the view moved less
			// than its own width since the last frame, or stale tiles remain.
			if (cachedLeft != left || cachedRight != right) {
				if (cachedLeft >= left && cachedRight >= right) {
					dStart = left;
					dEnd = cachedLeft - 1;
				} else {
					dStart = cachedRight + 1;
					dEnd = right;
				}

				redrawRegion(dStart, top, dEnd, bottom);
				cachedLeft = left;
				cachedRight = right;
			}

			if (cachedTop != top || cachedBottom != bottom) {
				if (cachedTop >= top && cachedBottom >= bottom) {
					dStart = top;
					dEnd = cachedTop - 1;
				} else {
					dStart = cachedBottom + 1;
					dEnd = bottom;
				}

				redrawRegion(left, dStart, right, dEnd);
				cachedTop = top;
				cachedBottom = bottom;
			}
		}

		// The buffer wraps around, so the visible area may be split into up to four pieces
		int srcX = x % 192;
		int srcY = y % 240;
		int endX = (x + 176) % 192;
		int endY = (y + 220) % 240;
		if (endX > srcX) {
			if (endY > srcY) {
				// With no wrap on either axis the view is a single copy from the buffer.
				drawClippedLayer(srcX, srcY, 176, 220, 0, 0);
			} else {
				drawClippedLayer(srcX, srcY, 176, 220 - endY, 0, 0);
				drawClippedLayer(srcX, 0, 176, endY, 0, 220 - endY);
			}
		} else if (endY > srcY) {
			drawClippedLayer(srcX, srcY, 176 - endX, 220, 0, 0);
			drawClippedLayer(0, srcY, endX, 220, 176 - endX, 0);
		} else {
			drawClippedLayer(srcX, srcY, 176 - endX, 220 - endY, 0, 0);
			drawClippedLayer(srcX, 0, 176 - endX, endY, 0, 220 - endY);
			drawClippedLayer(0, srcY, endX, 220 - endY, 176 - endX, 0);
			drawClippedLayer(0, 0, endX, endY, 176 - endX, 220 - endY);
		}

		screenGraphics.setClip(0, 0, 176, 220);
	}

	private static void redrawRegion(int left, int top, int right, int bottom) {
		// The level is 144 tiles wide; rowSkip moves index from one past the right column to the
		// left column of the next row.
		int index = top * 144 + left;
		int rowSkip = 143 - right + left;
		int py = (top << 4) % 240;
		int px = (left << 4) % 192;

		for (int row = top; row <= bottom; ++row) {
			int tx = px;

			for (int col = left; col <= right; ++col) {
				byte cellA = levelBytes[index];
				// The second layer starts 7344 bytes in, which is 144 x 51, so both layers share
				// the same tile grid.
				byte cellB = levelBytes[7344 + index];
				// -1 marks an empty cell; the top two bits are the flip flags and the low six bits
				// a tile number in an 8-column sheet.
				if (cellA != -1) {
					int flags = Sprite.transform((cellA & 128) != 0, (cellA & 64) != 0);
					byte tileIndex;
					int tileRow = ((tileIndex = (byte) (cellA & 63)) & 255) / 8;
					int tileCol = (tileIndex & 255) - tileRow * 8;
					int srcX = tileCol << 4;
					int srcY = tileRow << 4;
					bufferGraphics.setClip(tx, py, 16, 16);
					if (flags == 0) {
						bufferGraphics.drawImage(layer1Tiles, tx - srcX, py - srcY,
								0);
					} else {
						bufferGraphics.drawRegion(layer1Tiles, srcX, srcY, 16, 16,
								flags, tx, py, 0);
					}
				}

				if (cellB != -1) {
					int flags = Sprite.transform((cellB & 128) != 0, (cellB & 64) != 0);
					byte tileIndex;
					int cellRow = ((tileIndex = (byte) (cellB & 63)) & 255) / 8;
					int cellCol = (tileIndex & 255) - cellRow * 8;
					int srcX = cellCol << 4;
					int srcY = cellRow << 4;
					bufferGraphics.setClip(tx, py, 16, 16);
					if (flags == 0) {
						bufferGraphics.drawImage(floorImage, tx - srcX, py - srcY, 0);
					} else {
						bufferGraphics.drawRegion(floorImage, srcX, srcY, 16, 16,
								flags, tx, py, 0);
					}
				}

				tx += 16;
				if (tx >= 192) {
					tx -= 192;
				}

				++index;
			}

			index += rowSkip;
			py += 16;
			if (py >= 240) {
				py -= 240;
			}
		}

	}

	private static void drawClippedLayer(int srcX, int srcY, int w, int h, int dstX,
			int dstY) {
		screenGraphics.setClip(dstX, dstY, w, h);
		// Drawing the whole buffer offset under a clip copies just the requested rectangle.
		screenGraphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 0);
	}

	private static void loadCellImages() {
		int[][] palettes;
		(palettes = new int[4][])[0] = new int[3];
		palettes[0][0] = 0;
		palettes[0][1] = 0;
		palettes[0][2] = 1;
		palettes[1] = new int[133];
		palettes[1][130] = 13;
		palettes[1][131] = 10;
		palettes[1][132] = 1;
		// Reads a 13x10 block of the image; the last three entries of the array hold width, height
		// and the frame's step mode, which scalePixels keeps at the end.
		matchFlagsImage.getRGB(palettes[1], 0, 13, 0, 0, 13, 10);
		palettes[1] = scalePixels(palettes[1], 2);
		palettes[2] = new int[3];
		palettes[2][0] = 0;
		palettes[2][1] = 0;
		palettes[2][2] = 1;
		palettes[3] = new int[133];
		palettes[3][130] = 13;
		palettes[3][131] = 10;
		palettes[3][132] = 1;
		matchFlagsImage.getRGB(palettes[3], 0, 13, 0, 10, 13, 10);
		palettes[3] = scalePixels(palettes[3], 2);
		buildCellImages(palettes);
		setFrame(0, 2);
	}

	private static int[] scalePixels(int[] src, int scale) {
		readCellSize(src);
		int dstW = cellCols * scale;
		int dstH = cellRows * scale;
		int[] scaled;
		(scaled = new int[dstW * dstH + 3])[dstW * dstH] = dstW;
		scaled[dstW * dstH + 1] = dstH;
		scaled[dstW * dstH + 2] = src[src.length - 1];

		for (int cy = 0; cy < cellRows; ++cy) {
			for (int cx = 0; cx < cellCols; ++cx) {
				int color = src[cx + cy * cellCols];
				int baseX = cx * scale;
				int baseY = cy * scale;

				for (int dy = 0; dy < scale; ++dy) {
					for (int dx = 0; dx < scale; ++dx) {
						scaled[baseX + dx + (baseY + dy) * dstW] = color;
					}
				}
			}
		}

		return scaled;
	}

	private static void buildCellImages(int[][] palettes) {
		int[] colors = new int[20];
		int colorCount = 0;

		for (int p = 0; p < 4; ++p) {
			if (palettes[p] != null) {
				readCellSize(palettes[p]);
				frameCache[p] = new byte[cellCols * cellRows + 3];
				frameCache[p][cellCols * cellRows] = (byte) cellCols;
				frameCache[p][cellCols * cellRows + 1] = (byte) cellRows;
				frameCache[p][cellCols * cellRows + 2] = (byte) palettes[p][palettes[p].length
						- 1];

				for (int row = 0; row < cellRows; ++row) {
					for (int col = 0; col < cellCols; ++col) {
						int c;
						// Opaque pixels are mapped to an index into the shared color list
						if (((c = palettes[p][col + row * cellCols]) & -16777216) != 0) {
							if (colorCount == 0) {
								colors[colorCount] = c;
								frameCache[p][col + row * cellCols] = (byte) colorCount++;
							} else {
								int found;
								for (found = 0; found < colorCount
										&& colors[found] != c; ++found) {
								}

								// At most 20 distinct colors are kept; a pixel with a further new
								// color leaves its byte at 0, so it draws with the first color.
								if (found < 20) {
									if (found >= colorCount) {
										colors[found] = c;
										++colorCount;
									}

									frameCache[p][col + row * cellCols] = (byte) found;
								}
							}
						} else {
							frameCache[p][col + row * cellCols] = -1;
						}
					}
				}
			}
		}

		int[] rgb = new int[pixelIndices.length];
		// Two image slots per color, indexed by color times 2 plus the variant bit; both slots
		// currently hold the same image.
		cellImages = new Image[colorCount * 2];

		for (int k = 0; k < colorCount; ++k) {
			fillCellPixels(rgb, colors[k]);
			Image rgbImage;
			Image scaledImage;
			cellImages[k * 2 + 1] = scaledImage = Image
					.createImage(rgbImage = Image.createRGBImage(rgb, 18, 4, true),
							0, 0, 9, 4, 0);
			cellImages[k * 2 + 0] = scaledImage;
		}

		// The shade indices and scale are only needed while building these images, so they are
		// released afterwards.
		pixelIndices = null;
		paletteScale = null;
	}

	private static void updateCellCache() {
		// A new frame is revealed at most once every 50 ticks, starting only after the previous
		// reveal finished.
		if (elapsedTicks >= nextUpdateTime || cellCols == 0 || cellRows == 0) {
			int frameIndex = nextFrameIndex();
			if (fillCellsStep(frameCache[frameIndex],
					frameCache[frameIndex][frameCache[frameIndex].length - 1])) {
				nextUpdateTime = elapsedTicks + 50L;
				frameCursor = frameIndex;
				prepareCellOrder(frameCache[frameCursor]);
			}
		}
	}

	private static void loadCellGrid(byte[] grid) {
		prepareCellOrder(grid);

		for (int row = 0; row < 20; ++row) {
			for (int col = 0; col < 26; ++col) {
				if (col < cellCols && row < cellRows) {
					storeCell(col, row, grid[col + row * cellCols]);
				} else {
					storeCell(col, row, -1);
				}
			}
		}

	}

	static void setFrame(int start, int length) {
		nextUpdateTime = elapsedTicks + 50L;
		rangeStart = start;
		rangeLength = length;
		frameCursor = rangeStart;
		loadCellGrid(frameCache[frameCursor]);
	}

	private static void readCellSize(int[] cells) {
		cellCols = cells[cells.length - 3];
		cellRows = cells[cells.length - 2];
	}

	private static void prepareCellOrder(byte[] grid) {
		cellCols = grid[grid.length - 3];
		cellRows = grid[grid.length - 2];
		byte[] next;
		if ((next = frameCache[nextFrameIndex()]) != null) {
			int maxCols = next[next.length - 3];
			int maxRows = next[next.length - 2];
			if (maxCols < cellCols)
				maxCols = cellCols;

			if (maxRows < cellRows)
				maxRows = cellRows;

			cellOrderCount = maxCols * maxRows;

			// Each entry packs a cell's column in the high byte and its row in the low byte
			for (int i = 0; i < cellOrderCount; ++i) {
				// E.g. with maxCols 26, entry 27 is column 1, row 1, stored as 0x0101.
				cellOrder[i] = (short) (i % maxCols << 8 | i / maxCols & 255);
			}

		}
	}

	private static int nextFrameIndex() {
		// Cycles through rangeStart to rangeStart + rangeLength - 1, then wraps back to the start.
		return frameCursor < rangeStart + rangeLength - 1
				? frameCursor + 1
				: rangeStart;
	}

	private static boolean fillCellsStep(byte[] grid, int steps) {
		byte cols = grid[grid.length - 3];
		byte rows = grid[grid.length - 2];
		// Step mode 1 reveals up to 30 random cells per call and returns true once every cell in
		// the order list has been used.
		if (steps == 1) {
			for (int n = 0; n < 30; ++n) {
				if (cellOrderCount <= 0) {
					return true;
				}

				int orderIndex = randomRange(0, cellOrderCount - 1);
				int x = cellOrder[orderIndex] >> 8 & 255;
				int y = cellOrder[orderIndex] & 255;
				if (x < cols && y < rows) {
					storeCell(x, y, grid[x + y * cols]);
				} else {
					storeCell(x, y, -1);
				}

				// Removing the used entry keeps each cell revealed exactly once.
				for (int j = orderIndex + 1; j < cellOrderCount; ++j) {
					cellOrder[j - 1] = cellOrder[j];
				}

				--cellOrderCount;
			}
		}

		return false;
	}

	private static void storeCell(int col, int row, int value) {
		if (value != -1) {
			// Bit 5 holds a random variant flag
			int rnd;
			// Bit 5 is set for about half of the cells; drawCells uses it to pick the image
			// variant.
			value = (rnd = randomRange(0, 1)) << 5 | value;
		}

		cellGrid[col + row * 26] = (byte) value;
	}

	private static void drawCells(int startX, int startY, boolean compact) {
		try {
			int unusedCounter = 0;
			int stepX;
			int stepY;
			if (compact) {
				stepX = 6;
				stepY = 2;
			} else {
				stepX = 3;
				stepY = 3;
			}

			int rowX = startX;
			int rowY2 = startY;
			int index = 0;

			for (int row = 0; row < 20; ++row) {
				int x = rowX;
				int y = rowY2;

				for (int col = 0; col < 26; ++col) {
					byte cell;
					if ((cell = cellGrid[col + index]) != -1) {
						// Cells run up and to the right diagonally in 6,-2 pixel steps; ones off
						// the left or low edge are skipped, and reaching the right or top edge
						// ends the row.
						if (x + 9 < 0 || y + 24 >= 220) {
							x += 6;
							y -= 2;
							continue;
						}

						if (x >= 176 || y + 4 < 24) {
							break;
						}

						if (compact) {
							screenGraphics
									.drawImage(
											cellImages[((cell & 31) >> 0) * 2
													+ 1],
											x, y, Graphics.TOP | Graphics.LEFT);
						} else {
							screenGraphics.drawImage(cellImages[((cell & 31) >> 0)
									* 2 + ((cell & 224) >> 5)], x, y, Graphics.TOP | Graphics.LEFT);
						}
					}

					x += 6;
					y -= 2;
				}

				rowX += stepX;
				rowY2 += stepY;
				index += 26;
			}

		} catch (Exception ex) {
		}
	}

	private static void loadCellResource(String name) throws Exception {
		DataInputStream stream;
		(stream = new DataInputStream(name.getClass()
				.getResourceAsStream(new StringBuffer().append("/RF08").append(name)
						.toString()))).skipBytes(8);
		int width = readShortLE(stream);
		int height = readShortLE(stream);
		stream.skipBytes(10);
		stream.readUnsignedByte();
		int paletteCount;
		// Bits per palette index is the bit count of paletteCount - 1; e.g. 16 colors gives shift
		// 4 and mask 15.
		int bitsLeft = (paletteCount = stream.readUnsignedByte()) - 1;
		int mask = 1;
		int shift = 0;
		while (bitsLeft != 0) {
			bitsLeft >>= 1;
			mask <<= 1;
			shift++;
		}
		mask -= 1;
		int[] palette = new int[paletteCount];
		int maxIndex = 0;

		for (int p = 0; p < paletteCount; ++p) {
			int entry;
			int index;
			if (((entry = readIntLE(stream)) & -16777216) == 0) {
				index = -1;
			} else {
				index = (entry & '\uff00') >> 8;
				if (maxIndex < index)
					maxIndex = index;
			}

			palette[p] = index;
		}

		paletteScale = new int[paletteCount];

		for (int p = 0; p < paletteCount; ++p) {
			if (palette[p] == -1) {
				paletteScale[p] = -1;
			} else {
				// Each shade is scaled so the brightest green value becomes 256; this divides by
				// zero if every opaque entry has green 0.
				paletteScale[p] = (palette[p] << 8) / maxIndex;
			}
		}

		stream.skipBytes(4);
		// Run-length data: the high bits give the repeat count, the low bits the palette index
		int pos = 0;
		int total;
		pixelIndices = new int[total = width * height];

		int packed;
		while (pos < total) {
			int run = (packed = stream.readUnsignedByte() & 255) >> shift;
			while (true) {
				int remaining = run;
				run = remaining - 1;
				// The run count is one less than the repeat, so a count of 0 writes one pixel.
				if (remaining < 0) {
					break;
				}

				pixelIndices[pos++] = packed & mask;
			}
		}

		stream.close();
	}

	private static void fillCellPixels(int[] pixels, int color) {
		for (int i = 0; i < pixels.length; ++i) {
			int factor;
			if ((factor = paletteScale[pixelIndices[i]]) != -1) {
				// The red and blue channels scale together and green on its own, so a factor of
				// 128 halves the brightness of each channel.
				pixels[i] = -16777216
						| (color & 16711935) * factor >> 8 & 16711935
						| (color & '\uff00') * factor >> 8 & '\uff00';
			} else {
				pixels[i] = 0;
			}
		}

	}

    public static int pauseCounter = 0;
    private static boolean stateFlag;
    private static boolean modeFlag;
    public static int bannerTextId;
    private static boolean drawFlag;
    private static boolean inputFlag;
    private static int nameOffsetY;
    private static int clockSlide;
    public static int cameraSpeed;
    static int viewWidth;
    static int viewHeight;
    static int viewDepth;
    private static int animCounter;
    static boolean effectActive;
    private static boolean hudVisible;
    public static int powerBarX;
    public static int powerBarY;
    private static int bonusMarkFrame;
    private static int powerBarWidth;
    private static StringBuffer clockBuffer = new StringBuffer();
    private static int introX;
    public static boolean trailsEnabled;
    public static int aimFrame;
    public static int aimStartFrame;
    public static boolean showAim;

    private static void renderSprites() {
        beginEntityPass();
        Actor.drawCount = 0;
        int ballX = 0;
        int ballY = 0;
        for (int index = 0; index < Actor.count; index++) {
            Actor entity;
            if ((entity = Actor.actors[index]) != Actor.excluded && entity.state != 3) {
                entity.updateScreenPosition(originX, originY);
                if (entity.visible || entity.type == 2) {
                    if (entity.state == 2) {
                        entity.draw(screenGraphics, originX, originY);
                    } else {
                        if (entity.type == 2) {
                            ballX = entity.screenX;
                            ballY = entity.screenY;
                            // The ball is sorted by its anchor position rather than its projected
                            // one. Its real screen position is kept in ballX/ballY and restored
                            // after the loop.
                            entity.screenX = Actor.ballAnchorX;
                            entity.screenY = Actor.ballAnchorY;
                            if (Piece.raiseBall) {
                                // Raising the anchor by one pixel moves the ball ahead of entities
                                // on the same screenY row, since ties go before earlier entries.
                                entity.screenY--;
                            }
                        }
                        if (battleMode == 2 && entity.type == 0) {
                            Piece player = (Piece) entity;
                            // In display mode 2 only the first roster player of team index 1 is
                            // listed among players. Other players of that team are never added to
                            // the draw list.
                            if (entity == Actor.excluded || player.team.sideIndex == 1 && player.teamSlot != 0) {
                                continue;
                            }
                        }
                        // insert into the draw list, ordered by screen depth
                        int slot;
                        // Insertion sort on screenY: an entity stops before the first entry that
                        // is not strictly higher on screen, so equal screenY lands ahead of
                        // earlier ties. Lower on screen is drawn later and so in front.
                        for (slot = 0; slot < Actor.drawCount && Actor.drawList[slot].screenY < entity.screenY; slot++) {}
                        // Shifts the tail right by one to open the slot. drawList must hold at
                        // least Entity.count entries or this writes past its end.
                        for (int moved = Actor.drawCount; moved > slot; moved--) {
                            Actor.drawList[moved] = Actor.drawList[moved - 1];
                        }
                        Actor.drawList[slot] = entity;
                        Actor.drawCount++;
                    }
                }
            }
        }
        // Restores the projected ball position set aside during sorting. If no ball entity was
        // visited, this writes 0,0.
        Actor.ball.screenX = ballX;
        Actor.ball.screenY = ballY;
        // past the goal line the ball is drawn in front of or behind the goal frame
        if (Actor.ball.x > GameState.GOAL_X || Actor.ball.x < -GameState.GOAL_X) {
            int goalSlot = -1;
            int ballSlot = -1;
            for (int slot = 0; slot < Actor.drawCount; slot++) {
                Actor entity;
                if ((entity = Actor.drawList[slot]).type == 3) {
                    goalSlot = slot;
                } else if (entity.type == 2) {
                    ballSlot = slot;
                }
            }
            // Reordering only happens when both the goal and the ball made it into the draw list.
            if (goalSlot != -1 && ballSlot != -1) {
                if (goalSlot < ballSlot) {
                    if (!Actor.isBallInFrontOfGoal()) {
                        // The ball currently draws after the goal but should be behind it. Entries
                        // from goalSlot up shift right and the ball takes goalSlot, so it draws
                        // first.
                        for (int slot = ballSlot; slot > goalSlot; slot--) {
                            Actor.drawList[slot] = Actor.drawList[slot - 1];
                        }
                        Actor.drawList[goalSlot] = Actor.ball;
                    }
                } else if (Actor.isBallInFrontOfGoal()) {
                    // The reverse case: entries between the two shift left and the ball takes the
                    // goal's old slot, so it draws just after the goal.
                    for (int slot = ballSlot; slot < goalSlot; slot++) {
                        Actor.drawList[slot] = Actor.drawList[slot + 1];
                    }
                    Actor.drawList[goalSlot] = Actor.ball;
                }
            }
        }
        if (showAim) {
            int aimX = GameState.teamA.facingUp ? GameState.GOAL_X : -GameState.GOAL_X;
            // Interpolates the aim marker from aimMin to aimMax over 61 frames. For example, with
            // aimMin 0, aimMax 6100 and 30 frames elapsed, aimY is 3000. Nothing clamps it, so it
            // runs past aimMax after 61 frames.
            int aimY = Piece.rangeStart + (Piece.rangeEnd - Piece.rangeStart) * (aimFrame - aimStartFrame) / 61;
            Actor.marker.setAnimation(GameState.teamA.facingUp ? 33 : 34, true);
            projectToScreen(aimX, aimY, 0);
            Actor.marker.screenX = projectedX;
            Actor.marker.screenY = projectedY;
            Actor.marker.draw(screenGraphics, originX, originY);
        }
        for (int slot = 0; slot < Actor.drawCount; slot++) {
            if (Actor.drawList[slot].type == 2 && (Actor.trailsOn && trailsEnabled && Piece.controlled.team.controlType == 0 || effectActive)) {
                // draw the ball trail from the recorded positions
                Actor.drawingTrail = true;
                Actor trailBall;
                // The ball is redrawn at each trail point by mutating it. Position, frame and
                // frame time are saved here and must be restored before its own draw below.
                int savedX = (trailBall = Actor.drawList[slot]).x;
                int savedY = trailBall.y;
                int savedZ = trailBall.z;
                int savedFrameTime = trailBall.frameTime;
                int savedFrame = trailBall.frame;
                // Trail points run oldest first. The animation index counts down as step rises, so
                // the newest point gets the lowest offset.
                for (int step = 0; step < Actor.trailLength && Actor.shotType != 7; step++) {
                    int point = step;
                    trailBall.x = Actor.trailPoints[point * Actor.trailStride];
                    trailBall.y = Actor.trailPoints[point * Actor.trailStride + 1];
                    trailBall.z = Actor.trailPoints[point * Actor.trailStride + 2];
                    if (Actor.shotType == 9 && (Piece.controlled.flags & 4) != 0 || Actor.shotType == 1 && (Piece.controlled.flags & 2) != 0
                            || Actor.shotType == 2 && (Piece.controlled.flags & 2) != 0 || Piece.receiver != null && (Piece.receiver.flags & 0x10) != 0 || effectActive) {
                        // The highlighted trail uses animations from 5 up. The normal trail uses
                        // animations from 1 up, so trailLength above 4 would overlap the two
                        // ranges.
                        trailBall.setAnimation(5 + Actor.trailLength - step - 1, true);
                    } else {
                        trailBall.setAnimation(1 + Actor.trailLength - step - 1, true);
                    }
                    trailBall.updateScreenPosition(originX, originY);
                    trailBall.draw(screenGraphics, originX, originY);
                }
                trailBall.x = savedX;
                trailBall.y = savedY;
                trailBall.z = savedZ;
                // Resets the ball to animation 0, then puts back the saved frame. setAnimation
                // alone would restart the ball's own animation every frame.
                trailBall.setAnimation(0, true);
                trailBall.frameTime = savedFrameTime;
                trailBall.frame = savedFrame;
                trailBall.updateScreenPosition(originX, originY);
                Actor.drawingTrail = false;
            }
            Actor.drawList[slot].draw(screenGraphics, originX, originY);
        }
        int showName;
        // The name is shown only during match states 3 to 7 with phase 5 through 10.
        if ((showName = GameState.phase != 4 && GameState.phase != 5 && GameState.phase != 3 && GameState.phase != 7 && GameState.phase != 6 || GameState.subPhase < 5 || GameState.subPhase >= 11 ? 0 : 1)
                != 0 && GameState.focusPlayer != null) {
            drawPlayerName(GameState.focusPlayer, false);
        }
        if (effectActive) {
            Actor.effect.draw(screenGraphics, originX, originY);
            Actor.effect.animate();
            if (Actor.effect.finished) {
                effectActive = false;
            }
        }
        if (inWorldPass) {
            for (int index = 0; index < Actor.count; index++) {
                Actor entity;
                if ((entity = Actor.actors[index]).type == 2) {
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

    private static void drawPlayerName(Piece player, boolean raised) {
        // nameOffsetY lifts the label above the sprite. When the focus player's team has control
        // 1, or raised is set, the name is dropped 16 pixels instead.
        int nameY = player.screenY - originY - nameOffsetY;
        if (GameState.focusPlayer.team.controlType == 1 || raised) {
            nameY += 16;
        }
        drawTextWidth(screenGraphics, nameTable[player.team.sideIndex][player.teamSlot], player.screenX - originX, nameY, 1, 5, 0);
    }

    private static void drawBorder() {
        Sprite.slots[4].draw(screenGraphics, 23, 0, 171, 212, 2, 0, 0);
    }

    private static void paintFrame() {
        if (GameState.phase != 14 && GameState.phase != 15 && GameState.phase != 11 && GameState.phase != 12 && GameState.phase != 16 && GameState.phase != 9
                && (GameState.phase != 1 || GameState.subPhase != 0) && battleMode != 6) {
            drawBorder();
        }
        drawPowerBar();
        drawPowerGauge();
        if (battleMode == 6) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 209, 176, 11);
            drawLocalizedText(screenGraphics, 191, 8, 212, 1, 0, 0);
            drawLocalizedText(screenGraphics, mainMenuRow < 2 ? 53 : 54, 168, 212, 1, 2, 0);
            drawSoftKeys();
            return;
        }
        if (battleMode == 2) {
            drawSoftKeys();
            return;
        }
        hudVisible = false;
        switch (GameState.phase) {
            case 1:
                if (GameState.subPhase == 0 && Piece.controlled != null && Piece.controlled.team.sideIndex != GameState.possessionSide) {
                    drawPlayerName(Piece.controlled, true);
                }
                if (GameState.subPhase <= 4 && GameState.timer > 20) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawScore(screenGraphics);
                }
                if (GameState.timer <= 85) {
                    if (GameState.timer == 35) {
                        buildGoalCaption();
                    }
                    drawIntro();
                    if (GameState.timer == 85) {
                        messageText = null;
                        bannerTextId = 267;
                        // Picks a row in resultTable, six bytes per total goal count. A total
                        // score of 0 yields row -6 and an out-of-bounds index.
                        int row = (GameState.teamA.score + GameState.teamB.score - 1) * 6;
                        if (goalLog[row] != goalLog[row + 2]) {
                            bannerTextId = 275;
                        } else {
                            // Adds an offset from randomRange(0, 3) to text 267 to vary the banner
                            // message; the exact range of the offset depends on randomRange.
                            bannerTextId += randomRange(0, 3);
                        }
                        messageText = getString(bannerTextId);
                        openBanner();
                    }
                } else if (GameState.timer < 200) {
                    slideVertical(159, lineHeight + 3, 55, 16753664);
                    if (animFrame > 4 && animFrame < 50) {
                        if (animFrame < 30) {
                            screenGraphics.setClip(0, 162, 176, lineHeight - 2);
                            screenGraphics.setColor(16753664);
                            screenGraphics.fillRect(0, 162, 176, lineHeight - 2);
                            textY = 163;
                            drawTextBlock(messageText, 50, 163, 7, 1, 0, 0, 3);
                        } else {
                            screenGraphics.setClip(0, 160, 176, lineHeight - 2);
                            drawMatchFlag(scorerSide, 50, 171);
                            drawTextWidth(screenGraphics, currentText, 73, 172, 1, 0, 0);
                        }
                        drawBannerIcon(5, 155 + lineHeight - 45);
                    }
                }
                hudVisible = true;
                break;
            case 2:
                if (GameState.subPhase == 5) {
                    drawStatusBanner();
                }
                hudVisible = true;
                break;
            case 3:
                if (GameState.subPhase == 5 && !GameState.transitioning) {
                    drawResultBanner(181, 9);
                }
                if (GameState.subPhase == 0 && GameState.timer > 10) {
                    drawCaption(129);
                }
                hudVisible = true;
                break;
            case 4:
                if (GameState.subPhase == 5) {
                    // This string is built and then dropped; drawBannerFrame draws whatever
                    // bannerText already holds.
                    new StringBuffer().append(getString(174)).append(' ').append(getString(175)).toString();
                    drawBannerFrame();
                }
                if (GameState.subPhase == 0 && GameState.timer > 10) {
                    drawCaption(126);
                }
                drawSetPieceInfo();
                hudVisible = true;
                break;
            case 5:
                if (GameState.subPhase == 5) {
                    drawResultBanner(127, 2);
                }
                if (GameState.subPhase == 0 && GameState.timer > 10) {
                    drawCaption(127);
                }
                hudVisible = true;
                drawSetPieceInfo();
                break;
            case 6:
                if (GameState.subPhase == 1 && !GameState.transitioning) {
                    drawResultBanner(128, 3);
                }
                drawSetPieceInfo();
                if (GameState.subPhase == 0 && GameState.timer > 15) {
                    drawCaption(131);
                }
                hudVisible = true;
                break;
            case 7:
                if (GameState.subPhase == 1 && !GameState.transitioning) {
                    if (showingSubstitutions) {
                        drawBannerFrame();
                    } else if (GameState.taker != null && GameState.taker.label != 0) {
                        messageText = nameTable[GameState.taker.team.sideIndex][GameState.taker.teamSlot];
                        drawBannerFrame();
                        if (animFrame > 4 && animFrame < 29) {
                            int width = measureText(messageText, 1);
                            screenGraphics.setClip(54 + width, 154, 6, 8);
                            // digitsImage is a vertical strip of 8-pixel digits. The clip shows
                            // one 6x8 cell, and the image is shifted up by labelDigit*8 to line up
                            // the wanted digit.
                            screenGraphics.drawImage(digitStripImage, 53 + width, 130 - GameState.taker.labelDigit * 8, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (GameState.subPhase == 0 && GameState.timer > 15) {
                    drawCaption(132);
                }
                drawSetPieceInfo();
                hudVisible = true;
                break;
            case 8:
                if (GameState.subPhase == 0) {
                    screenGraphics.setColor(0);
                    drawCaption(130);
                }
                if (GameState.subPhase == 5 && GameState.possessionSide == 1) {
                    Actor anchor = GameState.teamA.players[0];
                    if (GameState.diveSide == -1) {
                        // Projects first for the left side, then reprojects with the mirrored x
                        // offset. Only the last projection lands in screenX/screenY.
                        projectToScreen(anchor.x - 1280, anchor.y - 7680, 0);
                        if (hintIndex != 99 && !GameState.focusPlayer.team.facingUp) {
                            projectToScreen(anchor.x + 1280, anchor.y - 7680, 0);
                        }
                        Actor.marker.screenX = projectedX;
                        Actor.marker.screenY = projectedY;
                        if (Actor.marker.animation != 37) {
                            Actor.marker.setAnimation(37, true);
                        }
                        Actor.marker.draw(screenGraphics, originX, originY);
                        Actor.marker.animate();
                    } else if (GameState.diveSide == 1) {
                        projectToScreen(anchor.x - 1280, anchor.y + 5120, 0);
                        if (hintIndex != 99 && !GameState.focusPlayer.team.facingUp) {
                            projectToScreen(anchor.x + 1280, anchor.y + 5120, 0);
                        }
                        Actor.marker.screenX = projectedX;
                        Actor.marker.screenY = projectedY;
                        if (Actor.marker.animation != 38) {
                            Actor.marker.setAnimation(38, true);
                        }
                        Actor.marker.draw(screenGraphics, originX, originY);
                        Actor.marker.animate();
                    }
                }
                if (hintIndex == 99 && GameState.shootoutRound != 0 && GameState.subPhase == 0) {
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
                    drawMatchFlag(0, 37, 146);
                    drawFrameOutline(screenGraphics, 37, 146);
                    drawMatchFlag(1, 37, 164);
                    drawFrameOutline(screenGraphics, 37, 164);
                    drawLocalizedText(screenGraphics, 130, 88, 182, 1, 1, 0);
                    // Shows at most the last 10 kicks of the current block. For example, round 12
                    // shows 2 kicks. Kicks alternate between the two rows, two per column.
                    for (int kick = 0; kick < (GameState.shootoutRound - 1) % 10 + 1; kick++) {
                        Actor.marker.setAnimation(GameState.shootoutGoals[kick] ? 32 : 31, false);
                        Actor.marker.sprite.drawFlipped(screenGraphics, 63 + 18 * (kick / 2), 151 + 18 * (kick % 2), false, false, Actor.marker.frame, 0);
                    }
                }
                break;
            case 9:
                if (GameState.timer == 1) {
                    hudVisible = true;
                }
                if (gameState == 5) {
                    updateViewport(originX, originY);
                    renderSprites();
                }
                if (GameState.timer < 55) {
                    drawStatusBanner();
                    break;
                }
                if (GameState.timer == 55) {
                    openBanner();
                    break;
                }
                slideVertical(150, lineHeight + 3, 80, 16753664);
                if (animFrame > 4 && animFrame < 75) {
                    drawTextBlock(messageText, 50, 154, 7, 1, 0, 0, -1);
                    drawBannerIcon(5, 146 + lineHeight - 45);
                }
                break;
            case 11:
            case 12:
            case 13:
                if (GameState.phase == 11 || GameState.phase == 13) {
                    if (GameState.phase == 11) {
                        drawSceneBackdrop();
                        drawGoal(544 - originX, 128 - originY, false);
                    } else if (GameState.timer < 300) {
                        if (invert) {
                            selectColors(1, 1);
                        } else {
                            selectColors(3, 1);
                        }
                        drawGoal(685 - originX, 350 - originY, true);
                        if (invert) {
                            selectColors(3, 1);
                        } else {
                            selectColors(1, 1);
                        }
                        drawGoal(861 - originX, 291 - originY, true);
                    }
                    drawSoftkeys(134, true);
                    screenGraphics.setClip(0, 24, 176, 172);
                }
                drawSceneLayer(GameState.phase - 11);
                break;
            case 14:
            case 15:
                drawSoftkeys(134, true);
                break;
            case 16:
                drawSceneBackdrop();
                drawGoal(544 - originX, 128 - originY, false);
                screenGraphics.setClip(0, 0, 176, 220);
                drawSoftkeys(134, true);
                if (GameState.timer < 60 && !isPressed(4352)) {
                    break;
                }
                // Ends the intro scene once 60 ticks pass or any key in mask 4352 is held. It
                // returns before the final clip reset because the state has changed.
                setState(2);
                setState2(107);
                openBanner();
                GameState.phase = 1;
                GameState.subPhase = 4;
                return;
            default:
                hudVisible = true;
                break;
        }
        if (hudVisible) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (hintIndex != 99) {
                if ((Actor.shotType == 1 || Actor.shotType == 10) && !Actor.markerHidden) {
                    projectToScreen(Actor.markerX, Actor.markerY, 0);
                    Actor.marker.screenX = projectedX;
                    Actor.marker.screenY = projectedY;
                    Actor.marker.setAnimation(20, true);
                    Actor.marker.draw(screenGraphics, originX, originY);
                }
                drawClock();
                drawScore(screenGraphics);
                drawSoftKeys();
                drawRadar();
                if (GameState.showDistance()) {
                    // Distance is in tenths of a meter, rounded to the nearest meter; for example,
                    // 127 becomes "13 m".
                    drawTextWidth(screenGraphics, new StringBuffer().append((GameState.distance() + 5) / 10).append(" m").toString(), 88, 30, 1, 5, 1);
                }
            } else {
                drawSoftKeys();
            }
        } else if (GameState.phase == 8 && GameState.subPhase > 3) {
            screenGraphics.setClip(0, 0, 176, 220);
            if (hintIndex != 99) {
                drawClock();
                drawScore(screenGraphics);
            }
            drawSoftKeys();
        } else if ((GameState.phase == 7 || GameState.phase == 3 || GameState.phase == 6 || GameState.phase == 5 || GameState.phase == 4) && GameState.subPhase > 5) {
            drawClock();
            drawScore(screenGraphics);
            drawSoftKeys();
        }
        screenGraphics.setClip(0, 0, 176, 220);
    }

    private static void drawFadeEffect() {
        if (GameState.transitioning) {
            screenGraphics.setColor(0, 0, 0);
            int timer = GameState.transitionTimer;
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
            GameState.updateTransition();
        }
    }

    private static void drawPowerBar() {
        int lift = 0;
        if (battleMode == 6) {
            lift = 10;
        }
        if (Piece.chargeMode == 5 && Piece.chargeLevel >= 3 || Piece.chargeMode == 7 || Piece.chargeMode == 2 || Piece.chargeMode == 3
                || Piece.shooter != null && (Piece.shooter.action == 3 || Piece.shooter.action == 4) || elapsedTicks < Piece.chargeUntil) {
            if (Piece.shooter != null && (Piece.shooter.action == 3 || Piece.shooter.action == 4)) {
                if (!Piece.shooter.team.facingUp) {
                    // The bar is hidden while a shooter stands beyond x = ±49152 toward their own
                    // side during action 3 or 4.
                    if (Piece.shooter.x >= 49152) {
                        return;
                    }
                } else if (Piece.shooter.x <= -49152) {
                    return;
                }
            }
            // Only chargeMode 7 uses a 15-step scale; every other mode, including 2, fills against
            // 12.
            int maxLevel = Piece.chargeMode == 2 || Piece.chargeMode != 7 ? 12 : 15;
            // The fill is clipped to the charged fraction. For example, width 60 at level 6 of 12
            // shows 30 pixels.
            int fill = powerBarWidth * Piece.chargeLevel / maxLevel;
            screenGraphics.setClip(powerBarX, powerBarY - lift - 13, fill, gaugeSprite.heights[1]);
            gaugeSprite.drawFrame(screenGraphics, 1, powerBarX, powerBarY - lift - 13, 0);
            if (Piece.chargeBonus != 0) {
                int bonus = powerBarWidth * Piece.chargeBonus;
                if (Piece.chargeMode == 2) {}
                int bonusWidth;
                // The bonus mark is placed against the 12-step scale and clamped to the bar's end.
                if ((bonusWidth = bonus / 12) > powerBarWidth) {
                    bonusWidth = powerBarWidth;
                }
                Sprite.slots[4].draw(screenGraphics, 41, bonusMarkFrame, powerBarX + bonusWidth, powerBarY - lift - 14, 0, 0);
                // Alternates the marker frame every draw so the bonus mark blinks.
                bonusMarkFrame = bonusMarkFrame == 0 ? 1 : 0;
            }
        }
    }

    private static void drawScore(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        int leftTeam = invert ? 0 : 1;
        int start = 0;
        int leftScore;
        int rightScore;
        if (invert) {
            leftScore = GameState.teamA.score;
            rightScore = GameState.teamB.score;
        } else {
            rightScore = GameState.teamA.score;
            leftScore = GameState.teamB.score;
        }
        // Two-digit scores need a wider black box: 13 pixels rather than 9. The second badge and
        // box shift right by that width.
        int leftWidth = leftScore > 9 ? 13 : 9;
        int rightWidth = rightScore > 9 ? 13 : 9;
        graphics.drawImage(badgeFrameImage, 37, 7, 0);
        drawTeamBadge(graphics, leftTeam, 39, 10);
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(50, 7, leftWidth, 13);
        drawTextWidth(graphics, new StringBuffer().append("").append(leftScore).toString(), 37 + (leftWidth >> 1) + 13, 13, 1, 5, 0);
        graphics.drawImage(badgeFrameImage, 50 + leftWidth, 7, 0);
        drawTeamBadge(graphics, 1 - leftTeam, 50 + leftWidth + 2, 10);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(63 + leftWidth, 7, rightWidth, 13);
        drawTextWidth(graphics, new StringBuffer().append("").append(rightScore).toString(), 63 + leftWidth + (rightWidth >> 1), 13, 1, 5, 0);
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
        if (cellSize < 10) {
            clockBuffer.append('0');
        }
        clockBuffer.append(cellSize);
        clockBuffer.append(':');
        if (attackTag < 10) {
            clockBuffer.append('0');
        }
        clockBuffer.append(attackTag);
        drawTextWidth(clockGraphics, clockBuffer.toString(), 16, 3, 1, 1, 0);
    }

    private static void drawClock() {
        screenGraphics.setClip(4, 7, 33, 13);
        screenGraphics.drawImage(clockImage, 4, 7, 0);
        if (afterDialog) {
            clockSlide += 2;
            // The slide grows by 2 per frame and its offset is capped at 13. clockSliding is never
            // cleared here.
            screenGraphics.setClip(4, 33 - (clockSlide > 13 ? 13 : clockSlide), 33, 13);
            screenGraphics.drawImage(clockImage, 4, 7, 0);
        }
    }

    private static void drawIntro() {
        if (GameState.timer < 47) {
            // slide in, blink, slide out
            if (GameState.timer < 17) {
                // From timer 12, the sprite slides in 30 pixels per tick from x 238, reaching 88
                // at timer 17. It holds until 27, then slides back out from 27 to 32.
                introX = 238 - (GameState.timer - 12) * 30;
            } else if (GameState.timer < 27) {
                introX = 88;
            } else if (GameState.timer < 33) {
                introX = 88 - (GameState.timer - 15 - 12) * 30;
            }
            // Between timers 18 and 26 the sprite is skipped two ticks out of every four, which
            // makes it blink.
            if (GameState.timer > 17 && GameState.timer < 27 && GameState.timer % 4 < 2) {
                return;
            }
            introSprite.drawFrame(screenGraphics, 0, introX - introSprite.widths[0], 98, 0, 0, 0);
            return;
        }
        drawStatusBanner();
    }


   public static Image background;
   private static Image matchFlagsImage;
   private static Image smallMatchFlagsImage;
   public static String[] menuLabels;
   static int pageIndex;
   static int hudOffsetC;
   public static boolean menuVisible;
   private static int gaugeWidth;
   public static long gaugeFlashEndTick;
   public static boolean gaugeFlashing;
   private static int gaugeMaxWidth;
   private static int gaugeHeight;
   private static int labelOffsetX;
   private static int labelOffsetY;
   private static boolean menuOverlayEnabled;
   public static int hudFrameCycle;
   public static int sliderKnobX;
   public static boolean sliderMovingRight;
   public static int sliderBarX;
   public static int sliderBarY;
   public static int sliderScaleWidth;
   public static boolean sliderVisible;
   public static int savedActorX;
   public static int savedActorY;
   public static boolean savedPending;

   private static void drawPowerGauge() {
      if(battleMode == 3) {
         return;
      }

      int yOffset = 0;
      if(battleMode == 6) {
         yOffset = 10;
      }

      // The power gauge sits at y 196, lifted 10 pixels in battle mode 6; mode 3 draws no gauge at
      // all.
      screenGraphics.setClip(8, 196 - yOffset, gaugeSprite.widths[3], gaugeSprite.heights[3]);
      gaugeSprite.drawFrame(screenGraphics, 3, 8, 196 - yOffset, 0);
      // Scales power 0..110 onto the gauge width, e.g. power 55 with gaugeMaxWidth 60 gives 30
      // pixels; power above 110 overflows the clip past the maximum width.
      gaugeWidth = GameState.teamA.power * gaugeMaxWidth / 110;
      screenGraphics.setClip(9, 196 + labelOffsetY - 3 - yOffset, gaugeWidth, gaugeSprite.heights[0]);
      gaugeSprite.drawFrame(screenGraphics, 0, 9, 196 + labelOffsetY - 3 - yOffset, 0);
      // Crossing 107 latches the flash state for 300 ticks; the latch stops the end time from
      // being pushed forward on every frame while power stays high.
      if(!gaugeFlashing && GameState.teamA.power > 107) {
         gaugeFlashing = true;
         gaugeFlashEndTick = elapsedTicks + 300L;
      }

      if(gaugeFlashing) {
         if(elapsedTicks < gaugeFlashEndTick) {
            screenGraphics.setClip(9, 196 + labelOffsetY - 3 - yOffset, gaugeMaxWidth, gaugeHeight);
            // Alternates the two fill colours each tick so the full gauge flashes.
            if(elapsedTicks % 2L == 0L) {
               screenGraphics.setColor(5009376);
            } else {
               screenGraphics.setColor(75421);
            }

            screenGraphics.fillRect(9, 196 + labelOffsetY - 3 - yOffset, gaugeMaxWidth, gaugeHeight);
         } else {
            // When the flash window ends, the latch clears and power drops to zero, so the gauge
            // restarts from empty.
            gaugeFlashing = false;
            GameState.teamA.power = 0;
         }
      }

      String text = gaugeLabel;
      if(GameState.phase == 1 && GameState.subPhase < 4 && battleMode != 6 && battleMode != 2) {
         int index;
         // The index is capped at 99 because goalLog is read in 6-byte records and only
         // records 0..99 are looked up here; a total count of 0 gives -1 and is not guarded.
         if((index = GameState.teamA.score + GameState.teamB.score - 1) > 99) {
            index = 99;
         }

         // Byte 2 of the record picks which name getScorerName returns for this action.
         text = getScorerName(index, goalLog[index * 6 + 2]);
      }

      drawTextWidth(screenGraphics, text, 8 + labelOffsetX, 196 + labelOffsetY - yOffset, 1, 5, 0);
   }

   private static void drawMenuOverlay() {
      if(menuOverlayEnabled && menuVisible) {
         Actor.menuActor.screenX = originX + 88;
         Actor.menuActor.screenY = 46 + originY;
         Actor.menuActor.animate();
         Actor.menuActor.draw(screenGraphics, originX, originY);
         if(Actor.menuActor.finished) {
            menuVisible = false;
         }
      }

   }

   public static void setStatusText(String text) {
      gaugeLabel = text;
   }

   /**
    * Type 0 is the 13x10 flag strip and type 1 the 9x7 strip; any other type leaves image null
    * and size zero.
    */
   private static void drawFlagCell(Graphics graphics, int index, int x, int y, int type, boolean pressed, boolean outline) {
      int width = 0;
      int height = 0;
      Image image = null;
      switch(type) {
      case 0:
         width = 13;
         height = 10;
         image = pressed?matchFlagsImage:flagsImage;
         break;
      case 1:
         width = 9;
         height = 7;
         image = pressed?smallMatchFlagsImage:smallFlagsImage;
      }

      if(outline) {
         graphics.setClip(x - 1, y - 1, width + 2, height + 2);
         graphics.setColor(0);
         graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
      }

      graphics.setClip(x, y, width, height);
      // The strip holds one cell per index stacked vertically; shifting the image up by the cell
      // height times the index puts that cell inside the clip. Unpressed images keep a header
      // cell, hence index + 1.
      graphics.drawImage(image, x, y - (pressed?index:index + 1) * height, 0);
   }

   private static void drawTeamFlag(Graphics graphics, int index, int x, int y) {
      graphics.setClip(x, y, 13, 10);
      graphics.drawImage(flagsImage, x, y - (index + 1) * 10, 0);
   }

   private static void drawTickMark(Graphics graphics, int x, int y, int color, int flags) {
      // Bit 16 of flags raises the mark by 5 pixels.
      if((flags & 16) != 0) {
         y -= 5;
      }

      graphics.setClip(x, y, 15, 11);
      graphics.setColor(color);
      graphics.drawLine(x + 1, y + 10, x + 13, y + 10);
      graphics.fillRect(x + 13, y + 1, 2, 10);
   }

   private static void drawFrameOutline(Graphics graphics, int x, int y) {
      graphics.setClip(x - 1, y - 1, 15, 12);
      graphics.setColor(0);
      graphics.drawRect(x - 1, y - 1, 14, 11);
   }

   private static void drawSmallTeamFlag(Graphics graphics, int index, int x, int y) {
      graphics.setClip(x, y, 9, 7);
      graphics.drawImage(smallFlagsImage, x, y - (index + 1) * 7, 0);
   }

   private static void drawTeamBadge(Graphics graphics, int index, int x, int y) {
      graphics.setClip(x, y, 9, 7);
      graphics.drawImage(smallMatchFlagsImage, x, y - index * 7, 0);
   }

   private static void drawMatchFlag(int index, int x, int y) {
      screenGraphics.setClip(x, y, 13, 10);
      screenGraphics.drawImage(matchFlagsImage, x, y - index * 10, 0);
   }

   private static void drawMatchFlagAt(int index, int x, int y, int flags) {
      if((flags & 16) != 0) {
         y -= 5;
      }

      screenGraphics.setClip(x, y, 13, 10);
      screenGraphics.drawImage(matchFlagsImage, x, y - index * 10, 0);
   }

   /**
    * Bakes the two match teams' flags into small 2-cell images so they can be drawn later with a 0 or 1
    * index; with competitionMode set, indices are remapped through slotTeamIds first.
    */
   private static void buildMatchFlagImages() {
      if(battleMode == 2) {
         return;
      }

      matchFlagsImage = Image.createImage(13, 20);
      screenBuffer = matchFlagsImage.getGraphics();
      if(competitionMode == 0) {
         drawTeamFlag(screenBuffer, matchTeams[0], 0, 0);
         drawTeamFlag(screenBuffer, matchTeams[1], 0, 10);
      } else {
         drawTeamFlag(screenBuffer, slotTeamIds[matchTeams[0]], 0, 0);
         drawTeamFlag(screenBuffer, slotTeamIds[matchTeams[1]], 0, 10);
      }

      // The small strip gets a solid fill first, so the flag cells are drawn over a fixed
      // backdrop colour.
      smallMatchFlagsImage = Image.createImage(9, 14);
      screenBuffer = smallMatchFlagsImage.getGraphics();
      screenBuffer.setColor(3804419);
      screenBuffer.setClip(0, 0, 9, 14);
      screenBuffer.fillRect(0, 0, 9, 14);
      if(competitionMode == 0) {
         drawSmallTeamFlag(screenBuffer, matchTeams[0], 0, 0);
         drawSmallTeamFlag(screenBuffer, matchTeams[1], 0, 7);
      } else {
         drawSmallTeamFlag(screenBuffer, slotTeamIds[matchTeams[0]], 0, 0);
         drawSmallTeamFlag(screenBuffer, slotTeamIds[matchTeams[1]], 0, 7);
      }

   }

   private static void drawMovingSprite(int x, int y, int index, int type, int offset) {
      Actor actor;
      // Offset 0 always selects the effect animation, whatever the type.
      if(offset == 0) {
         (actor = Actor.effectActor).setAnimation(24, false);
      } else {
         switch(type) {
         case 0:
            (actor = Actor.verticalActor).setAnimation(22, false);
            break;
         case 1:
            (actor = Actor.horizontalActor).setAnimation(23, false);
            break;
         case 2:
            (actor = Actor.specialActor).setAnimation(25, false);
            break;
         default:
            actor = Actor.defaultActor;
         }
      }

      actor.animate();
      Sprite sprite;
      Graphics drawGraphics;
      int drawX;
      int drawY;
      boolean flipH;
      boolean flipV;
      // Types 0 and 1 draw a mirrored pair, index pixels either side of x (type 1) or y (type 0);
      // type 2 pairs a plain frame with part 26; types 3 to 6 draw one frame shifted by index,
      // flipped for 3 and 6; other types draw nothing.
      if(type == 1) {
         actor.sprite.drawFlipped(screenGraphics, x - index, y, true, false, actor.frame, 0);
         sprite = actor.sprite;
         drawGraphics = screenGraphics;
         drawX = x + index;
         drawY = y;
         flipH = false;
         flipV = false;
      } else if(type == 0) {
         actor.sprite.drawFlipped(screenGraphics, x, y - index, false, false, actor.frame, 0);
         sprite = actor.sprite;
         drawGraphics = screenGraphics;
         drawX = x;
         drawY = y + index;
         flipH = false;
         flipV = true;
      } else if(type == 2) {
         actor.sprite.drawFlipped(screenGraphics, x - index, y, false, false, actor.frame, 0);
         actor.sprite.draw(screenGraphics, 26, actor.frameOffset, x + index, y, 0, 0);
         return;
      } else if(type != 3 && type != 4) {
         if(type != 5 && type != 6) {
            return;
         }

         sprite = actor.sprite;
         drawGraphics = screenGraphics;
         drawX = x;
         drawY = y + (type == 5?-index:index);
         flipH = false;
         if(type != 5) {
            flipV = true;
         } else {
            flipV = false;
         }
      } else {
         sprite = actor.sprite;
         drawGraphics = screenGraphics;
         drawX = x + (type == 3?-index:index);
         drawY = y;
         flipH = type == 3;
         flipV = false;
      }

      sprite.drawFlipped(drawGraphics, drawX, drawY, flipH, flipV, actor.frame, 0);
   }

   private static void drawSceneLayer(int index) {
      if(index == 2) {
         return;
      }

      if(index != 0) {
         drawSoftkeys(134, false);
         // The orange band shows during two windows of the intro timer, 6..265 and 287..545, one
         // per team.
         if(GameState.timer > 5 && GameState.timer < 266 || GameState.timer > 286 && GameState.timer < 546) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(16753664);
            screenGraphics.fillRect(0, 164, 176, 24);
            screenGraphics.setColor(0);
            screenGraphics.drawRect(-1, 164, 178, 23);
         }

         if(GameState.timer > 5 && GameState.timer < 280) {
            slideHorizontal(50, 176, 0, 3, 255);
         }

         // Counters reset exactly at tick 280, between the two team showings.
         if(GameState.timer - 280 == 0) {
            openBanner();
         }

         if(GameState.timer > 286) {
            slideHorizontal(50, 176, 0, 3, 255);
         }
      }

      // Outside ticks 10..270 the first team is not shown; ticks 291..549 switch to the second
      // team by treating index as 2.
      if((GameState.timer < 10 || GameState.timer > 270) && index != 0) {
         if(GameState.timer <= 290 || GameState.timer >= 550) {
            return;
         }

         index = 2;
      }

      if(index == 0) {
         if(GameState.timer >= 10 && GameState.timer < 90) {
            int i2 = 0;
            int i3 = 0;
            int i4 = 0;
            animFrame++;
            // The lines grow 44 pixels per frame up to 88 and shrink back after frame 47, drawn
            // from both screen edges toward the centre.
            int i5 = (animFrame > 2?2:animFrame) * 44;
            int i6;
            if(animFrame < 47) {
               i6 = 0;
            } else if(animFrame < 49) {
               i6 = (animFrame - 2 - 45 + 1) * 44;
            } else {
               i6 = 88;
            }

            if(i5 != i6) {
               screenGraphics.setColor(-40448);
               screenGraphics.drawLine(176 - i5, 100, 176 - i6, 100);
               screenGraphics.setColor(-19712);
               screenGraphics.drawLine(i6, 106, i5, 106);
               screenGraphics.setColor(0);
               screenGraphics.drawLine(176 - i5, 101, 176 - i6, 101);
               screenGraphics.drawLine(i6, 107, i5, 107);
            }

            if(animFrame > 2) {
               if(animFrame < 46) {
                  introSprite.drawFrame(screenGraphics, 1, 176 - introSprite.widths[1] >> 1, 98, 0);
               }

               if(animFrame > 7 && animFrame < 47) {
                  int i7;
                  // Names slide in 12 pixels per frame, hold at 120 for frames 17..26, then keep
                  // moving out.
                  if(animFrame < 17) {
                     i7 = (animFrame - 2 - 5) * 12;
                  } else if(animFrame < 27) {
                     i7 = 120;
                  } else {
                     i7 = (animFrame - 2 - 15) * 12;
                  }

                  drawTextWidth(screenGraphics, names[GameState.leftIndex], i7 - 100, 85, 0, 0, 0);
                  drawMatchFlag(GameState.leftIndex, i7 - 100 - 18, 84);
                  drawTextWidth(screenGraphics, names[GameState.rightIndex], 176 - i7 + 100, 117, 0, 2, 0);
                  drawMatchFlag(GameState.rightIndex, 176 - i7 + 100 + 5, 116);
               }
            }

            return;
         }

         if(GameState.timer == 90) {
            openBanner();
            return;
         }

         if(GameState.timer > 90) {
            slideVertical(152, lineHeight + 3, 80, 16753664);
            if(animFrame > 4 && animFrame < 75) {
               int i2 = animFrame - 4;
               // Text scrolls up 7 pixels per step; the step period is a third of 62 frames when
               // blinkPhase is 253, otherwise a quarter, after a 10-frame hold.
               int i3 = 62 / (bannerTextId == 253?3:4);
               screenGraphics.setClip(0, 154, 176, lineHeight + 1);
               screenGraphics.setColor(16753664);
               screenGraphics.fillRect(0, 164, 176, lineHeight + 1);
               textY = 157;
               drawTextBlock(messageText, 50, 157 - (i2 <= 10?0:((i2 - 10) % i3 < 7?(i2 - 10) % i3 + (i2 - 10) / i3 * 7:(i2 - 10) / i3 * 7 + 7)), 7, 1, 0, 0, 3);
               drawBannerIcon(5, 131);
            }
         }

         return;
      }

      // invert swaps which team goes with index 1 and 2.
      int i2 = invert?index - 1:2 - index;
      setPanelBounds(16, 50, 144, 92);
      drawTeamPanel(i2, 0, 0, 176, 220);
      int i3;
      // i3 counts frames since this team's showing began: the name for 18 frames, the label for
      // the next 18, then each of the 11 pieces gets 20 frames.
      if((i3 = index == 1?GameState.timer - 10:GameState.timer - 280 - 10) >= 0 && i3 < 18) {
         drawTextWidth(screenGraphics, names[i2], 70, 164 + glyphMaxY[1], 1, 0, 0);
      } else if(i3 >= 18 && i3 < 36) {
         drawTextWidth(screenGraphics, getString(133) + ": " + menuLabels[i2], 70, 164 + glyphMaxY[1], 1, 0, 0);
      }

      for(int i4 = 0; i4 < 11; ++i4) {
         Piece piece;
         // Piece x is halved and shifted before conversion, and coordinates are scaled by 32 for
         // computePointerPosition.
         int i5 = -16 + ((piece = GameState.teams[i2].players[i4]).posX + 16) / 2;
         int i6 = (i3 - 36) / 20;
         computePointerPosition(i2, -(i5 << 5), piece.posY << 5);
         // Once the name and label are done, the highlighted piece animates in a 10-tick cycle,
         // visible for the first 5 ticks.
         drawCharacterSprite(cursorX, cursorY, piece.role, i6 == i4 && i3 >= 36 && (index == 1?GameState.timer % 10 < 5:(GameState.timer - 280) % 10 < 5));
         if(i6 == i4 && i3 >= 36) {
            drawTextWidth(screenGraphics, getString(135 + piece.role) + getString(342) + nameTable[i2][i4], 70, 164 + glyphMaxY[1], 1, 0, 0);
         }
      }

      if(GameState.phase - 11 > 0 && i3 < 250) {
         drawBannerIcon(5, 139);
         drawMatchFlag(i2, 50, 170);
         screenGraphics.setClip(50, 169, 14, 11);
         screenGraphics.setColor(0);
         screenGraphics.drawRect(50, 169, 13, 10);
      }

   }

   private static void drawCharacterSprite(int x, int y, int index, boolean flag) {
      Actor actor = Actor.characterActor;
      if(gameState == 2) {
         (actor = Actor.specialActor).setAnimation(18 + index, true);
         if(index == 0) {
            y += 2;
         }
      } else if(index == 0) {
         actor.setAnimation(flag?1:6, false);
      } else if(index == 1) {
         actor.setAnimation(flag?4:9, false);
      } else if(index == 2) {
         actor.setAnimation(flag?3:8, false);
      } else {
         actor.setAnimation(flag?2:7, false);
      }

      // In state 2 the sprite only advances in gameState2 51 and on two ticks of every four.
      if(flag && (gameState != 2 || screenFrame % 4 > 1 && gameState2 == 51)) {
         actor.animate();
      }

      actor.sprite.drawFlipped(screenGraphics, x, y, false, false, actor.frame, 0);
   }

   private static int drawLocalizedText(Graphics graphics, int id, int x, int y, int a, int b, int c) {
      return drawTextWidth(graphics, getString(id), x, y, a, b, c);
   }

   private static int drawTextWidth(Graphics graphics, String text, int x, int y, int a, int b, int c) {
      return text == null?0:drawText(graphics, text, 0, text.length(), x, y, b, a, c);
   }

   // Lines are separated by '^' (94).
   private static int countLines(String text) {
      int lines = 1;
      int pos = -1;
      // The search starts two past the last hit, so a '^' at index 0 or right after another is not
      // counted.
      while((pos = text.indexOf(94, pos + 2)) > 0) {
         ++lines;
      }

      return lines;
   }

   private static void drawHud() {
      drawSoftkeys(mainMenuRow < 2?53:54, false);
      ++hudFrameCycle;
      if(hudFrameCycle > 15) {
         hudFrameCycle = 0;
      }

      String text;
      String fitted;
      countLines(fitted = fitText(text = getString(GameState.messageId), 50, 170));
      // Each line takes 10 pixels plus 5 of padding.
      int lines = countLines(fitted) * 10 + 5;
      if(animFrame < 44) {
         slideVertical(175 - lines + 22, lines, 50, 16753664);
         // Frame is capped at 43 once the slide reaches its end so later calls skip it.
         if(animFrame >= 44) {
            animFrame = 43;
         }
      }

      drawTextBlockById(GameState.messageId, 50, 180 - lines + 23, 7, 1, 0, 0, -1);
      drawBannerIcon(5, 150 - lines + 22);
   }

   private static void drawSoftkeys(int id, boolean flag) {
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(0);
      if(gameState != 9) {
         screenGraphics.fillRect(0, 0, 176, 24);
         screenGraphics.fillRect(0, 220 - (flag?24:11), 176, flag?24:11);
      }

      if(id != -1) {
         // Ids 53, 54 and 134 are right-aligned at x 168; others go left at x 8.
         if(id != 53 && id != 54 && id != 134) {
            drawLocalizedText(screenGraphics, id, 8, 212, 1, 0, 0);
         } else {
            drawLocalizedText(screenGraphics, id, 168, 212, 1, 2, 0);
         }
      }

      if(id == 54 || GameState.backEnabled || battleMode == 6 && (GameState.messageId == 315 || GameState.messageId == 304)) {
         drawLocalizedText(screenGraphics, 332, 8, 212, 1, 0, 0);
      }

   }

   private static void drawNotice() {
      if(GameState.phase == 11 || GameState.phase == 16) {
         drawSoftkeys(-1, true);
      } else if(GameState.phase == 12) {
         drawSoftkeys(-1, false);
      }
   }

   private static void drawProgressSlider() {
      // The slider appears only when a ready controlled piece exists, no target is busy, and the
      // range is non-empty.
      sliderVisible = (GameState.phase == 0 && hintIndex != 99 || GameState.sliderForced) && (Piece.activeTarget == null || Piece.activeTarget.owner.state == 0) && Piece.controlled != null && Piece.controlled.isReady() && Piece.rangeStart != Piece.rangeEnd;
      if(battleMode == 6 && GameState.eventType != 11 && GameState.eventType != 29) {
         sliderVisible = false;
      }

      if(!sliderVisible) {
         if(GameState.phase == 0) {
            sliderMovingRight = true;
            sliderKnobX = sliderBarX + 30;
         }

      } else {
         int barHeight = gaugeSprite.heights[2] - 2;
         sliderScaleWidth = 61;
         if(GameState.isPlayerTurn() && GameState.compactSlider) {
            sliderScaleWidth -= 24;
         }

         int span;
         // Guards against division by zero when the range collapses.
         if((span = Piece.rangeEnd - Piece.rangeStart) == 0) {
            span = 1;
         }

         // Maps a fixed span of 18432 units onto a 61-pixel bar (37 in compact mode), e.g. span
         // 36864 gives 30 pixels.
         int fillWidth = 18432 * sliderScaleWidth / span;
         int fillX = sliderBarX + (-GameState.POST_Y - Piece.rangeStart) * sliderScaleWidth / span;
         if(GameState.isPlayerTurn() && GameState.compactSlider) {
            fillX += 12;
         }

         // The fill is clipped to the bar's right edge and then to the left edge.
         int fillEnd = fillX + fillWidth <= sliderBarX + 61?fillWidth:sliderBarX + 61 - fillX;
         if(fillX < sliderBarX) {
            fillEnd = fillX + fillEnd - sliderBarX;
            fillX = sliderBarX;
         }

         // At least 2 pixels stay open so the window is always visible.
         int fillMin = fillEnd < 2?2:fillEnd;
         int fillStart = fillX - sliderBarX > 61?61 + sliderBarX:fillX;
         int sliderY = sliderBarY;
         if(battleMode == 6) {
            sliderY = sliderBarY - 10;
         }

         screenGraphics.setClip(sliderBarX, sliderY, gaugeSprite.widths[2], gaugeSprite.heights[2]);
         gaugeSprite.drawFrame(screenGraphics, 2, sliderBarX, sliderY, 0);
         screenGraphics.setClip(0, 0, 176, 220);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(sliderBarX + 1, sliderY + 1, fillStart - sliderBarX - 1, barHeight);
         screenGraphics.fillRect(fillStart + fillMin, sliderY + 1, sliderBarX + gaugeSprite.widths[2] - (fillStart + fillMin + 1), barHeight);
         gaugeSprite.drawFrame(screenGraphics, 4, sliderKnobX - (gaugeSprite.widths[4] + 1) / 2, sliderY - 2, 0);
         // The knob freezes while a shot is being taken.
         if((Piece.shotPhase == 3 || Piece.controlled != null && Piece.controlled.action == 4) && (GameState.phase == 0 || GameState.subPhase == 10)) {
            return;
         }

         // The knob bounces between both ends of the bar.
         sliderKnobX += sliderMovingRight?9:-9;
         if(sliderKnobX >= sliderBarX + 61) {
            sliderKnobX = sliderBarX + 61;
            sliderMovingRight = false;
         } else if(sliderKnobX <= sliderBarX) {
            sliderKnobX = sliderBarX;
            sliderMovingRight = true;
         }

      }
   }

   private static void drawSavedMenu() {
      if(savedPending) {
         Actor.savedActor.screenX = savedActorX;
         Actor.savedActor.screenY = savedActorY;
         Actor.savedActor.draw(screenGraphics, originX, originY);
         Actor.savedActor.animate();
         savedPending = false;
      }

   }

   private static void drawSetPieceInfo() {
      if(GameState.subMode == 0) {
         // Up to four entries; count tracks how many ids are set, and the title sits one row above
         // them.
         int[] ids = new int[]{0, 0, 0, 0};
         int count = 0;
         switch(GameState.subPhase) {
         case 5:
            if(GameState.isPlayerTurn()) {
               ++count;
               ids[0] = 195;
               ++count;
               ids[1] = 196;
               ++count;
               ids[2] = 197;
               ++count;
               ids[3] = 198;
            }
            break;
         case 6:
            ++count;
            ids[0] = 203;
            ++count;
            ids[1] = 204;
            if(GameState.isPlayerTurn()) {
               ++count;
               ids[2] = 200;
            } else if(GameState.pendingPieceIndex != -1) {
               drawPlayerName(GameState.teamA.players[GameState.pendingPieceIndex], true);
               // The pending tag is shown once and then cleared.
               GameState.pendingPieceIndex = -1;
            }
            break;
         case 9:
            ++count;
            ids[0] = 201;
            ++count;
            ids[1] = 199;
         }

         if(count > 0) {
            drawLocalizedText(screenGraphics, 160, 3, 184 - (count + 1) * 10, 1, 0, 0);

            for(int i2 = 0; i2 < count; ++i2) {
               drawLocalizedText(screenGraphics, ids[i2], 3, 184 + (i2 - count) * 10, 1, 0, 0);
            }
         }

      }
   }

// Game canvas: text and glyph drawing, replay packet recording and playback, key-state handling,
// the radar and colour routines, and small integer math utilities.

    // ==================== STATIC FIELDS ====================
    static int clipLeft;
    static int clipRight;

    // ==================== FONT DATA ====================
    static final byte[] glyphSpacing = {0, 0};
    static final int digitBase = 26;
    static final int letterBase = 0;
    public static int textWidth;

    // ==================== PACKET/REPLAY FIELDS ====================
    public static int queueReadPos;
    public static int queueWritePos;
    public static int replayReadPos;
    public static boolean queueHasData;
    private static short[] packetBuffer;
    private static int packetLength;
    public static boolean replayAutoPlay;
    private static int packetCount;
    private static long[] keyPressTimes = new long[18];

    // ==================== KEY INPUT FIELDS ====================
    public static int heldKeys;
    private static int releasedKeys;
    static int tapTimer;
    static int prevNewKeys;
    static int tapKeys;
    public static int pendingKeys;
    private static int[] keyQueue = new int[6];
    private static long[] keyQueueTimes = new long[6];
    private static byte queueTail;
    private static byte queueHead;

    // ==================== RADAR/COLOR FIELDS ====================
    private static boolean radarBlinkOn;
    private static Random random = new Random();

    // ==================== TEXT RENDERING ====================
    private static int drawText(Graphics graphics, String text, int start, int end, int x, int y, int align, int fontIndex, int layer) {
        if (text == null) {
            return 0;
        }
        graphics.setClip(0, 0, 176, 220);
        Sprite font;
        (font = Sprite.slots[7 + fontIndex]).palette = layer;

        int pad = 0;
        // This is the line height used for vertical centring. It is the difference of the two
        // per-font table values.
        final int glyphHeight = glyphMaxY[fontIndex] - offsetTable[fontIndex];
        final int width;
        textWidth = width = measureText(text, fontIndex);
        // Align bit 2 means right-aligned and bit 1 means centred. Bit 4 centres vertically.
        if ((align & 2) != 0) {
            x -= width;
        } else if ((align & 1) != 0) {
            x -= width >> 1;
        }
        if ((align & 4) != 0) {
            y -= glyphHeight >> 1;
        }

        // Font 1 glyphs overlap by one pixel. The same step must be used in measureText so that
        // alignment stays consistent.
        final int step = (fontIndex == 1) ? -1 : 0;
        for (int index = start; index < end; index++) {
            final char c;
            // The characters '~', '$' and '|' are inline icons, not glyphs. They are drawn without
            // moving x.
            if ((c = text.charAt(index)) != 126 && c != 36 && c != 124) {
                final int glyph;
                if ((glyph = charToGlyph(c)) == -1) {
                    // Characters with no glyph advance by 4 pixels. measureText also adds
                    // glyphSpacing here, so the measured width can exceed the drawn width.
                    x += 4;
                } else {
                    final int advance = glyphWidth(font, glyph);
                    // When clipping is active, only glyphs lying wholly inside the clip range are
                    // drawn, but x still advances.
                    if (!clipGlyphs || x > clipLeft && x + advance < clipRight) {
                        font.drawFrame(graphics, glyph, x, y, 0, 0, 0);
                    }
                    x += advance + step;
                }
            } else {
                // The caller's clip is saved and restored around the icon draw, which resets the
                // clip to the full 176x220 screen.
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                if (c == 124) {
                    if (!clipGlyphs || x - 3 > clipLeft && x - 3 + 6 < clipRight) {
                        drawMarker(x, y + 2, 16753664, 16740608);
                    }
                } else {
                    graphics.setClip(0, 0, 176, 220);
                    if (c == 126) {
                        graphics.translate(0, 7);
                    }
                    Actor.uiActor.sprite.draw(graphics, (c == 126) ? 13 : 33, 0, x + ((c == 126) ? 3 : 9), y, 0, 0, 0);
                    if (c == 126) {
                        graphics.translate(0, -7);
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        return textWidth;
    }

    private static int charToGlyph(final char ch) {
        int glyph;
        // Upper and lower case letters share the same glyphs.
        if (ch >= 65 && ch <= 90) {
            glyph = ch - 65 + letterBase;
        } else if (ch >= 97 && ch <= 122) {
            glyph = ch - 97 + letterBase;
        } else if (ch >= 48 && ch <= 57) {
            glyph = ch - 48 + digitBase;
        } else {
            glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf(ch);
        }
        // Characters above U+00FF are mapped by hand to the glyphs from 126 to 133. An unlisted
        // one keeps its table glyph and falls back to glyph 130 only when the table lacks it.
        if (ch > '\u00ff') {
            switch (ch) {
                case 262:
                case 263:
                    glyph = 127;
                    break;
                case 260:
                case 261:
                    glyph = 129;
                    break;
                case 323:
                case 324:
                    glyph = 132;
                    break;
                case 377:
                case 378:
                    glyph = 128;
                    break;
                case 321:
                case 322:
                    glyph = 126;
                    break;
                case 346:
                case 347:
                    glyph = 130;
                    break;
                case 379:
                case 380:
                    glyph = 133;
                    break;
                case 280:
                case 281:
                    glyph = 131;
                    break;
                default:
                    if (glyph == -1) {
                        glyph = 130;
                    }
                    break;
            }
        }
        if (glyph == -1) {
            // As a last resort, the character 32 code points lower is tried. This maps lower-case
            // accented letters onto their upper-case forms in the table.
            glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf(ch - 32);
        }
        return glyph;
    }

    private static int measureText(final String text, final int fontIndex) {
        int width = 0;
        final int length = text.length();
        int i = 0;
        final Sprite font = Sprite.slots[7 + fontIndex];
        final int step = (fontIndex == 1) ? -1 : 0;
        while (i < length) {
            final char c;
            final int glyph;
            if ((c = text.charAt(i)) == 126 || c == 36 || c == 124) {
                // Inline icons: drawText does not advance for them either.
            } else if ((glyph = charToGlyph(c)) == -1) {
                width += 4 + glyphSpacing[fontIndex];
            } else {
                width += glyphWidth(font, glyph) + step;
            }
            i++;
        }
        return width;
    }

    private static int glyphWidth(final Sprite font, final int glyph) {
        // The glyph index selects a frame. The first byte of that frame's 4-byte record gives the
        // width slot.
        return font.widths[font.indexTable[font.frameRecordStart[glyph] << 2] & 0xff];
    }

    // ==================== PACKET/REPLAY FUNCTIONS ====================
    // true when the current frame is not recorded for replay
    private static boolean isReplayRecordingOff() {
        if (gameState == 4) {
            if (GameState.phase == 0) {
                return false;
            }
            if (GameState.subPhase == 11) {
                return false;
            }
            if (GameState.phase == 1 && GameState.subPhase == 0 && GameState.timer <= 14) {
                return false;
            }
        }
        return true;
    }

    private static void beginEntityPass() {
        if (isReplayRecordingOff()) {
            return;
        }
        // Slot 0 is reserved for the length. Slots 1 and 2 hold the viewport origin, so sprite
        // entries start at index 3.
        packetLength = 3;
        packetBuffer[1] = (short) originX;
        packetBuffer[2] = (short) originY;
    }

    /**
     * Each sprite costs 4 shorts: sprite id in the high byte and layer in the low byte, then x and
     * y each shifted left one bit with the flip flag in bit 0, then the frame. Coordinates must
     * fit in 15 signed bits, and layer must be below 256.
     */
    public static void addPacketEntry(final int spriteId, final int x, final int y,
                                       final boolean flipX, final boolean flipY, final int frame, final int layer) {
        if (isReplayRecordingOff()) {
            return;
        }
        packetBuffer[packetLength++] = (short) ((spriteId << 8) + layer);
        packetBuffer[packetLength++] = (short) (x << 1 | (flipX ? 1 : 0));
        packetBuffer[packetLength++] = (short) (y << 1 | (flipY ? 1 : 0));
        packetBuffer[packetLength++] = (short) frame;
    }

    private static void endEntityPass() {
        if (isReplayRecordingOff()) {
            return;
        }
        int remaining;
        // Free space in the ring when the write position is ahead of the read position, or before
        // anything has wrapped, counts the gap from the write position to the end plus the space
        // before the read position. For example, with read at 100 and write at 1000, 1290 - 1000 +
        // 100 = 390 shorts are free.
        if (!(queueReadPos >= queueWritePos && queueHasData)) {
            remaining = 1290 - queueWritePos + queueReadPos;
        } else {
            remaining = queueReadPos - queueWritePos;
        }
        // The extra slot holds a trailing copy of the length, so playback can walk backwards by
        // reading the short just before a packet's end.
        ++packetLength;
        // Drop the oldest packets until the new one fits in the ring buffer
        while (remaining <= packetLength) {
            // Each packet starts with its own length, so adding it skips exactly one whole packet.
            // Reclaimed space grows until the new packet fits strictly, which keeps the write
            // position from catching up to the read position.
            remaining += commandQueue[queueReadPos];
            queueReadPos += commandQueue[queueReadPos];
            if (queueReadPos >= 1290) {
                queueReadPos -= 1290;
            }
        }
        // The length is written at both ends of the packet. A forward step reads it at the start
        // and a backward step reads it at the end.
        packetBuffer[0] = (short) packetLength;
        packetBuffer[packetLength - 1] = (short) packetLength;
        // A packet that would reach or pass index 1290 is split into a tail part and a part that
        // wraps to index 0.
        if (queueWritePos + packetLength < 1290) {
            System.arraycopy(packetBuffer, 0, commandQueue, queueWritePos, packetLength);
            queueWritePos += packetLength;
        } else {
            final int firstPart = 1290 - queueWritePos;
            System.arraycopy(packetBuffer, 0, commandQueue, queueWritePos, firstPart);
            System.arraycopy(packetBuffer, firstPart, commandQueue, 0, packetLength - firstPart);
            queueWritePos = packetLength - firstPart;
        }
        // Once any packet is stored, the read and write positions being equal means a full ring,
        // not an empty one.
        queueHasData = true;
    }

    /**
     * Playback runs only while key 68 is newly pressed or held, or while replayAutoPlay is set. Key 4,
     * or replayAutoPlay, steps forward; key 64 steps back. The return is true only when a forward step
     * reaches the newest packet, which also clears replayAutoPlay.
     */
    private static boolean playPacket() {
        try {
            if (!replayAutoPlay) {
                if (!isPressed(68)) {
                    if (!isHeld(68)) {
                        return false;
                    }
                }
            }
            if (replayAutoPlay) {
                // With replayAutoPlay set, this busy-waits 80 ms so that automatic forward playback
                // runs at a steady pace.
                for (long deadline = System.currentTimeMillis() + 80L; System.currentTimeMillis() < deadline; ) {
                }
            }
            if (!replayAutoPlay && !isPressed(4) && !isHeld(4)) {
                if (!replayAutoPlay && (isPressed(64) || isHeld(64))) {
                    // Stepping back stops at the oldest kept packet and never goes past the number
                    // of forward steps already taken.
                    if (replayReadPos == queueReadPos) {
                        return false;
                    }
                    if (packetCount <= 0) {
                        return false;
                    }
                    --packetCount;
                    int idx;
                    // The short just before replayReadPos is the trailing length of the previous
                    // packet. The index wraps to 1289 when replayReadPos is 0.
                    if ((idx = replayReadPos - 1) < 0) {
                        idx += 1290;
                    }
                    packetLength = commandQueue[idx];
                    if (replayReadPos - packetLength >= 0) {
                        System.arraycopy(commandQueue, replayReadPos - packetLength, packetBuffer, 0, packetLength);
                    } else {
                        // A packet that wraps past index 0 is rebuilt in two parts: the part at
                        // the start of the ring goes to the end of the buffer, and the tail of the
                        // ring goes to the front.
                        System.arraycopy(commandQueue, 0, packetBuffer, packetLength - replayReadPos, replayReadPos);
                        System.arraycopy(commandQueue, 1290 - (packetLength - replayReadPos), packetBuffer, 0, packetLength - replayReadPos);
                    }
                    replayReadPos -= packetLength;
                    if (replayReadPos < 0) {
                        replayReadPos += 1290;
                    }
                }
            } else {
                if (replayReadPos == queueWritePos) {
                    replayAutoPlay = false;
                    return true;
                }
                packetLength = commandQueue[replayReadPos];
                ++packetCount;
                if (replayReadPos + packetLength < 1290) {
                    System.arraycopy(commandQueue, replayReadPos, packetBuffer, 0, packetLength);
                } else {
                    final int firstPart = 1290 - replayReadPos;
                    System.arraycopy(commandQueue, replayReadPos, packetBuffer, 0, firstPart);
                    System.arraycopy(commandQueue, 0, packetBuffer, firstPart, packetLength - firstPart);
                }
                replayReadPos += packetLength;
                if (replayReadPos >= 1290) {
                    replayReadPos -= 1290;
                }
            }
            // Stepping back and stepping forward both end here and redraw the packet that was just
            // loaded. The draw loop stops before the trailing length slot.
            updateViewport(packetBuffer[1], packetBuffer[2]);
            int i = 3;
            while (i < packetLength - 1) {
                // The arithmetic shifts sign-extend, so negative x and y survive the round trip
                // through short.
                final int spriteId = packetBuffer[i] >> 8;
                final int layer = packetBuffer[i] & 0xFF;
                final int x = packetBuffer[i + 1] >> 1;
                final int y = packetBuffer[i + 2] >> 1;
                final boolean flipX = (packetBuffer[i + 1] & 0x1) == 0x1;
                final boolean flipY = (packetBuffer[i + 2] & 0x1) == 0x1;
                final short frame = packetBuffer[i + 3];
                Sprite.slots[spriteId].drawFlipped(screenGraphics, x, y, flipX, flipY, frame, layer);
                i += 4;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * This redraws the current packet without moving through the ring. It uses the same entry
     * layout as addPacketEntry.
     */
    private static void applyPacket() {
        updateViewport(packetBuffer[1], packetBuffer[2]);
        int i = 3;
        while (i < packetLength - 1) {
            final int spriteId = packetBuffer[i] >> 8;
            final int layer = packetBuffer[i] & 0xFF;
            final int x = packetBuffer[i + 1] >> 1;
            final int y = packetBuffer[i + 2] >> 1;
            final boolean flipX = (packetBuffer[i + 1] & 0x1) == 0x1;
            final boolean flipY = (packetBuffer[i + 2] & 0x1) == 0x1;
            final short frame = packetBuffer[i + 3];
            Sprite.slots[spriteId].drawFlipped(screenGraphics, x, y, flipX, flipY, frame, layer);
            i += 4;
        }
    }

    // ==================== KEY INPUT SYSTEM ====================
    static void resetKeyState() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        tapKeys = 0;
        prevNewKeys = 0;
        tapTimer = 0;
        pendingKeys = 0;
        int i = 0;
        while (i < 6) {
            keyQueue[i] = 0;
            keyQueueTimes[i] = 0L;
            ++i;
        }
        final byte queueTail2 = 0;
        queueHead = queueTail2;
        queueTail = queueTail2;
    }

    private static boolean pushKey(final int key) {
        // The ring holds at most 5 entries, because one slot stays empty to tell full apart from
        // empty. A push onto a full ring is dropped.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = key;
        queueTail = (byte) ((queueTail + 1) % 6);
        return true;
    }

    private static int popKey() {
        // When no events are queued, the current raw key state is returned, so held keys persist
        // from frame to frame.
        if (queueTail == queueHead) {
            return pendingKeys;
        }
        final int key = keyQueue[queueHead];
        queueHead = (byte) ((queueHead + 1) % 6);
        return key;
    }

    private static void updateKeyState() {
        final int keys = popKey();
        // pressedKeys holds keys newly down this frame, and releasedKeys holds keys newly up.
        // heldKeys holds the current key state.
        pressedKeys = (~heldKeys & keys);
        releasedKeys = (heldKeys & ~keys);
        heldKeys = keys;
        ++tapTimer;
        if (pressedKeys != 0) {
            // A double tap is the same new key again within 5 frames, or within 10 frames for key
            // 256. The tap is reported for one frame only, and the pair is then reset so a third
            // press starts over.
            if (prevNewKeys != 0 && (pressedKeys == 256 && tapTimer < 10 || tapTimer < 5) && prevNewKeys == pressedKeys) {
                tapKeys = pressedKeys;
                prevNewKeys = 0;
            } else {
                tapTimer = 0;
                tapKeys = 0;
                prevNewKeys = pressedKeys;
            }
        } else if (tapKeys != 0) {
            tapKeys = 0;
        }
    }

    /**
     * In state 2 with gameState2 at 50, the keypad directions 1, 4, 16 and 64 also match the
     * cursor keys 0x4000, 0x8000, 0x10000 and 0x20000.
     */
    static boolean isHeld(int mask) {
        if (gameState == 2 && gameState2 == 50) {
            if ((mask & 0x1) != 0x0) {
                mask |= 0x4000;
            }
            if ((mask & 0x4) != 0x0) {
                mask |= 0x8000;
            }
            if ((mask & 0x10) != 0x0) {
                mask |= 0x10000;
            }
            if ((mask & 0x40) != 0x0) {
                mask |= 0x20000;
            }
        }
        if ((heldKeys & mask) != 0x0) {
            return true;
        }
        return false;
    }

    static boolean anyKeyPressed() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    static boolean isTapped(final int mask) {
        if ((tapKeys & mask) != 0x0) {
            return true;
        }
        return false;
    }

    static boolean isPressed(int mask) {
        // Cursor aliases apply everywhere except state 4 in mode 0.
        if (gameState != 4 || GameState.phase != 0) {
            if ((mask & 0x1) != 0x0) {
                mask |= 0x4000;
            }
            if ((mask & 0x4) != 0x0) {
                mask |= 0x8000;
            }
            if ((mask & 0x10) != 0x0) {
                mask |= 0x10000;
            }
            if ((mask & 0x40) != 0x0) {
                mask |= 0x20000;
            }
        }

        // In state 2, play sound 9 when a matching press includes the fire or a soft key
        if (gameState == 2 && (pressedKeys & mask) != 0 && (pressedKeys & 0x3100) != 0) {
            GameCanvas.playSound(9);
        }

        if ((pressedKeys & mask) != 0x0) {
            return true;
        }
        return false;
    }

    static boolean isReleased(int mask) {
        if (gameState != 4 || GameState.phase != 0) {
            if ((mask & 0x1) != 0x0) {
                mask |= 0x4000;
            }
            if ((mask & 0x4) != 0x0) {
                mask |= 0x8000;
            }
            if ((mask & 0x10) != 0x0) {
                mask |= 0x10000;
            }
            if ((mask & 0x40) != 0x0) {
                mask |= 0x20000;
            }
        }
        if ((releasedKeys & mask) != 0x0) {
            return true;
        }
        return false;
    }

    protected final void keyPressed(final int keyCode) {
        pendingKeys |= keyCodeToFlag(keyCode);
        // The key time and queue entry are recorded only when no key was already down in the last
        // processed frame. pendingKeys is still updated in every case.
        if (heldKeys != 0) {
            return;
        }
        // When no cursor key is held, the hero's held direction is cleared.
        if (Piece.heldDirection != -1 && (pendingKeys & 0x3C000) == 0x0) {
            Piece.heldDirection = -1;
        }
        pushKey(pendingKeys);
        // The time is stored under the highest set bit of the combined key state, not of this key
        // alone.
        keyPressTimes[highestBitIndex(pendingKeys)] = elapsedTicks;
    }

    protected final void keyReleased(final int keyCode) {
        pendingKeys &= ~keyCodeToFlag(keyCode);
        pushKey(pendingKeys);
    }

    public static long getKeyHeldTime(final int index) {
        // The mask maps to its highest bit. For example, 0x8000 reads slot 15.
        return elapsedTicks - keyPressTimes[highestBitIndex(index)];
    }

    private static int keyCodeToFlag(final int keyCode) {
        switch (keyCode) {
            // Negative codes are cursor and soft keys, and 48 to 57 are the keypad digits. Both 5
            // and the fire key map to 256. Unknown codes give 0.
            case -7: {
                return 4096;
            }
            case -6: {
                return 8192;
            }
            case -5: {
                return 256;
            }
            case -4: {
                return 32768;
            }
            case -3: {
                return 131072;
            }
            case -2: {
                return 65536;
            }
            case -1: {
                return 16384;
            }
            case Canvas.KEY_NUM1: {
                return 128;
            }
            case Canvas.KEY_NUM4: {
                return 64;
            }
            case Canvas.KEY_NUM6: {
                return 4;
            }
            case Canvas.KEY_NUM2: {
                return 1;
            }
            case Canvas.KEY_NUM5: {
                return 256;
            }
            case Canvas.KEY_NUM8: {
                return 16;
            }
            case Canvas.KEY_NUM3: {
                return 2;
            }
            case Canvas.KEY_NUM7: {
                return 32;
            }
            case Canvas.KEY_NUM9: {
                return 8;
            }
            case Canvas.KEY_POUND: {
                return 512;
            }
            case Canvas.KEY_STAR: {
                return 2048;
            }
            case Canvas.KEY_NUM0: {
                return 1024;
            }
            default: {
                return 0;
            }
        }
    }

    // ==================== RADAR/COLOR FUNCTIONS ====================
    private static int reduceColorBrightness(final int color) {
        final int red;
        final int redOut;
        if ((red = (color >> 16 & 0xFF)) > 128) {
            redOut = red - 128;
        } else {
            redOut = 0;
        }
        final int green;
        final int greenOut;
        if ((green = (color >> 8 & 0xFF)) > 128) {
            greenOut = green - 128;
        } else {
            greenOut = 0;
        }
        final int blue;
        final int blueOut;
        if ((blue = (color & 0xFF)) > 128) {
            blueOut = blue - 128;
        } else {
            blueOut = 0;
        }
        return redOut << 16 | greenOut << 8 | blueOut;
    }

    private static void drawRadar() {
        screenGraphics.setColor(16777215);
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.drawRect(95, 173, 66, 42);
        screenGraphics.drawLine(128, 173, 128, 215);
        screenGraphics.drawRect(95, 183, 10, 22);
        screenGraphics.drawRect(151, 183, 10, 22);
        screenGraphics.drawArc(122, 188, 12, 12, 0, 360);
        for (int i = 0; i < 11; ++i) {
            Piece hero;
            final Actor engine = hero = GameState.teamA.players[i];
            if (engine != null && hero.state == 0) {
                // Positions are shifted right 12 bits onto a radar centred at (128, 194). The -1
                // centres the 2x2 marker.
                final int n2 = 128 + (engine.x >> 12) - 1;
                final int n3 = 194 + (engine.y >> 12) - 1;
                screenGraphics.setColor(teamARadarColor);
                screenGraphics.drawRect(n2 - 1, n3 - 1, 2, 2);
                screenGraphics.setColor(teamARadarShade);
                screenGraphics.drawLine(n2, n3, n2, n3);
            }
        }
        for (int i = 0; i < 11; ++i) {
            Piece hero;
            final Actor engine = hero = GameState.teamB.players[i];
            if (engine != null && hero.state == 0) {
                final int n4 = 128 + (engine.x >> 12) - 1;
                final int n5 = 194 + (engine.y >> 12) - 1;
                screenGraphics.setColor(teamBRadarShade);
                screenGraphics.drawRect(n4 - 1, n5 - 1, 2, 2);
                screenGraphics.setColor(teamBRadarColor);
                screenGraphics.drawLine(n4, n5, n4, n5);
            }
        }
        // The colour alternates on every call, so the player marker blinks at the frame rate.
        if (radarBlinkOn) {
            radarBlinkOn = false;
            screenGraphics.setColor(16768134);
        } else {
            radarBlinkOn = true;
            screenGraphics.setColor(15310398);
        }
        final Actor player = Actor.ball;
        final int n6 = 128 + (player.x >> 12) - 1;
        final int n7 = 194 + (player.y >> 12) - 1;
        screenGraphics.fillRect(n6, n7, 4, 4);
        screenGraphics.setColor(13193474);
        screenGraphics.drawRect(n6 - 1, n7 - 1, 5, 5);
        if (GameState.target != null) {
            if (radarBlinkOn) {
                screenGraphics.setColor(4494062);
            } else {
                screenGraphics.setColor(4486894);
            }
            final int n8 = 128 + (GameState.target.x >> 12) - 1;
            final int n9 = 194 + (GameState.target.y >> 12) - 1;
            screenGraphics.fillRect(n8, n9, 4, 4);
            screenGraphics.setColor(20172);
            screenGraphics.drawRect(n8 - 1, n9 - 1, 5, 5);
        }
    }

    // ==================== UTILITY FUNCTIONS ====================
    private static int readInt32(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
               | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }

    private static short readInt16(final byte[] bytes, final int offset) {
        return (short) ((bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF));
    }

    private static int readInt32LE(final byte[] bytes, final int offset) {
        return (bytes[offset + 3] & 0xFF) << 24 | (bytes[offset + 2] & 0xFF) << 16
               | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset] & 0xFF);
    }

    /**
     * This expands a 12-bit 0xRGB value into opaque ARGB by doubling each nibble. For example,
     * 0x0F80 becomes 0xFFFF8800. Zero maps to fully transparent.
     */
    public static int shortToArgb(final short n) {
        if (n == 0) {
            return 0;
        }
        return -16777216 + ((n & 0xF00) << 12) + ((n & 0xF00) << 8)
               + ((n & 0xF0) << 8) + ((n & 0xF0) << 4) + ((n & 0xF) << 4) + (n & 0xF);
    }

    /**
     * This binary search finds the highest set bit for n > 0. For example, 0x8000 gives 15. Inputs
     * of 0 give 0, and negative inputs are not handled by it.
     */
    private static int highestBitIndex(final int n) {
        int bitIndex;
        int compareValue;
        if (n >= 65536) {
            bitIndex = 16;
            compareValue = 16777216;
        } else {
            bitIndex = 0;
            compareValue = 256;
        }
        int step;
        if (n >= compareValue) {
            bitIndex += 8;
            step = compareValue << 4;
        } else {
            step = compareValue >> 4;
        }
        if (n >= step) {
            bitIndex += 4;
            step <<= 2;
        } else {
            step >>= 2;
        }
        if (n >= step) {
            bitIndex += 2;
            step <<= 1;
        } else {
            step >>= 1;
        }
        if (n >= step) {
            return bitIndex + 1;
        }
        return bitIndex;
    }

    /**
     * The upper bound is checked first, so if the lower bound exceeds the upper bound, the result
     * is the upper bound.
     */
    public static int clamp(final int n, final int n2, final int n3) {
        if (n > n3) {
            return n3;
        }
        if (n < n2) {
            return n2;
        }
        return n;
    }

    public static int randomRange(int n, int n2) {
        if (n2 == n) {
            return n;
        }
        if (n2 < n) {
            final int n3 = n;
            n = n2;
            n2 = n3;
        }
        // Math.abs of Integer.MIN_VALUE stays negative, so a result below n is possible on that
        // one value.
        return Math.abs(random.nextInt()) % (n2 - n + 1) + n;
    }

    /**
     * This is an octagonal estimate of the hypotenuse: larger + 0.625 × smaller, within a few
     * percent. For example, (3, 4) gives 4 + 3 - 1 - 0 + 0 = 6.
     */
    public static int approxDistance(final int a, final int b) {
        int smaller = a;
        int larger = b;
        if (smaller < 0) {
            smaller = -smaller;
        }
        if (larger < 0) {
            larger = -larger;
        }
        if (smaller > larger) {
            // This swaps the two values with XOR so that smaller really is the smaller one.
            smaller ^= larger;
            larger = (smaller ^ larger);
            smaller ^= larger;
        }
        return larger + smaller - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static int approxMagnitude(final int a, final int b) {
        int dx = a;
        int dy = b;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Shifting one factor right by 8 keeps the squares inside int range, but the result is the
        // magnitude scaled down by 16 and loses low bits.
        return sqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    public static int isometricDistance(final int x, final int y) {
        final int isoY;
        // The x and y deltas are mapped through fixed isometric ratios first. The second axis is
        // then scaled by 1.75 before taking the distance estimate.
        return approxDistance(x * 1345 / 1056 + y * 818 / 672,
                              (isoY = x * -450 / 1056 + y * 274 / 672) + (isoY >> 1) + (isoY >> 2));
    }


    public static int sectionCount;
    public static byte[] sectionData;
    private static byte[] goalLog;
    public static String[] unitNames;
    public static byte[][] teamAttributes;
    public static byte[] playerRecords;
    private static byte[] kitStyles;
    public static Player[] players;
    public static int currentSound = -1;
    public static int soundMode;
    private static byte goalsScored;
    private static byte goalsConceded;

    // Whether the projection of (x, y) onto the segment's direction falls between its two ends.
    public static boolean crossesLine(int x, int y, int lineStartX, int lineStartY, int dstX, int dstY) {
        int dx = lineStartX - dstX;
        int dy = lineStartY - dstY;
        int k = dstX * x - lineStartX * x + dstY * y - lineStartY * y;

        // The two sides are projections of the segment ends onto the direction (dx, dy), each
        // offset by the point's projection; XOR is true when exactly one end lies ahead of the
        // point, so a point exactly level with an end counts as outside.
        return dx * lineStartX + dy * lineStartY + k > 0 ^ dx * dstX + dy * dstY + k > 0;
    }

    // Like crossesLine, but the point must also lie within margin of the line through the segment.
    public static boolean touchesSegment(int x, int y, int lineStartX, int lineStartY, int dstX, int dstY, int margin) {
        // A point equal to either endpoint counts as touching even though the projection test
        // below would reject it.
        if ((x == lineStartX && y == lineStartY) || (x == dstX && y == dstY)) {
            return true;
        }

        int dx = lineStartX - dstX;
        int dy = lineStartY - dstY;
        int k = dstX * x - lineStartX * x + dstY * y - lineStartY * y;

        if (dx * lineStartX + dy * lineStartY + k > 0 ^ dx * dstX + dy * dstY + k > 0) {
            // The cross product is the perpendicular distance times the segment length, so the
            // margin is scaled by the approximate length instead of dividing; this keeps the test
            // in integers.
            if (Math.abs(dx * y - dy * x + dstX * lineStartY - lineStartX * dstY) <= margin * GameCanvas.approxDistance(dx, dy)) {
                return true;
            }
        }

        return false;
    }

    // Newton iteration; stops once successive estimates differ by less than 256.
    public static int sqrt(int value) {
        // Guards the division by x0 below, which would throw for a zero input; negative inputs are
        // not handled.
        if (value == 0) {
            return 0;
        }

        int x0 = value;
        while (true) {
            // value / x0 * 256 treats value as a fixed-point number with 8 fractional bits, so the
            // result is also in that scale; for value 65536 (1.0), the estimates settle near 256
            // (1.0).
            int x1 = x0 + value / x0 * 256 >> 1;
            // Stopping below 256 means the estimate is accurate to about one whole unit, not to
            // the last fractional bit.
            if ((x0 >= x1 ? x0 - x1 : x1 - x0) < 256) {
                return x0;
            }
            x0 = x1;
        }
    }

    private static void loadSectionTable() {
        try {
            DataInputStream in = new DataInputStream("/f".getClass().getResourceAsStream("/RF08/f"));
            sectionCount = in.readByte();
            // Each section takes 67 bytes, so a count of 3 reads 201 bytes; a negative count byte
            // fails the allocation and leaves sectionData unset, since the exception is swallowed.
            sectionData = new byte[sectionCount * 67];
            in.readFully(sectionData);
            in.close();
        } catch (Exception e) {
        }
    }

    public static void countMatchStat(int tag, int delta) {
        ++matchStats[tag][delta];
    }

    public static void recordGoal(int target) {
        ++goalLogCount;
        Piece actor;
        if (GameCanvas.hintIndex == 99) {
            actor = GameState.shootoutKicker;
        } else if (Piece.focusPiece != null) {
            actor = Piece.focusPiece;
        } else if (Piece.lastTouch != null && Piece.lastTouch.teamSlot == 0 && Piece.previousTouch != null && Piece.previousTouch.team.sideIndex == target) {
            actor = Piece.previousTouch;
        } else {
            actor = Piece.lastTouch;
        }

        // The slot comes from the combined goal total, so each goal records one six-byte entry;
        // with 0 goals the index is -1 and the write below throws.
        int index = (GameState.teamA.score + GameState.teamB.score - 1);
        // The buffer holds at most 100 entries; later goals are silently dropped.
        if (index >= 100) {
            return;
        }

        goalLog[index * 6 + 0] = (byte) target;
        goalLog[index * 6 + 2] = (byte) actor.team.sideIndex;
        if (GameCanvas.hintIndex == 3 || GameCanvas.hintIndex == 4) {
            goalLog[index * 6 + 3] = (byte) (GameCanvas.cellSize + 90);
        } else if (GameCanvas.hintIndex == 99) {
            goalLog[index * 6 + 3] = -1;
        } else {
            goalLog[index * 6 + 3] = (byte) GameCanvas.cellSize;
        }

        goalLog[index * 6 + 4] = (byte) GameCanvas.attackTag;
        int[] sizes = {45, 90, 15, 30};
        // Once cellSize reaches the cap for hints 1 to 4 (45, 90, 15, 30), the value is clamped to
        // that cap and the attack tag cleared; hints 3 and 4 add 90, so hint 3 at cellSize 20
        // stores 105.
        if (GameCanvas.hintIndex >= 1 && GameCanvas.hintIndex <= 4 && GameCanvas.cellSize >= sizes[GameCanvas.hintIndex - 1]) {
            goalLog[index * 6 + 3] = (byte) (sizes[GameCanvas.hintIndex - 1] + (GameCanvas.hintIndex >= 3 ? 90 : 0));
            goalLog[index * 6 + 4] = 0;
        }

        if (actor.team.sideIndex == 0) {
            goalLog[index * 6 + 5] = -1;
            for (int i = 0; i < 16; ++i) {
                // Names are compared by reference, so this only matches when both sides hold the
                // same String object built by loadPlayerRecords.
                if (GameCanvas.unitNames[actor.teamSlot] == GameCanvas.nameTable[0][i]) {
                    goalLog[index * 6 + 1] = playerRecords[0 + i * 12 + 8];
                }

                // A paired piece's card index is stored as the second actor, unless it is the
                // acting piece itself; the byte stays -1 when no match is found.
                if (Piece.assistingPiece != null && GameCanvas.unitNames[Piece.assistingPiece.teamSlot] == GameCanvas.nameTable[0][i] && Piece.assistingPiece != actor) {
                    goalLog[index * 6 + 5] = playerRecords[0 + i * 12 + 8];
                }
            }

        } else {
            goalLog[index * 6 + 1] = (byte) actor.teamSlot;
        }
    }

    private static void loadTeamDatabase() {
        GameCanvas.teamDatabase = new byte[22000];
        readResource("/d", GameCanvas.teamDatabase);
        readTeamCodes();
    }

    private static void readTeamCodes() {
        if (GameCanvas.teamCodes == null) {
            GameCanvas.teamCodes = new String[94];
        }

        for (int i = 0; i < 94; ++i) {
            // Records start at offset 94 and are 14 bytes apart; the three name bytes sit at
            // offset 3 in each record, so record 2 reads bytes 125 to 127.
            GameCanvas.teamCodes[i] = new String(GameCanvas.teamDatabase, 94 + 14 * i + 3, 3);
        }

    }

    private static void loadRecord(int item, int record, int kitNibble) {
        // Record layout: text offset (2 bytes), length (1), three skipped bytes, four nibble
        // pairs, a score byte, then two flag bytes and a final nibble pair.
        int offset = 94 + 14 * record;
        short textOffset = readInt16(GameCanvas.teamDatabase, offset);
        offset += 2;
        int length = GameCanvas.teamDatabase[offset++];
        GameCanvas.names[item] = readString(textOffset, length);
        offset += 3;
        // Each byte packs two variants: the high nibble is used when kitNibble is 0, the low one otherwise
        int packed = GameCanvas.teamDatabase[offset++] & 255;
        int highLevel = packed >> 4;
        int lowLevel = packed & 15;
        packed = GameCanvas.teamDatabase[offset++] & 255;
        int highStat1 = packed >> 4;
        int lowStat1 = packed & 15;
        packed = GameCanvas.teamDatabase[offset++] & 255;
        int highStat2 = packed >> 4;
        int lowStat2 = packed & 15;
        packed = GameCanvas.teamDatabase[offset++] & 255;
        int highStat3 = packed >> 4;
        int lowStat3 = packed & 15;
        if (item == 0) {
            GameCanvas.strengthA = GameCanvas.teamDatabase[offset++];
            GameState.teamA.setStrength(GameCanvas.strengthA);
        } else {
            GameCanvas.strengthB = GameCanvas.teamDatabase[offset++];
            GameState.teamB.setStrength(GameCanvas.strengthB);
        }

        if (kitNibble == 0) {
            kitStyles[item] = (byte) highLevel;
            Sprite.setKit(item, 19, highLevel, highStat1, highStat2, GameCanvas.kitVariant == 1, highStat3);
        } else {
            kitStyles[item] = (byte) lowLevel;
            Sprite.setKit(item, 19, lowLevel, lowStat1, lowStat2, GameCanvas.kitVariant == 1, lowStat3);
        }

        Sprite.setKit(2, 6,
                             6, 6, 6, GameCanvas.pitchPalette == 1, 0);
        // Cells must be loaded after the level fields and before the flags below; the flag bytes
        // follow directly in the record and offset is not advanced by loadPlayerRecords.
        loadPlayerRecords(item, record);
        byte flags = GameCanvas.teamDatabase[offset++];
        // Each 2-bit field is stored inverted, so a raw 3 becomes 0 and a raw 0 becomes 3.
        teamAttributes[item][0] = (byte) (3 - (flags >> 6 & 3));
        teamAttributes[item][1] = (byte) (3 - (flags >> 4 & 3));
        teamAttributes[item][2] = (byte) (3 - (flags >> 2 & 3));
        teamAttributes[item][3] = (byte) (3 - (flags & 3));
        flags = GameCanvas.teamDatabase[offset++];
        teamAttributes[item][4] = (byte) (3 - (flags >> 4 & 3));
        // The second flag byte uses the opposite field order from the first: cell 4 takes bits 5-4
        // and cell 5 takes bits 7-6.
        teamAttributes[item][5] = (byte) (3 - (flags >> 6 & 3));
        flags = GameCanvas.teamDatabase[offset];
        teamAttributes[item][6] = (byte) (flags >> 4 & 15);
        teamAttributes[item][7] = (byte) (flags & 15);
    }

    private static int findRecordCode(int phase) {
        for (int i = 10; i >= 0; --i) {
            // Cell entries start at 1410 and are 6 bytes apart, 16 per phase; the type nibble is
            // the low half of the byte two past the text offset.
            int tag = 1410 + (phase * 16 + i) * 6;
            tag += 2;
            if ((GameCanvas.teamDatabase[tag] & 15) == 4) {
                return i;
            }
        }

        // With no cell of type 4 among the first eleven, index 8 is returned.
        return 8;
    }

    private static void loadPlayerRecords(int item, int record) {
        for (int i = 0; i < 16; ++i) {
            // Each item owns 192 bytes of playerRecords, 12 per cell for 16 cells.
            int base = item * 192 + i * 12;
            int pos = 1410 + 6 * (record * 16 + i);
            short textOffset = readInt16(GameCanvas.teamDatabase, pos);
            pos += 2;
            int packed = GameCanvas.teamDatabase[pos] & 255;
            int length;
            // The high nibble of this byte is the name length and the low nibble is stored as the
            // cell type at offset 7.
            length = packed >> 4 & 15;
            ++pos;
            GameCanvas.nameTable[item][i] = readString(textOffset, length);
            int flags = GameCanvas.teamDatabase[pos];
            playerRecords[base + 2] = (byte) (3 - (flags >> 6 & 3));
            playerRecords[base + 3] = (byte) (3 - (flags >> 4 & 3));
            playerRecords[base + 1] = (byte) (3 - (flags >> 2 & 3));
            playerRecords[base + 0] = (byte) (3 - (flags >> 0 & 3));
            ++pos;
            flags = GameCanvas.teamDatabase[pos];
            playerRecords[base + 10] = (byte) (3 - (flags >> 6 & 3));
            playerRecords[base + 11] = (byte) (3 - (flags >> 4 & 3));
            playerRecords[base + 7] = (byte) (packed & 15);
            // In these three states the cell gets a random flag at offset 4; otherwise that byte
            // keeps its earlier value.
            if (GameCanvas.gameState2 == 103 || GameCanvas.gameState2 == 110 || GameCanvas.gameState2 == 104) {
                randomizePlayerFlag(item, i);
            }

            playerRecords[base + 5] = (byte) (flags & 15);
            ++pos;
            playerRecords[base + 6] = GameCanvas.teamDatabase[pos];
            playerRecords[base + 8] = (byte) i;
        }

    }

    private static void randomizePlayerFlag(int item, int cell) {
        int base = item * 192 + cell * 12;
        // Roughly 50% get 1, 20% get 0 and 30% get 2.
        int roll = randomRange(1, 100);
        if (roll <= 50) {
            playerRecords[base + 4] = 1;
        } else if (roll <= 70) {
            playerRecords[base + 4] = 0;
        } else {
            playerRecords[base + 4] = 2;
        }
    }

    private static int readResource(String name, byte[] buffer) {
        InputStream in = null;

        try {
            in = (name.getClass().getResourceAsStream(new StringBuffer().append("/RF08").append(name).toString()));
            // A read may return fewer bytes than the file holds, so reading goes on until the file
            // ends or the buffer is full; callers receive the count, or -1 on failure.
            int len = 0, n;
            while (len < buffer.length && (n = in.read(buffer, len, buffer.length - len)) > 0) {
                len += n;
            }
            in.close();
            return len;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String readString(int offset, int len) {
        char[] buffer = new char[len];

        int i;
        for (i = 0; i < len; ++i) {
            // String bytes live in a text area starting at offset 10434 of teamDatabase, and each
            // byte maps directly to one char.
            buffer[i] = (char) (GameCanvas.teamDatabase[offset + 10434 + i] & 255);
        }

        String s;
        return s = new String(buffer, 0, i);
    }

    private static void loadSounds() {
        if (GameCanvas.players != null) {
            return;
        }

        try {
            DataInputStream in = new DataInputStream("/s".getClass().getResourceAsStream("/RF08/s"));
            byte[] buffer = new byte[4];
            in.readFully(buffer);
            // The count is little-endian and is followed by count offsets; each sound's length is
            // the difference of two neighbouring offsets, so only count - 1 sounds are read.
            int count = readInt32LE(buffer, 0);
            byte[] offsets = new byte[count * 4];
            in.readFully(offsets, 0, count * 4);
            GameCanvas.players = new Player[count - 1 + 1];
            InputStream bufStream = null;
            int index = 0;

            while (index < count - 1) {
                int offset = readInt32LE(offsets, (index + 1) * 4) - readInt32LE(offsets, index * 4);
                byte[] sound = new byte[offset];
                in.readFully(sound, 0, offset);

                // The first five sounds are AMR, the sixth WAV, and the rest MIDI.
                if (index < 5) {
                    try {
                        bufStream = new ByteArrayInputStream(sound);
                        GameCanvas.players[index] = Manager.createPlayer(bufStream, "audio/amr");
                        GameCanvas.players[index].realize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (index < 6) {
                    try {
                        bufStream = new ByteArrayInputStream(sound);
                        GameCanvas.players[index] = Manager.createPlayer(bufStream, "audio/x-wav");
                        GameCanvas.players[index].realize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        bufStream = new ByteArrayInputStream(sound);
                        GameCanvas.players[index] = Manager.createPlayer(bufStream, "audio/midi");
                        GameCanvas.players[index].realize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (bufStream != null) {
                    bufStream.close();
                    bufStream = null;
                }

                ++index;
            }

            in.close();
        } catch (Exception e) {
        }

        // Slot 12 is filled separately from its own resource; this throws if players was never
        // allocated because the sound file failed to open.
        loadMusic();
    }

    private static void loadMusic() {
        if (GameCanvas.players[12] != null) {
            return;
        }

        try {
            byte[] buffer = new byte[13000];
            readResource("/c", buffer);
            InputStream intputStream = new ByteArrayInputStream(buffer);
            GameCanvas.players[12] = Manager.createPlayer(intputStream, "audio/midi");
            GameCanvas.players[12].realize();
            intputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void releaseMusic() {
        if (GameCanvas.players[12] == null) {
            return;
        }

        try {
            GameCanvas.players[12].stop();
            GameCanvas.players[12].deallocate();
            GameCanvas.players[12].close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameCanvas.players[12] = null;
        // Dropping the music player and asking for collection frees its memory before other loads.
        System.gc();
    }

    public static void playSound(int index) {
        // Sound is off unless soundOn is set.
        if (!soundOn) {
            return;
        }

        if (index < 0 || index >= GameCanvas.players.length) {
            return;
        }

        if (GameCanvas.players[index] == null) {
            return;
        }

        // A sound that may not interrupt the current one is only skipped while that one is playing
        boolean yields = GameCanvas.currentSound == index
                || (index == 9 || index == 9)
                        && GameCanvas.currentSound == 12
                || (index == 7 || index == 6 || index == 8)
                        && (GameCanvas.currentSound == 1 || GameCanvas.currentSound == 2)
                || (index == 1 || index == 2)
                        && (GameCanvas.currentSound == 3 || GameCanvas.currentSound == 5 || GameCanvas.currentSound == 4);

        // State 400 is Player.STARTED; a yielding request is skipped only while the current sound
        // is still running.
        if (yields && GameCanvas.players[GameCanvas.currentSound] != null
                && GameCanvas.players[GameCanvas.currentSound].getState() == 400) {
            return;
        }

        try {
            stopSound();
            GameCanvas.currentSound = index;
            int cycles = 1;
            if (GameCanvas.currentSound == 2 && GameCanvas.strengthA != 0) {
                // Index 2 loops 255 times when GameState.strengthA is nonzero, and index 0 plays
                // twice.
                cycles = 255;
            } else if (GameCanvas.currentSound == 0) {
                cycles = 2;
            }

            GameCanvas.players[index].setLoopCount(cycles);
            GameCanvas.players[index].start();
            Thread.sleep(10L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void stopSound() throws Exception {
        if (GameCanvas.currentSound == -1) {
            return;
        }

        if (GameCanvas.players == null || GameCanvas.players[GameCanvas.currentSound] == null) {
            return;
        }

        if (GameCanvas.players[GameCanvas.currentSound].getState() == 400) {
            GameCanvas.players[GameCanvas.currentSound].stop();
        }

        // State 300 is Player.PREFETCHED; deallocating returns it to REALIZED so it can start
        // again.
        if (GameCanvas.players[GameCanvas.currentSound].getState() == 300) {
            GameCanvas.players[GameCanvas.currentSound].deallocate();
        }

        GameCanvas.currentSound = -1;
    }

    public static int pickByMode(int mode0, int mode1, int mode2) {
        if (GameCanvas.soundMode == 0) {
            return mode0;
        } else if (GameCanvas.soundMode == 1) {
            return mode1;
        } else {
            return mode2;
        }
    }

    private static byte playMatch(int src, int dst) {
        if (src != playerSlot && dst != playerSlot) {
            // Ratings come from byte 0 of each cell; the step is one third of the winner's lead
            // over the midpoint, at least 1, then jittered by -2..2 and floored at 0. Ratings 9
            // and 3 give midpoint 6 and step 1 before jitter.
            int[] ratings = {teamStats[src][0], teamStats[dst][0]};
            int midpoint = (ratings[0] + ratings[1]) / 2;
            int winner = ratings[0] >= ratings[1] ? 0 : 1;
            int step;
            if ((step = (ratings[winner] - midpoint) / 3) == 0) {
                step = 1;
            }

            step += randomRange(-2, 2);
            if (step < 0) {
                step = 0;
            }

            int otherStep = randomRange(0, 2);
            // After the third choice a tie is broken in the winner's favour.
            if (roundIndex > 2 && otherStep == step) {
                ++step;
            }

            int domPower = readInt16(teamStats[src], 5);
            if (winner == 0) {
                domPower += step - otherStep;
            } else {
                domPower += otherStep - step;
            }

            // Bytes 5 and 6 hold a big-endian 16-bit power and byte 7 a running total; the loser's
            // power moves by the same amount the other way.
            teamStats[src][5] = (byte) ((domPower & 65280) >> 8);
            teamStats[src][6] = (byte) (domPower & 255);
            teamStats[src][7] += winner == 0 ? step : otherStep;
            int subPower = readInt16(teamStats[dst], 5);
            if (winner == 0) {
                subPower += otherStep - step;
            } else {
                subPower += step - otherStep;
            }

            teamStats[dst][5] = (byte) ((subPower & 65280) >> 8);
            teamStats[dst][6] = (byte) (subPower & 255);
            teamStats[dst][7] += winner == 0 ? otherStep : step;
            // This compares the previous entry's totals with the new steps before the buffer slot
            // is overwritten; invert flips the result.
            boolean dominantLost = fixtures[fixtureCount * 4 + 2] + fixtures[fixtureCount * 4 + 3] > (byte) step + (byte) otherStep ^ invert;
            fixtures[fixtureCount * 4 + 0] = (byte) src;
            fixtures[fixtureCount * 4 + 1] = (byte) dst;
            fixtures[fixtureCount * 4 + 2] = (byte) (winner == 0 ? step : otherStep);
            fixtures[fixtureCount * 4 + 3] = (byte) (winner == 0 ? otherStep : step);
            ++fixtureCount;
            if (competitionKind == 2 && roundIndex >= 3 && secondLeg) {
                // Outcome 3 favours src, 1 favours dst and 2 is a tie.
                return (byte) (readInt16(teamStats[src], 5) > 0 || readInt16(teamStats[src], 5) == 0 && dominantLost ? 3 : 1);
            } else {
                return (byte) (step > otherStep ? (winner == 0 ? 3 : 1) : (step == otherStep ? 2 : (winner == 0 ? 1 : 3)));
            }
        } else {
            // When either side is the current tile the real goal counts are used instead of random
            // steps.
            fixtures[fixtureCount * 4 + 0] = (byte) src;
            fixtures[fixtureCount * 4 + 1] = (byte) dst;
            int power = readInt16(teamStats[src], 5);
            if (src == playerSlot) {
                fixtures[fixtureCount * 4 + 2] = (byte) GameState.teamA.score;
                fixtures[fixtureCount * 4 + 3] = (byte) GameState.teamB.score;
                power += GameState.teamA.score - GameState.teamB.score;
            } else {
                fixtures[fixtureCount * 4 + 3] = (byte) GameState.teamA.score;
                fixtures[fixtureCount * 4 + 2] = (byte) GameState.teamB.score;
                power += GameState.teamB.score - GameState.teamA.score;
            }

            teamStats[src][5] = (byte) ((power & 65280) >> 8);
            teamStats[src][6] = (byte) (power & 255);
            teamStats[src][7] += src == playerSlot ? goalsScored : goalsConceded;
            power = readInt16(teamStats[dst], 5);
            if (src == playerSlot) {
                power += GameState.teamB.score - GameState.teamA.score;
            } else {
                power += GameState.teamA.score - GameState.teamB.score;
            }

            teamStats[dst][5] = (byte) ((power & 65280) >> 8);
            teamStats[dst][6] = (byte) (power & 255);
            teamStats[dst][7] += src == playerSlot ? goalsConceded : goalsScored;
            ++fixtureCount;
            // The outcome for the other side mirrors playerOutcome around 2, so 3 becomes 1.
            return (byte) (competitionKind == 2 && roundIndex >= 3 && secondLeg ? (readInt16(teamStats[src], 5) < 0 ? 1 : 3) : (src == playerSlot ? playerOutcome : 4 - playerOutcome));
        }
    }

    private static Image cachedImage;
    private static GameData module = new GameData();
    public static boolean optionFlag;
    public static int layoutX;
    public static int layoutCenterX;
    public static int layoutCenterY;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int textHeight;
    private static byte[][] teamStats;
    private static byte[] bracket;
    private static byte[] roundOffsets;
    private static short[][][] rankings;
    private static short[] ownScores;
    private static short[] ownAssists;
    private static short[] ownAverageRatings;
    private static byte[] fixtures;
    private static int fixtureCount;
    private static boolean eliminated;
    private static int teamCount;
    private static byte[][] schedule;
    private static byte[] standingsOrder;
    private static byte[] competitionResults;
    private static boolean hidden;
    boolean resumeSound = false;
    int pausedSound;

    // Plays the current round: group matches for rounds 0-2, knockout matches for rounds 3-6.
    private static void simulateCupRound() {
        fixtureCount = 0;
        for (int i = 0; i < 64; i++) {
            fixtures[i] = -1;
        }
        if (roundIndex < 3) {
            for (int group = 0; group < teamCount / 4; group++) {
                // Group rounds pair the four teams of each group so every pair meets once: round 0
                // plays 0-1 and 2-3, round 1 plays 0-2 and 1-3, round 2 plays 0-3 and 1-2.
                byte result = playMatch(group * 4, group * 4 + roundIndex + 1);
                // A result of 3 is a home win, 2 a draw, anything else an away win. Column
                // 5-result and 1+result mirror each other, so a home win bumps home column 2 and
                // away column 4, a draw bumps column 3 for both, and a result of 1 bumps home
                // column 4 and away column 2.
                teamStats[group * 4][5 - result]++;
                teamStats[group * 4 + roundIndex + 1][1 + result]++;
                if (result == 3) {
                    // Column 1 holds league points: 3 for a win, 1 each for a draw.
                    teamStats[group * 4][1] += 3;
                } else if (result == 2) {
                    teamStats[group * 4][1]++;
                    teamStats[group * 4 + roundIndex + 1][1]++;
                } else {
                    teamStats[group * 4 + roundIndex + 1][1] += 3;
                }
                // Second match of the group this round: (4-round)/2 against 3-round/2 gives 2-3,
                // 1-3 and 1-2 for rounds 0, 1 and 2.
                byte secondResult = playMatch(group * 4 + (4 - roundIndex) / 2, group * 4 + 3 - roundIndex / 2);
                teamStats[group * 4 + (4 - roundIndex) / 2][5 - secondResult]++;
                teamStats[group * 4 + 3 - roundIndex / 2][1 + secondResult]++;
                if (secondResult == 3) {
                    teamStats[group * 4 + (4 - roundIndex) / 2][1] += 3;
                } else if (secondResult == 2) {
                    teamStats[group * 4 + (4 - roundIndex) / 2][1]++;
                    teamStats[group * 4 + 3 - roundIndex / 2][1]++;
                } else {
                    teamStats[group * 4 + 3 - roundIndex / 2][1] += 3;
                }
            }
            // Group tables are settled after the last group round, or after round 0 when
            // competitionType is 2 and homeFlip is set. That branch returns without touching
            // fixtures, so fixtureCount stays 0.
            if (roundIndex == 2 && competitionKind != 2 || roundIndex == 0 && competitionKind == 2 && secondLeg) {
                for (int group = 0; group < teamCount / 4; group++) {
                    byte[] points = new byte[4];
                    short[] tiebreaks = new short[4];
                    for (int i = 0; i < 4; i++) {
                        points[i] = teamStats[group * 4 + i][1];
                        tiebreaks[i] = readInt16(teamStats[group * 4 + i], 5);
                    }
                    byte[] order = {0, 1, 2, 3};
                    // Exchange sort, descending by points and then by tiebreak. It is not stable,
                    // so teams level on both keep no defined order.
                    for (int i = 0; i < 4; i++) {
                        for (int j = i + 1; j < 4; j++) {
                            if (points[i] < points[j] || points[i] == points[j] && tiebreaks[i] < tiebreaks[j]) {
                                byte tmpPoints = points[i];
                                points[i] = points[j];
                                points[j] = tmpPoints;
                                byte tmpOrder = order[i];
                                order[i] = order[j];
                                order[j] = tmpOrder;
                                short tmpTiebreak = tiebreaks[i];
                                tiebreaks[i] = tiebreaks[j];
                                tiebreaks[j] = tmpTiebreak;
                            }
                        }
                    }
                    if (group * 4 <= playerSlot && playerSlot <= group * 4 + 3) {
                        // On a full tie the player's team takes second place
                        if (order[3] + group * 4 == playerSlot) {
                            if (points[3] == points[1] && tiebreaks[3] == tiebreaks[1]) {
                                byte swap = order[3];
                                order[3] = order[1];
                                order[1] = swap;
                            }
                        } else if (order[2] + group * 4 == playerSlot && points[2] == points[1] && tiebreaks[2] == tiebreaks[1]) {
                            byte swap = order[2];
                            order[2] = order[1];
                            order[1] = swap;
                        }
                        // Only the top two of a group go through, and eliminated is only
                        // recomputed for the player's own group.
                        if (order[0] + group * 4 != playerSlot && order[1] + group * 4 != playerSlot) {
                            eliminated = true;
                        } else {
                            eliminated = false;
                        }
                    }
                    // The bracket keeps two 16-slot halves chosen by season parity. Each group
                    // writes its winner to an even slot and its runner-up to the next odd slot.
                    bracket[sizeVariant % 2 * 16 + group * 2] = (byte) (order[0] + group * 4);
                    bracket[sizeVariant % 2 * 16 + group * 2 + 1] = (byte) (order[1] + group * 4);
                }
                // Swaps each runner-up in the first half of the groups with a winner further on.
                // With teamCount 32, slot 2g+1 (runner-up of group g) trades with slot 2g+8
                // (winner of group g+4), for g from 0 to 3.
                for (int group = 0; group < teamCount / 8; group++) {
                    byte swap = bracket[sizeVariant % 2 * 16 + group * 2 + 1];
                    bracket[sizeVariant % 2 * 16 + group * 2 + 1] = bracket[sizeVariant % 2 * 16 + group * 2 + teamCount / 4];
                    bracket[sizeVariant % 2 * 16 + group * 2 + teamCount / 4] = swap;
                }
                return;
            }
        } else if (roundIndex < 7) {
            // Starts as eliminated and is cleared only if the player's team wins its match. A
            // player already out stays eliminated.
            eliminated = true;
            // 2^(6-round) matches: 8 in round 3 down to 1 in round 6. Each match reads slot pairs
            // at roundOffsets[round-3] and writes one winner to roundOffsets[round-2], so
            // roundOffsets needs round-2 entries up to 4.
            for (int match = 0; match < power(2, 6 - roundIndex); match++) {
                if (playMatch(bracket[roundOffsets[roundIndex - 3] + match * 2], bracket[roundOffsets[roundIndex - 3] + match * 2 + 1]) == 3) {
                    bracket[roundOffsets[roundIndex - 2] + match] = bracket[roundOffsets[roundIndex - 3] + match * 2];
                    if (bracket[roundOffsets[roundIndex - 3] + match * 2] == matchTeams[0]) {
                        eliminated = false;
                    }
                } else {
                    bracket[roundOffsets[roundIndex - 2] + match] = bracket[roundOffsets[roundIndex - 3] + match * 2 + 1];
                    if (bracket[roundOffsets[roundIndex - 3] + match * 2 + 1] == matchTeams[0]) {
                        eliminated = false;
                    }
                }
            }
        }
    }

    // Builds the fixture list of the current round and finds the player's opponent.
    private static void collectPairs() {
        fixtureCount = 0;
        for (int i = 0; i < 64; i++) {
            fixtures[i] = -1;
        }
        if (roundIndex < 3) {
            for (int group = 0; group < teamCount >> 2; group++) {
                // Each fixture takes 4 bytes, of which only the first two (home, away) are set.
                // The 64-byte array holds 16 fixtures, and unused bytes stay -1.
                fixtures[fixtureCount * 4] = (byte) (group * 4);
                fixtures[fixtureCount * 4 + 1] = (byte) (group * 4 + roundIndex + 1);
                fixtureCount++;
                fixtures[fixtureCount * 4] = (byte) (group * 4 + (4 - roundIndex) / 2);
                fixtures[fixtureCount * 4 + 1] = (byte) (group * 4 + 3 - roundIndex / 2);
                fixtureCount++;
            }
            for (int i = 0; i < teamCount >> 1; i++) {
                if (fixtures[i << 2] == matchTeams[0]) {
                    matchTeams[1] = fixtures[(i << 2) + 1];
                    // The home side is the first team of a fixture unless homeFlip is set.
                    invert = !secondLeg;
                    return;
                }
                if (fixtures[(i << 2) + 1] == matchTeams[0]) {
                    matchTeams[1] = fixtures[i << 2];
                    invert = secondLeg;
                    return;
                }
            }
            // If the player's team is not found, playerMatch[1] keeps its old value.
            return;
        }
        if (roundIndex < 7) {
            for (int match = 0; match < power(2, 6 - roundIndex); match++) {
                fixtures[fixtureCount * 4] = bracket[roundOffsets[roundIndex - 3] + match * 2];
                fixtures[fixtureCount * 4 + 1] = bracket[roundOffsets[roundIndex - 3] + match * 2 + 1];
                if (fixtures[fixtureCount * 4] == matchTeams[0]) {
                    matchTeams[1] = fixtures[fixtureCount * 4 + 1];
                    invert = !secondLeg;
                } else if (fixtures[fixtureCount * 4 + 1] == matchTeams[0]) {
                    matchTeams[1] = fixtures[fixtureCount * 4];
                    invert = secondLeg;
                }
                fixtureCount++;
            }
        }
    }

    /**
     * Only meant for non-negative exponents; a zero or negative exponent returns 1.
     */
    private static int power(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    private static void resetCup() {
        roundIndex = 0;
        for (int i = 0; i < teamStats.length; i++) {
            for (int j = 0; j < 8; j++) {
                teamStats[i][j] = 0;
            }
        }
        for (int i = 0; i < bracket.length; i++) {
            bracket[i] = -1;
        }
    }

    private static void clearRankingStats() {
        for (int i = 0; i < ownScores.length; i++) {
            ownScores[i] = 0;
        }
        for (int i = 0; i < ownAssists.length; i++) {
            ownAssists[i] = 0;
        }
        for (int i = 0; i < ownAverageRatings.length; i++) {
            ownAverageRatings[i] = 0;
        }
        for (int i = 0; i < starRatingOffsets.length; i++) {
            starRatingOffsets[i] = 0;
        }
    }

    // Fills the three ranking lists (value, packed index) and sorts each by value, descending.
    private static void buildRankings() {
        // For competitionType above 2, only half of the teams are shown, taken from the half
        // selected by viewGroup. localTeam then becomes the player's index within that half.
        int teamsShown = competitionKind <= 2 ? teamCount : teamCount >> 1;
        int groupSize = competitionKind <= 2 ? 0 : teamCount >> 1;
        int localTeam = playerSlot;
        int includeOwn = 1;
        if (groupSize != 0) {
            localTeam = playerSlot % groupSize;
            // The player's own entries are added only when viewing the player's half.
            includeOwn = cursorRow == playerSlot / groupSize ? 1 : 0;
        }
        int[] counts;
        (counts = new int[3])[0] = (teamsShown << 1) + (includeOwn != 0 ? 14 : 0);
        counts[1] = teamsShown + (includeOwn != 0 ? 15 : 0);
        counts[2] = 10 + (includeOwn != 0 ? 11 : 0);
        rankings = new short[3][][];
        rankings[0] = new short[counts[0]][2];
        rankings[1] = new short[counts[1]][2];
        rankings[2] = new short[counts[2]][2];
        for (int row = 0; row < counts[0]; row++) {
            // From the player's team on, rows shift by one team so the player's stats rows are
            // skipped. Their slots at the end are filled from ownScores instead.
            if (row >> 1 >= localTeam && includeOwn != 0) {
                if (row >> 1 >= localTeam && row < (teamsShown << 1) - 2) {
                    if (row % 2 == 0) {
                        // An even row gets s/3 + s%3 and an odd row gets s/3. For example, s = 8
                        // gives 4 and 2.
                        rankings[0][row][0] = (short) (teamStats[cursorRow * groupSize + (row + 2 >> 1)][7] / 3
                                + teamStats[cursorRow * groupSize + (row + 2 >> 1)][7] % 3);
                        rankings[0][row][1] = 10;
                    } else {
                        rankings[0][row][0] = (short) (teamStats[cursorRow * groupSize + (row + 2 >> 1)][7] / 3);
                        rankings[0][row][1] = 9;
                    }
                    // Low byte is a key (10 or 9 here, the own entry's index otherwise) and high
                    // byte is the team index. List 2 reads the high byte back to spot own-team
                    // rows.
                    rankings[0][row][1] |= row + 2 >> 1 << 8;
                } else if (row >= (teamsShown << 1) - 2) {
                    rankings[0][row][1] = (short) (row - ((teamsShown << 1) - 2));
                    rankings[0][row][1] |= localTeam << 8;
                    rankings[0][row][0] = ownScores[row - (teamsShown << 1) + 2];
                }
            } else {
                if (row % 2 == 0) {
                    rankings[0][row][0] = (short) (teamStats[cursorRow * groupSize + (row >> 1)][7] / 3 + teamStats[cursorRow * groupSize + (row >> 1)][7] % 3);
                    rankings[0][row][1] = 10;
                } else {
                    rankings[0][row][0] = (short) (teamStats[cursorRow * groupSize + (row >> 1)][7] / 3);
                    rankings[0][row][1] = 9;
                }
                rankings[0][row][1] |= row >> 1 << 8;
            }
        }
        for (byte index = 0; index < counts[1]; index++) {
            if (index >= localTeam && includeOwn != 0) {
                if (index >= localTeam && index < teamsShown - 1) {
                    rankings[1][index][1] = (short) rankingKey(index + 1);
                    rankings[1][index][1] |= index + 1 << 8;
                    // Derived from the team's even row in list 0 (shifted there too, so row
                    // 2*index) as half of it, rounded up: 5 gives 3.
                    rankings[1][index][0] = (short) (rankings[0][index << 1][0] / 2 + rankings[0][index << 1][0] % 2);
                } else if (index >= teamsShown - 1) {
                    rankings[1][index][1] = (short) (index - (teamsShown - 1));
                    rankings[1][index][1] |= localTeam << 8;
                    rankings[1][index][0] = ownAssists[index - (teamsShown - 1)];
                }
            } else {
                rankings[1][index][1] = (short) rankingKey(index);
                rankings[1][index][1] |= index << 8;
                rankings[1][index][0] = (short) (rankings[0][index << 1][0] / 2 + rankings[0][index << 1][0] % 2);
            }
        }
        // List 2 is built after lists 0 and 1 have been sorted in earlier passes, so its entries
        // come from their top rows. Reordering this loop changes which entries it copies.
        for (int list = 0; list < 3; list++) {
            if (list == 2) {
                int source = 0;
                for (byte index = 0; index < counts[2]; index++) {
                    if (index < 10) {
                        // The 800 added to scoreValues makes these values larger than any score up
                        // to 800 entered elsewhere.
                        rankings[2][index][0] = (short) (starRatingOffsets[index] + 800);
                        if (index == 5) {
                            // Entries 0 to 4 come from list 0 and entries 5 to 9 from list 1, each
                            // scanned from its top again.
                            source = 0;
                        }
                        // Skip entries that belong to the player's own team, when it is shown
                        for (; includeOwn != 0 && (rankings[index < 5 ? 0 : 1][source][1] & 0xff00) >> 8 == localTeam; source++) {}
                        rankings[2][index][1] = rankings[index < 5 ? 0 : 1][source][1];
                        source++;
                    } else {
                        rankings[2][index][1] = (short) (index - 10);
                        rankings[2][index][1] |= localTeam << 8;
                        rankings[2][index][0] = ownAverageRatings[index - 10];
                    }
                }
            }
            for (int first = 0; first < counts[list]; first++) {
                for (int second = first + 1; second < counts[list]; second++) {
                    if (rankings[list][first][0] < rankings[list][second][0]) {
                        short[] swap = rankings[list][first];
                        rankings[list][first] = rankings[list][second];
                        rankings[list][second] = swap;
                    }
                }
            }
        }
    }

    private static void allocateLeagueTables() {
        // Only a half-by-half table. Both divisions share it, so they have the same number of
        // teams and play the same pairings.
        schedule = new byte[teamCount >> 1][teamCount >> 1];
        standingsOrder = new byte[teamCount];
    }

    private static void clearStats() {
        roundIndex = 0;
        for (int i = 0; i < teamCount; i++) {
            for (int j = 0; j < 8; j++) {
                teamStats[i][j] = 0;
            }
        }
    }

    private static void clearTeamSlots() {
        for (int i = 0; i < teamCount; i++) {
            slotTeamIds[i] = -1;
        }
    }

    // Builds a round-robin table: schedule[home][away] is the round in which the two teams meet.
    private static void buildPairTable() {
        int half = teamCount >> 1;
        for (int i = 0; i < half; i++) {
            for (int j = 0; j < half; j++) {
                schedule[i][j] = 0;
            }
        }
        for (byte row = 1; row < half; row++) {
            schedule[0][row] = row;
        }
        for (byte row = 1; row < half - 1; row++) {
            for (int column = row + 1; column < half; column++) {
                // Tries the round after the one used by the row above and wraps past half-1 back
                // to 1. It moves on while the round is already taken by an earlier team against
                // column row.
                byte matchRound = (byte) (schedule[row - 1][column] + 1);
                int placed = 0;
                while (placed == 0) {
                    if (matchRound > half - 1) {
                        matchRound -= half - 1;
                    }
                    int taken = 0;
                    for (int k = 0; k < row; k++) {
                        if (schedule[k][row] == matchRound) {
                            taken = 1;
                            matchRound++;
                            break;
                        }
                    }
                    if (taken == 0) {
                        placed = 1;
                    }
                }
                schedule[row][column] = matchRound;
            }
        }
    }

    private static void buildLeagueFixtures() {
        // Clears only teamCount*2 bytes: 4 bytes for each of the teamCount/2 fixtures of a round
        // across both divisions.
        for (int i = 0; i < teamCount * 2; i++) {
            fixtures[i] = -1;
        }
        int count = 0;
        for (int division = 0; division < 2; division++) {
            for (int home = 0; home < teamCount >> 1; home++) {
                for (int away = 0; away < teamCount >> 1; away++) {
                    // Rounds in schedule start at 1. Listing round+1 here while playLeagueRound
                    // plays matches equal to round means the list shows the next round to be
                    // played.
                    if (schedule[home][away] == roundIndex + 1) {
                        // The second division's teams are numbered from 16, so teamCount/2 must
                        // not exceed 16.
                        fixtures[4 * count] = (byte) (division == 0 ? home : home + 16);
                        fixtures[4 * count + 1] = (byte) (division == 0 ? away : away + 16);
                        if (fixtures[count * 4] == matchTeams[0]) {
                            matchTeams[1] = fixtures[count * 4 + 1];
                            invert = true;
                        } else if (fixtures[count * 4 + 1] == matchTeams[0]) {
                            matchTeams[1] = fixtures[count * 4];
                            invert = false;
                        }
                        count++;
                    }
                }
            }
        }
        // Uses playerMatch[1] even if the player had no match this round, in which case it holds
        // the previous opponent.
        loadRecord(1, slotTeamIds[matchTeams[1]], 0);
    }

    private static void simulateLeagueRound() {
        fixtureCount = 0;
        int half = teamCount >> 1;
        for (int division = 0; division < 2; division++) {
            int offset = division == 0 ? 0 : 16;
            for (int home = 0; home < half; home++) {
                for (int away = 0; away < half; away++) {
                    if (schedule[home][away] == roundIndex) {
                        byte result = playMatch(home + offset, away + offset);
                        teamStats[home + offset][5 - result]++;
                        teamStats[away + offset][1 + result]++;
                        if (result == 3) {
                            teamStats[home + offset][1] += 3;
                        } else if (result == 2) {
                            teamStats[home + offset][1]++;
                            teamStats[away + offset][1]++;
                        } else {
                            teamStats[away + offset][1] += 3;
                        }
                    }
                }
            }
        }
    }

    // Sorts each division by points, then by tiebreak, and finds the player's position.
    private static void sortStandings() {
        int half = teamCount >> 1;
        byte[] points = new byte[teamCount];
        short[] tiebreaks = new short[teamCount];
        for (int i = 0; i < teamCount; i++) {
            standingsOrder[i] = (byte) i;
            points[i] = teamStats[i][1];
            tiebreaks[i] = readInt16(teamStats[i], 5);
        }
        for (int division = 0; division < 2; division++) {
            // Each division is sorted on its own: indices 0 to half-1 and 16 upward. Teams never
            // move between divisions.
            for (int i = division == 0 ? 0 : 16; i < half + (division == 0 ? 0 : 16); i++) {
                for (int j = i + 1; j < half + (division == 0 ? 0 : 16); j++) {
                    if (points[i] < points[j] || points[i] == points[j] && tiebreaks[i] < tiebreaks[j]) {
                        byte tmpPoints = points[i];
                        points[i] = points[j];
                        points[j] = tmpPoints;
                        byte tmpOrder = standingsOrder[i];
                        standingsOrder[i] = standingsOrder[j];
                        standingsOrder[j] = tmpOrder;
                        short tmpTiebreak = tiebreaks[i];
                        tiebreaks[i] = tiebreaks[j];
                        tiebreaks[j] = tmpTiebreak;
                    }
                }
            }
        }
        for (int i = 0; i < teamCount; i++) {
            if (standingsOrder[i] == matchTeams[0]) {
                // This is an index in the whole array, so a second-division player's position is
                // 16 or more.
                leaguePosition = i;
            }
        }
    }

    private static void recordCompetitionWin() {
        int competition = competitionKind;
        // Two bytes per competition: a set flag, then the slot of the player's team.
        competitionResults[competition * 2] = 1;
        competitionResults[competition * 2 + 1] = slotTeamIds[matchTeams[0]];
        lastWonCompetition = competition;
    }

    protected final void hideNotify() {
        hidden = true;
        pendingKeys = 0;
        // Leaving the screen during play or in subState 50 opens menu 3. Play only switches to
        // state 2 if it is not already there.
        if (gameState == 4 || gameState == 2 && gameState2 == 50) {
            if (gameState == 2 && gameState2 == 50) {
                replayMenu = true;
            } else {
                setState(2);
            }
            setState2(3);
            matchPaused = true;
        }
        try {
            // Only these sounds are noted for resuming, and only if they were actually playing.
            if (currentSound == 12 || currentSound == 0 || currentSound == 10 || currentSound == 10) {
                // 400 is Player.STARTED
                if (players[currentSound].getState() == 400) {
                    resumeSound = true;
                }
                pausedSound = currentSound;
            }
            // Inside the try so a failing player cannot stop hideNotify. resumeSound then keeps
            // whatever was set before the failure.
            stopSound();
        } catch (Exception ignored) {}
        System.gc();
    }

    protected final void showNotify() {
        hidden = false;
        redraw = true;
        if (gameState == 5 && !pauseHandled) {
            resumeRequested = true;
        }
        if (gameState == 1) {
            cursorRow = 1;
        }
        // Returning to these screens while viewing group 0 switches the view to group 1.
        if (gameState == 2 && (gameState2 == 124 || gameState2 == 53) && cursorRow == 0 || gameState == 9) {
            cursorRow = 1;
        }
        refreshScreen();
        System.gc();
        if (soundOn && resumeSound) {
            // Only sound 12 is resumed outside the game state, and not in state 6. resumeSound is
            // cleared even when nothing replays.
            if (gameState == 4 || pausedSound == 12 && gameState != 6) {
                playSound(pausedSound);
            }
            resumeSound = false;
        }
        // Forces a few frames of redraw after the screen comes back.
        redrawCountdown = 3;
    }

    // Leaves the application: sound off, the loop ends and the MIDlet tells the phone it is done.
    static void exitApplication() {
        try {
            stopSound();
        } catch (Exception ex) {
        }
        running = false;
        AppHost.midlet.notifyDestroyed();
    }

    // A padlock beside a locked item: shackle above, body below, size pixels high. The clip is left
    // as it is, since the callers go on drawing text.
    static void drawLockIcon(Graphics g, int x, int y, int size) {
        int half = size >> 1;
        g.setColor(0xFFCC00);
        g.drawArc(x + (size >> 2), y, half, half + 1, 0, 180);
        g.drawLine(x + (size >> 2), y + (half >> 1), x + (size >> 2), y + half);
        g.drawLine(x + (size >> 2) + half, y + (half >> 1), x + (size >> 2) + half, y + half);
        g.fillRect(x, y + half, size, size - half);
    }

    // No match kind in this build calls for the short pause menu through match mode 9.
    static boolean isSpecialMatch() {
        return false;
    }

    // setState2 resets the list state itself; what is left of the old screen is garbage to collect
    // before the next one loads.
    static void closeState() {
        System.gc();
    }

    // The menu music stops when timed play begins.
    static void stopJukebox() {
        try {
            stopSound();
        } catch (Exception ex) {
        }
    }

    // After the canvas is shown again the whole screen and the tile buffer are drawn anew.
    void refreshScreen() {
        redraw = true;
        redrawAllTiles = true;
        repaint();
    }

    // The roster index of a CPU team's star in the assists list. Leagues list one division at a
    // time, so the team's slot is offset by the division shown.
    static int rankingKey(int teamInHalf) {
        int groupSize = competitionKind <= 2 ? 0 : teamCount >> 1;
        return findRecordCode(slotTeamIds[cursorRow * groupSize + teamInHalf]);
    }

    // World units to map pixels on the isometric pitch: x runs goal to goal, y across, z up. The
    // four pitch corners land on the map points the corner flag uses.
    static void projectToScreen(int x, int y, int z) {
        int u = x + GameState.GOAL_X >> 8;
        int v = y + GameState.TOUCH_Y >> 8;
        projectedX = 95 + u * 1345 / 1056 + v * 818 / 672;
        projectedY = 496 - u * 450 / 1056 + v * 274 / 672 - (z >> 8);
    }

    // Palette and frame of the goal drawn next in a cut-scene.
    private static int goalPalette;
    private static int goalFrame;

    static void selectColors(int palette, int frame) {
        goalPalette = palette;
        goalFrame = frame;
    }

    static void drawGoal(int x, int y, boolean mirrored) {
        Sprite.slots[3].drawFlipped(screenGraphics, x, y, mirrored, false, goalFrame, goalPalette);
    }

    // The soft-key marker at the bottom right, drawn again over what the HUD has just painted.
    private static void drawSoftKeys() {
        screenGraphics.setClip(0, 0, 176, 220);
        drawBorder();
    }

    // The banner's right soft-key label, as the message box of drawHud shows it.
    private static void drawButtonBar() {
        drawSoftkeys(mainMenuRow < 2 ? 53 : 54, false);
    }

    // The goal cut-scenes play over the menu backdrop.
    private static void drawSceneBackdrop() {
        drawBackground(0, 0);
    }
}
