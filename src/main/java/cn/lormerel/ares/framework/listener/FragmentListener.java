/*
 * Every method here has an empty body, so calling any of them on a plain instance does nothing; a
 * subclass overrides only the hooks it needs.
 */
package cn.lormerel.ares.framework.listener;

public class FragmentListener {
    /**
     * 显示或隐藏ToolBar
     *
     * @param isShow true为显示;false为隐藏
     */
    public void showOrHideToolbarAndBottombar(boolean isShow) {
    }

    /**
     * Neither setTitle overload calls the other, so a subclass must override each one it uses.
     */
    public void setTitle(String strName, String strSubName, String rightBtnName,
                         boolean isSingleChat) {

    }

    public void setTitle(String strName, String strSubName, String rightBtnName) {

    }

    public void setRightBtnTitle(boolean isEnableClick, boolean isShow, String rightBtnName) {
    }

    public void setVoicePlayModle(boolean isSoundPlayWithSpeakerphoneOn) {
    }
}
