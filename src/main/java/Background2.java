/**
 * The race's sky. No sky art ships, so it is the colour of Menu.defaultBackground, which flashes
 * towards white while pulse runs down.
 */
final class Background2 {
	// RaceController sets it to 150 when a gate adds time; each race frame takes 10 off
	static int pulse;
	/**
	 * SKY packs red, green and blue as one byte each; init and sync add an opaque alpha byte on
	 * top.
	 */
	private static final int SKY = 0x4070c0;

	static void init() {
		pulse = 0;
		Menu.defaultBackground.setColor(0xff000000 | SKY);
	}

	static void sync(SceneRenderer scene) {
		pulse = pulse > 10 ? pulse - 10 : 0;
		int color = 0xff000000;
		for (int shift = 16; shift >= 0; shift -= 8) {
			int c = SKY >> shift & 0xff;
			// Moves each channel toward 255 by pulse/150. Red 0x40 at pulse 75 gives 64 + 191 * 75
			// / 150 = 159.
			color |= c + (255 - c) * pulse / 150 << shift;
		}
		Menu.defaultBackground.setColor(color);
	}
}
