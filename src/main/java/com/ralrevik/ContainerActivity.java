package com.ralrevik;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.ralrevik.base.BaseActivity;
import com.ralrevik.base.BaseFragment;

/**
 * Hosts the fragment named by the "FragmentClass" extra, with "FragmentBundle" as its arguments
 * and that bundle's "keyTitle" as the title. Back and Up go to the fragment first.
 */
public class ContainerActivity extends BaseActivity {

    private BaseFragment mFragment;

    @Override
    public void setupViews() {
        Bundle args = getIntent().getBundleExtra("FragmentBundle");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (args != null) actionBar.setTitle(args.getString("keyTitle"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.container_layout);
        // A restored activity finds its fragment already re-added by the fragment manager.
        mFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_frame);
        if (mFragment != null) return;
        try {
            mFragment = (BaseFragment) Class.forName(getIntent().getStringExtra("FragmentClass")).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("No fragment to show", e);
        }
        mFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container_frame, mFragment).commitNow();
    }

    @Override
    public void initialDatas() {
    }

    @Override
    public void onUpdateUI() {
    }

    @Override
    public void onBackPressed() {
        mFragment.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        mFragment.onBackPressed();
        return true;
    }
}
