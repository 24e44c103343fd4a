package com.zalterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.zalterix.wooden.graphite.theme.MainActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host here: starts MainActivity under Robolectric as Android would, waits for the
 * catalogue and prints what the main screen shows. Run as the README says (-Dtest=Launch).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    // A catalogue server on this machine, with Loader pointed at it and no launcher known yet
    static MockWebServer catalogueServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        // Every catalogue request of the app goes to this local server.
        Loader.ITEMS_URL = server.url("/items/items.txt").toString();
        // These Loader fields are static, so each test starts from empty ones.
        Loader.LAUNCHER_PACKAGE = "";
        Loader.APPLY_CLASS = "";
        return server;
    }

    static MainActivity start() {
        // Picasso takes its context from PicassoProvider, so the provider is set up before the
        // activity loads any image.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // The view the list shows at this position, once the main looper has run
    static RecyclerView.ViewHolder row(Activity activity, int position) {
        // Runs pending posts and layouts first; until then the holder can be null or out of date.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position);
    }

    // Runs the main looper, its clock going with real time, until the condition holds or 5 s have passed
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // On timeout this returns quietly, and the caller's next assertion is what fails. The real
        // sleep lets network threads progress, while idleFor moves the paused looper clock.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void waitForCatalogue(Activity activity) throws InterruptedException {
        // Position 1 holds a ProgressBar while loading. Any other view, whether a theme or the
        // empty row, means loading has finished.
        waitFor(() -> !(row(activity, 1).itemView instanceof ProgressBar));
    }

    static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreen() throws InterruptedException {
        MainActivity activity = start();
        waitForCatalogue(activity);
        RecyclerView.ViewHolder header = row(activity, 0);
        System.out.println(activity.getString(R.string.app_name));
        System.out.println("Downloads: " + text(header, R.id.tv_downloads) + "  Rating: " + text(header, R.id.tv_rating)
                + "  [" + text(header, R.id.btn_apply) + "]");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(activity, i);
            // Rows that are not Adapter.Item print the empty message.
            System.out.println(holder instanceof Adapter.Item ? "Theme: " + text(holder, R.id.tv_name)
                    : "(" + activity.getString(R.string.empty_message) + ")");
        }
    }
}
