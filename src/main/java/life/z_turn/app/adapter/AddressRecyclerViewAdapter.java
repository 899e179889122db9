/*
 * Binds a list of addresses to rows showing the consignee, phone, address and a default tag. A row
 * click is forwarded to the listener with the address currently bound to that row. Rows are
 * inflated from one layout and recycled. Each bind refreshes the holder's item, texts, tag
 * visibility and click listener.
 */
package life.z_turn.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.entity.AddressEntity;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AddressEntity} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class AddressRecyclerViewAdapter extends RecyclerView.Adapter<AddressRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, not copied, so after changing it the caller must
     * notify this adapter.
     */
    private final List<AddressEntity> mValues;
    private final OnListFragmentInteractionListener mListener;

    public AddressRecyclerViewAdapter(List<AddressEntity> items,
                                      OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so that the row's layout params are built for it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_address, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound item because the click listener reads holder.mItem when
        // clicked. It therefore reports whatever address the recycled row shows at that moment.
        holder.mItem = mValues.get(position);
        holder.mTextConsigneeName.setText(holder.mItem.getConsignee());
        holder.mTextPhone.setText(holder.mItem.getPhone());
        holder.mTextAddress.setText(holder.mItem.getAddress());
        // isDefault 1 marks the default address; every other value hides the tag.
        if (holder.mItem.getIsDefault() == 1) {
            holder.mTextDefault.setVisibility(View.VISIBLE);
        } else {
            // GONE is set as well as VISIBLE because a recycled row may still show the tag from
            // its previous address.
            holder.mTextDefault.setVisibility(View.GONE);
        }

        // A new listener replaces the old one on every bind. With a null listener a click does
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
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Receives the address of a clicked list item.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(AddressEntity item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextConsigneeName;
        public final TextView mTextPhone;
        public final TextView mTextAddress;
        public final TextView mTextDefault;
        /**
         * This is null until the first bind and is replaced on every rebind.
         */
        public AddressEntity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTextConsigneeName = (TextView) view.findViewById(R.id.text_consignee_name);
            mTextPhone = (TextView) view.findViewById(R.id.text_phone);
            mTextAddress = (TextView) view.findViewById(R.id.text_address);
            mTextDefault = (TextView) view.findViewById(R.id.text_default_address);
        }
    }
}
