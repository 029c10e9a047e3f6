package cn.lormerel.filepicker.model;

/**
 * One row of the file browser: a file or directory with its name, absolute location, modification
 * time and size. Directories sort before files, then by name ignoring case.
 */
public class FileListItem implements Comparable<FileListItem> {
    private String filename;
    private String location;
    private boolean directory;
    private long time;
    private long size;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public int compareTo(FileListItem other) {
        if (directory != other.directory) {
            return directory ? -1 : 1;
        }
        return filename.compareToIgnoreCase(other.filename);
    }
}
