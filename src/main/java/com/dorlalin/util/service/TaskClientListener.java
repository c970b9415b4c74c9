package com.dorlalin.util.service;

import android.content.Intent;

/**
 * Called on the client's handler thread, in posting order.
 */
public interface TaskClientListener {

    void onProgress(int startId, int flags);

    void onIntent(Intent intent);

}
