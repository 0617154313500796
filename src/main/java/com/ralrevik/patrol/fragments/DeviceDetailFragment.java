/*
 * Shows the details of one parking-space device as a read-only list of title/value rows. onResume
 * fetches the record from the device message endpoint by parkSpaceID, unless mDevice already
 * reports itself ready. On code 200 the reply is loaded into mDevice and updateData rebuilds the
 * shared dataList from it. Codes 600 and other failures are passed to mHandler as messages 2 and
 * 3. setDevice must be called before the fragment resumes, since onResume dereferences mDevice.
 */
package com.ralrevik.patrol.fragments;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.base.RecyclerItemObject;
import com.ralrevik.patrol.datamodel.DeviceObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class DeviceDetailFragment extends BaseDataFragment {
    DeviceObject mDevice;
    String parkSpaceNumber;
    String parkSpaceID;
    /**
     * Kept from onSubscribe so onDestroy can cancel a request still in flight.
     */
    Disposable mDisposable;

    public static DeviceDetailFragment newInstance(Bundle args) {
        DeviceDetailFragment frag = new DeviceDetailFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only parkSpaceID is sent in the request; both values come from the arguments supplied
        // through newInstance.
        parkSpaceNumber = getArguments().getString("key_ParkSpaceNumber");
        parkSpaceID = getArguments().getString("key_ParkSpaceID");
    }

    public void setDevice(DeviceObject mDevice) {
        this.mDevice = mDevice;
    }

    /**
     * Rebuilds the whole list from mDevice: one header item of type 1 with an empty title, then
     * eleven rows of type 2, one per field. Clearing first keeps repeated refreshes from
     * duplicating rows. It does not notify the adapter; onComplete and onResume do that.
     */
    protected void updateData(){
        dataList().clear();
        //Section
        RecyclerItemObject sectionItem = new RecyclerItemObject("", 1);
        dataList().add(sectionItem);

        RecyclerItemObject deviceNumberItem = new RecyclerItemObject(getString(R.string.device_number), 2);
        deviceNumberItem.value = mDevice.getImei();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_park_space_number), 2);
        deviceNumberItem.value = mDevice.getParkSpaceNumber();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_version_number), 2);
        deviceNumberItem.value = mDevice.getVersionNumber();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_phone_number), 2);
        deviceNumberItem.value = mDevice.getPhoneCardNumber();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_operator), 2);
        deviceNumberItem.value = mDevice.getOperator();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_create_time), 2);
        deviceNumberItem.value = mDevice.getReportLogTime();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_energy), 2);
        deviceNumberItem.value = mDevice.getDeviceEnergy();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_signal), 2);
        deviceNumberItem.value = mDevice.getDeviceSignal();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_status), 2);
        deviceNumberItem.value = mDevice.getDeviceStatus();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_online), 2);
        deviceNumberItem.value = mDevice.getOnlineState();
        dataList().add(deviceNumberItem);

        deviceNumberItem = new RecyclerItemObject(getString(R.string.device_latest_heartbeat), 2);
        deviceNumberItem.value = mDevice.getHeart();
        dataList().add(deviceNumberItem);
    }

    /**
     * 查询设备详情
     *
     */
    @Override
    public void onRefreshData(){
        String token = AppBase.getInstance().getAccount().getToken();
        Rx2ANRequest.GetRequestBuilder builder = Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL() + "/app/appOperate/getDeviceMessage")
                .addHeaders("Authorization", token)
                .addQueryParameter("id", parkSpaceID);
        builder.build()
                .getJSONObjectObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored before any data arrives, so a close during the request can still
                        // dispose it.
                        mDisposable = d;
                        Tools.print("xyDebug", "onSubscribe disposable = " + d.isDisposed());
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        // Ends the pull-to-refresh indicator as soon as a reply arrives, whatever
                        // its code.
                        getSwipeRefreshLayout().finishRefresh(true);
                        Tools.print("xyDebug", "/app/appOperate/getDeviceMessage" + jsonObject.toString());
                        String code = jsonObject.optString("code");
                        if(code.equals("200")){
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            // mDevice parses the "data" object itself; the list is then rebuilt
                            // from the parsed fields.
                            mDevice.getFromJSON(dataObject);
                            updateData();
                        }
                        else if(code.equals("600")){
                            // Message 2 carries no payload. Message 3 carries the server's "msg"
                            // text in obj for mHandler to use.
                            mHandler.sendEmptyMessage(2);
                        }
                        else {
                            Message msg = Message.obtain(mHandler, 3);
                            msg.obj = jsonObject.optString("msg");
                            mHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Tools.print("xy", "onError " + e.getMessage());
                        // On error the list keeps its previous rows and the refresh ends as
                        // failed.
                        getSwipeRefreshLayout().finishRefresh(false);
                    }

                    @Override
                    public void onComplete() {
                        // The adapter is told to redraw only here, after onNext has rebuilt the
                        // list.
                        notifyDatasetChanged();
                        getSwipeRefreshLayout().finishRefresh(true);
                    }
                });
    }

    @Override
    public void onLoadMoreData() {

    }

    @Override
    public void handleCustomMessage(Message msg) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws whatever dataList already holds before deciding whether to fetch.
        notifyDatasetChanged();
        // A device already filled in, for example by an earlier fetch, is not requested again on
        // resume.
        if(mDevice.isReady() == false){
            onRefreshData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running when the page closes delivers nothing to it.
        if (mDisposable != null) mDisposable.dispose();
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View getViewLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.recycler_simple_layout, null);
    }

    @Override
    public void setupViews(View rootView) {
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }


    /**
     * Binds only type-0 items; type-1 header cells are left as their layout inflates them.
     */
    @Override
    public void setupViewHolder(final BaseViewHolder baseViewHolder, MultiItemEntity multiItemEntity) {
        if(multiItemEntity.getItemType() == 0) {
            //Item
            RecyclerItemObject item = (RecyclerItemObject) multiItemEntity;
            baseViewHolder.setText(R.id.setting_title_label, item.title);
            baseViewHolder.setText(R.id.setting_value_label, item.value);
            // INVISIBLE keeps the arrow's space so values line up, while GONE removes the image
            // entirely.
            baseViewHolder.getView(R.id.setting_arrow_indicator).setVisibility(View.INVISIBLE);
            baseViewHolder.getView(R.id.setting_img).setVisibility(View.GONE);
            TextView tv = baseViewHolder.getView(R.id.setting_value_label);
            // Selectable text lets the user copy values such as the IMEI or phone number.
            tv.setTextIsSelectable(true);
        }
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter baseTemplateAdapter) {
        // Registers the layout for each item type: 1 uses the group header layout and 0 uses the
        // settings cell.
        baseTemplateAdapter.adapterAddItemType(1, R.layout.item_group_item);
        baseTemplateAdapter.adapterAddItemType(0, R.layout.setting_cell_layout);
    }
}
