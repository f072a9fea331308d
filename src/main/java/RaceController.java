/**
 * Simulates the player's car one frame at a time and scores its gate crossings. step runs
 * updateCar, which shifts gears, steers and runs updateEngine, then tests a candidate position
 * against TrackMap. The start, half-lap and (from level 3) finish gates run after updateCar, and
 * rpm is smoothed last. updateEngine turns the input bits into rpm, torque and slip. Once
 * Game.phase exceeds 1, it hands motion to one of four modes chosen by phase. resetRace, reached
 * through startRace, sets the start pose, fills trackTable and sets the car constants that step
 * reads; the live object is kept in the static instance.
 */
public final class RaceController extends CarView {
    public static RaceController instance = null;
    /**
     * Filled by resetRace, with one row per gear 0..6. Column 0 multiplies rpm into torque.
     * Columns 1, 2 and 3 are the torque-curve values, ten times maxTorque, at 0, 5000 and 10000
     * rpm.
     */
    public int[][] trackTable = new int[7][5];
    /**
     * Per-frame displacement; updateCar divides it by 256 before adding it to position.
     */
    public Vector3 velocity2 = new Vector3();
    /**
     * Only y is used: the steering input, stepped by 1280 per frame in applySteering.
     */
    private Vector3 steering = new Vector3();
    public boolean manualShift;
    /**
     * Kept in 1..6 by the shifting code in updateCar; it selects the trackTable row.
     */
    public int gear;
    private int rpm;
    private int tireLimit;
    private int aeroFactor;
    private int speedCap;
    /**
     * Derived from torque in updateEngine, then combined with lapTime by updateVelocity as a push
     * along rotation.y.
     */
    public int slip;
    public int heading2;
    public int carAngle;
    private int torque;
    /**
     * Motion mode dispatched in updateEngine: 0 updateGroundDrive, 1 updateAirborne, 2
     * updateSliding, 3 updateSpinOut.
     */
    public int phase;
    public boolean pitStop;
    public int pitTicks;
    public int pitDistance;
    public int cooldown;
    /**
     * Edge detectors for leftSkid and rightSkid. They go from 0 to 1 above 132, stay 1 for exactly
     * one frame, become 2, and drop back to 0 only below 124.
     */
    private int leftDrift;
    private int rightDrift;
    /**
     * Set to 0 or 256 each frame from input bits 4 and 8 in updateEngine.
     */
    public int leftSkid;
    public int rightSkid;
    public int place;
    public int bestLapIndex;
    public int previousTrack;
    /**
     * Counts start-gate crossings; checkpointIndex - 1 indexes the current lap in lapCounts and
     * lapScores.
     */
    public int checkpointIndex;
    public int cooldownStart;
    public int cooldownMid;
    public int cooldownEnd;
    public int[] lapCounts = new int[5];
    public int[] lapScores = new int[5];
    /**
     * Set to pitTicks / 3 when the pit stop ends, and counted down by one per frame in
     * updateEngine while it adds extra load.
     */
    private int pendingBonus;
    public int steerAngle;
    /**
     * Counted down in updateSpinOut, which leaves phase 3 when it runs out.
     */
    private int brakeTimer;
    private int wobble;
    /**
     * Counts frames with leftSkid below 128 and no drift edge; updateGroundDrive multiplies it by
     * lapTime to get energy.
     */
    private int airborneTicks;
    /**
     * Budget for phase 1. updateAirborne drains it each frame and ends the mode once it is no
     * longer positive; a hit in updateCar removes 5000.
     */
    private int energy;
    public int sectorA;
    public int sectorB;
    public int pitAnimation;
    public int sectorC;
    private int smoothedRpm;
    private int tiltAngle;
    private int torqueSum;
    /**
     * Running average of engine load; updateCar uses it to scale how fast steering turns carAngle.
     */
    private int rollAverage = 0;
    private int smoothedVolume;
    private int targetVolume;
    private int negTorqueSum;
    private int frameCount;
    /**
     * rotation.y changes by yawRate / 256 per frame in updateAirborne.
     */
    private int yawRate;
    /**
     * Chooses whether updateCamera looks ahead of or behind trackPosition.
     */
    private boolean flipSide;
    private int prevHeading;
    /**
     * slideSpeed and slideAngle carry the leftover sideways motion from phase 1 into phase 2.
     */
    private int slideSpeed;
    private int slideAngle;
    private Recoil effects;
    private Vector3 cameraPos;
    private Vector3 renderPos;
    private Vector3 renderOrient;
    private HitResult hitTest;
    /**
     * Row 0 is for automatic and row 1 for manual shifting. The column is Game.level - 1, so
     * level must be 1..4.
     */
    private static final int[][] baseAccel = {{145, 182, 182, 200}, {149, 186, 186, 204}};
    /**
     * Per-gear curves copied into trackTable by resetRace: brakeCurve to column 1, powerCurve to
     * column 2 and gripCurve to column 3. Each is scaled by the car's row[1] / 100, except
     * gripCurve at gear 6, which is multiplied by 10.
     */
    private static final int[] gripCurve = {0, 80, 80, 55, 40, 30, 22};
    private static final int[] powerCurve = {4000, 800, 300, 90, 80, 70, 50};
    private static final int[] brakeCurve = {4000, 600, 100, 50, 20, 10, 4};
    /**
     * Rows are indexed by Game.level - 1. Column 1 (normal) or 5 (alt mode) is the start-gate
     * bonus, 2 the half-lap bonus and 3 the finish bonus. Each is multiplied by 30 before it is
     * added to the timer.
     */
    private static final int[][] scoreTable = {{60, 52, 40, 0, 90, 50}, {60, 37, 29, 0, 90, 50}, {60, 37, 32, 26, 96, 83}, {60, 33, 27, 23, 90, 73}};

