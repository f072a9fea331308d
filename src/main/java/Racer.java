/**
 * Drives the computer cars. Each frame `updateRace` copies the player into slot 11, works out the
 * player's distance measure, and then runs `updateFrame` on slots 0–10 before ranking the player.
 * `startRace` clears the cars and sets them up for the race type, and `initRacer` places each car
 * from a start table and loads its tuning row. Inside `updateFrame`, `pitState` picks the amount
 * of work: the full path samples the track, finds neighbours, advances the scripted and AI states,
 * chooses a line and a speed, then moves the car through `TrackMap.locatePosition`. `createRacers`
 * must have filled all 12 slots before any of this runs.
 */
public final class Racer extends CarView {
  /**
   * Weights for the single-opponent pick in `startRace` race type 1. Each index maps to
   * `MenuScreen.gameIds` at the same index, and the entries sum to 79.
   */
  private static final int[] slotWeights = new int[]{16, 15, 8, 8, 4, 4, 4, 4, 4, 4, 4, 4, 1, -1};
  /**
   * One row per level, read as `levelSlots[Game.level - 1]`. Each entry is the car type for that
   * slot and -1 leaves the slot empty, so every row here fills slot 0 alone.
   */
  private static final int[][] levelSlots = new int[][]{{2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
  /**
   * Slots 0–10 hold computer cars. Slot 11 is refreshed from `RaceController.instance` at the
   * start of every `updateRace`, so an index of 11 in `frontIndex`, `behindIndex` or `mode` refers
   * to the player.
   */
  public static Racer[] racers = new Racer[12];
  public static boolean enabled = false;
  /**
   * Static and shared by all cars, so they hold the road bounds of whichever car last ran
   * `computeSteerLimits`.
   */
  private static int steerMax;
  private static int steerMin;
  /**
   * Drawn once per race in `startRace`. Its value mod 3 picks both the lane pattern on wide road
   * and which slots get the top-speed bonus.
   */
  private static int raceRandom;
  /**
   * Reset by `updateRace` each frame to -1 and 131072, then moved by `updateBest` to the highest
   * lap and the smallest lap-normalised position among the cars updated so far.
   */
  private static int bestLap3;
  private static int bestDist;
  private boolean isRival;
  public int role;
  private boolean flipped;
  private int resetTimer;
  private int turnDir;
  private int frontIndex;
  private int behindIndex;
  /**
   * Pass state. -3 is grid or scripted, -2 means being passed by the car behind that holds this
   * slot in its own mode, -1 is free, and 0–11 is the index of the car being overtaken.
   */
  private int mode;
  public int lap;
  private int slip;
  /**
   * Speed intent read by `updateSpeed`: -2 is held (target 0), -1 is the launch off the grid, 0 is
   * top speed, 1 is cruise, 2 is boost, 3 follows the car ahead and 4 falls back behind it.
   * `pickRivals` overwrites it with 0–3 only while it is not negative.
   */
  private int aiState;
  private int cooldown;
  /**
   * Steering bias. At 0 `chooseSteerTarget` may set `targetX`; at -1 or 1 the current line is
   * kept. `updateSteering` clears it when the road straightens or bends the other way.
   */
  private int steerState;
  private boolean jumping;
  private int bonusState;
  private int straightCount;
  private int raceState;
  public int pitState;
  /**
   * Sideways step added to the position each frame. `updateSteering` keeps it within ±3 except
   * when pushing back from a road edge.
   */
  private int steerOffset;
  public Vector3 velocity3 = new Vector3();
  private Vector3 steerVector = new Vector3();
  private int prevSegment;
  private int targetX;
  private int spin;
  public int targetOffset;
  private int laneAngle;
  /**
   * Segment slopes at the current segment, one back, two back and one ahead, in that order, filled
   * by `sampleTrack`.
   */
  private int[] trackSamples = new int[4];
  /**
   * Wrapped gap to the nearest car ahead, or a negative gap to the car behind when none is ahead;
   * stays 500 while `mode` is -3.
   */
  private int aheadGap;
  /**
   * This car's `trackPosition` minus the player's, wrapped into the range of half the track wrap
   * length by `pickRivals`.
   */
  private int playerOffset;
  private int jumpFrame;
  private int jumpTimer;
  private int jumpHeight;
  private int jumpVel;
  private int jumpBase;
  private int rowIndex;
  private int topSpeed;
  private int baseAccel;
  private int dragLimit;
  private int accel;
  private int cruiseSpeed;
  private int boostSpeed;
  private int slot;
  public TrackMap track = new TrackMap();
  private HitResult hitResult = new HitResult();
  /**
   * The player's distance measure from `updateDistanceGap`, compared against each car's own
   * measure in `updateOvertake`.
   */
  private static int gapToLead;
  private Vector3 carPos = new Vector3();
  private Vector3 carDir = new Vector3();
  /**
   * Indexed by the `detectBoostTile` result minus one. A larger divisor gives a smaller launch
   * velocity.
   */
  private static final int[] jumpDivisors = new int[]{32, 32, 512, 64, 8, 16};
  /**
   * Start placement per slot for levels 1–2. Columns are x, z, an amount subtracted from y, then
   * the starting `trackPosition`.
   */
  private static final int[][] startTableLow = new int[][]{{27126, 41375, 8, 17408}, {27365, 41443, 8, 17408}, {27602, 41242, 8, 17408}, {27835, 41313, 8, 17408}, {28051, 41124, 8, 17408}, {53432, 28093, 240, 65280}, {43364, 24399, 240, 59136}, {41216, 17904, 240, 55552}, {42602, 12800, 240, 57088}, {36522, 7868, 240, 52992}, {25856, 17664, 240, 36864}};
  /**
   * Same layout for levels 3 and above. Row 11 is used by the role-2 car whatever its slot.
   */
  private static final int[][] startTableHigh = new int[][]{{27126, 41375, 8, 17408}, {27365, 41443, 8, 17408}, {27602, 41242, 8, 17408}, {27835, 41313, 8, 17408}, {28051, 41124, 8, 17408}, {43364, 24399, 240, 87808}, {42602, 12800, 240, 85760}, {28076, 11790, 240, 71680}, {25856, 17664, 240, 65536}, {33280, 21552, 240, 60928}, {29264, 32000, 240, 50688}, {42838, 39904, 240, 9472}};
  /**
   * Start placement for role 3 in slot order. Here column 2 is written straight into y rather than
   * subtracted.
   */
  private static final int[][] startTableCompact = new int[][]{{28974, 39610, 240, 16128}, {29329, 39752, 240, 16128}, {29329, 39522, 240, 16128}, {29706, 39852, 240, 16128}, {29706, 39402, 240, 16128}, {44248, 39583, 240, 8704}, {52296, 36973, 240, 4352}, {53432, 28093, 240, 65280}, {43364, 24399, 240, 59136}, {42454, 23506, 240, 58624}, {34478, 9061, 240, 46592}, {24220, 17673, 240, 0}};
  /**
   * Tuning rows indexed by car type. Columns are top speed, base acceleration, braking step
   * (negative), launch acceleration, cruise speed and boost speed; the three speeds are multiplied
   * by 8 when loaded.
   */
  private static final int[][] tuningLevel1 = new int[][]{{118, 8, -30, 15, 119, 119}, {109, 11, -32, 19, 113, 126}, {143, 11, -28, 19, 144, 143}, {115, 9, -35, 20, 120, 126}, {119, 7, -30, 8, 119, 120}, {119, 4, -30, 7, 123, 124}, {103, 5, -30, 7, 107, 108}, {107, 7, -31, 7, 109, 114}, {109, 4, -30, 8, 115, 109}, {110, 2, -25, 2, 115, 112}, {135, 10, -26, 24, 133, 132}, {102, 8, -36, 22, 102, 103}};
  private static final int[][] tuningLevel2 = new int[][]{{160, 8, -30, 15, 160, 160}, {149, 11, -26, 20, 153, 150}, {174, 12, -29, 19, 179, 178}, {137, 9, -26, 20, 138, 146}, {149, 6, -30, 11, 151, 146}, {161, 11, -30, 12, 161, 163}, {142, 11, -30, 9, 143, 140}, {145, 11, -30, 9, 147, 141}, {152, 10, -30, 9, 152, 157}, {137, 10, -25, 6, 138, 147}, {130, 9, -31, 22, 134, 130}, {160, 9, -32, 26, 157, 158}};
  private static final int[][] tuningLevel3 = new int[][]{{153, 8, -30, 15, 154, 155}, {151, 11, -30, 19, 152, 164}, {179, 12, -29, 18, 181, 178}, {159, 9, -27, 19, 160, 168}, {143, 8, -30, 10, 144, 148}, {149, 9, -30, 3, 150, 153}, {136, 11, -33, 9, 138, 143}, {140, 9, -33, 13, 140, 151}, {158, 10, -33, 16, 160, 160}, {130, 10, -26, 3, 132, 133}, {121, 9, -30, 21, 127, 131}, {126, 9, -30, 21, 128, 130}};
  private static final int[][] tuningLevel4 = new int[][]{{223, 20, -24, 20, 223, 223}, {0, 0, 0, 0, 0, 0}, {200, 8, -36, 17, 205, 201}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};

  private static int absDiff(int a, int b) {
    return a > b ? a - b : b - a;
  }

  Racer() {
  }

  /**
   * Picks `TrackMap` data set 0 before the first lap, then 1 on levels 1–2 or 2 on later levels.
   * `updateFrame` calls this every frame, so the choice follows lap changes.
   */
  private void chooseDrivingMode() {
    if (this.lap == 0) {
      this.track.setTrack(0);
    } else if (Game.level < 3) {
      this.track.setTrack(1);
    } else {
      this.track.setTrack(2);
    }
  }

  /**
   * Finds the nearest car ahead (gap 1–499) and behind (gap -1 to -199) by wrapped track distance,
   * where a positive gap means this car's `trackPosition` is the higher one. It then weighs in the
   * player and records `frontIndex`, `behindIndex`, `aheadGap`, `playerOffset` and a suggested
   * `aiState`.
   */
  private void pickRivals() {
    int tmpAheadIdx = -1;
    int tmpAheadSlot = -1;
    int diff = 0;
    int marginAhead = 500;
    int marginBehind = -200;
    int maxThrottle;
    int half;
    // Wrap length of the track position for this level group; `half` bounds the signed player gap.
    if (Game.level > 2) {
      maxThrottle = 94208;
      half = 47104;
    } else {
      maxThrottle = 65536;
      half = 32768;
    }

    int i;
    int trackPos;
    for(i = 0; i < 11; ++i) {
      if (this.slot != i && racers[i].active != 0) {
        trackPos = this.trackPosition - racers[i].trackPosition;
        // Example: on levels 1–2, with this car at 200 and another at 65500, the raw gap is
        // -65300. Adding 65536 makes it 236, so the other car becomes the nearest car ahead.
        if (trackPos < -61440) {
          trackPos += maxThrottle;
        }

        if (0 < trackPos && trackPos < marginAhead) {
          tmpAheadSlot = i;
          marginAhead = trackPos;
          // A car less than 350 ahead that is not already the tracked car behind suggests cruise
          // speed (`aiState` 1).
          if (trackPos < 350 && this.behindIndex != i) {
            diff = 1;
          }
        }
      }
    }

    for(i = 0; i < 11; ++i) {
      if (this.active != 0) {
        trackPos = this.trackPosition - racers[i].trackPosition;
        if (trackPos > 61440) {
          trackPos -= maxThrottle;
        }

        // Keeps the car behind with the largest (nearest-to-zero) negative gap; `marginBehind`
        // starts at -200 as the cutoff.
        if (this.slot != i && racers[i].active != 0 && 0 > trackPos && trackPos > -200 && trackPos > marginBehind) {
          tmpAheadIdx = i;
          marginBehind = trackPos;
        }
      }
    }

    this.aheadGap = 500;
    // Example: on levels 1–2 a raw gap of 40000 is at least `half` (32768), so it becomes -(65536
    // - 40000) = -25536.
    trackPos = this.trackPosition - RaceController.instance.trackPosition;
    int tmpPlayerOffset;
    if (trackPos >= 0) {
      if (trackPos < half) {
        tmpPlayerOffset = trackPos;
      } else {
        tmpPlayerOffset = -(maxThrottle - trackPos);
      }
    } else if (-trackPos > half) {
      tmpPlayerOffset = maxThrottle + trackPos;
    } else {
      tmpPlayerOffset = trackPos;
    }

    this.playerOffset = tmpPlayerOffset;
    // The player within 500 ahead takes the front slot when no car is ahead (`aiState` 1), or when
    // it is under 275 away (`aiState` 3, follow).
    if (0 < tmpPlayerOffset && tmpPlayerOffset < 500) {
      if (tmpAheadSlot == -1) {
        tmpAheadSlot = 11;
        diff = 1;
      } else if (tmpPlayerOffset < 275) {
        tmpAheadSlot = 11;
        diff = 3;
      }
    } else if (0 >= tmpPlayerOffset && tmpPlayerOffset > -200) {
      if (tmpAheadIdx == -1) {
        tmpAheadIdx = 11;
        diff = 2;
      } else if (marginBehind > tmpPlayerOffset) {
        tmpAheadIdx = 11;
        diff = diff == 0 ? 2 : 1;
      }
    }

    // When nothing is ahead, `aheadGap` takes `marginBehind`, which is negative and -200 when
    // nothing is behind either.
    if (this.mode != -3) {
      if (tmpAheadSlot == -1) {
        this.aheadGap = marginBehind;
      } else {
        this.aheadGap = marginAhead;
      }
    }

    this.frontIndex = tmpAheadSlot;
    this.behindIndex = tmpAheadIdx;
    // Negative `aiState` values are scripted or launch states, so they survive this update.
    if (this.aiState >= 0) {
      this.aiState = diff;
    }
  }

  // Lateral bounds of the road at the given track position, narrowed when driving fast.
  private void computeSteerLimits(int position) {
    SpriteFrame frame = this.track.getSegment(position >> 8);
    int margin = 0;
    if (this.lapTime > 640) {
      margin = 10;
      if (frame.height + frame.offsetX < 8192) {
        margin = 20;
      }
    }

    // Example: with height 3400, offsetX 3400 and speed 700, the sum 6800 is under 8192 so margin
    // is 20, giving `steerMin` -80 and `steerMax` 80.
    steerMin = -(frame.height / 34) + margin;
    steerMax = frame.offsetX / 34 - margin;
  }

  /**
   * Sets `targetX` for `updateSteering`. Level 0 picks a racing line from road width, the car
   * ahead or the bend direction. Level 1 plans a pass around `frontIndex`, or around the player
   * when that is negative.
   */
  private void chooseSteerTarget(int aiLevel) {
    SpriteFrame curFrame = this.track.getSegment(this.trackPosition >> 8);
    int lane = curFrame.height + curFrame.offsetX;
    int slope = curFrame.offsetY;
    int aiIndex = raceRandom % 3;
    this.computeSteerLimits(this.trackPosition);
    switch (aiLevel) {
      case 0: {
        int frontGap;
        // On wide road, (slot + raceRandom % 3) % 3 spreads cars over -60, +60 and the segment's
        // offsetY. For example, slot 4 with raceRandom % 3 = 1 gives 2, so -60.
        if (lane > 8192) {
          if ((this.slot + aiIndex) % 3 == 2) {
            frontGap = -60;
          } else if ((this.slot + aiIndex) % 3 == 1) {
            frontGap = 60;
          } else {
            frontGap = slope;
          }

          if (this.role == 2) {
            frontGap = -60;
          }
        } else if (this.frontIndex >= 0) {
          // Follows the car ahead's line, shifted 10 units toward the centre.
          if (racers[this.frontIndex].lateralOffset > 0) {
            frontGap = racers[this.frontIndex].lateralOffset - 10;
          } else {
            frontGap = racers[this.frontIndex].lateralOffset + 10;
          }
        } else if (this.turnDir == 0) {
          // Flipped cars on a straight take alternating sides by slot parity, inside a third of
          // the limit. For example, slot 3 with `steerMin` -90 aims at -30 + 3 = -27.
          if (this.flipped) {
            if (this.slot % 2 == 1) {
              frontGap = steerMin / 3 + this.slot;
            } else {
              frontGap = steerMax / 3 - this.slot;
            }
          } else {
            frontGap = slope;
          }
        } else if (this.turnDir == -1) {
          if (Game.level == 4) {
            frontGap = steerMin / 4;
          } else {
            frontGap = steerMin / 2;
          }
        } else {
          if (Game.level == 4) {
            frontGap = steerMax / 4;
          } else {
            frontGap = steerMax / 2;
          }
        }

        // Only a neutral bias lets the new line replace the current target.
        if (this.steerState == 0) {
          this.targetX = frontGap;
        }
        break;
      }
      case 1: {
        int leftLimit = steerMin;
        int rightLimit = steerMax;
        int targetSlot = this.frontIndex;
        if (targetSlot < 0) {
          targetSlot = 11;
        }

        int targetLateral;
        if (targetSlot == 11) {
          targetLateral = RaceController.instance.lateralOffset;
        } else {
          targetLateral = racers[targetSlot].lateralOffset;
        }

        // Target on the right and this car at or right of it: pass on the right at the midpoint if
        // more than 60 units of room remain. Otherwise cross to the left midpoint and follow
        // (`aiState` 3).
        if (targetLateral > 0) {
          if (targetLateral <= this.lateralOffset) {
            if (absDiff(targetLateral, rightLimit) > 60) {
              this.targetX = (targetLateral + rightLimit) / 2;
            } else {
              this.targetX = (targetLateral + leftLimit) / 2;
              this.aiState = 3;
            }
          } else {
            // This car is left of a right-side target: aim 60 units left of it, or at the left
            // midpoint once already past that line. The player is always passed at the midpoint.
            int passLine = targetLateral - 60;
            int midLine = (targetLateral + leftLimit) / 2;
            if (targetSlot == 11) {
              this.targetX = midLine;
            } else if (this.lateralOffset > passLine) {
              this.targetX = passLine;
            } else {
              this.targetX = midLine;
            }
          }
        } else if (targetLateral < this.lateralOffset) {
          int passLine = targetLateral + 60;
          int midLine = (targetLateral + rightLimit) / 2;
          if (targetSlot == 11) {
            this.targetX = midLine;
          } else if (this.lateralOffset < passLine) {
            this.targetX = passLine;
          } else {
            this.targetX = midLine;
          }
        } else if (absDiff(targetLateral, leftLimit) > 60) {
          this.targetX = (targetLateral + leftLimit) / 2;
        } else {
          this.targetX = (targetLateral + rightLimit) / 2;
          this.aiState = 3;
        }

        // A line within 10 units of either limit calls off the pass: the car centres, falls back
        // (`aiState` 4) and becomes free.
        if (this.targetX > steerMax - 10 || this.targetX < steerMin + 10) {
          this.aiState = 4;
          this.targetX = 0;
          this.mode = -1;
        }
        break;
      }
      default:
        break;
    }

  }

  /**
   * State machine on `mode`, using the neighbours that `pickRivals` just found; it ends by picking
   * a steering target or holding the current line.
   */
  private void updateAiState() {
    int frontDistAhead = 0;
    int frontSpeedAhead = 0;
    int frontDistPlayer = 0;
    int frontGearPlayer = 0;
    int frontSlot = 0;
    int mode = this.mode;
    int frontIndex = this.frontIndex;
    switch (mode) {
      case -3:
        // On the grid, lines keep being chosen only while `aiState` is negative.
        if (this.aiState <= -1) {
          this.chooseSteerTarget(0);
          return;
        }
        break;
      case -2:
        // While being passed the car holds its current lateral position with a non-zero bias. It
        // returns to free once nothing is behind or the car behind no longer has this slot as its
        // `mode`.
        this.targetX = this.lateralOffset;
        if (this.turnDir == 0) {
          this.steerState = 1;
        } else {
          this.steerState = this.turnDir;
        }

        if (this.behindIndex == -1) {
          this.mode = -1;
          this.aiState = 0;
          return;
        }

        if (racers[this.behindIndex].mode != this.slot) {
          this.mode = -1;
          this.aiState = 0;
          return;
        }
        break;
      case -1:
        if (frontIndex != -1) {
          if (frontIndex == 11) {
            frontDistAhead = this.playerOffset;
            frontSpeedAhead = RaceController.instance.lapTime;
          } else {
            frontDistAhead = this.aheadGap;
            frontSpeedAhead = racers[frontIndex].lapTime;
          }

          // Example: at speed 1200 against 1100 ahead with a 300 gap, this car claims the front
          // car as its `mode` and marks it -2 if that car was free. If the front car was already
          // in another state, the claim is dropped with `aiState` 4.
          if (this.lapTime > frontSpeedAhead) {
            if (400 > frontDistAhead) {
              this.mode = frontIndex;
              this.steerState = this.turnDir;
              if (this.turnDir == 0) {
                this.steerState = 1;
              }

              if (frontIndex != 11) {
                if (racers[frontIndex].mode == -1) {
                  racers[frontIndex].mode = -2;
                } else {
                  this.mode = -1;
                  this.aiState = 4;
                }
              }
            }

            this.chooseSteerTarget(1);
            return;
          }

          // Not faster than the car ahead and within 250: hold the current line.
          if (this.aheadGap < 250) {
            this.targetX = this.lateralOffset;
            this.steerState = 1;
            return;
          }

          this.chooseSteerTarget(0);
          return;
        }

        // Nothing ahead but something behind: keep the current line.
        if (this.behindIndex >= 0) {
          this.targetX = this.lateralOffset;
          if (this.turnDir == 0) {
            this.steerState = 1;
            return;
          }

          this.steerState = this.turnDir;
          return;
        }

        this.chooseSteerTarget(0);
        return;
      default:
        // An overtake with no car ahead is treated as passing the player.
        if (frontIndex < 0) {
          frontIndex = 11;
        }

        if (frontIndex == 11) {
          frontDistPlayer = this.playerOffset;
          frontGearPlayer = RaceController.instance.lapTime;
          frontSlot = RaceController.instance.lateralOffset;
        } else {
          frontDistPlayer = this.aheadGap;
          frontGearPlayer = racers[frontIndex].lapTime;
          frontSlot = racers[frontIndex].lateralOffset;
        }

        // The pass continues while the gap is at most 400 and the target is not faster. It is
        // cancelled within a 250 gap when less than 45 units apart sideways. With a car behind, it
        // follows when slower than a computer target.
        if (frontDistPlayer <= 400 && frontGearPlayer <= this.lapTime) {
          if (frontDistPlayer < 250 && 45 > absDiff(this.lateralOffset, frontSlot)) {
            this.mode = -1;
            this.aiState = 4;
          } else if (this.behindIndex != -1) {
            if (frontIndex != 11 && this.lapTime < racers[frontIndex].lapTime) {
              this.aiState = 3;
            }
          } else if (Game.level <= 2 && this.track.positionSegmentStart(this.trackPosition) >= 38144 && this.track.positionSegmentStart(this.trackPosition) <= 39936
              || Game.level >= 3 && this.track.positionSegmentStart(this.trackPosition) >= 33280 && this.track.positionSegmentStart(this.trackPosition) <= 36352) {
            this.mode = -1;
            this.aiState = 3;
          }
        } else {
          // The target got away or is faster: return to free racing at top speed.
          this.mode = -1;
          this.aiState = 0;
        }

        this.chooseSteerTarget(1);
    }

  }

  /**
   * Measures this car's progress as the wrapped distance below 10240 plus one wrap length per lap.
   * `slip` is set when the player's measure is greater, and `updateRace` counts those cars to rank
   * the player. Example: on levels 1–2, lap 1 at 8000 gives 2240 + 65536 = 67776.
   */
  private void updateOvertake() {
    int maxThrottle;
    if (Game.level < 3) {
      maxThrottle = 65536;
    } else {
      maxThrottle = 94208;
    }

    int distance;
    if (this.trackPosition >= 10240) {
      distance = maxThrottle + 10240 - this.trackPosition;
    } else {
      distance = 10240 - this.trackPosition;
    }

    distance += maxThrottle * this.lap;
    if (gapToLead > distance) {
      this.slip = 1;
    } else {
      this.slip = 0;
    }

  }

  /**
   * Same distance measure for the player, using `checkpointIndex` for laps and subtracting
   * `cooldownStart`. `updateRace` runs it before any car so `gapToLead` is current.
   */
  private static void updateDistanceGap() {
    int maxThrottle;
    int trackPos;
    if (Game.level < 3) {
      maxThrottle = 65536;
    } else {
      maxThrottle = 94208;
    }

    if (RaceController.instance.trackPosition >= 10240) {
      trackPos = maxThrottle + 10240 - RaceController.instance.trackPosition;
    } else {
      trackPos = 10240 - RaceController.instance.trackPosition;
    }

    trackPos += maxThrottle * RaceController.instance.checkpointIndex - RaceController.instance.cooldownStart;
    gapToLead = trackPos;
  }

  /**
   * Only role-0 cars switch level of detail: `pitState` 1 (full AI) within 8704 of the player and
   * 0 beyond. Exactly 8704 keeps the current value, and level 4 skips this call.
   */
  private void updatePitState() {
    int frontDistPlayer = this.playerOffset;
    if (frontDistPlayer < 0) {
      frontDistPlayer = -frontDistPlayer;
    }

    if (this.role == 0) {
      if (this.pitState == 1) {
        if (frontDistPlayer > 8704) {
          this.pitState = 0;
        }
      } else if (this.pitState == 0 && frontDistPlayer < 8704) {
        this.pitState = 1;
      }
    }

  }

  /**
   * Releases a grid car from `mode` -3. Slots 0–3 release at segment start 13824 and slot 4 at
   * 13824 - (4 × 1280 & 0xff00) = 8704. Slots from 5 release once speed passes 70% of `topSpeed`,
   * for example above 660 for 944.
   */
  private void checkGridStop() {
    int stopPosition = 0;
    if (this.slot < 5) {
      if (this.slot > 3) {
        stopPosition = this.slot;
      }

      if (Game.level < 3) {
      }

      stopPosition = 13824 - (stopPosition * 1280 & '\uff00');
      // A negative stop position is wrapped forward by the track length of the level group.
      if (stopPosition < 0) {
        if (Game.level < 3) {
          stopPosition += 65536;
        } else {
          stopPosition += 94208;
        }
      }

      // The test is exact equality of segment starts, so the release fires only on the frame the
      // car is in that segment.
      if (this.track.positionSegmentStart(this.trackPosition) == stopPosition) {
        this.steerState = 0;
        this.mode = -1;
        this.aiState = 0;
      }
    } else {
      int releaseSpeed = this.topSpeed * 7 / 10;
      if (this.lapTime > releaseSpeed) {
        this.mode = -1;
        this.aiState = 0;
      }
    }

  }

  /**
   * Script for role 2. State 1 holds its line, drops out of the hold once `playerOffset` passes
   * 1536, and takes `aiState` 0 above speed 1600. On lap 2 it holds again (state 2) until
   * `playerOffset` passes 1024, then launches (state 3) and rejoins normal racing at speed 640.
   */
  private void updateRaceState() {
    switch (this.raceState) {
      case 1:
        this.targetX = this.lateralOffset;
        if (this.playerOffset > 1536 && this.aiState == -2) {
          this.mode = -1;
          this.aiState = -1;
        }

        if (this.lapTime > 1600 && this.aiState == -1) {
          this.aiState = 0;
        }

        if (this.lap == 2) {
          this.raceState = 2;
          this.aiState = -2;
          this.mode = -3;
        }
        break;
      case 2:
        if (this.playerOffset > 1024) {
          this.raceState = 3;
          this.steerState = 0;
          this.aiState = -1;
        }
        break;
      case 3:
        // The end state is free racing: `mode` -1, `aiState` 0 and `raceState` 0.
        if (this.lapTime >= 640) {
          this.mode = -3;
          this.raceState = 0;
          this.aiState = 0;
          this.mode = -1;
        }
      default:
    }

  }

  /**
   * Arms at segment start 18944: 1 before `lapsNeeded` laps (2 on level 1, otherwise 3) and 2 from
   * then on; any armed state clears at 5632. State 1 adds 10% to cruise speed when chasing the
   * player and 1/14 to boost speed while jumping.
   */
  private void updateBonusState() {
    int lapsNeeded;
    if (Game.level == 1) {
      lapsNeeded = 2;
    } else {
      lapsNeeded = 3;
    }

    if (this.bonusState == 0) {
      if (this.track.positionSegmentStart(this.trackPosition) == 18944) {
        if (this.lap >= lapsNeeded) {
          this.bonusState = 2;
        } else {
          this.bonusState = 1;
        }
      }
    } else if (this.bonusState >= 1 && this.track.positionSegmentStart(this.trackPosition) == 5632) {
      this.bonusState = 0;
    }

  }

  /**
   * Acts only while `cooldown` is negative; it starts at -60 from `resetState2`. Below -60 with a
   * computer car ahead it is raised to -30.
   */
  private void updatePenalty() {
    if (this.cooldown >= 0) {
      return;
    }

    if (this.frontIndex == 11 && this.aiState == 1 && RaceController.instance.lapTime / 8 > 150 && RaceController.instance.lapTime / 8 < this.lapTime / 8) {
      return;
    }

    if (this.cooldown < -60 && this.frontIndex != 11) {
      this.cooldown = -30;
    }

  }

  /**
   * Target override for role 2. In scripted phases a held car gets 0; otherwise cruise × 6/5 with
   * no car ahead or × 14/11 with one, so cruise 1440 gives 1728 or 1832. In normal racing
   * `aiState` 0, 1 and 2 map to top, cruise and boost, and other states keep the caller's value.
   */
  private int selectSpeed(int speed) {
    if (this.raceState != 0) {
      if (this.aiState == -2) {
        speed = 0;
      } else if (this.frontIndex == -1) {
        speed = this.cruiseSpeed * 6 / 5;
      } else {
        speed = this.cruiseSpeed * 14 / 11;
      }
    } else {
      switch (this.aiState) {
        case 0:
          speed = this.topSpeed;
          break;
        case 1:
          speed = this.cruiseSpeed;
          break;
        case 2:
          speed = this.boostSpeed;
      }
    }

    return speed;
  }

  /**
   * Role 2 brakes with `dragLimit` while held in a scripted phase; otherwise the given step
   * stands.
   */
  private int selectAccel(int accelStep) {
    if (this.raceState != 0 && this.aiState == -2) {
      accelStep = this.dragLimit;
    }

    return accelStep;
  }

  /**
   * Chooses a target speed and a signed step from `aiState`, cuts the target in bends, then moves
   * speed one step toward it. A positive step only raises speed while below target and a negative
   * one (`dragLimit` is negative in the tables) only lowers it while above, so a single step can
   * pass the target but the next one does not continue.
   */
  private void updateSpeed() {
    int accelStep;
    if (this.aiState == -1) {
      accelStep = this.accel;
    } else {
      accelStep = this.baseAccel;
    }

    int targetSpeed;
    switch (this.aiState) {
      case -1:
        if (this.role == 3) {
          targetSpeed = 1200;
        } else {
          targetSpeed = this.topSpeed;
          // Launch boost for rear grid slots: slot 5 gets 20 - 5 = 15% extra, so 944 becomes 1085.
          if (this.slot > 2) {
            targetSpeed += targetSpeed * (20 - this.slot) / 100;
          }
        }
        break;
      case 0:
        targetSpeed = this.topSpeed;
        // With `playerOffset` below -2560 the target drops to 80%, and a car already faster
        // brakes.
        if (this.playerOffset < -2560) {
          targetSpeed = targetSpeed * 80 / 100;
        }

        if (targetSpeed < this.lapTime) {
          accelStep = this.dragLimit;
        }
        break;
      case 1:
        targetSpeed = this.cruiseSpeed;
        if (this.frontIndex == 11 && this.bonusState == 1) {
          targetSpeed = this.cruiseSpeed + this.cruiseSpeed / 10;
        }
        break;
      case 2:
        targetSpeed = this.boostSpeed;
        if (this.jumping && this.bonusState == 1) {
          targetSpeed += targetSpeed / 14;
        }
        break;
      case 3:
        accelStep = this.dragLimit;
        if (this.frontIndex >= 0) {
          // A `frontIndex` of 11 reads `racers[11]`, the player copy. The target is 1/15 above the
          // car ahead, capped at `topSpeed`, with a floor of 560.
          targetSpeed = racers[this.frontIndex].lapTime + racers[this.frontIndex].lapTime / 15;
          if (targetSpeed > this.topSpeed) {
            targetSpeed = this.topSpeed;
          }

          targetSpeed = targetSpeed > 560 ? targetSpeed : 560;
        } else {
          targetSpeed = this.lapTime * 8 / 10;
        }
        break;
      case 4:
        accelStep = this.dragLimit;
        if (this.frontIndex >= 0) {
          // Falls back to 90% of the car ahead, or to 80% of its own speed with none ahead; the
          // floor is 560 either way.
          targetSpeed = racers[this.frontIndex].lapTime - racers[this.frontIndex].lapTime / 10;
        } else {
          targetSpeed = this.lapTime * 8 / 10;
        }

        targetSpeed = targetSpeed > 560 ? targetSpeed : 560;
        break;
      default:
        // Held states aim at 0 with a gentle step of `dragLimit`/20, for example -30 gives -1.
        targetSpeed = 0;
        accelStep = this.dragLimit / 20;
    }

    if (this.role == 2) {
      targetSpeed = this.selectSpeed(targetSpeed);
      accelStep = this.selectAccel(this.baseAccel);
    }

    // In curves the target speed drops with the angle between heading and track direction.
    if (this.aiState != -1 && this.turnDir != 0) {
      if (this.lapTime > 640) {
        accelStep = this.dragLimit;
        int divisor = 9;
        // Overtaking a computer car uses the gentler divisor 16.
        if (this.mode >= 0 && this.mode != 11) {
          divisor = 16;
        }

        if (this.role == 1 && Game.level == 4 && Game.unlocked) {
          divisor = 9;
        }

        // Angles wrap at 4096, so the shorter way round is measured. Example: `laneAngle` 100
        // against track angle 4000 differ by 3900, so angle becomes 4196 and the difference 196.
        // With divisor 9 that is 21, and a target of 1000 drops by 10 × 21 to 790.
        int angle = this.laneAngle;
        int trackAngle = 2048 - this.trackSamples[0];
        if (angle > trackAngle) {
          if (angle - trackAngle > 2048) {
            trackAngle += 4096;
          }
        } else if (trackAngle - angle > 2048) {
          angle += 4096;
        }

        int angleDiff;
        if (angle - trackAngle > 0) {
          angleDiff = angle - trackAngle;
        } else {
          angleDiff = trackAngle - angle;
        }

        targetSpeed -= targetSpeed / 100 * (angleDiff / divisor);
      }
    }

    if (accelStep > 0) {
      if (this.lapTime < targetSpeed) {
        this.lapTime += accelStep;
      }
    } else if (accelStep < 0 && this.lapTime > targetSpeed) {
      this.lapTime += accelStep;
    }

    // Speed never goes below zero, even after a braking step passes the target.
    if (this.lapTime < 0) {
      this.lapTime = 0;
    }

    // Falling back ends once speed is under 520.
    if (this.aiState == 4 && this.lapTime < 520) {
      this.aiState = 0;
    }

  }

  /**
   * Reads four slopes around the current segment and sets `turnDir` by comparing current with
   * previous (0 when equal). It then sets the drawn heading `steerVector.y` by blending the
   * previous and current slopes with the 0–255 fraction through `TrackMap.lerpWrapped`; flipped
   * cars use the pair one segment further back.
   */
  private void sampleTrack() {
    int segment = this.trackPosition >> 8;
    int fraction = this.trackPosition & 255;
    int trackSamples0;
    this.trackSamples[0] = trackSamples0 = this.track.getSegmentSlope(segment);
    int trackSamples1;
    this.trackSamples[1] = trackSamples1 = this.track.getSegmentSlope(segment - 1);
    int trackSamples2;
    this.trackSamples[2] = trackSamples2 = this.track.getSegmentSlope(segment - 2);
    this.trackSamples[3] = this.track.getSegmentSlope(segment + 1);
    if (trackSamples0 == trackSamples1) {
      this.turnDir = 0;
    } else if (trackSamples0 > trackSamples1) {
      this.turnDir = -1;
    } else if (trackSamples0 < trackSamples1) {
      this.turnDir = 1;
    }

    this.straightCount = 0;
    if (this.flipped) {
      this.steerVector.y = 2048 - TrackMap.lerpWrapped(trackSamples2, trackSamples1, fraction);
    } else {
      this.steerVector.y = 2048 - TrackMap.lerpWrapped(trackSamples1, trackSamples0, fraction);
    }

  }

  /**
   * Blends the heading from a point half a segment behind the car. A fraction of 200 blends
   * current to next at 72, and 50 blends previous to current at 178.
   */
  private void computeLaneAngle(int fraction) {
    int current = this.trackSamples[0];
    int previous = this.trackSamples[1];
    int next = this.trackSamples[3];
    if (fraction > 128) {
      this.laneAngle = 2048 - TrackMap.lerpWrapped(current, next, fraction - 128);
    } else {
      this.laneAngle = 2048 - TrackMap.lerpWrapped(previous, current, fraction + 128);
    }

  }

  /**
   * With a neutral bias the heading blends current to next at the raw fraction, half a segment
   * further on than `computeLaneAngle`.
   */
  private void updateAngle() {
    int current = this.trackSamples[0];
    int next = this.trackSamples[3];
    int fraction = this.trackPosition & 255;
    if (this.steerState == 0) {
      this.laneAngle = 2048 - TrackMap.lerpWrapped(current, next, fraction);
    } else {
      this.computeLaneAngle(fraction);
    }

  }

  /**
   * Sets roll `steerVector.z` from the slope change between the current and previous segment.
   * Within ±80 it eases toward 0 by 2 per frame; above 80 it rises by 2 while under 30; below -80
   * it falls by 2 while over -15.
   */
  private void updateSteerTrim() {
    int slopeChange = this.trackSamples[0] - this.trackSamples[1];
    if (-80 <= slopeChange && slopeChange <= 80) {
      if (this.rotation.z == 0) {
        return;
      }

      if (this.rotation.z > 0) {
        this.steerVector.z = this.rotation.z - 2;
      } else {
        this.steerVector.z = this.rotation.z + 2;
      }
      return;
    }

    if (slopeChange > 80) {
      if (this.rotation.z < 30) {
        this.steerVector.z = this.rotation.z + 2;
      } else {
        this.steerVector.z = this.rotation.z;
      }
      return;
    }

    if (this.rotation.z > -15) {
      this.steerVector.z = this.rotation.z - 2;
    } else {
      this.steerVector.z = this.rotation.z;
    }
  }

  /**
   * Turns the found lateral position into `steerOffset`, first handling road edges using the
   * shared `steerMin` and `steerMax`.
   */
  private void updateSteering(int lateral) {
    int edge = 0;
    // The bias survives only while it matches the bend direction.
    if (this.turnDir == 0 || this.turnDir != this.steerState) {
      this.steerState = 0;
    }

    if (lateral > steerMax) {
      edge = 1;
    } else if (lateral < steerMin) {
      edge = -1;
    }

    if (edge == 1) {
      targetX = steerMax * 9 / 10;
      // Example: `steerMax` 80 and lateral 95 give `steerOffset` -16, pulling the car back inside,
      // with `targetX` at 72.
      this.steerOffset = steerMax - lateral - 1;
      this.steerState = 1;
      if (this.aiState != -2) {
        this.aiState = 4;
      }
    } else if (edge == -1) {
      targetX = steerMin * 9 / 10;
      this.steerOffset = steerMin - lateral + 1;
      this.steerState = -1;
      if (this.aiState != -2) {
        this.aiState = 4;
      }
    }

    // Any pass or grid mode forces a bias of 1 when none is set.
    if (this.mode != -1 && this.steerState == 0) {
      this.steerState = 1;
    }

    int delta;
    if (this.mode >= -1) {
      if (straightCount == 1) {
        if (lateral > 70) {
          this.steerOffset = -4;
        } else if (lateral < -70) {
          this.steerOffset = 4;
        }
      }

      // Eases toward `targetX`. Beyond 4 units the step ramps by 1 up to ±3, at 4 units toward ±2,
      // from 1–3 units it is ±1, and on target it is 0. Example: `targetX` 20, lateral 5 and
      // offset 1 give delta 15, so offset becomes 2.
      if (edge == 0) {
        delta = this.targetX - lateral;
        if (delta > 4) {
          if (this.steerOffset < 3) {
            ++this.steerOffset;
          }
        } else if (delta < -4) {
          if (this.steerOffset > -3) {
            this.steerOffset += -1;
          }
        } else if (delta > 3) {
          if (this.steerOffset < 2) {
            ++this.steerOffset;
          } else if (this.steerOffset > 3) {
            this.steerOffset += -1;
          }
        } else if (delta < -3) {
          if (this.steerOffset > -2) {
            this.steerOffset += -1;
          } else if (this.steerOffset < -3) {
            ++this.steerOffset;
          }
        } else if (delta == 0) {
          this.steerOffset = 0;
        } else if (delta > 0) {
          this.steerOffset = 1;
        } else if (delta < 0) {
          this.steerOffset = -1;
        }

        return;
      }
    } else if (this.mode == -2) {
      // While being passed the car creeps at most 1 unit per frame toward its held line.
      delta = this.targetX - lateral;
      if (delta == 0) {
        this.steerOffset = 0;
      } else if (delta > 0) {
        this.steerOffset = 1;
      } else if (delta < 0) {
        this.steerOffset = -1;
      }

      return;
    }

    // On the grid there is no sideways step, except the role-2 hold in state 2, which creeps
    // toward `steerMin`.
    if (this.mode == -3) {
      this.steerOffset = 0;
      if (this.aiState != -2 || this.raceState != 2) {
        return;
      }

      delta = steerMin - lateral;
      if (delta == 0) {
        this.steerOffset = 0;
      } else if (delta > 0) {
        this.steerOffset = 1;
      } else if (delta < 0) {
        this.steerOffset = -1;
      }

    }
  }

  /**
   * Wraps `spin` into [-2048, 2048) and decays it by 1/13 each frame; 1300 becomes 1200.
   */
  private void dampSpin() {
    if (this.spin >= 2048) {
      this.spin += -4096;
    } else if (this.spin < -2048) {
      this.spin += 4096;
    }

    this.spin = this.spin * 12 / 13;
  }

  /**
   * Runs while `lapCount` is 1. `resetTimer` counts 20 down to 1, each frame cutting speed by 2%
   * and turning by the base step times the timer (40 on the first frame, or 60 when flipped). At 0
   * it clears `lapCount` and rearms the timer at 20.
   */
  private void applySpin() {
    int spinStep;
    if (this.flipped) {
      spinStep = 3;
    } else {
      spinStep = 2;
    }

    if (this.resetTimer >= 1) {
      this.lapTime -= this.lapTime / 50;
      spinStep *= this.resetTimer;
      --this.resetTimer;
    } else {
      this.lapCount = 0;
      this.resetTimer = 20;
    }

    // In a left bend (`turnDir` -1) spin turns positive. Otherwise it turns negative in a right
    // bend or when the car is at or left of the player, and positive in the remaining case.
    if (this.turnDir == -1) {
      this.spin += spinStep;
    } else if (this.turnDir == 1 || this.lateralOffset <= RaceController.instance.lateralOffset) {
      this.spin += -spinStep;
    } else {
      this.spin += spinStep;
    }

    // Spinning drops any overtake claim.
    if (this.mode >= 0) {
      this.mode = -1;
    }

  }

  /**
   * Moves one frame. It makes a forward step from speed and `laneAngle`, locates it on the track
   * to get the new position and lateral offset, then steers and adds a sideways step. Jump and
   * landing motion come next, and the result is committed to position, rotation and track state.
   */
  private void moveRacer() {
    if (this.jumping) {
      this.lapTime += this.dragLimit / 3;
    }

    // The step scales speed by `Trig.sin`/`cos` of `laneAngle` and divides by 65536.
    this.velocity3.x = this.lapTime * Trig.sin(this.laneAngle) / 256 / 256;
    this.velocity3.z = this.lapTime * Trig.cos(this.laneAngle) / 256 / 256;
    this.carPos.x = this.position.x + this.velocity3.x;
    this.carPos.z = this.position.z + this.velocity3.z;
    this.carDir.y = this.laneAngle;
    this.track.locatePosition(this.carPos, this.carDir, this.prevSegment, this.hitResult);
    int newPosition = this.hitResult.position;
    int lateral = this.hitResult.offset;
    this.updateSteering(lateral);
    // Sideways step perpendicular to the drawn heading, scaled by `steerOffset` × 2 / 4096.
    this.velocity3.x += Trig.cos(this.steerVector.y) * this.steerOffset * 2 / 4096;
    this.velocity3.z -= Trig.sin(this.steerVector.y) * this.steerOffset * 2 / 4096;
    this.carPos.x = this.position.x + this.velocity3.x;
    this.carPos.z = this.position.z + this.velocity3.z;
    // `carPos.y` still holds last frame's height here, so this lowers it by 8.
    int height = this.carPos.y - 8;
    if (this.jumping) {
      ++this.jumpFrame;
      // In the air, y follows `position.y` plus `jumpVel`/8, and `jumpVel` grows by 10 each frame.
      // Landing happens once falling below the lowered height; it sets `jumpHeight` to airborne
      // frames × 8 and starts a 20-frame bounce.
      this.carPos.y = this.position.y + this.jumpVel / 8;
      this.jumpVel += 10;
      if (this.jumpVel > 0 && height < this.carPos.y) {
        this.jumping = false;
        this.jumpHeight = this.jumpFrame * 8;
        this.jumpTimer = 20;
      }
    }

    // Landing bounce after a jump.
    if (this.jumpTimer != 0) {
      // Example: 16 airborne frames give `jumpHeight` 128, so at `jumpTimer` 20 the bounce is 20.
      // The sine argument timer × 3 × 4096 / 20 passes through three multiples of 4096 over the 20
      // frames.
      int bounce = this.jumpTimer * this.jumpHeight / 128;
      int wobble = Trig.sin(this.jumpTimer * 3 * 4096 / 20) * bounce / 2048;
      this.carDir.x += bounce + wobble;
      --this.jumpTimer;
    }

    if (this.jumping) {
      this.speed = height;
    } else {
      this.carPos.y = height;
      this.speed = height;
    }

    this.position.copyFrom(this.carPos);
    this.rotation.copyFrom(this.carDir);
    if (this.mode != -3) {
      // Outside grid mode the spin adds to the drawn heading.
      this.rotation.y = this.steerVector.y + this.spin;
    } else {
      this.rotation.y = this.steerVector.y;
    }

    this.rotation.z = this.steerVector.z;
    // `position2.z` keeps a running sum of speed in its low 12 bits, and bit 4096 is set while
    // speed exceeds 800.
    this.position2.z = this.position2.z + this.lapTime & 4095;
    if (this.lapTime > 800) {
      this.position2.z |= 4096;
    }

    // `prevSegment` keeps last frame's position for the lap test and as input to the next
    // `locatePosition`.
    this.prevSegment = this.trackPosition;
    this.trackPosition = this.track.wrapPosition(newPosition);
    this.lateralOffset = lateral + this.steerOffset;
  }

  /**
   * Only at speed 1344 or more, and only on exact segment starts: 30976 on levels 1–2 returns 1,
   * while 59648, 30464 and 23808 on later levels return 2, 3 and 4.
   */
  private int detectBoostTile() {
    if (this.lapTime < 1344) {
      return 0;
    } else {
      int segmentStart = this.track.positionSegmentStart(this.trackPosition);
      if (Game.level < 3) {
        if (segmentStart == 30976) {
          return 1;
        }
      } else {
        if (segmentStart == 59648) {
          return 2;
        }
        if (segmentStart == 30464) {
          return 3;
        }
        if (segmentStart == 23808) {
          return 4;
        }
      }

      return 0;
    }
  }

  private void tryStartJump() {
    int tile;
    if (this.jumping) {
      // In the air, pitch is `jumpBase` + `jumpVel`, which starts at the takeoff pitch and rises
      // by 10 per frame.
      this.rotation.x = this.jumpBase + this.jumpVel;
    } else if (!this.jumping && this.jumpTimer == 0 && (tile = this.detectBoostTile()) != 0) {
      this.jumping = true;
      int cappedSpeed = this.lapTime;
      if (cappedSpeed > 1400) {
        cappedSpeed = 1400;
      }

      // Example: on levels 1–2 at speed 1500, capped to 1400, 1400/32 = 43, and -(43) × 2 / 3 =
      // -28.
      this.jumpVel = -(cappedSpeed / jumpDivisors[tile - 1]) * 2 / 3;
      this.jumpBase = this.rotation.x - this.jumpVel;
      this.jumpFrame = 0;
    }

  }

  /**
   * One car's frame, branching on `pitState`. 0 is a light path that only accelerates and follows
   * the lane, 1 is the full AI pipeline, and any other value only clears `slip`. Inactive cars
   * just clear `lapCount`, `heading` and `slip`.
   */
  private void updateFrame() {
    if (this.active == 0) {
      this.lapCount = 0;
      this.heading.z = 0;
      this.heading.y = 0;
      this.heading.x = 0;
      this.slip = 0;
    } else {
      this.chooseDrivingMode();
      if (this.role == 0) {
        this.isRival = false;
      } else {
        this.isRival = true;
      }

      // A lap counts only on the exact step from segment start 10240 to 9984.
      if (this.track.positionSegmentStart(this.trackPosition) == 9984 && this.track.positionSegmentStart(this.prevSegment) == 10240) {
        ++this.lap;
      }

      if (Game.phase < 4) {
        this.updateOvertake();
      }

      if (Game.level != 4) {
        this.updatePitState();
      }

      switch (this.pitState) {
        case 0: {
          // Before phase 2 the car sits still. After that it accelerates toward 80% of `topSpeed`
          // with no braking or steering.
          if (Game.phase < 2) {
            this.lapTime = 0;
          } else {
            this.aiState = 0;
            if (this.lapTime < this.topSpeed * 8 / 10) {
              this.lapTime += this.accel;
            }
          }

          if (this.mode == -3) {
            this.checkGridStop();
          }

          this.sampleTrack();
          this.pickRivals();
          this.computeLaneAngle(this.trackPosition & 255);
          // The light path moves the position directly along `laneAngle` and takes the located
          // track position as is.
          this.position.x += this.lapTime * Trig.sin(this.laneAngle) / 256 / 256;
          this.position.z += this.lapTime * Trig.cos(this.laneAngle) / 256 / 256;
          this.track.locatePosition(this.position, this.rotation, this.prevSegment, this.hitResult);
          int newPosition = this.hitResult.position;
          int lateral = this.hitResult.offset;
          this.rotation.y = this.laneAngle;
          this.prevSegment = this.trackPosition;
          this.trackPosition = this.track.wrapPosition(newPosition);
          this.lateralOffset = lateral;
          return;
        }
        case 1:
          this.updateBonusState();
          if (this.mode == -3 && this.role != 2) {
            this.checkGridStop();
          }

          // Order matters: `pickRivals` refreshes `frontIndex`, `behindIndex` and the gaps that
          // the state, steering and speed steps below read.
          this.sampleTrack();
          this.pickRivals();
          if (this.role == 2) {
            this.updateRaceState();
          }

          this.updateAiState();
          this.updateAngle();
          if (Game.phase >= 2) {
            this.updateSpeed();
          }

          this.updateSteerTrim();
          this.moveRacer();
          if (this.lapCount == 0) {
            // When `lapCount` is 0 the car drives normally, letting leftover spin decay and
            // checking for a jump.
            if (this.spin != 0) {
              this.dampSpin();
            }

            this.tryStartJump();
          } else if (this.lapCount == 1) {
            this.applySpin();
            int sideStep;
            // When spinning, the car is displaced by `heading` (x and z / 256, y / 2048) and
            // turned by `spin`. `heading` is then scaled with scale(3, 4).
            if (this.mode != -3) {
              this.carPos.x = this.position.x + this.heading.x / 256;
              this.carPos.z = this.position.z + this.heading.z / 256;
              this.carPos.y = this.position.y + this.heading.y / 256 / 8;
              this.carDir.y = this.rotation.y + this.spin;
            } else {
              this.carPos.x = this.position.x;
              this.carPos.z = this.position.z;
              this.carDir.y = this.rotation.y;
            }

            this.heading.scale(3, 4);
            this.track.locatePosition(this.carPos, this.carDir, this.prevSegment, this.hitResult);
            int hitLateral = this.hitResult.offset;
            // Within the road bounds the car slides by `targetOffset`; past them `updateSteering`
            // pushes it back in.
            if (hitLateral <= steerMax && hitLateral >= steerMin) {
              sideStep = this.targetOffset;
            } else {
              this.updateSteering(hitLateral);
              sideStep = this.steerOffset;
            }

            this.carPos.x += Trig.cos(this.carDir.y) * sideStep * 2 / 4096;
            this.carPos.z -= Trig.sin(this.carDir.y) * sideStep * 2 / 4096;
            this.position.copyFrom(this.carPos);
            this.position.y -= 12;
            this.speed = this.position.y;
            this.rotation.copyFrom(this.carDir);
            this.rotation.z = 0;
            this.position2.z = this.position2.z + this.lapTime & 4095;
            if (this.lapTime > 800) {
              this.position2.z |= 4096;
            }
          }

          if (Game.phase < 4) {
            this.updatePenalty();
          }
          break;
        default:
          this.slip = 0;
      }

    }
  }

  /**
   * Raises the shared best to this car's lap, or on the same lap keeps the smaller normalised
   * position; positions under 10240 are lifted by one wrap length. Example: level 1, lap 2 at 5000
   * gives 70536. The return value reports whether this car set the new best.
   */
  private boolean updateBest() {
    boolean improved = false;
    if (bestLap3 < this.lap) {
      bestLap3 = this.lap;
      if (this.trackPosition < 10240) {
        if (Game.level > 2) {
          bestDist = 94208 + this.trackPosition;
        } else {
          bestDist = 65536 + this.trackPosition;
        }
      } else {
        bestDist = this.trackPosition;
      }

      improved = true;
    } else if (bestLap3 == this.lap) {
      int distance;
      if ((distance = this.trackPosition) < 10240) {
        if (Game.level > 2) {
          distance = 94208 + this.trackPosition;
        } else {
          distance = 65536 + this.trackPosition;
        }
      }

      if (distance < bestDist) {
        bestDist = distance;
        improved = true;
      }
    }

    return improved;
  }

  public static void updateRace() {
    int slipCount = 0;
    bestLap3 = -1;
    bestDist = 131072;
    // Slot 11 must mirror the player before any car updates, since neighbour lookups read it.
    racers[11].active = 1;
    racers[11].lateralOffset = RaceController.instance.lateralOffset;
    racers[11].trackPosition = RaceController.instance.trackPosition;
    racers[11].lapTime = RaceController.instance.lapTime;
    updateDistanceGap();

    int index;
    Racer racer;
    for(index = 0; index < 11; ++index) {
      racer = racers[index];
      racer.updateFrame();
      if (Game.phase < 4) {
        if (racer.slip == 1) {
          ++slipCount;
        }

        racer.updateBest();
      }
    }

    if (Game.phase < 4) {
      // Place counts the cars the player is not ahead of. A field of 5 with the player ahead of 3
      // cars gives place 2.
      RaceController.instance.place = Game.fieldSize - slipCount;
    }

  }

  /**
   * Clears per-race AI state and sets the starting state by slot and role.
   */
  private void resetState2() {
    // `steer` holds the car type after `initRacer`, so car types 4–7 are treated as flipped.
    if (4 <= this.steer && this.steer <= 7) {
      this.flipped = true;
    } else {
      this.flipped = false;
    }

    this.resetTimer = 20;
    this.turnDir = 0;
    this.frontIndex = -1;
    this.behindIndex = -1;
    this.slip = 0;
    this.cooldown = -60;
    this.steerState = 0;
    this.jumping = false;
    this.mode = -3;
    this.straightCount = 0;
    this.raceState = 0;
    this.bonusState = 0;
    this.targetX = 0;
    // The first five slots start at lap 0 in the launch state and are released by `checkGridStop`;
    // the rest start at lap 1.
    if (this.slot < 5) {
      this.lap = 0;
      this.aiState = -1;
    } else {
      this.lap = 1;
      this.aiState = 0;
    }

    // Role 2 starts its script: held, bias -1 and lap 1.
    if (this.role == 2) {
      this.raceState = 1;
      this.aiState = -2;
      this.steerState = -1;
      this.turnDir = -1;
      this.lap = 1;
    }

    this.spin = 0;
    this.jumpTimer = 0;
    this.jumpFrame = 0;
    this.jumpBase = 0;
    this.jumpVel = 0;
    this.jumpHeight = 0;
    this.jumpTimer = 0;
    this.trackSamples[3] = 0;
    this.trackSamples[2] = 0;
    this.trackSamples[1] = 0;
    this.trackSamples[0] = 0;
    this.aheadGap = 0;
    this.playerOffset = 0;
    this.lapTime = 0;
  }

  /**
   * Levels 1–4 map to their own table; any other level leaves the result null.
   */
  private static int[][] selectTuningTable() {
    int[][] table = null;
    switch(Game.level) {
      case 1:
        table = tuningLevel1;
        break;
      case 2:
        table = tuningLevel2;
        break;
      case 3:
        table = tuningLevel3;
        break;
      case 4:
        table = tuningLevel4;
      default:
    }

    return table;
  }

  /**
   * Loads the tuning row for the car type in `rowIndex`; type 12 uses row 0.
   */
  private void loadTuning() {
    int row = this.rowIndex;
    int[][] table = selectTuningTable();
    switch(this.role) {
      case 3:
      case 4:
        if (row == 12) {
          row = 0;
        }

        this.topSpeed = table[row][0] * 8;
        break;
      default:
        if (row == 12) {
          row = 0;
        }

        this.topSpeed = table[row][0] * 8;
        if (this.active == 1) {
          int bonusPercent = 0;
          // One in three cars, chosen by the race's random number, gets a 4% top-speed bonus. Non-role-0
          // cars lose 5% unless unlocked.
          if (this.slot % 3 == raceRandom % 3) {
            bonusPercent = 4;
          }

          // Example: `tuningLevel1` row 0 gives 118 × 8 = 944. With the bonus a role-0 car gets
          // 944 + 37 = 981, while another role without the unlock gets 896.
          if (this.role == 0) {
            this.topSpeed += this.topSpeed * bonusPercent / 100;
          } else if (!Game.unlocked) {
            this.topSpeed = this.topSpeed * 95 / 100;
          }
        }
    }

    this.baseAccel = table[row][1];
    this.dragLimit = table[row][2];
    this.accel = table[row][3];
    this.cruiseSpeed = table[row][4] * 8;
    this.boostSpeed = table[row][5] * 8;
  }

  /**
   * Places a car by role, resets its state and loads tuning last, so `loadTuning` sees any role
   * change made here.
   */
  private void initRacer(int steer) {
    this.steer = steer;
    this.rowIndex = steer;
    this.lapCount = 0;
    this.heading.x = 0;
    this.heading.y = 0;
    this.heading.z = 0;
    switch(this.role) {
      case 3:
        this.pitState = 1;
        this.rowIndex = steer;
        // Role 3 reads the compact table with column 1 as z and column 2 as y.
        this.position.x = startTableCompact[this.slot][0];
        this.position.y = startTableCompact[this.slot][2];
        this.position.z = startTableCompact[this.slot][1];
        this.rotation.x = 0;
        this.rotation.y = 1024;
        this.rotation.z = 0;
        this.trackPosition = this.prevSegment = startTableCompact[this.slot][3];
        this.resetState2();
        this.lap = 1;
        this.chooseDrivingMode();
        this.track.locatePosition(this.position, this.rotation, this.prevSegment, this.hitResult);
        this.trackPosition = this.hitResult.position;
        this.lateralOffset = this.hitResult.offset;
        break;
      case 4:
        this.pitState = 1;
        // Role 4 starts at the centre of track position 4096, with `computeTrackState` setting
        // position and rotation. Player speed is forced to 800 and copied.
        this.resetState2();
        this.lap = 1;
        this.prevSegment = 4096;
        this.trackPosition = 4096;
        this.lateralOffset = 0;
        this.track.computeTrackState(this.trackPosition, this.lateralOffset, this.position, this.rotation);
        this.chooseDrivingMode();
        RaceController.instance.lapTime = 800;
        RaceController.instance.lateralOffset = 0;
        this.lapTime = RaceController.instance.lapTime;
        break;
      default:
        this.pitState = 1;
        // Placement comes from the start table for the level group, and role 2 always uses row 11
        // of the later table.
        if (Game.level < 3) {
          this.position.x = startTableLow[this.slot][0];
          this.position.z = startTableLow[this.slot][1];
          this.position.y -= startTableLow[this.slot][2];
          this.trackPosition = this.prevSegment = startTableLow[this.slot][3];
        } else if (this.role != 2) {
          this.position.x = startTableHigh[this.slot][0];
          this.position.z = startTableHigh[this.slot][1];
          this.position.y -= startTableHigh[this.slot][2];
          this.trackPosition = this.prevSegment = startTableHigh[this.slot][3];
        } else {
          this.position.x = startTableHigh[11][0];
          this.position.z = startTableHigh[11][1];
          this.position.y -= startTableHigh[11][2];
          this.trackPosition = this.prevSegment = startTableHigh[11][3];
        }

        this.rotation.x = 0;
        this.rotation.y = 1200;
        this.rotation.z = 0;
        this.velocity3.z = 0;
        this.velocity3.y = 0;
        this.velocity3.x = 0;
        this.steerVector.z = 0;
        this.steerVector.y = 0;
        this.steerVector.x = 0;
        // The lane angle starts from the grid heading so the first move follows it.
        this.laneAngle = this.rotation.y;
        this.steerOffset = 0;
        this.resetState2();
        this.chooseDrivingMode();
        this.track.locatePosition(this.position, this.rotation, this.prevSegment, this.hitResult);
        this.trackPosition = this.hitResult.position;
        this.lateralOffset = this.hitResult.offset;
        // Slot 0, unless it is role 2, becomes role 1 before `loadTuning`. It therefore gets no 4%
        // bonus and takes the 5% cut unless unlocked.
        if (this.role == 2 || this.slot != 0) {
          break;
        }

        this.role = 1;
    }

    this.loadTuning();
  }

  /**
   * Marks the car inactive with `pitState` -1 and zeroes its tuning; `startRace` runs this on
   * slots 0–10 before activating any.
   */
  private void clearRacer() {
    this.active = 0;
    this.pitState = -1;
    this.rotation.x = 0;
    this.rotation.y = 0;
    this.rotation.z = 0;
    this.trackPosition = 9146;
    this.slip = 0;
    this.lap = 0;
    this.topSpeed = 0;
    this.baseAccel = 0;
    this.dragLimit = 0;
    this.accel = 0;
    this.cruiseSpeed = 0;
    this.boostSpeed = 0;
  }

  public static void startRace(int raceType) {
    boolean unlockedFinal = false;
    enabled = Game.altMode;
    // One random value per race feeds the lane spread and the top-speed bonus.
    raceRandom = Trig.random();

    for(int index = 0; index < 11; ++index) {
      racers[index].clearRacer();
    }

    if (Game.level == 4 && Game.unlocked) {
      unlockedFinal = true;
    }

    switch(raceType) {
      case 0:
      case 3: {
        // `Game.level` selects the row here, so it must be 1–4.
        int[] slots = levelSlots[Game.level - 1];
        int count = 0;

        for(int index = 0; index < 11; ++index) {
          if (slots[index] != -1) {
            Racer racer = racers[index];
            int carType = slots[index];
            // On an unlocked level 4 every listed slot becomes type 12 and role 2.
            if (Game.level == 4 && unlockedFinal) {
              carType = 12;
            }

            // A car type equal to the player's is replaced by type 0, except type 12.
            if (carType == RaceController.instance.steer && carType != 12) {
              carType = 0;
            }

            switch(carType) {
              case 12:
                if (unlockedFinal) {
                  racer.active = 1;
                  racer.role = 2;
                  ++count;
                  racer.initRacer(carType);
                }
                break;
              default:
                racer.active = 1;
                racer.role = 0;
                ++count;
                racer.initRacer(carType);
            }
          }
        }

        // The field size counts the player, so it is one more than the cars started.
        RaceController.instance.place = Game.fieldSize = count + 1;
        break;
      }
      case 1: {
        // This race type always runs on level 2.
        Game.level = 2;
        int carType = 2;
        int totalWeight = 0;

        for(int index = 0; index < slotWeights.length; ++index) {
          totalWeight += slotWeights[index];
        }

        // Weighted random choice of the opponent's car.
        int pick = Trig.random() % totalWeight;

        // Example: pick 20 fails 20 < 16 and leaves 4, then 4 < 15 selects index 1.
        for(int index = 0; index < slotWeights.length; ++index) {
          if (pick < slotWeights[index]) {
            carType = MenuScreen.gameIds[index];
            break;
          }

          pick -= slotWeights[index];
        }

        Racer racer = racers[0];
        racer.active = 1;
        racer.role = 3;
        racer.initRacer(carType);
        break;
      }
      case 2: {
        Racer racer = racers[0];
        racer.active = 1;
        racer.role = 4;
        // Slot 0 takes the player's car type and copies the player's state. The player is then
        // deactivated with `steer` -1 before the results screen is shown.
        racer.initRacer(RaceController.instance.steer);
        racer.copyFrom(RaceController.instance);
        RaceController.instance.active = 0;
        RaceController.instance.steer = -1;
        ResultScreen.showResults();
        break;
      }
      default:
        break;
    }

  }

  /**
   * Reuses any existing instances, assigns slots 0–11 and calls `reset`; it must run before
   * `startRace` or `updateRace`.
   */
  public static void createRacers() {
    for(int index = 0; index < 12; ++index) {
      if (racers[index] == null) {
        racers[index] = new Racer();
      }

      racers[index].slot = index;
      racers[index].reset();
    }

  }

  /**
   * Drops all 12 instances, so `createRacers` must run again before the next race.
   */
  public static void releaseRacers() {
    for(int index = 0; index < 12; ++index) {
      racers[index] = null;
    }

  }
}
