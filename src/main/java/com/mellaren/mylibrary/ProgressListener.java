/*
 * Callback that receives progress reported as a float.
 */
package com.mellaren.mylibrary;

public interface ProgressListener {
    void onProgress(float progress);
}
