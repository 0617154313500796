/*
 * addEditTextArray registers cells in the given order, and each cell's index in the list is its
 * position. A focus listener records the last focused cell and reports it through OnFocused. A
 * text watcher reports each non-empty change through OnTextChanged and moves focus on. getInputs
 * reads the shown cells back in order. toggleKeyboard opens or closes the soft keyboard on the
 * focused cell, or on the first cell if none has had focus yet.
 */
package com.ralrevik.base;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of one-character input cells. Typing a character moves on to the next shown cell; the
 * input is the text of the shown cells joined.
 */
public class BaseInputViewControl {

    public interface OnInputCallback {
        void OnTextChanged(String text, int position);

        void OnFocused(EditText editText);
    }

    protected Activity mActivity;
    protected View mRootView;
    protected List<EditText> mEditTexts = new ArrayList<>();
    private EditText mFocusedCell;
    private OnInputCallback mCallback;
    /**
     * This tracks only the result of toggleKeyboard's own calls, not whether the keyboard is
     * really on screen.
     */
    private boolean isKeyboardShow;

    public BaseInputViewControl(Activity activity, View root) {
        mActivity = activity;
        mRootView = root;
    }

    public void setInputChangedListener(OnInputCallback callback) {
        mCallback = callback;
    }

    public void addEditTextArray(int[] ids) {
        for (int id : ids) {
            final EditText cell = mRootView.findViewById(id);
            // This reads the list size before the cell is added, so it is the cell's index: the
            // first id gets 0, the second 1, and so on, across repeated calls too.
            final int position = mEditTexts.size();
            // The length filter limits each cell to one character.
            cell.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            // A tap selects the character, so typing replaces it.
            cell.setSelectAllOnFocus(true);
            cell.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) return;
                    mFocusedCell = cell;
                    if (mCallback != null) mCallback.OnFocused(cell);
                }
            });
            cell.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing a cell stays put and reports nothing.
                    if (s.length() == 0) return;
                    if (mCallback != null) mCallback.OnTextChanged(s.toString(), position);
                    // Focus skips hidden cells. For example, with four cells and cell 2 GONE,
                    // typing in cell 1 moves focus to cell 3. A character typed in the last shown
                    // cell moves focus nowhere.
                    for (int i = position + 1; i < mEditTexts.size(); i++) {
                        if (mEditTexts.get(i).getVisibility() == View.VISIBLE) {
                            mEditTexts.get(i).requestFocus();
                            break;
                        }
                    }
                }
            });
            mEditTexts.add(cell);
        }
    }

    public String getInputs() {
        StringBuilder builder = new StringBuilder();
        for (EditText cell : mEditTexts) {
            // Both GONE and INVISIBLE cells are skipped, and an empty shown cell adds nothing.
            // Shown cells "1", "" and "3" give "13".
            if (cell.getVisibility() == View.VISIBLE) builder.append(cell.getText());
        }
        return builder.toString();
    }

    public boolean isKeyboardShow() {
        return isKeyboardShow;
    }

    public void toggleKeyboard() {
        EditText cell = mFocusedCell;
        // Before any cell has had focus, the first registered cell is used; with no cells the call
        // does nothing.
        if (cell == null && !mEditTexts.isEmpty()) cell = mEditTexts.get(0);
        if (cell == null) return;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isKeyboardShow) {
            imm.hideSoftInputFromWindow(cell.getWindowToken(), 0);
        } else {
            cell.requestFocus();
            imm.showSoftInput(cell, InputMethodManager.SHOW_IMPLICIT);
        }
        // The flag flips on every call that reaches this point, whatever the input method manager
        // actually did.
        isKeyboardShow = !isKeyboardShow;
    }
}
