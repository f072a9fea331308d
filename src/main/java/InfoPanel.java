import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/**
 * The title menu's information box: six lines, in a box as wide as the longest one.
 */
final class InfoPanel {
	static final String[] lines = new String[6];
	static int maxLineLength;

	static void draw(Graphics g, Graphics3D g3D) {
		// One 8-pixel cell of margin each side: a 20-character line makes a 176-pixel box.
		int boxWidth = (maxLineLength + 2) * 8;
		// Six 10-pixel rows plus 14 of padding make 74 pixels.
		int boxHeight = lines.length * 10 + 14;
		int x = (Screen.screenWidth - boxWidth) >> 1;
		int y = (Screen.screenHeight - boxHeight) >> 1;
		MenuTextHolder.drawBox(g, g3D, x, y, boxWidth, boxHeight);
		for (int i = 0; i < lines.length; i++) {
			GameHud.drawTextAt(g, x + 8, y + 8 + i * 10, lines[i]);
		}
	}
}
