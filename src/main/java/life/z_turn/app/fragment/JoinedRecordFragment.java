/*
 * Shows the current user's joined-event records in a pull-to-refresh list and lets the user open,
 * evaluate or cancel each record. Once the activity is created, the list and views are set up.
 * loadData then fetches the records with the user's id and session token on an IO thread and
 * delivers the response on the main thread to handleResult or handleError. mValues is shared with
 * the adapter, so each change to it is followed by notifyDataSetChanged. Tapping a row opens a
 * menu chosen by the event's status, and a confirmed cancel sends the record to the server and
 * removes it from the list on success.
 */
package life.z_turn.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.activity.EventEvaluateActivity;
import life.z_turn.app.adapter.JoinedRecordRecyclerViewAdapter;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.JoinedRecordEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.entity.UpdatedEntity;
import life.z_turn.app.fragment.base.BaseFragment;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.UserJoinedRecordService;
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
 * The fragment is its own row-tap, pull-to-refresh and retry-click listener, and registers itself
 * for all three in initView.
 */
public class JoinedRecordFragment extends BaseFragment implements JoinedRecordRecyclerViewAdapter.OnListFragmentInteractionListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private JoinedRecordRecyclerViewAdapter mAdapter;
    /**
     * Backing list handed to the adapter by reference in initRecyclerView and only assigned in
     * initData, so all updates change it in place for the adapter to see.
     */
    private List<JoinedRecordEntity> mValues;
    /**
     * Set by onRefresh so the next successful load replaces the rows instead of appending to them;
     * handleResult resets it once it has cleared the list.
     */
    private boolean mRefreshing;

    /**
     * Valid only between onAttach and onDetach; used for the layout manager, adapter, dialogs,
     * toasts and the user lookup.
     */
    private Context mContext;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_joined_record_list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: mValues must exist before initRecyclerView hands it to the adapter, and
        // the adapter must exist before loadData can deliver results to it.
        initData();
        initView();
        showProgressView();
        loadData();
    }

    private void initData(){
        mValues = new ArrayList<>();
    }

    private void initView(){
        mRefreshLayout.setOnRefreshListener(this);
        mLayoutNetworkError.setOnClickListener(this);
        initRecyclerView();
    }

    private void initRecyclerView(){
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new JoinedRecordRecyclerViewAdapter(mContext, mValues, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadData(){
        SimpleUserEntity user = UserHelper.getCurrentUser(mContext);
        // With no logged-in user no request is made and the loading views are hidden.
        if(user != null){
            // The subscription is stored in the inherited mSubscription field, and every path
            // through the subscriber ends the refresh and progress indicators before handling the
            // outcome.
            mSubscription = RetrofitManager.create(UserJoinedRecordService.class)
                    .fetchJoinedRecords(user.getId(), user.getSessionToken())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<ResultsEntity<JoinedRecordEntity>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            setRefreshing(false);
                            hideProgressView();
                            // An empty list means nothing has been shown yet, so the error view
                            // takes its place; with rows already visible, a toast reports the
                            // failure and the rows stay on screen.
                            if(mValues.isEmpty()){
                                showNetworkErrorView();//第一次进入时就网络异常
                            }else{
                                ToastUtil.show(mContext, R.string.network_error_tip);
                            }
                        }

                        @Override
                        public void onNext(Response<ResultsEntity<JoinedRecordEntity>> response) {
                            setRefreshing(false);
                            hideProgressView();
                            // A non-success HTTP status arrives here rather than in onError, so
                            // its error body is parsed by handleError with init set to true.
                            if(response.isSuccess()){
                                handleResult(response.body().getResults());
                            }else{
                                handleError(true, response.errorBody());
                            }
                        }
                    });
        } else {
            setRefreshing(false);
            hideProgressView();
        }
    }

    /**
     * Appends the results unless a refresh is pending, in which case the old rows are dropped
     * first. Example: with 3 rows shown, a pull-to-refresh returning 2 records leaves 2 rows; a
     * retry from the error view keeps mRefreshing false and appends to the empty list.
     */
    private void handleResult(List<JoinedRecordEntity> results){
        if(mRefreshing){
            mValues.clear();
            mRefreshing = false;
            setRefreshing(false);
        }
        mValues.addAll(results);
        mAdapter.notifyDataSetChanged();
        // Checked after merging, so the empty view appears only when there were no old rows to
        // keep and no new ones arrived.
        if(mValues.isEmpty()){
            showEmptyDataView();
        }
    }

    /**
     * init is true for list loads and false for a cancel request, so a failed cancel never
     * replaces the list with the error view.
     */
    private void handleError(boolean init, ResponseBody body){
        if(mValues.isEmpty() && init){//第一次进入时就网络异常
            showNetworkErrorView();
        }

        try {
            // The error body is read as text and parsed as JSON into an ErrorEntity; if reading
            // fails, the IOException branch shows the generic message instead.
            String errorBodyStr = body.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(errorBodyStr, ErrorEntity.class);
            switch (errorEntity.getCode()){
                // Server code 103 shows the unauthorized message and logs the user out through
                // UserHelper with the hosting activity; every other code gets the unknown-error
                // toast.
                case 103:
                    ToastUtil.show(mContext, R.string.unauthorized);
                    //被踢下线
                    UserHelper.logout(getActivity());
                    break;
                default:
                    ToastUtil.show(mContext, R.string.unknow_error);
                    break;
            }
        } catch (IOException e) {
            ToastUtil.show(mContext, R.string.unknow_error);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept only while attached; onDetach sets it back to null.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onListFragmentInteraction(final JoinedRecordEntity item) {
        // Status type 0 selects the three-entry menu that offers cancelling; any other value gets
        // the two-entry menu without it.
        if(item.getEvent().getStatusType() == 0){//可取消参与
            showDialogWithCancel(item);
        }else{
            showDialog(item);
        }
    }

    /**
     * 不含取消参与的操作菜单
     */
    private void showDialog(final JoinedRecordEntity item){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Index 0 opens the event detail screen and index 1 the evaluation screen, each passing
        // the event's id as the "id" extra.
        builder.setItems(new String[]{"详情", "评价"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        Intent intent = new Intent();
                        intent.setClass(mContext, EventDetailActivity.class);
                        intent.putExtra("id", item.getEvent().getId());
                        startActivity(intent);
                        break;
                    case 1:
                        Intent evaluateIntent = new Intent();
                        evaluateIntent.setClass(mContext, EventEvaluateActivity.class);
                        evaluateIntent.putExtra("id", item.getEvent().getId());
                        startActivity(evaluateIntent);
                        break;
                }
            }
        }).show();
    }

    /**
     * 含取消参与的操作菜单
     */
    private void showDialogWithCancel(final JoinedRecordEntity item){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Entries come from the joined_record_op array resource; indices 0 and 1 act as in
        // showDialog, and index 2 asks for confirmation before cancelling.
        builder.setItems(R.array.joined_record_op, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        Intent intent = new Intent();
                        intent.setClass(mContext, EventDetailActivity.class);
                        intent.putExtra("id", item.getEvent().getId());
                        startActivity(intent);
                        break;
                    case 1:
                        Intent evaluateIntent = new Intent();
                        evaluateIntent.setClass(mContext, EventEvaluateActivity.class);
                        evaluateIntent.putExtra("id", item.getEvent().getId());
                        startActivity(evaluateIntent);
                        break;
                    case 2:
                        //取消参与活动
                        AlertDialog.Builder cancelBuilder = new AlertDialog.Builder(mContext);
                        cancelBuilder.setTitle("提醒");
                        cancelBuilder.setMessage("客官，确定取消参与该活动？\n(注意：取消付费活动后，折腾币会即时退回，现金则在一个工作日内退回支付宝，如有问题，可联系客服)");
                        // The negative button has no listener, so it only closes the confirmation
                        // dialog.
                        cancelBuilder.setNegativeButton("取消", null);
                        cancelBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toCancelJoined(item);
                            }
                        });
                        cancelBuilder.show();
                        break;
                }
            }
        }).show();
    }

    /**
     * Marks the record with joined status 1 and sends it as the request body of the cancel call,
     * addressed by the record's own id. The progress dialog is shown on subscribe and dismissed on
     * either outcome. Nothing happens when no user is logged in.
     */
    private void toCancelJoined(final JoinedRecordEntity item){
        SimpleUserEntity user = UserHelper.getCurrentUser(mContext);
        if(user != null){
            item.setJoinedStatusType(1);
            RetrofitManager.create(UserJoinedRecordService.class)
                    .cancelJoined(user.getId(), user.getSessionToken(), item.getId(), item)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            ProgressDialogUtil.show(mContext);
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
                            ProgressDialogUtil.dismiss();
                            ToastUtil.show(mContext, R.string.network_error_tip);
                        }

                        @Override
                        public void onNext(Response<UpdatedEntity> response) {
                            ProgressDialogUtil.dismiss();
                            if(response.isSuccess()){
                                ToastUtil.show(mContext, "取消成功");
                                // The tapped object itself is removed from mValues, so its row
                                // disappears without reloading the list.
                                mValues.remove(item);
                                mAdapter.notifyDataSetChanged();
                            }else{
                                // init is false here, so a failed cancel leaves the list in place
                                // and only shows a toast, plus a logout for code 103.
                                handleError(false, response.errorBody());
                            }
                        }
                    });
        }
    }

    @Override
    public void onRefresh() {
        // Set before loading so that handleResult clears the stale rows when the fresh data
        // arrives.
        mRefreshing = true;
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // A retry shows the progress view and loads again without setting mRefreshing, because
            // the error view is only shown while the list is empty.
            case R.id.layout_network_error:
                showProgressView();
                loadData();
                break;
        }
    }
}