    /**
     * The scratch vectors and hitTest are reused on every frame by updateCar and updateCamera.
     */
    RaceController() {
        cameraPos = new Vector3();
        renderPos = new Vector3();
        renderOrient = new Vector3();
        hitTest = new HitResult();
        effects = new Recoil(this);
    }

    public final void reset() {
        super.reset();
    }

    /**
     * brakeTimer gets 1000 plus the distance of smoothedRpm from 7500, and the part above 7500
     * counts six times. For example, 6000 gives 2500, and 9000 gives 1000 + 9000 = 10000 and also
     * halves torque.
     */
    public final void computeBrakeDelay() {
        int diff;
        int delay;
        if ((diff = smoothedRpm - 7500) < 0) {
            delay = -diff;
        } else {
            delay = diff * 6;
            torque /= 2;
        }
        brakeTimer = 1000 + delay;
    }

    /**
     * Combines lapTime along heading2 with slip along rotation.y. The new magnitude uses the law of
     * cosines, and the heading is rebuilt from the summed components.
     */
    private void updateVelocity() {
        int vx = lapTime * Trig.sin(heading2) / 4 + (slip * Trig.sin(rotation.y)) * 4 / 4;
        int vy = lapTime * Trig.cos(heading2) / 4 + (slip * Trig.cos(rotation.y)) * 4 / 4;
        int dot = Trig.sin(heading2) * Trig.sin(rotation.y) + Trig.cos(heading2) * Trig.cos(rotation.y);
        // dot is the cosine of the angle between heading2 and rotation.y as a product of two Trig
        // values, so it is divided by 4096 twice to return to the speeds' scale.
        lapTime = Trig.sqrt(lapTime * lapTime + slip * slip + 2 * lapTime * slip * (dot / 4096) / 4096) >> 6;
        heading2 = 1170 - 146 - Trig.atan2(vx, vy);
    }

    /**
     * Phase 0. rotation.y eases 20% of the way toward carAngle, so a gap of 100 closes by 20 per
     * frame. Velocity keeps only its component along the car's facing, and the sideways part
     * (cross) decides whether a drift edge starts phase 1.
     */
    private void updateGroundDrive() {
        rotation.y += TrackMap.signedAngleDiff(rotation.y, carAngle) * 20 / 100;
        updateVelocity();
        int sinF = Trig.sin(rotation.y);
        int cosF = Trig.cos(rotation.y);
        velocity2.x = lapTime * Trig.sin(heading2) / 256;
        velocity2.z = lapTime * Trig.cos(heading2) / 256;
        int cross = (cosF * velocity2.x - sinF * velocity2.z) / 4096;
        int dot = (sinF * velocity2.x + cosF * velocity2.z) / 4096;
        velocity2.x = sinF * dot / 4096;
        velocity2.z = cosF * dot / 4096;
        if (leftDrift == 1) {
            energy = lapTime * airborneTicks;
            airborneTicks = 0;
            if (lapTime > 960 && energy > tireLimit) {
                phase = 1;
                int scale;
                // aeroFactor above 1000 leaves scale at the floor of 1000; 950 gives 1000 + 400 =
                // 1400, which makes the yaw kick stronger.
                if ((scale = 1000 - (aeroFactor - 1000) * 8) < 1000) {
                    scale = 1000;
                }
                yawRate = -cross * scale / 1000 * 2;
                flipSide = Game.altMode ^ TrackMap.instance.isWrongWay(trackPosition, heading2);
                frameCount = 0;
                return;
            }
        } else if (leftSkid < 128 && rightDrift == 1) {
            int absCross = cross > 0 ? cross : -cross;
            energy = lapTime * absCross / 64;
            airborneTicks = 0;
            if (lapTime > 320 && energy > tireLimit) {
                phase = 1;
                yawRate = -cross * 100 / 100;
                flipSide = Game.altMode ^ TrackMap.instance.isWrongWay(trackPosition, heading2);
                frameCount = 0;
                return;
            }
        } else {
            // With no edge this frame, ticks build up only while leftSkid stays below 128, and any
            // press above that resets them.
            if (leftSkid < 128) {
                airborneTicks++;
                return;
            }
            airborneTicks = 0;
        }
    }

    /**
     * Blends the segment angle at pos with the angles 384 before and 384 after it through
     * lerpWrapped with weight 128, then blends those two results the same way.
     */
    private static int sampleTrackAngle(int pos) {
        int seg;
        return TrackMap.lerpWrapped(TrackMap.lerpWrapped(seg = TrackMap.instance.segmentAngle(pos), TrackMap.instance.segmentAngle(pos - 384), 128), TrackMap.lerpWrapped(seg, TrackMap.instance.segmentAngle(pos + 384), 128), 128);
    }

