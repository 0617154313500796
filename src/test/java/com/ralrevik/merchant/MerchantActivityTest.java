/*
 * Robolectric tests of MerchantActivity's settings list and of the work_mode_key value each main
 * screen stores. open signs in with a position, builds the activity and lays its RecyclerView out
 * at 1080×1920 so rows are bound, then joins each row's title into one string, with "|" for a row
 * without a title label. tap clicks a bound row by index and returns the activity that click
 * started.
 */
package com.ralrevik.merchant;

import static com.ralrevik.TestSupport.clickPositive;
import static com.ralrevik.TestSupport.login;
import static com.ralrevik.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;
import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.fragments.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The merchant "me" tab, and the work mode that the merchant and construction screens store. */
@RunWith(RobolectricTestRunner.class)
public class MerchantActivityTest {

    private MerchantActivity activity;
    private RecyclerView list;

    private String open(String position) throws Exception {
        login(position, false, false);
        activity = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        // Without a measure and layout pass no row is bound, and findViewHolderForAdapterPosition
        // finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.setting_title_label);
            // "|个人资料版本|退出登录" reads as five rows: untitled, 个人资料, 版本, untitled, 退出登录.
            rows.append(title == null ? "|" : title.getText());
        }
        return rows.toString();
    }

    private Intent tap(int row) throws Exception {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void merchantScreenStoresModeAndShowsRowsByRole() throws Exception {
        assertEquals("|个人资料版本|退出登录", open("商户"));
        assertEquals(3, AppBase.getInstance().getAppDatabase().getInt("work_mode_key", 0));
        // A super admin gets the same rows plus an untitled row, 巡查端 and 施工端 before the last
        // untitled row and 退出登录.
        assertEquals("|个人资料版本|巡查端施工端|退出登录", open("超级管理员"));
    }

    @Test
    public void profileRowOpensProfilePage() throws Exception {
        open("商户");
        // Row 1 is 个人资料; it opens ContainerActivity with the fragment's class name in the
        // FragmentClass extra.
        Intent next = tap(1);
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ProfileFragment.class.getName(), next.getStringExtra("FragmentClass"));
    }

    @Test
    public void logoutClearsTokenWhateverTheServerAnswers() throws Exception {
        open("商户");
        // Row 4 is 退出登录; the positive button of its confirm dialog starts the logout.
        tap(4);
        clickPositive();
        Intent[] next = new Intent[1];
        // No mock server is set up, so whatever the logout request gets back, the token must still
        // end up empty.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("", AppBase.getInstance().getAccount().getToken());
    }

    @Test
    public void constructionScreenStoresItsMode() {
        // setup alone, with no account signed in, stores mode 4.
        Robolectric.buildActivity(ConstructionActivity.class).setup();
        assertEquals(4, AppBase.getInstance().getAppDatabase().getInt("work_mode_key", 0));
    }
}
