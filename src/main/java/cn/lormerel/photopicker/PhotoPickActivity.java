/*
 * Hosts a photo picker that swaps a grid fragment and a pager fragment in one container, and holds
 * the selection list and limits the fragments share. A grid click calls addPhotoPagerFragment,
 * which copies the grid's current photos into mCurPhotoPaths before it creates the pager. The
 * pager then reads that list back through getCurPhotoPaths, and previewSelectedPhotos does the
 * same with a copy of the selection. toggleSelected and fullImageSelected change the selection,
 * then notify whichever fragment references are non-null. sendSelectedPhotos, justSendThisPhoto
 * and cancel end the activity with a result, and the first two put a photo list under
 * "SELECTED_PHOTOS".
 */
package cn.lormerel.photopicker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.lormerel.photopicker.entity.Photo;

import java.util.ArrayList;

/**
 * 此Activity只负责容器Fragment的切换与各个Fragment之间的通讯，有关UI方面就放在Fragment中处理。
 * <p>
 * 向Activity中传递参数：
 * 1、ACTION_MAX_SELECTED_LIMIT 用来指定最大选择多少图片，默认为6
 * 2、IS_SHOW_FULL_IMAGE_CHECKBOX,用来指定是否显示‘原图’复选框
 * 3、BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO、BUNDLE_KEY_MOST_RECENT_PHOTO 用来直接查看最近选择的图片
 */
public class PhotoPickActivity extends FragmentActivity {
    // 向Activity传递参数时用，指定最大选择图片数量
    public static final String ACTION_MAX_SELECTED_LIMIT = "max_selected_limit";
    // 最大选择图片数量
    public static int maxSelectedLimit;
    // 是否显示‘原图’CheckBox
    public static boolean mIsShowFullImageCheckbox = false;
    /**
     * Used as the key both for the launching intent extra and for the saved-state bundle;
     * ACTION_MAX_SELECTED_LIMIT is used the same way.
     */
    public static final String IS_SHOW_FULL_IMAGE_CHECKBOX = "is_show_full_image_checkbox";
    // 最大选择图片数量，默认为6
    public static final int DEFAULT_MAX_SELECTED_LIMIT = 6;
    // 用来应对屏幕旋转时保存用户选择的图片数据
    private static final String BUNDLE_KEY_SELECTED_PATHS = "BUNDLE_KEY_SELECTED_PATHS";
    // 用来应对屏幕旋转时保存选择事件Fragment实例
    private static final String GRID_PICK_FRAGMENT = "GRID_PICK_FRAGMENT";
    private static final String PAGER_PICK_FRAGMENT = "PAGER_PICK_FRAGMENT";

    // 这两个字段用来直接查看最近选择的图片。
    // 记录是否查看最近选择的照片
    private boolean viewMostRecentPhoto;
    public static final String BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO = "BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO";
    /**
     * Read only when viewMostRecentPhoto is true, and handed straight to
     * PagerPickFragment.newInstance.
     */
    private Photo mostRecentPhoto;
    public static final String BUNDLE_KEY_MOST_RECENT_PHOTO = "BUNDLE_KEY_MOST_RECENT_PHOTO";

    // 用来存储当前Fragment对应的列表中的图片，通过调用getCurPhotoPaths传递给PagerPickFragment实现滑动切换
    private ArrayList<Photo> mCurPhotoPaths;
    // 存储用户选择的图片，注意：用户每次选择图片后，都必须移除或者加入这个保存数据。
    ArrayList<Photo> selectedPhotoList;

