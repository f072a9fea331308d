/**
 * Global settings and records kept as public static fields with no methods, so every class reads
 * and writes the same values directly and a change made anywhere is seen everywhere at once. The
 * arrays start filled with preset entries.
 */
public final class Config {
    public  static  int     trackOrientation;

    public static int trackLeft, spinVibration, actions, pressedActions;
    /**
     * ANDing a value with 0xf000 keeps only its bits 12 through 15.
     */
    public  static  int     angleMask = 0xf000;
    public  static  int   state = 0;
    public  static  int   frameSkip = 1;
    public  static  int   frameWait = 32;
    public  static  int   maxPolygons = 2000;
    public  static  int   backgroundColor = 0;
    public  static  int   car = 0;
    public  static  int   transmission = 0;
    public  static  int   course = 0;
    public  static  int   controls = 3;
    public  static  int   languageIndex = 0;
    public  static  int   sound = 0;
    public  static  int   vibration = 0;
    public static int unlocks = 0;
    /**
     * bestLaps and bestTimes are indexed together, so both must keep the same length.
     */
    public static int[] bestLaps = { 67765, 56765, 82765, 77765 };
    public  static  int[]   bestTimes = { 136765, 170765, 250765, 240765 };
    public  static  int[]   rankings = { 240765, 245765, 250765, 255765, 260765, 265765 };

}
