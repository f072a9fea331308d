// Per-tick corrections applied to the player car:
//   - kick: a push of the position that fades out over a few ticks
//   - timed sway of the rotation
//   - zone handling once the car enters certain track zones
//   - pitch sway depending on race phase, time left and input levels
//   - tilt from the heights of the four wheel points
public final class Recoil
{
    /**
     * Holds a reference to the controller and clears its own state plus the controller fields it
     * writes each tick.
     */
    Recoil(RaceController game)
    {
        this.offset = new Vector3();
        this.game = game;
        reset();
    }

    public final void reset()
    {
        state = 0;
        active = false;
        game.sectorA = 0;
        game.sectorB = 0;
        game.pitAnimation = 0;
        game.sectorC = 0;
    }

    // Start a kick that moves the car by the given x/z offset over the next ticks
    public final void kick(int dx, int dy)
    {
        // 30 ticks is an upper bound; the 7/8 decay makes the offset reach zero well before that
        // for small kicks.
        active = true;
        frames = 30;
        offset.x = dx;
        offset.z = dy;
        // The first eighth is applied right away, so a kick moves the car on the tick it is
        // started.
        decay();
    }

    // Kick decay: apply an eighth of the offset, then keep 7/8 of it for the next tick
    private void decay()
    {
        if(active)
        {
            if(--frames <= 0)
                active = false;
            // Integer division truncates toward zero, so an offset below 8 in size adds nothing,
            // e.g. 100 gives 12, then 87 is kept.
            game.position.x += offset.x / 8;
            game.position.z += offset.z / 8;
            // Multiplying before dividing keeps precision: 87 * 7 / 8 is 76, while 87 / 8 * 7
            // would be 70.
            offset.x = offset.x * 7 / 8;
            offset.z = offset.z * 7 / 8;
        }
    }

    // Start a timed sway of the given kind
    public final void setMode(int mode)
    {
        state = mode;
        switch(state)
        {
        case 1:
            // Mode 1 scales with pitTicks, which applyLag resets to 0 when a zone is entered.
            amplitude = game.pitTicks * 8;
            timer = 30;
            break;
        case 2:
            int segmentAngle;
            int angleDiff;
            // Folds the angle difference so values past 1024 count from the other side, keeping it
            // within 0 to 1024.
            if((angleDiff = TrackMap.angleDistance(segmentAngle = TrackMap.instance.segmentAngle(game.trackPosition), game.rotation.y)) > 1024)
                angleDiff = 2048 - angleDiff;
            // Example: speed 2048 and a difference of 512 give 2048 * 512 / 2048 / 2 = 256.
            amplitude = game.lapTime * angleDiff / 2048 / 2;
            timer = 30;
            // One random bit picks the sway direction.
            if((Trig.random() & 0x80) != 0)
                amplitude = -amplitude;
            break;
        default:
            break;
        }
    }

    // Advance the timed sway and apply it to the car's rotation
    private void applyMode()
    {
        if(state != 0)
        {
            // When the timer hits zero the state is cleared before the switch, so the last tick
            // applies nothing.
            if(--timer == 0)
            {
                state = 0;
                game.sectorC = 0;
            }
            int s;
            // The envelope s shrinks linearly with timer; the sine argument covers 3 full periods
            // over the 30 ticks.
            int wave = (s = timer * amplitude / 128) * Trig.sin(timer * 3 * 4096 / 30) / 2048;

            switch(state)
            {
            case 1:
                // Mode 1 stores its pitch in sectorC so the controller can read it; sectorC is
                // zeroed when the sway ends.
                game.sectorC = wave + s;
                game.rotation.x += game.sectorC;
                break;

            case 2:
                game.rotation.z += wave;
                break;

            default:
                break;
            }
        }
    }

    // Kind of track zone the car has just entered, 0 if none
    private int classifyTerrain()
    {
        // Zones are only detected above this speed and never during a sway.
        if(game.lapTime < 1216)
            return 0;
        if(state != 0)
            return 0;
        int segAtStart = TrackMap.instance.positionSegmentStart(game.trackPosition);
        boolean onAlt = TrackMap.instance.isWrongWay(game.trackPosition, game.heading2);
        // The XOR selects one zone table when altMode and the segment check disagree, the other
        // when they agree.
        if(Game.altMode ^ onAlt)
        {
            if(Game.level < 3)
            {
                if(segAtStart == 13312)
                    return 5;
                if(segAtStart == 30976)
                    return 6;
            } else
            {
                if(segAtStart == 13312)
                    return 5;
                if(segAtStart == 59648)
                    return 6;
            }
        } else
        {
            if(Game.level < 3)
            {
                if(segAtStart == 30976)
                    return 1;
            } else
            {
                if(segAtStart == 59648)
                    return 2;
                if(segAtStart == 30464)
                    return 3;
                if(segAtStart == 23808)
                    return 4;
            }
        }
        return 0;
    }

