/*
 * Lets the user score an event from 1 to 5 stars with optional text and sends it through
 * EventEvaluationService under the current user's id and the event id from the intent. The submit
 * button calls evaluate, which checks the input and then shows a progress dialog when the request
 * is subscribed. The dialog is dismissed when the response arrives: success shows thanks and
 * closes the screen, and a server error goes to handleError, which maps codes 107 and 122 to their
 * own messages.
 */
package life.z_turn.app.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import java.io.IOException;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.CreatedEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.EvaluationEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.EventEvaluationService;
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
 * 活动评价。extra "id" 为活动的id（不是参与记录的id）
 */
public class EventEvaluateActivity extends BaseActivity {

    /**
     * Read only when the user submits; its rating becomes the whole-star score.
     */
    private RatingBar mRatingBarScore;
    private EditText mEditEvaluation;
    /**
     * Sent as is in the request; it is 0 when the intent has no "id" extra.
     */
    private int mEventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_evaluate);

        setupToolbar();
        initData();
        initView();
    }

    private void initData() {
        // A missing extra gives 0, and no check here stops 0 from being sent.
        mEventId = getIntent().getIntExtra("id", 0);
    }

    private void initView() {
        mRatingBarScore = (RatingBar) findViewById(R.id.rating_bar_score);
        mEditEvaluation = (EditText) findViewById(R.id.edit_evaluation);

        findViewById(R.id.btn_submit_evaluation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluate();
            }
        });
    }

    /**
     * The score is whole stars from 1 to 5; with no star chosen nothing is sent. The text may be
     * left empty.
     */
    private void evaluate() {
        // Without a current user the tap does nothing and shows no message.
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user == null) return;

        // The cast drops any fraction: a rating of 3.5 gives 3, and 0.5 gives 0, which the check
        // below rejects.
        int score = (int) mRatingBarScore.getRating();
        if (score < 1) {
            ToastUtil.show(this, "\uD83D\uDE0A客官给活动打个分吧");
            return;
        }

        EvaluationEntity evaluationEntity = new EvaluationEntity();
        evaluationEntity.setScore(score);
        // The text is trimmed, and an empty string is sent as it is.
        evaluationEntity.setContent(mEditEvaluation.getText().toString().trim());

        // The request carries the user id and event id but no session token.
        RetrofitManager.create(EventEvaluationService.class)
                .evaluateEvent(user.getId(), mEventId, evaluationEntity)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    // Runs on the thread that calls subscribe, the main thread of the button
                    // click, since it sits after subscribeOn.
                    @Override
                    public void call() {
                        ProgressDialogUtil.show(EventEvaluateActivity.this);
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
                        ProgressDialogUtil.dismiss();
                        ToastUtil.show(EventEvaluateActivity.this, R.string.network_error_tip);
                    }

                    @Override
                    public void onNext(Response<CreatedEntity> response) {
                        ProgressDialogUtil.dismiss();
                        if (response.isSuccess()) {
                            ToastUtil.show(EventEvaluateActivity.this, "评价成功，感谢客官");
                            // Only success closes the screen; on any failure the stars and text
                            // stay for another try.
                            finish();
                        } else {
                            handleError(response.errorBody());
                        }
                    }
                });
    }

    /**
     * Maps the server's error code to a message. The body can be read only once, and a read
     * failure falls back to the generic message.
     */
    private void handleError(ResponseBody errorBody) {
        try {
            String json = errorBody.string();
            ErrorEntity error = JSONUtil.JSONString2Bean(json, ErrorEntity.class);
            // 107 and 122 get their own messages; every other code gets the generic one.
            switch (error.getCode()) {
                case 107:
                    ToastUtil.show(this, R.string.not_found_event);
                    break;
                case 122:
                    ToastUtil.show(this, R.string.not_found_user);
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
