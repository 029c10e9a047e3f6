// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.command.request;

public class UpLoadAttachmentRequest extends BaseRequest {

    /**
     * RELAY_ATT: the attachment is taken from a mail already in the mailbox, not from a local file
     * (type 0).
     */
    public enum AttachmentType {
        RELAY_ATT(1);

        private final int mType;

        AttachmentType(int type) {
            this.mType = type;
        }

        public int getType() {
            return mType;
        }
    }
}
