/*
 * Tests the order page in four ways: the full purchase from gift detail through address choice,
 * quantity and payment to the order detail; the limits on quantity, stock and address; recovery
 * from a failed load; and a payment refused for low balance. Each test first logs a fixture user
 * into the StubServer, so the phone number used decides which address book and balance the page
 * sees. Under Robolectric, started screens are not launched. Each next Intent is therefore taken
 * from the shadow and built by hand, and results are fed back with receiveResult.
 */
package life.z_turn.app;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import life.z_turn.app.activity.AddressActivity;
import life.z_turn.app.activity.CreateOrderActivity;
import life.z_turn.app.activity.GiftDetailActivity;
import life.z_turn.app.activity.OrderDetailActivity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.OrderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateOrderActivityTest extends TestSupport {

    @Test
    public void buysWithDefaultThenChosenAddressAndShowsTheOrder() throws Exception {
        TestSupport.login(mServer, "13800000002");
        final GiftDetailActivity gift = Robolectric.buildActivity(GiftDetailActivity.class,
                new Intent().putExtra("id", 5)).setup().get();
        waitUntil(() -> text(gift, R.id.text_gift_name).equals("明信片套装"));
        gift.findViewById(R.id.btn_buy_now).performClick();
        CreateOrderActivity order = open(CreateOrderActivity.class, shadowOf(gift).getNextStartedActivity());
        assertEquals("明信片套装", text(order, R.id.text_gift_name));
        assertEquals("30 折腾币", text(order, R.id.text_gift_price));
        assertEquals("王小明", text(order, R.id.text_consignee_name));
        assertTrue(text(order, R.id.text_address).contains("番禺区"));

        order.findViewById(R.id.layout_address).performClick();
        Intent choose = shadowOf(order).getNextStartedActivity();
        AddressActivity addresses = Robolectric.buildActivity(AddressActivity.class, choose).setup().get();
        final RecyclerView list = (RecyclerView) addresses.findViewById(R.id.recycler_view);
        // This user has two addresses. Clicking the second row finishes the address page with a
        // result, which is then handed to the order page as if the system had delivered it.
        waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        assertTrue(addresses.isFinishing());
        shadowOf(order).receiveResult(choose, shadowOf(addresses).getResultCode(),
                shadowOf(addresses).getResultIntent());
        assertTrue(text(order, R.id.text_address).contains("南山区"));

        // Quantity starts at 1. Two plus clicks and one minus click leave 2, and at 30 coins each
        // the total is 60.
        order.findViewById(R.id.ibtn_plus).performClick();
        order.findViewById(R.id.ibtn_plus).performClick();
        order.findViewById(R.id.ibtn_minus).performClick();
        assertEquals("2", text(order, R.id.text_gift_quantity));
        assertEquals("60", text(order, R.id.text_total_fee));
        ((EditText) order.findViewById(R.id.edit_message)).setText("周末送");
        order.findViewById(R.id.btn_pay_now).performClick();
        // Paying asks for confirmation first. The first answer() gives the text of the amount
        // dialog and the second gives the text of the exchange result.
        assertEquals("需支付：60 折腾币", answer());
        assertTrue(answer().contains("成功兑换了明信片套装"));
        assertEquals(200, mServer.balanceOf("13800000002"));

        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                shadowOf(order).getNextStartedActivity()).setup().get();
        waitUntil(() -> text(detail, R.id.btn_buy_now).equals("已支付"));
        assertEquals("2", text(detail, R.id.text_quantity));
        assertEquals("60", text(detail, R.id.text_total_fee));
        assertEquals("周末送", text(detail, R.id.text_message));
        assertTrue(text(detail, R.id.text_address).contains("南山区"));
        assertTrue(order.isFinishing());
    }

    @Test
    public void quantityStaysWithinStockAndAnAddressIsNeeded() throws Exception {
        TestSupport.login(mServer, "13800000004");
        // Gift 4 has no stock, so the page shows a toast and a disabled state with quantity 0. For
        // this user gift 2 has no address, and paying without one is refused with a toast.
        CreateOrderActivity none = open(CreateOrderActivity.class, 4);
        assertEquals("抱歉，库存暂时不足", ShadowToast.getTextOfLatestToast());
        assertEquals("库存已空", text(none, R.id.btn_pay_now));
        assertFalse(none.findViewById(R.id.btn_pay_now).isClickable());
        assertFalse(none.findViewById(R.id.ibtn_plus).isEnabled());
        assertEquals("0", text(none, R.id.text_gift_quantity));
        CreateOrderActivity order = open(CreateOrderActivity.class, 2);
        assertEquals("请选择收货地址", text(order, R.id.text_address));
        order.findViewById(R.id.btn_pay_now).performClick();
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());

        SimpleUserEntity user = TestSupport.login(mServer, "13800000002");
        order = open(CreateOrderActivity.class, 2);
        assertFalse(order.findViewById(R.id.ibtn_minus).isEnabled());
        // From 1, four plus clicks reach 5 and the plus button then disables, so 5 is the limit.
        // At 200 coins each the total is 1000.
        for (int i = 0; i < 4; i++) {
            order.findViewById(R.id.ibtn_plus).performClick();
        }
        assertEquals("5", text(order, R.id.text_gift_quantity));
        assertEquals("1000", text(order, R.id.text_total_fee));
        assertFalse(order.findViewById(R.id.ibtn_plus).isEnabled());
        // An order placed outside the page in the meantime draws on the same gift, so the server
        // now refuses the page's quantity with a stock toast.
        OrderTest.coinOrder(user, 2, 1);
        order.findViewById(R.id.btn_pay_now).performClick();
        waitToast("库存不足");
    }

    @Test
    public void failedLoadRetriesFromTheErrorView() throws Exception {
        TestSupport.login(mServer, "13800000002");
        // Pointing the API at NO_SERVER makes the first load end in the error view. The URL is
        // read again on retry, so restoring it before the click lets the retry succeed.
        System.setProperty("zturn.api.url", NO_SERVER);
        final CreateOrderActivity order = open(CreateOrderActivity.class, 5);
        View error = order.findViewById(R.id.layout_network_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        System.setProperty("zturn.api.url", mServer.getBaseUrl());
        error.performClick();
        waitUntil(() -> text(order, R.id.text_consignee_name).equals("王小明"));
        assertEquals("明信片套装", text(order, R.id.text_gift_name));
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void lowBalanceKeepsTheOrderForAnotherTry() throws Exception {
        SimpleUserEntity user = TestSupport.login(mServer, "13800000003");
        final CreateOrderActivity order = open(CreateOrderActivity.class, 1);
        order.findViewById(R.id.btn_pay_now).performClick();
        // One unit of gift 1 costs 120 coins and this user has 20, so the payment fails and the
        // balance is left untouched.
        assertEquals("需支付：120 折腾币", answer());
        waitToast("折腾币余额不足");
        assertEquals(20, mServer.balanceOf("13800000003"));

        order.findViewById(R.id.ibtn_plus).performClick();
        order.findViewById(R.id.btn_pay_now).performClick();
        assertEquals("需支付：240 折腾币", answer());
        // The test waits for the progress dialog to close so the second attempt has reached the
        // server before orders are counted. Two orders show that each refused payment still left
        // an order behind.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertEquals(2, RetrofitManager.create(OrderService.class).fetchOrders(user.getId(), user.getSessionToken())
                .toBlocking().first().body().getResults().size());

        // With an unpaid order, pressing back shows a dialog instead of leaving. Only answering
        // that dialog finishes the activity.
        order.onBackPressed();
        assertFalse(order.isFinishing());
        answer();
        assertTrue(order.isFinishing());
    }
}
