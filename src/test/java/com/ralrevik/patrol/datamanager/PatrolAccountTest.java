/*
 * Builds PatrolAccount over the "patrol_account" preferences and checks that a second instance
 * over the same preferences reads back what the first parsed from a user JSON object.
 */
package com.ralrevik.patrol.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrevik.base.AccountType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account read from CurrentUser and kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class PatrolAccountTest {
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("patrol_account", Context.MODE_PRIVATE);

    /**
     * Each position is an object with a "name", matching the position names AccountType looks up.
     */
    private static JSONObject user(String managerType, String... positions) throws Exception {
        JSONArray array = new JSONArray();
        for (String name : positions) array.put(new JSONObject().put("name", name));
        return new JSONObject().put("userId", "u7").put("managerType", managerType)
                .put("dispatchStatus", true).put("positionIds", array);
    }

    @Test
    public void parsedAccountSurvivesRestart() throws Exception {
        PatrolAccount account = new PatrolAccount(pref);
        account.setToken("t9");
        // With both the construction and merchant names listed, the account is expected to read
        // back as CONSTRUCTION.
        account.getFromJSON(user("1", "施工员", "商户"));
        PatrolAccount restarted = new PatrolAccount(pref);
        assertEquals(AccountType.CONSTRUCTION, restarted.getAccountType());
        // managerType "1" gives an admin account; the other test shows "2" does not.
        assertTrue(restarted.IsAdmin());
        assertTrue(restarted.IsDispatchON());
        assertEquals("t9", restarted.getToken());
        assertEquals("u7", restarted.getID());
    }

    @Test
    public void emptyPositionsKeepTypeAndOtherManagerTypeIsNoAdmin() throws Exception {
        PatrolAccount account = new PatrolAccount(pref);
        account.setAccountType(AccountType.PATROL);
        // An empty positionIds array leaves the type set before parsing in place.
        account.getFromJSON(user("2"));
        assertEquals(AccountType.PATROL, new PatrolAccount(pref).getAccountType());
        assertFalse(account.IsAdmin());
    }
}
