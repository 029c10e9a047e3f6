package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：附件上传与下载状体
 */
public enum ChatAttachmentStateEnum {
    /**
     * Download and upload states share one enum; the ordinals differ by direction.
     */
    NO_DOWNLOAD,
    DOWNLOADING,
    DOWNLOAD_SUCCESSED,
    DOWNLOAD_FAILED,
    NO_UPLOAD,
    UPLOADING,
    UPLOAD_SUCCESSED,
    UPLOAD_FAILED
}
