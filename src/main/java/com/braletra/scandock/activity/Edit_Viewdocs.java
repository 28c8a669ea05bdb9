/*
 * Lets the user drag the pages of one document into a new order and writes that order straight to
 * the database. onCreate takes the content list from the intent and copies each item's fields,
 * plus its enhancement and IQ data read from the database, into parallel lists indexed by original
 * position. indexlist maps each displayed position to one of those original indexes. Each drop
 * moves the adapter item and the indexlist entry, then rewrites every row. Ending the action mode
 * rebuilds the grouped library content, hands the chosen group to
 * ViewDocsActivity.listGroupContent and goes back.
 */
package com.braletra.scandock.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.braletra.scandock.R;
import com.braletra.scandock.data.Content;
import com.braletra.scandock.data.ScandockPublic;
import com.braletra.scandock.database.DBAdapter;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class Edit_Viewdocs extends MainActivity {

    /**
     * Handle of the action mode started in onCreate; ending that mode is what passes the result to
     * the viewer and leaves.
     */
    private ActionMode mEditMode;

    private ImageviewAdapter adapter;

    private List<Content> mContents;
    private DBAdapter dbAdapter = null;
    /**
     * Which library group to pass back to the viewer; a negative value means the document came
     * from the home list.
     */
    private int library_index = 0;

    /**
     * Current display order as original indexes; it starts as 0,1,2,... and is the only one of
     * these lists that drops change.
     */
    private ArrayList<Integer> indexlist = new ArrayList<Integer>();
    /**
     * Row ids in original order; they are never reordered, so slot i keeps the same id while its
     * data changes.
     */
    private ArrayList<Integer> contentIdlist = new ArrayList<Integer>();
    private ArrayList<String> contentNamelist = new ArrayList<String>();
    private ArrayList<String> imagenamelist = new ArrayList<String>();
    private ArrayList<Boolean> hasIqlist = new ArrayList<Boolean>();
    private ArrayList<Integer> typelist = new ArrayList<Integer>();
    private ArrayList<Integer> enhancementlist = new ArrayList<Integer>();
    private ArrayList<String> crop_positonList = new ArrayList<String>();
    private ArrayList<String> iqDatalist = new ArrayList<String>();
    private List<List<List<Content>>> listOfGroupContent = new ArrayList<List<List<Content>>>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_edit_viewdocs);
	this.getWindow()
		.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	DragSortListView lv = (DragSortListView) findViewById(R.id.listedit);
	lv.setDropListener(onDrop);
	dbAdapter = new DBAdapter(this);
	// The adapter wraps this same list, so moving items in the adapter reorders it too.
	mContents = (List<Content>) getIntent()
		.getSerializableExtra("listGroupContent");
	library_index = this.getIntent().getExtras().getInt("library-index");
	adapter = new ImageviewAdapter(mContents);
	lv.setAdapter(adapter);
	mEditMode = startActionMode(new AnActionModeEdit());
	dbAdapter.open();
	// Snapshot taken once: later drops copy from these lists, not from rows already rewritten by
	// an earlier drop.
	for (int i = 0; i < mContents.size(); i++) {
	    indexlist.add(i);
	    contentIdlist.add(mContents.get(i).contentId);
	    contentNamelist.add(mContents.get(i).contentName);
	    imagenamelist.add(mContents.get(i).contentImageName);
	    hasIqlist.add(mContents.get(i).contentHasImageIq);
	    typelist.add(mContents.get(i).contentType);
	    crop_positonList.add(mContents.get(i).contentCropPosition);
	    enhancementlist.add(dbAdapter
		    .queryEnhancement(mContents.get(i).contentId));
	    iqDatalist.add(dbAdapter.queryIqData(mContents.get(i).contentId));
	}
	dbAdapter.close();
    }

    @Override
    protected void onPause() {
	super.onPause();
	this.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
	// Marks shared state in ScandockPublic before normal back handling; onDestroyActionMode also
	// leaves through here.
	ScandockPublic.stateViewdoc = true;
	ScandockPublic.stateUpdateViewdoc = true;
	super.onBackPressed();
    }

    private class ImageviewAdapter extends ArrayAdapter<Content> {
	public ImageviewAdapter(List<Content> contents) {
	    super(Edit_Viewdocs.this, R.layout.layout_tab_item,
		    R.id.textView1, contents);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = super.getView(position, convertView, parent);
	    // A new row view is only returned when convertView was not reused, so the holder is
	    // attached once per row view and read back on reuse.
	    if (v != convertView && v != null) {
		ViewHolder holder = new ViewHolder();
		holder.image = (ImageView) v.findViewById(R.id.imageview);
		holder.no_image = (TextView) v.findViewById(R.id.textView_no);
		v.setTag(holder);
	    }
	    ViewHolder holder = (ViewHolder) v.getTag();
	    // Decodes the thumbnail file on each bind; the label shows the 1-based position, e.g. "1"
	    // for position 0.
	    holder.image.setImageBitmap(BitmapFactory.decodeFile(getItem(position).contentThumbnailPath));
	    holder.no_image.setText("" + (position + 1));
	    return v;
	}
    }

    private class ViewHolder {
	public ImageView image;
	public TextView no_image;
    }

    // Rewrites the database rows in the new order: each original content id
    // receives the data of the item now shown at its position.
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
	@Override
	public void drop(int from, int to) {
	    // Example with three pages dragged from 0 to 2: indexlist goes from [0,1,2] to [1,2] to
	    // [1,2,0], so the first id gets page 1's data, the second page 2's and the third page 0's.
	    if (from != to) {
		Content item = adapter.getItem(from);
		adapter.remove(item);
		adapter.insert(item, to);
		int ite = indexlist.get(from);
		indexlist.remove(from);
		indexlist.add(to, ite);
		if (dbAdapter != null) {
		    dbAdapter.open();
		    for (int i = 0; i < contentIdlist.size(); i++) {
			dbAdapter.updateContentName(contentIdlist.get(i),
				contentNamelist.get(indexlist.get(i)));
			// The image name follows the content name for type 1; other types keep the
			// stored image name of their item (a multi scan's whole photo).
			if (typelist.get(indexlist.get(i)) == 1) {
			    dbAdapter.updateImageName(contentIdlist.get(i),
				    contentNamelist.get(indexlist.get(i)));
			} else {
			    dbAdapter.updateImageName(contentIdlist.get(i),
				    imagenamelist.get(indexlist.get(i)));
			}
			dbAdapter
				.updateHasIq(
					contentIdlist.get(i),
					hasIqlist.get(indexlist.get(i))
						.booleanValue() ? 1 : 0);
			dbAdapter.updateType(contentIdlist.get(i),
				typelist.get(indexlist.get(i)));
			dbAdapter.updateEnhancement(contentIdlist.get(i),
				enhancementlist.get(indexlist.get(i)));
			if (crop_positonList.get(indexlist.get(i)) != null) {
			    dbAdapter.updateCropPosition(contentIdlist.get(i),
				    crop_positonList.get(indexlist.get(i)));
			} else {
			    dbAdapter
				    .updateCropPosition(contentIdlist.get(i),
					    null);
			}
			// IQ data is written only for items flagged as having it; the others get null.
			if (hasIqlist.get(indexlist.get(i))) {
			    dbAdapter.updateIqData(contentIdlist.get(i),
				    iqDatalist.get(indexlist.get(i)));
			} else {
			    dbAdapter.updateIqData(contentIdlist.get(i), null);
			}
		    }
		    dbAdapter.close();
		}
	    }
	}
    };

    private final class AnActionModeEdit implements ActionMode.Callback {

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    // Returning true lets the mode start with an empty menu; clicks on its items do nothing.
	    return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	    // Rebuilds listOfGroupContent from the database so it reflects the new order;
	    // library_index must be within its size, or -1 for a viewer opened from home.
	    updateContent();
	    dbAdapter.open();
	    ViewDocsActivity.listGroupContent = library_index < 0 ? dbAdapter.queryAllHomeContent() : listOfGroupContent
		    .get(library_index);
	    dbAdapter.close();
	    onBackPressed();
	}
    }

    public void updateContent() {
	// The first array entry is the ordered list of keys and the second maps each key to its
	// groups. Only keys with at least one group are added, in key order, so library_index counts
	// non-empty groups only.
	Object[] objects = ScandockPublic.updateContents(this);
	@SuppressWarnings("unchecked")
	List<String> sortKey = (List<String>) objects[0];
	@SuppressWarnings("unchecked")
	Map<String, ArrayList<List<Content>>> dictionary = (Map<String, ArrayList<List<Content>>>) objects[1];
	listOfGroupContent = new ArrayList<List<List<Content>>>();

	for (final String key : sortKey) {
	    if (dictionary.get(key).size() != 0) {
		List<List<Content>> list = dictionary.get(key);
		// With order_mode 1, groups are sorted by the type of their first content, higher types
		// first; e.g. a group starting with type 2 comes before one of type 1. The sort reorders
		// the list held in the map itself.
		if (PreferenceManager
			.getDefaultSharedPreferences(Edit_Viewdocs.this).getInt(
				"order_mode", 0) == 1) {
		    Collections.sort(list, new Comparator<List<Content>>() {
			@Override
			public int compare(List<Content> arg0,
				List<Content> arg1) {
			    return arg1.get(0).contentType
				    - arg0.get(0).contentType;
			}
		    });
		}
		List<List<List<Content>>> itemsList = new ArrayList<List<List<Content>>>();
		for (int i = 0; i < list.size(); i = i + 3) {
		    if (i < list.size() - list.size() % 3) {
			List<List<Content>> groups = new ArrayList<List<Content>>();
			groups.add(list.get(i));
			groups.add(list.get(i + 1));
			groups.add(list.get(i + 2));
			itemsList.add(groups);
		    } else if (list.size() % 3 == 2) {
			List<List<Content>> groups = new ArrayList<List<Content>>();
			groups.add(list.get(i));
			groups.add(list.get(i + 1));
			itemsList.add(groups);
		    } else if (list.size() % 3 == 1) {
			List<List<Content>> groups = new ArrayList<List<Content>>();
			groups.add(list.get(i));
			itemsList.add(groups);
		    }
		}
		listOfGroupContent.add(list);
	    }
	}
    }
}
