/*
 * Shows the thumbnails of one document group, read from the database by the group-id extra, as
 * rows of three buttons. Tapping a thumbnail opens ViewDocsActivity on that page. This class
 * extends Activity, not MainActivity, so it relies on ScandockPublic.currentDisplay having been
 * set by a MainActivity earlier.
 */
package com.braletra.scandock.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;

import java.util.Arrays;
import java.util.List;

public class PreviewLibraryActivity extends Activity {
	
	private String groupId = "";
	private List<Content> contents = null;
	private DBAdapter dbAdapter = null;
	private LinearLayout mainLinearLayout = null;
	/**
	 * Each button's tag holds its index in contents, which is passed on as the page to open.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			goToViewDocs((Integer)v.getTag());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_library);
		
		// Initialize Variables
		groupId = getIntent().getExtras().getString("group-id");
		mainLinearLayout = (LinearLayout) findViewById(R.id.preview_library_mainlinearview);

		// Query From DB
		try {
			// If the query throws, the activity shows a toast and finishes; the finally block
			// still closes the adapter.
			dbAdapter = new DBAdapter(this);
			dbAdapter.open();
			contents = dbAdapter.queryContentsFromGroupId(groupId);
		} catch (Exception e) {
			// Without the group's contents there is nothing to show.
			Toast.makeText(getApplicationContext(), "No DB", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} finally {
			dbAdapter.close();
		}
		initScrollView();
	}
	
	private void initScrollView() {
		LinearLayout linearLayout = null;
		int column = 0;
		int count = 0;
		for (Content content : contents) {
			// column cycles through 0, 1 and 2, so a new horizontal row starts with every third
			// content.
			if (column == 0) {
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				mainLinearLayout.addView(linearLayout);
			}
			
			ImageButton imageButton = new ImageButton(this);
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			// Example: on a 720-pixel-wide display each button is 220 wide and 352 high, with a
			// 10-pixel margin on each side.
			float width = ScandockPublic.currentDisplay.getWidth() / 3 - 20;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, (int)(width*1.6));
			params.setMargins(10, 10, 10, 10);
			imageButton.setLayoutParams(params);
			imageButton.setImageBitmap(BitmapFactory.decodeFile(content.contentThumbnailPath));
			imageButton.setTag(count);
			imageButton.setOnClickListener(imageClickListener);
			linearLayout.addView(imageButton);

			column++;
			if (column > 2)
				column = 0;
			
			count++;
		}
	}
	
	public void goToViewDocs(int currentPage) {
		// The whole contents list is wrapped as a single group, so current-group 0 is that group,
		// and image-current picks the tapped page.
		ViewDocsActivity.listGroupContent = Arrays.asList(contents);
		Intent intent = new Intent(this, ViewDocsActivity.class);
		intent.putExtra("current-group", 0);
		intent.putExtra("image-current", currentPage);
		startActivity(intent);
		ScandockPublic.stateViewdoc = true;
	}

}
