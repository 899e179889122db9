/*
 * Shows the signed-in user's ranking number above a RankingFragment that onCreate adds to the
 * layout container. loadData() fetches the ranking by user id on an IO thread while a progress
 * dialog is shown. It then writes the number into mTextRanking or turns the server's error code
 * into a toast. A menu item opens a dialog of tips for raising the ranking.
 */
package life.z_turn.app.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.RankingEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.fragment.RankingFragment;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.RankingService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ProgressDialogUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class RankingActivity extends BaseActivity {

    private TextView mTextRanking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        setupToolbar();
        initView();

        // The fragment is added before the ranking request starts, so it does not wait for the
        // result.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_container, new RankingFragment())
                .commit();

        // initView() has already run here, so mTextRanking is set by the time the result arrives.
        loadData();
    }

    /**
     * Only the user id is sent, with no session token. With no signed-in user nothing is requested
     * and the text view keeps whatever the layout gave it.
     */
    private void loadData() {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        if (user == null) return;

        RetrofitManager.create(RankingService.class)
                .fetchRankingByUserId(user.getId())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        ProgressDialogUtil.show(RankingActivity.this);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<RankingEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Network and parsing failures end here. The progress dialog is dismissed both
                    // here and in onNext, because onCompleted does nothing.
                    @Override
                    public void onError(Throwable e) {
                        ProgressDialogUtil.dismiss();
                        ToastUtil.show(RankingActivity.this, R.string.network_error_tip);
                    }

                    @Override
                    public void onNext(Response<RankingEntity> response) {
                        ProgressDialogUtil.dismiss();
                        if (response.isSuccess()) {
                            handleResult(response.body());
                        } else {
                            handleError(response.errorBody());
                        }
                    }
                });
    }

    /**
     * Code 103, shown as unauthorized, logs the user out and also finishes this activity. Code 122
     * and unknown codes only show a toast and leave the screen open, and a failed read of the body
     * falls back to the generic error.
     */
    private void handleError(ResponseBody errorBody) {
        try {
            String json = errorBody.string();
            ErrorEntity error = JSONUtil.JSONString2Bean(json, ErrorEntity.class);
            switch (error.getCode()) {
                case 122:
                    ToastUtil.show(this, R.string.not_found_user);
                    break;
                case 103:
                    ToastUtil.show(this, R.string.unauthorized);
                    UserHelper.logout(this);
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

    private void handleResult(RankingEntity rankingEntity) {
        // Concatenating with the empty string turns the ranking into text; an int passed straight
        // to setText would be read as a string resource id.
        mTextRanking.setText("" + rankingEntity.getRanking());
    }

    private void initView() {
        mTextRanking = (TextView) findViewById(R.id.text_ranking);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ranking, menu);
        return true;
    }

    /**
     * The ranking-low item opens the tips dialog rather than going to another screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_ranking_low) {
            showTips();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The dialog has no buttons, so it is closed by cancelling it, for example with back.
     */
    private void showTips() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("壕秘籍");
        builder.setMessage("排名太低咋整，让我偷偷的告诉客官：\n\n1、多多参与活动\n\n2、多多发布活动\n\n" +
                "3、多多与折腾币壕交朋友，让赠送\n\n4、多多跟折腾团队侃天论地，提意见\n\n" +
                "5、多多那个多多多......\n\n祝客官折腾币多多多，一夜成壕！！\n\n💰💰💰💰💰💰");
        builder.show();
    }

}
