// Stand-in for the StartApp ad SDK, which is not served here: it takes the splash settings and keeps none.
package com.startapp.sdk.ads.splash;

public class SplashConfig {

    public enum Theme {
        USER_DEFINED
    }

    public enum Orientation {
        PORTRAIT
    }

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    /**
     * Each setter ignores its argument and returns this, so no splash setting takes effect.
     */
    public SplashConfig setCustomScreen(int layoutId) {
        return this;
    }

    public SplashConfig setTheme(Theme theme) {
        return this;
    }

    public SplashConfig setOrientation(Orientation orientation) {
        return this;
    }
}