    // Once a zone is entered, hold the rotation's x component at the value it had then
    private void applyLag()
    {
        int terrain = 0;
        // While pitStop is set the x rotation is pinned to cooldown + pitDistance and the per-tick
        // change is stored in pitAnimation.
        if(game.pitStop)
        {
            int oldY = game.rotation.x;
            game.rotation.x = game.cooldown + game.pitDistance;
            game.pitAnimation = game.rotation.x - oldY;
        } else
        if((terrain = classifyTerrain()) != 0)
        {
            game.pitStop = true;
            // terrain is 1 to 6 here, indexing steps; e.g. speed 1280 in zone 5 gives -1280 / 8 =
            // -160.
            game.pitDistance = -game.lapTime / steps[terrain - 1];
            // Chosen so that cooldown + pitDistance equals the current x rotation.
            game.cooldown = game.rotation.x - game.pitDistance;
            game.pitTicks = 0;
        }
    }

    // Pitch sway: grows while time is short or an input level is above 128, decays otherwise
    private void updateSpeed()
    {
        if(Game.phase < 2)
        {
            game.sectorA = 0;
        } else
        {
            // Rules are checked in order; only the first matching one applies each tick.
            if(Game.timer < 30)
            {
                game.sectorA++;
                if(game.sectorA > 16)
                    game.sectorA = 16;
            } else
            if(game.rightSkid > 128 && game.lapTime > 80)
            {
                game.sectorA++;
                if(game.sectorA > 8)
                    game.sectorA = 8;
            } else
            if(game.leftSkid > 128)
            {
                game.sectorA -= 2;
                if(game.sectorA < -16)
                    game.sectorA = -16;
            } else
            {
                // Decays toward 0; values between -1 and 1 reach 0, e.g. 3 becomes 2, then 1, then
                // 0.
                game.sectorA = game.sectorA * 3 / 4;
            }
            game.rotation.x += game.sectorA;
        }
    }

    // Suspension bounce: tilt car based on height differences between wheel corners
    private void applyTilt()
    {
        Vector3[] wheelPos = TrackMap.wheelPoints;
        // Left-minus-right height differences summed over both wheel pairs; negative values tilt
        // the other way.
        int lateral = wheelPos[0].y - wheelPos[1].y + (wheelPos[2].y - wheelPos[3].y);
        game.rotation.z -= lateral * 4;
        // Only a lateral difference above 4 changes carAngle, and only in the positive direction.
        if(lateral > 4)
            game.carAngle += lateral * game.slip / 64;
        int total = 0;
        int s;
        // 30% of the summed wheel heights raises the car, e.g. a total of 40 adds 12.
        if((s = (total = wheelPos[0].y + wheelPos[1].y + wheelPos[2].y + wheelPos[3].y) * 30 / 100) != 0)
        {
            game.position.y += s;
            game.speed += s;
        }
        int forward = wheelPos[0].y - wheelPos[2].y + (wheelPos[1].y - wheelPos[3].y);
        game.sectorB = -forward * 4;
        game.rotation.x += game.sectorB;
        // forward is reused here for an absolute roll-dependent lift.
        if((forward = Trig.sin(game.rotation.z) / 64) < 0)
            forward = -forward;
        game.position.y += forward;
    }

    // Main update: called every physics tick
    public final void update()
    {
        // Order matters: the zone pin in applyLag overwrites the x rotation set by applyMode, and
        // the later steps add on top of it.
        decay();
        applyMode();
        applyLag();
        updateSpeed();
        applyTilt();
    }

    // Divisors of the speed per zone kind
    private static final int[] steps = { 32, 32, 64, 64, 8, 16 };
    // The car these corrections act on
    private RaceController game;
    // Sway kind: 0 = none
    private int state;
    // Sway amplitude
    private int amplitude;
    // Ticks left in the sway
    private int timer;
    // True while a kick is being applied
    private boolean active;
    // Ticks left in the kick
    private int frames;
    // Kick offset still to apply
    private Vector3 offset;
}
