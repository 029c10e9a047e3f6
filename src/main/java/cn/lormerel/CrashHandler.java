/*
 * Replaces the process-wide uncaught exception handler so a crash leaves a crash.log in the app's
 * external files directory before the previous handler runs. On a crash a background thread writes
 * the stack trace, up to 500 logcat lines and device details, then passes the exception to the
 * saved handler. On a later start checkLogAndNotify asks whether to upload. sendCrashLog moves the
 * log to a timestamped copy in the crash directory and sends it as a chat file attachment to a
 * fixed recipient. crash.log and week-old copies are then removed. init must run first, since it
 * sets the crash directory and the saved handler.
 */
package cn.lormerel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.util.DeviceUuidFactory;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.SystemTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录发送错误报告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * CRLF is used for every line break written to the log, including those dumpThrowable
     * substitutes.
     */
    private static final String LINE_SEPARATOR = "\r\n";
	/**
	 * Cap on logcat lines copied into crash.log after the header line.
	 */
	private static final int MAX_LOG_LINES = 500;
	public static final String CRASH_LOG_FILE_NAME = "crash.log";
    /**
     * Sent copies are named crash_yyyyMMdd_HHmmss.txt.
     */
    public static final String CRASH_LOG_FILE_COPY_PREFIX = "crash";

	/**
	 * The handler in place before init; it receives the exception after the log is written.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static CrashHandler instance;
    private Context mContext;
    /**
     * Static and set only by init, so sendCrashLog and clearOldCrashLog work on the directory from
     * the latest init.
     */
    public static String SD_CARD_CRASH_DIR;

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		if (instance == null) {
            instance = new CrashHandler();
        }
		return instance;
	}

	public void init(Context ctx) {
		this.mContext = ctx;
        // The directory path is set before makeSDCardCrashDirectory, which reads it.
        SD_CARD_CRASH_DIR = PathUtil.getInstance().getCrashDir(mContext);
		// The current handler is saved before this one is installed, so crashes can still be
		// passed on to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.makeSDCardCrashDirectory();
	}

	private void makeSDCardCrashDirectory() {
		File file = new File(SD_CARD_CRASH_DIR);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns true for every input, so this branch never calls the saved
		// handler; HandleUncaughtExceptTask.exit calls it once the log is written.
		if (!handleException(thread, ex) && mDefaultHandler != null) {
			// 如果自定义的没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 自定义错误处理, 收集错误信息,发送错误报告等操作均在此完成
	 */
	private boolean handleException(Thread exceptionThread, Throwable ex) {
		// A null throwable starts no task, and since true is still returned nothing reaches the
		// saved handler.
		if (ex != null) {
            new HandleUncaughtExceptTask(exceptionThread, ex).start();
		}
		return true;
	}

    public void checkLogAndNotify(Activity context) {
        File crashLogFile = getCrashLogFile();
        // The first button uploads and the second deletes, and both paths end with crash.log
        // removed.
        if (crashLogFile.exists()) {
            DialogHelper.getInstance().showDialog(context, "未知原因退出", "邮洽上次由于未知原因关闭，是否上传日志文件帮助修复问题?",
                    "确定", "取消", (dialog, which) -> sendCrashLog(), (dialog, which) -> deleteCrashLogFile());
        }

    }

    private void deleteCrashLogFile() {
        File crashLogFile = getCrashLogFile();
        if (crashLogFile.exists()) {
            crashLogFile.delete();
        }
    }

    private File getCrashLogFile() {
        // The path comes from the application instance rather than mContext.
        return new File(LormeRelApplication.getInstance().getExternalFilesDir(null), CRASH_LOG_FILE_NAME);
    }

    public void sendCrashLog() {
        try {
            ChatController chatController = ChatController.getInstance(mContext);
            File crashLogFile = getCrashLogFile();
            ChatAccount chatAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            // Without a default chat account nothing is sent, yet the finally block still deletes
            // crash.log.
            if (crashLogFile != null && crashLogFile.exists() && chatAccount != null) {
                DateTime now = DateTime.now();
                // Moving the log to a timestamped name frees crash.log for the next crash and
                // leaves a copy for clearOldCrashLog to age out.
                File copyCrashLog = new File(SD_CARD_CRASH_DIR, CRASH_LOG_FILE_COPY_PREFIX + "_" + now.toString("yyyyMMdd_HHmmss") + ".txt");
                FileUtils.moveFile(crashLogFile, copyCrashLog);
                ChatAttachmentMsg attachment = ChatHelper.createAttachment(copyCrashLog, copyCrashLog.getPath(), ChatMessageTypeEnum.FILE);
                // The report goes to a fixed recipient, sent from the default chat account's
                // email.
                String ownerAddress = "crash-reports@support.example";
                final ChatMessage message = ChatHelper.createAttachmentSendMessage(ownerAddress, chatAccount.getEmail(), attachment);
                message.setChatType(ChatTypeEnum.CHAT_SINGLE);
                message.setMessageState(ChatSendStatusEnum.INPROGRESS);

                message.setTime(ChatHelper.getRealServerTime());
                ChatAttachmentMsg chatAttachment = message.getAttachment();

                // If the attachment carries only a local path, a File is built from it before
                // saving and sending.
                if (chatAttachment != null && chatAttachment.getFile() == null && chatAttachment.getAttachmentLocalPath() != null) {
                    File file = new File(chatAttachment.getAttachmentLocalPath());
                    chatAttachment.setFile(file);
                }

                chatController.saveMessageToDbAndSend(chatAccount, message, new ProgressListener() {
                    @Override
                    public void onStart(String remoteKey) {

                    }

                    @Override
                    public void onProgress(String remoteKey, int progress) {

                    }

                    @Override
                    public void onFinished(String remoteKey, ChatAttachmentMsg attachment) {
                        // The log is removed only after a finished upload whose message has an id.
                        if (message.getMsgId() != null) {
                            Log.d("xxx", "send crash log file finish");
                            deleteCrashLogFile();
                        }
                    }

                    @Override
                    public void onCancle(String fileKey) {

                    }

                    @Override
                    public void onError(String fileKey) {

                    }
                });
            }
        } catch (Exception e) {
            Log.d("xxx", "send crash log error");
        } finally {
            // 删除崩溃日志
            deleteCrashLogFile();
            // 删除超过7天的文件
            clearOldCrashLog();

        }
    }

    /**
     * 删除超过7天的文件
     */
    private void clearOldCrashLog() {
        try {
            File crashLogDir = new File(SD_CARD_CRASH_DIR);
            File[] files = crashLogDir.listFiles();
            // listFiles returns null for a missing or unreadable directory, and then nothing is
            // deleted.
            if (files != null) {
                long nowTime = System.currentTimeMillis();
                File file = null;
                for (int i = 0; i < files.length; i++) {
                    file = files[i];
                    long lastModifiedTime = file.lastModified();
                    long diffTime = nowTime - lastModifiedTime;
                    // Every file older than the limit is deleted, whatever its name, judged by its
                    // last-modified time.
                    if (diffTime > CLEAR_CRASH_LOG_DURATION) {
                        file.delete();
                    }
                }
            }

        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which fits in int before widening
     * to long.
     */
    private static final long CLEAR_CRASH_LOG_DURATION = 1000 * 60 * 60 * 24 * 7;

    public static String dumpThrowable(Throwable ex){
		StringWriter out = new StringWriter();
		ex.printStackTrace(new PrintWriter(out));
		// LF becomes CRLF, so "a\nb" turns into "a\r\nb", matching LINE_SEPARATOR.
		return out.toString().replace("\n",LINE_SEPARATOR);
	}


	private static String buildClientInfo() {
		Context context = LormeRelApplication.getInstance();
		// Each label is left-justified in 20 columns, so "Model:" is followed by 14 spaces before
		// the model name; the four lines are joined with CRLF.
		return String.format("%-20s%s", "LormeRel Version:", SystemTool.getAppVersionName(context)) + LINE_SEPARATOR
				+ String.format("%-20s%s", "Client ID:", new DeviceUuidFactory(context).getDeviceUuid().toString())
				+ LINE_SEPARATOR + String.format("%-20s%s", "Model:", Build.MODEL) + LINE_SEPARATOR
				+ String.format("%-20s%s", "Fingerprint:", Build.FINGERPRINT);
	}

    /**
     * Writes the crash log off the crashing thread, then hands the exception to the saved handler.
     */
    class HandleUncaughtExceptTask extends Thread {
        Throwable ex;
        Thread exceptionThread;

        HandleUncaughtExceptTask(Thread exceptionThread, Throwable ex) {
            this.ex = ex;
            this.exceptionThread = exceptionThread;
        }

        @Override
        public void run() {
            FileOutputStream fileOutputStream = null;
            Process process = null;
            BufferedReader reader = null;
            StringBuilder log = new StringBuilder();
            int i = 0;
            try {
                File crashLogFile = getCrashLogFile();
                // Opened without append, so each crash overwrites an unsent crash.log.
                fileOutputStream = new FileOutputStream(crashLogFile);
                String crashInfo = dumpThrowable(ex);
                fileOutputStream.write(crashInfo.getBytes());

                // logcat -d dumps the current buffer and exits, so readLine reaches null instead
                // of waiting for new output.
                process = Runtime.getRuntime().exec("logcat -d -v threadtime");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // The first pass appends this header; each later pass appends the line read in the
                // pass before.
                String line = "SAVE LOG";
                while (true) {
                    log.append(line);
                    log.append("\r\n");
                    i++;
                    // i counts appended lines: once the header and 500 logcat lines are in, i is
                    // 501 and no further line is read; end of output stops it sooner.
                    if (i > MAX_LOG_LINES || (line = reader.readLine()) == null) {
                        break;
                    }
                }

                if (log.length() > 0) {
                    fileOutputStream.write(log.toString().getBytes());
                }
                fileOutputStream.write("\r\n-------------------------------\r\n".getBytes());
                fileOutputStream.write(buildClientInfo().getBytes());
            } catch (Exception e) {
            } finally {
                IOUtils.closeQuietly(fileOutputStream);
                IOUtils.closeQuietly(reader);
                // exit is in finally, so the saved handler receives the crash even if writing the
                // log failed.
                exit();
                if (process != null)
                    process.destroy();
            }
        }

        private void exit() {
            try {
                if (mDefaultHandler != null) {
                    // The original crashing thread is passed, not this task's thread.
                    mDefaultHandler.uncaughtException(exceptionThread, ex);
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
    }

	@SuppressWarnings("deprecation")
	private static int getVersionCode() {
		// 0 is returned when the package lookup fails.
		int i = 0;
		try {
			PackageInfo pi = cn.lormerel.ares.framework.LormeRelApplication.getInstance().getPackageManager().getPackageInfo(
					cn.lormerel.ares.framework.LormeRelApplication.getInstance().getPackageName(), 0);
			i = pi.versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return i;
	}

	@SuppressWarnings("deprecation")
	private static String getVersionName() {
		// An empty string is returned when the package lookup fails.
		String s = "";
		try {
			PackageInfo pi = cn.lormerel.ares.framework.LormeRelApplication.getInstance().getPackageManager().getPackageInfo(
					cn.lormerel.ares.framework.LormeRelApplication.getInstance().getPackageName(), 0);
			s = pi.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return s;
	}

}
