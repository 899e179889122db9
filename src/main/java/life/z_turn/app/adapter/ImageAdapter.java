/*
 * Pages a list of image URLs. Each page is a new full-size, centre-cropped ImageView that Picasso
 * fills asynchronously and that is added to the pager's container. The view itself serves as the
 * page key, and it is removed again when the pager discards the page.
 */
package life.z_turn.app.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import life.z_turn.app.R;

/**
 * {@link PagerAdapter} that shows one image per URL, loaded with Picasso.
 */
public class ImageAdapter extends PagerAdapter {

    /**
     * The caller's list is kept by reference, not copied. The caller appends to it and then calls
     * notifyDataSetChanged, so it must never be reassigned there.
     */
    private final List<String> mImgUrls;
    private final Context mContext;

    public ImageAdapter(Context context, List<String> imgUrls) {
        mContext = context;
        mImgUrls = imgUrls;
    }

    @Override
    public int getCount() {
        return mImgUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check works here because instantiateItem returns the very ImageView it added
        // as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The same 16:9 default image shows while the URL loads and again if the load fails.
        Picasso.with(mContext).load(mImgUrls.get(position))
                .placeholder(R.drawable.default_img_16_9)
                .error(R.drawable.default_img_16_9)
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view that the pager hands back undoes the addView done when the page was
        // created.
        container.removeView((View) object);
    }
}
