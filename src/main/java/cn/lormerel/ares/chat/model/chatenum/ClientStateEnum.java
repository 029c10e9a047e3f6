package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：客户端的状态
 */
public enum ClientStateEnum {
    /**
     * 在线
     */
    ONLINE,
    /**
     * 离线
     */
    OFFLINE;

    /**
     * Compares against the ordinal, so 0 is online and any other value counts as offline.
     */
    public static boolean isOnline(int state) {
        return state == ONLINE.ordinal();
    }
}
