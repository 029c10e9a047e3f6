// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.command.response;

import com.c35.mtd.pushmail.exception.MessagingException;

public class BaseResponse {
    /**
     * The JSON text of the answer, set by initFeild.
     */
    protected String commandMessage;

    public void initFeild(String response) throws MessagingException {
        if (response == null) {
            throw new MessagingException("empty response");
        }
        commandMessage = response;
    }
}
