/*
 * Lets a user sign in with a mobile number and a one-time SMS code. Tapping the code button checks
 * the number, disables the button and asks SmsService for a code. On success, a 60-second
 * TimeCount shows the remaining seconds on the button and re-enables it when the countdown ends.
 * Tapping login checks both fields and calls UserService under a progress dialog; on success it
 * stores the user, registers push under the phone number and finishes with RESULT_OK. Server error
 * bodies from both requests go through handleError, and the help menu opens a dialog that leads
 * into a customer chat.
 */
package life.z_turn.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.SmsService;
import life.z_turn.app.service.UserService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ProgressDialogUtil;
import life.z_turn.app.util.StringUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class LoginBySmsActivity extends BaseActivity implements View.OnClickListener {
    public static final int REQUEST_LOGIN = 0x11;
    private Button mBtnGetCode;
    private EditText mEditMobilePhoneNumber;
    private EditText mEditCode;
    private Button mBtnLogin;
    // 短信验证码等待定时器
    private TimeCount mTimeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_sms);
        setupToolbar();

        initData();
        initView();
    }

    private void initData() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login_by_sms, menu);
        return true;
    }

    /**
     * Both buttons are wired to this activity's own onClick, which tells them apart by view id, so
     * these lookups must run before any tap can arrive.
     */
    private void initView() {
        mEditMobilePhoneNumber = (EditText) findViewById(R.id.edit_login_mobile_phone_number);
        mEditCode = (EditText) findViewById(R.id.edit_login_code);
        mBtnLogin = (Button) findViewById(R.id.btn_login_login);
        mBtnLogin.setOnClickListener(this);
        mBtnGetCode = (Button) findViewById(R.id.btn_sign_up_get_verification_code);
        mBtnGetCode.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result starts as true so that handled items (home and help) report that they
        // consumed the click; only other ids are passed to the superclass.
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_help) {
            showHelp();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("帮助");
        builder.setMessage("请使用您经常使用的手机号码注册或登录。\n如遇：\n1、一直无法收到验证码\n2、获取验证码时出现错误提示\n3、手机号码已更换或丢失\n4、其他情况\n请联系我们，我们会为您提供帮助。\n感谢您的理解与支持！");
        builder.setPositiveButton("联系我们", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The "source" entry tags the chat client with the page it came from, so support
                // can see the user started on the SMS login screen.
                Map<String, String> info = new HashMap<String, String>();
                info.put("source", "手机号登录页");
                // Both callbacks start MQConversationActivity, so the chat opens whether or not
                // setting the client info succeeded.
                MQManager.getInstance(LoginBySmsActivity.this).setClientInfo(info, new OnClientInfoCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        Intent intent = new Intent(LoginBySmsActivity.this, MQConversationActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(LoginBySmsActivity.this, MQConversationActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered in initView reach this switch; any other id falls
        // through and does nothing.
        switch (v.getId()) {
            case R.id.btn_login_login:
                login();
                break;
            case R.id.btn_sign_up_get_verification_code:
                getCode();
                break;
        }
    }

    private void login() {
        String mobilePhoneNumber = mEditMobilePhoneNumber.getText().toString();
        String code = mEditCode.getText().toString();
        // Only the length is checked. For example, "1380013800" (10 characters) is rejected here,
        // while any 11-character text, digits or not, is sent to the server.
        if (StringUtil.isEmpty(mobilePhoneNumber) || mobilePhoneNumber.length() != 11) {
            ToastUtil.show(this, "请输入正确的11位手机号");
        } else if (StringUtil.isEmpty(code)) {
            ToastUtil.show(this, "请输入验证码");
        } else {
            // The request itself runs on the io scheduler. doOnSubscribe runs on the thread of the
            // later subscribeOn, the main thread, so the progress dialog is shown from the UI
            // thread before the call starts. Results are delivered back on the main thread.
            RetrofitManager.create(UserService.class).loginByMobilePhone(mobilePhoneNumber, code)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            ProgressDialogUtil.show(LoginBySmsActivity.this);
                        }
                    }).subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<SimpleUserEntity>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The dialog is dismissed on both the error and response paths,
                            // because onCompleted does nothing.
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(LoginBySmsActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<SimpleUserEntity> response) {
                            ProgressDialogUtil.dismiss();
                            // HTTP responses that are not successful arrive here instead of in
                            // onError, and their JSON error body is decoded by handleError.
                            if (response.isSuccess()) {
                                handleResult(response);
                            } else {
                                ResponseBody responseBody = response.errorBody();
                                handleError(responseBody);
                            }
                        }
                    });
        }
    }

    private void handleResult(Response<SimpleUserEntity> response) {
        SimpleUserEntity user = response.body();
        // The logged-in user is saved before the screen finishes, so screens opened later can read
        // it through UserHelper.
        UserHelper.saveCurrentUser(this, user);
        // 设置别名，替换旧用户
        boolean enableNotification = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_notification", true);
        // Push registration uses the phone number as the account. It runs only when the
        // "key_notification" preference is on (true when it was never set) and the response
        // carried a user.
        if (enableNotification && user != null) {
            XGPushManager.registerPush(getApplicationContext(), user.getMobilePhoneNumber());
        }
        ToastUtil.show(this, "登录成功");
        // RESULT_OK tells a caller that started this screen for a result that the login succeeded.
        setResult(RESULT_OK);
        finish();
    }

    private void handleError(ResponseBody responseBody) {
        try {
            // string() reads the whole error body. An IOException while reading skips the switch
            // and shows the generic unknown-error toast instead.
            String errorDetail = responseBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(errorDetail, ErrorEntity.class);
            // Known server codes map to specific messages; for example, 136 means codes were
            // requested too often and 102 means a wrong SMS code. Any code not listed gets the
            // generic unknown-error message.
            switch (errorEntity.getCode()) {
                case 102:
                    ToastUtil.show(LoginBySmsActivity.this, R.string.invalid_sms_code);
                    break;
                case 135:
                    ToastUtil.show(LoginBySmsActivity.this, "24小时内请求验证码次数过多，请稍后再试或联系客服");
                    break;
                case 136:
                    ToastUtil.show(LoginBySmsActivity.this, "请求验证码过于频繁，请60秒后再试");
                    break;
                case 132:
                    ToastUtil.show(LoginBySmsActivity.this, "该手机号已进入黑名单，禁止登陆。\n如有问题，请联系客服");
                    break;
                case 133:
                    ToastUtil.show(LoginBySmsActivity.this, "手机号不正确或不属于中国大陆");
                    break;
                case 134:
                    ToastUtil.show(LoginBySmsActivity.this, "手机号为空");
                    break;
                default:
                    ToastUtil.show(LoginBySmsActivity.this, R.string.unknow_error);
                    break;
            }
        } catch (IOException e1) {
            ToastUtil.show(LoginBySmsActivity.this, R.string.unknow_error);
        }
    }

    /**
     * 获取短信验证码
     */
    public void getCode() {
        String mobilePhoneNumber = mEditMobilePhoneNumber.getText().toString();
        if (StringUtil.isEmpty(mobilePhoneNumber) || mobilePhoneNumber.length() != 11) {
            ToastUtil.show(this, "请输入正确的11位手机号");
            return;
        }

        // The button is disabled before the request so repeated taps cannot send several code
        // requests. It becomes enabled again only through onError, a failed response, or the
        // timer's onFinish.
        mBtnGetCode.setEnabled(false);
        RetrofitManager.create(SmsService.class).requestLoginSmsCode(mobilePhoneNumber)
                .subscribeOn(Schedulers.io()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ErrorEntity>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.show(LoginBySmsActivity.this, R.string.network_error_tip);
                        mBtnGetCode.setEnabled(true);
                    }

                    @Override
                    public void onNext(Response<ErrorEntity> response) {
                        if (response.isSuccess()) {
                            // The timer is created lazily on the first successful request and
                            // reused after that; start() runs the 60-second countdown again from
                            // the beginning.
                            if (mTimeCount == null) {
                                mTimeCount = new TimeCount(60000, 1000);// 构造CountDownTimer对象
                            }
                            mTimeCount.start();
                            // Setting disabled again keeps the button inactive for the whole
                            // countdown, until TimeCount.onFinish re-enables it.
                            mBtnGetCode.setEnabled(false);
                        } else {
                            mBtnGetCode.setEnabled(true);
                            ResponseBody responseBody = response.errorBody();
                            handleError(responseBody);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching the button after the activity is
        // destroyed. The null check covers the case where no code was ever requested successfully.
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
    }

    /**
     * As an inner class, TimeCount updates the enclosing activity's mBtnGetCode directly, turning
     * the 60000 ms span from getCode into a per-second label.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,步长(每次减少的时间)
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            mBtnGetCode.setEnabled(true);
            mBtnGetCode.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Integer division rounds down, so with 59999 ms left the button reads "59秒".
            mBtnGetCode.setText(String.format(Locale.CHINA, "%d秒", millisUntilFinished / 1000));
        }
    }
}
