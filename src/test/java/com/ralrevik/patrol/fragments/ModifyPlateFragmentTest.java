/*
 * Robolectric tests for ModifyPlateFragment, started by ContainerActivity from intent extras. They
 * check how the plate, car type and colour arguments set the plate cells, switches and spinner
 * positions. They also check how the switches and the seventh character change these values. An
 * invalid plate is refused without any request. A scanned plate is posted and the activity
 * finishes with it as its result. A camera photo ends up shown.
 */
package com.ralrevik.patrol.fragments;

import static com.ralrevik.TestSupport.clickPositive;
import static com.ralrevik.TestSupport.dialogText;
import static com.ralrevik.TestSupport.json;
import static com.ralrevik.TestSupport.server;
import static com.ralrevik.TestSupport.take;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockWebServer;

/** Correcting an order's plate, colour and car type. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPlateFragmentTest {
    private ContainerActivity activity;
    private ModifyPlateFragment fragment;

    /**
     * Each call builds a new activity and replaces both fields, so a test may call it several
     * times to check fresh starting states.
     */
    private void start(String plate, String type, String colour) {
        Bundle args = new Bundle();
        args.putString("key_OrderID", "o1");
        args.putString("key_ParkSpaceNumber", "A01");
        args.putString("key_PlateNumber", plate);
        args.putString("k_car_type", type);
        args.putString("k_car_color", colour);
        args.putString("keyTitle", "修改车牌");
        // ContainerActivity creates the fragment named by FragmentClass with FragmentBundle as its
        // arguments and puts it in container_frame, where it is found below.
        Intent intent = new Intent().putExtra("FragmentClass", ModifyPlateFragment.class.getName()).putExtra("FragmentBundle", args);
        activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        fragment = (ModifyPlateFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_frame);
    }

    private TextView cell(int id) {
        return activity.findViewById(id);
    }

    /**
     * Positions, not values: the first is the colour spinner's and the second is the car type
     * spinner's.
     */
    private void assertSelected(int colour, int type) {
        assertEquals(colour, fragment.mColorSpinner.getSelectedItemPosition());
        assertEquals(type, fragment.mCarTypeSpinner.getSelectedItemPosition());
    }

    @Test
    public void eightCharacterPlateStartsAsGreenNewEnergy() {
        start("粤B123456", "2", null);
        // plate_input_7 is the eighth cell, so it is visible and holds the plate's last character
        // "6".
        assertEquals(View.VISIBLE, cell(R.id.plate_input_7).getVisibility());
        assertEquals("6", cell(R.id.plate_input_7).getText().toString());
        assertTrue(fragment.newEnergySwitch.isChecked());
        // Type "2" gives type position 1 here, while "粤BD12345" with the same type starts at
        // position 0 in the third test.
        assertSelected(1, 1);
    }

    @Test
    public void sevenCharacterPlateIsBlueUnlessColourGiven() {
        start("粤B12345", null, null);
        // With seven characters the eighth cell is hidden, and getInputs gives back just those
        // seven.
        assertEquals(View.GONE, cell(R.id.plate_input_7).getVisibility());
        assertEquals("粤B12345", fragment.mPlateNumbInput.getInputs());
        assertSelected(3, 0);
        // Colour "4" moves the colour spinner to position 2. Below, type "12" with an empty colour
        // falls back to 3, 0.
        start("粤B12345", null, "4");
        assertSelected(2, 0);
        start("粤B12345", "12", "");
        assertSelected(3, 0);
    }

    @Test
    public void switchesAndSeventhCharacterSetColourAndType() {
        start("粤BD12345", "2", null);
        assertSelected(1, 0);
        // Turning the yellow switch on turns new energy off and gives colour 0, type 2.
        fragment.yellowPlateSwitch.setChecked(true);
        assertFalse(fragment.newEnergySwitch.isChecked());
        assertSelected(0, 2);
        // plate_input_6 is the seventh cell: "港" turns yellow off (colour 2, type 0), and "学"
        // turns it back on.
        cell(R.id.plate_input_6).setText("港");
        assertFalse(fragment.yellowPlateSwitch.isChecked());
        assertSelected(2, 0);
        cell(R.id.plate_input_6).setText("学");
        assertTrue(fragment.yellowPlateSwitch.isChecked());
    }

    @Test
    public void invalidPlateIsRefusedAndScannedPlateIsSent() throws Exception {
        MockWebServer server = server();
        // This plate is refused: the click shows the invalid plate dialog and the server gets no
        // request.
        start("粤BI2345", null, null);
        activity.findViewById(R.id.modify_confirm_btn).performClick();
        assertTrue(dialogText().contains("车牌信息不合法"));
        assertEquals(0, server.getRequestCount());

        // Request code 1001 with a "card" extra is the scanned plate result; it replaces the plate
        // cells.
        fragment.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("card", "粤A12345F"));
        assertEquals("粤A12345F", fragment.mPlateNumbInput.getInputs());
        server.enqueue(json("{\"code\":\"200\"}"));
        activity.findViewById(R.id.modify_confirm_btn).performClick();
        // OkHttp writes each part's Content-Length header between the name and the value.
        // Collapsing it and the whitespace around it to "=" turns name="orderId", the header and a
        // blank line, then o1, into "orderId"=o1.
        String body = take(server).getBody().readUtf8().replaceAll("\\s*Content-Length: \\d+\\s*", "=");
        assertTrue(body, body.contains("\"orderId\"=o1") && body.contains("\"plate\"=粤A12345F")
                && body.contains("\"carType\"=3") && body.contains("\"carColor\"=3"));
        until(() -> dialogText().contains("车牌信息修正成功"));
        // The success dialog's positive button sets RESULT_OK with the new plate under
        // key_PlateNumber and finishes the activity.
        clickPositive();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("粤A12345F", shadowOf(activity).getResultIntent().getStringExtra("key_PlateNumber"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sevenCharacterScanTurnsNewEnergyOff() throws Exception {
        MockWebServer server = server();
        start("粤BD12345", null, null);
        // A seven-character scan turns off the new energy switch that the eight-character start
        // had turned on.
        fragment.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("card", "粤B88888"));
        assertFalse(fragment.newEnergySwitch.isChecked());
        server.enqueue(json("{\"code\":\"200\"}"));
        activity.findViewById(R.id.modify_confirm_btn).performClick();
        assertTrue(take(server).getBody().readUtf8().contains("粤B88888"));
    }

    @Test
    public void cameraPhotoIsCompressedAndShown() throws Exception {
        start("粤B12345", null, null);
        // Both permissions are granted first, so the click below goes straight to taking a photo
        // and sets imgTempPath.
        shadowOf(AppBase.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.modify_plate_add_img_btn).performClick();
        // Writes a 40x30 JPEG at the path the camera would fill, before the result for request
        // code 1 reports success.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(fragment.imgTempPath));
        fragment.onActivityResult(1, Activity.RESULT_OK, null);
        until(() -> fragment.imageView.getVisibility() == View.VISIBLE);
        // The image view's tag holds the path of the file it shows, which must be non-empty.
        assertTrue(new File((String) fragment.imageView.getTag()).length() > 0);
    }
}
