package com.braletra.scandock.imageprocessing;

/** A collection of fast mathematical utilities to replace the typical slow implementations in the
 * java.lang.Math class.
 * */
public class FastMath {
    
    /**
     * The offset makes the value positive, so the truncating int cast acts as floor. For -2.5,
     * 16381.5 truncates to 16381, and 16381 - 16384 = -3.
     */
    private static final double BIG_ENOUGH_FLOOR = 16384d;
    private static final double BIG_ENOUGH_ROUND = BIG_ENOUGH_FLOOR + 0.5;
    private static final int    BIG_ENOUGH_INT   = 16 * 1024;

    /** Fast Approximation of "floor" using sum (or subtract) - floor - approach;
     * only valid for values above -BIG_ENOUGH_FLOOR */
    public static int fastFloor(float x){
        return (int)(x + BIG_ENOUGH_FLOOR) - BIG_ENOUGH_INT;
    }

    /** Fast Approximation of "round" using sum (or subtract) - floor - approach;
     * only valid for values above -BIG_ENOUGH_ROUND */
    public static int fastRound(float x){
        // The extra 0.5 rounds halves up. For 2.5, 16387 - 16384 = 3.
        return (int)(x + BIG_ENOUGH_ROUND) - BIG_ENOUGH_INT;
    }

    /** Fast Approximation of "ceil": subtracting x from BIG_ENOUGH_FLOOR and truncating,
     * then subtracting that from BIG_ENOUGH_INT.
     * Only valid for values below BIG_ENOUGH_FLOOR. */
    public static int fastCeil(float x){
        // For 2.3, 16381.7 truncates to 16381, and 16384 - 16381 = 3.
        return BIG_ENOUGH_INT - (int)(BIG_ENOUGH_FLOOR - x);
    }
}
