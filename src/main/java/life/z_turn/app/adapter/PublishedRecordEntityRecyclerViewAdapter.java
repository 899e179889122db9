/*
 * Binds a list of events to card rows in a RecyclerView, showing each event's title, an optional
 * publisher avatar, an optional tag and a 16:9 event image. The constructor computes the image
 * size once from the screen width, and each ViewHolder applies that size to its image view when it
 * is created. On every bind, the row's previous image request is cancelled and a placeholder is
 * shown. The event image is then loaded with Picasso only when the network type and a stored
 * preference allow it, and a row tap passes that row's current event to the listener, if any.
 */
package life.z_turn.app.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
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
import life.z_turn.app.util.NetworkUtil;
import life.z_turn.app.util.StringUtil;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SimpleEventEntity} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class PublishedRecordEntityRecyclerViewAdapter extends
        RecyclerView.Adapter<PublishedRecordEntityRecyclerViewAdapter.ViewHolder> {

    private final List<SimpleEventEntity> mValues;
    private final OnListFragmentInteractionListener mListener;
    private final Context mContext;
    /**
     * Set to the screen width less 40dp converted to pixels. It is fixed at construction, so a
     * later change in display width isn't picked up by holders.
     */
    private final int mImageWidthPixels;
    private final int mImageHeightPixels;

    public PublishedRecordEntityRecyclerViewAdapter(Context context,
                                                    List<SimpleEventEntity> items,
                                                    OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;
        mImageWidthPixels = DisplayUtil.getDisplayWidthPixels(context)
                - DisplayUtil.dip2px(context, 40);
        // Integer 16:9 height with the remainder dropped: a width of 1000 px gives 1000 * 9 / 16 =
        // 562 px.
        mImageHeightPixels = mImageWidthPixels * 9 /16;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.include_event_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // Reads holder.mItem at click time, so a recycled row reports the event it is currently
        // bound to; with a null listener taps do nothing.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        SimpleEventEntity eventEntity = holder.mItem;

        holder.mTextTitle.setText(eventEntity.getTitle());

        // The avatar view is made visible again whenever a URL exists, because a recycled row may
        // have hidden it for an earlier event.
        if (StringUtil.isNotEmpty(eventEntity.getAvatarUrl())) {
            holder.mImgAvatar.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(eventEntity.getAvatarUrl()).into(holder.mImgAvatar);
        } else {
            holder.mImgAvatar.setVisibility(View.GONE);
        }

        String tag = eventEntity.getTag();
        // As with the avatar, visibility is set in both branches, so a tag hidden for one event
        // doesn't stay hidden for the next.
        if (StringUtil.isNotEmpty(tag)) {
            holder.mTextTag.setVisibility(View.VISIBLE);
            holder.mTextTag.setText(tag);
        } else {
            holder.mTextTag.setVisibility(View.GONE);
        }

        // 用户配置根据网络起到优化加载图片的作用
        int networkType = NetworkUtil.getNetworkType(mContext);
        // A recycled row first drops the image of the event it showed before, so a row whose image
        // isn't loaded shows the placeholder. On a mobile connection the event image loads
        // whenever a URL is present.
        Picasso.with(mContext).cancelRequest(holder.mImgEvent);
        holder.mImgEvent.setImageResource(R.drawable.default_img_16_9);
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            if (StringUtil.isNotEmpty(eventEntity.getImgUrl())) {
                Picasso.with(mContext).load(eventEntity.getImgUrl()).into(holder.mImgEvent);
            }
        } else {
            // Off a mobile connection, the image loads only if the key_wifi_loading_img preference
            // is true. It defaults to false, so with no stored value those rows keep the
            // placeholder.
            boolean isAutoLoadImgOnWifiAvailable = PreferenceManager
                    .getDefaultSharedPreferences(mContext)
                    .getBoolean("key_wifi_loading_img", false);

            if (isAutoLoadImgOnWifiAvailable && StringUtil.isNotEmpty(eventEntity.getImgUrl())) {
                Picasso.with(mContext).load(eventEntity.getImgUrl()).into(holder.mImgEvent);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Receives the event of a clicked list item.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SimpleEventEntity eventEntity);
    }

    /**
     * An inner, non-static class, so it reads the adapter's image width and height, which the
     * constructor has already set.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImgEvent;
        public final TextView mTextTitle;
        public final TextView mTextCreator;
        public final TextView mTextTag;
        public final CircleImageView mImgAvatar;

        public SimpleEventEntity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImgEvent = (ImageView) view.findViewById(R.id.image_event_card);
            // The cast requires the image view's parent in include_event_item to be a FrameLayout;
            // otherwise creating the holder throws ClassCastException.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImgEvent.getLayoutParams();
            layoutParams.width = mImageWidthPixels;
            layoutParams.height = mImageHeightPixels;
            mImgEvent.setLayoutParams(layoutParams);

            mTextTitle = (TextView) view.findViewById(R.id.text_event_title);
            mTextCreator = (TextView) view.findViewById(R.id.text_nick_name);
            mTextTag = (TextView) view.findViewById(R.id.text_event_tag);
            mImgAvatar = (CircleImageView) view.findViewById(R.id.img_profile_avatar);
        }
    }
}
