/*
 * Draws record and play buttons, plus a file name, on home-screen widgets. onReceive redraws for
 * broadcasts that carry the lite flavour extra and passes all others, including unknown actions,
 * to the base class. onUpdate draws the paused state and asks the service for the current state.
 * buildWidgetViews maps an action to the button images, the action each button sends next and the
 * file Uri, then applies the same views to every widget of this provider.
 */
package com.dorlalin.free.tapemachine;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String flavour = intent.getStringExtra("tapemachine.intent.extra.FLAVOUR_CATEGORY");
        // Short-circuit order means buildWidgetViews runs only for a lite broadcast with an
        // action; it returns false for an unknown action, which then goes to super.
        if (action == null || flavour == null
            || !flavour.equals("tapemachine.intent.category.FLAVOUR_LITE")
            || !buildWidgetViews(context, action, intent.getData())
        )
            super.onReceive(context, intent);
    }

    @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager,
        int[] appWidgetIds
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Draws the paused state with no file until the service reports.
        buildWidgetViews(context, "tapemachine.intent.action.PAUSE", null);
        Intent intent = new Intent("tapemachine.intent.action.QUERY_STATE");
        intent.addCategory("tapemachine.intent.category.FLAVOUR_LITE");
        context.startService(intent.setPackage(context.getPackageName()));
    }

    private static boolean buildWidgetViews(Context context, String action, Uri data) {
        int recordImage;
        int playImage;
        String recordAction;
        String playAction;
        Uri recordData;
        Uri playData = null;
        RemoteViews updateViews = null;
        // In each state the button for the active mode sends PAUSE, and the other button starts
        // its own mode.
        if (action.equals("tapemachine.intent.action.RECORD")) {
            recordImage = R.drawable.media_rec_on;
            playImage = R.drawable.media_play;
            recordAction = "tapemachine.intent.action.PAUSE";
            playAction = "tapemachine.intent.action.PLAY";
            recordData = null;
            playData = data;
        }
        else if (action.equals("tapemachine.intent.action.PLAY")) {
            recordImage = R.drawable.media_rec;
            playImage = R.drawable.media_play_on;
            recordAction = "tapemachine.intent.action.RECORD";
            playAction = "tapemachine.intent.action.PAUSE";
            recordData = data;
        }
        else if (action.equals("tapemachine.intent.action.PAUSE")
            || action.equals("tapemachine.intent.action.DOWN")
        ) {
            recordImage = R.drawable.media_rec;
            playImage = R.drawable.media_play;
            recordAction = "tapemachine.intent.action.RECORD";
            playAction = "tapemachine.intent.action.PLAY";
            recordData = data;
            playData = data;
        }
        else {
            // An unknown action builds no views, so the method returns false.
            recordImage = playImage = 0;
            recordAction = playAction = null;
            recordData = playData = null;
        }

        if (recordAction != null) {
            updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_compact);
            updateViews.setImageViewResource(R.id.record, recordImage);
            Intent intent = new Intent(recordAction, recordData);
            intent.addCategory("tapemachine.intent.category.FLAVOUR_LITE");
            // Both PendingIntents use request code 0, but in every branch their actions differ, so
            // they do not replace each other.
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
            updateViews.setOnClickPendingIntent(R.id.record, pending);
            updateViews.setImageViewResource(R.id.play, playImage);
            intent = new Intent(playAction, playData);
            intent.addCategory("tapemachine.intent.category.FLAVOUR_LITE");
            pending = PendingIntent.getActivity(context, 0, intent, 0);
            updateViews.setOnClickPendingIntent(R.id.play, pending);
            // Shows the last segment of the Uri's path, or the "no file" text when there is no
            // Uri.
            updateViews.setTextViewText(R.id.filename, data != null ?
                data.getLastPathSegment() : context.getString(R.string.nofile));
        }

        boolean result = false;
        if (updateViews != null) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName provider = new ComponentName(context, WidgetProvider.class);
            // Every widget instance of this provider gets the same views.
            int[] widgetIds = widgetManager.getAppWidgetIds(provider);
            widgetManager.updateAppWidget(widgetIds, updateViews);
            result = true;
        }

        return result;
    }
}