    /**
     * Turns heading2 20% of the way toward a target point on the track centre line, offset
     * sideways by lateralOffset, so that the heading follows the track while the car yaws in phase
     * 1.
     */
    private void updateCamera() {
        int lateral = lateralOffset;
        // The look point is 384 ahead of or behind trackPosition, depending on flipSide.
        int look = trackPosition + (flipSide ? 384 : -384);
        TrackMap.instance.computePoint(look, cameraPos);
        int angle = sampleTrackAngle(look);
        // The sideways offset is lateral × 2, perpendicular to the track angle. For example,
        // lateral 100 with a Trig value of 4096 adds 200.
        cameraPos.x += Trig.cos(angle) * lateral * 32 / 16 / 4096;
        cameraPos.z -= Trig.sin(angle) * lateral * 32 / 16 / 4096;
        int turn = 1170 - 146 - Trig.atan2(cameraPos.x - position.x, cameraPos.z - position.z);
        heading2 += TrackMap.signedAngleDiff(heading2, turn) * 2 / 10;
    }

    /**
     * Phase 1. While energy stays positive, yawRate pushes rotation.y toward carAngle and energy
     * drains every frame. After that, yawRate decays by 1/16 per frame until its magnitude is
     * below 4096. The speed is then split into lapTime and slideSpeed, and the mode passes to
     * phase 2.
     */
    private void updateAirborne() {
        int absYaw = yawRate >= 0 ? yawRate : -yawRate;
        int dist;
        // Being nearly lined up with the motion and yawing slowly drains energy fastest.
        if ((dist = TrackMap.angleDistance(rotation.y, heading2)) < 128 && absYaw < 2048) {
            energy -= (2048 - absYaw) * 4000 / 256;
        }
        if (lapTime < 400) {
            energy -= (400 - lapTime) * 100;
        }
        if (energy > 0) {
            int turnRate;
            // tiltAngle is 0..1024 here, so the push toward carAngle is scaled by 1 to 1.5.
            int push = (turnRate = TrackMap.signedAngleDiff(rotation.y, carAngle) * 98 / 100) * (2048 + tiltAngle) / 2048;
            yawRate += push * 16;
            // Only when the steering input is released does yaw damp toward heading2, or get an
            // extra push if the car is far off heading2 and turning slowly.
            if (steering.y < 128 && steering.y > -128) {
                if (TrackMap.angleDistance(rotation.y, heading2) < 512) {
                    yawRate = yawRate * 31 / 32;
                    yawRate += TrackMap.signedAngleDiff(rotation.y, heading2);
                } else if (absYaw < 2048) {
                    yawRate += push * 16 / 32;
                }
            }
            // Clamped to ±13824, so rotation.y moves at most 54 units per frame.
            if (yawRate > 13824) {
                yawRate = 13824;
            }
            if (yawRate < -13824) {
                yawRate = -13824;
            }
            rotation.y += yawRate / 256;
            energy -= 64;
            int angle = TrackMap.angleDistance(rotation.y, heading2);
            energy -= angle * angle * 8 / 128 / 4096;
            energy -= (13824 - absYaw) * 2 * 2 / 256;
            if (lapTime < speedCap / 2) {
                energy -= (speedCap / 2 - lapTime) / 8;
            }
            energy -= rightSkid * 4;
        } else {
            yawRate = yawRate * 15 / 16;
            if (absYaw < 4096) {
                // Each gear above 1 lowers this by 4%, so gear 6 keeps 80% of lapTime × 10000.
                torque = lapTime * 10000 * (100 - (gear - 1) * 4) / 100;
                slideAngle = TrackMap.signedAngleDiff(heading2, rotation.y);
                prevHeading = heading2;
                heading2 = rotation.y;
                int slideMag;
                // The slide angle is folded into 0..1024. slideMag 512 gives slideSq 262144, a
                // quarter of 1048576, so lapTime 1000 becomes 750 and slideSpeed becomes 250.
                if ((slideMag = slideAngle > 0 ? slideAngle : -slideAngle) > 1024) {
                    slideMag = 2048 - slideMag;
                }
                int slideSq = slideMag * slideMag;
                slideSpeed = lapTime * slideSq / 1048576;
                lapTime = lapTime * (1048576 - slideSq) / 1048576;
                phase = 2;
            }
        }
        carAngle = rotation.y;
        updateCamera();
        int angle2;
        if ((angle2 = TrackMap.angleDistance(rotation.y, heading2)) > 1024) {
            slip = slip / 2 + 4 * slip * (13824 - absYaw) * (angle2 - 1024) / 1024 / 13824;
        } else {
            slip = slip * (512 - angle2) / 512;
        }
        // heading2 is restored so that updateVelocity only updates the speed magnitude here.
        int savedHeading = heading2;
        updateVelocity();
        heading2 = savedHeading;
        velocity2.x = lapTime * Trig.sin(this.heading2) / 256;
        velocity2.z = lapTime * Trig.cos(this.heading2) / 256;
        frameCount++;
    }

