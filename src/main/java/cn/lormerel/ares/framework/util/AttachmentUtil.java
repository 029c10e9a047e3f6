package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * File-type icons of attachments, as bitmaps; the icon of a name comes from the mail module's
 * AttachmentUtil.
 */
public class AttachmentUtil {

    private static AttachmentUtil sInstance;

    private final Context mContext;

    public static synchronized AttachmentUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AttachmentUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    private AttachmentUtil(Context context) {
        mContext = context;
    }

    /**
     * The icon of the file's type; with {@code small} it is decoded at half size.
     */
    public Bitmap getAttachmentIcon(String fileName, boolean small) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = small ? 2 : 1;
        return BitmapFactory.decodeResource(mContext.getResources(),
                cn.lormerel.ares.mail.util.AttachmentUtil.getFileIconResIdByName(fileName), options);
    }
}
