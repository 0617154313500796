package com.ralrevik.views;

import android.app.Activity;
import android.view.View;

import com.ralrevik.base.BaseInputViewControl;

/**
 * Plate cells: seven for an ordinary plate, the eighth shown only for a green (new-energy) plate.
 */
public class PlateInputViewControl extends BaseInputViewControl {

    public boolean isGreenPlateInput;

    public PlateInputViewControl(Activity activity, View root) {
        super(activity, root);
    }

    public void setLastCodeShow(boolean show) {
        isGreenPlateInput = show;
        if (mEditTexts.size() > 7) mEditTexts.get(7).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void initialValues(String plate) {
        if (plate == null) plate = "";
        for (int i = 0; i < mEditTexts.size(); i++) {
            mEditTexts.get(i).setText(i < plate.length() ? plate.substring(i, i + 1) : "");
        }
    }
}
