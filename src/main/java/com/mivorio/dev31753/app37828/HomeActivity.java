/*
 * Lists the home screen titles from a string array and starts the activity whose class name sits
 * at the same position in a second array.
 */
package com.mivorio.dev31753.app37828;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen: lists the top-level screens by title and opens the one tapped.
 */
public class HomeActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_screen_titles)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The tapped position indexes the class name array, so both arrays need the same length
		// and order.
		String className = getResources().getStringArray(R.array.home_screen_classes)[position];
		startActivity(new Intent().setClassName(this, className));
	}
}
