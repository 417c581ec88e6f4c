package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: text and glyph drawing, replay packet recording and playback, key-state handling,
// the radar and colour routines, and small integer math utilities.
public final class GameCanvas extends Canvas implements Runnable {

    // ==================== STATIC FIELDS ====================
    public static long elapsedTicks = 0L;
    public static int gameState = 1;
    public static long frameDelay = 90000L;
    public static long defaultTimeLimit = frameDelay;
    public static int sceneIndex = 0;
    private static Graphics screenGraphics;
    public static boolean inWorldPass;
    static int[] cupDepths;
    static int[][] mapTiles;
    public static byte[][] mapData;
    public static int gameState2;
    private static Image[] backgroundImages = new Image[4];
    private static Image[] cornerImages = new Image[4];
    private static Image backgroundImage3;
    private static DataBuffer dataBuffer = new DataBuffer();
    public static boolean needsRedraw;
    private static boolean clipActive;
    static int clipLeft;
    static int clipRight;
    private static int[] keyHistory;
    public static long lastUpdate;
    protected static int originX;
    protected static int originY;
    private static Engine focusTarget;
    static short[] cellOrder;
    static Image[] cellImages;
    static int bonusTimerA;
    static int bonusTimerB;
    static int bonusTimerC;
    static int bonusTimerD = 0;
    public static int barX;
    private static StringBuffer textBuffer;

    // ==================== FONT DATA ====================
    static final byte[] glyphSpacing;
    static byte[] glyphMaxY;
    static byte[] offsetTable;
    static final int digitBase;
    static final int letterBase;
    static int textWidth;

    // ==================== PACKET/REPLAY FIELDS ====================
    private static short[] commandQueue;
    public static int queueReadPos;
    public static int queueWritePos;
    public static int replayReadPos;
    public static boolean queueWrapped;
    private static short[] packetBuffer;
    private static int packetLength;
    public static boolean blinkFlag;
    private static int packetCount;
    private static long[] keyPressTimes;

    // ==================== KEY INPUT FIELDS ====================
    public static int frameCount;
    public static int controlFlags;
    private static int releasedKeys;
    static int tapTimer;
    static int prevNewKeys;
    static int tapKeys;
    static int pendingKeys;
    private static int[] keyQueue;
    private static long[] keyQueueTimes;
    private static byte queueTail;
    private static byte queueHead;

    // ==================== RADAR/COLOR FIELDS ====================
    public static int highlightColor;
    public static int teamBLineColor;
    public static int highlightShade;
    public static int teamALineColor;
    private static boolean blinkOn2;
    private static Random random;

