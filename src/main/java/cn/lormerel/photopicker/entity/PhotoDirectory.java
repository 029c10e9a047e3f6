package cn.lormerel.photopicker.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A media store bucket (an image folder) and its photos, newest first.
 */
public class PhotoDirectory {

    private String id;
    private String name;
    private List<Photo> photos = new ArrayList<>();

    public PhotoDirectory(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void addPhoto(Photo photo) {
        photos.add(photo);
    }
}
