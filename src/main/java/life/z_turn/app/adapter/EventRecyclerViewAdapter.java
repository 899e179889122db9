/*
 * Binds a list of event summaries into card rows, optionally followed by one footer row placed
 * after the last event. The constructor fixes a card image size once, and each item holder applies
 * it to its image. getItemCount and getItemViewType both read hasBottomView, so that flag decides
 * whether the footer exists and at which position. onBindViewHolder then either applies the stored
 * footer visibility or fills an event card and wires a click that passes the bound event to the
 * listener.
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.entity.SimpleEventEntity;
import life.z_turn.app.util.DisplayUtil;
import life.z_turn.app.util.StringUtil;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SimpleEventEntity} and makes a call to the
 * specified {@link OnEventListFragmentInteractionListener}.
 */
public class EventRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int BOTTOM_VIEW_TYPE = 1;
    private boolean hasBottomView = false;
    /**
     * Starts as GONE, so a footer added with hasBottomView(true) stays hidden until
     * setBottomViewVisibility makes it visible.
     */
    private int mBottomViewVisibility = View.GONE;

    private final int mImageWidthPixels;
    private final int mImageHeightPixels;

    private List<SimpleEventEntity> mValues;
    private final OnEventListFragmentInteractionListener mListener;
    private final Context mContext;

    public EventRecyclerViewAdapter(Context context, List<SimpleEventEntity> items, OnEventListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;

        // The image width is the display width less 40 dp as converted by DisplayUtil. It is set
        // here because every ViewHolder reads it in its own constructor.
        mImageWidthPixels = DisplayUtil.getDisplayWidthPixels(context) - DisplayUtil.dip2px(context, 40.0F);
        // Keeps a 16:9 ratio with integer division, so a width of 1000 px gives 9000 / 16 = 562 px
        // and the fraction is dropped.
        mImageHeightPixels = mImageWidthPixels * 9 / 16;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The footer layout is inflated only while the footer is enabled; any other case gets an
        // event card.
        if (viewType == BOTTOM_VIEW_TYPE && hasBottomView) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_no_more_data, parent, false);
            view.setVisibility(mBottomViewVisibility);
            holder = new BottomViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.include_event_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Visibility is reapplied on every bind because setBottomViewVisibility only stores the
        // value. A change appears once the footer is bound again.
        if (getItemViewType(position) == BOTTOM_VIEW_TYPE) {
            holder.itemView.setVisibility(mBottomViewVisibility);
        } else {
            final ViewHolder itemHolder = (ViewHolder)holder;
            itemHolder.mItem = mValues.get(position);
            // mItem is read when the click happens, so the listener gets whichever event was last
            // bound to this recycled holder.
            itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onEventListFragmentInteraction(itemHolder.mItem);
                    }
                }
            });

            SimpleEventEntity simpleEvent = itemHolder.mItem;
            itemHolder.mTextTitle.setText(simpleEvent.getTitle());

            // Both branches set visibility because holders are reused; without GONE here, a row
            // with no avatar would keep the avatar of an earlier row.
            if (StringUtil.isNotEmpty(simpleEvent.getAvatarUrl())) {
                itemHolder.mImgAvatar.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(simpleEvent.getAvatarUrl()).into(itemHolder.mImgAvatar);
            } else {
                itemHolder.mImgAvatar.setVisibility(View.GONE);
            }

            if (StringUtil.isNotEmpty(simpleEvent.getTag())) {
                itemHolder.mTextTag.setVisibility(View.VISIBLE);
                itemHolder.mTextTag.setText(simpleEvent.getTag());
            } else {
                itemHolder.mTextTag.setVisibility(View.GONE);
            }

            // The placeholder and error images are both the default 16:9 drawable. With no URL,
            // the default is loaded directly so a reused card does not keep the previous event's
            // image.
            if (StringUtil.isNotEmpty(simpleEvent.getImgUrl())) {
                Picasso.with(mContext).load(simpleEvent.getImgUrl()).
                        placeholder(R.drawable.default_img_16_9).
                        error(R.drawable.default_img_16_9).into(itemHolder.mImgEvent);
            } else {
                Picasso.with(mContext).load(R.drawable.default_img_16_9).
                        into(itemHolder.mImgEvent);
            }
        }
    }

    /**
     * Changes the row count, but the setter sends no change notification to the RecyclerView.
     */
    public void hasBottomView(boolean hasBottom) {
        hasBottomView = hasBottom;
    }

    public void setBottomViewVisibility(int visibility) {
        mBottomViewVisibility = visibility;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer, so an empty list with the footer enabled shows a single
        // footer row.
        return hasBottomView ? mValues.size() + 1 : mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index mValues.size(). With 5 events, positions 0 to 4 are cards and
        // position 5 is the footer.
        return hasBottomView && position == mValues.size() ? BOTTOM_VIEW_TYPE : 0;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnEventListFragmentInteractionListener {
        void onEventListFragmentInteraction(SimpleEventEntity event);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleEventEntity mItem;
        public final View mView;
        public final ImageView mImgEvent;
        public final TextView mTextTitle;
        public final TextView mTextCreator;
        public final TextView mTextTag;
        public final CircleImageView mImgAvatar;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImgEvent = (ImageView) view.findViewById(R.id.image_event_card);

            // Set image width and height
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImgEvent.getLayoutParams();
            // The cast requires the card image's parent in include_event_item to be a FrameLayout.
            // Its size is then replaced with the adapter's 16:9 dimensions.
            layoutParams.width = mImageWidthPixels;
            layoutParams.height = mImageHeightPixels;

            mImgEvent.setLayoutParams(layoutParams);

            mTextTitle = (TextView) view.findViewById(R.id.text_event_title);
            mTextCreator = (TextView) view.findViewById(R.id.text_nick_name);
            mTextTag = (TextView) view.findViewById(R.id.text_event_tag);

            mImgAvatar = (CircleImageView) view.findViewById(R.id.img_profile_avatar);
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
