package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds at most 23 sprites between configure calls, the array length. Positions and sizes are in
 * 1/256-pixel units.
 */
public final class SpriteRenderer {

    private int count;
    private int originX;   // viewport width
    private int originY;   // viewport height

    // ---- constants ----
    private static final int SCALE_ONE_BIAS = 0x1000; // 4096: limit of the band's normalized row position
    private static final int COS_REF        = 256;    // 1.0 in 8.8 fixed point

    // ---- storage ----
    private int[]     screenX  = new int[23];      // horizontal centers
    private int[]     screenY  = new int[23];      // vertical centers
    private short[]   halfWidth  = new short[23];
    private short[]   halfHeight = new short[23];
    private int[]     depth    = new int[23];      // camera-space z, sorted ascending
    private int[]     ids      = new int[23];      // sprite color
    private short[]   kinds    = new short[23];    // sprite kind

    // ---- working objects ----
    private Camera camera = new Camera();
    private Vec3   projected = new Vec3();

    public SpriteRenderer() {
        count = 0;
    }

    /**
     * Empties the sprite list. Call it before each batch of addSprite calls.
     */
    public final void configure(int cx, int cy, Camera m) {
        originX = cx;
        originY = cy;
        camera = m;
        count = 0;
    }

    /**
     * Adds a sprite. With isMine the position is mapped straight to the screen and appended;
     * otherwise it is projected through the camera, clipped to the viewport and inserted
     * sorted by depth. Sizes above 8 are scaled like the position.
     */
    public final void addSprite(int add, Vec3 pos, int halfW, int halfH,
                                int idColor, int baseScale, boolean isMine,
                                boolean isA, int amplifier) {
        int x, y, z, idx;

        if (isMine) {
            // simple orthographic style mapping, no camera
            if (isA) {
                // originX<<7 is half the viewport width in 1/256 pixels, so position zero lands at
                // the center: 176 gives 22528, which is 88 px. isA swaps the two axes.
                x = (pos.y << 8) / amplifier + (originX << 7);
                y = (pos.x << 8) / amplifier + (originY << 7);
            } else {
                x = (pos.x << 8) / amplifier + (originX << 7);
                y = (pos.y << 8) / amplifier + (originY << 7);
            }
            // With z=1 and idx=count these sprites are appended in call order, outside the depth
            // ordering.
            z = 1;
            // Sizes of 8 or less stay in whole pixels and are widened in draw. Larger ones are
            // 1/256-pixel radii and get scaled.
            if (halfW > (SCALE_ONE_BIAS>>9)) {
                halfW = (halfW << 8) / -amplifier;
                halfH = (halfH << 8) / -amplifier;
            }
            idx = count;
        } else {
            final int scaledBase = baseScale * originX;
            camera.transform(pos, projected); // camera-space in projected

            if (projected.z <= 0) return; // behind or level with the camera

            // perspective projection to screen
            x = (projected.x * scaledBase) / projected.z + (originX << 8) / 2;
            y = (projected.y * scaledBase) / projected.z + (originY << 8) / 2;
            z = projected.z;

            if (halfW > (SCALE_ONE_BIAS>>9)) {
                halfW = halfW * scaledBase / projected.z;
                halfH = halfH * scaledBase / projected.z;
            }

            // clip to viewport
            if (x < -halfW || x > (originX<<8) + halfW) return;
            if (y < -halfH || y > (originY<<8) + halfH) return;

            // depth sort: insert so arrays are sorted by z ascending
            idx = 0;
            int zi = count - 1;
            // idx ends past every entry with depth <= z, so sprites of equal depth keep their
            // insertion order.
            while (zi >= 0 && depth[idx] <= z) { idx++; zi--; }
            for (int j = count; j > idx; j--) {
                depth[j]    = depth[j - 1];
                screenX[j]  = screenX[j - 1];
                screenY[j]  = screenY[j - 1];
                halfWidth[j] = halfWidth[j - 1];
                halfHeight[j]= halfHeight[j - 1];
                ids[j]      = ids[j - 1];
                kinds[j]    = kinds[j - 1];
            }
        }

        // write at idx
        depth[idx]     = z;
        screenX[idx]   = x;
        screenY[idx]   = y;
        // The short casts keep only the low 16 bits, so scaled half sizes must stay within ±32767.
        halfWidth[idx] = (short)halfW;
        halfHeight[idx]= (short)halfH;
        ids[idx]       = idColor;
        kinds[idx]     = (short)add;
        count++;
    }

