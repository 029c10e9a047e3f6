/*
 * Resolves the app's storage directories, creates them when absent and returns their absolute
 * paths. Each public getter passes fixed folder names to one of the getOtherDir overloads. These
 * put the root folder under the home directory that getHomeDir picks and call mkdirs if the folder
 * does not exist, so looking up a path also creates it. getHomeDir reads the storage state again
 * on every call, so the same getter can return a different base after the card state changes.
 * getImageContentUri is a separate static helper that maps an image file to a MediaStore content
 * URI and adds a MediaStore row when the file has none.
 */
package cn.lormerel.ares.framework.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Builds and creates the app's storage directories under a "lormerel/" root, either on external
 * storage when it is mounted or in the app's private files directory otherwise.
 */
public class PathUtil {

    /**
     * Created on the first getInstance call. The class keeps no other state, so every call works
     * the same whichever instance runs it.
     */
    private static PathUtil instance;

    public static PathUtil getInstance() {
        if (instance == null) {
            instance = new PathUtil();
        }
        return instance;
    }

    public final static String LORMEREL_DIRECTORY = "lormerel/";

    public final static String LOG_DIRECTORY = "log/";                    //日志存放

    public final static String MAIL_DIRECTORY = "mail/";                  //邮件

    public final static String OA_DIRECTORY = "oa/";                       //OA附件

    public final static String DB_DIRECTORY = "db/";                       //数据库存放

    public final static String CHAT_DIRECTORY = "chat/";                   //即时聊存放

    public final static String AVATAR_DIRECTORY = "avatar/";               //头像存放

    public final static String IMAGE_DIRECTORY = "image/";                 //图片存放

    public final static String IMAGETEMP_DIRECTORY = "imageTemp/";         //图片缓存存放

    public final static String CRASH_DIRECTORY = "crash/";                 //Crash日志存放

    public final static String USER_DIRECTORY = "user/";                   //用户头像存放

    public final static String VOICE_DIRECTORY = "voice/";                 //语音存放

    public final static String WELCOME_DIRECTORY = "wlcfile/";

    public final static String VIEWTEMP_DIRECTORY = "viewTemp/";           //view缓存

    public final static String XLOG_DIRECTORY = "xlog/";

    public final static String OSS_ATT_UPLOAD_DIRECTORY = "ossAttUploadTemp/";  //oss上传的临时文件目录

    public final static String FILE_DIRECTORY = "att/";

    /**
     * Paths come from File.getAbsolutePath, which drops the trailing slash of the segment
     * constants, so this returns "<home>/lormerel/log" rather than ".../log/".
     */
    public String getLogDir(Context context){
        return getOtherDir(context,LOG_DIRECTORY);
    }

    public String getXlogDir(Context context){
        return getOtherDir(context,XLOG_DIRECTORY);
    }

    public String getCrashDir(Context context){
        return getOtherDir(context,CRASH_DIRECTORY);
    }

    public String getDbDir(Context context){
        return getOtherDir(context,DB_DIRECTORY);
    }

    public String getEmlDir(Context context){
        return getOtherDir(context,"eml/");
    }

    public String getEmojiDir(Context context){
        return getOtherDir(context,"EmojiIcon/");
    }

    //获取用户头像文件存放目录
    public String getUserAvatarFileDir(Context context){
        return getOtherDir(context,USER_DIRECTORY,AVATAR_DIRECTORY);
    }

    //获取邮件图片缓存目录
    public String getMailPhotoDir(Context context){
        return getOtherDir(context,MAIL_DIRECTORY,"img/");
    }

    //获取帐户头像图片缓存目录
    public String getAccountAvatarPhotoDir(Context context){
        return getOtherDir(context,"account/","img/");
    }

    //获取帐户头像文件缓存目录
    public String getAccountAvatarFileDir(Context context, String accountUuid){
        // In the account-scoped getters the uuid is the first folder under the root, which gives
        // each account its own subtree, for example "<home>/lormerel/<uuid>/user/head_crop".
        return getOtherDir(context,accountUuid,USER_DIRECTORY,"head_crop/");
    }

    //获取聊天文件缓存目录
    public String getChatFileDir(Context context, String accountUuid){
        // Chat files, voice, images, image temp and upload temp are sibling folders under
        // lormerel/<uuid>/chat/. OA files use oa/att/, the same att/ leaf name as chat files.
        return getOtherDir(context,accountUuid,CHAT_DIRECTORY, FILE_DIRECTORY);
    }

    //获取语音缓存目录
    public String getChatVoiceDir(Context context, String accountUuid){
        return getOtherDir(context,accountUuid,CHAT_DIRECTORY, VOICE_DIRECTORY);
    }

