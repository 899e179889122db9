/*
 * Robolectric tests of AddressActivity against the test server. They cover listing, adding,
 * editing, making default and deleting addresses, the default offered for a first address, the
 * refusal of incomplete input, and choose mode returning the picked address. dialog, confirm, row,
 * text, pick, waitRows and waitToast come from TestSupport. login signs in one of the server's
 * seeded accounts.
 */
package life.z_turn.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import life.z_turn.app.activity.AddressActivity;
import life.z_turn.app.entity.AddressEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddressActivityTest extends TestSupport {

    /**
     * Fills the open address dialog and presses its confirm button.
     */
    private void fill(String consignee, String phone, String address) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.edit_consignee)).setText(consignee);
        ((EditText) d.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) d.findViewById(R.id.edit_address)).setText(address);
        confirm();
    }

    private boolean isDefault(Activity a, int i) {
        // A row counts as default when its default marker is visible.
        return row(a, i).findViewById(R.id.text_default_address).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listAddEditDefaultDelete() throws Exception {
        // This account starts with two addresses, and the first one is the default.
        TestSupport.login(mServer, "13800000002");
        Activity a = Robolectric.buildActivity(AddressActivity.class).setup().get();
        waitRows(a, 2);
        assertTrue(text(row(a, 0), R.id.text_address).contains("番禺区"));
        assertTrue(isDefault(a, 0));
        assertTrue(!isDefault(a, 1));

        shadowOf(a).clickMenuItem(R.id.action_add_address);
        // When addresses already exist, the add dialog leaves the default box unchecked.
        assertTrue(!((CheckBox) dialog().findViewById(R.id.check_default_address)).isChecked());
        fill("张三", "13900000000", "上海市徐汇区漕溪北路1号");
        waitToast("添加成功");
        waitRows(a, 3);
        // A new non-default address is appended as the last row.
        assertEquals("张三", text(row(a, 2), R.id.text_consignee_name));

        row(a, 2).performClick();
        // Option 0 of the row menu opens the edit dialog filled with the row's current values.
        pick(0);
        assertEquals("张三", ((EditText) dialog().findViewById(R.id.edit_consignee)).getText().toString());
        fill("李四", "13900000001", "上海市徐汇区漕溪北路2号");
        waitToast("保存成功");
        TestSupport.waitUntil(() -> "李四".equals(text(row(a, 2), R.id.text_consignee_name)));

        row(a, 2).performClick();
        // Option 1 makes the row default. The list is then reordered so the default comes first
        // and is the only marked row.
        pick(1);
        TestSupport.waitUntil(() -> "李四".equals(text(row(a, 0), R.id.text_consignee_name)));
        assertTrue(isDefault(a, 0));
        assertTrue(!isDefault(a, 1) && !isDefault(a, 2));

        row(a, 1).performClick();
        // Option 2 asks for confirmation before deleting.
        pick(2);
        confirm();
        waitToast("删除成功");
        waitRows(a, 2);
        // The deleted row was the former first address, so the remaining non-default row is the
        // Shenzhen one.
        assertTrue(text(row(a, 1), R.id.text_address).contains("深圳"));
    }

    @Test
    public void firstAddressIsOfferedAsDefaultAndIncompleteIsRefused() throws Exception {
        TestSupport.login(mServer, "13800000001");
        Activity a = Robolectric.buildActivity(AddressActivity.class).setup().get();
        // This account has no addresses, so the empty-data view shows.
        TestSupport.waitUntil(() -> a.findViewById(R.id.layout_empty_data).getVisibility() == View.VISIBLE);

        shadowOf(a).clickMenuItem(R.id.action_add_address);
        // For a first address the default box starts checked.
        assertTrue(((CheckBox) dialog().findViewById(R.id.check_default_address)).isChecked());
        fill("王五", "13900000002", "  ");
        // An address made only of spaces is refused with a toast and is not added, as the single
        // row later shows.
        assertEquals("\uD83D\uDE0A客官请填写完整的收货信息", ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.action_add_address);
        fill("王五", "13900000002", "广州市天河区1号");
        waitRows(a, 1);
        assertTrue(isDefault(a, 0));
        assertEquals(View.GONE, a.findViewById(R.id.layout_empty_data).getVisibility());
    }

    @Test
    public void chooseModeReturnsTheAddress() throws Exception {
        TestSupport.login(mServer, "13800000002");
        Activity a = Robolectric.buildActivity(AddressActivity.class,
                new Intent().putExtra("isChooseMode", true)).setup().get();
        assertEquals("选择收货地址", ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar().getTitle());
        waitRows(a, 2);
        row(a, 1).performClick();
        // Tapping a row in this mode finishes the activity with RESULT_OK. The address is returned
        // as a Serializable under "address" in the "data" bundle.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        AddressEntity chosen = (AddressEntity) shadowOf(a).getResultIntent()
                .getBundleExtra("data").getSerializable("address");
        assertEquals(2, chosen.getId());
        assertTrue(chosen.getAddress().contains("深圳"));
    }
}
