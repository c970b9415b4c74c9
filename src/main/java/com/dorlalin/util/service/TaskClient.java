/*
 * Client handle: start binds, stop unbinds, and the other two start or cancel remote tasks.
 */
package com.dorlalin.util.service;

import android.content.Intent;

public interface TaskClient {

    void start();

    void stop();

    void sendIntent(Intent intent);

    void stopRemoteTask();
}
