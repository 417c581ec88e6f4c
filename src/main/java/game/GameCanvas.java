package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.JukeboxPlayer;

public final class GameCanvas extends Canvas implements Runnable {
    public static long time = 0L;
    public static int state = 1;
    public static int tick = 0;
    public static boolean active = true;
    public static long timeLimit = 90000L;
    public static int cursor = 0;
    private static Graphics screenGB;
    public static boolean inWorldPass;
    static boolean painting;
    private static Image publisherLogo;
    public static String[] texts;
    static byte[][] cupData;
    static int[][] colorTable;
    static int[] cupHeights;
    static int[] cupDepths;
    static int[][] mapTiles;
    public static byte[][] mapData;
    private static byte[] layoutData;
    private static byte[] collisionData;
    public static int levelIndex;
    public static int nextScreen = 101;
    private static boolean pauseRequested;
    public static int highlight = 0;
    private static Image[] backgroundImages = new Image[4];
    private static Image[] cornerImages = new Image[4];
    private static Image logoImage;
    private static Sprite dataPanelA = new Sprite();
    private static Sprite dataPanelB;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image backgroundImage3;
    private static Image background2;
    private static Sprite nameLabel = new Sprite();
    private static Sprite promptLabel = new Sprite();
    private static Sprite promptLabel3 = new Sprite();
    private static Image arrowImage4;
    private static Image arrowImage2;
    static Graphics clockGraphics;
    static Graphics screenBuffer;
    public static int continueIndex = 0;
    public static byte[] cardIds;
    public static byte[] cardFlags;
    public static byte[] cardOrder;
    private static boolean resumePending;
    private static boolean hintShown;
    static int shakeTimer;
    public static int shakeMagnitude;
    private static boolean afterDialog;
    private static boolean fogActive;
    static byte[][][] sceneData;
    public static int scrollX;
    public static int scrollY;
    static int shakeOffset;
    public static int cameraOffset;
    private static int[] best;
    public static boolean inCutscene;
    public static boolean aiEnabled;
    public static int savedScoreA;
    public static int savedScoreB;
    private static boolean povDirty;
    public static int hintIndex;
    public static int hintTimer;
    private static boolean menuLocked;
    protected static int cameraX;
    protected static int cameraY;
    private static boolean replayMode;
    static byte[] levelData;
    static Image bufferImage;
    static Graphics gbuffer;
    static Image layer1Tiles;
    static Image floorImage;
    static byte[][] frameCache;
    static int targetX;
    static int targetY;
    static int targetWidth;
    static int targetHeight;
    static Image[] cellImages;
    static int bonusTimerA;
    static int bonusTimerC;
    static int bonusTimerD;
    public static String currentText;
    public static int menuIndex;
    public static int menuCount;
    public static boolean hasArmor;
    private static boolean enableRadar;
    static String currentText2;
    public static int settingSound;
    public static int settingMusic;
    public static int settingVibration;
    public static int settingDifficulty;
    public static int settingLanguage;
    private static short[] commandQueue;
    public static int controlFlags;
    private static byte randomSeed;
    public static int battleMode;
    static byte[] audioData;
    private static String[] itemNames;
    private static String[] winnerNames;
    private static boolean musicEnabled;
    private static byte[] codeTable;
    private static int activeCheckpoint;
    public static int animationTicks;
    static int povCountdown;

