/*
 * Edits or creates the bookmark for one article, keyed by the file name passed in EXTRA_FILE_NAME.
 * onCreate fills the title and notes fields. Save writes both back under that file name and closes
 * the screen. Delete asks for confirmation first, and back closes without saving.
 */
package com.fenletix.payAndNonRenew;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenletix.payAndNonRenew.models.Bookmark;
import com.fenletix.payAndNonRenew.models.ContentItem;
import com.fenletix.payAndNonRenew.persistence.Bookmarks;

public class EditBookmarkActivity extends BaseActivity {

    String fileName;
    EditText titleField;
    EditText notesField;
    Bookmarks bookmarks;

    public void onClickBack(View view) {
        finish();
    }

    public void onClickDelete(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bookmark_dialog_delete_bookmark)
                .setPositiveButton(R.string.bookmark_button_delete_bookmark, (dialog, whichButton) -> {
                    // Runs only on the positive button; cancel leaves both the bookmark and this
                    // screen unchanged.
                    bookmarks.deleteBookmark(fileName);
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void onClickSave(View view) {
        String title = titleField.getText().toString();
        String notes = notesField.getText().toString();
        bookmarks.saveBookmark(title, notes, fileName);
        // Uses the application context so the toast stays visible after finish closes this
        // activity.
        Toast.makeText(getApplicationContext(), R.string.bookmark_bookmark_was_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first, because BaseActivity.onCreate sets the content field used below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_bookmark);

        Intent intent = getIntent();
        fileName = intent.getStringExtra(Consts.EXTRA_FILE_NAME);

        titleField = findViewById(R.id.textLine1);
        notesField = findViewById(R.id.txtNotes);

        bookmarks = Bookmarks.getInstance(this);
        String title;
        if (bookmarks.doesBookmarkExist(fileName)) {
            // Existing bookmark
            Bookmark bookmark = bookmarks.getBookmark(fileName);
            title = bookmark.title;
            notesField.setText(bookmark.notes);
        } else {
            // New (adding from article)
            ContentItem item = content.getScreenWithFileName(fileName);
            // An article missing from the content store still gets a title from its file name, so
            // dosing.html becomes dosing; every occurrence of .html in the name is removed.
            if (item == null) {
                title = fileName.replace(".html", "");
            } else {
                title = item.title;
            }
        }
        titleField.setText(title);
    }
}
