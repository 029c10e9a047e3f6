/*
 * Feeds a pager with one full-size image view per photo. A page is created when the pager asks for
 * it, filled by Glide from the photo's file path, and removed from the container when the pager
 * drops it.
 */
package cn.lormerel.photopicker.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import cn.lormerel.photopicker.PagerPickFragment;
import cn.lormerel.photopicker.PhotoPickActivity;
import cn.lormerel.photopicker.entity.Photo;

/**
 * Full-screen pages of photos for the pager of the photo picker.
 */
public class PhotoPagerAdapter extends PagerAdapter {
    private final PhotoPickActivity activity;
    private final List<Photo> photos;
    private final PagerPickFragment fragment;

    public PhotoPagerAdapter(PhotoPickActivity activity, List<Photo> photos, PagerPickFragment fragment) {
        this.activity = activity;
        this.photos = photos;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the ImageView itself, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Glide is bound to the activity, so its loads follow the activity's lifecycle; the image
        // is read from the file at the photo's path.
        Glide.with(activity).load(new File(photos.get(position).getPath())).into(imageView);
        // The page view is attached to the container here, before being returned as the page
        // object.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the same view that instantiateItem added for this position.
        container.removeView((View) object);
    }
}
