/*
 * Runs full-text search over the content and shows recently viewed pages when the query is empty.
 * One ListView switches between two cursor adapters with the same column mapping. The recents
 * adapter is refreshed in onStart, and the suggestions adapter is refreshed by performSearch on
 * each text change. A tapped row's intent-data URI becomes a content file name that opens through
 * ViewPageIntent. Search and view intents arriving in onCreate take the same routes, and both
 * cursors are closed in onDestroy.
 */
package com.fenletix.payAndNonRenew;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.fenletix.payAndNonRenew.models.ContentItem;
import com.fenletix.payAndNonRenew.persistence.FTSDatabase;
import com.fenletix.payAndNonRenew.persistence.RecentlyViewedScreens;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, TextWatcher {
    private final static String TAG = "SearchActivity";

    private ListView mListView;
    /**
     * Holds the current search result cursor, and changeCursor closes the previous one on every
     * search.
     */
    private SimpleCursorAdapter mSuggestionAdapter;
    private SimpleCursorAdapter mRecentsAdapter;
    private EditText mSearchText;
    private InputMethodManager imm;
    private FTSDatabase ftsDatabase;

    private void setupListView() {
        mListView = findViewById(R.id.myList);
        mListView.setOnItemClickListener(this);

        // Both adapters share this mapping, so either can back the list. onItemClick also reads
        // SUGGEST_COLUMN_INTENT_DATA from whichever cursor is showing.
        String[] from = {SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2};
        int[] to = {android.R.id.text1, android.R.id.text2};

        mSuggestionAdapter = new SimpleCursorAdapter(this, R.layout.list_item_suggestion, null, from, to, 0);
        mRecentsAdapter = new SimpleCursorAdapter(this, R.layout.list_item_history, null, from, to, 0);

        // Recents show first, but their cursor is only supplied in onStart.
        mListView.setAdapter(mRecentsAdapter);
    }

    private void showRecentlyViewed() {
        mListView.setAdapter(mRecentsAdapter);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Handles a search or view intent.
     *
     * @param intent The incoming intent.
     */
    public void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d(TAG, "Got intent to querying for \"" + query + "\"");
            // Putting the query in the bar keeps it available to onItemClick for highlighting.
            mSearchText.setText(query);
            performSearch(query);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Example: data ending in "/intro" opens the screen whose file is "intro.html".
            String fileName = intent.getData().getLastPathSegment() + ".html";
            Log.d(TAG, "Got intent to view " + fileName);
            ContentItem contentItem = content.getScreenWithFileName(fileName);
            startActivity(new ViewPageIntent(this, contentItem));
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    public void onClickToggleKbd(View view) {
        imm.toggleSoftInput(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ftsDatabase = new FTSDatabase(this);

        setupListView();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mSearchText = findViewById(R.id.mySearchBar);
        mSearchText.addTextChangedListener(this);

        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        if (mSuggestionAdapter != null) {
            Cursor cursor = mSuggestionAdapter.getCursor();
            if (cursor != null)
                cursor.close();
        }
        if (mRecentsAdapter != null && mRecentsAdapter.getCursor() != null)
            mRecentsAdapter.getCursor().close();

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        String uriString = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        String fileName = Uri.parse(uriString).getLastPathSegment() + ".html";
        ContentItem contentItem = content.getScreenWithFileName(fileName);
        Intent intent = new ViewPageIntent(this, contentItem);
        String query = mSearchText.getText().toString();
        // Only queries of four or more characters are passed on for highlighting: "heart" is,
        // "abc" is not.
        if (query.length() > 3) {
            intent.putExtra(Consts.EXTRA_HIGHLIGHT, query);
        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        imm.showSoftInput(mSearchText, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start so pages viewed elsewhere appear on return, and changeCursor
        // closes the old cursor.
        Cursor recentsCursor = RecentlyViewedScreens.getInstance(this).getCursor();
        mRecentsAdapter.changeCursor(recentsCursor);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Clearing the field switches back to recents without querying.
        if (TextUtils.isEmpty(charSequence)) {
            showRecentlyViewed();
        } else {
            performSearch(charSequence.toString());
        }
    }

    /**
     * Called for typed text and for search intents, each call replacing the list's adapter with
     * the fresh results.
     */
    public void performSearch(String text) {
        Cursor cursor = ftsDatabase.getWordMatches(text);
        mSuggestionAdapter.changeCursor(cursor);
        mListView.setAdapter(mSuggestionAdapter);
    }
}
