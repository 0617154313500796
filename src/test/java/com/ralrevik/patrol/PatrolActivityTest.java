/*
 * Drives PatrolActivity under Robolectric against a MockWebServer whose dispatcher answers the
 * dispatch-record path with three records and every other path with a body whose data is 10. Each
 * test goes through start, which logs in with the patrol position name, optionally grants the
 * clock-in permissions and marks the account clocked in, and then builds the activity through
 * setup. The tests check the tab titles and visible fragments, the ContainerActivity intents that
 * name a fragment class, the message service start, the badge count on the "me" tab and the
 * location reporting timer.
 */
package com.ralrevik.patrol;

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
import android.view.View;

import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;
import com.ralrevik.base.AccountType;
import com.ralrevik.patrol.fragments.CreateOrderFragment;
import com.ralrevik.patrol.fragments.SearchFragment;
import com.ralrevik.patrol.stuff.ClockInUtils;
import com.ralrevik.utils.RabbitMQService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The patrol main screen, its tabs, pages, badge, message service and reporting start. */
@RunWith(RobolectricTestRunner.class)
public class PatrolActivityTest {

    /**
     * Two of the three records have status "0", and the badge test expects exactly that count, 2.
     */
    private static final String RECORDS = "{\"code\":\"200\",\"data\":[{\"status\":\"0\"},{\"status\":\"1\"},{\"status\":\"0\"}]}";

    /**
     * Set by start, so tests can read the requests the activity made through take.
     */
    private MockWebServer server;

    /**
     * Permissions and the clocked-in flag must be set before the activity is built, since setup
     * runs through resume, where reporting is expected to begin.
     */
    private PatrolActivity start(boolean clockedIn) throws Exception {
        server = server();
        // A dispatcher rather than queued answers, so every request gets a reply however many the
        // activity makes and in whatever order.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return json(request.getPath().endsWith("getDispatchRecord") ? RECORDS
                        : "{\"code\":\"200\",\"data\":10}");
            }
        });
        // "巡查员" is the position name AccountType maps to PATROL.
        login("巡查员", false, true);
        if (clockedIn) {
            shadowOf(AppBase.getInstance()).grantPermissions(ClockInUtils.NEED_PERMISSIONS);
            AppBase.getInstance().getAccount().setClockIn(true);
        }
        return Robolectric.buildActivity(PatrolActivity.class).setup().get();
    }

    /**
     * Consumes one started intent per call, checks that it targets ContainerActivity, and returns
     * its FragmentClass extra, the class ContainerActivity instantiates by reflection.
     */
    private String opened(PatrolActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("FragmentClass");
    }

    @Test
    public void tabsShowTheirFragmentAndTitle() throws Exception {
        PatrolActivity activity = start(false);
        // PATROL's ordinal is 2 (UNKNOWN 0, SUPER 1, PATROL 2), the value the patrol screen
        // stores.
        assertEquals(AccountType.PATROL.ordinal(), AppBase.getInstance().getAppDatabase().getInt("work_mode_key", -1));
        activity.mTabNavigation.setSelectedItemId(R.id.navigation_order);
        assertEquals("订单", activity.mTitleLabel.getText().toString());
        activity.mTabNavigation.setSelectedItemId(R.id.navigation_me);
        // Runs the show and hide transactions the tab switch queued, so isVisible reflects the new
        // tab.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.mTabMy.isVisible());
        assertFalse(activity.mTabOrder.isVisible() || activity.mTabPark.isVisible());
        assertEquals("我的", activity.mTitleLabel.getText().toString());
        assertEquals(View.GONE, activity.mSearchView.getVisibility());
    }

    @Test
    public void createOrderAndSearchOpenTheirPages() throws Exception {
        PatrolActivity activity = start(false);
        // The create-order item opens a page instead of staying selected, and the selection falls
        // back to the park tab with title "车位".
        activity.mTabNavigation.setSelectedItemId(R.id.navigation_create_order);
        assertEquals(CreateOrderFragment.class.getName(), opened(activity));
        assertEquals("车位", activity.mTitleLabel.getText().toString());
        assertEquals(R.id.navigation_park, activity.mTabNavigation.getSelectedItemId());
        activity.findViewById(R.id.main_search).performClick();
        assertEquals(SearchFragment.class.getName(), opened(activity));
    }

    @Test
    public void resumeStartsMessagesAndBadgesUnhandledDispatches() throws Exception {
        PatrolActivity activity = start(false);
        // The service is started on the application, so it is read from the application's shadow
        // rather than the activity's.
        Intent service = shadowOf(AppBase.getInstance()).getNextStartedService();
        assertEquals(RabbitMQService.class.getName(), service.getComponent().getClassName());
        RecordedRequest request = take(server);
        assertEquals("GET", request.getMethod());
        assertTrue(request.getPath().endsWith("/app/appOperate/getDispatchRecord"));
        // The badge is set only after the server's answer arrives off the main thread, hence the
        // wait.
        until(() -> activity.mTabNavigation.getBadge(R.id.navigation_me) != null);
        assertEquals(2, activity.mTabNavigation.getBadge(R.id.navigation_me).getNumber());
    }

    @Test
    public void clockedInResumeStartsReporting() throws Exception {
        AppBase app = AppBase.getInstance();
        start(true);
        until(() -> app.getClockIn().isTimerON());
        // Stops the reporting timer so it does not keep running into later tests.
        app.getClockIn().stopReportLocation();
    }
}
