/*
 * Base for the app's list adapters: subclasses give a row layout and a bind method, and build
 * filters by passing a match rule to filter(). Filtering reads and replaces shownItems, so each
 * new filter narrows what an earlier one left, until reset() points shownItems back at the
 * caller's list.
 */
package com.lannerel.pro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over the caller's own list. Filters narrow the rows shown now; an empty
 * constraint keeps them as they are, the same list, so that rows the caller adds later show.
 * reset shows the whole list again, with whatever the caller has put in it since.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {
    protected final Context context;
    private final int rowLayout;
    private final List<T> items;
    /**
     * Either the caller's list itself or a list built by a filter; the count, the items and the
     * rows all come from it.
     */
    private List<T> shownItems;

    interface Rule<T> {
        boolean matches(T item, String constraint);
    }

    ItemListAdapter(Context context, int rowLayout, List<T> items) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.items = items;
        this.shownItems = items;
    }

    public void reset() {
        shownItems = items;
        notifyDataSetChanged();
    }

    Filter filter(final Rule<T> rule) {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Starts from the rows shown now, not the full list, so a category filter followed
                // by a search matches only within that category.
                List<T> matches = shownItems;
                String text = constraint == null ? "" : constraint.toString();

                if (!text.isEmpty()) {
                    matches = new ArrayList<>();
                    // Filter runs performFiltering on a worker thread, so the loop walks a copy
                    // taken at this point rather than the list itself.
                    for (T item : new ArrayList<>(shownItems)) {
                        if (rule.matches(item, text)) matches.add(item);
                    }
                }

                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread, which is where shownItems is swapped and
                // the view told to redraw.
                shownItems = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever a filter changes the rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the previous item's content until bind overwrites it.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
        bind(row, getItem(position));
        return row;
    }

    abstract void bind(View row, T item);
}
