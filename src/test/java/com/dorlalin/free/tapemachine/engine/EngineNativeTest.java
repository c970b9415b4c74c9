/*
 * Starts the audio service through EngineServiceTest.bind, feeds AudioRecord from a fixed sample
 * array and captures every byte written to AudioTrack. Recording, playback, seeking, looping,
 * edits and transcodes are then driven through AudioEngineProxy, and the samples of the resulting
 * WAV files are checked. Positions and lengths are counted in chunks of N frames, so data is four
 * chunks, A to D. The engine runs on its own thread, so each step is followed by polling with
 * sleeps until a state, length or byte count is reached.
 */
package com.dorlalin.free.tapemachine.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

/** The native storage, process and editor of the stand-in library, driven through the engine proxy. */
@RunWith(RobolectricTestRunner.class)
public class EngineNativeTest {
    /** What the engine writes to its AudioTrack (16-bit samples). */
    static final ByteArrayOutputStream played = new ByteArrayOutputStream();

    /**
     * RATE is the engine's sample rate. N, the frames per chunk, is the unit of every position and
     * length passed to the engine below.
     */
    static final int RATE = 22050, N = AudioEngine.CHUNK_NFRAMES;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    ServiceController<AudioService> sc;
    IAudioService service;
    AudioEngineProxy proxy;
    /**
     * Four chunks of test samples; recording all of them must give a total length of 4.
     */
    final short[] data = new short[4 * N];
    /**
     * These flags are shared between the test thread and the engine's reading thread. feeding
     * switches the source from silence to data, waiting reports that the first data read is
     * parked, and go releases it.
     */
    volatile boolean feeding, waiting, go;
    /**
     * Index of the next sample of data to hand out; only the reading thread changes it.
     */
    int fed;

