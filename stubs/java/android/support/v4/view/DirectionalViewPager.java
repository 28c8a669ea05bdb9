/*
 * Stands in for android.support.v4.view.DirectionalViewPager, which is not served on Maven
 * Central: a ViewPager (support-v4 r7) that takes an orientation. Both orientations page as
 * ViewPager does.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class DirectionalViewPager extends ViewPager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mOrientation = HORIZONTAL;

    public DirectionalViewPager(Context context) {
        super(context);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }
}
