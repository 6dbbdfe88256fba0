/*
 * Callback interface that reports, through one boolean, whether an operation finished
 * successfully.
 */
package com.simple.apps.recorder.screen.util.media;

public interface MediaStoreCallback {
    void onFinish(boolean success);
}
