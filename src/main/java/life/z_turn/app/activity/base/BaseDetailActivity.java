package life.z_turn.app.activity.base;

import android.os.Bundle;
import android.view.View;

import life.z_turn.app.R;

/**
 * A base activity with detail page for some common functions including:
 *  show progress view and set it to visible
 *  hide progress view and set the main detail view to visible
 *  show network error view in case of network error
 *
 * All the sub classes should implement setLayoutResId() to provide
 * the layout res id to use with setContentView() in onCreate().
 */
abstract public class BaseDetailActivity extends BaseActivity {

    protected View mLayoutDetail;
    protected View mLayoutProgress;
    protected View mLayoutNetworkError;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be set before setupToolbar() and initView(), since findViewById()
        // returns null until the activity has content.
        setContentView(setLayoutResId());
        setupToolbar();
        initView();
    }

    private void initView(){
        mLayoutDetail = findViewById(R.id.layout_detail_container);
        mLayoutProgress = findViewById(R.id.layout_progress_bar);
        mLayoutNetworkError = findViewById(R.id.layout_network_error);
    }

    /**
     * Show progress bar and hide the main detail view.
     */
    protected void showProgressView(){
        // Each show method assumes initView() found all three views. A layout missing any of the
        // three ids makes these calls throw NullPointerException.
        if(mLayoutDetail.getVisibility() == View.VISIBLE){
            mLayoutDetail.setVisibility(View.GONE);
        }
        if(mLayoutNetworkError.getVisibility() == View.VISIBLE){
            mLayoutNetworkError.setVisibility(View.GONE);
        }
        // Only a GONE view is made visible, so one left INVISIBLE stays hidden. The same holds in
        // the other two methods.
        if(mLayoutProgress.getVisibility() == View.GONE){
            mLayoutProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide progress bar and show the main detail view.
     */
    protected void hideProgressView(){
        if(mLayoutProgress.getVisibility() == View.VISIBLE){
            mLayoutProgress.setVisibility(View.GONE);
        }
        if(mLayoutNetworkError.getVisibility() == View.VISIBLE){
            mLayoutNetworkError.setVisibility(View.GONE);
        }
        if(mLayoutDetail.getVisibility() == View.GONE){
            mLayoutDetail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide progress bar and show the network error view.
     * Please call this method in case of network error.
     */
    protected void showNetworkErrorView(){
        if(mLayoutProgress.getVisibility() == View.VISIBLE){
            mLayoutProgress.setVisibility(View.GONE);
        }
        if(mLayoutDetail.getVisibility() == View.VISIBLE){
            mLayoutDetail.setVisibility(View.GONE);
        }
        if(mLayoutNetworkError.getVisibility() == View.GONE){
            mLayoutNetworkError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the layout resource id. It is read once, in onCreate(), before any view lookup.
     */
    abstract protected int setLayoutResId();
}
