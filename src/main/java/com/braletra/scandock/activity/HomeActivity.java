/*
 * Hosts a two-page swiping pager with the home list on page 0 and the library on page 1. Each
 * resume sets both refresh flags, rebuilds the pager with a new adapter and shows the page named
 * by the static homeState. Selecting a page then refreshes that page at most once per resume.
 * onStop puts homeState back to 0, so a later resume opens on the home page unless homeState is
 * set to 1 before then.
 */
package com.braletra.scandock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.braletra.scandock.R;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.activity.Pager.OutlineContainer;

public class HomeActivity extends MainActivity {
    private JazzyViewPager mJazzy = null;
    static boolean showSplashScreen = true;
    /**
     * Page to show on the next resume: 0 for home, 1 for library; any other value skips the page
     * selection.
     */
    public static int homeState = 0;
    private boolean libUpdate = false;
    private boolean homeUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_home);

	setupJazziness(JazzyViewPager.TransitionEffect.Standard);
    }

    private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
	mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_home);
	mJazzy.setTransitionEffect(effect);
	mJazzy.setAdapter(new MainAdapter());
	mJazzy.setPageMargin(10);
	mJazzy.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	    @Override
	    public void onPageSelected(int position) {
		switch (position) {
		case 0: {
		    // findViewFromObject returns the view registered with setObjectForPosition in
		    // instantiateItem, or null if that page has not been created yet.
		    HomeView homeView = (HomeView) mJazzy.findViewFromObject(0);
		    if (homeView != null && homeUpdate) {
			homeView.updateHome();
			homeUpdate = false;
		    }
		    break;
		}
		case 1: {
		    LibraryView libView = (LibraryView) mJazzy
			    .findViewFromObject(1);
		    if (libView != null && libUpdate) {
			libView.updateLibrary();
			libUpdate = false;
		    }
		    break;
		}
		}
	    }
	});
    }

    private class MainAdapter extends PagerAdapter {
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    LinearLayout v = null;
	    switch (position) {
	    case 0: {
		v = new HomeView(HomeActivity.this);
		container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Registered so the page listener and destroyItem can look the view up by position.
		mJazzy.setObjectForPosition(v, position);
		break;
	    }
	    case 1: {
		v = new LibraryView(HomeActivity.this);
		container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mJazzy.setObjectForPosition(v, position);
		break;
	    }
	    }
	    return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
	    container.removeView(mJazzy.findViewFromObject(position));
	}

	@Override
	public int getCount() {
	    return 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
	    // The pager may wrap each page in an OutlineContainer, in which case the page view is its
	    // first child.
	    if (view instanceof OutlineContainer) {
		return ((OutlineContainer) view).getChildAt(0) == obj;
	    } else {
		return view == obj;
	    }
	}
    }

    public void settingTouch(View view) {
	Intent intent = new Intent(this, SettingsActivity.class);
	startActivity(intent);
	overridePendingTransition(R.anim.push_right_in, R.anim.slide_outleft);
    }

    public void importTouch(View view) {
	Intent intent = new Intent(this, ImportActivity.class);
	startActivity(intent);
	overridePendingTransition(R.anim.push_right_in, R.anim.slide_outleft);
    }

    public void libraryTouch(View view) {
	mJazzy.setCurrentItem(2);
    }

    @Override
    protected void onResume() {
	super.onResume();
	libUpdate = true;
	homeUpdate = true;
	// A new adapter is set on every resume, so the pages are built again from new HomeView and
	// LibraryView objects.
	setupJazziness(JazzyViewPager.TransitionEffect.Standard);
	switch (homeState) {
	case 0: {
	    mJazzy.setCurrentItem(0);
	    break;
	}
	case 1: {
	    mJazzy.setCurrentItem(1);
	    break;
	}
	}
    }

    @Override
    protected void onStop() {
	super.onStop();
	homeState = 0;
    }
}
