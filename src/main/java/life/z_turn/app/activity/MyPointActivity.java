/*
 * Shows the current user's balance, income and expenses, fetched from UserBalanceService with the
 * user id and session token. Loading happens on every onResume and from the refresh menu item, and
 * any load in flight is cancelled on pause. Four rows open the bill, present, deposit and ranking
 * screens. An error code 103 from the server logs the user out, and other failures show a toast.
 */
package life.z_turn.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import life.z_turn.app.R;
import life.z_turn.app.activity.base.BaseActivity;
import life.z_turn.app.entity.BalanceInfoEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.UserBalanceService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class MyPointActivity extends BaseActivity implements View.OnClickListener {
    private TextView mTextBalance;
    private TextView mTextIncome;
    private TextView mTextExpenses;
    /**
     * The field starts as an already-unsubscribed subscription, so onPause and loadData can call
     * unsubscribe before any load has run without a null check.
     */
    private Subscription mSubscription = Subscriptions.unsubscribed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_point);
        setupToolbar();

        initView();
    }

    private void initView() {
        mTextBalance = (TextView) findViewById(R.id.text_balance);
        mTextIncome = (TextView) findViewById(R.id.text_income);
        mTextExpenses = (TextView) findViewById(R.id.text_expenditure);
        // These four rows all route to onClick, which maps each view id to the screen it opens.
        findViewById(R.id.layout_point_bill).setOnClickListener(this);
        findViewById(R.id.layout_point_present).setOnClickListener(this);
        findViewById(R.id.layout_point_recharge).setOnClickListener(this);
        findViewById(R.id.layout_point_ranking).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_point, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_refresh) {
            // Refresh reuses loadData, which cancels a load still running before starting a new
            // one.
            loadData();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_point_bill:
                startActivity(new Intent(this, MyCoinRecordActivity.class));
                break;
            case R.id.layout_point_recharge:
                startActivity(new Intent(this, DepositActivity.class));
                break;
            case R.id.layout_point_present:
                startActivity(new Intent(this, PresentActivity.class));
                break;
            case R.id.layout_point_ranking:
                startActivity(new Intent(this, RankingActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume means the figures are fetched again after returning from any of
        // the screens opened in onClick.
        loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume loads again, so a load still running is dropped with the screen.
        mSubscription.unsubscribe();
    }

    private void loadData() {
        SimpleUserEntity user = UserHelper.getCurrentUser(this);
        // With no logged-in user, nothing is requested and the text views keep whatever the layout
        // shows.
        if (user == null) {
            return;
        }
        // Dropping the previous request first means a refresh tap during a load leaves only the
        // newest subscription active, so an older response cannot overwrite the view afterwards.
        mSubscription.unsubscribe();
        // Subscribing with a Subscriber returns the Subscription stored here, which onPause and
        // the next loadData cancel.
        mSubscription = RetrofitManager.create(UserBalanceService.class).getUserBalance(user.getId(), user.getSessionToken())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<BalanceInfoEntity>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.show(MyPointActivity.this, R.string.network_error_tip);
                    }

                    @Override
                    public void onNext(Response<BalanceInfoEntity> response) {
                        // An unsuccessful HTTP status is handled here through handleError, while
                        // transport failures go to onError instead.
                        if (response.isSuccess()) {
                            BalanceInfoEntity balanceInfoEntity = response.body();
                            updateView(balanceInfoEntity);
                        } else {
                            ResponseBody responseBody = response.errorBody();
                            handleError(responseBody);
                        }
                    }
                });
    }

    private void handleError(ResponseBody responseBody) {
        try {
            String errorDetail = responseBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(errorDetail, ErrorEntity.class);
            // Code 103 is treated as a rejected session: the user is told and logged out through
            // UserHelper. Every other code, and an error body that cannot be read, shows the
            // generic error.
            switch (errorEntity.getCode()) {
                case 103:
                    ToastUtil.show(MyPointActivity.this, R.string.unauthorized);
                    UserHelper.logout(MyPointActivity.this);
                    break;
                default:
                    ToastUtil.show(MyPointActivity.this, R.string.unknow_error);
                    break;
            }
        } catch (IOException e1) {
            ToastUtil.show(MyPointActivity.this, R.string.unknow_error);
        }
    }

    private void updateView(BalanceInfoEntity balanceInfoEntity) {
        // Appending an empty string hands the TextView a CharSequence, so a numeric value is shown
        // as its digits and the int overload, which looks up a string resource, is not used.
        mTextBalance.setText(balanceInfoEntity.getBalance() + "");
        mTextIncome.setText(balanceInfoEntity.getIncome() + "");
        mTextExpenses.setText(balanceInfoEntity.getExpenses() + "");
    }
}
