package com.fenletix.payAndNonRenew;

import android.content.Intent;
import android.os.Bundle;

import com.fenletix.payAndNonRenew.models.ActionItem;
import com.fenletix.payAndNonRenew.models.ContentItem;
import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;

/**
 * The app's start: the home menu, or the no-content screen while there is no content. Its options
 * menu also offers the account, bookmarks, information and preferences.
 */
public class HomeActivity extends MenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ContentItem home = ContentStoreFactory.getStore().getHomeScreen();
        // Without content the id is null, which MenuActivity finds no screen for and finishes.
        getIntent().putExtra(Consts.EXTRA_ITEM_ID, home == null ? null : home.id);
        super.onCreate(savedInstanceState);
        if (home == null) {
            startActivity(new Intent(this, NoContentActivity.class));
            return;
        }
        mDropDownMenu.addActionItem(new ActionItem(ID_ACCOUNT, getString(R.string.actionbar_item_account_caption), getDrawableCompat(R.drawable.account)));
        mDropDownMenu.addActionItem(new ActionItem(ID_BOOKMARKS, getString(R.string.actionbar_item_bookmarks_caption), getDrawableCompat(R.drawable.bookmark)));
        mDropDownMenu.addActionItem(new ActionItem(ID_INFO, getString(R.string.information_title), getDrawableCompat(R.drawable.info)));
        mDropDownMenu.addActionItem(new ActionItem(ID_PREFERENCES, getString(R.string.actionbar_item_preferences_caption), getDrawableCompat(R.drawable.preferences)));
    }
}
