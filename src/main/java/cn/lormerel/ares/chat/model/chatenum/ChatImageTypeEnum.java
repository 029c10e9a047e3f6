package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：消息中图片的图片类型
 */

public enum ChatImageTypeEnum {
    /**
     * UN_KNOWN comes first, so it has ordinal 0.
     */
    UN_KNOWN,
    IMAGE_TYPE_JPG,
    IMAGE_TYPE_PNG,
    IMAGE_TYPE_GIF,
    IMAGE_TYPE_BMP
}
