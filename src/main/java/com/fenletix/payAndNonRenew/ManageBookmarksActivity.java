/*
 * Lists the saved bookmarks by title in the shared menu layout and opens the tapped one in
 * WebViewActivity, passing its file name and title. The list is rebuilt in onStart, so coming back
 * from a page shows the bookmarks as they are now.
 */
package com.fenletix.payAndNonRenew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletix.payAndNonRenew.models.Bookmark;
import com.fenletix.payAndNonRenew.persistence.Bookmarks;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bookmarks; a tap opens the bookmarked page.
 */
public class ManageBookmarksActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        ((TextView) findViewById(R.id.myTitle)).setText(R.string.actionbar_item_bookmarks_caption);
        findViewById(R.id.btnAppOptions).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start, so bookmarks edited or deleted meanwhile show as they are.
        final List<Bookmark> bookmarks = Bookmarks.getInstance(this).getBookmarks();
        List<String> titles = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) titles.add(bookmark.title);
        ListView listView = findViewById(R.id.myList);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_menu, titles));
        // Positions match the bookmarks list captured above, because the titles were added in the
        // same order. The lambda keeps that list rather than reading it again, so it stays in step
        // with the rows shown.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(Consts.EXTRA_FILE_NAME, bookmarks.get(position).fileName);
            intent.putExtra(Consts.EXTRA_TITLE, bookmarks.get(position).title);
            startActivity(intent);
        });
    }
}
