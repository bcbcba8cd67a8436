/*
 * Robolectric tests of browsing the content. Act_Splash goes to NoContentActivity when no content
 * is placed and otherwise shows the home menu. Tapping list rows starts MenuActivity and then
 * WebViewActivity, which loads local page files, jumps to anchors and highlights search terms.
 * TutorialActivity flips its pages by fling and tap, and AssetContentStore reads the bundle
 * shipped in the assets. TestSupport.placeContent installs the test bundle, and start builds an
 * activity from an intent.
 */
package com.fenletix.payAndNonRenew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenletix.lederman.Act_Splash;
import com.fenletix.payAndNonRenew.models.ContentItem;
import com.fenletix.payAndNonRenew.persistence.AssetContentStore;
import com.fenletix.payAndNonRenew.persistence.ContentStoreFactory;
import com.fenletix.payAndNonRenew.persistence.RecentlyViewedScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static org.junit.Assert.*;
import static com.fenletix.payAndNonRenew.TestSupport.start;
import static org.robolectric.Shadows.shadowOf;

/** Start, menus, pages, the tutorial and the content stores. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * populateItems makes the ListView create its row views so performItemClick has something to
     * click; the method returns the intent that the click started.
     */
    private static Intent tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.myList);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.myTitle)).getText().toString();
    }

    @Test
    public void startWithoutContentOpensNoContentScreen() {
        Act_Splash splash = Robolectric.buildActivity(Act_Splash.class).setup().get();
        // With no content, the splash finishes itself and starts NoContentActivity.
        assertTrue(splash.isFinishing());
        assertEquals(NoContentActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeMenuLeadsThroughSubmenuToPage() throws Exception {
        TestSupport.placeContent();
        Act_Splash home = Robolectric.buildActivity(Act_Splash.class).setup().get();
        assertFalse(home.isFinishing());
        assertEquals("Reference Guide", title(home));
        // The home menu has three rows; row 0 opens Topics, and row 1 there opens the Sleep page.
        assertEquals(3, ((ListView) home.findViewById(R.id.myList)).getAdapter().getCount());

        MenuActivity topics = start(MenuActivity.class, tapRow(home, 0));
        assertEquals("Topics", title(topics));

        Intent pageIntent = tapRow(topics, 1);
        WebViewActivity page = start(WebViewActivity.class, pageIntent);
        assertEquals("Sleep", title(page));
        String url = shadowOf((WebView) page.findViewById(R.id.myWebView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("mockBundle/" + context.getPackageName() + "/sleep.html"));
        assertTrue(new File(url.substring("file://".length())).isFile());
        // The visit is recorded for the search screen's recents.
        assertEquals(1, RecentlyViewedScreens.getInstance(context).getCursor().getCount());

        page.findViewById(R.id.btnBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageJumpsToAnchorAndHighlightsTermsUnlessSwitchedOff() throws Exception {
        TestSupport.placeContent();
        Intent intent = new ViewPageIntent(context, ContentStoreFactory.getStore().getScreenWithFileName("hydration.html"))
                .putExtra(Consts.EXTRA_JUMP_TO, "intake").putExtra(Consts.EXTRA_HIGHLIGHT, "Water");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebView webView = controller.get().findViewById(R.id.myWebView);
        ShadowWebView web = shadowOf(webView);
        assertTrue(web.getLastLoadedUrl().endsWith("hydration.html#intake"));
        // onPageFinished is called by hand because no page really loads under Robolectric. The
        // script that runs ends with the term lowercased and quoted, so Water becomes ("water").
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertTrue(web.getLastEvaluatedJavascript().endsWith("(\"water\")"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Pausing the activity turns JavaScript off again.
        controller.pause();
        assertFalse(webView.getSettings().getJavaScriptEnabled());

        // With should_highlight_search_terms false, the same intent still loads the page, but no
        // script runs once it finishes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("should_highlight_search_terms", false).commit();
        WebViewActivity plain = start(WebViewActivity.class, intent);
        WebView plainView = plain.findViewById(R.id.myWebView);
        ShadowWebView plainWeb = shadowOf(plainView);
        plainWeb.getWebViewClient().onPageFinished(plainView, plainWeb.getLastLoadedUrl());
        assertNull(plainWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void tutorialFlipsByFlingAndTapAndFinishes() throws Exception {
        TestSupport.placeContent();
        Intent intent = new ViewPageIntent(context, ContentStoreFactory.getStore().getScreenWithId("tutorial"));
        TutorialActivity tutorial = start(TutorialActivity.class, intent);
        ViewFlipper flipper = tutorial.findViewById(R.id.flipper);
        long now = SystemClock.uptimeMillis();
        // All events share y = 100. The move from 200 to 190 covers only 10 px, so it is not a
        // fling and nothing flips. The move from 200 to 150 covers 50 px leftward and goes forward
        // one page, and the move from 150 to 200 goes back.
        MotionEvent at200 = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0);
        MotionEvent at150 = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 100, 0);
        MotionEvent at190 = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 190, 100, 0);
        assertFalse(tutorial.onFling(at200, at190, 0, 0));
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(tutorial.onFling(at200, at150, 0, 0));
        assertEquals(1, flipper.getDisplayedChild());
        // A single tap also moves forward, here from page 1 to page 2.
        tutorial.onSingleTapUp(at150);
        assertEquals(2, flipper.getDisplayedChild());
        assertTrue(tutorial.onFling(at150, at200, 0, 0));
        assertEquals(1, flipper.getDisplayedChild());
        tutorial.findViewById(R.id.btnFinish).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void assetStoreReadsShippedBundleAndCopiesDatabase() {
        // loadContent copies the database out of the assets to this path, and the copy must not be
        // empty.
        File db = new File(context.getFilesDir(), "assetdb/FTS.db");
        AssetContentStore store = new AssetContentStore(context.getAssets(), db);
        store.loadContent();
        assertTrue(db.length() > 0);
        assertEquals("2026-12-01", store.getCurrentVersion());
        ContentItem home = store.getHomeScreen();
        assertEquals("Topics", home.children.get(0).title);
        assertEquals("hydration", store.getScreenWithFileName("hydration.html").id);
        assertFalse(store.getScreenWithFileName("info.html").showBookmarkIcon);
        assertEquals("file:///android_asset/sleep.html", store.getPageUrl("sleep.html"));
    }

    @Test
    public void unknownScreensGoHomeOrFinish() throws Exception {
        TestSupport.placeContent();
        // Both a ContentItem with an unknown type and a null item lead ViewPageIntent to
        // HomeActivity.
        ContentItem odd = new ContentItem();
        odd.type = "Unknown";
        assertEquals(HomeActivity.class.getName(), new ViewPageIntent(context, odd).getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), new ViewPageIntent(context, null).getComponent().getClassName());

        // A menu id the store does not know makes MenuActivity finish.
        Intent unknownMenu = new Intent(context, MenuActivity.class).putExtra(Consts.EXTRA_ITEM_ID, "nope");
        assertTrue(start(MenuActivity.class, unknownMenu).isFinishing());

        // A page that no screen lists still opens, but is not recorded as viewed.
        Intent missing = new Intent(context, WebViewActivity.class)
                .putExtra(Consts.EXTRA_FILE_NAME, "missing.html").putExtra(Consts.EXTRA_TITLE, "Missing");
        assertEquals("Missing", title(start(WebViewActivity.class, missing)));
        assertEquals(0, RecentlyViewedScreens.getInstance(context).getCursor().getCount());
    }

    @Test
    public void menuRestoresItsScreenFromSavedState() throws Exception {
        TestSupport.placeContent();
        Intent intent = new ViewPageIntent(context, ContentStoreFactory.getStore().getScreenWithId("topics"));
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        // With the id removed from the intent, recreate can only find the Topics screen through
        // the saved instance state.
        controller.get().getIntent().removeExtra(Consts.EXTRA_ITEM_ID);
        controller.recreate();
        assertEquals("Topics", title(controller.get()));
    }
}
