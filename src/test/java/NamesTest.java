import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One value through each join a job needs, in the running game. The tests share one game
 * run, so they go in name order: title, options menu, then one race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NamesTest {
	/**
	 * Set in the wrong-way test. The lap test, which runs after it, uses the same car.
	 */
	static RaceController player;

	@BeforeClass
	public static void start() {
		Phone.startGame();
		// With no language in the descriptor the game first asks for one.
		while (Screen.localization == null) {
			Phone.press(-5);
		}
		// past the logo, whose background image a second title screen would release
		Phone.waitFor("the title", () -> Config.state == 3 && ((TitleScreen) read(Screen.class, "scene")).getState() == 1, 30000);
	}

	/** A private static of the game, read as the game holds it. */
	static Object read(Class<?> owner, String name) {
		// Turns a missing or unreadable field into a test failure rather than a checked exception.
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Records the rows where font glyphs are drawn. */
	static final class Glyphs extends Graphics {
		final Set<Integer> rows = new HashSet<Integer>();

		public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
			// Only regions cut from the font sheet count. Other images drawn on the same rows do
			// not.
			if (image == GameHud.images[0]) {
				rows.add(y);
			}
		}
	}

	@Test
	public void a_holdingFiveAndFireShowsTheRankingOnTheTitle() {
		TitleScreen title = new TitleScreen(1);
		Glyphs plain = new Glyphs(), ranked = new Glyphs();
		assertFalse(title.render(plain, Graphics3D.getInstance(), 0));
		assertFalse(title.update(32, 65536));
		assertFalse(title.render(ranked, Graphics3D.getInstance(), 0));
		// the ranking's title line, then below its six rows the best-lap line
		int y = (Screen.screenHeight - 80 - 12) >> 1;
		assertFalse(plain.rows.contains(y));
		assertTrue(ranked.rows.contains(y));
		assertTrue(ranked.rows.contains(y + 16 + 60 + 8));
	}

	@Test
	public void b_controlTypeChosenInTheMenuReachesReadInput() {
		Phone.waitFor("the options menu", () -> {
			Phone.press(-5);
			return Config.state == 4;
		}, 30000);
		// Gives the menu time to settle before the default type, 3, is read.
		Phone.sleep(500);
		assertEquals(3, Config.controls);
		for (int i = 0; i < 3; i++) {
			Phone.press(-2);
		}
		// The left press moves the control type from 3 down to 2 (type C).
		Phone.press(-3);
		Phone.press(-5);
		Phone.waitFor("the race", () -> Config.state == 5, 10000);
		assertEquals(2, Config.controls);
		// type C (2) maps key 8 to action bit 64; type A (0) would map it to bit 4
		Screen.instance.keyPressed(56);
		Phone.waitFor("key 8 read as type C", () -> (Config.actions & 64) != 0, 5000);
		assertEquals(0, Config.actions & 4);
		Screen.instance.keyReleased(56);
	}

	@Test
	public void c_facingAgainstTheRaceShowsTheWrongWayBanner() {
		// Waits until the race's player is the same object as RaceController.instance, so the
		// rotation below reaches the car being raced.
		Phone.waitFor("the lead-in", () -> Game.phase >= 0 && Game.player != null && Game.player == RaceController.instance, 10000);
		player = Game.player;
		assertEquals(false, read(GameHud.class, "wrongWay"));
		// Adding 2048 turns the car against the race, as TrackTest does. It is taken back
		// afterwards so the race can go on for the later tests.
		player.rotation.y += 2048;
		Phone.waitFor("the wrong-way sign", () -> (Boolean) read(GameHud.class, "wrongWay"), 5000);
		player.rotation.y -= 2048;
	}

	@Test
	public void d_racersMoveTheirPosition() {
		Phone.waitFor("the start", () -> Game.phase >= 2, 30000);
		Racer racer = null;
		// The first of the 11 racers that is active. The race must have started (phase 2) for them
		// to move.
		for (int i = 0; i < 11 && racer == null; i++) {
			if (Racer.racers[i].active == 1) {
				racer = Racer.racers[i];
			}
		}
		final Racer moving = racer;
		final int x = moving.position.x, z = moving.position.z;
		Phone.waitFor("a racer's move", () -> moving.position.x != x || moving.position.z != z, 5000);
	}

	@Test
	public void e_recordLapCountsTheLapTime() {
		// key 5 accelerates in type C
		Screen.instance.keyPressed(53);
		Phone.waitFor("the first lap", () -> player.checkpointIndex >= 1 && player.lapCounts[0] > 30, 120000);
		Screen.instance.keyReleased(53);
		assertTrue(player.lapScores[0] >= Trig.lapScore(30));
	}
}
