package im.doit.pro.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * Rounds v half-up to the given number of decimals.
     */
    public static float setScale(int scale, float v) {
        // Rounds the printed decimal: 2.675f gives 2.68, not 2.67.
        return new BigDecimal(Float.toString(v)).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }
}
