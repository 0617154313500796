/*
 * Application subclass that holds the process-wide state the screens share, reached through the
 * static getInstance(). onCreate fills it in order: the instance reference, the "park_pref"
 * settings store, an account object kept in its own "patrol_account" preferences file, a clock-in
 * helper, the screen metrics, and finally the networking library with a default OkHttp client.
 * Activities read the account and settings from here instead of opening preferences themselves.
 * backToLogin is the shared logout path: after the user confirms, it returns to LoginActivity and
 * clears the saved session state.
 */
package com.ralrevik;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.androidnetworking.AndroidNetworking;
import com.ralrevik.base.BaseAccount;
import com.ralrevik.patrol.datamanager.ArrearsDataManager;
import com.ralrevik.patrol.datamanager.DeviceWarningManager;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.datamanager.OrderWarningManager;
import com.ralrevik.patrol.datamanager.ParkDataManager;
import com.ralrevik.patrol.datamanager.PatrolAccount;
import com.ralrevik.patrol.stuff.ClockInUtils;
import com.ralrevik.utils.Tools;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import okhttp3.OkHttpClient;

public class AppBase extends Application {

    /**
     * 定义全局变量
     * */
    public int iScreenWidth;	//屏幕宽
    public int iScreenHeight;	//屏幕高
    public float fDensity;		//屏幕的像素密度
    public int iDen;			//DPI

    /**
     * 界面设置持久存储
     * */
    private SharedPreferences mAppSetting;
    private BaseAccount mPatrolAccount;
    private ClockInUtils mClockIn;

    /**
     * Set in onCreate and cleared in onTerminate, so getInstance() returns null outside that span.
     */
    private static AppBase mInstance;

    public static AppBase getInstance() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the account and clock-in helper are built, so getInstance() is non-null
        // from this point on.
        mInstance = this;
        mAppSetting = getSharedPreferences("park_pref", Context.MODE_PRIVATE);
        // The account writes to its own preferences file, kept apart from the park_pref settings
        // returned by getAppDatabase().
        mPatrolAccount = new PatrolAccount(getSharedPreferences("patrol_account", Context.MODE_PRIVATE));
        mClockIn = new ClockInUtils(this.getApplicationContext());
        /**获取手机屏幕信息*/
        iScreenWidth = getResources().getDisplayMetrics().widthPixels;
        iScreenHeight = getResources().getDisplayMetrics().heightPixels;
        fDensity = getResources().getDisplayMetrics().density;
        iDen = getResources().getDisplayMetrics().densityDpi;

        final OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        // Requests sent through the networking library after this call go through this
        // default-built client.
        AndroidNetworking.initialize(this, okHttpClient);
    }

    public BaseAccount getAccount() {
        return mPatrolAccount;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public SharedPreferences getAppDatabase() {
        return mAppSetting;
    }

    public ClockInUtils getClockIn() {
        return mClockIn;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // On real devices the system does not call onTerminate, so this cleanup runs only in
        // emulated environments.
        mInstance = null;
        mClockIn.destroy();
        Tools.print("xy", "App onTerminate");
    }

    /**
     * Nothing changes until the user taps the positive button, and current must still be a live
     * activity for the dialog to show.
     */
    public void backToLogin(FragmentActivity current) {
        new LovelyStandardDialog(current)
                .setIconTintColor(Color.WHITE)
                .setIcon(R.drawable.ic_info_outline_black_24dp)
                .setTopColorRes(R.color.colorAccent)
                .setTitle("登录已过期，请重新登录!")
                .setPositiveButton("重新登录", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(current, LoginActivity.class);
                        // CLEAR_TOP finishes any activities above an existing LoginActivity in the
                        // task, and finish() also closes the calling screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        current.startActivity(i);
                        current.finish();
                        /**用户退出时，清除数据*/
                        getAccount().setToken("");
                        getAccount().setClockIn(false);
                        // These releases still run after finish(), because finish() only schedules
                        // the activity to close and does not end this listener.
                        ArrearsDataManager.getInstance().release();
                        ParkDataManager.getInstance().release();
                        OrderDataManager.getInstance().release();
                        OrderWarningManager.getInstance().release();
                        DeviceWarningManager.getInstance().release();
                    }
                })
                .show();
    }

}
