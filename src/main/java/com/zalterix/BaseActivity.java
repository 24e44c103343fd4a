/*
 * Runs the main theme screen: on creation it starts the ad SDK and a splash, fills a two-column
 * grid from Adapter, and prepares a ViewPager of asset images inside a full-screen view that is
 * shown over the grid and hidden again. The rating-prompt flag shouldRate is worked out from
 * timestamps and counters in SharedPreferences during onCreate. feedback, hideRate and goToRate
 * clear it, and each then marks adapter position 0 as changed. onApply sends this package name to
 * a launcher activity named by Loader's static fields, and falls back to dialogs whose retry
 * buttons call Adapter.load. Subclasses supply only the ad id, through getId.
 */
package com.zalterix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.startapp.sdk.ads.splash.SplashConfig;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

public abstract class BaseActivity extends Activity {
    /**
     * Read through shouldShowRating. initPref overwrites this value in onCreate before the adapter
     * is built.
     */
    private boolean shouldRate = true;
    private SharedPreferences preferences;
    private View fullScreen;
    private Adapter mAdapter;
    private ViewPager mViewPager;

    public abstract String getId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK is initialised before super.onCreate and before the splash call below, which
        // relies on it.
        StartAppSDK.init(this, getId(), true);
        super.onCreate(savedInstanceState);
        SplashConfig splashConfig = SplashConfig.getDefaultSplashConfig();
        // The splash uses R.layout.layout as a custom screen, with the user-defined theme and
        // locked to portrait.
        splashConfig.setCustomScreen(R.layout.layout).setTheme(SplashConfig.Theme.USER_DEFINED)
                .setOrientation(SplashConfig.Orientation.PORTRAIT);
        StartAppAd.showSplash(this, savedInstanceState, splashConfig);

