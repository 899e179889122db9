/*
 * Shows the user's profile tab: an avatar and name read from the stored current user, a set of
 * rows that each open another screen, a customer-service picker and an update check.
 * onActivityCreated binds views and click listeners, picks a random prompt label, then registers
 * the update listener. That listener writes to the badge view, so it must be registered after the
 * views are bound. onResume redraws the user section each time the fragment comes back to the
 * front, so changes made in the login or profile screens show up. The context captured in onAttach
 * is cleared in onDetach, together with the static update listener.
 */
package life.z_turn.app.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.squareup.picasso.Picasso;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import life.z_turn.app.R;
import life.z_turn.app.activity.AboutActivity;
import life.z_turn.app.activity.FeedbackActivity;
import life.z_turn.app.activity.LoginBySmsActivity;
import life.z_turn.app.activity.MessageActivity;
import life.z_turn.app.activity.MyEventActivity;
import life.z_turn.app.activity.MyPointActivity;
import life.z_turn.app.activity.OrderActivity;
import life.z_turn.app.activity.PublishEventActivity;
import life.z_turn.app.activity.SettingsActivity;
import life.z_turn.app.activity.UserInfoActivity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UpdateHelper;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.util.StringUtil;
import life.z_turn.app.util.ToastUtil;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    private CircleImageView mImgProfileAvatar;
    private TextView mTextNickname;
    /**
     * Set in onAttach and cleared in onDetach, so code running in a callback after detach cannot
     * rely on it; this is why the chat callbacks check isAdded first.
     */
    private Context mContext;
    private TextView mTextPublishEvent;
    /**
     * Prompt text for the publish row, chosen once per onActivityCreated by initData.
     */
    private String mLabel;
    /**
     * Badge on the check-update row: shown when the automatic check reports status 0, and hidden
     * again as soon as the user taps the row.
     */
    private View mBadgeCheckUpdate;
    /**
     * Root view inflated in onCreateView; initView looks up every child from it, so it must be set
     * before onActivityCreated runs.
     */
    private View mConvertView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host calls onCreateOptionsMenu and the notification action appears in the
        // toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        mConvertView = inflater.inflate(R.layout.fragment_profile, container, false);
        return mConvertView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound before the label is set and before checkUpdate, whose listener writes to
        // mBadgeCheckUpdate.
        initView();
        initData();
        mTextPublishEvent.setText(mLabel);
        checkUpdate();
    }

    private void initData() {
        // The array must hold at least one entry, because nextInt throws IllegalArgumentException
        // for a bound of zero. With three entries, nextInt(3) returns 0, 1 or 2, so each label has
        // an equal chance.
        String[] publishEvents = getActivity().getResources().getStringArray(R.array.publish_event);
        int index = new Random().nextInt(publishEvents.length);
        if (index >= publishEvents.length) {
            index = 0;
        }
        mLabel = publishEvents[index];
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Only the notification action is handled here; any other item falls through to the
            // default handling below.
            case R.id.action_notification:
                startActivity(new Intent(mContext, MessageActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        mImgProfileAvatar = (CircleImageView) mConvertView.findViewById(R.id.img_profile_avatar);
        mTextNickname = (TextView) mConvertView.findViewById(R.id.text_nick_name);
        mTextPublishEvent = (TextView) mConvertView.findViewById(R.id.text_publish_event);
        // Every row registers this fragment as its listener, and onClick tells the rows apart by
        // view id.
        mConvertView.findViewById(R.id.layout_profile_user_info).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_publish_event).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_profile_order).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_profile_my_event).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_profile_point).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_profile_settings).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_profile_feedback).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_profile_customer_service).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_profile_about).setOnClickListener(this);
        mConvertView.findViewById(R.id.layout_check_update).setOnClickListener(this);
        mBadgeCheckUpdate = mConvertView.findViewById(R.id.img_check_update_badge);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume rather than once, so the name and avatar reflect a login or
        // profile edit made in another screen.
        updateView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        // The update agent keeps its listener statically; this one holds the fragment's views.
        UmengUpdateAgent.setUpdateListener(null);
    }

    @Override
    public void onClick(View v) {
        // The user info, orders, my events and points rows need a logged-in user; without one they
        // show a prompt and start the login screen instead of the target.
        switch (v.getId()) {
            case R.id.layout_publish_event:
                startActivity(new Intent(getActivity(), PublishEventActivity.class));
                break;
            case R.id.layout_profile_user_info:
                if (UserHelper.isLogin(mContext)) {
                    startActivity(new Intent(getActivity(), UserInfoActivity.class));
                } else {
                    ToastUtil.show(mContext, R.string.pls_login);
                    doLogin();
                }
                break;
            case R.id.layout_profile_order:
                if (UserHelper.isLogin(mContext)) {
                    startActivity(new Intent(getActivity(), OrderActivity.class));
                } else {
                    ToastUtil.show(mContext, R.string.pls_login);
                    doLogin();
                }
                break;
            case R.id.layout_profile_my_event:
                if (UserHelper.isLogin(mContext)) {
                    startActivity(new Intent(mContext, MyEventActivity.class));
                } else {
                    ToastUtil.show(mContext, R.string.pls_login);
                    doLogin();
                }
                break;
            case R.id.layout_profile_point:
                if (UserHelper.isLogin(mContext)) {
                    startActivity(new Intent(mContext, MyPointActivity.class));
                } else {
                    ToastUtil.show(mContext, R.string.pls_login);
                    doLogin();
                }
                break;
            case R.id.layout_profile_settings:
                startActivity(new Intent(mContext, SettingsActivity.class));
                break;
            case R.id.layout_check_update:
                // The badge is hidden before the manual check starts, so it does not stay visible
                // while UpdateHelper handles the result.
                mBadgeCheckUpdate.setVisibility(View.GONE);
                ToastUtil.show(mContext, "正在检查是否有更新");
                UpdateHelper.check(mContext);
                break;
            case R.id.layout_profile_about:
                startActivity(new Intent(mContext, AboutActivity.class));
                break;
            case R.id.layout_profile_feedback:
                startActivity(new Intent(mContext, FeedbackActivity.class));
                break;
            case R.id.layout_profile_customer_service:
                showCustomerServiceDialog();
                break;
        }
    }

    private void showCustomerServiceDialog() {
        // Items come from the customer_service array, and which maps to them by position: 0 opens
        // chat, 1 the dialer, and 2 copies a chat id to the clipboard. Reordering the array
        // changes which action each entry runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(R.array.customer_service, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Client info sent to the chat service; when nobody is logged in only the
                        // source entry is sent, so guests can still chat.
                        Map<String, String> info = new HashMap<>();
                        SimpleUserEntity currentUser = UserHelper.getCurrentUser(mContext);
                        if (currentUser != null) {
                            info.put("name", currentUser.getUsername());
                            info.put("avatar", currentUser.getAvatarUrl());
                            info.put("tel", currentUser.getMobilePhoneNumber());
                        }
                        info.put("source", "个人中心");
                        // The conversation opens on both success and failure, so a failed
                        // client-info upload does not keep the user out of chat. It doesn't open
                        // once the user has left the screen.
                        MQManager.getInstance(mContext).setClientInfo(info, new OnClientInfoCallback() {
                            @Override
                            public void onSuccess() {
                                if (!isAdded()) return;
                                Intent intent = new Intent(mContext, MQConversationActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onFailure(int i, String s) {
                                if (!isAdded()) return;
                                Intent intent = new Intent(mContext, MQConversationActivity.class);
                                startActivity(intent);
                            }
                        });
                        break;
                    case 1:
                        // ACTION_DIAL only fills the number into the dialer and the user still
                        // places the call, so no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:00000000000"));
                        startActivity(intent);
                        break;
                    case 2:
                        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("wx_id", "example_wechat_id");
                        // The id is copied rather than opened so that the user can paste it into
                        // the messaging app's search, as the toast tells them.
                        clipboardManager.setPrimaryClip(clip);
                        ToastUtil.show(mContext, "微信用户名已复制\n请在微信中搜索添加");
                        break;
                }
            }
        }).show();
    }

    private void doLogin() {
        Intent intent = new Intent(getActivity(), LoginBySmsActivity.class);
        // The login screen's result comes back to onActivityResult with REQUEST_LOGIN.
        startActivityForResult(intent, LoginBySmsActivity.REQUEST_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void updateView() {
        // A null user means nobody is logged in, so the placeholder name and default avatar are
        // shown. A logged-in user with an empty avatar URL also gets the default avatar, and an
        // empty username gets a not-set placeholder instead of a blank.
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(mContext);
        if (currentUser == null) {
            mTextNickname.setText("未登陆");
            mImgProfileAvatar.setImageResource(R.drawable.default_avatar);
        } else {
            if (StringUtil.isNotEmpty(currentUser.getAvatarUrl())) {
                Picasso.with(mContext).load(currentUser.getAvatarUrl()).into(mImgProfileAvatar);
            } else {
                mImgProfileAvatar.setImageResource(R.drawable.default_avatar);
            }
            if (StringUtil.isEmpty(currentUser.getUsername())) {
                mTextNickname.setText("未设置昵称");
            } else {
                mTextNickname.setText(currentUser.getUsername());
            }
        }
    }

    private void checkUpdate() {
        // Turns off the agent's own prompt dialog, so the only visible result of this background
        // check is the badge set by the listener below.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    // 0: an update is available
                    case 0:
                        mBadgeCheckUpdate.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // Starts the check; the listener is called later with the status, and any status other
        // than 0 leaves the badge as it is.
        UmengUpdateAgent.update(getActivity());
    }
}
