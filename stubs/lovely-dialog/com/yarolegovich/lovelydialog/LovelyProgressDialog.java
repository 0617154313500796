// Stand-in for the LovelyDialog library (not served by any registry): a dialog with a spinning progress bar.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.ProgressBar;

public class LovelyProgressDialog extends LovelyDialogBase<LovelyProgressDialog> {
    public LovelyProgressDialog(Context context) {
        super(context);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        bar.setPadding(0, dp(16), 0, dp(16));
        builder.setView(bar);
        builder.setCancelable(false);
    }
}
