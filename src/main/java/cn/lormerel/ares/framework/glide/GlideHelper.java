/*
 * Builds Glide requests for string paths and files, applies shared disk-cache, placeholder and
 * error settings, and loads the result into an ImageView or a SimpleTarget. Most public display
 * methods call a private builder, and each builder starts from one of the loadImage overloads. The
 * isShowLog flag is read when a builder is created, so it must be set before the request is built.
 * The class also clears Glide's disk and memory caches, each on the thread that call requires. It
 * reports the size of the image_cache folder, converts drawables to PNG bytes and passes pause and
 * resume on to Glide.
 */
package cn.lormerel.ares.framework.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.util.FileUtil;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 图片加载辅助类
 */

public class GlideHelper {

    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static GlideHelper instance;

    public static GlideHelper getInstance() {
        if(instance == null)
            instance = new GlideHelper();
        return instance;
    }

    /**
     * False by default, so builders attach a null listener until setShowLog(true) is called.
     */
    private boolean isShowLog = false;


    /**
     * Every string-based request starts here; Glide.with(context) ties the request to that
     * context's lifecycle.
     */
    private DrawableTypeRequest<String> loadImage(Context context,String path){
        return Glide.with(context).load(path);
    }

    /**
     * 加载图片(显示缩略图并加载)
     * @param oldPath    缩略图
     * @param zoomPath   完整图
     * @param simpleTarget  回调
     */
    public void loadImageThumbnailRequest(Context context,ImageView imageView,String oldPath,String zoomPath,SimpleTarget<GlideDrawable> simpleTarget){
        // Although named zoomRequest, this loads oldPath; Glide shows it as the thumbnail until
        // the zoomPath image arrives.
        DrawableRequestBuilder<String> zoomRequest= loadImage(context,oldPath);
        DrawableRequestBuilder<String> request = loadImage(context,zoomPath)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .thumbnail(zoomRequest);
        // The target is used only when it is non-null and imageView is null; in every other case
        // the image goes into imageView.
        if(simpleTarget!=null&&imageView==null)
            request.into(simpleTarget);
        else
            request.into(imageView);
    }


    public void loadUserHeadImage(Context context,ImageView imageView,Drawable d){
        // The drawable reaches the view as the placeholder, and the request is bound to the
        // application instance rather than to the given context.
        Glide.with(LormeRelApplication.getInstance())
                .load("")
                .placeholder(d)
                .into(imageView);
    }

    public void loadUserHeadImage(Context context,ImageView imageView,int resourceId){
        // Loads the resource id directly, without the default cache, placeholder or error
        // settings.
        Glide.with(LormeRelApplication.getInstance())
                .load(resourceId)
                .into(imageView);
    }

    public void loadUserHeadImage(Context context, final ImageView imageView, String path){
        // Uses the head-image defaults: the default head icon while loading and the generic
        // default image on error.
        DrawableRequestBuilder builder = getHeadImageWithDefaultBuilder(context, path);
        // Replaces the default transition with a fade in alpha from 0 to 1 over 500 ms, using an
        // accelerate interpolator.
        builder.animate(new ViewPropertyAnimation.Animator() {
            @Override
            public void animate(View view) {
                // Resets the view's alpha to full, so the fade is driven by the AlphaAnimation
                // alone.
                view.setAlpha(1f);
                //设置一个AlphaAnimation过度动画。动画提供了相当多的功能
                AlphaAnimation aa = new AlphaAnimation(0.0f,1.0f);
                //对于为什么设置渐变插值器，点进去源码查看,插值器翻译为Interpolator
                aa.setInterpolator(new AccelerateInterpolator());
                //setDuration长度0.5秒
                aa.setDuration(500);
                // The animation starts on the captured imageView; into(imageView) below makes it
                // the same view that Glide passes in.
                imageView.startAnimation(aa);
            }
        }).into(imageView);
    }

    public void displyImage(Context context, ImageView imageView, String path) {
        // dontAnimate drops any transition, so the loaded image replaces the placeholder at once.
        DrawableRequestBuilder builder = getImageWithDefaultBuilder(context, path).dontAnimate();
        builder.into(imageView);
    }

    /**
     * SOURCE caches only the original downloaded data, not resized results; a logging listener is
     * attached only while isShowLog is true.
     */
    private DrawableRequestBuilder<String> getHeadImageWithDefaultBuilder(Context context, String path) {
        return loadImage(context,path)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                //或者ALL ,DiskCacheStrategy.SOURCE:仅仅缓存原图
                .placeholder(R.mipmap.icon_default_head)
                //加载成功之前占位图
                .error(R.drawable.bg_image_default)
                //加载错误之后的错误图
                .listener(isShowLog?new GlideLoggingListener<>():null);//打印错误日志
    }

    /**
     * Same settings as the head-image builder, except that the placeholder is the generic default
     * image.
     */
    private DrawableRequestBuilder<String> getImageWithDefaultBuilder(Context context, String path) {
        return loadImage(context,path)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                //或者ALL ,DiskCacheStrategy.SOURCE:仅仅缓存原图
                .placeholder(R.drawable.bg_image_default)
                //加载成功之前占位图
                .error(R.drawable.bg_image_default)
                //加载错误之后的错误图
                .listener(isShowLog?new GlideLoggingListener<>():null);//打印错误日志
    }

