/*
 * Receives the start, stop, send and language-change events of a voice-to-text input panel.
 */
package cn.lormerel.chat.keyboard.interfaces;

public interface IVoice2WordCallback {
    void onVoice2WordStart();
    void onVoice2WordStop();
    void onVoice2WordSend();
    void onVoice2WordChangeLanguage(String language);
}
