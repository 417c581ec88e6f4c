package game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static long elapsedTicks = 0L;
    public static int gameState = 1, frame = 0;
    public static boolean active = true;
    public static int sceneIndex = 0, gameState2;
    public static String[] labels;
    public static Image background = null;
    public static byte[][] mapData;
    public static int frameDelay2 = 101;
    public static byte[] cardIds, cardFlags, cardOrder;
    public static int[] sortedCards;
    public static int cardCount, textY;
    public static String currentText, appProperty;
    public static int statusType;
    public static int animFrame, cursorIndex, lineHeight, layoutY;
    public static boolean cutsceneActive, aiEnabled;
    public static byte[] cardBytes;
    public static int cellSize;
    public static String[][] nameTable;
    static byte[][] cupData;
    static int[][] colorTable;
    static String[] messages;
    static byte[][][] animFrames;
    static Image[] cellImages;
    static byte[] glyphMaxY, offsetTable;
    static short[] pathLengths;
    static byte[] levelBytes;
    static int clipLeft, clipRight;
    protected static int originX, originY;
    private static Graphics screenGraphics;

    private static byte[] menuLabels2;
    private static Image logoImage;
    private static Image backgroundImage3;
    private static Image background2;
    private static int rowCount, scrollOffset, rowY, textWidth2, textX;
    private static boolean paused, centerText, compactLayout, drawBlocked, canDraw;
    private static int blinkTimer2;
    private static int[] best;
    private static StringBuffer textBuffer;
    private static byte[] actionBuffer, menuLabelsAlt;
    private static String[] itemNames;
    private static byte[] hudData, effectData, codeTable;
    private static byte[] candidateBuf;
    private static int checksumA, checksumB, choiceIndex;
    private static int boardSize;
    private static int codeMode;
    private static int rankLevel;
    private static boolean extraRule;

    private static DataBuffer dataPanelC = new DataBuffer(), bannerSprite = new DataBuffer();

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
        // Record 0 starts right after the table; later records skip only the first entry's offset
        // before reading.
        if (record > 0) {
            offset = readInt32(table, 0);
            stream.skipBytes(offset);
        } else {
            offset = 0;
        }
        stream.skip(12L);
        // Each record is preceded by a 12-byte header, so the payload length is its end offset
        // minus 12 minus its start, for example 200 - 12 - 80 = 108 bytes.
        levelBytes = new byte[readInt32(table, record * 4) - 12 - offset];
        stream.readFully(levelBytes);
        // Both checksum values are reset after each level load, whatever record was read.
        checksumA = 0x84F;
        checksumB = 0x253;
        stream.close();
    }

    private static void initSprites() {
        DataBuffer.items = new DataBuffer[9];
        for (int i = 0; i < 9; i++) {
            DataBuffer.items[i] = new DataBuffer();
            DataBuffer.items[i].index = i;
            // Entries 1 and 3 stay as empty buffers with no data loaded; the actor loop below
            // skips setAction for types 1 and 3 to match.
            if (392 + i == 395 || 392 + i == 393) {
                continue;
            }
            DataBuffer.items[i].load(getString(392 + i));
            if (i >= 7) {
                // Only the last two items, 7 and 8, fill the glyph tables at slots 0 and 1; the
                // height is scaled by 4/3, so a base of 9 gives 12 and an offset of 3.
                glyphMaxY[i - 9 + 2] = (byte) (DataBuffer.items[i].data[0] * 4 / 3);
                offsetTable[i - 9 + 2] = (byte) (glyphMaxY[i - 9 + 2] - DataBuffer.items[i].data[0]);
            }
        }
        // Actor type is used as an index into the 9 buffers, so it must stay below 9.
        for (int i = 0; i < Engine.count; i++) {
            Engine.actors[i].sprite = DataBuffer.items[Engine.actors[i].type];
            if (Engine.actors[i].type != 3 && Engine.actors[i].type != 1) {
                Engine.actors[i].setAction(Engine.actors[i].state, true);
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
                hudData = bytes;
            } else if (section == 5) {
                effectData = bytes;
            } else {
                if (section == 6) {
                    menuLabels2 = bytes;
                    return;
                }
                if (section == 7) {
                    menuLabelsAlt = bytes;
                }
            }
            return;
        }
        if (section == 8) {
            byte count;
            pathLengths = new short[count = data[pos++]];
            for (int i = 0; i < count; i++) {
                // Path lengths are 16-bit values packed back to back, 2 bytes each.
                pathLengths[i] = readInt16(data, pos);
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
            canDraw = flag ? true : canDraw;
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
            lines = drawMultiline(text, scrollOffset);
        } else {
            lines = drawMultiline(text, scrollOffset);
        }
        // The text scrolls up 2 pixels per call and restarts at 170 once its last 12-pixel line
        // moves above y 50.
        scrollOffset -= 2;
        if (scrollOffset + lines * 12 < 50) {
            scrollOffset = 170;
        }
    }

    static void swapCards(int first, int second) {
        // Each card record is 12 bytes in cardBytes, so card 3 starts at byte 36.
        int base1 = 0 + first * 12;
        int base2 = 0 + second * 12;
        // Indices below 11 are board pieces; an index of 11 or more names a card-only slot, whose
        // bytes and name are swapped by hand.
        if (first < 11) {
            Hero hero = GameState.board.pieces[first];
            if (second < 11) {
                GameState.swapHeroes(hero, GameState.board.pieces[second]);
            } else {
                for (int k = 0; k < 12; k++) {
                    byte tmp = cardBytes[base1 + k];
                    cardBytes[base1 + k] = cardBytes[base2 + k];
                    cardBytes[base2 + k] = tmp;
                }
                String tmpName = nameTable[0][first];
                nameTable[0][first] = nameTable[0][second];
                nameTable[0][second] = tmpName;
                byte from = -1;
                byte to = -1;
                // cardOrder is remapped only outside state 2 or during a cutscene. If either index
                // is missing from the 16 slots, from or to stays -1 and the access throws.
                if (gameState != 2 || cutsceneActive) {
                    for (byte slot = 0; slot < 16; slot++) {
                        if (cardOrder[slot] == first) {
                            from = slot;
                        }
                        if (cardOrder[slot] == second) {
                            to = slot;
                        }
                    }
                    byte swap = cardOrder[from];
                    cardOrder[from] = cardOrder[to];
                    cardOrder[to] = swap;
                }
                hero.offsetY = 0;
                hero.setCell(cellSize);
            }
            // The piece is positioned to finish its move on the next frames, one step short of a
            // full cell.
            hero.moveFrames = cellSize - 1;
            hero.updatePos(cellSize);
        }
    }

    public static void sortHand() {
        // remaining keeps the starting count for the second loop, while cardCount is decremented
        // as hand cards are placed.
        int remaining = cardCount;
        for (int i = 0; i < 5; i++) {
            // Hand slots are cardIds 11 to 15; ids below 11 are pieces, which move into the sorted
            // list, and the slot gets the marker value 43 + i.
            if (cardIds[11 + i] < 11) {
                sortedCards[3 - remaining] = cardIds[11 + i];
                cardFlags[6 - cardCount] = cardIds[11 + i];
                cardCount--;
                cardIds[11 + i] = (byte) (43 + i);
            } else if (cardIds[11 + i] < 32) {
                cardIds[11 + i] = (byte) (11 + i);
            }
        }
        for (int i = 0; i < 11; i++) {
            // Board slots holding an id above 10 hand it back to cardFlags before every board slot
            // is reset to its own index.
            if (cardIds[i] > 10) {
                cardFlags[3 - remaining] = cardIds[i];
                remaining--;
            }
            cardIds[i] = (byte) i;
        }
    }

    private static void drawChoiceList() {
        int i;
        screenGraphics.setClip(0, 0, 176, 220);
        drawPanel(5, 38, 162, 110, 4, 0x6C6973, 0xD2D2D6);
        String s;
        if (codeMode == 1) {
            int base = 0;
            int index;
            // The base index subtracted from choiceIndex picks which label to show. It is 4 only
            // in state 0x73 unless rank 2 has the extra rule, so the same choice can map to a
            // different string.
            if (gameState2 == 0x73 && (rankLevel != 2 || !extraRule)) {
                index = 4;
            } else {
                index = 3;
            }
            if (!paused) {
                s = getString(0x79);
            } else {
                s = getString(0x7A + choiceIndex - index);
            }
        } else {
            s = getString(0x1D);
        }
        drawLabeledButton(27, 13, 44, s, 1, 0, 1, false, false);
        rowCount = 0;
        // Rows stop at half the board size or at the first entry whose leading byte is -1; each
        // candidate entry is 4 bytes.
        while (rowCount < boardSize >> 1 && candidateBuf[rowCount * 4] != -1) {
            rowCount++;
        }
        rowY = scrollOffset;
        for (i = 0; i < rowCount; i++) {
            // In code mode 1 while not paused, every pair of rows gets a lettered group header (A,
            // B, ...), adding 28 pixels.
            if (i % 2 == 0 && !paused && codeMode == 1) {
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
                if (rankLevel == 2) {
                    if (gameState2 == 0x73) {
                        // side chooses which half of the pair goes on the left; it swaps both the
                        // item columns and the score order below.
                        side = extraRule && choiceIndex >= 3 || choiceIndex == 1 && !extraRule || choiceIndex == 2 || choiceIndex == 7 ? 0 : 1;
                    } else {
                        side = extraRule && choiceIndex < 6 ? 1 : 0;
                    }
                }
                // The entry equal to best[0] blinks, drawn during 5 of every 10 timer ticks.
                if (candidateBuf[i * 4 + side] != best[0] || blinkTimer2 % 10 < 5) {
                    drawIdleArrow(screenGraphics, codeTable[candidateBuf[i * 4 + side]], 25, rowY);
                    drawFrameOutline(screenGraphics, 25, rowY);
                }
                drawTextWidth(screenGraphics, itemNames[codeTable[candidateBuf[i * 4 + side]]], 44, rowY + 3, 1, 0, 1);
                if (candidateBuf[i * 4 + (1 - side)] != best[0] || blinkTimer2 % 10 < 5) {
                    drawIdleArrow(screenGraphics, codeTable[candidateBuf[i * 4 + (1 - side)]], 138, rowY);
                    drawFrameOutline(screenGraphics, 138, rowY);
                }
                drawTextWidth(screenGraphics, itemNames[codeTable[candidateBuf[i * 4 + (1 - side)]]], 132, rowY + 3, 1, 2, 1);
                if (gameState2 == 0x73) {
                    drawTextWidth(screenGraphics, new StringBuffer().append(candidateBuf[i * 4 + 2 + side]).append(getString(0x15B)).append(candidateBuf[i * 4 + 3 - side]).toString(), 89, rowY + 3, 1, 1, 1);
                } else {
                    drawLocalizedText(screenGraphics, 0x15C, 88, rowY + 3, 1, 1, 1);
                }
            }
        }
        scrollOffset--;
        // The list scrolls 1 pixel per call and resets to 117 once the estimated height, 27 or 18
        // pixels per row, has moved past y 31.
        if (scrollOffset + rowCount * (!paused && codeMode == 1 ? 3 : 2) * 18 / 2 < 31) {
            scrollOffset = 117;
        }
    }

    public static void updateStatusText() {
        int index;
        // The sum is clamped to the 100 six-byte records of actionBuffer, so index stays at most
        // 99. A sum of 0 gives -1, which this clamp does not catch.
        if ((index = GameState.board.score + GameState.state.score - 1) > 99) {
            index = 99;
        }
        // When bytes 0 and 2 of the record differ, the name is chosen by byte 2 and a suffix
        // string is added.
        if (actionBuffer[index * 6] != actionBuffer[index * 6 + 2]) {
            if (actionBuffer[index * 6 + 2] == 0) {
                statusType = 0;
                currentText = getCardName(index, statusType);
            } else {
                statusType = 1;
                currentText = nameTable[1][actionBuffer[index * 6 + 1]];
            }
            currentText = new StringBuffer().append(currentText).append(getString(0x149)).toString();
        } else if (actionBuffer[index * 6] == 0) {
            statusType = 0;
            currentText = getCardName(index, statusType);
        } else {
            statusType = 1;
            currentText = nameTable[1][actionBuffer[index * 6 + 1]];
        }
        currentText = new StringBuffer().append(currentText).append(" ").append(actionBuffer[index * 6 + 3]).append("'").toString();
    }

    private static String getCardName(int index, int type) {
        for (int i = 0; i < 16; i++) {
            // Byte 8 of each 12-byte card record is matched against the action's card key. If no
            // card matches, the result is an empty string.
            if (actionBuffer[index * 6 + 1] == cardBytes[0 + i * 12 + 8]) {
                return new StringBuffer().append(nameTable[type][i]).append(" ").toString();
            }
        }
        return "";
    }

    private static void drawCard(int x, int y) {
        dataPanelC.draw(screenGraphics, 0, x, y, 0, 0, 0);
    }

    private static void drawOverlay(boolean draw) {
        if (!canDraw) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (cutsceneActive && !aiEnabled) {
            updateViewport(originX, originY);
            renderSprites();
        }
        // A failed load is swallowed and retried on the next call; nothing is drawn until an image
        // loads.
        if (background2 == null) {
            try {
                background2 = loadImage(getString(0x19A), 0);
            } catch (Exception ex) {
            }
        }
        if (draw && background2 != null) {
            screenGraphics.setClip(0, 0, 176, 220);
            // The image is tiled every 2 pixels down the whole 220-pixel screen.
            for (int y = 0; y < 220; y += 2) {
                screenGraphics.drawImage(background2, 0, y, 0);
            }
        }
    }

    private static void drawDialog(int textId, boolean yes, boolean no) {
        if (!canDraw) {
            return;
        }
        drawBackground(0, 0);
        drawLocalizedText(screenGraphics, textId, 52, 3, 0, 1, 0);
        if (yes) {
            Engine.player.sprite.drawFrame(screenGraphics, 7, 0, 128, 206, 0, 0);
            drawLocalizedText(screenGraphics, gameState2 == 0x72 ? 0 : 0xBC, 154, 212, 1, 1, 0);
        }
        if (no) {
            Engine.player.sprite.drawFrame(screenGraphics, 6, 0, 0, 206, 0, 0);
            drawLocalizedText(screenGraphics, gameState2 == 0x33 && !cutsceneActive ? 0x14 : gameState2 == 0x78 ? 0xE : 0xBB, 19, 212, 1, 1, 0);
        }
    }

    private static void drawBackground(int x, int y) {
        int mode = 0;
        if (gameState2 == 3 || (gameState2 == 0x7C && cutsceneActive) || (gameState2 == 0x79 && cutsceneActive)) {
            mode = 1;
        }
        Engine.player.setAction(mode, false);
        Engine.player.sprite.drawSprite(screenGraphics, x, y, false, false, Engine.player.currentFrame, 0);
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
        centerText = true;
        textWidth2 = drawTextWidth(screenGraphics, text, textX, y + h / 2, 1, 4, 1);
        centerText = false;
        textX -= 3;
        // The scroll restarts from the right screen edge, x 176, once the text's right end passes
        // the bar's left edge.
        if (textX + textWidth2 < x) {
            textX = 176;
        }
    }

    private static int measureTextById(int id, int x, int y, int lineHeight, int unused, int flags, int color, int maxLines) {
        return measureTextBox(getString(id), x, y, lineHeight, unused, flags, color, maxLines);
    }

    private static int measureTextBox(String text, int x, int y, int lineHeight, int unused, int flags, int color, int maxLines) {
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
                        seg = new StringBuffer().append(seg).append(" ").append(((MIDlet) AppHost.midlet).getAppProperty(getString(0x180))).toString();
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
                    appProperty = ((MIDlet) AppHost.midlet).getAppProperty(getString(0x180));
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
            // The last character also closes a segment, but substring ends before it, so that
            // character is not measured.
            if (s.charAt(index) == '^' || index == s.length() - 1) {
                String part = "";
                if (start < index) {
                    part = s.substring(start, index);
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

    private static void drawProgress() {
        if (frame == 0) {
            return;
        }
        screenGraphics.setClip(0, 0, 176, 220);
        if (compactLayout) {
            fillScreen(0);
            screenGraphics.drawImage(logoImage, 88, 80, 0x11);
            // The compact layout shows a logo and offsets the progress value by 26.
            drawProgressBar(58, 165, 60, frame + 26, 56);
            return;
        }
        // The full-screen clear runs once per block, after which the flag is cleared.
        if (drawBlocked) {
            fillScreen(0x7236);
            drawBlocked = false;
        }
        drawPanel(19, 99, 138, 42, 4, 0x6C6973, 0xD2D2D6);
        drawLocalizedText(screenGraphics, 0xE0, 88, 114, 1, 0x4 | 0x1, 1);
        if (frame != 0) {
            drawProgressBar(48, 128, 80, frame, 30);
        }
    }


}
