/*
 * Opens ChargeFragment inside ContainerActivity with two order IDs, their numbers, a plate and a
 * fare, against a MockWebServer whose first queued answer is the QR code request made at setup. A
 * scan result is handed in through onActivityResult and sent to scanCodeToPay; a 6002 answer leads
 * to payPoll requests five seconds apart on the fragment's handler until a 200 arrives. Code 600
 * and other refusals show dialogs, and the success dialog's positive button finishes the activity
 * with RESULT_OK.
 */
package com.ralrevik.patrol.fragments;

import static com.ralrevik.TestSupport.clickPositive;
import static com.ralrevik.TestSupport.dialogText;
import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.login;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.zxing.CaptureActivity;
import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Charging orders by QR code or by scanning the customer's code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChargeFragmentTest {
    /**
     * Set by setUp and start; activity and controller always refer to the last activity start
     * built.
     */
    private MockWebServer server;
    private ContainerActivity activity;
    private ActivityController<ContainerActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = server();
        login("巡查员", false, false);
    }

    /**
     * The QR answer is queued before building because the fragment requests the QR code during
     * setup; the rotating image going GONE marks that request as handled.
     */
    private ContainerActivity start(MockResponse qrAnswer) throws Exception {
        server.enqueue(qrAnswer);
        Bundle args = new Bundle();
        args.putStringArrayList("key_orderNumbers", new ArrayList<>(Arrays.asList("N1", "N2")));
        args.putStringArrayList("key_OrderIDList", new ArrayList<>(Arrays.asList("a", "b")));
        args.putString("key_PlateNumber", "粤B12345");
        args.putFloat("key_totalFare", 12.5f);
        args.putString("keyTitle", "收费");
        Intent intent = new Intent().putExtra("FragmentClass", ChargeFragment.class.getName()).putExtra("FragmentBundle", args);
        controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        activity = controller.get();
        // The list parameters follow key_OrderIDList's order.
        assertEquals("//app/appPay/QRCodePayment?list=a&list=b", take(server).getPath());
        until(() -> activity.findViewById(R.id.charge_rotate_img).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Request code 1 with a SCAN_RESULT extra mirrors a scanner's reply; the answer is queued
     * first so the payment request finds it.
     */
    private RecordedRequest scan(String answer) throws Exception {
        server.enqueue(json(answer));
        fragment().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "134567890123456789"));
        return take(server);
    }

    /**
     * The same lookup ContainerActivity uses on restore.
     */
    private ChargeFragment fragment() {
        return (ChargeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_frame);
    }

    /** The scan and the first poll both answer 6002; returns that poll once the next is scheduled. */
    private RecordedRequest pendingPoll() throws Exception {
        // "{}" is not an image, but these tests only need the QR request out of the way.
        start(json("{}"));
        scan("{\"code\":\"6002\",\"data\":{\"transaction_id\":\"t1\",\"out_trade_no\":\"o1\"}}");
        server.enqueue(json("{\"code\":\"6002\"}"));
        // Three requests: the QR code, the scan payment and the first poll.
        until(() -> server.getRequestCount() == 3);
        RecordedRequest poll = take(server);
        assertEquals("//appPay/payPoll", poll.getPath());
        // A pending message 0 means the next poll is already scheduled.
        until(() -> fragment().mHandler.hasMessages(0));
        return poll;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the success dialog's positive button, then checks the result code and that the
     * activity is finishing.
     */
    private void assertPaidAndLeavesOk() throws Exception {
        until(() -> dialogText().contains("付款成功"));
        clickPositive();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsOrdersAndQrCodeThenScanPays() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 7 PNG, so a width of 7 proves the image view shows the bitmap decoded from the
        // response body.
        Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        start(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        assertEquals("N1\nN2", text(R.id.charge_order_number_label));
        assertEquals("收费车牌号：粤B12345", text(R.id.charge_plate_number_label));
        // The 12.5f fare is shown with two decimals.
        assertEquals("收费金额（元）：12.50", text(R.id.charge_fare_label));
        assertEquals(7, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.charge_qrcode_img)).getDrawable()).getBitmap().getWidth());

        RecordedRequest pay = scan("{\"code\":\"200\"}");
        assertEquals("//app/appPay/scanCodeToPay?list=a&list=b", pay.getPath());
        // The scanned code is sent as a form field.
        assertEquals("code=134567890123456789", pay.getBody().readUtf8());
        assertPaidAndLeavesOk();
    }

    @Test
    public void nonImageAnswerOffersRefresh() throws Exception {
        // A JSON answer where an image is expected leaves the refresh control visible.
        start(json("{\"code\":\"500\"}"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.charge_refresh_QRCode).getVisibility());
    }

    @Test
    public void scanButtonsFollowPrinterChoice() throws Exception {
        start(json("{}"));
        // With no key_printer_choose stored the scan buttons show the "not supported" dialog; the
        // value 1 lets them open CaptureActivity.
        activity.findViewById(R.id.charge_zfb_btn).performClick();
        assertTrue(dialogText().contains("该设备不支持扫码"));
        AppBase.getInstance().getAppDatabase().edit().putInt("key_printer_choose", 1).commit();
        activity.findViewById(R.id.charge_wechat_btn).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingPaymentIsPolledEveryFiveSecondsUntilPaid() throws Exception {
        String body = pendingPoll().getBody().readUtf8();
        assertTrue(body, body.contains("transaction_id=t1") && body.contains("out_trade_no=o1") && body.contains("type=2"));
        server.enqueue(json("{\"code\":\"200\"}"));
        // At four seconds no new request has been made, so the poll is not sent early; the fifth
        // second sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(3, server.getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("//appPay/payPoll", take(server).getPath());
        assertPaidAndLeavesOk();
    }

    @Test
    public void leavingWhilePendingStopsPolling() throws Exception {
        pendingPoll();
        // After destroy, ten seconds covers two poll intervals, and no request must arrive in that
        // time.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void expiredSessionAndRefusalAreShown() throws Exception {
        start(json("{}"));
        // 600 shows the expired-login dialog; for 4001 the server's "msg" text is what the dialog
        // shows.
        scan("{\"code\":\"600\"}");
        until(() -> dialogText().contains("登录已过期"));
        start(json("{}"));
        scan("{\"code\":\"4001\",\"msg\":\"付款码无效\"}");
        until(() -> dialogText().contains("付款码无效"));
    }
}
