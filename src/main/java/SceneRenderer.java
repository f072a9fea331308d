/**
 * Works out the 3D camera for each frame: the sweep of the lead-in, the two race views and the
 * orbit shots of the results and the attract demo. Menu copies it onto the M3G camera node.
 */
final class SceneRenderer {
	static SceneRenderer instance = new SceneRenderer();
	// Camera place and angles in the game's units (y points down, 4096 per turn). rotation.y is the
	// heading as the cars use it; rotation.x is the pitch, above 0 looking down.
	static Transform2 camera = new Transform2();
	// Distance and height of the camera from the car for orbit shots 0 to 3, and the turn per frame
	private static final int[] orbitDistances = { 480, 480, 960, 320 };
	private static final int[] orbitHeights = { 96, 96, 480, 24 };
	private static final int[] orbitSpeeds = { 12, 12, 6, -20 };
	private int orbitAngle;

	void reset() {
		camera.reset();
		orbitAngle = 0;
	}

	/**
	 * counter runs from 90 down to 1: the camera starts far out, turned counter << shift from the
	 * car's heading, and swings in to the view from behind.
	 */
	void showIntro(int shift, RaceController player, int counter) {
		// At counter 90 the camera is 1040 out and 276 up; at counter 1 it is 328 out and 98 up.
		aim(player, player.rotation.y + (counter << shift), 320 + counter * 8, 96 + counter * 2);
	}

	// viewMode 1 is the driver's eye, 3 the view from behind the car
	void follow(int viewMode, RaceController player) {
		if (viewMode == 1) {
			aim(player, player.rotation.y, 0, 40);
		} else {
			aim(player, player.rotation.y, 320, 96);
		}
	}

	void orbit(int shot, Racer racer) {
		// The & 4095 wraps the angle into one turn. Shot 3 turns the other way, 20 units a frame.
		orbitAngle = orbitAngle + orbitSpeeds[shot] & 4095;
		aim(racer, orbitAngle, orbitDistances[shot], orbitHeights[shot]);
	}

	/**
	 * Puts the camera distance behind the car along heading and height above it, looking along
	 * heading down at a point 256 ahead of the car.
	 */
	private static void aim(CarView car, int heading, int distance, int height) {
		// Cars move by (sin, cos) of their heading, so subtracting puts the camera behind the car.
		camera.position.x = car.position.x - distance * Trig.sin(heading) / 4096;
		camera.position.y = car.position.y - height;
		camera.position.z = car.position.z - distance * Trig.cos(heading) / 4096;
		// For the view from behind this is atan2(576, 96), about 108 units or 9.5 degrees down.
		// The driver's eye gives atan2(256, 40), about 101.
		camera.rotation.x = Trig.atan2(distance + 256, height);
		camera.rotation.y = heading;
		camera.rotation.z = 0;
	}
}
