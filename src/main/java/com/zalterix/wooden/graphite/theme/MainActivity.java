/*
 * Activity whose getId override returns the application ID from BuildConfig.
 */
package com.zalterix.wooden.graphite.theme;

import com.zalterix.BaseActivity;
import com.zalterix.BuildConfig;

public class MainActivity extends BaseActivity {

    @Override
    public String getId() {
        return BuildConfig.APP_ID;
    }

}
