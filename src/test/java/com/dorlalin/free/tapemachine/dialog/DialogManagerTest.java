package com.dorlalin.free.tapemachine.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.dorlalin.free.tapemachine.AppPreferences;
import com.dorlalin.free.tapemachine.BaseActivity;
import com.dorlalin.free.tapemachine.R;
import com.dorlalin.free.tapemachine.engine.AudioFile;
import com.dorlalin.free.tapemachine.view.Parameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {
    /** The dialogs' host as BaseActivity makes it, recording what reaches it. */
    public static class Host extends BaseActivity {
        Boolean eula;
        String deleted;
        String applied;

        @Override public void onEulaResult(boolean accepted) { eula = accepted; }
        @Override public void setTitleText(String token) { deleted = token; }
        @Override public ParameterDialog openTape(String key) {
            ParameterDialog d = new ParameterDialog(this, key, R.layout.gain_dialog);
            d.setApplyCallback(new ApplyCallback() {
                public void onApply(ParameterDialog dialog, String title) { applied = title; }
            });
            return d;
        }
        DialogManager dialogs() { return dialogManager; }
    }

    Host host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /** J5: the EULA (d18) is accepted through its own button. */
    @Test
    public void eulaAcceptIsStoredAndReported() {
        host.dialogs().requestDialogNoFile(18);
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula instanceof TextDialog && eula.isShowing());
        ((Button) eula.findViewById(R.id.button1)).performClick();
        idleMainLooper();
        assertTrue(new AppPreferences(host).isEulaAccepted());
        assertEquals(Boolean.TRUE, host.eula);
        assertFalse(eula.isShowing());
    }

    /** J42: delete confirmation d4; its don't-ask box makes later single deletes go straight through. */
    @Test
    public void deleteConfirmedThenNotAskedAgain() {
        DialogManager dm = host.dialogs();
        dm.setFileNum(1);
        dm.setToken("t1");
        dm.requestDialog(4, new AudioFile(host.getFilesDir(), "take.wav"), 0);
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.error_skip)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("t1", host.deleted);

        dm.setToken("t2");
        dm.requestDialog(4, new AudioFile(host.getFilesDir(), "take.wav"), 0);
        assertEquals("t2", host.deleted);
        assertFalse(confirm.isShowing());
    }

    /** J28: the gain dialog (d26) maps its slider in dB, applies, and offers the kept level next time. */
    @Test
    public void gainDialogKeepsAppliedLevel() {
        DialogManager dm = host.dialogs();
        dm.setParameterSetting("gain");
        ParameterDialog dialog = (ParameterDialog) ShadowDialog.getLatestDialog();
        Parameter gain = dialog.findParameter(R.id.gain_param);
        SeekBar bar = (SeekBar) findSeekBar(gain);
        // 3/4 of -20..+20 dB is +10 dB
        bar.setProgress(bar.getMax() * 3 / 4);
        gain.onProgressChanged(bar, bar.getProgress(), true);
        assertEquals(3.1623f, gain.getValue(), 1e-3f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("gain", host.applied);

        dm.setParameterSetting("gain");
        ParameterDialog again = (ParameterDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertEquals(3.1623f, again.findParameter(R.id.gain_param).getValue(), 1e-3f);
    }

    private static SeekBar findSeekBar(android.view.ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            android.view.View v = g.getChildAt(i);
            if (v instanceof SeekBar) return (SeekBar) v;
            if (v instanceof android.view.ViewGroup) {
                SeekBar s = findSeekBar((android.view.ViewGroup) v);
                if (s != null) return s;
            }
        }
        return null;
    }
}
