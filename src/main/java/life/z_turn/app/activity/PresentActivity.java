/*
 * Lets the signed-in user give an amount of their balance to another account, identified by phone
 * number. A click on the next-step button runs present(). It checks both fields against the
 * current user and asks for confirmation. Only the dialog's confirm button calls doPresent(),
 * which sends the transfer on an IO thread and handles the reply on the main thread. Server errors
 * are read back as JSON and turned into toast messages by handleError(). The options menu also
 * opens a customer-service chat after passing the user's details to MQManager.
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
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class PresentActivity extends BaseActivity {

    /**
     * Both fields are assigned in initView() during onCreate and are read only when the next-step
     * button is clicked.
     */
    private EditText mEditPresentAmount;
    private EditText mEditMobilePhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_present);

        setupToolbar();
        initView();
    }

    private void initView() {
        mEditPresentAmount = (EditText) findViewById(R.id.edit_present_amount);
        mEditMobilePhoneNumber = (EditText) findViewById(R.id.edit_present_phone_number);

        findViewById(R.id.text_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementDialog();
            }
        });
        findViewById(R.id.btn_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                present();
            }
        });
    }

    /**
     * Shows the agreement text from a string resource in a dialog whose single button only
     * dismisses it.
     */
    private void showAgreementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("折腾币赠送协议");
        builder.setMessage(R.string.coin_present_agreement);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Validation stops at the first failing check, shows a toast and returns without sending a
     * request. Nothing is sent until the user confirms the dialog at the end, and with no
     * signed-in user the method returns silently.
     */
    private void present() {
        final String mobilePhoneNumber = mEditMobilePhoneNumber.getText().toString();
        String totalString = mEditPresentAmount.getText().toString();

        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user == null) return;

        // The raw field text is compared without trimming, and this check runs before the empty
        // check.
        if (mobilePhoneNumber.equals(user.getMobilePhoneNumber())) {
            ToastUtil.show(this, "\uD83D\uDE00客官你好逗，不能自己送自己哦");
            return;
        }

        if (mobilePhoneNumber.isEmpty()) {
            ToastUtil.show(this, "\uD83D\uDE0A客官要赠送给谁呢");
            return;
        }

        if (totalString.isEmpty()) {
            ToastUtil.show(this, "\uD83D\uDE0A客官要赠送多少折腾币呢");
            return;
        }

        // parseInt rejects anything that is not a plain int, so "12a" and "99999999999" (above
        // Integer.MAX_VALUE) both throw and reach the catch. "0" and "-5" parse but fail the
        // positive check, and both paths show the same toast.
        int total;
        try {
             total = Integer.parseInt(totalString);
            if (total <= 0) {
                ToastUtil.show(this, "\uD83D\uDE0A客官您输入的数字，我们无法识别");
                return;
            }
        } catch (NumberFormatException e) {
            ToastUtil.show(this, "\uD83D\uDE0A客官您输入的数字，我们无法识别");
            return;
        }

        // total is assigned inside the try block, so the listener below can't capture it; this
        // final copy carries the parsed value into the callback.
        final int money = total;

        // 弹出确认框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("赠送确认");
        builder.setMessage("确定赠送给 " + mobilePhoneNumber + " " + total + "折腾币吗？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 开始赠送
                doPresent(mobilePhoneNumber, money);
            }
        }).show();
    }

    /**
     * The user is looked up again rather than passed in, and a missing user ends the call with no
     * feedback.
     */
    private void doPresent(final String phoneNumer, final int total) {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user == null) return;

        // subscribe() is called from the dialog click on the main thread, so doOnSubscribe shows
        // the progress dialog there before the request starts on Schedulers.io(). Results then
        // move back to the main thread for the UI work.
        RetrofitManager.create(UserBalanceService.class)
                .present(user.getSessionToken(), user.getId(), phoneNumer, total)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressDialogUtil.show(PresentActivity.this);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<CreatedEntity>>() {
                    // Left empty because the progress dialog is closed in onError and onNext, one
                    // of which ends each request.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ProgressDialogUtil.dismiss();
                        ToastUtil.show(PresentActivity.this, R.string.network_error_tip);
                    }

                    @Override
                    public void onNext(Response<CreatedEntity> response) {
                        ProgressDialogUtil.dismiss();
                        // isSuccess() is true only for 2xx statuses. Any other status carries an
                        // error body instead of a CreatedEntity, and only success closes the
                        // screen.
                        if (response.isSuccess()) {
                            ToastUtil.show(PresentActivity.this, "赠送成功");
                            finish();
                        } else {
                            handleError(response.errorBody());
                        }
                    }
                });
    }

    /**
     * Reads the error body as text and maps its code field to a message. Code 103, shown as
     * unauthorized, also logs the user out but leaves this screen open. An IOException while
     * reading falls back to the generic error toast.
     */
    private void handleError(ResponseBody errorBody) {
        try {
            String json = errorBody.string();
            ErrorEntity error = JSONUtil.JSONString2Bean(json, ErrorEntity.class);
            switch (error.getCode()) {
                case 117:
                    ToastUtil.show(this, R.string.balance_not_enough);
                    break;
                case 122:
                    ToastUtil.show(this, R.string.not_found_user);
                    break;
                case 119:
                    ToastUtil.show(this, R.string.not_found_balance_info);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_customer_service, menu);
        return true;
    }

    /**
     * Handled items return true so the event stops here; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_customer_service) {
            // Without a signed-in user the map holds only the source tag that names this page to
            // the chat service.
            Map<String, String> info = new HashMap<>();
            SimpleUserEntity user = UserHelper.getCurrentUser(this);
            if (user != null) {
                info.put("name", user.getUsername());
                info.put("avatar", user.getAvatarUrl());
                info.put("tel", user.getMobilePhoneNumber());
            }
            info.put("source", "赠送页");

            // Both callbacks open the chat screen, so a failed upload of the client info does not
            // keep the user from reaching support.
            MQManager.getInstance(this).setClientInfo(info, new OnClientInfoCallback() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(PresentActivity.this, MQConversationActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onFailure(int code, String message) {
                    Intent intent = new Intent(PresentActivity.this, MQConversationActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