        setContentView(R.layout.activity_main);
        // Must run before any rating or apply action, because it assigns preferences, which
        // hideRate, goToRate and onApply write to.
        initPref();
        fullScreen = findViewById(R.id.fullscreen);
        mViewPager = findViewById(R.id.pager_screen);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAlpha(1);
        // Slides the grid from one full height of itself below its place up to its place. It waits
        // 3000 ms, moves for 1000 ms, and fill-after keeps it at the end position.
        TranslateAnimation animate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
        animate.setDuration(1000);
        animate.setStartOffset(3000);
        animate.setFillAfter(true);
        recyclerView.startAnimation(animate);
        mAdapter = new Adapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setHasFixedSize(true);
        // Items of TYPE_ITEM take one of the two columns; every other view type spans both.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getItemViewType(position) ==
                        Adapter.TYPE_ITEM ? 1 : 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        findViewById(R.id.btn_back).setOnClickListener(v -> hideFullscreen());
        float MIN_SCALE = 0.75f;
        // Every property is reset first because each page view is transformed again at many
        // positions, and a page would otherwise keep the scale, pivot or offset from an earlier
        // call. Pages at |position| >= 1 are fully off-screen and made invisible.
        mViewPager.setPageTransformer(true, (view, position) -> {
            view.setRotationX(0);
            view.setRotationY(0);
            view.setRotation(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setPivotX(0);
            view.setPivotY(0);
            view.setTranslationY(0);
            view.setTranslationX(0);
            view.setAlpha((position <= -1.0f || position >= 1.0f) ? 0 : 1);

            // Pages at or left of centre move normally. Pages to the right are pulled back over
            // the centre by width × position, then shrink and fade as they move away. Example:
            // position 0.5 gives scale 0.75 + 0.25 × 0.5 = 0.875, alpha 0.5 and translationX −0.5
            // × width. Pivot X stays 0 and pivot Y is half the height, so scaling starts from the
            // left edge.
            if (position <= 0.0f) {
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1.0f) {
                final float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setAlpha(1 - position);
                view.setPivotY(view.getHeight() * 0.5f);
                view.setTranslationX(view.getWidth() * -position);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
        });
        mViewPager.setAdapter(new Pager());
        // Keeps as many pages alive as there are screens in the list at this moment, so swiping
        // back does not inflate the view or load the image again.
        mViewPager.setOffscreenPageLimit(Adapter.ScreenAdapter.screens.size());

    }

    /**
     * With no recorded apply (last_applied 0), no prompt is shown. If there has been no launch
     * since the last apply, or nothing has been counted in asked_count yet, the prompt is shown.
     * Otherwise it is shown when the time since the last launch exceeds 12 h per counted prompt,
     * or the time since the last rate click exceeds 24 h per click, or the time since the last
     * launch exceeds 24 h per dismissal. Example: askedCount 2 needs more than 2 × 12 h = 24 h
     * since the last launch.
     */
    private void initPref() {
        preferences = getSharedPreferences("app_preference", MODE_PRIVATE);
        long lastApplied = preferences.getLong("last_applied", 0);
        long lastAppLaunch = preferences.getLong("last_app_launch", 0);//12 hours
        long lastRateTime = preferences.getLong("last_rate_time", 0);//24 hours
        int askedCount = preferences.getInt("asked_count", 0);
        int ratedCount = preferences.getInt("rated_count", 0);
        int dismissRateCount = preferences.getInt("dismiss_rate_count", 0);
        if (lastApplied > 0) {
            if (lastAppLaunch < lastApplied || askedCount == 0) {
                shouldRate = true;
            } else {
                long rateDiff = System.currentTimeMillis() - lastRateTime;
                long launchDiff = System.currentTimeMillis() - lastAppLaunch;
                shouldRate = (12 * 3600000L * askedCount) < launchDiff ||
                        (ratedCount > 0 && (24 * 3600000L * ratedCount) < rateDiff) ||
                        (dismissRateCount > 0 && (24 * 3600000L * dismissRateCount) < launchDiff)
                ;
            }
        } else {
            shouldRate = false;
        }
        // The launch time is stored only after the comparison above, so each check measures from
        // the previous launch, not this one.
        preferences.edit().putLong("last_app_launch", System.currentTimeMillis()).apply();
        // Each launch that decides to prompt adds one to asked_count. That raises by 12 h the
        // launch gap needed by the first condition next time.
        if (shouldRate)
            preferences.edit().putInt("asked_count", askedCount + 1).apply();
    }

    /**
     * Clears the prompt only in memory; unlike hideRate, it stores no dismissal, so initPref may
     * prompt again on a later launch. Any exception from opening the mail chooser is ignored.
     */
    void feedback() {
        shouldRate = false;
        mAdapter.notifyItemChanged(0);
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reg:" + getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Send Feedback:"));
        } catch (Exception ignored) {
        }
    }

    void onApply() {
        // Both fields stay empty until Loader.parseItems reads a "developer" entry. Until then the
        // user gets a retry dialog, chosen by whether a network is active.
        if (Loader.LAUNCHER_PACKAGE.isEmpty() || Loader.APPLY_CLASS.isEmpty()) {
            if (Loader.isOnline(getApplicationContext())) {
                packageNotLoaded();
            } else needInternetAlert();
            return;
        }
        // Below API R the installed check runs first. From R on, the platform's package visibility
        // rules can hide other apps from getPackageInfo, so the code goes straight to the launch
        // and relies on the catch instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !Loader.isInstalled(this, Loader.LAUNCHER_PACKAGE)) {
            noLauncherAlert();
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName(Loader.LAUNCHER_PACKAGE, Loader.APPLY_CLASS);
                // The launcher receives this theme's package name in the "package" extra.
                intent.putExtra("package", getPackageName());
                startActivity(intent);
                // Written only if startActivity did not throw. initPref needs this timestamp
                // before any rating prompt can appear.
                preferences.edit().putLong("last_applied", System.currentTimeMillis()).apply();
                finish();
            } catch (Exception e) {
                noLauncherAlert();
            }
        }
    }

    /**
     * Offers the launcher's store page, with "(Ad)" added to the title. The market: link is tried
     * first, and the web store link is used when that throws.
     */
    private void noLauncherAlert() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.launcher_title) + "(Ad)");
        dialog.setMessage(R.string.launcher_message);
        dialog.setPositiveButton(R.string.yes_button, (d, which) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + Loader.LAUNCHER_PACKAGE)));
            } catch (Exception ignored) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + Loader.LAUNCHER_PACKAGE)));
            }
        });
        dialog.setNegativeButton(R.string.no_button, null);
        try {
            // Posting through runOnUiThread lets these dialogs be requested from any thread.
            runOnUiThread(() -> dialog.create().show());
        } catch (Exception ignored) {
        }
    }

    private void needInternetAlert() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.nointernet_title);/** Title**/
        dialog.setMessage(R.string.nointernet_message);    /** body**/
        // Retry reloads the list through the adapter, passing the application context rather than
        // this activity.
        dialog.setPositiveButton(R.string.retry_button, (d, which) -> mAdapter.load(getApplicationContext()));
        dialog.setNegativeButton(R.string.cancel_button, null);
        try {
            runOnUiThread(() -> dialog.create().show());
        } catch (Exception ignored) {
        }
    }

    private void packageNotLoaded() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error_title);
        dialog.setMessage(R.string.error_message);
        dialog.setPositiveButton(R.string.retry_button, (d, which) -> mAdapter.load(getApplicationContext()));
        dialog.setNegativeButton(R.string.cancel_button, null);
        try {
            runOnUiThread(() -> dialog.create().show());
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike feedback, this stores the dismissal. Each one adds 24 h to the launch gap that makes
     * initPref's third condition true; after 3 dismissals it needs more than 72 h.
     */
    public void hideRate() {
        shouldRate = false;
        mAdapter.notifyItemChanged(0);
        preferences.edit().putInt("dismiss_rate_count", preferences.getInt("dismiss_rate_count", 0) + 1).apply();
    }

    boolean shouldShowRating() {
        return shouldRate;
    }

    /**
     * The rate click is counted and timed before the store opens, so it is recorded even if
     * opening fails. Each click adds 24 h to the gap needed since the last rate click.
     */
    void goToRate() {
        if (shouldRate) {
            shouldRate = false;
            mAdapter.notifyItemChanged(0);
        }
        int rates = preferences.getInt("rated_count", 0);
        preferences.edit().putInt("rated_count", rates + 1)
                .putLong("last_rate_time", System.currentTimeMillis()).apply();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception ignored) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }


    /**
     * Handles the options menu: privacy page, sharing text with a store link, rating, and an
     * uninstall request for this package. Unknown item ids return false, leaving the click
     * unhandled.
     */
    public void showOptions(View v) {
        final PopupMenu menu = new PopupMenu(this, v);
        menu.getMenuInflater().inflate(R.menu.menu, menu.getMenu());
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_policy:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://privacy-host.example/privacy-policy.html")));
                    } catch (Exception ignored) {
                    }
                    break;
                case R.id.menu_share:
                    try {
                        final Resources resources = getResources();
                        final String shareText = resources.getString(R.string.share_message_text, resources.getString(R.string.app_name)) + "\nDownload from https://play.google.com/store/apps/details?id=" + getPackageName();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(Intent.createChooser(intent, resources.getString(R.string.intent_share_via)));
                    } catch (Exception ignored) {
                    }
                    break;
                case R.id.menu_rate:
                    goToRate();
                    break;
                case R.id.menu_delete:
                    try {
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    return false;
            }
            return true;
        });
        menu.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the full-screen pager; the activity handles back normally only when
        // the pager is hidden.
        if (fullScreen.getVisibility() == View.VISIBLE) {
            hideFullscreen();
            return;
        }
        super.onBackPressed();
    }

    public void hideFullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        fullScreen.setVisibility(View.GONE);
    }

    /**
     * A position of −1 reopens at the page the pager already shows; any other value jumps there
     * without the scroll animation.
     */
    public void openFullScreen(int position) {
        if (position == -1) {
            position = mViewPager.getCurrentItem();
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        mViewPager.setCurrentItem(position, false);
        fullScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Builds each full-screen page from a path in Adapter.ScreenAdapter.screens, relative to the
     * app's assets, and loads it with Picasso. The page object is the inflated view itself, which
     * is why isViewFromObject compares by identity and destroyItem removes that view.
     */
    private static class Pager extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_screen_full, container, false);
            // Added by hand because inflate was called with attachToRoot set to false.
            container.addView(view);
            ImageView image = view.findViewById(R.id.iv_screen);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String imageUrl = "file:///android_asset/" + Adapter.ScreenAdapter.screens.get(position);
            Picasso.get().load(imageUrl).into(image);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return Adapter.ScreenAdapter.screens.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
