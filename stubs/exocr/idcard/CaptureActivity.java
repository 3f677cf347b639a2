/*
 * Stand-in for the exocr ID-card OCR camera SDK (a device): instead of the camera screen, it hands
 * back the scan a run has given it. A run sets CaptureActivity.pending (the recognised card) and
 * CaptureActivity.d (the face picture cut from the card); started for a result, this activity
 * finishes at once with RESULT_OK and the extra "exocr.idcard.scanResult" = pending (consumed), or
 * with RESULT_CANCELED when nothing was handed in, as when the user backs out of the camera.
 */
package exocr.idcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import exocr.exocrengine.EXIDCardResult;

public class CaptureActivity extends Activity {
    /** the face picture of the last scan, read by the caller after the result */
    public static Bitmap d;
    /** the scan the next start of this activity returns */
    public static EXIDCardResult pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EXIDCardResult result = pending;
        pending = null;
        if (result != null) {
            Intent data = new Intent();
            data.putExtra("exocr.idcard.scanResult", result);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
