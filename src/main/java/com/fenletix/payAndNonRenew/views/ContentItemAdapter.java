/*
 * Lets ArrayAdapter inflate or reuse each row, then replaces the text it set with the item's
 * title. The row layout's root must therefore be a TextView.
 */
package com.fenletix.payAndNonRenew.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenletix.payAndNonRenew.models.ContentItem;

import java.util.List;

/**
 * Shows each content item's title in a row whose layout is a TextView.
 */
public class ContentItemAdapter extends ArrayAdapter<ContentItem> {

    public ContentItemAdapter(Context context, int resource, List<ContentItem> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter has already put the item's toString here; the title set next overwrites it.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).title);
        return row;
    }
}
