/**
 * The results after a finished race. Game's phase 10 shows the player's panel while racer 0,
 * handed the player's car by Racer.startRace(2), drives on and the camera orbits it.
 */
final class ResultScreen {
	/**
	 * Sets the results music going in place of the race's: slot 16, the other tune that loops,
	 * which phase 10 stops with stopAll when it ends.
	 */
	static void showResults() {
		// restart true starts the tune over even when slot 16 already plays.
		Screen.sound.play(16, true);
	}
}
