/*
 * Configures Glide when it is built: applyOptions sizes the disk and memory caches.
 * registerComponents routes GlideUrl models to an OkHttp loader and AvatarInfo models to
 * AvatarLoader, whose fetcher downloads the avatar.
 */
package cn.lormerel.ares.framework.glide;

import android.content.Context;

import cn.lormerel.ares.framework.glide.extension.avatar.AvatarInfo;
import cn.lormerel.ares.framework.glide.extension.avatar.AvatarLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Glide module that sets up the disk cache, the memory cache, OkHttp network loading and the
 * avatar loader.
 */
public class GlideSettingModule implements GlideModule {

    //虚拟机最大内存(KB)
    int MEMORY_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory()/1024);
    //获得虚拟机最大内存
    int maxMemory = (int) Runtime.getRuntime().maxMemory();
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 300 * 1024 * 1024 = 314,572,800 bytes, kept in the image_cache folder under the app's
        // internal cache directory.
        int diskCacheSize = 300 * 1024 * 1024;//分配300M空间，用于磁盘缓存
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "image_cache", diskCacheSize));
        // maxMemory is in bytes, so a 256 MB heap gives an LRU cache of 33,554,432 bytes (32 MB).
        builder.setMemoryCache(new LruResourceCache(maxMemory/8));//分配内存缓存，缓存中最大内存是虚拟机最大内存的1/8
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        //使用OkHttp加载网络图片
        glide.register(GlideUrl.class,InputStream.class, new OkHttpUrlLoader.Factory());
        // Lets Glide accept AvatarInfo objects as load models; the loader turns each one into an
        // AvatarFetcher.
        glide.register(AvatarInfo.class, InputStream.class, new AvatarLoader.Factory());
    }
}
