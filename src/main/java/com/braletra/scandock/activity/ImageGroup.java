package com.braletra.scandock.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;

import java.util.EventListener;
import java.util.List;

/**
 * One tile on the home screen showing a group's thumbnail, name and item count, with clicks passed
 * on to the listener.
 */
public class ImageGroup extends FrameLayout {

	private Context mContext = null;

	private List<Content> contents = null;

	// constructor:automatic > Only when using this as a layout widget from XML
	public ImageGroup(Context context, AttributeSet attrs, int defStyle) {
		// contents stays null on this path until setContents is called.
		super(context, attrs, defStyle);
		init();
	}

	// The constructor a layout inflater calls for a tile declared in XML.
	public ImageGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LayoutInflater inflater = null;

	public ImageButton ibImage = null;
	public TextView tvImageName = null;
	public TextView tvCount = null;
	public ImageView ivSelected = null;

	public FrameLayout group_count_layout = null;
	public FrameLayout show_thumbnail_layout = null;

	public View view = null;
	public int libraryIndex = 0;
	public int groupIndex = 0;

	public ImageGroup(Context context, List<Content> contents) {
		super(context);

		setmContext(context);
		inflater = LayoutInflater.from(context);
		setContents(contents);
		init();
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public List<Content> getContents() {
		return contents;
	}

	public void setContents(List<Content> contents) {
		this.contents = contents;
	}

	// *********************************these variable/method for interface ImageGroupEventListener*******************
	public interface ImageGroupEventListener extends EventListener {
		/**
		 * Raised when user single tap click item(ImageButton) in the gridview.
		 * 
		 * @param imgGroup
		 *            The item where event raised.
		 */
		public void onClickImageGroup(ImageGroup imgGroup);

		/**
		 * Raised when user long click item(ImageButton) in the gridview.
		 * 
		 * @param imgGroup
		 *            The item where event raised.
		 */
		public void onLongClickImageGroup(ImageGroup imgGroup);
	}

	/**
	 * While this is null, taps and long presses on the tile do nothing.
	 */
	ImageGroupEventListener eventListener = null;

	/**
	 * Set event listener.
	 * 
	 * @param listener
	 *            the event itself.
	 */
	public void setListener(ImageGroupEventListener listener) {

		eventListener = listener;

	}

	public void init() {
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this view itself, which is why the handlers
		// below can cast view to ImageGroup.
		view = inflater.inflate(R.layout.image_group, this, true);

		// Width is a third of the display, height scales with it
		float width = ScandockPublic.currentDisplay.getWidth() / 3;
		// getWidth() / 3 is integer division before the float. A 1080-pixel display gives 360 x
		// 576, and a 1000-pixel one gives 333 x 532.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) (width * 1.6));
		setLayoutParams(params);

		ibImage = (ImageButton) findViewById(R.id.image_group_img);
		tvImageName = (TextView) findViewById(R.id.image_group_imgname);
		tvCount = (TextView) findViewById(R.id.image_group_text_count);

		ivSelected = (ImageView) findViewById(R.id.image_group_imgselected);

		// Tapping the selection marker reports the same click as tapping the image.
		ivSelected.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eventListener != null) {
					eventListener.onClickImageGroup((ImageGroup) view);
				}
			}
		});

		ibImage.setLongClickable(true);
		ibImage.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (eventListener != null) {
					eventListener.onLongClickImageGroup((ImageGroup) view);
				}
				// Returning true consumes the long press, so the plain click handler does not also
				// fire.
				return true;
			}
		});
		ibImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (eventListener != null) {
					eventListener.onClickImageGroup((ImageGroup) view);
				}
			}
		});

		group_count_layout = (FrameLayout) findViewById(R.id.countGroup_layout);
		show_thumbnail_layout = (FrameLayout) findViewById(R.id.show_thumbnail_layout);

	}

}
