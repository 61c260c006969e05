/*
 * Shows the privacy policy in a WebView with JavaScript enabled; Back finishes this screen and
 * starts a new JUYHART_MainActivity.
 */
package com.zenroza.bodyshapeplasticsurgery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.WebView;

public class JUYHART_Privacy extends AppCompatActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.juyhart_activity_privacy);

        // FLAG_KEEP_SCREEN_ON keeps the display awake only while this window is visible, with no
        // wake lock to release.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://app-policies.example/privacy.html");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        startActivity(new Intent(JUYHART_Privacy.this, JUYHART_MainActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
