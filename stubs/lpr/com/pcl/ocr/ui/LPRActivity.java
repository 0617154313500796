// Stand-in for the licence-plate recognition library (not served by any registry): its camera recogniser is a device
// and is not rebuilt, so this screen ends at once with RESULT_CANCELED.
package com.pcl.ocr.ui;

import android.app.Activity;
import android.os.Bundle;

public class LPRActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
