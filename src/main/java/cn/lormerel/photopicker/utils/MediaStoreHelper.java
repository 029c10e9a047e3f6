/*
 * Queries the device's images through a CursorLoader and turns the rows into photo objects. One
 * path groups the photos by bucket into directories, and the other returns only the first row.
 * Both share one loader setup, which asks for images with a positive size, newest first by date
 * added. Each path restarts its loader under a fixed id, so a new call replaces the previous query
 * of the same kind. Results reach the caller through a one-method callback from onLoadFinished.
 */
package cn.lormerel.photopicker.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.photopicker.entity.PhotoDirectory;

/**
 * Loads the images of the media store through the activity's LoaderManager: all image folders
 * (the first one holding every image), or only the most recent image.
 */
public class MediaStoreHelper {
    /**
     * Fixed loader ids keep the two queries apart in the activity's LoaderManager; restarting with
     * the same id replaces any earlier load of that kind.
     */
    private static final int LOADER_PHOTO_DIRS = 0x5d01;
    private static final int LOADER_MOST_RECENT = 0x5d02;

    /**
     * Id and name of the combined directory that heads the directory list.
     */
    private static final String ALL_PHOTOS_ID = "ALL";
    private static final String ALL_PHOTOS_NAME = "All photos";

    /**
     * These are the columns read by toPhoto and by the bucket grouping; a column left out here
     * would make getColumnIndexOrThrow throw.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE
    };

    public interface PhotosResultCallback {
        void onResultCallback(List<PhotoDirectory> resultDirectoris);
    }

    public interface MostRecentPhotoCallback {
        void onResultCallback(Photo mostRecentPhoto);
    }

    public static void getPhotoDirs(final FragmentActivity activity, Bundle args, final PhotosResultCallback callback) {
        activity.getSupportLoaderManager().restartLoader(LOADER_PHOTO_DIRS, args, new ImageLoaderCallbacks(activity) {
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Insertion order is kept, so the combined directory stays first and each bucket
                // follows in the order its newest photo appears.
                Map<String, PhotoDirectory> directories = new LinkedHashMap<>();
                PhotoDirectory all = new PhotoDirectory(ALL_PHOTOS_ID, ALL_PHOTOS_NAME);
                directories.put(ALL_PHOTOS_ID, all);
                if (cursor != null) {
                    // The cursor is rewound to before the first row, so every row is read even if
                    // the cursor was walked before.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        Photo photo = toPhoto(cursor);
                        String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                        PhotoDirectory directory = directories.get(bucketId);
                        if (directory == null) {
                            directory = new PhotoDirectory(bucketId,
                                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                            directories.put(bucketId, directory);
                        }
                        // Each photo goes to its bucket and to the combined directory, and since
                        // rows come newest first, every list stays newest first. For example, rows
                        // A (bucket 1), B (bucket 2), C (bucket 1) give All [A,B,C], bucket 1
                        // [A,C], bucket 2 [B].
                        directory.addPhoto(photo);
                        all.addPhoto(photo);
                    }
                }
                // The callback gets a new list; with a null or empty cursor it still holds the
                // empty combined directory.
                callback.onResultCallback(new ArrayList<>(directories.values()));
            }
        });
    }

    public static void getMostRecentPhoto(final FragmentActivity activity, Bundle args, final MostRecentPhotoCallback callback) {
        activity.getSupportLoaderManager().restartLoader(LOADER_MOST_RECENT, args, new ImageLoaderCallbacks(activity) {
            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                Photo photo = null;
                // Rows are sorted by date added descending, so the first row is the newest image;
                // no cursor or no row gives null.
                if (cursor != null && cursor.moveToFirst()) {
                    photo = toPhoto(cursor);
                }
                callback.onResultCallback(photo);
            }
        });
    }

    private static Photo toPhoto(Cursor cursor) {
        return new Photo(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)),
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)),
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
    }

    /**
     * Shared loader creation, where each subclass supplies only onLoadFinished; the args bundle is
     * not used by the query.
     */
    private abstract static class ImageLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private final FragmentActivity activity;

        ImageLoaderCallbacks(FragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The SIZE > 0 selection skips empty image entries, and the descending date order is
            // what lets callers treat the first rows as the newest.
            return new CursorLoader(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                    MediaStore.Images.Media.SIZE + ">0", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        }

        /**
         * Only plain photo and directory objects are built from the cursor, so nothing is held
         * from it when the loader resets.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }
}
