/*
 * Shared base for the grid adapters: it holds the context, an inflater built from that context,
 * the backing list and a square cell size that subclasses read in getView. Count and item lookup
 * come straight from the list, and each item's id is its position.
 */
package com.dalrotra.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;

    protected int itemSize;
    protected ArrayList<T> items;

    public BaseListAdapter(Context context, ArrayList<T> items) {
        this.items = items;

        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    // Drops the held list and context references
    public void release() {
        items = null;
        context = null;
    }

    /**
     * The size is only stored here. Subclasses apply it the next time a cell is bound, so cells
     * already on screen keep their old size until they are bound again.
     */
    public void setItemSize(int size) {
        itemSize = size;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
