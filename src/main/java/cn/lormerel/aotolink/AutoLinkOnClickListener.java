package cn.lormerel.aotolink;

import cn.lormerel.aotolink.model.AutoLinkMode;

/**
 * Callback for a tap on text matched by auto-linking.
 */
public interface AutoLinkOnClickListener {
    /**
     * Receive a callback when we click a link
     *
     * @param autoLinkMode auto-link mode
     * @param matchedText  matched text
     */
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
