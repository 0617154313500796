/*
 * Robolectric tests of SplashActivity's routing by stored session, position and check-in answer.
 * Each test prepares the account with TestSupport.login and, where the splash asks the server, a
 * MockWebServer with the answer queued, then launches the splash and checks which activity it
 * starts. launch pumps the main looper until a start appears, so any request the splash makes
 * first has been answered before the asserts run.
 */
package com.ralrevik;

import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.login;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.MerchantActivity;
import com.ralrevik.patrol.PatrolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;

/** The launcher routes by the stored session, account type and check-in answer. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void patrolWithCheckInAnswerGoesToPatrolMainClockedIn() throws Exception {
        MockWebServer server = server();
        // A check-in answer of data true; the test expects it to set the clock-in flag.
        server.enqueue(json("{\"code\":\"200\",\"data\":true}"));
        login("巡查员", false, false);
        assertEquals(PatrolActivity.class.getName(), launch().getComponent().getClassName());
        // The check-in query carries the token that login stored.
        assertEquals("tok", take(server).getHeader("Authorization"));
        assertTrue(AppBase.getInstance().getAccount().IsClockIn());
    }

    @Test
    public void noTokenGoesToLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void refusedCheckInClearsTokenAndGoesToLogin() throws Exception {
        MockWebServer server = server();
        // One answer is queued per pass, and both a 600 and a 500 code must clear the token and
        // lead to login.
        for (String code : new String[] {"600", "500"}) {
            server.enqueue(json("{\"code\":\"" + code + "\",\"msg\":\"x\"}"));
            login("巡查员", false, false);
            assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
            assertEquals("", AppBase.getInstance().getAccount().getToken());
        }
    }

    @Test
    public void unreachableServerGoesToPatrolMainClockedOut() throws Exception {
        // Shut down at once, so the stored TestServer points at a port that refuses connections.
        server().shutdown();
        login("巡查员", false, false).setClockIn(true);
        assertEquals(PatrolActivity.class.getName(), launch().getComponent().getClassName());
        // When the server cannot be reached, a stored clock-in is cleared instead of kept.
        assertFalse(AppBase.getInstance().getAccount().IsClockIn());
    }

    @Test
    public void otherTypesGoToTheirMainScreens() throws Exception {
        login("商户", false, false);
        assertEquals(MerchantActivity.class.getName(), launch().getComponent().getClassName());
        // Work mode 4 is what ConstructionActivity stores (see MerchantActivityTest); with it a
        // super admin lands on the construction screen.
        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key", 4).commit();
        login("超级管理员", false, false);
        assertEquals(ConstructionActivity.class.getName(), launch().getComponent().getClassName());
    }
}
