/*
 * Binds a list of gift summaries into card rows that show name, price, price type, an optional tag
 * and a 16:9 image, optionally followed by one footer row after the last gift. The image size is
 * computed once in the constructor and applied by each item holder. getItemCount and
 * getItemViewType both read hasBottomView, which decides whether the footer exists and at which
 * position. onBindViewHolder applies the stored visibility to the footer, or fills a gift card and
 * wires a click that passes the bound gift to the listener.
 */
package life.z_turn.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.entity.SimpleGiftEntity;
import life.z_turn.app.util.DisplayUtil;
import life.z_turn.app.util.StringUtil;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SimpleGiftEntity} and makes a call to the
 * specified {@link OnGiftListFragmentInteractionListener}.
 */
public class GiftRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int BOTTOM_VIEW_TYPE = 1;
    private boolean hasBottomView = false;
    /**
     * Starts as VISIBLE, so the footer shows as soon as hasBottomView(true) adds it, unless
     * setBottomViewVisibility changes it first.
     */
    private int mBottomViewVisibility = View.VISIBLE;

    private List<SimpleGiftEntity> mValues;
    private final OnGiftListFragmentInteractionListener mListener;
    private Context mContext;

    private final int mImageWidthPixels;
    private final int mImageHeightPixels;

    public GiftRecyclerViewAdapter(Context context, List<SimpleGiftEntity> items,
                                   OnGiftListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;

        // The width is the display width less 40 dp. Each ViewHolder reads it through the
        // enclosing adapter, so it must be set before any holder is created.
        mImageWidthPixels = DisplayUtil.getDisplayWidthPixels(context) - DisplayUtil.dip2px(context, 40.0F);
        // Uses 16:9 with integer division, so a width of 720 px gives 6480 / 16 = 405 px.
        mImageHeightPixels = mImageWidthPixels * 9 / 16;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // A footer is inflated only while hasBottomView is still true; otherwise a gift card is
        // inflated.
        if (viewType == BOTTOM_VIEW_TYPE && hasBottomView) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_no_more_gift, parent, false);
            view.setVisibility(mBottomViewVisibility);
            holder = new BottomViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_gift, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == BOTTOM_VIEW_TYPE) {
            // The stored visibility is reapplied here because setBottomViewVisibility neither
            // touches existing views nor notifies the adapter.
            holder.itemView.setVisibility(mBottomViewVisibility);
        } else {
            final ViewHolder itemHolder = (ViewHolder) holder;
            itemHolder.mItem = mValues.get(position);
            itemHolder.mTextName.setText(itemHolder.mItem.getName());
            itemHolder.mTextPrice.setText(itemHolder.mItem.getPrice() + "");

            SimpleGiftEntity gift = itemHolder.mItem;
            // Only 0 selects the coin label. Any other value, not just the one meant for rmb, gets
            // the rmb label.
            if (gift.getPriceType() == 0) { //coin
                itemHolder.mTextPriceType.setText(R.string.price_type_coin);
            } else { //rmb
                itemHolder.mTextPriceType.setText(R.string.price_type_rmb);
            }

            // Both branches set visibility because holders are reused and would otherwise keep an
            // earlier gift's tag.
            if (StringUtil.isNotEmpty(gift.getTag())) {
                itemHolder.mTextTag.setVisibility(View.VISIBLE);
                itemHolder.mTextTag.setText(gift.getTag());
            } else {
                itemHolder.mTextTag.setVisibility(View.GONE);
            }

            // With no URL, the default drawable is loaded explicitly so a reused card does not
            // show the previous gift's image.
            if (StringUtil.isNotEmpty(gift.getImgUrl())) {
                Picasso.with(mContext).load(gift.getImgUrl()).
                        placeholder(R.drawable.default_img_16_9).
                        error(R.drawable.default_img_16_9).into(itemHolder.mImageGift);
            } else {
                Picasso.with(mContext).load(R.drawable.default_img_16_9).into(itemHolder.mImageGift);
            }

            // The listener reads mItem when the click happens, so it reports the gift last bound
            // to this holder.
            itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onGiftListFragmentInteraction(itemHolder.mItem);
                    }
                }
            });
        }
    }

    public void hasBottomView(boolean hasBottom) {
        hasBottomView = hasBottom;
    }

    public void setBottomViewVisibility(int visibility) {
        mBottomViewVisibility = visibility;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer, so an empty list with the footer enabled yields exactly one
        // row, the footer.
        return hasBottomView ? mValues.size() + 1 : mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last gift is the footer. With 3 gifts, position 3 is the
        // footer and positions 0 to 2 are cards.
        return hasBottomView && position == mValues.size() ? BOTTOM_VIEW_TYPE : 0;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnGiftListFragmentInteractionListener {
        void onGiftListFragmentInteraction(SimpleGiftEntity gift);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageGift;
        public final TextView mTextName;
        public final TextView mTextPrice;
        public final TextView mTextPriceType;
        public final TextView mTextTag;
        public SimpleGiftEntity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mImageGift = (ImageView) view.findViewById(R.id.image_gift_card);
            // The cast requires the gift image's parent in fragment_gift to be a FrameLayout; the
            // image then takes the adapter's 16:9 size.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImageGift.getLayoutParams();
            layoutParams.width = mImageWidthPixels;
            layoutParams.height = mImageHeightPixels;
            mImageGift.setLayoutParams(layoutParams);

            mTextName = (TextView) view.findViewById(R.id.text_gift_name);
            mTextPrice = (TextView) view.findViewById(R.id.text_gift_price);
            mTextPriceType = (TextView) view.findViewById(R.id.text_gift_price_type);
            mTextTag = (TextView) view.findViewById(R.id.text_gift_tag);
        }
    }

    public class BottomViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public BottomViewHolder(View view) {
            super(view);
            mView = view;
        }
    }
}
