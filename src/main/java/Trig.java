import java.util.Random;

/**
 * Angle and number helpers shared by the race code. Angles run 4096 units per turn, heading 0
 * along +z; sin and cos are scaled by 4096, so a car at speed s and heading h moves by
 * (s * sin(h), s * cos(h)) and 1024 - atan2(x, z) of that gives h back.
 */
public final class Trig {
    private static final Random generator = new Random();
    private static final FixedNumber arc = new FixedNumber();

    /**
     * The angle is taken modulo a turn and handed to FixedPoint in 20.12 radians, a quarter turn
     * (1024) becoming 6434.
     */
    public static int sin(int angle) {
        // 1024 becomes (1024 * 6434 + 512) >> 10 = 6434; 4096 wraps to 0 first.
        return FixedPoint.sin(((angle & 4095) * 6434 + 512) >> 10);
    }

    public static int cos(int angle) {
        return FixedPoint.cos(((angle & 4095) * 6434 + 512) >> 10);
    }

    /**
     * Angle of the point (x, y) from the +x axis, 0 to 4095. The arctangent is only asked for a
     * ratio of at most 1 (the smaller side over the larger), the rest follows from the octant.
     */
    public static int atan2(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        int ax = x < 0 ? -x : x;
        int ay = y < 0 ? -y : y;
        boolean steep = ay > ax;
        // The smaller side over the larger, as 16.16, so the ratio is at most 65536. The long
        // shift keeps large coordinates from overflowing.
        arc.setRaw(steep ? (int) (((long) ax << 16) / ay) : (int) (((long) ay << 16) / ax));
        // 16.16 radians times 8192 / (2 pi) gives half units, rounded to whole units below.
        int angle = arc.setArctangent(arc).scaleBy(85445659).getRaw() + 1 >> 1;
        if (steep) {
            // Folding the octants: (0, 5) gives 0 then 1024; (-3, 0) gives 2048; (1, -1) gives 512
            // then 3584.
            angle = 1024 - angle;
        }
        if (x < 0) {
            angle = 2048 - angle;
        }
        if (y < 0) {
            angle = 4096 - angle;
        }
        return angle & 4095;
    }

    /**
     * Square root scaled by 64 (the root of v read as a 20.12 value, like FixedPoint.sqrt), but
     * exact: FixedPoint.sqrt comes out one below for many squares above 724^2, and
     * RaceController would then lose one speed unit on every call.
     */
    public static int sqrt(int v) {
        // In double, so 4096 * v cannot overflow; 65536 gives 16384.
        return (int) Math.sqrt(4096.0 * v);
    }

    /**
     * Non-negative pseudo-random number.
     */
    public static int random() {
        // The >>> 1 clears the sign bit, giving 0 to 2^31 - 1.
        return generator.nextInt() >>> 1;
    }

    /**
     * Milliseconds for a lap counted in frames; the race runs 30 frames a second.
     */
    public static int lapScore(int frames) {
        // 90 frames give 3000. frames * 1000 overflows above 2147483 frames.
        return frames * 1000 / 30;
    }
}
