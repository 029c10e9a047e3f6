/*
 * Shows photos full-screen in a swipeable pager and lets the user check photos, toggle the
 * full-size option and send. It works in one of two modes fixed by its arguments. In list mode it
 * pages through the hosting PhotoPickActivity's current photo list from a start index, and reads
 * and changes the selection through that activity. In single mode it shows only the one photo
 * passed in and keeps the full-size flag on that photo object. onCreate picks the mode and builds
 * the adapter, onCreateView wires the views, and every page change or user action ends in
 * updateView, which redraws the title, send button, check box and size hint from the current
 * state.
 */
package cn.lormerel.photopicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.photopicker.adapter.PhotoPagerAdapter;
import cn.lormerel.photopicker.entity.Photo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

public class PagerPickFragment extends Fragment {

    public static final String BUNDLE_KEY_BEGININDEX = "BUNDLE_KEY_BEGININDEX";
    public static final String BUNDLE_KEY_MOST_RECENT_PHOTO = "BUNDLE_KEY_MOST_RECENT_PHOTO";
    public static final String BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO = "BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO";

    /**
     * Start page in list mode; it stays 0 in single mode, so the pager opens on the only page.
     */
    int beginIndex;
    boolean viewMostRecentPhoto;
    private List<Photo> mPhotoList;
    Photo mostRecentPhoto;

    /**
     * Index into mPhotoList of the page on screen; set from beginIndex, then from page-change
     * callbacks, and read by currentViewPhoto.
     */
    int currentIndex;

    PhotoPagerAdapter photoPagerAdapter;

    ViewPager photoViewPager;

    TextView topLeftHintTextView;
    TextView sendButton;
    TextView checkButton;
    TextView mChooseOriginalImg;

    ImageView backButton;
    Toolbar toolbar;

    TextView mGifSizeHint;

    /**
     * Only the start index goes into the arguments; onCreate fetches the list itself from the
     * hosting activity.
     */
    public static PagerPickFragment newInstance(Context context, int beginIndex) {
        PagerPickFragment fragment = new PagerPickFragment();

        Bundle argument = new Bundle();
        argument.putInt(BUNDLE_KEY_BEGININDEX, beginIndex);

        fragment.setArguments(argument);

        return fragment;
    }

    /**
     * The photo travels as a Serializable argument, and the boolean flag tells onCreate to ignore
     * the activity's list.
     */
    public static PagerPickFragment newInstance(Context context, Photo toViewPhoto) {
        PagerPickFragment fragment = new PagerPickFragment();

        Bundle argument = new Bundle();
        argument.putSerializable(BUNDLE_KEY_MOST_RECENT_PHOTO, toViewPhoto);
        argument.putBoolean(BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO, true);

        fragment.setArguments(argument);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to list mode when the flag is absent, as it is for fragments built from a start
        // index.
        viewMostRecentPhoto = getArguments().getBoolean(BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO, false);
        if (viewMostRecentPhoto) {
            mostRecentPhoto = (Photo) getArguments().getSerializable(BUNDLE_KEY_MOST_RECENT_PHOTO);
            // A fixed-size one-element list, so index 0 is the only valid page.
            mPhotoList = Arrays.asList(mostRecentPhoto);
        } else {
            mPhotoList = ((PhotoPickActivity) getActivity()).getCurPhotoPaths();
            beginIndex = getArguments().getInt(BUNDLE_KEY_BEGININDEX);
            // A missing list or an index past its end, e.g. beginIndex 5 with 5 photos, closes the
            // activity and returns before the adapter is built.
            if (mPhotoList == null || mPhotoList.size() <= beginIndex) {
                getActivity().finish();
                return;
            }
        }

        photoPagerAdapter = new PhotoPagerAdapter(getContext(), mPhotoList, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Covers the early exit in onCreate, where no adapter was built, by returning no view.
        if (photoPagerAdapter == null) {
            return null;
        }
        View contentView = inflater.inflate(R.layout.photopick_pager_fragment, container, false);

        photoViewPager = (ViewPager) contentView.findViewById(R.id.vp_photos);

        photoViewPager.setAdapter(photoPagerAdapter);
        photoViewPager.setOffscreenPageLimit(0);//ViewPager缓存长度
        photoViewPager.setCurrentItem(beginIndex);

        // setCurrentItem does not set currentIndex, so it is assigned here before updateView reads
        // it.
        currentIndex = beginIndex;

        photoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The index is updated before updateView, since updateView reads the current photo
                // through it.
                currentIndex = position;
                updateView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        topLeftHintTextView = (TextView) contentView.findViewById(R.id.title_tv);

        sendButton = (TextView) contentView.findViewById(R.id.send_tv);
        checkButton = (TextView) contentView.findViewById(R.id.check_btn);
        mChooseOriginalImg = (TextView) contentView.findViewById(R.id.tv_original_img);
        mGifSizeHint = (TextView) contentView.findViewById(R.id.gif_size_tv);
        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Which activity method runs depends only on the mode: cancel in single mode,
                // popBackStack in list mode.
                if (viewMostRecentPhoto) {
                    getContext().cancel();
                } else {
                    getContext().popBackStack();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In single mode the passed-in photo is always the one sent, whatever the
                // selection holds.
                if (viewMostRecentPhoto) {
                    getContext().justSendThisPhoto(mostRecentPhoto);
                } else {
                    int selectedCount = getContext().selectedPhotoCount();
                    if (selectedCount == 0) {
                        getContext().justSendThisPhoto(currentViewPhoto());//发送当前的照片
                    } else {
                        getContext().sendSelectedPhotos();//发送全部选择的照片
                    }
                }
            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换选择状态
                getContext().toggleSelected(currentViewPhoto());
            }
        });

        mChooseOriginalImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //切换是否是原图的状态
                if(viewMostRecentPhoto) {
                    if (mostRecentPhoto.isFullImage()) {
                        mostRecentPhoto.setFullImage(false);
                    } else {
                        mostRecentPhoto.setFullImage(true);
                    }
                } else {
                    getContext().fullImageSelected(currentViewPhoto());
                }
                updateView();
            }
        });

        updateView();
        return contentView;
    }

    /**
     * List.get throws if currentIndex is out of range; callers rely on onCreate having checked
     * beginIndex.
     */
    public Photo currentViewPhoto() {
        return mPhotoList.get(currentIndex);
    }

    public void updateView() {
        // GIFs get a size hint instead of the full-size option. Other photos show the option, with
        // their file size, only when the activity's static mIsShowFullImageCheckbox is set.
        if (currentViewPhoto().isGif()) {
            mChooseOriginalImg.setVisibility(View.GONE);
            mGifSizeHint.setVisibility(View.VISIBLE);
            // File.length() returns 0 for a missing file, which getReadableFileSize shows as "0".
            File imgFile = new File(currentViewPhoto().getPath());
            if (imgFile != null) {
                mGifSizeHint.setText(getContext().getString(R.string.gif_size, getReadableFileSize(imgFile.length())));
            } else {
                mGifSizeHint.setVisibility(View.GONE);
            }
        } else {
            mGifSizeHint.setVisibility(View.GONE);
            if (PhotoPickActivity.mIsShowFullImageCheckbox) {
                mChooseOriginalImg.setVisibility(View.VISIBLE);
                File imgFile = new File(currentViewPhoto().getPath());
                if (imgFile != null) {
                    mChooseOriginalImg.setText(getContext().getString(R.string.original_img, getReadableFileSize(imgFile.length())));
                } else {
                    mChooseOriginalImg.setVisibility(View.GONE);
                }
            } else {
                mChooseOriginalImg.setVisibility(View.GONE);
            }
        }

        if (viewMostRecentPhoto) {
            // Single mode always shows 1/1, keeps send enabled and hides the check button.
            String leftTopHint = "1/" + 1;
            topLeftHintTextView.setText(leftTopHint);

            sendButton.setText(R.string.complete);
            sendButton.setEnabled(true);

            checkButton.setVisibility(View.GONE);

            if (mostRecentPhoto.isFullImage()) {
                mChooseOriginalImg.setSelected(true);
            } else {
                mChooseOriginalImg.setSelected(false);
            }

        } else {
            int count = mPhotoList.size();
            // Position is shown one-based, e.g. index 2 of 7 photos reads 3/7.
            String leftTopHint = (currentIndex + 1) + "/" + count;
            topLeftHintTextView.setText(leftTopHint);

            int selectedCount = getContext().selectedPhotoCount();
            // With nothing checked, send is disabled. Otherwise the label gains the count against
            // the activity's static limit, e.g. (2/9) for 2 checked with a limit of 9.
            if (selectedCount == 0) {
                sendButton.setText(R.string.complete);
                sendButton.setEnabled(false);
            } else {
                String sendButtonText = getContext().getString(R.string.complete) + "(" + selectedCount + "/" + PhotoPickActivity.maxSelectedLimit + ")";
                sendButton.setText(sendButtonText);
                sendButton.setEnabled(true);
            }

            if (getContext().isPhotoSelected(currentViewPhoto())) {
                checkButton.setSelected(true);
            } else {
                checkButton.setSelected(false);
            }

            if (getContext().isPhotoFullImageSelected(currentViewPhoto())) {
                mChooseOriginalImg.setSelected(true);
            } else {
                mChooseOriginalImg.setSelected(false);
            }

        }

    }

    /**
     * Public hook that just redraws, for callers that change the selection.
     */
    public void notifySelectedPhotoChanged() {
        updateView();
    }

    /**
     * Narrows the return type so the activity's picking methods can be called without casts; if
     * the host is not a PhotoPickActivity, the cast throws.
     */
    @Override
    public PhotoPickActivity getContext() {
        return (PhotoPickActivity) getActivity();
    }

    /**
     * Picks the unit from the integer base-1024 log. For 1536 the log is about 1.06, so group 1
     * and 1536/1024 = 1.5, giving "1.5 KB"; 500 gives group 0 and "500 B". The pattern keeps at
     * most one decimal and adds thousands separators. Zero or negative sizes return "0" with no
     * unit, before log10 is reached.
     */
    public String getReadableFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

}
