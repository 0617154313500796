/*
 * Wraps an AMap location client that keeps refreshing the device position, plus an RxJava timer
 * that takes the client's last known fix and posts its coordinates to the patrol server's track
 * endpoint. startReportLocation asks the server for a report period in minutes when none is cached
 * in timeInterval, then starts the client at a 30 s refresh and the timer; later calls reuse the
 * cached period. The timer reads only getLastKnownLocation, so reports carry data only while the
 * client runs. stopReportLocation halts both but keeps the client, while destroy releases it and
 * nulls it, so a later start rebuilds it in startLocationClient.
 */
package com.ralrevik.patrol.stuff;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**负责定位工作，并按服务端返回的间隔定时上报轨迹*/
public class ClockInUtils {
    /**
     * Refresh period for the location client in milliseconds; it is separate from the report
     * period, which the server gives in minutes.
     */
    private static final int LOCATION_INTERVAL = 30*1000;

    public final static String[] NEED_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    private Context mContext;
    private AMapLocationClient mLocationClient = null;
    private AMapLocationListener mLocationListener;
    private AMapLocationClientOption option;
    /**
     * Handle to the running report timer; a non-null, undisposed value means a timer is live,
     * which isTimerON tests and stopTimerLooper cancels.
     */
    Disposable mDisposable;
    /**
     * Report period in minutes as sent by the server; it stays 0 until a frequency request
     * succeeds, and any value of 0 or less makes startReportLocation request it again.
     */
    int timeInterval;

