/*
 * Lists the current user's orders in a pull-to-refresh list and opens an order's detail screen on
 * tap. loadData fetches the orders with the user's id and session token on an IO thread and hands
 * the response on the main thread to handleResult or handleError. Both work on mValues, the list
 * shared with the adapter. A pull-to-refresh, or a detail screen reporting a changed order status,
 * triggers a full reload, and a tap on the error view retries the load.
 */
package life.z_turn.app.fragment;

import android.app.Activity;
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
import life.z_turn.app.activity.OrderDetailActivity;
import life.z_turn.app.adapter.ListItemSpacesDecoration;
import life.z_turn.app.adapter.OrderRecyclerViewAdapter;
import life.z_turn.app.entity.ErrorEntity;
import life.z_turn.app.entity.ResultsEntity;
import life.z_turn.app.entity.SimpleOrderEntity;
import life.z_turn.app.entity.SimpleUserEntity;
import life.z_turn.app.fragment.base.BaseFragment;
import life.z_turn.app.helper.UserHelper;
import life.z_turn.app.net.RetrofitManager;
import life.z_turn.app.service.OrderService;
import life.z_turn.app.util.JSONUtil;
import life.z_turn.app.util.ToastUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class OrderFragment extends BaseFragment implements OrderRecyclerViewAdapter.OnListFragmentInteractionListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the return from the order detail
     * screen.
     */
    private static final int REQUEST_CHECK_ORDER_DETAIL = 0x11;

    private OrderRecyclerViewAdapter mAdapter;
    /**
     * Shared by reference with the adapter; only changed in place, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<SimpleOrderEntity> mValues;
    /**
     * Tells handleResult to replace rather than append on the next successful load; set by
     * onRefresh and onActivityResult.
     */
    private boolean mRefreshing;

    private Context mContext;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_order_list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mValues must exist before the adapter is built around it, and the adapter must exist
        // before loadData can fill it.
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
        // Rows are separated by the item_divider drawable through this decoration.
        mRecyclerView.addItemDecoration(new ListItemSpacesDecoration(mContext, R.drawable.item_divider));
        mAdapter = new OrderRecyclerViewAdapter(mContext, mValues, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadData(){
        SimpleUserEntity user = UserHelper.getCurrentUser(mContext);
        if(user != null){
            // A new load replaces one still running, so two answers never both land in the list.
            mSubscription.unsubscribe();
            mSubscription = RetrofitManager.create(OrderService.class)
                    .fetchOrders(user.getId(), user.getSessionToken())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {

                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response<ResultsEntity<SimpleOrderEntity>>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            setRefreshing(false);
                            hideProgressView();
                            // If the first load fails with nothing shown, the error view appears;
                            // otherwise the existing rows stay and only a toast reports the
                            // failure.
                            if(mValues.isEmpty()){
                                showNetworkErrorView();//第一次进入时就网络异常
                            }else{
                                ToastUtil.show(mContext, R.string.network_error_tip);
                            }
                        }

                        @Override
                        public void onNext(Response<ResultsEntity<SimpleOrderEntity>> response) {
                            setRefreshing(false);
                            hideProgressView();
                            if(response.isSuccess()){
                                handleResult(response.body().getResults());
                            }else{
                                // HTTP error statuses arrive through onNext, not onError, and
                                // their body carries the server's error code.
                                handleError(response.errorBody());
                            }
                        }
                    });
        } else {
            setRefreshing(false);
            hideProgressView();
        }
    }

    /**
     * Shows the error view whenever the list is empty and then still reports the server's code.
     * Code 103 ends the session through UserHelper.logout; any other code, or a body that cannot
     * be read, shows the generic error.
     */
    private void handleError(ResponseBody body){
        if(mValues.isEmpty()){//第一次进入时就网络异常
            showNetworkErrorView();
        }
        try {
            String errorBodyStr = body.string();
            ErrorEntity errorEntity = JSONUtil.JSONString2Bean(errorBodyStr, ErrorEntity.class);
            switch (errorEntity.getCode()){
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

    /**
     * Example: with 5 orders shown, a refresh answering with 4 clears the list first and leaves 4;
     * without mRefreshing, the 4 would be appended for 9 rows.
     */
    private void handleResult(List<SimpleOrderEntity> results){
        if(mRefreshing){
            mValues.clear();
            mRefreshing = false;
        }
        mValues.addAll(results);
        mAdapter.notifyDataSetChanged();
        if(mValues.isEmpty()){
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
    public void onListFragmentInteraction(SimpleOrderEntity item) {
        Intent intent = new Intent();
        intent.setClass(mContext, OrderDetailActivity.class);
        intent.putExtra("id", item.getId());
        // Started for a result so the detail screen can report a status change back to
        // onActivityResult.
        startActivityForResult(intent, REQUEST_CHECK_ORDER_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result whose isOrderStatusChange extra is true triggers a reload; a missing
        // intent or extra defaults to no reload.
        if(requestCode == REQUEST_CHECK_ORDER_DETAIL && resultCode == Activity.RESULT_OK){
            if(data != null){
                boolean isOrderStatusChange = data.getBooleanExtra("isOrderStatusChange", false);
                if(isOrderStatusChange){//订单状态发生改变
                    showProgressView();
                    // Forcing refresh mode makes the reload replace the list instead of appending
                    // a second copy of every order.
                    mRefreshing = true;
                    loadData();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        mRefreshing = true;
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_network_error:
                showProgressView();
                // mRefreshing stays false here, and appending is enough because the error view
                // only appears while the list is empty.
                loadData();
                break;
        }
    }
}
