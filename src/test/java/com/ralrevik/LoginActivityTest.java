/*
 * Robolectric tests that drive LoginActivity through its fields, button and menu, with a
 * MockWebServer playing the back end, plus the dialog AppBase shows when a session expires. Each
 * network test queues JSON answers in the order the activity asks for them, clicks sign-in, then
 * pumps the main looper with until for the expected screen or dialog. take then reads the requests
 * in arrival order to check method, path, form fields and headers.
 */
package com.ralrevik;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Logging in, and the session-expired dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by open, so the helpers and the assertions read the same instance.
     */
    private LoginActivity activity;

    @Before
    public void grant() {
        // The permissions LoginActivity asks for are already granted, so no prompt waits for an
        // answer.
        shadowOf(AppBase.getInstance()).grantPermissions(Constants.ALL_PERMISSIONS);
    }

    private LoginActivity open() {
        return activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and returns the button without clicking, so a test can check its enabled
     * state or click it.
     */
    private Button signIn(String name, String password) {
        ((EditText) activity.findViewById(R.id.login_user_phone)).setText(name);
        ((EditText) activity.findViewById(R.id.login_user_password)).setText(password);
        return activity.findViewById(R.id.login_sign_in_button);
    }

    /**
     * Answers are queued before the click because the activity sends its first request as soon as
     * the button is pressed.
     */
    private MockWebServer loginWith(String... answers) throws Exception {
        MockWebServer server = server();
        for (String answer : answers) server.enqueue(json(answer));
        open();
        signIn("zs", "123456").performClick();
        return server;
    }

    @Test
    public void buttonNeedsBothFields() {
        open();
        // The button stays disabled until both name and password are non-empty.
        assertFalse(signIn("zs", "").isEnabled());
        assertFalse(signIn("", "1").isEnabled());
        assertTrue(signIn("zs", "1").isEnabled());
    }

    @Test
    public void loginFetchesProfileAndOpensPatrolMain() throws Exception {
        MockWebServer server = loginWith("{\"code\":\"200\",\"data\":{\"token\":\"t9\"}}",
                "{\"code\":\"200\",\"data\":{\"userInfo\":{\"userId\":\"u1\",\"positionIds\":[{\"name\":\"巡查员\"}]}}}");
        Intent[] next = new Intent[1];
        // The next screen opens only after both answers arrive, so the looper is pumped until a
        // start is recorded.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PatrolActivity.class.getName(), next[0].getComponent().getClassName());
        RecordedRequest login = take(server);
        // The first request is the form POST to Login; the second, checked below, fetches
        // CurrentUser.
        assertEquals("POST //oauth/Login", login.getMethod() + " " + login.getPath());
        String body = login.getBody().readUtf8();
        // The password is sent as the hex digest the MD5 helper gives for the typed "123456", not
        // as plain text.
        assertTrue(body, body.contains("username=zs") && body.contains("password=e14fcd72fc01736928c70c08a0328de5"));
        RecordedRequest user = take(server);
        assertEquals("GET //oauth/CurrentUser", user.getMethod() + " " + user.getPath());
        // The token from the Login answer is sent as the bare Authorization header, with no scheme
        // in front.
        assertEquals("t9", user.getHeader("Authorization"));
    }

    @Test
    public void refusalShowsServerMessage() throws Exception {
        // A non-200 code puts the server's msg into a dialog.
        loginWith("{\"code\":\"401\",\"msg\":\"密码错误\"}");
        until(() -> dialogText().contains("密码错误"));
    }

    @Test
    public void profileWithoutPositionHasNoRights() throws Exception {
        // A profile without positionIds logs in but ends in the 账户无任何权限 dialog.
        loginWith("{\"code\":\"200\",\"data\":{\"token\":\"t9\"}}", "{\"code\":\"200\",\"data\":{\"userInfo\":{\"userId\":\"u1\"}}}");
        until(() -> dialogText().contains("账户无任何权限"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedNameAndPasswordAreFilledIn() {
        // Stored before open, so the fields start filled and the button enabled without typing.
        AppBase.getInstance().getAccount().setLoginName("zs");
        AppBase.getInstance().getAccount().setPassword("pw");
        open();
        assertEquals("zs", ((EditText) activity.findViewById(R.id.login_user_phone)).getText().toString());
        assertEquals("pw", ((EditText) activity.findViewById(R.id.login_user_password)).getText().toString());
        assertTrue(activity.findViewById(R.id.login_sign_in_button).isEnabled());
    }

    @Test
    public void setServerMenuStoresTestServer() {
        shadowOf(open()).clickMenuItem(R.id.set_server);
        ArrayList<View> input = new ArrayList<>();
        // The set_server dialog's input is found by the built-in domain it shows as its current
        // value.
        dialog().getWindow().getDecorView().findViewsWithText(input, BuildConfig.BASE_DOMAIN, View.FIND_VIEWS_WITH_TEXT);
        ((EditText) input.get(0)).setText("http://localhost:9000");
        clickPositive();
        // Stored exactly as typed, with no slash added.
        assertEquals("http://localhost:9000", AppBase.getInstance().getAppDatabase().getString("TestServer", ""));
    }

    @Test
    public void expiredSessionDialogReturnsToLogin() throws Exception {
        // Clocked in first so the test can show that going back to login clears the clock-in flag
        // as well as the token.
        login("巡查员", false, false).setClockIn(true);
        ConstructionActivity current = Robolectric.buildActivity(ConstructionActivity.class).setup().get();
        AppBase.getInstance().backToLogin(current);
        assertTrue(dialogText().contains("登录已过期"));
        clickPositive();
        // The positive click starts LoginActivity from the current screen, and the account is left
        // with an empty token and no clock-in.
        assertEquals(LoginActivity.class.getName(), shadowOf(current).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppBase.getInstance().getAccount().getToken());
        assertFalse(AppBase.getInstance().getAccount().IsClockIn());
    }
}