    /**
     * Phase 2. Motion is slideSpeed along prevHeading plus the forward part of the motion along
     * heading2 + slideAngle. Both slide values lose 1/32 per frame, and Java's truncation takes
     * both to exactly 0 (1 × 31 / 32 = 0), which returns the car to phase 0.
     */
    private void updateSliding() {
        rotation.y += TrackMap.signedAngleDiff(rotation.y, carAngle) * 20 / 100;
        updateVelocity();
        int sinF = Trig.sin(rotation.y);
        int cosF = Trig.cos(rotation.y);
        velocity2.x = lapTime * Trig.sin(heading2 + slideAngle) / 256;
        velocity2.z = lapTime * Trig.cos(heading2 + slideAngle) / 256;
        int dot = (sinF * velocity2.x + cosF * velocity2.z) / 4096;
        velocity2.x = slideSpeed * Trig.sin(prevHeading) / 256 + sinF * dot / 4096;
        velocity2.z = slideSpeed * Trig.cos(prevHeading) / 256 + cosF * dot / 4096;
        if (leftDrift != 1 && rightDrift != 1) {
            if (leftSkid < 128) {
                airborneTicks++;
            } else {
                airborneTicks = 0;
            }
        } else {
            airborneTicks = 0;
        }
        slideSpeed = slideSpeed * 31 / 32;
        slideAngle = slideAngle * 31 / 32;
        if (slideSpeed == 0 && slideAngle == 0) {
            phase = 0;
        }
    }

    /**
     * Phase 3. The forward motion is quartered. brakeTimer drops by 8 + leftSkid + rightSkid per
     * frame, so 2500 lasts about 312 frames with no input and 5 with both at 256. The mode ends
     * once brakeTimer is 10 or less before the step, or 0 or less after it.
     */
    private void updateSpinOut() {
        rotation.y += TrackMap.signedAngleDiff(rotation.y, carAngle) * 20 / 100;
        updateVelocity();
        int sinF = Trig.sin(rotation.y);
        int cosF = Trig.cos(rotation.y);
        velocity2.x = lapTime * Trig.sin(heading2) / 256;
        velocity2.z = lapTime * Trig.cos(heading2) / 256;
        int dot = (sinF * velocity2.x + cosF * velocity2.z) / 4096;
        velocity2.x = sinF * dot / 4096 / 4;
        velocity2.z = cosF * dot / 4096 / 4;
        if (brakeTimer > 10) {
            brakeTimer -= rightSkid;
            int brakeStep = 8 + leftSkid;
            brakeTimer -= brakeStep;
            if (brakeTimer <= 0) {
                phase = 0;
            }
            // wobble is 0..3 times brakeStep / 256. It stays 0 with brakeStep 8, reaches 0..3 once
            // leftSkid is 256, and updateCar adds it to position.y.
            wobble = (Trig.random() & 3) * brakeStep / 256;
            return;
        }
        phase = 0;
        wobble = 0;
    }

    private void applySteering(int input) {
        int turnRight;
        int turnLeft;
        // Before phase 2 steering is zeroed; in phase 4 the input is ignored and the previous
        // values are kept.
        if (Game.phase < 2) {
            steerAngle = 0;
            steering.y = 0;
        } else if (Game.phase != 4) {
            // steeringSwapped swaps which of bits 0 and 1 steers which way.
            if (Game.steeringSwapped) {
                turnRight = (input & 2) != 0 ? 1 : 0;
                turnLeft = (input & 1) != 0 ? 1 : 0;
            } else {
                turnLeft = (input & 2) != 0 ? 1 : 0;
                turnRight = (input & 1) != 0 ? 1 : 0;
            }
            // Reversing snaps steering.y to 0 first. The bound is checked before each step, so
            // holding one side goes 0, 1280, 2560, 3840, 5120 and stops there.
            if (turnLeft != 0) {
                if (steering.y > 0) {
                    steering.y = 0;
                } else if (steering.y > -4096) {
                    steering.y -= 1280;
                }
                steerAngle -= 6;
            } else if (turnRight != 0) {
                if (steering.y < 0) {
                    steering.y = 0;
                } else if (steering.y < 4096) {
                    steering.y += 1280;
                }
                steerAngle += 6;
            } else {
                steering.y /= 2;
            }
            // steerAngle gains 6 and is then cut to 7/8 each frame while steering is held, so with
            // truncation it settles at 35 (41 × 7 / 8 = 35), or -35 the other way.
            if (steerAngle != 0) {
                steerAngle = steerAngle * 7 / 8;
            }
        }
        if (pitStop) {
            steering.y /= 4;
            steerAngle = steering.y / 128;
        }
        // Below speed 800 the angle shrinks in proportion, so lapTime 400 halves it.
        if (lapTime < 800) {
            steerAngle = steerAngle * lapTime / 800;
        }
        rotation.z = steerAngle;
    }

