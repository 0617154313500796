/*
 * Lets the user correct the plate number, plate colour and vehicle type of one order, optionally
 * attach a photo, and submit the change to the server as a multipart upload. onCreate reads the
 * order ID, space number, type and colour codes from the arguments. onCreateView builds an
 * eight-cell plate input and two spinners backed by ExtraConfiguration lists, and wires the input
 * callback and two switches so that they keep the spinner selections consistent with the plate
 * kind. The photo path runs from a camera permission request to a capture into a temp file, then a
 * background scale into a timestamped file that is shown and tagged. Confirm validates the plate,
 * posts it with the selected IDs, and on success returns the plate to the calling activity, either
 * from the result dialog or later from onBackPressed.
 */
package com.ralrevik.patrol.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.chrisbanes.photoview.PhotoView;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.R;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.base.BaseInputViewControl;
import com.ralrevik.patrol.datamanager.ExtraConfiguration;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.ralrevik.views.PlateInputViewControl;
import com.pcl.ocr.ui.LPRActivity;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ModifyPlateFragment extends BaseFragment {
    /**
     * Request code for the camera capture; the plate scanner uses the literal 1001, and
     * onActivityResult tells the two apart by these values.
     */
    private static final int    REQ_ADD_IMG = 1;
    String       sOrderID;
    String       sParkSpaceNumber;
    RxPermissions mRxPermission;
    PlateInputViewControl mPlateNumbInput;
    SimpleAdapter    mColorAdapter;
    LinearLayout     mColorLayout;
    AppCompatSpinner mColorSpinner;
    SimpleAdapter    mCarTypeAdapter;
    LinearLayout     mCarTypeLayout;
    AppCompatSpinner mCarTypeSpinner;
    SwitchCompat newEnergySwitch;
    SwitchCompat yellowPlateSwitch;
    Button       btn_keyboardToggle;
    ImageButton  btn_scanner;
    ImageButton btn_Add;
    PhotoView   imageView;
    /**
     * Fixed path in the external cache that the camera writes into; it is built lazily on the
     * first capture and reused, so each new capture overwrites the previous raw image.
     */
    String      imgTempPath;
    /**
     * Path of the scaled copy that is displayed and uploaded; each successful capture sets a new
     * timestamped file here.
     */
    String      capturePath;
    Button      btn_confirm;
    boolean     modifiedFinished; //信息是否有修改了
    /**
     * Plate sent by the last successful request, handed back to the caller from onBackPressed.
     */
    String      modifiedPlateNumber;
    View        plateLayout;
    /**
     * Raw codes from the arguments, used once in onCreateView to preselect the spinners.
     */
    String      carType;
    String      carColor;

    public ModifyPlateFragment() {
    }

    public static ModifyPlateFragment newInstance(Bundle bundle) {
        ModifyPlateFragment fragment = new ModifyPlateFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRxPermission = new RxPermissions(this);
        // The arguments bundle must be set, as newInstance does, before onCreate runs, since every
        // value here is read from it.
        sOrderID = getArguments().getString("key_OrderID");
        sParkSpaceNumber = getArguments().getString("key_ParkSpaceNumber");
        carType = getArguments().getString("k_car_type");
        carColor = getArguments().getString("k_car_color");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modify_plate_layout, null);
        mPlateNumbInput = new PlateInputViewControl(getActivity(), view);
        // Eight cells: seven for a regular plate, plus an eighth that setLastCodeShow reveals for
        // new-energy plates.
        int[] plateInputIds = new int[]{
                R.id.plate_input_0, R.id.plate_input_1,
                R.id.plate_input_2, R.id.plate_input_3,
                R.id.plate_input_4, R.id.plate_input_5,
                R.id.plate_input_6, R.id.plate_input_7};
        mPlateNumbInput.addEditTextArray(plateInputIds);
        mPlateNumbInput.setInputChangedListener(new BaseInputViewControl.OnInputCallback() {
            @Override
            public void OnTextChanged(String text, int position) {
                // For green input, a letter from the listed set typed in cell 7 selects car type
                // 2, and the same set in cell 2 selects type 0; other cells leave the selection
                // alone.
                if (mPlateNumbInput.isGreenPlateInput) {
                    if (position == 7 && "ABCDEFGHJK".contains(text)) {
                        mCarTypeSpinner.setSelection(2);
                    } else if (position == 2 && "ABCDEFGHJK".contains(text)) {
                        mCarTypeSpinner.setSelection(0);
                    }
                } else {
                    // Regular plates react only to the seventh cell (index 6), whose character
                    // marks special plate kinds.
                    if (position != 6) {
                        return;
                    }
                    // Turning the yellow switch on also runs its listener, which sets colour 0 and
                    // type 2. If the switch was already on, no listener runs, so the explicit type
                    // selection below is what applies.
                    if (text.equals("学")) {
                        if (!yellowPlateSwitch.isChecked()) yellowPlateSwitch.setChecked(true);
                        if (mCarTypeSpinner.getSelectedItemPosition() != 2) {
                            mCarTypeSpinner.setSelection(2);
                        }
                    } else if (text.equals("港") || text.equals("澳")) {
                        if (yellowPlateSwitch.isChecked()) yellowPlateSwitch.setChecked(false);
                        if (mColorSpinner.getSelectedItemPosition() != 2) {
                            mColorSpinner.setSelection(2);
                        }
                        if (mCarTypeSpinner.getSelectedItemPosition() != 0) {
                            mCarTypeSpinner.setSelection(0);
                        }
                    } else {
                        // Any other final character undoes a yellow state; the switch's listener
                        // already resets colour 3 and type 0, and type 0 is set again here.
                        if (yellowPlateSwitch.isChecked()) {
                            yellowPlateSwitch.setChecked(false);
                            mCarTypeSpinner.setSelection(0);
                        }
                    }
                }
            }

            @Override
            public void OnFocused(EditText editText) {
            }
        });
        btn_scanner = view.findViewById(R.id.modify_plate_scanner);
        btn_scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 1001 is handled in onActivityResult, which reads the recognized plate
                // from the "card" extra; the custom keyboard is closed so it is not left open over
                // the result.
                startActivityForResult(new Intent(getActivity(), LPRActivity.class), 1001);
                if (mPlateNumbInput.isKeyboardShow()) mPlateNumbInput.toggleKeyboard();
            }
        });
        mColorLayout = view.findViewById(R.id.modify_plate_color_layout);
        mColorSpinner = view.findViewById(R.id.modify_plate_color_spinner);
        // Spinner positions index directly into the ExtraConfiguration colour list, and modifyReq
        // reads the same list by position to get the "ID" it sends, so the list must not change
        // between display and submit.
        mColorAdapter = new SimpleAdapter(getContext(), ExtraConfiguration
                .getInstance().getCarColorArray(),
                android.R.layout.simple_spinner_dropdown_item, new String[]{"colorName"},
                new int[]{android.R.id.text1});
        mColorSpinner.setAdapter(mColorAdapter);
        mCarTypeLayout = view.findViewById(R.id.modify_plate_car_type_layout);
        mCarTypeSpinner = view.findViewById(R.id.modify_plate_car_type_spinner);
        mCarTypeAdapter = new SimpleAdapter(getContext(), ExtraConfiguration
                .getInstance().getCarTypeArray(),
                android.R.layout.simple_spinner_dropdown_item, new String[]{"carType"},
                new int[]{android.R.id.text1});
        mCarTypeSpinner.setAdapter(mCarTypeAdapter);
        mCarTypeSpinner.setSelection(0);
        // Codes "1" to "3" map to positions 0 to 2; for example, carType "3" selects position 2.
        // Any other value keeps position 0.
        if (carType != null && carType.matches("[123]")) {
            mCarTypeSpinner.setSelection(Integer.valueOf(carType) - 1);
        }
        newEnergySwitch = view.findViewById(R.id.modify_plate_style_switch);
        newEnergySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checking while the yellow switch is on, clearing it first runs the yellow
                // listener (colour 3, type 0), and then colour 1 is set here, so the final colour
                // is 1 and the type is 0.
                mPlateNumbInput.setLastCodeShow(isChecked);
                if (isChecked) {
                    if (yellowPlateSwitch.isChecked())
                        yellowPlateSwitch.setChecked(false);
                    mColorSpinner.setSelection(1);
                } else {
                    mColorSpinner.setSelection(3);
                }
            }
        });
        yellowPlateSwitch = view.findViewById(R.id.modify_plate_no_plate);
        yellowPlateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two switches exclude each other. Unchecking new-energy here runs its
                // listener, which hides the eighth cell and sets colour 3; the lines below then
                // set colour 0 and type 2.
                if (isChecked) {
                    if (newEnergySwitch.isChecked()) newEnergySwitch.setChecked(false);
                }
                mColorSpinner.setSelection(isChecked ? 0 : 3);
                mCarTypeSpinner.setSelection(isChecked ? 2 : 0);
            }
        });
        btn_keyboardToggle = view.findViewById(R.id.modify_show_hide_keyboard);
        btn_keyboardToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlateNumbInput.toggleKeyboard();
            }
        });
        btn_Add = view.findViewById(R.id.modify_plate_add_img_btn);
        btn_Add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom keyboard is hidden before leaving for the camera.
                if (mPlateNumbInput.isKeyboardShow()) mPlateNumbInput.toggleKeyboard();
                openCameraAction();
            }
        });
        imageView = view.findViewById(R.id.modify_plate_image);
        // Long-pressing the photo retakes it through the same camera path.
        imageView.setOnLongClickListener(mChangePhotoLongAction);
        plateLayout = view.findViewById(R.id.modify_plate_layout);
        btn_confirm = view.findViewById(R.id.modify_confirm_btn);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the keyboard is hidden or any request is made; an invalid
                // plate only shows a dialog and stops.
                String carNum = mPlateNumbInput.getInputs();
                if (!checkValid(carNum)) {
                    Tools.showInfoDialog(getContext(), "车牌信息不合法");
                    return;
                }
                if (mPlateNumbInput.isKeyboardShow()) mPlateNumbInput.toggleKeyboard();
                modifyReq(carNum);
            }
        });
        // The plate argument sets the starting layout. More than seven characters means
        // new-energy, and checking the switch also runs its listener. Cells are prefilled only for
        // seven or more characters; for example, an 8-character plate shows the eighth cell,
        // checks the switch and fills all eight cells.
        String p = getArguments().getString("key_PlateNumber");
        boolean newEnergy = (p.length() > 7);
        mPlateNumbInput.setLastCodeShow(newEnergy);
        if (newEnergy) newEnergySwitch.setChecked(true);
        if (p.length() > 6) {
            mPlateNumbInput.initialValues(p);
        }
        // This runs after the new-energy switch may have been checked above. The switch's listener
        // sets colour 1, and this line sets green (1) for an 8-character plate, blue (3) otherwise.
        mColorSpinner.setSelection(newEnergy ? 1 : 3);
        // Colour codes "2" to "5" map to positions 0 to 3; for example, carColor "4" selects
        // position 2 and overrides the default set just above. Other values keep that default.
        if(carColor != null && carColor.matches("[2-5]")) {
            mColorSpinner.setSelection(Integer.valueOf(carColor) - 2);
        }
        return view;
    }


    private View.OnLongClickListener mChangePhotoLongAction = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            openCameraAction();
            return false;
        }
    };

    private void openCameraAction() {
        // RxPermissions emits one combined boolean for the whole request, which is true only when
        // both permissions are granted.
        mRxPermission.request(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Throwable {
                        if (granted) {
                            if (imgTempPath == null) {
                                imgTempPath = String.format("%s/temp.jpg", getContext().getExternalCacheDir().getPath());
                            }
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera app writes the full image to imgTempPath through a
                            // FileProvider URI, so the result intent carries no image data, and
                            // onActivityResult reads the file from that path.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), BuildConfig.FILES_AUTHORITY, new File(imgTempPath)));
                            startActivityForResult(cameraIntent, REQ_ADD_IMG);
                        } else {
                            Tools.showShortToast(getContext(), "请先开启相机权限");
                        }
                    }
                });
    }

    /**
     * Requires at least seven characters, and eight when the new-energy switch is on; for example,
     * a 7-character input with the switch on fails here before the format check in Tools.
     */
    private boolean checkValid(String p) {
        if (p == null || p.length() < 7) return false;
        if (newEnergySwitch.isChecked() && p.length() < 8) return false;
        return Tools.checkPlateValid(p);
    }

    private void modifyReq(String orderPlate) {
        // Cleared first, so that if this request fails a back press does not report an earlier
        // result.
        modifiedFinished = false;
        LovelyProgressDialog dialog_loading = new LovelyProgressDialog(getActivity());
        dialog_loading.setTopColorRes(R.color.colorPrimary)
                .setTitle("修改请求中...")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();
        Map<String, String> params = new HashMap();
        params.put("orderId", sOrderID);
        params.put("plate", orderPlate);
        List<Map<String, Object>> carColorList = ExtraConfiguration.getInstance().getCarColorArray();
        // Selected positions are mapped back to configuration entries so that their "ID" values,
        // not the displayed names, are sent.
        Map<String, Object> carColor_item = carColorList.get(mColorSpinner.getSelectedItemPosition());
        String colorID = (String)carColor_item.get("ID");
        List<Map<String, Object>> carTypeList = ExtraConfiguration.getInstance().getCarTypeArray();
        Map<String, Object> carType_item = carTypeList.get(mCarTypeSpinner.getSelectedItemPosition());
        String typeID = (String)carType_item.get("ID");
        params.put("carType", typeID);
        params.put("carColor", colorID);
        List<File> files = new ArrayList();
        // A photo is attached only when the image view is shown and tagged, which happens only
        // after a scaled capture succeeds; otherwise the "file" part list is empty.
        if (imageView.isShown()) {
            if (imageView.getTag() != null) files.add(new File(capturePath));
        }
        String token = AppBase.getInstance().getAccount().getToken();
        // Multipart POST with the account token as the Authorization header; every param goes as a
        // text part and the photos go under "file".
        Rx2ANRequest.MultiPartBuilder builder = Rx2AndroidNetworking.upload(Constants.BASE_URL_PATROL() + "/app/appOperate/updateOrder")
                .addHeaders("Authorization", token)
                .addMultipartParameter(params);
        builder.addMultipartFileList("file", files)
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // Integer percentage of bytes sent; for example, 512 of 2048 bytes gives
                        // 0.25 × 100, so the title shows 25%.
                        dialog_loading.setTitle(String.format("修改请求中...%d%%", (int)((float)bytesUploaded / totalBytes * 100)));
                    }
                 })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", "/app/appOperate/updateOrder" + response.toString());
                        if (dialog_loading != null) dialog_loading.dismiss();
                        // The server status is the text "code" field. "200" means success, "600"
                        // sends the user back to login, and any other value shows the server's
                        // "msg".
                        String status = response.optString("code");
                        if (status.equals("200")) {
                            // Recording success lets a later back press also return the new plate.
                            // The dialog's confirm returns it at once and finishes, while the
                            // negative button only closes the dialog so the user can edit and
                            // resubmit.
                            modifiedFinished = true;
                            modifiedPlateNumber = orderPlate;
                            String info = orderPlate.equals("无牌") ? "修改无车牌成功" : "车牌信息修正成功";
                            new LovelyStandardDialog(getActivity())
                                    .setTopColorRes(R.color.colorPrimary)
                                    .setTitle("修改结果")
                                    .setIcon(R.drawable.ic_info_outline_black_24dp)
                                    .setIconTintColor(Color.WHITE)
                                    .setMessage(info)
                                    .setPositiveButton("确认", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent resultIntent = new Intent();
                                            resultIntent.putExtra("key_PlateNumber", orderPlate);
                                            getActivity().setResult(Activity.RESULT_OK, resultIntent);
                                            getActivity().finish();
                                        }
                                    })
                                    .setNegativeButton("重新修正", null)
                                    .show();
                        } else if (status.equals("600")){
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            String strMsg = response.optString("msg");
                            Tools.showInfoDialog(getActivity(), strMsg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network failures only show the error code and close the progress dialog;
                        // modifiedFinished stays false.
                        Tools.showShortToast(getActivity(), String.format("Error Code = %d", anError.getErrorCode()));
                        if (dialog_loading != null) dialog_loading.dismiss();
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQ_ADD_IMG) {
            // Scaling runs off the main thread. Views are touched only inside runOnUiThread after
            // Tools.BitmapScale reports success, so a failed scale leaves the current photo state
            // unchanged.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The name has one-second resolution, so two captures within the same second
                    // would write the same file.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String timeStamp = sDateFormat.format(new Date());
                    final String path = String.format("%s/%s.jpg", getContext().getExternalCacheDir().getPath(), timeStamp);
                    //压缩图像并存入文件
                    if (Tools.BitmapScale(imgTempPath, path)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                capturePath = path;
                                imageView.setVisibility(View.VISIBLE);
                                btn_Add.setVisibility(View.GONE);
                                // The tag marks that an uploadable photo exists, which modifyReq
                                // checks. Glide's memory and disk caches are skipped so the view
                                // decodes the file just written.
                                imageView.setTag(capturePath);
                                Glide.with(getActivity())
                                        .load(capturePath)
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .placeholder(R.drawable.ic_hourglass_full_24)
                                        .error(R.drawable.ic_add_alert_36dp)
                                        .into(imageView);
                            }
                        });
                    }
                }
            }.start();
        } else if (requestCode == 1001) {
            if (data != null) {
                // The scanner returns the plate in "card". More than seven characters switches to
                // the new-energy layout, and changing the switch runs its listener, which also
                // changes the colour selection.
                String currPlate = data.getStringExtra("card");
                boolean newEnergy = (currPlate.length() > 7);
                mPlateNumbInput.setLastCodeShow(newEnergy);
                newEnergySwitch.setChecked(newEnergy);
                mPlateNumbInput.initialValues(currPlate);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the custom keyboard and returns false without calling the base
        // handler.
        if (mPlateNumbInput.isKeyboardShow()) {
            mPlateNumbInput.toggleKeyboard();
            return false;
        } else if (modifiedFinished) {
            // After a successful update, leaving by back still hands the corrected plate to the
            // caller as RESULT_OK before the base handling runs.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("key_PlateNumber", modifiedPlateNumber);
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
        }
        return super.onBackPressed();
    }

}
