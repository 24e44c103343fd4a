/*
 * Robolectric tests for the theme catalogue list. Each test points the loader at a local
 * MockWebServer, queues catalogue JSON and image answers in the order the app asks for them,
 * starts the main activity and waits until row 1 stops being a progress bar. Row 0 is the header
 * with the download count, and the rows after it are the themes or a single loading or
 * empty-message row. The tests cover ordering and filtering of themes, thumbnail rounding, the
 * saved answer used when loading fails, reloading on tap, and how a theme is opened.
 */
package com.zalterix;

import static com.zalterix.Launch.catalogueServer;
import static com.zalterix.Launch.row;
import static com.zalterix.Launch.start;
import static com.zalterix.Launch.text;
import static com.zalterix.Launch.waitFor;
import static com.zalterix.Launch.waitForCatalogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueTest {
    /**
     * Made fresh for each test by catalogueServer, which also resets the loader's URL and launcher
     * fields; shut down after each test.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = catalogueServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds one theme JSON object with single-quoted strings and the upper-cased package as its
     * name, so package "a" is listed as "A".
     */
    private static String theme(String pack, long time, String thumb) {
        return "{'packageName':'" + pack + "','name':'" + pack.toUpperCase() + "','urlThumb':'" + thumb + "','time':" + time + "}";
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Starts at 1 to skip the header row at position 0.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(activity, i), R.id.tv_name));
        }
        return names;
    }

    @Test
    public void listsOtherThemesOldestFirstWithRoundedThumbnails() throws Exception {
        // The developer field is Base64 of a JSON object naming the launcher package and apply
        // class, which the loader exposes as static fields.
        String developer = Base64.getEncoder().encodeToString("{'package':'com.launcher','class':'com.launcher.Apply'}".getBytes());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "installed";
        // Marking this package installed keeps it out of the list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The app's own package is also left out of the list but gives the header its download
        // count; the rest sort by time, so a (10) comes before b (20) though b is listed first.
        server.enqueue(new MockResponse().setBody("{'developer':'" + developer + "','themes':["
                + theme("b", 20, server.url("/b.png").toString()) + ","
                + "{'packageName':'com.zalterix.wooden.graphite.theme','name':'Own','urlThumb':'','time':5,'downloads':12000},"
                + theme("installed", 1, "file:///none") + "," + theme("a", 10, server.url("/a.png").toString()) + "]}"));
        Bitmap thumb = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
        // One red 40x40 PNG for each listed thumbnail; MockWebServer serves answers in queue
        // order, so each image request after the catalogue gets one.
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        }

        Activity activity = start();
        waitForCatalogue(activity);

        assertEquals(List.of("A", "B"), names(activity));
        assertEquals("12000+", text(row(activity, 0), R.id.tv_downloads));
        assertEquals("com.launcher", Loader.LAUNCHER_PACKAGE);
        assertEquals("com.launcher.Apply", Loader.APPLY_CLASS);
        ImageView image = row(activity, 1).itemView.findViewById(R.id.iv_thumb);
        waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A mostly transparent top-left pixel shows the rounded top corner, while the bottom-left
        // pixel stays solid red because the bottom corners are square.
        assertTrue(Color.alpha(shown.getPixel(0, 0)) < 0x80);
        assertEquals(Color.RED, shown.getPixel(0, 39));
    }

    @Test
    public void savedAnswerServesWhenOfflineOrWhenTheServerGivesNothingOrAnError() throws Exception {
        String catalogue = "{'themes':[" + theme("a", 1, "file:///none") + "]}";
        server.enqueue(new MockResponse().setBody(catalogue));
        waitForCatalogue(start());
        // The raw body of the last good answer is written to this file in the app's files
        // directory.
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath("response.json");
        assertEquals(catalogue, new String(Files.readAllBytes(saved.toPath())));

        // An empty body falls back to the saved answer and, as the check after the error case
        // shows, leaves the file as it was.
        server.enqueue(new MockResponse().setBody(""));
        Activity emptyAnswer = start();
        waitForCatalogue(emptyAnswer);
        assertEquals(List.of("A"), names(emptyAnswer));

        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>Server Error</html>"));
        Activity errorAnswer = start();
        waitForCatalogue(errorAnswer);
        assertEquals(List.of("A"), names(errorAnswer));
        assertEquals(catalogue, new String(Files.readAllBytes(saved.toPath())));

        // With no active network no request is sent, so the server counts only the three online
        // starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity offline = start();
        waitForCatalogue(offline);
        assertEquals(List.of("A"), names(offline));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void loadingRowThenEmptyRowThatLoadsAgainOnTap() throws Exception {
        // The 500 ms header delays keep the progress row on screen right after start; the first
        // answer is empty and nothing has been saved in this test, so the empty-message row
        // follows.
        server.enqueue(new MockResponse().setBody("").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody("{'themes':[" + theme("a", 1, "file:///none") + "]}")
                .setHeadersDelay(500, TimeUnit.MILLISECONDS));

        Activity activity = start();
        assertTrue(row(activity, 1).itemView instanceof ProgressBar);
        waitForCatalogue(activity);
        assertEquals(activity.getString(R.string.empty_message), ((TextView) row(activity, 1).itemView).getText());

        // Tapping the empty row loads again, which takes the second queued answer.
        row(activity, 1).itemView.performClick();
        assertTrue(row(activity, 1).itemView instanceof ProgressBar);
        waitForCatalogue(activity);
        assertEquals(List.of("A"), names(activity));
    }

    @Test
    public void themeOpensInTheStoreElseAtItsDownloadLink() throws Exception {
        server.enqueue(new MockResponse().setBody("{'themes':[{'packageName':'a','name':'A','urlThumb':'file:///none','time':1,"
                + "'urlDownload':'https://download.example/a'}," + theme("b", 2, "file:///none") + "]}"));
        Activity activity = start();
        waitForCatalogue(activity);

        // While activities are not checked, the first choice, a market details link, starts
        // directly.
        row(activity, 1).itemView.performClick();
        assertEquals(Uri.parse("market://details?id=a"), shadowOf(activity).getNextStartedActivity().getData());

        // From here startActivity fails for intents nothing resolves; only the two web links
        // resolve, so the market link fails and the app falls back to the theme's urlDownload, or
        // to the store web page when it has none.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String link : new String[]{"https://download.example/a", "https://play.google.com/store/apps/details?id=b"}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
        }
        row(activity, 1).itemView.performClick();
        assertEquals(Uri.parse("https://download.example/a"), shadowOf(activity).getNextStartedActivity().getData());
        row(activity, 2).itemView.performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=b"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void catalogueWithoutDeveloperOrDownloadsOrThatIsBroken() throws Exception {
        server.enqueue(new MockResponse().setBody("{'themes':[" + theme("a", 1, "file:///none")
                + ",{'packageName':'com.zalterix.wooden.graphite.theme','name':'Own','urlThumb':'','time':5}]}"));
        Activity activity = start();
        waitForCatalogue(activity);
        assertEquals(List.of("A"), names(activity));
        // Without a downloads field the header shows 500+, and without a developer the launcher
        // package keeps the empty value catalogueServer set.
        assertEquals("500+", text(row(activity, 0), R.id.tv_downloads));
        assertEquals("", Loader.LAUNCHER_PACKAGE);

        // A body that is not JSON leaves the list with the empty-message row.
        server.enqueue(new MockResponse().setBody("<html>not a catalogue</html>"));
        Activity broken = start();
        waitForCatalogue(broken);
        assertEquals(broken.getString(R.string.empty_message), ((TextView) row(broken, 1).itemView).getText());
    }
}
