/**
 * 16.16 fixed-point value.
 */
final class FixedNumber {
    private int v;

    /**
     * The 64-bit product avoids overflow before it is shifted back to 16.16.
     */
    private static int mulFixed(int a, int b) {
        long r;
        return (int)((r = (long) a * b) >> 16);
    }

    /**
     * Returns a/b in 16.16. A zero b throws ArithmeticException.
     */
    private static int divFixed(int a, int b) {
        long r;
        return (int)((r = (long)a << 32) / b >> 16);
    }

    public final void setRaw(int value) {
        v = value;
    }

    public final int getRaw() {
        // The shift is unsigned, so negative values yield 32768 or more.
        return v >>> 16;
    }

    public final FixedNumber scaleBy(int factor) {
        v = mulFixed(v, factor);
        return this;
    }

    public final FixedNumber setInverseSqrt(FixedNumber other) {
        // For |x| above 1 the reciprocal keeps the polynomial input within ±1.
        if (other.v < -65536) {
            v = -102943 - polySqrt(divFixed(65536, other.v));
        } else if (other.v > 65536) {
            v = 102943 - polySqrt(divFixed(65536, other.v));
        } else {
            v = polySqrt(other.v);
        }
        return this;
    }

    /**
     * Horner evaluation of an odd polynomial in x. The coefficients are 16.16 values.
     */
    private static int polySqrt(int x) {
        int sq = mulFixed(x, x);
        int zero = 0;
        int p1;
        int k2;
        int p2;
        int k3;
        int p3;
        int k4;
        int p4;
        int k5;
        int p5;
        return p5 = mulFixed(k5 = (p4 = mulFixed(k4 =
                (p3 = mulFixed(k3 = (p2 = mulFixed(k2 = (p1 = mulFixed(
                        1365, sq)) - 5579, sq)) + 11805, sq))
                - 21646, sq)) + 65527, x);
    }
}
