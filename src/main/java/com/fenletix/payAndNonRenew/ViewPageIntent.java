package com.fenletix.payAndNonRenew;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.fenletix.payAndNonRenew.models.ContentItem;

/**
 * Determines an intent that should be started to view a screen.
 * ex: Menu starts with a ContentItem list. This class will
 * automatically determine which activity to open.
 */
public class ViewPageIntent extends Intent {
    /**
     * Unparcelling uses Intent's own creator, so a parceled copy comes back as a plain Intent.
     */
    public static Parcelable.Creator CREATOR = Intent.CREATOR;

    public ViewPageIntent(Context context, ContentItem contentItem) {
        // A null item or an unrecognised type opens HomeActivity instead.
        if (contentItem == null) {
            invalidPage(context);
            return;
        }
        String screenType = contentItem.type;
        // Type strings must match the content data exactly. The tutorial needs no extras.
        if (screenType.equals("BT_screen_menuList"))  { // menu
            setClass(context, MenuActivity.class);
            // This key must match the one MenuActivity reads and saves.
            putExtra(Consts.EXTRA_ITEM_ID, contentItem.id);
        } else if (screenType.equals("SanfordTutorialViewController")) {
            setClass(context, TutorialActivity.class);
        } else if (screenType.equals("BT_screen_webView")) {   // text page
            setClass(context, WebViewActivity.class);
            putExtra(Consts.EXTRA_FILE_NAME, contentItem.fileName);
            putExtra(Consts.EXTRA_TITLE, contentItem.title);
        } else {
            invalidPage(context);
        }
    }

    public void invalidPage(Context context) {
        setClass(context, HomeActivity.class);
    }
}
