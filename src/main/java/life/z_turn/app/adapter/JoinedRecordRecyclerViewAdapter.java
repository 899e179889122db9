/*
 * Binds a list of joined records into event cards, each showing the record's event with its title,
 * an optional avatar and tag, a status label, the start time and a 16:9 image. Every row uses the
 * same card type, with no footer. onBindViewHolder first resets the status colour, then picks the
 * status text from the event's status code, and finally may replace both text and colour when the
 * event starts within the next hour, so later steps override earlier ones. A click passes the
 * whole record, not its event, to the listener.
 */
package life.z_turn.app.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import life.z_turn.app.R;
import life.z_turn.app.entity.JoinedRecordEntity;
import life.z_turn.app.entity.SimpleEventEntity;
import life.z_turn.app.util.DisplayUtil;
import life.z_turn.app.util.StringUtil;

/**
 * {@link RecyclerView.Adapter} that can display a {@link JoinedRecordEntity} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class JoinedRecordRecyclerViewAdapter extends RecyclerView.Adapter<JoinedRecordRecyclerViewAdapter.ViewHolder> {

    private final List<JoinedRecordEntity> mValues;
    private final OnListFragmentInteractionListener mListener;
    private final Context mContext;

    private final int mImageWidthPixels;
    private final int mImageHeightPixels;

    public JoinedRecordRecyclerViewAdapter(Context context, List<JoinedRecordEntity> items,
                                           OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;

        // The width is the display width less 40 dp, and each ViewHolder applies it in its
        // constructor.
        mImageWidthPixels = DisplayUtil.getDisplayWidthPixels(context) - DisplayUtil.dip2px(context, 40.0F);
        // Uses 16:9 with integer division, so a width of 1000 px gives a height of 562 px.
        mImageHeightPixels = mImageWidthPixels * 9 / 16;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_joined_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        // mItem is read when the click happens, so the listener gets the record last bound to this
        // reused holder.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        // Each record must carry an event, since every field shown below is read from it.
        SimpleEventEntity simpleEvent = holder.mItem.getEvent();
        holder.mTextTitle.setText(simpleEvent.getTitle());

        // Both branches set visibility so a reused holder does not keep an avatar or tag from an
        // earlier row.
        if (StringUtil.isNotEmpty(simpleEvent.getAvatarUrl())) {
            holder.mImgAvatar.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(simpleEvent.getAvatarUrl()).into(holder.mImgAvatar);
        } else {
            holder.mImgAvatar.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(simpleEvent.getTag())) {
            holder.mTextTag.setVisibility(View.VISIBLE);
            holder.mTextTag.setText(simpleEvent.getTag());
        } else {
            holder.mTextTag.setVisibility(View.GONE);
        }

        // Resets the status colour to color_5 on every bind. The in-progress case and the
        // starting-soon check both switch it to colorAccent, and a reused holder would otherwise
        // keep that colour. Context.getColor exists from API 23 (M); older versions go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.mTextStatus.setTextColor(mContext.getColor(R.color.color_5));
        } else {
            holder.mTextStatus.setTextColor(ContextCompat.getColor(mContext, R.color.color_5));
        }

        // Codes 0 to 3 get their own labels, and any other code, including a negative one, falls
        // to default and shows the closed label. Only code 1 also changes the colour.
        switch (simpleEvent.getStatusType()) {
            case 0: //0: not start
                holder.mTextStatus.setText("未开始");
                break;
            case 1: //1: in progress
                holder.mTextStatus.setText("进行中");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.mTextStatus.setTextColor(mContext.getColor(R.color.colorAccent));
                } else {
                    holder.mTextStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                }
                break;
            case 2: //2: ended
                holder.mTextStatus.setText("已结束");
                break;
            case 3: // 3: canceled
                holder.mTextStatus.setText("已取消");
                break;
            default: //default: closed
                holder.mTextStatus.setText("已关闭");
                break;
        }

        Date startTime = simpleEvent.getStartTime();
        // With no start time, the time text is hidden and the status chosen by the switch stays.
        if (startTime != null) {
            holder.mTextStartTime.setVisibility(View.VISIBLE);

            // The pattern gives month.day, the weekday, the AM/PM marker and a 12-hour clock,
            // using names for the Chinese locale. A new formatter is built on each bind.
            SimpleDateFormat format = new SimpleDateFormat("MM.dd E a hh:mm", Locale.CHINA);
            holder.mTextStartTime.setText(format.format(startTime));

            // Check if the event is starting in one hour.
            // If true, change the status text to 即将开始 with highlight of colorAccent
            Date date = new Date();
            // 3600000 ms is one hour. A start 30 minutes from now gives a gap of 1800000, within
            // the limit, so the label is replaced whatever the status code is. A start time equal
            // to or before now fails after() and leaves the status unchanged.
            if (startTime.after(date) && startTime.getTime() - date.getTime() <= 3600000L) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.mTextStatus.setTextColor(mContext.getColor(R.color.colorAccent));
                } else {
                    holder.mTextStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                }
                holder.mTextStatus.setText("即将开始");
            }
        } else {
            holder.mTextStartTime.setVisibility(View.GONE);
        }

        // With no URL, the default drawable is loaded directly so a reused card does not keep the
        // previous event's image.
        if (StringUtil.isNotEmpty(simpleEvent.getImgUrl())) {
            Picasso.with(mContext).load(simpleEvent.getImgUrl()).
                    placeholder(R.drawable.default_img_16_9).
                    error(R.drawable.default_img_16_9).into(holder.mImgEvent);
        } else {
            Picasso.with(mContext).load(R.drawable.default_img_16_9).
                    into(holder.mImgEvent);
        }
    }

    @Override
    public int getItemCount() {
        // One row per record; this adapter adds no footer row.
        return mValues.size();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(JoinedRecordEntity record);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImgEvent;
        public final TextView mTextTitle;
        public final TextView mTextCreator;
        public final TextView mTextStartTime;
        public final TextView mTextStatus;
        public final TextView mTextTag;
        public final CircleImageView mImgAvatar;

        public JoinedRecordEntity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImgEvent = (ImageView) view.findViewById(R.id.image_event_card);
            // reset the image size
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mImgEvent.getLayoutParams();
            // The cast requires the event image's parent in fragment_joined_record to be a
            // FrameLayout. Its size is then replaced with the adapter's 16:9 dimensions.
            layoutParams.width = mImageWidthPixels;
            layoutParams.height = mImageHeightPixels;
            mImgEvent.setLayoutParams(layoutParams);

            mTextTitle = (TextView) view.findViewById(R.id.text_event_title);
            mTextCreator = (TextView) view.findViewById(R.id.text_nick_name);
            mTextStartTime = (TextView) view.findViewById(R.id.text_start_time);
            mTextStatus = (TextView) view.findViewById(R.id.text_event_status);
            mTextTag = (TextView) view.findViewById(R.id.text_event_tag);
            mImgAvatar = (CircleImageView) view.findViewById(R.id.img_profile_avatar);
        }
    }
}
