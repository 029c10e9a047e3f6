/*
 * Static entry points into the photo picker. Several overloads start PhotoPickActivity for a
 * result, optionally passing a selection limit and whether to show the full-size option as Intent
 * extras. showRecentPhotoTip asks the media store for the newest photo. If that photo was added
 * within the last 20 seconds and is newer than any photo already shown, it pops up a tip beside an
 * anchor view, and tapping the tip opens the picker in single-photo mode for that photo. The tip's
 * state lives in static fields shared by all calls, so at most one tip is pending. The tip closes
 * after 5 seconds or on tap, and otherwise follows the anchor as it moves.
 */
package cn.lormerel.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.photopicker.utils.MediaStoreHelper;
import cn.lormerel.photopicker.widget.MostRecentPhotoPopWin;

public class PhotoPick {

    public static final int PICK_PHOTO_REQUEST_CODE = 666;

    public static final String PICK_PHOTO_EXTRA_PHOTOS = "SELECTED_PHOTOS";

    public static Context sContext;

    /**
     * The one tip window. Null means no tip is pending, which is the only state in which
     * showRecentPhotoTip starts a new one.
     */
    private static MostRecentPhotoPopWin sMostRecentPopWin;
    /**
     * Last known screen position of the anchor, compared on each pre-draw to detect scrolling.
     */
    private static int sLastAnchorX;
    private static int sLastAnchorY;
    /**
     * Date-added, in seconds, of the last photo shown in a tip. It is kept across calls, so a
     * photo with the same date never triggers a second tip.
     */
    private static long sLastPhotoDate;

    private static int sXOffset;
    private static int sYOffset;

    /**
     * Set once the tip has been dismissed or timed out; it stops the scroll handler from showing
     * the tip again.
     */
    private static boolean sPopwinTimeout = false;

    /**
     * Seconds the tip stays up.
     */
    public static final long RECENT_PHOTO_SHOW_DURATION = 5;
    /**
     * Maximum age in seconds for a photo to count as recent.
     */
    public static final long MOST_RECENT_DELAY = 20;

    /**
     * Bound to the main looper so the timed dismissal runs on the UI thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
        sContext = context;
    }

    public static void trigerPhotoPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PhotoPickActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the two-argument form, plus the selection limit as an Intent extra.
     */
    public static void trigerPhotoPicker(Activity activity, int requestCode, int maxSelectedLimit) {
        Intent intent = new Intent(activity, PhotoPickActivity.class);
        intent.putExtra("max_selected_limit", maxSelectedLimit);//最大图片选择限制
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Started from the fragment, so the result is delivered to that fragment's onActivityResult.
     */
    public static void trigerPhotoPicker(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), PhotoPickActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void trigerPhotoPicker(Fragment fragment, int requestCode, int maxSelectedLimit) {
        Intent intent = new Intent(fragment.getContext(), PhotoPickActivity.class);
        intent.putExtra("max_selected_limit", maxSelectedLimit);//最大图片选择限制
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void trigerPhotoPicker(Fragment fragment, int requestCode, int maxSelectedLimit, boolean isShowFullImageCheckbox) {
        Intent intent = new Intent(fragment.getContext(), PhotoPickActivity.class);
        intent.putExtra("max_selected_limit", maxSelectedLimit);//最大图片选择限制
        intent.putExtra("is_show_full_image_checkbox", isShowFullImageCheckbox);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 检测最新的图片并且显示提示
     *
     * @param requestCode        在activity中startActivityForResult用
     */
    public static void showRecentPhotoTip(final FragmentActivity activity,
                                          final Fragment fragment,
                                          final View anchorView,
                                          final int requestCode,
                                          final boolean isShowFullImageChoosebox,
                                          int xOffset,
                                          int yOffset) {
        // While a tip is pending the call does nothing, and its new offsets are ignored.
        if (sMostRecentPopWin == null) {
            sMostRecentPopWin = null;
            sPopwinTimeout = false;
            sLastAnchorX = 0;
            sLastAnchorY = 0;
            // Offsets are kept in static fields because the scroll handler and the query callback
            // show the tip later.
            sXOffset = xOffset;
            sYOffset = yOffset;

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps that arrive after the tip was cleared.
                    if (sMostRecentPopWin != null) {
                        Intent intent = new Intent(activity, PhotoPickActivity.class);
                        intent.putExtra("is_show_full_image_checkbox", isShowFullImageChoosebox);
                        // The extras use the pager fragment's argument keys, marking single-photo
                        // mode and carrying the tip's photo.
                        intent.putExtra(PagerPickFragment.BUNDLE_KEY_VIEW_MOST_RECENT_PHOTO, true);
                        intent.putExtra(PagerPickFragment.BUNDLE_KEY_MOST_RECENT_PHOTO, sMostRecentPopWin.getPhoto());//最新的图片
                        // With a fragment the result returns to that fragment, otherwise to the
                        // activity.
                        if (fragment != null) {
                            fragment.startActivityForResult(intent, requestCode);
                        } else {
                            activity.startActivityForResult(intent, requestCode);
                        }
                        // Clearing the field after the launch lets the next call create a new tip.
                        if (sMostRecentPopWin != null) {
                            sMostRecentPopWin.dismiss();
                            sMostRecentPopWin = null;
                        }
                    }
                }
            };

            sMostRecentPopWin = new MostRecentPhotoPopWin(activity, anchorView, onClickListener);

            // Every dismissal marks the tip as timed out; the scroll handler saves and restores
            // the flag around its own dismiss.
            sMostRecentPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    sPopwinTimeout = true;
                }
            });

