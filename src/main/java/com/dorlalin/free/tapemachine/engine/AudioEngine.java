/*
 * Runs live audio for the service. start derives frame sizes from the device minimums, builds the
 * scanner, the storage and the process, then starts a thread that on each pass reads up to one
 * cycle of input, runs process.iterate and writes the same count out. The caller's thread and the
 * audio thread share only the volatile running and stopRequested flags. shutdown sets the stop
 * flag, joins the thread and only then frees the native objects. The setters just record values
 * that start and the audio thread read as the engine comes up.
 */
package com.dorlalin.free.tapemachine.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;

import com.dorlalin.free.tapemachine.common.CodecInstaller;
import com.dorlalin.free.tapemachine.common.Config;
import com.dorlalin.free.tapemachine.common.NativeLibraryLoader;

import java.io.File;

/**
 * Service-side engine: owns the scanner, the storage and the process, and the audio thread that
 * reads the input, runs one process cycle and writes the output until shutdown. Events reach the
 * listener on the handler given to setListener. Positions and lengths count chunks of
 * CHUNK_NFRAMES frames; all buffer sizes count frames (mono, 16 bit).
 */
public final class AudioEngine implements Runnable {
    /**
     * One chunk is 256 frames; at 44100 Hz it lasts 256 / 44100 ≈ 5.8 ms.
     */
    public static final int CHUNK_NFRAMES = 256;
    /** Smallest cycle size offered. */
    public static final int chunkFrames = CHUNK_NFRAMES;
    /** Largest latency offered. */
    public static final int maxBufferSize = 16384;
    public static final int[] sampleRates = {8000, 11025, 16000, 22050, 32000, 44100, 48000};

    /** Raised when the native engine is held by another proxy. */
    public static final class ProxyLockError extends Error {
        public ProxyLockError(String message) {
            super(message);
        }
    }

    EngineListener listener;
    private Handler handler;
    int sampleRate;
    /**
     * Read from other threads through isRunning; within this class it is only ever cleared, in
     * shutdown.
     */
    volatile boolean running;
    AudioStorage storage;
    AudioProcess process;
    private AudioScanner scanner;
    private final File cacheDir;
    private final BluetoothScoController sco;
    /**
     * All in frames. After start, minBufferSize is the larger device minimum and bufferSize is at
     * least that; cycleSize keeps the requested value only if it lies in 1..bufferSize, and
     * otherwise becomes CHUNK_NFRAMES.
     */
    private int inputSource, bufferSize, cycleSize, minBufferSize;
    private boolean autoGain, bluetooth;
    private Thread thread;
    private volatile boolean stopRequested;

    public static void loadLibraries(Context context, boolean userLibs, boolean restart)
            throws AudioEngineException {
        try {
            NativeLibraryLoader.loadNative();
        } catch (UnsatisfiedLinkError e) {
            // The link error becomes a LibraryLoadException, which AudioEngineError reports as
            // code 1.
            throw new LibraryLoadException("recorderenginejni");
        }
        if (restart) {
            AudioStorage.unloadLibraries();
        }
        // User libraries come from the app's lib dir, the others from the system; a negative
        // result is a failure. Only libsndfile is required.
        String dir = userLibs ? Config.libDir.getPath() + "/" : "";
        if (AudioStorage.loadSndfileLibrary(dir + "libsndfile.so", false) < 0) {
            throw new LibraryLoadException("libsndfile");
        }
        // The results of this loader and the two MPEG loaders are ignored, so a missing codec does
        // not stop loading.
        AudioStorage.loadAVCodecResampleLibrary(dir + "libavcodec.so", false);
        // The MPEG libraries always come from the codec folder for "mpeg", whatever userLibs says.
        File mpeg = CodecInstaller.getCodecLibDir(context, "mpeg");
        AudioStorage.loadMpg123Library(new File(mpeg, "libmpg123.so").getPath(), false);
        AudioStorage.loadLameLibrary(new File(mpeg, "libmp3lame.so").getPath(), "mpeg", false);
    }

