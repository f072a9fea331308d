/*
 * Runs a five-row settings menu whose rows map to Config.car, transmission, course, controls and
 * sound. The constructor copies those values into selections and builds a 3D scene with a camera
 * and a RaceController used as the car preview. handleKey runs once per input step. It moves the
 * cursor or changes the current row's value, and returns true on the confirm key. paint draws a
 * scrolling column of row labels, the current value between arrows, and a panel for that row.
 * saveSettings writes rows 0–3 back to Config.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class MenuScreen {
	private int[] selections;
	private int cursor;
	private int scrollDirection;
	private int scrollOffset;
	static final String[] rowLabels;
	public static final int[] gameIds;
	public static int[] optionCounts;
	static int textWidth;
	static final String[][] labels;
	static final String[][] extraLabels;
	static final String[][] keyHints;
	private final String[][] subLabels;
	static final String[] headers;

	MenuScreen() {
		this.selections = new int[5];
		this.cursor = 0;
		this.subLabels = new String[][] {{""}, {""}};
		this.selections[0] = Config.car;
		this.selections[1] = Config.transmission;
		this.selections[2] = Config.course;
		this.selections[3] = Config.controls;
		this.selections[4] = Config.sound;
		// Row 0 offers 13, 12 or 4 cars depending on the bits of Config.unlocks; gameIds and
		// labels[0] hold 13 entries, so all three counts stay in range.
		if (Config.unlocks == 31) {
			optionCounts[0] = 13;
		} else if ((Config.unlocks & 7) == 7) {
			optionCounts[0] = 12;
		} else {
			optionCounts[0] = 4;
		}

		// Racers must exist before they are reset, and the RaceController must exist before
		// steer is set on it.
		Racer.createRacers();

		int i;
		// Clears the active flag on racers 11 down to 0, so Racer.racers must hold at least twelve
		// entries.
		for (i = 11; i >= 0; --i) {
			Racer.racers[i].active = 0;
		}

		if (RaceController.instance == null) {
			RaceController.instance = new RaceController();
		}

		// steer holds the gameIds entry of the chosen car, and drawStats uses that same index into
		// CarView.carSpecs.
		RaceController.instance.steer = gameIds[this.selections[0]];
		RaceController.instance.active = 1;
		CarView.loadTextures(new int[] {RaceController.instance.steer}, 1);
		Menu.loadModels();
		Menu.initScene();
		Menu.lights[11].setIntensity(0.35F);

		SceneRenderer.camera.position.x = 0;
		SceneRenderer.camera.position.y = -80;
		SceneRenderer.camera.position.z = -384;
		// Points the camera back at the origin from (0,-80,-384). Angles here use 4096 units per
		// turn, as the wrap in paint shows, so 1024 is a quarter turn and 2048 a half turn.
		i = Trig.atan2(SceneRenderer.camera.position.y, SceneRenderer.camera.position.z);
		SceneRenderer.camera.rotation.x = 1024 - i + 2048;
		SceneRenderer.camera.rotation.y = 0;
		SceneRenderer.camera.rotation.z = 0;
		Menu.setCamera(SceneRenderer.camera);
	}

	public final boolean handleKey(int keys) {
		boolean done = false;
		boolean changed = false;
		int sound = -1;

		// Config.sound is read again on every call, so a change made elsewhere shows on the sound
		// row.
		this.selections[4] = Config.sound;
		// The slide offset falls by 4 per call. A cursor move sets it to 10, which then goes 6, 2,
		// then clamps to 0 and ends the slide.
		this.scrollOffset -= 4;
		if (this.scrollOffset <= 0) {
			this.scrollOffset = 0;
			this.scrollDirection = 0;
		}

		// Only one action runs per call, in this order: up, down, increase, decrease, confirm.
		if ((keys & 4100) != 0) {
			sound = 13;
			--this.cursor;
			if (this.cursor < 0) {
				this.cursor = 4;
			}

			this.scrollDirection = 1;
			this.scrollOffset = 10;
		} else if ((keys & 33024) != 0) {
			sound = 13;
			++this.cursor;
			if (this.cursor >= 5) {
				this.cursor = 0;
			}

			this.scrollDirection = -1;
			this.scrollOffset = 10;
		} else if ((keys & 16448) != 0) {
			// Values stop at both ends instead of wrapping, and only a real change sets changed.
			if (this.selections[this.cursor] < optionCounts[this.cursor] - 1) {
				sound = 12;
				int[] values = this.selections;
				int index = this.cursor;
				++values[index];
				changed = true;
			}
		} else if ((keys & 8208) != 0) {
			if (this.selections[this.cursor] > 0) {
				sound = 11;
				int[] values = this.selections;
				int index = this.cursor;
				--values[index];
				changed = true;
			}
		} else if ((keys & 65536) != 0) {
			this.scrollDirection = 0;
			this.scrollOffset = 0;
			done = true;
		}

		// Only the car and sound rows act at once. A car change reloads textures and models, and a
		// sound change is stored in Config and applied.
		if (changed) {
			if (this.cursor == 0) {
				RaceController.instance.steer = gameIds[this.selections[0]];
				CarView.loadTextures(new int[] {RaceController.instance.steer}, 1);
				Menu.loadModels();
			} else if (this.cursor == 4) {
				Config.sound = this.selections[4];
				Screen.applySound();
			}
		}

		// -1 means no cue. Otherwise the cue number chosen above is played.
		if (sound != -1) {
			Screen.sound.play(sound, true);
		}

		return done;
	}

	/**
	 * Returns the y just below the last line, at 8 pixels per line.
	 */
	private static int drawLines(Graphics g, int x, int y, String[] lines) {
		int i;
		for (i = 0; i < lines.length; ++i) {
			GameHud.drawTextAt(g, x, y, lines[i]);
			y += 8;
		}

		return y;
	}

	private void drawStats(Graphics g, int x, int y) {
		// Draws four bars from the selected car's spec row, one bar per 10 points, each 3 pixels
		// wide on a 4-pixel pitch starting 104 pixels right of x.
		int[] stats = CarView.carSpecs[gameIds[this.selections[0]]];

		for (int i = 0; i < 4; ++i) {
			int t;
			switch (i) {
				case 0:
					t = stats[4];
					// Centres a 226 baseline on 50 points and doubles the deviation. A value of
					// 226 gives 50 and 5 bars, and 339 gives 100 and 10 bars.
					t = 50 * ((t - 226) * 2 + 226) / 226;
					break;
				case 1:
					t = stats[1];
					// Centres a 1000 baseline on 50 points and scales the deviation by 1.5. A
					// value of 1200 gives 65 and, after rounding, 7 bars.
					t = 50 * ((t - 1000) * 3 / 2 + 1000) / 1000;
					break;
				case 2:
					t = stats[3];
					t = 50 * ((t - 1000) * 3 / 2 + 1000) / 1000;
					break;
				case 3:
					t = stats[2];
					t = 50 * ((t - 1000) * 3 / 2 + 1000) / 1000;
					break;
				default:
					t = 0;
			}

			t = (t + 5) / 10;
			GameHud.drawTextAt(g, x, y, headers[i]);
			g.setColor(2160672);

			for (int j = 0; j < t; ++j) {
				g.fillRect(x + 104 + j * 4, y, 3, 7);
			}

			y += 8;
		}

	}

	public final void paint(Graphics g, Graphics3D g3D) {
		// The menu block is 163 pixels tall and centred vertically.
		int y = (Screen.screenHeight - 163) >> 1;
		String title = Screen.localization.strings[25];
		GameHud.drawTextAt(g, (Screen.screenWidth - title.length() * 8) >> 1, y, title);
		y += 13;
		GameHud.drawGlyphCell(g, (Screen.screenWidth - 8) >> 1, y, 80);
		y += 8;
		int wrapY = y;
		// The 28-pixel clip band shows the neighbour labels as they slide.
		g.setClip(0, y, Screen.screenWidth, 28);
		// Moving down gives a positive offset and moving up a negative one, so labels start 10
		// pixels away and slide into place as the offset decays.
		int off = this.scrollDirection == -1 ? this.scrollOffset : -this.scrollOffset;
		// Neighbour rows wrap around. With cursor 0, the two rows above are 3 and 4.
		int r = this.cursor - 2;
		if (r < 0) {
			r += rowLabels.length;
		}

		GameHud.drawTextAt(g, (Screen.screenWidth - rowLabels[r].length() * 8) >> 1, y - 10 + off, rowLabels[r]);
		r = this.cursor > 0 ? this.cursor - 1 : rowLabels.length - 1;
		GameHud.drawTextAt(g, (Screen.screenWidth - rowLabels[r].length() * 8) >> 1, y + off, rowLabels[r]);
		y += 10;
		Screen.setClipToScreen(g);
		// The current row is drawn without the band clip and in its own colour.
		GameHud.drawTextAtWithDevice(g, g3D, (Screen.screenWidth - rowLabels[this.cursor].length() * 8) >> 1, y + off, 4227296, rowLabels[this.cursor]);
		// The clip is restored because setClipToScreen changed it, and the remaining rows must
		// stay inside the 28-pixel band.
		g.setClip(0, wrapY, Screen.screenWidth, 28);
		y += 10;
		r = this.cursor < rowLabels.length - 1 ? this.cursor + 1 : 0;
		GameHud.drawTextAt(g, (Screen.screenWidth - rowLabels[r].length() * 8) >> 1, y + off, rowLabels[r]);
		r = this.cursor + 2;
		if (r >= rowLabels.length) {
			r -= rowLabels.length;
		}

		GameHud.drawTextAt(g, (Screen.screenWidth - rowLabels[r].length() * 8) >> 1, y + 10 + off, rowLabels[r]);
		y += 8;
		Screen.setClipToScreen(g);
		GameHud.drawGlyphCell(g, (Screen.screenWidth - 8) >> 1, y, 81);
		y += 13;
		// The value line is textWidth+4 characters wide and centred. The left arrow is drawn only
		// when the value can still decrease.
		int arrowX = (Screen.screenWidth - (textWidth + 4) * 8) >> 1;
		if (this.selections[this.cursor] > 0) {
			GameHud.drawGlyphCell(g, arrowX, y, 54);
		}

		arrowX += 8;
		GameHud.drawGlyphCell(g, arrowX, y, 59);
		String label = labels[this.cursor][this.selections[this.cursor]];
		GameHud.drawTextAt(g, (Screen.screenWidth - label.length() * 8) >> 1, y, label);
		arrowX += (textWidth + 1) * 8;
		GameHud.drawGlyphCell(g, arrowX, y, 61);
		arrowX += 8;
		if (this.selections[this.cursor] < optionCounts[this.cursor] - 1) {
			GameHud.drawGlyphCell(g, arrowX, y, 56);
		}

		y += 13;
		int panelHeight = 48;
		int wrapX = (Screen.screenWidth - 192) >> 1;
		// The target is bound for the panel quad. The car row uses a 48-pixel panel and the other
		// rows a 64-pixel one.
		g3D.bindTarget(g);

		try {
			if (this.cursor != 0) {
				panelHeight = 64;
			}

			GameHud.drawColoredQuad(g3D, 0, 0, wrapX, y, 192, panelHeight);
		} catch (Exception ignored) {
		}

		// The car preview below still needs the bound target
		if (this.cursor != 0) {
			g3D.releaseTarget();
		}

		wrapX += 8;
		y += 8;
		switch (this.cursor) {
			case 0:
				// The preview car circles 24 units around the centre. Trig results are shifted
				// right by 12, and the heading advances 68 units per frame and wraps once past
				// 4096.
				RaceController.instance.position.x = -(24 * Trig.sin(RaceController.instance.rotation.y)) >> 12;
				RaceController.instance.position.y = 100;
				RaceController.instance.position.z = -(24 * Trig.cos(RaceController.instance.rotation.y)) >> 12;
				off = RaceController.instance.rotation.y + 68;
				RaceController.instance.rotation.y = off;
				if (off > 4096) {
					RaceController.instance.rotation.y -= 4096;
				}

				try {
					Menu.setLightEnabled(11, true);
					Menu.drawRacer(RaceController.instance, 11);
					Menu.world.setBackground(Menu.skyColor);
					// Scope 2 limits this render to the preview, and the scope and background are
					// restored afterwards for other renders of the shared world.
					Menu.cameraNode.setScope(2);
					g3D.render(Menu.world);
					Menu.cameraNode.setScope(-1);
					Menu.world.setBackground(Menu.defaultBackground);
				} catch (Exception ignored) {
				}

				// The target is released before drawStats draws in 2D.
				g3D.releaseTarget();
				this.drawStats(g, wrapX, y);
				break;
			case 1:
			default:
				break;
			case 2:
				y = drawLines(g, wrapX, y, extraLabels[this.selections[2]]);
				// A note is added when the bit for the chosen course is set in Config.unlocks.
				if ((Config.unlocks & 1 << this.selections[2]) != 0) {
					GameHud.drawTextAtWithDevice(g, g3D, wrapX, y + 4, 16728128, Screen.localization.strings[46]);
				}
				break;
			case 3:
				y = drawLines(g, wrapX, y, keyHints[this.selections[3]]);
				break;
			case 4:
				y = drawLines(g, wrapX, y + 16, this.subLabels[this.selections[4]]);
		}

		// Two footer lines are drawn 24 and 14 pixels above the bottom edge.
		String msg = Screen.localization.strings[1];
		GameHud.drawTextAt(g, (Screen.screenWidth - msg.length() * 8) >> 1, Screen.screenHeight - 24, msg);
		msg = Screen.localization.strings[9];
		GameHud.drawTextAt(g, (Screen.screenWidth - msg.length() * 8) >> 1, Screen.screenHeight - 24 + 10, msg);
	}

	/**
	 * Row 4 is not written here because handleKey already stores it in Config.sound on every
	 * change.
	 */
	public final void saveSettings() {
		Config.car = this.selections[0];
		Config.transmission = this.selections[1];
		Config.course = this.selections[2];
		Config.controls = this.selections[3];
	}

	static {
		rowLabels = new String[5];
		gameIds = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		// Six counts are listed for five rows, and entry 0 is replaced in the constructor
		// according to the unlocks.
		optionCounts = new int[] {4, 2, 4, 4, 2, 2};
		textWidth = 16;
		// The thirteen car names line up with the thirteen gameIds.
		labels = new String[][] {{"F/A RACING #3", "RYUKYU #4", "SOLVALOU #2", "SOLVALOU #12", "MAPPY #15", "MAPPY #5", "GALAGA #16", "GALAGA #6", "BOSCONIAN #18", "NEBULASRAY #8", "XEVIOUS #7", "XEVIOUS #17", "DEVIL #13"}, {null, null}, {null, null, null, null}, {null, null, null, null}, {null, null}};
		extraLabels = new String[4][];
		keyHints = new String[][] {new String[] {"[%] / [$]", "[2][5][8][f]", "[0]", "[3][6][9]", "[1][4][7][#]", "[*]"}, new String[] {"[%] / [$]", "[f][5][#]", "[0]", "[&][1][2][6]", "[@][4][8][9]", "[*]"}, new String[] {"[%] / [$]", "[&][f][5][#]", "[@][0]", "[1][2][6]", "[4][8][9]", "[*]"}, new String[] {"[%] / [$]", "", "[f][5][#]", "[1][2][6]", "[4][8][9]", "[*]"}};
		headers = new String[4];
	}
}