    @Before
    public void startEngine() throws Exception {
        for (int i = 0; i < data.length; i++) {
            // Even indexes get i * 37 % 30000 + 1 and odd ones 15000 less, which keeps values
            // within short range. data[0] is 1, so play() never strips the first sample as leading
            // silence. For example, i = 1 gives 37 + 1 - 15000 = -14962.
            data[i] = (short) (i * 37 % 30000 + 1 - (i % 2) * 15000);
        }
        ShadowEnvironment.setExternalStorageState("mounted");
        // Every buffer the engine writes to an AudioTrack is appended under the lock, because
        // play() resets and reads played from the test thread.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (played) {
                played.write(bytes, 0, bytes.length);
            }
        });
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                // The 1 ms sleep on every read keeps the reading thread from spinning.
                sleep(1);
                if (feeding && fed == 0) {
                    waiting = true; // the first samples wait until the test has asked to record
                    while (!go) {
                        sleep(1);
                    }
                }
                while (feeding && fed == data.length) {
                    sleep(1); // all fed: nothing more is recorded until the test pauses
                }
                // Outside feeding, the caller's range is filled with zeros so the engine never
                // gets stale samples.
                if (!feeding) {
                    Arrays.fill(b, off, off + n, (short) 0);
                    return n;
                }
                // k is the smaller of the request and what is left, so the last read of data may
                // be short.
                int k = Math.min(n, data.length - fed);
                System.arraycopy(data, fed, b, off, k);
                fed += k;
                return k;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        sc = EngineServiceTest.bind(app, s -> service = s);
        service.startEngine(4, 1, RATE, 0, 0); // 4: auto gain off, as by default
        // Idles the main looper and sleeps 10 ms, up to 300 times, until the engine is active; the
        // proxy is created only after that.
        for (int i = 0; i < 300 && !service.isActive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        proxy = new AudioEngineProxy(app, service);
    }

    @After
    public void stopEngine() {
        // The proxy is detached and posted work is run before the service is destroyed. The source
        // is cleared so later tests don't read this test's fields.
        proxy.detach();
        shadowOf(Looper.getMainLooper()).idle();
        sc.destroy();
        ShadowAudioRecord.clearSource();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Samples played from the first non-zero one on, until the end or for at most ticks * 10 ms. */
    short[] play(int ticks) {
        // Resetting under the lock makes played hold only this run's output.
        synchronized (played) {
            played.reset();
        }
        proxy.process.setMode(AudioProcess.STATE_PLAYBACK);
        // Polled every 10 ms; the loop ends early when the engine leaves STATE_PLAYBACK by itself
        // at the end of the file or window.
        for (int i = 0; i < ticks && proxy.process.getProcessState() == AudioProcess.STATE_PLAYBACK; i++) {
            sleep(10);
        }
        proxy.process.setMode(AudioProcess.STATE_PAUSE);
        // two more cycles of silence: the last one played has reached the track
        int size = played.size();
        // 4 * N bytes are 2 * N samples, so the wait ends once two chunks have arrived after the
        // pause. It gives up after 100 tries of 10 ms.
        for (int i = 0; i < 100 && played.size() < size + 4 * N; i++) {
            sleep(10);
        }
        byte[] b;
        synchronized (played) {
            b = played.toByteArray();
        }
        short[] s = new short[b.length / 2];
        // The bytes are read as little-endian 16-bit samples, half as many as there are bytes.
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        int first = 0;
        // Leading zeros are silence played before the file. Stripping them lines the output up
        // with data[0], which is 1.
        while (first < s.length && s[first] == 0) {
            first++;
        }
        return Arrays.copyOfRange(s, first, s.length);
    }

    @Test
    public void recordsPlaysSeeksAndLoops() throws Exception {
        File f = new File(tmp.getRoot(), "take.wav");
        // FLAG_CREATE lets the storage create take.wav as a new WAV file, and ERROR_NONE is
        // required before recording.
        assertEquals(AudioStorage.ERROR_NONE, proxy.storage.openFile(new AudioFile(f.getPath()),
                AudioFile.FORMAT_WAV, 0, AudioStorage.FLAG_SCAN | AudioStorage.FLAG_CREATE));
        feeding = true;
        // Feeding starts first, and the test waits until the reading thread is parked on its first
        // data read. This guarantees STATE_RECORD is set before any data sample reaches the
        // engine.
        for (int i = 0; i < 500 && !waiting; i++) {
            sleep(10); // no silence read before this is still on its way to the storage
        }
        proxy.process.setMode(AudioProcess.STATE_RECORD);
        // Releasing the parked read only after the mode is set makes the recording begin exactly
        // at data[0].
        go = true;
        // Polls until all four chunks are stored. The source then stalls, so nothing extra is
        // recorded before the pause.
        for (int i = 0; i < 500 && proxy.storage.getTotalLength() < 4; i++) {
            sleep(10);
        }
        proxy.process.setMode(AudioProcess.STATE_PAUSE);
        // feeding is cleared only after the pause, so the stalled read returns silence that is no
        // longer recorded.
        feeding = false;
        assertEquals(4, proxy.storage.getTotalLength());
        // 4 * N samples at RATE give the duration in seconds that the file must report, to within
        // 1e-6.
        assertEquals(data.length / (float) RATE, AudioStorage.fileDuration(f.getPath()), 1e-6f);

        proxy.process.seekTo(0, AudioProcess.WHENCE_SET);
        // After a seek to chunk 0, playback runs to the end. The first data.length samples must
        // equal data, and the head must stop at 4, the end.
        short[] out = play(500);
        assertArrayEquals(data, Arrays.copyOf(out, data.length));
        assertEquals(4, proxy.process.getHeadPosition());

        // WHENCE_END counts back from the end, 4 - 3 = 1, and WHENCE_CUR then adds 1, giving 2.
        proxy.process.seekTo(-3, AudioProcess.WHENCE_END);
        proxy.process.seekTo(1, AudioProcess.WHENCE_CUR);
        assertEquals(2, proxy.process.getHeadPosition());

        // loop over chunks 1 and 2: the region comes round again and again
        proxy.storage.setReadWindow(1, 2);
        // The window covers chunks 1 and 2, and looping makes playback wrap from its end back to
        // its start.
        proxy.storage.setLoopEnabled(true);
        out = play(30);
        short[] region = Arrays.copyOfRange(data, N, 3 * N);
        int at = 0;
        // Playback starts at the head, chunk 2, in the middle of the window. The output is
        // therefore aligned on the first sample equal to region[0] before two full laps are
        // compared.
        while (at < out.length && out[at] != region[0]) {
            at++;
        }
        assertArrayEquals(region, Arrays.copyOfRange(out, at, at + 2 * N));
        assertArrayEquals(region, Arrays.copyOfRange(out, at + 2 * N, at + 4 * N));
    }

    static void writeWav(File f, int rate, short[] s) throws Exception {
        // Writes a 44-byte PCM header for mono 16-bit audio at the given rate, with byte rate 2 *
        // rate and block align 2. The RIFF size is 36 plus the data bytes, so 4 * N samples give
        // 36 + 8 * N.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * s.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * s.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * s.length);
        // The short view starts at the buffer's position, 44 after the header puts, and keeps
        // little-endian order, so the samples follow the header.
        b.asShortBuffer().put(s);
        Files.write(f.toPath(), b.array());
    }

    static short[] readWav(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the chunks from offset 12, just past the RIFF header, skipping each by 8 plus its
        // stated size until the data chunk. That chunk's size, halved, gives the sample count.
        int p = 12;
        while (b.getInt(p) != 0x61746164) { // "data"
            p += 8 + b.getInt(p + 4);
        }
        short[] s = new short[b.getInt(p + 4) / 2];
        ((ByteBuffer) b.position(p + 8)).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** Runs one edit as EditController does and waits for its finished state. */
    int edit(int action, long start, long length, int flags) {
        // Sets the region and temp directory before performEdit, then polls the edit state every
        // 10 ms, up to 5 s, until a STATE_FINISHED_MASK bit is set. clearEditState resets it so
        // the next edit starts from zero.
        proxy.setEditRegion(start, length);
        proxy.setEditTmpDir(tmp.getRoot());
        proxy.performEdit(action, flags);
        int state = 0;
        for (int i = 0; i < 500 && (state & AudioEditor.STATE_FINISHED_MASK) == 0; i++) {
            sleep(10);
            state = proxy.getEditState();
        }
        proxy.clearEditState();
        return state;
    }

    /** Chunks A B C D of data, in the given order. */
    short[] chunks(int... order) {
        // Each entry picks a chunk of data by index, so chunks(0, 2, 1, 3) gives A C B D.
        short[] s = new short[order.length * N];
        for (int i = 0; i < order.length; i++) {
            System.arraycopy(data, order[i] * N, s, i * N, N);
        }
        return s;
    }

    @Test
    public void editsChangeTheSamplesOfTheFile() throws Exception {
        File f = new File(tmp.getRoot(), "edit.wav");
        writeWav(f, RATE, data);
        // Format 0 and rate 0 are passed because the file already exists and is only scanned.
        assertEquals(AudioStorage.ERROR_NONE, proxy.storage.openFile(new AudioFile(f.getPath()), 0, 0,
                AudioStorage.FLAG_SCAN));

        // CUT of chunk 1 leaves A C D. A seek to 2 puts the head before D, so PASTE inserts B
        // there, giving A C B D.
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_CUT, 1, 1, 0));
        proxy.process.seekTo(2, AudioProcess.WHENCE_SET);
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_PASTE, proxy.process.getHeadPosition(), 0, 0));
        assertArrayEquals(chunks(0, 2, 1, 3), readWav(f));

        // DELETE of two chunks from 1 removes C and B, leaving A D. With three edits in history,
        // UNDO must restore A C B D and set the region back to offset 1, length 2.
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_DELETE, 1, 2, 0));
        assertArrayEquals(chunks(0, 3), readWav(f));
        assertEquals(3, proxy.getEditHistoryLength());
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_UNDO, 0, 0, 0));
        assertArrayEquals(chunks(0, 2, 1, 3), readWav(f));
        assertEquals(1, proxy.getEditRegionOffset());
        assertEquals(2, proxy.getEditRegionLength());

        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_REVERSE, 1, 2, 0));
        short[] expected = chunks(0, 2, 1, 3), reversed = readWav(f);
        // REVERSE of chunks 1 and 2 mirrors samples N to 3N - 1. Because the region sits centred
        // in a 4N file, index i must hold the sample from 4N - 1 - i of the unreversed order.
        for (int i = N; i < 3 * N; i++) {
            assertEquals(expected[4 * N - 1 - i], reversed[i]);
        }

        // With gain 0.5 on both sides and length -1 for the whole file, NORMALIZE scales the peak
        // to half of full scale. 0.5 * 32767 = 16383.5, which rounds to 16384.
        proxy.setEditGain(0.5f, 0.5f);
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_NORMALIZE, 0, -1, 0));
        short[] normalized = readWav(f);
        int peak = 0, top = 0;
        for (int i = 0; i < normalized.length; i++) {
            peak = Math.max(peak, Math.abs(normalized[i]));
            top = Math.max(top, Math.abs(reversed[i]));
        }
        assertEquals(16384, peak);
        for (int i = 0; i < normalized.length; i++) {
            // Every sample must be exactly reversed * 0.5 * 32767 / top, rounded half to even as
            // Math.rint does.
            assertEquals(Math.rint(reversed[i] * 0.5 * 32767 / top), normalized[i], 0);
        }

        File flac = new File(tmp.getRoot(), "edit.flac");
        proxy.setEditOutfile(flac.getPath(), AudioFile.FORMAT_FLAC, 0);
        // FLAG_LOAD_OUTFILE makes the storage open the FLAC output. The second transcode, without
        // that flag, writes WAV from the loaded FLAC, so matching samples show the FLAC round trip
        // kept them intact.
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_TRANSCODE, 0, -1, AudioEditor.FLAG_LOAD_OUTFILE));
        assertEquals(flac.getPath(), proxy.storage.getCurrentFile().getPath());
        File back = new File(tmp.getRoot(), "back.wav");
        proxy.setEditOutfile(back.getPath(), AudioFile.FORMAT_WAV, 0);
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_TRANSCODE, 0, -1, 0));
        assertArrayEquals(normalized, readWav(back));
    }

    /**
     * A file at half the engine's rate is kept at the engine's: twice the chunks, played in real time from
     * where the seek says, and written back at its own rate by edits and exports.
     */
    @Test
    public void fileAtAnotherRateKeepsItsRateAndDuration() throws Exception {
        File f = new File(tmp.getRoot(), "half.wav");
        writeWav(f, RATE / 2, data);
        assertEquals(AudioStorage.ERROR_NONE, proxy.storage.openFile(new AudioFile(f.getPath()), 0, 0,
                AudioStorage.FLAG_SCAN));
        // At RATE / 2 the 4 * N file samples become 8 * N engine frames, so the total length is 8
        // chunks.
        assertEquals(RATE / 2, proxy.storage.getFileSampleRate());
        assertEquals(8, proxy.storage.getTotalLength());

        proxy.process.seekTo(2, AudioProcess.WHENCE_SET);
        short[] out = play(500);
        // Engine chunk 2 is file sample N, and each file sample lasts two engine frames. So every
        // second output sample, 2 * i, must equal data[N + i] for the remaining 3 * N samples.
        for (int i = 0; i < 3 * N; i++) {
            assertEquals(data[N + i], out[2 * i]);
        }

        // Engine chunks 2 and 3 are file chunk 1, so deleting them leaves A C D. The duration of 3
        // * N samples at RATE / 2 shows the file was written at its own rate.
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_DELETE, 2, 2, 0));
        assertArrayEquals(chunks(0, 2, 3), readWav(f));
        assertEquals(3 * N / (float) (RATE / 2), AudioStorage.fileDuration(f.getPath()), 1e-6f);
        File part = new File(tmp.getRoot(), "part.wav");
        proxy.setEditOutfile(part.getPath(), AudioFile.FORMAT_WAV, 0);
        // Engine chunks 2 to 5 of A C D are file chunks C and D, and the export keeps the file's
        // rate.
        assertEquals(AudioEditor.STATE_DONE, edit(AudioEditor.ACTION_TRANSCODE, 2, 4, 0));
        assertArrayEquals(chunks(2, 3), readWav(part));
        assertEquals(2 * N / (float) (RATE / 2), AudioStorage.fileDuration(part.getPath()), 1e-6f);
    }
}
