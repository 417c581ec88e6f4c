package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: rectangular modules cut from one image per palette, frames made of module
 * records, and animations over frames. Fonts are sheets whose frames are glyphs. The file format
 * is the one tools/make_resources.py writes (see its sheet()); the whole file is kept in data.
 */
public final class Sprite {

    public static Sprite[] slots;
    public static Image[] frames = new Image[74];

    // The kits stored by setKit for palettes 0..2: n, style, c1, c2, variant, c3.
    private static int[][] kits = new int[3][6];

    // drawRegion transforms as matrices {a, b, c, d}, (x, y) -> (a*x + b*y, c*x + d*y), in
    // TRANS_* order, so a frame transform can be combined with a record's own transform.
    private static final int[] MATRIX = {
        1, 0, 0, 1,     // TRANS_NONE
        1, 0, 0, -1,    // TRANS_MIRROR_ROT180
        -1, 0, 0, 1,    // TRANS_MIRROR
        -1, 0, 0, -1,   // TRANS_ROT180
        0, 1, 1, 0,     // TRANS_MIRROR_ROT270
        0, -1, 1, 0,    // TRANS_ROT90
        0, 1, -1, 0,    // TRANS_ROT270
        0, -1, -1, 0    // TRANS_MIRROR_ROT90
    };

    private static final int TRANS_NONE = 0;
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_ROT180 = 3;

    public int active;
    public int palette;
    public Image[][] images;
    public int index = -1;
    public byte[] data;
    public byte[] widths;
    public byte[] heights;
    public byte[] indexTable;
    public short[] frameRecordStart;

    private int[] moduleX;
    private int[] moduleY;
    // Actor steps through these: frame numbers, ticks per frame and the loop flag per animation.
    int[][] animFrames;
    int[][] animTicks;
    boolean[] animLoop;

    public Sprite() {
    }

    public static int transform(boolean flipH, boolean flipV) {
        if (flipH) {
            // Both flips together make a half turn; a vertical flip alone is a mirror plus a half
            // turn.
            return flipV ? TRANS_ROT180 : TRANS_MIRROR;
        }
        return flipV ? TRANS_MIRROR_ROT180 : TRANS_NONE;
    }

    public static void setKit(int item, int n, int style, int c1, int c2, boolean variant, int c3) {
        // The section 4 format has no recolouring rule, so the kit is only kept: each palette
        // image already is that kit's colouring.
        if (item < 0 || item >= kits.length) {
            return;
        }
        kits[item][0] = n;
        kits[item][1] = style;
        kits[item][2] = c1;
        kits[item][3] = c2;
        kits[item][4] = variant ? 1 : 0;
        kits[item][5] = c3;
    }

