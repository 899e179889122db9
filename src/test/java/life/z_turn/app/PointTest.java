/*
 * Tests the coin screens: balance and records on MyPointActivity, presenting coins to another
 * user, depositing, and the income ranking. type and present fill the forms by view id, and open
 * clicks a row and starts the activity its intent names. Balances are read both from the screens
 * and from mServer, and the numbers agree across tests: user 2 starts at 260 coins, with 320
 * earned and 60 spent.
 */
package life.z_turn.app;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import life.z_turn.app.activity.DepositActivity;
import life.z_turn.app.activity.MyPointActivity;
import life.z_turn.app.activity.RankingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PointTest extends TestSupport {

    private static final String UNREADABLE = "\uD83D\uDE0A客官您输入的数字，我们无法识别";

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void balanceAndCoinRecords() throws Exception {
        TestSupport.login(mServer, "13800000002");
        Activity point = Robolectric.buildActivity(MyPointActivity.class).setup().get();
        // The balance loads asynchronously. Income 320 minus expenditure 60 gives the 260 shown.
        TestSupport.waitUntil(() -> "260".equals(text(point, R.id.text_balance)));
        assertEquals("320", text(point, R.id.text_income));
        assertEquals("60", text(point, R.id.text_expenditure));

        Activity records = open(point, R.id.layout_point_bill);
        waitRows(records, 4);
        assertEquals("活动奖励：春季登山徒步", text(row(records, 0), R.id.text_description));
        assertEquals("+20", text(row(records, 0), R.id.text_points));
        // The top row's running balance equals the current 260.
        assertEquals("余额：260", text(row(records, 0), R.id.text_balance));
        assertEquals("-60", text(row(records, 1), R.id.text_points));
    }

    private static Activity open(Activity from, int rowId) throws Exception {
        from.findViewById(rowId).performClick();
        // Robolectric only records the started intent, so the target activity is built from it
        // with start.
        return start(shadowOf(from).getNextStartedActivity());
    }

    private static void present(Activity a, String phone, String amount) {
        type(a, R.id.edit_present_phone_number, phone);
        type(a, R.id.edit_present_amount, amount);
        a.findViewById(R.id.btn_next_step).performClick();
    }

    @Test
    public void presentChecksErrorsAndBalance() throws Exception {
        TestSupport.login(mServer, "13800000002");
        ActivityController<MyPointActivity> point = Robolectric.buildActivity(MyPointActivity.class).setup();
        Activity a = open(point.get(), R.id.layout_point_present);
        // Each refusal below is local and its toast is immediate: presenting to oneself, an empty
        // phone, an empty amount, then 0 and 2.5 as unreadable amounts.
        present(a, "13800000002", "10");
        assertEquals("\uD83D\uDE00客官你好逗，不能自己送自己哦", ShadowToast.getTextOfLatestToast());
        present(a, "", "10");
        assertEquals("\uD83D\uDE0A客官要赠送给谁呢", ShadowToast.getTextOfLatestToast());
        present(a, "13800000003", "");
        assertEquals("\uD83D\uDE0A客官要赠送多少折腾币呢", ShadowToast.getTextOfLatestToast());
        present(a, "13800000003", "0");
        assertEquals(UNREADABLE, ShadowToast.getTextOfLatestToast());
        // Both unreadable cases show the same text, so the toast record is cleared first.
        // Otherwise the old toast would satisfy the second check even if 2.5 showed nothing.
        ShadowToast.reset();
        present(a, "13800000003", "2.5");
        assertEquals(UNREADABLE, ShadowToast.getTextOfLatestToast());

        present(a, "13900000009", "10");
        confirm();
        waitToast("用户不存在");
        // 261 is one more than the 260 balance, so the server refuses and the balance stays 260.
        present(a, "13800000003", "261");
        confirm();
        waitToast("折腾币余额不足");
        assertEquals(260, mServer.balanceOf("13800000002"));

        present(a, "13800000003", "50");
        assertEquals("确定赠送给 13800000003 50折腾币吗？", dialogText(android.R.id.message));
        confirm();
        waitToast("赠送成功");
        assertTrue(a.isFinishing());
        // The sender ends with 260 − 50 = 210 and the recipient with 20 + 50 = 70.
        assertEquals(210, mServer.balanceOf("13800000002"));
        assertEquals(70, mServer.balanceOf("13800000003"));

        // Pausing and resuming the points screen makes it reload, so it shows a balance of 210 and
        // an expenditure of 60 + 50 = 110.
        point.pause().resume();
        TestSupport.waitUntil(() -> "210".equals(text(point.get(), R.id.text_balance)));
        assertEquals("110", text(point.get(), R.id.text_expenditure));
    }

    @Test
    public void depositChecksAndUnpaid() throws Exception {
        Activity a = Robolectric.buildActivity(DepositActivity.class).setup().get();
        a.findViewById(R.id.btn_next_step).performClick();
        // Without a login the deposit is refused before any amount check.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        TestSupport.login(mServer, "13800000002");
        a.findViewById(R.id.btn_next_step).performClick();
        assertEquals("请输入充值总额", ShadowToast.getTextOfLatestToast());
        type(a, R.id.edit_deposit_amount, "0");
        a.findViewById(R.id.btn_next_step).performClick();
        assertEquals(UNREADABLE, ShadowToast.getTextOfLatestToast());
        // 19 is below the minimum of 20 that the toast names.
        type(a, R.id.edit_deposit_amount, "19");
        a.findViewById(R.id.btn_next_step).performClick();
        assertEquals("充值数量不少于20折腾币", ShadowToast.getTextOfLatestToast());

        type(a, R.id.edit_deposit_amount, "50");
        a.findViewById(R.id.btn_next_step).performClick();
        assertEquals("请稍等", ShadowToast.getTextOfLatestToast());
        // The deposit request runs in the background after the wait toast. A failure dialog then
        // appears with error code 4000, and the balance is untouched.
        TestSupport.waitUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals("充值失败", dialogText(R.id.alertTitle));
        assertTrue(dialogText(android.R.id.message).contains("错误代码：4000"));
        assertEquals(260, mServer.balanceOf("13800000002"));
    }

    @Test
    public void rankingShowsOwnRankAndListByIncome() throws Exception {
        TestSupport.login(mServer, "13800000002");
        Activity a = Robolectric.buildActivity(RankingActivity.class).setup().get();
        waitRows(a, 5);
        // The user's own rank loads separately from the list, so it is polled on its own. User 2's
        // income of 320 puts it second, behind 1120.
        TestSupport.waitUntil(() -> "2".equals(text(a, R.id.text_ranking)));
        assertEquals("1", text(row(a, 0), R.id.text_number));
        assertEquals("Lily", text(row(a, 0), R.id.text_nick_name));
        assertEquals("1120", text(row(a, 0), R.id.text_income));
        assertEquals("2", text(row(a, 1), R.id.text_number));
        assertEquals("小明", text(row(a, 1), R.id.text_nick_name));
        assertEquals("320", text(row(a, 1), R.id.text_income));
    }
}
