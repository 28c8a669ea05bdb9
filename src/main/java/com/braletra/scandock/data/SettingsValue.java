/*
 * Keeps the current scan settings as mutable static defaults shared across the app, and maps the
 * colour mode label to an integer code.
 */
package com.braletra.scandock.data;

import android.hardware.Camera;

import java.util.ArrayList;

public class SettingsValue {

    public static String colorMode = "True Color";
    public static String resolution = "Medium";
    public static String paperSize = "Auto";
    public static int jpgQuality = 80;
    public static boolean autoProcess = true;
    public static ArrayList<Camera.Size> list43Size = null;

    /**
     * Compares colorMode with equals, so matching is exact and case-sensitive. An unknown label
     * returns -1, and a null colorMode throws NullPointerException.
     */
    public static int getColorMode (){
        if (colorMode.equals("True Color")){
            return 0;
        } else if (colorMode.equals("Original Color")){
            return 1 ;
        } else if (colorMode.equals("Grayscale Color")){
            return 2;
        } else if (colorMode.equals("Black and White Color")){
            return 9;
        } else if (colorMode.equals("Magic Color")){
            return 7;
        } else {
            return -1;
        }

    }

}
