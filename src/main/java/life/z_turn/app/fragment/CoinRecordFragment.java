/*
 * Shows the signed-in user's coin records in a pull-to-refresh list. onActivityCreated builds the
 * list and adapter, then loadData asks PointService for the records on an IO thread, using the
 * user's id and session token, and handles the response on the main thread. A successful body goes
 * to handleResult, which appends to mValues or, after a pull to refresh, replaces it. An error
 * response goes to handleError, and a transport failure is handled in onError. The mRefreshing
 * flag set by onRefresh is what tells handleResult to clear the old rows first.
 */
package life.z_turn.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.adapter.CoinRecordRecyclerViewAdapter;
import life.z_turn.app.adapter.ListItemSpacesDecoration;
import life.z_turn.app.entity.CoinRecordEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.fragment.base.BaseFragment;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.PointService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 金币记录界面
 */
public class CoinRecordFragment extends BaseFragment
        implements CoinRecordRecyclerViewAdapter.OnListFragmentInteractionListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {


    /**
     * Set in onAttach and cleared in onDetach. The layout manager, adapter, user lookup and toasts
     * all use it, so it is null outside that window.
     */
    private Context mContext;
    private List<CoinRecordEntity> mValues;
    /**
     * True from onRefresh until a successful result has cleared the old rows; handleResult reads
     * it to decide between replacing and appending.
     */
    private boolean mRefreshing;
    private CoinRecordRecyclerViewAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_coin_record_list;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run before initView, because the adapter is built with mValues and would
        // otherwise receive null.
        initData();
        initView();
        showProgressView();
        loadData();
    }

    private void initData() {
        mValues = new ArrayList<>();
    }

    private void initView() {
        mRefreshLayout.setOnRefreshListener(this);
        mLayoutNetworkError.setOnClickListener(this);
        initRecyclerView();
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.addItemDecoration(new ListItemSpacesDecoration(mContext, R.drawable.item_divider));
        mAdapter = new CoinRecordRecyclerViewAdapter(mContext, mValues, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Every load fetches the whole record list; nothing is paged. Without a current user, no
     * request is made and the loading views are hidden.
     */
    private void loadData() {
        SimpleUserEntity simpleUser = UserHelper.getCurrentUser(mContext);
        if (simpleUser != null) {
            PointService pointService = RetrofitManager.create(PointService.class);
            Observable<Response<ResultsEntity<CoinRecordEntity>>> observable =
                    pointService.fetchCoinRecords(simpleUser.getId(), simpleUser.getSessionToken());

            mSubscription = observable.subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<ResultsEntity<CoinRecordEntity>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure stops both indicators. With nothing on screen, the error
                            // view (whose tap retries) takes over; otherwise the existing rows
                            // stay and only a toast reports the failure.
                            setRefreshing(false);
                            hideProgressView();
                            if (mValues.isEmpty()) {
                                showNetworkErrorView();
                            } else {
                                ToastUtil.show(mContext, R.string.network_error_tip);
                            }
                        }

                        @Override
                        public void onNext(Response<ResultsEntity<CoinRecordEntity>> response) {
                            setRefreshing(false);
                            hideProgressView();
                            if (response.isSuccess()) {
                                // Only 2xx responses have a parsed body; other responses are
                                // decoded from their error body instead.
                                handleResult(response.body().getResults());
                            } else {
                                handleError(response.errorBody());
                            }
                        }
                    });
        } else {
            // With no signed-in user nothing is requested, so the indicators are stopped here or
            // they would keep spinning.
            setRefreshing(false);
            hideProgressView();
        }

    }

    private void handleResult(List<CoinRecordEntity> records) {
        // After a pull to refresh the new records replace the old ones; otherwise they are
        // appended.
        if (mRefreshing) {
            mValues.clear();
            mRefreshing = false;
            setRefreshing(false);
        }
        mValues.addAll(records);
        mAdapter.notifyDataSetChanged();
        // The check runs after adding, so the empty view appears whenever the final list is empty,
        // including when a refresh returns no records.
        if (mValues.isEmpty()) {
            showEmptyDataView();
        }
    }

    private void handleError(ResponseBody errorBody) {
        // The error view only replaces an empty list; rows already shown stay visible and the
        // toast below explains the error.
        if (mValues.isEmpty()) {
            showNetworkErrorView();
        }
        try {
            // Reading the body can throw IOException, which gets the same generic toast as an
            // unrecognised error code.
            String errorString = errorBody.string();
            ErrorEntity error = JSONUtil.JSONString2Bean(errorString, ErrorEntity.class);
            switch (error.getCode()) {
                // 未授权：提示并退出登录
                case 103:
                    ToastUtil.show(mContext, R.string.unauthorized);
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
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onListFragmentInteraction(CoinRecordEntity item) {
    }

    @Override
    public void onRefresh() {
        // This only marks the next result as a replacement. The list is cleared when that result
        // arrives, so the old rows stay visible during the refresh.
        mRefreshing = true;
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the network error view shows the progress view and repeats the full load,
            // whether or not rows are already shown.
            case R.id.layout_network_error:
                showProgressView();
                loadData();
                break;
        }
    }
}