    // ==================== TEXT RENDERING ====================
    private static int drawText(Graphics graphics, String text, int start, int end, int x, int y, int align, int fontIndex, int layer) {
        if (text == null) {
            return 0;
        }
        graphics.setClip(0, 0, 176, 220);
        DataBuffer font;
        (font = DataBuffer.sprites[7 + fontIndex]).layer = layer;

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
                    if (!clipActive || x > clipLeft && x + advance < clipRight) {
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
                    if (!clipActive || x - 3 > clipLeft && x - 3 + 6 < clipRight) {
                        drawMarker(x, y + 2, 16753664, 16740608);
                    }
                } else {
                    graphics.setClip(0, 0, 176, 220);
                    if (c == 126) {
                        graphics.translate(0, 7);
                    }
                    Engine.instance.glyphSheet.draw(graphics, (c == 126) ? 13 : 33, 0, x + ((c == 126) ? 3 : 9), y, 0, 0, 0);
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
        // Characters above U+00FF are mapped by hand to the glyphs from 126 to 133. Any unlisted
        // one falls back to glyph 130, so the table lookup result is overwritten.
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
                    glyph = 130;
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
        final DataBuffer font = DataBuffer.sprites[7 + fontIndex];
        final int step = (fontIndex == 1) ? -1 : 0;
        while (i < length) {
            final char c;
            final int glyph;
            if ((glyph = charToGlyph(c = text.charAt(i))) == -1) {
                width += 4 + glyphSpacing[fontIndex];
            } else {
                width += glyphWidth(font, glyph) + step;
            }
            i++;
        }
        return width;
    }

    private static int glyphWidth(final DataBuffer font, final int glyph) {
        // The glyph index selects a frame. The first byte of that frame's 4-byte record gives the
        // width slot.
        final int index = font.indexTable[font.glyphIndex[glyph] << 2] & 0xff;
        return font.glyphWidths[index];
    }

    // ==================== PACKET/REPLAY FUNCTIONS ====================
    // true when the current frame is not recorded for replay
    private static boolean canSendPacket() {
        if (gameState == 4) {
            if (GameState.mode == 0) {
                return false;
            }
            if (GameState.phase == 11) {
                return false;
            }
            if (GameState.mode == 1 && GameState.phase == 0 && GameState.timer <= 14) {
                return false;
            }
        }
        return true;
    }

    private static void beginPacket() {
        if (canSendPacket()) {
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
        if (canSendPacket()) {
            return;
        }
        packetBuffer[packetLength++] = (short) ((spriteId << 8) + layer);
        packetBuffer[packetLength++] = (short) (x << 1 | (flipX ? 1 : 0));
        packetBuffer[packetLength++] = (short) (y << 1 | (flipY ? 1 : 0));
        packetBuffer[packetLength++] = (short) frame;
    }

    private static void commitPacket() {
        if (canSendPacket()) {
            return;
        }
        int remaining;
        // Free space in the ring when the write position is ahead of the read position, or before
        // anything has wrapped, counts the gap from the write position to the end plus the space
        // before the read position. For example, with read at 100 and write at 1000, 1290 - 1000 +
        // 100 = 390 shorts are free.
        if (!(queueReadPos >= queueWritePos && queueWrapped)) {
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
        queueWrapped = true;
    }

    /**
     * Playback runs only while key 68 is newly pressed or held, or while blinkFlag is set. Key 4,
     * or blinkFlag, steps forward; key 64 steps back. The return is true only when a forward step
     * reaches the newest packet, which also clears blinkFlag.
     */
    private static boolean playPacket() {
        try {
            if (!blinkFlag) {
                if (!isPressed(68)) {
                    if (!isHeld(68)) {
                        return false;
                    }
                }
            }
            if (blinkFlag) {
                // With blinkFlag set, this busy-waits 80 ms so that automatic forward playback
                // runs at a steady pace.
                for (long deadline = System.currentTimeMillis() + 80L; System.currentTimeMillis() < deadline; ) {
                }
            }
            if (!blinkFlag && !isPressed(4) && !isHeld(4)) {
                if (!blinkFlag && (isPressed(64) || isHeld(64))) {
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
                    blinkFlag = false;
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
                DataBuffer.sprites[spriteId].drawSprite(screenGraphics, x, y, flipX, flipY, frame, layer);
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
            DataBuffer.sprites[spriteId].drawSprite(screenGraphics, x, y, flipX, flipY, frame, layer);
            i += 4;
        }
    }

    // ==================== KEY INPUT SYSTEM ====================
    static void resetKeyState() {
        frameCount = 0;
        controlFlags = 0;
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
        // controlFlags holds keys newly down this frame, and releasedKeys holds keys newly up.
        // frameCount holds the current key state.
        controlFlags = (~frameCount & keys);
        releasedKeys = (frameCount & ~keys);
        frameCount = keys;
        ++tapTimer;
        if (controlFlags != 0) {
            // A double tap is the same new key again within 5 frames, or within 10 frames for key
            // 256. The tap is reported for one frame only, and the pair is then reset so a third
            // press starts over.
            if (prevNewKeys != 0 && (controlFlags == 256 && tapTimer < 10 || tapTimer < 5) && prevNewKeys == controlFlags) {
                tapKeys = controlFlags;
                prevNewKeys = 0;
            } else {
                tapTimer = 0;
                tapKeys = 0;
                prevNewKeys = controlFlags;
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
        if ((frameCount & mask) != 0x0) {
            return true;
        }
        return false;
    }

    static boolean hasNewKeys() {
        if (controlFlags != 0) {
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
        if (gameState != 4 || GameState.mode != 0) {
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
        if (gameState == 2 && (controlFlags & mask) != 0 && (controlFlags & 0x3100) != 0) {
            GameCanvas.playSound(9);
        }

        if ((controlFlags & mask) != 0x0) {
            return true;
        }
        return false;
    }

    static boolean isReleased(int mask) {
        if (gameState != 4 || GameState.mode != 0) {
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
        if (frameCount != 0) {
            return;
        }
        // When no cursor key is held, the hero's held direction is cleared.
        if (Hero.heldDirection != -1 && (pendingKeys & 0x3C000) == 0x0) {
            Hero.heldDirection = -1;
        }
        pushKey(pendingKeys);
        // The time is stored under the highest set bit of the combined key state, not of this key
        // alone.
        final int bitIndex = highestBitIndex(pendingKeys);
        keyPressTimes[bitIndex] = elapsedTicks;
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
            case 49: {
                return 128;
            }
            case 52: {
                return 64;
            }
            case 54: {
                return 4;
            }
            case 50: {
                return 1;
            }
            case 53: {
                return 256;
            }
            case 56: {
                return 16;
            }
            case 51: {
                return 2;
            }
            case 55: {
                return 32;
            }
            case 57: {
                return 8;
            }
            case 35: {
                return 512;
            }
            case 42: {
                return 2048;
            }
            case 48: {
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
            Hero hero;
            final Engine engine = hero = GameState.home.heroes[i];
            if (hero.state == 0 && engine != null) {
                // Positions are shifted right 12 bits onto a radar centred at (128, 194). The -1
                // centres the 2x2 marker.
                final int n2 = 128 + (engine.posX >> 12) - 1;
                final int n3 = 194 + (engine.posY >> 12) - 1;
                screenGraphics.setColor(teamALineColor);
                screenGraphics.drawRect(n2 - 1, n3 - 1, 2, 2);
                screenGraphics.setColor(teamBLineColor);
                screenGraphics.drawLine(n2, n3, n2, n3);
            }
        }
        for (int i = 0; i < 11; ++i) {
            Hero hero;
            final Engine engine = hero = GameState.away.heroes[i];
            if (hero.state == 0 && engine != null) {
                final int n4 = 128 + (engine.posX >> 12) - 1;
                final int n5 = 194 + (engine.posY >> 12) - 1;
                screenGraphics.setColor(highlightShade);
                screenGraphics.drawRect(n4 - 1, n5 - 1, 2, 2);
                screenGraphics.setColor(highlightColor);
                screenGraphics.drawLine(n4, n5, n4, n5);
            }
        }
        // The colour alternates on every call, so the player marker blinks at the frame rate.
        if (blinkOn2) {
            blinkOn2 = false;
            screenGraphics.setColor(16768134);
        } else {
            blinkOn2 = true;
            screenGraphics.setColor(15310398);
        }
        final Engine player = Engine.localPlayer;
        final int n6 = 128 + (player.posX >> 12) - 1;
        final int n7 = 194 + (player.posY >> 12) - 1;
        screenGraphics.fillRect(n6, n7, 4, 4);
        screenGraphics.setColor(13193474);
        screenGraphics.drawRect(n6 - 1, n7 - 1, 5, 5);
        if (GameState.target != null) {
            if (blinkOn2) {
                screenGraphics.setColor(4494062);
            } else {
                screenGraphics.setColor(4486894);
            }
            final int n8 = 128 + (((Engine) GameState.target).posX >> 12) - 1;
            final int n9 = 194 + (((Engine) GameState.target).posY >> 12) - 1;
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
}
