/*
 * Glide model loader that turns each AvatarInfo into a new AvatarFetcher; the requested width and
 * height are not passed on.
 */
package cn.lormerel.ares.framework.glide.extension.avatar;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class AvatarLoader implements ModelLoader<AvatarInfo, InputStream> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(AvatarInfo model, int width, int height) {
        return new AvatarFetcher(model);
    }

    /**
     * Registered in GlideSettingModule. Each build call returns a new loader that holds no state,
     * and teardown has nothing to release.
     */
    public static class Factory implements ModelLoaderFactory<AvatarInfo, InputStream> {

        @Override
        public ModelLoader<AvatarInfo, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new AvatarLoader();
        }

        @Override
        public void teardown() {

        }

    }
}
