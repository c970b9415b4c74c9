/*
 * Sits in front of the recorder screen. On the first resume after creation, or after the recorder
 * returns result code 14578, it starts RecorderActivity for a result, passing on the launch data
 * and the restart flag. On any other resume, such as after the recorder finishes with another
 * result, it finishes itself.
 */
package com.dorlalin.free.tapemachine;

import android.content.Intent;
import android.os.Bundle;

import com.dorlalin.free.tapemachine.common.Log;

public class StartActivity extends BaseActivity {

    private static final String TAG = StartActivity.class.getSimpleName();
    private boolean justCreated;
    private boolean restarted;

    @Override public void onCreate(Bundle savedInstanceState) {
        Log.debug(TAG, "Creating");
        super.onCreate(savedInstanceState);
        justCreated = true;
    }

    @Override public void onResume() {
        super.onResume();
        Log.debug(TAG, "Resuming");
        boolean taskRoot = isTaskRoot();
        Log.debug(TAG, "taskRoot: " + taskRoot
            + ", justCreated: " + justCreated
            + ", restart: " + restarted);
        // onActivityResult runs before onResume, so restarted already reflects the recorder's last
        // result here.
        if (justCreated || restarted) {
            Intent intent = new Intent(this, RecorderActivity.class);
            intent.setData(getIntent().getData());
            intent.putExtra("restarted", restarted);
            startActivityForResult(intent, 1);
            justCreated = false;
        }
        else {
            Log.debug(TAG, "Exiting");
            finish();
            justCreated = true;
        }
        // Cleared on every resume, so each restart result triggers only one relaunch.
        restarted = false;
    }

    @Override public void onPause() {
        super.onPause();
        Log.debug(TAG, "Pausing");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancel, clears restarted, so the next resume finishes this
        // activity.
        restarted = resultCode == 14578;
    }
}
