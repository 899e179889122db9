/*
 * Binds a ranking list to RecyclerView rows, showing each entry's place, avatar, name and income.
 * The place comes from the list position, so the list must already be in ranking order. Avatars
 * load through Picasso from a derived small-avatar URL, falling back to a bundled default image. A
 * row tap passes the row's current entry to the listener, if any.
 */
package life.z_turn.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import life.z_turn.app.R;
import life.z_turn.app.entity.RankingEntity;
import life.z_turn.app.util.StringUtil;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RankingEntity} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class RankingEntityRecyclerViewAdapter extends RecyclerView.Adapter<RankingEntityRecyclerViewAdapter.ViewHolder> {

    private final List<RankingEntity> mValues;
    private final OnListFragmentInteractionListener mListener;

    /**
     * Assigned only in the constructor and used as Picasso's context when loading avatars.
     */
    private Context mContext;

    public RankingEntityRecyclerViewAdapter(Context context,
                                            List<RankingEntity> items,
                                            OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_ranking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        // The listener reads holder.mItem when clicked, so a recycled row reports its current
        // entry; a null listener ignores taps.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        RankingEntity rankingEntity = holder.mItem;

        // Ranks are 1-based, so position 0 shows "1". The value is concatenated into a String
        // because setText with an int would be treated as a string resource id.
        holder.mTextNumber.setText("" + (position + 1));

        String avatarUrl = rankingEntity.getAvatarUrl();
        if (StringUtil.isNotEmpty(avatarUrl)) {
            // The small variant is requested by appending _smallavatar to the stored URL, so a URL
            // ending in /a.jpg becomes one ending in /a.jpg_smallavatar.
            avatarUrl += "_smallavatar";
            Picasso.with(mContext).load(avatarUrl).into(holder.mImgAvatar);
            Picasso.with(mContext).load(avatarUrl)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .into(holder.mImgAvatar);
        } else {
            // With no URL, the default avatar is still loaded through Picasso, which replaces
            // whatever image a recycled row last held.
            Picasso.with(mContext).load(R.drawable.default_avatar).into(holder.mImgAvatar);
        }

        // An empty username shows a fixed fallback nickname instead.
        if (StringUtil.isEmpty(rankingEntity.getUsername()))
            holder.mTextNickname.setText("无名氏童鞋");
        else
            holder.mTextNickname.setText(rankingEntity.getUsername());
        // Converted to a String for the same reason as the rank, so the income isn't taken as a
        // resource id.
        holder.mTextIncome.setText("" + rankingEntity.getIncome());

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Receives the ranking entry of a clicked list item.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(RankingEntity rankingEntity);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTextNumber;
        public final CircleImageView mImgAvatar;
        public final TextView mTextNickname;
        public final TextView mTextIncome;
        public RankingEntity mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTextNumber = (TextView) view.findViewById(R.id.text_number);
            mImgAvatar = (CircleImageView) view.findViewById(R.id.img_profile_avatar);
            mTextNickname = (TextView) view.findViewById(R.id.text_nick_name);
            mTextIncome = (TextView) view.findViewById(R.id.text_income);
        }
    }
}
