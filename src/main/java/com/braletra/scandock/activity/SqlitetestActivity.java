package com.braletra.scandock.activity;

import android.app.Activity;
import android.os.Bundle;

import com.braletra.scandock.database.DBAdapter;

/**
 * Opens the database adapter when created and closes it when destroyed. No content view is set,
 * so the screen stays empty.
 */
public class SqlitetestActivity extends Activity {

	// Variable
	private DBAdapter dbAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set Adapter
		dbAdapter = new DBAdapter(this);
		dbAdapter.open();

	}

	@Override
	protected void onDestroy() {
		dbAdapter.close();
		super.onDestroy();
	}
}
