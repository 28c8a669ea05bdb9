package com.braletra.scandock.activity.Pager;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame that may wrap a page of a JazzyViewPager; the page is its first child.
 */
public class OutlineContainer extends FrameLayout {

    public OutlineContainer(Context context) {
        super(context);
    }
}
