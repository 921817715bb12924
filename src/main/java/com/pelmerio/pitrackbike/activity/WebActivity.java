package com.pelmerio.pitrackbike.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelmerio.pitrackbike.defines.Config;
import com.pelmerio.pitrackbike.utility.LocaleHelper;

/**
 * Shows the URL given in the KEY_URL extra in a WebView, or the tutorial when there is none.
 */
public class WebActivity extends Activity {

    public static final String KEY_URL = "key_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Links and redirects stay in this WebView instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra(KEY_URL);
        webView.loadUrl(url != null ? url : Config.URL_TUTORIAL);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
