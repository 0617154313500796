/*
 * Drives the me tab of PatrolActivity against a mock server whose answers are looked up by the
 * last path segment of each request. The open helper logs in with a position and flags, grants
 * location permissions, selects the tab and finds its fragment; row and shown locate rows by their
 * string resource, and next skips requests until the wanted path arrives. The tests cover the rows
 * each role gets, the printer choice, clocking in and out with and without a permission prompt,
 * and logout with and without a server answer.
 */
package com.ralrevik.patrol.tabfragment;

import static com.ralrevik.TestSupport.clickPositive;
import static com.ralrevik.TestSupport.dialog;
import static com.ralrevik.TestSupport.dialogText;
import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.login;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrevik.AppBase;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;
import com.ralrevik.base.BaseAccount;
import com.ralrevik.base.RecyclerItemObject;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.patrol.stuff.ClockInUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The patrol "me" tab: rows by role, printer choice, clock in/out, logout. */
@RunWith(RobolectricTestRunner.class)
public class TabMyViewTest {

    /**
     * A success answer with data 5, reused wherever only success matters: sign-in, report
     * frequency and logout.
     */
    private static final String OK = "{\"code\":\"200\",\"data\":5}";

    /**
     * Keyed by the last path segment; tests add entries after open, and the dispatcher reads the
     * map on each request, so later entries still apply.
     */
    private final Map<String, String> answers = new HashMap<>();
    private MockWebServer server;
    private PatrolActivity activity;
    private TabMyView tab;

