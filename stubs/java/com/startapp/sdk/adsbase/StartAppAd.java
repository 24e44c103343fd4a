// Stand-in for the StartApp ad SDK, which is not served here: no splash ad is shown.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.os.Bundle;

import com.startapp.sdk.ads.splash.SplashConfig;

public class StartAppAd {

    /**
     * Empty body: returns at once, unlike StartApp, which shows a splash ad.
     */
    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig splashConfig) {
    }
}
