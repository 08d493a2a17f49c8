package com.jalsavio.kr.nfarm_vipm.util;

import android.webkit.WebView;

/**
 * Process-wide state shared between screens: whether the push history is in front, and the main
 * WebView that push-list links load in.
 */
public class AppState {
    private static AppState instance = new AppState();
    private boolean foreground;
    private WebView webView;

    public static AppState getInstance() {
        return instance;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isPushActivityTop() {
        return foreground;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
