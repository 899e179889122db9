/*
 * Shows the logged-in user's attendance records in a pull-to-refresh list and opens an event's
 * detail screen when a record is tapped. onActivityCreated builds the list storage, wires the
 * views inherited from BaseFragment and starts the first load. loadData is run again on
 * pull-to-refresh and on a retry tap on the network error view. Each load calls
 * AttendanceRecordService on an IO thread and handles the answer on the main thread, where
 * handleResult replaces the shown list or handleError picks a message and may log the user out.
 * The shared mValues list, when empty, decides whether a failure shows the full error view or only
 * a toast.
 */
package life.z_turn.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.adapter.AttendanceRecordRecyclerViewAdapter;
import life.z_turn.app.adapter.ListItemSpacesDecoration;
import life.z_turn.app.entity.AttendanceRecordEntity;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.fragment.base.BaseFragment;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.AttendanceRecordService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Lists the current user's attendance records with pull-to-refresh. Tapping a record opens its
 * event.
 */
public class AttendanceRecordFragment extends BaseFragment implements AttendanceRecordRecyclerViewAdapter.OnListFragmentInteractionListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Built once in initView and notified after every successful load.
     */
    private AttendanceRecordRecyclerViewAdapter mAdapter;
    private List<AttendanceRecordEntity> mValues;

    /**
     * Set in onAttach and cleared in onDetach. Every toast, layout manager and intent here uses
     * it, so it is null outside the attached period.
     */
    private Context mContext;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AttendanceRecordFragment() {
    }

    /**
     * The layout id handed to BaseFragment. The mRefreshLayout, mRecyclerView and
     * mLayoutNetworkError views used below are fields inherited from it.
     */
    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_attendance_record_list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run before initView, because the adapter is built around the mValues list.
        initData();
        initView();
        // The progress view covers only the first load; a pull-to-refresh shows the refresh
        // layout's own indicator. Both are switched off in every callback.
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
        mRecyclerView.addItemDecoration(new ListItemSpacesDecoration(mContext, R.drawable.item_divider));
        // The adapter shares mValues, so the list is only ever cleared or appended and never
        // reassigned.
        mAdapter = new AttendanceRecordRecyclerViewAdapter(mValues, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadData() {
        // Read afresh on each load, so a logout between refreshes stops further requests.
        SimpleUserEntity user = UserHelper.getCurrentUser(mContext);
        // With no logged-in user no request is made and the loading views are hidden.
        if (user != null) {
            // The subscription goes into the inherited mSubscription field, and each new load
            // overwrites it. Callbacks are observed on the main thread because they touch views
            // and the adapter.
            mSubscription = RetrofitManager.create(AttendanceRecordService.class)
                    .findAttendanceRecords(user.getId(), user.getSessionToken())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<ResultsEntity<AttendanceRecordEntity>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            setRefreshing(false);
                            hideProgressView();
                            // A failure with nothing shown yet replaces the screen with the retry
                            // view. If records are already shown, they stay and only a toast
                            // appears.
                            if (mValues.isEmpty()) {
                                showNetworkErrorView();//第一次进入时就网络异常
                            } else {
                                ToastUtil.show(mContext, R.string.network_error_tip);
                            }
                        }

                        @Override
                        public void onNext(Response<ResultsEntity<AttendanceRecordEntity>> response) {
                            setRefreshing(false);
                            hideProgressView();
                            // A non-2xx status arrives here rather than in onError, because the
                            // service returns the whole Response. Only transport and parse
                            // failures reach onError.
                            if (response.isSuccess()) {
                                handleResult(response.body().getResults());
                            } else {
                                handleError(response.errorBody());
                            }
                        }
                    });
        } else {
            // Both loading indicators are cleared here too; otherwise a refresh started while
            // logged out would keep spinning.
            setRefreshing(false);
            hideProgressView();
        }
    }

    private void handleError(ResponseBody body) {
        // The error view is shown before the body is parsed, and a toast follows as well, so a
        // first-load failure shows both.
        if (mValues.isEmpty()) {//第一次进入时就网络异常
            showNetworkErrorView();
        }
        // An OkHttp response body can be read only once, so it is read into a string before
        // parsing.
        try {
            String errorBodyStr = body.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(errorBodyStr, ErrorEntity.class);
            // For example, an error body with code 103 gives the unauthorized toast and a logout
            // through the hosting activity. Any other code gives the generic message.
            switch (errorEntity.getCode()) {
                // Code 103 means the session is no longer valid; the user is logged out after the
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
            // A body that cannot be read gives the same generic message as an unknown code.
            ToastUtil.show(mContext, R.string.unknow_error);
        }
    }

    private void handleResult(List<AttendanceRecordEntity> results) {
        // Every load fetches the whole list, so the result replaces what is shown.
        mValues.clear();
        mValues.addAll(results);
        // The adapter holds the same list object, so it sees the new contents only after this
        // notification.
        mAdapter.notifyDataSetChanged();
        // An empty result shows the empty-data view instead of a blank list.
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
        // Cleared so the fragment does not keep the activity referenced after detaching.
        mContext = null;
    }

    @Override
    public void onListFragmentInteraction(AttendanceRecordEntity item) {
        Intent intent = new Intent();
        intent.setClass(mContext, EventDetailActivity.class);
        // Passes the record's event id, not the record's own id, under the "id" extra.
        intent.putExtra("id", item.getEventId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Reuses the same load. The list stays on screen and the progress view stays hidden until
        // the answer arrives.
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry from the network error view, with the progress view shown again while loading.
            case R.id.layout_network_error:
                showProgressView();
                loadData();
                break;
        }
    }
}
