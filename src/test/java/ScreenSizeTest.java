import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The game on a phone whose screen is shorter than the shipped one (src/test/resources/device/short.xml).
 */
public class ScreenSizeTest {

	@Test
	public void aShortScreenStillReachesTheLanguagePicker() {
		Phone.startGame("device/short.xml");
		Phone.waitFor("the language picker", () -> MenuTextHolder.options[0] != null, 20000);
		// 240 wide at 4:3 gives a 180-high view. 26 above it leaves 34 below on this 240-high
		// screen.
		assertEquals(240, Screen.screenHeight);
		// 4:3 view over the full width, centred above the soft key strip
		assertEquals(26, Screen.viewY);
	}
}
