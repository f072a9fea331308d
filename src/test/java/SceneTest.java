/*
 * Reads the M3G nodes that Menu holds (the car sprites, the camera node, the default background)
 * while keys drive one game. at and turn copy a node's translation and orientation. placed, hidden
 * and builtFor compare a node with a racer's Vector3 position and with CarView's appearance and
 * vertex tables. distance measures from the camera node to a car. Each test waits on the state the
 * previous one left.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The scene graph that Menu, SceneRenderer and Background2 move, read while the game
 * runs. One game run in name order: the options menu's car preview, then one race to its results.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
	@BeforeClass
	public static void start() {
		Phone.startGame();
		// Fire keeps accepting the language picker's default until a Localization exists.
		while (Screen.localization == null) {
			Phone.press(-5);
		}
		Phone.waitFor("the title", () -> Config.state == 3, 30000);
		// sound on ('*'), for the results music
		Phone.waitFor("the sound on", () -> {
			// The press is repeated until Config.sound reads non-zero.
			Phone.press(42);
			return Config.sound != 0;
		}, 5000);
	}

	static float[] at(Node node) {
		float[] t = new float[3];
		node.getTranslation(t);
		return t;
	}

	/**
	 * M3G fills the angle first, then the axis x, y and z.
	 */
	static float[] turn(Node node) {
		float[] o = new float[4];
		node.getOrientation(o);
		return o;
	}

	static boolean placed(Node node, Vector3 p) {
		float[] t = at(node);
		// Floats must equal the racer's coordinates exactly, so the node must be placed without
		// any offset.
		return node.isRenderingEnabled() && t[0] == p.x && t[1] == p.y && t[2] == p.z;
	}

	static boolean hidden(Node node) {
		// A null sprite counts as hidden, as does a disabled one.
		return node == null || !node.isRenderingEnabled();
	}

	// from the camera node to a car, in the game's units
	static double distance(Vector3 p) {
		float[] c = at(Menu.cameraNode);
		// For a camera 320 behind and 96 above a car this gives sqrt(320² + 96²), about 334.1.
		return Math.sqrt((c[0] - p.x) * (c[0] - p.x) + (c[1] - p.y) * (c[1] - p.y) + (c[2] - p.z) * (c[2] - p.z));
	}

	static boolean builtFor(Node node, int model) {
		// Comparison is by identity, so the mesh must reuse the very appearance and vertex buffer
		// that CarView holds for that model.
		return node instanceof Mesh && ((Mesh) node).getAppearance(0) == CarView.appearances[model]
				&& ((Mesh) node).getVertexBuffer() == CarView.carParts[CarView.slotTypes[model]].vertices;
	}

	@Test
	public void a_previewTurnsAndChangesModelWithTheCarRow() {
		Phone.waitFor("the options menu", () -> {
			Phone.press(-5);
			return Config.state == 4;
		}, 30000);
		Phone.waitFor("the preview car", () -> Menu.sprites[11] != null && Menu.sprites[11].isRenderingEnabled(), 5000);
		float[] before = turn(Menu.sprites[11]);
		Phone.waitFor("the preview turning", () -> turn(Menu.sprites[11])[0] != before[0], 5000);
		// In this menu, steer holds the selected car model; if the first side key leaves it
		// unchanged, the other one is tried.
		int old = RaceController.instance.steer;
		Phone.press(-4);
		if (RaceController.instance.steer == old) {
			Phone.press(-3);
		}
		int model = RaceController.instance.steer;
		assertNotEquals(old, model);
		Phone.waitFor("the new model", () -> builtFor(Menu.sprites[11], model), 5000);
		// The preview must hang directly under Menu.root.
		assertTrue(Menu.root == Menu.sprites[11].getParent());
	}

	@Test
	public void b_leadInSweepsTheCameraIn() {
		Phone.press(-5);
		Phone.waitFor("the lead-in", () -> Config.state == 5 && Game.phase == 0, 20000);
		// The short sleep lets the sweep start; the camera must then close by 100 units within 3
		// s.
		Phone.sleep(200);
		double far = distance(RaceController.instance.position);
		Phone.waitFor("the camera closing in", () -> distance(RaceController.instance.position) < far - 100, 3000);
	}

	@Test
	public void c_carsTakeTheirPlacesAndTheCameraFollowsInBothViews() {
		RaceController player = RaceController.instance;
		Phone.waitFor("the race", () -> Game.phase == 2, 20000);
		// view takes 1, the driver's eye, then 3, the view from behind, which the right soft key
		// selects at the end of the first pass.
		for (int view = 1; view <= 3; view += 2) {
			Phone.press(-21);
			Phone.waitFor("the pause", () -> Screen.inPauseMenu, 3000);
			Phone.waitFor("the racing cars at their places", () -> {
				for (int i = 0; i < 11; i++) {
					Racer racer = Racer.racers[i];
					// Active racers must sit exactly at their positions; inactive slots must be
					// hidden.
					if (racer.active != 0 ? !placed(Menu.sprites[i], racer.position) : !hidden(Menu.sprites[i])) {
						return false;
					}
				}
				return true;
			}, 3000);
			float[] c = at(Menu.cameraNode);
			if (view == 1) {
				// the driver's eye: the player's car is hidden
				assertTrue(hidden(Menu.sprites[11]));
				assertArrayEquals(new float[] {player.position.x, player.position.y - 40, player.position.z}, c, 0);
			} else {
				Phone.waitFor("the player's car", () -> placed(Menu.sprites[11], player.position), 3000);
				// The distance must be within 3 of about 334.1, the 320-behind, 96-above follow
				// offset.
				assertEquals(Math.sqrt(320 * 320 + 96 * 96), distance(player.position), 3);
				// behind the car: the car lies ahead along its heading
				double ahead = (player.position.x - c[0]) * Trig.sin(player.rotation.y) + (player.position.z - c[2]) * Trig.cos(player.rotation.y);
				assertTrue(ahead > 300 * 4000);
			}
			Phone.press(-5);
			Phone.waitFor("the race again", () -> !Screen.inPauseMenu, 3000);
			if (view == 1) {
				Phone.press(-22);
				Phone.waitFor("the view from behind", () -> Game.viewMode == 3, 3000);
			}
		}
	}

	@Test
	public void d_skyFlashesWhenPulsed() {
		// Any pulse from a gate must end first, so the sampled colour is the resting sky.
		Phone.waitFor("no gate's flash", () -> Background2.pulse == 0, 3000);
		Phone.sleep(100);
		int sky = Menu.defaultBackground.getColor();
		Background2.pulse = 150;
		// A pulse must raise the red channel, then fade back to the exact resting colour.
		Phone.waitFor("the flash", () -> (Menu.defaultBackground.getColor() & 0xff0000) > (sky & 0xff0000), 3000);
		Phone.waitFor("the sky again", () -> Menu.defaultBackground.getColor() == sky, 3000);
	}

	@Test
	public void e_resultsPlayTheirMusicAndOrbitTheCar() {
		Phone.waitFor("the race past the start", () -> Game.phase == 3, 60000);
		// Setting the checkpoint past the last lap ends the race and leads to the results, phase
		// 10.
		RaceController.instance.checkpointIndex = Game.laps + 1;
		Phone.waitFor("the results", () -> Game.phase == 10, 10000);
		// Slot 16 plays only because start turned the sound on.
		Phone.waitFor("the results music", () -> Screen.sound.isPlaying(16), 1000);
		Racer car = Racer.racers[0];
		float[] c = at(Menu.cameraNode);
		double first = Math.atan2(c[0] - car.position.x, c[2] - car.position.z);
		// round the car at shot 0's distance (a follow view stays 320 behind)
		Phone.waitFor("the orbit", () -> {
			float[] d = at(Menu.cameraNode);
			double bearing = Math.atan2(d[0] - car.position.x, d[2] - car.position.z) - first;
			// The orbit must turn the bearing by at least the angle whose sine is 0.3, while the
			// horizontal distance stays within 80 of 480.
			return Math.abs(Math.sin(bearing)) > 0.3 && Math.abs(Math.hypot(d[0] - car.position.x, d[2] - car.position.z) - 480) < 80;
		}, 5000);
		// During the results the player's own sprite is hidden.
		assertTrue(hidden(Menu.sprites[11]));
	}
}