    /**
     * Kept so that selection changes can be forwarded to the visible fragment and so the shown
     * fragment can be saved; pagerFragment is reset to null whenever the back stack is popped.
     */
    private GridPickFragment gridPickFragment;
    private PagerPickFragment pagerFragment;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // 在实例化Fragment之前就要把选择图片的列表初始化
        selectedPhotoList = new ArrayList<>();
        // 设置布局文件
        setContentView(R.layout.photopick_main_activity);
        // 初始化 照片最大选择数量，是否显示‘原图’CheckBox
        maxSelectedLimit = getIntent().getIntExtra(ACTION_MAX_SELECTED_LIMIT, DEFAULT_MAX_SELECTED_LIMIT);
        mIsShowFullImageCheckbox = getIntent().getBooleanExtra(IS_SHOW_FULL_IMAGE_CHECKBOX, false);
        // 是否直接查看最近选择的照片
        viewMostRecentPhoto = getIntent().getBooleanExtra(BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO, false);

        // Chooses the starting screen: the pager opened directly on one photo, or the grid. Only
        // the grid path can later push the pager onto the back stack.
        if (viewMostRecentPhoto) {
            // 取出最近选择的照片，并查找已存在的PagerPickFragment
            mostRecentPhoto = (Photo) getIntent().getSerializableExtra(BUNDLE_KEY_MOST_RECENT_PHOTO);
            // Looks up by tag first, so that after recreation the fragment restored by the
            // FragmentManager is reused instead of a second one being added.
            setPagerFragment((PagerPickFragment) getSupportFragmentManager().findFragmentByTag(PAGER_PICK_FRAGMENT));
            if (getPagerFragment() == null) {
                setPagerFragment(PagerPickFragment.newInstance(this, mostRecentPhoto));

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, getPagerFragment(), PAGER_PICK_FRAGMENT)
                        .commit();
                // Runs the commit now, so the fragment is attached before onCreate returns.
                getSupportFragmentManager().executePendingTransactions();
            }
        } else {
            setGridPickFragment((GridPickFragment) getSupportFragmentManager().findFragmentByTag(GRID_PICK_FRAGMENT));
            if (getGridPickFragment() == null) {
                setGridPickFragment(new GridPickFragment());
                getSupportFragmentManager().beginTransaction().replace(R.id.container, getGridPickFragment(), GRID_PICK_FRAGMENT).commit();
                getSupportFragmentManager().executePendingTransactions();
            }
        }



        // 在Activity被销毁后又重新启动时（屏幕旋转），把选择照片的列表、最大照片选择数量、是否显示‘原图’CheckBox从Bundle中取出。
        if (savedInstance != null) {
            // Replaces the empty list created at the top. Adapters such as GridImageItemAdapter
            // ask this activity through isPhotoSelected on each bind, so they see the restored
            // list.
            selectedPhotoList = (ArrayList<Photo>) savedInstance.getSerializable(BUNDLE_KEY_SELECTED_PATHS);
            // Overrides the intent value read above with the one saved before destruction.
            maxSelectedLimit = savedInstance.getInt(ACTION_MAX_SELECTED_LIMIT);
            mIsShowFullImageCheckbox = savedInstance.getBoolean(IS_SHOW_FULL_IMAGE_CHECKBOX);
            // 这里主要确定显示了哪种Fragment
            gridPickFragment = (GridPickFragment) getSupportFragmentManager().getFragment(savedInstance, GRID_PICK_FRAGMENT);
            // These overwrite the references found by tag. onSaveInstanceState calls putFragment
            // only for non-null references, so a fragment that was not shown comes back as null
            // here.
            pagerFragment = (PagerPickFragment) getSupportFragmentManager().getFragment(savedInstance, PAGER_PICK_FRAGMENT);
        }
    }

    // Bundle保存三个数据，当前选择的图片列表，最大选择数量，和是否显示‘原图’CheckBox
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the whole selection as a Serializable, which needs Photo to be serializable.
        outState.putSerializable(BUNDLE_KEY_SELECTED_PATHS, selectedPhotoList);
        outState.putInt(ACTION_MAX_SELECTED_LIMIT, maxSelectedLimit);
        outState.putBoolean(IS_SHOW_FULL_IMAGE_CHECKBOX, mIsShowFullImageCheckbox);
        // 保存当前显示的是哪个fragment，这样当前状态恢复的时候，显示的就是那个Fragment。
        // 否则的话，就会导致当Activity销毁并恢复的过程中，显示的是列表页面
        if (gridPickFragment != null) {
            // Saves only the fragments currently referenced, so onCreate can tell which screen was
            // showing.
            getSupportFragmentManager().putFragment(outState, GRID_PICK_FRAGMENT, gridPickFragment);
        }
        if (pagerFragment != null) {
            getSupportFragmentManager().putFragment(outState, PAGER_PICK_FRAGMENT, pagerFragment);
        }
    }

    // 获取当前Fragment对应的图片数据列表
    public ArrayList<Photo> getCurPhotoPaths() {
        // Stays null until addPhotoPagerFragment or previewSelectedPhotos has run.
        return mCurPhotoPaths;
    }

    // 设置当前Fragment对应的图片数据列表，切换到PagerPickFragment之前需要调用
    private void setCurPhotoPaths(ArrayList<Photo> curPhotoPaths) {
        mCurPhotoPaths = curPhotoPaths;
    }

    /**
     * 切换到滑动浏览图片的PagerPickFragment
     *
     * @param beginIndex 从哪一个图片开始显示
     */
    public void addPhotoPagerFragment(int beginIndex) {
        // 先把当前Fragment对应的图片列表保存下来
        ArrayList<Photo> curPhotoPaths = new ArrayList<>();
        // Copies the grid's list, so a later change to the grid's data does not change the list
        // the pager is paging through; the Photo objects themselves are shared.
        curPhotoPaths.addAll(getGridPickFragment().getCurPhotoPaths());
        setCurPhotoPaths(curPhotoPaths);

        // beginIndex is a position in the copied list. addToBackStack lets Back or popBackStack
        // return to the grid.
        setPagerFragment(PagerPickFragment.newInstance(this, beginIndex));
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, getPagerFragment(), PAGER_PICK_FRAGMENT)
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * 预览选中的图片
     */
    public void previewSelectedPhotos() {
        // Copies the selection, so unselecting inside the pager does not shrink its own list: with
        // 3 selected, unchecking one leaves the pager at 3 pages while selectedPhotoList drops to
        // 2.
        ArrayList<Photo> previewPhotoPaths = new ArrayList<>();
        previewPhotoPaths.addAll(selectedPhotoList);
        setCurPhotoPaths(previewPhotoPaths);
        setPagerFragment(PagerPickFragment.newInstance(this, 0));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, getPagerFragment(), PAGER_PICK_FRAGMENT)
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * 从Fragment回退到GridPickFragment中
     */
    public void popBackStack() {
        // Clears pagerFragment so later toggles no longer notify a fragment that is being removed.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            setPagerFragment(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: first leave the pager, then close the directory popup, and only then
        // finish. When the pager was opened directly from the intent there is no back stack entry
        // and the grid is null, so Back finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            setPagerFragment(null);
        } else if (getGridPickFragment() != null && getGridPickFragment().directoryPopWinShowing()) {
            getGridPickFragment().toggleDirectoryPopupWindow();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 获取已选中照片的数量
     */
    public int selectedPhotoCount() {
        return selectedPhotoList.size();
    }

    /**
     * 用户点击CheckBox时被调用
     * 此方法把photo加入或移除已选中照片列表，并且通知各个Fragment
     */
    public void toggleSelected(Photo photo) {
        if (selectedPhotoList.contains(photo)) {
            // 已选中则移除，如果是高清，在移除后还要取消 高清
            if (photo.isFullImage())
                photo.setFullImage(false);
            // The full-image flag is cleared before removal, so a photo selected again later
            // starts without it.
            selectedPhotoList.remove(photo);
        } else {
            // The limit is checked only when adding; with the default 6 and 6 photos selected, a
            // toast appears and nothing is added. Both fragments are still notified afterwards.
            if (selectedPhotoList.size() >= maxSelectedLimit) {
                // 已达到最大选择数量，提示用户
                Toast.makeText(this, String.format(getString(R.string.photo_pick_limit_hint), maxSelectedLimit),
                        Toast.LENGTH_SHORT).show();
            } else {
                // 未选中则添加
                selectedPhotoList.add(photo);
            }
        }
        // 现在已经是最新状态了，通知GridPickFragment和PagerPickFragment更新相关内容
        if (getGridPickFragment() != null) {
            getGridPickFragment().notifySelectedPhotoChanged();
        }
        if (getPagerFragment() != null) {
            getPagerFragment().notifySelectedPhotoChanged();
        }
    }

    /**
     * 点击原图CheckBox或对话框中"原图"时被调用，此处需要注意的是，此方法一定还要先判断图片是否被选中
     *
     * @param photo 图片
     */
    public void fullImageSelected(Photo photo) {
        // 未被选中先添加进已选择图片列表，否则的话修改其全图状态
        if (!selectedPhotoList.contains(photo)) {
            // The flag is set before toggleSelected, so the photo enters the list already marked
            // as full image.
            photo.setFullImage(true);
            toggleSelected(photo);
        } else {
            // 已经在已选中列表中，所以就修改它的全图状态
            for (Photo seletePhoto : selectedPhotoList) {
                // Matches by path rather than by reference, so the flag flips on the list's own
                // entry even when photo is a different object for the same file.
                if (seletePhoto.getPath().equals(photo.getPath())) {
                    if (seletePhoto.isFullImage()) {
                        seletePhoto.setFullImage(false);
                    } else {
                        seletePhoto.setFullImage(true);
                    }
                }
            }
        }
        if (getPagerFragment() != null) {
            getPagerFragment().notifySelectedPhotoChanged();
        }
    }

    /**
     * 选择完毕后发送选中的照片，此方法中需要：
     * 1、把选中的照片添加到Intent
     * 2、把setResult(RESULT_OK)设置返回码
     * 3、结束此Activity
     */
    public void sendSelectedPhotos() {
        Intent intent = new Intent();
        // The caller reads the result under "SELECTED_PHOTOS" as a serializable ArrayList of
        // Photo.
        intent.putExtra("SELECTED_PHOTOS", selectedPhotoList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 只发送当前这一张照片
     */
    public void justSendThisPhoto(Photo photo) {
        // Ignores selectedPhotoList; the result always holds exactly this one photo.
        Intent intent = new Intent();
        ArrayList<Photo> photoList = new ArrayList<Photo>();
        photoList.add(photo);
        intent.putExtra("SELECTED_PHOTOS", photoList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 点击回退按钮，取消选择照片，此时需要：
     * 1、设置返回的状态码setResult(RESULT_CANCELED);
     * 2、结束此Activity
     */
    public void cancel() {
        // Returns no data intent, only the cancel code.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 判断当前照片是否已经被选中
     */
    public boolean isPhotoSelected(Photo photo) {
        return selectedPhotoList.contains(photo);
    }

    /**
     * 判断当期那照片是否已经被标识为高清图
     *
     * @param photo 照片
     * @return 是否为高清图
     */
    public boolean isPhotoFullImageSelected(Photo photo) {
        // True only when some selected entry has the same path and its flag set; an unselected
        // photo always gives false.
        boolean isFullImage = false;
        for (Photo seletePhoto : selectedPhotoList) {
            if (seletePhoto.getPath().equals(photo.getPath()) && seletePhoto.isFullImage()) {
                isFullImage = true;
            }
        }
        return isFullImage;
    }

    public GridPickFragment getGridPickFragment() {
        return gridPickFragment;
    }

    public void setGridPickFragment(GridPickFragment gridPickFragment) {
        this.gridPickFragment = gridPickFragment;
    }

    public PagerPickFragment getPagerFragment() {
        return pagerFragment;
    }

    public void setPagerFragment(PagerPickFragment pagerFragment) {
        this.pagerFragment = pagerFragment;
    }
}