    public void load(String name) {
        release();
        try {
            InputStream stream = getClass().getResourceAsStream("/RF08" + name);
            // A missing resource leaves the sheet unloaded, the same as one that cannot be read.
            if (stream == null) {
                return;
            }
            // The whole file is read into memory because buildImages parses the header again and
            // decodes the PNGs straight from these bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            stream.close();
            byte[] bytes = out.toByteArray();

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // The header is a skipped byte, the palette count, the width and the height. Each
            // palette holds a colour and a PNG length; they are skipped here and read by
            // buildImages.
            in.readUnsignedByte();
            int paletteCount = in.readUnsignedByte();
            in.readUnsignedShort();
            in.readUnsignedShort();
            for (int p = 0; p < paletteCount; p++) {
                in.readInt();
                in.skipBytes(in.readInt());
            }

            int moduleCount = in.readUnsignedShort();
            int[] mx = new int[moduleCount];
            int[] my = new int[moduleCount];
            byte[] mw = new byte[moduleCount];
            byte[] mh = new byte[moduleCount];
            for (int m = 0; m < moduleCount; m++) {
                mx[m] = in.readUnsignedShort();
                my[m] = in.readUnsignedShort();
                mw[m] = (byte) in.readUnsignedByte();
                mh[m] = (byte) in.readUnsignedByte();
            }

            int frameCount = in.readUnsignedShort();
            // There are frameCount + 1 offsets. Frame f's records run from first[f] to first[f +
            // 1], and the last entry is the total record count.
            short[] first = new short[frameCount + 1];
            for (int f = 0; f <= frameCount; f++) {
                first[f] = (short) in.readUnsignedShort();
            }
            // Each record is 4 bytes: module, dx, dy (signed) and transform flags.
            byte[] records = new byte[(first[frameCount] & 0xffff) * 4];
            in.readFully(records);

            int animCount = in.readUnsignedShort();
            int[][] sequence = new int[animCount][];
            int[][] ticks = new int[animCount][];
            boolean[] loop = new boolean[animCount];
            for (int a = 0; a < animCount; a++) {
                // Bit 0 of the first byte is the loop flag, followed by the length. Each step is a
                // frame number and its ticks.
                loop[a] = (in.readUnsignedByte() & 1) != 0;
                int length = in.readUnsignedByte();
                sequence[a] = new int[length];
                ticks[a] = new int[length];
                for (int k = 0; k < length; k++) {
                    sequence[a][k] = in.readUnsignedShort();
                    ticks[a][k] = in.readUnsignedByte();
                }
            }

            // Fields are assigned only once everything has parsed, so a short file changes none of
            // them.
            moduleX = mx;
            moduleY = my;
            widths = mw;
            heights = mh;
            frameRecordStart = first;
            indexTable = records;
            animFrames = sequence;
            animTicks = ticks;
            animLoop = loop;
            data = bytes;
            buildImages();
        } catch (Throwable e) {
            // A sheet that cannot be read stays unloaded and draws nothing.
            release();
        }
    }

    public void release() {
        images = null;
        data = null;
    }

    public void prepare() {
        if (data == null) {
            return;
        }
        try {
            buildImages();
        } catch (Throwable e) {
            images = null;
        }
    }

