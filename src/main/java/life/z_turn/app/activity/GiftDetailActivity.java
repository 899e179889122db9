/*
 * Shows one gift's detail screen: onCreate reads the gift id from the intent, builds the views and
 * fetches the gift on an IO thread, then updateView fills the image pager, text, seller block and
 * buy button on the main thread. The name, price type and price kept from that fetch feed the
 * customer-service chat info, the purchase analytics event and the share text. Buying needs a
 * login: a logged-out user is sent to the SMS login screen, and onActivityResult opens order
 * creation when that screen returns with success. Leaving by back or the home arrow goes through
 * finishActivity so that a MainActivity is running afterwards.
 */
package life.z_turn.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import life.z_turn.app.entity.GiftEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.GiftService;
import life.z_turn.app.util.ActivityCollector;
import life.z_turn.app.util.DisplayUtil;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class GiftDetailActivity extends BaseDetailActivity implements View.OnClickListener {

    /**
     * Gift id from the "id" intent extra, or 0 when the extra is missing; used for the fetch and
     * passed on to CreateOrderActivity.
     */
    private int mId;
    /**
     * The same list instance is given to ImageAdapter, so updateView fills it in place and then
     * notifies the adapter instead of building a new one.
     */
    private List<String> mImgUrls;
    private ImageAdapter mImageAdapter;

    private TextView mTextImgIndex;
    private CircleImageView mImgSellerImage;
    private TextView mTextSellerName;
    private TextView mTextName;
    private TextView mTextBasicInformation;
    private TextView mTextIntroduce;
    private TextView mTextPrice;
    private TextView mTextGiftSpec;
    private TextView mTextNotice;
    private Button mBtnBuyNow;
    private View mViewSellerContainer;

    /**
     * Cached by updateView; until the fetch succeeds they stay null and 0, and those are the
     * values onClick, doBuy and share send.
     */
    private String mGiftName;
    private int mPriceType;
    private int mPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView because initViewPager hands mImgUrls to the adapter
        // and would pass null otherwise.
        initData();
        initView();

        // 获取数据
        showProgressView();
        loadData();
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.activity_gift_detail;
    }

    private void initData() {
        Intent intent = getIntent();
        // No id extra means the default 0 is fetched, and the server's answer for that id decides
        // which error view appears.
        mId = intent.getIntExtra("id", 0);
        mImgUrls = new ArrayList<>();
    }

    private void initView() {
        mTextImgIndex = (TextView) findViewById(R.id.text_img_index);
        mViewSellerContainer = findViewById(R.id.layout_seller);
        mTextName = (TextView) findViewById(R.id.text_gift_name);
        mTextBasicInformation = (TextView) findViewById(R.id.text_gift_information);
        mTextIntroduce = (TextView) findViewById(R.id.text_gift_introduce);
        mTextPrice = (TextView) findViewById(R.id.text_price);
        mTextGiftSpec = (TextView) findViewById(R.id.text_spec);
        mTextNotice = (TextView) findViewById(R.id.text_notice);
        mTextSellerName = (TextView) mViewSellerContainer.findViewById(R.id.text_seller_name);
        mImgSellerImage = (CircleImageView) mViewSellerContainer.findViewById(R.id.img_seller_image);

        initViewPager();

        mBtnBuyNow = (Button) findViewById(R.id.btn_buy_now);
        mBtnBuyNow.setOnClickListener(this);

        mLayoutNetworkError.setOnClickListener(this);

        findViewById(R.id.btn_customer_service).setOnClickListener(this);
    }

    private void initViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // 设置 viewPager 高度为宽度的 3/4
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        int displayWidthPixels = DisplayUtil.getDisplayWidthPixels(this);
        lp.width = displayWidthPixels;
        lp.height = displayWidthPixels * 3 / 4;
        viewPager.setLayoutParams(lp);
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

    private void loadData() {
        RetrofitManager
                .create(GiftService.class)
                .fetchGiftById(mId)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<GiftEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // onError covers failures with no HTTP response, such as no network; HTTP
                        // error codes come through onNext instead.
                        hideProgressView();
                        showNetworkErrorView();
                    }

                    @Override
                    public void onNext(Response<GiftEntity> response) {
                        hideProgressView();
                        // A non-2xx status reaches here with a null body, so only the error body
                        // is read on that branch.
                        if (response.isSuccess()) {
                            GiftEntity result = response.body();
                            handleResult(result);
                        } else {
                            // 处理错误
                            handleFetchDetailError(response.errorBody());
                        }
                    }
                });
    }

    private void handleFetchDetailError(ResponseBody errorBody) {
        // The error view is shown first so the screen leaves the loading state even if reading the
        // body throws; tapping that view calls loadData again.
        showNetworkErrorView();
        try {
            String string = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(string, ErrorEntity.class);
            // Code 113 is the only code with its own message; any other code, or an error body
            // that cannot be read, shows the generic unknown-error toast.
            switch (errorEntity.getCode()) {
                case 113:
                    ToastUtil.show(this, R.string.not_found_gift);
                    break;
                default:
                    ToastUtil.show(this, R.string.unknow_error);
                    break;
            }
        } catch (IOException e) {
            ToastUtil.show(this, R.string.unknow_error);
        }
    }

    private void handleResult(GiftEntity result) {
        updateView(result);
    }

    private void updateView(GiftEntity giftEntity) {
        mGiftName = giftEntity.getName();
        mPriceType = giftEntity.getPriceType();
        mPrice = giftEntity.getPrice();

        // Appends to the list the adapter already holds; the index text is reset to the first
        // page, e.g. "1/4" for four images.
        mImgUrls.addAll(giftEntity.getImgUrls());
        mTextImgIndex.setText("1/" + mImgUrls.size());
        mImageAdapter.notifyDataSetChanged();

        mTextName.setText(mGiftName);
        mTextBasicInformation.setText(giftEntity.getBasicInformation());
        mTextIntroduce.setText(giftEntity.getIntroduce());
        mTextNotice.setText(giftEntity.getNotice());
        // Price is an integer printed without grouping, so 1500 shows as "1500".
        mTextPrice.setText(String.format(Locale.CHINA, "%d", mPrice));
        String priceType = "";
        // Price type 0 maps to the coin label and 1 to the RMB label; any other value leaves an
        // empty string inside the gift_spec text.
        switch (mPriceType) {
            case 0:
                priceType = getString(R.string.price_type_coin);
                break;
            case 1:
                priceType = getString(R.string.price_type_rmb);
                break;
        }
        mTextGiftSpec.setText(getString(R.string.gift_spec, priceType));

        GiftEntity.Seller seller = giftEntity.getSeller();
        // The seller block is hidden when there is no seller or the seller has no username;
        // otherwise the name is shown and the avatar is loaded into the round image.
        if (seller == null) {
            // 无店主信息
            mViewSellerContainer.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(seller.getUsername())) {
            // 无店主信息
            mViewSellerContainer.setVisibility(View.GONE);
        } else {
            mTextSellerName.setText(seller.getUsername());
            Picasso.with(this).load(seller.getAvatarUrl()).into(mImgSellerImage);
        }

        // Status 0 is for sale. With no stock left the button shows the sold-out text and stops
        // taking clicks; with stock and price type 1 it shows the buy-now text, and any other
        // price type keeps the button's layout text. Statuses 1 and 2 and every other value each
        // set their own text and disable clicks.
        switch (giftEntity.getStatusType()) {
            case 0:
                if (giftEntity.getInventory() <= 0) {
                    mBtnBuyNow.setText(R.string.gift_zero);
                    // setOnClickListener in initView made the button clickable; turning that off
                    // here is what stops onClick from receiving btn_buy_now for these states.
                    mBtnBuyNow.setClickable(false);
                } else {
                    if (giftEntity.getPriceType() == 1) {
                        mBtnBuyNow.setText(R.string.gift_buy_now);
                    }
                }
                break;
            case 1:
                mBtnBuyNow.setText(R.string.gift_waiting);
                mBtnBuyNow.setClickable(false);
                break;
            case 2:
                mBtnBuyNow.setText(R.string.gift_paused);
                mBtnBuyNow.setClickable(false);
                break;
            default:
                // CLOSED
                mBtnBuyNow.setText(R.string.gift_closed);
                mBtnBuyNow.setClickable(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_customer_service:
                // 在线客服
                {
                    // 传递用户信息和下单信息
                    Map<String, String> info = new HashMap<>();
                    // User fields are added only for a logged-in user; the gift fields are always
                    // sent, as strings, e.g. price type 1 becomes "1".
                    SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
                    if (currentUser != null) {
                        info.put("name", currentUser.getUsername());
                        info.put("avatar", currentUser.getAvatarUrl());
                        info.put("tel", currentUser.getMobilePhoneNumber());
                    }
                    info.put("source", mGiftName);
                    info.put("priceType", "" + mPriceType);
                    info.put("price", "" + mPrice);
                    // Both callbacks open the same conversation screen, so a failure to set the
                    // client info only loses the extra details and does not block the chat.
                    MQManager.getInstance(this).setClientInfo(info, new OnClientInfoCallback() {
                        @Override
                        public void onSuccess() {
                            // 用户信息设置成功并进入人工会话
                            Intent intent = new Intent(GiftDetailActivity.this, MQConversationActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(int i, String s) {
                            // 用户信息设置失败，仍进入会话
                            Intent intent = new Intent(GiftDetailActivity.this, MQConversationActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                break;
            case R.id.btn_buy_now:
                doBuy();
                break;
            case R.id.layout_network_error:
                // Retry from the error view repeats the whole fetch with the same id, showing the
                // progress view again first.
                showProgressView();
                loadData();
                break;
            default:
                break;
        }
    }

    private void doBuy() {
        Map<String, Object> kv = new HashMap<>();
        kv.put("价格类型", mPriceType);
        kv.put("单价", mPrice);
        // Records an analytics event labelled with the gift name, carrying the price type and unit
        // price as attributes, before the login check, so clicks by logged-out users are counted
        // too.
        TCAgent.onEvent(this, "点击购买按钮", mGiftName, kv);

        if (UserHelper.isLogin(this)) {
            toCreateOrder();
        } else {
            ToastUtil.show(this, R.string.pls_login);
            Intent intent = new Intent(this, LoginBySmsActivity.class);
            // REQUEST_LOGIN is matched in onActivityResult to resume the purchase after login.
            startActivityForResult(intent, LoginBySmsActivity.REQUEST_LOGIN);
        }
    }

    private void toCreateOrder() {
        Intent intent = new Intent();
        intent.setClass(this, CreateOrderActivity.class);
        intent.putExtra("id", mId);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LoginBySmsActivity.REQUEST_LOGIN
                && resultCode == Activity.RESULT_OK) {
            // Login is checked again instead of relying on RESULT_OK alone; order creation starts
            // only when a user is actually stored as logged in.
            if (UserHelper.isLogin(this)) {
                toCreateOrder();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finishActivity();
        } else if (id == R.id.action_share) {
            share();
        } else {
            // Items other than home and share fall back to the base class, whose return value is
            // passed through.
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    private void share() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The shared text embeds the gift name from updateView, so sharing before the fetch
        // finishes inserts "null".
        shareIntent.putExtra(Intent.EXTRA_TEXT, "我在“折腾”App看到了 " + mGiftName + "，还不错哟，App下载地址：" + "http://download.example/app");
        shareIntent.setType("text/plain");
        // Wrapping the send intent in a chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(shareIntent,
                "分享到"));
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        // 判断 MainActivity 是否存在
        // 不存在，则打开 MainActivity
        if (ActivityCollector.containsActivity(MainActivity.class.getSimpleName())) {
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the push SDK this screen is visible; it is paired with the stop call in onPause.
        XGPushManager.onActivityStarted(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XGPushManager.onActivityStoped(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the event detail menu; onOptionsItemSelected expects it to contain action_share
        // for the share action.
        getMenuInflater().inflate(R.menu.menu_event_detail, menu);
        return true;
    }
}
