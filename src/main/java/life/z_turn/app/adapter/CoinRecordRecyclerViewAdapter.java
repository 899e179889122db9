package life.z_turn.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import life.z_turn.app.R;
import life.z_turn.app.entity.CoinRecordEntity;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CoinRecordEntity} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class CoinRecordRecyclerViewAdapter extends RecyclerView.Adapter<CoinRecordRecyclerViewAdapter.ViewHolder> {

    private final List<CoinRecordEntity> mValues;
    private final OnListFragmentInteractionListener mListener;
    private final Context mContext;

    /**
     * The list is kept by reference, not copied, so after changing it the caller must notify the
     * adapter.
     */
    public CoinRecordRecyclerViewAdapter(Context context, List<CoinRecordEntity> items, OnListFragmentInteractionListener listener) {
        mContext = context;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_coin_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored on the holder so the click listener reports the row bound now, not
        // the one bound when the holder was created.
        holder.mItem = mValues.get(position);
        holder.mTextDescription.setText(holder.mItem.getDescription());
        // Only types 0 and 1 set the points text. Any other type leaves the text from the holder's
        // previous row.
        if (holder.mItem.getType() == 0) { // Spend
            // For example, 20 points of type 0 shows "-20".
            holder.mTextPoints.setText("-" + holder.mItem.getPoints());
        } else if (holder.mItem.getType() == 1) { // Income
            holder.mTextPoints.setText("+" + holder.mItem.getPoints());
        }
        // Locale.CHINA keeps the output the same whatever the device locale is. HH gives a 24-hour
        // clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        holder.mTextCreatedAt.setText(format.format(holder.mItem.getCreatedAt()));
        // The balance label is a fixed prefix here, not a string resource.
        holder.mTextBalance.setText("余额：" + holder.mItem.getBalance());

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, row clicks do nothing.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CoinRecordEntity item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextDescription;
        public final TextView mTextPoints;
        public final TextView mTextBalance;
        public final TextView mTextCreatedAt;
        public CoinRecordEntity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTextDescription = (TextView) itemView.findViewById(R.id.text_description);
            mTextBalance = (TextView) itemView.findViewById(R.id.text_balance);
            mTextCreatedAt = (TextView) itemView.findViewById(R.id.text_created_at);
            mTextPoints = (TextView) itemView.findViewById(R.id.text_points);
        }
    }
}
