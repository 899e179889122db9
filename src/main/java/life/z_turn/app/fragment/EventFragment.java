/*
 * Shows a paged list of events that loads more as the user scrolls and can be refreshed by
 * pulling. Paging uses a cursor: mPagination carries the limit and the starting-after id sent to
 * EventService, and mLastId remembers the id of the last event received, so the scroll listener
 * can request the page after it. handleResult appends each page, ends paging with a footer when a
 * page is empty or shorter than 15, and replaces the whole list after a refresh. The flags
 * hasMore, isLoadingMore and mRefreshing together block duplicate page requests and decide whether
 * a result appends or replaces. Tapping an event records an analytics event and opens its detail
 * screen.
 */
package life.z_turn.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.adapter.EventRecyclerViewAdapter;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.PaginationEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleEventEntity;
import life.z_turn.app.fragment.base.BaseFragment;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.EventService;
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
 * 活动列表界面
 */
public class EventFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        EventRecyclerViewAdapter.OnEventListFragmentInteractionListener,
        View.OnClickListener {


    private Context mContext;
    private List<SimpleEventEntity> mValues;
    private EventRecyclerViewAdapter mAdapter;
    private boolean mRefreshing;

    /**
     * Cleared when a page comes back empty or short; while false, scrolling requests no more
     * pages. It is set back to true on a refresh result and after any failure, so loading can be
     * retried.
     */
    private boolean hasMore = true;

    private PaginationEntity mPagination;
    /**
     * Guards the scroll listener. It is set when a next-page request starts and cleared when its
     * result or error arrives, so fast scrolling fires only one request per page.
     */
    private boolean isLoadingMore = false;
    /**
     * Id of the last event in the most recent non-empty page, used as the starting-after cursor
     * for the next page.
     */
    private int mLastId;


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
        return R.layout.fragment_event_list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must come first: the adapter is built with mValues, and loadData reads
        // mPagination.
        initData();
        initView();
        showProgressView();
        loadData();
    }


    private void initData() {
        mValues = new ArrayList<>();
        mPagination = new PaginationEntity();
    }

    private void initView() {

        mRefreshLayout.setOnRefreshListener(this);
        mLayoutNetworkError.setOnClickListener(this);
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new EventRecyclerViewAdapter(mContext, mValues, this);
        // handleResult later toggles this bottom view with setBottomViewVisibility to mark the end
        // of the list.
        mAdapter.hasBottomView(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItemPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int totalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                // A page is requested once the last visible position is within five of the item
                // count while scrolling down. For example, with 30 items, reaching position 25
                // triggers it. Scrolling up, or a pass with dy of 0, never does.
                if (lastVisibleItemPosition >= totalItemCount - 5 && dy > 0) {
                    if (!isLoadingMore && hasMore) {
                        isLoadingMore = true;
                        // The cursor is set before loadData reads it, so the request continues
                        // after the last event received.
                        mPagination.setStartingAfter(mLastId);
                        loadData();
                    }
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }


    private void loadData() {
        EventService eventService = RetrofitManager.create(EventService.class);
        Observable<Response<ResultsEntity<SimpleEventEntity>>> eventObservable =
                eventService.fetchEvents(mPagination.getLimit(), mPagination.getStartingAfter()
                        , mPagination.getEndingBefore());
        mSubscription = eventObservable.subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<ResultsEntity<SimpleEventEntity>>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A transport failure stops refreshing, releases a pending page load and
                        // re-enables paging, so a later scroll can retry the same page. Rows
                        // already shown stay, with a toast in place of the error view.
                        e.printStackTrace();
                        setRefreshing(false);
                        mRefreshing = false;
                        hideProgressView();
                        if (mValues.isEmpty()) {
                            showNetworkErrorView();
                        } else {
                            ToastUtil.show(mContext, R.string.network_error_tip);
                        }

                        if (isLoadingMore) {
                            isLoadingMore = false;
                        }
                        hasMore = true;

                    }

                    @Override
                    public void onNext(Response<ResultsEntity<SimpleEventEntity>> response) {
                        // Both indicators stop before the response is examined, for successful and
                        // error responses alike.
                        hideProgressView();
                        setRefreshing(false);
                        if (response.isSuccess()) {
                            List<SimpleEventEntity> result = response.body().getResults();
                            handleResult(result);
                        } else {
                            ResponseBody errorBody = response.errorBody();
                            handleError(errorBody);
                        }
                    }
                });
    }

    private void handleError(ResponseBody errorBody) {
        // An error response resets the same state as a transport failure, so the next pull or
        // scroll starts clean and can retry.
        mRefreshing = false;
        if (mValues.isEmpty()) {
            showNetworkErrorView();
        }
        if (isLoadingMore) {
            isLoadingMore = false;
        }
        hasMore = true;
        try {
            String errorString = errorBody.string();
            ErrorEntity error = JSONUtil.JSONString2Bean(errorString, ErrorEntity.class);
            // Only a default branch exists, so every error code, like a failed read of the body,
            // shows the generic toast.
            switch (error.getCode()) {

                default:
                    ToastUtil.show(mContext, R.string.unknow_error);
                    break;
            }

        } catch (IOException e) {
            ToastUtil.show(mContext, R.string.unknow_error);
        }
    }

    private void handleResult(List<SimpleEventEntity> result) {
        // The empty view appears when an empty page leaves nothing shown: on a first load, or on
        // a refresh, which clears the list below.
        if ((mValues.isEmpty() || mRefreshing) && result.isEmpty()) {
            showEmptyDataView();
        }
        // A refresh result replaces the list and allows paging again, so the end footer goes.
        if (mRefreshing) {
            mValues.clear();
            mRefreshing = false;
            hasMore = true;
            mAdapter.setBottomViewVisibility(View.GONE);
        }
        if (isLoadingMore) {
            isLoadingMore = false;
        }
        // For example, a refresh returning 15 events clears the list, keeps paging on and hides
        // the footer. A following page of 9 appends those rows, sets hasMore to false and shows
        // the footer.
        int size = result.size();
        // An empty page ends paging and shows the footer. notifyDataSetChanged is still needed
        // because a refresh may just have cleared the list.
        if (size == 0) {
            hasMore = false;
            mAdapter.setBottomViewVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        } else {
            // 不足一页，说明没有更多数据
            if (size < 15) {
                hasMore = false;
                mAdapter.setBottomViewVisibility(View.VISIBLE);
            }

            // The cursor comes from the last item of this page. For example, a page ending with id
            // 42 makes the next scroll request start after 42.
            SimpleEventEntity lastItem = result.get(size - 1);
            mLastId = lastItem.getId();

            mValues.addAll(result);
            mAdapter.notifyDataSetChanged();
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
    public void onRefresh() {
        mRefreshing = true;
        // The cursor is reset from mLastId to 0 for the refresh request, and handleResult then
        // replaces the list because mRefreshing is set.
        mPagination.setStartingAfter(0);
        loadData();
    }

    @Override
    public void onEventListFragmentInteraction(SimpleEventEntity item) {
        // Records an analytics event carrying the event's title, then opens the detail screen with
        // the event id in the "id" extra.
        TCAgent.onEvent(mContext, "进入活动详情", item.getTitle());
        Intent intent = new Intent();
        intent.setClass(mContext, EventDetailActivity.class);
        intent.putExtra("id", item.getId());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_network_error:
                // The error view only covers an empty list, so a retry is made only in that state,
                // using the current pagination values.
                if (mValues.isEmpty()) {
                    showProgressView();
                    loadData();
                }
                break;
        }
    }
}
