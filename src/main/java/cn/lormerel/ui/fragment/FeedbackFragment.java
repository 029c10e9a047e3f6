/*
 * Feedback screen: the user types a message, and submitFeedBack opens the mail composer addressed
 * to a fixed help-desk address with log files attached, then closes the host activity. A tip text
 * has one clickable span that opens a chat with the same address. The account read in initData
 * supplies the nickname used in the mail subject.
 */
package cn.lormerel.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.log.LogCollector;
import cn.lormerel.ares.framework.log.XlogApi;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeedbackFragment extends BaseFragment {

  protected EditText mEditText;
  protected TextView mJoinQQGroup;
  private Account mAccount;

  @Override protected int getLayoutId() {
    return R.layout.fragment_feedback;
  }

  @Override public void decodeArguments() {
  }

  @Override public void initView(View view) {
    this.mEditText = (EditText) view.findViewById(R.id.editText);
    this.mJoinQQGroup = (TextView) view.findViewById(R.id.tv_join_qq_group);
    int startIndex;
    int endIndex;
    // The span offsets are character indices into R.string.feedback_tips: indices 10 to 14 for
    // Chinese and 24 to 54 for any other language. Changing a translation of that string means
    // updating these numbers; SpannableString throws if endIndex passes the text's length.
    if (Locale.CHINESE.getLanguage().equals(
            getResources().getConfiguration().locale.getLanguage())) {
      startIndex = 10;
      endIndex = 14;
    } else {
      startIndex = 24;
      endIndex = 54;
    }
    String text = getString(R.string.feedback_tips);
    final SpannableString spStr = new SpannableString(text);
    spStr.setSpan(new ClickableSpan() {
      @SuppressLint("NewApi")
      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Shows the span in the primary colour and underlined so it looks like a link.
        ds.setColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
        ds.setUnderlineText(true);
      }

      @Override
      public void onClick(View widget) {
        Conversation conversationBean = ChatHelper.creataConversationBean("helpdesk@support.example");
        ChatHelper.actionChatingActivity(mActivity, conversationBean, false);
      }
    }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // LinkMovementMethod is what makes the ClickableSpan respond to taps; the transparent
    // highlight hides the tap highlight.
    mJoinQQGroup.setHighlightColor(Color.TRANSPARENT);
    mJoinQQGroup.setMovementMethod(LinkMovementMethod.getInstance());
    mJoinQQGroup.setText(spStr);
  }


  @Override public void initData() {
    mAccount = AccountManager.getInstance(mActivity).getDefaultAccount();
  }

  @Override public void setListener() {

  }


  public void submitFeedBack() {
    String content = this.mEditText.getText().toString().trim();
    // The text is trimmed first, so whitespace-only input also shows the empty-feedback toast and
    // sends nothing.
    if (StringUtils.isEmpty(content)){
      ToastUtil.showToast(mActivity,getString(R.string.feedback_empty));
    } else {
      String[] tos = {"helpdesk@support.example"};
      String[] ccs = null;
      String[] bccs = null;
      String signature = null;
      String subject = getString(R.string.feedback_subject, this.mAccount.getNickName());
      List<String> attPaths = new ArrayList<>();
      File xlog = XlogApi.generateXlog(mActivity);
      // The xlog file is attached only if it was actually written.
      if (xlog.exists()){
        attPaths.add(xlog.getPath());
      }
      // The composer is opened only after the log collector finishes, from either callback. On
      // success the collected log is attached as well; on failure only the xlog (if any) is sent.
      // Both paths finish the host activity.
      LogCollector.getInstance().sendLog(PathUtil.getInstance().getLogDir(mActivity), new LogCollector.CreateLogListener() {
        @Override
        public void createLogFileStart() {
        }

        @Override
        public void createLogFileSuccess(File logFile) {
          attPaths.add(logFile.getPath());
          MailComposeActivity.actionStart(mActivity,-1L, Mail.Type.NORMAL, tos,ccs,bccs, subject, content,signature,attPaths.toArray(new String[0]),-1L,null);
          mActivity.finish();
        }

        @Override
        public void createLogFileFailed() {
          MailComposeActivity.actionStart(mActivity,-1L, Mail.Type.NORMAL, tos,ccs,bccs, subject, content,signature,attPaths.toArray(new String[0]),-1L,null);
          mActivity.finish();
        }
      });
    }
  }


  public boolean joinQQGroup(String key) {
    // The key is appended to the end of the percent-encoded query inside the URI.
    Intent intent = new Intent();
    intent.setData(Uri.parse(
        "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
            + key));
    // Returns false when no app handles the intent and startActivity throws.
    try {
      startActivity(intent);
      return true;
    } catch (Exception e) {
      // 未安装手Q或安装的版本不支持
      return false;
    }
  }
}
