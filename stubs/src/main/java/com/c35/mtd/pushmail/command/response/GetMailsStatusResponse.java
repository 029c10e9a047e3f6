// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.command.response;

import com.c35.mtd.pushmail.beans.MailStatusObj;

import java.util.List;

public class GetMailsStatusResponse extends BaseResponse {
    private final List<MailStatusObj> mMailStatusObjs;

    public GetMailsStatusResponse(List<MailStatusObj> mailStatusObjs) {
        this.mMailStatusObjs = mailStatusObjs;
    }

    public List<MailStatusObj> getMailStatusObjs() {
        return mMailStatusObjs;
    }
}
