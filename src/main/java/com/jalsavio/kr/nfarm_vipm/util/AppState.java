/*
 * An eagerly created singleton with two plain fields shared across screens. Neither field is
 * synchronized.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.webkit.WebView;

/**
 * Process-wide state shared between screens: whether the push history is in front, and the main
 * WebView that push-list links load in.
 */
public class AppState {
    private static AppState instance = new AppState();
    private boolean pushActivityTop;
    /**
     * Keeps a strong reference to the WebView until it is replaced or set to null.
     */
    private WebView webView;

    public static AppState getInstance() {
        return instance;
    }

    public void setPushActivityTop(boolean pushActivityTop) {
        this.pushActivityTop = pushActivityTop;
    }

    public boolean isPushActivityTop() {
        return pushActivityTop;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
