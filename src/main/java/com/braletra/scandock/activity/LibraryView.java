/*
 * Shows the scanned-document library as a sectioned list and runs batch actions on the groups the
 * user selects. updateLibrary takes section keys and grouped contents from
 * ScandockPublic.updateContents and packs each section into rows of up to three groups. It then
 * feeds a LibraryAdapter in which headers and rows alternate. Tapping an ImageGroup either toggles
 * its group in contentMultiSelectList (in multi-select mode) or opens its section in
 * ViewDocsActivity; delete, PDF export and image sharing all read that shared list. Slow work
 * (writing PDFs, re-encoding JPEGs, measuring file sizes) runs on plain threads that hand off to
 * Handlers, which dismiss progressdPDF and show the next dialog or share chooser.
 */
package com.braletra.scandock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;
import com.braletra.scandock.imageprocessing.ImageProcessing;
import com.itextpdf.text.DocumentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class LibraryView extends LinearLayout
{	
	/**
	 * Assigned in updateLibrary; Order writes through it, which works because init calls
	 * updateLibrary before any toolbar button can be pressed.
	 */
	private SharedPreferences sharedPrefs;
	/**
	 * Kept because LibraryAdapter and the dialogs need a Context after construction.
	 */
	private Context mContext = null;
	private Activity mActivity = null;
	/**
	 * Edit box of the current rename dialog; it is replaced on every long click and read later by
	 * showKeyboard.
	 */
	private EditText input;

	/**
	 * One progress dialog shared by every background operation; each handler dismisses whichever
	 * dialog was shown last.
	 */
	private ProgressDialog progressdPDF;

	public LayoutInflater inflater = null;
	public View view = null;
	private ListView listView = null;

	private FrameLayout llMultiSelectToolBar = null;
	private FrameLayout llSelectToolBar = null;
	private FrameLayout llTopToolbar = null;

	private TextView textCountView = null;

	private Button btnCancel = null;
	private ImageButton ibMoreOption = null;
	private ImageButton ibShare = null;
	private ImageButton ibPDF = null;
	private ImageButton ibDelete = null;
	private ImageButton ibScan = null;
	private ImageButton ibOrder = null;

	private DBAdapter dbAdapter = null;

	private Intent intent = null;

	/**
	 * Decides whether a tap on a group toggles its selection or opens the viewer.
	 */
	private boolean multiSelect = false;

	/**
	 * Each entry is the full contents list of one selected group, identified by the contentGroupId
	 * of its first content. Worker threads read this list while they build PDFs and JPEGs.
	 */
	private List<List<Content>> contentMultiSelectList = new ArrayList<List<Content>>();

	/**
	 * One entry per non-empty section, in the same order the sections are added to the adapter, so
	 * ImageGroup.libraryIndex indexes straight into it.
	 */
	private List<List<List<Content>>> listOfGroupContent = new ArrayList<List<List<Content>>>();

	public LibraryView(Context context)
	{
		super(context);
		mContext = context;
		// The constructor requires an Activity; any other Context fails this cast with a
		// ClassCastException.
		mActivity = (Activity) context;
		dbAdapter = new DBAdapter(mContext);
		init();
	}

	public void init()
	{
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.view_library, this, true);

		// Fills the parent in both directions, which assumes this view is placed in a FrameLayout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(params);

		llSelectToolBar = (FrameLayout) findViewById(R.id.library_toolbar_select);
		llMultiSelectToolBar = (FrameLayout) findViewById(R.id.library_toolbar_multiselect);
		llTopToolbar = (FrameLayout) findViewById(R.id.library_toolbar_top);

		// The top toolbar starts hidden and with zero height, so it takes no space; multiSelect
		// gives it back WRAP_CONTENT height.
		llTopToolbar.setVisibility(View.INVISIBLE);

		llTopToolbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));

		textCountView = (TextView) findViewById(R.id.library_textcount);

		initIcon();
		// Also loads sharedPrefs, which Order depends on.
		updateLibrary();

	}

	private void initIcon()
	{

		btnCancel = (Button) findViewById(R.id.library_cancel);
		ibMoreOption = (ImageButton) findViewById(R.id.library_moreoption);
		ibShare = (ImageButton) findViewById(R.id.library_share);
		ibPDF = (ImageButton) findViewById(R.id.library_pdf);
		ibDelete = (ImageButton) findViewById(R.id.library_delete);
		ibScan = (ImageButton) findViewById(R.id.library_scan);

		ibOrder = (ImageButton) findViewById(R.id.library_order);

		// The tag numbers are the case labels in ibOnClick. The button stored as ibMoreOption (1)
		// enters multi-select mode, while ibShare (2) runs moreOption.
		btnCancel.setTag(0);
		ibMoreOption.setTag(1);
		ibShare.setTag(2);
		ibPDF.setTag(3);
		ibDelete.setTag(4);
		ibScan.setTag(5);
		ibOrder.setTag(6);

		btnCancel.setOnClickListener(ibOnClick);
		ibMoreOption.setOnClickListener(ibOnClick);
		ibShare.setOnClickListener(ibOnClick);
		ibPDF.setOnClickListener(ibOnClick);
		ibDelete.setOnClickListener(ibOnClick);
		ibScan.setOnClickListener(ibOnClick);
		ibOrder.setOnClickListener(ibOnClick);
	}
	
	private OnClickListener ibOnClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// setTag stored boxed Integers, so the tag is turned back into an int through its
			// string form.
			switch (Integer.parseInt(v.getTag().toString()))
			{
			case 0:
				cancelMultiSelect();
				break;
			case 1:
				multiSelect();
				break;
			case 2:
				moreOption();
				break;
			case 3:
				try
				{
					// Exceptions declared by cratePDFTouch are only logged here.
					cratePDFTouch();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (DocumentException e)
				{
					e.printStackTrace();
				}
				break;
			case 4:
				delete();
				break;
			case 5:
				scan();
				break;
			case 6:
				Order();
				break;
			}
		}
	};

	/**
	 * Offers two orderings, stores the choice as order_mode 0 or 1, and rebuilds the list so
	 * updateLibrary applies it.
	 */
	private void Order()
	{
		final String[] items =
		{ "Order by Date", "Order by Kind" };

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Order Options");
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case 0:
					// commit writes synchronously, so updateLibrary on the next line already reads
					// the new mode.
					sharedPrefs.edit().putInt("order_mode", 0).commit();
					updateLibrary();
					break;
				case 1:
					sharedPrefs.edit().putInt("order_mode", 1).commit();
					updateLibrary();
					break;
				}
			}

		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Passes the saved scan mode (default "Single") to ScanActivity as the ModeScan extra and
	 * slides the new screen in.
	 */
	private void scan()
	{
		Intent intent = new Intent(mContext, ScanActivity.class);
		String mode = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("prefModeScan", "Single");
		intent.putExtra("ModeScan", mode);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.push_right_in, R.anim.slide_outleft);
	}

	/**
	 * Guard used by every batch action: it shows a toast and returns false when nothing is
	 * selected, so later code can call get(0) on the selection.
	 */
	private boolean checkMultiSelectSize()
	{
		boolean b = true;
		if (contentMultiSelectList.size() == 0)
		{
			Toast.makeText(mContext, "Please select at least one group", Toast.LENGTH_LONG).show();
			b = false;
		}
		return b;
	}
	
	/**
	 * Swaps the bottom toolbars and reveals the top bar, whose height was zeroed by init or
	 * cancelMultiSelect.
	 */
	private void multiSelect()
	{
		llSelectToolBar.setVisibility(View.INVISIBLE);
		llMultiSelectToolBar.setVisibility(View.VISIBLE);

		llTopToolbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		llTopToolbar.setVisibility(View.VISIBLE);

		multiSelect = true;
	}
	
	/**
	 * Returns to normal mode and clears the selection. The same list instance is kept because
	 * worker threads and handlers refer to this field.
	 */
	private void cancelMultiSelect()
	{
		llSelectToolBar.setVisibility(View.VISIBLE);
		llMultiSelectToolBar.setVisibility(View.INVISIBLE);
		llTopToolbar.setVisibility(View.INVISIBLE);

		llTopToolbar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0));

		multiSelect = false;
		contentMultiSelectList.removeAll(contentMultiSelectList);
		// Rebuilding recreates every ImageGroup, so the selection marks disappear along with the
		// cleared list.
		updateLibrary();
		textCountView.setText("0" + " Selected");
	}

	@SuppressWarnings("unused")
	private void sendEmail()
	{
		if (checkMultiSelectSize())
		{
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for (List<Content> contents : contentMultiSelectList)
				for (Content content : contents)
					imageUris.add(Uri.parse(content.contentThumbnailPath));

			String emailAddress = "";
			String emailSubject = "Selected in Scandock Library";

			String[] emailAddressList =
			{ emailAddress };
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			intent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
			intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			mActivity.startActivity(Intent.createChooser(intent, "Send email"));
		}
	}

	/**
	 * Runs on the thread that created this view, after the "Save to SD Card" worker finishes.
	 * msg.what is 0 on success and 1 on failure.
	 */
	private Handler messageFinishPDF = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			try
			{
				// Any error from dismissing the progress dialog is only logged, so the result
				// still reaches the user.
				if (progressdPDF.isShowing())
					progressdPDF.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// A failed write keeps the selection, so the save can be tried again.
			if (msg.what != 0)
			{
				Toast.makeText(mContext, "PDF Save Failed", Toast.LENGTH_LONG).show();
				return;
			}
			// Success shows the fixed save location and ends multi-select mode, which clears the
			// selection.
			new AlertDialog.Builder(mContext).setTitle("PDF Save Complete").setMessage("Open in : sdcard/Scandock/PDF/Library Selected.pdf").setPositiveButton("OK", null).show();
			cancelMultiSelect();
		}
	};

	/**
	 * Lets the user either save the selection as one PDF or share it. Sharing first measures the
	 * PDF at four quality levels so the quality dialog can show sizes.
	 */
	private void cratePDFTouch() throws IOException, DocumentException
	{
		if (checkMultiSelectSize())
		{
			final String[] items =
			{ "Save to SD Card", "Send to ..." };
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Save PDF options");
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					switch (item)
					{
					case 0:
						// Writes Library Selected.pdf from the selected groups on a worker thread;
						// messageFinishPDF reports the outcome.
						progressdPDF = ProgressDialog.show(mContext, "", "Loading...");
						new Thread()
						{
							public void run()
							{
								int failed = 0;
								try
								{
									ScandockPublic.writeLibraryPDF(contentMultiSelectList);
								}
								catch (IOException e)
								{
									e.printStackTrace();
									failed = 1;
								}
								catch (DocumentException e)
								{
									e.printStackTrace();
									failed = 1;
								}
								// Sent whether or not writing succeeded, so the progress dialog is
								// always dismissed; 1 when it failed.
								messageFinishPDF.sendEmptyMessage(failed);
							}
						}.start();
						break;
					case 1:
						// Measures four sizes in turn: the real PDF (Actual), then PDFs built from
						// JPEG copies at full resolution with quality 90 (Large), at sample ratio
						// 2 with quality 80 (Medium), and at sample ratio 4 with quality 80
						// (Small).
						progressdPDF = ProgressDialog.show(mContext, "", "Calculating Size...");
						new Thread()
						{
							public void run()
							{
								try
								{
									ScandockPublic
											.writeLibraryPDF(contentMultiSelectList);
									File fileTemp = new File(ScandockPublic.pdfPath
											+ File.separator + "Library Selected.pdf");
									// Size in KB, switching to MB above 1024 KB; for example
									// 2,560,000 bytes gives 2500 KB, which becomes about 2.44 MB.
									actualSize = fileTemp.length() / 1024F;
									unitFileActual = " KB";
									if (actualSize > 1024)
									{
										actualSize = actualSize / 1024F;
										unitFileActual = " MB";
									}
									// Only the size was needed, so the measured PDF is deleted;
									// the chosen quality is written again later.
									fileTemp.delete();

									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											Bitmap largebmp = BitmapFactory.decodeFile(content.contentProcessPath);
											// Each copy is named after contentName inside
											// tempPath, so two contents with the same name would
											// overwrite each other.
											File file = new File(ScandockPublic.tempPath + File.separator + content.contentName);
											FileOutputStream fos = new FileOutputStream(file);
											largebmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
											fos.flush();
											fos.close();
											largebmp.recycle();
										}
									}
									File filelist = new File(ScandockPublic.tempPath);
									// writePDF_temp receives every file in tempPath and produces
									// tempPdf.pdf in pdfPath, so the directory must hold only this
									// tier's JPEGs at this point.
									ScandockPublic.writePDF_temp(filelist.listFiles());
									File fileTemp1 = new File(ScandockPublic.pdfPath + File.separator + "tempPdf.pdf");
									largeSize = fileTemp1.length() / 1024F;
									unitFileLarge = " KB";
									if (largeSize > 1024)
									{
										largeSize = largeSize / 1024F;
										unitFileLarge = " MB";
									}
									fileTemp1.delete();
									// Deleting the Large copies before the Medium pass keeps the
									// next listFiles call from mixing two tiers.
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											File file = new File(ScandockPublic.tempPath + File.separator + content.contentName);
											file.delete();
										}
									}
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											// Sample ratio 2 decodes at reduced resolution before
											// re-encoding at quality 80.
											Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath,2);
											File file = new File(ScandockPublic.tempPath + File.separator + content.contentName);
											FileOutputStream fos = new FileOutputStream(file);
											mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
											fos.flush();
											fos.close();
											mediumbmp.recycle();
										}
									}
									File filelist1 = new File(ScandockPublic.tempPath);
									ScandockPublic.writePDF_temp(filelist1.listFiles());
									File fileTemp2 = new File(ScandockPublic.pdfPath + File.separator + "tempPdf.pdf");
									mediumSize = fileTemp2.length() / 1024F;
									unitFileMedium = " KB";
									if (mediumSize > 1024)
									{
										mediumSize = mediumSize / 1024F;
										unitFileMedium = " MB";
									}
									fileTemp2.delete();
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											File file = new File(ScandockPublic.tempPath + File.separator + content.contentName);
											file.delete();
										}
									}
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											// Sample ratio 4 gives the smallest tier.
											Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath, 4);
											File file = new File(ScandockPublic.tempPath + File.separator + content.contentName);
											FileOutputStream fos = new FileOutputStream(file);
											smallbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
											fos.flush();
											fos.close();
											smallbmp.recycle();
										}
									}
									File filelist2 = new File(ScandockPublic.tempPath);
									ScandockPublic.writePDF_temp(filelist2.listFiles());
									File fileTemp3 = new File(ScandockPublic.pdfPath + File.separator + "tempPdf.pdf");
									smallSize = fileTemp3.length() / 1024F;
									unitFileSmall = " KB";
									if (smallSize > 1024)
									{
										smallSize = smallSize / 1024F;
										unitFileSmall = " MB";
									}
									fileTemp3.delete();
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											File file = new File(ScandockPublic.tempPath	+ File.separator + content.contentName);
											file.delete();
										}
									}
								}
								catch (FileNotFoundException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								catch (DocumentException e)
								{
									e.printStackTrace();
								}
								// Sent even after an exception. Any tier not yet measured keeps
								// the value left by an earlier estimate, or 0 if none has run.
								messageFinishCalPDFSzie.sendEmptyMessage(0);
							}
						}.start();
						break;
					}
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{

				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Shares Library Selected.pdf once a quality worker finishes. It does not check whether
	 * writing succeeded and does not clear the selection.
	 */
	private Handler messageFinishPDF_forshare = new Handler()

	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			try
			{
				if (progressdPDF.isShowing())
					progressdPDF.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			File file = new File(ScandockPublic.pdfPath + File.separator + "Library Selected.pdf");

			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			imageUris.add(Uri.fromFile(file));

			// Html.fromHtml turns the link markup into styled text for EXTRA_TEXT.
			String emailText = "<a href='http://www.app-site.example'>Made with Scandock</a>";
			String emailSubject = "Library Selected";
			Intent shareIntent = new Intent();
			shareIntent.setType("application/pdf");
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
			// Started for a result with request code 0, so the hosting Activity receives a
			// callback when the chooser returns.
			mActivity.startActivityForResult(Intent.createChooser(shareIntent, "Send PDF to..."), 0);
		}
	};

	/**
	 * Shows the four PDF sizes measured in cratePDFTouch. The item index chosen (0 Small, 1
	 * Medium, 2 Large, 3 Actual) selects the worker below.
	 */
	private Handler messageFinishCalPDFSzie = new Handler()

	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			try
			{
				if (progressdPDF.isShowing())
					progressdPDF.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Each size is rounded to one decimal with its unit, for example 2.44 and " MB" give
			// "Small (2.4 MB)".
			final String[] items =
			{
					"Small (" + String.format("%.1f", smallSize)
							+ unitFileSmall + ")",
					"Medium (" + String.format("%.1f", mediumSize)	+ unitFileMedium + ")",
					"Large (" + String.format("%.1f", largeSize)+ unitFileLarge + ")",
					"Actual Size (" + String.format("%.1f", actualSize)+ unitFileActual + ")" };

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("PDF Quality options");
			builder.setItems(items,	new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					switch (item)
					{
					case 0:
						// Small: writes a JPEG copy of each content at sample ratio 4 and quality
						// 80 into tempPath.
						progressdPDF = ProgressDialog.show(mContext, "","Loading...");
						new Thread()
						{
							public void run()
							{
								try
								{
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath,4);
											File file = new File(ScandockPublic.tempPath+ File.separator	+ content.contentName);
											FileOutputStream fos = new FileOutputStream(file);
											smallbmp.compress(Bitmap.CompressFormat.JPEG,80, fos);
											fos.flush();
											fos.close();
											smallbmp.recycle();
										}
									}
									// Builds the PDF from the JPEGs just written, in the order of the selection.
									List<File> filelist = new ArrayList<File>();
									for (List<Content> list : contentMultiSelectList)
										for (Content content : list)
											filelist.add(new File(ScandockPublic.tempPath + File.separator + content.contentName));
									// This overload takes the files explicitly, so page order
									// follows the selection and not the directory listing.
									ScandockPublic.writeLibraryPDF(filelist.toArray(new File[0]));
									// The temporary JPEGs are removed once the PDF exists; only
									// Library Selected.pdf remains to be shared.
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											File file = new File(ScandockPublic.tempPath+ File.separator+ content.contentName);
											file.delete();
										}
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								catch (DocumentException e)
								{
									e.printStackTrace();
								}
								messageFinishPDF_forshare.sendEmptyMessage(0);
							}
						}.start();
						break;
					// Medium: same steps as Small, at sample ratio 2.
					case 1:
						progressdPDF = ProgressDialog.show(mContext, "","Loading...");
						new Thread()
						{
							public void run()
							{
								try
								{
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath,2);
											File file = new File(ScandockPublic.tempPath+ File.separator + content.contentName);
											FileOutputStream fos = new FileOutputStream(file);
											mediumbmp.compress(Bitmap.CompressFormat.JPEG,80, fos);
											fos.flush();
											fos.close();
											mediumbmp.recycle();
										}
									}
									List<File> filelist = new ArrayList<File>();
									for (List<Content> list : contentMultiSelectList)
										for (Content content : list)
											filelist.add(new File(ScandockPublic.tempPath + File.separator + content.contentName));
									ScandockPublic.writeLibraryPDF(filelist.toArray(new File[0]));
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											File file = new File(ScandockPublic.tempPath+ File.separator + content.contentName);
											file.delete();
										}
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								catch (DocumentException e)
								{
									e.printStackTrace();
								}
								messageFinishPDF_forshare.sendEmptyMessage(0);
							}
						}.start();
						break;
					// Large: full-resolution decode re-encoded at quality 90.
					case 2:
						progressdPDF = ProgressDialog.show(mContext, "","Loading...");
						new Thread()
						{
							public void run()
							{
								try
								{
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											Bitmap largebmp = BitmapFactory.decodeFile(content.contentProcessPath);
											File file = new File(ScandockPublic.tempPath+ File.separator + content.contentName);
											FileOutputStream fos = new FileOutputStream(file);
											largebmp.compress(Bitmap.CompressFormat.JPEG,90, fos);
											fos.flush();
											fos.close();
											largebmp.recycle();
										}
									}
									List<File> filelist = new ArrayList<File>();
									for (List<Content> list : contentMultiSelectList)
										for (Content content : list)
											filelist.add(new File(ScandockPublic.tempPath + File.separator + content.contentName));
									ScandockPublic.writeLibraryPDF(filelist.toArray(new File[0]));
									for (List<Content> list : contentMultiSelectList)
									{
										for (Content content : list)
										{
											File file = new File(ScandockPublic.tempPath+ File.separator + content.contentName);
											file.delete();
										}
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								catch (DocumentException e)
								{
									e.printStackTrace();
								}
								messageFinishPDF_forshare.sendEmptyMessage(0);
							}
						}.start();
						break;
					// Actual: builds the PDF directly from the selected groups, with no
					// re-encoding.
					case 3:
						progressdPDF = ProgressDialog.show(mContext, "","Loading...");
						new Thread()
						{
							public void run()
							{
								try
								{
									ScandockPublic.writeLibraryPDF(contentMultiSelectList);
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								catch (DocumentException e)
								{
									e.printStackTrace();
								}
								messageFinishPDF_forshare.sendEmptyMessage(0);
							}
						}.start();
						break;
					}
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{

				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Receives the list of image URIs built by the image-quality worker in msg.obj and opens a
	 * share chooser for them. For the reduced tiers the files stay in tempPath, since the
	 * receiving app reads them after this returns.
	 */
	private Handler messageFinishJPG_forshare = new Handler()

	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			try
			{
				if (progressdPDF.isShowing())
					progressdPDF.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			String emailText = "<a href='http://www.app-site.example'>Made with Scandock</a>";
			String emailSubject = "Selected from Scandock Library";

			Intent shareIntent = new Intent();
			shareIntent.setType("image/jpeg");
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			// The unchecked cast relies on messageFinishCalJPGSize always putting an
			// ArrayList<Uri> into msg.obj.
			shareIntent	.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) msg.obj);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			shareIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(emailText));
			mActivity.startActivity(Intent.createChooser(shareIntent,"Share images to.."));
		}
	};

	/**
	 * Estimated sizes written by worker threads and read by the size handlers. PDF and JPEG
	 * estimates share these fields, and each value is in the unit held by its matching unitFile
	 * string.
	 */
	private float smallSize = 0, mediumSize = 0, largeSize = 0, actualSize = 0;
	private String unitFileSmall = " KB";
	private String unitFileMedium = " KB";
	private String unitFileLarge = " KB";
	private String unitFileActual = " KB";


	/**
	 * Asks for confirmation; the actual removal happens in deleteClickListener.
	 */
	private void delete()
	{
		if (checkMultiSelectSize())
		{
			new AlertDialog.Builder(mContext).setTitle("Delete Document?").setMessage(null).setPositiveButton("Delete", deleteClickListener).setNegativeButton("Cancel", null).show();

		}
	}

	/**
	 * For every selected group, deletes the four stored files of each content, then removes the
	 * group from the database using its first content's group id.
	 */
	private DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			dbAdapter.open();
			for (List<Content> contents : contentMultiSelectList)
			{
				for (Content content : contents)
				{
					// Errors are swallowed per content, so one missing file does not stop the rest
					// of the group from being deleted.
					try
					{
						File file = new File(content.contentPath);
						file.delete();
						File file1 = new File(content.contentViewPath);
						file1.delete();
						File file2 = new File(content.contentThumbnailPath);
						file2.delete();
						File file3 = new File(content.contentProcessPath);
						file3.delete();
					}
					catch (Exception e)
					{

					}

				}
				// Runs once per group after its files, so the whole group's database rows go in
				// one call.
				dbAdapter.deleteGroup(String.valueOf(contents.get(0).contentGroupId));
			}
			dbAdapter.close();

			// Clears the now-stale selection and rebuilds the list without the deleted groups.
			cancelMultiSelect();
		}
	};

	/**
	 * Estimates JPEG sizes from a single sample, the first content of the first selected group, so
	 * the dialog labels describe one image, not the whole selection.
	 */
	public void moreOption()
	{
		if (checkMultiSelectSize())
		{
			progressdPDF = ProgressDialog.show(mContext, "", "Calculating Size...");
			new Thread()
			{
				public void run()
				{
					try
					{
						Content content = contentMultiSelectList.get(0).get(0);

						File fileTemp = new File(content.contentProcessPath);
						// Actual is the size of the processed file already on disk; nothing is
						// re-encoded for it.
						actualSize = fileTemp.length() / 1024F;
						unitFileActual = " KB";
						if (actualSize > 1024)
						{
							actualSize = actualSize / 1024F;
							unitFileActual = " MB";
						}

						// The Large, Medium and Small samples use the same decode and quality
						// settings as the share workers, so each estimate matches what sharing
						// would produce for that image.
						Bitmap largebmp = BitmapFactory.decodeFile(content.contentProcessPath);
						File fileTemp1 = new File(ScandockPublic.tempPath + File.separator + content.contentName);
						FileOutputStream fos = new FileOutputStream(fileTemp1);
						largebmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.flush();
						fos.close();
						largebmp.recycle();

						largeSize = fileTemp1.length() / 1024F;
						unitFileLarge = " KB";
						if (largeSize > 1024)
						{
							largeSize = largeSize / 1024F;
							unitFileLarge = " MB";
						}
						fileTemp1.delete();

						Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath, 2);
						File fileTemp2 = new File(ScandockPublic.tempPath + File.separator + content.contentName);
						FileOutputStream fos1 = new FileOutputStream(fileTemp2);
						mediumbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos1);
						fos1.flush();
						fos1.close();
						mediumbmp.recycle();
						mediumSize = fileTemp2.length() / 1024F;
						unitFileMedium = " KB";
						if (mediumSize > 1024)
						{
							mediumSize = mediumSize / 1024F;
							unitFileMedium = " MB";
						}
						fileTemp2.delete();

						Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath,4);
						File fileTemp3 = new File(ScandockPublic.tempPath + File.separator + content.contentName);
						FileOutputStream fos2 = new FileOutputStream(fileTemp3);
						smallbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos2);
						fos2.flush();
						fos2.close();
						smallbmp.recycle();
						smallSize = fileTemp3.length() / 1024F;
						unitFileSmall = " KB";
						if (smallSize > 1024)
						{
							smallSize = smallSize / 1024F;
							unitFileSmall = " MB";
						}
						fileTemp3.delete();
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					// Sent even after an exception, so the progress dialog closes; unmeasured
					// tiers keep their earlier values.
					messageFinishCalJPGSize.sendEmptyMessage(0);
				}
			}.start();
		}
	}

	/**
	 * Shows the four image sizes; choosing one runs a worker that makes a copy of every selected
	 * content at that quality and passes their URIs to messageFinishJPG_forshare.
	 */
	private Handler messageFinishCalJPGSize = new Handler()

	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			try
			{
				if (progressdPDF.isShowing())
					progressdPDF.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Created fresh each time the dialog is shown and captured by the worker thread, which
			// fills it and then hands the same list over in the Message.
			final ArrayList<Uri> imageUris = new ArrayList<Uri>();

			final String[] items =
			{
					"Small (" + String.format("%.1f", smallSize)
							+ unitFileSmall + ")",
					"Medium (" + String.format("%.1f", mediumSize)
							+ unitFileMedium + ")",
					"Large (" + String.format("%.1f", largeSize)
							+ unitFileLarge + ")",
					"Actual Size (" + String.format("%.1f", actualSize)
							+ unitFileActual + ")" };

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Image Quality options");
			builder.setItems(items,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								final int item)
						{
							progressdPDF = ProgressDialog.show(mContext, "",
									"Loading...");
							new Thread()
							{
								public void run()
								{
									// item is final so the anonymous thread can read it; it keeps
									// the dialog order 0 Small, 1 Medium, 2 Large, 3 Actual.
									switch (item)
									{
									case 0:
										for (List<Content> list : contentMultiSelectList)
										{
											for (Content content : list)
											{
												// A failure on one content is logged and that image
												// is left out; the others are still shared.
												try
												{
													Bitmap smallbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath,	4);
													File fileTemp = new File(ScandockPublic.tempPath+ File.separator	+ content.contentName);
													FileOutputStream fos = new FileOutputStream(fileTemp);
													smallbmp.compress(Bitmap.CompressFormat.JPEG,80, fos);
													fos.flush();
													fos.close();
													smallbmp.recycle();

													imageUris.add(Uri.fromFile(fileTemp));
												}
												catch (FileNotFoundException e)
												{
													e.printStackTrace();
												}
												catch (IOException e)
												{
													e.printStackTrace();
												}
											}
										}
										break;
									case 1:
										for (List<Content> list : contentMultiSelectList)
										{
											for (Content content : list)
											{
												try
												{
													Bitmap mediumbmp = ImageProcessing.resizeInSampleRatio(content.contentProcessPath, 2);
													File fileTemp = new File(ScandockPublic.tempPath + File.separator+ content.contentName);
													FileOutputStream fos = new FileOutputStream(fileTemp);
													mediumbmp.compress(Bitmap.CompressFormat.JPEG,80, fos);
													fos.flush();
													fos.close();
													mediumbmp.recycle();

													imageUris.add(Uri.fromFile(fileTemp));
												}
												catch (FileNotFoundException e)
												{
													e.printStackTrace();
												}
												catch (IOException e)
												{
													e.printStackTrace();
												}
											}
										}
										break;
									case 2:
										for (List<Content> list : contentMultiSelectList)
										{
											for (Content content : list)
											{
												try
												{
													Bitmap largebmp = BitmapFactory.decodeFile(content.contentProcessPath);
													File fileTemp = new File(ScandockPublic.tempPath + File.separator + content.contentName);
													FileOutputStream fos = new FileOutputStream(fileTemp);
													largebmp.compress(Bitmap.CompressFormat.JPEG,90, fos);
													fos.flush();
													fos.close();
													largebmp.recycle();
													imageUris.add(Uri.fromFile(fileTemp));
												}
												catch (FileNotFoundException e)
												{
													e.printStackTrace();
												}
												catch (IOException e)
												{
													e.printStackTrace();
												}
											}
										}
										break;
									// Actual shares the stored files directly: the processed image
									// if it exists, otherwise the file at contentPath.
									case 3:
										for (List<Content> contents : contentMultiSelectList)
											for (Content content : contents)
											{
												File file = new File(content.contentProcessPath);
												if (file.exists())
													imageUris.add(Uri.fromFile(file));
												else
												{
													File file1 = new File(content.contentPath);
													imageUris.add(Uri.fromFile(file1));
												}
											}
										break;
									}

									// The list travels as msg.obj because the chooser must be
									// started from the handler's thread.
									Message msg = new Message();
									msg.obj = imageUris;

									messageFinishJPG_forshare.sendMessage(msg);
								}
							}.start();
						}
					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i)
						{

						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Receives clicks from every ImageGroup that getView creates.
	 */
	protected ImageGroup.ImageGroupEventListener imageGroupEventListener = new ImageGroup.ImageGroupEventListener()
	{
		@Override
		public void onClickImageGroup(ImageGroup imgGroup)
		{
			// In multi-select mode a tap toggles the group: removes it if an entry with the same
			// group id is present, otherwise adds it.
			if (multiSelect == true)
			{
				if (contentMultiSelectList == null)
					contentMultiSelectList = new ArrayList<List<Content>>();

				boolean hasContent = false;

				for (List<Content> contents : contentMultiSelectList)
				{
					if (imgGroup.getContents().get(0).contentGroupId == contents.get(0).contentGroupId)
					{
						// Removing during the for-each is followed at once by break, so the
						// iteration never continues over the changed list.
						contentMultiSelectList.remove(contents);
						imgGroup.ivSelected.setVisibility(View.INVISIBLE);
						hasContent = true;
						break;
					}
					// Reset on every non-matching entry, so hasContent ends true only when the
					// loop left through break.
					hasContent = false;
				}
				if (!hasContent)
				{
					contentMultiSelectList.add(imgGroup.getContents());
					imgGroup.ivSelected.setVisibility(View.VISIBLE);
				}

				// The count shown is the number of groups, not of pages.
				textCountView.setText(String.format("%d Selected",
						contentMultiSelectList.size()));
			}
			else
			{
				// Outside multi-select mode a tap opens the viewer at this group within its
				// section.
				singleSelected(imgGroup.groupIndex, imgGroup.libraryIndex);
			}
		}

		// A long click opens a rename dialog prefilled with the group's current name.
		@Override
		public void onLongClickImageGroup(ImageGroup imgGroup)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			alert.setTitle("Edit name group");

			// The group id is captured before the dialog opens, because the Ok handler runs later.
			final int currentGroupId = imgGroup.getContents().get(0).contentGroupId;

			input = new EditText(mContext);
			alert.setView(input);

			input.setText(imgGroup.tvImageName.getText());
			input.setFocusableInTouchMode(true);
			input.requestFocus();
			// The keyboard is requested after 100 ms, once the dialog's edit box can take input.
			input.postDelayed(showKeyboard, 100);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String value = input.getText().toString();

					// An empty name is rejected with a toast and the database is left unchanged.
					if (value.length() > 0)
					{
						// Letters, digits, dot, question mark and space only: "Tax 2.0?" passes,
						// "Tax_2" does not.
						if (value.matches("[a-zA-Z0-9.? ]*"))
						{
							dbAdapter.open();
							dbAdapter.updateNameGroup("" + currentGroupId,
									value);
							dbAdapter.close();
							updateLibrary();
						}
						else
						{
							Toast.makeText(
									getContext(),
									"Please input name only a-z, A-Z and 0-9",
									Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(getContext(), "Please input name.",
								Toast.LENGTH_SHORT).show();
					}
					
					// The keyboard is hidden in every branch, whether or not the rename was saved.
					if (input != null)
					{
						InputMethodManager imanager = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imanager.hideSoftInputFromWindow(input.getWindowToken(),
								0);
					}
				}
			});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Canceled.
						}
					});

			alert.show();
		}
	};

	/**
	 * Posted by the rename dialog; it shows the soft keyboard for the current input field.
	 */
	private Runnable showKeyboard = new Runnable()
	{
		@Override
		public void run()
		{
			InputMethodManager keyboard = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.showSoftInput(input, 0);
		}
	};

	/**
	 * ViewDocsActivity receives the section's groups through a static field that must be set
	 * before startActivity; only the two indices go in the Intent.
	 */
	private void singleSelected(int currentGroup, int libraryIndex)
	{
		ViewDocsActivity.listGroupContent = listOfGroupContent.get(libraryIndex);
		intent = new Intent(mContext, ViewDocsActivity.class);
		intent.putExtra("current-group", currentGroup);
		intent.putExtra("library-index", libraryIndex);
		mActivity.startActivity(intent);
		ScandockPublic.stateViewdoc = true;
		mActivity.overridePendingTransition(R.anim.push_right_in,R.anim.slide_outleft);
	}

	/**
	 * Rebuilds the whole adapter from the database on every call, applying the saved order mode
	 * and regrouping each section into rows.
	 */
	public void updateLibrary()
	{
		Object[] objects = ScandockPublic.updateContents(mContext);
		// objects[0] is the ordered list of section keys and objects[1] maps each key to its
		// groups; every key must be present in the map.
		List<String> sortKey = (List<String>) objects[0];
		Map<String, ArrayList<List<Content>>> dictionary = (Map<String, ArrayList<List<Content>>>) objects[1];

		LibraryAdapter mAdapter = new LibraryAdapter(mContext);
		listOfGroupContent = new ArrayList<List<List<Content>>>();
		// Read here, before any section, as Order stores through it even when no group exists.
		sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		for (String key : sortKey)
		{
			// Empty sections are skipped for both the adapter and listOfGroupContent, so their
			// indices stay aligned.
			if (dictionary.get(key).size() != 0)
			{
				List<List<Content>> list = dictionary.get(key);
				// Mode 1 sorts by the first content's contentType, highest first, directly in the
				// list held by the map; mode 0 keeps the order the map supplied.
				if (sharedPrefs.getInt("order_mode", 0) == 1)
				{
					Collections.sort(list, new Comparator<List<Content>>()
					{
						@Override
						public int compare(List<Content> lhs,
								List<Content> rhs)
						{
							// Subtracting lhs from rhs gives descending order: with lhs type 1 and
							// rhs type 3 the result is 2, so the type-3 group comes first.
							return rhs.get(0).contentType
									- lhs.get(0).contentType;
						}
					});
				}
				// Split the groups of this section into rows of up to three
				List<List<List<Content>>> itemsList = new ArrayList<List<List<Content>>>();
				for (int i = 0; i < list.size(); i += 3)
				{
					// Groups below the last multiple of three form full rows, and the remainder
					// makes one final row. With 7 groups: i=0 and i=3 give rows of three, i=6
					// gives a row of one. With 5 groups: i=0 gives three, i=3 gives two.
					if (i < (list.size() - (list.size() % 3)))
					{
						List<List<Content>> groups = new ArrayList<List<Content>>();
						groups.add(list.get(i));
						groups.add(list.get(i + 1));
						groups.add(list.get(i + 2));
						itemsList.add(groups);
					}
					else if ((list.size() % 3) == 2)
					{
						List<List<Content>> groups = new ArrayList<List<Content>>();
						groups.add(list.get(i));
						groups.add(list.get(i + 1));
						itemsList.add(groups);
					}
					else if ((list.size() % 3) == 1)
					{
						List<List<Content>> groups = new ArrayList<List<Content>>();
						groups.add(list.get(i));
						itemsList.add(groups);
					}
				}
				// The header holds the key and the section's group count as a string.
				mAdapter.addSeparatorItem(new String[]
				{ key, String.format("%d", dictionary.get(key).size()) });
				// All rows of the section go into a single item, so each section takes exactly two
				// adapter positions; getView depends on this when it divides position by 2.
				mAdapter.addItem(itemsList);
				listOfGroupContent.add(list);
			}
		}

		listView = (ListView) findViewById(R.id.library_listView);
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Mixes header entries (String arrays) and section entries (lists of rows) in one list; a
	 * position's type comes from whether it was recorded as a separator.
	 */
	public class LibraryAdapter extends BaseAdapter
	{
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		private LayoutInflater mInflater = null;
		private Context mContext;
		/**
		 * Positions in mData that hold headers.
		 */
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
		private List<Object> mData = new ArrayList<Object>();

		public LibraryAdapter(Context context)
		{
			mContext = context;
			mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(List<List<List<Content>>> item)
		{
			mData.add(item);
			notifyDataSetChanged();
		}

		public void addSeparatorItem(String[] item)
		{
			mData.add(item);
			// Records the index of the entry just added.
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position)
		{
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR: TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount()
		{
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new view is inflated on every call and convertView is never reused, so each call
			// builds fresh ImageGroups.
			int type = getItemViewType(position);
			switch (type)
			{
			case TYPE_ITEM:
				ViewItem holder = new ViewItem();
				convertView = mInflater.inflate(R.layout.library_listview_list,	null);
				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.library_listview_item);
				int i = 0;
				// The item is the section's list of rows; each row becomes its own LinearLayout,
				// which lays its groups out horizontally by default.
				for (List<List<Content>> groupslist : (List<List<List<Content>>>) getItem(position))
				{
					LinearLayout ll = new LinearLayout(mContext);
					Iterator<List<Content>> it = new LinkedList<List<Content>>(groupslist).iterator();
					while (it.hasNext())
					{
						List<Content> group = it.next();
						ImageGroup imgGroup = new ImageGroup(mContext, group);
						// Each section takes two positions: a header and one row item
						imgGroup.libraryIndex = position / 2;
						// i counts across all rows of the section, so it is the group's index
						// within the section's list; for example, the first group of the second
						// row gets 3.
						imgGroup.groupIndex = i;
						imgGroup.tvImageName.setText(group.get(0).contentGroupName);
						imgGroup.tvCount.setText(String.format("%d",group.size()));
						// Groups already in the selection get their mark shown again, because the
						// view was just rebuilt.
						for (List<Content> contentList : contentMultiSelectList)
							if (group.get(0).contentGroupId == contentList.get(0).contentGroupId)
							{
								imgGroup.ivSelected.setVisibility(View.VISIBLE);
								break;
							}
						imgGroup.setListener(imageGroupEventListener);
						// The thumbnail of the group's first content represents the group; if the
						// file cannot be read, the image is left unset.
						File imgFile = new File(group.get(0).contentThumbnailPath);
						try
						{
							FileInputStream is = new FileInputStream(imgFile);
							Bitmap bm = BitmapFactory.decodeStream(is);
							is.close();
							imgGroup.ibImage.setImageBitmap(bm);
						}
						catch (IOException e)
						{

						}
						ll.addView(imgGroup);
						i++;
					}
					holder.linearLayout.addView(ll);

				}
				break;
			case TYPE_SEPARATOR:
				ViewHeader header = new ViewHeader();
				convertView = mInflater.inflate(R.layout.library_listview_header,null);
				header.tvName = (TextView) convertView.findViewById(R.id.library_header_name);

				String key = ((String[]) getItem(position))[0];
				// Relative keys are shown as they are, followed by the count.
				if (("Today".equals(key) || "Yesterday".equals(key) || "Lastweek".equals(key)))
					header.tvName.setText(key + " (" + ((String[])getItem(position))[1] + ")");
				else
				{
					// Any other key is read as a month number and year and shown with the full
					// month name, for example month "03" becomes "March".
					SimpleDateFormat format = new SimpleDateFormat("MM yyyy");
					Date parsedDate = null;
					try
					{
						parsedDate = format.parse(key);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}

					String date = new SimpleDateFormat("MMMMMMMMM yyyy").format(parsedDate);
					header.tvName.setText(date + " (" + ((String[]) getItem(position))[1]+ ")");
				}
				break;
			}

			return convertView;
		}
	}

	/**
	 * Holds the row container of an item view; a new one is made on each getView call.
	 */
	private static class ViewItem
	{
		public LinearLayout linearLayout;
	}

	/**
	 * Holds the title view of a header.
	 */
	private static class ViewHeader
	{
		public TextView tvName;
	}
}
