package cn.lormerel.ares.chat.callback.event;

/**
 * Posted on the RxBus when the user taps "re-edit" on a message they recalled; content is the
 * recalled text, which goes back into the input box.
 */
public class ReEditEvent {

    public String content;

    public ReEditEvent(String content) {
        this.content = content;
    }
}
