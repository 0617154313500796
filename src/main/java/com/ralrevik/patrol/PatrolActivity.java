/*
 * Main screen of patrol mode. A bottom navigation bar switches between four tab fragments kept in
 * one list, and a fifth item opens the create-order page in ContainerActivity without changing the
 * selected tab. initialDatas records patrol as the work mode, creates the RxPermissions helper and
 * registers for dispatch-record changes. onUpdateUI uses that helper to start location reporting
 * for clocked-in accounts, then starts RabbitMQService and reloads dispatch records. While the
 * activity is in the foreground, tracked by isShowing, each change callback updates a count badge
 * on the "me" tab; tabs are added lazily and then hidden or shown rather than replaced.
 */
package com.ralrevik.patrol;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;
import com.ralrevik.base.AccountType;
import com.ralrevik.base.BaseActivity;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.patrol.datamanager.DispatchRecordManager;
import com.ralrevik.patrol.datamanager.ParkDataManager;
import com.ralrevik.patrol.fragments.CreateOrderFragment;
import com.ralrevik.patrol.fragments.SearchFragment;
import com.ralrevik.patrol.stuff.ClockInUtils;
import com.ralrevik.patrol.tabfragment.TabMyView;
import com.ralrevik.patrol.tabfragment.TabNotificationView;
import com.ralrevik.patrol.tabfragment.TabOrderView;
import com.ralrevik.patrol.tabfragment.TabParkView;
import com.ralrevik.utils.RabbitMQService;
import com.ralrevik.utils.Tools;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class PatrolActivity extends BaseActivity implements DispatchRecordManager.OnDatasetChanged {

    BottomNavigationView mTabNavigation;
    Button mSearchView;
    TextView mTitleLabel;

    TabParkView mTabPark;
    TabOrderView mTabOrder;
    TabNotificationView mTabMessage;
    TabMyView mTabMy;
    /**
     * Tabs in bottom-bar order; showFragment indices and lastFragmentIndex refer to positions here
     * (0 park, 1 order, 2 message, 3 me).
     */
    List<BaseFragment> fragments;
    /**
     * Index of the tab now shown; starts at 0 because only the park tab is added in setupViews.
     */
    int lastFragmentIndex;

    RxPermissions mPermission;

    BadgeDrawable mBadge;

    /**
     * True from onUpdateUI until onPause; onDispatchChanged ignores updates while it is false.
     */
    boolean isShowing;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            // Create order is an action, not a tab: it opens CreateOrderFragment inside
            // ContainerActivity and returns false, so the bar keeps its current selection.
            if(item.getItemId() == R.id.navigation_create_order){
                Intent startIntent = new Intent(PatrolActivity.this, ContainerActivity.class);
                Bundle dataO = new Bundle();
                dataO.putString("keyTitle","创建订单");
                startIntent.putExtra("FragmentBundle", dataO);
                startIntent.putExtra("FragmentClass", CreateOrderFragment.class.getName());
                startActivity(startIntent);
                return false;
            }
            // Maps the item to its index in fragments; the search button is shown only for the
            // park and order tabs, and unknown ids fall back to the park tab.
            switch (item.getItemId()) {
                case R.id.navigation_park:
                    showFragment(0);
                    mSearchView.setVisibility(View.VISIBLE);
                    break;
                case R.id.navigation_order:
                    showFragment(1);
                    mSearchView.setVisibility(View.VISIBLE);
                    break;
                case R.id.navigation_message:
                    showFragment(2);
                    mSearchView.setVisibility(View.GONE);
                    break;

                case R.id.navigation_me:
                    showFragment(3);
                    mSearchView.setVisibility(View.GONE);
                    break;
                default:
                    showFragment(0);
                    mSearchView.setVisibility(View.VISIBLE);

            }
            // The header shows the selected menu item's title.
            mTitleLabel.setText(item.getTitle());
            return true;
        }
    };

    @Override
    public void initialDatas() {
        // Stores patrol as the work mode by enum ordinal in the app's key-value store, so
        // reordering AccountType would change what a saved value means.
        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key",AccountType.PATROL.ordinal()).apply();
        mPermission = new RxPermissions(this);
        DispatchRecordManager.getInstance().setOnDatasetChangedListener(this);
    }

    @Override
    public void onUpdateUI() {
        // Location reporting runs only for clocked-in accounts. The permissions are requested
        // first, and the timer starts only if it is not already on, so repeated calls do not start
        // it twice.
        if(AppBase.getInstance().getAccount().IsClockIn()){
            mPermission.request(ClockInUtils.NEED_PERMISSIONS).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Throwable {
                    if(aBoolean){
                        if(!AppBase.getInstance().getClockIn().isTimerON())
                            AppBase.getInstance().getClockIn().startReportLocation();
                    } else {
                        Tools.showShortToast(PatrolActivity.this,"请先开启位置权限");
                    }
                }
            });
        }
        // Starts the message service; onDestroy stops it.
        Intent startIntent = new Intent(this, RabbitMQService.class);
        startService(startIntent);
        isShowing = true;
        // Fetches the dispatch records again; when the manager reports a change, onDispatchChanged
        // refreshes the badge.
        DispatchRecordManager.getInstance().reloadData(null);
    }

    @Override
    public void setupViews() {

        setContentView(R.layout.patrol_main);
        getSupportActionBar().hide();

        mTabNavigation = findViewById(R.id.navigation);
        mTabNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mTitleLabel = findViewById(R.id.title_label);
        mSearchView = findViewById(R.id.main_search);

        mTabPark = new TabParkView();
        mTabOrder = new TabOrderView();
        mTabMessage = new TabNotificationView();
        mTabMy = new TabMyView();

        fragments = new ArrayList<>();
        fragments.add(mTabPark);
        fragments.add(mTabOrder);
        fragments.add(mTabMessage);
        fragments.add(mTabMy);

        lastFragmentIndex = 0;

        FragmentManager fragmentManager =  getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only the first tab is attached now, with commitNow so it is in place at once; the others
        // are added the first time showFragment selects them.
        fragmentTransaction.add(R.id.mainContrainer_id, mTabPark).commitNow();
    }

    public void OnSearchAction(View view) {
        Intent startIntent = new Intent(this, ContainerActivity.class);
        Bundle dataO = new Bundle();
        dataO.putString("keyTitle","搜索");
        startIntent.putExtra("FragmentBundle", dataO);
        startIntent.putExtra("FragmentClass", SearchFragment.class.getName());
        startActivity(startIntent);
    }

    /**
     * Only request code 1 is handled, and an empty grantResults counts as a denial.
     */
    private final static int LOCATION_REQ = 1;
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case LOCATION_REQ:
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this ,"你未开启定位权限!" , Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    private void showFragment(int index) {
        // Reselecting the shown tab does nothing, so the same fragment is never added twice.
        if(index == lastFragmentIndex) return;
        FragmentManager fragmentManager =  getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Example: going from park (0) to me (3) for the first time hides the park fragment, adds
        // the me fragment to the container, shows it and sets lastFragmentIndex to 3. Later visits
        // only hide and show.
        BaseFragment fragment = fragments.get(lastFragmentIndex);
        BaseFragment toFragment = fragments.get(index);
        if(fragment != null && fragment.isAdded()){
            ft.hide(fragment);
        }
        if(!toFragment.isAdded()){
            ft.add(R.id.mainContrainer_id,toFragment);
        }
        // commitAllowingStateLoss lets the switch go through even after state has been saved; if
        // the activity is then restored, the switch is not kept.
        ft.show(toFragment).commitAllowingStateLoss();
        lastFragmentIndex = index;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Whether the given fragment is the currently shown tab.
     * */
    public boolean isSelf(BaseFragment self){
        // Compares by identity, so only the exact instance held in fragments matches.
        return fragments.get(lastFragmentIndex) == self;
    }

    @Override
    public void onDispatchChanged() {
        // Changes arriving after onPause are dropped; the next onUpdateUI reloads the records.
        if(!isShowing){
            return;
        }
        // Example: 3 unhandled records create the badge on the me item if needed and set it to 3.
        // A count of 0 removes the badge and clears mBadge, so the next positive count creates a
        // fresh one.
        int unhandle = DispatchRecordManager.getInstance().getUnhandleCount();
        if(unhandle > 0){
            if( mBadge == null){
                mBadge = mTabNavigation.getOrCreateBadge(R.id.navigation_me);
            }
            mBadge.setNumber(unhandle);
        } else {
            mTabNavigation.removeBadge(R.id.navigation_me);
            mBadge = null;
        }

        // The me tab's list is refreshed only while it is the selected tab.
        if(mTabNavigation.getSelectedItemId() == R.id.navigation_me){
            mTabMy.updateDataset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;
    }

    @Override
    public void onBackPressed() {
        // Releases ParkDataManager before the default back handling runs.
        ParkDataManager.getInstance().release();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the service started in onUpdateUI.
        Intent startIntent = new Intent(this, RabbitMQService.class);
        stopService(startIntent);
        super.onDestroy();
    }
}
