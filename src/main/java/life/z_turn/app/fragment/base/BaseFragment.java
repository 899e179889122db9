/*
 * Gives list screens a shared frame: onCreateView inflates the layout a subclass names through
 * setLayoutResId, and onActivityCreated then finds a refresh layout, a RecyclerView and three
 * overlay panels in it, for progress, network error and empty data. Subclasses switch among four
 * view states with the show and hide methods, which need those lookups to have run first. A
 * subclass that starts a load keeps its Subscription in mSubscription so onDetach can cancel it.
 */
package life.z_turn.app.fragment.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import life.z_turn.app.R;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * 基类Fragment
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Root view returned by onCreateView; each of the other view fields below is looked up inside
     * it.
     */
    protected View mConvertView;
    protected View mLayoutProgress;
    protected View mLayoutNetworkError;
    protected View mLayoutEmptyData;
    protected RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mRefreshLayout;
    /** The list load still running, if any; subclasses keep it here when they start one. */
    protected Subscription mSubscription = Subscriptions.unsubscribed();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing the container still lets the root's layout parameters be
        // resolved against it.
        mConvertView = inflater.inflate(setLayoutResId(), container, false);
        return mConvertView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each subclass layout must carry all five ids; a missing one leaves its field null, and
        // the show and hide methods below would then throw on it.
        mRefreshLayout = (SwipeRefreshLayout) mConvertView.findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = (RecyclerView) mConvertView.findViewById(R.id.recycler_view);
        mLayoutProgress = mConvertView.findViewById(R.id.layout_progress_bar);
        mLayoutNetworkError = mConvertView.findViewById(R.id.layout_network_error);
        mLayoutEmptyData = mConvertView.findViewById(R.id.layout_empty_data);
    }

    /**
     * Calling unsubscribe on the initial already-unsubscribed value has no effect, so this also
     * works when no load was ever started.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // A load still running must not answer into a fragment without a context.
        mSubscription.unsubscribe();
    }

    /**
     * 设置布局文件资源
     * @return 布局文件资源id
     */
    protected abstract int setLayoutResId();

    /**
     * 显示正在刷新的图标
     */
    protected void setRefreshing(boolean refresh) {
        // The current state is read first, so setRefreshing is only called on the layout when the
        // wanted state differs from the shown one.
        if (refresh) {
            if (!mRefreshLayout.isRefreshing())
                mRefreshLayout.setRefreshing(true);
        } else {
            if (mRefreshLayout.isRefreshing()) {
                mRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * 隐藏数据加载控件
     */
    protected void hideProgressView() {
        // Content state: refresh layout and list visible, all three overlays gone. Each step only
        // moves between VISIBLE and GONE, so a view left INVISIBLE elsewhere fails both checks and
        // stays as it is.
        if (mRefreshLayout.getVisibility() == View.GONE)
            mRefreshLayout.setVisibility(View.VISIBLE);

        if (mRecyclerView.getVisibility() == View.GONE)
            mRecyclerView.setVisibility(View.VISIBLE);

        if (mLayoutProgress.getVisibility() == View.VISIBLE)
            mLayoutProgress.setVisibility(View.GONE);

        if (mLayoutEmptyData.getVisibility() == View.VISIBLE)
            mLayoutEmptyData.setVisibility(View.GONE);

        if (mLayoutNetworkError.getVisibility() == View.VISIBLE)
            mLayoutNetworkError.setVisibility(View.GONE);
    }

    /**
     * 显示正在加载中的空白提示
     */
    protected void showProgressView() {
        // Loading state: only the progress panel shows; the list and refresh layout are hidden, so
        // they take no touches during the load.
        if (mRefreshLayout.getVisibility() == View.VISIBLE)
            mRefreshLayout.setVisibility(View.GONE);

        if (mRecyclerView.getVisibility() == View.VISIBLE)
            mRecyclerView.setVisibility(View.GONE);

        if (mLayoutProgress.getVisibility() == View.GONE)
            mLayoutProgress.setVisibility(View.VISIBLE);

        if (mLayoutEmptyData.getVisibility() == View.VISIBLE)
            mLayoutEmptyData.setVisibility(View.GONE);

        if (mLayoutNetworkError.getVisibility() == View.VISIBLE)
            mLayoutNetworkError.setVisibility(View.GONE);
    }

    /**
     * 显示网络异常控件
     */
    protected void showNetworkErrorView() {
        // Error state: only the network error panel remains, with the list and refresh layout
        // gone.
        if (mRefreshLayout.getVisibility() == View.VISIBLE)
            mRefreshLayout.setVisibility(View.GONE);

        if (mRecyclerView.getVisibility() == View.VISIBLE)
            mRecyclerView.setVisibility(View.GONE);

        if (mLayoutProgress.getVisibility() == View.VISIBLE)
            mLayoutProgress.setVisibility(View.GONE);

        if (mLayoutEmptyData.getVisibility() == View.VISIBLE)
            mLayoutEmptyData.setVisibility(View.GONE);

        if (mLayoutNetworkError.getVisibility() == View.GONE)
            mLayoutNetworkError.setVisibility(View.VISIBLE);
    }

    /**
     * 显示空数据时的控件
     */
    protected void showEmptyDataView() {
        // Unlike the error state, the list and refresh layout stay visible next to the empty-data
        // panel, so the user can still pull to reload.
        if (mRefreshLayout.getVisibility() == View.GONE)
            mRefreshLayout.setVisibility(View.VISIBLE);

        if (mRecyclerView.getVisibility() == View.GONE)
            mRecyclerView.setVisibility(View.VISIBLE);

        if (mLayoutProgress.getVisibility() == View.VISIBLE)
            mLayoutProgress.setVisibility(View.GONE);

        if (mLayoutEmptyData.getVisibility() == View.GONE)
            mLayoutEmptyData.setVisibility(View.VISIBLE);

        if (mLayoutNetworkError.getVisibility() == View.VISIBLE)
            mLayoutNetworkError.setVisibility(View.GONE);
    }
}
