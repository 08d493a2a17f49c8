/*
 * Keeps the chrome client it is given, so callers can read it back and ask it to close this
 * window.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebView extends WebView {
    private WebChromeClient chromeClient;

    public CustomWebView(Context context) {
        super(context);
    }

    /**
     * chromeClient starts null, so this needs setWebChromeClient to have been called first.
     */
    public void closeWindow() {
        chromeClient.onCloseWindow(this);
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        return chromeClient;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        this.chromeClient = client;
        super.setWebChromeClient(client);
    }
}
