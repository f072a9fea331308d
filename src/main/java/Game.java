import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

// Game flow controller: manages phase transitions
// from race start to finish, timer and score
public final class Game
{
	Game() {}

	// Prepares a new race: level, racers, track zones and HUD
	public static void resetGame()
	{
	  System.gc();
	  // Levels start at 1, one above Config.course.
	  level = Config.course + 1;
	  Racer.createRacers();
	  System.gc();
	  laps = 3;
	  // Level 1 runs two laps, the others three.
	  if(level == 1)
	    laps--;
	  phase = -1;
	  altMode = false;
	  steeringSwapped = false;
	  timer = 1800;
	  viewMode = 1;
	  bonus = 0;
	  if(level < 3)
	  {
	      TrackMap.loadZones(0);
	  } else
	  {
	      TrackMap.loadZones(1);
	  }
	  System.gc();
	  Background2.init();
	  System.gc();
	  GameHud.setCountdown(-1);
	  System.gc();
	}

	// Once all laps are done: sums the lap scores, keeps the best,
	// updates the unlocks and starts the finish phase.
	private static boolean checkFinish()
	{
		// Finish is reached only once checkpointIndex passes the lap count.
		if(player.checkpointIndex <= laps)
		{
			return false;
		} else
		{
			int total = 0;
			for(int lap = 0; lap < laps; lap++)
			{
				total += player.lapScores[lap];
			}

			score = total;
			// Lower scores are better: the stored value is only ever replaced by a smaller one.
			if(Config.bestTimes[Game.level - 1] > score)
			{
				Config.bestTimes[Game.level - 1] = score;
			}
			if(Game.level == 4)
			{
				HighScoreTable.insertScore(score);
			}
			if(RaceController.instance.place == 1)
			{
				int previous = Config.unlocks;
				// Levels 1 to 3 set bits 0 to 2; level 4 sets bit 3 the first time and bit 4
				// afterwards.
				if(Game.level != 4)
				{
					Config.unlocks |= 1 << Game.level - 1;
				} else
				if((Config.unlocks & 8) != 0)
				{
					Config.unlocks |= 0x10;
				} else
				{
					Config.unlocks |= 8;
					unlocked = true;
				}
				// Data is saved only when an unlock bit actually changed.
				if(Config.unlocks != previous)
				{
					SaveData.saveAll();
					SaveData.save();
				}
			}
			phase = 4;
			Game.delay = 120;
			return true;
		}
	}

