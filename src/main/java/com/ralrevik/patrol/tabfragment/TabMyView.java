/*
 * Builds the profile tab as a list of RecyclerItemObject rows and handles the clock-in button and
 * logout. onRefreshData clears and refills the row list on resume, when the tab is shown again and
 * after a printer choice; the base class adapter then draws the rows. Tapping a row either opens a
 * page inside ContainerActivity, switches to another client activity, saves a printer index, or
 * asks to log out. The clock button toggles between ClockIn and ClockOut, which post to the same
 * endpoint with different signType values and only flip the button and account flag on a 200 code.
 * Logout stops the message service, calls the server, and then clears local session state whatever
 * the server answers.
 */
package com.ralrevik.patrol.tabfragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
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
import com.ralrevik.merchant.MerchantActivity;
import com.ralrevik.patrol.datamanager.ArrearsDataManager;
import com.ralrevik.patrol.datamanager.DeviceWarningManager;
import com.ralrevik.patrol.datamanager.DispatchRecordManager;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.datamanager.OrderWarningManager;
import com.ralrevik.patrol.datamanager.ParkDataManager;
import com.ralrevik.patrol.fragments.DispatchRecordFragment;
import com.ralrevik.patrol.fragments.MyReportFragment;
import com.ralrevik.patrol.fragments.MyStatisticsFragment;
import com.ralrevik.patrol.fragments.TeamMembersFragment;
import com.ralrevik.patrol.fragments.UrgePayFragment;
import com.ralrevik.patrol.stuff.ClockInUtils;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.RabbitMQService;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TabMyView extends BaseDataFragment
{
    ImageView mMyIcon;
    TextView label_NickName, label_WorkID;
    /**
     * Read once in onCreate and shared by the row builder, the header labels, the clock button and
     * every request header; the list code tests it for null before use.
     */
    BaseAccount accountRef;
    Button mClockIn;
    /**
     * Printer labels from R.array.printer_type; the index saved under key_printer_choose and the
     * dialog's position both index into this same array.
     */
    String[] printerDevices;
    /**
     * Built with the host activity and used only to ask for ClockInUtils.NEED_PERMISSIONS before
     * clocking in.
     */
    RxPermissions mPermission;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountRef = AppBase.getInstance().getAccount();
        printerDevices = getContext().getResources().getStringArray(R.array.printer_type);
        mPermission = new RxPermissions(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here keeps role-dependent rows and the dispatch badge count current each time
        // the page returns to the foreground.
        onRefreshData();
        notifyDatasetChanged();
        if(accountRef != null)
        {
            // Both labels are rewritten on every resume, so a changed nickname or ID shows without
            // recreating the view.
            label_NickName.setText(String.format("巡查员：%s",accountRef.getNickName()));
            label_WorkID.setText(String.format("ID：%s", accountRef.getID()));
        }
    }

    @Override
    public void onLoadMoreData() {

    }

    @Override
    public void handleCustomMessage(Message message) {

    }

    @Override
    public void onRefreshData() {
        // Clearing first matters because this runs many times; without it each resume or printer
        // change would append a second copy of every row.
        dataList().clear();
        // item type 1: group header, 0: clickable menu cell, 2: value cell
        RecyclerItemObject groupHeader = new RecyclerItemObject("", 1);
        dataList().add(groupHeader);

        // Each menu row opens its page through toNextPage, passing the page title under keyTitle
        // in the bundle.
        RecyclerItemObject item = new RecyclerItemObject(getString(R.string.my_report), 0);
        item.imgID = R.drawable.ic_backup_24;
        item.tintColorRes = R.color.my_upload_color;
        item.setClickAction(new RecyclerItemObject.OnItemClick()
        {
            @Override
            public void onClick(RecyclerItemObject object) {
                final Bundle args = new Bundle();
                args.putString("keyTitle", "我的上报");
                toNextPage(args, MyReportFragment.class);
            }
        });
        dataList().add(item);

        item = new RecyclerItemObject(getString(R.string.my_statistics), 0);
        item.imgID = R.drawable.ic_statistics_24;
        item.tintColorRes = R.color.my_statistics_color;
        item.setClickAction(new RecyclerItemObject.OnItemClick()
        {
            @Override
            public void onClick(RecyclerItemObject object) {
                final Bundle args = new Bundle();
                args.putString("keyTitle", "我的统计");
                toNextPage(args, MyStatisticsFragment.class);
            }
        });
        dataList().add(item);

        // The dispatch row appears only when an account exists and dispatch is on; its badge is
        // the manager's unhandled count, which setupViewHolder shows only when above zero.
        if( accountRef != null && accountRef.IsDispatchON())
        {
            item = new RecyclerItemObject(getString(R.string.dispatch_record), 0);
            item.imgID = R.drawable.ic_assignment_24;
            item.tintColorRes = R.color.dispatch_record_color;
            item.iBadgeNumber = DispatchRecordManager.getInstance().getUnhandleCount();
            item.setClickAction(new RecyclerItemObject.OnItemClick()
            {
                @Override
                public void onClick(RecyclerItemObject object) {
                    final Bundle args = new Bundle();
                    args.putString("keyTitle", "派遣记录");
                    toNextPage(args, DispatchRecordFragment.class);
                }
            });
            dataList().add(item);
        }

        // The team members row is added only for admin accounts.
        if( accountRef != null && accountRef.IsAdmin() )
        {
            item = new RecyclerItemObject(getString(R.string.team_members), 0);
            item.imgID = R.drawable.ic_baseline_group_24;
            item.tintColorRes = R.color.color_green;
            item.setClickAction(new RecyclerItemObject.OnItemClick()
            {
                @Override
                public void onClick(RecyclerItemObject object) {
                    final Bundle args = new Bundle();
                    args.putString("keyTitle", getString(R.string.team_members));
                    toNextPage(args, TeamMembersFragment.class);
                }
            });
            dataList().add(item);
        }

        // The urge-pay row is added for every account, with no role check.
        item = new RecyclerItemObject(getString(R.string.urge_pay), 0);
        item.imgID = R.drawable.ic_euro_24;
        item.tintColorRes = R.color.color_green;
        item.setClickAction(new RecyclerItemObject.OnItemClick()
        {
            @Override
            public void onClick(RecyclerItemObject object) {
                final Bundle args = new Bundle();
                args.putString("keyTitle", getString(R.string.urge_pay));
                toNextPage(args, UrgePayFragment.class);
            }
        });
        dataList().add(item);

        // The saved index picks the label shown in the value cell; with nothing saved it defaults
        // to 2, so the string array needs at least three entries, and a saved 0 would show
        // printerDevices[0].
        int chooseIdx = AppBase.getInstance().getAppDatabase().getInt("key_printer_choose", 2);
        item = new RecyclerItemObject(getString(R.string.printer_choose), 2);
        item.imgID = R.drawable.ic_print_24;
        item.value = printerDevices[chooseIdx];
        item.tintColorRes = R.color.printer_choice_color;
        item.setClickAction(new RecyclerItemObject.OnItemClick()
        {
            @Override
            public void onClick(RecyclerItemObject object) {
                new LovelyChoiceDialog(getContext())
                        .setTopColorRes(R.color.colorAccent)
                        .setIcon(R.drawable.ic_print_24)
                        .setIconTintColor(Color.WHITE)
                        .setTitle("打印机类型")
                        .setItems(printerDevices, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                            @Override
                            public void onItemSelected(int position, String item)
                            {
                                // The chosen position is saved, then the list is rebuilt and
                                // redrawn so the value cell reads printerDevices[position] at
                                // once.
                                AppBase.getInstance().getAppDatabase().edit().putInt("key_printer_choose", position).apply();
                                onRefreshData();
                                notifyDatasetChanged();
                            }
                        })
                        .create()
                        .show();
            }
        });
        dataList().add(item);


        // The version row shows BuildConfig.VERSION_NAME and has no click action, so tapping it
        // does nothing.
        item = new RecyclerItemObject(getString(R.string.version_name), 2);
        item.imgID = R.drawable.ic_info_outline_black_24dp;
        item.tintColorRes = R.color.version_color;
        item.value = BuildConfig.VERSION_NAME;
        dataList().add(item);

        // Super managers get one more section, after another header, holding the switches to the
        // merchant and construction clients.
        if(AppBase.getInstance().getAccount().isSuperManager())
        {
            dataList().add(groupHeader);
            item = new RecyclerItemObject(getString(R.string.merchant_client), 0);
            item.imgID = R.drawable.ic_face_24dp;
            item.tintColorRes = R.color.colorAccent;
            item.setClickAction(new RecyclerItemObject.OnItemClick()
            {
                @Override
                public void onClick(RecyclerItemObject object) {
                    Intent intent = new Intent(getActivity(), MerchantActivity.class);
                    // CLEAR_TOP plus finishing the current activity means the patrol screens are
                    // not left behind the client being switched to.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            dataList().add(item);

            item = new RecyclerItemObject(getString(R.string.shigong_client), 0);
            item.imgID = R.drawable.ic_build_circle_24;
            item.tintColorRes = R.color.colorPrimary;
            item.setClickAction(new RecyclerItemObject.OnItemClick()
            {
                @Override
                public void onClick(RecyclerItemObject object) {
                    Intent intent = new Intent(getActivity(), ConstructionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            dataList().add(item);
        }

        // Logout is always the last row, in its own section under a header.
        dataList().add(groupHeader);
        item = new RecyclerItemObject(getString(R.string.logout), 0);
        item.imgID = R.drawable.ic_exit_to_app_24;
        item.tintColorRes = R.color.logout_color;

        item.setClickAction(new RecyclerItemObject.OnItemClick()
            {
                @Override
                public void onClick(RecyclerItemObject object) {
                    // Only the positive button calls logoutReq; the negative button is given no
                    // listener.
                    new LovelyStandardDialog(getActivity())
                    .setTitle("确定要退出账号么")
                    .setTopColorRes(R.color.colorPrimary)
                    .setIcon(R.drawable.ic_info_outline_black_24dp)
                    .setIconTintColor(Color.WHITE)
                    .setPositiveButton("确定", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            logoutReq();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
                }
            });
        dataList().add(item);
    }

    /**
     * Public entry for a rebuild from outside; it does the same rebuild and redraw as onResume
     * without touching the labels.
     */
    public void updateDataset()
    {
        onRefreshData();
        notifyDatasetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // A tab switched by hide/show does not pass through onResume, so the list is rebuilt here
        // when it becomes visible again.
        if( !hidden) updateDataset();
    }

    /**
     * The target fragment is passed by class name under FragmentClass, with its arguments under
     * FragmentBundle, so any fragment class can be opened in the shared container.
     */
    protected void toNextPage(final Bundle arg, Class target)
    {
        final Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra("FragmentBundle", arg);
        intent.putExtra("FragmentClass", target.getName());
        startActivity(intent);
    }

    /**
     * Starts the login screen and finishes this activity first, then clears the session: token and
     * clock flag on the account, the cached data managers, and the clock-in location helper.
     */
    protected void logoutAction()
    {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
        // The token and clock flag are reset so the account object holds no signed-in state after
        // logout.
        AppBase.getInstance().getAccount().setToken("");
        AppBase.getInstance().getAccount().setClockIn(false);
        ArrearsDataManager.getInstance().release();
        ParkDataManager.getInstance().release();
        OrderDataManager.getInstance().release();
        OrderWarningManager.getInstance().release();
        DeviceWarningManager.getInstance().release();
        // Destroying the clock-in helper ends its location work along with the session.
        AppBase.getInstance().getClockIn().destroy();
    }


    @Override
    public RecyclerView.LayoutManager getLayoutManager()
    {
        // A plain vertical list; setupViews adds the row dividers.
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View getViewLayout(LayoutInflater inflater)
    {
        return inflater.inflate(R.layout.tab_my_layout, null);
    }

    @Override
    public void setupViews(View rootView)
    {
        // Adds a divider line between every pair of rows.
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        mMyIcon = rootView.findViewById(R.id.my_header_icon);
        // The header icon is looked up by name from BuildConfig.ICON_RES_ID, so the build config
        // picks the drawable; getIdentifier returns 0 when no drawable of that name exists in the
        // package.
        int resID = getResources().getIdentifier(BuildConfig.ICON_RES_ID, "drawable", BuildConfig.APPLICATION_ID);
        mMyIcon.setImageResource(resID);

        label_NickName = rootView.findViewById(R.id.my_account_label);
        label_WorkID = rootView.findViewById(R.id.my_work_id_label);
        // Pull-to-refresh is off; the list only changes through resume, unhide, updateDataset or a
        // printer choice.
        getSwipeRefreshLayout().setEnabled(false);
        setOnItemClick(new BaseQuickAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i)
            {
                // Rows carry their own action; rows without one, such as headers and the version
                // row, are ignored.
                RecyclerItemObject item = (RecyclerItemObject)adapter.getItem(i);
                if( item.mAction != null) item.mAction.onClick(item);
            }
        });

        mClockIn = rootView.findViewById(R.id.my_clock_in);
        // The first look of the button follows the account's clock flag: red with 签出 (sign out)
        // when clocked in, otherwise the plain background with 签到 (sign in).
        mClockIn.setBackgroundResource(accountRef.IsClockIn() ? R.drawable.ripple_red_bg : R.drawable.ripple_bg);
        mClockIn.setText(accountRef.IsClockIn() ? "签出" : "签到");

        mClockIn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               // Clocking out needs no checks; clocking in first needs device location service on,
               // then the location permissions.
               if(accountRef.IsClockIn()) ClockOut();
               else
               {
                   if(ClockInUtils.isLocServiceEnable(getActivity()))
                   {
                       // RxPermissions emits true only when all of the requested permissions are
                       // granted.
                       mPermission.request(ClockInUtils.NEED_PERMISSIONS).subscribe(new Consumer<Boolean>()
                       {
                            @Override
                            public void accept(Boolean granted) throws Throwable {
                                if(granted)
                                {
                                    // Location is prepared just before ClockIn, which reads the
                                    // latest fix at once; when no fix exists yet it sends 0 for
                                    // both coordinates.
                                    AppBase.getInstance().getClockIn().prepareLocation();
                                    ClockIn();
                                }
                                else
                                {
                                    Tools.showShortToast(getActivity(), "请先开启定位权限");
                                }
                            }
                        });
                   }
                   else
                   {
                       // With location service off, the user is offered a jump to system settings
                       // instead of clocking in.
                       new LovelyStandardDialog(getActivity())
                       .setTitle("请在设置中·开启设备定位服务")
                       .setTopColorRes(R.color.colorPrimary)
                       .setIcon(R.drawable.ic_info_outline_black_24dp)
                       .setIconTintColor(Color.WHITE)
                       .setPositiveButton("去设置", new View.OnClickListener() {
                           @Override
                           public void onClick(View v)
                           {
                               // NEW_TASK lets the settings screen open as its own task.
                               Intent enableLocIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                               enableLocIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                               try
                               {
                                   getActivity().startActivity(enableLocIntent);
                               }
                               catch (ActivityNotFoundException e)
                               {
                                   // fall back to the general settings screen
                                   enableLocIntent.setAction(Settings.ACTION_SETTINGS);
                                   // The general settings screen is tried as a second choice; a
                                   // failure there is only printed.
                                   try {
                                       getActivity().startActivity(enableLocIntent);
                                   }
                                   catch(Exception ex) {
                                       ex.printStackTrace();
                                   }
                               }
                           }
                       })
                       .setNegativeButton("取消", null)
                       .show();
                   }
               }
            }
        });
    }

    @Override
    public void setupViewHolder(BaseViewHolder holder, MultiItemEntity item)
    {
        // Only type 0 menu rows need binding; type 1 headers use their layout with no data.
        if( item.getItemType() == 0 )
        {
            RecyclerItemObject mItem = (RecyclerItemObject) item;
            holder.setText(R.id.setting_title_label, mItem.title);
            // The value label is set for every menu row, using whatever value the row carries.
            holder.setText(R.id.setting_value_label, mItem.value);
            holder.setImageResource(R.id.setting_img, mItem.imgID);
            ((ImageView)holder.getView(R.id.setting_img)).setColorFilter(getResources().getColor(mItem.tintColorRes));

            // The arrow is shown only when the row's iType is 0, and hidden but still taking space
            // otherwise.
            holder.getView(R.id.setting_arrow_indicator).setVisibility(mItem.iType == 0 ? View.VISIBLE : View.INVISIBLE);

            // Both branches set visibility because recycled holders keep the last state; a badge
            // of 3 shows the text 3, while 0 or below hides the badge and frees its space.
            if(mItem.iBadgeNumber > 0)
            {
                holder.getView(R.id.setting_tip_badge).setVisibility(View.VISIBLE);
                holder.setText(R.id.setting_tip_badge, ""+mItem.iBadgeNumber);
            }
            else
            {
                holder.getView(R.id.setting_tip_badge).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter)
    {
        // Layouts are registered here for item types 1 and 0.
        adapter.adapterAddItemType(1, R.layout.item_group_item);
        adapter.adapterAddItemType(0, R.layout.setting_cell_layout);
    }

    private void ClockOut()
    {
        // The position comes from the clock-in helper; with no fix both values are 0, so the
        // request sends longitude 0.0 and latitude 0.0.
        AMapLocation cLoc = AppBase.getInstance().getClockIn().getLatestLocation();
        double lon = (cLoc == null) ? 0 : cLoc.getLongitude();
        double lat = (cLoc == null) ? 0 : cLoc.getLatitude();
        Map<String, String> cParams = new HashMap<>();
        cParams.put("longitude", String.valueOf(lon));
        cParams.put("latitude", String.valueOf(lat));
        // The shared signIn endpoint tells the two actions apart by signType: 1 here for clocking
        // out, 0 in ClockIn.
        cParams.put("signType", "1");

        // The raw account token is sent as the Authorization header.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL()+"/app/appOperate/signIn")
        .addHeaders("Authorization", accountRef.getToken())
        .addBodyParameter(cParams)
        .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String retCode = response.optString("code");
                Tools.print("xy", "/app/appOperate/signIn" + response.toString());
                // Success means the code field is exactly 200; optString gives an empty string
                // when the field is missing, so a missing code counts as failure.
                if(retCode.equals("200"))
                {
                    Tools.showShortToast(getActivity(), "签出成功");
                    // On success the button goes back to the sign-in look and the account flag is
                    // cleared, so the next tap clocks in.
                    mClockIn.setBackgroundResource(R.drawable.ripple_bg);
                    mClockIn.setText("签到");
                    accountRef.setClockIn(false);
                }
                else
                {
                    // On a non-200 code the server's msg is shown and the button and flag stay as
                    // they were.
                    String errMsg = response.optString("msg");
                    Tools.showShortToast(getActivity(), errMsg);
                }
                // Location reporting stops after any server reply, success or not, but a network
                // error skips this line.
                AppBase.getInstance().getClockIn().stopReportLocation();
            }
            @Override
            public void onError(ANError anError)
            {
                // A transport error only shows and logs the error code; button and account state
                // stay unchanged.
                Tools.print("xy", String.format("Error Code = %d", anError.getErrorCode()));
                Tools.showShortToast(getActivity(), String.format("Error Code = %d", anError.getErrorCode()));
            }
      });
    }

    private void ClockIn()
    {
        // Same position lookup as ClockOut: no fix yet means 0 for both coordinates.
        AMapLocation cLoc = AppBase.getInstance().getClockIn().getLatestLocation();
        double lon = (cLoc == null) ? 0 : cLoc.getLongitude();
        double lat = (cLoc == null) ? 0 : cLoc.getLatitude();
        Map<String, String> cParams = new HashMap<>();
        cParams.put("longitude", String.valueOf(lon));
        cParams.put("latitude", String.valueOf(lat));
        // signType 0 marks this call as clocking in on the shared endpoint.
        cParams.put("signType", "0");

        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL()+"/app/appOperate/signIn")
        .addHeaders("Authorization", accountRef.getToken())
        .addBodyParameter(cParams)
        .build().getAsJSONObject(new JSONObjectRequestListener() {
        @Override
        public void onResponse(JSONObject response) {
            Tools.print("xy", "/app/appOperate/signIn" + response.toString());
            String retCode = response.optString("code");
            if(retCode.equals("200"))
            {
                Tools.showShortToast(getActivity(), "签到成功");
                // On success the button switches to the red sign-out look and the account flag is
                // set, so the next tap goes to ClockOut.
                mClockIn.setBackgroundResource(R.drawable.ripple_red_bg);
                mClockIn.setText("签出");
                accountRef.setClockIn(true);
                // Location reporting starts only after a successful clock-in, matching the stop in
                // ClockOut.
                AppBase.getInstance().getClockIn().startReportLocation();
            }
            else
            {
                String errMsg = response.optString("msg");
                // A rejected clock-in shows the server message in a dialog rather than a toast.
                Tools.showInfoDialog(getActivity(), errMsg);
            }
         }
         @Override
         public void onError(ANError anError)
         {
             // A transport error only shows and logs the code; the clocked-out state stays as it
             // was.
             Tools.print("xy", String.format("Error Code = %d", anError.getErrorCode()));
             Tools.showShortToast(getActivity(), String.format("Error Code = %d", anError.getErrorCode()));
         }
      });
    }



    private void logoutReq()
    {
        // The message service is stopped first, whether or not the server logout succeeds.
        Intent rabbitMqService = new Intent(getActivity(), RabbitMQService.class);
        getActivity().stopService(rabbitMqService);

        // With no account there is no token to send, so only the local logout runs.
        if(accountRef == null) { logoutAction(); return; }

        // The logout request carries the current token so the server can end that session.
        Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL()+"/oauth/Logout")
        .addHeaders("Authorization", accountRef.getToken())
        .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String retCode = response.optString("code");
                // The local logout runs on any reply; a non-200 code is only printed.
                logoutAction();
                if(!retCode.equals("200"))
                {
                    Tools.print("xy", response.optString("msg"));
                }
            }
            @Override
            public void onError(ANError anError)
            {
                // Even a network failure ends the local session, so the user is never kept signed
                // in by a failed request.
                logoutAction();
                Tools.print("xy", String.format("Error Code = %d", anError.getErrorCode()));
            }
      });
    }



    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
