/*
 * Shows one order, fetched by the id passed in the launching intent, and lets the user pay for it,
 * cancel it, share it or open a customer-service chat about it. onCreate binds the views and
 * starts a fetch; the result is kept in mOrderEntity and drawn by updateView, and the status seen
 * at that first load is kept in mBeginStatusType so that leaving the screen can tell the caller
 * whether the status changed. Paying first refetches the order and asks for confirmation, then
 * either posts the payment to the server at once (price type 0) or runs BP.pay, waits, checks with
 * BP.query, and only then posts it. Both paying and cancelling end by refetching the order and
 * redrawing it. Every server call runs on the io scheduler and delivers its result on the main
 * thread.
 */
package life.z_turn.app.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import c.b.BP;
import c.b.PListener;
import c.b.QListener;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseDetailActivity;
import life.z_turn.app.entity.AddressEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.OrderEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.UpdatedEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.OrderService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ProgressDialogUtil;
import life.z_turn.app.util.StringUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * showProgressView, hideProgressView, showNetworkErrorView and mLayoutNetworkError are used here
 * but are not declared in this class, so they come from BaseDetailActivity; the layout comes from
 * setLayoutResId.
 */
public class OrderDetailActivity extends BaseDetailActivity implements View.OnClickListener {

    /**
     * Order id read from the intent extra "id", or 0 when the extra is absent; it is used in the
     * fetch, refetch and cancel requests.
     */
    private int mId;
    /**
     * Null until the first successful fetch; each refetch in updateOrderStatus replaces it with
     * the newest server copy.
     */
    private OrderEntity mOrderEntity;
    private Button mBtnPayNow;
    private Button mBtnCancel;
    private TextView mTextGiftName;
    private TextView mTextGiftPrice;
    private TextView mTextQuantity;
    private TextView mTextConsigneeName;
    private TextView mTextPhone;
    private TextView mTextAddress;
    private TextView mTextMessage;
    private TextView mTextCreatedAt;
    private TextView mTextTotalFee;
    private TextView mTextPriceType;
    /**
     * Status type at the last load done through loadData; refetches after paying or cancelling do
     * not change it, so comparing it with mOrderEntity's status tells whether this screen changed
     * the order.
     */
    private int mBeginStatusType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before loadData so that mId is set when the request is built, and
        // initView must run before any response arrives because the handlers write straight into
        // the bound views.
        super.onCreate(savedInstanceState);
        initData();
        initView();
        showProgressView();
        loadData();
    }

    private void initData() {
        mId = getIntent().getIntExtra("id", 0);
    }

    /**
     * Sends no request when there is no current user; otherwise fetches the order, and the outcome
     * goes to handleResult or to the error view.
     */
    private void loadData() {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            RetrofitManager.create(OrderService.class).fetchOrderById(currentUser.getId(), currentUser.getSessionToken(), mId)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<OrderEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure with no HTTP response shows the error view, and tapping
                            // that view calls loadData again through onClick.
                            hideProgressView();
                            showNetworkErrorView();
                        }

                        @Override
                        public void onNext(Response<OrderEntity> response) {
                            // The progress view is hidden on every response; a non-success status
                            // hands the error body to handleFetchDetailError instead of drawing
                            // the order.
                            hideProgressView();
                            if (response.isSuccess()) {
                                OrderEntity result = response.body();
                                handleResult(result);
                            } else {
                                handleFetchDetailError(response.errorBody());
                            }
                        }
                    });
        }

    }

    /**
     * Shows the error view first, then parses the body as JSON into ErrorEntity and picks a toast
     * by its code. Code 103 also logs the user out, 114 also closes the screen, and 113 only shows
     * a toast. Any other code, or a body that cannot be read, gives the generic error toast.
     */
    private void handleFetchDetailError(ResponseBody errorBody) {
        showNetworkErrorView();
        try {
            String string = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(string, ErrorEntity.class);
            switch (errorEntity.getCode()) {
                case 103:
                    ToastUtil.show(this, R.string.unauthorized);
                    UserHelper.logout(this);
                    break;
                case 113:
                    ToastUtil.show(this, R.string.not_found_gift);
                    break;
                case 114:
                    ToastUtil.show(this, R.string.not_found_order);
                    finish();
                    break;
                default:
                    ToastUtil.show(this, R.string.unknow_error);
                    break;
            }
        } catch (IOException e) {
            ToastUtil.show(this, R.string.unknow_error);
        }
    }

    /**
     * The starting status is stored before the first draw so that later back or home presses can
     * compare against it.
     */
    private void handleResult(OrderEntity result) {
        mOrderEntity = result;
        mBeginStatusType = mOrderEntity.getStatusType();
        updateView();
    }

    /**
     * Writes every field of mOrderEntity into the views and then sets both buttons from the status
     * type.
     */
    private void updateView() {
        mTextGiftName.setText(mOrderEntity.getName());
        String priceType = "";
        // Price type 0 picks the coin label and 1 the RMB label; any other value leaves the label
        // empty, so only the leading space is shown.
        switch (mOrderEntity.getPriceType()) {
            case 0:
                priceType = getString(R.string.price_type_coin);
                break;
            case 1:
                priceType = getString(R.string.price_type_rmb);
                break;
        }
        mTextGiftPrice.setText(String.format(Locale.CHINA, "%d", mOrderEntity.getPrice()));
        mTextQuantity.setText(String.format(Locale.CHINA, "%d", mOrderEntity.getQuantity()));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        mTextCreatedAt.setText(simpleDateFormat.format(mOrderEntity.getCreatedAt()));
        mTextTotalFee.setText(String.format(Locale.CHINA, "%d", mOrderEntity.getTotalFee()));
        mTextPriceType.setText(String.format(" %s", priceType));
        // The message view is written only when there is a message, so an order without one keeps
        // whatever text the view already holds.
        if (StringUtil.isNotEmpty(mOrderEntity.getMessage())) {
            mTextMessage.setText(mOrderEntity.getMessage());
        }


        AddressEntity addressEntity = mOrderEntity.getAddress();
        mTextConsigneeName.setText(addressEntity.getConsignee());
        mTextPhone.setText(addressEntity.getPhone());
        mTextAddress.setText(addressEntity.getAddress());

        // Status 0 keeps the pay button active. Status 1 disables it but keeps cancel visible, so
        // a paid order can still be cancelled. Status 2 to 6 and any unknown value disable pay and
        // hide cancel. Nothing here makes the buttons clickable or visible again, so after a
        // redraw to a later status they stay off.
        switch (mOrderEntity.getStatusType()) {
            case 0:
                mBtnPayNow.setText("现在支付");
                break;
            case 1:
                mBtnPayNow.setText("已支付");
                mBtnPayNow.setClickable(false);
                break;
            case 2:
                mBtnPayNow.setText("已取消");
                mBtnPayNow.setClickable(false);
                mBtnCancel.setVisibility(View.GONE);
                break;
            case 3:
                mBtnPayNow.setText("处理中");
                mBtnPayNow.setClickable(false);
                mBtnCancel.setVisibility(View.GONE);
                break;
            case 4:
                mBtnPayNow.setText("已完成");
                mBtnPayNow.setClickable(false);
                mBtnCancel.setVisibility(View.GONE);
                break;
            case 5:
                mBtnPayNow.setText("已关闭");
                mBtnPayNow.setClickable(false);
                mBtnCancel.setVisibility(View.GONE);
                break;
            case 6:
                mBtnPayNow.setText("送货中");
                mBtnPayNow.setClickable(false);
                mBtnCancel.setVisibility(View.GONE);
                break;
            default:
                mBtnPayNow.setText("异常状态");
                mBtnPayNow.setClickable(false);
                mBtnCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views written by updateView; this activity is the single click listener for the
     * chat button, both order buttons and the network-error layout.
     */
    private void initView() {
        mTextGiftName = (TextView) findViewById(R.id.text_gift_name);
        mTextGiftPrice = (TextView) findViewById(R.id.text_gift_price);
        mTextQuantity = (TextView) findViewById(R.id.text_quantity);
        mTextConsigneeName = (TextView) findViewById(R.id.text_consignee_name);
        mTextPhone = (TextView) findViewById(R.id.text_phone);
        mTextAddress = (TextView) findViewById(R.id.text_address);
        mTextMessage = (TextView) findViewById(R.id.text_message);
        mTextCreatedAt = (TextView) findViewById(R.id.text_created_at);
        mTextTotalFee = (TextView) findViewById(R.id.text_total_fee);
        mTextPriceType = (TextView) findViewById(R.id.text_price_type);

        mBtnCancel = (Button) findViewById(R.id.btn_cancel_order);
        mBtnPayNow = (Button) findViewById(R.id.btn_buy_now);

        findViewById(R.id.btn_customer_service).setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnPayNow.setOnClickListener(this);
        mLayoutNetworkError.setOnClickListener(this);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.activity_order_detail;
    }

    /**
     * Home acts like the back key. The result RESULT_OK with isOrderStatusChange set to true is
     * sent only when an order was loaded and its status now differs from mBeginStatusType;
     * otherwise no result is set before finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (mOrderEntity != null && mBeginStatusType != mOrderEntity.getStatusType()) {
                Intent intent = new Intent();
                intent.putExtra("isOrderStatusChange", true);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        } else if (id == R.id.action_share) {
            share();
        } else {
            isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    /**
     * Builds a plain-text ACTION_SEND intent with a line naming the gift and lets the user pick
     * the target app through a chooser.
     */
    private void share() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Needs a loaded order: before the load answers, or after it failed, there is nothing to
        // share. Price type 0 gets the coin wording and anything else gets the purchase wording.
        if (mOrderEntity == null) return;
        if (mOrderEntity.getPriceType() == 0) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, "我在“折腾”App里用折腾币兑换了 " + mOrderEntity.getName() + "，还不错哟，你也来兑换吧。App下载地址：http://pre.im/zheteng");
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, "我在“折腾”App里买了 " + mOrderEntity.getName() + "，还不错哟，推荐给你看下。App下载地址：http://pre.im/zheteng");
        }
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "分享到"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_customer_service:
                // User fields are added only when someone is logged in; the order fields are
                // always sent, and chat opens from both the success and the failure callback, so a
                // failed info upload never keeps the user out of the chat.
                Map<String, String> info = new HashMap<>();
                SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
                if (currentUser != null) {
                    info.put("name", currentUser.getUsername());
                    info.put("avatar", currentUser.getAvatarUrl());
                    info.put("tel", currentUser.getMobilePhoneNumber());
                }
                info.put("source", "订单详情页");
                info.put("orderStatusType", "" + mOrderEntity.getStatusType());
                info.put("priceType", "" + mOrderEntity.getPriceType());
                info.put("giftName", mOrderEntity.getName());
                info.put("price", "" + mOrderEntity.getPrice());

                MQManager.getInstance(this).setClientInfo(info, new OnClientInfoCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(OrderDetailActivity.this, MQConversationActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Intent intent = new Intent(OrderDetailActivity.this, MQConversationActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.btn_buy_now:
                // The progress dialog opened here is dismissed by updateOrderStatus, which
                // refetches the order so that the confirmation shows the latest amount and price
                // type.
                ProgressDialogUtil.show(this);
                updateOrderStatus(true);
                break;
            case R.id.btn_cancel_order:
                cancelOrder();
                break;
            // Tapping the network-error layout retries the first load.
            case R.id.layout_network_error:
                showProgressView();
                loadData();
                break;
        }
    }

    /**
     * Shows the total fee with the coin label for price type 0 and the RMB label plus a note for
     * any other type. There is only a positive button, so closing the dialog any other way does
     * nothing.
     */
    private void showPayDialog(final OrderEntity orderEntity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("支付确认");
        if (orderEntity.getPriceType() == 0) {
            builder.setMessage(String.format(Locale.CHINA, "需支付：%d %s", orderEntity.getTotalFee(), getString(R.string.price_type_coin)));
        } else {
            builder.setMessage(String.format(Locale.CHINA, "需支付：%d %s\n\n（注：收款方为第三方支付服务商，请放心支付，如有问题，请联系客服。）", orderEntity.getTotalFee(), getString(R.string.price_type_rmb)));
        }
        builder.setPositiveButton("支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pay();
            }
        });
        builder.show();
    }

    /**
     * Price type 0 goes straight to the server payment call; every other type goes through BP.pay
     * first.
     */
    private void pay() {
        if (mOrderEntity.getPriceType() == 0) {
            doPay(mOrderEntity);
        } else {
            doPayRMB(mOrderEntity);
        }
    }

    /**
     * Asks before cancelling; the message is set only for status 0 and 1, which are the only
     * states where updateView leaves the cancel button visible.
     */
    private void cancelOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        if (mOrderEntity.getStatusType() == 0) {
            builder.setMessage("确定取消吗？");
        } else if (mOrderEntity.getStatusType() == 1) {
            builder.setMessage("确定取消吗？\n（注：已支付的订单取消后，订单将处于“处理中”的状态，同时折腾团队将在一个工作日内完成退款。）");
        }
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doCancel();
            }
        }).setNegativeButton("不取消了", null).show();
    }

    /**
     * Sends a partial order holding just the id and status 2. On success the progress dialog stays
     * open and updateOrderStatus(false) refetches the order, closes the dialog and shows the
     * result. On failure the dialog is closed here and the error is shown.
     */
    private void doCancel() {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            OrderEntity orderEntity = new OrderEntity();
            orderEntity.setStatusType(2);
            orderEntity.setId(mId);
            RetrofitManager.create(OrderService.class).updateOrder(currentUser.getId(), currentUser.getSessionToken(), mId, orderEntity)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // Shows the progress dialog when the request is subscribed, so it
                            // covers both the update and the refetch that follows it.
                            ProgressDialogUtil.show(OrderDetailActivity.this);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<UpdatedEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(OrderDetailActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<UpdatedEntity> response) {
                            if (response.isSuccess()) {
                                updateOrderStatus(false);
                            } else {
                                ProgressDialogUtil.dismiss();
                                handleCancelOrderError(response.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * Shared error handler for cancel, refetch and payment failures. It parses the body into
     * ErrorEntity and acts on its code: 103 logs out, 114 closes the screen, 116 and 117 show
     * toasts, and 128 opens the failure dialog with code 101. Any other code, or a body that
     * cannot be read, gives the generic toast.
     */
    private void handleCancelOrderError(ResponseBody errorBody) {
        try {
            String string = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(string, ErrorEntity.class);
            switch (errorEntity.getCode()) {
                case 103:
                    ToastUtil.show(this, R.string.unauthorized);
                    UserHelper.logout(this);
                    break;
                case 114:
                    ToastUtil.show(this, R.string.not_found_order);
                    finish();
                    break;
                case 116:
                    ToastUtil.show(this, "当前订单状态不支持取消");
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu_event_detail resource; returning true makes the menu show.
        getMenuInflater().inflate(R.menu.menu_event_detail, menu);
        return true;
    }

    /**
     * Refetches the order and stores the fresh copy. With isPay true the confirmation dialog
     * follows; with false handleUpdateResult shows a toast and redraws. The progress dialog is
     * dismissed on every outcome, which ends the dialog opened by the buy button, doCancel,
     * queryPayResult or doPay.
     */
    private void updateOrderStatus(final boolean isPay) {
        final SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            RetrofitManager.create(OrderService.class).fetchOrderById(currentUser.getId(), currentUser.getSessionToken(), mId)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<OrderEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(OrderDetailActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<OrderEntity> response) {
                            ProgressDialogUtil.dismiss();
                            if (response.isSuccess()) {
                                mOrderEntity = response.body();
                                if (isPay) {
                                    showPayDialog(mOrderEntity);
                                } else {
                                    handleUpdateResult();
                                }

                            } else {
                                handleCancelOrderError(response.errorBody());
                            }
                        }
                    });

        }
    }

    /**
     * Picks a toast from the pair of starting and current status. 0 to 1 means paid, and 0 to 2 or
     * 1 to 2 means cancelled; any other pair only redraws. For example, cancelling a paid order
     * gives begin 1 and current 2, so the cancel toast shows, the pay button reads the cancelled
     * text and the cancel button is hidden.
     */
    private void handleUpdateResult() {
        int orderStatusType = mOrderEntity.getStatusType();
        if (mBeginStatusType == 0) {
            if (orderStatusType == 1) {
                ToastUtil.show(this, "支付成功");
            }
            if (orderStatusType == 2) {
                ToastUtil.show(this, "取消成功");
            }
        }
        if (mBeginStatusType == 1) {
            if (orderStatusType == 2) {
                ToastUtil.show(this, "取消成功");
            }
        }
        updateView();
    }


    /**
     * Id reported by PListener.orderId during BP.pay. query reads it and doPay sends it to the
     * server; it stays empty until some BP.pay run reports an id.
     */
    private String mPayOrderId = "";
    /**
     * Needs a logged-in user and does nothing otherwise. It passes the gift name, the user's phone
     * number, the total fee and true to BP.pay. A succeed callback leads to the status check, fail
     * code 6001 shows a cancellation toast, any other fail code opens the failure dialog with that
     * code, and unknow opens it with code 101.
     */
    private void doPayRMB(final OrderEntity orderEntity) {
        final SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            ToastUtil.show(this, "请稍等");
            BP.pay(OrderDetailActivity.this, orderEntity.getName(), currentUser.getMobilePhoneNumber(), orderEntity.getTotalFee(), true, new PListener() {
                @Override
                public void orderId(String s) {
                    mPayOrderId = s;
                }

                @Override
                public void succeed() {
                    queryPayResult(orderEntity);
                }

                @Override
                public void fail(int code, String reason) {
                    if (code == 6001) {
                        // 取消
                        ToastUtil.show(OrderDetailActivity.this, "支付取消");
                    } else {
                        showFailDialog(code);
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
     * 查询支付结果
     */
    private void queryPayResult(final OrderEntity orderEntity) {
        // The progress dialog opened here stays up through query and doPay until a refetch or an
        // error closes it.
        ProgressDialogUtil.show(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait runs on a worker thread so the UI thread is not blocked; query then
                    // runs back on the UI thread through runOnUiThread.
                    Thread.sleep(6000);//延迟6秒
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            query(orderEntity);
                        }
                    });
                } catch (InterruptedException e) {
                    // If the wait is interrupted, no check is made: the dialog closes and the
                    // failure dialog shows code 101.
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
     * Checks the payment recorded under mPayOrderId. Only the state string "SUCCESS" goes on to
     * doPay; any other state closes the progress dialog and opens the failure dialog with code
     * 101.
     */
    private void query(final OrderEntity orderEntity) {
        BP.query(OrderDetailActivity.this, mPayOrderId, new QListener() {
            @Override
            public void succeed(String state) {
                if ("SUCCESS".equals(state)) {
                    doPay(orderEntity);
                } else {
                    ProgressDialogUtil.dismiss();
                    showFailDialog(101);
                }
            }

            @Override
            public void fail(int code, String reason) {
                // The progress dialog is closed before either message, so no outcome leaves it
                // open.
                ProgressDialogUtil.dismiss();
                if (code == 6001) {
                    // 取消
                    ToastUtil.show(OrderDetailActivity.this, "支付取消");
                } else {
                    showFailDialog(code);
                }
            }
        });
    }


    /**
     * Shows a failure message that includes errorCode. The contact button uploads the user's
     * fields, when someone is logged in, together with the source, the result and the code, and
     * then opens chat whether or not the upload succeeded.
     */
    private void showFailDialog(final int errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("充值失败");
        builder.setMessage("失败的情况几乎百年不遇，客官乃神人也，居然遇到了！\n不过客官不要着急，以下有锦囊相助：\n1、联系在线客服\n2、联系10000000000 程序猿GG\n3、关于我们页面中还有更多联系方式\n\n麻烦告诉我们错误代码：" + errorCode + "\n\n我们会努力再努力将失败概率再降低，感谢您的支持与理解。");
        builder.setPositiveButton("联系客服", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, String> info = new HashMap<>();
                SimpleUserEntity currentUser = UserHelper.getCurrentUser(OrderDetailActivity.this);
                if (currentUser != null) {
                    info.put("name", currentUser.getUsername());
                    info.put("avatar", currentUser.getAvatarUrl());
                    info.put("tel", currentUser.getMobilePhoneNumber());
                }
                info.put("source", "充值页");
                info.put("result", "充值失败");
                info.put("errorCode", errorCode + "");
                MQManager.getInstance(OrderDetailActivity.this).setClientInfo(info, new OnClientInfoCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(OrderDetailActivity.this, MQConversationActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Intent intent = new Intent(OrderDetailActivity.this, MQConversationActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });
        builder.setNegativeButton("暂不联系", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only closes the dialog; no other state changes.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     *  支付失败回调
     *
     */
    private void handlePayFail(int code, String reason) {
        switch (code) {
            case 102: // 签名或IP不对
                ToastUtil.show(this, "签名或IP不对");
                break;
            case 1111:
            case 2222:
            case 3333:
                ToastUtil.show(this, "提交参数有问题");
                break;
            case 4000: // 支付出错
                ToastUtil.show(this, "支付出错");
                break;
            case 5277: // 查询订单号时未输入订单号
                ToastUtil.show(this, "查询订单号时未输入订单号");
                break;
            case 6001: // 支付取消
                ToastUtil.show(this, "支付取消");
                break;
            case 7777: // 微信客户端未安装
                ToastUtil.show(this, "微信客户端未安装");
                break;
            case 8888: // 微信客户端版本不支持微信支付
                ToastUtil.show(this, "微信客户端版本不支持微信支付");
                break;
            case 9010: // 网络异常，可能是没有给应用网络权限
                ToastUtil.show(this, "网络异常，可能是没有给应用网络权限");
                break;
            case 10003: // 商品名或详情不符合微信/支付宝的规定
                ToastUtil.show(this, "商品名或详情不符合微信/支付宝的规定");
                break;
            case 10777: // 上次发起的请求还未处理完成，禁止下次请求
                ToastUtil.show(this, "上次发起的请求还未处理完成，禁止下次请求");
                BP.ForceFree();
                break;
            default:
                ToastUtil.show(this, "支付未知错误");
        }
    }

    /**
     * Posts mOrderEntity's id and mPayOrderId to the payment endpoint; on the coin path
     * mPayOrderId is still empty unless an earlier BP.pay run set it. A success refetches with
     * isPay false, so the paid toast and the redraw follow. A failure closes the progress dialog
     * and goes to handleCancelOrderError.
     */
    private void doPay(OrderEntity orderEntity) {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            RetrofitManager.create(OrderService.class).payment(currentUser.getId(), currentUser.getSessionToken(), mOrderEntity.getId(), mPayOrderId)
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
                            ToastUtil.show(OrderDetailActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<ErrorEntity> response) {
                            if (response.isSuccess()) {
                                updateOrderStatus(false);
                            } else {
                                ProgressDialogUtil.dismiss();
                                handleCancelOrderError(response.errorBody());
                            }
                        }
                    });
        }
    }


    @Override
    public void onBackPressed() {
        if (mOrderEntity != null && mBeginStatusType != mOrderEntity.getStatusType()) {
            Intent intent = new Intent();
            intent.putExtra("isOrderStatusChange", true);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }
}
