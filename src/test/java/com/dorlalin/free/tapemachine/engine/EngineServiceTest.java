/*
 * Starts and binds AudioService as a client would, registering a listener that records the ready
 * rate and fails the test on any engine error. The tests then exercise how the service reacts:
 * notifications while recording or at a soft limit, pausing on calls, stopping after clients
 * leave, following a renamed file, and AudioRecorder reads. The input sleeps in proportion to the
 * samples read, so the engine thread runs at about real speed. Work the service posts to the main
 * looper runs only when the test idles it, hence the idle() after each step.
 */
package com.dorlalin.free.tapemachine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dorlalin.free.tapemachine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> sc;
    IAudioService service;
    AudioServiceListener listener;
    int sampleRate;
    /**
     * Set from onEngineReady. sampleRate stays 0 until the callback arrives, and connect() polls
     * for that.
     */
    boolean started;
    /**
     * The value onWarning returns; a test sets it to false before triggering a warning.
     */
    boolean claim = true;

    /** Started, bound and configured as AudioServiceController does; the binder is registered as a host would. */
    @Before
    public void connect() throws Exception {
        // The input delivers silence at about the real rate, as a device's AudioRecord does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                // size * 1000 / 22050 ms is how long that many samples last at 22050 Hz, so 2205
                // samples sleep 100 ms. An interrupt only cuts the sleep short.
                try { Thread.sleep(size * 1000L / 22050); } catch (InterruptedException e) { }
                return size;
            }
        });
        ShadowEnvironment.setExternalStorageState("mounted");
        sc = bind(app, s -> service = s);
        service.addListener(listener = new AudioServiceListenerStub() {
            public void onEngineReady(int rate, boolean justStarted) {
                sampleRate = rate;
                started = justStarted;
            }

            public void onError(AudioEngineError error) {
                // Throwing from the callback fails the test on any engine error.
                throw new AssertionError("engine error " + error.errorCode + " " + error.message);
            }

            public void onSaveableError(AudioEngineError error) {
            }

            public void onStateChanged(int state) {
            }

            public void onScanProgress(int mode) {
            }

            public void onFileScanned(String path, int code) {
            }

            public boolean onStorageError(int error) {
                return true;
            }

            public boolean onWarning(int warning) {
                return claim;
            }

            public void onFileChanged(String path) {
            }
        });
        // setConfig is called before startEngine. connect() then waits up to 200 rounds of idling
        // and 10 ms for onEngineReady to report the rate.
        service.setConfig(1);
        service.startEngine(0, 1, 22050, 0, 0);
        for (int i = 0; i < 200 && sampleRate == 0; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    @After
    public void disconnect() {
        sc.destroy();
        ShadowAudioRecord.clearSource();
    }

    /** Starts the service and binds to it with its own binder, registered as a host would. */
    static ServiceController<AudioService> bind(Application app, Consumer<IAudioService> connected) {
        // Robolectric's bindService hands back the binder registered for the intent, so the binder
        // from the service's own onBind is registered first.
        Intent intent = new Intent(IAudioService.class.getName());
        // startCommand(0, 1) passes flags 0 and start id 1, so the service is started as well as
        // created.
        ServiceController<AudioService> sc = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AudioService.class), sc.get().onBind(intent));
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                connected.accept(AudioServiceStub.asInterface(binder));
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper delivers onServiceConnected, so the consumer has the interface by
        // the time bind returns.
        shadowOf(Looper.getMainLooper()).idle();
        return sc;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    AudioEngine openFile(String name) {
        // Works on the service's engine directly, not through the binder. Any file left with that
        // name is deleted first, so FLAG_CREATE makes a new WAV at 22050 Hz.
        AudioEngine engine = sc.get().engine;
        File f = new File(app.getCacheDir(), name);
        f.delete();
        assertEquals(AudioStorage.ERROR_NONE, engine.storage.openFile(new AudioFile(f.getPath()),
                AudioFile.FORMAT_WAV, 22050, AudioStorage.FLAG_CREATE));
        idle();
        return engine;
    }

    @Test
    public void bindingStartsEngineAndReportsSampleRate() throws Exception {
        assertEquals(22050, sampleRate);
        assertTrue(started && service.isActive() && service.getSampleRate() == 22050);
        // The engine must run on a live thread named AudioEngine once it has started.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("AudioEngine") && t.isAlive()));
    }

    @Test
    public void recordingShowsOngoingNotification() {
        // Recording must put the service in the foreground with the recording title and keep its
        // wake lock held; idle runs the posted update.
        openFile("rec.wav").process.setState(AudioProcess.STATE_RECORD);
        idle();
        android.app.Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_recording),
                n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertTrue(sc.get().wakeLock.isHeld());
    }

    @Test
    public void unclaimedSoftLimitShowsLimitNotification() throws Exception {
        // With claim false the listener leaves the warning unclaimed, and the service must then
        // post the notification with id 2 itself.
        claim = false;
        AudioEngine engine = openFile("limit.wav");
        // A soft limit of 1 is reached on the engine thread after recording starts. That is why
        // the notification is polled up to 300 times with 10 ms sleeps.
        engine.process.setSoftLimit(1);
        engine.process.setState(AudioProcess.STATE_RECORD);
        android.app.NotificationManager nm = (android.app.NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300 && shadowOf(nm).getNotification(2) == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(app.getString(R.string.status_limit_reached), shadowOf(nm).getNotification(2)
                .extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void incomingCallPausesAndIdleResumes() {
        AudioEngine engine = openFile("call.wav");
        engine.process.setState(AudioProcess.STATE_MONITOR);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A RINGING phone state broadcast must pause monitoring, and the later IDLE one must
        // restore STATE_MONITOR.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        assertEquals(AudioProcess.STATE_PAUSE, engine.process.getState());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        assertEquals(AudioProcess.STATE_MONITOR, engine.process.getState());
        // a call that outlasts the engine ends without it
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        // The engine stops while the call is ringing. The IDLE broadcast must then be handled with
        // no engine, and nothing beyond not throwing is checked.
        sc.get().stopEngine();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
    }

    @Test
    public void serviceStopsEightSecondsAfterLastClientLeaves() throws Exception {
        // With the listener removed and the binding gone, no client is left. idleFor advances the
        // looper clock: at 7 s the service has not stopped itself, and one second later it has.
        service.removeListener(listener);
        sc.unbind();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        assertTrue(!shadowOf(sc.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test
    public void renameOfLoadedFileKeepsItOpen() {
        AudioEngine engine = openFile("old.wav");
        app.sendBroadcast(new Intent("current-file-deleted")); // names no file: the loaded one stays
        idle();
        File renamed = new File(app.getCacheDir(), "new.wav");
        // The rename names the loaded file by its source path, after which the storage must report
        // the destination as its file.
        app.sendBroadcast(new Intent("current-file-renamed")
                .putExtra("source-path", new File(app.getCacheDir(), "old.wav").getPath())
                .putExtra("destination-path", renamed.getPath()));
        idle();
        assertEquals(renamed, engine.storage.getFile());
    }

    @Test
    public void clientProxyOutlivingTheEngineSeesNoFile() throws Exception {
        // The proxy is made while the engine runs. After stopEngine, setMode must not throw, no
        // current file is returned, and the rate reads 0.
        AudioEngineProxy proxy = new AudioEngineProxy(app, service);
        openFile("gone.wav");
        sc.get().stopEngine();
        proxy.process.setMode(AudioProcess.STATE_PLAYBACK);
        assertNull(proxy.storage.getCurrentFile());
        assertEquals(0, service.getSampleRate());
    }

    /** The recorder fills the caller's array from the offset given, and reads again after a failed read. */
    @Test
    public void recorderReadsAtTheOffsetAndAfterAFailedRead() throws Exception {
        sc.get().stopEngine(); // its input is no longer read
        // A one-element array lets the anonymous source see the value the test changes; a negative
        // value is returned as the read result.
        final int[] fail = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
                if (fail[0] < 0) {
                    return fail[0];
                }
                java.util.Arrays.fill(a, offset, offset + size, (short) 1);
                return size;
            }
        });
        short[] a = new short[8];
        // Reading 4 samples at offset 4 fills only a[4] to a[7] with ones, leaving the first four
        // zero.
        assertEquals(4, new AudioRecorder(MediaRecorder.AudioSource.MIC, 22050, 44100).read(a, 4, 4));
        assertEquals("[0, 0, 0, 0, 1, 1, 1, 1]", java.util.Arrays.toString(a));

        ShadowBuild.setManufacturer("motorola"); // reads through the recorder's own chunks
        AudioRecorder recorder = new AudioRecorder(MediaRecorder.AudioSource.MIC, 22050, 44100);
        // The negative code from the source must come back unchanged from read.
        fail[0] = AudioRecord.ERROR_INVALID_OPERATION;
        assertEquals(AudioRecord.ERROR_INVALID_OPERATION, recorder.read(a, 0, 4));
        fail[0] = 0;
        final int[] read = {0};
        // The next read runs on a daemon thread joined with a 5 s limit, so a read that never
        // returns fails the assertion instead of hanging the run.
        Thread next = new Thread(() -> read[0] = recorder.read(a, 0, 4));
        next.setDaemon(true);
        next.start();
        next.join(5000);
        assertEquals(4, read[0]);
    }
}
