/*
 * Hands every adapter call straight to the wrapped ListAdapter, and relays its change and
 * invalidation events to whoever observes this adapter, such as an AsymmetricGridView it is set
 * on. The context and grid arguments are not stored.
 */
package com.lornevel.lib.asymmetricgridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps the tile adapter of an AsymmetricGridView; the grid reads each item's spans through it.
 */
public class AsymmetricGridViewAdapter extends BaseAdapter {

    private final ListAdapter wrapped;

    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, ListAdapter adapter) {
        this.wrapped = adapter;
        // Registered once here, and nothing in this class removes it, so the wrapped adapter keeps
        // a reference to this wrapper.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The caller's convertView is passed through, so any view reuse is up to the wrapped
        // adapter.
        return wrapped.getView(position, convertView, parent);
    }
}