    private void updateEngine(int input) {
        int[] row = trackTable[gear];
        if (Game.phase == 4) {
            leftSkid = 0;
            rightSkid = 0;
        } else if (Game.timer < 30) {
            leftSkid = 0;
            rightSkid = 0;
        } else {
            leftSkid = 0;
            rightSkid = 0;
            if ((input & 4) != 0) {
                leftSkid = 256;
            }
            if ((input & 8) != 0) {
                rightSkid = 256;
            }
        }
        int savedLeft = 0;
        if (pitStop) {
            savedLeft = leftSkid;
            leftSkid = 0;
            rightSkid = 0;
        }
        if (leftDrift == 0) {
            if (leftSkid > 132) {
                leftDrift = 1;
            }
        } else if (leftDrift == 1) {
            leftDrift = 2;
        } else if (leftSkid < 124) {
            leftDrift = 0;
        }
        if (rightDrift == 0) {
            if (rightSkid > 132) {
                rightDrift = 1;
            }
        } else if (rightDrift == 1) {
            rightDrift = 2;
        } else if (rightSkid < 124) {
            rightDrift = 0;
        }
        if (pitStop) {
            leftSkid = savedLeft;
        }
        // Target volume is (rpm - 8000) / 8 above 8000 plus leftSkid plus the negative-torque
        // excess, clamped to 0..256. It is approached by 1/8 of the gap when rising and by 1/16
        // when falling.
        targetVolume = rpm - 8000;
        if (targetVolume < 0) {
            targetVolume = 0;
        }
        targetVolume /= 8;
        targetVolume += leftSkid + negTorqueSum / 32768;
        if (targetVolume < 0) {
            targetVolume = 0;
        }
        if (targetVolume > 256) {
            targetVolume = 256;
        }
        if (smoothedVolume < targetVolume) {
            smoothedVolume -= (smoothedVolume - targetVolume) / 8;
        } else {
            smoothedVolume -= (smoothedVolume - targetVolume) / 16;
        }
        int base;
        // Full leftSkid lowers the load from 380 to 280, and full rightSkid adds 100 back.
        // rollAverage then moves halfway to this value each frame (0, 190, 285, ... toward 380 at
        // aeroFactor 1000).
        int engineLoad = (base = 380 - 100 * leftSkid / 256) + rightSkid * 100 / 256;
        if (phase == 1) {
            rollAverage = (rollAverage + (engineLoad + 400)) / 2;
        } else {
            rollAverage = (rollAverage + engineLoad * aeroFactor / 1000) / 2;
        }
        int drag = 0;
        // diff is the gap between the torque the engine now gives and the torque left by last
        // frame, which updateAirborne, computeBrakeDelay or a hit may have changed. torqueSum
        // drains by 262144 per frame and negTorqueSum by 65536 per frame while positive.
        int diff = rpm * row[0] - torque;
        torqueSum += diff > 0 ? diff : -diff;
        negTorqueSum += diff > 0 ? 0 : -diff;
        if (torqueSum > 0) {
            torqueSum -= 262144;
            if (torqueSum < 0) {
                torqueSum = 0;
            }
        }
        if (negTorqueSum > 0) {
            negTorqueSum -= 65536;
        }
        // A gap between -12500 and 100000 adds no drag. Below that, drag turns negative and raises
        // rpm: -25600 gives -12.
        if (phase == 1) {
            drag = diff / 256 / 16;
        } else if (diff > -12500) {
            if (diff > 100000) {
                drag = diff / 256 * 70 / 100 / 2;
            }
        } else {
            drag = diff / 256 / 4 / 2;
        }
        int maxTorque;
        // Linear interpolation between the trackTable points: rpm 2500 gives (row[1] + row[2]) /
        // 20, halfway between row[1] / 10 and row[2] / 10.
        if (rpm < 5000) {
            maxTorque = (row[2] * rpm + row[1] * (5000 - rpm)) / 50000;
        } else {
            maxTorque = (row[3] * (rpm - 5000) + row[2] * (10000 - rpm)) / 50000;
        }
        if (maxTorque < 0) {
            maxTorque = 0;
        }
        int thrust;
        if (Game.phase >= 2) {
            if (!pitStop) {
                drag += rpm / 256;
            }
            thrust = maxTorque * leftSkid / 256;
            drag += rpm * rightSkid / 256 / 32;
            if (Game.timer < 30) {
                drag += rpm / 16;
            }
        } else {
            // Before racing, the throttle only revs the engine: leftSkid 0 gives -200 and 256
            // gives 465, and rpm above 9200 adds matching drag.
            thrust = 666 * (leftSkid - 77) / 256;
            if (rpm > 9200) {
                drag += rpm - 9200;
            }
        }
        // Folded into 0..1024 as the misalignment between facing and motion, and reused by
        // updateAirborne.
        tiltAngle = TrackMap.angleDistance(rotation.y, heading2);
        if (tiltAngle > 1024) {
            tiltAngle = 2048 - tiltAngle;
        }
        int load = drag + tiltAngle / 256;
        if (Game.phase == 2 && phase == 3) {
            load += (brakeTimer & 31) * 32;
        }
        if (pendingBonus > 0) {
            load += 200 + pendingBonus * 20;
            pendingBonus--;
        }
        rpm += thrust - load;
        if (rpm < 0) {
            rpm = 0;
        } else if (rpm > 15000) {
            rpm = 15000;
        }
        torque = rpm * row[0];
        // Torque becomes the push slip: rpm 5000 with row[0] 200 gives 1000000 / 131072 = 7
        // outside phase 1, and eight times less in phase 1, where lapTime also decays much more
        // slowly (0.996 against 0.94).
        if (phase == 1) {
            slip = torque / 256 / 32 / 128;
            lapTime = lapTime * 996 / 1000;
        } else {
            slip = torque / 256 / 32 / 16;
            lapTime = lapTime * 94 / 100;
        }
        if (pitStop) {
            slip = slip * 143 / 160;
        }
        // Below speed 8 the motion direction snaps to the facing. This is done again after the
        // mode update because that update can change both.
        if (lapTime < 8) {
            heading2 = rotation.y;
        }
        if (Game.phase > 1) {
            switch (phase) {
                case 0:
                    updateGroundDrive();
                    break;
                case 1:
                    updateAirborne();
                    break;
                case 2:
                    updateSliding();
                    break;
                case 3:
                    updateSpinOut();
                    break;
                default:
                    break;
            }
        }
        if (lapTime < 8) {
            heading2 = rotation.y;
        }
    }

