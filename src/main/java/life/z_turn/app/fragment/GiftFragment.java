/*
 * Shows the gift list with pull to refresh and a retry on the network error view. The whole list
 * comes from GiftService in one request, with no paging. loadData runs that request on an IO
 * thread and handles the response on the main thread, passing a successful body to handleResult
 * and an error response to handleError. handleResult appends to mValues, or replaces it when
 * onRefresh has set mRefreshing. Tapping a gift records an analytics event and opens its detail
 * screen.
 */
package life.z_turn.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.activity.GiftDetailActivity;
import life.z_turn.app.adapter.GiftRecyclerViewAdapter;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleGiftEntity;
import life.z_turn.app.fragment.base.BaseFragment;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.GiftService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 商品列表界面
 */
public class GiftFragment extends BaseFragment
        implements GiftRecyclerViewAdapter.OnGiftListFragmentInteractionListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {


    private Context mContext;
    private List<SimpleGiftEntity> mValues;
    /**
     * Set by onRefresh and cleared in handleResult, so the next successful result replaces the
     * list instead of appending to it.
     */
    private boolean mRefreshing;
    private GiftRecyclerViewAdapter mAdapter;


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
        return R.layout.fragment_gift_list;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData comes first because the adapter is built with mValues, which would otherwise be
        // null.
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

    private void loadData() {
        GiftService giftService = RetrofitManager.create(GiftService.class);
        // Each call fetches the complete list. The first load, a pull to refresh and a retry from
        // the error view all come through here.
        Observable<Response<ResultsEntity<SimpleGiftEntity>>> observable = giftService.fetchGifts();
        mSubscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<ResultsEntity<SimpleGiftEntity>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        setRefreshing(false);
                        hideProgressView();
                        // With rows on screen they stay and only a toast is shown; with none, the
                        // error view takes over and tapping it retries.
                        if (mValues.isEmpty()) {
                            showNetworkErrorView();
                        } else {
                            ToastUtil.show(mContext, R.string.network_error_tip);
                        }
                    }

                    @Override
                    public void onNext(Response<ResultsEntity<SimpleGiftEntity>> response) {
                        setRefreshing(false);
                        hideProgressView();
                        if (response.isSuccess()) {
                            handleResult(response.body().getResults());
                        } else {
                            handleError(response.errorBody());
                        }
                    }
                });
    }

    private void handleError(ResponseBody errorBody) {
        // Existing rows stay visible on an error response; the error view appears only over an
        // empty list.
        if (mValues.isEmpty()) {
            showNetworkErrorView();
        }
        try {
            String errorString = errorBody.string();
            ErrorEntity error = JSONUtil.JSONString2Bean(errorString, ErrorEntity.class);
            // Only a default branch exists, so any error code, like a failed read of the body,
            // gives the same generic toast.
            switch (error.getCode()) {
                default:
                    ToastUtil.show(mContext, R.string.unknow_error);
                    break;
            }
        } catch (IOException e) {
            ToastUtil.show(mContext, R.string.unknow_error);
        }
    }

    private void handleResult(List<SimpleGiftEntity> products) {
        // The empty view shows when an empty result leaves nothing shown: on a first load, or on
        // a refresh, which clears the list below.
        if ((mValues.isEmpty() || mRefreshing) && products.isEmpty()) {
            showEmptyDataView();
        }
        if (mRefreshing) {
            mValues.clear();
            mRefreshing = false;
            setRefreshing(false);
        }
        // Outside a refresh, loads start from an empty list: the first load follows initData, and
        // the error-view retry runs only when mValues is empty.
        mValues.addAll(products);
        mAdapter.notifyDataSetChanged();
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new GiftRecyclerViewAdapter(mContext, mValues, this);
        // The footer is shown from the start, and no code here hides it, as the list has no
        // further pages.
        mAdapter.setBottomViewVisibility(View.VISIBLE);
        mAdapter.hasBottomView(true);
        mRecyclerView.setAdapter(mAdapter);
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
    public void onGiftListFragmentInteraction(SimpleGiftEntity item) {
        // Records an analytics event carrying the gift's name, then opens the detail screen with
        // the gift id in the "id" extra.
        TCAgent.onEvent(mContext, "进入商品详情", item.getName());
        Intent intent = new Intent();
        intent.setClass(mContext, GiftDetailActivity.class);
        intent.putExtra("id", item.getId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // The list is cleared only when the new result arrives, so the old rows stay visible while
        // refreshing.
        mRefreshing = true;
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_network_error:
                // The error view is only shown over an empty list, so a retry is made only in that
                // state.
                if (mValues.isEmpty()) {
                    showProgressView();
                    loadData();
                }
                break;
        }
    }

}