    /**
     * The peaks of one sample rate are kept in one file of cacheDir.
     */
    public static AudioScanner openScanner(File cacheDir, int sampleRate, int flags)
            throws AudioEngineInitException {
        cacheDir.mkdirs();
        // E.g. at 44100 Hz the peaks file is cacheDir/peaks-44100. The mkdirs result is ignored,
        // and only the handle check below decides failure.
        AudioScanner scanner = new AudioScanner(new File(cacheDir, "peaks-" + sampleRate), flags,
                CHUNK_NFRAMES, 1);
        if (scanner.getNativeHandle() == 0) {
            throw new AudioEngineInitException("Failed to create scanner in " + cacheDir);
        }
        return scanner;
    }

    public static double chunksToSeconds(int sampleRate, long chunks) {
        // E.g. 1000 chunks at 44100 Hz gives 1000 × 256 / 44100 ≈ 5.805 s; the cast to double
        // happens before the multiplication.
        return (double) chunks * CHUNK_NFRAMES / sampleRate;
    }

    public static long secondsToChunks(int sampleRate, double seconds) {
        // Rounds to the nearest chunk: 1 s at 44100 Hz is 44100 / 256 ≈ 172.27, giving 172.
        return Math.round(seconds * sampleRate / CHUNK_NFRAMES);
    }

    public AudioEngine(AudioManager audioManager, File cacheDir) {
        this.cacheDir = cacheDir;
        this.sco = new BluetoothScoController(audioManager);
    }

