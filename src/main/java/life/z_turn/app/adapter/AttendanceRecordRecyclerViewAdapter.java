/*
 * Shows attendance records as rows of event title and check-in time, and forwards a row click with
 * the bound record to the listener. Each bind sets the holder's record and formats the time with a
 * fixed pattern. It also attaches a fresh click listener that reads the record from the holder at
 * click time.
 */
package life.z_turn.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import life.z_turn.app.R;
import life.z_turn.app.entity.AttendanceRecordEntity;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AttendanceRecordEntity} and makes a call
 * to the specified {@link OnListFragmentInteractionListener}.
 */
public class AttendanceRecordRecyclerViewAdapter extends RecyclerView.Adapter<AttendanceRecordRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, not copied, so after changing it the caller must
     * notify this adapter.
     */
    private final List<AttendanceRecordEntity> mValues;
    private final OnListFragmentInteractionListener mListener;

    public AttendanceRecordRecyclerViewAdapter(List<AttendanceRecordEntity> items,
                                               OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout here is fragment_attendance_record. The parent is passed only for layout
        // params, and RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_attendance_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTextEventTitle.setText(holder.mItem.getTitle());
        // Locale.CHINA keeps the output the same whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // The pattern gives a four-digit year, a two-digit month and day, then a 24-hour clock
        // with minutes, all zero padded. A new formatter is built for every row bound.
        holder.mTextCreatedAt.setText(format.format(holder.mItem.getCreatedAt()));

        // The listener is replaced on every bind, and with a null listener a click does nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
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
     * Receives the attendance record of a clicked list item.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(AttendanceRecordEntity item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextEventTitle;
        public final TextView mTextCreatedAt;
        /**
         * This is set on each bind, so after recycling it matches the row's text.
         */
        public AttendanceRecordEntity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTextEventTitle = (TextView) view.findViewById(R.id.text_event_title);
            mTextCreatedAt = (TextView) view.findViewById(R.id.text_created_at);
        }
    }
}
