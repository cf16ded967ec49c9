/*
 * Shows categories in rows of row_category, each row holding the category's name and its number as
 * text.
 */
package com.lannerel.pro.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lannerel.pro.R;

import java.util.List;

public class CategoryAdapter extends ItemListAdapter<CategoryItem> {

    public CategoryAdapter(Context context, List<CategoryItem> categories) {
        super(context, R.layout.row_category, categories);
    }

    /**
     * Both views are set on every call because the base class hands back recycled rows.
     */
    @Override
    void bind(View row, CategoryItem category) {
        ((TextView) row.findViewById(R.id.CategoryName)).setText(category.getName());
        ((TextView) row.findViewById(R.id.CategoryNo)).setText(category.getNo());
    }
}
