import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * The M3G scene of the race, the attract demo and the car preview: a car node and a light for
 * each racer slot (11 is the player) and the camera. They hang under root in the game's own units
 * (y points down, angles 4096 per turn); root turns that into M3G's space, where y points up. The
 * course model is missing art, so the world holds no track.
 */
final class Menu {
	static final World world = new World();
	static final Group root = new Group();
	static final Node[] sprites = new Node[12];
	static final Light[] lights = new Light[12];
	static final Camera cameraNode = new Camera();
	// The preview's background clears only depth, so the menu drawn under the car stays
	static final Background skyColor = new Background();
	// The race's sky, coloured by Background2
	static final Background defaultBackground = new Background();
	// The model each car node was built for, and the slots shown this frame
	private static final int[] models = new int[12];
	private static final boolean[] shown = new boolean[12];

	static {
		// Half a turn about x flips y and z, so the game's y-down space comes out upright in M3G.
		root.setOrientation(180, 1, 0, 0);
		world.addChild(root);
		root.addChild(cameraNode);
		world.setActiveCamera(cameraNode);
		world.setBackground(defaultBackground);
		skyColor.setColorClearEnable(false);
		for (int slot = 0; slot < 12; slot++) {
			// Each light shines down and back on its own car only: scope bit 4 << slot
			Light light = new Light();
			light.setOrientation(60, 1, 0, 0);
			// Slot 11's light is 8192 (4 << 11); every slot keeps bits 0 and 1 free, and the
			// preview uses bit 1.
			light.setScope(4 << slot);
			light.setRenderingEnable(false);
			root.addChild(light);
			lights[slot] = light;
		}
	}

	// The options menu's car preview shows the player's car in slot 11
	static void loadModels() {
		build(11, RaceController.instance.steer);
	}

	static void initScene() {
		for (int slot = 0; slot < 12; slot++) {
			setVisible(slot, false);
		}
		// The preview camera is narrower and nearer than the race's 60-degree one.
		cameraNode.setPerspective(30, (float) Screen.screenWidth / Screen.screenHeight, 16, 4096);
	}

	// The race and demo scene, after CarView.loadTextures has dropped the car nodes
	static void init() {
		// Slots 0 to 10 are the other racers; slot 11 is the player.
		for (int slot = 0; slot < 11; slot++) {
			if (Racer.racers[slot].active != 0) {
				build(slot, Racer.racers[slot].steer);
			}
		}
		if (RaceController.instance.active != 0) {
			build(11, RaceController.instance.steer);
		}
		// Builds start hidden: every car and light is off until Game.syncSprites shows it.
		update();
		lights[11].setIntensity(1.0F);
		world.setBackground(defaultBackground);
		// -1 overlaps every scope, so the camera sees each car and the preview's scope too.
		cameraNode.setScope(-1);
		cameraNode.setPerspective(60, (float) Screen.viewWidth / Screen.viewHeight, 16, 32768);
	}

	// Hides every car at the start of a frame; Game.syncSprites shows the ones in the race
	static void update() {
		for (int slot = 0; slot < 12; slot++) {
			setVisible(slot, false);
		}
	}

	static void setScene(SceneRenderer scene) {
		setCamera(SceneRenderer.camera);
	}

	static void setCamera(Transform2 camera) {
		cameraNode.setTranslation(camera.position.x, camera.position.y, camera.position.z);
		cameraNode.setOrientation(degrees(camera.rotation.y), 0, 1, 0);
		// An M3G camera looks along its -z with y up: turned half round x it looks along the
		// heading with y up in the game's space, then it is pitched down by rotation.x.
		cameraNode.postRotate(180 - degrees(camera.rotation.x), 1, 0, 0);
	}

	static void setVisible(int slot, boolean on) {
		shown[slot] = on;
		if (sprites[slot] != null) {
			sprites[slot].setRenderingEnable(on);
		}
		// A car's light goes on and off with the car, so no light stays on for a hidden car.
		setLightEnabled(slot, on);
	}

	static void setLightEnabled(int slot, boolean on) {
		lights[slot].setRenderingEnable(on);
	}

	// Places the car's node if its slot is shown this frame
	static void setRacer(CarView car, int slot) {
		if (shown[slot]) {
			drawRacer(car, slot);
		}
	}

	static void drawRacer(CarView car, int slot) {
		// A car whose model changed gets a new node before it is placed.
		if (sprites[slot] == null || models[slot] != car.steer) {
			build(slot, car.steer);
		}
		// Marks the slot shown, so later setRacer calls this frame place it too.
		shown[slot] = true;
		Node node = sprites[slot];
		node.setRenderingEnable(true);
		node.setTranslation(car.position.x, car.position.y, car.position.z);
		node.setOrientation(degrees(car.rotation.y), 0, 1, 0);
		// rotation.x above 0 puts the nose down, as for the camera
		node.postRotate(-degrees(car.rotation.x), 1, 0, 0);
		node.postRotate(degrees(car.rotation.z), 0, 0, 1);
	}

	static void render(Graphics3D g3d) {
		g3d.setViewport(Screen.viewX, Screen.viewY, Screen.viewWidth, Screen.viewHeight);
		g3d.render(world);
	}

	// Replaces the slot's node with one of the model's part and paint; slot 11 is also in the
	// preview's scope 2
	private static void build(int slot, int model) {
		// The first time, sprites[slot] is null, which Group.removeChild ignores.
		root.removeChild(sprites[slot]);
		MeshData part = CarView.carParts[CarView.slotTypes[model]];
		Mesh mesh = new Mesh(part.vertices, part.strips, CarView.appearances[model]);
		mesh.setScope(slot == 11 ? 2 | 4 << slot : 4 << slot);
		// The new node takes the slot's shown state, so a rebuild never shows a hidden car.
		mesh.setRenderingEnable(shown[slot]);
		root.addChild(mesh);
		sprites[slot] = mesh;
		models[slot] = model;
	}

	private static float degrees(int angle) {
		// 1024 units give 90 degrees; 4096 gives 360.
		return angle * 360F / 4096;
	}
}
