package cn.lormerel.ares.framework.model;

/**
 * One item of a bottom menu: what it does, its title and its icon.
 */
public class BottomMenuBean {

    public enum MenuEnum {
        SEND_TO_FRIEND, SHARE_TO_WX_CIRCLE, SHARE_TO_WX_FRIEND, COPY_LINK, OPEN_OUT_BROWSER, REFRESH
    }

    private final MenuEnum menuId;
    private final String title;
    private final int iconRes;

    public BottomMenuBean(MenuEnum menuId, String title, int iconRes) {
        this.menuId = menuId;
        this.title = title;
        this.iconRes = iconRes;
    }

    public MenuEnum getMenuId() {
        return menuId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
