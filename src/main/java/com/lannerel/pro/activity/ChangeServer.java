/*
 * Lets the user choose or type a media server address, checks it by fetching its list.txt, and
 * saves it before opening Main. onCreate loads the saved server list from a file in the app
 * storage directory, falling back to the "ServerListData" preference, and shows it in the list
 * view. It also pre-fills the address field from an incoming link, or from the app_website string
 * when there is none. Tapping a saved server offers connect or remove, and connecting goes through
 * Next. Next validates the address, queries the server on a worker thread and writes the results
 * to both the file and the preferences on the UI thread.
 */
package com.lannerel.pro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannerel.pro.R;
import com.lannerel.pro.adapter.ServerItem;
import com.lannerel.pro.adapter.ServerAdapter;
import com.lannerel.pro.util.AppUtils;
import com.lannerel.pro.util.FileUtils;
import com.lannerel.pro.util.HttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeServer extends AppCompatActivity {
	
	/**
	 * Holds the latest connect/remove dialog built by the list click listener.
	 */
	private AlertDialog alertDialog;
    private EditText urlEdit;
    /**
     * Address being checked. onCreate sets it from the intent or the website string, and Next
     * overwrites it with the cleaned field text before the worker thread reads it.
     */
    private String serverUrl;
    private SharedPreferences prefs;
    /**
     * Raw JSON array text of saved server URLs, taken from the file or from preferences.
     */
    private String serverListJson;
    /**
     * Plain URL strings, used for duplicate checks and removal and written back as JSON;
     * serverItems is filled in the same loop and feeds the adapter.
     */
    private List<String> serverUrls = new ArrayList<String>();
    private List<ServerItem> serverItems = new ArrayList<ServerItem>();

	/**
	 * True during the 2-second window after a first back press; a second press in that window ends
	 * the process.
	 */
	boolean exitPending = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// The "DB" preferences file also receives ServerListData, MediaListData, MediaServerUrl
		// and MediaServerUrl_isReady from Next.
		prefs = getSharedPreferences("DB", MODE_PRIVATE);
        setContentView(R.layout.activity_changeserver);
		
		AppUtils.setTranslucentStatusBar(true, getWindow());
		
		// getStorageDir signals failure with the string "error", so every file access below checks
		// for it first.
		final String privateRootDir = FileUtils.getStorageDir(this);

        if (!privateRootDir.equals("error"))
        {
            serverListJson = FileUtils.readFile(privateRootDir + "/ServerListData.txt");
        }
		
        // If the file can't be read, the preference copy is used, defaulting to the empty array
        // "[]", and the file is rewritten from it so both stores agree.
        if (serverListJson == null || serverListJson.equals("error"))
        {
            serverListJson = prefs.getString("ServerListData", "[]");
           
			if (!privateRootDir.equals("error"))
            {
                FileUtils.writeFile(privateRootDir + "/ServerListData.txt", serverListJson);
            }
        }
        
		try {
            JSONArray JsonData = new JSONArray(serverListJson);
            serverUrls.clear();

            // Each array element becomes one URL and one ServerItem with an empty first argument,
            // so both lists stay in the same order.
            for (int i=0; i<JsonData.length(); i++)
            {
                serverUrls.add(JsonData.getString(i));
				serverItems.add(new ServerItem("", JsonData.getString(i)));
            }
        }
        catch (JSONException ignored)
        {
			// On malformed JSON an existing file is deleted; if the delete succeeds SplashScreen
			// is opened, and the activity finishes either way.
			File serverList = new File(privateRootDir + "/ServerListData.txt");
            if (serverList.exists())
            {
                if (serverList.delete())
                {
                    startActivity(new Intent(ChangeServer.this, SplashScreen.class));
                }
				
				finish();
            }
        }
		
		urlEdit = findViewById(R.id.ServerUrl);
		final ListView serverList = findViewById(R.id.ServerList);
		serverList.setAdapter(new ServerAdapter(this, serverItems));
		serverList.setSelectionAfterHeaderView();
		
		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
				// The URL is read from the clicked row's own ServerUrl text view, and the dialog
				// offers index 0 to connect and 1 to remove.
				final String url = ((TextView)view.findViewById(R.id.ServerUrl)).getText().toString();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangeServer.this);
				builder.setTitle(url);
				builder.setItems(new CharSequence[]{getString(R.string.changeserver_serverconnect),
					getString(R.string.changeserver_serverremove)}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									// Next reads only urlEdit and ignores its argument, so the
									// field must hold the chosen URL first.
									urlEdit.setText(url);
									Next(null);
									break;
								case 1:
									new AlertDialog.Builder(ChangeServer.this)
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setTitle(R.string.changeserver_serverremove_Title)
										.setMessage(R.string.changeserver_serverremove_Message)
										.setPositiveButton(R.string.changeserver_serverremove_Yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// Removes the first equal string, writes the shorter
												// list to both stores, then restarts this activity
												// so the list view is rebuilt from storage.
												serverUrls.remove(url);
												JSONArray JsonData = new JSONArray(serverUrls);
												
												String privateRootDir = FileUtils.getStorageDir(ChangeServer.this);
												if (!privateRootDir.equals("error"))
												{
													FileUtils.writeFile(privateRootDir + "/ServerListData.txt", JsonData.toString());
												}
												SharedPreferences.Editor editor = prefs.edit();
												editor.putString("ServerListData", JsonData.toString());
												editor.apply();
												
												startActivity(new Intent(ChangeServer.this, ChangeServer.class));
												finish();
											}}).setNegativeButton(R.string.changeserver_serverremove_No, null).show();
									break;
								default:break;
							}
						}
					});
				alertDialog = builder.create();
				alertDialog.show();
			}});
		
		Intent data = getIntent();
		if (data.getData() != null && data.getData().getHost() != null)
		{
			String host = data.getData().getHost();
			String path = data.getData().getPath();
			
			if (!host.equals("") && !path.equals(""))
			{
                serverUrl = "http://" + host + path;
			}
            else
            {
                serverUrl = "http://" + host;
            }
			
			urlEdit.setText(serverUrl);
			// Asks for confirmation before connecting to a linked server.
			new AlertDialog.Builder(ChangeServer.this)
				.setTitle(serverUrl)
				.setPositiveButton(R.string.changeserver_serverconnect, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Next(null);
					}})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}
		else
		{
			serverUrl = getString(R.string.app_website);
			urlEdit.setText(serverUrl);
		}
    }
	
    public void Next(View view)
	{
        serverUrl = urlEdit.getText().toString().trim().replace(" ", "");
		urlEdit.setText(serverUrl);
		
        // Only well-formed http or https URLs that also match Patterns.WEB_URL are queried;
        // anything else shows the invalid-address dialog.
        if (URLUtil.isValidUrl(serverUrl) && (URLUtil.isHttpUrl(serverUrl) || URLUtil.isHttpsUrl(serverUrl)) && Patterns.WEB_URL.matcher(serverUrl).matches())
		{
			final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.changeserver_Checking), true);
            progress.show();

            Thread queryServer = new Thread(new Runnable()
			{
                @Override
                public void run()
				{
					HttpClient fetch = new HttpClient();
					// The blocking request runs on the worker thread. Its result is handled via
					// urlEdit.post because toasts, navigation and dismissing the dialog must run
					// on the UI thread.
					final String response = fetch.request(serverUrl + "/list.txt", null, null, null);
					
                    urlEdit.post(new Runnable()
					{
						@Override
						public void run()
						{
							// An empty response and "error" both get the same unreachable-server
							// toast.
							if (!response.equals(""))
							{
								if (!response.equals("error"))
								{
									try
									{
										// The response must parse as a JSON object; if it doesn't,
										// the toast appears before anything is stored.
										JSONObject JsonData = new JSONObject(response);
										
										// The URL is added only once, so repeated connections
										// don't duplicate list entries.
										if (!serverUrls.contains(serverUrl))
										{
											serverUrls.add(serverUrl);
										}
										JSONArray serverJsonData = new JSONArray(serverUrls);
										
										final String privateRootDir = FileUtils.getStorageDir(ChangeServer.this);
										if (!privateRootDir.equals("error"))
										{
											FileUtils.writeFile(privateRootDir + "/ServerListData.txt", serverJsonData.toString());
										}
										
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("ServerListData", serverJsonData.toString());
										editor.putString("MediaListData", JsonData.getString("Kanallar"));
										editor.putString("MediaServerUrl", serverUrl);
										editor.putBoolean("MediaServerUrl_isReady", true);
										// commit writes synchronously and reports success, so Main
										// is opened only after the server data is stored.
										if (editor.commit())
										{
											startActivity(new Intent(ChangeServer.this, Main.class));
											finish();
										}
									}
									catch (JSONException ignored)
									{
										Toast.makeText(ChangeServer.this, getString(R.string.changeserver_invalid_MediaList), Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(ChangeServer.this, getString(R.string.changeserver_invalid_MediaServer), Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(ChangeServer.this, getString(R.string.changeserver_invalid_MediaServer), Toast.LENGTH_LONG).show();
							}
							
							// The activity may already be finished, including by the finish call
							// above, so the dialog is dismissed only while it is alive.
							if (!isDestroyed()) progress.dismiss();
                        }
                    });
                }
            });
			
			// A freshly built thread is never alive, so starting it depends on network
			// availability. Without a network the progress dialog closes and an error toast is
			// shown.
			if (!queryServer.isAlive() && AppUtils.isNetworkAvailable(this))
            {
                queryServer.start();
            }
			else
			{
				progress.dismiss();
				Toast.makeText(this, getString(R.string.changeserver_internet_connection_Error), Toast.LENGTH_LONG).show();
			}
        }
        else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.changeserver_invalid_Message);    
			builder.setCancelable(true);
			builder.setTitle(R.string.changeserver_invalid_Title);
			builder.setPositiveButton(R.string.changeserver_invalid_Ok, null);
			
			AlertDialog alert = builder.create();
			alert.show();
		}
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
            if (!exitPending)
			{
                exitPending = true;
                Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();

                // Clears the flag after 2000 ms. Presses at 0 s and 1.5 s end the process; presses
                // at 0 s and 2.5 s only show the toast twice.
                new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						exitPending = false;
					}}, 2000);

                return true;
            }
			
			// Ending the process here means the super call below runs only for other keys.
			android.os.Process.killProcess(android.os.Process.myPid());
        }
		
        return super.onKeyDown(keyCode, event);
    }
}
