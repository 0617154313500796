/*
 * Each screen gets a fixed order of calls: onCreate runs setupViews and then initialDatas, and
 * onResume calls onUpdateUI every time, including right after the first onCreate. The progress
 * helpers keep at most one LovelyProgressDialog open.
 */
package com.ralrevik.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.yarolegovich.lovelydialog.LovelyProgressDialog;

/**
 * Every screen builds its views, then loads its data, and refreshes itself on each resume.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private LovelyProgressDialog mProgressDialog;

    public abstract void setupViews();

    public abstract void initialDatas();

    public abstract void onUpdateUI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are built first, so initialDatas can already write to them.
        setupViews();
        initialDatas();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onUpdateUI();
    }

    public void showProgressDialog(String title, String message) {
        // Any dialog still showing is closed first, so a second call replaces it instead of
        // stacking.
        dismissProgressDialog();
        mProgressDialog = new LovelyProgressDialog(this).setTitle(title);
        // A null message leaves the dialog with only its title.
        if (message != null) mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
