/*
 * Shows one content page in a GuideWebView and manages its bookmark flag and options menu.
 * onCreate reads the file name, title, anchor and highlight terms from the launching intent,
 * records the screen as recently viewed and loads the page URL. onStart also runs again on
 * returning from EditBookmarkActivity; it re-checks whether the file is bookmarked and then
 * rebuilds both the bookmark icon and the drop-down menu from that result. JavaScript in the page
 * is switched off while paused and back on when resumed.
 */
package com.fenletix.payAndNonRenew;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletix.payAndNonRenew.models.ActionItem;
import com.fenletix.payAndNonRenew.models.ContentItem;
import com.fenletix.payAndNonRenew.persistence.Bookmarks;
import com.fenletix.payAndNonRenew.persistence.RecentlyViewedScreens;
import com.fenletix.payAndNonRenew.views.GuideWebView;
import com.fenletix.payAndNonRenew.views.QuickAction;

public class WebViewActivity extends BaseActivity {

    public static final String TAG = "WebViewActivity";

    private GuideWebView webView;
    /**
     * Key for the content lookup, the page URL and the bookmark store; set from the intent in
     * onCreate and null if the extra is absent.
     */
    private String fileName = "";
    /**
     * Refreshed in every onStart; both the icon and the menu caption read it, so it must be set
     * before either is built.
     */
    private boolean alreadyHasBookmark = false;
    /**
     * Whether the icon may be shown for a bookmarked page and for an unbookmarked page; both start
     * from style resources and are forced false when the screen disables its bookmark icon.
     */
    private boolean showBookmark = true;
    private boolean showNoBookmark = true;


    //*************************
    // Private Methods
    //*************************

    private void setBookmarkBtnState() {

        ImageView ivBookmarkBtn = findViewById(R.id.ivBookmarkBtn);

        //make the bookmark icon semi-transparent
        if(alreadyHasBookmark && showBookmark) {
            ivBookmarkBtn.setImageResource(R.drawable.ic_bookmarkset_alpha25);
            ivBookmarkBtn.setVisibility(View.VISIBLE);
        }
        else if(!alreadyHasBookmark && showNoBookmark) {
            ivBookmarkBtn.setImageResource(R.drawable.ic_bookmarkadd_alpha25);
            ivBookmarkBtn.setVisibility(View.VISIBLE);
        }
        else {
            // Reached when the current state's flag is off, e.g. a bookmarked page with
            // style_showFlagBookmarked false, or any page whose screen hides the icon.
            ivBookmarkBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilt on each onStart so the first item reads edit or add according to the current
     * bookmark state; a new QuickAction replaces the button's previous click listener.
     */
    private void setupDropDownMenu() {

        String bookmarkStr = alreadyHasBookmark ? getResources().getString(R.string.actionbar_item_edit_bookmark_caption) : getResources().getString(R.string.actionbar_item_add_bookmark_caption);

        // ID_ADD_BOOKMARK is handled in onItemClick here. All other ids are handled by the
        // base class.
        ActionItem bookmark = new ActionItem(ID_ADD_BOOKMARK, bookmarkStr, getDrawableCompat(R.drawable.bookmark));
        ActionItem calculator = new ActionItem(ID_CALCULATORS, getString(R.string.actionbar_item_calculator_caption), getDrawableCompat(R.drawable.calculator));
        ActionItem feedback = new ActionItem(ID_FEEDBACK, getString(R.string.actionbar_item_feedback_caption), getDrawableCompat(R.drawable.ic_action_chat));
        ActionItem help = new ActionItem(ID_HELP, getString(R.string.actionbar_item_help_caption), getDrawableCompat(R.drawable.ic_action_help));
        ActionItem home = new ActionItem(ID_HOME, getString(R.string.actionbar_item_home_caption), getDrawableCompat(R.drawable.home));
        ActionItem search = new ActionItem(ID_SEARCH, getString(R.string.actionbar_item_search_caption), getDrawableCompat(R.drawable.ic_action_search));
        ActionItem abbrev = new ActionItem(ID_ABBREV, getString(R.string.actionbar_item_abbrev_caption), getDrawableCompat(R.drawable.abbreviations));

        search.setSticky(true);

        final QuickAction mQuickAction = new QuickAction(this);
        // Items appear in the order added; the calculator, help and abbreviation entries are
        // included only when their bool resources are true.
        mQuickAction.addActionItem(bookmark);
        if(getBoolean(R.bool.content_calculatorsInMenu))
            mQuickAction.addActionItem(calculator);
        mQuickAction.addActionItem(feedback);
        if(getBoolean(R.bool.content_helpInMenu))
            mQuickAction.addActionItem(help);
        mQuickAction.addActionItem(home);
        mQuickAction.addActionItem(search);
        if(getBoolean(R.bool.content_abbrevInMenu))
            mQuickAction.addActionItem(abbrev);

        // Selections come back to onItemClick below.
        mQuickAction.setOnActionItemClickListener(this);

        findViewById(R.id.btnAppOptions).setOnClickListener(v -> mQuickAction.show(v));

    }


    //*************************
    // Event Handlers
    //*************************

    public void onClickBookmark(View view) {
        // The view argument is unused, so onItemClick can pass null. The editor gets the file
        // name, and on return onStart refreshes the icon and caption.
        Intent intent = new Intent(this, EditBookmarkActivity.class);
        intent.putExtra(Consts.EXTRA_FILE_NAME, fileName);
        startActivity(intent);
    }

    //*************************
    // Public Methods
    //*************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        showBookmark = getResources().getBoolean(R.bool.style_showFlagBookmarked);
        showNoBookmark = getResources().getBoolean(R.bool.style_showFlagNotBookmarked);

        findViewById(R.id.btnBack).setOnClickListener(view -> finish());

        //Get the file name the webview will load
        fileName = getIntent().getStringExtra(Consts.EXTRA_FILE_NAME);

        //hide the flag if we aren't showing it
        ContentItem screen = content.getScreenWithFileName(fileName);
        // An unknown file name leaves the recently viewed list unchanged and keeps the
        // resource-based icon flags.
        if(screen != null) {
            RecentlyViewedScreens.getInstance(this).add(screen);
            if(!screen.showBookmarkIcon) showBookmark = showNoBookmark = false;
        }

        //setup the screen title
        String title = getIntent().getStringExtra(Consts.EXTRA_TITLE);
        ((TextView)findViewById(R.id.myTitle)).setText(title);
        Analytics.getInstance().addScreenView(title);

        String searchTerms;
        // The setting defaults to true when it was never saved; when it is off, null is passed
        // instead of the intent's terms.
        boolean highlightTerms = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("should_highlight_search_terms", true);
        if(highlightTerms) searchTerms = getIntent().getStringExtra(Consts.EXTRA_HIGHLIGHT);
        else searchTerms = null;

        String anchor = getIntent().getStringExtra(Consts.EXTRA_JUMP_TO);

        // load the html file into the webview
        String url = content.getPageUrl(fileName);
        webView = findViewById(R.id.myWebView);
        webView.loadUrl(url, anchor, searchTerms);

    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {

        if (actionId == ID_ADD_BOOKMARK) {
            onClickBookmark(null);
        }
        else
            super.onItemClick(source, pos, actionId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // webView is assigned in onCreate, which always runs before onPause and onResume.
        webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onStart(){
        super.onStart();
        // A null lookup means the page is not bookmarked.
        alreadyHasBookmark = Bookmarks.getInstance(this).getBookmark(fileName) != null;
        setBookmarkBtnState();
        setupDropDownMenu();
    }
}