    private void updateCar(int input, int input2) {
        int hitFlag = 0;
        if (Game.phase >= 2) {
            // Manual shifting uses input2 bits 32 up and 64 down. Automatic shifting is held in
            // phase 3 and changes at most one gear per frame: it shifts down below 2500 rpm in
            // gear 1 up to 3500 in gear 6, and up above 6400.
            if (manualShift) {
                if ((input2 & 32) != 0 && gear < 6) {
                    gear++;
                }
                if ((input2 & 64) != 0 && gear > 1) {
                    gear--;
                }
            } else if (phase != 3) {
                if (rpm < 3500 - (6 - gear) * 200) {
                    if (gear > 1) {
                        gear--;
                    }
                } else if (rpm > 6400 && gear < 6) {
                    gear++;
                }
            }
        }
        applySteering(input);
        if (Game.phase <= 4) {
            // At low speed turning is reduced in proportion, so lapTime 128 in phase 0 halves the
            // turn rate.
            if (lapTime < 256 && phase == 0) {
                carAngle += steering.y * rollAverage / 256 * lapTime / 256 / 256;
            } else if (lapTime < 512 && phase == 3) {
                carAngle += steering.y * rollAverage / 256 * lapTime / 512 / 256;
            } else {
                carAngle += steering.y * rollAverage / 256 / 256;
            }
        }
        updateEngine(input);
        if (Game.phase == 1) {
            lapTime = 0;
        }
        int spin;
        // position2.z keeps a 12-bit counter that advances by 3 × lapTime per frame, or by 585
        // once that exceeds 4096; bit 4096 marks lapTime above 800.
        if ((spin = lapTime * 3) > 4096) {
            spin = 585;
        }
        position2.z += spin;
        position2.z &= 4095;
        if (lapTime > 800) {
            position2.z |= 4096;
        }
        // renderPos is only a candidate. It is committed to position only when there is neither a
        // wheel hit nor a collision.
        renderPos.x = position.x + velocity2.x / 256;
        renderPos.z = position.z + velocity2.z / 256;
        renderOrient.copyFrom(rotation);
        TrackMap.instance.locatePosition(renderPos, renderOrient, previousTrack, hitTest);
        int seg = hitTest.position;
        int hitHeight = hitTest.offset;
        int hit = TrackMap.instance.updateWheels(renderPos.x, renderPos.z, 2048 - rotation.y, seg);
        int groundY = renderPos.y - 8;
        // During a pit stop the height follows pitDistance / 8 as pitDistance rises by 12 per
        // frame. The stop ends once pitDistance is positive and groundY is below the new height;
        // pitTicks 30 then gives pendingBonus 10.
        if (pitStop) {
            pitTicks++;
            renderPos.y = position.y + pitDistance / 8;
            pitDistance += 12;
            if (pitDistance > 0 && groundY < renderPos.y) {
                pitAnimation = 0;
                pitStop = false;
                effects.setMode(1);
                pendingBonus = pitTicks / 3;
            }
        }
        // In normal mode during phase 2, reaching the segment starting at 17664 counts as a hit,
        // with hitFlag choosing a push along the track instead of back along the attempted move.
        if (Game.phase == 2 && !Game.altMode && TrackMap.instance.positionSegmentStart(seg) == 17664) {
            hit |= 1;
            hitFlag = 1;
            Screen.sound.play(14, true);
        }
        boolean collided;
        if (Game.phase >= 2 && Game.phase < 5) {
            collided = CarView.checkCollisions();
        } else {
            collided = false;
        }
        if (pitStop) {
            speed = groundY;
        } else {
            renderPos.y = groundY;
            speed = groundY;
        }
        if (hit == 0 && !collided) {
            position.copyFrom(renderPos);
            position.y += wobble;
            rotation.x = renderOrient.x;
            trackPosition = TrackMap.instance.wrapPosition(seg);
            lateralOffset = hitHeight;
            effects.update();
        } else {
            energy -= 5000;
            TrackMap.instance.computeTrackState(trackPosition, 0, renderPos, renderOrient);
            if (hitFlag != 0) {
                int angle = TrackMap.instance.segmentAngle(trackPosition);
                if (Game.altMode) {
                    // In alt mode the push along the track is reversed.
                    effects.kick(-Trig.sin(angle) / 16, -Trig.cos(angle) / 16);
                } else {
                    effects.kick(Trig.sin(angle) / 16, Trig.cos(angle) / 16);
                }
            } else {
                effects.kick(renderPos.x - position.x, renderPos.z - position.z);
            }
            torque = torque * 80 / 100;
            lapTime = lapTime * 70 / 100;
        }
        // This order matters: the half-lap and finish gates run after updateCar has moved
        // trackPosition. smoothedRpm then chases rpm by a quarter of the gap and is clamped to
        // 500..10000.
        GameHud.setSpeedometer(lapTime * 160 / 146 / 8, smoothedRpm);
        GameHud.setWrongWay(TrackMap.instance.isWrongWay(trackPosition, heading2));
    }

