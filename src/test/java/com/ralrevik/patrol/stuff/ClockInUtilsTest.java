/*
 * Drives the app's location reporter against a mock HTTP server: a start first posts to the
 * frequency endpoint, then a timer posts the simulated GPS fix to the track endpoint. The two
 * answers are queued in the order those requests are expected. Stopping and destroying must each
 * turn the timer off.
 */
package com.ralrevik.patrol.stuff;

import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.login;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ralrevik.AppBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Location reporting fetches its frequency, then posts the latest fix; stop ends it. */
@RunWith(RobolectricTestRunner.class)
public class ClockInUtilsTest {

    @Test
    public void reportsTheLatestFixUntilStopped() throws Exception {
        AppBase app = AppBase.getInstance();
        MockWebServer server = server();
        // Served in queue order: the first answer, with data 10, goes to the frequency request and
        // the second to the track report.
        server.enqueue(json("{\"code\":\"200\",\"data\":10}"));
        server.enqueue(json("{\"code\":\"200\"}"));
        login("巡查员", false, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ClockInUtils clockIn = app.getClockIn();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.25);
        fix.setLatitude(22.5);
        fix.setTime(System.currentTimeMillis());
        // Set before the start, so the GPS provider already holds this fix when reporting begins.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        clockIn.startReportLocation();
        RecordedRequest frequency = take(server);
        assertEquals("POST", frequency.getMethod());
        assertTrue(frequency.getPath().endsWith("/app/appOperate/appUserGPSReportFrequency"));
        until(clockIn::isTimerON);

        RecordedRequest report = take(server);
        assertTrue(report.getPath().endsWith("/app/appOperate/reportTrack"));
        String body = report.getBody().readUtf8();
        assertTrue(body, body.contains("longitude=113.25") && body.contains("latitude=22.5"));

        clockIn.stopReportLocation();
        assertFalse(clockIn.isTimerON());

        // A second start is expected to turn the timer on at once, with no further answer queued;
        // destroy must then turn it off just as stop does.
        clockIn.startReportLocation();
        assertTrue(clockIn.isTimerON());
        clockIn.destroy();
        assertFalse(clockIn.isTimerON());
    }
}