    /**
     * Draws a rounded shape as horizontal spans, clipped to the viewport.
     * The first fullRadius/256 of the rows use color, the rest a darker shade of it.
     */
    private final void drawSpriteBand(Graphics g, int centerX, int centerY,
                                      int width, int height,
                                      int color, int fullRadius) {
        int top = centerY - height;
        int bot = centerY + height;

        // Top rounds down and bottom rounds up to whole pixel rows: top 1000 becomes 768 and
        // bottom 2000 becomes 2048, giving 5 rows.
        int topScaled = top & ~0xFF;
        int botScaled = (bot + 255) & ~0xFF;

        // adv is the row's offset from the center, normalized so that ±4096 is the band's edge.
        // step moves it by one pixel row, 2^20/height per row.
        int adv = ((centerY - topScaled) * -(-1048576 / (height))) >> 8;
        int step = -1048576 / (height);
        int rows = (botScaled - topScaled) >> 8;

        // Rows above the screen are skipped, but adv still advances past them so the shape stays
        // aligned.
        if (topScaled < 0) {
            int cut = -(topScaled >> 8);
            adv += step * cut;
            rows -= cut;
            topScaled = 0;
        }
        if ((botScaled >> 8) > originY) {
            rows -= (botScaled >> 8) - originY;
        }

        int y0 = topScaled >> 8;
        int lightRows;
        int darkRows;

        if (rows > 3) {
            lightRows = (rows * fullRadius) >> 8;
            darkRows  = rows - lightRows;
            // With rows=10 and fullRadius=100 this gives 3 light and 7 dark rows, which become 4
            // and 6.
            if (lightRows < darkRows) {
                darkRows--; lightRows++;
            }
        } else {
            lightRows = rows;
            darkRows  = 0;
        }

        // draw the lit part first, then the darker part
        g.setColor(color);
        for (int pass = 2; pass > 0; pass--) {
            int spans = lightRows;
            while (spans-- > 0) {
                int w = 0;
                // Keeps (adv*adv)>>16 within 0..255 so the shade index stays in range: adv 0 gives
                // index 255, adv 4095 gives 0.
                if (adv > -SCALE_ONE_BIAS && adv < SCALE_ONE_BIAS) {
                    w = (FixedMath.falloff[255 - ((adv * adv) >> 16)] * width) >> 8;
                    g.drawLine((centerX - w) >> 8, y0, (centerX + w) >> 8, y0);
                }
                y0++;
                adv += step;
            }
            if (pass == 2) {
                // Keeps about 3/4 of each channel. The masks clear bits that would spill into the
                // neighbouring channel: 0xFF8040 becomes 0xBE6030.
                g.setColor(((color & 0xFEFEFE) >> 1) + ((color & 0xFCFCFC) >> 2));
                lightRows = darkRows;
            }
        }
    }

    /**
     * Both loops walk from the largest depth down, so nearer sprites are drawn last and end on
     * top.
     */
    public final void draw(Graphics g, int f) {
        // f=200 makes the shadow 200/256 as tall as the sprite and shifts it down by 112/256 of
        // halfHeight. depthScale caps at 256 for f <= 128.
        int shadowScale   = (f < 48) ? 48 : f;
        int heightScale   = COS_REF - f;
        int depthScale    = heightScale << 1;
        if (depthScale > COS_REF) depthScale = COS_REF;

        // draw shadows first
        for (int i = count - 1; i >= 0; i--) {
            if (halfWidth[i] > (SCALE_ONE_BIAS>>9)) {
                int yBase = screenY[i] + ((depthScale * halfHeight[i]) >> 8);
                int hBox  = (halfHeight[i] * shadowScale) >> 8;
                // A fullRadius of 256 puts every shadow row in the single shadow color.
                drawSpriteBand(g, screenX[i], yBase, halfWidth[i], hBox, 0x5000, COS_REF);
            }
        }

        // draw the actual bodies on top
        int fullRadius = (COS_REF + f) / 2;
        // fullRadius is (256+f)/2, so f=0 lights half the rows and f=256 lights all of them.
        for (int i = count - 1; i >= 0; i--) {
            if (halfWidth[i] > (SCALE_ONE_BIAS>>9)) {
                drawSpriteBand(g, screenX[i], screenY[i], halfWidth[i], halfHeight[i], ids[i], fullRadius);
            } else {
                // Small sizes are in pixels, and <<7 turns them into 1/256 pixels at half scale: 8
                // becomes 1024, which is 4 px. These sprites get no shadow.
                drawSpriteBand(g, screenX[i], screenY[i], halfWidth[i]<<7, halfHeight[i]<<7, ids[i], COS_REF);
            }
        }
    }
}
