/**
 * Holds a 16.16 fixed-point value in v. mulFixed and divFixed widen to long before shifting by 16,
 * and getRaw returns the upper 16 bits unsigned. setArctangent evaluates a polynomial in x² times
 * x; for arguments beyond ±65536 it passes the reciprocal from divFixed(65536, x) and subtracts
 * the result from ±102943.
 */
final class FixedNumber {
    private int v;

    private static int mulFixed(int a, int b) {
        return (int)((long) a * b >> 16);
    }

    private static int divFixed(int a, int b) {
        return (int)(((long)a << 32) / b >> 16);
    }

    public final void setRaw(int value) {
        v = value;
    }

    public final int getRaw() {
        return v >>> 16;
    }

    public final FixedNumber scaleBy(int factor) {
        v = mulFixed(v, factor);
        return this;
    }

    public final FixedNumber setArctangent(FixedNumber other) {
        if (other.v < -65536) {
            v = -102943 - arctangentPolynomial(divFixed(65536, other.v));
        } else if (other.v > 65536) {
            v = 102943 - arctangentPolynomial(divFixed(65536, other.v));
        } else {
            v = arctangentPolynomial(other.v);
        }
        return this;
    }

    private static int arctangentPolynomial(int x) {
        int sq = mulFixed(x, x);
        return mulFixed(mulFixed(mulFixed(mulFixed(mulFixed(1365, sq) - 5579, sq) + 11805, sq)
                - 21646, sq) + 65527, x);
    }
}
