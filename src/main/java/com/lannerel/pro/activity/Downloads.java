/*
 * Lists recordings stored as subdirectories of a "Records" folder in the app storage directory,
 * newest first, and lets the user play, rename or delete each one. onCreate reads each
 * subdirectory's info.txt JSON into a RecordItem and deletes folders that have none. It then
 * attaches click and long-click listeners to the list, and the click menu's remove entry reuses
 * the long-click confirmation. While the popup player service runs, a click only stops that
 * service and blocks further clicks for three seconds. The options menu adds a search view that
 * filters the adapter, and back or up finishes with a slide animation.
 */
package com.lannerel.pro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lannerel.pro.R;
import com.lannerel.pro.adapter.RecordItem;
import com.lannerel.pro.adapter.RecordAdapter;
import com.lannerel.pro.util.AppUtils;
import com.lannerel.pro.util.FileUtils;
import com.lannerel.pro.util.PlayerLauncher;
import com.lannerel.pro.playertype.BackgroundPlayer;
import com.lannerel.pro.playertype.PopupPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloads extends AppCompatActivity {

	/**
	 * Adapter over records; the search view filters through it and the rename action refreshes it.
	 */
	private RecordAdapter adapter;
	private MenuItem searchItem;
    /**
     * Text field of the most recently shown rename dialog, read by that dialog's OK button.
     */
    private EditText renameField = null;
	private SharedPreferences prefs;
    /**
     * Records in newest-first order; click handlers look entries up in this list by row position.
     */
    private List<RecordItem> records = new ArrayList<RecordItem>();
	/**
	 * False for 3 seconds after the popup player is stopped, so clicks in that window do nothing.
	 */
	private boolean playerReady = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = getSharedPreferences("DB", MODE_PRIVATE);
		setContentView(R.layout.activity_downloads);
		
		AppUtils.setTranslucentStatusBar(true, getWindow());
		
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
			actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
		
		// "error" means no storage directory; the user gets a toast and the activity finishes.
		final String sdCardPath = FileUtils.getStorageDir(this);
		if (!sdCardPath.equals("error"))
		{
			// getSubDir uses the same "error" signal; in that case the activity finishes without a
			// message.
			String recordsDir = FileUtils.getSubDir(sdCardPath, "Records");
			if (!recordsDir.equals("error"))
			{
				File[] list = new File(recordsDir).listFiles();
				// Sorts by modification time, newest first. If f1 was modified at 100 and f2 at
				// 200, diff is 100, the result is 1, and f2 goes first. Returning only the sign
				// keeps a large long difference from overflowing an int.
				Arrays.sort(list, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							return compareFiles((File)o1, (File)o2);
						}

						public int compareFiles(File f1, File f2)
						{
							long diff = f2.lastModified() - f1.lastModified();
							return diff == 0 ? 0 : diff > 0 ? 1 : -1;
						}
					});
				
				for (File file : list)
				{
					// Plain files in Records are skipped; only directories can be recordings.
					if (file.isDirectory())
					{
						File infoFile = new File(file.getAbsolutePath() + "/info.txt");
						if (infoFile.exists())
						{
							String infoText = FileUtils.readFile(infoFile.getAbsolutePath());
							try {
								// info.txt must contain RecordNo, RecordName, Description,
								// RecordDate and PlaylistFile. A missing key or bad JSON skips the
								// folder but leaves it on disk.
								JSONObject record = new JSONObject(infoText);
								String recordNo = record.getString("RecordNo");
								String recordName = record.getString("RecordName");
								String recordDescription = record.getString("Description");
								String recordDate = record.getString("RecordDate");
								// The thumbnail is expected as thumb.jpg beside info.txt.
								String recordThumb = file.getAbsolutePath() + "/thumb.jpg";
                                String recordPath = record.getString("PlaylistFile");

								records.add(new RecordItem(recordNo, recordName, recordDescription, recordDate, recordThumb, recordPath));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						else
						{
							// A directory without info.txt is deleted entirely.
							FileUtils.deleteDirectory(infoFile.getParent());
						}
					}
				}

                adapter = new RecordAdapter(Downloads.this, records);
				ListView recordList = findViewById(R.id.recordList);
				recordList.setAdapter(adapter);
                // The empty view shows when no record was loaded.
                recordList.setEmptyView(findViewById(R.id.recordListEmpty));
				recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
							// The clicked record is not opened in this branch. The popup player is
							// stopped and clicks are ignored for 3 seconds, so the user has to tap
							// again.
							if (AppUtils.isServiceRunning(Downloads.this, PopupPlayer.class))
                            {
                                playerReady = false;

                                stopService(new Intent(Downloads.this, PopupPlayer.class));
                                Toast.makeText(Downloads.this, getString(R.string.standoutplayer_Shutdown), Toast.LENGTH_LONG).show();

                                new Handler().postDelayed(new Runnable() {
                                        @Override public void run() {
                                            playerReady = true;
                                        }}, 3000);
                            }
                            else if (playerReady)
                            {
								// Stops any background playback before the menu can start another
								// player.
								stopService(new Intent(Downloads.this, BackgroundPlayer.class));
								
                                // Strips the current storage path from the stored PlaylistFile and
                                // prepends it again, so both absolute and storage-relative stored
                                // paths resolve under sdCardPath. If the file doesn't exist, the
                                // click does nothing.
                                File verifyFile = new File(sdCardPath + records.get(position).getPlaylistFile().replace(sdCardPath, ""));
                                if (verifyFile.exists())
                                {
                                    final String file = verifyFile.getAbsolutePath();
                                    
                                    if (verifyFile.getAbsolutePath().contains("playlist.m3u8"))
                                    {
                                        // HLS playlists of every record except the one numbered in
                                        // the RecordMediaNo preference get an #EXT-X-ENDLIST tag
                                        // if they lack one. That tag marks the playlist as
                                        // complete rather than live.
                                        if (!records.get(position).getNo().equals(prefs.getString("RecordMediaNo", "")))
                                        {
                                            if (!FileUtils.readFile(file).contains("#EXT-X-ENDLIST"))
                                            {
                                                FileUtils.appendToFile(file, "#EXT-X-ENDLIST");
                                            }
                                        }
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(Downloads.this);
                                    builder.setTitle(records.get(position).getName());
    								// Item order matters: the switch maps 0 to play, 1 to play
    								// with, 2 to popup, 3 to background, 4 to rename and 5 to
    								// remove.
    								List<String> menuItems = new ArrayList<String>();
    								menuItems.add(getString(R.string.open_menu_Play));
                                    menuItems.add(getString(R.string.open_menu_PlayWith));
                                    menuItems.add(getString(R.string.open_menu_PopupPlay));
                                    menuItems.add(getString(R.string.open_menu_BackgroundPlay));
                                    menuItems.add(getString(R.string.open_menu_Rename));
    								menuItems.add(getString(R.string.open_menu_Remove));
    								builder.setItems(menuItems.toArray(new CharSequence[menuItems.size()]), new DialogInterface.OnClickListener() {
    										public void onClick(DialogInterface dialog, int which) {
    											switch (which) {
                                                    case 0:
                                                        PlayerLauncher.launch(Downloads.this, "mainplayer", "true", records.get(position).getNo(), records.get(position).getName(), file, null, null);
                                                        break;
    												case 1:
                                                        // Offers the file to other apps through the
                                                        // FileProvider authority packageName +
                                                        // ".fileprovider" with read permission granted. If
                                                        // that throws, for instance when no app can handle
                                                        // it, the built-in main player is used instead.
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                                            intent.setDataAndType(FileProvider.getUriForFile(Downloads.this, getPackageName() + ".fileprovider", new File(file)), "video/*");
                                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            startActivity(intent);
                                                        } catch(Exception e) {
                                                            PlayerLauncher.launch(Downloads.this, "mainplayer", "true", records.get(position).getNo(), records.get(position).getName(), file, null, null);
                                                        }
    												    break;
                                                    case 2:
										                PlayerLauncher.launch(Downloads.this, "popupplayer", "true", records.get(position).getNo(), records.get(position).getName(), file, null, null);
										                break;
                                                    case 3:
                                                        PlayerLauncher.launch(Downloads.this, "backgroundplayer", "true", records.get(position).getNo(), records.get(position).getName(), file, null, null);
                                                        break;
		    										case 4:
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(Downloads.this);
			    	    							    builder.setView(R.layout.dialog_rename);
                                                        builder.setCancelable(true);
                                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    // Updates the in-memory name and the list at once,
                                                                    // then rewrites info.txt with the same fields and
                                                                    // the new name. If info.txt is missing or can't be
                                                                    // deleted, only the displayed name changes, and the
                                                                    // folder and playlist path are never renamed.
                                                                    String newName = renameField.getText().toString().trim();
                                                                    records.get(position).setName(newName);
                                                                    adapter.notifyDataSetChanged();
                                                                    String filePath = new File(file).getParent() + "/info.txt";
                                                                    File fileInfo = new File(filePath);
                                                			        if (fileInfo.exists())
                                                                    {
                                                                        if(fileInfo.delete())
                                                                        {
                                                                            JSONObject record = new JSONObject();
                                                                            try {
                                                                                record.put("RecordNo", records.get(position).getNo());
                                                                                record.put("RecordName", newName);
                                                                                record.put("Description", records.get(position).getDescription());
                                                                                record.put("RecordDate", records.get(position).getDate());
                                                                                record.put("PlaylistFile", records.get(position).getPlaylistFile());
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }

                                                                            FileUtils.writeFile(filePath, record.toString());
                                                                        }
                                                                    }
                                                                }});
                                                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    // Nothing!
                                                                }});
                                                        AlertDialog renameDialog = builder.create();
                                                        renameDialog.show();

                                                        // The dialog's content view exists only after
                                                        // show(), so the field is looked up afterwards and
                                                        // pre-filled with the current name.
                                                        renameField = renameDialog.findViewById(R.id.Rename);
                                                        renameField.setText(records.get(position).getName());
                                                        break;
		    										case 5:
		    									    	// Reuses the long-click handler, which shows the
		    									    	// delete confirmation.
		    									    	view.performLongClick();
		    										    break;
											    	default:break;
    											}

    										}
    									});
    					
    								AlertDialog alert = builder.create();
    								alert.show();
                                }
                            }
						}
					});
				
				recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
							// Both buttons share this listener, and only the positive button
							// deletes.
							DialogInterface.OnClickListener remove = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE)
									{
										// Deletes the whole record folder containing the playlist,
										// then restarts this activity so the list is reloaded from
										// disk.
										FileUtils.deleteDirectory(new File(sdCardPath + records.get(position).getPlaylistFile().replace(sdCardPath, "")).getParent());
										startActivity(new Intent(Downloads.this, Downloads.class));
										finish();
									}
								}
							};

							AlertDialog.Builder builder = new AlertDialog.Builder(Downloads.this);
							builder.setTitle(getString(R.string.records_remove_Title));
							builder.setMessage(getString(R.string.records_remove_Message));
							builder.setPositiveButton(getString(R.string.records_remove_Positive), remove);
							builder.setNegativeButton(getString(R.string.records_remove_Negative), remove);
							AlertDialog dialog = builder.create();
							dialog.show();
							
							// Returning true consumes the long press, so the item click doesn't
							// also fire.
							return true;
						}
					});
			}
			else
			{
				finish();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.records_NoSdCard), Toast.LENGTH_LONG).show();
			finish();
		}
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.downloads_menu, menu);
		
		searchItem = menu.findItem(R.id.action_Search);		
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Collapses the search field as soon as it loses focus.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus)
                    {
                        searchItem.collapseActionView();
                    }
                }
            });
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String s)
				{
					// Each text change calls reset on the adapter and then filters by the current
					// text.
					adapter.reset();
                    adapter.getFilter().filter(s);
					
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					// Submitting adds nothing, because filtering already follows every change.
					return false;
				}
			});
		
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow behaves the same as back.
		if (item.getItemId() == android.R.id.home)
        {
			onBackPressed();
        }
		
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
	{
		finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }
}
