/*
 * Turns each pushed-mail record into feedback for the user. It first looks up the owning account
 * and tells every registered PushMailAware listener. On MI or HUAWEI devices it then opens the
 * mail detail screen directly, but only when the push came through that vendor's own channel. On
 * any other device it builds a system notification. Pending pushes are kept per notification id,
 * newest first, so repeated pushes grow one notification into an inbox-style list. reset clears
 * that list and cancels the notification, and NotificationService calls it when the user dismisses
 * the notification.
 */
package cn.lormerel.ares.mail.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.constant.PushChannel;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailNotificationManager {

	/**
	 * Base for notification ids. createNotificationId adds the account number to it, so account 3
	 * gets id 8003.
	 */
	public static final int MAIL_NOTIFICATION_ID = 8000;

	public static final int NOTIFICATION_LED_ON_TIME = 500;
	public static final int NOTIFICATION_LED_OFF_TIME = 2000;

	private static MailNotificationManager sInstance;
	private Context context;
	private NotificationManager notificationManager;
	/**
	 * Keyed by notification id. Each list holds the pushes not yet cleared for that id, with the
	 * newest at index 0.
	 */
	private Map<Integer, List<PushMailInfo>> mailNotificationData;
	private BaseContactManager baseContactManager;
	/**
	 * Overwritten on each notifyReceivePushMailInfo call and read by needNotify, so needNotify
	 * depends on that call having run first.
	 */
	private Account account;
	private final String NotificationChannelId = "lormerel_mail_notification_channel_id";
	/**
	 * Resolved when the class loads, so LormeRelApplication must already exist before this class
	 * is first touched.
	 */
	private static final String NotificationChannelName = LormeRelApplication.getInstance().getString(R.string.notification_name_mail);

	/**
	 * Copy-on-write, so notifyPushMail can iterate while other code registers or releases
	 * listeners.
	 */
	private static List<PushMailAware> sPushMailAwares = new CopyOnWriteArrayList<>();

	/**
	 * The context of the first caller is kept for the whole process; contexts passed by later
	 * callers are ignored.
	 */
	public static synchronized MailNotificationManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MailNotificationManager(context);
		}
		return sInstance;
	}

	private MailNotificationManager(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and above a notification must name an existing channel, so the channel is
		// created here before the builder refers to it by id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NotificationChannelId, NotificationChannelName, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		this.mailNotificationData = new HashMap<>();
		this.baseContactManager = BaseContactManager.getInstance();
	}


	/**
	 * Pushes for unknown account emails are dropped. Listeners are told before any display
	 * decision, so they hear of the push even when quiet hours or foreground state suppress the
	 * notification.
	 */
	public synchronized void notifyReceivePushMailInfo(PushMailInfo pushMailInfo) {
		account = AccountManager.getInstance(LormeRelApplication.getInstance()).getAccountByEmail(pushMailInfo.getBelongAccountEmail());
		if (account == null) {
			return;
		}
		notifyPushMail(account);
		// On MI and HUAWEI, a push from any other channel produces neither the activity launch nor
		// a notification.
		if (GlobalPreferences.getOS() == GlobalPreferences.System.MI) {
			if (pushMailInfo.getPushChannel() == PushChannel.MI) {
				LormeRelApplication.getInstance().startActivity(buildIntent(pushMailInfo));
			}
		} else if (GlobalPreferences.getOS() == GlobalPreferences.System.HUAWEI) {
			if (pushMailInfo.getPushChannel() == PushChannel.HUAWEI) {
				LormeRelApplication.getInstance().startActivity(buildIntent(pushMailInfo));
			}
		} else {
			// The folder counts as the inbox when its name matches "INBOX" in any letter case.
			if (needNotify("INBOX".equalsIgnoreCase(pushMailInfo.getBelongFolder()))) {
				int notifyId = pushMailInfo.getNotifyId();
				// The same list object is reused, so each push to an id adds to the mails already
				// shown under it.
				List<PushMailInfo> mailInfos = mailNotificationData.get(notifyId) != null ? mailNotificationData.get(notifyId) : new ArrayList<>();
				mailInfos.add(0, pushMailInfo);
				mailNotificationData.put(notifyId, mailInfos);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					builder.setChannelId(NotificationChannelId);
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					builder.setSmallIcon(R.drawable.icon_notification_mail_small);
				} else {
					builder.setSmallIcon(R.drawable.icon_notification_transparent_small);
				}
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_notification));
				builder.setWhen(System.currentTimeMillis());
				int sizeCount = mailInfos.size();
				if (GlobalPreferences.isNotifyDetails()) {
					if (sizeCount == 1) {
						// The first parsed address is taken as the sender.
						MailAddress senderAddress = MailBean.parseAddressString(pushMailInfo.getSenderEmail()).get(0);
						BaseContact senderContact = baseContactManager.getContact(senderAddress.getAddress(), account.getEmail());
						// Senders not in the contact list get a temporary contact, so the display
						// name can still come from the address's name part.
						if (senderContact == null) {
							senderContact = baseContactManager.buildTempContact(senderAddress.getAddress());
							senderContact.setMailName(senderAddress.getName());
						}
						// On N and above the subject is the title and the sender goes to the
						// subtext. Older releases put the sender in the title.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							builder.setContentTitle(pushMailInfo.getSubject());
							builder.setContentText(pushMailInfo.getContent());
							builder.setSubText(senderContact.getDisplayName());
						} else {
							builder.setContentTitle(senderContact.getDisplayName());
							builder.setContentText(pushMailInfo.getSubject());
							builder.setSubText(pushMailInfo.getContent());
						}
					} else {
						// Each pending mail becomes one line, "sender:subject", newest first.
						NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);
						for (PushMailInfo m : mailInfos) {
							MailAddress senderAddress = MailBean.parseAddressString(m.getSenderEmail()).get(0);
							BaseContact senderContact = baseContactManager.getContact(senderAddress.getAddress(), account.getEmail());
							if (senderContact == null) {
								senderContact = baseContactManager.buildTempContact(senderAddress.getAddress());
								senderContact.setMailName(senderAddress.getName());
							}
							style.addLine(buildMessageSummary(senderContact.getDisplayName(), m.getSubject()));
						}
						// With three pending mails this title is built from the count 3.
						String title = formteString(R.string.notify_mail_count, sizeCount);
						style.setBigContentTitle(title);
						MailAddress senderAddress = MailBean.parseAddressString(pushMailInfo.getSenderEmail()).get(0);
						BaseContact senderContact = baseContactManager.getContact(senderAddress.getAddress(), account.getEmail());
						if (senderContact == null) {
							senderContact = baseContactManager.buildTempContact(senderAddress.getAddress());
							senderContact.setMailName(senderAddress.getName());
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							style.setSummaryText(pushMailInfo.getBelongAccountEmail());
							builder.setContentTitle(title);
							builder.setContentText(buildMessageSummary(senderContact.getDisplayName(), pushMailInfo.getSubject()));
							builder.setStyle(style);
						} else {
							style.setSummaryText(pushMailInfo.getBelongAccountEmail());
							builder.setContentTitle(title);
							builder.setContentText(buildMessageSummary(senderContact.getDisplayName(), pushMailInfo.getSubject()));
							builder.setSubText(pushMailInfo.getContent());
							builder.setStyle(style);
						}
					}
				} else {
					builder.setContentTitle(formteString(R.string.notify_mail_count, sizeCount));
				}
				// One pending mail opens its detail screen; several open the account's folder
				// list.
				PendingIntent pendingIntent = buildNotifyPending(sizeCount, pushMailInfo);
				builder.setContentIntent(pendingIntent);
				// The request code is the notify id, so each account keeps its own delete intent.
				builder.setDeleteIntent(NotificationService.getCleanIntent(context, pushMailInfo.getBelongAccountUuid(), pushMailInfo.getNotifyId()));
				setNotificationSoundVibrate(builder, GlobalPreferences.isNotifySound(), GlobalPreferences.isNotifyVibrate());
				// Posting under an id that is already shown replaces that notification instead of
				// adding a second one.
				notificationManager.notify(notifyId, builder.build());
			}
		}
	}

	public synchronized void reset(Account account) {
		if (account != null) {
			resetNotificationCount(account);
			cancelNotificaton(account);
		}
	}

	void resetNotificationCount(Account account) {
		// The list is removed under createNotificationId(account). Pushes are stored under their
		// own notifyId, so they are cleared only when the two values match.
		mailNotificationData.remove(createNotificationId(account));
	}

	void cancelNotificaton(Account account) {
		if (notificationManager != null) {
			notificationManager.cancel(createNotificationId(account));
		}
	}

	private void setNotificationSoundVibrate(NotificationCompat.Builder builder, boolean isSound, boolean isVibrate) {
		int ledOnMS = NOTIFICATION_LED_ON_TIME; //Number of milliseconds for LED to be ON.
		int ledOffMS = NOTIFICATION_LED_OFF_TIME; //Number of milliseconds for LED to be OFF.
		// The LED is set on every notification, even when sound and vibration are held back.
		builder.setLights(Color.BLUE, ledOnMS, ledOffMS);
		if (!isBetween()) {
			if (isSound) {
				builder.setSound(getSoundUri());
			}
			if (isVibrate) {
				// In Android's pattern the first value is a delay, so this waits 300 ms, vibrates
				// 300 ms, waits 300 ms and vibrates 300 ms.
				builder.setVibrate(new long[]{300, 300, 300, 300});
			}
		}
	}

	private Uri getSoundUri() {
		Uri uri;
		int select = GlobalPreferences.getSelectNotifyRingtone();
		// A setting of 0 means the bundled raw sound. Any other value n picks system notification
		// ringtone n-1, so a setting of 2 gives the ringtone at position 1.
		if (select == 0) {
			uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.default_notify);
		} else {
			RingtoneManager rm = new RingtoneManager(context);
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = rm.getCursor(); // loads the ringtone list that getRingtoneUri reads from
			uri = rm.getRingtoneUri(select - 1);
			cursor.close();
		}
		// If the chosen index gives no ringtone, the first system notification ringtone is used
		// instead.
		if (uri == null) {
			RingtoneManager rm = new RingtoneManager(context);
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = rm.getCursor(); // loads the ringtone list that getRingtoneUri reads from
			uri = rm.getRingtoneUri(0);
			cursor.close();
		}
		return uri;
	}

	private boolean isBetween() {
		boolean isBetween;
		long notifyTimeStamp = GlobalPreferences.getNotifyTimeStamp();
		// The stored stamp moves only when a notification is allowed to sound. With the stamp at 0
		// s, pushes at 1 s and 2.5 s stay silent, and a push at 3.2 s sounds and resets the stamp.
		if (System.currentTimeMillis() - notifyTimeStamp < 3000) {
			isBetween = true;
		} else {
			GlobalPreferences.setNotifyTimeStamp(System.currentTimeMillis());
			isBetween = false;
		}
		return isBetween;
	}

	private PendingIntent buildNotifyPending(int totalPushCount, PushMailInfo pushMailInfo) {
		Intent target;
		if (totalPushCount > 1) {
			target = BaseActionManager.getInstance().actionNotifyMainForIntent(context,
					pushMailInfo.getBelongAccountUuid(), 'a', pushMailInfo.getBelongFolder());
		} else {

			target = new Intent(context, MailDetailActivity.class);
            target.putExtra("notify_into_mail", 1);
            target.putExtra("notify_account_mail", pushMailInfo.getBelongAccountEmail());
            target.putExtra("notify_mail_id", pushMailInfo.getMail().getId());
            target.putExtra("notify_mail_uid", pushMailInfo.getMail().getUid());
            target.putExtra("notify_mail_mid", pushMailInfo.getMail().getMaId());
            target.putExtra("notify_mail_date", pushMailInfo.getMail().getDate().getTime());
            target.putExtra("notify_mail_from", pushMailInfo.getSenderEmail());
            target.putExtra("notify_mail_to", pushMailInfo.getBelongAccountEmail());
            target.putExtra("notify_mail_subject", pushMailInfo.getMail().getSubject());
            target.putExtra("notify_mail_plain", pushMailInfo.getMail().getPlain());
        }
		// FLAG_ACTIVITY_CLEAR_TOP reuses a running instance of the target activity and drops the
		// activities above it.
		target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_CANCEL_CURRENT replaces any earlier intent under this notify id, so a tap always
		// carries the latest extras. FLAG_ONE_SHOT lets the intent be used only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, pushMailInfo.getNotifyId(), target,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingIntent;
	}

	/**
	 * Uses the same extras as the single-mail notification tap. NEW_TASK is needed because the
	 * intent is started from the application context rather than from an activity.
	 */
	public Intent buildIntent(PushMailInfo pushMailInfo) {
		Intent target = new Intent(LormeRelApplication.getInstance(), MailDetailActivity.class);
		target.putExtra("notify_into_mail", 1);
		target.putExtra("notify_account_mail", pushMailInfo.getBelongAccountEmail());
		target.putExtra("notify_mail_id", pushMailInfo.getMail().getId());
		target.putExtra("notify_mail_uid", pushMailInfo.getMail().getUid());
		target.putExtra("notify_mail_mid", pushMailInfo.getMail().getMaId());
		target.putExtra("notify_mail_date", pushMailInfo.getMail().getDate().getTime());
		target.putExtra("notify_mail_from", pushMailInfo.getSenderEmail());
		target.putExtra("notify_mail_to", pushMailInfo.getBelongAccountEmail());
		target.putExtra("notify_mail_subject", pushMailInfo.getMail().getSubject());
		target.putExtra("notify_mail_plain", pushMailInfo.getMail().getPlain());
		target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return target;
	}

	private String formteString(int resId, int value) {
		// The resource string must contain one integer placeholder for the value.
		return String.format(context.getString(resId), value);
	}

	private CharSequence buildMessageSummary(CharSequence sender, CharSequence subject) {
		// With no sender only the subject is shown. Otherwise the result is "sender:subject" with
		// no space after the colon.
		if (sender == null) {
			return subject;
		}
		final SpannableStringBuilder summary = new SpannableStringBuilder();
		summary.append(sender);
		summary.append(":");

		summary.append(subject);
		return summary;
	}

	// UI style sheet 获取字体样式
	private TextAppearanceSpan getEmphasizedSpan(Context context) {
		TextAppearanceSpan sEmphasizedSpan = null;
		if (sEmphasizedSpan == null) {
			sEmphasizedSpan = new TextAppearanceSpan(context,
					R.style.emphasized);
		}
		return sEmphasizedSpan;
	}

	private boolean needNotify(boolean isInbox){
		// Notifies only when all of these hold: outside quiet time, the app is in the background,
		// mail notifications are on both globally and for the account, and the folder is the inbox
		// or push for all folders is enabled.
		return (!GlobalPreferences.isQuietTime() && (SystemTool.isAppIsInBackground(context) &&
				GlobalPreferences.isMailNotify() && account.isMailNotify() &&
				(GlobalPreferences.isEnable35FolderPush() || isInbox)));
	}

	public int createNotificationId(Account account) {
		return account.getAccountNumber() + MAIL_NOTIFICATION_ID;
	}

	public static synchronized void regiester(PushMailAware aware) {
		if (sPushMailAwares != null) {
			sPushMailAwares.add(aware);
		}
	}

	public static synchronized void release(PushMailAware aware) {
		if (sPushMailAwares != null) {
			sPushMailAwares.remove(aware);
		}
	}

	/**
	 * 邮件推送提醒
	 */
	public static synchronized void notifyPushMail(Account account) {
		if (sPushMailAwares != null) {
			for (PushMailAware pushMailAware : sPushMailAwares) {
				pushMailAware.onPushMail(account);
			}
		}
	}
}
