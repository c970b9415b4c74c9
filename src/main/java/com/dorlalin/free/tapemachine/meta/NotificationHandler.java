/*
 * Posts and cancels the service's status-bar notifications on the handler's thread. Message what 1
 * builds and shows a notification, and what 2 cancels one by id. For what 1, arg1 is the
 * notification id, arg2 the title string resource, and obj an Integer holding the details string
 * resource.
 */
package com.dorlalin.free.tapemachine.meta;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;

import com.dorlalin.free.tapemachine.R;

final class NotificationHandler extends Handler {
    final FileManagerService service;

    NotificationHandler(FileManagerService service_) {
        super();
        service = service_;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
        case 1: // show queue state
            {
                final int notificationId = message.arg1;
                final int titleId = message.arg2;
                final int detailsId = (Integer) message.obj;
                // Id 3 gets the system error icon; every other id gets the app's file-operation
                // icon.
                final int iconId = (notificationId == 3) // error notification
                    ? android.R.drawable.stat_notify_error
                    : R.drawable.status_file_op;
                final String title = service.getString(titleId);
                final Notification notification = new Notification(iconId, title, 0);

                // Tapping opens the service's notificationIntent when one is set; without it the
                // notification has no click action.
                PendingIntent pIntent = (service.notificationIntent != null)
                    ? PendingIntent.getActivity(service, 0, service.notificationIntent, 0)
                    : null;

                notification.setLatestEventInfo(service, title, service.getString(detailsId), pIntent);

                // Id 2 stays pinned: it is ongoing and cannot be removed by clear-all.
                if (notificationId == 2) { // operation running
                    notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                }

                service.getNotificationManager().notify(notificationId, notification);
            }
            break;

        case 2: // clear queue state
            {
                final int notificationId = message.arg1;
                service.getNotificationManager().cancel(notificationId);
            }
            break;
        }
    }
}
