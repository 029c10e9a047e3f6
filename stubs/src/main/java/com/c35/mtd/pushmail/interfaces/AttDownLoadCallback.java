// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.interfaces;

import com.c35.mtd.pushmail.beans.Account;
import com.c35.mtd.pushmail.beans.C35Attachment;
import com.c35.mtd.pushmail.exception.MessagingException;

public interface AttDownLoadCallback {

    void downloadStarted(C35Attachment attachment);

    void updateProgress(C35Attachment attachment, int progress);

    void downloadFinished(C35Attachment attachment, Account updateAccount);

    void downloadStoped(C35Attachment attachment);

    void downloadFailed(C35Attachment attachment, MessagingException exp);
}
