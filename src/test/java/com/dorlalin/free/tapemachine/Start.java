/*
 * Runs the app under Robolectric with the parts a device host supplies, and serves as shared
 * support for the other tests. boot grants permissions, mounts storage and feeds every AudioRecord
 * a synthetic tone. It also builds the two services, registers their binders by action in the
 * static services map, and registers the widget receiver. pump advances the main looper in real
 * time, passing queued start-service intents to those controllers, and shutdown destroys the
 * controllers in reverse order, so boot must run before either. The start test launches an
 * activity chosen by system properties, follows the activities it starts and presses named dialog
 * buttons. It then prints the screen's texts and writes a PNG of the screen. Two shadow classes
 * change how showDialog runs and how 16-bit AudioTrack writes reach data listeners.
 */
package com.dorlalin.free.tapemachine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlalin.free.tapemachine.engine.AudioService;
import com.dorlalin.free.tapemachine.meta.FileManagerService;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app as its host would: mvn -B -q test -Dtest=Start [-Dstart.data=file:///x.wav]
 * [-Dstart.action=PLAY|RECORD|PAUSE] [-Dstart.click=Start,Accept] [-Dstart.seconds=4]; start.click names
 * the dialog buttons to press, in order, as a user would.
 * Prints the visible activity, its title and the texts on screen, and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Maps each action to its service controller. A service with several actions appears once per
     * action, in insertion order, which shutdown relies on.
     */
    private static final Map<String, ServiceController<? extends android.app.Service>> services = new LinkedHashMap<>();
    /**
     * Start ids for onStartCommand; they keep growing across boots because boot never resets them.
     */
    private static int startId;

    /** The host's part: permissions, mounted storage, a microphone, and bindable services. */
    static Application boot() {
        // Spinners report a selection as Android does, not at once on every setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Application app = RuntimeEnvironment.getApplication();
        // Granting RECORD_AUDIO and READ_PHONE_STATE up front means no permission request appears
        // during tests.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every AudioRecord built afterwards reads its samples from tone.
        ShadowAudioRecord.setSourceProvider(Start::tone);
        // As on Android, unbinding does not call the client's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Cleared so a later test in the same JVM never reaches an earlier test's controllers.
        services.clear();
        // AudioService is reachable both by its interface name and by the query-state action.
        host(app, AudioService.class, "com.dorlalin.free.tapemachine.engine.IAudioService", "tapemachine.intent.action.QUERY_STATE");
        host(app, FileManagerService.class, "com.dorlalin.util.service.ITaskService");
        // Robolectric registers the manifest's receivers by action only; the widget's file: filter
        // is added as Android would.
        IntentFilter widget = new IntentFilter();
        for (String a : new String[] {"PLAY", "RECORD", "PAUSE", "DOWN"}) widget.addAction("tapemachine.intent.action." + a);
        widget.addDataScheme("file");
        app.registerReceiver(new WidgetProvider(), widget);
        return app;
    }

    /** Destroys the services, the audio service last, as Android does when it stops them. */
    static void shutdown() {
        // The LinkedHashSet drops the repeat entries of a service with several actions and keeps
        // first-registration order. Reversing it therefore destroys AudioService, registered
        // first, last.
        java.util.List<ServiceController<?>> all = new java.util.ArrayList<>(new java.util.LinkedHashSet<>(services.values()));
        java.util.Collections.reverse(all);
        all.forEach(ServiceController::destroy);
    }

    /** Runs the main looper in step with the engine's threads for about ms milliseconds. */
    static void pump(int ms) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // ms is turned into nanoseconds with a long factor, so large values do not overflow int.
        for (long end = System.nanoTime() + ms * 1000000L; System.nanoTime() < end; ) {
            // One task at a time: as on Android, a service gets its start command before its
            // clients hear of the binding. The clock follows real time.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (services.containsKey(i.getAction())) services.get(i.getAction()).get().onStartCommand(i, 0, ++startId);
            long next = main.getNextScheduledTaskTime().toMillis();
            // Only a task whose scheduled time has come on the uptime clock is run; otherwise time
            // is let pass.
            if (next > 0 && next <= SystemClock.uptimeMillis()) {
                main.runOneTask();
            } else {
                // SystemClock.sleep advances Robolectric's clock, and Thread.sleep gives the same
                // 10 ms of real time to the engine threads, keeping both clocks in step.
                SystemClock.sleep(10);
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = boot();

        String action = System.getProperty("start.action");
        String data = System.getProperty("start.data");
        // Without start.action the launcher's StartActivity opens; with it, RemoteActivity gets
        // the prefixed action and the lite category, so PLAY becomes
        // tapemachine.intent.action.PLAY.
        Class<? extends Activity> cls = action == null ? StartActivity.class : RemoteActivity.class;
        Intent launch = action == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, cls)
                : new Intent("tapemachine.intent.action." + action).addCategory("tapemachine.intent.category.FLAVOUR_LITE").setClass(app, cls);
        if (data != null) {
            launch.setData(Uri.parse(data));
            // Data given without an action opens as a VIEW intent.
            if (action == null) launch.setAction(Intent.ACTION_VIEW);
        }
        ActivityController<? extends Activity> top = Robolectric.buildActivity(cls, launch).setup();
        // Button names are pressed in order, at most one per pump, and a name is removed only
        // after a visible view with that text was clicked.
        java.util.LinkedList<String> clicks = new java.util.LinkedList<>(java.util.Arrays.asList(System.getProperty("start.click", "").split(",")));
        // Runs for start.seconds, four seconds by default.
        long end = System.nanoTime() + 1000000000L * Integer.getInteger("start.seconds", 4);
        while (System.nanoTime() < end) {
            pump(20);
            Intent next = shadowOf(top.get()).getNextStartedActivity();
            // Only intents naming a component are followed: the current top is paused and the new
            // activity is built, set up and becomes the top.
            if (next != null && next.getComponent() != null) {
                top.pause();
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!clicks.isEmpty() && dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), clicks.peek())) clicks.pop();
        }

        Activity activity = top.get();
        System.out.println("Activity: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("Title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        System.out.print(texts(decor));
        // At least 1×1, because a decor that was never laid out has zero size and createBitmap
        // rejects that.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            System.out.print("Dialog:\n" + texts(d));
            // Centres the dialog's drawing over the activity's.
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The path is relative to the working directory, normally the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }

    /**
     * Activity.showDialog as Android runs it, registered for the runs in robolectric.properties: a new
     * dialog is created (onCreateDialog, then its own onCreate) before it is prepared, and it is
     * prepared on every show, not only the first.
     */
    @Implements(Activity.class)
    public static class AndroidDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Reads ShadowActivity's private map of dialogs by id, so a dialog created once is
            // reused on later shows.
            Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
                // When onCreateDialog gives no dialog, nothing is cached or shown and false is
                // returned.
                if (dialog == null) return false;
                // create runs the dialog's own onCreate before onPrepareDialog, so prepare code
                // can find the dialog's views.
                dialog.create();
                dialogs.put(id, dialog);
            }
            ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            dialog.show();
            return true;
        }
    }

    /** An AudioTrack that hands 16-bit writes to its data listeners as it does byte writes. */
    @Implements(AudioTrack.class)
    public static class AndroidAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Each short becomes two little-endian bytes: 512 shorts give 1024 bytes. The byte
            // count written is halved to report shorts.
            ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(data, offset, size);
            return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
        }
    }

    /** Builds the service and registers its own binder for its actions. */
    private static void host(Application app, Class<? extends android.app.Service> cls, String... actions) {
        // One controller, created with the first action's intent, serves every action given.
        ServiceController<? extends android.app.Service> sc = Robolectric.buildService(cls, new Intent(actions[0])).create();
        for (String a : actions) {
            services.put(a, sc);
            // The binder is tied to an intent limited to the app's package, so a bindService for
            // that action and package receives this service's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(a).setPackage(app.getPackageName()),
                    new ComponentName(app, cls), sc.get().onBind(new Intent(a)));
        }
    }

    /** A 440 Hz tone, delivered in real time like a microphone. */
    private static ShadowAudioRecord.AudioRecordSource tone(AudioRecord record) {
        return new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the sine wave carries on smoothly from one buffer to
            // the next.
            long frame;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                int rate = record.getSampleRate();
                for (int i = 0; i < size; i++, frame++)
                    buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / rate));
                try {
                    // Sleeps for as long as the samples play: 4410 samples at 44100 Hz take 100
                    // ms.
                    Thread.sleep(1000L * size / rate);
                } catch (InterruptedException e) {
                    // An interrupted read reports no samples.
                    return 0;
                }
                return size;
            }
        };
    }

    /**
     * Depth-first search for a visible TextView whose text equals the given text. A match returns
     * what performClick returns; on false the search goes on with the next sibling.
     */
    static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The texts on screen under v, one per line. */
    static String texts(View v) {
        // Hidden or empty texts are skipped; the rest become one indented line each, with inner
        // line breaks turned into spaces.
        String s = v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0
                ? "  " + ((TextView) v).getText().toString().replace('\n', ' ') + "\n" : "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
