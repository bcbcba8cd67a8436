package com.fenletix.payAndNonRenew.models;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction menu. A sticky item leaves the menu open when tapped.
 */
public class ActionItem {
    public final int actionId;
    public final String title;
    public final Drawable icon;
    public boolean sticky = false;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }
}
