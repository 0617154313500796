/*
 * Fetches an order's image URLs from the patrol server and hands them to a callback. Both methods
 * post the order ID to the same endpoint, with the current account token as Authorization. They
 * differ only in the type body parameter: "1" for entry images and "2" for evidence. The listener
 * gets an empty list when the reply code is not "200" or data is missing. It gets null only when
 * the request itself fails, so callers can tell a failed request from an order with no images.
 */
package com.ralrevik.patrol.datamanager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDataRepository
{
    public static void getEnterImages(String id, final OnDataChangedListener listener)
    {
        // The token is read from the current account each time a request is built.
        String token = AppBase.getInstance().getAccount().getToken();

        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + "/app/appParking/getImagesByPid")
                .addHeaders("Authorization", token)
                .addBodyParameter("orderId", id)
                .addBodyParameter("type", String.valueOf(1))
                .build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Tools.print("xy", "/app/appParking/getImagesByPid" + response.toString());

                List<String> imageURLs = new ArrayList<>();

                if (response.optString("code").equals("200")) {

                    JSONArray array = response.optJSONArray("data");
                    if (array != null && array.length() > 0) {

                        // Walks data from last to first, so the list is in reverse server order:
                        // ["a","b","c"] yields c, b, a.
                        for (int i=(array.length() - 1); i>=0; i--) {

                            String imageURL =  array.optString(i);
                            // Empty entries are dropped here, unlike in getEvidenceImages, which
                            // keeps them.
                            if (imageURL.length() > 0) {
                                imageURLs.add(imageURL);
                            }
                        }
                    }
                }

                if (listener != null)
                    listener.onDataChange(imageURLs);
            }

            @Override
            public void onError(ANError anError)
            {
                // null, not an empty list, marks a failed request.
                if (listener != null)
                    listener.onDataChange(null);
            }
        });
    }

    public static void getEvidenceImages(String id, final OnDataChangedListener listener){

        String token = AppBase.getInstance().getAccount().getToken();

        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + "/app/appParking/getImagesByPid")
                .addHeaders("Authorization", token)
                .addBodyParameter("orderId", id)
                .addBodyParameter("type", String.valueOf(2))
                .build().getAsJSONObject(new JSONObjectRequestListener()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Tools.print("xy", "/app/appParking/getImagesByPid" + response.toString());

                List<String> imageURLs = new ArrayList<>();

                if (response.optString("code").equals("200")) {

                    JSONArray array = response.optJSONArray("data");
                    if (array != null && array.length() > 0) {
                        // Uses the same reversal as getEnterImages, but empty strings from the
                        // array are added too.
                        for (int i=(array.length() - 1); i>=0; i--) {
                            imageURLs.add(array.optString(i));
                        }
                    }
                }

                if (listener != null)
                    listener.onDataChange(imageURLs);
            }

            @Override
            public void onError(ANError anError)
            {
                if (listener != null)
                    listener.onDataChange(null);
            }
        });
    }

    /**
     * Callback shared by both requests; objects is null on request failure and otherwise a list
     * that may be empty.
     */
    public interface OnDataChangedListener{
        void onDataChange(List<String> objects);
    }
}
