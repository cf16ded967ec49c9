/*
 * Either plays a server URL directly or first fetches a page and takes regex matches from it as
 * candidate links. In the pattern case a background thread makes the blocking request and posts
 * the reply to the view's UI thread. There it opens Links with the matches as a JSON array, plays
 * one chosen match, or shows a toast. Every play ends in the static launch, which packs the same
 * extras into an Intent for an activity or a service.
 */
package com.lannerel.pro.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lannerel.pro.R;
import com.lannerel.pro.activity.Links;
import com.lannerel.pro.playertype.BackgroundPlayer;
import com.lannerel.pro.playertype.MainPlayer;
import com.lannerel.pro.playertype.PopupPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Resolves a channel to the link that plays and starts the player that its PlayerType names.
 * The extra names below are the ones the players and Links read.
 */
public class PlayerLauncher {
    public static final String EXTRA_MEDIA_NO = "MediaNo";
    public static final String EXTRA_MEDIA_NAME = "MediaName";
    public static final String EXTRA_URL = "Url";
    public static final String EXTRA_LINK_LIST = "LinkList";
    public static final String EXTRA_PLAYER_TYPE = "PlayerType";
    public static final String EXTRA_PLAYER_CONTROL = "PlayerControl";
    public static final String EXTRA_HEADERS = "Headers";
    public static final String EXTRA_USER_AGENT = "UserAgent";

    /** Starts the player that playerType names: "popupplayer", "backgroundplayer", else the main player. */
    public static void launch(Activity activity, String playerType, String playerControl, String mediaNo, String mediaName, String url, String headers, String userAgent) {
        // Matching is exact and case-sensitive, so null or any other text, such as "PopupPlayer",
        // falls through to MainPlayer.
        Class<?> player = "popupplayer".equals(playerType) ? PopupPlayer.class
                : "backgroundplayer".equals(playerType) ? BackgroundPlayer.class : MainPlayer.class;

        Intent intent = new Intent(activity, player);
        intent.putExtra(EXTRA_MEDIA_NO, mediaNo);
        intent.putExtra(EXTRA_MEDIA_NAME, mediaName);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PLAYER_CONTROL, playerControl);
        intent.putExtra(EXTRA_HEADERS, headers);
        intent.putExtra(EXTRA_USER_AGENT, userAgent);

        // Only MainPlayer is started as an activity; the popup and background players are started
        // as services.
        if (player == MainPlayer.class) {
            activity.startActivity(intent);
        } else {
            activity.startService(intent);
        }
    }

    /**
     * Plays a channel by its OpenType. "pattern" reads the page (pageUrl, or serverUrl when null,
     * sent with postData when that is not null) off the main thread and posts the outcome back
     * through view; any other OpenType plays serverUrl itself.
     */
    public void launch(final Activity activity, final View view, final HashMap<String, String> postData, final String pageUrl,
                       final String mediaNo, final String mediaName, final String serverUrl, final String playerType,
                       final String playerControl, String openType, final String patternText, final String staticText,
                       final String linkIndex, final String headers, final String userAgent) {
        // Any openType other than the exact text "pattern", null included, plays serverUrl with no
        // network call here.
        if (!"pattern".equals(openType)) {
            launch(activity, playerType, playerControl, mediaNo, mediaName, serverUrl, headers, userAgent);
            return;
        }

        // A plain thread keeps the blocking request off the main thread; nothing here cancels it
        // if the activity closes first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String page = new HttpClient().request(pageUrl != null ? pageUrl : serverUrl, postData, headers, userAgent);

                // view.post moves the result to the UI thread, where the toasts and startActivity
                // run; the view serves only as that route.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // HttpClient turns every failure into this text, so this one check covers
                        // timeouts, bad status codes and bad URLs alike.
                        if (page.equals("error")) {
                            Toast.makeText(activity, R.string.main_server_connection_Error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        List<String> links = findLinks(page, patternText, staticText);
                        // With no fixed index and two or more matches, the user picks one in
                        // Links. One match plays directly, and zero matches reach the toast below,
                        // because index 0 is not below size 0.
                        if (linkIndex.isEmpty() && links.size() > 1) {
                            Intent linkList = new Intent(activity, Links.class);
                            linkList.putExtra(EXTRA_MEDIA_NO, mediaNo);
                            linkList.putExtra(EXTRA_MEDIA_NAME, mediaName);
                            linkList.putExtra(EXTRA_LINK_LIST, new JSONArray(links).toString());
                            linkList.putExtra(EXTRA_PLAYER_TYPE, playerType);
                            linkList.putExtra(EXTRA_PLAYER_CONTROL, playerControl);
                            linkList.putExtra(EXTRA_HEADERS, headers);
                            linkList.putExtra(EXTRA_USER_AGENT, userAgent);
                            activity.startActivity(linkList);
                            return;
                        }

                        // linkIndex is trimmed before parsing, so " 2 " picks the third match;
                        // text that is not a number throws NumberFormatException on the UI thread.
                        int index = linkIndex.isEmpty() ? 0 : Integer.parseInt(linkIndex.trim());
                        // An index past the end, such as 3 when there are three matches, shows the
                        // update-failed toast instead of playing.
                        if (index < links.size()) {
                            launch(activity, playerType, playerControl, mediaNo, mediaName, links.get(index), headers, userAgent);
                        } else {
                            Toast.makeText(activity, R.string.main_update_Failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /** Every match of the pattern in the page, its group 1 where it has a group, behind staticText. */
    static List<String> findLinks(String page, String patternText, String staticText) {
        List<String> links = new ArrayList<>();
        // The pattern is compiled on each call, and an invalid patternText throws
        // PatternSyntaxException to the caller.
        Matcher matcher = Pattern.compile(patternText).matcher(page);

        while (matcher.find()) {
            links.add(staticText + (matcher.groupCount() > 0 ? matcher.group(1) : matcher.group()));
        }

        return links;
    }
}
