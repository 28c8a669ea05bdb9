/*
 * Holds twelve groups of three integers (color1R to color12B) plus eight further measurement
 * fields, and converts them to and from one colon-separated string. The String constructor splits
 * the text and parses each field by its position. toString writes the fields back in that same
 * order, so its 44-field output parses back to the same integers, with the floats rounded to six
 * decimals. The no-argument constructor leaves every field at zero so callers can fill them in
 * directly.
 */
package com.braletra.scandock.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class IQData {

    /**
     * The String constructor fills the colour fields from positions 0 to 35 in R, G, B order, so
     * colorN's R value sits at index 3·(N−1); color5R, for example, is field 12.
     */
    public int color1R = 0;
    public int color1G = 0;
    public int color1B = 0;
    public int color2R = 0;
    public int color2G = 0;
    public int color2B = 0;
    public int color3R = 0;
    public int color3G = 0;
    public int color3B = 0;
    public int color4R = 0;
    public int color4G = 0;
    public int color4B = 0;
    public int color5R = 0;
    public int color5G = 0;
    public int color5B = 0;
    public int color6R = 0;
    public int color6G = 0;
    public int color6B = 0;
    public int color7R = 0;
    public int color7G = 0;
    public int color7B = 0;
    public int color8R = 0;
    public int color8G = 0;
    public int color8B = 0;
    public int color9R = 0;
    public int color9G = 0;
    public int color9B = 0;
    public int color10R = 0;
    public int color10G = 0;
    public int color10B = 0;
    public int color11R = 0;
    public int color11G = 0;
    public int color11B = 0;
    public int color12R = 0;
    public int color12G = 0;
    public int color12B = 0;

    /**
     * Fields 36 to 43 follow the colours in declaration order. DPI, EDPI, iqWidth and iqHeight are
     * parsed as floats and the rest as ints.
     */
    public float DPI = 0;
    public float EDPI = 0;
    public int iqVer = 0;
    public int verifyAtiz = 0;
    public float iqWidth = 0;
    public float iqHeight = 0;
    public int centerX = 0;
    public int centerY = 0;

    public IQData() {

    }
    /**
     * Any field that is not a number throws NumberFormatException, and a null string throws
     * NullPointerException. String.split drops trailing empty fields, so a string ending in "::"
     * yields fewer entries than it has separators.
     */
    public IQData(String iqString) {
        List<String> iqObjects = new ArrayList<String>();
        // The split result is copied into an ArrayList because Arrays.asList returns a fixed-size
        // list, and the padding below must add to it.
        iqObjects.addAll(Arrays.asList(iqString.split(":")));
        Log.d("Detect IQ:IQ String without CG",
                iqString);
        // Exactly two "-1" entries are added whenever fewer than 44 fields arrive. With 42 fields,
        // centerX and centerY both become -1; with 43, only centerY does. With 41 or fewer the
        // list is still short, and a get below throws IndexOutOfBoundsException.
        if (iqObjects.size() < 44){
            iqObjects.add("-1");
            iqObjects.add("-1");
        }
        // The count is logged after padding, so a 42-field input reports 44.
        Log.d("IQ",  String.format("IQ count %d",iqObjects.size()));
        color1R = Integer.parseInt(iqObjects.get(0));
        color1G = Integer.parseInt(iqObjects.get(1));
        color1B = Integer.parseInt(iqObjects.get(2));
        color2R = Integer.parseInt(iqObjects.get(3));
        color2G = Integer.parseInt(iqObjects.get(4));
        color2B = Integer.parseInt(iqObjects.get(5));
        color3R = Integer.parseInt(iqObjects.get(6));
        color3G = Integer.parseInt(iqObjects.get(7));
        color3B = Integer.parseInt(iqObjects.get(8));
        color4R = Integer.parseInt(iqObjects.get(9));
        color4G = Integer.parseInt(iqObjects.get(10));
        color4B = Integer.parseInt(iqObjects.get(11));
        color5R = Integer.parseInt(iqObjects.get(12));
        color5G = Integer.parseInt(iqObjects.get(13));
        color5B = Integer.parseInt(iqObjects.get(14));
        color6R = Integer.parseInt(iqObjects.get(15));
        color6G = Integer.parseInt(iqObjects.get(16));
        color6B = Integer.parseInt(iqObjects.get(17));
        color7R = Integer.parseInt(iqObjects.get(18));
        color7G = Integer.parseInt(iqObjects.get(19));
        color7B = Integer.parseInt(iqObjects.get(20));
        color8R = Integer.parseInt(iqObjects.get(21));
        color8G = Integer.parseInt(iqObjects.get(22));
        color8B = Integer.parseInt(iqObjects.get(23));
        color9R = Integer.parseInt(iqObjects.get(24));
        color9G = Integer.parseInt(iqObjects.get(25));
        color9B = Integer.parseInt(iqObjects.get(26));
        color10R = Integer.parseInt(iqObjects.get(27));
        color10G = Integer.parseInt(iqObjects.get(28));
        color10B = Integer.parseInt(iqObjects.get(29));
        color11R = Integer.parseInt(iqObjects.get(30));
        color11G = Integer.parseInt(iqObjects.get(31));
        color11B = Integer.parseInt(iqObjects.get(32));
        color12R = Integer.parseInt(iqObjects.get(33));
        color12G = Integer.parseInt(iqObjects.get(34));
        color12B = Integer.parseInt(iqObjects.get(35));
        // Float.parseFloat ignores the locale and always expects '.' as the decimal point, which
        // is why toString writes the floats with Locale.US.
        DPI = Float.parseFloat(iqObjects.get(36));
        EDPI = Float.parseFloat(iqObjects.get(37));
        iqVer = Integer.parseInt(iqObjects.get(38));
        verifyAtiz = Integer.parseInt(iqObjects.get(39));
        iqWidth = Float.parseFloat(iqObjects.get(40));
        iqHeight = Float.parseFloat(iqObjects.get(41));
        centerX = Integer.parseInt(iqObjects.get(42));
        centerY = Integer.parseInt(iqObjects.get(43));
    }
    @Override
    public String toString (){
        String iqString;
        iqString = String.format("%d", color1R);
        iqString += String.format(":%d", color1G);
        iqString += String.format(":%d", color1B);
        iqString += String.format(":%d", color2R);
        iqString += String.format(":%d", color2G);
        iqString += String.format(":%d", color2B);
        iqString += String.format(":%d", color3R);
        iqString += String.format(":%d", color3G);
        iqString += String.format(":%d", color3B);
        iqString += String.format(":%d", color4R);
        iqString += String.format(":%d", color4G);
        iqString += String.format(":%d", color4B);
        iqString += String.format(":%d", color5R);
        iqString += String.format(":%d", color5G);
        iqString += String.format(":%d", color5B);
        iqString += String.format(":%d", color6R);
        iqString += String.format(":%d", color6G);
        iqString += String.format(":%d", color6B);
        iqString += String.format(":%d", color7R);
        iqString += String.format(":%d", color7G);
        iqString += String.format(":%d", color7B);
        iqString += String.format(":%d", color8R);
        iqString += String.format(":%d", color8G);
        iqString += String.format(":%d", color8B);
        iqString += String.format(":%d", color9R);
        iqString += String.format(":%d", color9G);
        iqString += String.format(":%d", color9B);
        iqString += String.format(":%d", color10R);
        iqString += String.format(":%d", color10G);
        iqString += String.format(":%d", color10B);
        iqString += String.format(":%d", color11R);
        iqString += String.format(":%d", color11G);
        iqString += String.format(":%d", color11B);
        iqString += String.format(":%d", color12R);
        iqString += String.format(":%d", color12G);
        iqString += String.format(":%d", color12B);
        // %f always writes six decimals, so a DPI of 300 becomes "300.000000". Locale.US keeps
        // the decimal point that Float.parseFloat reads back, whatever the device's locale.
        iqString += String.format(Locale.US, ":%f", DPI);
        iqString += String.format(Locale.US, ":%f", EDPI);
        iqString += String.format(":%d", iqVer);
        iqString += String.format(":%d", verifyAtiz);
        iqString += String.format(Locale.US, ":%f", iqWidth);
        iqString += String.format(Locale.US, ":%f", iqHeight);
        iqString += String.format(":%d", centerX);
        iqString += String.format(":%d", centerY);
        Log.d("IQ", iqString);
        return iqString;
    }
}
