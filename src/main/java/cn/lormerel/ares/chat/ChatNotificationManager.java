/*
 * Turns incoming chat notices into either a posted system notification or a direct activity
 * launch. Message lines are kept per notification id in notificationData. buildNoticeData must run
 * before chatNotify or intent building, because both read the list back through
 * notice.getNotificationIdData(). On MI or HUAWEI devices, only notices whose push type matches
 * the vendor are handled, and each one opens an activity. Other devices pass through canNotify and
 * then post a notification. Notification ids are an account number plus one of four offsets, and
 * reset clears both the stored lines and the posted notifications for those ids.
 */
package cn.lormerel.ares.chat;

import android.app.Notification;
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
import cn.lormerel.ares.chat.model.Notice;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.push.PushMessage;
import cn.lormerel.ares.chat.service.ChatNotificationActionService;
import cn.lormerel.ares.chat.service.PendingService;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.SystemTool;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatNotificationManager {
    private static final String TAG = "notify";
    /**
     * The same id is used to create the channel and is set on every builder from Android O on, so
     * each chat notification lands in that one high-importance channel.
     */
    private static final String NotificationChannelId = "lormerel_chat_notification_channel_id";
    /**
     * Resolved once, when the class is initialised, from the application instance's string
     * resources.
     */
    private static final String NotificationChannelName = LormeRelApplication.getInstance().getString(R.string.notification_name_chat);
    /**
     * These are offsets added to an account number to form per-account ids; for example, account
     * number 5 gives chat id 9005 and OA new-transaction id 9006.
     */
    public static final int CHAT_NOTIFICATION_ID = 9000;
    public static final int OA_NEW_TRANS_NOTIFICATION_ID = 9001;
    public static final int OA_ANNOUNCE_NOTIFICATION_ID = 9002;
    public static final int SYSTEM_NOTICE_ID = 9003;
    private NotificationManager notificationManager;
    private Context mContext;
    private Intent intent = null;

    /**
     * Maps a notification id to its message lines, each stored as "start:end", newest first.
     * buildNoticeData adds to it and resetNotificationCount removes from it.
     */
    private Map<Integer,List<String>> notificationData;

    /**
     * Private, so that getInstance is the only way in. On Android O and later, the chat channel is
     * registered before any notification is built.
     */
    private ChatNotificationManager(Context context) {
        mContext = context;
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chatNotificationChannel =
                    new NotificationChannel(NotificationChannelId, NotificationChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(chatNotificationChannel);
        }
        notificationData = new HashMap<>();
    }

    private static ChatNotificationManager instance;

    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static synchronized ChatNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatNotificationManager(context);
        }
        return instance;
    }


    /*
         *********************************************************************************
         ****************** notification **************
         *********************************************************************************
         */
    public synchronized void chatMessageReceive(ChatAccount account, Notice notice) {
        // On MI devices, canNotify is not consulted, and notices from any other push type are
        // dropped without effect.
        if (GlobalPreferences.getOS() == GlobalPreferences.System.MI) {  //小米的推送处理
            if (notice.getPushMessageType() == PushMessage.PushMessageType.MI_PUSH) {
                buildNoticeData(notice);
                // Opens the target screen at once instead of posting a notification.
                // buildNotifyIntent adds FLAG_ACTIVITY_NEW_TASK, which the application context
                // needs in order to start an activity.
                LormeRelApplication.getInstance().startActivity(buildNotifyIntent(mContext, notice));
            }
        } else if (GlobalPreferences.getOS() == GlobalPreferences.System.HUAWEI) {  //华为的推送处理
            if (notice.getPushMessageType() == PushMessage.PushMessageType.HUAWEI_PUSH) {
                buildNoticeData(notice);
                LormeRelApplication.getInstance().startActivity(buildNotifyIntent(mContext, notice));
            }
        } else { //其他产商
            // On other vendors, background state, screen state, user preferences and quiet time
            // decide whether anything is shown.
            if (canNotify(account, notice)) {
                buildNoticeData(notice);
                chatNotify(notice);
            }

        }


    }

    /**
     * Posts under notice.getNotifyId(), so a later notice with the same id replaces the earlier
     * notification and carries the grown line list.
     */
    private void chatNotify(Notice notice) {
        int notificationId = notice.getNotifyId();
        String email = notice.getSubText();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NotificationChannelId);
        }

        // Below API 21 the coloured mail icon is used; from API 21 on, the transparent icon is
        // used.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            builder.setSmallIcon(R.mipmap.icon_notification_mail_small);
        } else {
            builder.setSmallIcon(R.mipmap.icon_notification_transparent_small);
        }

        if (notice.getChatTypeEnum() == ChatTypeEnum.CHAT_OA) { //oa类型通知的icon 与 msg类型的不同
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_notification_oa));
        } else { //normal & Notice
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon_notification_msg));
        }

        builder.setWhen(System.currentTimeMillis());

        if (notice.isDetails()) {
            builder.setTicker(notice.getTicker());
        }

        // This list is set by buildNoticeData, which must run first; its size is the unread count
        // shown.
        List<String> messages = (ArrayList<String>) notice.getNotificationIdData();
        int unreadCount = messages.size();

        if (notice.isDetails()) {
            // Each line is split only at the first ':', so "Ann:hi: there" becomes sender "Ann"
            // and text "hi: there", shown as "Ann hi: there".
            if (unreadCount > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);
                for (String str : messages) {
                    String[] temp = str.split(":", 2);
                    style.addLine(buildMessageSummary(mContext, temp[0], temp[1]));
                    style.setSummaryText(email);
                }
                // The count fills the string resource's placeholder; for example, three stored
                // lines give the "3" title.
                String title = formatString(R.string.notify_chat_count, unreadCount);
                builder.setContentTitle(title);

                // The collapsed view shows the newest line, at index 0, with ':' put back after
                // the sender, so it reads "Ann: hi: there".
                String[] temp = messages.get(0).split(":", 2);
                builder.setContentText(buildMessageSummary(mContext, temp[0] + ":", temp[1]));
                builder.setSubText(email);
                style.setBigContentTitle(title);
                builder.setStyle(style);
            } else {
                // With a single line, the notice's own title and description are shown instead of
                // the stored line.
                builder.setContentTitle(notice.getTitle());
                builder.setContentText(notice.getMsgDescribe());
                builder.setSubText(email);
            }

        } else {
            // When details are off, only the count and the account email appear, and no message
            // text is shown.
            String title = formatString(R.string.notify_chat_count, unreadCount);
            builder.setContentTitle(title);
            builder.setContentText(email);
        }

        //notify click
        builder.setContentIntent(buildNotifyPending(mContext, notice));
        //notify delete
        builder.setDeleteIntent(ChatNotificationActionService.getCleanIntent(mContext, Md5Utils.getMd5(notice.getSubText()), notice.getNotifyId()));
        // Lights are always set, while sound and vibration also depend on the time since the last
        // alert.
        noticeConfigureNotification(builder, notice.isSound(), notice.isVibrate());

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Joins sender and subject with one space. A null sender returns the subject alone, and the
     * context is not read.
     */
    private CharSequence buildMessageSummary(Context context, CharSequence sender, CharSequence subject) {
        if (sender == null) {
            return subject;
        }
        SpannableStringBuilder summary = new SpannableStringBuilder();
        summary.append(sender);
        summary.append(" ");
        summary.append(subject);
        return summary;
    }

    private TextAppearanceSpan getEmphasizedSpan(Context context) {
        TextAppearanceSpan sEmphasizedSpan = null;
        if (sEmphasizedSpan == null) {
            sEmphasizedSpan = new TextAppearanceSpan(context, R.style.emphasized);
        }

        return sEmphasizedSpan;
    }

    /**
     * Fills the resource's format string with the single int argument.
     */
    private String formatString(int resourceId, int paramInt) {
        return String.format(mContext.getString(resourceId), paramInt);
    }

    /**
     * Chooses the screen from the chat type and the number of stored lines. With more than one
     * line, the main screen opens with the account key, using 'w' for OA and 'm' for other types.
     * With a single line, OA goes to a web page, a notice goes to the notice list, and any other
     * type goes to the chat screen with the peer.
     */
    private Intent buildNotifyIntent(Context context, Notice notice) {
        Intent intent = null;

        if (notice.getChatTypeEnum() == ChatTypeEnum.CHAT_OA) {
            if (notice.getNotificationIdData().size() > 1) {
                intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'w');
            } else {
                if (notice.getUrl() == null) { //无Url
                    // If the OA notice has no url, the method returns early with both CLEAR_TOP
                    // and NEW_TASK set, so it skips the shared flag step at the end.
                    intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'w');
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    return intent;
                }

                // The account is looked up by the MD5 of the notice's sub text, which is the same
                // key passed to every intent builder here.
                Account account = AccountManager.getInstance(mContext).getAccount(Md5Utils.getMd5(notice.getSubText()));
                try {
                    String oaUserName = URLEncoder.encode("oa." + StringUtils.getEmailDomain(account.getEmail()), "UTF-8");
                    String oaType = "";
                    // NEW_TRANS is chosen only when the id equals this account's number plus 9001;
                    // any other id, the announce id included, yields ANNOUNCE.
                    if (notice.getNotifyId() == account.getAccountNumber() + OA_NEW_TRANS_NOTIFICATION_ID) {
                        oaType = "NEW_TRANS";
                    } else {
                        oaType = "ANNOUNCE";
                    }
                    try {
                        String email = URLEncoder.encode(account.getEmail(), "UTF-8");
                        String token = URLEncoder.encode(account.getWorkspaceToken(), "UTF-8");
                        // The positional specifiers place the host, the encoded email, the token,
                        // the raw email, the type and the event id in that order.
                        String resultUrl = String.format("https://%1$s/outerPostAction.do?actionType=4005&oausername=%2$s&accesstoken=%3$s&mail=%4$s&msgType=%5$s&eventId=%6$s", oaUserName, email, token, account.getEmail(), oaType, notice.getOAEventId());
                        intent = BaseActionManager.getInstance().actionNotifyToWebViewActivityForIntent(context, Md5Utils.getMd5(notice.getSubText()), resultUrl);
                    } catch (UnsupportedEncodingException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                } catch (UnsupportedEncodingException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

        } else if (notice.getChatTypeEnum() == ChatTypeEnum.CHAT_NOTICE) {
            if (notice.getNotificationIdData().size() > 1) {
                intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'm');
            } else {
                intent = ChatHelper.createNoticeListActivityIntent(context, notice.getPeerId(), Md5Utils.getMd5(notice.getSubText()));
            }
        } else {
            if (notice.getNotificationIdData().size() > 1) {
                intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'm');
            } else {
                intent = ChatHelper.createChatingActivityIntent(context, notice.getChatTypeEnum(), notice.getPeerId(), 1, 0, Md5Utils.getMd5(notice.getSubText()));
            }
        }

        // setFlags replaces any flags set by the helpers, leaving NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //在service中启动 activity 需
        return intent;
    }

    /**
     * Mirrors buildNotifyIntent's choice of screen, but uses CLEAR_TOP without NEW_TASK and wraps
     * the result for the notification's click.
     */
    private PendingIntent buildNotifyPending(Context context, Notice notice) {
        Intent intent = null;
        PendingIntent pendingIntent = null;

        if (notice.getChatTypeEnum() == ChatTypeEnum.CHAT_OA) {
            if (notice.getNotificationIdData().size() > 1) {
                intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'w');
            } else {
                if (notice.getUrl() == null) { //无Url
                    intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'w');
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The request code is the notification id. FLAG_CANCEL_CURRENT drops any
                    // earlier pending intent for that id, and FLAG_ONE_SHOT lets it fire only
                    // once.
                    return PendingIntent.getActivity(context, notice.getNotifyId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                }

                Account account = AccountManager.getInstance(mContext).getAccount(Md5Utils.getMd5(notice.getSubText()));
                try {
                    String oaUserName = URLEncoder.encode("oa." + StringUtils.getEmailDomain(account.getEmail()), "UTF-8");
                    String oaType = "";
                    if (notice.getNotifyId() == account.getAccountNumber() + OA_NEW_TRANS_NOTIFICATION_ID) {
                        oaType = "NEW_TRANS";
                    } else {
                        oaType = "ANNOUNCE";
                    }
                    try {
                        String email = URLEncoder.encode(account.getEmail(), "UTF-8");
                        String token = URLEncoder.encode(account.getWorkspaceToken(), "UTF-8");
                        String resultUrl = String.format("https://%1$s/outerPostAction.do?actionType=4005&oausername=%2$s&accesstoken=%3$s&mail=%4$s&msgType=%5$s&eventId=%6$s", oaUserName, email, token, account.getEmail(), oaType, notice.getOAEventId());
                        intent = BaseActionManager.getInstance().actionNotifyToWebViewActivityForIntent(context, Md5Utils.getMd5(notice.getSubText()), resultUrl);
                    } catch (UnsupportedEncodingException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                } catch (UnsupportedEncodingException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

        } else if (notice.getChatTypeEnum() == ChatTypeEnum.CHAT_NOTICE) {
            if (notice.getNotificationIdData().size() > 1) {
                intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'm');
            } else {
                intent = ChatHelper.createNoticeListActivityIntent(context, notice.getPeerId(), Md5Utils.getMd5(notice.getSubText()));
            }
        } else {
            if (notice.getNotificationIdData().size() > 1) {
                intent = BaseActionManager.getInstance().actionNotifyMainForIntent(context, Md5Utils.getMd5(notice.getSubText()), 'm');
            } else {
                intent = ChatHelper.createChatingActivityIntent(context, notice.getChatTypeEnum(), notice.getPeerId(), 1, 0, Md5Utils.getMd5(notice.getSubText()));
            }
        }

        // This again replaces every flag the helper put on the intent.
        intent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pendingIntent = PendingIntent.getActivity(context, notice.getNotifyId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    /**
     * Allows a notification only when the app is in the background or the screen is off. An @
     * mention bypasses both the chat preference and the notice's show flag.
     */
    private boolean canNotify(ChatAccount account, Notice notice) {
        boolean returnBoolean = false;

        if (SystemTool.isAppIsInBackground(mContext) || !PendingService.screenOn) {
            if (notice.isAtNotify()) {
                returnBoolean = true;
            } else {
                if (GlobalPreferences.isChatNotify()) {
                    if (notice.isShow()) {
                        returnBoolean = true;
                    }
                }
            }

            // Quiet time is applied last, so it also blocks @ mentions.
            if (GlobalPreferences.isQuietTime()) returnBoolean = false;

        }
        return returnBoolean;
    }

    /**
     * Clearing the lines first means the next notice for this account starts a fresh count of one.
     */
    public synchronized void reset(ChatAccount account) {
        resetNotificationCount(account);
        cancelNotification(account);
    }

    /**
     * Covers all four per-account ids, matching the ones cancelled below.
     */
    void resetNotificationCount(ChatAccount account) {
        notificationData.remove(account.getAccountNumber() + CHAT_NOTIFICATION_ID);
        notificationData.remove(account.getAccountNumber() + OA_NEW_TRANS_NOTIFICATION_ID);
        notificationData.remove(account.getAccountNumber() + OA_ANNOUNCE_NOTIFICATION_ID);
        notificationData.remove(account.getAccountNumber() + SYSTEM_NOTICE_ID);

    }

    void cancelNotification(ChatAccount account) {
        if (notificationManager != null) {
            notificationManager.cancel(account.getAccountNumber() + CHAT_NOTIFICATION_ID);
            notificationManager.cancel(account.getAccountNumber() + OA_NEW_TRANS_NOTIFICATION_ID);
            notificationManager.cancel(account.getAccountNumber() + OA_ANNOUNCE_NOTIFICATION_ID);
            notificationManager.cancel(account.getAccountNumber() + SYSTEM_NOTICE_ID);
        }
    }

    /**
     * Prepends one line for this notice to the list stored under its id, stores the list back, and
     * attaches the same list to the notice. Lines keep building up until reset removes the id.
     */
    private void buildNoticeData(Notice notice) {
        int notifyId = notice.getNotifyId();
        List<String> messages = null;
        if (notificationData.get(notifyId) != null) {
            messages = notificationData.get(notifyId);
        } else {
            messages = new ArrayList<String>();
        }

        String startContent = "";
        String endContent = "";
        switch (notice.getChatTypeEnum()) {
            case CHAT_GROUP:
                // sender and message text; the text itself may contain ':'
                String[] temps = notice.getMsgDescribe().split(":", 2);
                // The group title is shortened with the arguments 10 and 5, and wrapped in
                // brackets in front of the sender.
                String groupName = StringUtils.stringEllipsize(notice.getTitle(), 10, 5);
                startContent = "[" + groupName + "]" + temps[0];
                endContent = temps[1];
                break;
            case CHAT_SINGLE:
            case CHAT_OA:
            case CHAT_NOTICE:
                startContent = notice.getTitle();
                endContent = notice.getMsgDescribe();
                break;
        }
        // Inserting at index 0 keeps the newest line first, which chatNotify relies on for the
        // collapsed text.
        messages.add(0, startContent + ":" + endContent);
        notificationData.put(notifyId, messages);

        notice.setNotificationIdData(messages);
    }


    private void noticeConfigureNotification(NotificationCompat.Builder builder, boolean sound, boolean vibrate) {
        builder.setLights(Color.BLUE, 500, 2000);
        // isBetween is called even when sound and vibration are both off, so every notification
        // that gets this far can move the stored timestamp.
        if (!isBetween()) {
            if (sound) {
                builder.setSound(getSoundUri());
            }
            if (vibrate) {
                // The Android pattern alternates off and on times in milliseconds: a 300 ms wait,
                // a 300 ms buzz, a 300 ms pause, then another 300 ms buzz.
                builder.setVibrate(new long[]{300, 300, 300, 300}); //设祯震动 startWait StopWait
            }
        }


    }

    /**
     * A selection of 0 picks the bundled raw sound, and a selection n above 0 picks the system
     * notification ringtone at position n-1. If no uri is found, the first system ringtone is
     * used.
     */
    private Uri getSoundUri() {
        int select = GlobalPreferences.getSelectNotifyRingtone();
        Uri ringtone = null;

        if (select == 0) {
            ringtone = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.default_notify);
        } else {
            RingtoneManager rm = new RingtoneManager(mContext);
            rm.setType(RingtoneManager.TYPE_NOTIFICATION);
            // The cursor loads the ringtone list that getRingtoneUri reads by position, and it is
            // closed once the uri has been taken.
            Cursor cursor = rm.getCursor();
            ringtone = rm.getRingtoneUri(select - 1);
            if (cursor != null) cursor.close();
        }

        if (ringtone == null) {
            RingtoneManager rm = new RingtoneManager(mContext);
            rm.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = rm.getCursor();
            ringtone = rm.getRingtoneUri(0); // 0表示取第一个系統铃声
            if (cursor != null) cursor.close();
        }

        return ringtone;
    }

    /**
     * Returns true when less than 3000 ms have passed since the stored timestamp. Otherwise it
     * stores the current time and returns false. The timestamp does not move while alerts are
     * being silenced, so alerts at 0, 2000 and 3500 ms sound, stay silent and sound again.
     */
    private boolean isBetween() {
        boolean time = false;

        long timeStamp = GlobalPreferences.getNotifyTimeStamp();

        long diff = System.currentTimeMillis() - timeStamp;

        if (diff < 3000) {
            time = true;
        } else {
            GlobalPreferences.setNotifyTimeStamp(System.currentTimeMillis());
        }

        return time;
    }

    /**
     * Works like chatMessageReceive, except that the MI and HUAWEI branches skip buildNoticeData.
     * buildNotifyIntent there counts whatever list the notice already carries. This method is not
     * synchronized.
     */
    public void appPushMessageNotice(ChatAccount account, Notice notice) {
        if (GlobalPreferences.getOS() == GlobalPreferences.System.MI) {  //小米的推送处理
            if (notice.getPushMessageType() == PushMessage.PushMessageType.MI_PUSH) {
                LormeRelApplication.getInstance().startActivity(buildNotifyIntent(mContext, notice));
            }
        } else if (GlobalPreferences.getOS() == GlobalPreferences.System.HUAWEI) {  //华为的推送处理
            if (notice.getPushMessageType() == PushMessage.PushMessageType.HUAWEI_PUSH) {
                LormeRelApplication.getInstance().startActivity(buildNotifyIntent(mContext, notice));
            }
        } else { //其他产商
            if (canNotify(account, notice)) {
                buildNoticeData(notice);
                chatNotify(notice);
            }

        }

    }


}
