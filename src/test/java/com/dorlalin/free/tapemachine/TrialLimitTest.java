/*
 * Boots the app, lets the recorder read silence with no delay, and clicks through the
 * R.string.start and R.string.accept dialogs. It then starts a recording and waits for the dialog
 * with id 5 to show. At that point the engine must have left STATE_RECORD, with a maximum duration
 * of 180 seconds. Clicking the buy button in that dialog must start an ACTION_VIEW intent whose
 * path is /buy.
 */
package com.dorlalin.free.tapemachine;

import static com.dorlalin.free.tapemachine.engine.AudioProcess.STATE_RECORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** J66: a lite recording stops at the 3 minute trial limit and offers the buy page (d5 → J65). */
@RunWith(RobolectricTestRunner.class)
public class TrialLimitTest {
    private ActivityController<RecorderActivity> rc;

    /**
     * The activity goes through pause, stop and destroy before Start.shutdown, so no activity or
     * booted state carries over to the next test.
     */
    @After public void tearDown() {
        rc.pause().stop().destroy();
        Start.shutdown();
    }

    @Test public void recordingStopsAtLimitAndOffersBuy() throws Exception {
        Application app = Start.boot();
        // silence, delivered faster than real time
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            // Returning size without sleeping reports every read as full at once, so the trial
            // limit is reached in a small part of real time.
            @Override public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                return size;
            }
        });
        rc = Robolectric.buildActivity(RecorderActivity.class).setup();
        RecorderActivity ra = rc.get();
        // Either dialog may appear late, so the latest dialog is searched for the button text up
        // to 50 times, pumping 40 ms between tries. The start button must be pressed before
        // accept.
        for (int text : new int[] {R.string.start, R.string.accept}) {
            boolean pressed = false;
            for (int i = 0; i < 50 && !pressed; i++) {
                Start.pump(40);
                pressed = Start.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(text));
            }
            assertTrue(pressed);
        }
        // engineProxy is set only once the engine connects, so up to 250 pumps of 40 ms, 10 s, are
        // allowed before the record control is clicked.
        for (int i = 0; i < 250 && ra.engineProxy == null; i++) Start.pump(40);
        ra.findViewById(R.id.control_rec).performClick();
        Dialog offer = null;
        // Polls up to 500 times, 20 s, until the dialog with id 5 exists and is showing.
        for (int i = 0; i < 500 && (offer == null || !offer.isShowing()); i++) {
            Start.pump(40);
            offer = shadowOf(ra).getDialogById(5);
        }
        assertTrue(offer.isShowing());
        assertNotEquals(STATE_RECORD, ra.engineProxy.process.getProcessState());
        // 180 seconds is the 3 minute limit, checked to within 0.01.
        assertEquals(180, ra.engineProxy.storage.getMaxDuration(), 0.01);

        assertTrue(Start.click(offer.getWindow().getDecorView(), app.getString(R.string.buy_tapemachine)));
        Intent buy = null;
        // The activity start may be posted rather than immediate, so the next started intent is
        // polled.
        for (int i = 0; i < 50 && buy == null; i++) {
            Start.pump(40);
            buy = shadowOf(ra).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("/buy", buy.getData().getPath());
    }
}
