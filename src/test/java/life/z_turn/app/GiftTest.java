/*
 * Covers the gift tab and the gift detail page: list rows, detail fields, the buy-button state
 * each fixture gift produces, the login detour for a logged-out buyer, and the error views. Gift
 * ids refer to StubServer fixtures: 1 is the first listed coin gift, 3 is priced in yuan, 4 is out
 * of stock, 6 is paused and 99 does not exist. In both buy paths tested, the gift id is passed on
 * to CreateOrderActivity as the "id" extra.
 */
package life.z_turn.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import life.z_turn.app.activity.CreateOrderActivity;
import life.z_turn.app.activity.GiftDetailActivity;
import life.z_turn.app.activity.LoginBySmsActivity;
import life.z_turn.app.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftTest extends TestSupport {

    /**
     * Switches MainActivity to the gift tab, then waits for the fragment tagged "gift" to have a
     * view, since it may not have one right after the click.
     */
    private static View giftTab(final MainActivity main) throws Exception {
        main.findViewById(R.id.rbtn_tab_gift).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("gift").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("gift").getView();
    }

    @Test
    public void giftTabListsGiftsAndOpensDetailAndOrder() throws Exception {
        TestSupport.login(mServer, "13800000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) giftTab(main).findViewById(R.id.recycler_view);
        // Waiting for more than one child ensures the first two rows exist before they are
        // compared. The adapter holds all 7 gifts.
        waitUntil(() -> list.getChildCount() > 1);
        assertEquals(7, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("折腾定制帆布包", text(first, R.id.text_gift_name));
        assertEquals("120", text(first, R.id.text_gift_price));
        assertEquals("折腾币", text(first, R.id.text_gift_price_type));
        assertEquals("热门", text(first, R.id.text_gift_tag));
        // Only the first gift has a tag. An untagged row hides the tag view instead of leaving it
        // empty.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.text_gift_tag).getVisibility());

        first.performClick();
        GiftDetailActivity detail = open(GiftDetailActivity.class, shadowOf(main).getNextStartedActivity());
        View root = detail.getWindow().getDecorView();
        assertEquals("折腾定制帆布包", text(root, R.id.text_gift_name));
        assertEquals("1/2", text(root, R.id.text_img_index));
        assertEquals("120", text(root, R.id.text_price));
        assertEquals("价格单位：折腾币", text(root, R.id.text_spec));
        assertEquals("兑换后三个工作日内发货。", text(root, R.id.text_notice));
        assertEquals("折腾小店", text(root, R.id.text_seller_name));
        assertEquals("立即兑换", text(root, R.id.btn_buy_now));

        detail.findViewById(R.id.btn_buy_now).performClick();
        Intent order = shadowOf(detail).getNextStartedActivity();
        assertEquals(CreateOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(1, order.getIntExtra("id", 0));
    }

    @Test
    public void buyButtonFollowsStockStatusAndLogin() throws Exception {
        // No user is logged in here, yet the out-of-stock and paused labels still show, so these
        // states do not depend on a login.
        View empty = open(GiftDetailActivity.class, 4).findViewById(R.id.btn_buy_now);
        assertEquals("已兑完", ((TextView) empty).getText().toString());
        assertFalse(empty.isClickable());
        GiftDetailActivity paused = open(GiftDetailActivity.class, 6);
        assertEquals("暂停兑换", text(paused.getWindow().getDecorView(), R.id.btn_buy_now));
        assertFalse(paused.findViewById(R.id.btn_buy_now).isClickable());
        assertEquals(View.GONE, paused.findViewById(R.id.layout_seller).getVisibility());

        GiftDetailActivity rmb = open(GiftDetailActivity.class, 3);
        assertEquals("立即购买", text(rmb.getWindow().getDecorView(), R.id.btn_buy_now));
        assertEquals("价格单位：元", text(rmb.getWindow().getDecorView(), R.id.text_spec));
        // While logged out, buying shows a toast and starts the login page for a result with
        // REQUEST_LOGIN. Once a user is logged in and RESULT_OK is delivered, the page goes on to
        // the order screen for the same gift.
        rmb.findViewById(R.id.btn_buy_now).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult login = shadowOf(rmb).getNextStartedActivityForResult();
        assertEquals(LoginBySmsActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(LoginBySmsActivity.REQUEST_LOGIN, login.requestCode);
        TestSupport.login(mServer, "13800000002");
        shadowOf(rmb).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        Intent order = shadowOf(rmb).getNextStartedActivity();
        assertEquals(CreateOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(3, order.getIntExtra("id", 0));
    }

    @Test
    public void errorsShowTheErrorViewAndRetry() throws Exception {
        GiftDetailActivity missing = open(GiftDetailActivity.class, 99);
        assertEquals("商品不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.layout_network_error).getVisibility());

        // With the API unreachable, the gift list ends in its error view. Restoring the URL before
        // the click lets the retry load all 7 gifts and hide the error view.
        System.setProperty("zturn.api.url", NO_SERVER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View gifts = giftTab(main);
        final View error = gifts.findViewById(R.id.layout_network_error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        System.setProperty("zturn.api.url", mServer.getBaseUrl());
        error.performClick();
        final RecyclerView list = (RecyclerView) gifts.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getChildCount() > 0);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(7, list.getAdapter().getItemCount());
        assertTrue(list.isShown());
    }
}
