// Replacement for the swipe library's list adapter (not served here): each row is made by
// generateView and filled by fillValues. Rows are not recycled: each getView makes a new one.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseSwipeAdapter extends BaseAdapter {

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = generateView(position, parent);
        fillValues(position, row);
        return row;
    }
}
