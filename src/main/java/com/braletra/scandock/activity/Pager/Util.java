package com.braletra.scandock.activity.Pager;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Class used to perform common utilities throughout the pager package.
 */
public class Util {

    /**
     * @param resources Resources used to retrieve metric
     * @param dp DP value to convert to screen pixels
     * @return Number of pixels corresponding to device screen.
     */
    public static int dpToPx(Resources resources, int dp) {
        // The cast truncates toward zero, so 1.5 px becomes 1; at density 2.0, 10 dp gives 20 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

}
