package com.welmerix.rateraide.messaging;

import android.app.Activity;
import android.os.Bundle;

import com.welmerix.rateraide.util.DisplayUtils;

/**
 * Opens the "url" extra of a link push in a browser tab, then closes itself.
 */
public class OpenUrlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A push without a "url" extra passes null here.
        startActivity(DisplayUtils.customTabIntent(getIntent().getStringExtra("url"), true));
        // The activity finishes at once, so it leaves no screen of its own behind.
        finish();
    }
}
