import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/**
 * The scrolling text pages: 0 help, 1 about, 2 controls. The title sits on top and the lines
 * scroll by pixels below it, 10 pixels a line; a line starting with %C% is centred.
 */
final class TextViewer {
	static String[][] pages;
	static String[] titles;
	static int page;
	static int scroll;
	// how far scroll may go on each page, set by layout
	private static final int[] maxScroll = new int[3];

	/**
	 * Breaks the page's lines at spaces (or inside a word longer than a line) so that each fits
	 * the width in 8-pixel cells with one cell of margin each side.
	 */
	static void layout(int page, int width, int height) {
		// Width 176 gives 20 columns.
		int columns = width / 8 - 2;
		Vector lines = new Vector();
		for (int i = 0; i < pages[page].length; i++) {
			String line = pages[page][i];
			while (line.length() > columns) {
				// Finds the last space at index columns or before, so the piece before it fits;
				// that space is dropped.
				int cut = line.lastIndexOf(' ', columns);
				// A space at index 0 would make an empty line, so the line is cut at columns
				// instead.
				if (cut > 0) {
					lines.addElement(line.substring(0, cut));
					line = line.substring(cut + 1);
				} else {
					lines.addElement(line.substring(0, columns));
					line = line.substring(columns);
				}
			}
			lines.addElement(line);
		}
		// The wrapped lines replace the page text. A second call at the same width changes
		// nothing, since every line already fits.
		pages[page] = new String[lines.size()];
		lines.copyInto(pages[page]);
		layout(page, height);
	}

	/**
	 * The text band is the height less 24 pixels above (title) and 8 below; scroll may go as far
	 * as the lines overrun it.
	 */
	static void layout(int page, int height) {
		// 30 lines in height 208: 300 - 176 = 124 pixels of scroll.
		int overrun = pages[page].length * 10 - (height - 32);
		maxScroll[page] = overrun > 0 ? overrun : 0;
	}

	/**
	 * Scrolls 4 pixels a frame while up or down is held.
	 */
	static void handleKeys(int keys) {
		if ((keys & 4100) != 0) {
			scroll -= 4;
		} else if ((keys & 33024) != 0) {
			scroll += 4;
		}
		// Clamped after every move, so scroll stays in 0..maxScroll even after a layout that
		// shrank the page.
		if (scroll > maxScroll[page]) {
			scroll = maxScroll[page];
		}
		if (scroll < 0) {
			scroll = 0;
		}
	}

	static void draw(Graphics g, Graphics3D g3D, int width, int height) {
		g3D.bindTarget(g);
		try {
			GameHud.drawColoredQuad(g3D, 0, 0, 0, 0, width, height);
		} catch (Exception ignored) {
		}
		g3D.releaseTarget();
		String title = titles[page];
		if (title != null) {
			GameHud.drawTextAtWithDevice(g, g3D, (width - title.length() * 8) >> 1, 8, 2160672, title);
		}
		// Clips to the text band, so the title row and the bottom margin stay clear.
		g.setClip(0, 24, width, height - 32);
		String[] lines = pages[page];
		for (int i = 0; i < lines.length; i++) {
			int y = 24 + i * 10 - scroll;
			// Lines just above the band still draw, so the clip cuts them rather than dropping
			// them whole.
			if (y > 14 && y < height - 8) {
				String line = lines[i];
				int x = 8;
				// The marker is stripped before the width is measured, so it does not shift the
				// centring.
				if (line.startsWith("%C%")) {
					line = line.substring(3);
					x = (width - line.length() * 8) >> 1;
				}
				GameHud.drawTextAt(g, x, y, line);
			}
		}
		// Puts the full clip back for whatever draws next.
		g.setClip(0, 0, width, height);
	}
}