	// Main game loop: advances phases, processes player input
	// and moves the camera.
	// Returns true when the game should leave this screen.
	public static boolean tick(int held, int pressed)
	{
		boolean done = false;
		player = RaceController.instance;
		if(phase >= 1 && phase < 5)
		{
			// Bit 0x10 of the pressed keys toggles the view during phases 1 to 4.
			if((pressed & 0x10) != 0)
			{
				if(viewMode == 1)
				{
					viewMode = 3;
				} else
				{
					viewMode = 1;
				}
			}
		}
		switch(phase)
		{
		case -2:
		case -1:
			System.gc();
			TrackMap.instance.setTrack(0);
			RaceController.startRace();
			SceneRenderer.instance.reset();
			if(phase == -2)
			{
				Racer.startRace(3);
			} else
			{
				Racer.startRace(0);
			}
			int[] models;
			if(phase != -2)
			{
				int count = 0;
				models = new int[12];
				// Collects models of active racers plus the player, up to 12, so textures load
				// once.
				for(int index = 0; index < 11; index++)
				{
					Racer racer;
					if((racer = Racer.racers[index]).active == 1)
					{
						models[count] = racer.steer;
						count++;
					}
				}

				models[count] = RaceController.instance.steer;
				count++;
				CarView.loadTextures(models, count);
			}
			if(phase != -2)
			{
				Menu.init();
			}
			counter = 90;
			Screen.setMeterMode(1);
			Screen.setMeterMode(2);
			phase = 0;
			System.gc();
			break;
		case 0:
			player.step(held, pressed);
			player.previousTrack = player.trackPosition;
			SceneRenderer.instance.showIntro(4, player, counter);
			counter--;
			if(counter == 0)
			{
				phase = 1;
				Screen.instance.setCommandSet(3);
				counter = 90;
			}
			break;
		case 1:
			if(counter == 0)
			{
				player.computeBrakeDelay();
				phase = 2;
				Screen.sound.play(8, true);
			} else
			if(counter % 30 == 0)
			{
				// Plays a new sound at each full second of the countdown, 90 ticks counting from
				// 90 down.
				Screen.sound.play(8 - counter / 30, true);
			}
			counter--;
			GameHud.setCountdown(counter / 30 + 1);
			player.step(held, pressed);
			player.previousTrack = player.trackPosition;
			SceneRenderer.instance.follow(viewMode, player);
			break;
		case 2:
			timer--;
			player.step(held, pressed);
			player.previousTrack = player.trackPosition;
			SceneRenderer.instance.follow(viewMode, player);
			Racer.updateRace();
			int atSectionEnd = 0;
			if(altMode)
			{
				if(level < 3)
				{
					atSectionEnd = TrackMap.instance.positionSegmentStart(RaceController.instance.trackPosition) == 45056 ? 1 : 0;
				} else
				{
					atSectionEnd = TrackMap.instance.positionSegmentStart(RaceController.instance.trackPosition) == 74240 ? 1 : 0;
				}
			} else
			{
				// Checks only the high byte of the track position against the section boundary.
				atSectionEnd = (RaceController.instance.trackPosition & 0xff00) == 13568 ? 1 : 0;
			}
			if(!Screen.sound.isPlaying(8) && !Screen.sound.isPlaying(17))
			{
				Screen.sound.play(17, true);
			}
			if(atSectionEnd != 0)
			{
				phase = 3;
				if(level < 3)
				{
					TrackMap.instance.setTrack(1);
				} else
				{
					TrackMap.instance.setTrack(2);
				}
				GameHud.setCountdown(-1);
			}
			// After the start counter runs to -30, about half a second of the "go" display is
			// shown.
			if(counter > -30)
			{
				GameHud.setCountdown(0);
				counter--;
				if(counter == -30)
				{
					GameHud.setCountdown(-1);
				}
			}
			break;
		case 3:
			timer--;
			player.recordLap();
			player.step(held, pressed);
			player.previousTrack = player.trackPosition;
			SceneRenderer.instance.follow(viewMode, player);
			// checkFinish sets phase 4 and delay 120 itself; this assignment repeats that.
			if(checkFinish())
			{
				phase = 4;
			}
			Racer.updateRace();
			break;
		case 4:
			delay--;
			if(delay == 60)
			{
				Screen.setMeterMode(3);
				Screen.setMeterMode(0);
			}
			if(delay < 0)
			{
				phase = 10;
				delay = 90;
				counter = 0;
				Racer.startRace(2);
				GameHud.resetFrame();
				Screen.instance.reset();
			} else
			{
				player.step(held, pressed);
				player.previousTrack = player.trackPosition;
				SceneRenderer.instance.follow(viewMode, player);
				Racer.updateRace();
			}
			break;
		case 5:
		case 6:
			delay--;
			if(delay < 0)
			{
				phase = 13;
			} else
			{
				player.step(held, pressed);
				player.previousTrack = player.trackPosition;
				SceneRenderer.instance.follow(viewMode, player);
			}
			break;
		case 10:
			Racer.updateRace();
			SceneRenderer.instance.orbit(0, Racer.racers[0]);
			// Bit 0x80 skips the results once delay is above 70 by forcing the lap count and
			// counter.
			if(delay > 70 && (pressed & 0x80) != 0)
			{
				Racer.racers[0].lap = 2;
				counter = 40;
				delay = 70;
				Screen.setMeterMode(0);
			}
			if(Racer.racers[0].lap < 2 || counter < 40)
			{
				counter++;
				if(counter >= 45)
				{
					counter = 45;
				}
				if(counter == 40)
				{
					Screen.setMeterMode(1);
					Screen.setMeterMode(2);
				}
			} else
			{
				delay--;
				if(delay == 70)
				{
					Screen.setMeterMode(3);
					Screen.setMeterMode(0);
				}
				if(delay <= 0)
				{
					Screen.sound.stopAll();
					phase = 13;
				}
			}
			break;
		case 11:
			TrackMap.instance.setTrack(1);
			RaceController.startRace();
			RaceController.instance.active = 0;
			SceneRenderer.instance.reset();
			Racer.startRace(1);
			CarView.loadTextures(new int[]{Racer.racers[0].steer}, 1);
			Menu.init();
			counter = 0;
			Screen.setMeterMode(1);
			Screen.setMeterMode(2);
			variant = 0;
			Screen.sound.play(17, true);
			phase = 12;
			break;
		case 12:
			Racer.updateRace();
			SceneRenderer.instance.orbit(variant, Racer.racers[0]);
			if(counter == 2100)
			{
				Screen.setMeterMode(3);
				Screen.setMeterMode(0);
			} else
			if(counter > 2170)
			{
				done = true;
			}
			if((counter & 0x7f) == 0)
			{
				// Random shot 0 to 3, with 1 replaced by 0 so shot 0 comes up twice as often.
				variant = Trig.random() & 3;
				if(variant == 1)
				{
					variant = 0;
				}
			}
			counter++;
			break;
		case 13:
			phase = 14;
			counter = 0;
			// Falls through to phase 14 so counting starts on the same tick.
			Screen.setMeterMode(0);
		case 14:
			counter++;
			if(counter > 134)
			{
				done = true;
			}
			break;
		default:
			break;
		}
		// Checked after the switch so a timeout overrides phases below 5, including setup and
		// finish.
		if(phase < 5 && timer <= -60)
		{
			phase = 5;
			delay = 165;
			Screen.instance.setCommandSet(0);
			Screen.sound.play(18, true);
		}
		return done;
	}

