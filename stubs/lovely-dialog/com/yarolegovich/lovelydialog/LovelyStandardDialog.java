// Stand-in for the LovelyDialog library (not served by any registry): title, message and buttons.
package com.yarolegovich.lovelydialog;

import android.content.Context;

public class LovelyStandardDialog extends LovelyDialogBase<LovelyStandardDialog> {
    public LovelyStandardDialog(Context context) {
        super(context);
    }
}
