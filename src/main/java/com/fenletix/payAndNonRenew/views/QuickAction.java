/*
 * Builds a popup menu from ActionItems: each item becomes a TextView row in a vertical
 * LinearLayout, and a PopupWindow wraps that layout. addActionItem appends one row at a time, so
 * rows appear in the order they are added. A click reads the listener field when it happens, so
 * setOnActionItemClickListener can be called before or after items are added. show places the
 * popup just below the anchor view.
 */
package com.fenletix.payAndNonRenew.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenletix.payAndNonRenew.models.ActionItem;

/**
 * A popup menu of ActionItems, each an icon and a caption, shown below the view that opens it.
 */
public class QuickAction {
    private final Context context;
    private final LinearLayout list;
    private final PopupWindow popup;
    private OnActionItemClickListener listener;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public QuickAction(Context context) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // The final true makes the window focusable, so it receives key events such as back while
        // it is shown.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void addActionItem(final ActionItem item) {
        // The row's position is the child count before the row is added: the first row gets 0, the
        // second 1.
        final int pos = list.getChildCount();
        TextView row = new TextView(context);
        row.setText(item.title);
        row.setTextColor(Color.BLACK);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        row.setCompoundDrawablePadding(16);
        row.setPadding(24, 16, 48, 16);
        row.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(this, pos, item.actionId);
            // A sticky item leaves the popup open after its click; any other item closes it once
            // the listener has run.
            if (!item.sticky) popup.dismiss();
        });
        list.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }
}
