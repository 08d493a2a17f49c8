/*
 * A single instance, created once, that holds one loading flag. clearState has the same effect as
 * setPageLoading(false).
 */
package com.jalsavio.kr.nfarm_vipm.event;

/**
 * Whether the main WebView's page is still loading.
 */
public class PageStateManager {
    private static PageStateManager instance = new PageStateManager();
    private boolean pageLoading;

    public static PageStateManager getInstance() {
        return instance;
    }

    public void clearState() {
        pageLoading = false;
    }

    public void setPageLoading(boolean pageLoading) {
        this.pageLoading = pageLoading;
    }
}
