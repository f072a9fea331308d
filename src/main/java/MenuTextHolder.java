import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/**
 * The small dialogs outside the race: 0 language picker, 1 title menu, 2 the race's "?" menu,
 * 3 quit-race confirm, 4 exit-game confirm. Screen fills the texts and acts on the choice.
 */
final class MenuTextHolder {
	static String[][] headers;
	static String[][] options;
	static int dialog;
	static int selection;

	/**
	 * Moves the selection with up and down, wrapping at both ends; returns true when fire
	 * confirms it.
	 */
	static boolean handleKey(int keys) {
		int count = options[dialog].length;
		if ((keys & 4100) != 0) {
			// Up wins when up and down are held together; fire counts only when neither is.
			if (--selection < 0) {
				selection = count - 1;
			}
		} else if ((keys & 33024) != 0) {
			if (++selection >= count) {
				selection = 0;
			}
		} else if ((keys & 65536) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * A box centred in the height, with the header lines (none for the language picker) over the
	 * options, one row of 10 pixels each; the selected option is blue between markers.
	 */
	static void draw(Graphics g, Graphics3D g3D, int height) {
		String[] header = headers[dialog];
		String[] items = options[dialog];
		// the picker's options exist only while it runs
		if (items == null) {
			return;
		}
		int rows = items.length;
		int maxLength = 0;
		if (header != null) {
			// The + 1 is the blank row under the header. Two header lines and three options make 6
			// rows, a 74-pixel box.
			rows += header.length + 1;
			for (int i = 0; i < header.length; i++) {
				if (header[i].length() > maxLength) {
					maxLength = header[i].length();
				}
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > maxLength) {
				maxLength = items[i].length();
			}
		}
		// Two cells of margin each side, one more than InfoPanel uses.
		int boxWidth = (maxLength + 4) * 8;
		int boxHeight = rows * 10 + 14;
		int x = (Screen.screenWidth - boxWidth) >> 1;
		// Centred in the given height, not the screen's, so the caller picks the band.
		int y = (height - boxHeight) >> 1;
		int centerX = Screen.screenWidth / 2;
		drawBox(g, g3D, x, y, boxWidth, boxHeight);
		y += 8;
		if (header != null) {
			for (int i = 0; i < header.length; i++) {
				GameHud.drawTextAtWithDevice(g, g3D, centerX - (header[i].length() * 8 >> 1), y, 2160672, header[i]);
				y += 10;
			}
			y += 10;
		}
		for (int i = 0; i < items.length; i++) {
			// Rounds down for odd lengths: 5 characters give 20.
			int halfWidth = items[i].length() * 8 >> 1;
			if (i == selection) {
				GameHud.drawTextAtWithDevice(g, g3D, centerX - halfWidth, y, 4227296, items[i]);
				// The 8-pixel ">" ends 2 pixels before the text, and "<" starts 1 pixel after it.
				GameHud.drawTextAt(g, centerX - halfWidth - 10, y, ">");
				GameHud.drawTextAt(g, centerX + halfWidth + 1, y, "<");
			} else {
				GameHud.drawTextAt(g, centerX - halfWidth, y, items[i]);
			}
			y += 10;
		}
	}

	// The dialogs' backdrop: a shaded quad with a border
	static void drawBox(Graphics g, Graphics3D g3D, int x, int y, int width, int height) {
		g3D.bindTarget(g);
		// Any exception from the quad is dropped, so releaseTarget always follows bindTarget and
		// the border still draws.
		try {
			GameHud.drawColoredQuad(g3D, 0, 0, x, y, width, height);
		} catch (Exception ignored) {
		}
		g3D.releaseTarget();
		g.setColor(32832);
		g.drawRect(x, y, width, height);
	}
}
