/*
 * Channel list adapter: it binds each channel's fields and logo into a row and offers three
 * filters built on the base class's rule mechanism. The caller gives the favourites as a list of
 * channel numbers. That list drives both the star shown on each row and the favourites filter, so
 * setFavorites redraws the rows.
 */
package com.lannerel.pro.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannerel.pro.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaAdapter extends ItemListAdapter<MediaItem> {
    private List<String> favorites = new ArrayList<>();

    public MediaAdapter(Context context, List<MediaItem> mediaItems) {
        super(context, R.layout.row_media, mediaItems);
    }

    public void resetList() {
        reset();
    }

    public void setFavorites(List<String> favorites) {
        // Copied, so later changes to the caller's list show only after another call here.
        this.favorites = new ArrayList<>(favorites);
        notifyDataSetChanged();
    }

    /** Channels whose name holds the text, case ignored. */
    public Filter getSearchFilter() {
        return filter(new Rule<MediaItem>() {
            @Override
            public boolean matches(MediaItem item, String text) {
                return item.getName().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
            }
        });
    }

    /** Channels whose KategoriNo list ("3|7") holds the category number. */
    public Filter getCategoryFilter() {
        return filter(new Rule<MediaItem>() {
            @Override
            public boolean matches(MediaItem item, String categoryNo) {
                // Splits on a literal pipe and compares whole entries, so a channel with "13|7"
                // does not match category "3".
                return Arrays.asList(item.getCategoryNos().split("\\|")).contains(categoryNo);
            }
        });
    }

    /** The favourite channels; the constraint is only a flag. */
    public Filter getFavoritesFilter() {
        return filter(new Rule<MediaItem>() {
            @Override
            public boolean matches(MediaItem item, String flag) {
                // Any non-empty constraint runs this rule; an empty one leaves the rows unchanged,
                // because the base filter then skips matching.
                return favorites.contains(item.getNo());
            }
        });
    }

    @Override
    void bind(View row, MediaItem item) {
        // The logo loads asynchronously through the image loader's shared instance.
        ImageLoader.getInstance().displayImage(item.getLogo(), (ImageView) row.findViewById(R.id.MediaLogo));
        ((ImageButton) row.findViewById(R.id.FavoriteButton)).setImageResource(favorites.contains(item.getNo())
                ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        // Every field is written into its own view of row_media on each bind, so nothing from a
        // recycled row's earlier channel is left.
        setText(row, R.id.MediaName, item.getName());
        setText(row, R.id.MediaDescription, item.getDescription());
        setText(row, R.id.MediaNo, item.getNo());
        setText(row, R.id.MediaUrl, item.getServerUrl());
        setText(row, R.id.PlayerType, item.getPlayerType());
        setText(row, R.id.PlayerControl, item.getPlayerControl());
        setText(row, R.id.OpenType, item.getOpenType());
        setText(row, R.id.PatternText, item.getPatternText());
        setText(row, R.id.StaticText, item.getStaticText());
        setText(row, R.id.LinkIndex, item.getLinkIndex());
        setText(row, R.id.Headers, item.getHeaders());
        setText(row, R.id.UserAgent, item.getUserAgent());
    }

    private static void setText(View row, int id, String text) {
        ((TextView) row.findViewById(id)).setText(text);
    }
}
