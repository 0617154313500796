/*
 * Shows the fare for a set of parking orders and collects payment in one of two ways. One way
 * displays a payment QR code fetched from the server. The other scans the payer's code and submits
 * it. onCreate reads the orders, plate and fare from the arguments. onCreateView fills the labels
 * and starts the first QR request. A scan result travels from onActivityResult to reqChargeResult.
 * A pending reply there hands the transaction keys to payPolling through pollingParam. mHandler
 * then re-runs payPolling every 5 seconds until the server gives a final answer. loadingDlg is
 * shared by reqChargeResult and payPolling: it stays open across polls and is dismissed on the
 * final answer.
 */
package com.ralrevik.patrol.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.king.zxing.CaptureActivity;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class ChargeFragment extends BaseFragment {
    TextView label_orderNumber;
    TextView label_plateNumber;
    TextView label_fare;
    TextView label_qrcode_fare;
    Button btn_AliScan;
    Button btn_WechatScan;
    Button btn_refresh_qrcode;

    String plateNumber;
    List<String> orderNumberList;
    List<String> orderIDList;

    /**
     * Read once from the arguments and shown twice: in label_fare and, once a QR bitmap arrives,
     * in label_qrcode_fare.
     */
    float fTotalFare;
    ImageView mQRCodeImg;

    /**
     * Created in reqChargeResult and dismissed by whichever response handler ends the payment,
     * including handlers inside payPolling.
     */
    LovelyProgressDialog loadingDlg;
    /**
     * Set only in the 6002 branch of reqChargeResult and sent unchanged as the body of every poll.
     */
    Map<String, String> pollingParam;
    ImageView img_rotateImg;

    /**
     * The bundle must carry the keys read in onCreate, because onCreate dereferences
     * getArguments() without a null check.
     */
    public static ChargeFragment newInstance(Bundle args) {
        ChargeFragment frag = new ChargeFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Key spellings differ in case and must match the caller's exactly. orderIDList is
        // iterated without a null check in both payment requests, so it must be supplied.
        orderNumberList = getArguments().getStringArrayList("key_orderNumbers");
        orderIDList = getArguments().getStringArrayList("key_OrderIDList");
        plateNumber = getArguments().getString("key_PlateNumber");
        fTotalFare = getArguments().getFloat("key_totalFare");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.charge_layout, null);
        label_orderNumber = rootView.findViewById(R.id.charge_order_number_label);
        label_plateNumber = rootView.findViewById(R.id.charge_plate_number_label);
        label_fare = rootView.findViewById(R.id.charge_fare_label);
        label_qrcode_fare = rootView.findViewById(R.id.charge_qrcode_fare_label);

        mQRCodeImg = rootView.findViewById(R.id.charge_qrcode_img);
        // A long press fetches a fresh code even when the refresh button is hidden. Returning
        // false leaves the event unconsumed.
        mQRCodeImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                requestChargeQRCode();
                return false;
            }
        });
        btn_AliScan = rootView.findViewById(R.id.charge_zfb_btn);
        btn_AliScan.setOnClickListener(onScanQRCodeListener);
        btn_WechatScan = rootView.findViewById(R.id.charge_wechat_btn);
        btn_WechatScan.setOnClickListener(onScanQRCodeListener);

        btn_refresh_qrcode = rootView.findViewById(R.id.charge_refresh_QRCode);
        btn_refresh_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden while a request runs and shown again only when the request
                // yields no bitmap or fails.
                btn_refresh_qrcode.setVisibility(View.GONE);
                requestChargeQRCode();
            }
        });

        img_rotateImg = rootView.findViewById(R.id.charge_rotate_img);


        // Order numbers are joined one per line, so ["A1","B2"] becomes "A1\nB2". A null or empty
        // list leaves the label with its layout text.
        if(orderNumberList != null && !orderNumberList.isEmpty()){
            StringBuffer orderBuffer = new StringBuffer();
            orderBuffer.append(orderNumberList.get(0));
            for (int i = 1; i < orderNumberList.size(); i++) {
                orderBuffer.append("\n");
                orderBuffer.append(orderNumberList.get(i));
            }
            label_orderNumber.setText(orderBuffer.toString());
        }
        label_plateNumber.setText(String.format("收费车牌号：%s", plateNumber));
        // %.2f rounds to two decimals, so a fare of 12.5 displays as 12.50.
        label_fare.setText(String.format("收费金额（元）：%.2f", fTotalFare));

        requestChargeQRCode();

        return rootView;
    }

    View.OnClickListener onScanQRCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A stored value of 0 selects the device's CAMERA_SCAN_DECODE intent, and any other
            // value selects the zxing CaptureActivity.
            int type = AppBase.getInstance().getAppDatabase().getInt("key_printer_choose", 0);
            if (type == 0) {
                // Checking first lets the user see a dialog instead of a launch failure on devices
                // where no activity handles the scan action.
                if (checkActionSupport() == false){
                    Tools.showInfoDialog(getContext(), "该设备不支持扫码,请确认设配型号是否匹配。");
                    return;
                }

                try{
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.CAMERA_SCAN_DECODE");
                    intent.putExtra("SCAN_BEEP", true);
                    intent.putExtra("SCAN_VIBRATE", true);
                    intent.putExtra("SCAN_TORCH", false);
                    intent.putExtra("SCAN_AUTOFOCUS", true);
                    intent.putExtra("SCAN_BITMAP", false);
                    // onActivityResult does not check the request code, so results from request 0
                    // and request 1 are handled the same way and both must return SCAN_RESULT.
                    startActivityForResult(intent, 0);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * Returns true when at least one activity resolves the scan action under MATCH_DEFAULT_ONLY,
     * which is the match set an implicit startActivity would use.
     */
    private boolean checkActionSupport(){
        Intent intent = new Intent("android.intent.action.CAMERA_SCAN_DECODE");
        List<ResolveInfo> resolveInfoList = getContext().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfoList.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Called from onCreateView, from a long press on the QR image, and from the refresh button.
     * Each call shows the spinner and clears the QR fare label until a bitmap arrives.
     */
    protected void requestChargeQRCode(){
        Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_amin);
        img_rotateImg.setVisibility(View.VISIBLE);
        img_rotateImg.startAnimation(rotateAnim);
        label_qrcode_fare.setText("");

        // A dedicated client with 120-second connect, read and write timeouts, plus retry on
        // connection failure, is built for each call to give the image request more time.
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()  //开启连接重试
                .retryOnConnectionFailure(true)
                .connectTimeout(120L, TimeUnit.SECONDS)
                .readTimeout(120L, TimeUnit.SECONDS)
                .writeTimeout(120L, TimeUnit.SECONDS)
                .build();

        final String token = AppBase.getInstance().getAccount().getToken();

        Rx2ANRequest.PostRequestBuilder postRequestBuilder = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + "/app/appPay/QRCodePayment")
                .addHeaders("Authorization", token)
                .addBodyParameter("code", "1");
        // Every order ID is added under the same query key "list", so the QR covers all orders
        // passed in.
        for(String orderID : orderIDList){
            postRequestBuilder.addQueryParameter("list", orderID);
        }
        postRequestBuilder.setOkHttpClient(okHttpClient);
        // Work runs on the io scheduler, and results are observed on the main thread, because
        // every callback touches views.
        postRequestBuilder.build()
                .getBitmapObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        img_rotateImg.clearAnimation();
                        img_rotateImg.setVisibility(View.GONE);

                        // A null bitmap is treated like an error: the spinner stops and the
                        // refresh button appears so the user can retry.
                        if(bitmap == null){
                            btn_refresh_qrcode.setVisibility(View.VISIBLE);
                        } else {
                            mQRCodeImg.setImageBitmap(bitmap);
                            label_qrcode_fare.setText(String.format("支付金额(元)：%.2f", fTotalFare));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Tools.print("xy", "/app/appPay/QRCodePayment" + e.getLocalizedMessage());
                        img_rotateImg.clearAnimation();
                        img_rotateImg.setVisibility(View.GONE);
                        btn_refresh_qrcode.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {
                        Tools.print("xy", "charge onComplete");
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or a result without SCAN_RESULT does nothing, so no payment request is
        // sent.
        if (resultCode == Activity.RESULT_OK && data.hasExtra("SCAN_RESULT")) {
            String strQRCode = data.getStringExtra("SCAN_RESULT");
            reqChargeResult(strQRCode);
        }
    }

    /**
     * Submits the scanned payer code together with every order ID, then branches on the server's
     * "code" field.
     */
    private void reqChargeResult(String strQRCode){
        Tools.print("xy", "QRCode = " + strQRCode);

        // Dismissing the previous dialog keeps repeated scans from stacking dialogs, since the
        // field is overwritten next.
        if(loadingDlg != null){
            loadingDlg.dismiss();
        }

        loadingDlg = new LovelyProgressDialog(getActivity());
        loadingDlg.setTopColorRes(R.color.colorPrimary)
                .setTitle("正在处理订单...")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();

        final String token = AppBase.getInstance().getAccount().getToken();

        Rx2ANRequest.PostRequestBuilder postRequestBuilder = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + "/app/appPay/scanCodeToPay")
                .addHeaders("Authorization", token)
                .addBodyParameter("code", strQRCode);
        for(String orderID : orderIDList){
            postRequestBuilder.addQueryParameter("list", orderID);
        }

        postRequestBuilder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", "/app/appPay/scanCodeToPay" + response.toString());
                        String code = response.optString("code");
                        // 200 means paid: confirming the dialog returns RESULT_OK to the caller
                        // and closes the hosting activity.
                        if(code.equals("200")){
                            if(loadingDlg != null){
                                loadingDlg.dismiss();
                            }
                            Tools.showStandardDialog(getContext(), "支付结果", "付款成功", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            });
                        }
                        else if(code.equals("600")){
                            if(loadingDlg != null) {
                                loadingDlg.dismiss();
                            }
                            AppBase.getInstance().backToLogin(getActivity());
                        }
                        else if(code.equals("6002")){
                            JSONObject dataObject = response.optJSONObject("data");
                            if(dataObject != null){
                                String transaction_id = dataObject.optString("transaction_id");
                                String out_trade_no = dataObject.optString("out_trade_no");
                                // optString yields an empty string for missing keys, so a reply
                                // lacking either key falls through to the failure dialog.
                                if(transaction_id.length() > 0 && out_trade_no.length() > 0){
                                    loadingDlg.setTitle("等待支付结果...");
                                    pollingParam = new HashMap<>();
                                    pollingParam.put("transaction_id", transaction_id);
                                    pollingParam.put("out_trade_no", out_trade_no);
                                    pollingParam.put("type", "2");
                                    payPolling();
                                    // Returning here keeps loadingDlg open, retitled, until
                                    // payPolling reaches a final answer.
                                    return;
                                }
                            }

                            if(loadingDlg != null){
                                loadingDlg.dismiss();
                            }
                            Tools.showInfoDialog(getContext(), "支付订单失败，请重试");
                        }
                        else{
                            if(loadingDlg != null){
                                loadingDlg.dismiss();
                            }
                            final String msg = response.optString("msg");
                            Tools.showInfoDialog(getContext(), msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if(loadingDlg != null){
                            loadingDlg.dismiss();
                        }

                        // After dismissing the dialog, a message appears only when the network is
                        // down; other request errors end silently.
                        if(Tools.isNetworkConnected(getContext()) == false){
                            Tools.showInfoDialog(getContext(), getString(R.string.network_disconnect));
                        }
                    }
                });
    }

    /**
     * Requires pollingParam to be set before the call. A 6002 reply schedules another poll 5
     * seconds later, so polling repeats until another code or an error arrives, or the page is
     * detached.
     */
    protected void payPolling(){
        final String token = AppBase.getInstance().getAccount().getToken();
        Rx2ANRequest.PostRequestBuilder postRequestBuilder = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + "/appPay/payPoll")
                .addHeaders("Authorization", token);
        // type "2" and the two transaction keys saved by reqChargeResult are sent as form fields.
        postRequestBuilder.addBodyParameter(pollingParam);
        postRequestBuilder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", "Polling Res = " + response.toString());
                        String code = response.optString("code");
                        if(code.equals("200")){
                            if(loadingDlg != null){
                                loadingDlg.dismiss();
                            }
                            Tools.showStandardDialog(getContext(), "支付结果", "付款成功", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirmation goes through onBackPressed, which sets
                                    // RESULT_OK before the base class handles the back action.
                                    onBackPressed();
                                }
                            });
                        }
                        else if(code.equals("600")){
                            if(loadingDlg != null) {
                                loadingDlg.dismiss();
                            }
                            AppBase.getInstance().backToLogin(getActivity());
                        }
                        else if(code.equals("6002")){
                            // The dialog stays open while waiting, and mHandler's message 0
                            // triggers the next poll.
                            mHandler.sendEmptyMessageDelayed(0, 5000);
                        }
                        else{
                            if(loadingDlg != null){
                                loadingDlg.dismiss();
                            }
                            final String msg = response.optString("msg");
                            Tools.showInfoDialog(getContext(), msg);
                        }
                    }

                    // A failed poll stops the cycle, because no further message is scheduled.
                    @Override
                    public void onError(ANError anError) {
                        if(loadingDlg != null){
                            loadingDlg.dismiss();
                        }

                        if(Tools.isNetworkConnected(getContext()) == false){
                            Tools.showInfoDialog(getContext(), getString(R.string.network_disconnect));
                        }
                    }
                });
    }

    /**
     * Message what 0 triggers the next poll while the page is attached, and other messages are
     * ignored.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0 && isAdded()){
                payPolling();
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping queued messages stops any scheduled poll once the fragment leaves its activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onBackPressed() {
        // The caller receives RESULT_OK on every back press, whether or not a payment finished.
        getActivity().setResult(Activity.RESULT_OK);
        return super.onBackPressed();
    }

}
