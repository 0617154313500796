/*
 * Robolectric tests for DeviceDetailFragment, hosted in ContainerActivity. Each test queues a JSON
 * answer on a MockWebServer, then attaches the fragment. It checks that the fragment asks for the
 * device by park space ID and lists every field of the answer. Codes other than "200" show a
 * dialog instead.
 */
package com.ralrevik.patrol.fragments;

import static com.ralrevik.TestSupport.dialogText;
import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.login;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ralrevik.ContainerActivity;
import com.ralrevik.R;
import com.ralrevik.base.RecyclerItemObject;
import com.ralrevik.patrol.datamodel.DeviceObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockWebServer;

/** The device details of a park space. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailFragmentTest {
    /**
     * The eleven device fields, in the order the rows are expected; row i+1 of the list must hold
     * the value of KEYS[i].
     */
    private static final String[] KEYS = {"imei", "parkSpaceNumber", "versionNumber", "phoneCardNumber", "operator",
            "reportLogTime", "deviceEnergy", "deviceSignal", "deviceStatus", "onlineState", "heart"};

    private DeviceDetailFragment show(MockWebServer server, String answer) throws Exception {
        // Queued before the fragment starts, because creating the fragment sends the request that
        // takes this answer.
        server.enqueue(json(answer));
        login("巡查员", false, false);
        Bundle args = new Bundle();
        args.putString("key_ParkSpaceNumber", "A-01");
        args.putString("key_ParkSpaceID", "p9");
        DeviceDetailFragment fragment = DeviceDetailFragment.newInstance(args);
        fragment.setDevice(new DeviceObject());
        Intent intent = new Intent().putExtra("FragmentClass", SearchFragment.class.getName());
        ContainerActivity host = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // commitNow attaches the fragment at once, so the request it sends is already recorded
        // when take reads it.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container_frame, fragment).commitNow();
        // The id comes from key_ParkSpaceID ("p9"), not from the park space number "A-01".
        assertEquals("//app/appOperate/getDeviceMessage?id=p9", take(server).getPath());
        return fragment;
    }

    @Test
    public void listsTheDeviceOfTheParkSpace() throws Exception {
        JSONObject device = new JSONObject();
        // Each value is its key plus "-v", for example "imei-v", so every row can be matched to
        // its field.
        for (String key : KEYS) device.put(key, key + "-v");
        DeviceDetailFragment fragment = show(server(), "{\"code\":\"200\",\"data\":" + device + "}");
        // The answer arrives asynchronously, so this waits until more than two rows are laid out.
        until(() -> fragment.getRecyclerView().getChildCount() > 2);
        // 1 + 11 = 12 items: one leading item comes before the eleven field rows.
        assertEquals(1 + KEYS.length, fragment.dataList().size());
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i] + "-v", ((RecyclerItemObject) fragment.dataList().get(i + 1)).value);
        }
        // Child 0 is the leading item, so child 1 is the first field row, imei.
        TextView firstValue = fragment.getRecyclerView().getChildAt(1).findViewById(R.id.setting_value_label);
        assertEquals("imei-v", firstValue.getText().toString());
    }

    @Test
    public void expiredSessionAndOtherCodesShowDialogs() throws Exception {
        MockWebServer server = server();
        // Code "600" gives the dialog saying that the login has expired.
        show(server, "{\"code\":\"600\"}");
        until(() -> dialogText().contains("登录已过期"));
        // Reuses the same server with a new answer; any other code shows the answer's msg in a
        // dialog.
        show(server, "{\"code\":\"500\",\"msg\":\"设备不存在\"}");
        until(() -> dialogText().contains("设备不存在"));
    }
}
