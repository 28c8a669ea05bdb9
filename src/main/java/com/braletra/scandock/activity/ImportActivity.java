/*
 * Shows the device's gallery pictures in a three-column grid with checkboxes and imports the
 * checked ones into the app's document store. The thumbnails load on a worker thread at create
 * time, and the finished list is swapped in on the UI thread. The select button gathers the
 * checked MediaStore ids on another thread and hands them to messageSelectCount. That handler
 * takes a new group id, starts the TaskQueue and queues one saveImage task per id. Each task
 * writes a database row and three JPEG files, then posts to messageSaveFinish, and a one-second
 * Timer waits until countSaved equals countSelectedImage before opening ViewDocsActivity or
 * finishing.
 */
package com.braletra.scandock.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.IQData;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.imageprocessing.IQColorDetection;
import com.braletra.scandock.imageprocessing.ImageProcessing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ImportActivity extends MainActivity{

	// define
	private static final String TAG = "Import Activity";

	public GridView imagegrid = null;
	public ImageAdapter imageAdapter = null;
	/**
	 * MediaStore ids of the checked grid items, rebuilt on a worker thread at each press of select
	 * and read by messageSelectCount on the UI thread.
	 */
	private List<Integer> selectImages;
	private ProgressDialog selectingDialog;
	private DBAdapter dbAdapter = null;

	/**
	 * Runs the queued saveImage tasks one after another; messageSelectCount starts it before any
	 * task is added.
	 */
	private TaskQueue queue = null;

	private ProgressDialog loadingDialog = null;
	private Dialog dialog = null;
	private ProgressBar progressBar = null;
	private TextView progressTxt = null;
	private TextView importTxt = null;

	/**
	 * Static, so the last generated file name is shared by every instance; getOutputMediaFile
	 * compares against it.
	 */
	private static String buffernameFile = "";
	/**
	 * Incremented only by messageSaveFinish on the UI thread, and compared with countSelectedImage
	 * by the completion timer.
	 */
	private int countSaved = 0;
	private int countSelectedImage = 0;
	/**
	 * Highest MediaStore _ID seen so far; checkForNewImages asks only for ids above it.
	 */
	private long lastId = 0;

	/**
	 * Taken from queryNextGroupId once per import, so every picture of one import shares it.
	 */
	private int groupId = 0;
	/**
	 * Pixel-count threshold (width times height) above which a picture may be downscaled,
	 * depending on heap size.
	 */
	private final int limitMega = 5100000; // 5.1MPixel
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-out animation for the return to the previous screen.
		overridePendingTransition(R.anim.push_left_in, R.anim.slide_outright);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_import);

		// Initialize
		dbAdapter = new DBAdapter(this);

		// Linked XML
		imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);

		Button selectBtn = (Button) findViewById(R.id.import_select);
		selectBtn.setOnClickListener(mOnClickListener);

		// Initalize for Multi thread
		queue = new TaskQueue();

		// Load photo form gallery
		imageAdapter = new ImageAdapter();
		// The dialog is shown before the worker starts and is dismissed from the worker once
		// initialize returns.
		loadingDialog = ProgressDialog.show(this, null, "Loading...");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				imageAdapter.initialize();
				try {
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
		// The grid is bound at once to the still-empty list and fills when initialize posts its
		// results.
		imagegrid.setAdapter(imageAdapter);

		// One non-cancelable progress dialog is built here and reused by showProcess and
		// messageSaveFinish, so back cannot dismiss it during an import.
		dialog = new Dialog(this);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progresscustom);
		progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
		progressTxt = (TextView) dialog.findViewById(R.id.percentTxt);
		importTxt = (TextView) dialog.findViewById(R.id.textView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showProcess() {
		importTxt.setText("Importing...");
		// countSelectedImage must be nonzero here; the caller sets it from a non-empty selection.
		// For example, 0 saved of 4 shows 0 percent.
		progressBar.setProgress(countSaved * 100 / countSelectedImage);
		progressTxt.setText(countSaved + " of " + countSelectedImage);
		dialog.show();
	}

	/**
	 * Queues the full import of one gallery picture, decoded on the queue thread. Each task ends by
	 * posting messageSaveFinish, which the completion timer counts against countSelectedImage; a
	 * picture that fails to decode is counted too, with nothing saved.
	 */
	public void saveImage(final Uri uri) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Bitmap image = null;
				try {
					image = MediaStore.Images.Media.getBitmap(
							getApplicationContext().getContentResolver(), uri);
				} catch (Exception e) {
				}
				if (image == null) {
					messageSaveFinish.sendEmptyMessage(0);
					return;
				}
				// The row is added only after the picture has decoded, under the new timestamp
				// file name.
				File pictureFile = getOutputMediaFile();
				dbAdapter.open();
				// The file name is stored twice, and the group id is stored both plain and
				// zero-padded to four digits (7 gives "7" and "0007"), along with today's date as
				// yyyyMMdd.
				dbAdapter.insertImage(pictureFile.getName(), String.format(
						"%d", groupId), String.format("%04d", groupId),
						new SimpleDateFormat("yyyyMMdd").format(new Date()),
						pictureFile.getName(), "1");

				/* Resize Image */
				Bitmap resultBmp = image;

				int widthRawbmp = resultBmp.getWidth();
				int heightRawbmp = resultBmp.getHeight();
				// Landscape pictures are turned 90 degrees so that every stored picture is at
				// least as tall as it is wide.
				if (widthRawbmp > heightRawbmp) {
					resultBmp = ImageProcessing.rotate(resultBmp, 90);
				}

				// Depending on buffering memory
				widthRawbmp = resultBmp.getWidth();
				heightRawbmp = resultBmp.getHeight();
				// Example: a 2448×3264 picture has 7,990,272 pixels, which is over the limit, so
				// on a heap of at most 128 MiB it is scaled to width 1944 with the same aspect
				// ratio, about 1944×2592. Larger heaps keep the full size.
				if (widthRawbmp * heightRawbmp > limitMega
						&& Runtime.getRuntime().maxMemory() <= 128 * 1024 * 1024) {
					resultBmp = ImageProcessing.resizeAspectRatio_fixWidth(
							resultBmp, 1944);
				}

				// Only the top 20 percent of the picture is scanned for IQ data; a 2592-pixel-high
				// picture gives a 518-row strip.
				int y = (int) (resultBmp.getHeight() * 0.20);
				Bitmap crop = ImageProcessing.crop(resultBmp, 0, 0,
						resultBmp.getWidth(), y);

				IQColorDetection iqColorDetection = new IQColorDetection(
						ImportActivity.this, crop);
				IQData iq = iqColorDetection.SearchIQ_DATA();

				// The row id is looked up by the file name that insertImage just stored.
				int id = dbAdapter.queryContentId(pictureFile.getName());
				// IQ text is stored and hasIq set to 1 only when verifyAtiz equals 1. In every
				// branch, a nonzero color mode from settings is used as the enhancement value;
				// with mode 0 the value depends on whether IQ was verified.
				if (iq != null) {
					if (iq.verifyAtiz == 1) {
						dbAdapter.updateIqData(id, iq.toString());
						dbAdapter.updateHasIq(id, 1);
						if (SettingsValue.getColorMode() == 0)
							dbAdapter.updateEnhancement(id, 0);
						else
							dbAdapter.updateEnhancement(id,
									SettingsValue.getColorMode());
					} else {
						dbAdapter.updateHasIq(id, 0);
						if (SettingsValue.getColorMode() == 0)
							dbAdapter.updateEnhancement(id, 7);
						else
							dbAdapter.updateEnhancement(id,
									SettingsValue.getColorMode());
					}
				} else {
					dbAdapter.updateHasIq(id, 0);
					if (SettingsValue.getColorMode() == 0)
						dbAdapter.updateEnhancement(id, 7);
					else
						dbAdapter.updateEnhancement(id,
								SettingsValue.getColorMode());
				}

				// The full-size JPEG is written first. The preview is scaled to the display width,
				// and the thumbnail is scaled from the preview to a third of that width.
				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					resultBmp.compress(Bitmap.CompressFormat.JPEG, 99, fos);
					fos.flush();
					fos.close();

					// Save Preview
					File file = new File(ScandockPublic.imageViewPath
							+ File.separator + pictureFile.getName());
					FileOutputStream fos1 = new FileOutputStream(file);
					Bitmap bmpView = ImageProcessing.resizeAspectRatio_fixWidth(
							resultBmp, ScandockPublic.currentDisplay.getWidth());
					bmpView.compress(Bitmap.CompressFormat.JPEG, 99, fos1);
					fos1.flush();
					fos1.close();

					// Save Thumbnail
					file = new File(ScandockPublic.imageThumbnailPath
							+ File.separator + pictureFile.getName());
					fos1 = new FileOutputStream(file);
					Bitmap bmpThumb = ImageProcessing
							.resizeAspectRatio_fixWidth(bmpView,
									ScandockPublic.currentDisplay.getWidth() / 3);
					bmpThumb.compress(Bitmap.CompressFormat.JPEG, 99, fos1);
					fos1.flush();
					fos1.close();

					// Recycle
					if (!bmpThumb.isRecycled()) {
						bmpThumb.recycle();
					}
					if (!bmpView.isRecycled()) {
						bmpView.recycle();
					}

				} catch (IOException e) {
					e.printStackTrace();
					// no row for a picture whose files could not be written
					dbAdapter.deleteContent(id);
				}

				// resultBmp is the decoded picture itself when no rotate or resize happened; either
				// way it is recycled here.
				if (!resultBmp.isRecycled()) {
					resultBmp.recycle();
				}

				if (!crop.isRecycled()) {
					crop.recycle();
				}

				// The adapter is closed before the finish message is posted, so the count rises
				// only after this task is done with the database.
				dbAdapter.close();
				messageSaveFinish.sendEmptyMessage(0);
			}
		};
		queue.addTask(r);
	}

	/**
	 * Names a file by timestamp to the millisecond. Only the immediately preceding name is compared.
	 * On a repeat, the name takes the seconds padded to three digits instead, so it differs.
	 */
	private static File getOutputMediaFile() {
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS")
				.format(new Date());
		if (timeStamp.equals(buffernameFile)) {
			timeStamp = new SimpleDateFormat("yyyyMMddHHmmsss")
					.format(new Date());
		}
		buffernameFile = timeStamp;
		File mediaFile = new File(ScandockPublic.imageOriginalPath
				+ File.separator + timeStamp + ".jpg");
		return mediaFile;
	}

	/**
	 * Created on the UI thread as a field, so handleMessage runs there and the counter updates
	 * never overlap.
	 */
	private Handler messageSaveFinish = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			countSaved++;
			// Progress text is refreshed only while the import dialog is on screen; the count
			// rises regardless.
			if (dialog.isShowing()) {
				progressTxt.setText(countSaved + " of " + countSelectedImage);
				progressBar.setProgress(countSaved * 100 / countSelectedImage);
			}
		};
	};

	public void updateUI() {
		// Adds only pictures newer than lastId to the existing grid list.
		imageAdapter.checkForNewImages();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The activity ends whenever it stops, including when ViewDocsActivity is opened on top of
		// it.
		finish();
	}

	/**
	 * images is read by getView and by the select worker thread; initialize and checkForNewImages
	 * change it.
	 */
	public class ImageAdapter extends BaseAdapter {
		public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rebuilds the list from the whole MediaStore in _ID order, so lastId ends as the highest
		 * id. The list is swapped in on the UI thread, where the grid reads it. Any exception ends
		 * the load silently and leaves the list as it was.
		 */
		public void initialize() {
			try {
				final ArrayList<ImageItem> loaded = new ArrayList<ImageItem>();
				String[] columns = { Images.Media._ID };
				String orderBy = Images.Media._ID;
				Cursor imagecursor = managedQuery(
						Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
						orderBy);
				if (imagecursor != null) {
					int image_column_index = imagecursor
							.getColumnIndex(Images.Media._ID);
					int count = imagecursor.getCount();
					for (int i = 0; i < count; i++) {
						imagecursor.moveToPosition(i);
						int id = imagecursor.getInt(image_column_index);
						ImageItem imageItem = new ImageItem();
						imageItem.id = id;
						lastId = id;

						Bitmap bm = Images.Thumbnails.getThumbnail(
								getApplicationContext().getContentResolver(),
								id, Images.Thumbnails.MICRO_KIND, null);
						// The thumbnail size tier depends on the total number of pictures. Under
						// 200, the MICRO thumbnail is kept as is; larger galleries get smaller
						// widths, so 500 pictures give thumbnails 70 pixels wide.
						if (count < 200) {
							imageItem.img = bm;
						} else if (count >= 200 && count < 400) {
							imageItem.img = ImageProcessing
									.resizeAspectRatio_fixWidth(bm, 100);
						} else if (count >= 400 && count < 800) {
							imageItem.img = ImageProcessing
									.resizeAspectRatio_fixWidth(bm, 70);
						} else if (count > 800) {
							imageItem.img = ImageProcessing
									.resizeAspectRatio_fixWidth(bm, 50);
						}
						loaded.add(imageItem);
					}
					imagecursor.close();
					runOnUiThread(new Runnable() {
						public void run() {
							images.clear();
							images.addAll(loaded);
							notifyDataSetChanged();
						}
					});
				}
			} catch (Exception e) {
				return;
			}
		}

		/**
		 * Runs on the calling thread and changes images directly. The size tier is chosen from the
		 * number of new pictures only, not the gallery total.
		 */
		public void checkForNewImages() {
			String[] columns = { Images.Media._ID };
			String orderBy = Images.Media._ID;
			// The filter is built as text from the numeric lastId.
			String where = Images.Media._ID + " > " + lastId;
			Cursor imagecursor = managedQuery(Images.Media.EXTERNAL_CONTENT_URI,
					columns, where, null, orderBy);
			int image_column_index = imagecursor
					.getColumnIndex(Images.Media._ID);
			int count = imagecursor.getCount();
			for (int i = 0; i < count; i++) {
				imagecursor.moveToPosition(i);
				int id = imagecursor.getInt(image_column_index);
				ImageItem imageItem = new ImageItem();
				imageItem.id = id;
				lastId = id;

				Bitmap bm = Images.Thumbnails.getThumbnail(
						getApplicationContext().getContentResolver(), id,
						Images.Thumbnails.MICRO_KIND, null);
				if (count < 200) {
					imageItem.img = bm;
				} else if (count >= 200 && count < 400) {
					imageItem.img = ImageProcessing.resizeAspectRatio_fixWidth(
							bm, 100);
				} else if (count >= 400 && count < 800) {
					imageItem.img = ImageProcessing.resizeAspectRatio_fixWidth(
							bm, 70);
				} else if (count > 800) {
					imageItem.img = ImageProcessing.resizeAspectRatio_fixWidth(
							bm, 50);
				}
				images.add(imageItem);
			}
			imagecursor.close();
			notifyDataSetChanged();
		}

		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			// The position itself stands in for the item; callers use images for the data.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.galleryitem, null);
				convertView.setLayoutParams(new GridView.LayoutParams(
						ScandockPublic.currentDisplay.getWidth() / 3,
						ScandockPublic.currentDisplay.getWidth() / 3));
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.imageview.setPadding(5, 10, 5, 10);

				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ImageItem item = images.get(position);
			// The checkbox id is set to the position on every bind, so a recycled view's listener
			// finds the item it now shows.
			holder.checkbox.setId(position);
			holder.imageview.setId(position);
			// A fresh listener per bind replaces the one from the view's earlier position; the
			// toggle state is kept in ImageItem.selection, not in the view.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();

					if (images.get(id).selection) {
						cb.setChecked(false);
						images.get(id).selection = false;
					} else {
						cb.setChecked(true);
						images.get(id).selection = true;
					}

				}
			});

			holder.imageview.setImageBitmap(item.img);
			// A recycled view keeps its old checked state, so it is reset from the item here.
			holder.checkbox.setChecked(item.selection);

			return convertView;
		}

	}

	class ViewHolder {
		ImageView imageview;
		CheckBox checkbox;
	}

	class ImageItem {
		Bitmap img;
		boolean selection;
		int id;
	}

	public View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The scan of checked items runs off the UI thread, and its result is posted as what 0
			// (none checked) or 1 to messageSelectCount.
			selectingDialog = ProgressDialog.show(ImportActivity.this, "", "Loading ...");
			new Thread(new Runnable() {

				@Override
				public void run() {
					selectImages = new ArrayList<Integer>();
					for (ImageItem thImg : imageAdapter.images) {
						if (thImg.selection) {
							selectImages.add(thImg.id);

						}
					}
					if (selectImages.size() == 0) {
						messageSelectCount.sendEmptyMessage(0);
					} else {
						messageSelectCount.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	};

	private Handler messageSelectCount = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			selectingDialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(
						getApplicationContext(),
						"Please select at least one image",
						Toast.LENGTH_LONG).show();
			} else {
				// Because the selection is non-empty here, showProcess never divides by zero.
				countSelectedImage = selectImages.size();
				showProcess();
				dbAdapter.open();
				// The group id is fetched once, before any task is queued, so all pictures of this
				// import share it.
				groupId = dbAdapter.queryNextGroupId();
				dbAdapter.close();

				// The queue is started before the tasks are added.
				queue.start();

				for (Integer index : selectImages) {
					// Each selected image is decoded in its own task, one at a time on the queue.
					saveImage(ContentUris.withAppendedId(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							index));
				}
				// The timer checks every second from the start, on the Timer's own thread, until
				// every queued task has posted its finish message.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {

						if (countSaved == countSelectedImage) {
							timer.cancel();

							try {
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// updateContents returns the group keys in objects[0] and a map from
							// key to group lists in objects[1]. The lists of the first key are
							// handed to ViewDocsActivity, which opens at group 0.
							Object[] objects = ScandockPublic
									.updateContents(ImportActivity.this);
							List<String> listKeyGroup = (List<String>) objects[0];
							Map<String, ArrayList<List<Content>>> contentsGroup = (Map<String, ArrayList<List<Content>>>) objects[1];
							// With nothing saved, the first section (today) may hold no group to show.
							if (contentsGroup.get(listKeyGroup.get(0)).isEmpty()) {
								finish();
								return;
							}

							ViewDocsActivity.listGroupContent = contentsGroup
									.get(listKeyGroup.get(0));
							Intent i = new Intent(getApplicationContext(),
									ViewDocsActivity.class);
							i.putExtra("current-group", 0);
							startActivity(i);
							ScandockPublic.stateViewdoc = true;
							finish();

						}
					}
				}, 0, 1000);// 1 seconds
			}
		};
	};

}
