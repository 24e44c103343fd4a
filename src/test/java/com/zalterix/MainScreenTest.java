/*
 * Robolectric tests for the main screen's header row: the screenshot strip and full-screen viewer,
 * the Apply button, the rating card and the options menu. Each test starts the activity against a
 * local MockWebServer, usually with a catalogue that names a launcher but lists no themes. It then
 * clicks header views and checks the intents started, the dialogs shown and the values written to
 * the app_preference shared preferences. Times stored there are set relative to the current clock,
 * so the rating card's rules can be driven by elapsed hours.
 */
package com.zalterix;

import static com.zalterix.Launch.catalogueServer;
import static com.zalterix.Launch.row;
import static com.zalterix.Launch.start;
import static com.zalterix.Launch.waitFor;
import static com.zalterix.Launch.waitForCatalogue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The developer field names launcher package com.launcher and apply class com.launcher.Apply;
     * the theme list is empty.
     */
    private static final String LAUNCHER = "{'developer':'"
            + Base64.getEncoder().encodeToString("{'package':'com.launcher','class':'com.launcher.Apply'}".getBytes())
            + "','themes':[]}";
    private static final String PACKAGE = "com.zalterix.wooden.graphite.theme";
    /**
     * One hour in milliseconds, used for the preference timestamps.
     */
    private static final long HOUR = 3600000L;
    private MockWebServer server;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = catalogueServer();
        // The same preferences file the app reads, so values written here before a start take
        // effect.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("app_preference", 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queues the answer before starting, because the activity asks for the catalogue as it starts.
     */
    private Activity startWith(String catalogue) throws InterruptedException {
        server.enqueue(new MockResponse().setBody(catalogue));
        Activity activity = start();
        waitForCatalogue(activity);
        return activity;
    }

    private static View header(Activity activity, int id) {
        return row(activity, 0).itemView.findViewById(id);
    }

    private static Uri opened(Activity activity) {
        // Takes the next intent from the started-activity queue, so each call consumes one intent.
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void pressDialogYes() {
        // Idling the main looper runs the work the click posted before the test checks its result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenshotsOpenTheViewerThatBackCloses() throws Exception {
        Activity activity = startWith(LAUNCHER);
        RecyclerView screens = (RecyclerView) header(activity, R.id.header_recycler_screens);
        // The header strip holds five screenshots, and the first must load a drawable before the
        // test goes on.
        assertEquals(5, screens.getAdapter().getItemCount());
        ImageView first = (ImageView) screens.findViewHolderForAdapterPosition(0).itemView;
        waitFor(() -> first.getDrawable() != null);
        assertNotNull(first.getDrawable());

        View viewer = activity.findViewById(R.id.fullscreen);
        ViewPager pager = activity.findViewById(R.id.pager_screen);
        // Tapping the third screenshot opens the viewer on page 2, and the viewer's back button
        // hides it again.
        screens.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(View.GONE, viewer.getVisibility());

        header(activity, R.id.header_promo).performClick();
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(2, pager.getCurrentItem());
        // The first back press closes the viewer without finishing the activity; the second, with
        // the viewer already gone, finishes it.
        for (int i = 0; i < 2; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(View.GONE, viewer.getVisibility());
            assertEquals(i == 1, activity.isFinishing());
        }
    }

    @Test
    public void applyStartsTheLauncherWithThisTheme() throws Exception {
        Activity activity = startWith(LAUNCHER);
        header(activity, R.id.btn_apply).performClick();
        // Apply targets the launcher's apply class explicitly, passes this theme's package as the
        // package extra, records last_applied and finishes.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.launcher", "com.launcher.Apply"), started.getComponent());
        assertEquals(PACKAGE, started.getStringExtra("package"));
        assertTrue(preferences.getLong("last_applied", 0) > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyWhereTheLauncherCannotStartOffersItInTheStore() throws Exception {
        Activity activity = startWith(LAUNCHER);
        // Activity checks make starting the unresolved launcher fail, which shows the launcher
        // dialog instead; they are turned off again so the store intent from the Yes button is
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        header(activity, R.id.btn_apply).performClick();
        assertEquals("Launcher needed(Ad)", dialogTitle());
        assertFalse(activity.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        pressDialogYes();
        assertEquals(Uri.parse("market://details?id=com.launcher"), opened(activity));
    }

    @Test
    public void applyBeforeTheCatalogueNamedALauncherOffersToLoadItAgain() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline, the start sends no request, so no launcher is known and Apply shows the
        // no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity activity = start();
        waitForCatalogue(activity);
        header(activity, R.id.btn_apply).performClick();
        assertEquals(activity.getString(R.string.nointernet_title), dialogTitle());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        header(activity, R.id.btn_apply).performClick();
        // With the network back, Apply shows the error dialog, whose Yes button loads the
        // catalogue again; the launcher answer is queued first so that reload receives it.
        assertEquals(activity.getString(R.string.error_title), dialogTitle());
        server.enqueue(new MockResponse().setBody(LAUNCHER));
        pressDialogYes();
        waitFor(() -> !Loader.LAUNCHER_PACKAGE.isEmpty());
        assertEquals("com.launcher", Loader.LAUNCHER_PACKAGE);
    }

    private Activity startAfter(long applied, long launched, int asked, int rated, int dismissed) throws Exception {
        long now = System.currentTimeMillis();
        // Each time is stored as now minus the given age, except that an applied age of 0 stores
        // 0; the last rating prompt is always set to an hour ago.
        preferences.edit().putLong("last_applied", applied == 0 ? 0 : now - applied).putLong("last_app_launch", now - launched)
                .putInt("asked_count", asked).putInt("rated_count", rated).putLong("last_rate_time", now - HOUR)
                .putInt("dismiss_rate_count", dismissed).commit();
        return startWith(LAUNCHER);
    }

    private static boolean ratingShown(Activity activity) {
        return header(activity, R.id.card_rating).getVisibility() == View.VISIBLE;
    }

    @Test
    public void ratingCardShowsByTheSavedPreferences() throws Exception {
        // Never applied hides the card; applied an hour ago with the last launch two hours ago
        // shows it and raises asked_count from 1 to 2; for an apply 14 hours ago, a launch 13
        // hours ago shows it while one an hour ago hides it, with or without earlier ratings and
        // dismissals.
        assertFalse(ratingShown(startAfter(0, HOUR, 0, 0, 0)));
        assertTrue(ratingShown(startAfter(HOUR, 2 * HOUR, 1, 1, 1)));
        assertEquals(2, preferences.getInt("asked_count", 0));
        assertTrue(ratingShown(startAfter(14 * HOUR, 13 * HOUR, 1, 1, 1)));
        assertFalse(ratingShown(startAfter(14 * HOUR, HOUR, 1, 1, 1)));
        assertFalse(ratingShown(startAfter(14 * HOUR, HOUR, 1, 0, 0)));
    }

    private static void stars(Activity activity, int count) {
        RatingBar bar = (RatingBar) header(activity, R.id.rating_bar);
        // Sends one right-arrow key press per count to the rating bar's key handler.
        for (int i = 0; i < count; i++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    @Test
    public void ratingCardLaterOrSubmitByStars() throws Exception {
        Activity later = startAfter(HOUR, 2 * HOUR, 0, 0, 0);
        // Later hides the card and counts one dismissal.
        header(later, R.id.btn_later).performClick();
        assertFalse(ratingShown(later));
        assertEquals(1, preferences.getInt("dismiss_rate_count", 0));

        Activity low = startAfter(HOUR, 2 * HOUR, 0, 0, 0);
        View submit = header(low, R.id.btn_submit);
        // Submit stays disabled until a rating is chosen.
        assertFalse(submit.isEnabled());
        stars(low, 3);
        assertTrue(submit.isEnabled());
        submit.performClick();
        // Three presses lead to feedback by email: the started intent wraps the email intent in
        // EXTRA_INTENT, and the card hides.
        Intent email = shadowOf(low).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(ratingShown(low));

        Activity high = startAfter(HOUR, 2 * HOUR, 0, 0, 0);
        // Four presses send the user to the store page and count one rating.
        stars(high, 4);
        header(high, R.id.btn_submit).performClick();
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), opened(high));
        assertEquals(1, preferences.getInt("rated_count", 0));
    }

    private static void choose(Activity activity, int id) {
        // Opens the overflow popup and calls its item listener directly with the chosen item.
        header(activity, R.id.btn_overlay).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    @Test
    public void optionsMenuOpensPolicyShareRateAndUninstall() throws Exception {
        Activity activity = startWith(LAUNCHER);
        choose(activity, R.id.menu_policy);
        assertEquals(Uri.parse("http://privacy-host.example/privacy-policy.html"), opened(activity));
        choose(activity, R.id.menu_share);
        // Share starts an intent that wraps the send intent in EXTRA_INTENT, and its text links
        // the store web page.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Dress your home screen with Wooden Graphite Theme.\nDownload from "
                + "https://play.google.com/store/apps/details?id=" + PACKAGE, share.getStringExtra(Intent.EXTRA_TEXT));
        choose(activity, R.id.menu_rate);
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), opened(activity));
        // Delete asks to uninstall this theme's own package.
        choose(activity, R.id.menu_delete);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), delete.getData());
    }
}