    public final void step(int input, int input2) {
        updateCar(input, input2);
        checkStartGate();
        checkHalfLapGate();
        if (Game.level >= 3) {
            checkFinishGate();
        }
        // For example, going from 2000 toward rpm 6000 gives 3000, then 3750.
        smoothedRpm += (rpm - smoothedRpm) / 4;
        if (smoothedRpm > 10000) {
            smoothedRpm = 10000;
        }
        if (smoothedRpm < 500) {
            smoothedRpm = 500;
        }
    }

    /**
     * Places the car at the start pose for the current mode and clears all per-race state. It then
     * builds the car constants from the carSpecs row of the selected car: row[0] scales speedCap,
     * row[1] scales the torque curves, row[2] sets tireLimit and row[3] is aeroFactor.
     */
    private void resetRace() {
        // A non-zero Config.transmission selects manual shifting.
        active = 1;
        if (Config.transmission == 0) {
            manualShift = false;
        } else {
            manualShift = true;
        }
        steer = MenuScreen.gameIds[Config.car];
        int[] row = carSpecs[steer];
        if (Game.altMode) {
            position.x = 23704;
            position.y = -239;
            position.z = 14374;
            rotation.x = 31;
            rotation.y = 1386;
            rotation.z = 0;
            trackPosition = Game.level < 3 ? 40881 : 69553;
        } else {
            position.x = 26933;
            position.y = 48 * 32 / 16;
            position.z = 41555;
            rotation.x = 0;
            rotation.y = 1201;
            rotation.z = 0;
            trackPosition = 17408;
        }
        previousTrack = trackPosition;
        position.y += 20;
        speed = position.y;
        // The local names alias velocity2 and steering, so these lines zero all three components
        // of each.
        Vector3 vel = velocity2;
        Vector3 vel2 = velocity2;
        velocity2.z = 0;
        vel2.y = 0;
        vel.x = 0;
        Vector3 steerRef = steering;
        Vector3 steerRef2 = steering;
        steering.z = 0;
        steerRef2.y = 0;
        steerRef.x = 0;
        lapTime = 0;
        cooldownStart = 0;
        checkpointIndex = 0;
        cooldownEnd = 0;
        cooldownMid = 0;
        bestLapIndex = -1;
        for (int idx = 0; idx < 5; idx++) {
            lapCounts[idx] = 0;
            lapScores[idx] = 0;
        }
        airborneTicks = 0;
        energy = 0;
        sectorA = 0;
        sectorB = 0;
        pitAnimation = 0;
        sectorC = 0;
        // The race opens in phase 3, where automatic shifting is held; updateEngine keeps it there
        // until Game.phase exceeds 1, and with brakeTimer 0 the first updateSpinOut returns to
        // phase 0 unless computeBrakeDelay has set brakeTimer first.
        phase = 3;
        gear = 1;
        carAngle = rotation.y;
        heading2 = carAngle;
        rpm = 0;
        torque = 0;
        if (manualShift) {
            speedCap = baseAccel[1][Game.level - 1];
        } else {
            speedCap = baseAccel[0][Game.level - 1];
        }
        // For example, level 1 with automatic shifting and row[0] 1000 gives 8 × 145 = 1160, so
        // trackTable column 0 runs from 1 in gear 0 to 1161 in gear 6, with 194 in gear 1.
        speedCap = 8 * speedCap * row[0] / 1000;
        for (int idx = 0; idx < 7; idx++) {
            trackTable[idx][0] = 1 + speedCap * idx / 6;
            trackTable[idx][1] = brakeCurve[idx] * row[1] / 100;
            trackTable[idx][2] = powerCurve[idx] * row[1] / 100;
            if (idx == 6) {
                trackTable[idx][3] = gripCurve[idx] * 10;
            } else {
                trackTable[idx][3] = gripCurve[idx] * row[1] / 100;
            }
            // This runs from 6180 at gear 0 to 8100 at gear 6 in steps of 320.
            trackTable[idx][4] = 6500 + (idx - 1) * 320;
        }
        // row[2] 1000 gives a threshold of 14000 that energy must pass to enter phase 1.
        tireLimit = 14000 * row[2] / 1000;
        aeroFactor = row[3];
        effects.reset();
        pitStop = false;
        leftDrift = 0;
        rightDrift = 0;
        steerAngle = 0;
        smoothedRpm = 0;
        brakeTimer = 0;
        smoothedVolume = 0;
        pendingBonus = 0;
        frameCount = 0;
    }

