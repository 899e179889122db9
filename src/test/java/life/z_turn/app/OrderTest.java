/*
 * Tests the order list and order detail screens against mServer. It covers listing, opening a
 * detail, cancelling unpaid and paid orders, and paying with coins or money. It also covers the
 * error paths: a missing order, an empty list, an expired session and an unreachable server.
 * coinOrder creates extra orders straight through OrderService so a payment test can open them by
 * id. Dialogs are answered through answer(), and balances are read back from mServer to check what
 * a payment took.
 */
package life.z_turn.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import life.z_turn.app.activity.OrderActivity;
import life.z_turn.app.activity.OrderDetailActivity;
import life.z_turn.app.entity.AddressEntity;
import life.z_turn.app.entity.OrderEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.fragment.OrderFragment;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.OrderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderTest extends TestSupport {

    /**
     * Creates an order of quantity 2 for the given gift and address, blocks until the service
     * replies, and returns the new order's id from the response body.
     */
    static int coinOrder(SimpleUserEntity user, int giftId, int addressId) {
        AddressEntity address = new AddressEntity();
        address.setId(addressId);
        OrderEntity order = new OrderEntity();
        order.setGiftId(giftId);
        order.setQuantity(2);
        order.setAddress(address);
        return RetrofitManager.create(OrderService.class).createOrder(user.getId(), user.getSessionToken(), order)
                .toBlocking().first().body().getId();
    }

    @Test
    public void listOpensDetailAndCancellingRefreshesTheList() throws Exception {
        TestSupport.login(mServer, "13800000002");
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) orders.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("无线蓝牙耳机", text(first, R.id.text_order_name));
        assertEquals("未支付", text(first, R.id.text_order_status));
        assertEquals("合计：99 元", text(first, R.id.text_order_total_fee));
        assertEquals("99 x 1", text(first, R.id.text_price_quantity));
        assertEquals("已完成", text(list.getChildAt(1), R.id.text_order_status));

        first.performClick();
        Intent open = shadowOf(orders).getNextStartedActivity();
        Activity detail = TestSupport.open(OrderDetailActivity.class, open);
        final View root = detail.getWindow().getDecorView();
        assertEquals("现在支付", text(root, R.id.btn_buy_now));
        assertEquals("无线蓝牙耳机", text(root, R.id.text_gift_name));
        assertEquals("99", text(root, R.id.text_total_fee));
        assertEquals("要黑色的", text(root, R.id.text_message));
        assertEquals("王小明", text(root, R.id.text_consignee_name));

        root.findViewById(R.id.btn_cancel_order).performClick();
        // answer() returns the dialog text and also answers the dialog, as the cancellation that
        // follows shows. The cancel runs asynchronously, so the test waits for the button label to
        // change.
        assertEquals("确定取消吗？", answer());
        waitUntil(() -> text(root, R.id.btn_buy_now).equals("已取消"));
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, root.findViewById(R.id.btn_cancel_order).getVisibility());

        detail.onBackPressed();
        // Robolectric does not deliver activity results by itself, so the detail's result is
        // handed to the list by hand. That makes the list reload and show the first order as
        // cancelled.
        shadowOf(orders).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitUntil(() -> list.getChildCount() == 2 && text(list.getChildAt(0), R.id.text_order_status).equals("已取消"));
    }

    @Test
    public void payingTakesCoinsAndFailuresKeepTheOrderUnpaid() throws Exception {
        SimpleUserEntity user = TestSupport.login(mServer, "13800000002");
        final Activity coin = open(OrderDetailActivity.class, coinOrder(user, 5, 1));
        coin.findViewById(R.id.btn_buy_now).performClick();
        // Two of gift 5 cost 60 coins, 30 each. The 200 left is 260 minus 60, where 260 is the
        // balance that PointTest's balanceAndCoinRecords reads for the same user.
        assertEquals("需支付：60 折腾币", answer());
        waitUntil(() -> text(coin, R.id.btn_buy_now).equals("已支付"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(200, mServer.balanceOf("13800000002"));

        Activity rmb = open(OrderDetailActivity.class, 3);
        rmb.findViewById(R.id.btn_buy_now).performClick();
        // Order 3 is priced in money. Answering the first dialog leads to a second one whose text
        // carries error code 4000, and reopening the order shows it still unpaid.
        assertTrue(answer().startsWith("需支付：99 元"));
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains("错误代码：4000"));
        assertEquals("现在支付", text(open(OrderDetailActivity.class, 3), R.id.btn_buy_now));

        user = TestSupport.login(mServer, "13800000003");
        Activity poor = open(OrderDetailActivity.class, coinOrder(user, 1, 3));
        poor.findViewById(R.id.btn_buy_now).performClick();
        // User 3 is charged 240 coins for two of gift 1 but holds only 20, so the server refuses
        // and both the balance and the button stay as they were.
        assertEquals("需支付：240 折腾币", answer());
        waitToast("折腾币余额不足");
        assertEquals(20, mServer.balanceOf("13800000003"));
        assertEquals("现在支付", text(poor, R.id.btn_buy_now));
    }

    @Test
    public void leavingTheListOrSharingBeforeTheOrderLoadsIsSafe() throws Exception {
        TestSupport.login(mServer, "13800000002");
        ActivityController<OrderActivity> orders = Robolectric.buildActivity(OrderActivity.class).setup();
        final RecyclerView list = (RecyclerView) orders.get().findViewById(R.id.recycler_view);
        waitUntil(() -> list.getChildCount() == 2);
        // The API property stays pointed at NO_SERVER for the rest of the test. The refresh
        // therefore fails while leaveWhileLoading takes the list down, and the detail opened next
        // cannot load.
        System.setProperty("zturn.api.url", NO_SERVER);
        ((OrderFragment) orders.get().getSupportFragmentManager().findFragmentByTag("order_fragment")).onRefresh();
        leaveWhileLoading(orders);

        Activity detail = open(OrderDetailActivity.class, 3);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_network_error).getVisibility());
        // With no order loaded, the share item starts nothing.
        shadowOf(detail).clickMenuItem(R.id.action_share);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void paidOrderCancelsToProcessingAndErrorsAreShown() throws Exception {
        SimpleUserEntity user = TestSupport.login(mServer, "13800000003");
        final Activity paid = open(OrderDetailActivity.class, 2);
        assertEquals("已支付", text(paid, R.id.btn_buy_now));
        paid.findViewById(R.id.btn_cancel_order).performClick();
        // Cancelling a paid order asks with a warning, and the order goes to processing rather
        // than cancelled.
        assertTrue(answer().contains("已支付的订单取消后"));
        waitUntil(() -> text(paid, R.id.btn_buy_now).equals("处理中"));
        assertEquals(View.GONE, paid.findViewById(R.id.btn_cancel_order).getVisibility());

        // An unknown order id makes the detail screen finish itself with a toast.
        Activity missing = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("id", 99)).setup().get();
        waitUntil(missing::isFinishing);
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());

        TestSupport.login(mServer, "13800000004");
        final View empty = Robolectric.buildActivity(OrderActivity.class).setup().get().findViewById(R.id.layout_empty_data);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        // The user object from user 3's login is saved with a bad token over user 4's session. The
        // next list load therefore hits a lost session, logs out and shows the error layout.
        user.setSessionToken("expired");
        UserHelper.saveCurrentUser(RuntimeEnvironment.getApplication(), user);
        final View error = Robolectric.buildActivity(OrderActivity.class).setup().get().findViewById(R.id.layout_network_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(UserHelper.isLogin(RuntimeEnvironment.getApplication()));
    }
}
