/*
 * Receives a task's progress and Intents on the client's looper thread.
 */
package com.dorlalin.util.service;

import android.content.Intent;

public interface TaskClientListener {

    void onProgress(int code, int progress);

    void onIntent(Intent intent);

}
