/*
 * Fetches a JSON list of themes, caches it, and turns it into Model entries for themes whose
 * packages are not installed. loadAll runs on a new single-thread executor: it downloads when a
 * network is active and otherwise reads the cached response.json. It also falls back to the cache
 * on an empty reply, writes any fresh reply to the cache, parses it, and posts onSuccess or
 * onError to the main thread. Parsing also sets the static LAUNCHER_PACKAGE and APPLY_CLASS, so
 * these stay empty until a reply with a "developer" field has been parsed.
 */
package com.zalterix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class Loader {
    private static ExecutorService service;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    static String LAUNCHER_PACKAGE = "";
    static String APPLY_CLASS = "";
    /**
     * A JVM system property "items.url" replaces the built-in address when set.
     */
    static String ITEMS_URL = System.getProperty("items.url", "https://203.0.113.10/items/items.txt");

    public interface LoadListener {
        void onSuccess(long downloads, List<Model> models);

        void onError(String message);
    }


    static boolean isOnline(Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = networkInfo != null && networkInfo.isConnected();
        } catch (Exception ignored) {
        }
        return isConnected;
    }


    static void loadAll(final Context context, final LoadListener listener) {
        // A new load shuts down the previous executor. shutdown does not interrupt a running task,
        // so an earlier load can still reach its listener.
        if (service != null && !service.isTerminated()) {
            service.shutdown();
        }
        service = Executors.newSingleThreadExecutor();
        service.submit(() -> {
            String response;
            if (isOnline(context)) {
                response = downloadItems();
            } else {
                response = read(context);
            }
            // An empty string means the download failed or had no body, so the cache is read
            // instead. A non-empty response replaces the cache.
            if (response.isEmpty()) {
                response = read(context);
            } else {
                write(context, response);
            }
            if (response.isEmpty()) {
                mainHandler.post(() -> listener.onError("No Data"));
            } else {
                List<Model> models = new ArrayList<>();
                long downloads = parseItems(context, response, models);
                mainHandler.post(() -> listener.onSuccess(downloads, models));
            }
        });
    }

    private static String downloadItems() {
        try {
            URL url = new URL(ITEMS_URL);
            Request request = new Request.Builder().url(url).build();
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * The returned count comes from the entry whose packageName equals this app's package,
     * defaulting to 500. Each other entry becomes a model only if its package is not installed. A
     * JSON error stops parsing but keeps the models added so far, which are then sorted by time,
     * oldest first.
     */
    private static long parseItems(final Context context, final String response, final List<Model> models) {
        final String packageName = context.getPackageName();
        long downloadCount = 500;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("developer")) {
                final String developer = jsonObject.getString("developer");
                // The "developer" value is Base64 text holding a JSON object; missing "package" or
                // "class" keys leave the fields empty.
                JSONObject app = new JSONObject(new String(Base64.decode(developer, Base64.DEFAULT)));
                LAUNCHER_PACKAGE = app.optString("package", "");
                APPLY_CLASS = app.optString("class", "");
            }
            JSONArray themes = jsonObject.getJSONArray("themes");
            downloadCount = 500;
            for (int i = 0, size = themes.length(); i < size; i++) {
                JSONObject item = themes.getJSONObject(i);
                String pack = item.getString("packageName");
                if (pack.equals(packageName)) {
                    downloadCount = item.optLong("downloads", 500);
                } else if (!isInstalled(context, pack)) {
                    Model model = new Model();
                    model.pack = pack;
                    model.name = item.getString("name");
                    model.thumb = item.getString("urlThumb");
                    model.time = item.getLong("time");
                    // Without urlDownload, the link falls back to that package's web store page.
                    model.link = item.optString("urlDownload", "https://play.google.com/store/apps/details?id=" + pack);
                    models.add(model);
                }
            }
        } catch (final Exception ignored) {
        }
        Collections.sort(models, (o1, o2) -> Long.compare(o1.time, o2.time));
        return downloadCount;
    }

    public static boolean isInstalled(final Context context, final String pack) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // An unknown package makes this throw NameNotFoundException, which is caught and
            // turned into the false result.
            packageManager.getPackageInfo(pack, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void write(Context context, String data) {
        // Replaces response.json in app-private storage.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("response.json", Context.MODE_PRIVATE))) {
            outputStreamWriter.write(data);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns an empty string when the file is missing or cannot be read. Line breaks are dropped
     * as the lines are joined.
     */
    private static String read(Context context) {
        String ret = "";
        try (InputStream inputStream = context.openFileInput("response.json")) {
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * One theme entry from the list; time is the key models are sorted by.
     */
    static class Model {
        String pack;
        String name;
        String thumb;
        String link;
        long time;
    }
}
