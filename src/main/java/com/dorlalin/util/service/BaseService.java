package com.dorlalin.util.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.dorlalin.free.tapemachine.common.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base for services that need foreground state on every platform version; it resolves
 * startForeground and stopForeground by reflection.
 */
public abstract class BaseService extends Service {

    private static final Class[] startForegroundSignature = new Class[] {
            int.class, Notification.class
    };
    private static final Class[] stopForegroundSignature = new Class[] {
        boolean.class
    };

    private NotificationManager notificationManager;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    private int foregroundId = -1;
    private boolean sticky;

    /**
     * This is a wrapper around the new startForeground method, using the older APIs if it is not
     * available.
     */
    @SuppressWarnings("all")
    public final void startForegroundCompat(Notification notification) {
        // If we have the new startForeground API, then use it.
        if (startForegroundMethod != null) {
            // The notification id is always 1 on both paths.
            startForegroundArgs[0] = Integer.valueOf(1);
            startForegroundArgs[1] = notification;
            try {
                startForegroundMethod.invoke(this, startForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.warning("ApiDemos", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.warning("ApiDemos", "Unable to invoke startForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        setForeground(true);
        notificationManager.notify(1, notification);
        // Remembered so stopForegroundCompat cancels only a notification that this fallback
        // posted; -1 means none.
        foregroundId = 1;
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older APIs if it is not
     * available.
     */
    @SuppressWarnings("all")
    public final void stopForegroundCompat() {
        // If we have the new stopForeground API, then use it.
        if (stopForegroundMethod != null) {
            // Passing true also removes the foreground notification.
            stopForegroundArgs[0] = Boolean.TRUE;
            try {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.warning(BaseService.class.getSimpleName(),
                        "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.warning(BaseService.class.getSimpleName(),
                        "Unable to invoke stopForeground", e);
            }
            return;
        }

        // Fall back on the old API, cancelling the notification before
        // changing the foreground state.
        if (foregroundId >= 0) {
            notificationManager.cancel(foregroundId);
            foregroundId = -1;
        }
        setForeground(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before either compat method, because both rely on this manager or on the
        // methods resolved here.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Both lookups share one try, so if either is missing both stay null and the fallback path
        // is used.
        try {
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            stopForegroundMethod = startForegroundMethod = null;
        }
    }

    /**
     * Left empty for subclasses; onStartCommand forwards every start to it.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);

        // Stays 0 if the constant lookup fails.
        int mode = 0;

        try {
            // markSticky only takes effect if it is called before onStartCommand returns.
            if (sticky) {
                mode = Service.class.getField("START_STICKY").getInt(null);
            } else {
                mode = Service.class.getField("START_NOT_STICKY").getInt(null);
            }
        } catch (Exception e) {
        }

        return mode;
    }

    protected final void markSticky() {
        sticky = true;
    }

    @Override
    public void onDestroy() {
        // Leaves the foreground state before the service is torn down.
        stopForegroundCompat();
        super.onDestroy();
    }

    public final NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