    /**
     * Creates the shared instance on first use and resets it for every race.
     */
    public static void startRace() {
        if (instance == null) {
            instance = new RaceController();
        }
        instance.resetRace();
    }

    public static void stopRace() {
        instance = null;
        System.gc();
    }

    /**
     * A crossing counts only when trackPosition is on limit and previousTrack on the neighbour in the
     * race direction. A reverse crossing adds a cooldown, and forward crossings must pay that off
     * before one scores again.
     */
    private void checkStartGate() {
        int event = -1;
        int limit = TrackMap.instance.getLapLine();
        int dir;
        if (Game.altMode) {
            dir = -256;
        } else {
            dir = 2048 / 8;
        }
        // dir is one segment, 256, and is reversed in alt mode so that the race direction flips.
        if (TrackMap.instance.positionSegmentStart(trackPosition) == limit && TrackMap.instance.positionSegmentStart(previousTrack) == limit + dir) {
            if (cooldownStart > 0) {
                cooldownStart--;
                return;
            }
            // The lap just finished gets 0..31 added to its score. A score below the stored best
            // for the level replaces the record, and its sound then takes the place of the
            // countdown sounds.
            if (checkpointIndex > 0) {
                lapScores[checkpointIndex - 1] += Trig.random() & 31;
                int score = lapScores[checkpointIndex - 1];
                if (Config.bestLaps[Game.level - 1] > score) {
                    Config.bestLaps[Game.level - 1] = score;
                    bestLapIndex = checkpointIndex - 1;
                    event = 0;
                }
            }
            checkpointIndex++;
            // A time bonus is given only from the second crossing up to Game.laps.
            if (checkpointIndex > 1 && checkpointIndex <= Game.laps) {
                Background2.pulse = 1050 / 7;
                int bonus;
                if (Game.altMode) {
                    bonus = scoreTable[Game.level - 1][5];
                } else {
                    bonus = scoreTable[Game.level - 1][1];
                }
                Game.timer += bonus * 30;
            }
            if (event == -1) {
                // Sounds 2, 3 and 4 play when 2, 1 and 0 laps remain, so with 3 laps the first
                // crossing plays sound 2.
                switch (Game.laps - checkpointIndex) {
                    case 0:
                        event = 4;
                        break;
                    case 1:
                        event = 3;
                        break;
                    case 2:
                        event = 2;
                        break;
                    default:
                        break;
                }
            }
            if (event != -1) {
                Screen.sound.play(event, true);
                return;
            }
        } else if (TrackMap.instance.positionSegmentStart(trackPosition) == limit + dir && TrackMap.instance.positionSegmentStart(previousTrack) == limit) {
            cooldownStart++;
        }
    }

    /**
     * Uses the same crossing and cooldown rules as checkStartGate, but always in the +256
     * direction. It adds scoreTable column 2 × 30 to the timer, so level 1 adds 1200.
     */
    private void checkHalfLapGate() {
        int limit = TrackMap.instance.getHalfLapGate();
        if (TrackMap.instance.positionSegmentStart(trackPosition) == limit && TrackMap.instance.positionSegmentStart(previousTrack) == limit + 2048 / 8) {
            if (cooldownMid > 0) {
                cooldownMid--;
                return;
            }
            Game.timer += scoreTable[Game.level - 1][2] * 30;
            Screen.sound.play(15, true);
            Background2.pulse = 150;
            return;
        }
        if (TrackMap.instance.positionSegmentStart(trackPosition) == limit + 2048 / 8 && TrackMap.instance.positionSegmentStart(previousTrack) == limit) {
            cooldownMid++;
        }
    }

    /**
     * Uses the same rules with scoreTable column 3; step calls it only from level 3, where the
     * bonus is 26 × 30 = 780 at level 3.
     */
    private void checkFinishGate() {
        int limit = TrackMap.getFinishGate();
        if (TrackMap.instance.positionSegmentStart(trackPosition) == limit && TrackMap.instance.positionSegmentStart(previousTrack) == limit + 2048 / 8) {
            if (cooldownEnd > 0) {
                cooldownEnd--;
                return;
            }
            Game.timer += scoreTable[Game.level - 1][3] * 30;
            Screen.sound.play(15, true);
            Background2.pulse = 150;
            return;
        }
        if (TrackMap.instance.positionSegmentStart(trackPosition) == limit + 2048 / 8 && TrackMap.instance.positionSegmentStart(previousTrack) == limit) {
            cooldownEnd++;
        }
    }

    /**
     * Counts one more event for the current lap and recomputes its score through Trig.lapScore. It
     * does nothing before the first start-gate crossing.
     */
    public final void recordLap() {
        if (checkpointIndex > 0) {
            int lap = checkpointIndex - 1;
            lapCounts[lap]++;
            lapScores[lap] = Trig.lapScore(lapCounts[lap]);
            Game.bonus++;
        }
    }
}
