/*
 * Robolectric tests for the Downloads screen, which reads recordings from Records in the app
 * storage folder. setUp writes two recording folders, each with an HLS playlist, a thumbnail and
 * an info.txt JSON, plus an empty "broken" folder. It also sets folder times so the order is
 * known. The tests check listing, search, removal of broken folders, the play, rename and remove
 * menu entries, and the empty and no-storage cases.
 */
package com.lannerel.pro;

import static com.lannerel.pro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.*;

import com.lannerel.pro.activity.Downloads;
import com.lannerel.pro.playertype.*;
import com.lannerel.pro.util.FileUtils;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String records;

    @Before
    public void setUp() throws Exception {
        // getSubDir creates Records when it is missing, so setUp works on fresh storage.
        records = FileUtils.getSubDir(FileUtils.getStorageDir(app), "Records");
        record("morning", "1", "Morning News", 1000);
        record("evening", "2", "Evening Match", 2000);
        // A folder with no info.txt or playlist, which listing must delete.
        new File(records, "broken").mkdirs();
    }

    private void record(String folder, String no, String name, long modified) throws Exception {
        File dir = new File(records, folder);
        dir.mkdirs();
        String playlist = dir + "/playlist.m3u8";
        // An open playlist with no #EXT-X-ENDLIST, so the tests can see when a play entry appends
        // it.
        FileUtils.writeFile(playlist, "#EXTM3U\n#EXTINF:10,\nsegment0.ts\n");
        FileUtils.writeFile(dir + "/thumb.jpg", "");
        // PlaylistFile holds the absolute playlist path, which the player later receives as Url.
        FileUtils.writeFile(dir + "/info.txt", new JSONObject().put("RecordNo", no).put("RecordName", name)
                .put("Description", name + " recording").put("RecordDate", "2026-12-0" + no).put("PlaylistFile", playlist).toString());
        // Times of 1000 and 2000 ms make evening the newer folder, so it is row 0 when listed
        // newest first.
        dir.setLastModified(modified);
    }

    private static String name(ListView list, int position) {
        // The adapter items are RecordItem, whose name is the RecordName from info.txt.
        return ((com.lannerel.pro.adapter.RecordItem) list.getAdapter().getItem(position)).getName();
    }

    /** Opens the menu of the first row (the evening recording) and picks an entry. */
    private Downloads pick(int entry) {
        // Each call builds a fresh screen, so every entry is tried on a new activity; idle lets
        // posted work finish.
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        shadowOf((ListView) downloads.findViewById(R.id.recordList)).performItemClick(0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        idle();
        return downloads;
    }

    @Test
    public void recordingsAreListedNewestFirstAndSearchedAndBrokenOnesRemoved() {
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        ListView list = downloads.findViewById(R.id.recordList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Evening Match", name(list, 0));
        assertEquals("Morning News", name(list, 1));
        assertFalse(new File(records, "broken").exists());

        SearchView searchView = (SearchView) shadowOf(downloads).getOptionsMenu().findItem(R.id.action_Search).getActionView();
        // Search ignores case, since "MORNING" must find "Morning News".
        searchView.setQuery("MORNING", false);
        // The filter applies asynchronously, hence the wait rather than an immediate count.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Morning News", name(list, 0));
    }

    @Test
    public void noRecordingsShowTheEmptyViewAndNoStorageClosesTheScreen() {
        // With Records gone there are no recordings, so the empty view must show.
        FileUtils.deleteDirectory(records);
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.recordListEmpty).getVisibility());

        File filesDir = app.getFilesDir();
        FileUtils.deleteDirectory(filesDir.getPath());
        // A plain file in place of the files folder makes getStorageDir return "error", which
        // closes the screen with the no-SD-card toast.
        FileUtils.writeFile(filesDir.getPath(), "not a folder");
        downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        assertTrue(downloads.isFinishing());
        assertEquals(app.getString(R.string.records_NoSdCard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playEntriesStartEachPlayerAndFinishedPlaylistsGetTheirEnd() {
        // RecordMediaNo "1" matches the morning recording's RecordNo; its playlist must stay open,
        // while evening, numbered 2, gets its end tag.
        app.getSharedPreferences("DB", Context.MODE_PRIVATE).edit().putString("RecordMediaNo", "1").commit();
        String playlist = records + "/evening/playlist.m3u8";

        // Entry 0 appends the end tag and starts MainPlayer with the playlist path as Url.
        Intent play = nextIntent(pick(0), MainPlayer.class);
        assertEquals(playlist, play.getStringExtra("Url"));
        assertTrue(FileUtils.readFile(playlist).endsWith("segment0.ts\n#EXT-X-ENDLIST"));

        // Entry 1 hands the playlist to another app through a file-provider content URI with read
        // permission granted.
        Intent playWith = shadowOf(pick(1)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, playWith.getAction());
        assertEquals("video/*", playWith.getType());
        assertEquals("content://com.lannerel.pro.fileprovider/files/Records/evening/playlist.m3u8", playWith.getDataString());
        assertNotEquals(0, playWith.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Entries 2 and 3 start the popup and background players as services.
        pick(2);
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        pick(3);
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Four plays still leave one tag: split with limit -1 keeps trailing empty pieces, so
        // pieces minus one is the tag count.
        assertEquals(1, FileUtils.readFile(playlist).split("#EXT-X-ENDLIST", -1).length - 1);

        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        // Tapping the morning row only opens its menu, and its playlist must not gain the end tag.
        shadowOf((ListView) downloads.findViewById(R.id.recordList)).performItemClick(1);
        assertFalse(FileUtils.readFile(records + "/morning/playlist.m3u8").contains("#EXT-X-ENDLIST"));
    }

    @Test
    public void renameRewritesInfoAndRemoveDeletesTheFolderAfterConfirmation() throws Exception {
        // Entry 4 opens the rename dialog; the spaces around the typed name must be trimmed when
        // it is saved.
        pick(4);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.Rename)).setText(" Final Match ");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        JSONObject info = new JSONObject(FileUtils.readFile(records + "/evening/info.txt"));
        assertEquals("Final Match", info.getString("RecordName"));
        // Renaming rewrites only RecordName and keeps fields such as RecordNo.
        assertEquals("2", info.getString("RecordNo"));

        // Entry 5 asks for confirmation; the negative button cancels and keeps the folder.
        Downloads downloads = pick(5);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(records, "evening").exists());
        ((ListView) downloads.findViewById(R.id.recordList)).getChildAt(0).performLongClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(records, "evening").exists());
        assertTrue(new File(records, "morning").exists());
        // After removal the screen restarts itself.
        nextIntent(downloads, Downloads.class);
    }
}