    public void displyGifImage(Context context, ImageView imageView, String path) {
        // asGif in the builder makes this request decode the data as a GIF; unlike the other
        // builders, it attaches no logging listener.
        GifRequestBuilder<String> builder = getGifImageWithDefaultBuilder(context, path).dontAnimate();
        builder.into(imageView);
    }

    private GifRequestBuilder<String> getGifImageWithDefaultBuilder(Context context, String path) {
        return loadImage(context,path)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                //或者ALL ,DiskCacheStrategy.SOURCE:仅仅缓存原图
                .placeholder(R.drawable.bg_image_default)
                //加载成功之前占位图
                .error(R.drawable.bg_image_default);
        //加载错误之后的错误图
    }

    /**
     * File overload of loadImage, used by displyFileImage and getFileImageWithDefaultBuilder.
     */
    private DrawableTypeRequest<File> loadImage(Context context, File file) {
        return Glide.with(context).load(file);
    }

    private DrawableRequestBuilder<File> getFileImageWithDefaultBuilder(Context context, File path) {
        return loadImage(context,path)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                //或者ALL ,DiskCacheStrategy.SOURCE:仅仅缓存原图
                .placeholder(R.drawable.bg_image_default)
                //加载成功之前占位图
                .error(R.drawable.bg_image_default);
        //加载错误之后的错误图
    }

    public void displyFileImage(Context context, ImageView imageView, File file) {
        // Uses the bare file request, so the cache, placeholder and error settings of
        // getFileImageWithDefaultBuilder do not apply here.
        DrawableRequestBuilder builder = loadImage(context, file);
        builder.into(imageView);
    }

    public boolean isShowLog() {
        return isShowLog;
    }

    /**
     * Changes only builders created after this call; requests already built keep the listener they
     * were given.
     */
    public void setShowLog(boolean showLog) {
        isShowLog = showLog;
    }

    /**
     * 远程获取并加载图片到指定的simpleTarget,但不显示该图片
     * @param simpleTarget
     *             接收Bitmap的回调
     */
    public void loadAndSaveBitmap(Context context,String netPath,SimpleTarget<Bitmap> simpleTarget) {
        // asBitmap hands a decoded Bitmap to the target instead of setting a view, so nothing is
        // displayed.
        loadImage(context,netPath).asBitmap().into(simpleTarget);
    }

    /**
     * 清除图片磁盘缓存
     */
    public void clearImageDiskCache(final Context context) {
        try {
            // Glide's clearDiskCache must run off the main thread. On the main looper the work
            // moves to a new thread, and this method returns before the clearing finishes; on any
            // other thread it clears synchronously.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(context).clearDiskCache();
                    }
                }).start();
            } else {
                Glide.get(context).clearDiskCache();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除图片内存缓存
     */
    public void clearImageMemoryCache(Context context) {
        try {
            //只能在主线程执行 否则异常
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Glide.get(context).clearMemory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除所有图片缓存，包括内存缓存和磁盘缓存
     */
    public void clearImageAllCache(Context context) {
        String dir = context.getExternalCacheDir() + "/image_cache";
        // Runs in this order: Glide's disk clear (asynchronous when called from the main thread),
        // then the memory clear, then deletion of the image_cache folder under the external cache
        // directory.
        clearImageDiskCache(context);
        clearImageMemoryCache(context);
        FileUtil.deleteFolderFile(dir, true);
    }

    /**
     * 获取缓存大小
     */
    public long getCacheSize(Context context) {
        // Returns 0 if measuring throws. It measures image_cache under the internal cache
        // directory, which is the folder name that GlideSettingModule gives Glide's disk cache.
        long size = 0;
        try {
            String dir = context.getCacheDir() + "/image_cache";
            size = FileUtil.getFolderSize(new File(dir));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * drawable转 byte[]
     * @param drawable
     * @return
     */
    private byte[] drawableToBytes(Drawable drawable) {
        // Converts in two steps: the drawable is first drawn into a Bitmap, then that bitmap is
        // encoded as PNG.
        Bitmap bitmap = drawableToBitmap(drawable);
        return bitmapToBytes(bitmap);
    }

    public byte[] bitmapToBytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality value of 100.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        // Precondition: the drawable needs a positive intrinsic width and height, or createBitmap
        // throws. Non-opaque drawables get ARGB_8888 to keep alpha, while opaque ones get RGB_565
        // at 2 bytes per pixel, so a 100x100 bitmap takes 20,000 bytes instead of 40,000.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // draw paints within the drawable's current bounds, so the bounds are set here to make it
        // fill the whole bitmap.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public void onResume(Context context) {
        // Restarts the requests that onPause paused for this context's request manager.
        Glide.with(context).resumeRequests();
    }

    public void onPause(Context context) {
        // Pauses in-progress requests for this context's request manager until onResume is called.
        Glide.with(context).pauseRequests();
    }

}