    public ClockInUtils(Context context){
        this.mContext = context;
        // The AMap SDK needs the privacy flags set before a client is constructed, so these calls
        // come before initLocationClient.
        AMapLocationClient.updatePrivacyShow(mContext,true,true);
        AMapLocationClient.updatePrivacyAgree(mContext,true);
        // If construction throws, mLocationClient stays null and startLocationClient tries to
        // build it again on its next call.
        try {
            initLocationClient(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the client, attaches a logging listener and prepares the default option; the option
     * is applied to the client later, in startLocationClient.
     */
    private void initLocationClient(Context context) throws Exception {
        this.mLocationClient = new AMapLocationClient(context);
        // The listener only logs; the timer gets fixes by polling getLastKnownLocation instead.
        this.mLocationListener  = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                Tools.print("xy","onLocationChanged = "+aMapLocation.toString());
            }
        };
        this.mLocationClient.setLocationListener(mLocationListener);
        this.option = getDefaultOption();
    }

    public void startReportLocation(){
        // The request is asynchronous, and the client and timer start only inside onResponse on
        // code 200; on another code or a network error nothing starts and the next call tries
        // again.
        if (0 >= timeInterval) { /**需要重新获取轨迹时间的，重新获取*/
            final String sToken = AppBase.getInstance().getAccount().getToken();
            Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL()+"/app/appOperate/appUserGPSReportFrequency")
                    .addHeaders("Authorization",sToken)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            String sCode = response.optString("code");
                            Tools.print("xy", "/app/appOperate/appUserGPSReportFrequency" + response.toString());
                            if (sCode.equals("200")) {
                                // optInt yields 0 when data is missing, and a stored 0 makes the
                                // next startReportLocation call ask the server again.
                                timeInterval = response.optInt("data");
                                startLocationClient(LOCATION_INTERVAL);
                                // timeInterval is read as minutes. The timer period is interval*60
                                // seconds, and values below 5 are raised to 5. A server value of
                                // 10 reports every 600 s, and 0 or a missing value reports every
                                // 300 s.
                                startTimerLooper(Math.max(timeInterval, 5));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            Tools.print("xy", String.format("Error Code = %d", anError.getErrorCode()));
                        }
                    });
        }else{
            // Cached period: no request is made and both start at once.
            Tools.print("xy","start Location inteval= "+timeInterval);
            startLocationClient(LOCATION_INTERVAL);
            startTimerLooper(Math.max(timeInterval, 5));
        }
    }

    /**
     * Reflects only the timer subscription; it says nothing about whether the location client is
     * running.
     */
    public boolean isTimerON(){
        return ((null != mDisposable) && !mDisposable.isDisposed());
    }

    private void startTimerLooper(int interval) {
        // Cancelling first keeps repeated starts from leaving two timers posting side by side.
        stopTimerLooper();
         // The first tick comes 1 s after start and then every interval*60 s; with interval 5 the
         // ticks fall at 1 s, 301 s, 601 s and so on.
         mDisposable = Observable.interval(1, interval*60, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
               .subscribe(new Consumer<Long>() {
                   @Override
                   public void accept(Long aLong) throws Exception {
                    AMapLocation aMapLocation = getLatestLocation();
                    // 尚无定位结果时跳过本次上报
                    if (aMapLocation == null) {
                        return;
                    }
                    // Only fixes with error code 0 are posted; failed fixes are still logged
                    // below.
                    if (aMapLocation.getErrorCode() == 0) {
                        sendLocation(aMapLocation);
                    }
                    Tools.print("xy","Interval send"+aMapLocation.toString());
                   }
               },new Consumer<Throwable>() {
                   @Override
                   public void accept(Throwable throwable) throws Exception {
                       // After an error the subscription ends and no more reports go out until
                       // startTimerLooper runs again.
                       throwable.printStackTrace();
                   }
               });
    }


    /**
     * Does nothing when no timer was started or it is already disposed.
     */
    private void stopTimerLooper(){
        if( (mDisposable != null) && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    /** 直接返回最新的location，不是等待. 注意之前要求有start ClockingClient*/
    public AMapLocation getLatestLocation() {
        // Reading the field once into a local means destroy cannot null it between the check and
        // the call while the timer thread is here.
        AMapLocationClient client = mLocationClient;
        if (client != null) {
            return client.getLastKnownLocation();
        }
        return null;
    }

    /**
     * Starts position refresh without the report timer, so a fix can already be cached when
     * reporting begins.
     */
    public void prepareLocation(){
        //预热阶段每30秒刷新一次location
        startLocationClient(LOCATION_INTERVAL);
    }
    /**
     * Recreates the client if destroy cleared it, then restarts it with the given interval.
     */
    private void startLocationClient(int interval){
        if ( null == mLocationClient) {
            try {
                initLocationClient(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The interval is in milliseconds. LOCATION_INTERVAL replaces the 2000 ms default with
        // 30000 ms.
        option.setInterval(interval);
        mLocationClient.setLocationOption(option);
        // Stopping before starting turns a call on a running client, as after prepareLocation,
        // into one fresh session with the new option.
        mLocationClient.stopLocation();
        mLocationClient.startLocation();
    }

    /**
     * The 2000 ms interval set here is replaced by LOCATION_INTERVAL whenever startLocationClient
     * applies the option.
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
        mOption.setGpsFirst(false);  // 可选，设置是否gps优先，只在高精度模式下有效。默认关闭
        mOption.setHttpTimeOut(30*1000);  // 可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效
        mOption.setInterval(2000);  // 可选，设置定位间隔。默认为2秒
        mOption.setNeedAddress(true);  // 可选，设置是否返回逆地理地址信息。默认是true
        mOption.setOnceLocation(false); //可选，设置是否单次定位。默认是false
        mOption.setOnceLocationLatest(false); //可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
        // setLocationProtocol is static, so it sets the protocol for every AMap location client in
        // the process, not only this option.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);  //可选， 设置网络请求的协议。可选HTTP或者HTTPS。默认为HTTP
        mOption.setSensorEnable(false); //可选，设置是否使用传感器。默认是false
        mOption.setWifiScan(true); //可选，设置是否开启wifi扫描。默认为true，如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在重复
        mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位，默认为true
        mOption.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT); //可选，设置逆地理信息的语言，默认值为默认语言（根据所在地区选择语言）
        return mOption;
    }

    /**
     * The client object and timeInterval are kept, so the next startReportLocation skips the
     * server request and reuses the cached period.
     */
    public void stopReportLocation(){
        stopTimerLooper();
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
        }
    }

    /**
     * After this only startLocationClient can rebuild the client; timeInterval survives, so a
     * restart does not ask the server again.
     */
    public void destroy(){
        stopTimerLooper();
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
    }

    /**
     * Runs on the timer thread and sends longitude and latitude as form body fields; a non-200
     * code is only logged, and network errors are dropped without retry.
     */
    private void sendLocation( AMapLocation aMapLocation) {
        String sToken = AppBase.getInstance().getAccount().getToken();
        Map<String, String> bodyParams = new HashMap<>();
        bodyParams.put("longitude", String.valueOf(aMapLocation.getLongitude()));
        bodyParams.put("latitude", String.valueOf(aMapLocation.getLatitude()));
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL()+"/app/appOperate/reportTrack")
                .addHeaders("Authorization", sToken)
                .addBodyParameter(bodyParams)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String sCode = response.optString("code");
                        Tools.print("xy", "/app/appOperate/reportTrack" + response.toString());
                        if (!sCode.equals("200")) {
                            Tools.print("xy",response.optString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**检查GPS或者Network location是否可用*/
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager
                = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean bGPS = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean bNetwork = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either the GPS or the network provider is switched on; this does not check
        // permissions or whether a fix exists.
        return bGPS || bNetwork;
    }

}
