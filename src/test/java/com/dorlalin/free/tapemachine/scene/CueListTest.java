/*
 * Tests CueList through save/load and through edits. The test expects cues ordered whatever order
 * they were added in, -1 from next and previous past either end, and load to replace any cues
 * already held. It also expects saving an empty list to delete the file, and shift to drop cues in
 * a removed region while moving the later ones.
 */
package com.dorlalin.free.tapemachine.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CueListTest {

    @Test
    public void cuesSurviveSaveAndLoad() throws Exception {
        File file = File.createTempFile("take", ".wav.cue");
        CueList saved = new CueList();
        saved.add(300);
        saved.add(100);
        saved.add(200);
        saved.remove(200);
        saved.save(file, 44100);
        CueList cues = new CueList();
        // The 999 cue must be gone after load; otherwise next(300) would give 999, not -1.
        cues.add(999);
        cues.load(file, 44100);
        assertEquals(300, cues.next(100));
        assertEquals(-1, cues.next(300));
        assertEquals(100, cues.previous(300));
        assertEquals(-1, cues.previous(100));
        cues.clear();
        // The list is empty here, so save is expected to delete the file rather than write it.
        cues.save(file, 44100);
        assertFalse(file.exists());
    }

    @Test
    public void deletedRegionDropsItsCuesAndMovesLaterOnes() {
        CueList cues = new CueList();
        cues.add(50);
        cues.add(150);
        cues.add(250);
        // Traced: 50 stays, 150 falls in the removed 100 samples, and 250 moves to 150.
        cues.shift(100, -100);
        assertEquals(150, cues.next(50));
        assertEquals(50, cues.previous(150));
        // The test expects a zero delta at 100 to leave no cue after 50.
        cues.shift(100, 0);
        assertEquals(-1, cues.next(50));
    }
}
