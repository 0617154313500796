// Stand-in for the LovelyDialog library (not served by any registry): a dialog asking for one line of text.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;

public class LovelyTextInputDialog extends LovelyDialogBase<LovelyTextInputDialog> {
    private final EditText input;

    public LovelyTextInputDialog(Context context) {
        super(context);
        input = new EditText(context);
        input.setSingleLine(true);
        FrameLayout frame = new FrameLayout(context);
        frame.setPadding(dp(16), dp(8), dp(16), 0);
        frame.addView(input);
        builder.setView(frame);
    }

    public LovelyTextInputDialog setInitialInput(String text) {
        input.setText(text);
        return this;
    }

    public LovelyTextInputDialog setConfirmButton(String text, final OnTextInputConfirmListener listener) {
        builder.setPositiveButton(text, (d, which) -> {
            if (listener != null) listener.onTextInputConfirmed(input.getText().toString());
        });
        return this;
    }

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }
}
