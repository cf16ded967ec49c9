/*
 * Lists saved recordings. Each row shows a thumbnail decoded from its file path, plus the name,
 * description and date. A name search is exposed through the standard Filterable interface.
 */
package com.lannerel.pro.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannerel.pro.R;

import java.util.List;
import java.util.Locale;

public class RecordAdapter extends ItemListAdapter<RecordItem> implements Filterable {

    public RecordAdapter(Context context, List<RecordItem> records) {
        super(context, R.layout.row_record, records);
    }

    /** Recordings whose name holds the text, case ignored. */
    @Override
    public Filter getFilter() {
        // Each call builds a new Filter over the rows currently shown.
        return filter(new Rule<RecordItem>() {
            @Override
            public boolean matches(RecordItem item, String text) {
                return item.getName().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
            }
        });
    }

    @Override
    void bind(View row, RecordItem record) {
        ((ImageView) row.findViewById(R.id.RecordThumb)).setImageBitmap(BitmapFactory.decodeFile(record.getThumb()));
        ((TextView) row.findViewById(R.id.RecordName)).setText(record.getName());
        ((TextView) row.findViewById(R.id.RecordDescription)).setText(record.getDescription());
        ((TextView) row.findViewById(R.id.RecordDate)).setText(record.getDate());
    }
}
