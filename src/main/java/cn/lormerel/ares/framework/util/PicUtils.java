/*
 * Launches the file picker and the camera from a fragment so the user can pick or take a picture.
 * actionToFilePickerFragment packs a FilePickerParam, rooted at a default folder, into a Bundle
 * for FilePickerActivity. actionTakePhoto creates a timestamped target file, saves its path in
 * shared preferences and then starts the camera with a content Uri for that file. The result
 * handler reads the path back with getCameraTargetFilePath, because the photo is written to that
 * file and not returned in the result.
 */
package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.ui.activity.FilePickerActivity;
import cn.lormerel.filepicker.model.FilePickerParam;

import java.io.File;

public class PicUtils {

    public static void actionToFilePickerFragment(Fragment fragment,int requestCode) {
        FilePickerParam filePickerParam = new FilePickerParam();
        filePickerParam.selection_mode = 1;
        filePickerParam.selection_type = 0;
        setDefaultCatalog(filePickerParam);
        Bundle bundle = new Bundle();
        bundle.putSerializable("filePickerParam", filePickerParam);
        FilePickerActivity.actionPickFile(fragment,requestCode,bundle);
    }

    /**
     * The root falls back to /sdcard when catalog is empty; otherwise the catalog string is used
     * as the root path.
     */
    private static void setDefaultCatalog(FilePickerParam filePickerParam) {
        String catalog = "";
        if(catalog.length()<=0 && catalog.equals("")) {
            filePickerParam.root = new File("/sdcard");
        }else {
            filePickerParam.root = new File(catalog);
        }
    }

    private final static String SHARED_PREFERENCES_NAME_CAMERA = "shared_preferences_camera";

    private final static String SHARED_PREFERENCES_KEY_CAMERA_TARGET_FILE = "shared_preferences_key_camera_target_file";

    /**
     * The file is named by the current epoch millis plus ".jpg", so two calls in the same
     * millisecond target the same file. The path is saved before the camera starts so it can still
     * be read once the result comes back.
     */
    public static void actionTakePhoto(Fragment fragment,String uidMail, int requestCode) {
        Context context = fragment.getContext();
        // 文件存储位置
        File tempFile = new File(
                PathUtil.getInstance().getOAFileDir(context,uidMail),
                System.currentTimeMillis() + ".jpg");

        // 数据持久化
        setCameraTargetFilePath(context,tempFile.getAbsolutePath());

        // FileApi turns the file into a Uri for the camera app, and the read and write grant flags
        // let that other app open it.
        Uri uri = FileApi.getInstance(fragment.getContext()).getUri(tempFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 输出路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Writes to the application-wide preferences file, so each new photo request overwrites the
     * previous target path. commit writes synchronously before returning, so the path is stored
     * before the camera activity starts.
     */
    public static void setCameraTargetFilePath(Context context, String path){
        SharedPreferences sharedPreferences = LormeRelApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_CAMERA,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPreferences.edit();//获取编辑器
        editor.putString(SHARED_PREFERENCES_KEY_CAMERA_TARGET_FILE, path);
        editor.commit();//提交修改
    }

    /**
     * Returns an empty string when no photo has been requested yet.
     */
    public static String getCameraTargetFilePath(Context context){
        SharedPreferences sharedPreferences = LormeRelApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME_CAMERA,Context.MODE_PRIVATE);
        String path = sharedPreferences.getString(SHARED_PREFERENCES_KEY_CAMERA_TARGET_FILE, "");
        return path;
    }

}
