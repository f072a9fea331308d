import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    @Test
    public void imagesFillEverySlotAndHoldEveryRegionTheHudDraws() {
        // No game runs here to pick a language, so a localization is set by hand.
        Screen.localization = new Localization("fr");
        GameHud.loadImages(3);
        for (int i = 0; i < GameHud.images.length; i++) {
            assertNotNull("image " + i, GameHud.images[i]);
        }
        // drawBackgroundTiles draws the tile only when it is exactly 24 high
        assertEquals(24, GameHud.images[9].getHeight());
        // drawString swallows what it throws, so the font sheet is checked by size: 16 cells a
        // row, rows down to 40 in the green band at +128
        assertTrue(GameHud.images[0].getWidth() >= 128 && GameHud.images[0].getHeight() >= 40 + 128 + 8);

        // MIDP throws on a region outside its image: draw the HUD at its extremes on the 240x320 phone
        Screen.screenWidth = Screen.viewWidth = 240;
        Screen.screenHeight = 320;
        Screen.viewHeight = 180;
        Screen.viewY = 66;
        Game.level = 1;
        Game.timer = 99 * 30;
        Game.fieldSize = 11;
        Graphics g = Image.createImage(240, 320).getGraphics();
        RaceController player = RaceController.instance = new RaceController();
        player.gear = 6;
        for (player.place = 1; player.place <= 12; player.place++) {
            GameHud.drawHud(g, null);
            GameHud.drawPlayerPanel(g, Graphics3D.getInstance());
        }
        GameHud.setWrongWay(true);
        GameHud.drawOverlay(g);
        GameHud.drawTitle(g);
        // Every countdown step from 0 to 3 is drawn.
        for (int s = 0; s <= 3; s++) {
            GameHud.setCountdown(s);
            GameHud.drawCountdown(g);
        }
        Game.renderTransition(g);
    }

    @Test
    public void backdropTexturesHavePowerOfTwoSides() throws Exception {
        // GameHud.init3D and TitleScreen.buildScene wrap these in M3G textures, which only take
        // power-of-two sides; init3D's quads also divide the width by the height (v 0..128, u 0..256)
        Image map = Image.createImage("/map1.png");
        // Width twice the height, as the quads' u 0..256 against v 0..128 need.
        assertEquals(2, map.getWidth() / map.getHeight());
        for (Image image : new Image[] {map, Image.createImage("/title.png")}) {
            // x & (x - 1) is 0 only for a power of two (or 0). For example, 256 & 255 = 0, but 192
            // & 191 = 128.
            assertEquals(0, image.getWidth() & image.getWidth() - 1);
            assertEquals(0, image.getHeight() & image.getHeight() - 1);
        }
    }

    @Test
    public void carModelsBuildEveryPart() {
        CarView.loadModelData(new byte[5500], false);
        for (int i = 0; i < CarView.carParts.length; i++) {
            assertNotNull("part " + i, CarView.carParts[i].strips);
            assertNotNull("part " + i, CarView.carParts[i].vertices);
        }
    }

    @Test
    public void carTexturesReachEveryAppearanceWhiteVariantsIncluded() {
        // every car at once: each texture type is read, and the white variants are recoloured
        // through the palette chunk
        int[] cars = new int[CarView.appearances.length];
        // Model i for slot i, so every appearance is loaded in one call.
        for (int i = 0; i < cars.length; i++) {
            cars[i] = i;
        }
        CarView.loadTextures(cars, cars.length);
        for (int i = 0; i < cars.length; i++) {
            Appearance appearance = CarView.appearances[i];
            assertNotNull("appearance " + i, appearance.getTexture(0));
            assertEquals(128, appearance.getTexture(0).getImage().getWidth());
        }
    }
}
