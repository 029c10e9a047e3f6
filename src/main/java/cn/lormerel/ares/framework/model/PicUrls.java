/*
 * Holds one picture's URL and optional local file path, and can be written to and rebuilt from a
 * Parcel so it can be passed between screens.
 */
package cn.lormerel.ares.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture of the image browser: its URL and, once there is one, its local file.
 */
public class PicUrls implements Parcelable {

    private String url;
    private String localPath;

    public PicUrls() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Changing one order without the
     * other would swap the two values.
     */
    protected PicUrls(Parcel in) {
        url = in.readString();
        localPath = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(localPath);
    }

    @Override
    public int describeContents() {
        // Zero because the object holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this field; Android uses it to rebuild single objects and arrays of
     * them.
     */
    public static final Creator<PicUrls> CREATOR = new Creator<PicUrls>() {
        @Override
        public PicUrls createFromParcel(Parcel in) {
            return new PicUrls(in);
        }

        @Override
        public PicUrls[] newArray(int size) {
            return new PicUrls[size];
        }
    };
}
