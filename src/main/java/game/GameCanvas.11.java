package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static long elapsedTicks = 0L;
    public static int sceneIndex = 0;
    static boolean painting;
    public static byte[][] mapData;
    public static int gameState2;
    private static Image[] backgroundImages = new Image[4];
    private static DataBuffer dataPanelB;
    private static Image background2;
    private static DataBuffer dataPanelC = new DataBuffer();
    private static DataBuffer dataBuffer = new DataBuffer();
    private static Image arrowImage2;
    static Graphics screenBuffer;
    public static boolean followingTarget;
    public static int savedScoreA;
    public static int savedScoreB;
    public static int hintIndex;
    public static int cellSize;
    public static int attackTag;
    static int bonusTimerA;
    static int bonusTimerB;
    public static int barY;
    private static StringBuffer textBuffer;
    public static int coinCount;
    public static int indexC;
    public static int energy;
    public static int lives;
    public static int innerLeft;
    public static int innerTop;
    private static byte randomSeed;
    private static Random random;
    public static int sectionCount;
    public static byte[] sectionData;
    public static short[][] cellCounts;
    private static int extraSlots;
    private static byte[] actionBuffer;
    static byte[] audioData;
    private static String[] itemNames;
    static String[] names;
    public static String[][] nameTable;
    public static String[] unitNames;
    public static byte[][] cellFlags;
    public static byte[] cardBytes;
    private static byte[] levels;
    private static boolean canUpgrade;
    public static Player[] players;
    public static int currentSound;
    public static int soundMode;
    private static byte[][] boardCells;
    private static byte successCount;
    private static byte failCount;
    private static int choiceIndex;
    private static int currentTile;
    private static byte[] candidateBuf;
    private static int candidateCount;
    private static byte defaultOutcome;
    private static int rankLevel;
    private static boolean extraRule;
    public static boolean invert;

    // Whether the projection of (x, y) onto the segment's direction falls between its two ends.
    public static boolean crossesLine(int x, int y, int dragX, int dragY, int dstX, int dstY) {
        int dx = dragX - dstX;
        int dy = dragY - dstY;
        int k = dstX * x - dragX * x + dstY * y - dragY * y;

        // The two sides are projections of the segment ends onto the direction (dx, dy), each
        // offset by the point's projection; XOR is true when exactly one end lies ahead of the
        // point, so a point exactly level with an end counts as outside.
        return dx * dragX + dy * dragY + k > 0 ^ dx * dstX + dy * dstY + k > 0;
    }

    // Like crossesLine, but the point must also lie within margin of the line through the segment.
    public static boolean touchesSegment(int x, int y, int dragX, int dragY, int dstX, int dstY, int margin) {
        // A point equal to either endpoint counts as touching even though the projection test
        // below would reject it.
        if ((x == dragX && y == dragY) || (x == dstX && y == dstY)) {
            return true;
        }

        int dx = dragX - dstX;
        int dy = dragY - dstY;
        int k = dstX * x - dragX * x + dstY * y - dragY * y;

        if (dx * dragX + dy * dragY + k > 0 ^ dx * dstX + dy * dstY + k > 0) {
            // The cross product is the perpendicular distance times the segment length, so the
            // margin is scaled by the approximate length instead of dividing; this keeps the test
            // in integers.
            if (Math.abs(dx * y - dy * x + dstX * dragY - dragX * dstY) <= margin * GameCanvas.approxDistance(dx, dy)) {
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

    public static void bumpCell(int tag, int delta) {
        ++cellCounts[tag][delta];
    }

    public static void recordAction(int target) {
        ++extraSlots;
        Piece actor;
        if (GameCanvas.hintIndex == 99) {
            actor = GameState.fallbackPiece;
        } else if (Piece.focusPiece != null) {
            actor = Piece.focusPiece;
        } else if (Piece.activePiece != null && Piece.activePiece.unitType == 0 && Piece.secondaryPiece != null && Piece.secondaryPiece.actor.actorId == target) {
            actor = Piece.secondaryPiece;
        } else {
            actor = Piece.activePiece;
        }

        // The slot comes from the combined goal total, so each goal records one six-byte entry;
        // with 0 goals the index is -1 and the write below throws.
        int index = (GameState.pieceA.goals + GameState.pieceB.goals - 1);
        // The buffer holds at most 100 entries; later goals are silently dropped.
        if (index >= 100) {
            return;
        }

        actionBuffer[index * 6 + 0] = (byte) target;
        actionBuffer[index * 6 + 2] = (byte) actor.actor.actorId;
        if (GameCanvas.hintIndex == 3 || GameCanvas.hintIndex == 4) {
            actionBuffer[index * 6 + 3] = (byte) (GameCanvas.cellSize + 90);
        } else if (GameCanvas.hintIndex == 99) {
            actionBuffer[index * 6 + 3] = -1;
        } else {
            actionBuffer[index * 6 + 3] = (byte) GameCanvas.cellSize;
        }

        actionBuffer[index * 6 + 4] = (byte) GameCanvas.attackTag;
        int[] sizes = {45, 90, 15, 30};
        // Once cellSize reaches the cap for hints 1 to 4 (45, 90, 15, 30), the value is clamped to
        // that cap and the attack tag cleared; hints 3 and 4 add 90, so hint 3 at cellSize 20
        // stores 105.
        if (GameCanvas.hintIndex >= 1 && GameCanvas.hintIndex <= 4 && GameCanvas.cellSize >= sizes[GameCanvas.hintIndex - 1]) {
            actionBuffer[index * 6 + 3] = (byte) (sizes[GameCanvas.hintIndex - 1] + (GameCanvas.hintIndex >= 3 ? 90 : 0));
            actionBuffer[index * 6 + 4] = 0;
        }

        if (actor.actor.actorId == 0) {
            actionBuffer[index * 6 + 5] = -1;
            for (int i = 0; i < 16; ++i) {
                // Names are compared by reference, so this only matches when both sides hold the
                // same String object built by loadCells.
                if (GameCanvas.unitNames[actor.unitType] == GameCanvas.nameTable[0][i]) {
                    actionBuffer[index * 6 + 1] = cardBytes[0 + i * 12 + 8];
                }

                // A paired piece's card index is stored as the second actor, unless it is the
                // acting piece itself; the byte stays -1 when no match is found.
                if (Piece.pairedPiece != null && GameCanvas.unitNames[Piece.pairedPiece.unitType] == GameCanvas.nameTable[0][i] && Piece.pairedPiece != actor) {
                    actionBuffer[index * 6 + 5] = cardBytes[0 + i * 12 + 8];
                }
            }

        } else {
            actionBuffer[index * 6 + 1] = (byte) actor.unitType;
        }
    }

    private static void loadTextData() {
        GameCanvas.audioData = new byte[22000];
        readResource("/d", GameCanvas.audioData);
        parseStringTable();
    }

    private static void parseStringTable() {
        if (GameCanvas.itemNames == null) {
            GameCanvas.itemNames = new String[94];
        }

        for (int i = 0; i < 94; ++i) {
            // Records start at offset 94 and are 14 bytes apart; the three name bytes sit at
            // offset 3 in each record, so record 2 reads bytes 125 to 127.
            GameCanvas.itemNames[i] = new String(GameCanvas.audioData, 94 + 14 * i + 3, 3);
        }

    }

    private static void loadRecord(int item, int record, int cellTag) {
        // Record layout: text offset (2 bytes), length (1), three skipped bytes, four nibble
        // pairs, a score byte, then two flag bytes and a final nibble pair.
        int offset = 94 + 14 * record;
        short textOffset = (short) readInt16(GameCanvas.audioData, offset);
        offset += 2;
        int length = GameCanvas.audioData[offset++];
        GameCanvas.names[item] = readString(textOffset, length);
        offset += 3;
        // Each byte packs two variants: the high nibble is used when cellTag is 0, the low one otherwise
        int packed = GameCanvas.audioData[offset++] & 255;
        int highLevel = packed >> 4;
        int lowLevel = packed & 15;
        packed = GameCanvas.audioData[offset++] & 255;
        int highStat1 = packed >> 4;
        int lowStat1 = packed & 15;
        packed = GameCanvas.audioData[offset++] & 255;
        int highStat2 = packed >> 4;
        int lowStat2 = packed & 15;
        packed = GameCanvas.audioData[offset++] & 255;
        int highStat3 = packed >> 4;
        int lowStat3 = packed & 15;
        if (item == 0) {
            GameCanvas.savedScoreA = GameCanvas.audioData[offset++];
            GameState.pieceA.setScore(GameCanvas.savedScoreA);
        } else {
            GameCanvas.savedScoreB = GameCanvas.audioData[offset++];
            GameState.pieceB.setScore(GameCanvas.savedScoreB);
        }

        if (cellTag == 0) {
            levels[item] = (byte) highLevel;
            DataBuffer.setRecord(item, 19, highLevel, highStat1, highStat2, GameCanvas.bonusTimerB == 1, highStat3);
        } else {
            levels[item] = (byte) lowLevel;
            DataBuffer.setRecord(item, 19, lowLevel, lowStat1, lowStat2, GameCanvas.bonusTimerB == 1, lowStat3);
        }

        DataBuffer.setRecord(2, 6,
                             6, 6, 6, GameCanvas.bonusTimerA == 1, 0);
        // Cells must be loaded after the level fields and before the flags below; the flag bytes
        // follow directly in the record and offset is not advanced by loadCells.
        loadCells(item, record);
        byte flags = GameCanvas.audioData[offset++];
        // Each 2-bit field is stored inverted, so a raw 3 becomes 0 and a raw 0 becomes 3.
        cellFlags[item][0] = (byte) (3 - (flags >> 6 & 3));
        cellFlags[item][1] = (byte) (3 - (flags >> 4 & 3));
        cellFlags[item][2] = (byte) (3 - (flags >> 2 & 3));
        cellFlags[item][3] = (byte) (3 - (flags & 3));
        flags = GameCanvas.audioData[offset++];
        cellFlags[item][4] = (byte) (3 - (flags >> 4 & 3));
        // The second flag byte uses the opposite field order from the first: cell 4 takes bits 5-4
        // and cell 5 takes bits 7-6.
        cellFlags[item][5] = (byte) (3 - (flags >> 6 & 3));
        flags = GameCanvas.audioData[offset];
        cellFlags[item][6] = (byte) (flags >> 4 & 15);
        cellFlags[item][7] = (byte) (flags & 15);
    }

    private static int findRecordCode(int phase) {
        for (int i = 10; i >= 0; --i) {
            // Cell entries start at 1410 and are 6 bytes apart, 16 per phase; the type nibble is
            // the low half of the byte two past the text offset.
            int tag = 1410 + (phase * 16 + i) * 6;
            tag += 2;
            byte cellTyp = (byte) (GameCanvas.audioData[tag + 2] & 15);
            if (cellTyp == 4) {
                return i;
            }
        }

        // With no cell of type 4 among the first eleven, index 8 is returned.
        return 8;
    }

    private static void loadCells(int item, int record) {
        for (int i = 0; i < 16; ++i) {
            // Each item owns 192 bytes of cardBytes, 12 per cell for 16 cells.
            int base = item * 192 + i * 12;
            int pos = 1410 + 6 * (record * 16 + i);
            short textOffset = (short) readInt16(GameCanvas.audioData, pos);
            pos += 2;
            int packed = GameCanvas.audioData[pos] & 255;
            int length;
            // The high nibble of this byte is the name length and the low nibble is stored as the
            // cell type at offset 7.
            length = packed >> 4 & 15;
            ++pos;
            GameCanvas.nameTable[item][i] = readString(textOffset, length);
            int flags = GameCanvas.audioData[pos];
            cardBytes[base + 2] = (byte) (3 - (flags >> 6 & 3));
            cardBytes[base + 3] = (byte) (3 - (flags >> 4 & 3));
            cardBytes[base + 1] = (byte) (3 - (flags >> 2 & 3));
            cardBytes[base + 0] = (byte) (3 - (flags >> 0 & 3));
            ++pos;
            flags = GameCanvas.audioData[pos];
            cardBytes[base + 10] = (byte) (3 - (flags >> 6 & 3));
            cardBytes[base + 11] = (byte) (3 - (flags >> 4 & 3));
            cardBytes[base + 7] = (byte) (packed & 15);
            // In these three states the cell gets a random flag at offset 4; otherwise that byte
            // keeps its earlier value.
            if (GameCanvas.gameState2 == 103 || GameCanvas.gameState2 == 110 || GameCanvas.gameState2 == 104) {
                randomizeCellFlag(item, i);
            }

            cardBytes[base + 5] = (byte) (flags & 15);
            ++pos;
            cardBytes[base + 6] = GameCanvas.audioData[pos];
            cardBytes[base + 8] = (byte) i;
        }

    }

    private static void randomizeCellFlag(int item, int cell) {
        int base = item * 192 + cell * 12;
        // Roughly 50% get 1, 20% get 0 and 30% get 2.
        int roll = randomRange(1, 100);
        if (roll <= 50) {
            cardBytes[base + 4] = 1;
        } else if (roll <= 70) {
            cardBytes[base + 4] = 0;
        } else {
            cardBytes[base + 4] = 2;
        }
    }

    private static int readResource(String name, byte[] buffer) {
        InputStream in = null;

        try {
            in = (name.getClass().getResourceAsStream(new StringBuffer().append("/RF08").append(name).toString()));
            // A single read may return fewer bytes than the file holds; callers receive only that
            // count, or -1 on failure.
            int len = in.read(buffer);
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
            // String bytes live in a text area starting at offset 10434 of audioData, and each
            // byte maps directly to one char.
            buffer[i] = (char) (GameCanvas.audioData[offset + 10434 + i] & 255);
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
            in.read(buffer);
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
                in.read(sound, 0, offset);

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
        // Sound is off unless canUpgrade is set.
        if (!canUpgrade) {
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
            if (GameCanvas.currentSound == 2 && GameState.savedScoreA != 0) {
                // Index 2 loops 255 times when GameState.savedScoreA is nonzero, and index 0 plays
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

    private static byte resolveContact(int src, int dst) {
        if (src != currentTile && dst != currentTile) {
            // Ratings come from byte 0 of each cell; the step is one third of the winner's lead
            // over the midpoint, at least 1, then jittered by -2..2 and floored at 0. Ratings 9
            // and 3 give midpoint 6 and step 1 before jitter.
            int[] ratings = {boardCells[src][0], boardCells[dst][0]};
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
            if (choiceIndex > 2 && otherStep == step) {
                ++step;
            }

            int domPower = (int) readInt16(boardCells[src], 5);
            if (winner == 0) {
                domPower += step - otherStep;
            } else {
                domPower += otherStep - step;
            }

            // Bytes 5 and 6 hold a big-endian 16-bit power and byte 7 a running total; the loser's
            // power moves by the same amount the other way.
            boardCells[src][5] = (byte) ((domPower & 65280) >> 8);
            boardCells[src][6] = (byte) (domPower & 255);
            boardCells[src][7] += winner == 0 ? step : otherStep;
            int subPower = (int) readInt16(boardCells[dst], 5);
            if (winner == 0) {
                subPower += otherStep - step;
            } else {
                subPower += step - otherStep;
            }

            boardCells[dst][5] = (byte) ((subPower & 65280) >> 8);
            boardCells[dst][6] = (byte) (subPower & 255);
            boardCells[dst][7] += winner == 0 ? otherStep : step;
            // This compares the previous entry's totals with the new steps before the buffer slot
            // is overwritten; invert flips the result.
            boolean dominantLost = candidateBuf[candidateCount * 4 + 2] + candidateBuf[candidateCount * 4 + 3] > (byte) step + (byte) otherStep ^ invert;
            candidateBuf[candidateCount * 4 + 0] = (byte) src;
            candidateBuf[candidateCount * 4 + 1] = (byte) dst;
            candidateBuf[candidateCount * 4 + 2] = (byte) (winner == 0 ? step : otherStep);
            candidateBuf[candidateCount * 4 + 3] = (byte) (winner == 0 ? otherStep : step);
            ++candidateCount;
            if (rankLevel == 2 && choiceIndex >= 3 && extraRule) {
                // Outcome 3 favours src, 1 favours dst and 2 is a tie.
                return (byte) (readInt16(boardCells[src], 5) > 0 || readInt16(boardCells[src], 5) == 0 && dominantLost ? 3 : 1);
            } else {
                return (byte) (step > otherStep ? (winner == 0 ? 3 : 1) : (step == otherStep ? 2 : (winner == 0 ? 1 : 3)));
            }
        } else {
            // When either side is the current tile the real goal counts are used instead of random
            // steps.
            candidateBuf[candidateCount * 4 + 0] = (byte) src;
            candidateBuf[candidateCount * 4 + 1] = (byte) dst;
            int power = (int) readInt16(boardCells[src], 5);
            if (src == currentTile) {
                candidateBuf[candidateCount * 4 + 2] = (byte) GameState.pieceA.goals;
                candidateBuf[candidateCount * 4 + 3] = (byte) GameState.pieceB.goals;
                power += GameState.pieceA.goals - GameState.pieceB.goals;
            } else {
                candidateBuf[candidateCount * 4 + 3] = (byte) GameState.pieceA.goals;
                candidateBuf[candidateCount * 4 + 2] = (byte) GameState.pieceB.goals;
                power += GameState.pieceB.goals - GameState.pieceA.goals;
            }

            boardCells[src][5] = (byte) ((power & 65280) >> 8);
            boardCells[src][6] = (byte) (power & 255);
            boardCells[src][7] += src == currentTile ? successCount : failCount;
            power = (int) readInt16(boardCells[dst], 5);
            if (src == currentTile) {
                power += GameState.pieceB.goals - GameState.pieceA.goals;
            } else {
                power += GameState.pieceA.goals - GameState.pieceB.goals;
            }

            boardCells[dst][5] = (byte) ((power & 65280) >> 8);
            boardCells[dst][6] = (byte) (power & 255);
            boardCells[dst][7] += src == currentTile ? failCount : successCount;
            ++candidateCount;
            // The outcome for the other side mirrors defaultOutcome around 2, so 3 becomes 1.
            return (byte) (rankLevel == 2 && choiceIndex >= 3 && extraRule ? (readInt16(boardCells[src], 5) < 0 ? 1 : 3) : (src == currentTile ? defaultOutcome : 4 - defaultOutcome));
        }
    }

}
