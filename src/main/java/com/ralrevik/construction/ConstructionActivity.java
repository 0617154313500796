package com.ralrevik.construction;

import android.widget.TextView;

import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.AccountType;
import com.ralrevik.base.BaseActivity;

/**
 * Construction-mode main screen: a titled page.
 */
public class ConstructionActivity extends BaseActivity {

    @Override
    public void setupViews() {
        setContentView(R.layout.construction_main);
        getSupportActionBar().setTitle(R.string.shigong_client);
        TextView label = findViewById(R.id.construction_label);
        label.setText(getString(R.string.shigong_client));
    }

    @Override
    public void initialDatas() {
        // Stored as the enum ordinal (4), which SplashActivity and LoginActivity read back.
        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key", AccountType.CONSTRUCTION.ordinal()).apply();
    }

    @Override
    public void onUpdateUI() {
    }
}