    //获取即时聊聊图片缓存目录
    public String getChatImageDir(Context context, String accountUuid){
        return getOtherDir(context,accountUuid,CHAT_DIRECTORY, IMAGE_DIRECTORY);
    }

    //图片缓存
    public String getImageCacheTempDir(Context context, String accountUuid){
        return getOtherDir(context, accountUuid, CHAT_DIRECTORY, IMAGETEMP_DIRECTORY);
    }

    public String getOAFileDir(Context context, String accountUuid){
        return getOtherDir(context, accountUuid, OA_DIRECTORY, FILE_DIRECTORY);
    }


    public String getOSSUploadTempDir(Context context, String accountUuid){
        return getOtherDir(context, accountUuid, CHAT_DIRECTORY, OSS_ATT_UPLOAD_DIRECTORY);
    }


    /**
     * Only the exact "mounted" state counts, so a read-only mount or a removed card is treated as
     * absent and the private files directory is used.
     */
    private boolean isExternalStorageExist() {
        String cardstate = Environment.getExternalStorageState();
        return cardstate.equalsIgnoreCase("mounted");
    }

    /**
     * getHomeDir checks the same state before calling this, so it only uses the mounted branch.
     */
    private String getExternStorage() {
        if (isExternalStorageExist())
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        else
            return "";
    }

    /**
     * The external branch ends in a separator and the callers add another, giving "<external
     * root>//lormerel/..." that File collapses. The internal branch has no trailing separator, so
     * the one the callers add is the only one.
     */
    private String getHomeDir(Context context) {
        if (isExternalStorageExist()) {
            return getExternStorage() + File.separator;
        } else {
            return context.getFilesDir().getAbsolutePath();
        }
    }

    private String getOtherDir(Context context, String path) {
        File file;
        String tempPath;
        // This adds a separator after "lormerel/", giving a doubled slash such as
        // "lormerel//log/". java.io.File normalizes it away, so the result matches the other
        // overloads.
        tempPath = LORMEREL_DIRECTORY + File.separator + path;
        file = new File(getHomeDir(context) + File.separator + tempPath);
        if (!file.exists()) {
            // mkdirs also creates missing parents, so the first call on a fresh install builds
            // lormerel/, the uuid folder and the leaf in one step.
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private String getOtherDir(Context context, String path,String type) {
        File file;
        String tempPath;
        // The parts are joined with no separator, so path and type must each end with "/". For
        // example "mail/" and "img/" give "lormerel/mail/img/".
        tempPath = LORMEREL_DIRECTORY + path + type;
        file = new File(getHomeDir(context) + File.separator + tempPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private String getOtherDir(Context context, String uuid,String path,String type) {
        File file;
        String tempPath;
        // Per-account layout is lormerel/<uuid>/<path><type>, for example
        // lormerel/<uuid>/chat/voice/. A null uuid would become the folder name "null".
        tempPath = LORMEREL_DIRECTORY + uuid + File.separator + path + type;
        file = new File(getHomeDir(context) + File.separator + tempPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }
    private String getDiskCacheDir(Context context, String path) {
        String cachePath = null;
        if (isExternalStorageExist()) {
            File externalCacheDir = context.getExternalCacheDir();
            if(externalCacheDir != null){
                cachePath = externalCacheDir.getPath();
            }
        }
        if (cachePath == null) {
            File cacheDir = context.getCacheDir();
            if(cacheDir != null && cacheDir.exists()){
                cachePath = cacheDir.getPath();
            }
        }
        return cachePath + File.separator + path;
    }

    /**
     * Unlike the getOtherDir results, this path ends in a separator, for example
     * "<home>/lormerel/", so a file name can be appended directly.
     */
    public String getLormeRelRootDir(Context context) {
        File file;
        String tempPath;
        tempPath = LORMEREL_DIRECTORY;
        file = new File(getHomeDir(context) + File.separator + tempPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath() + File.separator;
    }

    public String getWelComeDir(Context context) {
        // getOtherDir returns the path without a trailing slash, so one is added back, giving
        // "<home>/lormerel/wlcfile/".
        return getOtherDir(context, WELCOME_DIRECTORY) + File.separator;
    }

    /**
     * Looks up the image's MediaStore row by matching its absolute path in the DATA column. If a
     * row matches, the URI is built from that row's id. If none matches but the file exists, the
     * result comes from inserting a new row. Otherwise the result is null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        Uri uri;
        // If moveToFirst fails, nothing matched. If several rows share the path, only the first
        // row's id is used.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The cursor is closed on both branches before a URI is built or inserted, so no
            // cursor outlives the method.
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                // The new row carries only the file path, and whatever insert returns, null
                // included, is passed back to the caller unchanged.
                uri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
        return uri;
    }
}
