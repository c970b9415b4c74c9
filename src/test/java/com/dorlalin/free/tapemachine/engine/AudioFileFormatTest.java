/*
 * Writes PCM audio through javax.sound.sampled into files made by AudioFile.createRecordingFile.
 * It checks that AudioFile takes the format from the header bytes rather than the file name. It
 * then checks the flag lookups and the bitrate arithmetic.
 */
package com.dorlalin.free.tapemachine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioFileFormatTest {

    private static AudioFile write(File dir, AudioFileFormat.Type type) throws Exception {
        AudioFile file = AudioFile.createRecordingFile(dir, AudioFile.FORMAT_WAV);
        // 8820 zero bytes of 16-bit mono are 4410 frames, a tenth of a second at 44100 Hz. That is
        // the frame count the AudioInputStream is given.
        AudioFormat pcm = new AudioFormat(44100f, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8820]), pcm, 4410), type, file);
        return file;
    }

    @Test
    public void formatIsToldFromTheHeader() throws Exception {
        // createTempFile reserves a unique name, which is then deleted and made a directory, so
        // each run records into a fresh folder.
        File dir = File.createTempFile("rec", "");
        dir.delete();
        dir.mkdirs();
        AudioFile wav = write(dir, AudioFileFormat.Type.WAVE);
        assertTrue(wav.hasTimestampName());
        assertEquals("audio/x-wav", wav.getFormat().mimetype);
        // An AIFF body under a .wav name: the header decides.
        AudioFile aiff = write(dir, AudioFileFormat.Type.AIFF);
        assertEquals(AudioFile.FORMAT_AIFF, aiff.getFormat().flag);
        try (FileInputStream in = new FileInputStream(aiff)) {
            assertEquals(AudioFile.FORMAT_AIFF, AudioFile.getFormatOf(in).flag);
        }
        // 100 zero bytes match no header, so getFormatOf must return null rather than some format.
        assertNull(AudioFile.getFormatOf(new ByteArrayInputStream(new byte[100])));
    }

    @Test
    public void everyFlagIsListedWithBitrates() {
        int[] flags = {AudioFile.FORMAT_WAV, AudioFile.FORMAT_AIFF, AudioFile.FORMAT_FLAC,
                AudioFile.FORMAT_MP3, AudioFile.FORMAT_OGG};
        for (int flag : flags) {
            assertEquals(flag, AudioFile.getFormatByFlag(flag).flag);
        }
        assertEquals(AudioFile.FORMAT_WAV, AudioFile.getFormatFlagForExtension("wav"));
        // WAV bitrate is rate times 16 bits times channels: 44100 * 16 * 1 = 705600.
        assertEquals(705600, AudioFile.getFormatBitrate(AudioFile.FORMAT_WAV, 0, 44100, 1));
        // For OGG the second argument changes the bitrate, and 5 must give more than 4.
        assertTrue(AudioFile.getFormatBitrate(AudioFile.FORMAT_OGG, 5, 44100, 1)
                > AudioFile.getFormatBitrate(AudioFile.FORMAT_OGG, 4, 44100, 1));
    }
}
