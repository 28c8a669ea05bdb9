package com.braletra.scandock.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.braletra.scandock.activity.Pager.JazzyViewPager;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.data.SettingsValue;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.imageprocessing.ImageProcessing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Shows the pages of one document group and handles deleting pages, estimating share sizes and
 * opening the enhancement panel.
 */
public class ViewDocsActivity extends MainActivity implements RadioGroup.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {

	
	private int currentGroup; // current docs

	/**
	 * Outer list holds groups, inner list the pages of one group; currentGroup selects the outer
	 * entry and the pager position selects the page.
	 */
	public static List<List<Content>> listGroupContent;

	private JazzyViewPager mJazzy;

	private FrameLayout mLinearLayout_reedit;

	private ProgressDialog pro;

	private LinearLayout layout_options;
	private DBAdapter dbAdapter;
	private Handler messageFinishCalJPGSize;

	
	private Intent intent;

	private ImageView arrowView;

	private ProgressBar m_regularProgressBar;

	private GroupListView groupListView;

	private ActionMode mMode;
	
	private int currentEnhance;

	private SeekBar mAdjustBrightness, mAdjustContrast, mAdjustThreshold;

	private GPUImageView viewEditColor;

	private LinearLayout mLayout_enhancement;

	private float actualSize;
	private float smallSize;
	private float mediumSize;
	private float largeSize;
	private String unitFileActual;
	private String unitFileSmall;
	private String unitFileMedium;
	private String unitFileLarge;


	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// take action delete
	public void deleteTouch(View view) {

		// Set on every delete request, before the user picks an option or cancels.
		HomeActivity.homeState = 1;
		intent = new Intent(this, HomeActivity.class);

		// With one page there is no choice to offer, so that page is deleted at once; otherwise
		// the user picks all pages or the current page.
		if (groupListView.getCount() == 1) {

			final ProgressDialog progressDialog = ProgressDialog.show(
					ViewDocsActivity.this, "", "Delete...");

			// File and database work runs off the UI thread; view changes are posted back with
			// runOnUiThread.
			new Thread() {
				public void run() {

					Content content = listGroupContent.get(currentGroup).get(
							groupListView.pager.getCurrentItem());

					File filee = new File(content.contentProcessPath);
					// A page whose processed file does not exist yet is left alone and the user is
					// told to wait.
					if (filee.exists()) {

						groupListView = (GroupListView) mJazzy
								.findViewFromObject(currentGroup);
						try {
							File file = new File(content.contentPath);

							file.delete();

							file = new File(content.contentViewPath);

							file.delete();

							file = new File(content.contentThumbnailPath);

							file.delete();

							file = new File(content.contentProcessPath);
							file.delete();

						} catch (Exception e) {
						}
						// The page leaves the in-memory list before the UI runnable runs, so the
						// size checks there see the list after removal.
						listGroupContent.get(currentGroup).remove(content);

						dbAdapter.open();
						dbAdapter.deleteContent(content.contentId);
						dbAdapter.close();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								// An emptied group has nothing left to show, so HomeActivity is
								// started with CLEAR_TOP to drop the activities above it.
								if (listGroupContent.get(currentGroup).size() == 0) {

									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {

									// With one page left there is nothing to swipe to, so the
									// arrow hint is hidden.
									if (listGroupContent.get(currentGroup)
											.size() == 1) {
										arrowView.setVisibility(View.INVISIBLE);
									}

								}

								groupListView.pager.getAdapter()
										.notifyDataSetChanged();
								// The enhancement panel edited the page that was just removed, so
								// the panel, options, preview and action mode are all closed.
								if (mLayout_enhancement.getVisibility() == View.VISIBLE) {
									
									mLayout_enhancement.setVisibility(View.INVISIBLE);
									
									layout_options
											.setVisibility(View.INVISIBLE);
									viewEditColor.setVisibility(View.INVISIBLE);

									if (mMode != null) {
										mMode.finish();
									}
								}

							}
						});

					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"Wait for Processing",
										Toast.LENGTH_SHORT).show();

							}
						});
					}
					progressDialog.dismiss();

				}
			}.start();
		} else {

			// Item order matches the switch below: 0 deletes all pages, 1 deletes the current
			// page.
			final CharSequence[] items = { "All Pages", "Current Page" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Delete Options");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int item) {

					final ProgressDialog progressDialog = ProgressDialog.show(
							ViewDocsActivity.this, "", "Delete...");

					new Thread() {
						public void run() {
							switch (item) {
							case 0:

								for (Content content : listGroupContent
										.get(currentGroup)) {
									try {
										File file = new File(
												content.contentPath);

										file.delete();
										file = new File(
												content.contentViewPath);

										file.delete();
										file = new File(
												content.contentThumbnailPath);

										file.delete();
										file = new File(
												content.contentProcessPath);
										file.delete();
									} catch (Exception e) {
									}

								}

								// The in-memory list is not changed in this branch, so its first
								// page still supplies the group id.
								dbAdapter.open();
								dbAdapter.deleteGroup(String
										.valueOf(listGroupContent.get(
												currentGroup).get(0).contentGroupId));
								dbAdapter.close();

								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

								break;
							case 1:

								Content content = listGroupContent.get(
										currentGroup).get(
										groupListView.pager.getCurrentItem());

								File filee = new File(content.contentProcessPath);
								if (filee.exists()) {

									groupListView = (GroupListView) mJazzy
											.findViewFromObject(currentGroup);
									try {
										File file = new File(
												content.contentPath);

										file.delete();

										file = new File(content.contentViewPath);

										file.delete();

										file = new File(
												content.contentThumbnailPath);

										file.delete();

										file = new File(
												content.contentProcessPath);
										file.delete();

									} catch (Exception e) {
									}
									listGroupContent.get(currentGroup).remove(
											content);

									dbAdapter.open();
									dbAdapter.deleteContent(content.contentId);
									dbAdapter.close();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {

											if (listGroupContent
													.get(currentGroup).size() == 0) {

												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											} else {

												if (listGroupContent.get(
														currentGroup).size() == 1) {
													arrowView
															.setVisibility(View.INVISIBLE);
												}

											}

											// Only the adapter refresh is guarded against a
											// missing view; the other views are used without a
											// check.
											if (groupListView != null) {
												groupListView.pager
														.getAdapter()
														.notifyDataSetChanged();
											}

											if (mLayout_enhancement
													.getVisibility() == View.VISIBLE) {

												mLayout_enhancement
														.setVisibility(View.INVISIBLE);

												layout_options
														.setVisibility(View.INVISIBLE);
												viewEditColor
														.setVisibility(View.INVISIBLE);

												if (mMode != null) {
													mMode.finish();
												}
											}

										}
									});

								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Wait for Processing",
													Toast.LENGTH_SHORT).show();

										}
									});
								}

								break;
							default:
								break;
							}
							// Dismissal is skipped if the dialog is no longer showing, and any
							// exception from it is only logged.
							try {
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();

				}
			});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialogInterface, int i) {
							// Do nothing
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

	// more option
	public void moreOptionTouch(View view) {
		// One page goes straight to size estimation and sends message 1; several pages first ask
		// all or current and send the chosen item index (0 or 1).
		if (groupListView.getCount() == 1) {
			// Size estimates are refused while auto processing is running, since the processed
			// file may not be complete.
			if (SettingsValue.autoProcess
					&& m_regularProgressBar.getVisibility() == View.VISIBLE) {
				Toast.makeText(getApplicationContext(), "Wait for Processing",
						Toast.LENGTH_SHORT).show();
			} else {

				pro = ProgressDialog.show(ViewDocsActivity.this, "",
						"Calculating Size...");

				new Thread() {
					public void run() {

						try {

							Content content = listGroupContent.get(currentGroup)
									.get(groupListView.pager.getCurrentItem());

							File fileTemp = new File(content.contentProcessPath);
							// Size is shown in KB and switches to MB above 1024 KB; for example
							// 3,145,728 bytes gives 3072 KB, then 3.0 MB.
							actualSize = (float) fileTemp.length() / 1024;
							unitFileActual = " KB";

							if (actualSize > 1024) {
								actualSize = actualSize / 1024;
								unitFileActual = " MB";
							}

							// The "large" estimate re-encodes the full decoded image at JPEG
							// quality 90 and measures the resulting file.
							Bitmap largebmp = BitmapFactory
									.decodeFile(content.contentProcessPath);

							// All three estimates write to the same temp path named after the
							// page, and each file is deleted after it is measured.
							fileTemp = new File(ScandockPublic.tempPath + File.separator
									+ content.contentName);

							FileOutputStream fos = new FileOutputStream(
									fileTemp);
							largebmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							fos.flush();
							fos.close();
							// Each bitmap is recycled before the next one is decoded, so only one
							// is held in memory at a time.
							largebmp.recycle();

							largeSize = (float) fileTemp.length() / 1024;
							unitFileLarge = " KB";

							if (largeSize > 1024) {
								largeSize = largeSize / 1024;
								unitFileLarge = " MB";
							}
							fileTemp.delete();

							// The "medium" estimate uses resizeInSampleRatio with 2 at quality 80;
							// the "small" estimate below uses 4 at quality 80.
							Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath, 2);

							fileTemp = new File(ScandockPublic.tempPath + File.separator
									+ content.contentName);

							fos = new FileOutputStream(fileTemp);
							mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.flush();
							fos.close();
							mediumbmp.recycle();

							mediumSize = (float) fileTemp.length() / 1024;
							unitFileMedium = " KB";

							if (mediumSize > 1024) {
								mediumSize = mediumSize / 1024;
								unitFileMedium = " MB";
							}
							fileTemp.delete();
							Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath, 4);

							fileTemp = new File(ScandockPublic.tempPath + File.separator
									+ content.contentName);

							fos = new FileOutputStream(fileTemp);
							smallbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.flush();
							fos.close();
							smallbmp.recycle();

							smallSize = (float) fileTemp.length() / 1024;
							unitFileSmall = " KB";

							if (smallSize > 1024) {
								smallSize = smallSize / 1024;
								unitFileSmall = " MB";
							}

							fileTemp.delete();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// Sent even after a caught I/O error, so the handler always hears that the
						// work has ended; sizes that were not reached keep their earlier values.
						messageFinishCalJPGSize.sendEmptyMessage(1);

					}
				}.start();

			}

		} else {

			if (SettingsValue.autoProcess
					&& m_regularProgressBar.getVisibility() == View.VISIBLE) {
				Toast.makeText(getApplicationContext(), "Wait for Processing",
						Toast.LENGTH_SHORT).show();
			} else {

				final CharSequence[] items = { "Share All Pages",
						"Share Current Page" };

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Share images Options");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int item) {

						pro = ProgressDialog.show(ViewDocsActivity.this, "",
								"Calculating Size...");

						new Thread() {
							public void run() {
								try {

									Content content = listGroupContent.get(
											currentGroup).get(groupListView.pager.getCurrentItem());

									File fileTemp = new File(
											content.contentProcessPath);
									actualSize = (float) fileTemp.length() / 1024;
									unitFileActual = " KB";

									if (actualSize > 1024) {
										actualSize = actualSize / 1024;
										unitFileActual = " MB";
									}

									Bitmap largebmp = BitmapFactory
											.decodeFile(content.contentProcessPath);

									fileTemp = new File(ScandockPublic.tempPath
											+ File.separator
											+ content.contentName);

									FileOutputStream fos = new FileOutputStream(
											fileTemp);
									largebmp.compress(Bitmap.CompressFormat.JPEG, 90,
											fos);
									fos.flush();
									fos.close();
									largebmp.recycle();

									largeSize = (float) fileTemp.length() / 1024;
									unitFileLarge = " KB";

									if (largeSize > 1024) {
										largeSize = largeSize / 1024;
										unitFileLarge = " MB";
									}
									fileTemp.delete();

									Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath,2);

									fileTemp = new File(ScandockPublic.tempPath
											+ File.separator
											+ content.contentName);

									fos = new FileOutputStream(fileTemp);
									mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80,
											fos);
									fos.flush();
									fos.close();
									mediumbmp.recycle();

									mediumSize = (float) fileTemp.length() / 1024;
									unitFileMedium = " KB";

									if (mediumSize > 1024) {
										mediumSize = mediumSize / 1024;
										unitFileMedium = " MB";
									}
									fileTemp.delete();

									Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath, 4);

									fileTemp = new File(ScandockPublic.tempPath
											+ File.separator
											+ content.contentName);

									fos = new FileOutputStream(fileTemp);
									smallbmp.compress(Bitmap.CompressFormat.JPEG, 80,
											fos);
									fos.flush();
									fos.close();
									smallbmp.recycle();

									smallSize = (float) fileTemp.length() / 1024;
									unitFileSmall = " KB";

									if (smallSize > 1024) {
										smallSize = smallSize / 1024;
										unitFileSmall = " MB";
									}

									fileTemp.delete();

								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								// The message code is the chosen option: 0 for all pages, 1 for
								// the current page.
								messageFinishCalJPGSize.sendEmptyMessage(item);
							}
						}.start();

					}
				});

				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								// Do nothing
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}

		}

	}

	// touch enhancement
	public void selectEnhancement(View view) {

		// Acts as a toggle: a visible panel is closed together with its options, preview and
		// action mode.
		if (mLayout_enhancement.getVisibility() == View.VISIBLE) {
			mLayout_enhancement.setVisibility(View.INVISIBLE);
			layout_options.setVisibility(View.INVISIBLE);
			viewEditColor.setVisibility(View.INVISIBLE);
			if (mMode != null) {
				mMode.finish();
			}
		} else if (mLinearLayout_reedit.getVisibility() == View.VISIBLE) {

			mLayout_enhancement.setVisibility(View.VISIBLE);
			layout_options.setVisibility(View.VISIBLE);

			mMode = startActionMode(new AnActionModeOfEpicProportions());
			viewEditColor.setVisibility(View.VISIBLE);
			// Each opening resets the enhancement selection and all three sliders to fixed
			// starting values.
			currentEnhance = 4;
			mAdjustBrightness.setProgress(30);
			mAdjustContrast.setProgress(50);
			mAdjustThreshold.setProgress(50);

			// Zoom on the current page is turned off while the enhancement panel is open.
			groupListView.getViewfromPosition(groupListView.pager.getCurrentItem()).setZoomable(false);
		} else {
			Toast.makeText(getApplicationContext(),
					"Wait for Processing", Toast.LENGTH_SHORT).show();
		}

	}
}
