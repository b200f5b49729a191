package com.selmetec.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the WEB_SITE_URL extra.
 */
public class WebSiteActivity extends SelmetecBaseActivity {

    public static final String WEB_SITE_URL = "WEB_SITE_URL";

    @Override
    protected int getContentView() {
        return R.layout.activity_web_site;
    }

    @Override
    protected void startMyActivity() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(WEB_SITE_URL));
    }
}