	// Passes the scene, the player and the active racers on for drawing while the frame is 5 or 6
	public static void syncSprites()
	{
	  switch(Config.state)
	  {
	  case 5:
	  case 6:
	      Menu.setScene(SceneRenderer.instance);
	      if(viewMode == 3 && RaceController.instance.steer != -1)
	          Menu.setVisible(11, true);
	      Menu.setRacer(RaceController.instance, 11);
	      for(int index = 0; index < 11; index++)
	      {
	          if(Racer.racers[index].active != 0)
	          {
	              Menu.setVisible(index, true);
	              Menu.setRacer(Racer.racers[index], index);
	          }
	      }

	      Background2.sync(SceneRenderer.instance);
	      break;
	  default:
	      break;
	  }
	}

	// Draws two image strips meeting at the screen's middle; their height grows to 11 and shrinks again
	public static void renderTransition(Graphics g)
	{
	    int step;
	    // step 0 to 11 grows, 12 to 41 holds 11, 42 to 52 shrinks, then 0; counter is halved
	    // first.
	    int size = (step = counter >> 1) > 52 ? 0 : (step > 41 ? 11 - (step - 41) : (step > 11 ? 11 : step));
	    int left = Screen.screenWidth - 160 >> 1;
	    int middle = Screen.viewY + Screen.viewHeight / 2;
	    GameHud.drawImageRegion(g, 10, left, middle - size, 0, 32, 160, size);
	    // The lower strip reads from the bottom of a 20-row region so both halves meet at the
	    // middle.
	    GameHud.drawImageRegion(g, 10, left, middle, 0, 32 + (20 - size), 160, size);
	}

	// Draws the HUD layers for the current phase
	public static void render(Graphics g, Graphics3D g3d, Screen screen)
	{
	  if(Game.phase == 1 || Game.phase == 2)
	      GameHud.drawCountdown(g);
	  if(Game.phase == 10)
	      GameHud.drawPlayerPanel(g, g3d);
	  if(Game.phase <= 6)
	      GameHud.drawOverlay(g);
	  if(Game.phase == 5 || Game.phase == 6)
	      GameHud.drawTitle(g);
	  Screen.drawMeter(g);
	  if(Game.phase <= 6)
	      GameHud.drawHud(g, g3d);
	}

	// Camera view, toggled between 1 and 3
	public static int viewMode;
	// Race time left in ticks; the race times out at -60
	public static int timer;
	// Number of laps in the race
	public static int laps;
	public static int bonus;
	// Final score: sum of the lap scores
	public static int score;
	// Camera shot used by the phase 12 loop
	public static int variant;
	// Set when the last level is completed for the first time
	public static boolean unlocked = false;
	public static int fieldSize;
	// Countdown timer for phase durations (transitions, etc.)
	private static int delay;
	// Current level, starting at 1
	public static int level;
	// Game phase: -2/-1 setup, 0 intro, 1 countdown, 2 and 3 race,
	// 4 finish, 5/6 timeout, 10 results, 11/12 camera loop, 13/14 closing
	public static int phase;
	// Tick counter used within phases
	private static int counter;
	// Selects the alternate section checks
	public static boolean altMode;
	public static boolean steeringSwapped;
	// Reference to the player car (set every tick)
	public static RaceController player = null;
}
