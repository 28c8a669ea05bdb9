package com.braletra.scandock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;
import com.actionbarsherlock.view.MenuItem;
import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.SaveFile;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.imageprocessing.GPUImageFilterTools;
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Viewer for one group of scanned pages. It handles the menu actions (edit, PDF, new scan, JPG
 * export) and applies the threshold, contrast and brightness sliders to the preview.
 */
public class ViewDocsActivity extends MainActivity implements RadioGroup.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Shared static state. The outer index is the group and is selected by currentGroup; each
	 * inner list holds that group's pages in pager order.
	 */
	public static List<List<Content>> listGroupContent;

    private int seekValueBright, seekValueContrast, seekValueThreshold, currentEnhance, currentEnhanceType;

	private TaskQueue queue;
	/**
	 * Stays null until a filter is set. Slider moves are still recorded but not applied while it
	 * is null.
	 */
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
	private int currentGroup;
	private ProgressBar m_regularProgressBar;
	private int libraryindex;
	private GroupListView groupListView;
	private GPUImageView viewEditColor;
	private SeekBar mAdjustThreshold, mAdjustContrast, mAdjustBrightness;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			this.homeTouch(null);
			break;
		default:
			break;
		}
		// Actions are matched by menu title text, so a renamed title silently stops matching.
		// After the home case, these title checks still run.
		if (item.getTitle().equals("Edit")) {
			// Editing is allowed only while the progress bar is hidden; otherwise the user is
			// asked to wait.
			if (m_regularProgressBar.getVisibility() == View.INVISIBLE) {
				Intent i = new Intent(getApplicationContext(),
						Edit_Viewdocs.class);
				// The cast needs the runtime list to be Serializable, or it throws
				// ClassCastException here.
				i.putExtra("listGroupContent", (Serializable)ViewDocsActivity.listGroupContent.get(currentGroup));
				i.putExtra("library-index", libraryindex);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
			} else
				Toast.makeText(getApplicationContext(), "Wait for Processing",
						Toast.LENGTH_SHORT).show();
			return true;
		}
		if (item.getTitle().equals("Send PDF to ...")) {

			try {
				// Argument 1 is used for the send action and 0 for saving. Failures are only
				// logged, and the item still counts as handled.
				cratePDFTouch(1);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			return true;
		}
		if (item.getTitle().equals("Save PDF")) {
			try {
				cratePDFTouch(0);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			return true;
		}
		if (item.getTitle().equals("New scan")) {
			backToScanTouch();
			return true;
		}
		if (item.getTitle().equals("Save JPG to Gallery")) {
			// With a single page there is no choice to offer, so the current page is saved
			// straight away.
			if (groupListView.getCount() == 1) {

				final ProgressDialog progressSave = ProgressDialog.show(this,
						"", "Saving...");
				// make a new thread

				Thread thread = new Thread() {

					@Override
					public void run() {
						File dirGallery = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ Environment.DIRECTORY_PICTURES
										+ File.separator + "Scandock");
						if (!dirGallery.exists())
							dirGallery.mkdirs();

						// The pager's current item is read on the worker thread when it runs.
						Content content = listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());

						File fileSrc = new File(content.contentProcessPath);
						//insert in gallery
						Bitmap insertbmp = BitmapFactory.decodeFile(fileSrc.getPath());
						MediaStore.Images.Media.insertImage(getContentResolver(), insertbmp, "Scandock", "");
						// Toasts must be shown from the UI thread, so the message is posted back.
						runOnUiThread(new Runnable() {

						    @Override
						    public void run() {
						        Toast.makeText(getApplicationContext(), "Save Current to Android Gallery Complete", Toast.LENGTH_SHORT).show();
						    }
						});

						// Dismiss dialog
						try {
							// Any exception while dismissing from the worker thread is only
							// logged.
							if (progressSave.isShowing()) {
								progressSave.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();

			} else {
				// While auto processing still has queued work, the processed files these saves
				// read may not be ready, so saving is refused.
				if (SettingsValue.autoProcess
						&& queue.getQueueCount() != 0) {
					Toast.makeText(getApplicationContext(),
							"Wait for Processing", Toast.LENGTH_SHORT).show();
				} else {
					// Strings to show in the dialog
					final CharSequence[] items = { "Save All Pages",
							"Save Current Page" };

					// Creating and Building the Dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Save to Android Gallery Options");
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										final int item) {

									// The index follows the order of items: 0 saves all pages, 1
									// saves the current page.
									switch (item) {
									case 0:

										final ProgressDialog progressSave = ProgressDialog
												.show(ViewDocsActivity.this, "",
														"Saving...");
										// make a new thread

										Thread thread = new Thread() {

											@Override
											public void run() {
												File dirGallery = new File(
														Environment
																.getExternalStorageDirectory()
																+ File.separator
																+ Environment.DIRECTORY_PICTURES
																+ File.separator
																+ "Scandock");
												if (!dirGallery.exists())
													dirGallery.mkdirs();
												for (Content content : listGroupContent
														.get(currentGroup)) {
													File fileSrc = new File(
															content.contentProcessPath);
													Bitmap insertbmp = BitmapFactory
															.decodeFile(fileSrc
																	.getPath());

													MediaStore.Images.Media
															.insertImage(
																	getContentResolver(),
																	insertbmp,
																	"Scandock",
																	"");
													// Each decoded page is released before the next one
													// is decoded, so memory use stays at one full-size
													// bitmap at a time.
													insertbmp.recycle();
												}
												runOnUiThread(new Runnable() {

												    @Override
												    public void run() {
												        Toast.makeText(getApplicationContext(), "Save all to Android Gallery Complete", Toast.LENGTH_SHORT).show();
												    }
												});
												// Dismiss dialog
												try {
													if (progressSave
															.isShowing()) {
														progressSave.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread.start();

										break;
									case 1:
										final ProgressDialog progressSave2 = ProgressDialog
												.show(ViewDocsActivity.this, "",
														"Saving...");
										// make a new thread

										Thread thread2 = new Thread() {

											@Override
											public void run() {
												File dirGallery = new File(
														Environment
																.getExternalStorageDirectory()
																+ File.separator
																+ Environment.DIRECTORY_PICTURES
																+ File.separator
																+ "Scandock");
												if (!dirGallery.exists())
													dirGallery.mkdirs();

												Content content = listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());

													File fileSrc = new File(content.contentProcessPath);
													//insert in gallery
													Bitmap insertbmp = BitmapFactory.decodeFile(fileSrc.getPath());
													MediaStore.Images.Media.insertImage(getContentResolver(), insertbmp, "Scandock", "");
												runOnUiThread(new Runnable() {

												    @Override
												    public void run() {
												        Toast.makeText(getApplicationContext(), "Save Current to Android Gallery Complete", Toast.LENGTH_SHORT).show();
												    }
												});

												// Dismiss dialog
												try {
													if (progressSave2
															.isShowing()) {
														progressSave2.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread2.start();

										break;
									}
								}
							});

					// Cancel only closes the dialog.
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			return true;
		}
		if (item.getTitle().equals("Save JPG to Scandock folder")) {
			if (groupListView.getCount() == 1) {

				final ProgressDialog progressSave = ProgressDialog.show(this,
						"", "Saving...");
				// make a new thread

				Thread thread = new Thread() {

					@Override
					public void run() {
						File dirGallery = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator
										+ Environment.DIRECTORY_PICTURES
										+ File.separator + "Scandock");
						if (!dirGallery.exists())
							dirGallery.mkdirs();
						Content content = listGroupContent.get(currentGroup).get(groupListView.pager.getCurrentItem());

						File fileSrc = new File(
								content.contentProcessPath);
						// The destination keeps the source file name, so saving the same page
						// again targets the same path.
						File fileDst = new File(dirGallery
								+ File.separator
								+ fileSrc.getName());
						try {
							SaveFile.copy(fileSrc, fileDst);
							// The mounted broadcast on the Pictures directory asks media listeners
							// to pick up the new file.
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_MOUNTED,
									Uri.parse("file://"
											+ Environment
											.getExternalStorageDirectory()
											+ File.separator
											+ "Pictures")));
						} catch (IOException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {

						    @Override
						    public void run() {
						        Toast.makeText(getApplicationContext(), "Save current to Scandock folder(" + fileDst.getPath() + ") Complete", Toast.LENGTH_LONG).show();
						    }
						});

						// Dismiss dialog
						try {
							if (progressSave.isShowing()) {
								progressSave.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();

			} else {
				if (SettingsValue.autoProcess
						&& queue.getQueueCount() != 0) {
					Toast.makeText(getApplicationContext(),
							"Wait for Processing", Toast.LENGTH_SHORT).show();
				} else {
					// Strings to show in the dialog
					final CharSequence[] items = { "Save All Pages",
							"Save Current Page" };

					// Creating and Building the Dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this);
					builder.setTitle("Save to Scandock folder Options");
					builder.setItems(items,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										final int item) {

									switch (item) {
									case 0:

										final ProgressDialog progressSave = ProgressDialog
												.show(ViewDocsActivity.this, "",
														"Saving...");
										// make a new thread

										Thread thread = new Thread() {

											@Override
											public void run() {
												File dirGallery = new File(
														Environment
																.getExternalStorageDirectory()
																+ File.separator
																+ Environment.DIRECTORY_PICTURES
																+ File.separator
																+ "Scandock");
												// Holds the last destination path and is shown in
												// the final toast. It stays null when the group has
												// no pages.
												String pathtoast = null;
												if (!dirGallery.exists())
													dirGallery.mkdirs();
												for (Content content : listGroupContent
														.get(currentGroup)) {
													File fileSrc = new File(
															content.contentProcessPath);
													File fileDst = new File(
															dirGallery
																	+ File.separator
																	+ fileSrc.getName());
													pathtoast = fileDst
															.getPath();
													try {
														SaveFile.copy(fileSrc,
																fileDst);
														// This runs once per copied page and scans the
														// Pictures directory, not the single file. The
														// callback only logs.
														MediaScannerConnection
																.scanFile(
																		ViewDocsActivity.this,
																		new String[] { Environment
																				.getExternalStorageDirectory()
																				+ File.separator
																				+ "Pictures" },
																		null,
																		new MediaScannerConnection.OnScanCompletedListener() {
																			public void onScanCompleted(
																					String path,
																					Uri uri) {
																				Log.i("ExternalStorage",
																						"Scanned "
																								+ path
																								+ ":");
																				Log.i("ExternalStorage",
																						"-> uri="
																								+ uri);
																			}
																		});
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
												// Copied into a final local so the UI runnable can
												// capture it.
												final String finalPathtoast = pathtoast;
												runOnUiThread(new Runnable() {

												    @Override
												    public void run() {
												        Toast.makeText(getApplicationContext(), "Save all to Scandock folder(" + finalPathtoast + ") Complete", Toast.LENGTH_LONG).show();
												    }
												});

												// Dismiss dialog
												try {
													if (progressSave
															.isShowing()) {
														progressSave.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread.start();

										break;
									case 1:
										final ProgressDialog progressSave2 = ProgressDialog
												.show(ViewDocsActivity.this, "",
														"Saving...");
										// make a new thread

										Thread thread2 = new Thread() {

											@Override
											public void run() {
												File dirGallery = new File(
														Environment
																.getExternalStorageDirectory()
																+ File.separator
																+ Environment.DIRECTORY_PICTURES
																+ File.separator
																+ "Scandock");
												if (!dirGallery.exists())
													dirGallery.mkdirs();
												Content content = listGroupContent
														.get(currentGroup).get(
																groupListView.pager
																		.getCurrentItem());
												File fileSrc = new File(
														content.contentProcessPath);
												File fileDst = new File(
														dirGallery
																+ File.separator
																+ fileSrc.getName());
												try {
													SaveFile.copy(fileSrc,
															fileDst);
													MediaScannerConnection
															.scanFile(
																	ViewDocsActivity.this,
																	new String[] { Environment
																			.getExternalStorageDirectory()
																			+ File.separator
																			+ "Pictures" },
																	null,
																	new MediaScannerConnection.OnScanCompletedListener() {
																		public void onScanCompleted(
																				String path,
																				Uri uri) {
																			Log.i("ExternalStorage",
																					"Scanned "
																							+ path
																							+ ":");
																			Log.i("ExternalStorage",
																					"-> uri="
																							+ uri);
																		}
																	});
												} catch (IOException e) {
													e.printStackTrace();
												}
												runOnUiThread(new Runnable() {

												    @Override
												    public void run() {
												        Toast.makeText(getApplicationContext(), "Save current to Scandock folder(" + fileDst.getPath() + ") Complete", Toast.LENGTH_LONG).show();
												    }
												});

												// Dismiss dialog
												try {
													if (progressSave2
															.isShowing()) {
														progressSave2.dismiss();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										};
										thread2.start();

										break;
									}
								}
							});

					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

		// The first switch records the moved slider's value and the second applies it.
		switch (seekBar.getId()) {
			case R.id.seekThreshold:
				seekValueThreshold = seekBar.getProgress();
				break;
			case R.id.seekBarContrast:
				seekValueContrast = seekBar.getProgress();
				break;
			case R.id.seekBarBrightness:
				seekValueBright = seekBar.getProgress();
				break;
		}
		switch (seekBar.getId()) {
			case R.id.seekThreshold:
				if (mFilterAdjuster != null) {
					mFilterAdjuster.adjust(seekValueThreshold);
				}
				break;
			default:
				// contrast and brightness sliders share one adjustment
				if (mFilterAdjuster != null) {
					// Brightness is passed with an offset of 20, so progress 0 becomes 20 and
					// progress 30 becomes 50.
					mFilterAdjuster.adjust1(seekValueContrast, seekValueBright+20);
				}
				break;
		}
		// The preview is redrawn after every change, even when there is no adjuster.
		viewEditColor.requestRender();

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Touching any slider switches currentEnhance to 6 when the enhance type is 3, and to 5
		// otherwise.
		if(currentEnhanceType==3){
			currentEnhance = 6;
		}else{
			currentEnhance = 5;
		}
		// onProgressChanged updates only the moved slider's field. All three values are read here
		// so that adjust1 gets current values for the slider that was not touched.
		seekValueContrast = mAdjustContrast.getProgress();
		seekValueBright = mAdjustBrightness.getProgress();
		seekValueThreshold =  mAdjustThreshold.getProgress();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
}
