/*
 * Draws a racing game's heads-up display and loads the images it needs. loadImages fills the
 * shared images array from a packed data file and a per-language PNG, and every 2D draw method
 * reads from those slots. Text, digits and times are cut from 8x8 cells of a font sheet in slot 0,
 * with colour chosen by moving to a tinted copy of the font. Translucent and textured quads go
 * through M3G, reusing one static vertex buffer, camera, compositing mode and pair of appearances.
 * init3D must run before any quad is drawn, and loadImages before any image is drawn.
 * patchPaletteChunk rewrites colours inside PNG bytes and recomputes the chunk's CRC-32.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameHud
{

    /**
     * Slots 0 to 9 come from image.dat in file order, and slot 10 holds the per-language text
     * sheet. By use below: 0 is the 8x8 font, 1 holds 24-pixel digits, 2 is the speedometer dial,
     * 3 holds small digits, 4 and 5 are map panels, 6 is the gear gauge, 8 is the background and 9
     * is the background tile.
     */
    public static Image[] images = new Image[11];

    /**
     * Example: i = 3 loads all eleven images, and i = 1 loads only slots 0 and 9. A slot that is
     * not selected keeps its earlier image. Any exception ends loading silently, so slots after
     * the failure also keep their earlier images.
     */
    public static void loadImages(int i)
    {
        DataReader datain = new DataReader("image.dat");
        try
        {
            // Exactly ten entries are read in stream order. Skipping an unselected entry keeps the
            // reader aligned, so each image lands in the slot matching its position in the file.
            for(int index = 0; index < 10; ++index)
            {
                boolean flag = index == 0 || index == 9;
                // bit 1 loads the first and last image, bit 2 loads the rest
                boolean flag1 = !flag && (i & 2) == 0 || flag && (i & 1) == 0;
                if(flag1)
                    datain.skip();
                else
                {
                    byte abyte0[] = datain.readBytes();
                    images[index] = Image.createImage(abyte0, 0, abyte0.length);
                }
            }

            datain.close();
            // The text sheet belongs with the bit-2 group and is read from a resource, not from
            // image.dat.
            if((i & 2) != 0)
            {
                String s = "/text_";
                if(Screen.localization.isLanguage("fr"))
                    s += "fr.png";
                else
                    s += "en.png";
                images[10] = Image.createImage(s);
            }
        }
        catch(Exception ex)
        {
        }
        // Requests collection once the raw byte arrays from the file are no longer referenced.
        System.gc();
    }

    /**
     * Tiles slot 9 in a checkerboard from above the top edge down to y = i. Each row steps 48
     * pixels, and odd rows start 24 pixels further left. Nothing is drawn unless the tile is
     * exactly 24 pixels high.
     */
    public static void drawBackgroundTiles(Graphics graphics, int i)
    {
        int width = 24;
        int height = 24;
        // The shift binds after the subtraction, so this is half the leftover width minus one
        // tile. For a 176-wide screen: 176 - 168 = 8, 8 >> 1 = 4, and 4 - 24 = -20.
        int j = (Screen.screenWidth - width * (Screen.screenWidth / width) >> 1) - width;
        int k = i;
        // The same centring applies vertically. For i = 208: 208 - 192 = 16, 16 >> 1 = 8, and
        // after the next line k = -16.
        k = k - height * (k / height) >> 1;
        k = k - height;
        if(images[9] != null)
        {
            if(images[9].getHeight() == 24)
            {
                int l = k;
                int row = 0;
                for(; l <= i; l += height)
                {
                    int i1 = (row & 1) != 0 ? j - 24 : j;
                    for(; i1 <= Screen.screenWidth; i1 += 48)
                        graphics.drawImage(images[9], i1, l, 20);

                    row++;
                }

            }
        }
    }

    /**
     * ai holds (old RGB, new RGB) pairs starting at index id. The bytes must contain a PLTE chunk;
     * otherwise the scan runs past the end of the array and throws. Each palette entry takes the
     * first pair whose old colour matches it. Scanning stops once max entries have changed, so
     * with one pair only the first matching entry is recoloured.
     */
    static void patchPaletteChunk(byte abyte0[], int ai[], int id)
    {
        int len;
        int j;
        int k;
        int off;
        for(off = 0; abyte0[off] != 80 || abyte0[off + 1] != 76 || abyte0[off + 2] != 84 || abyte0[off + 3] != 69; off++);
        // end of the PLTE data, where its CRC is stored
        len = off + (abyte0[off - 4] << 24 | 0xff0000 & abyte0[off - 3] << 16 | 0xff00 & abyte0[off - 2] << 8 | 0xff & abyte0[off - 1]) + 4;
        int start = off + 4;
        j = start;
        k = 0;
        // Number of pairs supplied, which also caps how many palette entries are rewritten.
        int max = ai.length - id >> 1;

        while(j < len && k < max)
        {
            // Palette entries are 3-byte RGB triples, packed here as 0xRRGGBB to compare against
            // the pairs.
            int toReplace = (0xff & abyte0[j]) << 16 | (0xff & abyte0[j + 1]) << 8 | 0xff & abyte0[j + 2];

            int replace;
            for(int i1 = id; i1 < ai.length; i1 += 2)
            {
                if(ai[i1] != toReplace)
                    continue;

                replace = ai[i1+1];
                abyte0[j] = (byte)(replace >>> 16);
                abyte0[j + 1] = (byte)(replace >> 8 & 0xff);
                abyte0[j + 2] = (byte)(replace & 0xff);
                k++;
                break;
            }
            j += 3;
        }
        
        // Covers the 4 type bytes plus all palette data, beginning at off.
        byte data[] = new byte[(len - start) + 4];
        System.arraycopy(abyte0, start - 4, data, 0, data.length);
        
        int crc = computeCrc(data, data.length); // crc uses "type" too
        // The CRC is written big-endian into the 4 bytes after the chunk data, as PNG stores it.
        abyte0[len] = (byte)(crc >> 24);
        abyte0[len + 1] = (byte)(crc >> 16);
        abyte0[len + 2] = (byte)(crc >> 8);
        abyte0[len + 3] = (byte)crc;
    }

    /**
     * Lookup table for the reflected CRC-32 polynomial 0xEDB88320, the checksum PNG chunks use. It
     * is filled lazily on first use.
     */
    static int []  crcTable = new int[256];
    static int crcTableReady = 0;

    private static void initCrcTable()
    {
        int i;

        for(int n=0; n < 256; n++)
        {
            i = n;
            for(int k=0; k < 8; k++)
                i = (i&1)!=0 ? (0xedb88320^(i>>>1)) : (i>>>1);
 
            crcTable[n] = i;
        }

        crcTableReady = 1;
            
    }

    private static int ucrc(int crc, byte buf[], int len)
    {
        int i;

        if (crcTableReady == 0) initCrcTable();
        for (i = 0; i < len; i++) {
            // buf[i] is sign-extended, but the mask keeps only the low 8 bits, so negative bytes
            // index the table correctly.
            crc = crcTable[(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc;

    }

    private static int computeCrc(byte abyte0[], int len)
    {
        // The register starts at all ones and the result is inverted, as standard CRC-32 requires.
        return ucrc(-1, abyte0, len) ^ -1;
    }

    /**
     * Shared M3G state reused by every quad draw, so each call overwrites the geometry of the
     * previous one. Both appearances share the one compositing object, so a blending change
     * affects both.
     */
    final static Camera camera = new Camera();
    final static CompositingMode compositing = new CompositingMode();
    /**
     * Four vertices of three 16-bit components. The z entries of positionData are never set and
     * stay 0.
     */
    final static VertexArray positions = new VertexArray(4, 3, 2);
    final static VertexArray texCoords = new VertexArray(4, 2, 2);
    final static VertexBuffer vertexBuffer = new VertexBuffer();
    final static short[] positionData = new short[12];
    final static short[] texCoordData = {0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * One strip of four vertices in top-left, top-right, bottom-left, bottom-right order, which
     * gives the two triangles of a rectangle.
     */
    final static TriangleStripArray stripArray = new TriangleStripArray(0, new int[] { 4 });
    final static Appearance appearance = new Appearance();
    final static Appearance textureAppearance = new Appearance();

    /**
     * Converts a top-left-origin, y-down screen rectangle into the camera's centred, y-up units.
     * Example with screen height 208, y = 16 and height = 60: 208 - 76 - 104 = 28 for the bottom
     * edge, and 88 for the top. Mode i selects the blend, and the colour goes in as the vertex
     * buffer's default colour.
     */
    public static void drawColoredQuad(Graphics3D graphics3d, int i, int color, int x, int y, int width, int height)
    {
        setupViewport(graphics3d);
        int yOffset = Screen.instance.getHeight() - (y + height) - (Screen.instance.getHeight() >> 1);
        int xOffset = x - (Screen.instance.getWidth() >> 1);
        positionData[0] = positionData[6] = (short) xOffset;
        positionData[1] = positionData[4] = (short) (yOffset + height);
        positionData[3] = positionData[9] = (short) (xOffset + width);
        positionData[7] = positionData[10] = (short) yOffset;
        positions.set(0, 4, positionData);
        vertexBuffer.setPositions(positions, 1.0F, null);
        int blending = 64;
        int alpha = 0;
        int argb = color;

        // The values are M3G CompositingMode constants: 64 ALPHA, 65 ALPHA_ADD, 68 REPLACE. Modes
        // 0 and 1 use half alpha, and mode 3 draws opaque.
        if(i == 0)
        {
            blending = 64;
            alpha = 0x7f000000;
        } else
        if(i == 1)
        {
            blending = 65;
            alpha = 0x7f000000;
        } else
        if(i == 3)
        {
            blending = 68;
            alpha = 0xff000000;
        } else
        {
            // black, with the colour's average brightness as alpha
            blending = 64;
            alpha = color;
            int rgb = alpha & 0xffffff;
            alpha = rgb;
            alpha = 0xff & alpha >> 16;
            int gray = 0xff & rgb >> 8;
            int blue = 0xff & rgb;
            // Example: colour 0x306090 averages (48 + 96 + 144) / 3 = 96, so the quad is black
            // with alpha 0x60.
            int avg = (alpha + gray + blue) / 3;
            alpha = avg << 24;
            argb = 0;
        }
        compositing.setBlending(blending);
        // Keeps the RGB bits and puts the chosen alpha in the top byte.
        argb &= 0x00FFFFFF;
        argb |= alpha;
        vertexBuffer.setDefaultColor(argb);
        graphics3d.render(vertexBuffer, stripArray, appearance, null);
    }

    /**
     * Runs on every quad draw. With init3D's parallel camera sized to the screen, one unit equals
     * one pixel and the origin sits at the screen centre.
     */
    private static void setupViewport(Graphics3D graphics3d)
    {
        graphics3d.setViewport(0, 0, Screen.instance.getWidth(), Screen.instance.getHeight());
        graphics3d.setCamera(camera, null);
    }

    /**
     * Argument i is not passed on, so every call uses blending 68 (REPLACE).
     */
    public static void drawTexturedQuad(Graphics3D graphics3d, int i, int x, int y, int width, int height, int u, int v, int u_w, int v_h)
    {
        drawTexturedQuadImpl(graphics3d, x, y, width, height, u, v, u_w, v_h, 68);
    }

    /**
     * Precondition: init3D has set a texture on textureAppearance. If it has not, getTexture(0)
     * returns null and this throws. u and v are in texel pixels.
     */
    private static void drawTexturedQuadImpl(Graphics3D graphics3d, int i, int j, int k, int l, int i1, int j1, int k1, int l1, int j2)
    {
        Appearance appearance1 = textureAppearance;
        setupViewport(graphics3d);
        Image2D i2d = appearance1.getTexture(0).getImage();
        int texWidth = i2d.getWidth();
        int texHeight = i2d.getHeight();
        // Integer division. Texture coordinates are scaled by 1/texWidth below, so multiplying v
        // by width/height turns a pixel row into a fraction of the height. Example for 256x128: v
        // = 64 becomes 128/256 = 0.5.
        int imageRatio = texWidth / texHeight;
        int j3 = Screen.instance.getHeight() - (j + l) - (Screen.instance.getHeight() >> 1); // y
        int k3 = i - (Screen.instance.getWidth() >> 1); // x
        positionData[0] = positionData[6] = (short) k3; // x
        positionData[1] = positionData[4] = (short) (j3 + l); // y + height
        positionData[3] = positionData[9] = (short) (k3 + k); // x + width 
        positionData[7] = positionData[10] = (short) j3; // y
        positions.set(0, 4, positionData);
        vertexBuffer.setPositions(positions, 1.0F, null);
        texCoordData[0] = texCoordData[4] = (short) i1; // u
        texCoordData[1] = texCoordData[3] = (short) (imageRatio * j1); // v * (texWidth/texHeight)
        texCoordData[2] = texCoordData[6] = (short) (i1 + k1); // u + w
        texCoordData[5] = texCoordData[7] = (short) (imageRatio * (j1 + l1)); // (v + h) * ratio
        texCoords.set(0, 4, texCoordData);
        vertexBuffer.setTexCoords(0, texCoords, 1.0F / texWidth, null);
        // Blending changes only when it differs, because the compositing object is shared with
        // drawColoredQuad.
        if(compositing.getBlending() != j2)
            compositing.setBlending(j2);
        graphics3d.render(vertexBuffer, stripArray, appearance1, null);
    }

    public static void drawImageRegion(Graphics graphics, int i, int x, int y, int u, int v, int w, int h)
    {
        Image image = images[i];

        // Anchor 20 is TOP | LEFT and transform 0 is TRANS_NONE, so (x, y) is the region's
        // top-left corner.
        graphics.drawRegion(image, u, v, w, h, 0, x, y, 20);
    }

    public static void drawGlyphCell(Graphics graphics, int i, int j, int k)
    {
        // The font sheet has 16 cells of 8 pixels per row. Example k = 82: column 2 and row 5,
        // giving u = 16 and v = 40.
        int u = (k % 16) * 8;
        int v = (k / 16) * 8;

        graphics.drawRegion(images[0], u, v, 8, 8, 0, i, j, 20);
    }

    private static int rpm = 0;
    private static int speed = 0;

    /**
     * Draws the dial 9 pixels from the right edge and 1 from the bottom. The needle is half the
     * dial's width long and starts at the dial centre. Trig results are scaled by 4096, which the
     * divisions undo.
     */
    private static void drawSpeedometer(Graphics graphics)
    {
        int i = images[2].getWidth();
        int j = images[2].getHeight();
        int k = Screen.screenWidth - i - 9;
        int l = Screen.screenHeight - j - 1;
        graphics.drawImage(images[2], k, l, 20);
        // This maps an rpm in the range 0..4000 onto the 1024 units of a quarter turn of the
        // trig tables, then adds a fixed offset.
        int i1 = (rpm * 1024) / 4000;
        // Example: rpm 2000 gives 512, so the angle is 2816.
        int j1 = 2304 + i1;
        int k1 = (((i>>1) * Trig.sin(j1)) / 4096);
        int l1 = (-(images[2].getWidth() >> 1) * Trig.cos(j1)) / 4096;
        int i2 = k + (images[2].getWidth() >> 1);
        int j2 = l + (images[2].getHeight() >> 1);
        int k2 = i2 + 10;
        int l2 = j2 + 26;
        graphics.setColor(16776992);
        graphics.drawLine(i2, j2, i2 + k1, j2 + l1);
        int i3 = speed;
        // Digits are drawn right to left, 8 pixels apart, starting 10 pixels right of the dial
        // centre. Only the last three digits of speed appear.
        for(int digit = 0; digit < 3; digit++)
        {
            drawImageRegion(graphics, 3, k2, l2, 8 * (i3 % 10), 0, 7, 9);
            i3 /= 10;
            k2 -= 8;
        }

        k2 = i2 + 18;
        l2 = j2 + 26;
        drawImageRegion(graphics, 3, k2, l2, 96, 0, 23, 8);
        if(RaceController.instance != null)
            drawImageRegion(graphics, 3, k2 + 11, l2 - 13, 8 * RaceController.instance.gear, 0, 8, 9);
    }

    public static void setSpeedometer(int speed, int rpm)
    {
        GameHud.speed = speed;
        GameHud.rpm = rpm;
    }

    private static void drawStats(Graphics graphics)
    {
        int x = 10 + images[4].getWidth();
        // Splits the width left after the map panel and the fixed-width items into three equal
        // gaps.
        int gap = (Screen.screenWidth - x - 88 - 48) / 3;
        x += gap;

        drawImageRegion(graphics, 10, x, 29, 80, 16, 80, 8);
        // Clamped to 0..99 so it fits the two 24-pixel digit cells.
        int i = Game.timer / 30;
        if(i < 0)
            i = 0;
        if(i > 99)
            i = 99;
        drawImageRegion(graphics, 1, x, 37, (i / 10) * 24, 0, 24, 24);
        x += 22;
        drawImageRegion(graphics, 1, x, 37, (i % 10) * 24, 0, 24, 24);
        x += 22 + gap;

        drawImageRegion(graphics, 10, x + 8, 29, 0, 24, 80, 8);
        int j = 0;
        if(RaceController.instance != null)
            j = RaceController.instance.place;
        drawImageRegion(graphics, 1, x, 37, (j / 10) * 24, 0, 24, 24);
        x += 22;
        drawImageRegion(graphics, 1, x, 37, (j % 10) * 24, 0, 24, 24);
        x += 22;

        // Separator cell at u = 160, followed by the field size in smaller 16-pixel digits.
        drawImageRegion(graphics, 1, x, 45, 160, 24, 16, 16);
        x += 16;
        j = Game.fieldSize;
        drawImageRegion(graphics, 1, x, 45, (j / 10) * 16, 24, 16, 16);
        x += 16;
        drawImageRegion(graphics, 1, x, 45, (j % 10) * 16, 24, 16, 16);
    }

    private static void drawPlayerStatus(Graphics graphics)
    {
        // Draws the map panel, then one rival pointer in yellow (0xFFFF00), then the player's
        // pointer in red (0xFF0000). The player's pointer is drawn last so it sits on top.
        if(Game.level < 3)
            graphics.drawImage(images[5], 10, 21, 20);
        else
            graphics.drawImage(images[4], 10, 21, 20);
        if(RaceController.instance != null)
        {
            RaceController player = RaceController.instance;
            // Example: place 3 gives i = 1, so the first active racer found is passed over and the
            // second one is marked.
            int i = player.place - 2;
            Racer racers[] = Racer.racers;
            // Racer slots are scanned from 10 down to 0. Only racers with state 1 are counted, and
            // the pointer goes on the one reached when the place-derived count runs out.
            for(int ia = 10; ia >= 0; ia--)
            {
                Racer ck = racers[ia];
                if(ck != null && ck.active == 1)
                {
                    if(i <= 0)
                    {
                        // Before phase 2, a racer found in slots 5 and up gets no pointer.
                        if(Game.phase < 2 && ia >= 5)
                            break;

                        drawPointer(graphics, ck, 16776960);
                        break;
                    }

                    i--;
                }
            }

            drawPointer(graphics, player, 16711680);
        }
    }

    public static void drawText(Graphics graphics, int x, int y, int text)
    {
        // Draws in white. text is a time value that drawTime formats.
        drawTime(graphics, null, x, y, 16777215, text);
    }

    /**
     * Shared buffers of character codes drawn as m'ss"mmm. drawTime overwrites timeDigits in place
     * on each call.
     */
    static final int[] timeDigits = new int[] {'0','\'','0','0','\"','0','0','0'};
    static final int[] emptyDigits = new int[] {'-','\'','-','-','\"','-','-','-'};

    public static void drawTime(Graphics graphics, Graphics3D graphics3d, int x, int y, int flags, int time)
    {
        // time is in milliseconds. Example: 83456 gives 1 minute, 23 seconds and 456 ms, drawn as
        // 1'23"456.
        int minutes = time / 1000;
        int seconds = minutes % 60;
        minutes /= 60;
        int millis = time % 1000;
        timeDigits[0] = '0' + minutes;
        timeDigits[2] = '0' + seconds / 10;
        timeDigits[3] = '0' + seconds % 10;
        timeDigits[5] = '0' + millis / 100;
        timeDigits[6] = '0' + (millis / 10) % 10;
        timeDigits[7] = '0' + millis % 10;
        drawTextAtWithDevice(graphics, graphics3d, x, y, flags, timeDigits);
    }

    private static void drawMeters(Graphics graphics)
    {
        // Best lap and best time sit along the top, indexed by Game.level - 1, so level must be at
        // least 1. Lap times are listed at the bottom left.
        int x = 10 + images[4].getWidth();
        int gap = (Screen.screenWidth - x - 128) / 3;
        x += gap;
        int i = 0;

        drawImageRegion(graphics, 10, x + 8, 6, 0, 0, 80, 8);
        drawText(graphics, x, 14, Config.bestLaps[Game.level - 1]);

        x += 64 + gap;

        drawImageRegion(graphics, 10, x + 8, 6, 80, 0, 80, 8);
        drawText(graphics, x, 14, Config.bestTimes[Game.level - 1]);

        int y = Screen.screenHeight - 61;
        drawImageRegion(graphics, 10, 34, y, 0, 8, 80, 8);
        y += 13;
        if(RaceController.instance != null)
            i = RaceController.instance.checkpointIndex;

        // The index is clamped to Game.laps so the loop below never reads lap scores past the
        // number of laps.
        if(i >= Game.laps)
            i = Game.laps;

        for(int j = 0; j < Game.laps; j++)
        {

            // While no RaceController exists, i stays 0, so this branch never reads lapScores.
            // Laps not yet reached show dashes.
            if(j < i)
                drawText(graphics, 34, y, RaceController.instance.lapScores[j]);
            else
                drawTextAt(graphics, 34, y, emptyDigits);

            y += 10;
        }

    }

    private static void drawGauge(Graphics graphics)
    {
        int i = Screen.screenHeight - 62;
        // Gear 1 selects row 0. The highlight copies that gear's 8-pixel row from column 0 over
        // the dimmed 24x48 gauge taken from column 24.
        int j = RaceController.instance != null ? RaceController.instance.gear - 1 : 0;
        drawImageRegion(graphics, 6, 3, i, 24, 0, 24, 48);
        drawImageRegion(graphics, 6, 3, i + j * 8, 0, j * 8, 24, 8);
    }

    private static boolean wrongWay = false;

    private static void drawWrongWay(Graphics graphics)
    {
        if(wrongWay)
        {
            // Centres the 104-pixel banner over a black backing that extends 8 pixels on each
            // side. Its top sits 64/180 of the view height below viewY.
            int x = (Screen.screenWidth - 104) >> 1;
            int y = Screen.viewY + (Screen.viewHeight << 6) / 180;
            graphics.setColor(0x000000);
            graphics.fillRect(x - 8, y - 4, 104 + 16, 23);
            drawImageRegion(graphics, 10, x, y, 0, 97, 104, 15);
        }
    }

    public static void setWrongWay(boolean flag)
    {
        wrongWay = flag;
    }

    public static void drawOverlay(Graphics graphics)
    {
        drawWrongWay(graphics);
    }

    public static void drawHud(Graphics graphics, Graphics3D graphics3d)
    {
        // Later draws cover earlier ones where they overlap.
        drawPlayerStatus(graphics);
        drawSpeedometer(graphics);
        drawGauge(graphics);
        drawStats(graphics);
        drawMeters(graphics);
    }

    public static void drawCursor(Graphics graphics, boolean animate)
    {
        if(animate)
        {
            int x = Screen.screenWidth - 8 - 1;
            int y = 1;
            // Glyph 82 of the font sheet, in the top-right corner.
            drawGlyphCell(graphics, x, y, 82);
        }
    }

    private static int countdown = -1;

    public static void drawCountdown(Graphics graphics)
    {
        // A negative countdown hides the countdown. A value of 0 shows a wide 48x24 image,
        // and higher values pick a 24-pixel digit cell.
        if (countdown < 0) return;

        int x;
        int y = Screen.viewY + (Screen.viewHeight / 2) - (24>>1);

        if(countdown > 0) {
            x = Screen.viewX + ((Screen.viewWidth - 24) >> 1);
            // Example: countdown 3 takes the digit cell at u = 72 in slot 1.
            drawImageRegion(graphics, 1, x, y, countdown * 24, 0, 24, 24);
        } else {
            x = Screen.viewX + (Screen.viewWidth / 2) - 24;
            drawImageRegion(graphics, 10, x, y, 0, 52, 48, 24);
        }
    }

    public static void setCountdown(int i)
    {
        countdown = i;
    }

    public static void drawTitle(Graphics graphics)
    {
        // Centres a 160x20 region of the text sheet in the view.
        drawImageRegion(graphics, 10, Screen.viewX + ((Screen.viewWidth - 160) >> 1), Screen.viewY + ((Screen.viewHeight - 20) >> 1), 0, 76, 160, 20);
    }

    public static void releaseBackground()
    {
        // Frees the background so drawBackground skips it. A loadImages call with bit 2 loads it
        // again.
        images[8] = null;
        System.gc();
    }

    public static void drawBackground(Graphics graphics, int x, int y)
    {
        if(images[8] != null)
            graphics.drawImage(images[8], x, y, 20);
    }

    public static void drawTextAt(Graphics graphics, int x, int y, Object text)
    {
        drawString(graphics, x, y, 16777215, text, false);
    }

    public static void drawTextAtWithDevice(Graphics graphics, Graphics3D graphics3d, int x, int y, int flags, Object text)
    {
        drawString(graphics, x, y, flags, text, false);
    }

    /**
     * text must be a String or an int[] of character codes. Anything else fails in the cast before
     * the try and reaches the caller. Inside the loop, any exception ends drawing silently. Each
     * character maps to an 8x8 cell of slot 0 by (sx, sy) in pixels.
     */
    private static void drawString(Graphics graphics, int x, int y, int flags, Object text, boolean vertical)
    {
        String s = null;
        int ai[] = null;
        int length;

        if(text instanceof String)
        {
            s = (String)text;
            length = s.length();
        } else
        {
            ai = (int[])text;
            length = ai.length;
        }
        int index = 0;
        int sx = 0;
        int sy = 0;
        // set after drawing an accented letter's base; the accent is drawn next at the same spot
        boolean flag = false;

        try
        {
            int i1 = 0;
            while(i1 < length)
            {
                // Second pass for an accented letter: the accent cell is in row 32 at column 8 +
                // index, and x stays the same because i1 was not advanced.
                if(flag)
                {
                    sx = 8 * (8 + index);
                    sy = 32;
                    flag = false;
                } else
                {                   
                    index = s != null ? (int)s.charAt(i1) : ai[i1];
                    if('0' <= index && index <= '9') // digits
                    {
                        sy = 0;
                        sx = (index - 48) * 8;
                    } else
                    if('A' <= index && index <= 'Z') // uppercase
                    {
                        // Letters follow the digits as cells 10 to 35. Example: 'A' maps to (80,
                        // 0), and 'Z' maps to (24, 16).
                        index -= 65;
                        index += 10;
                        sy = (index / 16) * 8;
                        sx = (index % 16) * 8;
                    } else
                    if('!' <= index && index <= '/') // special chars
                    {
                        // Punctuation '!' to '/' maps to cells 37 to 51. Example: '!' maps to (40,
                        // 16).
                        index -= 33;
                        index += 37;
                        sy = (index / 16) * 8;
                        sx = (index % 16) * 8;
                    } else
                    if(':' <= index && index <= '?') // special chars2
                    {
                        sy = 24;
                        sx = (index - 58 + 4) * 8;
                    } else
                    if('[' <= index && index <= ']') // special chars3
                    {
                        sy = 24;
                        sx = (index - 91 + 11) * 8;
                    } else
                    {
                        // other symbols and accented chars
                        sx = 112;
                        sy = 16;
                        switch(index)
                        {
                        default:
                            break;

                        case 32: // ' '
                            // A space only advances x by 8 and draws nothing.
                            i1++;
                            x += 8;
                            continue;

                        case 64: // '@'
                            sx = 80;
                            sy = 24;
                            break;

                        case 94: // '^'
                            sx = 0;
                            sy = 40;
                            break;

                        case 99: // 'c'
                            sx = 32;
                            sy = 16;
                            break;

                        case 102: // 'f'
                            sx = 16;
                            sy = 32;
                            break;

                        case 124: // '|'
                            sx = 8;
                            sy = 40;
                            break;

                        case 161: // '¡'
                            sx = 120;
                            sy = 32;
                            break;

                        case 170: // 'ª'
                            sx = 112;
                            sy = 32;
                            break;

                        case 176: // '°'
                            sx = 96;
                            sy = 32;
                            break;

                        case 191: // '¿'
                            sx = 104;
                            sy = 32;
                            break;

                        case 196: // 'Ä'
                            // Moves the diaeresis letters onto offset 3. Ä, Ë, Ï, Ö and Ü
                            // therefore all use accent cell 11, and the grave forms all use cell
                            // 8.
                            index--;
                        case 192: // 'À'
                        case 193: // 'Á'
                        case 194: // 'Â'
                            sx = 24;
                            sy = 32;
                            flag = true;
                            index -= 192;
                            break;

                        case 199: // 'Ç'
                            sx = 0;
                            sy = 32;
                            break;

                        case 200: // 'È'
                        case 201: // 'É'
                        case 202: // 'Ê'
                        case 203: // 'Ë'
                            sx = 32;
                            sy = 32;
                            flag = true;
                            // Example: 'É' draws its base at (32, 32), and the next pass draws the
                            // accent at (72, 32).
                            index -= 200;
                            break;

                        case 204: // 'Ì'
                        case 205: // 'Í'
                        case 206: // 'Î'
                        case 207: // 'Ï'
                            sx = 40;
                            sy = 32;
                            flag = true;
                            index -= 204;
                            break;

                        case 209: // 'Ñ'
                            sx = 8;
                            sy = 32;
                            break;

                        case 214: // 'Ö'
                            index--;
                        case 210: // 'Ò'
                        case 211: // 'Ó'
                        case 212: // 'Ô'
                            sx = 48;
                            sy = 32;
                            flag = true;
                            index -= 210;
                            break;

                        case 217: // 'Ù'
                        case 218: // 'Ú'
                        case 219: // 'Û'
                        case 220: // 'Ü'
                            sx = 56;
                            sy = 32;
                            flag = true;
                            index -= 217;
                            break;
                        }
                    }
                }

                // Each tint moves every row down to a coloured copy of the font further down the
                // sheet.
                switch(flags) // colour selects a tinted copy of the font
                {
                default:
                    break;

                case 16728128: //0xff4040
                    sy += 48;
                    break;

                case 2160672: //0x20f820
                    sy += 128;
                    break;

                case 4227296: //0x4080e0
                    sy += 88;
                    break;
                }
                graphics.drawRegion(images[0], sx, sy, 8, 8, 0, x, y, 20);
                // After drawing an accented letter's base, the loop repeats without advancing, so
                // the accent overlays the same cell.
                if(!flag)
                {
                    if(vertical)
                        y += 8;
                    else
                        x += 8;
                    i1++;
                }
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Places a small dart on the map panel for an object's world x and z. The rotated shape is
     * filled as triangles (0,1,3) and (1,2,3).
     */
    private static void drawPointer(Graphics graphics, Transform2 transform2, int color)
    {
        int i = 10 + images[4].getWidth() - 1;
        int j = 0;
        // x is mirrored from the panel's right edge. Example: position.x = 9216 gives 12288, then
        // 48, then 12, then 24 / 3 = 8 pixels left of that edge. Each division truncates.
        int l = i - ((transform2.position.x * 16 / 12) / 256) / 4 * 2 / 3;
        int i1 = 0 + 16 + ((transform2.position.z * 16 / 12) / 256) / 4 * 2 / 3;
        int j1 = transform2.rotation.y;
        // Angle turned by 2048 units before taking sin and cos, with both results scaled by 4096.
        j1 = 2048 - j1;
        j1 = Trig.sin(j1);
        int k1 = Trig.cos(2048 - transform2.rotation.y);
        int l1 = 0;
        for(int ptsIndex = 0; ptsIndex < 4; ptsIndex++)
        {
            // Standard 2D rotation of each corner offset, rescaled by dividing by 4096.
            int i2 = l + ((k1 * cornerOffsets[0 + ptsIndex * 2] + j1 * cornerOffsets[0 + ptsIndex * 2 + 1]) / 4096);
            int j2 = i1 + ((-j1 * cornerOffsets[0 + ptsIndex * 2] + k1 * cornerOffsets[0 + ptsIndex * 2 + 1]) / 4096);
            polyPoints[l1++] = i2;
            polyPoints[l1++] = j2;
        }

        graphics.setColor(color);
        graphics.fillTriangle(polyPoints[0], polyPoints[1], polyPoints[0 + 2], polyPoints[0 + 3], polyPoints[0 + 6], polyPoints[0 + 7]);
        graphics.fillTriangle(polyPoints[0 + 2], polyPoints[0 + 3], polyPoints[0 + 4], polyPoints[0 + 5], polyPoints[0 + 6], polyPoints[0 + 7]);
    }

    private final static int polyPoints[] = new int[8];
    /**
     * Corner pairs (x, y) of the dart: two rear corners, the tip at (0, -7) and a notch at (0, 3).
     */
    private final static int cornerOffsets[] = {
         -5, 5, 0, -7, 5, 5, 0, 3
    };

    /**
     * Row labels for the lap list in drawPlayerPanel, indexed by lap.
     */
    private final static String optionNames[] = {"1", "2", "3"};

    private static int frameCounter = 0;

    public static void resetFrame()
    {
        frameCounter = 0;
    }

    /**
     * Requires RaceController.instance to be non-null. The panel grows 8 pixels for each
     * checkpoint.
     */
    public static void drawPlayerPanel(Graphics graphics, Graphics3D graphics3d)
    {
        RaceController player = RaceController.instance;
        int left = Screen.viewX + 16;
        int x = left;
        int y = Screen.viewY + 16;
        int h = 24 + 12 + (5 + player.checkpointIndex) * 8;
        frameCounter++;
        // The translucent backing is rendered and the target is released before any 2D drawing, so
        // the text lands on top. Any failure in the quad is ignored.
        graphics3d.bindTarget(graphics, false, 0);
        try {
            drawColoredQuad(graphics3d, 0, 0, x, y, 128, h);
        } catch(Exception e) {}
        graphics3d.releaseTarget();
        x += 8;
        y += 8;
        // Ranks 1 to 4 pick cells: the column alternates 0 and 64 by parity, and the row is 112 +
        // ((rank - 1) >> 1) * 24. Places 4 and up reuse rank 4's cell and add the place digit.
        // Places over 10 also get a '1' digit 24 pixels to the left.
        int myRank = player.place < 4 ? player.place : 4;
        if(player.place > 10)
            x += 24;

        drawImageRegion(graphics, 10, x, y, ((myRank & 1) == 0 ? 64 : 0), 32 + 80 + (((myRank - 1)>>1) * 24), 64 + (myRank >= 4 ? 5 : 0), 24);
        if(myRank >= 4)
        {
            if(player.place > 10)
                drawImageRegion(graphics, 1, x-24, y, 24, 0, 24, 24);
            drawImageRegion(graphics, 1, x, y, (player.place % 10) * 24, 0, 24, 24);
        }
        x = left + 24;
        y += 32;
        drawImageRegion(graphics, 10, x, y, 0, 16, 80, 8);
        x += 8;
        y += 12;
        int i = 0;
        while(i < player.checkpointIndex - 1)
        {
            // The best lap is drawn in 0xff4040, which drawString maps to the tinted font rows.
            int color = player.bestLapIndex == i ? 0xff4040 : 0xffffff;
            drawTextAtWithDevice(graphics, graphics3d, x, y, color, optionNames[i]);
            drawTime(graphics, graphics3d, x+16, y, color, player.lapScores[i]);
            i++;
            y += 8;
        }

        x = left + 24;
        y += 4;
        drawImageRegion(graphics, 10, x, y, 80, 8, 80, 8);
        x += 24;
        y += 12;
        int color = 0xffffff;
        // The total time turns red when it equals the stored best for this level.
        if(Config.bestTimes[Game.level - 1] == Game.score)
            color = 0xff4040;
        drawTime(graphics, graphics3d, x, y, color, Game.score);
    }

    public static void init3D()
    {
        // Parallel projection whose height equals the screen height, with an aspect ratio that
        // makes the width match the screen's pixels too.
        camera.setParallel(Screen.instance.getHeight(), (float) Screen.instance.getWidth() / (float) Screen.instance.getHeight(), -1F, 1.0F);
        PolygonMode polygonmode1 = new PolygonMode();
        // Constants 162 CULL_NONE and 164 SHADE_FLAT, so quads draw from either side.
        polygonmode1.setCulling(162);
        polygonmode1.setShading(164);
        appearance.setPolygonMode(polygonmode1);
        textureAppearance.setPolygonMode(polygonmode1);
        // Depth is neither tested nor written, so quads draw over whatever is already on screen in
        // call order.
        compositing.setDepthTestEnable(false);
        compositing.setDepthWriteEnable(false);
        compositing.setAlphaWriteEnable(false);
        appearance.setCompositingMode(compositing);
        textureAppearance.setCompositingMode(compositing);
        // Default texture coordinates span the whole texture: (0,0), (1,0), (0,1), (1,1).
        // drawTexturedQuadImpl replaces them per call.
        byte abyte1[] = new byte[8];
        abyte1[3] = abyte1[4] = 0;
        abyte1[0] = abyte1[1] = 0;
        abyte1[5] = abyte1[6] = abyte1[7] = abyte1[2] = 1;
        VertexArray vertexarray = new VertexArray(4, 2, 1);
        vertexarray.set(0, 4, abyte1);
        vertexBuffer.setTexCoords(0, vertexarray, 1.0F, null);
        try
        {
            Image image = Image.createImage("/map1.png");
            // Image2D format 99 is RGB. Wrapping 241 repeats in s and 240 clamps in t, and
            // blending 228 replaces the fragment colour with the texel. If loading fails, no
            // texture is set.
            Texture2D texture2d = new Texture2D(new Image2D(99, image));
            texture2d.setWrapping(241, 240);
            texture2d.setBlending(228);
            textureAppearance.setTexture(0, texture2d);
        }
        catch(Exception exception1) { }
    }
}
