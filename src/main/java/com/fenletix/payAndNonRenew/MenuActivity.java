/*
 * Shows one menu screen from the loaded content: it takes a screen id from the launching intent or
 * from saved state, looks that screen up, and lists its children. Tapping a child opens it through
 * ViewPageIntent, so the next activity depends on that child's type. onSaveInstanceState writes
 * the same id back under the same key, which lets a recreated activity find its screen when the
 * intent has no extra. A drop-down of shared actions hangs off the options button, and its clicks
 * go to the listener this activity inherits from its base class.
 */
package com.fenletix.payAndNonRenew;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletix.payAndNonRenew.models.ActionItem;
import com.fenletix.payAndNonRenew.models.ContentItem;
import com.fenletix.payAndNonRenew.views.ContentItemAdapter;
import com.fenletix.payAndNonRenew.views.QuickAction;

import java.util.ArrayList;

public class MenuActivity extends BaseActivity {
    public static final String TAG = "MenuActivity";
    /**
     * Id of the screen being shown. It is read in onCreate and written back in
     * onSaveInstanceState, and both use Consts.EXTRA_ITEM_ID.
     */
    private String itemId;
    /**
     * Built by setupDropDownMenu in each onCreate and shown anchored to whichever view was
     * clicked, here the options button.
     */
    protected QuickAction mDropDownMenu;

    private void setupDropDownMenu() {
        // The ids are what the click listener set at the end of this method receives, so
        // they must stay distinct and unchanged.
        ActionItem feedbackAction = new ActionItem(ID_FEEDBACK, getString(R.string.actionbar_item_feedback_caption), getDrawableCompat(R.drawable.ic_action_chat));
        ActionItem helpAction = new ActionItem(ID_HELP, getString(R.string.actionbar_item_help_caption), getDrawableCompat(R.drawable.ic_action_help));
        ActionItem mainMenuAction = new ActionItem(ID_HOME, getString(R.string.actionbar_item_home_caption), getDrawableCompat(R.drawable.home));
        ActionItem searchAction = new ActionItem(ID_SEARCH, getString(R.string.actionbar_item_search_caption), getDrawableCompat(R.drawable.ic_action_search));
        ActionItem abbrevAction = new ActionItem(ID_ABBREV, getString(R.string.actionbar_item_abbrev_caption), getDrawableCompat(R.drawable.abbreviations));
        searchAction.setSticky(true);
        mDropDownMenu = new QuickAction(this);
        mDropDownMenu.addActionItem(feedbackAction);
        // Feedback, home and search are always added, while help and abbreviations depend on
        // boolean resources, so the menu holds three to five entries in this fixed order.
        if(getResources().getBoolean(R.bool.content_helpInMenu)) mDropDownMenu.addActionItem(helpAction);
        mDropDownMenu.addActionItem(mainMenuAction);
        mDropDownMenu.addActionItem(searchAction);
        if(getResources().getBoolean(R.bool.content_abbrevInMenu)) mDropDownMenu.addActionItem(abbrevAction);

        mDropDownMenu.setOnActionItemClickListener(this);
        findViewById(R.id.btnAppOptions).setOnClickListener(v -> mDropDownMenu.show(v));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // The intent extra wins over saved state. A fresh launch carries the extra, and a
        // recreated instance relies on what onSaveInstanceState stored.
        if(getIntent().hasExtra(Consts.EXTRA_ITEM_ID)) {
            itemId = getIntent().getStringExtra(Consts.EXTRA_ITEM_ID);
            Log.d(TAG, "ID from intent: " + itemId);
        } else {
            itemId = savedInstanceState.getString(Consts.EXTRA_ITEM_ID);
            Log.d(TAG, "ID from saved state: " + itemId);
        }

        // Get our contentItem and finish if not found
        ContentItem contentItem = content.getScreenWithId(itemId);
        // Returning right after finish() keeps the rest of onCreate from touching the title, menu
        // or children of a screen that does not exist.
        if(contentItem == null){
            finish();
            return;
        }

        // Set menu title
        TextView title = findViewById(R.id.myTitle);
        title.setText(contentItem.title);

        // Back Button
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Dropdown menu
        setupDropDownMenu();

        // ListView
        final ArrayList<ContentItem> menuItems = contentItem.children;
        ListView listView = findViewById(R.id.myList);
        // The click lambda indexes the same children list the adapter shows, so the row at
        // position N opens child N.
        listView.setAdapter(new ContentItemAdapter(this, R.layout.list_item_menu, contentItem.children));
        listView.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new ViewPageIntent(this, menuItems.get(position))));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "Saving state. ID: " + itemId);
        outState.putString(Consts.EXTRA_ITEM_ID, itemId);
    }
}
