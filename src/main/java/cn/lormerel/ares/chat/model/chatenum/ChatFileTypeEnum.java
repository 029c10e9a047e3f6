package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：文件类型
 */
public enum ChatFileTypeEnum {
    /**
     * The string is the attachment type name, distinct from the constant name.
     */
    AVATAR("avatar"),           //头像
    IMAGE("image"),             //图片
    SMALL_FILE("smallfile"),    //小
    MIDDLE_FILE("middlefile"),  //中等
    BIG_FILE("bigfile"),        //大
    HUGE_FILE("hugefile");      //超大

    String chatAttachmentType;

    ChatFileTypeEnum(String chatAttachmentType) {
        this.chatAttachmentType = chatAttachmentType;
    }

    public String getChatAttachmentType() {
        return chatAttachmentType;
    }
}
