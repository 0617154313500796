/*
 * Builds the merchant "my" tab as a settings-style list. onCreate takes the current account and
 * fills the list once through onRefreshData, while setupViews, setupViewHolder and
 * bindCellViewLayout tell the base fragment how to lay out and draw each row. Rows are
 * RecyclerItemObject entries: each one's type picks a layout, and its optional click action is run
 * by the item click listener set in setupViews. The profile row opens a fragment inside
 * ContainerActivity, and the two mode rows (super managers only) switch to another activity.
 * Logout asks for confirmation, notifies the server, then resets local state and returns to
 * LoginActivity.
 */
package com.ralrevik.merchant.tabfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.ContainerActivity;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;
import com.ralrevik.base.BaseAccount;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.base.RecyclerItemObject;
import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.datamanager.ParkingDataManager;
import com.ralrevik.merchant.fragments.ProfileFragment;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import org.json.JSONObject;

public class TabMyView extends BaseDataFragment {

    /**
     * Nickname label; found in setupViews and refreshed in onResume from accountRef.
     */
    TextView label_NickName;

    ImageView mMyIcon;

    /**
     * Account captured once in onCreate. When it is null, onResume leaves the nickname alone and
     * logoutReq does a purely local logout.
     */
    BaseAccount accountRef;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountRef = AppBase.getInstance().getAccount();
        // onRefreshData only appends to dataList() and never clears it, so the rows are built here
        // once, when the fragment is created.
        onRefreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows and shows the account's nickname each time the tab comes back to the
        // foreground.
        notifyDatasetChanged();
        if (accountRef != null)
            label_NickName.setText(accountRef.getNickName());
    }

    @Override
    public void onRefreshData() {
        // item type 1: group separator, 0: clickable cell, 2: info cell
        RecyclerItemObject itemObject = new RecyclerItemObject("", 1);
        // This one separator object is reused for every group break added below; it has no click
        // action, so tapping it does nothing.
        dataList().add(itemObject);

        RecyclerItemObject profile = new RecyclerItemObject(getString(R.string.profile), 0);
        profile.imgID = R.drawable.ic_baseline_profile_24;
        profile.tintColorRes = R.color.color_gray;
        profile.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject obj) {
                Bundle dataO = new Bundle();
                // The row title is passed under "keyTitle" as the page title for the fragment that
                // ContainerActivity hosts.
                dataO.putString("keyTitle", profile.title);
                toNextPage(dataO, ProfileFragment.class);
            }
        });
        dataList().add(profile);

        RecyclerItemObject version = new RecyclerItemObject(getString(R.string.version_name), 2);
        version.imgID = R.drawable.ic_info_outline_black_24dp;
        version.tintColorRes = R.color.color_gray;
        // Info row: shows the build's version name as its value and has no click action.
        version.value = BuildConfig.VERSION_NAME;
        dataList().add(version);

        // Reads the account from AppBase again rather than accountRef; the patrol and construction
        // rows, with their own separator, appear only when it reports a super manager.
        if (AppBase.getInstance().getAccount().isSuperManager()) {
            dataList().add(itemObject);
            RecyclerItemObject patrolA = new RecyclerItemObject(getString(R.string.patrol_client), 0);
            patrolA.imgID = R.drawable.ic_face_24dp;
            patrolA.tintColorRes = R.color.color_gray;
            patrolA.setClickAction(new RecyclerItemObject.OnItemClick() {
                @Override
                public void onClick(RecyclerItemObject obj) {
                    Intent startIntent = new Intent(getActivity(), PatrolActivity.class);
                    // Opens the patrol client with CLEAR_TOP and finishes the hosting activity, so
                    // the app switches to that mode instead of stacking it on top of this screen.
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(startIntent);
                    getActivity().finish();
                }
            });
            dataList().add(patrolA);
            RecyclerItemObject shigong = new RecyclerItemObject(getString(R.string.shigong_client), 0);
            shigong.imgID = R.drawable.ic_build_circle_24;
            shigong.tintColorRes = R.color.color_gray;
            shigong.setClickAction(new RecyclerItemObject.OnItemClick() {
                @Override
                public void onClick(RecyclerItemObject obj) {
                    Intent construction = new Intent(getActivity(), ConstructionActivity.class);
                    construction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(construction);
                    getActivity().finish();
                }
            });
            dataList().add(shigong);
        }
        dataList().add(itemObject);

        RecyclerItemObject log_out = new RecyclerItemObject(getString(R.string.logout), 0);
        log_out.imgID = R.drawable.ic_exit_to_app_24;
        log_out.tintColorRes = R.color.color_gray;
        log_out.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject obj) {
                // Logout goes through a confirm dialog; only the positive button calls logoutReq,
                // and the negative button is given no listener.
                LovelyStandardDialog dialog = new LovelyStandardDialog(getActivity())
                        .setTitle("确定要退出账号么")
                        .setTopColorRes(R.color.colorPrimary)
                        .setIcon(R.drawable.ic_info_outline_black_24dp)
                        .setIconTintColor(Color.WHITE);
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutReq();
                    }
                })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        dataList().add(log_out);
    }

    @Override
    public void onLoadMoreData() {

    }

    /**
     * Opens a page hosted by ContainerActivity, which reads the fragment's arguments from
     * "FragmentBundle" and its class name from "FragmentClass"; PatrolActivity uses the same two
     * keys.
     */
    private void toNextPage(Bundle dataO, Class fragmentClass) {
        Intent startIntent = new Intent(getActivity(), ContainerActivity.class);
        startIntent.putExtra("FragmentBundle", dataO);
        startIntent.putExtra("FragmentClass", fragmentClass.getName());
        startActivity(startIntent);
    }

    /**
     * Local side of logout: start LoginActivity with CLEAR_TOP, finish the host, then blank the
     * stored token and call release on ParkingDataManager. Both response paths in logoutReq call
     * it, so it runs whatever the server answers.
     */
    protected void logoutAction() {
        Intent startIntent = new Intent(getActivity(), LoginActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(startIntent);
        getActivity().finish();
        AppBase.getInstance().getAccount().setToken("");
        ParkingDataManager.getInstance().release();
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View getViewLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.merchant_tab_my_layout, null);
    }

    @Override
    public void setupViews(View view) {
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mMyIcon = view.findViewById(R.id.my_header_icon);
        // The header image is looked up by name at runtime: BuildConfig.ICON_RES_ID names a
        // drawable in the application's package, and getIdentifier returns 0 when no such drawable
        // exists.
        int ResId = this.getResources().getIdentifier(BuildConfig.ICON_RES_ID, "drawable", BuildConfig.APPLICATION_ID);
        mMyIcon.setImageResource(ResId);
        label_NickName = view.findViewById(R.id.my_account_label);

        // Pull-to-refresh is turned off, since the rows are built only in onCreate.
        getSwipeRefreshLayout().setEnabled(false);
        setOnItemClick(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i) {

                // Every row added by onRefreshData is a RecyclerItemObject, so the cast holds;
                // rows without an action, such as separators and the version row, ignore taps.
                RecyclerItemObject obj = (RecyclerItemObject) adapter.getItem(i);
                if (obj.mAction != null) {
                    obj.mAction.onClick(obj);
                }
            }
        });
    }

    @Override
    public void setupViewHolder(BaseViewHolder helper, MultiItemEntity item) {
        // Only type 0 rows are bound here: title, value, icon tinted with its color and the arrow
        // indicator, which is visible when iType is 0. The separator layout carries no data.
        if (item.getItemType() == 0) {
            RecyclerItemObject cellItem = (RecyclerItemObject) item;
            helper.setText(R.id.setting_title_label, cellItem.title);
            helper.setText(R.id.setting_value_label, cellItem.value);
            helper.setImageResource(R.id.setting_img, cellItem.imgID);
            ImageView tmpImage = helper.getView(R.id.setting_img);
            // tintColorRes is a color resource id, so it is resolved through getResources() before
            // being used as the filter color.
            tmpImage.setColorFilter(getResources().getColor(cellItem.tintColorRes));
            View indview = helper.getView(R.id.setting_arrow_indicator);
            indview.setVisibility(cellItem.iType == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter) {
        // Maps item types to layouts: 1 is the group separator and 0 the tappable setting cell.
        adapter.adapterAddItemType(1, R.layout.item_group_item);
        adapter.adapterAddItemType(0, R.layout.setting_cell_layout);
    }

    private void logoutReq() {

        if (accountRef == null) {
            logoutAction();
            return;
        }

        // Tells the server to log out the session identified by the current token, which is sent
        // as the Authorization header.
        Rx2AndroidNetworking.post("https://merchant.example/apimerchant-app/merchantApp/loginOut")
                .addHeaders("Authorization", accountRef.getToken())
                .build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String restStatus = response.optString("code");
                        // Local logout happens whatever the server answers. A non-200 code only
                        // adds a toast with the server's message afterwards.
                        logoutAction();
                        if (!restStatus.equals("200")) {
                            String strMsg = response.optString("msg");
                            Tools.showShortToast(getActivity(), strMsg);
                            return;
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A network or HTTP failure still logs out locally; the toast shows the
                        // error code from ANError.
                        logoutAction();
                        Tools.showShortToast(getActivity(), String.format("Error Code = %d", anError.getErrorCode()));
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void handleCustomMessage(Message msg) {

    }
}
