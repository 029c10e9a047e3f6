package cn.lormerel.ares.chat.callback;

/**
 * Actions of the multiple-choice bar of the chat list: close it, delete the chosen messages,
 * forward them one by one, forward them merged, or open the merged history.
 */
public interface IMultipleChoiceCallback {

    void onClose();

    void onDelete();

    void onForward();

    void onMergeFwd();

    void onMergeHistory();
}
