/*
 * Shows a full-screen, swipeable gallery of the images passed in the intent extras, with one
 * ImageBrowseFragment page per PicUrls entry, opening at the requested position. The pager adapter
 * stores each page's fragment in an array indexed by position. The page-change callback keeps the
 * current position and the "n/total" counter in step. The save button looks up the current
 * position's fragment and passes its ImageView to saveImg. saveImg writes the shown drawable into
 * the photo directory and reports the result with a toast.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.fragment.ImageBrowseFragment;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.constant.GlobalConstants;
import cn.lormerel.ares.framework.model.PicUrls;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.tencent.mars.xlog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览器
 */
public class ImageBrowserActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    public static final String TAG = "ImageBrowserActivity";
    /**
     * Callers must supply a parcelable list of PicUrls under the list key and the index of the
     * first page under the position key.
     */
    public static final String BUNDLE_KEY_IMAGE_LIST = "bundle_key_images_list";
    public static final String BUNDLE_KEY_POSITION = "bundle_key_position";
    private ViewPager mImageViewPager;
    //图片计数
    private TextView mTextViewCount;
    //显示原图
    private Button mBtnShowOriginalimage;
    //保存图片
    private Button mSaveBtn;
    private ImageView mCurrentImageView;
    /**
     * Taken from the intent and then updated on every page selection; the save button uses it to
     * pick the fragment to save from.
     */
    private int mCurrentPostion = 0;
    /**
     * One slot per page position, filled as the pager instantiates or restores each page; a slot
     * stays null until the pager has built that page.
     */
    private ImageBrowseFragment[] mFragmentArray;
    private List<PicUrls> imgUrlList;

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        // The status bar is hidden here because this hook runs before the layout is inflated.
        SystemTool.hideStatusBar(this);
        return R.layout.activity_image_browser;
    }

    @Override
    protected void onBeforeSetContentLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void initView() {
        mImageViewPager = findViewById(R.id.pager);
        mTextViewCount = findViewById(R.id.tv_image_index);
        mBtnShowOriginalimage = findViewById(R.id.btn_original_image);
        mSaveBtn = findViewById(R.id.btn_save_image);
        // An alpha of 122 out of 255 leaves the save button's background about half transparent.
        mSaveBtn.getBackground().setAlpha(122);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        imgUrlList = new ArrayList<>();
        Bundle bundle = intent.getExtras();
        // The list extra is required here: its size sets the fragment array length and the page
        // counter.
        imgUrlList = bundle.getParcelableArrayList(BUNDLE_KEY_IMAGE_LIST);
        mCurrentPostion = bundle.getInt(BUNDLE_KEY_POSITION, 0);
        // There is one slot per image, so every adapter position, from 0 to size-1, has a place to
        // record its fragment.
        mFragmentArray = new ImageBrowseFragment[imgUrlList.size()];
        ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager());
        mImageViewPager.setAdapter(adapter);
        mImageViewPager.setCurrentItem(mCurrentPostion);
        // Called directly so the counter is right for the starting page, for example "3/5" for
        // position 2 of five images. This relies on initView having already assigned
        // mTextViewCount.
        onPageSelected(mCurrentPostion);
    }

    @Override
    public void setListener() {
        mImageViewPager.setOffscreenPageLimit(0);
        mImageViewPager.addOnPageChangeListener(this);
        mSaveBtn.setOnClickListener(view -> {
            // The slot stays null until the pager has built that page; in that case the click does
            // nothing.
            ImageBrowseFragment imageBrowseFragment = mFragmentArray[mCurrentPostion];
            if (imageBrowseFragment != null) {
                mCurrentImageView = imageBrowseFragment.getImageView();
                saveImg(mCurrentImageView);
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPostion = position;
        int count = imgUrlList.size();
        // With one image or none the counter is hidden; with five images at position 0 it reads
        // "1/5".
        if (count > 1) {
            mTextViewCount.setVisibility(View.VISIBLE);
            mTextViewCount.setText((position + 1) + "/" + count);
        } else {
            mTextViewCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * 将当前显示的图片保存到本地相册目录
     */
    private void saveImg(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            if (drawable instanceof GifDrawable) {
                try {
                    // 保存Gif图片
                    byte[] bytes = ((GifDrawable) drawable).getData();
                    FileUtil.byteArray2FileAndScanPhoto(this, bytes,
                            GlobalConstants.PHOTO_DEF_DIR, System.currentTimeMillis() + ".gif");
                    // 保存成功
                    ToastUtil.toast(getResources().getString(R.string.save_success));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.printErrStackTrace(TAG, e, "聊天图片浏览，保存图片失败");
                    // 保存失败
                    ToastUtil.toast(getResources().getString(R.string.save_fail));
                }
            } else if (drawable instanceof GlideBitmapDrawable) {
                // 保存非Gif图片（即Bitmap图片）
                Bitmap bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
                try {
                    // Unlike the GIF branch, the directory and file name are joined into a single
                    // path string here; 100 is the quality argument.
                    FileUtil.saveImageToSD(this, GlobalConstants.PHOTO_DEF_DIR + System.currentTimeMillis() + ".jpeg", bitmap, 100);
                    // 保存成功
                    ToastUtil.toast(getResources().getString(R.string.save_success));
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.printErrStackTrace(TAG, e, "聊天图片浏览，保存图片失败");
                    // 保存失败
                    ToastUtil.toast(getResources().getString(R.string.save_fail));
                }
            }
        } else {
            Log.e(TAG, "聊天图片浏览，保存图片失败，ImageView的Drawable为空或不是GlideBitmapDrawable类型");
            // 保存失败
            ToastUtil.toast(getResources().getString(R.string.save_fail));
        }
    }

    /**
     * Builds pages from imgUrlList and records every fragment it creates or restores in
     * mFragmentArray, so the save button can reach the visible image.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A null list gives zero pages instead of failing.
            return imgUrlList == null ? 0 : imgUrlList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each new page receives its single PicUrls entry under "bundle_key_images_url".
            ImageBrowseFragment imageBrowseFragment = new ImageBrowseFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_key_images_url", imgUrlList.get(position));
            imageBrowseFragment.setArguments(bundle);
            mFragmentArray[position] = imageBrowseFragment;
            return imageBrowseFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter can hand back a fragment restored from saved state without
            // calling getItem, so the array is refreshed here on every instantiation as well.
            Object item = super.instantiateItem(container, position);
            mFragmentArray[position] = (ImageBrowseFragment) item;
            return item;
        }
    }
}
