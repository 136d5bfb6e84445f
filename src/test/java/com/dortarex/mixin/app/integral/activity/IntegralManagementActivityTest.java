/*
 * Tests the points and VIP screens against standIn.server after logging in as pointa1, with
 * pointb1 as the second account. Each test acts through a screen's button and then checks the
 * toast text, or the Account fields credit and vip(), read directly from the ServerStore objects
 * held in donor and friend. setPoints changes a balance on the server and saves the store before
 * the screen's next request. toastAfter clears old toasts before each click so that the text it
 * returns belongs to that click.
 */
package com.dortarex.mixin.app.integral.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.StandIn;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.LoginActivity;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.server.ServerStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.dortarex.mixin.app.setting.activity.SettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Points and VIP against the server stand-in after a real login: the VIP page, binding an
 * inviter, history, exchange, donation and serial keys. Every account starts unpaid with no points.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegralManagementActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private AppContext app;
    /**
     * These are the store's own Account objects, so credit read after a click is the server's
     * current value with no re-fetch.
     */
    private ServerStore.Account donor;
    private ServerStore.Account friend;

    @Before
    public void logIn() throws Exception {
        app = StandIn.launched();
        StandIn.register(standIn.server, "pointb1", "secret123");
        StandIn.register(standIn.server, "pointa1", "secret123");
        LoginActivity login = StandIn.tapLogin("pointa1", "secret123");
        waitFor(login::isFinishing);
        donor = standIn.server.store().byName("pointa1");
        friend = standIn.server.store().byName("pointb1");
    }

    private void setPoints(ServerStore.Account account, long points) {
        account.credit = points;
        standIn.server.store().save();
    }

    private String toastAfter(Activity activity, int buttonId) throws Exception {
        // Without the reset, an earlier toast would already satisfy the wait, and its text would
        // be returned.
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void vipMadeByTheTestShowsOnTheVipPage() throws Exception {
        Button button = Robolectric.buildActivity(MyVipActivity.class).setup().get().findViewById(R.id.btn_integral_management);
        // While the account is unpaid, the button carries the points label.
        assertEquals(app.getString(R.string.my_vip_points_button), button.getText().toString());

        standIn.server.makeVip("pointa1");
        // PersonalService keeps the application of the first test run in this process.
        StandIn.reset(PersonalService.class);
        AtomicBoolean synced = new AtomicBoolean();
        // Fetches the settings again so the new VIP state reaches the app. Only onSuccess sets the
        // flag, so a failed sync leaves the wait unmet.
        PersonalService.getInstance(app).syncSettingInfo(new com.dortarex.mixin.utils.ICallBack() {
            public void onSuccess() { synced.set(true); }
            public void onError(String msg) { }
        });
        waitFor(synced::get);
        // A freshly built page reads the refreshed state, and the label switches to the management
        // title.
        button = Robolectric.buildActivity(MyVipActivity.class).setup().get().findViewById(R.id.btn_integral_management);
        assertEquals(app.getString(R.string.integral_management_title), button.getText().toString());
    }

    @Test
    public void bindingAnInviterEarnsTheInviterPointsOnce() throws Exception {
        IntegralManagementActivity points = Robolectric.buildActivity(IntegralManagementActivity.class).setup().get();
        TextView total = points.findViewById(R.id.tv_integral);
        // Waits for the initial balance of 0 to load before binding, so the screen's own load does
        // not overlap the bind request.
        waitFor(() -> "0".contentEquals(total.getText()));
        ((EditText) points.findViewById(R.id.et_account)).setText("pointb1");
        points.findViewById(R.id.btn_confirm).performClick();
        // Binding pointb1 as the inviter credits pointb1 with 100 and gives pointa1 nothing.
        waitFor(() -> friend.credit == 100);
        assertEquals(100, friend.credit);
        assertEquals(0, donor.credit);

        // A second confirm is refused and pointb1 still has 100, so the reward is paid once.
        assertEquals("An inviter is already bound", toastAfter(points, R.id.btn_confirm));
        assertEquals(100, friend.credit);
    }

    @Test
    public void donationIsRefusedBeyondTheBalanceAndMovesPointsWithinIt() throws Exception {
        DonateIntegralActivity donate = donateTo(friend.userID);
        ((EditText) donate.findViewById(R.id.et_integral)).setText("50");
        // With a balance of 0, donating 50 is refused and pointb1's balance is unchanged.
        assertEquals("Not enough points", toastAfter(donate, R.id.btn_toolbar));
        assertEquals(0, friend.credit);

        // From 80, donating 50 leaves 30 for pointa1 and gives 50 to pointb1, and the screen
        // finishes on success.
        setPoints(donor, 80);
        assertEquals(app.getString(R.string.integral_donate_success), toastAfter(donate, R.id.btn_toolbar));
        assertTrue(donate.isFinishing());
        assertEquals(30, donor.credit);
        assertEquals(50, friend.credit);
    }

    @Test
    public void historyListsTheMoves() throws Exception {
        setPoints(donor, 80);
        DonateIntegralActivity donate = donateTo(friend.userID);
        ((EditText) donate.findViewById(R.id.et_integral)).setText("20");
        toastAfter(donate, R.id.btn_toolbar);

        IntegralTransactionActivity history = Robolectric.buildActivity(IntegralTransactionActivity.class).setup().get();
        android.support.v7.widget.RecyclerView list = history.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        // Measure and layout force the RecyclerView to create its row views, so getChildAt(1)
        // exists; the wait above makes sure there is more than one row.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        TextView title = list.getChildAt(1).findViewById(R.id.tv_title);
        TextView amount = list.getChildAt(1).findViewById(R.id.tv_integral);
        assertEquals("Donated to pointb1", title.getText().toString());
        // The 20-point donation appears with the recipient's name and a negative amount.
        assertEquals("-20", amount.getText().toString());
    }

    @Test
    public void exchangeNeedsThePointsAndThenAddsVipTime() throws Exception {
        // The goods page gets its address, title and goodsId as extras; with 0 points the exchange
        // is refused and the account stays unpaid.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent()
                .putExtra("webUrl", standIn.server.oneWayUrl() + "credit/goods?id=1")
                .putExtra("title", "VIP, 30 days").putExtra("goodsId", 1L)).setup().get();
        assertEquals("Not enough points", toastAfter(page, R.id.btn_integral_exchange));
        assertFalse(donor.vip());

        setPoints(donor, 350);
        assertEquals(app.getString(R.string.integral_goods_exchange_succ), toastAfter(page, R.id.btn_integral_exchange));
        assertTrue(donor.vip());
        // 350 minus the remaining 50 means this exchange cost 300 points, and it set VIP time on
        // the account.
        assertEquals(50, donor.credit);
    }

    @Test
    public void everySerialKeyIsRefusedAndNothingChanges() throws Exception {
        SerialKeyActivity serial = Robolectric.buildActivity(SerialKeyActivity.class).setup().get();
        ((EditText) serial.findViewById(R.id.serial_et_input_key)).setText("ABCD1234EFGH5678");
        assertEquals("Invalid serial key", toastAfter(serial, R.id.serial_btn_submit));
        // A refused key leaves the screen open and changes neither points nor VIP.
        assertFalse(serial.isFinishing());
        assertEquals(0, donor.credit);
        assertFalse(donor.vip());
    }

    /**
     * Builds the donation screen and fills its private contact field by reflection, with only the
     * friend id set, as if a contact had been picked.
     */
    private DonateIntegralActivity donateTo(long friendId) throws Exception {
        DonateIntegralActivity donate = Robolectric.buildActivity(DonateIntegralActivity.class).setup().get();
        Contact contact = new Contact();
        contact.setFriendId(friendId);
        // What the contact picker hands back (the picker is the contacts area's).
        StandIn.setField(DonateIntegralActivity.class, donate, "contact", contact);
        return donate;
    }
}
