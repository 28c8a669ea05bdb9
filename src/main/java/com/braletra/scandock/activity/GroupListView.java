/*
 * Shows a document's pages as a vertically swiping pager of zoomable photo views, one page per
 * content. The adapter decodes each page's image from its file when the pager creates that page
 * and stores the view in views by position for getViewfromPosition. On removal it takes the view
 * out of the container and recycles its bitmap.
 */
package com.braletra.scandock.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class GroupListView extends LinearLayout {
    private Context mContext = null;
    public DirectionalViewPager pager = null;
    private List<Content> mContents = null;
    private Object[] views;

    public View view = null;
    public LayoutInflater inflater = null;

    public GroupListView(final Context context, List<Content> contents) {
	super(context);
	mContext = context;
	mContents = contents;
	// One slot per content; a slot stays null until the pager creates that page.
	views = new Object[contents.size()];
	init();
    }

    public int getCount() {
	return mContents.size();
    }

    public PhotoView getViewfromPosition(int pos) {
	return (PhotoView) views[pos];
    }

    private void init() {
	inflater = (LayoutInflater) getContext().getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
	view = inflater.inflate(R.layout.view_grouplist, this, true);
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.FILL_PARENT,
		FrameLayout.LayoutParams.FILL_PARENT);
	setLayoutParams(params);

	pager = (DirectionalViewPager) findViewById(R.id.pager);
	pager.setOrientation(DirectionalViewPager.VERTICAL);
	pager.setAdapter(new MainAdapter());
    }

    public class MainAdapter extends PagerAdapter {
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    PhotoView item = new PhotoView(mContext);
	    File imgFile = new File(mContents.get(position).contentViewPath);
	    try {
		// If the file can't be read the exception is ignored and the page is added with no image.
		FileInputStream is = new FileInputStream(imgFile);
		Bitmap bm = BitmapFactory.decodeStream(is);
		is.close();
		item.setImageBitmap(bm);
	    } catch (IOException e) {
	    }
	    views[position] = item;
	    container.addView(item, LayoutParams.MATCH_PARENT,
		    LayoutParams.MATCH_PARENT);
	    // Tagging the view with itself lets destroyItem find it again through
	    // findViewWithTag(object).
	    item.setTag(item);
	    return item;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
	    return view == object;
	}

	@Override
	public int getCount() {
	    return mContents.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    try {
		View view = pager.findViewWithTag(object);
		// The NullPointerException catch covers a page whose view is not found or holds no image.
		container.removeView(view);
		((BitmapDrawable) ((PhotoView) view).getDrawable()).getBitmap()
			.recycle();
	    } catch (NullPointerException e) {
		e.printStackTrace();
	    }
	}

	public View findViewForPosition(int position) {
	    Object object = views[position];
	    return object != null ? (View) object : null;
	}

	@Override
	public int getItemPosition(Object object) {
	    // POSITION_NONE makes the pager drop and recreate every page whenever the adapter reports
	    // a data change.
	    return POSITION_NONE;
	}
    }
}
