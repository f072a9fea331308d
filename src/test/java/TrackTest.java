import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The road the race runs on, driven through Game.tick (which steps RaceController and
 * Racer.updateRace) from the start of the race, with input that steers toward the road ahead.
 */
public class TrackTest {
	static Field wrongWay;

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		// No game runs here to make Screen's sound player, so one is put in place.
		Screen.sound = new SoundPlayer(false);
		wrongWay = GameHud.class.getDeclaredField("wrongWay");
		wrongWay.setAccessible(true);
	}

	/** Sets up a race on the level's course as Game's set-up phase does, then starts it. */
	static RaceController race(int level) {
		// Levels count from 1, Config.course from 0.
		Config.course = level - 1;
		Game.resetGame();
		TrackMap.instance.setTrack(0);
		RaceController.startRace();
		Racer.startRace(0);
		// Phase 2 starts the race without the countdown.
		Game.phase = 2;
		return RaceController.instance;
	}

	/** Accelerates and steers toward the road's centre 512 ahead. */
	static int drive(RaceController car) {
		Vector3 p = new Vector3();
		// 512 is subtracted because the race runs toward lower track positions.
		TrackMap.instance.computeTrackState(car.trackPosition - 512, 0, p, new Vector3());
		int turn = TrackMap.signedAngleDiff(car.rotation.y, 1024 - Trig.atan2(p.x - car.position.x, p.z - car.position.z));
		// 4 is always set. 1 or 2 is added only beyond a ±20 dead band, so the car does not weave
		// on a straight.
		return 4 | (turn > 20 ? 1 : turn < -20 ? 2 : 0);
	}

	@Test
	public void aWholeLapOfEachCourse() throws Exception {
		// time the gates add in one lap from the grid: half-lap gate (and on the long course the
		// finish gate), then the lap line
		int[] bonus = {(40 + 52) * 30, 0, (32 + 26 + 37) * 30};
		for (int level = 1; level <= 3; level += 2) {
			RaceController car = race(level);
			int added = 0;
			int startEnd = -1;
			for (int frame = 0; car.checkpointIndex < 2; frame++) {
				// 4000 frames bounds a car stuck on a wall or turned round.
				assertTrue("lap not closed, stuck at " + car.trackPosition, frame < 4000);
				int timer = Game.timer;
				Game.tick(drive(car), 0);
				// The timer drops by 1 each frame, so the + 1 leaves only what gates added. A
				// frame with no gate adds 0.
				added += Game.timer - timer + 1;
				if (startEnd < 0 && Game.phase == 3) {
					startEnd = car.trackPosition;
				}
				assertFalse(wrongWay.getBoolean(null));
				assertTrue(Math.abs(car.lateralOffset) < 150);
			}
			// 13568 is 0x3500; masking the low byte accepts any start end from 13568 to 13823.
			assertEquals(13568, startEnd & 0xff00);
			assertTrue(car.lapScores[0] > 0);
			assertEquals(bonus[level - 1], added);
			assertTrue(Game.timer > 0);
			Racer rival = Racer.racers[0];
			assertTrue(rival.lap >= 1);
			assertTrue(Math.abs(rival.lateralOffset) < 150);
			// turned against the race, the wrong-way sign shows
			car.rotation.y += 2048;
			// All three headings are set, or the car would keep driving the old way.
			car.carAngle = car.heading2 = car.rotation.y;
			Game.tick(4, 0);
			assertTrue(wrongWay.getBoolean(null));
		}
	}

	@Test
	public void aFasterRivalJustBehindStartsToOvertakeThePlayer() throws Exception {
		RaceController car = race(1);
		Racer rival = Racer.racers[0];
		// the race runs toward lower positions: the rival is 300 behind, on the player's line
		rival.trackPosition = car.trackPosition + 300;
		rival.lateralOffset = car.lateralOffset = 0;
		// lapTime serves as speed here: 900 for the rival against 600 for the player.
		rival.lapTime = 900;
		car.lapTime = 600;
		Field mode = Racer.class.getDeclaredField("mode");
		mode.setAccessible(true);
		// -1 clears the rival's mode so that updateRace picks one afresh. 11 is the mode it must
		// pick.
		mode.setInt(rival, -1);
		Racer.updateRace();
		assertEquals(11, mode.getInt(rival));
	}

	@Test
	public void noSegmentIsShorterThanAFrameAtTopSpeed() {
		// a gate counts only a move from one segment to the next, so no car may jump one
		for (int course = 0; course < 2; course++) {
			TrackMap.loadZones(course);
			// Track 0 is the run, 18432 long. Track 1 is the lap: 65536 on course 0, 94208 on
			// course 1.
			int[] ends = {18432, course == 0 ? 65536 : 94208};
			for (int track = 0; track < 2; track++) {
				TrackMap.instance.setTrack(track * (course + 1));
				Vector3 a = new Vector3(), b = new Vector3();
				for (int pos = 0; pos < ends[track]; pos += 256) {
					TrackMap.instance.computePoint(pos, a);
					TrackMap.instance.computePoint(pos + 255, b);
					// 1900 / 16 is integer division, so each 256-long segment must span more than
					// 118.
					assertTrue("segment " + pos, Math.hypot(a.x - b.x, a.z - b.z) > 1900 / 16);
				}
			}
		}
	}

	@Test
	public void startTablesLandOnTheRoad() throws Exception {
		String[] tables = {"startTableLow", "startTableCompact", "startTableHigh"};
		for (int t = 0; t < 3; t++) {
			// Tables 0 and 1 belong to course 0, table 2 to course 1.
			TrackMap.loadZones(t / 2);
			Field f = Racer.class.getDeclaredField(tables[t]);
			f.setAccessible(true);
			int[][] table = (int[][]) f.get(null);
			for (int i = 0; i < table.length; i++) {
				// grid slots 0-4 start on the run, the others on the lap
				TrackMap.instance.setTrack(i < 5 && t != 1 ? 0 : t / 2 + 1);
				Vector3 p = new Vector3();
				p.x = table[i][0];
				p.z = table[i][1];
				HitResult hit = new HitResult();
				TrackMap.instance.locatePosition(p, new Vector3(), table[i][3], hit);
				assertTrue(tables[t] + i, Math.abs(hit.offset) < 130);
			}
		}
	}

	@Test
	public void theRoadEdgeStopsTheCarAndPushesItBack() {
		RaceController car = race(1);
		// Positions fall as the car drives, so this drives past 12000.
		while (car.trackPosition > 12000) {
			Game.tick(drive(car), 0);
		}
		int speed = car.lapTime;
		// Steering hard one way, the car counts as having hit the wall once its speed falls below
		// 75% of the previous frame's.
		for (int i = 0; car.lapTime > speed * 75 / 100; i++) {
			assertTrue("no wall hit", i < 300);
			speed = car.lapTime;
			Game.tick(4 | 1, 0);
			assertTrue(Math.abs(car.lateralOffset) < 150);
		}
		int edge = Math.abs(car.lateralOffset);
		for (int i = 0; i < 10; i++) {
			// Ten frames with no input let the edge push the car back.
			Game.tick(0, 0);
		}
		assertTrue(Math.abs(car.lateralOffset) < edge);
	}

	@Test
	public void behindTheGridIsAWallDuringTheStart() {
		RaceController car = race(1);
		car.rotation.y += 2048;
		car.carAngle = car.heading2 = car.rotation.y;
		Vector3 road = new Vector3();
		for (int i = 0; i < 300; i++) {
			Game.tick(4, 0);
			// During the start the car must not reach 17664 behind the grid, and must stay within
			// 300 of the road.
			assertTrue(car.trackPosition < 17664);
			TrackMap.instance.computePoint(car.trackPosition, road);
			assertTrue(Math.hypot(road.x - car.position.x, road.z - car.position.z) < 300);
		}
	}

	@Test
	public void theDemoFindsTheShortLapAfterTheLongCourse() {
		// Course 3 with phase 11 runs the demo. After one tick it is on level 2.
		Config.course = 3;
		Game.resetGame();
		Game.phase = 11;
		Game.tick(0, 0);
		Racer car = Racer.racers[0];
		assertEquals(2, Game.level);
		// round the lap line and on into the short lap's last stretch
		for (int i = 0; i < 1000; i++) {
			Game.tick(0, 0);
			assertTrue(Math.abs(car.lateralOffset) < 150);
		}
		assertEquals(2, car.lap);
		// After 1000 frames the demo car is on lap 2, between 40000 and 65536 on the lap track.
		assertTrue(car.trackPosition > 40000 && car.trackPosition < 65536);
	}
}
