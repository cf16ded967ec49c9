/*
 * Drives the main screen of a media list app. It loads a JSON media list from a server, or the
 * copy cached in the "DB" preferences, fills the category and media adapters from it, and lets the
 * user filter the list by search text, category or favorites. Handlers switch filters through flag
 * fields (isFavoritesMode, isCategoryFilter, selectedCategoryNo), then call MediaAdapter's
 * resetList followed by one filter. Favorites are media numbers saved per server key to both an
 * external file and preferences. Ads load only after a consent check, and a loaded interstitial is
 * shown on every adsCount-th resume.
 */
package com.lannerel.pro.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.lannerel.pro.R;
import com.lannerel.pro.adapter.CategoryAdapter;
import com.lannerel.pro.adapter.CategoryItem;
import com.lannerel.pro.adapter.MediaAdapter;
import com.lannerel.pro.adapter.MediaItem;
import com.lannerel.pro.util.AppUtils;
import com.lannerel.pro.util.ConsentDialog;
import com.lannerel.pro.util.FileUtils;
import com.lannerel.pro.util.HttpClient;
import com.lannerel.pro.util.PlayerLauncher;
import com.lannerel.pro.playertype.BackgroundPlayer;
import com.lannerel.pro.playertype.PopupPlayer;
import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the swipe gesture calls onRefresh, which clears every filter and
 * fetches the list again.
 */
