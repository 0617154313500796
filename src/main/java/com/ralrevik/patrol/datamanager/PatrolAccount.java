/*
 * Fills the inherited account fields from a login JSON object and then persists them through
 * updateDatabase. Missing keys become empty strings or false through the opt getters.
 */
package com.ralrevik.patrol.datamanager;

import android.content.SharedPreferences;

import com.ralrevik.base.AccountType;
import com.ralrevik.base.BaseAccount;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatrolAccount extends BaseAccount {


    public PatrolAccount(SharedPreferences pref){
        super(pref);
    }

    @Override
    public void getFromJSON(JSONObject json) {

        ID = json.optString("userId");
        account = json.optString("userAccount");
        nickName = json.optString("userName");
        // Only the string "1" makes the user an admin; any other value, including a missing key,
        // gives 0.
        isAdmin = json.optString("managerType").equals("1") ? 1 : 0;
        gender = json.optString("gender");

        isValid = json.optString("isValid");
        status = json.optString("status");
        createdTime = json.optString("createdTime");
        modifiedTime = json.optString("modifiedTime");

        isClockIn = json.optBoolean("signInStatus") ? 1 : 0 ;
        isDispatchON = json.optBoolean("dispatchStatus", false);

        // Only the first positionIds entry sets the account type, by its name; with no entries the
        // type is left unchanged.
        JSONArray array = json.optJSONArray("positionIds");
        if (array != null && array.length()>0) {
            JSONObject object = array.optJSONObject(0);
            setAccountType(AccountType.getAccountType(object.optString("name")));
        }
        updateDatabase();
    }

}
