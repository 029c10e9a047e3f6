/*
 * Holds one pushed mail as MailNotificationManager receives it: the owning account, folder,
 * sender, text, notify id, push channel and the full mail used for the detail screen. The getters
 * and setters only read and write the fields.
 */
package cn.lormerel.ares.mail.notification;

import cn.lormerel.ares.framework.constant.PushChannel;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.mail.model.Mail;

public class PushMailInfo {

	private String belongAccountUuid;

	private String belongAccountEmail;

	private String belongFolder;

	private String senderEmail;

	private String subject;

	private String content;

	private int attachmentCount;

	/**
	 * Used both as the notification id and as the key of the pending mail list.
	 */
	private int notifyId;

	private PushChannel pushChannel;

	private Mail mail;


	public String getBelongAccountUuid() {
		return belongAccountUuid;
	}

	public void setBelongAccountUuid(String belongAccountUuid) {
		this.belongAccountUuid = belongAccountUuid;
	}

	public String getBelongAccountEmail() {
		return belongAccountEmail;
	}

	public void setBelongAccountEmail(String belongAccountEmail) {
		this.belongAccountEmail = belongAccountEmail;
	}

	public String getBelongFolder() {
		return belongFolder;
	}

	public void setBelongFolder(String belongFolder) {
		this.belongFolder = belongFolder;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(int attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	public int getNotifyId() {
		return notifyId;
	}

	public void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}

	public String getIdentityString() {
		// The fields are joined without separators, so different field values that join to the
		// same text give the same identity. Null fields join as "null", and the string is then
		// hashed with MD5.
		String rawContentString = notifyId + belongAccountUuid + belongAccountEmail + belongFolder + senderEmail + subject + content + attachmentCount;
		return Md5Utils.getMd5(rawContentString);
	}

	public Mail getMail() {
		return mail;
	}

	public void setMail(Mail mail) {
		this.mail = mail;
	}

	public PushChannel getPushChannel() {
		return pushChannel;
	}

	public void setPushChannel(PushChannel pushChannel) {
		this.pushChannel = pushChannel;
	}
}
