/*
 * A single callback that reports whether a background load succeeded.
 */
package com.jalsavio.kr.nfarm_vipm.callback;

/**
 * Result of a background load, such as StoreInfoTask's settings load.
 */
public interface ResultCallback {
    void onResult(boolean result);
}
