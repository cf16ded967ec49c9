/*
 * Shows a numbered list of alternative stream links for one media item and opens the player on the
 * chosen one. Every value comes from the launching intent's extras, with LinkList holding a JSON
 * array of link strings. Rows are labelled "Link 1", "Link 2" and so on, and the clicked row
 * position indexes the array. Player type, control, headers and user agent are passed unchanged to
 * PlayerLauncher.
 */
package com.lannerel.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannerel.pro.R;
import com.lannerel.pro.util.AppUtils;
import com.lannerel.pro.util.PlayerLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Links extends AppCompatActivity {

	/**
	 * Copied from intent extras in onCreate and forwarded unchanged to PlayerLauncher on each
	 * click.
	 */
	private String mediaNo, mediaName, playerType, playerControl, headers, userAgent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_links);
		
		AppUtils.setTranslucentStatusBar(true, getWindow());
		
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
			actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
		
		Intent data = getIntent();
		
		mediaNo = data.getStringExtra("MediaNo");
		mediaName = data.getStringExtra("MediaName");
		final String links = data.getStringExtra("LinkList");
		playerType = data.getStringExtra("PlayerType");
		playerControl = data.getStringExtra("PlayerControl");
		headers = data.getStringExtra("Headers");
		userAgent = data.getStringExtra("UserAgent");
		
		setTitle(mediaName);
		
		// If LinkList is absent or not a JSON array, the exception is printed and no adapter is
		// set.
		try {
			final JSONArray linkList = new JSONArray(links);
			List<String> menuItems = new ArrayList<String>();
			// Labels are 1-based while positions are 0-based: a 3-element array gives "Link 1" to
			// "Link 3", and tapping "Link 1" (position 0) launches element 0.
			for (int i=1; i<=linkList.length(); i++)
			{
				menuItems.add("Link " + i);
			}
			
			String[] linkItems = menuItems.toArray(new String[menuItems.size()]);
			ArrayAdapter<String> linkAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, linkItems);
			
			ListView linkListView = findViewById(R.id.linkList);
			linkListView.setAdapter(linkAdapter);
			linkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
					{
						try
						{
                            PlayerLauncher.launch(Links.this, playerType, playerControl, mediaNo, mediaName, linkList.getString(position), headers, userAgent);
                        }
						catch (Exception e) {
							e.printStackTrace();
						}
					}});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
