/*
 * Binds a list of orders to RecyclerView rows, one inflated fragment_order row per entry.
 * onCreateViewHolder inflates a row, and its ViewHolder looks up the five text views once.
 * onBindViewHolder then fills those views from the order at that position: the total with a
 * currency label chosen by price type, the unit price and quantity, the creation time, and a
 * status label with its colour. A tap on a row hands that row's current order to the listener
 * given at construction, if one was given.
 */
package life.z_turn.app.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import life.z_turn.app.R;
import life.z_turn.app.entity.SimpleOrderEntity;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SimpleOrderEntity} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class OrderRecyclerViewAdapter extends RecyclerView.Adapter<OrderRecyclerViewAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy, and getItemCount and onBindViewHolder read it
     * live, so edits to it show once the adapter is notified.
     */
    private final List<SimpleOrderEntity> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Resolves the currency label strings and status colours while binding.
     */
    private final Context mContext;

    public OrderRecyclerViewAdapter(Context context,
                                    List<SimpleOrderEntity> items,
                                    OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot gives the row the parent's layout params but leaves
        // attaching it to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // The listener reads holder.mItem at click time instead of capturing the order, so a
        // recycled row reports whichever order it was last bound to; a null listener makes taps do
        // nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        SimpleOrderEntity order = holder.mItem;

        // Price type 0 labels the total with the coin string and type 1 with the RMB string, so a
        // total of 120 with type 1 reads as 合计：120 followed by the RMB label. %d needs getTotalFee
        // to return an integral type. Any other price type sets no text here.
        switch (holder.mItem.getPriceType()) {
            case 0:
                holder.mTotalFee.setText(String.format(Locale.CHINA,"合计：%d %s",
                        holder.mItem.getTotalFee(),
                        mContext.getString(R.string.price_type_coin)));
                break;
            case 1:
                holder.mTotalFee.setText(String.format(Locale.CHINA,"合计：%d %s",
                        order.getTotalFee(),
                        mContext.getString(R.string.price_type_rmb)));
                break;
        }
        holder.mOrderName.setText(order.getName());
        // Shows unit price times quantity, so price 30 and quantity 2 give "30 x 2"; both getters
        // must return integral types for %d.
        holder.mTextPriceQuantity.setText(String.format(Locale.CHINA, "%d x %d",
                order.getPrice(),
                order.getQuantity()));

        // A new formatter is built on every bind; the pattern gives year-month-day, then 24-hour
        // time to the second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA);
        holder.mTextCreatedAt.setText(simpleDateFormat.format(order.getCreatedAt()));

        // Status 0 (unpaid) is drawn in the accent colour, and statuses 1 to 5 (paid, cancelled,
        // processing, completed, closed) in color_5. A status outside 0–5 leaves both the label
        // text and its colour unchanged.
        switch (order.getStatusType()) {
            case 0:
                holder.mTextOrderStatus.setText("未支付");
                // Context.getColor exists only from API 23 (M); older devices get the same colour
                // through ContextCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    holder.mTextOrderStatus.setTextColor(mContext.getColor(R.color.colorAccent));
                else
                    holder.mTextOrderStatus.setTextColor(ContextCompat.getColor(mContext,
                            R.color.colorAccent));
                break;
            case 1:
                holder.mTextOrderStatus.setText("已支付");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    holder.mTextOrderStatus.setTextColor(mContext.getColor(R.color.color_5));
                else
                    holder.mTextOrderStatus.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_5));
                break;
            case 2:
                holder.mTextOrderStatus.setText("已取消");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    holder.mTextOrderStatus.setTextColor(mContext.getColor(R.color.color_5));
                else
                    holder.mTextOrderStatus.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_5));
                break;
            case 3:
                holder.mTextOrderStatus.setText("处理中");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    holder.mTextOrderStatus.setTextColor(mContext.getColor(R.color.color_5));
                else
                    holder.mTextOrderStatus.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_5));
                break;
            case 4:
                holder.mTextOrderStatus.setText("已完成");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    holder.mTextOrderStatus.setTextColor(mContext.getColor(R.color.color_5));
                else
                    holder.mTextOrderStatus.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_5));
                break;
            case 5:
                holder.mTextOrderStatus.setText("已关闭");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    holder.mTextOrderStatus.setTextColor(mContext.getColor(R.color.color_5));
                else
                    holder.mTextOrderStatus.setTextColor(ContextCompat.getColor(mContext,
                            R.color.color_5));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Receives the order of a clicked list item.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SimpleOrderEntity item);
    }

    /**
     * Caches the row's views so that binding doesn't repeat findViewById; mItem is reassigned on
     * every bind and is what the click listener reports.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTotalFee;
        public final TextView mOrderName;
        public final TextView mTextPriceQuantity;
        public final TextView mTextCreatedAt;
        public final TextView mTextOrderStatus;
        public SimpleOrderEntity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mOrderName = (TextView) view.findViewById(R.id.text_order_name);
            mTotalFee = (TextView) view.findViewById(R.id.text_order_total_fee);
            mTextPriceQuantity = (TextView) view.findViewById(R.id.text_price_quantity);
            mTextCreatedAt = (TextView) view.findViewById(R.id.text_created_at);
            mTextOrderStatus = (TextView) view.findViewById(R.id.text_order_status);
        }
    }
}
