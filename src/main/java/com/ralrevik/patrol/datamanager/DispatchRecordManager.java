/*
 * One lazily created instance holds the signed-in patrol's dispatch records as a JSON array.
 * reloadData fetches them with the account token as the Authorization header and replaces the
 * array on success. It then notifies the registered listener and the call's own callback.
 * getUnhandleCount counts records in whatever array is currently held.
 */
package com.ralrevik.patrol.datamanager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the dispatch records of the signed-in patrol and tells one listener when they change.
 */
public final class DispatchRecordManager {

    public interface OnDatasetChanged {
        void onDispatchChanged();
    }

    /**
     * The array starts empty, so getUnhandleCount returns 0 before the first successful load.
     */
    private JSONArray records = new JSONArray();
    /**
     * Only one listener is held; setting another replaces it.
     */
    private OnDatasetChanged mListener;

    DispatchRecordManager(){
    }

    private static volatile DispatchRecordManager mInstance;
    public static DispatchRecordManager getInstance(){
        if (mInstance == null){
            synchronized (DispatchRecordManager.class){
                if (mInstance == null)
                    mInstance = new DispatchRecordManager();
            }
        }
        return mInstance;
    }

    /**
     * Passing null removes the listener.
     */
    public void setOnDatasetChangedListener(OnDatasetChanged listener){
        mListener = listener;
    }

    /**
     * Only a 200 answer replaces the records and notifies. Any other code or a network error
     * keeps the records already held and notifies nobody.
     */
    public void reloadData(final OnDatasetChanged callback){
        String token = AppBase.getInstance().getAccount().getToken();
        Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL() + "/app/appOperate/getDispatchRecord")
                .addHeaders("Authorization", token)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // optString turns a numeric code into text, so both 200 and "200" count as
                // success.
                if (!response.optString("code").equals("200")) {
                    Tools.print("xy", "/app/appOperate/getDispatchRecord " + response.optString("msg"));
                    return;
                }
                JSONArray data = response.optJSONArray("data");
                // A missing or non-array "data" field clears the records instead of keeping the
                // old ones, and the count becomes 0.
                records = data != null ? data : new JSONArray();
                // The registered listener is told first, then the callback passed to this call.
                if (mListener != null)
                    mListener.onDispatchChanged();
                if (callback != null)
                    callback.onDispatchChanged();
            }

            @Override
            public void onError(ANError anError) {
                // A network failure is only logged; the callback is never called.
                Tools.print("xy", String.format("Error Code = %d", anError.getErrorCode()));
            }
        });
    }

    /**
     * Records whose status is "0" are the unhandled ones.
     */
    public int getUnhandleCount(){
        int count = 0;
        for (int i = 0; i < records.length(); i++) {
            // Entries that are not JSON objects are skipped. For example, records with status "0",
            // "1" and "0" give a count of 2.
            JSONObject record = records.optJSONObject(i);
            if (record != null && record.optString("status").equals("0"))
                count++;
        }
        return count;
    }
}
