package com.zalterix.wooden.graphite.theme;

import com.zalterix.BaseActivity;

public class MainActivity extends BaseActivity {

    @Override
    public String getId() {
        return "YOUR_APP_ID";
    }

}
