/*
 * Delivers an image path on success or an error text on failure.
 */
package cn.lormerel.ares.chat.callback;

public interface HandleImageCallback {

    void success(String imagePath);

    void fail(String errorMsg);
}
