/*
 * Exercises the user-info screen with a user logged in before each test: loading fields; changing
 * gender, character, birthday, nickname and avatar; logging out; and opening the address and
 * college screens. open() builds the screen and waits for the birthday text, which stays empty
 * until the profile has loaded. reopen() swaps the stored user for the copy saved at login and
 * opens a fresh screen, so any changed value seen there must have been loaded again. The default
 * time zone is fixed for each test and restored afterwards.
 */
package life.z_turn.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import life.z_turn.app.activity.AddressActivity;
import life.z_turn.app.activity.ChangeCollegeActivity;
import life.z_turn.app.activity.ChangeNicknameActivity;
import life.z_turn.app.activity.UserInfoActivity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest extends TestSupport {
    private static final String PHONE = "13800000002";
    private SimpleUserEntity mUser;
    private UserInfoActivity mActivity;
    /**
     * Captured when the test instance is built, before setUp changes the default, so tearDown can
     * put it back.
     */
    private TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // A fixed zone keeps the formatted birthday from depending on the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        mUser = TestSupport.login(mServer, PHONE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    private void open() throws Exception {
        mActivity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TestSupport.waitUntil(() -> !text(R.id.text_birthday).isEmpty());
    }

    private void reopen() throws Exception {
        // Logout clears the user the screen may have updated; saving mUser puts back the copy from
        // login, so changed fields shown after open() must have come from a new load.
        UserHelper.logout(mActivity);
        UserHelper.saveCurrentUser(mActivity, mUser);
        open();
    }

    private String text(int id) {
        return text(mActivity, id);
    }

    /**
     * Clicks a row, then picks item which in the choice dialog that row opens.
     */
    private void pick(int row, int which) {
        mActivity.findViewById(row).performClick();
        pick(which);
    }

    @Test
    public void loadsAndChangesGenderCharacterBirthday() throws Exception {
        open();
        assertEquals("小明", text(R.id.text_nick_name));
        assertEquals("男", text(R.id.text_gender));
        assertEquals("内向", text(R.id.text_character));
        assertEquals("1996.04.18", text(R.id.text_birthday));

        // Item 1 of the gender list and item 4 of the character list are the values asserted next;
        // each change is saved asynchronously, hence the waits.
        pick(R.id.layout_gender, 1);
        TestSupport.waitUntil(() -> "女".equals(text(R.id.text_gender)));
        pick(R.id.layout_character, 4);
        TestSupport.waitUntil(() -> "幽默".equals(text(R.id.text_character)));
        mActivity.findViewById(R.id.layout_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so month 0 is January and the text becomes 2000.01.02.
        picker.updateDate(2000, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "2000.01.02".equals(text(R.id.text_birthday)));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        reopen();
        assertEquals("小明", text(R.id.text_nick_name));
        assertEquals("女", text(R.id.text_gender));
        assertEquals("幽默", text(R.id.text_character));
        assertEquals("2000.01.02", text(R.id.text_birthday));
    }

    @Test
    public void nicknameChangeRefusesEmptyAndInvalidNames() throws Exception {
        open();
        mActivity.findViewById(R.id.layout_nickname).performClick();
        // The nickname screen is started for a result, and its intent carries the current name,
        // which the edit field shows.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(ChangeNicknameActivity.class.getName(), started.intent.getComponent().getClassName());
        ChangeNicknameActivity change = Robolectric.buildActivity(ChangeNicknameActivity.class, started.intent)
                .setup().get();
        EditText edit = (EditText) change.findViewById(R.id.edit_nickname);
        assertEquals("小明", edit.getText().toString());

        // An empty name is refused at once with a toast, so no wait is needed; the refusal of the
        // 21-character name arrives asynchronously.
        edit.setText("");
        shadowOf(change).clickMenuItem(R.id.action_save);
        assertEquals("\uD83D\uDE0E妈妈说，不做无名英雄。", ShadowToast.getTextOfLatestToast());
        edit.setText("一二三四五六七八九十一二三四五六七八九十一");
        shadowOf(change).clickMenuItem(R.id.action_save);
        waitToast("昵称不合法");
        // A refused name leaves the nickname screen open.
        assertFalse(change.isFinishing());

        edit.setText("新名字");
        shadowOf(change).clickMenuItem(R.id.action_save);
        TestSupport.waitUntil(() -> change.isFinishing());
        // The two activities were built separately, so the nickname screen's result is handed to
        // the user-info screen by hand.
        shadowOf(mActivity).receiveResult(started.intent, shadowOf(change).getResultCode(),
                shadowOf(change).getResultIntent());
        assertEquals("新名字", text(R.id.text_nick_name));
        reopen();
        assertEquals("新名字", text(R.id.text_nick_name));
    }

    @Test
    public void avatarUploadFailsThenRetrySavesAndShowsTheNewAvatar() throws Exception {
        open();
        // Item 0 of the avatar dialog starts a gallery pick.
        pick(R.id.layout_avatar, 0);
        ShadowActivity.IntentForResult pickPhoto = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickPhoto.intent.getAction());
        // Returning a content URI makes the screen start a crop, and the test must then write the
        // crop's output file itself.
        shadowOf(mActivity).receiveResult(pickPhoto.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The folder of the crop output path may not exist yet in the test file system.
        out.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A solid color lets the shown avatar be matched later by a single pixel.
        bitmap.eraseColor(0xFF112233);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        // Pointing the upload property at a path the server does not serve makes this upload fail
        // and the retry dialog appear.
        System.setProperty("qiniu.upload.url", mServer.getBaseUrl() + "nowhere");
        shadowOf(mActivity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog failed = dialog();
        assertEquals("重试", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        System.setProperty("qiniu.upload.url", mServer.getBaseUrl() + "qiniu/upload");
        // The real upload path is restored before the retry, so the second attempt succeeds.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast("上传成功");
        String url = UserHelper.getCurrentUser(mActivity).getAvatarUrl();
        assertTrue(url, url.startsWith(mServer.getBaseUrl() + "files/"));
        final ImageView avatar = (ImageView) mActivity.findViewById(R.id.img_profile_avatar);
        TestSupport.waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(100, 100) == 0xFF112233);
        reopen();
        assertEquals(url, UserHelper.getCurrentUser(mActivity).getAvatarUrl());
    }

    @Test
    public void savedUserIsReadBackAndLogoutKeepsSettings() throws Exception {
        // key_notification is turned off before logout, so the test can check that logout clears
        // the user but not other default preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_notification", false).commit();
        mActivity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // No wait is needed here, because the name comes from the stored user as soon as the
        // screen is built.
        assertEquals("小明", text(R.id.text_nick_name));
        shadowOf(mActivity).clickMenuItem(R.id.action_logout);
        TestSupport.waitUntil(() -> mActivity.isFinishing());
        assertNull(UserHelper.getCurrentUser(mActivity));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("key_notification", true));

        // After logout the saved token no longer works, so the new screen's load is refused; the
        // screen then shows the expired-login toast and clears the stored user.
        UserHelper.saveCurrentUser(mActivity, mUser);
        mActivity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        waitToast("登录已失效，请重新登录");
        assertNull(UserHelper.getCurrentUser(mActivity));
    }

    @Test
    public void addressAndCollegeRowsOpenTheirScreens() throws Exception {
        open();
        Object[][] rows = {{R.id.layout_my_address, AddressActivity.class},
                {R.id.layout_college, ChangeCollegeActivity.class}};
        for (Object[] row : rows) {
            // Each row starts its screen with a plain startActivity, and setup() checks that the
            // screen builds from that intent.
            mActivity.findViewById((Integer) row[0]).performClick();
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            Robolectric.buildActivity((Class<? extends Activity>) row[1], intent).setup();
        }
    }
}
