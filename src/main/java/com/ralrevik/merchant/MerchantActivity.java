package com.ralrevik.merchant;

import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.AccountType;
import com.ralrevik.base.BaseActivity;
import com.ralrevik.merchant.tabfragment.TabMyView;

/**
 * Merchant-mode main screen, showing the merchant "me" tab.
 */
public class MerchantActivity extends BaseActivity {

    @Override
    public void setupViews() {
        setContentView(R.layout.merchant_main);
        getSupportActionBar().setTitle(R.string.merchant_client);
        if (getSupportFragmentManager().findFragmentById(R.id.merchant_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.merchant_container, new TabMyView()).commitNow();
        }
    }

    @Override
    public void initialDatas() {
        // Stored as the enum ordinal (3), which SplashActivity and LoginActivity read back.
        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key", AccountType.MERCHANT.ordinal()).apply();
    }

    @Override
    public void onUpdateUI() {
    }
}
