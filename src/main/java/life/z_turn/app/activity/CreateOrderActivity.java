/*
 * Runs the checkout page for one gift: it loads the gift by the "id" extra, then the user's
 * default address, and fills the page. On pay, it creates an order, or updates the one it created
 * earlier, re-reads it and asks for confirmation. Coin-priced gifts go straight to the payment
 * request. Other gifts first go through BP.pay, then a delayed BP.query, and only then the same
 * payment request. The callbacks pass shared state through mOrderEntity, mAddressEntity and
 * mPayOrderId, and hand the progress dialog from one step to the next until the last one closes
 * it.
 */
package life.z_turn.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.b.BP;
import c.b.PListener;
import c.b.QListener;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseDetailActivity;
import life.z_turn.app.entity.AddressEntity;
import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.OrderEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleGiftEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.UpdatedEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.AddressService;
import life.z_turn.app.service.GiftService;
import life.z_turn.app.service.OrderService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ProgressDialogUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 创建订单
 */
public class CreateOrderActivity extends BaseDetailActivity implements View.OnClickListener {
    /**
     * Gift id from the launching intent, or -1 when the extra is absent; sent to the gift query
     * and stored on the order.
     */
    private int mGiftId;
    /**
     * Chosen quantity, kept between 1 and mMaxInventory by the plus/minus buttons; it starts at 1,
     * so the minus button starts disabled.
     */
    private int mQuantity = 1;
    /**
     * Stock of the loaded gift, set only when it is above zero; doPlus disables plus once the
     * quantity reaches it.
     */
    private int mMaxInventory;
    /**
     * Copied from the gift in updateView; 0 is labelled as coin and pays directly, 1 is labelled
     * as RMB and goes through BP first; dialogs read it later.
     */
    private int mPriceType;
    private TextView mTextGiftName, mTextGiftPrice, mTextQuantity, mTextConsigneeName, mTextPhone,
            mTextAddress, mTextTotalFee, mTextPriceType;
    private ImageButton mIBtnPlus, mIBtnMinus;
    private Button mBtnPayNow;
    private EditText mEditMessage;
    private LinearLayout mLayoutAddress;
    private SimpleGiftEntity mGiftEntity;
    /**
     * Set from the single default address or from the address picker result; ordering is refused
     * while it is null.
     */
    private AddressEntity mAddressEntity;
    /**
     * Null until the first pay tap; an id other than 0 means the server already created the order,
     * so later taps update it instead of creating another.
     */
    private OrderEntity mOrderEntity;
    // 支付的订单号
    private String mPayOrderId = "";

