/*
 * Takes a top-up amount from the user and passes it to BP.pay with a PListener. After a reported
 * success it waits, checks the order status with BP.query, and only then credits the balance on
 * the server through UserBalanceService. The steps share state through fields: doPay writes
 * mTotal, the PListener orderId callback writes mPayOrderId, and query and submit read both later.
 * A progress dialog opened in queryPayResult stays up through the wait, the status check and the
 * deposit request, and each outcome dismisses it before showing a toast or a dialog. The toolbar
 * menu and the fail dialog both open the customer service conversation with the current user's
 * details attached.
 */
package life.z_turn.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import c.b.BP;
import c.b.PListener;
import c.b.QListener;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.UserBalanceService;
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
 * 充值界面
 */
public class DepositActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Whole-number amount typed by the user; doPay sets it, then submit sends it and the success
     * dialog reports it.
     */
    private int mTotal;
    /**
     * 充值总额
     */
    private EditText mEditDepositAmount;
    /**
     * Order id from the PListener orderId callback; it stays null until that callback runs, and
     * query and submit use whatever value it holds when they run.
     */
    private String mPayOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        setupToolbar();
        // initView must run after setContentView, because findViewById searches the content view
        // that was just set.
        initView();
    }

    /**
     * 绑定View
     */
    private void initView() {
        mEditDepositAmount = (EditText) findViewById(R.id.edit_deposit_amount);
        findViewById(R.id.btn_next_step).setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_customer_service, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so both handled branches report the item as consumed; only the fallback
        // asks the superclass.
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {//返回
            finish();
        } else if (id == R.id.action_customer_service) {
            //联系客服（使用美洽）
            Map<String, String> info = new HashMap<>();
            SimpleUserEntity simpleUserEntity = UserHelper.getCurrentUser(this);
            // With no logged-in user only the source entry is sent, so support still opens, just
            // without name, avatar and phone.
            if (simpleUserEntity != null) {
                info.put("name", simpleUserEntity.getUsername());
                info.put("avatar", simpleUserEntity.getAvatarUrl());
                info.put("tel", simpleUserEntity.getMobilePhoneNumber());
            }
            info.put("source", "充值页");
            // Both callbacks open the same conversation screen, so a failure to attach client info
            // never stops the user from reaching support.
            MQManager.getInstance(this).setClientInfo(info, new OnClientInfoCallback() {
                @Override
                public void onFailure(int i, String s) {
                    Intent intent = new Intent(DepositActivity.this, MQConversationActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onSuccess() {
                    Intent intent = new Intent(DepositActivity.this, MQConversationActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        // initView registers this listener only on the next-step button, so that is the only id
        // handled.
        switch (view.getId()) {
            case R.id.btn_next_step://下一步
                doPay();
                break;
        }
    }

    /**
     * 进行支付
     */
    private void doPay() {
        // The checks run in order: logged in, text not empty, parses as an int, positive, at least
        // 20. The first check that fails shows its toast and stops the payment.
        SimpleUserEntity simpleUserEntity = UserHelper.getCurrentUser(this);
        if (simpleUserEntity == null) {
            ToastUtil.show(this, "请先登录");
        } else {
            String totalStr = mEditDepositAmount.getText().toString();
            if (StringUtil.isEmpty(totalStr)) {
                ToastUtil.show(this, "请输入充值总额");
            } else {
                try {
                    // Text such as "12.5", or a number outside int range, throws
                    // NumberFormatException and lands in the catch below. Only values that pass
                    // both range checks reach BP.pay.
                    mTotal = Integer.parseInt(totalStr);
                    if (mTotal <= 0) {//只接受正数的充值
                        ToastUtil.show(this, "\uD83D\uDE0A客官您输入的数字，我们无法识别");
                    } else if (mTotal < 20) {
                        ToastUtil.show(this, "充值数量不少于20折腾币");
                    } else {
                        // BP.pay receives mTotal divided by 100 as a float, so an entry of 20 is
                        // passed as 0.2 and 150 as 1.5. The description text and the user's phone
                        // number are passed with it.
                        ToastUtil.show(this, "请稍等");
                        //进行支付
                        BP.pay(this, "充值"+mTotal+"折腾币", simpleUserEntity.getMobilePhoneNumber(), mTotal/100f, true, new PListener() {
                            @Override
                            public void orderId(String s) {
                                // Stored for the status check that runs later; query reads this
                                // field instead of taking the id as a parameter.
                                mPayOrderId = s;
                            }

                            @Override
                            public void succeed() {
                                // No balance is added here; queryPayResult checks the order status
                                // first, and only a SUCCESS status leads on to submit.
                                queryPayResult();
                            }

                            @Override
                            public void fail(int i, String s) {
                                // Code 6001 gets a plain toast, the same cancel message used
                                // elsewhere in this class. Every other code opens the fail dialog
                                // showing that code.
                                if (i == 6001) {
                                    ToastUtil.show(DepositActivity.this, "支付取消");
                                } else {
                                    showFailDialog(i);
                                }
                            }

                            @Override
                            public void unknow() {
                                // An outcome with no code is shown as 101, the same code used for
                                // the other failures detected in this class: an interrupted wait,
                                // a non-SUCCESS status and an unsuccessful deposit reply.
                                showFailDialog(101);
                            }
                        });
                    }
                } catch (NumberFormatException ex) {
                    // Unparseable input gets the same toast as a zero or negative amount.
                    ToastUtil.show(this, "\uD83D\uDE0A客官您输入的数字，我们无法识别");
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The progress dialog of a payment check still running goes with the screen.
        ProgressDialogUtil.dismiss();
        super.onDestroy();
    }

    /**
     * 查询支付结果
     */
    private void queryPayResult() {
        // This dialog stays up until query or submit dismisses it on the outcome paths below.
        ProgressDialogUtil.show(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The six-second wait runs on a plain background thread, so the UI thread is
                    // never blocked. query is posted back with runOnUiThread because its callbacks
                    // show dialogs and toasts.
                    Thread.sleep(6000L);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            query();//查询支付结果
                        }
                    });
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the status check never runs; the progress dialog
                    // is closed and the failure is reported with code 101.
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
     * 查询支付结果
     */
    private void query() {
        // Looks up the stored mPayOrderId. Only the exact status string SUCCESS leads to submit,
        // and the progress dialog stays open until the deposit request finishes.
        BP.query(this, mPayOrderId, new QListener() {
            @Override
            public void succeed(String s) {
                if ("SUCCESS".equals(s)) {//成功
                    submit();
                } else {//失败
                    ProgressDialogUtil.dismiss();
                    showFailDialog(101);
                }
            }

            @Override
            public void fail(int i, String s) {
                ProgressDialogUtil.dismiss();
                // Same split as the payment callback: 6001 gets a toast, and any other code opens
                // the fail dialog with that code.
                if (i == 6001) {
                    ToastUtil.show(DepositActivity.this, "支付取消");
                } else {
                    showFailDialog(i);
                }
            }
        });
    }

    private void handlePayFail(int i, String s) {
        switch (i) {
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
                ToastUtil.show(this,"上次发起的请求还未处理完成，禁止下次请求");
                BP.ForceFree();
                break;
            case 102:
                ToastUtil.show(this, "签名或IP不对");
                break;
            default:
                ToastUtil.show(this, "支付未知错误");
                break;
        }
    }

    /**
     * 给用户增加充值
     */
    private void submit() {
        // The user is read again at this point; if nobody is logged in now, no deposit request is
        // sent.
        SimpleUserEntity simpleUserEntity = UserHelper.getCurrentUser(this);
        if (simpleUserEntity != null) {
            UserBalanceService ubs = RetrofitManager.create(UserBalanceService.class);
            // The request carries the session token, user id, amount and order id. It runs on the
            // io scheduler and delivers its result on the main thread, where dialogs can be shown.
            ubs.deposit(simpleUserEntity.getSessionToken(), simpleUserEntity.getId(), mTotal, mPayOrderId).subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<CreatedEntity>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A transport failure closes the progress dialog and shows the network
                            // error toast instead of the fail dialog.
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(DepositActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<CreatedEntity> createdEntityResponse) {
                            ProgressDialogUtil.dismiss();
                            // isSuccess looks only at the HTTP status, so any non-2xx reply shows
                            // fail code 101, whatever its body says.
                            if (createdEntityResponse.isSuccess()) {//充值成功
                                showSuccessDialog();
                            } else {
                                showFailDialog(101);
                            }
                        }
                    });
        }
    }

    /**
     * 充值失败提示框
     */
    private void showFailDialog(final int errorCode) {
        // The payment check can answer after the user has left the screen; a dialog needs a live
        // window.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("充值失败");
        // The message includes errorCode so the user can quote it to support. The code comes from
        // a payment callback or is 101.
        builder.setMessage("失败的情况几乎百年不遇，客官乃神人也，居然遇到了！\n不过客官不要着急，以下有锦囊相助：\n1、联系在线客服\n2、联系13000000000 程序猿GG\n3、关于我们页面中还有更多联系方式\n\n麻烦告诉我们错误代码：" + errorCode + "\n\n我们会努力再努力将失败概率再降低，感谢您的支持与理解。");
        builder.setPositiveButton("联系客服", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //联系客服（使用美洽）
                Map<String, String> info = new HashMap<>();
                SimpleUserEntity simpleUserEntity = UserHelper.getCurrentUser(DepositActivity.this);
                if (simpleUserEntity != null) {
                    info.put("name", simpleUserEntity.getUsername());
                    info.put("avatar", simpleUserEntity.getAvatarUrl());
                    info.put("tel", simpleUserEntity.getMobilePhoneNumber());
                }
                // The same client info as the toolbar action, plus the failed result and the error
                // code, so the support conversation receives them.
                info.put("source", "充值页");
                info.put("result", "充值失败");
                info.put("errorCode", errorCode + "");
                MQManager.getInstance(DepositActivity.this).setClientInfo(info, new OnClientInfoCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                        Intent intent = new Intent(DepositActivity.this, MQConversationActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(DepositActivity.this, MQConversationActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });
        builder.setNegativeButton("暂不联系", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * 成功提示框
     */
    private void showSuccessDialog() {
        // Same guard as in showFailDialog, because this dialog is also reached from an
        // asynchronous network response.
        if (isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("充值成功");
        // Reports mTotal, the amount checked in doPay and sent with the deposit request.
        builder.setMessage("正所谓：兵马未动,粮草先行\n客官这次成功补充了" + mTotal + "折腾币，");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.show();
    }

    private void handleError(ResponseBody errorBody) {
        try {
            String json = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(json, ErrorEntity.class);
            switch (errorEntity.getCode()) {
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
                case 118:
                    ToastUtil.show(this, R.string.inventory_not_enough);
                    break;
                case 128://支付不成功
                    ToastUtil.show(this, "支付不成功");
                    break;
                case 103:
                    ToastUtil.show(this, R.string.unauthorized);
                    UserHelper.logout(this);
                    break;
                default:
                    ToastUtil.show(this, R.string.unknow_error);
                    break;
            }
        } catch (IOException e) {
            ToastUtil.show(this, R.string.unknow_error);
        }
    }
}
