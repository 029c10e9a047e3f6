package cn.lormerel.ares.framework.mail.event;

import java.util.List;

/**
 * EventBus event: the result of sending a mail.
 */
public class MailSendResult {

    public enum Result {
        Success, Fail
    }

    /**
     * The To addresses of the mail.
     */
    public List<String> mTo;
    /**
     * The id of the mail it answers or forwards.
     */
    public long mQuotedMailId;
    public Result mResult;
}
