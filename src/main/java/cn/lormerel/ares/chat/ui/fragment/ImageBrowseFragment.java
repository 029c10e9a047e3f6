/*
 * Builds one full-fit ImageView per page and loads it through GlideHelper, choosing the source
 * once when the view is created.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.lormerel.ares.framework.glide.GlideHelper;
import cn.lormerel.ares.framework.model.PicUrls;

import java.io.File;

/**
 * One page of the image browser: shows the image of the PicUrls under "bundle_key_images_url",
 * the local file when it exists, else the url.
 */
public class ImageBrowseFragment extends Fragment {

    private ImageView mImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Without arguments, or without that entry, the page stays a blank ImageView.
        PicUrls picUrls = getArguments() == null ? null : (PicUrls) getArguments().getParcelable("bundle_key_images_url");
        if (picUrls != null) {
            String localPath = picUrls.getLocalPath();
            // The local file wins only if its path is set and the file still exists. Otherwise the
            // url is passed to GlideHelper as it is, even when it is null.
            if (localPath != null && new File(localPath).exists()) {
                GlideHelper.getInstance().displyFileImage(getContext(), mImageView, new File(localPath));
            } else {
                GlideHelper.getInstance().displyImage(getContext(), mImageView, picUrls.getUrl());
            }
        }
        return mImageView;
    }

    /**
     * Null until onCreateView has run.
     */
    public ImageView getImageView() {
        return mImageView;
    }
}
