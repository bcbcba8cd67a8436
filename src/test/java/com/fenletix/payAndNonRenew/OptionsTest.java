/*
 * Exercises the options popup, bookmarks, full-text search, a settings default and the feedback
 * mail intent under Robolectric. Before each test, setUp lays the content bundle and its search
 * database in place. Each test starts activities through TestSupport.start or the page helper,
 * acts on their views, and reads what they launched from the activity shadow's queue of started
 * intents. tapEachOption drives every menu row in turn and fills the shared stayedOpen list, which
 * optionsMenusReachEveryScreen then checks.
 */
package com.fenletix.payAndNonRenew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenletix.lederman.Act_Splash;
import com.fenletix.payAndNonRenew.fragments.SettingsFragment;
import com.fenletix.payAndNonRenew.persistence.Bookmarks;
import com.fenletix.payAndNonRenew.persistence.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static com.fenletix.payAndNonRenew.TestSupport.start;
import static org.robolectric.Shadows.shadowOf;

/** The options menu, bookmarks, search, preferences and feedback. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * The Robolectric application, used to build intents and to reach the singletons and the
     * database path.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so FTS.db is back in the database path even after
        // searchWithoutDatabaseFindsNothing deletes it.
        TestSupport.placeContent();
    }

    /**
     * Creates and resumes a WebViewActivity for the file and title. Some tests call it only for
     * its side effects, such as the recently viewed list or a fresh read of the bookmark icon.
     */
    private WebViewActivity page(String fileName, String title) {
        return start(WebViewActivity.class, new Intent(context, WebViewActivity.class)
                .putExtra(Consts.EXTRA_FILE_NAME, fileName).putExtra(Consts.EXTRA_TITLE, title));
    }

    /**
     * Captions of rows whose tap left the popup showing. tapEachOption appends to it and never
     * clears it, so an assertion only covers the menus tapped before it runs.
     */
    private final List<String> stayedOpen = new ArrayList<>();

    /** Taps each row of the activity's options menu and returns what each tap started, by caption. */
    private Map<String, Intent> tapEachOption(Activity activity) {
        Map<String, Intent> started = new HashMap<>();
        // The menu is reopened for every row index because a tap may close it. The loop ends when
        // the index equals the row count, so a menu of n rows is opened n + 1 times.
        for (int i = 0; ; i++) {
            activity.findViewById(R.id.btnAppOptions).performClick();
            // The popup that the click on the options button just showed.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ViewGroup rows = (ViewGroup) popup.getContentView();
            if (i == rows.getChildCount()) return started;
            TextView row = (TextView) rows.getChildAt(i);
            row.performClick();
            // getNextStartedActivity takes the oldest intent not yet read, or null if the tap
            // started nothing. Rows that share a caption overwrite one another, so the map's size
            // counts distinct captions.
            started.put(row.getText().toString(), shadowOf(activity).getNextStartedActivity());
            if (popup.isShowing()) stayedOpen.add(row.getText().toString());
            // Dismissed so that the next click on the options button builds a fresh popup.
            popup.dismiss();
        }
    }

    /**
     * Checks that the intent targets WebViewActivity and carries the given file name and title
     * extras.
     */
    private static void assertPage(Intent intent, String fileName, String title) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fileName, intent.getStringExtra(Consts.EXTRA_FILE_NAME));
        assertEquals(title, intent.getStringExtra(Consts.EXTRA_TITLE));
    }

    @Test
    public void optionsMenusReachEveryScreen() {
        Act_Splash home = Robolectric.buildActivity(Act_Splash.class).setup().get();
        Map<String, Intent> started = tapEachOption(home);
        // Nine distinct captions. Eight of them are checked below.
        assertEquals(9, started.size());
        assertEquals(Intent.ACTION_SENDTO, started.get("Feedback").getAction());
        assertPage(started.get("Help"), "Guide_Specific_App_Support.html", "Help");
        assertPage(started.get("Abbreviations"), "abbreviations.html", "Abbreviations");
        assertPage(started.get("Information"), "info.html", "Information");
        // Masking with the flag means other flags on the Home intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.get("Home").getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals(HomeActivity.class.getName(), started.get("Home").getComponent().getClassName());
        assertEquals(SearchActivity.class.getName(), started.get("Search").getComponent().getClassName());
        assertEquals(ManageAccountActivity.class.getName(), started.get("Account").getComponent().getClassName());
        assertEquals(ManageBookmarksActivity.class.getName(), started.get("Bookmarks").getComponent().getClassName());
        // Only search is sticky: the menu stays open after it.
        assertEquals(Arrays.asList("Search"), stayedOpen);
        // Pending fragment transactions are run first so that findFragmentById sees the
        // SettingsFragment in the content frame after the taps.
        home.getFragmentManager().executePendingTransactions();
        SettingsFragment settings = (SettingsFragment) home.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(((SwitchPreference) settings.findPreference("should_highlight_search_terms")).isChecked());

        // A page's menu differs from the home menu: it has seven rows, among them Add bookmark and
        // Calculators.
        Map<String, Intent> onPage = tapEachOption(page("sleep.html", "Sleep"));
        assertEquals("sleep.html", onPage.get("Add bookmark").getStringExtra(Consts.EXTRA_FILE_NAME));
        assertPage(onPage.get("Calculators"), "calculators.html", "Calculators");
        assertEquals(7, onPage.size());
    }

    /**
     * Gives the resource id the bookmark button's drawable was created from, which tells the add
     * icon from the set icon.
     */
    private static int flag(WebViewActivity page) {
        return shadowOf(((ImageView) page.findViewById(R.id.ivBookmarkBtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bookmarkIsAddedEditedListedAndDeleted() {
        WebViewActivity page = page("hydration.html", "Hydration");
        assertEquals(R.drawable.ic_bookmarkadd_alpha25, flag(page));
        // The Information page hides the bookmark button altogether.
        assertEquals(View.GONE, page("info.html", "Information").findViewById(R.id.ivBookmarkBtn).getVisibility());
        page.findViewById(R.id.ivBookmarkBtn).performClick();
        // Opens, as the edit screen, the intent that the bookmark button started.
        EditBookmarkActivity edit = start(EditBookmarkActivity.class, shadowOf(page).getNextStartedActivity());
        assertEquals("Hydration", ((EditText) edit.findViewById(R.id.textLine1)).getText().toString());
        ((EditText) edit.findViewById(R.id.txtNotes)).setText("drink more");
        edit.onClickSave(null);
        assertTrue(edit.isFinishing());
        // A newly started page reads the saved bookmark, so the icon changes from add to set.
        assertEquals(R.drawable.ic_bookmarkset_alpha25, flag(page("hydration.html", "Hydration")));

        // An intent with only the file name opens the existing bookmark, with its notes filled in.
        Intent editIntent = new Intent(context, EditBookmarkActivity.class).putExtra(Consts.EXTRA_FILE_NAME, "hydration.html");
        edit = start(EditBookmarkActivity.class, editIntent);
        assertEquals("drink more", ((EditText) edit.findViewById(R.id.txtNotes)).getText().toString());
        ((EditText) edit.findViewById(R.id.textLine1)).setText("Water");
        edit.onClickSave(null);
        // Saving under a new title still leaves a single bookmark for hydration.html.
        assertEquals(1, Bookmarks.getInstance(context).getBookmarks().size());

        ManageBookmarksActivity list = start(ManageBookmarksActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.myList);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        // The list opens the page under the edited title "Water", not the page's own title.
        assertPage(shadowOf(list).getNextStartedActivity(), "hydration.html", "Water");

        edit = start(EditBookmarkActivity.class, editIntent);
        edit.onClickDelete(null);
        // Delete asks for confirmation first, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing can follow looper work, so the main looper is idled until the screen finishes.
        TestSupport.waitFor(edit::isFinishing);
        assertNull(Bookmarks.getInstance(context).getBookmark("hydration.html"));
        assertEquals(R.drawable.ic_bookmarkadd_alpha25, flag(page("hydration.html", "Hydration")));

        // A page that no screen lists takes its file name as the title.
        edit = start(EditBookmarkActivity.class, new Intent().putExtra(Consts.EXTRA_FILE_NAME, "abc.html"));
        // For example, "abc.html" becomes "abc": the extension is dropped.
        assertEquals("abc", ((EditText) edit.findViewById(R.id.textLine1)).getText().toString());
    }

    /**
     * Typing into the search bar filters the list. The same ListView is returned for reading.
     */
    private static ListView results(SearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.mySearchBar)).setText(text);
        return search.findViewById(R.id.myList);
    }

    @Test
    public void searchFindsPagesAndOpensThemWithHighlight() {
        SearchActivity search = start(SearchActivity.class, new Intent());
        ListView list = results(search, "regular");
        // "regular" matches two pages. Row 0 is hydration.html, opened with the query as its
        // highlight extra.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertPage(opened, "hydration.html", "Hydration");
        assertEquals("regular", opened.getStringExtra(Consts.EXTRA_HIGHLIGHT));

        list = results(search, "nap");
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // The single "nap" result opens with no highlight extra.
        assertNull(shadowOf(search).getNextStartedActivity().getStringExtra(Consts.EXTRA_HIGHLIGHT));
        // Text made only of quote, bracket and star characters yields an empty list rather than an
        // error.
        assertEquals(0, results(search, "\"(*").getAdapter().getCount());

        // ACTION_SEARCH with SearchManager.QUERY runs the query as the screen starts.
        SearchActivity byQuery = start(SearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bedtime"));
        assertEquals(1, ((ListView) byQuery.findViewById(R.id.myList)).getAdapter().getCount());
        // An ACTION_VIEW content URI whose path is /page/sleep opens sleep.html straight away,
        // titled Sleep.
        SearchActivity byView = start(SearchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + context.getPackageName() + "/page/sleep")));
        assertPage(shadowOf(byView).getNextStartedActivity(), "sleep.html", "Sleep");
        byView.onClickBack(null);
        assertTrue(byView.isFinishing());
    }

    @Test
    public void searchShowsRecentlyViewedPagesWhileEmpty() {
        page("hydration.html", "Hydration");
        page("sleep.html", "Sleep");
        // Three views of two pages: hydration, sleep, then hydration again.
        page("hydration.html", "Hydration");
        SearchActivity search = start(SearchActivity.class, new Intent());
        ListView list = results(search, "");
        // Repeats are collapsed to two rows. Row 1 being sleep shows that the most recent view,
        // hydration, comes first.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        assertPage(shadowOf(search).getNextStartedActivity(), "sleep.html", "Sleep");
    }

    @Test
    public void searchWithoutDatabaseFindsNothing() {
        // Removes the database that setUp placed, so the search has nothing to query.
        context.getDatabasePath("FTS.db").delete();
        assertEquals(0, results(start(SearchActivity.class, new Intent()), "regular").getAdapter().getCount());
    }

    @Test
    public void feedbackBodyHoldsDeviceContentAndSubscription() {
        Preferences prefs = Preferences.getInstance(context);
        prefs.setSubscriptionType(1);
        prefs.setAccessKey("K1");
        // 86,400,000 ms is 24 hours, so the subscription is still valid.
        prefs.setExpDt(System.currentTimeMillis() + 86_400_000L);
        // A server content date that differs from the bundle's content date makes the body
        // announce an update.
        prefs.setServerContentDateString("2026-11-01");
        Intent mail = new FeedbackIntent(context);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("mailto:", mail.getData().toString());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(body, body.contains("Content date: 2026-12-01"));
        assertTrue(body, body.contains("Subscriber Code: K1\nSubscription valid until"));
        assertTrue(body, body.contains("Content Update is Available:\n2026-11-01"));

        // Type 0 is reported as Google Play IAB. An expiry 1000 ms after the epoch is in the past.
        // A server date equal to the content date gives no update line.
        prefs.setSubscriptionType(0);
        prefs.setExpDt(1000);
        prefs.setServerContentDateString("2026-12-01");
        body = new FeedbackIntent(context).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Google Play IAB\nSubscription expired on"));
        assertFalse(body, body.contains("Update"));
    }
}
