/*
 * Shared base for the app's screens. onCreate fills the protected content and preferences fields
 * from the store registered at startup, so subclasses must call super.onCreate before using them.
 * The class is also the quick-action menu listener and turns a chosen action id into navigation.
 * Help, info, calculator and abbreviation pages open in WebViewActivity with a file name and a
 * title; other ids start their own activities or show the settings fragment.
 */
package com.fenletix.payAndNonRenew;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.BoolRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.fenletix.payAndNonRenew.fragments.DownloadFragment;
import com.fenletix.payAndNonRenew.fragments.SettingsFragment;
import com.fenletix.payAndNonRenew.persistence.ContentStore;
import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;
import com.fenletix.payAndNonRenew.persistence.Preferences;
import com.fenletix.payAndNonRenew.views.QuickAction;

public abstract class BaseActivity
        extends AppCompatActivity
        implements QuickAction.OnActionItemClickListener {

    // Quick Action Menu
    static final int ID_ACCOUNT = 1;
    /**
     * Each id must stay distinct, because onItemClick compares actionId against them one by one.
     */
    static final int ID_BOOKMARKS = 2;
    static final int ID_FEEDBACK = 3;
    static final int ID_HELP = 4;
    static final int ID_INFO = 5;
    static final int ID_PREFERENCES = 6;
    static final int ID_CALCULATORS = 7;
    static final int ID_HOME = 8;
    static final int ID_SEARCH = 9;
    static final int ID_ADD_BOOKMARK = 10;
    static final int ID_ABBREV = 11;

    /**
     * Null until onCreate runs; taken from ContentStoreFactory, which AppDelegate initializes at
     * application start.
     */
    protected ContentStore content = null;
    protected Preferences preferences = null;

    protected void downloadContent() {
        // The tag lets the fragment manager find this dialog again with findFragmentByTag.
        new DownloadFragment().show(getFragmentManager(), "download");
    }

    /**
     * Convenience method to get a {@link android.graphics.drawable.Drawable}.
     * @param id The Id of the Drawable to load.
     * @return The Drawable object.
     */
    @Nullable
    protected Drawable getDrawableCompat(@DrawableRes int id) {
        return getResources().getDrawable(id);
    }

    /**
     * Convenience method to get a boolean resource.
     * @param id The Id of the boolean to load.
     * @return The boolean value.
     */
    protected boolean getBoolean(@BoolRes int id) {
        return getResources().getBoolean(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the store AppDelegate registered, so ContentStoreFactory.init must already have
        // run.
        content = ContentStoreFactory.getStore();
        preferences = Preferences.getInstance(this);
    }

    @Override
    public void onItemClick(QuickAction quickAction, int pos, int actionId) {
        // Ids without a branch here, ID_ADD_BOOKMARK among them, do nothing.
        if (actionId == ID_INFO) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(Consts.EXTRA_FILE_NAME, "info.html");
            intent.putExtra(Consts.EXTRA_TITLE, getString(R.string.information_title));
            startActivity(intent);
        } else if (actionId == ID_BOOKMARKS) {
            startActivity(new Intent(this, ManageBookmarksActivity.class));
        } else if (actionId == ID_ACCOUNT) {
            startActivity(new Intent(this, ManageAccountActivity.class));
        } else if (actionId == ID_FEEDBACK) {
            startActivity(new FeedbackIntent(this));
        } else if (actionId == ID_HELP) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(Consts.EXTRA_FILE_NAME, "Guide_Specific_App_Support.html");
            intent.putExtra(Consts.EXTRA_TITLE, getString(R.string.help_title));
            startActivity(intent);
        } else if (actionId == ID_PREFERENCES) {
            // Replaces the whole content view with the settings screen and records the step on the
            // back stack, so Back returns to this activity's screen instead of closing it.
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .addToBackStack(null)
                    .commit();
        } else if (actionId == ID_CALCULATORS) {
            Intent intent = new Intent(this, WebViewActivity.class);
            // The calculator page name comes from a string resource, unlike the fixed names used
            // for info, help and abbreviations.
            intent.putExtra(Consts.EXTRA_FILE_NAME, getString(R.string.calculators_file_name));
            intent.putExtra(Consts.EXTRA_TITLE, getString(R.string.actionbar_item_calculator_caption));
            startActivity(intent);
        } else if (actionId == ID_HOME) {
            Intent intent = new Intent(this, HomeActivity.class);
            // If a HomeActivity is already in the task, CLEAR_TOP finishes the activities above it
            // and returns to it instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (actionId == ID_SEARCH) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (actionId == ID_ABBREV) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra(Consts.EXTRA_FILE_NAME, "abbreviations.html");
                intent.putExtra(Consts.EXTRA_TITLE, getString(R.string.actionbar_item_abbrev_caption));
                startActivity(intent);
        }
    }
}
