/*
 * Stand-in for the ZBar barcode scanner camera (a device): instead of the camera screen, it hands
 * back the waybill number a run has given it. A run sets CaptureActivity.pending; started for a
 * result, this activity finishes at once with RESULT_OK and the extra "result" = pending (consumed),
 * or with RESULT_CANCELED when nothing was handed in, as when the user backs out of the camera.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    /** the barcode text the next start of this activity returns */
    public static String pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String result = pending;
        pending = null;
        if (result != null) {
            Intent data = new Intent();
            data.putExtra("result", result);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