    /**
     * Must be set before start, since the audio thread posts to the handler as soon as it runs.
     */
    public final void setListener(Handler handler, EngineListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public final void setInputSource(int inputSource) {
        this.inputSource = inputSource;
    }

    /** Sample rate; 0 picks 44100. */
    public final void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Latency in frames; 0 picks the smallest the device takes. */
    public final void setBufferSize(int frames) {
        this.bufferSize = frames;
    }

    /** Frames per cycle; 0 picks one chunk. */
    public final void setCycleSize(int frames) {
        this.cycleSize = frames;
    }

    /** Auto gain of the process when it starts. */
    public final void setAutoGain(boolean autoGain) {
        this.autoGain = autoGain;
    }

    /** Input through a Bluetooth SCO headset. */
    public final void setBluetoothSco(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public final void start() throws AudioEngineException {
        // thread is never cleared, so a second start throws even after shutdown.
        if (thread != null) {
            throw new AudioEngineStateException("Engine already started");
        }
        if (sampleRate <= 0) {
            sampleRate = 44100;
        }
        // getMinBufferSize counts bytes, and 16-bit mono takes 2 per frame, so /2 gives frames;
        // error codes stay non-positive after the division, e.g. -1 / 2 = 0.
        int minRecord = AudioRecord.getMinBufferSize(sampleRate,
                android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT) / 2;
        int minTrack = AudioTrack.getMinBufferSize(sampleRate,
                android.media.AudioFormat.CHANNEL_OUT_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT) / 2;
        if (minRecord <= 0) {
            throw new InputStreamException(sampleRate);
        }
        if (minTrack <= 0) {
            throw new OutputStreamException(sampleRate, minTrack);
        }
        // E.g. minimums of 1792 and 1024 frames give 1792; a requested latency of 0 or 1000
        // becomes 1792, while 4096 stays.
        minBufferSize = Math.max(minRecord, minTrack);
        bufferSize = Math.max(bufferSize, minBufferSize);
        // E.g. with bufferSize 1792, a cycle of 0 or 2048 falls back to 256, while 512 is kept.
        if (cycleSize <= 0 || cycleSize > bufferSize) {
            cycleSize = CHUNK_NFRAMES;
        }
        scanner = openScanner(cacheDir, sampleRate, 0);
        storage = new AudioStorage(0, AudioStorage.NCHUNKS_MAX, scanner);
        process = new AudioProcess(storage, 0);
        process.setAutoGain(autoGain);
        nativeSetSampleRate(sampleRate);
        process.setInputLatency(bufferSize, cycleSize);
        process.setOutputLatency(bufferSize, cycleSize);
        thread = new Thread(this, "AudioEngine");
        thread.start();
    }

    /**
     * The audio thread. Status 2 is sent while the input opens. Without input the cycles run on
     * silence; without output the thread ends with an error.
     */
    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        handler.post(new EngineStateDispatcher(this, 2));
        if (bluetooth) {
            sco.startSco();
        }
        // The size is in bytes: bufferSize frames at 2 bytes each.
        AudioRecorder recorder = new AudioRecorder(inputSource, sampleRate, bufferSize * 2);
        // A failed input is reported but doesn't stop the engine; it only leaves recorder null for
        // the loop below.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            recorder = null;
            handler.post(new InputFailureDispatcher(this));
        } else {
            recorder.startRecording();
        }
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                android.media.AudioFormat.CHANNEL_OUT_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2,
                AudioTrack.MODE_STREAM);
        // An output failure sets stopRequested, which skips the ready events and the loop and goes
        // straight to cleanup.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            track = null;
            stopRequested = true;
            handler.post(new ErrorDispatcher(this,
                    new OutputStreamException(sampleRate, minBufferSize)));
        } else {
            track.play();
        }
        if (!stopRequested) {
            handler.post(new EngineStateDispatcher(this, 0));
            handler.post(new EngineStarter(this));
        }
        short[] rec = new short[cycleSize];
        short[] play = new short[cycleSize];
        while (!stopRequested) {
            int n = cycleSize;
            if (recorder != null) {
                // n may be below cycleSize; only n frames are then processed and written.
                n = recorder.read(rec, 0, cycleSize);
                if (n < 0) {
                    // The input broke: go on with silence.
                    recorder.release();
                    recorder = null;
                    // Zeroing keeps the last partial read from being fed in again.
                    java.util.Arrays.fill(rec, (short) 0);
                    n = cycleSize;
                    handler.post(new InputFailureDispatcher(this));
                }
            }
            process.iterate(rec, n, play, n);
            if (track != null) {
                track.write(play, 0, n);
            }
        }
        // Cleanup runs on the audio thread, so shutdown's join returns only after both streams are
        // released.
        if (recorder != null) {
            recorder.stopRecording();
            recorder.release();
        }
        if (track != null) {
            track.stop();
            track.release();
        }
        sco.stopSco();
    }

    /**
     * Stops the audio thread and frees the native objects; the engine can't be used afterwards.
     */
    public final void shutdown() {
        // Setting the flag before the join lets the loop end after its current cycle; the native
        // objects are freed only once the thread has exited.
        stopRequested = true;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        running = false;
        // A non-null process means the scanner and storage exist too, since start builds them
        // first.
        if (process != null) {
            process.release();
            storage.destroy();
            scanner.destroy();
        }
    }

    /** False once shutdown is asked, so a queued EngineStarter doesn't wire a stopped engine. */
    public final boolean isRunning() {
        return running && !stopRequested;
    }

    public final boolean isReady() {
        return isRunning();
    }

    /** True while the process plays, monitors or records. */
    public final boolean isStarted() {
        // Throws NullPointerException before start, since process is created there.
        return process.getState() != AudioProcess.STATE_PAUSE;
    }

    public final void pause() {
        // Only the process state changes; the audio thread keeps looping and the streams stay
        // open.
        process.setState(AudioProcess.STATE_PAUSE);
    }

    public final int getSampleRate() {
        return sampleRate;
    }

    /** Binder getMinLatency: the smallest latency the device takes, in frames. */
    public final int getMinLatency() {
        return minBufferSize;
    }

    /** Binder getLatency: the latency in use, in frames. */
    public final int getLatency() {
        // Before start this is whatever setBufferSize stored; afterwards it is at least
        // getMinLatency.
        return bufferSize;
    }

    /** Binder getCycleSize: the cycle size in use, in frames. */
    public final int getCycleSize() {
        return cycleSize;
    }

    /** Binder getClipboardLength: the length of the edit clipboard, in chunks. */
    public final int getClipboardLength() {
        return (int) nativeGetClipboardLength();
    }

    /** New files are created at the rate of the engine's streams. */
    private static native void nativeSetSampleRate(int sampleRate);

    private static native long nativeGetClipboardLength();
}