            // The position is recorded before the listener is added, so only later moves count as
            // scrolls.
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            sLastAnchorX = location[0];
            sLastAnchorY = location[1];

            anchorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int[] location1 = new int[2];
                    anchorView.getLocationOnScreen(location1);
                    // check scroll
                    if (sLastAnchorX != location1[0] || sLastAnchorY != location1[1]) {
                        sLastAnchorX = location1[0];
                        sLastAnchorY = location1[1];
                        if (sMostRecentPopWin != null && sMostRecentPopWin.getPhoto() != null) {
                            // Dismissing triggers the dismiss listener and sets the timeout flag,
                            // so the flag is saved first and restored before deciding to show again.
                            boolean popwinTimeout = sPopwinTimeout;
                            sMostRecentPopWin.dismiss();
                            sPopwinTimeout = popwinTimeout;
                            if (!sPopwinTimeout && !sMostRecentPopWin.isActivityFinishing()) {
                                sMostRecentPopWin.showUp(sXOffset, sYOffset);
                            }
                        }
                    }

                    // Returning true lets the draw go ahead.
                    return true;
                }
            });

            MediaStoreHelper.getMostRecentPhoto(activity, null, new MediaStoreHelper.MostRecentPhotoCallback() {
                @Override
                public void onResultCallback(Photo mostRecentPhoto) {
                    if (mostRecentPhoto != null && sMostRecentPopWin != null) {
                        // Divided by 1000 to match the seconds from getDateAdded. For example, at
                        // 1000 s a photo added at 985 s is 15 s old, within the 20 s window, and
                        // is shown only if 985 is later than sLastPhotoDate.
                        long currentMills = System.currentTimeMillis() / 1000;
                        long mostRecentPhotoDate = mostRecentPhoto.getDateAdded();
                        if (currentMills - mostRecentPhotoDate <= MOST_RECENT_DELAY && mostRecentPhotoDate > sLastPhotoDate) {
                            // Shows the tip only while the activity is not finishing; otherwise
                            // the field is cleared so a later call can start over.
                            if (sMostRecentPopWin != null && !sMostRecentPopWin.isActivityFinishing()) {
                                sLastPhotoDate = mostRecentPhotoDate;
                                sMostRecentPopWin.setPhoto(mostRecentPhoto);
                                sMostRecentPopWin.showUp(sXOffset, sYOffset);

                                // 5s dismiss
                                final MostRecentPhotoPopWin shownPopWin = sMostRecentPopWin;
                                sHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the tip was tapped or replaced within the 5 s, the
                                        // task does nothing; otherwise it marks the timeout, then
                                        // closes and clears the tip.
                                        if (sMostRecentPopWin != shownPopWin) {
                                            return;
                                        }
                                        sPopwinTimeout = true;
                                        if (sMostRecentPopWin != null) {
                                            sMostRecentPopWin.dismiss();
                                        }
                                        sMostRecentPopWin = null;
                                    }
                                }, RECENT_PHOTO_SHOW_DURATION * 1000);
                            } else {
                                sMostRecentPopWin = null;
                            }
                        } else {
                            // Each rejected result clears the field, so the next call can query
                            // again.
                            sMostRecentPopWin = null;
                        }
                    } else {
                        sMostRecentPopWin = null;
                    }
                }
            });
        }

    }

    /**
     * 检测最新的图片并且显示提示
     */
    public static void showRecentPhotoTip(final FragmentActivity activity,
                                          final View anchorView,
                                          final int requestCode,
                                          final boolean isShowFullImageChoosebox,
                                          int xOffset,
                                          int yOffset) {
        // Passing a null fragment makes a tap deliver the result to the activity.
        showRecentPhotoTip(activity, null, anchorView, requestCode, isShowFullImageChoosebox, xOffset, yOffset);
    }

    /**
     * 检测最新的图片并且显示提示
     */
    public static void showRecentPhotoTip(final Fragment fragment,
                                          final View anchorView,
                                          final int requestCode,
                                          final boolean isShowFullImageChoosebox,
                                          int xOffset,
                                          int yOffset) {
        // The fragment's activity hosts the window and the query, and the fragment receives the
        // result; the fragment must be attached, or getActivity returns null.
        showRecentPhotoTip(fragment.getActivity(), fragment, anchorView, requestCode, isShowFullImageChoosebox, xOffset, yOffset);
    }

}
