/*
 * Sends the trimmed text from the feedback field through FeedbackService with no user id or token.
 * The send button calls sendFeedback, which stops with a toast on empty text. Otherwise a progress
 * dialog is shown when the request is subscribed and dismissed when it ends: success thanks the
 * user and closes the screen, and any failure shows a toast and keeps the text.
 */
package life.z_turn.app.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.FeedbackEntity;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.FeedbackService;
import life.z_turn.app.util.ProgressDialogUtil;
import life.z_turn.app.util.ToastUtil;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 意见反馈。无需登录，反馈内容为空时不发送
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * Read only when send is tapped; its text stays in place after a failed send.
     */
    private EditText mEditFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        setupToolbar();
        initView();
    }

    private void initView() {
        mEditFeedback = (EditText) findViewById(R.id.edit_feedback);

        findViewById(R.id.btn_send_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        // Trimming first means text made only of spaces or newlines counts as empty.
        String content = mEditFeedback.getText().toString().trim();
        if (content.isEmpty()) {
            ToastUtil.show(this, "\uD83D\uDE0A客官还没有写下反馈内容哦");
            return;
        }

        // Only the content is set on the entity.
        FeedbackEntity feedbackEntity = new FeedbackEntity();
        feedbackEntity.setContent(content);

        // The request runs on an io thread and its callbacks run on the main thread.
        RetrofitManager.create(FeedbackService.class)
                .createFeedback(feedbackEntity)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    // Runs on the thread that calls subscribe, the main thread of the click,
                    // because it sits after subscribeOn.
                    @Override
                    public void call() {
                        ProgressDialogUtil.show(FeedbackActivity.this);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<CreatedEntity>>() {
                    // Left empty: onNext and onError already dismiss the progress dialog.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The screen stays open, so the user can send the same text again.
                        ProgressDialogUtil.dismiss();
                        ToastUtil.show(FeedbackActivity.this, R.string.network_error_tip);
                    }

                    @Override
                    public void onNext(Response<CreatedEntity> response) {
                        ProgressDialogUtil.dismiss();
                        // A 2xx status counts as success; any other status shows the generic
                        // message.
                        if (response.isSuccess()) {
                            ToastUtil.show(FeedbackActivity.this, "感谢客官的反馈");
                            // Closes only on success, since the feedback has then been stored.
                            finish();
                        } else {
                            // Feedback needs no login, so no error code has a message of its own.
                            ToastUtil.show(FeedbackActivity.this, R.string.unknow_error);
                        }
                    }
                });
    }

    /**
     * Up closes the screen; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
