package cn.lormerel.ares.framework.mail;

/**
 * What the mail module needs from the main screen that hosts it.
 */
public interface MainActivityAbilityForMail {

    enum SelectAction {
        Select_All, UnSelect_All
    }

    void showSendMailProgress();

    void hideSendMailProgress();

    void setSendMailProgress(int progress);

    void selectFolder();

    void updateViewForMailListEdit(SelectAction selectAction);

    void updateViewForCancelMailListEdit();
}
