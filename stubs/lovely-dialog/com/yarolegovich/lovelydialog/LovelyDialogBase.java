// Stand-in for the LovelyDialog library (not served by any registry): shared part of the dialogs, an AlertDialog whose
// title is a header in the top colour holding the tinted icon and the title text.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public abstract class LovelyDialogBase<T extends LovelyDialogBase<T>> {
    protected final Context context;
    protected final AlertDialog.Builder builder;
    private final LinearLayout header;
    private final ImageView icon;
    private final TextView title;
    private AlertDialog dialog;

    protected LovelyDialogBase(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        int pad = dp(16);
        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(32), dp(32));
        iconParams.rightMargin = pad;
        header.addView(icon, iconParams);
        title = new TextView(context);
        title.setTextSize(18);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        builder.setCustomTitle(header);
    }

    protected int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    /** Also changes the title of a dialog already shown. */
    public T setTitle(String text) {
        title.setText(text);
        builder.setTitle(text);
        if (dialog != null) dialog.setTitle(text);
        return self();
    }

    public T setMessage(String message) {
        builder.setMessage(message);
        if (dialog != null) dialog.setMessage(message);
        return self();
    }

    public T setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
        return self();
    }

    public T setIconTintColor(int color) {
        icon.setColorFilter(color);
        return self();
    }

    public T setTopColorRes(int colorRes) {
        header.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        title.setTextColor(Color.WHITE);
        return self();
    }

    /** The listener (may be null) gets the button, then the dialog closes. */
    public T setPositiveButton(String text, final View.OnClickListener listener) {
        builder.setPositiveButton(text, (d, which) -> {
            if (listener != null) listener.onClick(((AlertDialog) d).getButton(which));
        });
        return self();
    }

    public T setNegativeButton(String text, final View.OnClickListener listener) {
        builder.setNegativeButton(text, (d, which) -> {
            if (listener != null) listener.onClick(((AlertDialog) d).getButton(which));
        });
        return self();
    }

    public T setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        if (dialog != null) dialog.setCancelable(cancelable);
        return self();
    }

    public AlertDialog create() {
        // The AlertDialog is built on the first call only, so button or item setters called after
        // create or show never reach it; the library builds its dialog in the constructor, so its
        // setters apply at any time.
        if (dialog == null) dialog = builder.create();
        return dialog;
    }

    public T show() {
        create().show();
        return self();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
