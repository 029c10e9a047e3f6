package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：清空了哪一类型Session的未读数
 */
public enum CleanConversationUnreadTypeEnum {
    /**
     * Codes start at -1, so they do not equal the ordinals: ALL is -1 with ordinal 0, and APP is 2
     * with ordinal 3.
     */
    ALL(-1),
    SINGLE_CHAT(0),
    GROUP_CHAT(1),
    APP(2);

    private int cleanConversationUnreadType;

    CleanConversationUnreadTypeEnum(int cleanConversationUnreadType) {
        this.cleanConversationUnreadType = cleanConversationUnreadType;
    }

    public int getCleanConversationUnreadType() {
        return cleanConversationUnreadType;
    }

    /**
     * Unlike the generated valueOf(String), this maps the numeric code and returns null for any
     * value outside -1 to 2.
     */
    public static CleanConversationUnreadTypeEnum valueOf(int cleanConversationUnreadType){
        CleanConversationUnreadTypeEnum ccute = null;
        switch(cleanConversationUnreadType){
            case -1:
                ccute =ALL;
                break;
            case 0:
                ccute =SINGLE_CHAT;
                break;
            case 1:
                ccute = GROUP_CHAT;
                break;
            case 2:
                ccute = APP;
                break;
        }
        return ccute;
    }
}
