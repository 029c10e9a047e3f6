package cn.lormerel.photopicker.entity;

import java.io.Serializable;

/**
 * One image of the media store: its file path, when it was added, whether it is a GIF, and whether
 * the user wants it sent as the full (uncompressed) image. Two photos are equal when their paths are.
 */
public class Photo implements Serializable {

    private String path;
    private long dateAdded;
    private String mimeType;
    private boolean fullImage;

    public Photo(String path, long dateAdded, String mimeType) {
        this.path = path;
        this.dateAdded = dateAdded;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    /** Seconds since the epoch, as the media store keeps it. */
    public long getDateAdded() {
        return dateAdded;
    }

    public boolean isGif() {
        return "image/gif".equalsIgnoreCase(mimeType)
                || (path != null && path.toLowerCase().endsWith(".gif"));
    }

    public boolean isFullImage() {
        return fullImage;
    }

    public void setFullImage(boolean fullImage) {
        this.fullImage = fullImage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Photo)) {
            return false;
        }
        return path != null && path.equals(((Photo) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