    protected final void paint(Graphics g) {
        // povCountdown forces a background repaint on each of the next frames, even when this
        // paint call returns early below.
        if (povCountdown > 0) {
            povDirty = true;
            povCountdown--;
        }
        // Guards against re-entry. A paint call that arrives while another is still running is
        // skipped, and that frame's tick is not advanced.
        if (painting) {
            return;
        }
        painting = true;
        screenGB = g;
        updateKeyState();
        switch (state) {
            case 1:
                fillScreen(0);
                // On the first frame only the logo is loaded and drawn. Later frames redraw it,
                // advance the bar, and run one loading step per tick.
                if (tick == 0) {
                    try {
                        logoImage = Image.createImage("/RF08/logo.png");
                        g.drawImage(logoImage, 88, 80, 17);
                        System.gc();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
                g.drawImage(logoImage, 88, 80, 17);
                // The bar is scaled against 31 ticks, while the loading steps end at tick 13.
                drawProgressBar(58, 165, 60, tick, 31);
                loadResources();
                break;
            case 2:
                paintTitleMenu();
                break;
            case 3:
                prepareMatch();
                setState(4);
                break;
            case 4:
                time += 1L;
                // In battleMode 6, the key with code 4096 either restarts the match through state
                // 3 or, after two continues, restarts the round and shows a message.
                if (battleMode == 6) {
                    if (isPressed(4096)) {
                        GameState.messageShown = false;
                        if (continueIndex < 2) {
                            battleMode = 0;
                            setState(3);
                        } else {
                            restartRound();
                            nextScreen = 131;
                            GameState.messageShown = true;
                        }
                    }
                } else if (isPressed(4096) && GameState.phase != 14 && GameState.phase != 15 && GameState.phase != 11
                        && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 16
                        && GameState.phase != 9 && (GameState.phase != 1 || GameState.subPhase != 0)) {
                    // Pause the match
                    setState(2);
                    setState2(3);
                    inCutscene = true;
                    aiEnabled = false;
                }
                if (battleMode == 6 && !GameState.messageShown && isPressed(8192) && GameState.phase == 0) {
                    GameState.messageShown = true;
                    controlFlags &= ~0x2000;
                }
                if (!GameState.messageShown && battleMode == 6 && (GameState.phase == 0
                        || GameState.phase == 2 && GameState.subPhase == 5 || GameState.phase == 1
                        || GameState.phase == 10)) {
                    GameState.updateDemo();
                }
                // While a message is up, the game does not advance and only the scene and HUD are
                // redrawn. Messages 315 and 304 can only be closed in battleMode 6.
                if (GameState.messageShown && state != 5) {
                    if (time > GameState.messageMinTime && isPressed(8192) && GameState.messageId != 315
                            && GameState.messageId != 304
                            || isPressed(8192) && battleMode == 6
                                    && (GameState.messageId == 315 || GameState.messageId == 304)) {
                        GameState.messageShown = false;
                        // The close time is stored and key state is reset, so the same press does
                        // not also act on the resumed game.
                        GameState.messageCloseTime = time;
                        resetKeyState();
                    }
                    updateViewport(cameraX, cameraY);
                    renderSprites();
                    drawHud();
                    break;
                }
                updateTimer();
                updateGame();
                updateCamera(false);
                updateViewport(cameraX, cameraY);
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
                    Actor.selectionMarker.draw(g, cameraX, cameraY, Piece.currentIndex);
                    if (hasArmor && GameState.phase != 8) {
                        Actor.focusMarker.draw(g, cameraX, cameraY, GameState.focusIndex);
                    }
                }
                paintFrame();
                drawProgressSlider();
                drawFadeEffect();
                drawSavedMenu();
                // Every 300 ticks during phase 0 in battleMode 0, one of sounds 1 or 2 is played
                // at random.
                if (GameState.phase == 0 && tick % 300 == 150 && battleMode == 0) {
                    playSound(randomRange(0, 1) == 0 ? 1 : 2);
                }
                break;
            case 5:
                initLoading();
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
                if (tick == 1 && !musicEnabled) {
                    tick = 92;
                }
                // Blinking prompt
                if (tick % 10 < 5) {
                    drawLocalizedText(g, 247, 88, 202, 1, 1, 0);
                }
                if (anyKeyPressed()) {
                    setState(2);
                    setState2(nextScreen);
                    // The four quarter images are released once the screen is left, because each
                    // one takes a sizable share of memory.
                    backgroundImages[0] = backgroundImages[1] = backgroundImages[2] = backgroundImages[3] = null;
                }
                break;
            case 9:
                musicEnabled = JukeboxPlayer.enabled;
                setState(8);
                playSound(12);
                active = false;
                break;
            case 10:
                if (isPressed(256)) {
                    // The scene data is dropped before the match starts so it can be collected.
                    sceneData = (byte[][][]) null;
                    setState(3);
                }
                if (povDirty) {
                    povDirty = false;
                    paintBackground();
                }
                if (tick % 10 < 5) {
                    drawLocalizedText(g, 248, 88, 199, 1, 1, 0);
                    break;
                }
                g.setColor(5133);
                g.fillRect(0, 197, 176, 220);
                break;
            case 11:
                if (tick == 1) {
                    try {
                        fillScreen(0);
                        publisherLogo = Image.createImage("/RF08/ubi.png");
                        g.drawImage(publisherLogo, 88, 70, 17);
                        drawLocalizedText(g, 388, 88, 170, 1, 1, 0);
                        drawLocalizedText(g, 389, 88, 184, 1, 1, 0);
                        break;
                    } catch (IOException ex) {
                        break;
                    }
                }
                if (tick > 30) {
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
        tick++;
        if (inCutscene) {
            // While a cutscene is running, the frame counters of all 11 actors on both sides keep
            // advancing.
            for (int i = 0; i < 11; i++) {
                GameState.curPlayers.actors[i].frameCount += 1L;
                GameState.demoPlayers.actors[i].frameCount += 1L;
            }
        }
        painting = false;
    }

    private static boolean isBlockedTile(int cellId) {
        switch (levelIndex) {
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
            switch (tick) {
                case 1:
                    updateStatusText();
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

                    cardIds = new byte[16];
                    cardOrder = new byte[16];
                    cardFlags = new byte[6];

                    // At the start, every card holds its own index in both id and order.
                    for (byte i = 0; i < 16; ++i) {
                        cardOrder[i] = i;
                        cardIds[i] = i;
                    }

                    // -1 marks an empty slot
                    for (byte i = 0; i < 6; ++i) {
                        cardFlags[i] = -1;
                    }
                    loadSounds();
                    break;

                case 7:
                    resetBoard();
                    break;

                case 9:
                    loadImages(0);
                    System.out.println("create splash .. ");
                    break;

                case 11:
                    break;

                case 13:
                    // Loading finishes by switching to state 5, which runs initLoading.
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

    private static void initLoading() {
        try {
            switch (tick) {
                case 1:
                    unloadLevel();
                    break;

                case 3:
                    mapTiles = new int[4][256];
                    cupData = new byte[7][];
                    colorTable = new int[7][];
                    cupDepths = new int[7];
                    cupHeights = new int[7];
                    arrowImage = loadImage(getString(408), 0);
                    break;

                case 5:
                    loadImages(1);
                    break;

                case 7:
                    loadTextData();
                    break;

                case 9:
                case 11:
                case 19:
                case 23:
                    break;

                case 13:
                    arrowImage2 = loadImage(getString(414), 0);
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
                    arrowImage4 = loadImage(getString(413), 0);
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
                    inCutscene = false;
                    if (afterDialog) {
                        setState(11);
                        povDirty = true;
                        afterDialog = false;
                        logoImage = null;
                        System.gc();
                    } else {
                        // Resets mp for all 11 actors on both sides, but only if players already
                        // exist, because this path also runs on first start.
                        if (GameState.curPlayers != null && GameState.curPlayers.actors[0] != null) {
                            for (int i = 0; i < 11; ++i) {
                                Piece actor = GameState.curPlayers.actors[i];
                                GameState.demoPlayers.actors[i].mp = 0;
                                actor.mp = 0;
                            }
                        }
                        setState(2);
                        setState2(nextScreen);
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
            if (state == 6) {
                cornerImages[0] = cornerImages[1] = cornerImages[2] = cornerImages[3] = null;
            }
            cupData = (byte[][]) null;
            colorTable = (int[][]) null;
            cupHeights = null;
            cupDepths = null;
            if (Sprite.slots[1] != null) {
                Sprite.slots[1].release();
            }
            if (Sprite.slots[3] != null) {
                Sprite.slots[3].release();
            }
            cellImages = null;
            mapData = (byte[][]) null;
            if (dataPanelB != null) {
                dataPanelB.release();
            }
            background2 = null;
            dataPanelA.release();
            nameLabel.release();
            promptLabel.release();
            promptLabel3.release();
            arrowImage = null;
            screenBuffer = null;
            arrowImage2 = null;
            cursorImage = null;
            levelData = null;
            bufferImage = null;
            gbuffer = null;
            floorImage = null;
            layer1Tiles = null;
            cursorImage = null;
            clockGraphics = null;
            backgroundImage3 = null;
            audioData = null;
            commandQueue = null;
            currentText2 = null;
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
            switch (tick) {
                case 1:
                    buildArrowImages();

                    // Resolve the winners' names
                    if (activeCheckpoint == 0) {
                        winnerNames[0] = itemNames[best[0]];
                        winnerNames[1] = itemNames[best[1]];
                    } else {
                        winnerNames[0] = itemNames[codeTable[best[0]]];
                        winnerNames[1] = itemNames[codeTable[best[1]]];
                    }

                    for (int i = 0; i < itemNames.length; ++i) {
                        itemNames[i] = null;
                    }
                    unloadLevel();
                    releaseMusic();
                    break;

                case 3: {
                    bufferImage = Image.createImage(192, 240);
                    gbuffer = bufferImage.getGraphics();
                    break;
                }

                case 5:
                    // Values above the allowed range are replaced with a random valid choice: 0 to
                    // 1 here, 0 to 2 for bonusTimerA, and 0 to 3 for bonusTimerD.
                    if (bonusTimerC > 1) {
                        bonusTimerC = randomRange(0, 1);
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
                    Actor.sprites[1].setAnimation(Actor.sprites[1].animation, true);
                    Sprite.slots[1].prepare();
                    // Frame 73 takes image 1 or 0 from slot 2, depending on whether bonusTimerA is
                    // 1.
                    Sprite.frames[73] = Sprite.slots[2].images[bonusTimerA == 1 ? 1 : 0][0];
                    break;

                case 11:
                    if (bonusTimerA > 2) {
                        bonusTimerA = randomRange(0, 2);
                    }
                    layer1Tiles = loadImage(getString(402 + bonusTimerC),
                            bonusTimerA);
                    break;

                case 13:
                    loadLevel(bonusTimerC);
                    break;

                case 15:
                    Sprite.slots[1].load(getString(393));
                    Actor.sprites[1].setAnimation(Actor.sprites[1].animation, true);
                    break;

                case 17:
                    if (bonusTimerD > 3) {
                        bonusTimerD = randomRange(0, 3);
                    }
                    Sprite.slots[3].load(getString(395));
                    Sprite.slots[3].palette = bonusTimerD;
                    Actor.sprites[3].setAnimation(Actor.sprites[3].animation, true);
                    break;

                case 19:
                    if (null == dataPanelB) {
                        dataPanelB = new Sprite();
                    }
                    dataPanelB.active = 50;
                    dataPanelB.load(getString(409));
                    break;

                case 21:
                    commandQueue = new short[1290];
                    break;

                case 23:
                    // Cell data is loaded only for battle modes 0, 3 and 6.
                    if (battleMode != 0 && battleMode != 3 && battleMode != 6) {
                        break;
                    }
                    loadCellResource("/t");
                    loadCellImages();
                    break;

                case 25:
                    promptLabel.active = -1;
                    dataPanelA.active = -1;
                    promptLabel.load(getString(407));
                    dataPanelA.load(getString(406));
                    break;

                case 31:
                    nameLabel.active = -1;
                    nameLabel.load(getString(412));
                    break;

                case 33:
                    promptLabel3.active = -1;
                    promptLabel3.load(getString(405));
                    break;

                case 41:
                    cursorImage = Image.createImage(33, 26);
                    clockGraphics = cursorImage.getGraphics();
                    clockGraphics.setClip(0, 0, 33, 26);
                    clockGraphics.setColor(0);
                    clockGraphics.fillRect(0, 0, 33, 26);
                    backgroundImage3 = Image.createImage("/RF08/nt");
                    break;

                case 43:
                    // Scores are read and written back so both sides refresh their displayed
                    // values.
                    savedScoreA = GameState.curPlayers.score;
                    savedScoreB = GameState.demoPlayers.score;
                    GameState.curPlayers.setScore(savedScoreA);
                    GameState.demoPlayers.setScore(savedScoreB);

                    // With animationTicks 0 or 1 and no continues used, the match is set up as
                    // battleMode 6, with animationTicks as its difficulty.
                    if (animationTicks <= 1 && continueIndex < 1) {
                        GameState.matchType = 2;
                        battleMode = 6;
                        GameState.difficulty = animationTicks;
                    }
                    setState(10);
                    // tick is assigned after setState(10), so this value overrides whatever
                    // setState left there.
                    tick = 38;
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

        // In state 5 the palette table allocated by initLoading (4 x 256) is reused. Every other
        // state gets a table sized from this file's palette count.
        if (state != 5) {
            mapTiles = new int[palCount][];
        }
        // Matches names like "/cupN..." that are 13 characters long. The digit N from '1' upward
        // gives slot 0 upward in the seven-entry cup arrays, so N must stay within '1' to '7'.
        if (p.length() == 13 && p.substring(1, 4).equals("cup")) {
            int zc = p.charAt(4) - '1';
            colorTable[zc] = new int[palCount * patCount];
            cupHeights[zc] = patCount;
        }
        for (int i = 0; i < palCount; ++i) {
            if (state != 5) {
                mapTiles[i] = new int[patCount];
            }
            for (int j = 0; j < patCount; ++j) {
                int tc;
                // Any color whose alpha byte is zero is stored as 0, so all transparent entries
                // share one value.
                if (((tc = readIntLE(stream)) & 0xFF000000) == 0) {
                    tc = 0;
                }
                mapTiles[i][j] = tc;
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
                    int data1 = mapTiles[pi][tmp & pos];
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
                int data1 = mapTiles[pi][tmp & pos];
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
                    int data1 = mapTiles[pi][stream.readUnsignedByte() & 0xFF];
                    int data2 = tmp - 128;
                    while (data2-- > 0) {
                        data[k1++] = data1;
                    }
                    continue;
                }
                data[k1++] = mapTiles[pi][tmp];
            }
        } else if (type == 22258) {
            // In format 22258 the roles are reversed. A byte above 127 means (byte - 128) literal
            // indices follow, and any other byte n means n copies of the next index.
            while (k1 < maxp) {
                if ((tmp = stream.readUnsignedByte() & 0xFF) > 127) {
                    tmp -= 128;
                    while (tmp-- > 0) {
                        data[k1++] = mapTiles[pi][stream.readUnsignedByte() & 0xFF];
                    }
                    continue;
                }
                int data1 = mapTiles[pi][stream.readUnsignedByte() & 0xFF];
                while (tmp-- > 0) {
                    data[k1++] = data1;
                }
            }
        }

        // In loading states 5 and 6 the palette table is kept for the next loads. Elsewhere it is
        // dropped right after decoding to free memory.
        if (state != 5 && state != 6) {
            mapTiles = (int[][]) null;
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
            initSprites();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