    /**
     * Order matters: initData sets mGiftId before loadData uses it, and initView binds the views
     * that the async callbacks later fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        showProgressView();
        loadData();
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.activity_create_order;
    }

    private void initData() {
        // A missing extra yields -1, which is still sent to the server; the server's error reply
        // then goes through handleError.
        mGiftId = getIntent().getIntExtra("id", -1);
    }

    private void initView() {
        mTextGiftName = (TextView) findViewById(R.id.text_gift_name);
        mTextGiftPrice = (TextView) findViewById(R.id.text_gift_price);
        mTextQuantity = (TextView) findViewById(R.id.text_gift_quantity);
        mTextConsigneeName = (TextView) findViewById(R.id.text_consignee_name);
        mTextPhone = (TextView) findViewById(R.id.text_phone);
        mTextAddress = (TextView) findViewById(R.id.text_address);
        mTextTotalFee = (TextView) findViewById(R.id.text_total_fee);
        mTextPriceType = (TextView) findViewById(R.id.text_price_type);
        mEditMessage = (EditText) findViewById(R.id.edit_message);
        mBtnPayNow = (Button) findViewById(R.id.btn_pay_now);
        mIBtnPlus = (ImageButton) findViewById(R.id.ibtn_plus);
        mIBtnMinus = (ImageButton) findViewById(R.id.ibtn_minus);

        mBtnPayNow.setOnClickListener(this);
        mIBtnPlus.setOnClickListener(this);
        mIBtnMinus.setOnClickListener(this);

        mLayoutAddress = (LinearLayout) findViewById(R.id.layout_address);
        mLayoutAddress.setOnClickListener(this);

        // The error layout comes from the base class; tapping it reruns loadData through onClick.
        mLayoutNetworkError.setOnClickListener(this);
        // Quantity starts at 1, the lowest allowed, so decreasing is blocked until plus is
        // pressed.
        mIBtnMinus.setEnabled(false);
    }

    /**
     * First of two chained loads: the gift result goes to handleResult, which starts the address
     * load; the progress view stays up across both.
     */
    private void loadData() {
        RetrofitManager.create(GiftService.class)
                .fetchSimpleGiftById(mGiftId, 1)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    // Left empty, so this load shows no dialog; the progress view was shown by the
                    // caller.
                    @Override
                    public void call() {

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<SimpleGiftEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressView();
                        showNetworkErrorView();
                    }

                    @Override
                    public void onNext(Response<SimpleGiftEntity> response) {
                        if (response.isSuccess()) {
                            handleResult(response.body());
                        } else {
                            hideProgressView();
                            handleError(true, response.errorBody());
                        }
                    }
                });
    }

    /**
     * Keeps the gift without drawing it yet; updateView runs only after the default address query
     * answers.
     */
    private void handleResult(SimpleGiftEntity result) {
        mGiftEntity = result;
        fetchDefaultAddress();
    }

    /**
     * showNetworkErrorView is true only for the initial gift and address loads. Failures during
     * ordering and payment leave the page as it is and only show a toast or dialog.
     */
    private void handleError(boolean showNetworkErrorView, ResponseBody errorBody) {
        if (showNetworkErrorView)
            showNetworkErrorView();

        try {
            // Reads the whole error body as text; a read failure falls into the IOException branch
            // and shows the unknown-error toast.
            String string = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(string, ErrorEntity.class);
            Map<String, Object> kv = new HashMap<>();
            kv.put("错误代码", errorEntity.getCode());
            kv.put("错误原因", errorEntity.getError());
            // Every server error is logged to analytics under the same event with its code and
            // reason, including load errors; the gift name is empty if the gift never loaded.
            TCAgent.onEvent(this, "支付失败", mGiftEntity != null ? mGiftEntity.getName() : "", kv);

            switch (errorEntity.getCode()) {
                case 103:
                    ToastUtil.show(this, R.string.unauthorized);
                    // Code 103 logs the user out as well as showing the toast.
                    UserHelper.logout(this);
                    break;
                case 113:
                    ToastUtil.show(this, R.string.not_found_gift);
                    break;
                case 114:
                    ToastUtil.show(this, R.string.not_found_order);
                    break;
                case 115:
                    ToastUtil.show(this, R.string.gift_quantity_must_more_than_zero);
                    break;
                case 116:
                    ToastUtil.show(this, "当前订单状态不支持支付");
                    break;
                case 117:
                    ToastUtil.show(this, "折腾币余额不足");
                    break;
                case 118:
                    ToastUtil.show(this, R.string.inventory_not_enough);
                    break;
                case 128:
                    // Code 128 opens the support dialog with 101 as the code shown to the user,
                    // not 128.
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

    /**
     * 查询用户的默认地址
     **/
    private void fetchDefaultAddress() {
        // With no logged-in user nothing is requested, so updateView is not reached from here.
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            RetrofitManager.create(AddressService.class)
                    .findDefaultAddresses(currentUser.getId(), currentUser.getSessionToken(), 1)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<ResultsEntity<AddressEntity>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgressView();
                            showNetworkErrorView();
                        }

                        @Override
                        public void onNext(Response<ResultsEntity<AddressEntity>> response) {
                            // Hidden before the success check so the progress view goes away on
                            // both branches.
                            hideProgressView();
                            if (response.isSuccess()) {
                                List<AddressEntity> results = response.body().getResults();
                                // Only an exact single result becomes the address; with zero or
                                // several, mAddressEntity keeps its previous value and the user
                                // must pick one.
                                if (!results.isEmpty() && results.size() == 1)
                                    mAddressEntity = results.get(0);
                                // Runs even without an address, so the gift still shows and only
                                // the consignee fields stay blank.
                                updateView();
                            } else {
                                handleError(true, response.errorBody());
                            }
                        }
                    });
        }
    }

    private void updateView() {
        if (mGiftEntity != null) {
            mTextGiftName.setText(mGiftEntity.getName());
            // Initial total is the unit price times the starting quantity 1; the plus and minus
            // handlers recompute it.
            mTextTotalFee.setText(String.format(Locale.CHINA,"%d", mGiftEntity.getPrice()));
            String priceType = "";
            mPriceType = mGiftEntity.getPriceType();
            // Values other than 0 and 1 leave the label empty; showPayDialog still treats any
            // non-zero type as RMB.
            switch (mPriceType) {
                case 0:
                    priceType = getString(R.string.price_type_coin);
                    break;
                case 1:
                    priceType = getString(R.string.price_type_rmb);
                    break;
            }
            mTextPriceType.setText(priceType);
            mTextGiftPrice.setText(String.format(Locale.CHINA, "%d %s", mGiftEntity.getPrice(), priceType));

            // Zero or negative stock locks the page: quantity and total show 0, and the pay
            // button, address row and message box are all turned off.
            if (mGiftEntity.getInventory() <= 0) {
                ToastUtil.show(this, "抱歉，库存暂时不足");
                mBtnPayNow.setText("库存已空");
                // The label changes and clicks are blocked, so doCreateOrder cannot run for an
                // empty gift.
                mBtnPayNow.setClickable(false);

                mIBtnMinus.setEnabled(false);
                mIBtnPlus.setEnabled(false);
                mTextQuantity.setText("0");
                mLayoutAddress.setClickable(false);
                mTextTotalFee.setText("0");
                mEditMessage.setEnabled(false);
            } else {
                mMaxInventory = mGiftEntity.getInventory();
                // Handles stock of 1: quantity 1 already equals the maximum, so plus is disabled
                // at once.
                if (mQuantity >= mMaxInventory) {
                    mIBtnPlus.setEnabled(false);
                }
                // Fills the consignee fields only when a default address was found; otherwise they
                // wait for the picker result.
                if (mAddressEntity != null) {
                    mTextConsigneeName.setText(mAddressEntity.getConsignee());
                    mTextAddress.setText(mAddressEntity.getAddress());
                    mTextPhone.setText(mAddressEntity.getPhone());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_plus:
                doPlus();
                break;
            case R.id.ibtn_minus:
                doMinus();
                break;
            case R.id.layout_address:
                Intent intent = new Intent(this, AddressActivity.class);
                intent.putExtra("isChooseMode", true);
                // Request code 18 is matched in onActivityResult; the extra asks the address
                // screen to return a choice.
                startActivityForResult(intent, 18);
                break;
            case R.id.btn_pay_now:
                doCreateOrder();
                break;
            case R.id.layout_network_error:
                // Retry after a failed load restarts the whole gift-then-address chain.
                showProgressView();
                loadData();
                break;
            default:
                break;
        }
    }

    //减数量
    private void doMinus() {
        // The minus button is enabled only when quantity is above 1, so this never goes below 1.
        // For example, price 50 going from 3 to 2 shows total 100.
        mIBtnPlus.setEnabled(true);
        mQuantity--;
        mTextQuantity.setText(String.format("%d", mQuantity));
        mTextTotalFee.setText(String.format(Locale.CHINA,"%d", (mGiftEntity.getPrice() * mQuantity)));
        // Reaching the lower bound disables minus again.
        if (mQuantity == 1) {
            mIBtnMinus.setEnabled(false);
        }
    }

    //加数量
    private void doPlus() {
        // Plus stays disabled at the stock limit, so quantity never exceeds mMaxInventory. For
        // example, with stock 3 and price 50, going from 2 to 3 shows 150 and disables plus.
        mIBtnMinus.setEnabled(true);
        mQuantity++;
        mTextQuantity.setText(String.format(Locale.CHINA, "%d", mQuantity));
        mTextTotalFee.setText(String.format(Locale.CHINA,"%d", (mGiftEntity.getPrice() * mQuantity)));
        if (mQuantity == mMaxInventory) {
            mIBtnPlus.setEnabled(false);
        }
    }

    //创建订单
    private void doCreateOrder() {
        // The click is logged to analytics before validation, so taps without an address are
        // counted too.
        Map<String, Object> kv = new HashMap<>();
        kv.put("价格类型", mPriceType);
        kv.put("单价", mGiftEntity.getPrice());
        TCAgent.onEvent(this, "点击支付按钮", mGiftEntity.getName(), kv);

        if (mAddressEntity == null) {
            ToastUtil.show(this, "请选择收货地址");
            return;
        }

        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            // A new entity has id 0; an entity whose create call failed also keeps id 0 and falls
            // through to create again with fresh fields.
            if (mOrderEntity == null) {
                mOrderEntity = new OrderEntity();
            } else if (mOrderEntity.getId() != 0) {
                updateOrder();
                return;
            }
            // Fields are copied from the page at tap time, so edits made after an earlier tap are
            // included.
            mOrderEntity.setAddress(mAddressEntity);
            mOrderEntity.setGiftId(mGiftId);
            mOrderEntity.setMessage(mEditMessage.getText().toString());
            mOrderEntity.setQuantity(mQuantity);

            RetrofitManager.create(OrderService.class)
                    .createOrder(currentUser.getId(), currentUser.getSessionToken(), mOrderEntity)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // doOnSubscribe sits after subscribeOn, so it runs on the calling main
                            // thread. The dialog opened here stays up on success until
                            // updateOrderData dismisses it.
                            ProgressDialogUtil.show(CreateOrderActivity.this);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<CreatedEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(CreateOrderActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<CreatedEntity> response) {
                            if (response.isSuccess()) {
                                CreatedEntity createdEntity = response.body();
                                // Storing the server id makes later taps and the back-button
                                // warning treat the order as existing.
                                mOrderEntity.setId(createdEntity.getId());
                                updateOrderData(); //订单创建成功，显示付款界面
                            } else {
                                // On failure the dialog is closed here, because no next step will
                                // close it.
                                ProgressDialogUtil.dismiss();
                                handleError(false, response.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * Re-reads the saved order so the confirmation dialog shows the server's total fee instead of
     * a locally computed one.
     */
    private void updateOrderData() {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            RetrofitManager.create(OrderService.class)
                    .fetchOrderById(currentUser.getId(), currentUser.getSessionToken(), mOrderEntity.getId())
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
                            ToastUtil.show(CreateOrderActivity.this, R.string.network_error_tip);

                        }

                        @Override
                        public void onNext(Response<OrderEntity> response) {
                            // Closes the dialog opened by the create or update call, whatever the
                            // outcome.
                            ProgressDialogUtil.dismiss();
                            if (response.isSuccess()) {
                                OrderEntity orderEntity = response.body();
                                showPayDialog(orderEntity); //弹出支付界面
                            } else {
                                handleError(false, response.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * The total comes from the server copy of the order; the RMB text adds a note about the payee.
     * Closing the dialog without paying leaves the order unpaid.
     */
    private void showPayDialog(final OrderEntity orderEntity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("支付确认");
        if (mPriceType == 0) {
            builder.setMessage(String.format(Locale.CHINA, "需支付：%d %s", orderEntity.getTotalFee(), getString(R.string.price_type_coin)));
        } else {
            builder.setMessage(String.format(Locale.CHINA, "需支付：%d %s\n\n（注：收款方为第三方支付服务商，请放心支付，如有问题，请联系客服。）", orderEntity.getTotalFee(), getString(R.string.price_type_rmb)));
        }
        builder.setPositiveButton("支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPriceType == 0) {
                    // Coin payment opens the dialog here, and doPay closes it; the RMB path opens
                    // its own dialog later in queryPayResult.
                    ProgressDialogUtil.show(CreateOrderActivity.this);
                    doPay(orderEntity);
                } else {
                    doPayRMB(orderEntity);
                }
            }
        });
        builder.show();
    }

    //人民币支付
    private void doPayRMB(final OrderEntity orderEntity) {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            ToastUtil.show(this, "请稍等");
            // Passes the gift name, the user's phone and the server total as a float to BP.pay;
            // the listener below drives what happens next.
            BP.pay(this, mGiftEntity.getName(), currentUser.getMobilePhoneNumber(), (float) orderEntity.getTotalFee(), true, new PListener() {
                @Override
                public void orderId(String orderId) {
                    // Saved so queryOrder can look up this payment and doPay can send it to the
                    // server.
                    mPayOrderId = orderId;
                }

                @Override
                public void succeed() {
                    // Success here is confirmed with a delayed query before the order is marked
                    // paid.
                    queryPayResult(orderEntity);
                }

                @Override
                public void fail(int code, String reason) {
                    // Code 6001 is shown as a cancellation toast; any other code opens the support
                    // dialog with that code.
                    if (code == 6001) {
                        ToastUtil.show(CreateOrderActivity.this, "支付取消");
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

    // 延迟一段时间后再查询支付结果
    private void queryPayResult(final OrderEntity orderEntity) {
        // The dialog opened here is closed by queryOrder on failure, or by doPay after a
        // successful query.
        ProgressDialogUtil.show(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 6000 ms on a background thread so the main thread is not blocked
                    // before querying.
                    Thread.sleep(6000);
                    // The query must start from the main thread because its callbacks touch the
                    // UI.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            queryOrder(orderEntity);
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupted wait is treated as a failed payment and shown with code 101.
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

    private void queryOrder(final OrderEntity orderEntity) {
        // Uses the id saved by the orderId callback; if that callback never ran, the query is sent
        // with the initial empty string.
        BP.query(CreateOrderActivity.this, mPayOrderId, new QListener() {
            @Override
            public void succeed(String result) {
                // Only the exact string "SUCCESS" leads to the server payment call; any other
                // result shows the support dialog with code 101.
                if ("SUCCESS".equals(result)) {
                    doPay(orderEntity);
                } else {
                    ProgressDialogUtil.dismiss();
                    showFailDialog(101);
                }
            }

            @Override
            public void fail(int i, String s) {
                ProgressDialogUtil.dismiss();
                // Same handling as in doPayRMB: 6001 means cancel, other codes go to the support
                // dialog.
                if (i == 6001) {
                    ToastUtil.show(CreateOrderActivity.this, "支付取消");
                } else {
                    showFailDialog(i);
                }
            }
        });
    }

    /**
     * Shared failure dialog for server code 128, payment failures and failed queries; it shows
     * errorCode so the user can quote it.
     */
    private void showFailDialog(final int errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("充值失败");
        builder.setMessage("失败的情况几乎百年不遇，客官乃神人也，居然遇到了！\n不过客官不要着急，以下有锦囊相助：\n1、联系在线客服\n2、联系13800000000 程序猿GG\n3、关于我们页面中还有更多联系方式\n\n麻烦告诉我们错误代码：" + errorCode + "\n\n我们会努力再努力将失败概率再降低，感谢您的支持与理解。");
        builder.setPositiveButton("联系客服", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //联系客服
                Map<String, String> info = new HashMap<>();
                // User details are added only when someone is logged in; the source, result and
                // code entries are always sent.
                SimpleUserEntity currentUser = UserHelper.getCurrentUser(CreateOrderActivity.this);
                if (currentUser != null) {
                    info.put("name", currentUser.getUsername());
                    info.put("avatar", currentUser.getAvatarUrl());
                    info.put("tel", currentUser.getMobilePhoneNumber());
                }
                info.put("source", "充值页");
                info.put("result", "充值失败");
                info.put("errorCode", errorCode + "");

                // The chat screen opens whether setting the client info fails or succeeds, so
                // support is reachable either way.
                MQManager.getInstance(CreateOrderActivity.this)
                        .setClientInfo(info, new OnClientInfoCallback() {
                            @Override
                            public void onFailure(int code, String message) {
                                Intent intent = new Intent(CreateOrderActivity.this, MQConversationActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onSuccess() {
                                Intent intent = new Intent(CreateOrderActivity.this, MQConversationActivity.class);
                                startActivity(intent);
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

    private void handlePayFail(final int code, String reason) {
        switch (code) {
            case 102:
                ToastUtil.show(this, "签名或IP不对");
                break;
            case 1111:
                ToastUtil.show(this, "提交参数有问题");
                break;
            case 2222:
                ToastUtil.show(this, "提交参数有问题");
                break;
            case 3333:
                ToastUtil.show(this, "提交参数有问题");
                break;
            case 4000:
                ToastUtil.show(this, "支付出错");
                break;
            case 5277:
                ToastUtil.show(this, "查询订单号时未输入订单号");
                break;
            case 6001:
                ToastUtil.show(this, "支付取消");
                break;
            case 7777:
                ToastUtil.show(this, "微信客户端未安装");
                break;
            case 8888:
                ToastUtil.show(this, "微信客户端版本不支持微信支付");
                break;
            case 9010:
                ToastUtil.show(this, "网络异常，可能是没有给应用网络权限");
                break;
            case 10003:
                ToastUtil.show(this, "商品名或详情不符合微信/支付宝的规定");
                break;
            case 10777:
                ToastUtil.show(this, "上次发起的请求还未处理完成，禁止下次请求");
                BP.ForceFree();
                break;
            default:
                ToastUtil.show(this, "支付未知错误");
                break;
        }
    }

    //更新订单
    private void updateOrder() {
        //获取用户填写信息
        mOrderEntity.setGiftId(mGiftId);
        // Rewrites the existing order with the current page values, in the same way doCreateOrder
        // fills a new one, before sending it.
        mOrderEntity.setMessage(mEditMessage.getText().toString());
        mOrderEntity.setQuantity(mQuantity);
        mOrderEntity.setAddress(mAddressEntity);

        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            RetrofitManager.create(OrderService.class)
                    .updateOrder(currentUser.getId(), currentUser.getSessionToken(), mOrderEntity.getId(), mOrderEntity)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // Same dialog handoff as in creation: on success it stays open until
                            // updateOrderData closes it.
                            ProgressDialogUtil.show(CreateOrderActivity.this);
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
                            ToastUtil.show(CreateOrderActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<UpdatedEntity> response) {
                            if (response.isSuccess()) {
                                // After the update, the order is re-read so the confirmation shows
                                // the new total.
                                updateOrderData(); //请求成功，显示请付款界面
                            } else {
                                ProgressDialogUtil.dismiss();
                                handleError(false, response.errorBody());
                            }
                        }
                    });
        }
    }

    private void doPay(final OrderEntity orderEntity) {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(this);
        if (currentUser != null) {
            // Marks the order paid on the server and sends mPayOrderId. For coin payments this is
            // the initial empty string unless an earlier RMB attempt set it.
            RetrofitManager.create(OrderService.class)
                    .payment(currentUser.getId(), currentUser.getSessionToken(), orderEntity.getId(),mPayOrderId)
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
                            ToastUtil.show(CreateOrderActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<ErrorEntity> response) {
                            // Closes the dialog opened by the coin confirmation or by
                            // queryPayResult.
                            ProgressDialogUtil.dismiss();
                            if (response.isSuccess()) {
                                //弹出支付成功界面
                                showPaySuccessDialog(orderEntity);
                            } else {
                                handleError(false, response.errorBody());
                            }
                        }
                    });
        }
    }

    private void showPaySuccessDialog(OrderEntity orderEntity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("支付成功");
        // Coin type says exchanged, and type 1 says purchased; any other type leaves the message
        // unset.
        if (mPriceType == 0) {
            builder.setMessage("恭喜客官成功兑换了" + orderEntity.getName() + "，折腾会为您尽快处理订单。");
        }
        if (mPriceType == 1) {
            builder.setMessage("客官成功购买了" + orderEntity.getName() + "，折腾会为您尽快处理订单。");
        }
        builder.setPositiveButton("去订单详情页", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The detail screen is started before finish so the user lands there instead of on
                // the previous screen.
                toOrderDetail();
                finish();
            }
        });
        builder.setNegativeButton("返回商品详情页", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.show();
    }

    private void toOrderDetail() {
        Intent intent = new Intent(this, OrderDetailActivity.class);
        // Uses the id returned by the create call, held in mOrderEntity.
        intent.putExtra("id", mOrderEntity.getId());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar up arrow goes through the same unpaid-order warning as the back key.
        if (item.getItemId() == android.R.id.home) {
            showTips();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Skips the default back handling so the warning in showTips can run first.
        showTips();
    }

    private void showTips() {
        // Warns only when an order exists on the server; without one the page simply closes. The
        // dialog has only a leave button, and dismissing it keeps the page open.
        if (mOrderEntity != null && mOrderEntity.getId() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提醒");
            builder.setMessage("确定不支付吗？\n（未支付的订单可以在“我的订单”中再次支付,超过2小时未支付的订单将会被取消）");
            builder.setPositiveButton("不支付", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).show();
        } else {
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the address picker's request code 18 with an OK result and data is handled; a
        // cancelled pick keeps the current address.
        if (requestCode == 18 && resultCode == RESULT_OK && data != null) {

            // The picked address comes inside a Bundle under "data", as a Serializable under
            // "address".
            Bundle bundle = data.getBundleExtra("data");
            AddressEntity address  = (AddressEntity) bundle.getSerializable("address");
            if (address != null) { //地址不为空
                // Replacing the address here is picked up by the next pay tap, either in a create
                // or in an update.
                mAddressEntity = address;
                mTextConsigneeName.setText(mAddressEntity.getConsignee());
                mTextAddress.setText(mAddressEntity.getAddress());
                mTextPhone.setText(mAddressEntity.getPhone());
            }
        }
    }

}
