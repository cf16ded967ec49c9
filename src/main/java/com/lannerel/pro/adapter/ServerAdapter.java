/*
 * Shows saved servers, one row of row_server each, with only the URL as its text.
 */
package com.lannerel.pro.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lannerel.pro.R;

import java.util.List;

public class ServerAdapter extends ItemListAdapter<ServerItem> {

    public ServerAdapter(Context context, List<ServerItem> servers) {
        super(context, R.layout.row_server, servers);
    }

    /**
     * Set on each bind, since rows are recycled.
     */
    @Override
    void bind(View row, ServerItem server) {
        ((TextView) row.findViewById(R.id.ServerUrl)).setText(server.getUrl());
    }
}
