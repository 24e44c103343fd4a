// Stand-in for the StartApp ad SDK, which is not served here: it keeps nothing and shows no ad.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    /**
     * Empty body: nothing is set up, unlike StartApp, which initialises its SDK.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
