/*
 * Lists the events that the logged-in user has published. It loads them from the server into a
 * list shared with the adapter and lets the user refresh or retry. onActivityCreated creates the
 * list, wires the inherited refresh layout, error view and recycler view, shows the progress view
 * and starts loadData. A successful response ends in handleResult, which replaces the list on
 * pull-to-refresh and appends otherwise. A failure ends in handleError or onError, which fall back
 * to the error view only while nothing is shown. Tapping an item opens its detail screen with the
 * event id.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.activity.EventDetailActivity;
import life.z_turn.app.adapter.PublishedRecordEntityRecyclerViewAdapter;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleEventEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.fragment.base.BaseFragment;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.UserPublishedRecordService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * A fragment representing the list of events published by the current user.
 */
public class PublishedRecordFragment extends BaseFragment implements PublishedRecordEntityRecyclerViewAdapter.OnListFragmentInteractionListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Backing list the adapter reads; handleResult changes it in place and then notifies the
     * adapter.
     */
    private List<SimpleEventEntity> mValues;
    private PublishedRecordEntityRecyclerViewAdapter mAdapter;
    private Context mContext;
    /**
     * Set by onRefresh so the next successful result replaces the list instead of being appended;
     * handleResult clears it again.
     */
    private boolean mRefreshing;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PublishedRecordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_published_record_list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list must exist before initRecyclerView hands it to the adapter.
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
        mAdapter = new PublishedRecordEntityRecyclerViewAdapter(mContext,mValues, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadData() {
        SimpleUserEntity currentUser = UserHelper.getCurrentUser(mContext);
        // With no logged-in user, no request is made and the loading views are hidden.
        if (currentUser != null) {
            // The request runs on the io scheduler and results are delivered on the main thread,
            // since every callback below touches views. The subscription is kept in the inherited
            // mSubscription field.
            mSubscription = RetrofitManager.create(UserPublishedRecordService.class)
                    .fetchPublishedRecords(currentUser.getId(), currentUser.getSessionToken())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<ResultsEntity<SimpleEventEntity>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            setRefreshing(false);
                            hideProgressView();
                            // A failure while items are shown keeps them and only shows a toast;
                            // the error view replaces the screen only when the list is empty.
                            if (mValues.isEmpty()) {
                                showNetworkErrorView();
                            } else {
                                ToastUtil.show(mContext, R.string.network_error_tip);
                            }
                        }

                        @Override
                        public void onNext(Response<ResultsEntity<SimpleEventEntity>> resultsEntityResponse) {
                            setRefreshing(false);
                            hideProgressView();
                            // A non-2xx status does not reach onError; it arrives here and goes to
                            // handleError with the error body.
                            if (resultsEntityResponse.isSuccess()) {
                                handleResult(resultsEntityResponse.body().getResults());
                            } else {
                                handleError(resultsEntityResponse.errorBody());
                            }
                        }
                    });
        } else {
            setRefreshing(false);
            hideProgressView();
        }
    }

    private void handleError(ResponseBody errorBody) {
        // The error view is shown only when the list is empty, while one of the toasts below is
        // shown in every case.
        if (mValues.isEmpty()) {
            showNetworkErrorView();
        }
        try {
            String errorJson = errorBody.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(errorJson, ErrorEntity.class);
            // Server code 103 is treated as an invalid session, so the user is told and logged
            // out. Any other code, or a body that cannot be read, gives the generic error toast.
            switch (errorEntity.getCode()) {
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

    private void handleResult(List<SimpleEventEntity> results) {
        // Example: five events are shown, the user pulls to refresh and the server returns six.
        // The list is cleared first and ends with six, not eleven. Without a refresh the results
        // are appended.
        if (mRefreshing) {
            mValues.clear();
            mRefreshing = false;
            setRefreshing(false);
        }
        mValues.addAll(results);
        mAdapter.notifyDataSetChanged();
        // Checked after the add, so the empty view appears only when the server returned nothing
        // and nothing was shown before.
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
    public void onListFragmentInteraction(SimpleEventEntity item) {
        Intent intent = new Intent();
        intent.setClass(mContext, EventDetailActivity.class);
        // The event id is passed to the detail screen under the "id" key.
        intent.putExtra("id", item.getId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        mRefreshing = true;
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_network_error:
                // A retry reloads without setting the refresh flag. The error view appears only
                // while the list is empty, so appending here gives the same result as replacing.
                showProgressView();
                loadData();
                break;
        }
    }

}
