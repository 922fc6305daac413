// Stand-in for the ad SDK's web and sign-in pages (WebViewActivity; HqRegisterWebActivity, HqMWeb and HqLoginWebActivity are
// activity-aliases of it in the manifest): shows the "url" extra as text instead of loading it.
package com.hq.adsdk.maindafa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(getIntent().getStringExtra("url"));
        setContentView(textView);
    }
}
