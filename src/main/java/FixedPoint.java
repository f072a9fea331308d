/**
 * Integer arithmetic on signed fixed-point values with 12 fractional bits, where 4096 stands for
 * 1.0. multiply and divide work on magnitudes and reapply the sign, sqrt repeats divide, and sin
 * folds its argument before a polynomial built from multiply, with cos calling sin.
 */
public abstract class FixedPoint {
    static {
        int[] table = new int[5];
        table[0] = 4096;
        table[1] = 11134;
        table[2] = 30266;
        table[3] = 82270;
        table[4] = 223636;
    }

    public static final int multiply(int a, int b) {
        int bits;
        int mask;
        int xl;
        int result;
        boolean negative;
        bits = 12;
        mask = 4095;
        // A factor with no fractional bits is a whole number, so one integer product is enough:
        // multiply(8192, 6144) returns 2 * 6144 = 12288.
        if ((a & 4095) == 0) {
            return (a >> 12) * b;
        } else if ((b & 4095) == 0) {
            return a * (b >> 12);
        } else {
            negative = false;
            if (a < 0 && b > 0 || a > 0 && b < 0) {
                negative = true;
            }

            if (a < 0) {
                a = -a;
            }

            if (b < 0) {
                b = -b;
            }

            // Both magnitudes and the mask lose one bit at a time until the larger one fits below
            // 2^(31 - bits), and the later shift by 12 - bits restores the scale.
            for (; (a >= b ? a : b) >= 1 << 31 - bits; --bits) {
                a >>= 1;
                b >>= 1;
                mask >>= 1;
            }

            // Each factor is split into high and low parts: for 6144 * 6144 (1.5 squared) the
            // terms are 4096 + 1024 + 2048 + 2048 = 9216, which is 2.25.
            result = (a >> bits) * (b >> bits) << bits;
            xl = (a & mask) * (b & mask) >> bits;
            result += xl;
            result += (a & ~mask) * (b & mask) >> bits;
            result += (a & mask) * (b & ~mask) >> bits;
            result <<= 12 - bits;
            if (result < 0) {
                throw new ArithmeticException("Overflow");
            }

            return negative ? -result : result;
        }
    }

    public static final int divide(int a, int b) {
        int bits;
        boolean negative;
        int result;
        if (b == 4096) {
            return a;
        } else {
            bits = 12;
            if ((b & 4095) == 0) {
                return a / (b >> 12);
            } else {
                negative = false;
                if (a < 0 && b > 0 || a > 0 && b < 0) {
                    negative = true;
                }

                if (a < 0) {
                    a = -a;
                }

                if (b < 0) {
                    b = -b;
                }

                for (; (a >= b ? a : b) >= 1 << 31 - bits; --bits) {
                    a >>= 1;
                    b >>= 1;
                }

                // For example, divide(4096, 6144) gives (4096 << 12) / 6144 = 2730, about 0.667.
                result = (a << bits) / b << 12 - bits;
                return negative ? -result : result;
            }
        }
    }

    public static final int sqrt(int i) {
        int j = i < 0 ? -i : i;
        if(j == 0) {
            return 0;
        }
        // Newton's method from (j + 4096) / 2: for 16384 (4.0) it goes 10240, 8396, 8194 and
        // settles on 8192.
        int k = j + 4096 >> 1;
        for(int l = 0; l < 16; l++) {
            k = k + divide(j, k) >> 1;
        }
        if(k < 0) {
            throw new ArithmeticException("Overflow");
        } else {
            return k;
        }
    }

    public static final int sin(int i) {
        // scale the angle by 737280 / 12868 and wrap it into [0, 1474560)
        i = multiply(i, divide(737280, 12868));
        i %= 1474560;
        if(i < 0) {
            i = 1474560 + i;
        }
        // The middle half of the wrapped range is mirrored to 737280 - i and the last quarter
        // shifted down by 1474560, so the polynomial only sees values from -368640 to 368640.
        if(i >= 368640 && i < 1105920) {
            i = 737280 - i;
        } else if(i >= 1105920 && i < 1474560) {
            i = -(1474560 - i);
        }
        i /= 90;
        int j = multiply(i, i);
        int k = multiply(multiply(-18, j) + 326, j) - 2646;
        // Computes i * (6434 + j * (-2646 + j * (326 - 18 * j))) with j = i squared; an input of 0
        // returns 0.
        int l = multiply(multiply(k, j) + 6434, i);
        return l;
    }

    public static final int cos(int i) {
        return sin(6434 - i);
    }
}
