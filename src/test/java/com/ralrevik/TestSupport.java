/*
 * Static helpers the Robolectric tests share. server and login prepare what the app reads through
 * AppBase: the TestServer setting and a signed-in account. until and clickPositive pump the main
 * looper so posted work and network callbacks have run before a test looks, and dialog and
 * dialogText read whichever AlertDialog was shown last.
 */
package com.ralrevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrevik.base.BaseAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** What the tests share: the back end, a signed-in account, the main looper and dialogs. */
public final class TestSupport {

    /** A MockWebServer with the TestServer setting pointed at it. */
    public static MockWebServer server() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        String url = server.url("/").toString();
        AppBase.getInstance().getAppDatabase().edit().putString("TestServer", url.substring(0, url.length() - 1)).commit();
        return server;
    }

    public static MockResponse json(String body) {
        // Status stays at MockResponse's default 200; the app reads success or refusal from the
        // code field in the body.
        return new MockResponse().setBody(body);
    }

    public static RecordedRequest take(MockWebServer server) throws InterruptedException {
        // Returns null if no request arrives within 5 s.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** A signed-in account as LoginActivity leaves it: token, then the CurrentUser answer. */
    public static BaseAccount login(String position, boolean admin, boolean dispatch) throws Exception {
        BaseAccount account = AppBase.getInstance().getAccount();
        // Token first, as LoginActivity stores it before asking for the profile; the JSON has the
        // shape of a CurrentUser userInfo object.
        account.setToken("tok");
        account.getFromJSON(new JSONObject().put("userId", "u1").put("userName", "张三")
                .put("managerType", admin ? "1" : "0").put("dispatchStatus", dispatch)
                .put("positionIds", new JSONArray().put(new JSONObject().put("name", position))));
        return account;
    }

    /** Runs the main looper until the condition holds; fails after 5 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idle plus a 10 ms sleep give background threads about 5 s to post their
        // results.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in 5 s");
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** All text the latest dialog shows, title and message included. */
    public static String dialogText() {
        AlertDialog dialog = dialog();
        // A dismissed or absent dialog reads as empty, so until keeps waiting instead of matching
        // stale text.
        if (dialog == null || !dialog.isShowing()) return "";
        // Message first, then every TextView in the window, each after a "|", so titles and custom
        // layouts are searched too.
        StringBuilder text = new StringBuilder(String.valueOf(shadowOf(dialog).getMessage()));
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append('|').append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    public static void clickPositive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles afterwards so whatever the click posted has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