    private BaseAccount open(String position, boolean admin, boolean dispatch) throws Exception {
        // Two of the three records have status 0, which rowsFollowTheRole expects to see as a
        // badge of 2 on the dispatch-record row.
        answers.put("getDispatchRecord", "{\"code\":\"200\",\"data\":[{\"status\":\"0\"},{\"status\":\"0\"},{\"status\":\"1\"}]}");
        server = server();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String body = answers.get(path.substring(path.lastIndexOf('/') + 1));
                // Any segment without an answer gets HTTP 500, which the second logout test relies
                // on for its failure path.
                return body == null ? new MockResponse().setResponseCode(500) : json(body);
            }
        });
        BaseAccount account = login(position, admin, dispatch);
        shadowOf(AppBase.getInstance()).grantPermissions(ClockInUtils.NEED_PERMISSIONS);
        activity = Robolectric.buildActivity(PatrolActivity.class).setup().get();
        activity.<BottomNavigationView>findViewById(R.id.navigation).setSelectedItemId(R.id.navigation_me);
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabMyView) tab = (TabMyView) f;
        }
        return account;
    }

    /**
     * Finds a row by comparing its title with the string resource; it returns null when that row
     * is absent, which assertRows uses to check absence.
     */
    private RecyclerItemObject row(int title) {
        for (MultiItemEntity item : tab.dataList()) {
            if (activity.getString(title).equals(((RecyclerItemObject) item).title)) return (RecyclerItemObject) item;
        }
        return null;
    }

    /**
     * Scrolls the row into view and idles the main looper so the RecyclerView has bound a holder
     * at that position before its view is returned.
     */
    private View shown(int title) {
        int i = tab.dataList().indexOf(row(title));
        RecyclerView list = tab.getRecyclerView();
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Requests are taken in arrival order and skipped until one ends with the path, since the tab
     * also sends other calls such as getDispatchRecord.
     */
    private RecordedRequest next(String path) throws InterruptedException {
        RecordedRequest request;
        do {
            request = take(server);
        } while (!request.getPath().endsWith(path));
        return request;
    }

    private void logout() throws InterruptedException {
        shown(R.string.logout).performClick();
        clickPositive();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertRows(boolean dispatch, boolean team, boolean clients) {
        assertNotNull(row(R.string.my_statistics));
        assertEquals(dispatch, row(R.string.dispatch_record) != null);
        assertEquals(team, row(R.string.team_members) != null);
        assertEquals(clients, row(R.string.merchant_client) != null);
        assertEquals(clients, row(R.string.shigong_client) != null);
    }

    @Test
    public void rowsFollowTheRole() throws Exception {
        open("巡查员", false, true);
        assertEquals("巡查员：张三", tab.label_NickName.getText().toString());
        assertRows(true, false, false);
        until(() -> row(R.string.dispatch_record).iBadgeNumber == 2);
        // open runs again within the same test, replacing server, activity and tab, so each role
        // is checked on a freshly built tab.
        open("巡查员", true, false);
        assertRows(false, true, false);
        open("超级管理员", false, false);
        assertRows(false, false, true);
    }

    @Test
    public void printerChoiceIsSavedAndShown() throws Exception {
        open("巡查员", false, false);
        shown(R.string.printer_choose).performClick();
        // Item 1 of the chooser dialog must be stored as 1 under key_printer_choose and then shown
        // on the row as 蓝牙打印机.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(1, AppBase.getInstance().getAppDatabase().getInt("key_printer_choose", -1));
        TextView value = shown(R.string.printer_choose).findViewById(R.id.setting_value_label);
        assertEquals("蓝牙打印机", value.getText().toString());
    }

    @Test
    public void clockInThenOut() throws Exception {
        BaseAccount account = open("巡查员", false, false);
        answers.put("signIn", OK);
        answers.put("appUserGPSReportFrequency", OK);
        // The first click signs in with signType=0, and the timer must come on with the button
        // reading 签出; the second sends signType=1, turns the button back to 签到 and stops the
        // timer.
        tab.mClockIn.performClick();
        assertTrue(next("/app/appOperate/signIn").getBody().readUtf8().contains("signType=0"));
        until(() -> AppBase.getInstance().getClockIn().isTimerON());
        assertEquals("签出", tab.mClockIn.getText().toString());
        assertTrue(account.IsClockIn());

        tab.mClockIn.performClick();
        assertTrue(next("/app/appOperate/signIn").getBody().readUtf8().contains("signType=1"));
        until(() -> !account.IsClockIn());
        assertEquals("签到", tab.mClockIn.getText().toString());
        assertFalse(AppBase.getInstance().getClockIn().isTimerON());
    }

    @Test
    public void clockInGoesOnAfterTheLocationPrompt() throws Exception {
        open("巡查员", false, false);
        answers.put("signIn", OK);
        answers.put("appUserGPSReportFrequency", OK);
        // With permissions denied the click asks for them first; the test grants them and returns
        // all zeros, which is PERMISSION_GRANTED, after which sign-in must still be sent.
        shadowOf(AppBase.getInstance()).denyPermissions(ClockInUtils.NEED_PERMISSIONS);
        tab.mClockIn.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(AppBase.getInstance()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertTrue(next("/app/appOperate/signIn").getBody().readUtf8().contains("signType=0"));
    }

    @Test
    public void refusedClockInShowsMsg() throws Exception {
        BaseAccount account = open("巡查员", false, false);
        // A 500 answer's msg appears in a dialog while the button text and the account's clock-in
        // state stay unchanged.
        answers.put("signIn", "{\"code\":\"500\",\"msg\":\"今日已签到\"}");
        tab.mClockIn.performClick();
        until(() -> dialogText().contains("今日已签到"));
        assertEquals("签到", tab.mClockIn.getText().toString());
        assertFalse(account.IsClockIn());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        BaseAccount account = open("巡查员", false, false);
        answers.put("Logout", OK);
        // Clocked in beforehand so the flag's clearing can be seen; logout must send GET to
        // Logout, empty the token and stop a service.
        account.setClockIn(true);
        logout();
        assertEquals("GET", next("/oauth/Logout").getMethod());
        assertEquals("", account.getToken());
        assertFalse(account.IsClockIn());
        assertNotNull(shadowOf(AppBase.getInstance()).getNextStoppedService());
    }

    @Test
    public void logoutClearsTheSessionWhenTheServerFails() throws Exception {
        BaseAccount account = open("巡查员", false, false);
        // No Logout answer is set, so the server replies 500; the token must still be cleared.
        logout();
        assertEquals("", account.getToken());
    }
}