    private void buildImages() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readUnsignedByte();
        int paletteCount = in.readUnsignedByte();
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        // This tracks the byte position in data so each PNG can be decoded in place: 6 header
        // bytes, then 8 per palette header.
        int offset = 6;
        Image[][] built = new Image[paletteCount][1];
        for (int p = 0; p < paletteCount; p++) {
            int argb = in.readInt();
            int length = in.readInt();
            offset += 8;
            if (length == 0) {
                // No PNG: the palette is one colour, alpha kept so that alpha 0 stays blank.
                int[] rgb = new int[width * height];
                for (int i = 0; i < rgb.length; i++) {
                    rgb[i] = argb;
                }
                built[p][0] = Image.createRGBImage(rgb, width, height, true);
            } else {
                built[p][0] = Image.createImage(data, offset, length);
                in.skipBytes(length);
                offset += length;
            }
        }
        images = built;
    }

    public int getFrameCount(int anim) {
        // Callers divide by this, so an unloaded sheet or unknown animation counts one frame.
        if (animFrames == null || anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
            return 1;
        }
        return animFrames[anim].length;
    }

    public void draw(Graphics g, int anim, int f, int x, int y, int transform, int anchor) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
            return;
        }
        int[] sequence = animFrames[anim];
        // f is taken modulo the animation's length.
        paint(g, sequence[f % sequence.length], x, y, transform, anchor, palette);
    }

    public void draw(Graphics g, int anim, int f, int x, int y, int transform, int anchor, int reserved) {
        draw(g, anim, f, x, y, transform, anchor);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor, int reserved) {
        paint(g, frame, x, y, transform, anchor, palette);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        paint(g, frame, x, y, transform, 0, palette);
    }

    public void drawFlipped(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame, int palette) {
        paint(g, frame, x, y, transform(flipH, flipV), 0, palette);
    }

    /**
     * Draws frame number frame with its origin at (x, y). Anchor 8 puts the frame's right edge at
     * x and anchor 1 its centre; anything else leaves the origin at x.
     */
    private void paint(Graphics g, int frame, int x, int y, int transform, int anchor, int pal) {
        Image[][] sheet = images;
        // frameRecordStart has one entry more than there are frames, so the last valid frame is
        // length - 2.
        if (sheet == null || frameRecordStart == null || frame < 0 || frame >= frameRecordStart.length - 1) {
            return;
        }
        if (pal < 0 || pal >= sheet.length) {
            // An unknown palette falls back to palette 0.
            pal = 0;
        }
        Image image = sheet[pal][0];
        int start = frameRecordStart[frame] & 0xffff;
        int end = frameRecordStart[frame + 1] & 0xffff;
        // Each matrix takes four entries of MATRIX.
        int t = (transform & 7) << 2;
        int a = MATRIX[t];
        int b = MATRIX[t + 1];
        int c = MATRIX[t + 2];
        int d = MATRIX[t + 3];

        // Anchoring right or centre needs the frame's horizontal extent after the transform.
        // Records spanning -8..8 shift x by 0 when centred and by -8 when right-anchored.
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int r = start; r < end; r++) {
                int i = r << 2;
                int m = indexTable[i] & 0xff;
                // Bit 2 of the flags marks a quarter-turned record, whose width and height swap.
                boolean turned = (indexTable[i + 3] & 4) != 0;
                int w = turned ? heights[m] : widths[m];
                int h = turned ? widths[m] : heights[m];
                int l = place(a, b, indexTable[i + 1], indexTable[i + 2], w, h);
                left = Math.min(left, l);
                // Along screen x the box spans w when the frame maps x onto x, and h otherwise.
                right = Math.max(right, l + (a != 0 ? w : h));
            }
            if (start < end) {
                x -= (anchor & Graphics.RIGHT) != 0 ? right : (left + right) / 2;
            }
        }

        for (int r = start; r < end; r++) {
            int i = r << 2;
            int m = indexTable[i] & 0xff;
            int own = indexTable[i + 3] & 7;
            int w = widths[m];
            int h = heights[m];
            if (w <= 0 || h <= 0) {
                continue;
            }
            // Size of the record as drawn; transforms 4..7 turn it a quarter.
            int dw = own >= 4 ? h : w;
            int dh = own >= 4 ? w : h;
            int dx = indexTable[i + 1];
            int dy = indexTable[i + 2];
            // combine applies the record's own transform inside the frame's, so a mirrored frame
            // mirrors each of its records too.
            g.drawRegion(image, moduleX[m], moduleY[m], w, h, combine(transform & 7, own),
                    x + place(a, b, dx, dy, dw, dh), y + place(c, d, dx, dy, dw, dh),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * One edge of a record box [dx, dx+w] x [dy, dy+h] after the frame transform row (p, q):
     * a mirrored axis makes dx become -dx-w.
     */
    private static int place(int p, int q, int dx, int dy, int w, int h) {
        // Example, with x mirrored: a box at dx 3 and width 10 spans 3..13 and becomes -13..-3.
        if (p != 0) {
            return p > 0 ? dx : -dx - w;
        }
        return q > 0 ? dy : -dy - h;
    }

    private static int combine(int outer, int inner) {
        int o = outer << 2;
        int i = inner << 2;
        // This is the product outer × inner, looked up again in MATRIX. The eight matrices are
        // closed under products, so for transforms 0..7 the fallback 0 is never reached. For
        // example, MIRROR with MIRROR gives NONE.
        int a = MATRIX[o] * MATRIX[i] + MATRIX[o + 1] * MATRIX[i + 2];
        int b = MATRIX[o] * MATRIX[i + 1] + MATRIX[o + 1] * MATRIX[i + 3];
        int c = MATRIX[o + 2] * MATRIX[i] + MATRIX[o + 3] * MATRIX[i + 2];
        int d = MATRIX[o + 2] * MATRIX[i + 1] + MATRIX[o + 3] * MATRIX[i + 3];
        for (int t = 0; t < 8; t++) {
            int k = t << 2;
            if (MATRIX[k] == a && MATRIX[k + 1] == b && MATRIX[k + 2] == c && MATRIX[k + 3] == d) {
                return t;
            }
        }
        return 0;
    }
}
