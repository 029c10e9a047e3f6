/*
 * Serializable data holder for a chat attachment: its ids, name, hash and checksum, local path and
 * remote URL, size, storage object key, transfer state and message type, plus image size and media
 * format, duration and read flag. The File and byte array fields carry the content for upload and
 * download. isDownloaded is the only method that derives a value, from the state and the local
 * path. toString lists every field, including the full byte array.
 */
package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class ChatAttachmentMsg implements Serializable {

    /**
     * Numeric id, 0 until set, kept apart from the string attachmentId.
     */
    private int id;

    private String attachmentId;//附件ID

    private String attachmentName;//附件名称

    private String attachmentMd5;//附件md5

    private String attachmentChecksum;//附件校验和

    private String attachmentLocalPath;//附件本地路径

    private String attachmentRemoteUrl;//附件远程路径

    /**
     * A long, so sizes past the int range still fit.
     */
    private long attachmentLength;//附件大小

    private String attachmentOSSObjectKey;//附件OSS 的 OSS object Key

    private ChatAttachmentStateEnum attachmentState;//附件状态

    private ChatMessageTypeEnum chatMessageTypeEnum;

    private int imageWidth;//图片的宽度
    private int imageHeight;//图片的高度
    /**
     * A boxed Boolean that stays null until setMediaReaded is called, so a caller that unboxes it
     * then gets a NullPointerException.
     */
    private Boolean isMediaReaded;//多媒体是否已读
    private String mediaFormat;//媒体的格式
    private int mediaSecond;//媒体的时长

    // 上传和下载需要的字段
    private File file;
    /**
     * Both the File and the byte array take part in serialization along with the other fields.
     */
    private byte[] fileByteArray;

    /**
     * Leaves every reference field null and every number 0; fields are filled only through the
     * setters.
     */
    public ChatAttachmentMsg() {
    }



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getAttachmentMd5() {
        return attachmentMd5;
    }

    public void setAttachmentMd5(String attachmentMd5) {
        this.attachmentMd5 = attachmentMd5;
    }

    public String getAttachmentChecksum() {
        return attachmentChecksum;
    }

    public void setAttachmentChecksum(String attachmentChecksum) {
        this.attachmentChecksum = attachmentChecksum;
    }

    public String getAttachmentLocalPath() {
        return attachmentLocalPath;
    }

    public void setAttachmentLocalPath(String attachmentLocalPath) {
        this.attachmentLocalPath = attachmentLocalPath;
    }

    public long getAttachmentLength() {
        return attachmentLength;
    }

    public void setAttachmentLength(long attachmentLength) {
        this.attachmentLength = attachmentLength;
    }

    public ChatAttachmentStateEnum getAttachmentState() {
        return attachmentState;
    }

    public void setAttachmentState(ChatAttachmentStateEnum attachmentState) {
        this.attachmentState = attachmentState;
    }

    public void setChatMessageTypeEnum(ChatMessageTypeEnum chatMessageTypeEnum) {
        this.chatMessageTypeEnum = chatMessageTypeEnum;
    }

    public ChatMessageTypeEnum getChatMessageTypeEnum() {
        return chatMessageTypeEnum;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes show up in this object.
     */
    public byte[] getFileByteArray() {
        return fileByteArray;
    }

    /**
     * Keeps the caller's array reference; later changes to that array change this message.
     */
    public void setFileByteArray(byte[] fileByteArray) {
        this.fileByteArray = fileByteArray;
    }

    /**
     * May return null, since the field is a boxed Boolean.
     */
    public Boolean getMediaReaded() {
        return isMediaReaded;
    }

    public void setMediaReaded(Boolean mediaReaded) {
        isMediaReaded = mediaReaded;
    }

    public String getMediaFormat() {
        return mediaFormat;
    }

    public void setMediaFormat(String mediaFormat) {
        this.mediaFormat = mediaFormat;
    }

    public int getMediaSecond() {
        return mediaSecond;
    }

    public void setMediaSecond(int mediaSecond) {
        this.mediaSecond = mediaSecond;
    }

    public String getAttachmentRemoteUrl() {
        return attachmentRemoteUrl;
    }

    public void setAttachmentRemoteUrl(String attachmentRemoteUrl) {
        this.attachmentRemoteUrl = attachmentRemoteUrl;
    }

    public String getAttachmentOSSObjectKey() {
        return attachmentOSSObjectKey;
    }

    public void setAttachmentOSSObjectKey(String attachmentOSSObjectKey) {
        this.attachmentOSSObjectKey = attachmentOSSObjectKey;
    }

    /**
     * True only when the state is DOWNLOAD_SUCCESSED and the local path is not null, empty or
     * whitespace; a successful state with the path "  " still gives false.
     */
    public boolean isDownloaded() {
        return getAttachmentState() == ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED && StringUtils.isNotBlank(getAttachmentLocalPath());
    }

    /**
     * Arrays.toString writes out every byte of fileByteArray, so a large file gives a very long
     * string; a null array prints "null".
     */
    @Override
    public String toString() {
        return "ChatAttachmentMsg{" +
                "id=" + id +
                ", attachmentId='" + attachmentId + '\'' +
                ", attachmentName='" + attachmentName + '\'' +
                ", attachmentMd5='" + attachmentMd5 + '\'' +
                ", attachmentChecksum='" + attachmentChecksum + '\'' +
                ", attachmentLocalPath='" + attachmentLocalPath + '\'' +
                ", attachmentRemoteUrl='" + attachmentRemoteUrl + '\'' +
                ", attachmentLength=" + attachmentLength +
                ", attachmentOSSObjectKey='" + attachmentOSSObjectKey + '\'' +
                ", attachmentState=" + attachmentState +
                ", chatMessageTypeEnum=" + chatMessageTypeEnum +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", isMediaReaded=" + isMediaReaded +
                ", mediaFormat='" + mediaFormat + '\'' +
                ", mediaSecond=" + mediaSecond +
                ", file=" + file +
                ", fileByteArray=" + Arrays.toString(fileByteArray) +
                '}';
    }
}
