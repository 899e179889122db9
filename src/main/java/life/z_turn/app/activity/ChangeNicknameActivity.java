/*
 * Lets the user edit their nickname. The current value arrives as the "nickname" intent extra and
 * pre-fills the field, and the save menu action sends the new name to the server through
 * UserService.updateUser. A progress dialog covers the request. On success the name is stored
 * locally through UserHelper and returned to the caller as a "nickname" extra with RESULT_OK; on
 * failure the error body's code decides which message is shown.
 */
package life.z_turn.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.IOException;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.UpdatedEntity;
import life.z_turn.app.entity.UserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.UserService;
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

public class ChangeNicknameActivity extends BaseActivity {

    private EditText mEditUsername;
    /**
     * Holds the incoming nickname until initView uses it. save then overwrites it with the typed
     * text, which the success callback reads back.
     */
    private String mNickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nickname);
        setupToolbar();
        // initData must run before initView, because initView reads mNickname to pre-fill the
        // field.
        initData();
        initView();
    }

    private void initData() {
        mNickname = getIntent().getStringExtra("nickname");
    }

    private void initView() {
        mEditUsername = (EditText) findViewById(R.id.edit_nickname);
        if(StringUtil.isNotEmpty(mNickname)){
            mEditUsername.setText(mNickname);
            // Puts the cursor after the last character, so "Tom" places it at index 3.
            mEditUsername.setSelection(mNickname.length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_change_nickname, menu);
        // Returning true shows the menu that holds the save action.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_save:
                save();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void save() {
        mNickname = mEditUsername.getText().toString();
        // An empty field stops here with a toast before any request is made. Text made only of
        // spaces is not empty and is sent.
        if (mNickname.isEmpty()) {
            ToastUtil.show(ChangeNicknameActivity.this, "\uD83D\uDE0E妈妈说，不做无名英雄。");
            return;
        }
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(ChangeNicknameActivity.this);
        // With no logged-in user, save does nothing and shows nothing.
        if (currentUser != null) {
            UserEntity userEntity = new UserEntity();
            userEntity.setUsername(mNickname);
            // The request runs on the IO scheduler. The later subscribeOn(mainThread) is the one
            // that applies to doOnSubscribe, so the progress dialog opens on the main thread.
            // observeOn delivers the result there too.
            RetrofitManager.create(UserService.class)
                    .updateUser(currentUser.getSessionToken(), currentUser.getId(), userEntity)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            ProgressDialogUtil.show(ChangeNicknameActivity.this);
                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<UpdatedEntity>>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any failure in the stream dismisses the dialog and shows the generic
                            // network-error toast.
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(ChangeNicknameActivity.this, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<UpdatedEntity> updatedEntityResponse) {
                            ProgressDialogUtil.dismiss();
                            // isSuccess is true only for HTTP 2xx responses; any other status goes
                            // to handleError with the raw error body.
                            if (updatedEntityResponse.isSuccess()) {
                                ToastUtil.show(ChangeNicknameActivity.this, "修改成功");
                                // The local user copy is updated before finishing, so later
                                // screens read the new name without asking the server again.
                                UserHelper.updateNickname(ChangeNicknameActivity.this, mNickname);
                                Intent intent = new Intent();
                                intent.putExtra("nickname", mNickname);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                handleError(updatedEntityResponse.errorBody());
                            }
                        }
                    });
        }
    }

    /**
     * Reads the error body once as a string, parses it into ErrorEntity and picks a message by
     * code. Code 131 shows username_not_valid, and 103 shows unauthorized and also logs the user
     * out. Any other code, or an IOException while reading the body, shows the generic
     * unknown-error toast.
     */
    private void handleError(ResponseBody errorBody) {
        try {
            String errorBodyString = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(errorBodyString, ErrorEntity.class);
            switch (errorEntity.getCode()) {
                case 131:
                    ToastUtil.show(ChangeNicknameActivity.this, R.string.username_not_valid);
                    break;

                case 103:
                    ToastUtil.show(ChangeNicknameActivity.this, R.string.unauthorized);
                    UserHelper.logout(ChangeNicknameActivity.this);
                    break;

                default:
                    ToastUtil.show(ChangeNicknameActivity.this, R.string.unknow_error);
                    break;
            }
        } catch (IOException e) {
            ToastUtil.show(ChangeNicknameActivity.this, R.string.unknow_error);
        }
    }

}
