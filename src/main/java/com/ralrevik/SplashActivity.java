/*
 * Launch screen that routes the user according to the saved session. A non-empty token and a known
 * account type are both needed to skip login. Merchant and construction accounts go directly to
 * their screens, and SUPER or any other remaining type uses the last stored work mode. A patrol
 * account first asks the server for its clock-in status: code 200 stores the status and opens
 * patrol, other codes clear the token and go to login, and a network failure opens patrol with
 * clock-in set to false. onUpdateUI marks the map SDK privacy notice as shown and agreed.
 */
package com.ralrevik;

import android.content.Intent;

import com.amap.api.maps.MapsInitializer;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.base.AccountType;
import com.ralrevik.base.BaseActivity;
import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.MerchantActivity;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    @Override
    public void setupViews() {
        getSupportActionBar().hide();
        setContentView(R.layout.splash_layout);

    }

    @Override
    public void initialDatas() {
        String token = AppBase.getInstance().getAccount().getToken();
        // A token alone is not enough. LoginActivity can leave a token saved for an account it
        // rejected, and that account's UNKNOWN type sends it back to login here.
        if (token.length() > 0 && (AppBase.getInstance().getAccount().getAccountType() != AccountType.UNKNOWN)) {
            if (AppBase.getInstance().getAccount().getAccountType() == AccountType.PATROL) {
                // Only patrol accounts check the server before continuing, because the patrol flow
                // depends on the clock-in flag.
                Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL() + "/app/appOperate/getCheckInStatus")
                        .addHeaders("Authorization", token)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                String code = response.optString("code");
                                Tools.print("xy", "Clock status " + response.toString());
                                if (code.equals("200")) {
                                    // optBoolean gives false when "data" is missing or cannot be
                                    // read as a boolean, so the user is treated as not clocked in.
                                    AppBase.getInstance().getAccount().setClockIn(response.optBoolean("data"));
                                    startMainActivity(PatrolActivity.class);
                                } else if (code.equals("600")) {
                                    AppBase.getInstance().getAccount().setToken("");
                                    toLoginActivity();
                                } else {
                                    String msg = response.optString("msg");
                                    Tools.print("xy", msg);
                                    AppBase.getInstance().getAccount().setToken("");
                                    toLoginActivity();
                                }
                            }

                            @Override
                            public void onError(ANError error) {
                                Tools.print("xy", String.format("Error Code = %d", error.getErrorCode()));
                                AppBase.getInstance().getAccount().setClockIn(false);
                                startMainActivity(PatrolActivity.class);
                            }
                        });
            } else if (AppBase.getInstance().getAccount().getAccountType() == AccountType.MERCHANT) {
                startMainActivity(MerchantActivity.class);
            } else if (AppBase.getInstance().getAccount().getAccountType() == AccountType.CONSTRUCTION) {
                startMainActivity(ConstructionActivity.class);
            } else {
                // Covers SUPER and any other known type without its own branch.
                startMainActivity(getLastWorkMode());
            }
        } else {
            toLoginActivity();
        }

    }

    // Stored work mode: 3 = merchant, 4 = construction, anything else = patrol
    private Class getLastWorkMode() {
        // Must stay in step with the same lookup in LoginActivity, because both read the
        // work_mode_key value stored in park_pref.
        int lastModeId = AppBase.getInstance().getAppDatabase().getInt("work_mode_key", AccountType.PATROL.ordinal());
        if (lastModeId == AccountType.MERCHANT.ordinal()) {
            return MerchantActivity.class;
        }
        if (lastModeId == AccountType.CONSTRUCTION.ordinal()) {
            return ConstructionActivity.class;
        }
        return PatrolActivity.class;
    }

    private void startMainActivity(Class targetClazz) {
        Intent i = new Intent(SplashActivity.this, targetClazz);
        startActivity(i);
        // Finishing after startActivity keeps the splash out of the back stack.
        finish();
        // Called right after finish() so that the fade replaces the default transition for this
        // switch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void toLoginActivity() {
        Intent i = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onUpdateUI() {
        // The two flags mark the privacy notice as shown and accepted, which the AMap SDK checks
        // before its features are used.
        MapsInitializer.updatePrivacyShow(this,true, true);
        MapsInitializer.updatePrivacyAgree(this,true);

    }
}
