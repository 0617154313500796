/*
 * Checks the screen that shows one member's trail for the current day. It posts the member id with
 * the day's first and last second to the track endpoint, then places the points on the map as
 * markers joined by one dotted line and lists them in the drawer. Every test builds the activity
 * through start, which answers its first request. The other tests cover a failed fetch for a
 * chosen date, an empty day and an expired session.
 */
package com.ralrevik.patrol.stuff;

import static com.ralrevik.TestSupport.clickPositive;
import static com.ralrevik.TestSupport.dialogText;
import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.login;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A member's trail for today on the map and in the drawer list. */
@RunWith(RobolectricTestRunner.class)
public class TrailActivityTest {

    /**
     * Shared setup: logs in, gives map privacy consent, builds the activity with member m7 as an
     * extra, and only then queues the answer for its first track request.
     */
    private TrailActivity start(MockWebServer server, String answer) throws Exception {
        login("巡查员", true, false);
        MapsInitializer.updatePrivacyShow(null, true, true);
        MapsInitializer.updatePrivacyAgree(null, true);
        Intent intent = new Intent().putExtra("member_id", "m7").putExtra("member_name", "李四");
        TrailActivity activity = Robolectric.buildActivity(TrailActivity.class, intent).setup().get();
        // the answer is held back until the first frame has built the options menu
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.enqueue(json(answer));
        return activity;
    }

    /**
     * Builds point i at latitude 30.i and longitude 120.i with time 08:0i, so point(2) gives 30.2,
     * 120.2, 路2 and 08:02; only a single digit keeps the time well formed.
     */
    private static String point(int i) {
        return "{\"latitude\":30." + i + ",\"longitude\":120." + i + ",\"address\":\"路" + i + "\",\"time\":\"08:0" + i + "\"}";
    }

    @Test
    public void drawsTodaysPointsNewestRedWithDottedLineAndList() throws Exception {
        MockWebServer server = server();
        TrailActivity activity = start(server, "{\"code\":\"200\",\"data\":[" + point(1) + "," + point(2) + "," + point(3) + "]}");
        RecordedRequest request = take(server);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The form body is URL-decoded so the space between date and clock time in startTime and
        // endTime can be matched as plain text.
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        assertEquals("//app/appOperate/getTrack", request.getPath());
        assertTrue(body, body.contains("userId=m7") && body.contains("startTime=" + today + " 00:00:00")
                && body.contains("endTime=" + today + " 23:59:59"));

        AMap map = ((MapView) activity.findViewById(R.id.mapview_id)).getMap();
        until(() -> map.getMarkers().size() == 3);
        // Markers keep the order of the data, so index 2 is point 3, the newest: only it gets hue
        // 0 (red), while the other two get 240 (blue).
        float[] hues = new float[3];
        for (int i = 0; i < 3; i++) hues[i] = map.getMarkers().get(i).getIcon().getHue();
        assertEquals("[240.0, 240.0, 0.0]", Arrays.toString(hues));
        LatLng[] points = {new LatLng(30.1, 120.1), new LatLng(30.2, 120.2), new LatLng(30.3, 120.3)};
        assertEquals(1, map.getPolylines().size());
        PolylineOptions line = map.getPolylines().get(0);
        // The line joins all three points in data order, and the camera ends centred on the last
        // one.
        assertTrue(line.isDottedLine());
        assertEquals(Arrays.asList(points), line.getPoints());
        assertEquals(points[2], map.getCameraPosition().target);

        ListAdapter list = ((ListView) activity.findViewById(R.id.trail_list)).getAdapter();
        // Four rows: a leading 全部 row for the whole day, then one per point, labelled with its
        // 1-based number and time, so row 3 reads 3. 08:03.
        assertEquals(4, list.getCount());
        assertEquals("全部", ((Map<?, ?>) list.getItem(0)).get("time"));
        assertEquals("3. 08:03", ((Map<?, ?>) list.getItem(3)).get("time"));
    }

    @Test
    public void failedFetchForAnotherDayEmptiesTheDrawerList() throws Exception {
        MockWebServer server = server();
        TrailActivity activity = start(server, "{\"code\":\"200\",\"data\":[" + point(1) + "]}");
        ListView list = activity.findViewById(R.id.trail_list);
        // One point gives two rows, the 全部 row plus the point; waiting for that ensures the first
        // answer is used before the failure is queued.
        until(() -> list.getCount() == 2);
        server.enqueue(json("{\"code\":\"500\",\"msg\":\"查询失败\"}"));
        // Picking a date from the menu and confirming the picker sends a second fetch, which gets
        // the 500 answer; its msg must reach a dialog and the list must lose every row, the 全部 row
        // included.
        shadowOf(activity).clickMenuItem(R.id.date_chooser);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> dialogText().contains("查询失败"));
        assertEquals(0, list.getCount());
    }

    @Test
    public void emptyDayShowsNoDataDialog() throws Exception {
        TrailActivity activity = start(server(), "{\"code\":\"200\",\"data\":[]}");
        until(() -> dialogText().contains("该日没有轨迹数据"));
        assertEquals(0, ((ListView) activity.findViewById(R.id.trail_list)).getAdapter().getCount());
    }

    @Test
    public void expiredSessionLeadsBackToLogin() throws Exception {
        // Code 600 counts as an expired session: the dialog's positive button must start
        // LoginActivity.
        TrailActivity activity = start(server(), "{\"code\":\"600\",\"msg\":\"登录已过期\"}");
        until(() -> dialogText().contains("登录已过期，请重新登录"));
        clickPositive();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