public class Main extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * The private "DB" preferences hold the cached list JSON, the server URL, the ad settings and
     * a favorites copy per server key. One editor is reused for every write.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
    /**
     * Set true in onCreate and false in onDestroy. The delayed consent retry checks it, so the
     * retries stop once the activity is gone.
     */
    private boolean isActive = false;
    /**
     * Chooses the pro or free options menu. It is derived once in onCreate.
     */
    private boolean isPro = false;
    private boolean showBannerAds = false;
    private boolean showInterstitialAds = false;
    /**
     * Category number of the last category filter. "0" is the All categories entry and means no
     * category filter, even when isCategoryFilter is true.
     */
    private String selectedCategoryNo = "0";
    /**
     * isCategoryFilter and isFavoritesMode record which filter the list shows, so a favorite
     * toggle can apply the same one again. Paths that clear the search or change mode reset them
     * first.
     */
    private boolean isCategoryFilter = false;
    private boolean isFavoritesMode = false;
    /**
     * Cleared for 3000 ms after a media click shuts down the popup player, so a quick second tap
     * cannot start playback while that service stops.
     */
    private boolean canPlay = true;
    /**
     * Last values from the list's scroll listener: [0] scroll state, [1] first visible item, [2]
     * visible item count, [3] total item count. onKeyDown reads them for the page keys.
     */
    private int[] scrollState = new int[4];

    /**
     * Raw JSON array text of favorite media numbers as read in onResume, from the external file or
     * the preference fallback.
     */
    private String favoritesData;
    /**
     * Media numbers stored as strings. The same list object is handed to mediaAdapter through
     * setFavorites after each change.
     */
    private List<String> favorites = new ArrayList<>();
    /**
     * loadMediaList fills these lists in place, and the adapters receive them once in onCreate.
     * They must therefore be cleared and refilled, never replaced.
     */
    private List<CategoryItem> categories = new ArrayList<>();
    private List<MediaItem> mediaItems = new ArrayList<>();

    private MediaAdapter mediaAdapter;
    private CategoryAdapter categoryAdapter;
    
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText searchBox;
    private ListView categoryList;
    private TextView emptyView;
    private ListView mediaList;
    private MenuItem searchMenuItem;

    /**
     * Base URL of the media server. The list is fetched from serverUrl + "/list.txt", and
     * toStorageKey(serverUrl) keys the favorites.
     */
    private String serverUrl;
    /**
     * JSON array text of media objects, cached under "MediaListData". loadMediaList parses
     * whatever it holds at the time of the call.
     */
    private String mediaListData;
    
    /**
     * Decremented on each onResume. When it reaches zero or below, a loaded interstitial is shown
     * and the counter restarts at adsCount.
     */
    private int adCounter;
    private int adsCount;
    private ConsentInformation consentInformation;
    private String adMobBannerUnitId;
    private String adMobInterstitialUnitId;
    private RelativeLayout adContainer;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private PlayerLauncher playerLauncher = new PlayerLauncher();

    /**
     * True for 2000 ms after the first back press on the plain list. A second press inside that
     * window kills the process.
     */
    boolean isExitPending = false;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Crash reporting starts before preferences and views are set up.
        Fabric.with(this, new Crashlytics());
        isActive = true;
        
        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setContentView(R.layout.activity_main);
        AppUtils.setTranslucentStatusBar(true, getWindow());
        
        // Image loader settings: low thread priority, one cached size per image in memory, MD5
        // file names, a 50 MB disk cache, and last-in-first-out task order so the most recently
        // requested images load first.
        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(this)
        .threadPriority(Thread.MIN_PRIORITY)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheSize(50 * 1024 * 1024)
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .build();

        ImageLoader.getInstance().init(imageLoaderConfig);
        
        // The defaults keep a first run workable: an empty list "[]", an empty server URL and zero
        // ads.
        mediaListData = prefs.getString("MediaListData", "[]");
        serverUrl = prefs.getString("MediaServerUrl", "");
        adsCount = prefs.getInt("AdsCount", 0);
        // adCounter starts one below adsCount so that, with the per-resume decrement, the first
        // show attempt falls on the adsCount-th resume. Example: adsCount 3 gives 2. Resumes take
        // it to 1, then 0, and the third resume sees 0, shows the ad if loaded and resets to 3,
        // which the same call decrements to 2. Zero turns the countdown off.
        if (adsCount > 0)
            adCounter = (adsCount - 1);
        else
            adCounter = 0;
        // The ad unit ids fall back to resource strings, and both ad flags default to false.
        adMobBannerUnitId = prefs.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
        showBannerAds = prefs.getBoolean("AdMobBannerAds", false);
        adMobInterstitialUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        showInterstitialAds = prefs.getBoolean("AdMobInterstitialAds", false);
        
        // Consent is requested only when an ad type is enabled. requestConsent in turn is what
        // loads the ad views.
        if (showBannerAds || showInterstitialAds)
        {
            requestConsent();
        }

        // isPro is true when ads were removed, or when neither ad type is enabled. Example:
        // isRemoveAds false with banner ads on gives false; isRemoveAds false with both ad flags
        // off gives true.
        isPro = prefs.getBoolean("isRemoveAds", false) ? true : showBannerAds || showInterstitialAds ? false : true;

        searchBox = findViewById(R.id.SearchBox);
        // The adapters wrap the same list objects that loadMediaList later fills.
        categoryAdapter = new CategoryAdapter(this, categories);
        mediaAdapter = new MediaAdapter(this, mediaItems);

        categoryList = findViewById(R.id.CategoryList);
        categoryList.setAdapter(categoryAdapter);

        emptyView = findViewById(R.id.MediaListEmpty);
        mediaList = findViewById(R.id.MediaList);
        mediaList.setAdapter(mediaAdapter);
        // The empty view shows while the filtered list has no rows. loadMediaList sets its text.
        mediaList.setEmptyView(emptyView);
        // Stores scroll data for the page-key handling in onKeyDown.
        mediaList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                Main.this.scrollState[0] = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                Main.this.scrollState[1] = firstVisibleItem;
                Main.this.scrollState[2] = visibleItemCount;
                Main.this.scrollState[3] = totalItemCount;
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any typing returns the title to the app name, since a search replaces the
                // favorites or category view.
                setTitle(getString(R.string.app_name));

                // Refresh at backspace or field empty
                if ((count < before) || (start == 0))
                {
                    // count < before means characters were removed, and start == 0 means the edit
                    // began at the first character. In either case both modes are cleared and
                    // resetList runs before the search filter is applied.
                    isFavoritesMode = false;
                    isCategoryFilter = false;
                    mediaAdapter.resetList();
                }

                // Runs on every change. setSelection(0) scrolls to the top of the new result.
                mediaAdapter.getSearchFilter().filter(s.toString());
                mediaList.setSelection(0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Clearing the search box fires the TextWatcher, which also resets and filters.
                // The steps below then apply the chosen category.
                if (!searchBox.getText().toString().equals("")) searchBox.setText("");
                
                isFavoritesMode = false;
                isCategoryFilter = false;
                mediaAdapter.resetList();

                // The category number is read from the row's CategoryNo text view, not from the
                // click position.
                String categoryNo = ((TextView) view.findViewById(R.id.CategoryNo)).getText().toString();

                // Number "0" is the All categories entry added by loadMediaList, so it shows
                // everything through an empty search.
                if (!categoryNo.equals("0"))
                {
                    isCategoryFilter = true;
                    selectedCategoryNo = categoryNo;
                    mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
                }
                else
                {
                    mediaAdapter.getSearchFilter().filter("");
                }
                
                mediaList.setSelection(0);
                // Switches from the category panel back to the media list.
                showMediaList();
            }
        });

        mediaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reads the media number and name from the pressed row's views. The number is the
                // key stored in favorites.
                final String mediaNo = ((TextView) view.findViewById(R.id.MediaNo)).getText().toString();
                final String mediaName = ((TextView) view.findViewById(R.id.MediaName)).getText().toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                builder.setTitle(mediaName);

                // The dialog has one item, whose label depends on whether the item is already a
                // favorite. Choosing it toggles membership.
                String[] menuItems =
                { favorites.contains(mediaNo) ? getString(R.string.main_favorite_Remove) : getString(R.string.main_favorite_Add) };
                builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (!favorites.contains(mediaNo))
                        {
                            favorites.add(mediaNo);
                            Toast.makeText(Main.this, getString(R.string.main_favorite_Added), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            for (int i = 0; i < favorites.size(); i++)
                            {
                                if (mediaNo.equals(favorites.get(i)))
                                    favorites.remove(i);
                            }
                            Toast.makeText(Main.this, getString(R.string.main_favorite_Removed), Toast.LENGTH_LONG).show();
                        }
                        // Same toggle, save and reload steps as FavoriteButton.
                        mediaAdapter.setFavorites(favorites);
                        
                        // Save Favorites
                        JSONArray jsonArray = new JSONArray(favorites);
                        // FileUtils returns the string "error" on failure, so each step checks for
                        // that value before writing the file. The preference copy is written
                        // either way.
                        String externalDir = FileUtils.getStorageDir(Main.this);
                        
                        if (!externalDir.equals("error"))
                        {
                            externalDir = FileUtils.getSubDir(externalDir, "Favorites");
                            if (!externalDir.equals("error"))
                            {
                                FileUtils.writeFile(externalDir + "/" + AppUtils.toStorageKey(serverUrl), jsonArray.toString());
                            }
                        }
                        // apply writes in the background, under the same per-server key that
                        // onResume reads as its fallback.
                        prefsEditor.putString(AppUtils.toStorageKey(serverUrl), jsonArray.toString());
                        prefsEditor.apply();
                        
                        // Reload List
                        mediaAdapter.resetList();
        
                        // Applies whichever filter was active before the toggle: favorites, the
                        // current search text, or the selected category.
                        if (isFavoritesMode)
                        {
                            mediaAdapter.getFavoritesFilter().filter("1");
                        }
                        else
                        {
                            // Category "0" counts as no category, so the search text is used
                            // instead.
                            if (!isCategoryFilter || selectedCategoryNo.equals("0"))
                            {
                                if (!searchBox.getText().toString().equals(""))
                                {
                                    mediaAdapter.getSearchFilter().filter(searchBox.getText().toString());
                                }
                                else
                                {
                                    mediaAdapter.getSearchFilter().filter("");

                                }
                            }
                            else
                            {
                                mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
                            }
                        }
                    }
                });
                builder.create().show();
                
                return true;
            }
        });

        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // If the popup player service is running, a click only stops it and blocks
                // playback for three seconds.
                if (AppUtils.isServiceRunning(Main.this, PopupPlayer.class))
                {
                    canPlay = false;
                    Main.this.stopService(new Intent(Main.this, PopupPlayer.class));
                    Toast.makeText(Main.this, getString(R.string.standoutplayer_Shutdown), Toast.LENGTH_LONG).show();
                    
                    // Disable play service for seconds
                    new Handler().postDelayed(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            canPlay = true;
                        }
                    }, 3000);
                }
                else if (canPlay)
                {
                    // Prevent from concurrency with background player
                    Main.this.stopService(new Intent(Main.this, BackgroundPlayer.class));
                    
                    // Get Data
                    String MediaNo = ((TextView) view.findViewById(R.id.MediaNo)).getText().toString();
                    // Every launch parameter comes from the clicked row's text views, so the row
                    // layout must contain each of these ids.
                    String MediaName = ((TextView) view.findViewById(R.id.MediaName)).getText().toString();
                    String ServerUrl = ((TextView) view.findViewById(R.id.MediaUrl)).getText().toString();
                    String PlayerType = ((TextView) view.findViewById(R.id.PlayerType)).getText().toString();
                    String PlayerControl = ((TextView) view.findViewById(R.id.PlayerControl)).getText().toString();
                    String OpenType = ((TextView) view.findViewById(R.id.OpenType)).getText().toString();
                    String PatternText = ((TextView) view.findViewById(R.id.PatternText)).getText().toString();
                    String StaticText = ((TextView) view.findViewById(R.id.StaticText)).getText().toString();
                    String LinkIndex = ((TextView) view.findViewById(R.id.LinkIndex)).getText().toString();
                    String Headers = ((TextView) view.findViewById(R.id.Headers)).getText().toString();
                    String UserAgent = ((TextView) view.findViewById(R.id.UserAgent)).getText().toString();
                    
                    // The two short toasts are queued one after the other before the launch.
                    Toast.makeText(Main.this, MediaName + " " + getString(R.string.main_Opening), Toast.LENGTH_SHORT).show();
                    Toast.makeText(Main.this, getString(R.string.main_PleaseWait), Toast.LENGTH_SHORT).show();

                    // Launch Player
                    if (AppUtils.isNetworkAvailable(Main.this))
                    {
                        // The two null arguments are passed as they stand. The row fields follow
                        // in the order launch expects.
                        playerLauncher.launch(Main.this,
                                mediaList,
                                null,
                                null,
                                MediaNo,
                                MediaName,
                                ServerUrl,
                                PlayerType,
                                PlayerControl,
                                OpenType,
                                PatternText,
                                StaticText,
                                LinkIndex,
                                Headers,
                                UserAgent);
                    }
                    else
                    {
                        Toast.makeText(Main.this, getString(R.string.main_internet_connection_Error), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setOnRefreshListener(this);
        
        // Posting runs the first load on the UI thread after onCreate's setup has finished.
        swipeRefreshLayout.post(new Runnable() {
            
            @Override
            public void run()
            {
                // Load offline media list
                if (prefs.getBoolean("MediaServerUrl_isReady", false))
                {
                    // The ready flag is cleared with a synchronous commit before loading, so the
                    // next onCreate fetches from the server unless the flag is set again.
                    prefsEditor.putBoolean("MediaServerUrl_isReady", false);
                    prefsEditor.commit();
                    
                    loadMediaList();
                }
                // Load online media list
                else
                {
                    // fetchServerList itself falls back to the cached list when no network is
                    // available.
                    fetchServerList();
                }
            }
        });
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Both menus must define action_Search, because searchMenuItem is looked up from whichever
        // menu is inflated.
        if (isPro)
            getMenuInflater().inflate(R.menu.main_pro, menu);
        else
            getMenuInflater().inflate(R.menu.main_free, menu);
        
        searchMenuItem = menu.findItem(R.id.action_Search);
        
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        
        // While the search field has focus every menu item is hidden. Losing focus shows them
        // again and collapses the search view.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    for (int i = 0; i < menu.size(); i++)
                    {
                        MenuItem item = menu.getItem(i);
                        item.setVisible(true);
                    }
                    searchMenuItem.collapseActionView();
                }
                else
                {
                    for (int i = 0; i < menu.size(); i++)
                    {
                        MenuItem item = menu.getItem(i);
                        item.setVisible(false);
                    }
                }
            }
        });
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Copies the query into searchBox, whose TextWatcher does the actual filtering.
                // Returning false keeps the default SearchView handling.
                searchBox.setText(newText);
                return false;
            }
        });
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.action_category:
            // Toggles between the category panel and the media list.
            if (categoryList.getVisibility() == View.VISIBLE)
            {
                showMediaList();
            }
            else
            {
                showCategories();
            }
        break;

        case R.id.action_favorites:
            showMediaList();
            
            // The search is cleared first. Favorites mode then toggles, and the category filter is
            // reset in both directions.
            if (!searchBox.getText().toString().equals("")) searchBox.setText("");
            if (isFavoritesMode)
            {
                setTitle(getString(R.string.app_name));
                isFavoritesMode = false;
                isCategoryFilter = false;
                mediaAdapter.resetList();
                mediaAdapter.getSearchFilter().filter("");
            }
            else
            {
                setTitle(getString(R.string.action_Favorites));
                isFavoritesMode = true;
                isCategoryFilter = false;
                mediaAdapter.resetList();
                // Passes "1" as the favorites filter argument, as every favorites reload in this
                // class does.
                mediaAdapter.getFavoritesFilter().filter("1");
            }
            
            mediaList.setSelectionAfterHeaderView();
        break;

        case R.id.action_settings:
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
            overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        break;

        case R.id.action_market:
            intent = new Intent(this, Market.class);
            startActivity(intent);
            overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        break;

        case R.id.action_records:
            intent = new Intent(this, Downloads.class);
            startActivity(intent);
            overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        break;

        case R.id.action_changeserver:
            // Empties the cached list and sets the server URL to the app_website string. commit
            // writes synchronously before ChangeServer starts, and finish removes this activity.
            prefsEditor.putString("MediaListData", "[]");
            prefsEditor.putString("MediaServerUrl", getString(R.string.app_website));
            prefsEditor.commit();
            
            intent = new Intent(this, ChangeServer.class);
            startActivity(intent);
            finish();
        break;

        case R.id.action_sleepmode:
            SleepMode.show(this);
        break;

        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Load Favorites
        String externalDir = FileUtils.getStorageDir(this);
        // Reads this server's favorites file.
        if (!externalDir.equals("error"))
        {
            String favoritesDir = FileUtils.getSubDir(externalDir, "Favorites");
            if (!favoritesDir.equals("error"))
            {
                favoritesData = FileUtils.readFile(favoritesDir + "/" + AppUtils.toStorageKey(serverUrl));
            }
        }
        
        // favoritesData is a field, so when the storage directory is unavailable the value from
        // the previous resume is kept. The preference copy (default "[]") is used only if that
        // value is null or "error", and the file is then rewritten so both stores agree.
        if ((favoritesData == null) || favoritesData.equals("error"))
        {
            favoritesData = prefs.getString(AppUtils.toStorageKey(serverUrl), "[]");
            
            if (!externalDir.equals("error"))
            {
                String favoritesDir = FileUtils.getSubDir(externalDir, "Favorites");
                if (!favoritesDir.equals("error"))
                {
                    FileUtils.writeFile(favoritesDir + "/" + AppUtils.toStorageKey(serverUrl), favoritesData);
                }
            }
        }
        
        try
        {
            // Cleared before parsing, so a parse that fails in the constructor leaves favorites
            // empty rather than stale.
            favorites.clear();
            JSONArray jsonArray = new JSONArray(favoritesData);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                // Each entry is stored as its string form, so numeric JSON entries compare equal
                // to the row media numbers.
                favorites.add(jsonArray.get(i).toString());
            }
        }
        // if favorites empty or corrupt
        catch (JSONException ex)
        {
            // Delete backup file and restart
            File backupFile = new File(externalDir + "/Favorites/" + AppUtils.toStorageKey(serverUrl));
            // The app restarts at SplashScreen only when the file existed and was deleted.
            // Otherwise the screen continues with the favorites parsed so far.
            if (backupFile.exists() && backupFile.delete())
            {
                Intent intent = new Intent(this, SplashScreen.class);
                startActivity(intent);
                finish();
            }
        }

        mediaAdapter.setFavorites(favorites);
        
        // Reload if in favorites mode
        if (isFavoritesMode)
        {
            mediaAdapter.resetList();
            mediaAdapter.getFavoritesFilter().filter("1");
        }
        
        // Show interstitial ads
        if (adsCount > 0)
        {
            // All three conditions must hold: the countdown has reached zero, the flag is true and
            // the ad exists. If the ad is not loaded, adCounter keeps going negative, and each
            // later resume tries again because the check only needs <= 0.
            if ((adCounter <= 0) && (showInterstitialAds) && (interstitialAd != null))
            {
                if (interstitialAd.isLoaded())
                {
                    interstitialAd.show();
                    adCounter = adsCount;
                }
            }
            adCounter--;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Clearing isActive and the two ad references stops the delayed retry loops in
        // requestConsent and loadAdViews, which test isActive and non-null ads.
        isActive = false;
        
        interstitialAd = null;
        adView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP)
        {
            // Page up moves back about one screen. With the first visible item at 20 and 10
            // visible, the target is 20 - 10 + 1 = 11. When the first item is below the visible
            // count, the target is 0.
            int nextLocation = 0;
            if (scrollState[1] >= scrollState[2])
                nextLocation = scrollState[1] - scrollState[2] + 1; // + 1 protect from over scroll
            // Prevent from out of bounce
            if (nextLocation >= 0 && nextLocation <= scrollState[3])
            {
                mediaList.setSelection(nextLocation);
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN)
        {
            // Page down example: with 100 items, 10 visible and the first at 20, the target is 20
            // + 10 - 1 = 29. When the first item exceeds total minus visible (first at 95), the
            // target is the visible count itself, 10.
            int nextLocation;
            if (scrollState[1] > scrollState[3] - scrollState[2])
                nextLocation = scrollState[2]; // protect from over scroll
            else
                nextLocation = scrollState[1] + scrollState[2] - 1;
            // Prevent from out of bounce
            if (nextLocation >= 0 && nextLocation <= scrollState[3])
            {
                mediaList.setSelection(nextLocation);
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back steps out one level per press: close the category panel, clear the search,
            // leave favorites or category mode, then require a second press within 2000 ms.
            if (categoryList.getVisibility() == View.VISIBLE)
            {
                showMediaList();
                return true;
            }
            else if (!searchBox.getText().toString().equals(""))
            {
                searchBox.setText("");
                return true;
            }
            else if (isFavoritesMode || isCategoryFilter)
            {
                setTitle(getString(R.string.app_name));
                isFavoritesMode = false;
                isCategoryFilter = false;
                mediaAdapter.resetList();
                mediaAdapter.getSearchFilter().filter("");
                mediaList.setSelection(0);
                return true;
            }
            else if (!isExitPending)
            {
                isExitPending = true;
                Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
                
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        isExitPending = false;
                    }
                }, 2000);
                
                return true;
            }
            else
            {
                // Ends the app process directly instead of finishing the activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        // Other keys, and page keys whose target is out of range, go to the default handler.
        return super.onKeyDown(keyCode, event);
    }

    private void loadMediaList() 
    {
        // Retrieve a unique list of categories from the media link list
        List<String> categoryNumbers = new ArrayList<>();

        try
        {
            // Parsing happens before the clear, so a malformed string leaves the existing lists
            // untouched. After the clear, a missing key in any item throws and stops the loop,
            // keeping the items added so far.
            JSONArray mediaListArray = new JSONArray(mediaListData);

            categories.clear();
            mediaItems.clear();

            // "All categories" entry
            categories.add(
                new CategoryItem("0",
                                 getString(R.string.menu_AllCategories),
                                 "",
                                 ""));

            // Extract data from the media list JSON array and populate the media items and category lists
            for (int i = 0; i < mediaListArray.length(); i++)
            {
                // Get the JSON object of the indexed media
                JSONObject mediaObject = mediaListArray.getJSONObject(i);

                // Retrieve category numbers and names from media object
                String[] mediaCategoryNos = mediaObject.getString("KategoriNo").split("\\|");
                // Numbers and names are split on "|" and paired by index. "|" is escaped because
                // split takes a regex. For example, "3|7" with names "News|Sports" adds categories
                // 3 and 7. Empty numbers and numbers without a name are skipped, and categoryNumbers
                // keeps a category from being added twice across items.
                String[] mediaCategoryNames = mediaObject.getString("KategoriAdi").split("\\|");

                // Add non-duplicate categories to the categories list
                for (int ii = 0, len = Math.min(mediaCategoryNos.length, mediaCategoryNames.length); ii < len; ii++)
                {
                    if (!mediaCategoryNos[ii].isEmpty() && !categoryNumbers.contains(mediaCategoryNos[ii]))
                    {
                        categoryNumbers.add(mediaCategoryNos[ii]);
                        categories.add(new CategoryItem(
                                mediaCategoryNos[ii],
                                mediaCategoryNames[ii],
                                "",
                                ""));
                    }
                }

                // Add the media object to the mediaItems list
                mediaItems.add(new MediaItem(
                        mediaObject.getString("KanalNo"),
                        mediaObject.getString("KanalAdi"),
                        mediaObject.getString("KategoriNo"),
                        mediaObject.getString("KategoriAdi"),
                        mediaObject.getString("Aciklama"),
                        mediaObject.getString("KanalLogo"),
                        mediaObject.getString("ServerUrl"),
                        mediaObject.getString("PlayerType"),
                        mediaObject.getString("PlayerControl"),
                        mediaObject.getString("OpenType"),
                        mediaObject.getString("PatternText"),
                        mediaObject.getString("StaticText"),
                        mediaObject.getString("LinkIndex"),
                        mediaObject.getString("Headers"),
                        mediaObject.getString("UserAgent"),
                        mediaObject.getString("SonGuncellemeTarihi")));
            }

            // Refresh the lists
            categoryAdapter.notifyDataSetChanged();
            mediaAdapter.notifyDataSetChanged();
        }
        
        // List format error
        catch (JSONException ex)
        {
            // Any JSONException, including a missing key, shows the invalid-server dialog with
            // serverUrl in its message.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                Main.this);
            alertDialogBuilder.setMessage(getString(R.string.main_invalidserver_Message, serverUrl));
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle(R.string.main_invalidserver_Title);
            alertDialogBuilder.setPositiveButton(R.string.main_invalidserver_Ok, null);
            alertDialogBuilder.show();
        }
        
        finally
        {
            // Runs on success and on failure, so the refresh spinner always stops and the empty
            // view gets its final text.
            swipeRefreshLayout.setRefreshing(false);
            emptyView.setText(getString(R.string.main_ListEmpty));
        }
    }

    private void fetchServerList()
    {
        // The worker thread only makes the network request. Parsing, saving and loadMediaList run
        // back on the UI thread through mediaList.post.
        final Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The three null arguments are passed as they stand.
                    final String response = new HttpClient().request(serverUrl + "/list.txt", null, null, null);
                    mediaList.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // An empty body, "error" or "pass" counts as a failed connection,
                                // and the cached mediaListData is kept.
                                if (response.equals("") || response.equals("error") || response.equals("pass"))
                                {
                                    Toast.makeText(Main.this, Main.this.getString(R.string.main_server_connection_Error),
                                                   Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // Get the media list
                                    try
                                    {
                                        JSONObject responseObject = new JSONObject(response);
                                        // The list is the string value of the "Kanallar" key. It
                                        // is saved with apply so a later launch can load it
                                        // offline.
                                        mediaListData = responseObject.getString("Kanallar");
                                        prefsEditor.putString("MediaListData", mediaListData);
                                        prefsEditor.apply();
                                    }
                                    catch (Exception ex)
                                    {
                                        // Any failure here keeps the old mediaListData, which
                                        // loadMediaList then shows.
                                        Toast.makeText(Main.this, Main.this.getString(R.string.main_update_Failed),
                                                       Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Display the categories and media data
                                loadMediaList();
                            }
                        });
                }
            });

        // If the thread is idle and there is an Internet connection, start the thread
        if (!thread.isAlive() && AppUtils.isNetworkAvailable(this))
        {
            // A newly built thread is never alive, so the branch depends only on network
            // availability. Offline, the cached list is loaded directly.
            thread.start();
        }
        else
        {
            loadMediaList();
        }
    }

    private void showCategories()
    {
        setTitle(getString(R.string.action_Category));
        // INVISIBLE keeps the list area's layout space while the category list is shown in its
        // place.
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
        categoryList.setVisibility(View.VISIBLE);
    }

    private void showMediaList()
    {
        // The title follows favorites mode.
        if (isFavoritesMode)
            setTitle(getString(R.string.action_Favorites));
        else
            setTitle(getString(R.string.app_name));
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        categoryList.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRefresh()
    {
        // A swipe refresh drops the search, favorites and category filters before refetching, so
        // the reloaded list shows every item.
        setTitle(getString(R.string.app_name));

        if (!searchBox.getText().toString().equals("")) searchBox.setText("");
        isFavoritesMode = false;
        isCategoryFilter = false;
        mediaAdapter.resetList();
        mediaAdapter.getSearchFilter().filter("");

        fetchServerList();
    }
    
    public void FavoriteButton(View view)
    {
        // The clicked view's parent must be a RelativeLayout containing a MediaNo view. Any other
        // parent type throws ClassCastException.
        RelativeLayout parentView = (RelativeLayout) view.getParent();
        
        final String MediaNo = ((TextView) parentView.findViewById(R.id.MediaNo)).getText().toString();
        
        // Toggles the favorite, saves to the file and to preferences, then applies the active
        // filter again, matching the long-press dialog.
        if (!favorites.contains(MediaNo))
        {
            favorites.add(MediaNo);
            Toast.makeText(Main.this, getString(R.string.main_favorite_Added), Toast.LENGTH_LONG).show();
        }
        else
        {
            for (int i = 0; i < favorites.size(); i++)
            {
                if (MediaNo.equals(favorites.get(i)))
                    favorites.remove(i);
            }
            Toast.makeText(Main.this, getString(R.string.main_favorite_Removed), Toast.LENGTH_LONG).show();
        }
        mediaAdapter.setFavorites(favorites);
        
        // Save to External Storage
        JSONArray jsonArray = new JSONArray(favorites);
        String externalDir = FileUtils.getStorageDir(this);

        if (!externalDir.equals("error"))
        {
            externalDir = FileUtils.getSubDir(externalDir, "Favorites");
            if (!externalDir.equals("error"))
            {
                FileUtils.writeFile(externalDir + "/" + AppUtils.toStorageKey(serverUrl), jsonArray.toString());
            }
        }
        prefsEditor.putString(AppUtils.toStorageKey(serverUrl), jsonArray.toString());
        prefsEditor.apply();
        
        // Reload List
        mediaAdapter.resetList();
        
        if (isFavoritesMode)
        {
            mediaAdapter.getFavoritesFilter().filter("1");
        }
        else
        {
            if (!isCategoryFilter || selectedCategoryNo.equals("0"))
            {
                if (!searchBox.getText().toString().equals(""))
                {
                    mediaAdapter.getSearchFilter().filter(searchBox.getText().toString());
                }
                else
                {
                    mediaAdapter.getSearchFilter().filter("");
        
                }
            }
            else
            {
                mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
            }
        }
    }

    private void requestConsent()
    {
        // The publisher id comes from preferences with a resource default. If it is empty, no
        // consent request runs and loadAdViews is never called, so no ads load.
        final String publisherId = prefs.getString("AdMobPublisherId", getString(R.string.admob_publisherid));

        if (!publisherId.equals(""))
        {
            String[] publisherIds = {publisherId};
     
            consentInformation = ConsentInformation.getInstance(this);
            // The callback decides when ads load. The dialog is shown only for UNKNOWN status when
            // the request is in the EEA or of unknown location; every other outcome calls
            // loadAdViews directly.
            consentInformation.requestConsentInfoUpdate(
                publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus)
                    {
                        if (consentStatus == ConsentStatus.UNKNOWN)
                        {
                            if (consentInformation.isRequestLocationInEeaOrUnknown())
                            {
                                List<AdProvider> providerList = ConsentInformation.getInstance(Main.this).getAdProviders();
                                ConsentDialog.show(Main.this, providerList, consentInformation, new Handler.Callback() {

                                    @Override
                                    public boolean handleMessage(Message message)
                                    {
                                        // Ads load once the dialog reports back through this
                                        // callback. Returning false marks the message as not
                                        // handled.
                                        loadAdViews();
                                        
                                        return false;
                                    }
                                });
                            }
                            else
                            {
                                loadAdViews();
                            }
                        }
                        else
                        {
                            loadAdViews();
                        }
                    }
                    
                    @Override
                    public void onFailedToUpdateConsentInfo(String error)
                    {
                        // A failed update is retried after 10000 ms while the activity is still
                        // active.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run()
                            {
                                if (isActive) requestConsent();
                            }
                        }, 10000);
                    }
                });
        }
    }
    
    /**
     * A failed banner load retries every 10000 ms for as long as adView is non-null; onDestroy
     * sets it to null, which stops the retries.
     */
    private void loadAdViews()
    {
        if (showBannerAds)
        {
            // The banner goes into the adMobView container, which is made visible only after a
            // successful load.
            adContainer = findViewById(R.id.adMobView);
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adMobBannerUnitId);
            adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int error)
                    {
                        super.onAdFailedToLoad(error);
                        
                        new Handler().postDelayed(new Runnable() {
                    
                            @Override
                            public void run()
                            {
                                if (adView != null)
                                {
                                    AdRequest adRequest = ConsentDialog.buildAdRequest(Main.this);
                                    adView.loadAd(adRequest);
                                }
                            }
                        }, 10000);
                    }
                    
                    @Override
                    public void onAdLoaded()
                    {
                        super.onAdLoaded();
                        adContainer.setVisibility(View.VISIBLE);
                    }
            });
            // The view is added before loadAd, so it is already in place when onAdLoaded shows the
            // container.
            adContainer.addView(adView);
            
            AdRequest adRequest = ConsentDialog.buildAdRequest(this);
            adView.loadAd(adRequest);
        }
        
        if (showInterstitialAds)
        {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(adMobInterstitialUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed()
                {
                    // showInterstitialAds is false before the first load, after onAdClosed(), and
                    // after a failure. Only onAdLoaded() sets it to true, so the gate in onResume
                    // can pass only after onAdLoaded() has run.
                    showInterstitialAds = false;
                    // Closing an interstitial immediately starts loading the next one.
                    if(interstitialAd != null)
                    {
                        AdRequest adRequest = ConsentDialog.buildAdRequest(Main.this);
                        interstitialAd.loadAd(adRequest);
                    }
                }
                
                @Override
                public void onAdFailedToLoad(int error)
                {
                    // A failure clears the flag and schedules a reload after 10000 ms. This
                    // repeats until a load succeeds or onDestroy nulls interstitialAd.
                    showInterstitialAds = false;
                    
                    new Handler().postDelayed(new Runnable() {
                    
                        @Override
                        public void run()
                        {
                            if(interstitialAd != null)
                            {
                                AdRequest adRequest = ConsentDialog.buildAdRequest(Main.this);
                                interstitialAd.loadAd(adRequest);
                            }
                        }
                    }, 10000);
                }
                
                @Override
                public void onAdLoaded()
                {
                    showInterstitialAds = true;
                }
            });
            // This overwrites the preference value that enabled this branch. From here on the flag
            // tracks whether an interstitial is ready to show.
            showInterstitialAds = false;
            
            AdRequest adRequest = ConsentDialog.buildAdRequest(this);
            interstitialAd.loadAd(adRequest);
        }
    }
}
