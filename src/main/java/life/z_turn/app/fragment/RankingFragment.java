/*
 * Shows the income ranking in a pull-to-refresh list, in the order the server sends it. Startup,
 * refresh and retry all run loadData, which calls RankingService with no user or token, so the
 * list loads whether or not anyone is logged in. Results replace the contents of the shared
 * mValues list in place and notify the adapter. A failure shows the retry view when nothing is
 * shown yet and a toast otherwise.
 */
package life.z_turn.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.adapter.RankingEntityRecyclerViewAdapter;
import life.z_turn.app.entity.RankingEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.fragment.base.BaseFragment;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.RankingService;
import life.z_turn.app.util.ToastUtil;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 排行榜列表，按收入从高到低，服务端已排好序
 */
public class RankingFragment extends BaseFragment implements RankingEntityRecyclerViewAdapter.OnListFragmentInteractionListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private RankingEntityRecyclerViewAdapter mAdapter;
    /**
     * Shared with the adapter and never sorted here. When empty, it makes a failure show the error
     * view instead of only a toast.
     */
    private List<RankingEntity> mValues;

    /**
     * Non-null only between onAttach and onDetach.
     */
    private Context mContext;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RankingFragment() {
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_ranking_list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must come before initView, because the adapter is built around mValues.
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
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter shares mValues, so the list is only ever cleared or appended and never
        // reassigned.
        mAdapter = new RankingEntityRecyclerViewAdapter(mContext, mValues, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadData() {
        // Runs the request on an IO thread and the callbacks on the main thread, where the views
        // and adapter may be touched. The subscription is kept in the inherited mSubscription
        // field.
        mSubscription = RetrofitManager.create(RankingService.class)
                .fetchRankings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<ResultsEntity<RankingEntity>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        setRefreshing(false);
                        hideProgressView();
                        if (mValues.isEmpty()) {
                            showNetworkErrorView();//第一次进入时就网络异常
                        } else {
                            ToastUtil.show(mContext, R.string.network_error_tip);
                        }
                    }

                    @Override
                    public void onNext(Response<ResultsEntity<RankingEntity>> response) {
                        setRefreshing(false);
                        hideProgressView();
                        // An HTTP error status arrives in onNext because the call returns the
                        // whole Response; only network and parse failures reach onError.
                        if (response.isSuccess()) {
                            handleResult(response.body().getResults());
                        } else {
                            handleError();
                        }
                    }
                });
    }

    /**
     * Unlike onError, this path shows the toast even when the error view is also shown, and it
     * never reads the error body.
     */
    private void handleError() {
        if (mValues.isEmpty()) {
            showNetworkErrorView();
        }
        // The list needs no login, so no error code has a message of its own.
        ToastUtil.show(mContext, R.string.unknow_error);
    }

    private void handleResult(List<RankingEntity> results) {
        // Every load fetches the whole list, so the result replaces what is shown.
        mValues.clear();
        mValues.addAll(results);
        // Redraws every row, since the whole list may have changed.
        mAdapter.notifyDataSetChanged();
        // An empty ranking shows the empty-data view.
        if (mValues.isEmpty()) {
            showEmptyDataView();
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
    public void onListFragmentInteraction(RankingEntity rankingEntity) {
        // A ranking row opens nothing.
    }

    @Override
    public void onRefresh() {
        // A refresh while a load is still running starts a second request, and whichever answers
        // last decides what is shown.
        loadData();
    }

    @Override
    public void onClick(View v) {
        // Only the network error view registers this listener, in initView. The retry shows the
        // progress view again because the refresh indicator is not active at that point.
        switch (v.getId()) {
            case R.id.layout_network_error:
                showProgressView();
                loadData();
                break;
        }
    }
}
