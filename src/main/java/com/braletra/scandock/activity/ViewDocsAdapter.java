/*
 * Feeds a JazzyViewPager with one page per inner list of Content, each drawn by a new
 * GroupListView. instantiateItem registers each page with the JazzyViewPager under its position,
 * and destroyItem finds the page again by that position, removes it and recycles the bitmaps shown
 * in the GroupListView's own pager. Returning POSITION_NONE makes the pager rebuild every page
 * after notifyDataSetChanged.
 */
package com.braletra.scandock.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.activity.Pager.OutlineContainer;
import com.braletra.scandock.data.Content;

import java.util.List;

public class ViewDocsAdapter extends PagerAdapter {
	private Context mContext;

	private JazzyViewPager mJazzy;
	// List Vector
	private List<List<Content>> contents;

	public ViewDocsAdapter(Context context, List<List<Content>> contents, JazzyViewPager jazzy) {
		mContext = context;
		this.contents = contents;
		mJazzy = jazzy;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		// Setting Listview to Viewpager
		GroupListView listview = new GroupListView(mContext, contents.get(position));

		// The page fills the container in both directions.
		container.addView(listview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Setting Jazzy
		mJazzy.setObjectForPosition(listview, position);
		mJazzy.setTag(mJazzy);

		return listview;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is looked up by position through the JazzyViewPager, not taken from the object
		// argument, and cast to GroupListView below.
		View v = mJazzy.findViewFromObject(position);
		container.removeView(v);
		int item_count = (((GroupListView) v)).pager.getAdapter().getCount();
		for (int i = 0; i < item_count; i++)
			if (((GroupListView) v).getViewfromPosition(i) != null
					&& ((GroupListView) v).getViewfromPosition(i).getDrawable() != null)
				((BitmapDrawable) ((GroupListView) v).getViewfromPosition(i).getDrawable()).getBitmap().recycle();
	}

	@Override
	public int getCount() {
		int count = 0;
		try {
			// A null contents list throws here. The exception is caught and printed, and the count
			// stays 0, so the pager shows no pages.
			count = contents.size();

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		// The JazzyViewPager may wrap a page in an OutlineContainer, so the match is made against
		// its first child.
		if (view instanceof OutlineContainer) {
			return ((OutlineContainer) view).getChildAt(0) == obj;
		} else {
			return view == obj;
		}
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
