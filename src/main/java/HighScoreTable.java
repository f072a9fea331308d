/*
 * Keeps a six-entry ranking in Config.rankings and draws it. insertScore places a new value by
 * shifting worse entries down and dropping the last one. paintScores draws a centred title, six
 * numbered rows and a final best-lap line from Config.bestLaps[3].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class HighScoreTable {
	static int columnCount = 0;
	static final String[] rowNames;

	// Table is kept in ascending order; lower values rank higher
	public static boolean insertScore(int score) {
		// Only a value strictly below the sixth entry qualifies, so a tie with it returns false
		// and leaves the table unchanged.
		if (Config.rankings[5] > score) {
			int i;
			for (i = 0; i < 6; ++i) {
				// Stops at the first entry greater than the score, so a new score goes after any
				// equal ones. For example, with rankings {10,20,30,40,50,60} and score 25, i is 2,
				// entries 2–4 move to 3–5 and 60 is dropped.
				if (Config.rankings[i] > score) {
					break;
				}
			}

			for (int j = 5; j > i; --j) {
				Config.rankings[j] = Config.rankings[j - 1];
			}

			Config.rankings[i] = score;
			return true;
		} else {
			return false;
		}
	}

	public static void paintScores(Graphics g, Graphics3D g3D) {
		int y = (Screen.screenHeight - 80 - 12) >> 1;
		// Text widths assume 8 pixels per character.
		int labelWidth = Screen.localization.strings[10].length() << 3;
		GameHud.drawTextAtWithDevice(g, g3D, (Screen.screenWidth - labelWidth) >> 1, y, 2160672, Screen.localization.strings[10]);
		y += 16;

		for (int i = 0; i < 6; ++i) {
			// Each row is columnCount+9 characters wide, and the value starts columnCount+1
			// characters after the row label.
			int x = (Screen.screenWidth - ((columnCount + 9) << 3)) >> 1;
			GameHud.drawTextAtWithDevice(g, g3D, x, y, 4227296, rowNames[i]);
			GameHud.drawText(g, x + ((columnCount + 1) << 3), y, Config.rankings[i]);
			y += 10;
		}

		y += 8;
		labelWidth = (Screen.localization.strings[17].length() + 9) << 3;
		int labelX = (Screen.screenWidth - labelWidth) >> 1;
		GameHud.drawTextAtWithDevice(g, g3D, labelX, y, 16728128, Screen.localization.strings[17]);
		GameHud.drawTime(g, g3D, labelX + ((Screen.localization.strings[17].length() + 1) << 3), y, 2160672, Config.bestLaps[3]);
	}

	static {
		rowNames = new String[] {"1", "2", "3", "4", "5", "6"};
	}
}
