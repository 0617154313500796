package com.ralrevik;

import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.login;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralrevik.patrol.PatrolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;

/** J1: the launcher routes by the stored session. */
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
        server.enqueue(json("{\"code\":\"200\",\"data\":true}"));
        login("巡查员", false, false);
        assertEquals(PatrolActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("tok", take(server).getHeader("Authorization"));
        assertTrue(AppBase.getInstance().getAccount().IsClockIn());
    }

    @Test
    public void noTokenGoesToLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }
}
