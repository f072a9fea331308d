/**
 * Global tuning and runtime state read and written as static fields, with no synchronization.
 */
public final class Config {
    public  static  int     trackOrientation;

    public static int trackLeft, trackRight, trackTop, trackBottom;
    public  static  int     angleMask = 0xf000;
    public  static  int   frame = 0;
    public  static  int   step = 1;
    public  static  int   fadeSpeed = 32;
    public  static  int   maxDistance = 2000;
    public  static  int   shakeX = 0;
    public  static  int   shakeY = 0;
    public  static  int   pulseTimer = 0;
    public  static  int   bobPhase = 0;
    public  static  int   bobSpeed = 3;
    public  static  int   languageIndex = 0;
    public  static  int   tilt = 0;
    public  static  int   zoom = 0;
    public static int cursor = 0;
    /**
     * xOffsets and zOffsets are indexed together, so both must keep the same length.
     */
    public static int[] xOffsets = { 67765, 56765, 82765, 77765 };
    public  static  int[]   zOffsets = { 136765, 170765, 250765, 240765 };
    public  static  int[]   markerOffsets = { 240765, 245765, 250765, 255765, 260765, 265765 };

}
