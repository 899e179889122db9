/*
 * Shows one event, fetched by the id in the launching intent, and lets the user join it for free,
 * for a reward, or by paying. onCreate reads the id, binds the views and calls loadData.
 * handleResult fills the screen through updateView and, for a logged-in user, checks the join
 * state with validateJoinStatus. A join-button tap goes through doJoin, which branches on
 * mRewardType; a payment goes through BP.pay, a delayed query and then submitJoinedInfo, which
 * sends mPayOrderId. The fields that updateView fills are read by the join, share and
 * customer-service paths, and keep their defaults (0 or null) until an event has loaded.
 */
package life.z_turn.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.b.BP;
import c.b.PListener;
import c.b.QListener;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.squareup.picasso.Picasso;
import com.tencent.android.tpush.XGPushManager;
import com.tendcloud.tenddata.TCAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseDetailActivity;
import life.z_turn.app.adapter.ImageAdapter;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.EventEntity;
import life.z_turn.app.entity.JoinedRecordEntity;
import life.z_turn.app.entity.OrganizerEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.SponsorEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.EventService;
import life.z_turn.app.service.UserJoinedRecordService;
import life.z_turn.app.util.ActivityCollector;
import life.z_turn.app.util.DisplayUtil;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ProgressDialogUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class EventDetailActivity extends BaseDetailActivity implements View.OnClickListener {
    /**
     * Intent extra that carries the event id. initData reads it with a default of 0, so a missing
     * extra fetches event 0.
     */
    public static final String KEY_EVENT_ID = "id";

    private ImageAdapter mImageAdapter;
    /**
     * Created in initData before initView hands it to ImageAdapter. updateView adds to this same
     * list and then notifies the adapter, and the page counter reads its size.
     */
    private List<String> mImgUrls;
    private Button mBtnJoin;
    /**
     * Read by updateView's switch: 0 hides the reward block, 1 shows a coin reward, 2 shows a
     * cost. doJoin and share also branch on it.
     */
    private int mRewardType;
    private int mPoints;
    private String mTitle;
    private int mId;
    private TextView mTextImgIndex;
    private TextView mTextTitle;
    private TextView mTextBasicInformation;
    private TextView mTextIntroduce;
    private TextView mTextNotice;
    /**
     * Read by updateView's switch: 0 leaves the button joinable, 1 to 4 lock it with a status
     * label, and 5 shows the no-sign-up label. handleResult and onActivityResult skip the join
     * check for 5.
     */
    private int mStatusType;
    private TextView mTextRewardType;
    private TextView mTextPoints;
    private int mUserId;
    private View mViewRewardContainer;
    /**
     * 0 prices the event in coins and 1 in rmb. pay sends 0 straight to submitJoinedInfo and any
     * other value to doPay.
     */
    private int mPointType;
    private TextView mTextPointType;
    /**
     * Filled by the orderId callback in doPay. query looks it up, and submitJoinedInfo sends it
     * with every join record, paid or not.
     */
    private String mPayOrderId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first: initViewPager passes mImgUrls to the adapter, and the list
        // would still be null otherwise.
        initData();
        initView();
        // The progress view stays up until loadData's subscriber hides it in onNext or onError.
        showProgressView();
        loadData();
    }

    private void initView() {
        initViewPager();
        mViewRewardContainer = findViewById(R.id.layout_reward);
        mTextTitle = (TextView) findViewById(R.id.text_title);
        mTextBasicInformation = (TextView) findViewById(R.id.text_basic_information);
        mTextIntroduce = (TextView) findViewById(R.id.text_introduce);
        mTextNotice = (TextView) findViewById(R.id.text_notice);
        mTextRewardType = (TextView) findViewById(R.id.text_reward_type);
        mTextPoints = (TextView) findViewById(R.id.text_total_points);
        mTextPointType = (TextView) findViewById(R.id.text_point_type);
        mTextImgIndex = (TextView) findViewById(R.id.text_img_index);
        mBtnJoin = (Button) findViewById(R.id.btn_join_now);
        mBtnJoin.setOnClickListener(this);
        findViewById(R.id.btn_customer_service).setOnClickListener(this);
        // mLayoutNetworkError belongs to the base class. Tapping it reaches onClick, which shows
        // progress again and reruns loadData.
        mLayoutNetworkError.setOnClickListener(this);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.activity_event_detail;
    }

    private void initViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        int displayWidthPixels = DisplayUtil.getDisplayWidthPixels(this);
        layoutParams.width = displayWidthPixels;
        // The pager is as wide as the screen, with a 4:3 height; a 1080 px wide display gives 1080
        // * 3 / 4 = 810 px.
        layoutParams.height = displayWidthPixels * 3 / 4;
        viewPager.setLayoutParams(layoutParams);
        mImageAdapter = new ImageAdapter(this, mImgUrls);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based, so selecting the second of five images shows "2/5".
                mTextImgIndex.setText((position + 1) + "/" + mImgUrls.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(mImageAdapter);
    }

    private void initData() {
        mId = getIntent().getIntExtra(KEY_EVENT_ID, 0);
        mImgUrls = new ArrayList<>();
    }

    private void loadData() {
        // The request runs on the io scheduler, and results come back on the main thread, so views
        // can be touched directly. A transport failure reaches onError and only shows the error
        // view. A non-success HTTP response also shows the error view and then hands the error
        // body to handleError for a message.
        RetrofitManager.create(EventService.class).fetchEventById(mId)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<EventEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressView();
                        showNetworkErrorView();
                    }

                    @Override
                    public void onNext(Response<EventEntity> response) {
                        hideProgressView();
                        if (response.isSuccess()) {
                            EventEntity result = response.body();
                            handleResult(result);
                        } else {
                            showNetworkErrorView();
                            handleError(response.errorBody());
                        }
                    }

                });
    }

    /**
     * Reads the error body as text, parses it into ErrorEntity and switches on its code. 103 shows
     * an unauthorized toast and logs the user out. 121 and 130 lock the join button as joined or
     * full. 108 is silent, and 128 opens the fail dialog with code 101. Unknown codes, and an
     * IOException while reading the body, show a generic toast. Used by loadData,
     * validateJoinStatus and submitJoinedInfo.
     */
    private void handleError(ResponseBody errorBody) {
        try {
            // string() consumes the response body, so it is read once here and only the parsed
            // entity is used below.
            String string = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(string, ErrorEntity.class);
            switch (errorEntity.getCode()) {
                case 103:
                    ToastUtil.show(EventDetailActivity.this, R.string.unauthorized);
                    UserHelper.logout(this);
                    break;
                case 107:
                    ToastUtil.show(EventDetailActivity.this, R.string.not_found_event);
                    break;
                case 108:
                    break;
                case 121:
                    ToastUtil.show(EventDetailActivity.this, R.string.already_joined_event);
                    mBtnJoin.setClickable(false);
                    mBtnJoin.setText(R.string.event_joined);
                    break;
                case 130:
                    ToastUtil.show(EventDetailActivity.this, "参与人数已满");
                    mBtnJoin.setClickable(false);
                    mBtnJoin.setText(R.string.event_fulled);
                    break;
                case 120:
                    ToastUtil.show(this, "当前活动不支持参与");
                    break;
                case 117:
                    ToastUtil.show(this, R.string.balance_not_enough);
                    break;
                case 128:
                    showFailDialog(101);
                    break;
                default:
                    ToastUtil.show(this, R.string.unknow_error);
                    break;
            }
        } catch (IOException e) {
            ToastUtil.show(this, R.string.unknow_error);
        }
    }

    private void handleResult(EventEntity result) {
        updateView(result);
        // All three conditions must hold. Status 5 needs no sign-up, a logged-out user gets the
        // login prompt on tap instead, and a button that updateView disabled for the owner stays
        // as it is. Disabling first blocks taps while the check runs; validateJoinStatus enables
        // the button again on every path, including a null current user.
        if (mStatusType != 5 && UserHelper.isLogin(this) && mBtnJoin.isEnabled()) {
            mBtnJoin.setEnabled(false);
            validateJoinStatus();
        }
    }

    private void validateJoinStatus() {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if(currentUser == null){
            mBtnJoin.setEnabled(true);
        }else{
            // Asks the server about this user and event, using the session token, and reports back
            // on the main thread.
            RetrofitManager.create(UserJoinedRecordService.class).fetchJoinStatus(currentUser.getId(), currentUser.getSessionToken(), mId)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<JoinedRecordEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            mBtnJoin.setEnabled(true);
                            ToastUtil.show(EventDetailActivity.this,"网络错误，无法获取参与状态。");
                        }

                        @Override
                        public void onNext(Response<JoinedRecordEntity> response) {
                            mBtnJoin.setEnabled(true);
                            if(response.isSuccess()){
                                // A join status of 0 is treated as already joined: the success
                                // dialog is shown and the button locks. Any other value leaves the
                                // button as updateView set it, locked for an event that can't be
                                // joined.
                                int joinStatus = response.body().getJoinedStatusType();
                                if(joinStatus == 0){
                                    showSuccessJoinedDialog();
                                    mBtnJoin.setClickable(false);
                                    mBtnJoin.setText(R.string.event_joined);
                                }
                            }else{
                                handleError(response.errorBody());
                            }
                        }
                    });

        }
    }

    private void updateView(EventEntity eventEntity) {
        // Appends to the list the adapter was built with and resets the counter to the first page.
        // With three URLs the counter reads "1/3".
        mImgUrls.addAll(eventEntity.getImgUrls());
        mTextImgIndex.setText("1/" + mImgUrls.size());
        mImageAdapter.notifyDataSetChanged();
        mTitle = eventEntity.getTitle();
        mTextTitle.setText(mTitle);
        mTextBasicInformation.setText(eventEntity.getBasicInformation());
        // The introduction contains literal backslash-n pairs, and replace turns each into a real
        // line break; "a\\nb" becomes two lines.
        mTextIntroduce.setText(eventEntity.getIntroduce().replace("\\n", "\n"));
        mTextNotice.setText(eventEntity.getNotice());
        mStatusType = eventEntity.getStatusType();
        mRewardType = eventEntity.getRewardType();
        mPoints = eventEntity.getPoints();
        mUserId = eventEntity.getUserId();
        mPointType = eventEntity.getPointType();
        // For reward type 2 the unit label follows the point type: 0 shows coins and 1 shows rmb.
        // Reward types other than 0, 1 and 2, and point types other than 0 and 1, leave the labels
        // as the layout had them.
        switch (mRewardType) {
            case 0:
                mViewRewardContainer.setVisibility(View.GONE);
                break;
            case 1:
                mTextRewardType.setText("奖励");
                mTextPoints.setText(String.format(Locale.CHINA, "%d", mPoints));
                mTextPointType.setText(getString(R.string.price_type_coin));
                break;
            case 2:
                mTextRewardType.setText("需花费");
                mTextPoints.setText(String.format(Locale.CHINA, "%d", mPoints));
                int pointType = eventEntity.getPointType();
                switch (pointType) {
                    case 0:
                        mTextPointType.setText(getString(R.string.price_type_coin));
                        break;
                    case 1:
                        mTextPointType.setText(getString(R.string.price_type_rmb));
                        break;
                }
                break;
        }

        // 活动主办方
        List<OrganizerEntity> organizerEntities = eventEntity.getOrganizers();
        // 活动赞助方
        List<SponsorEntity> sponsorEntities = eventEntity.getSponsors();

        // A null or empty organizer list hides the block. Otherwise one row is inflated per
        // organizer and added in list order, and Picasso loads each avatar into its circle image.
        LinearLayout layoutOrganizersContainer = (LinearLayout) findViewById(R.id.layout_organizers);
        if (organizerEntities == null || organizerEntities.isEmpty()) {
            layoutOrganizersContainer.setVisibility(View.GONE);
        } else {
            for (OrganizerEntity organizerEntity : organizerEntities) {
                View view = LayoutInflater.from(this).inflate(R.layout.layout_third_part, layoutOrganizersContainer, false);
                Picasso.with(this).load(organizerEntity.getAvatarUrl()).into((CircleImageView) view.findViewById(R.id.image));
                TextView textName = (TextView) view.findViewById(R.id.text_name);
                textName.setText(organizerEntity.getUsername());
                layoutOrganizersContainer.addView(view);
            }
        }
        // Sponsors follow the same rule as organizers: hidden when null or empty, otherwise one
        // inflated row each.
        LinearLayout layoutSponsorsContainer = (LinearLayout) findViewById(R.id.layout_sponsors);
        if (sponsorEntities == null || sponsorEntities.isEmpty()) {
            layoutSponsorsContainer.setVisibility(View.GONE);
        } else {
            for (SponsorEntity sponsorEntity : sponsorEntities) {
                View view = LayoutInflater.from(this).inflate(R.layout.layout_third_part, layoutOrganizersContainer, false);
                Picasso.with(this).load(sponsorEntity.getAvatarUrl()).into((CircleImageView) view.findViewById(R.id.image));
                TextView textName = (TextView) view.findViewById(R.id.text_name);
                textName.setText(sponsorEntity.getUsername());
                layoutSponsorsContainer.addView(view);
            }
        }

        // The owner check comes before the status switch. The owner's button is disabled and
        // labelled as theirs, and the return skips the status and capacity checks. handleResult
        // then sees the disabled button and skips the join check.
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null && currentUser.getId() == eventEntity.getUserId()) {
            mBtnJoin.setEnabled(false);
            mBtnJoin.setText(R.string.your_event);
            return;
        }
        // Statuses 1 to 5 set a label, make the button unclickable and return. Only status 0, and
        // values outside 0 to 5, go on to the capacity check below.
        switch (mStatusType) {
            case 0:
                mBtnJoin.setText(R.string.join_now);
                mBtnJoin.setClickable(true);
                break;
            case 1:
                mBtnJoin.setClickable(false);
                mBtnJoin.setText(R.string.ongoing);
                return;
            case 2:
                mBtnJoin.setClickable(false);
                mBtnJoin.setText(R.string.event_ended);
                return;
            case 3:
                mBtnJoin.setText(R.string.event_canceled);
                mBtnJoin.setClickable(false);
                return;
            case 4:
                mBtnJoin.setClickable(false);
                mBtnJoin.setText(R.string.event_closed);
                return;
            case 5:
                mBtnJoin.setClickable(false);
                mBtnJoin.setText("无需报名");
                return;
        }
        // maxTotal 0 skips this check. With maxTotal 20 and joinedNum 20, the button becomes
        // "full" and unclickable.
        if (eventEntity.getMaxTotal() != 0 && eventEntity.getJoinedNum() == eventEntity.getMaxTotal()) {
            mBtnJoin.setText(R.string.event_fulled);
            mBtnJoin.setClickable(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and share are handled here and report true. Every other item goes to the base
        // class, whose answer is returned.
        boolean handled = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finishActivity();
        } else if (id == R.id.action_share) {
            share();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds a plain-text send intent and opens the system chooser. Only reward type 1 adds the
     * coin count to the text, for example "... 50 ..." for mPoints 50.
     */
    private void share() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (mRewardType == 1) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, "我在“折腾”App中报名参与了 " + mTitle + "，还可以获得" + mPoints + "个折腾币，你也一起来吧，App下载地址：http://app-download.example/");
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, "我在“折腾”App中报名参与了 " + mTitle + "，你也一起来吧，App下载地址：http://app-download.example/");
        }
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * If ActivityCollector lists MainActivity, finishing is enough. Otherwise MainActivity is
     * started first, so that leaving this screen lands on the main screen instead of closing the
     * app.
     */
    private void finishActivity() {
        if (ActivityCollector.containsActivity(MainActivity.class.getSimpleName())) {
            finish();
        } else {
            Intent intent = new Intent(EventDetailActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_join_now:
                doJoin();
                break;
            case R.id.btn_customer_service:
                // User name, avatar and phone are added only when someone is logged in. The
                // event's title, reward type, point type and points are always sent. Both
                // callbacks open the conversation, so a failure to set the info does not block the
                // chat.
                Map<String, String> info = new HashMap<>();
                SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
                if (currentUser != null) {
                    info.put("name", currentUser.getUsername());
                    info.put("avatar", currentUser.getAvatarUrl());
                    info.put("tel", currentUser.getMobilePhoneNumber());
                }
                info.put("rewardType",""+mRewardType);
                info.put("source",mTitle);
                info.put("pointType",""+mPointType);
                info.put("points",""+mPoints);
                MQManager.getInstance(this).setClientInfo(info, new OnClientInfoCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(EventDetailActivity.this, MQConversationActivity.class);
                        EventDetailActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Intent intent = new Intent(EventDetailActivity.this, MQConversationActivity.class);
                        EventDetailActivity.this.startActivity(intent);
                    }
                });
                break;
            case R.id.layout_network_error:
                showProgressView();
                loadData();
                break;
        }

    }


    private void doJoin() {
        // The analytics event is recorded on every tap, before the login check, with the point
        // type and amount as its values.
        Map<String, Object> kv = new HashMap<>();
        kv.put("折腾币类型", mPointType);
        kv.put("数量", mPoints);
        TCAgent.onEvent(this, "点击参与按钮", mTitle, kv);

        // A logged-out user is sent to LoginBySmsActivity for a result. onActivityResult then
        // updates the button, and the user must tap join again.
        if (UserHelper.isLogin(this)) {
            // Type 0 asks for confirmation and then joins without a progress dialog. Type 1 goes
            // through showTips and type 2 through pay. Any other value does nothing.
            switch (mRewardType) {
                case 0:
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("这次活动没有折腾币奖励哦，客官确定参与吗？")
                            .setPositiveButton("当然要", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitJoinedInfo();
                                }
                            })
                            .show();
                    break;
                case 1:
                    showTips();
                    break;
                case 2:
                    pay();
                    break;
            }
        } else {
            ToastUtil.show(this, R.string.pls_login);
            startActivityForResult(new Intent(this, LoginBySmsActivity.class), LoginBySmsActivity.REQUEST_LOGIN);
        }
    }

    /**
     * The message shows the cost in coins or rmb, and the rmb variant adds a note about the
     * payment receiver. On confirm, point type 0 joins directly behind a progress dialog, and a
     * server answer of 117 shows the low-balance toast through handleError. Any other point type
     * goes to doPay.
     */
    private void pay() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        if (mPointType == 0) {
            builder.setMessage(String.format(Locale.CHINA, "参与此次活动，需花费 %d %s", mPoints, getString(R.string.price_type_coin)));
        } else {
            builder.setMessage(String.format(Locale.CHINA, "参与此次活动，需花费 %d %s\n\n（注：收款方为第三方支付服务商，请放心支付，如有问题，请联系客服。）", mPoints, getString(R.string.price_type_rmb)));
        }
        builder.setPositiveButton("支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPointType == 0) {
                    ProgressDialogUtil.show(EventDetailActivity.this);
                    submitJoinedInfo();
                } else {
                    doPay();
                }
            }
        });
        builder.show();
    }

    /**
     * Nothing happens when no user is logged in. BP.pay receives the title, the user's phone,
     * mPoints, true and a listener. orderId stores the id that query and submitJoinedInfo need
     * later, and succeed starts the delayed check. fail with 6001 shows a cancel toast, other
     * codes open the fail dialog with that code, and unknow uses code 101.
     */
    private void doPay() {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            ToastUtil.show(EventDetailActivity.this, "请稍等");
            BP.pay(EventDetailActivity.this, mTitle, currentUser.getMobilePhoneNumber(), mPoints, true, new PListener() {
                @Override
                public void orderId(String orderId) {
                    mPayOrderId = orderId;
                }

                @Override
                public void succeed() {
                    queryPayResult();
                }

                @Override
                public void fail(int errorId, String string) {
                    if (errorId == 6001) {
                        ToastUtil.show(EventDetailActivity.this, "支付取消");
                    } else {
                        showFailDialog(errorId);
                    }
                }

                @Override
                public void unknow() {
                    showFailDialog(101);
                }
            });
        }
    }

    /**
     * Waits a fixed 6000 ms off the UI thread, then calls query on the UI thread because its
     * callbacks show dialogs and toasts. The progress dialog shown here stays up until query or
     * submitJoinedInfo dismisses it, or the screen is destroyed. An interrupt ends in the fail
     * dialog with code 101.
     */
    private void queryPayResult() {
        ProgressDialogUtil.show(this);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            query();
                        }
                    });
                } catch (InterruptedException e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ProgressDialogUtil.dismiss();
                            showFailDialog(101);
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Looks up mPayOrderId. Only the exact string "SUCCESS" leads to submitJoinedInfo, whose
     * callbacks dismiss the progress dialog. Any other result dismisses it and shows the fail
     * dialog with 101. fail dismisses too, then shows a cancel toast for 6001 or the dialog with
     * the given code.
     */
    private void query() {
        BP.query(EventDetailActivity.this, this.mPayOrderId, new QListener() {
            @Override
            public void succeed(String result) {
                if ("SUCCESS".equals(result)) {
                    submitJoinedInfo();
                } else {
                    ProgressDialogUtil.dismiss();
                    showFailDialog(101);
                }
            }

            @Override
            public void fail(int errorId, String str) {
                ProgressDialogUtil.dismiss();
                if (errorId == 6001) {
                    ToastUtil.show(EventDetailActivity.this, "支付取消");
                } else {
                    showFailDialog(errorId);
                }
            }
        });

    }

    private void showFailDialog(final int errorCode) {
        // The payment check can answer after the user has left the screen; a dialog needs a live
        // window.
        if (isFinishing()) return;
        // The message includes errorCode. The positive button opens the chat, tagged with the
        // payment source, a failure result and the code, and opens it even if setting that info
        // fails. The negative button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("充值失败");
        builder.setMessage("失败的情况几乎百年不遇，客官乃神人也，居然遇到了！\n" +
                "不过客官不要着急，以下有锦囊相助：\n" +
                "1、联系在线客服\n" +
                "2、联系13000000000 程序猿GG\n" +
                "3、关于我们页面中还有更多联系方式\n\n" +
                "麻烦告诉我们错误代码：" + errorCode + "\n\n我们会努力再努力将失败概率再降低，感谢您的支持与理解。");
        builder.setPositiveButton("联系客服", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> info = new HashMap<>();
                SimpleUserEntity currentUser = UserHelper.getCurrentUser(EventDetailActivity.this);
                if (currentUser != null) {
                    info.put("name", currentUser.getUsername());
                    info.put("avatar", currentUser.getAvatarUrl());
                    info.put("tel", currentUser.getMobilePhoneNumber());
                }
                info.put("source","充值页");
                info.put("result","充值失败");
                info.put("errorCode",""+errorCode);
                MQManager.getInstance(EventDetailActivity.this).setClientInfo(info, new OnClientInfoCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(EventDetailActivity.this, MQConversationActivity.class);
                        EventDetailActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Intent intent = new Intent(EventDetailActivity.this, MQConversationActivity.class);
                        EventDetailActivity.this.startActivity(intent);
                    }
                });
            }
        });
        builder.setNegativeButton("暂不联系", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Maps each known code to its own toast and uses a generic one for the rest. 10777 also calls
     * BP.ForceFree after the toast. 1111, 2222 and 3333 share one message.
     */
    private void handlePayFail(int errorId, String string) {
        switch (errorId) {
            case 102:
                ToastUtil.show(EventDetailActivity.this, "签名或IP不对");
                break;
            case 10003:
                ToastUtil.show(EventDetailActivity.this, "商品名或详情不符合微信/支付宝的规定");
                break;
            case 10777:
                ToastUtil.show(EventDetailActivity.this, "上次发起的请求还未处理完成，禁止下次请求");
                BP.ForceFree();
                break;
            case 6001:
                ToastUtil.show(EventDetailActivity.this, "支付取消");
                break;
            case 4000:
                ToastUtil.show(EventDetailActivity.this, "支付出错");
                break;
            case 7777:
                ToastUtil.show(EventDetailActivity.this, "微信客户端未安装");
                break;
            case 8888:
                ToastUtil.show(EventDetailActivity.this, "微信客户端版本不支持微信支付");
                break;
            case 9010:
                ToastUtil.show(EventDetailActivity.this, "网络异常，可能是没有给应用网络权限");
                break;
            case 5277:
                ToastUtil.show(EventDetailActivity.this, "查询订单号时未输入订单号");
                break;
            case 1111:
                ToastUtil.show(EventDetailActivity.this, "提交参数有问题");
                break;
            case 2222:
                ToastUtil.show(EventDetailActivity.this, "提交参数有问题");
                break;
            case 3333:
                ToastUtil.show(EventDetailActivity.this, "提交参数有问题");
                break;
            default:
                ToastUtil.show(EventDetailActivity.this, "支付未知错误");
                break;
        }
    }

    /**
     * Confirmation for reward type 1: it shows the maximum coin amount and, on confirm, raises the
     * progress dialog before submitJoinedInfo.
     */
    private void showTips() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(String.format("参加此次活动，最高可获得 %d %s，赶紧参加吧！", mPoints, getString(R.string.price_type_coin)));
        builder.setPositiveButton("参加", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDialogUtil.show(EventDetailActivity.this);
                submitJoinedInfo();
            }
        });
        builder.show();
    }

    /**
     * Sends the user id, session token, event id and mPayOrderId to create the join record. Both
     * the transport-error and response paths dismiss the progress dialog that showTips, pay or
     * queryPayResult raised. On success the dialog shows and the button locks as joined. A failed
     * response goes to handleError, where for example 121 locks the button as already joined and
     * 130 as full.
     */
    private void submitJoinedInfo() {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            RetrofitManager.create(UserJoinedRecordService.class).createJoinedRecord(currentUser.getId(), currentUser.getSessionToken(), mId , mPayOrderId)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<ErrorEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(EventDetailActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<ErrorEntity> response) {
                            ProgressDialogUtil.dismiss();
                            if (response.isSuccess()) {
                                showSuccessJoinedDialog();
                                mBtnJoin.setText(R.string.event_joined);
                                mBtnJoin.setClickable(false);
                            } else {
                                handleError(response.errorBody());
                            }
                        }
                    });
        }

    }

    private void showSuccessJoinedDialog() {
        // The dialog appears only for status 0, and only while the screen is open, since a paid
        // join can answer after the user has left. validateJoinStatus also calls it, so an
        // already-joined user sees it when the join check runs.
        if (mStatusType == 0 && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("成功参与");
            builder.setMessage("已成功参与该活动，活动开始前，我们会进行消息推送或短信提醒，请注意活动时间与地点，不要错过了哦！");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton("邀请好友一起参与", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    share();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_LOGIN comes from the login started in doJoin. The newly logged-in user may own
        // the event, so mUserId, saved by updateView, is checked before validating the join
        // status.
        if (requestCode == LoginBySmsActivity.REQUEST_LOGIN && resultCode == RESULT_OK) {
            // The owner gets the disabled "your event" label, matching updateView. Anyone else,
            // unless the status is 5, gets the button disabled while validateJoinStatus runs, and
            // that method enables it again.
            SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
            if (currentUser != null && currentUser.getId() == mUserId) {
                mBtnJoin.setEnabled(false);
                mBtnJoin.setText(R.string.your_event);
            } else {
                if (mStatusType != 5) {
                    mBtnJoin.setEnabled(false);
                    validateJoinStatus();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onActivityStoped call in onPause, so the push manager sees this screen
        // as active only between resume and pause.
        XGPushManager.onActivityStarted(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XGPushManager.onActivityStoped(this);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog of a payment check still running goes with the screen.
        ProgressDialogUtil.dismiss();
        // Dismissing before super.onDestroy, so the dialog does not outlive the window it was
        // attached to.
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu whose action_share item onOptionsItemSelected sends to share;
        // returning true shows it.
        getMenuInflater().inflate(R.menu.menu_event_detail, menu);
        return true;
    }
}
