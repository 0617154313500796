/*
 * Login screen that exchanges a user name and password for a token and then opens the work screen
 * that matches the account type. The two text fields share one watcher, so the button is enabled
 * only while both hold text. onSigninAction posts the credentials to /oauth/Login. On code "200"
 * it saves the token, name, typed password and a cleared clock-in flag to the shared account, then
 * calls fetchProfile. fetchProfile loads /oauth/CurrentUser with that token, fills the account
 * from "userInfo" and chooses PatrolActivity, MerchantActivity or ConstructionActivity; SUPER
 * accounts reuse the last stored work mode. The options menu lets the user store a different
 * server address under the "TestServer" settings key.
 */
package com.ralrevik;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.textfield.TextInputLayout;
import com.ralrevik.base.AccountType;
import com.ralrevik.base.BaseActivity;
import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.MerchantActivity;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.MD5;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private ImageView mIconImg;
    private TextInputLayout mIDInputLayout;
    private TextInputLayout mPsdInputLayout;
    private EditText mIDEdit;
    private EditText mPasswordEdit;
    private Button mLoginButton;

    /**
     * Created in initialDatas and used in onResume, so it depends on initialDatas having run
     * first.
     */
    RxPermissions mPermission;

    @Override
    public void setupViews() {
        getSupportActionBar().setTitle("巡检登录");
        setContentView(R.layout.login_layout);
        mIconImg = findViewById(R.id.login_header_icon);
        // The icon is found by name at runtime inside the application package; getIdentifier
        // returns 0 when no resource of that name and type exists.
        int resId = getResources().getIdentifier(BuildConfig.ICON_RES_ID, "drawable", BuildConfig.APPLICATION_ID);
        mIconImg.setImageResource(resId);

        mIDInputLayout = findViewById(R.id.login_phone_inputlayout);
        mIDEdit = findViewById(R.id.login_user_phone);
        // Both fields share one watcher, so an edit in either one checks the button state again.
        mIDEdit.addTextChangedListener(mTextWatcher);
        mPsdInputLayout = findViewById(R.id.login_password_inputlayout);
        mPasswordEdit = findViewById(R.id.login_user_password);
        mPasswordEdit.addTextChangedListener(mTextWatcher);
        mLoginButton = findViewById(R.id.login_sign_in_button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //申请危险权限
        mPermission
                .request(Constants.ALL_PERMISSIONS)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean response) throws Throwable {
                        if (!response) {
                            Tools.showInfoDialog(LoginActivity.this, "请授权相关权限后使用。");
                        }
                    }
                });
    }

    @Override
    public void initialDatas() {
        mPermission = new RxPermissions(this);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Length counts any characters, so a field holding only spaces still enables the
            // button.
            boolean enable = (mPasswordEdit.getText().length() > 0) && (mIDEdit.getText().length() > 0);
            mLoginButton.setEnabled(enable);
        }
    };

    /**
     * Takes a View so it can act as a click handler for the sign-in button.
     */
    public void onSigninAction(View view) {
        final String workerAccount = mIDEdit.getText().toString();
        final String password = mPasswordEdit.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("username", workerAccount);
        // Only the digest from MD5.md5 is sent. The raw text kept in password is what gets saved
        // below and later refilled by onUpdateUI.
        params.put("password", MD5.md5(password));
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("scope", "all");
        params.put("grant_type", "password");

        // On success the dialog stays open and fetchProfile dismisses it; each failure branch here
        // dismisses it itself.
        showProgressDialog(getResources().getString(R.string.login), null);
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + "/oauth/Login")
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", "login: " + response.optString("code"));
                        // optString turns a numeric code into text, so both 200 and "200" in the
                        // JSON match.
                        if (response.optString("code").equals("200")) {
                            String token = response.optJSONObject("data").optString("token");
                            AppBase.getInstance().getAccount().setToken(token);
                            AppBase.getInstance().getAccount().setLoginName(workerAccount);
                            AppBase.getInstance().getAccount().setPassword(password);
                            AppBase.getInstance().getAccount().setClockIn(false);

                            // The token is read back from the account. If the response had no
                            // token, optString gave "", and the dialog simply closes with no
                            // navigation and no message.
                            String savedToken = AppBase.getInstance().getAccount().getToken();
                            if (savedToken.length() > 0) {
                                fetchProfile(savedToken);
                            } else {
                                dismissProgressDialog();
                            }
                        } else {
                            dismissProgressDialog();
                            String msg = response.optString("msg");
                            Tools.showInfoDialog(LoginActivity.this, msg);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        dismissProgressDialog();
                        // An offline device gets a connectivity hint; any other failure shows the
                        // library error code, for example "Error Code = 500".
                        if (!Tools.isNetworkConnected(LoginActivity.this)) {
                            Tools.showInfoDialog(LoginActivity.this, "请检查网络链接后重试");
                        } else {
                            Tools.showInfoDialog(LoginActivity.this, String.format("Error Code = %d", error.getErrorCode()));
                        }
                    }
                });
    }

    /**
     * The token is sent as the raw Authorization header value, with no scheme prefix added.
     */
    private void fetchProfile(String token) {
        Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL() + "/oauth/CurrentUser")
                .addHeaders("Authorization", token)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed first so that every branch below, including the error dialogs,
                        // runs with the progress dialog gone.
                        dismissProgressDialog();
                        Tools.print("xyDebug", "/oauth/CurrentUser" + response.toString());
                        if (response.optString("code").equals("200")) {
                            JSONObject data = response.optJSONObject("data").optJSONObject("userInfo");
                            // If "userInfo" is missing, the account keeps the fields it already
                            // had, and the type switch below uses the stored type.
                            if (data != null) {
                                AppBase.getInstance().getAccount().getFromJSON(data);
                            }

                            Class nextClazz = null;
                            AccountType at = AppBase.getInstance().getAccount().getAccountType();
                            // Any type without a case, UNKNOWN among them, leaves nextClazz null.
                            // The user then stays here with the token still saved, and
                            // SplashActivity sends such an account back to login because its type
                            // is UNKNOWN.
                            switch (at) {
                                case PATROL:
                                    nextClazz = PatrolActivity.class;
                                    break;
                                case MERCHANT:
                                    nextClazz = MerchantActivity.class;
                                    break;
                                case CONSTRUCTION:
                                    nextClazz = ConstructionActivity.class;
                                    break;
                                case SUPER:
                                    // A SUPER account has no fixed screen, so it reopens whichever
                                    // work mode was last stored.
                                    nextClazz = getLastWorkMode();
                                    break;
                            }
                            if (nextClazz == null) {
                                Tools.showInfoDialog(LoginActivity.this, "账户无任何权限");
                            } else {
                                Intent i = new Intent(LoginActivity.this, nextClazz);
                                startActivity(i);
                                finish();
                            }
                        } else {
                            String msg = response.optString("msg");
                            Tools.showInfoDialog(LoginActivity.this, msg);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        dismissProgressDialog();
                        if (!Tools.isNetworkConnected(LoginActivity.this)) {
                            Tools.showInfoDialog(LoginActivity.this, "请检查网络链接后重试");
                        } else {
                            Tools.showInfoDialog(LoginActivity.this, "获取账户信息失败：" + error.getErrorBody());
                        }
                    }
                });
    }

    // Stored work mode: 3 = merchant, 4 = construction, anything else = patrol
    private Class getLastWorkMode() {
        // Falls back to the PATROL ordinal when "work_mode_key" was never written, so a fresh
        // install opens patrol. The stored int is compared with enum ordinals, so reordering
        // AccountType changes what saved values mean.
        int lastModeId = AppBase.getInstance().getAppDatabase().getInt("work_mode_key", AccountType.PATROL.ordinal());
        if (lastModeId == AccountType.MERCHANT.ordinal()) {
            return MerchantActivity.class;
        }
        if (lastModeId == AccountType.CONSTRUCTION.ordinal()) {
            return ConstructionActivity.class;
        }
        return PatrolActivity.class;
    }

    @Override
    public void onUpdateUI() {
        //自动填充用户名
        String pre_name = AppBase.getInstance().getAccount().getLoginName();
        String pre_psd = AppBase.getInstance().getAccount().getPassword();
        mIDEdit.setText(pre_name);
        // The password is refilled only when a saved name exists, so a stored password with no
        // name stays hidden.
        if (pre_name.length() > 0) mPasswordEdit.setText(pre_psd);

        // Applies the same rule as the watcher to the values just filled in.
        boolean enable = (mIDEdit.getText().toString().length() > 0)
        && (mPasswordEdit.getText().toString().length() > 0);
        mLoginButton.setEnabled(enable);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.set_server) {
            String server = Constants.BASE_URL_PATROL().substring(0, Constants.BASE_URL_PATROL().lastIndexOf("/"));
            new LovelyTextInputDialog(this)
                    .setTitle("输入新地址")
                    .setInitialInput(server)
                    .setConfirmButton("确认", new LovelyTextInputDialog.OnTextInputConfirmListener() {
                        @Override
                        public void onTextInputConfirmed(String text) {
                            // apply() writes in the background, and the text is stored exactly as
                            // typed with no checks.
                            AppBase.getInstance().getAppDatabase().edit().putString("TestServer", text).apply();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
        // The menu result comes from the superclass whether or not the server item was handled
        // here.
        return super.onOptionsItemSelected(item);
    }
}
