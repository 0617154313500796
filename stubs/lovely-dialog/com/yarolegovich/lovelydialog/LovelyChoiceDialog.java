// Stand-in for the LovelyDialog library (not served by any registry): a dialog listing items to pick one of.
package com.yarolegovich.lovelydialog;

import android.content.Context;

public class LovelyChoiceDialog extends LovelyDialogBase<LovelyChoiceDialog> {
    public LovelyChoiceDialog(Context context) {
        super(context);
    }

    public LovelyChoiceDialog setItems(final String[] items, final OnItemSelectedListener<String> listener) {
        builder.setItems(items, (d, which) -> {
            if (listener != null) listener.onItemSelected(which, items[which]);
        });
        return this;
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }
}
