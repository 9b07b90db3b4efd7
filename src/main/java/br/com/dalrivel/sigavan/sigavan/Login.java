/*
 * Shows, full screen, the web page whose address arrives in the intent's "url" extra, with
 * JavaScript on and a WebAppInterface exposed to page scripts as the global Android.
 */
package br.com.dalrivel.sigavan.sigavan;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Login extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        // The default client keeps followed links loading inside this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
        setContentView(webView);
    }
}
