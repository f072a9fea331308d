/*
 * Draws and steps a title sequence: a logo phase with a gray quad whose level changes over time,
 * then title and ranking phases that paint colored bands, three textured strips and a waving
 * textured grid rendered through M3G, topped by either a blinking prompt with credit lines or the
 * high score table. The grid's vertex, normal, light and appearance objects are static and shared
 * by every instance, and buildScene must run before rendering because it creates the index buffer,
 * texture and texture coordinates that renderScene uses. update advances the state and its frame
 * timer, while render reads that state and moves the wave phase and rebuilds the grid heights on
 * each frame it draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TitleScreen {
    private int stateTimer = 0;
    private int state = 0;
    private int blinkTick = 0;
    private boolean finished = false;

    private boolean toggled = false;
    private static final int STATE_LOGO = 0;
    private static final int STATE_TITLE = 1;
    private static final int STATE_RANKING = 2;
    private static final int STATE_RANKING_TITLE = 3;
    /**
     * Four vertices of three shorts for each of the 10 by 14 quads, 140 * 4 * 3 = 1680;
     * rebuildTerrain writes wave heights into the z slots.
     */
    private static short[] quadPositions = new short[1680];
    /**
     * Wave height per grid corner; the 11 by 15 corner grid uses indices 0 to 164.
     */
    private static short[] heights = new short[660];
    /**
     * Per-vertex normals laid out exactly like quadPositions.
     */
    private static short[] normalData = new short[1680];
    /**
     * Three shorts per grid corner, of which only the x and z slots are written, with the cosine
     * and sine terms copied into the normals.
     */
    private static short[] gridVertices = new short[1980];
    private static final int FANS = 10;
    private static final int FAN_SIZE = 14;
    /**
     * 140 quads times 4 strip vertices each.
     */
    private static final int QUAD_VERTEX_COUNT = 560;
    private static final int GRID_STEP = 24;
    private static final int ANGLE_SCALE = 3584;
    private static final int PERIOD = 4096;
    private static final int GRID_ANGLE_FREQ = 12288;
    private static final int TIME_SCALE = 336;

    private int angle = 0;
    /**
     * Degrees of camera rotation about the y axis used by renderScene.
     */
    private float spin = 0;

    private static Background background = new Background();
    private static Camera camera = new Camera();
    private static Transform cameraTransform = new Transform();
    private static Light ambientLight = new Light();
    private static Light keyLight = new Light();
    private static Transform lightTransform = new Transform();

    private static VertexArray positionArray;

    private static VertexArray normalArray;

    private static VertexBuffer vertexBuffer;

    private static IndexBuffer indexBuffer = null;


    private static Appearance appearance = new Appearance();
    private static Transform modelTransform = new Transform();

    static {
        // Allocates 560 vertices of three 2-byte components, so rebuildTerrain can fill them even
        // before buildScene has run.
        positionArray = new VertexArray(TitleScreen.quadPositions.length / 3, 3, 2);
        normalArray = new VertexArray(TitleScreen.normalData.length / 3, 3, 2);
        vertexBuffer = new VertexBuffer();
    }

    TitleScreen(int state) {
        System.gc();

        // Only the logo state keeps the background image; any other starting state releases it at
        // once.
        if (state != STATE_LOGO) {
            GameHud.releaseBackground();
        }
        System.gc();
        // Shapes the grid for phase 0 so the first frame already shows waves.
        rebuildTerrain(0);

        stateTimer = 0;
        this.state = state;
        System.gc();
    }
    public static void buildScene() {
        try {
            int normalSeed = 0, uvSeed = 0, first = 0;
            // With color clearing off, clear(background) in renderScene leaves the 2D bands drawn
            // beforehand visible under the grid.
            background.setColorClearEnable(false);


            ambientLight.setMode(Light.AMBIENT);
            ambientLight.setColor(0xffffff);
            keyLight.setMode(Light.DIRECTIONAL);
            keyLight.setColor(0xffffff);
            lightTransform.setIdentity();
            // Turns the directional light, which shines along its node's negative z axis, about
            // the y axis.
            lightTransform.postRotate(-204.9086f, 0, 1, 0);

            PolygonMode polygonMode;
            (polygonMode = new PolygonMode()).setCulling(PolygonMode.CULL_NONE);
            polygonMode.setWinding(PolygonMode.WINDING_CCW);
            appearance.setPolygonMode(polygonMode);
            CompositingMode compositing;
            (compositing = new CompositingMode()).setBlending(CompositingMode.ALPHA);
            appearance.setCompositingMode(compositing);
            Material material;
            (material = new Material()).setColor(Material.AMBIENT, 0xffffffff);
            material.setColor(Material.DIFFUSE, 0xffffffff);
            material.setColor(Material.SPECULAR, 0xff000000);
            material.setColor(Material.EMISSIVE, 0xff000000);
            appearance.setMaterial(material);
            Texture2D texture;
            (texture = new Texture2D(new Image2D(Image2D.RGB, Image.createImage("/title.png")))).setWrapping(
                    Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            texture.setBlending(Texture2D.FUNC_MODULATE);
            texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            appearance.setTexture(0, texture);
            TitleScreen.vertexBuffer.setDefaultColor(0xffffffff);
            // Corners are written in strip order (i, fan+1), (i, fan), (i+1, fan+1), (i+1, fan) at
            // 512 units per cell; with the 0.0625 scale the grid spans -224 to 224 in x and -160
            // to 160 in y, and z stays 0 until heights are written.
            for (int fan = 0; fan < FANS; fan++) {
                for (int i = 0; i < FAN_SIZE; i++) {
                    TitleScreen.quadPositions[first + 0] = (short) (32 * (i + 0 - (FAN_SIZE >> 1)) * 16);
                    TitleScreen.quadPositions[first + 1] = (short) (32 * (fan + 1 - (FANS >> 1)) * 16);
                    TitleScreen.quadPositions[first + 2] = (short) 0;
                    TitleScreen.quadPositions[first + 3] = (short) (32 * (i + 0 - (FAN_SIZE >> 1)) * 16);
                    TitleScreen.quadPositions[first + 4] = (short) (32 * (fan + 0 - (FANS >> 1)) * 16);
                    TitleScreen.quadPositions[first + 5] = (short) 0;
                    TitleScreen.quadPositions[first + 6] = (short) (32 * (i + 1 - (FAN_SIZE >> 1)) * 16);
                    TitleScreen.quadPositions[first + 7] = (short) (32 * (fan + 1 - (FANS >> 1)) * 16);
                    TitleScreen.quadPositions[first + 8] = (short) 0;
                    TitleScreen.quadPositions[first + 9] = (short) (32 * (i + 1 - (FAN_SIZE >> 1)) * 16);
                    TitleScreen.quadPositions[first + 10] = (short) (32 * (fan + 0 - (FANS >> 1)) * 16);
                    TitleScreen.quadPositions[first + 11] = (short) 0;
                    first += 12;
                }
            }

            TitleScreen.positionArray.set(0, TitleScreen.quadPositions.length / 3, TitleScreen.quadPositions);
            TitleScreen.vertexBuffer.setPositions(TitleScreen.positionArray, 0.0625f, null);
            normalSeed = 0;
            for (int fan = 0; fan < FANS; fan++) {
                // Every normal starts as (0, 0, 127), pointing along +z.
                for (int i = 0; i < FAN_SIZE; i++) {
                    TitleScreen.normalData[normalSeed + 0] = (short) 0;
                    TitleScreen.normalData[normalSeed + 1] = (short) 0;
                    TitleScreen.normalData[normalSeed + 2] = (short) 127;
                    TitleScreen.normalData[normalSeed + 3] = (short) 0;
                    TitleScreen.normalData[normalSeed + 4] = (short) 0;
                    TitleScreen.normalData[normalSeed + 5] = (short) 127;
                    TitleScreen.normalData[normalSeed + 6] = (short) 0;
                    TitleScreen.normalData[normalSeed + 7] = (short) 0;
                    TitleScreen.normalData[normalSeed + 8] = (short) 127;
                    TitleScreen.normalData[normalSeed + 9] = (short) 0;
                    TitleScreen.normalData[normalSeed + 10] = (short) 0;
                    TitleScreen.normalData[normalSeed + 11] = (short) 127;
                    normalSeed += 12;
                }
            }

            TitleScreen.normalArray.set(0, TitleScreen.normalData.length / 3, TitleScreen.normalData);
            TitleScreen.vertexBuffer.setNormals(TitleScreen.normalArray);
            uvSeed = 0;
            first = 0;
            short[] uv = new short[FANS * FAN_SIZE * 8];
            // Each quad maps to a texture cell at u = 24 * i and v = 24 * (9 - fan) doubled, so
            // fan 9 samples the top of the image; for i = 2, fan = 0 the corners are (48, 432),
            // (48, 478), (71, 432), (71, 478), about 0.094 to 0.139 across after the 1/512 scale.
            for (int fan = 0; fan < FANS; fan++) {
                for (int i = 0; i < FAN_SIZE; i++) {
                    int u = i * GRID_STEP;
                    int v = ((FANS - fan) - 1) * GRID_STEP;
                    uv[uvSeed++] = (short) u;
                    uv[uvSeed++] = (short) (v * 2);
                    uv[uvSeed++] = (short) u;
                    uv[uvSeed++] = (short) ((v + GRID_STEP - 1) * 2);
                    uv[uvSeed++] = (short) ((u + GRID_STEP) - 1);
                    uv[uvSeed++] = (short) (v * 2);
                    uv[uvSeed++] = (short) ((u + GRID_STEP) - 1);
                    uv[uvSeed++] = (short) ((v + GRID_STEP - 1) * 2);
                }
            }


            VertexArray va;
            (va = new VertexArray(uv.length / 2, 2, 2)).set(0, uv.length / 2, uv);
            TitleScreen.vertexBuffer.setTexCoords(0, va, 0.001953125f, null);

            first = 0;
            int[] indices = new int[QUAD_VERTEX_COUNT];
            int[] stride = new int[FAN_SIZE*FANS];

            // Indices simply run 0 to 559, cut into 140 strips of 4, so each quad is two triangles
            // and no vertex is shared between quads.
            for (int fan = 0; fan < FANS; fan++) {
                for (int i = 0; i < FAN_SIZE; i++) {
                    indices[first + 0] = first + 0;
                    indices[first + 1] = first + 1;
                    indices[first + 2] = first + 2;
                    indices[first + 3] = first + 3;
                    first += 4;
                    stride[fan * FAN_SIZE + i] = 4;
                }
            }
            indexBuffer = new TriangleStripArray(indices,stride);

            TitleScreen.modelTransform.setIdentity();
        } catch (Exception e) {}

    }

    private void advanceRotation() {
        // Advance the wave phase and rebuild the terrain
        angle -= 170;
        // Masking with 4095 wraps the phase into 0..4095: starting from 0, the first call gives
        // 3926.
        angle &= PERIOD - 1;
        rebuildTerrain(angle);
    }

    private static void rebuildTerrain(int time) {
        int outerRadiusSq = 0;
        int edgeBlend = 0;
        int angleOuter = 0;
        int angleInner = 0;
        int cosB = Trig.cos(ANGLE_SCALE);
        int sinB = Trig.sin(ANGLE_SCALE);
        int cosA = 0, sinA = 0, theta2 = 0, theta3 = 0, h1 = 0;
        int gridIdx = 0;
        // Walks the 11 by 15 corner grid with px from -168 to 168 and py from 120 down to -120 in
        // steps of 24, rotating each point by the fixed ANGLE_SCALE angle so the wave direction
        // follows that angle.
        for (int gy = 0; gy < FANS+1; gy++) {
            int py = GRID_STEP * ((FANS >> 1) - gy);
            for (int gx = 0; gx < FAN_SIZE+1; gx++) {
                int px = GRID_STEP * (gx - (FAN_SIZE >> 1));
                angleOuter = cosB * px + -sinB * py;
                int x = angleOuter/ 4096;
                // The rotated coordinate becomes a phase through x * 12288 / 336 plus time, so
                // corners with equal x share a height and a changing time moves the wave.
                angleInner = (x) * GRID_ANGLE_FREQ / TIME_SCALE + time;
                sinA = Trig.sin(angleInner);
                cosA = Trig.cos(angleInner);
                // Height is the sine times 640 / 4096; the cosine and sine divided by 32 become
                // the normal's x and z.
                h1 = sinA * 40 * 16 / 4096;
                heights[gridIdx] = (short) h1;
                gridVertices[gridIdx*3+0] = (short) (cosA / 32);
                gridVertices[gridIdx*3+2] = (short) (sinA / 32);
                gridIdx++;
            }
        }

        int pos = 0;
        for (int gy = 0; gy < FANS; gy++) {
            for (int gx = 0; gx < FAN_SIZE; gx++) {
                // For each quad pos lands on the z slots 2, 5, 8 and 11 of its four vertices and
                // then steps to 12, the next quad; for gy = 0, gx = 0 it reads corners 15, 0, 16
                // and 1, in the same order buildScene laid them out.
                pos += 2;
                int idx = (gy + 1) * (FAN_SIZE + 1) + (gx + 0);
                quadPositions[pos] = heights[idx];
                pos += 3;
                idx = (gy + 0) * (FAN_SIZE + 1) + (gx + 0);
                quadPositions[pos] = heights[idx];
                pos += 3;
                idx = (gy + 1) * (FAN_SIZE + 1) + (gx + 1);
                quadPositions[pos] = heights[idx];
                pos += 3;
                idx = (gy + 0) * (FAN_SIZE + 1) + (gx + 1);
                quadPositions[pos] = heights[idx];
                pos += 1;
            }
        }

        // The vertex array holds its own copy of the values, so it must be set again after the
        // shorts change before the next render sees them.
        TitleScreen.positionArray.set(0, TitleScreen.quadPositions.length / 3, TitleScreen.quadPositions);
        TitleScreen.vertexBuffer.setPositions(TitleScreen.positionArray, 0.0625f, null);

        // only the x and z components of each normal are updated
        int npos = 0;
        for (int gy = 0; gy < FANS; gy++) {
            for (int gx = 0; gx < FAN_SIZE; gx++) {
                // Uses the same corner order as the heights, with three shorts per corner in
                // gridVertices.
                int idx3 = 3*((gy + 1) * (FAN_SIZE + 1) + (gx + 0));
                TitleScreen.normalData[npos++] = gridVertices[idx3 + 0];
                npos++;
                TitleScreen.normalData[npos++] = gridVertices[idx3 + 2];
                idx3 = 3*((gy + 0) * (FAN_SIZE + 1) + (gx + 0));
                TitleScreen.normalData[npos++] = gridVertices[idx3 + 0];
                npos++;
                TitleScreen.normalData[npos++] = gridVertices[idx3 + 2];
                idx3 = 3*((gy + 1) * (FAN_SIZE + 1) + (gx + 1));
                TitleScreen.normalData[npos++] = gridVertices[idx3 + 0];
                npos++;
                TitleScreen.normalData[npos++] = gridVertices[idx3 + 2];
                idx3 = 3*((gy + 0) * (FAN_SIZE + 1) + (gx + 1));
                TitleScreen.normalData[npos++] = gridVertices[idx3 + 0];
                npos++;
                TitleScreen.normalData[npos++] = gridVertices[idx3 + 2];
            }

        }

        TitleScreen.normalArray.set(0, TitleScreen.normalData.length / 3, TitleScreen.normalData);
        TitleScreen.vertexBuffer.setNormals(TitleScreen.normalArray);

    }

    /**
     * Returns true when the state changes; in STATE_TITLE, holding key 0x20 together with press
     * 0x10000 toggles the ranking shown on the title, while 0x10000 on its own moves to
     * STATE_RANKING_TITLE.
     */
    public final boolean update(int key, int once) {
        boolean hasChanged = false;
        // STATE_RANKING and STATE_RANKING_TITLE have no case here, so update leaves them unchanged
        // and returns false.
        switch (state) {
            case STATE_LOGO:
                // The logo stays for 121 update calls before the background is released and the
                // state moves to STATE_TITLE.
                stateTimer++;
                if(stateTimer > 120) {
                    GameHud.releaseBackground();
                    state++;
                    stateTimer = 0;
                    hasChanged = true;
                }
                break;
            case STATE_TITLE:
                stateTimer++;
                if((key & 0x20) != 0){
                    if ((once & 0x10000) != 0) {
                        toggled = !toggled;
                    }
                    // Holding 0x20 keeps resetting the timer, so in this state it counts frames
                    // since the key was last held.
                    stateTimer = 0;
                } else if((once & 0x10000) != 0) {
                    state = STATE_RANKING_TITLE;
                    hasChanged = true;
                }
                break;
        }
        return hasChanged;
    }

    public final boolean render(Graphics g, Graphics3D g3d, int g_state) {
        // Once finished is true, render draws nothing and reports true.
        if (finished) {
            return true;
        }
        switch (state) {
            case STATE_LOGO:
                int x2, y2, width, height, col, w, h;
                x2 = Screen.screenWidth / 2;
                width = GameHud.images[8].getWidth();
                // Centres image 8 vertically: half of the screen height minus the image height.
                y2 = Screen.screenHeight - GameHud.images[8].getHeight() >> 1;
                g.setColor(0xffffff);
                g.fillRect(0, y2 - 2, Screen.screenWidth, 26);
                GameHud.drawBackground(g, x2 - (width >> 1) + 8, y2);
                w = Screen.screenHeight;
                h = Screen.screenWidth;
                // The gray level falls from 255 at timer 0 to 9 at 29, stays 0 up to 80, then
                // climbs back, reaching 127 at 95 and held at 255 from 110.
                if (stateTimer < 30) {
                    col = 255 - ((stateTimer * 255) / 30 & 255);
                } else {
                   col = 0;
                   if (stateTimer > 80) {
                       col = ((stateTimer - 80) * 255) / 30;
                       if (col > 255) {
                           col = 255;
                       }
                   }
                }
                col = (col << 16 | col << 8 | col);
                // Binds without a depth buffer, since only a flat quad is drawn.
                g3d.bindTarget(g, false, 0);
                try {
                    GameHud.drawColoredQuad(g3d, 2, col, 0, 0, h + 2, w);
                } catch (Exception e) {
                }
                g3d.releaseTarget();
                break;
            case STATE_RANKING:
                // STATE_RANKING forces mode 2 and STATE_RANKING_TITLE forces mode 1; otherwise the
                // caller's g_state is kept, except that toggled turns 0 into 2.
                g_state = 2;
                // fall through
            case STATE_TITLE:
            case STATE_RANKING_TITLE:
                if (state == STATE_RANKING_TITLE) {
                    g_state = 1;
                }
                // The title shows the ranking instead of its prompt while the flag is toggled.
                if (toggled && g_state == 0) {
                    g_state = 2;
                }
                // Places the 150-pixel centre strip at three fifths of the spare width: on a
                // 240-wide screen x2 = 90 / 5 * 3 = 54.
                x2 = (Screen.screenWidth - 150) / 5*3;

                w = Screen.screenWidth;
                h = Screen.screenHeight;
                // k is the top of the 130-pixel textured band; on a 320-high screen it is 320 - 53
                // - 130 = 137, so the top fill covers 0 to 139 and the bottom fill starts at 265.
                int k = Screen.screenHeight - (Screen.screenHeight / 6) - 130;
                g.setClip(0, 0, w, h);
                // Graphics.setColor ignores the high byte, so only the low 24 bits set the color.
                g.setColor(0xff183088);
                g.fillRect(0, 0, w, k + 2);
                g.setColor(0x00000840);
                k += 130;
                g.fillRect(0, k - 2, w, h - k + 2);
                g3d.bindTarget(g);
                k -= 130;
                try {
                    GameHud.drawTexturedQuad(g3d, 0, 0, k, x2 + 1, 130, 96, 64, 48, 64);
                    GameHud.drawTexturedQuad(g3d, 0, x2, k, 151, 130, 96, 0, 96, 64);
                    // Each side strip is one pixel wider than its gap and overlaps the middle
                    // strip by a pixel; on a 240-wide screen they are 55 and 37 pixels wide.
                    GameHud.drawTexturedQuad(g3d, 0, x2 + 150, k, w - x2 - 150 + 1, 130, 223, 0, 32, 64);
                    // Mode 0 lights the grid brightly behind the prompt, and modes 1 and 2 drop
                    // ambient light to 0.25; any other value keeps the previous intensities.
                    switch(g_state) {
                        case 0:
                            ambientLight.setIntensity(0.75f);
                            keyLight.setIntensity(1.0f);
                            break;
                        case 1:
                        case 2:
                            ambientLight.setIntensity(0.25f);
                            keyLight.setIntensity(1.0f);
                            break;
                    }

                    // The wave moves 170 phase steps per drawn frame, so its speed follows the
                    // draw rate.
                    advanceRotation();
                    renderScene(g3d);
                } catch (Exception e) {}
                g3d.releaseTarget();

                // Mode 0 draws the prompt and credits, mode 2 the high score table, and mode 1 no
                // text.
                switch(g_state) {
                    case 0:
                        // y2 and width are reused as the centre x and the running y of the text
                        // column, starting 16 pixels below the middle.
                        y2 = Screen.screenWidth / 2;
                        width = Screen.screenHeight / 2;
                        width += 16;
                        int k1 = 4227296;
                        // The prompt shows for 8 frames out of every 16.
                        if ((blinkTick & 15) < 8) {
                            // Centres the string by assuming 8 pixels per character.
                            GameHud.drawTextAtWithDevice(g, g3d, y2 - (Screen.localization.strings[9]).length() * 8 / 2, width, k1, Screen.localization.strings[9]);
                        }

                        y2 += 6;
                        width += 11;
                        // Image 7 is drawn 6 pixels right of centre; y then moves past it for the
                        // credit lines.
                        g.drawImage(GameHud.images[7], y2, width, Graphics.HCENTER | Graphics.TOP);
                        y2 -= 6;
                        width += 3;
                        width += GameHud.images[7].getHeight();
                        GameHud.drawTextAt(g, y2 - "c 1993-2006 ACME".length() * 8 / 2, width, "c 1993-2006 ACME");
                        width += 11;
                        GameHud.drawTextAt(g, y2 - "".length() * 8 / 2, width, "");
                        break;
                    case 2:
                        HighScoreTable.paintScores(g, g3d);
                        break;
                }
                break;
        } /*switch closed*/

        // Counts drawn frames for the prompt blink.
        blinkTick++;
        return false;
    }

    private void renderScene(Graphics3D g3d) {
        // The vertical field of view is 53 degrees divided by the aspect ratio: a 240 by 320
        // screen gives 0.75 and about 70.7 degrees.
        camera.setPerspective(53.0f/ ((float) Screen.screenWidth/Screen.screenHeight), (float) Screen.screenWidth /Screen.screenHeight, 1.0f, 1000.0f);
        cameraTransform.setIdentity();
        // Rotating before translating puts the camera 480 units out along the rotated z axis,
        // facing the grid at the origin whatever spin is.
        cameraTransform.postRotate(spin, 0f,1f,0f);
        cameraTransform.postTranslate(0f, 0f, 480f);
        g3d.setViewport(0, 0, Screen.screenWidth, Screen.screenHeight);
        // Lights are reset first so the two additions do not pile up across frames.
        g3d.resetLights();
        g3d.addLight(ambientLight, modelTransform);
        g3d.addLight(keyLight, lightTransform);
        g3d.clear(background);
        g3d.setCamera(camera, cameraTransform);
        g3d.render(vertexBuffer, indexBuffer, appearance, modelTransform);
    }

    /**
     * Sets the state without resetting stateTimer.
     */
    public final void setState(int state) {
        this.state = state;
    }

    public final int getState() {
        return state;
    }

    public final int getStateTimer() {
        return stateTimer;
    }

    public final void setStateTimer(int timer) {
        stateTimer = timer;
    }


}
