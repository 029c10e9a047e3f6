/*
 * Runs the mail compose screen: a rich-text editor with its toolbar, an attachment bar, and four
 * recipient rows (To, Cc, Bcc and notify numbers). Focus, click and touch listeners keep the bars
 * in step, hiding the attachment bar when any input is used and showing the editor toolbar only
 * while an editor webview is in use. MailComposeRecipientViewController switches each recipient
 * row between an editing state and a collapsed one-line summary. MailFullInfoPopWin shows a tapped
 * recipient chip's full address, with its arrow aimed at the chip. It shares mSelectedItemView
 * with the activity, and reads the chip's ViewTagSelectContactItemArg tag to remove or open that
 * recipient.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.view.FlowLayout;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;
import java.util.ArrayList;
import java.util.List;

public class MailComposeActivity extends BaseSwipeBackActivity {
    private LinearLayout editorToolbar;
    private LinearLayout attachmentBar;
    /**
     * The listeners treat a non-null value as a sign that some editor webview has held focus, and
     * show the editor toolbar only then.
     */
    private SummernoteWebview curFocusSummernoteWebview;

    private TextView toRecipientTextView;
    private AutoCompleteTextView toRecipientEditText;
    private FlowLayout toRecipientFlowLayout;
    private ImageView toRecipientPlusImageView;

    private TextView ccRecipientTextView;
    private AutoCompleteTextView ccRecipientEditText;
    private FlowLayout ccRecipientFlowLayout;
    private ImageView ccRecipientPlusImageView;
    private LinearLayout ccRecipientRowLinearLayout;


    private TextView bccRecipientTextView;
    private AutoCompleteTextView bccRecipientEditText;
    private FlowLayout bccRecipientFlowLayout;
    private ImageView bccRecipientPlusImageView;
    private LinearLayout bccRecipientRowLinearLayout;

    private TextView notifyRecipientTextView;
    private EditText notifyRecipientEditText;
    private FlowLayout notifyRecipientFlowLayout;
    private ImageView notifyRecipientPlusImageView;
    private LinearLayout notifyRecipientRowLinearLayout;

    /**
     * The controller declares its own field of the same name, so the controller's methods use that
     * one, not this.
     */
    private RecipientPrensenter recipientPrensenter;

    /**
     * Acts only when focus is gained; losing focus leaves the attachment bar as it is.
     */
    class InputAreaFocusListener implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // 输入框获取焦点隐藏附件栏
            if(hasFocus){
                hideAttachmentBar();
            }
        }
    }

    /**
     * A tap on an input that already has focus fires no focus change, so the click also hides the
     * bar.
     */
    class InputAreaClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            hideAttachmentBar();
        }

    }

    /**
     * Ignores any view that is not a SummernoteWebview. On gaining focus the attachment bar is
     * always hidden, but the toolbar appears only if curFocusSummernoteWebview is set. Losing
     * focus always hides the toolbar.
     */
    class EditorWebviewFocusListener implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(v instanceof SummernoteWebview){
                if(hasFocus){
                    if(curFocusSummernoteWebview != null){
                        showEditorToolBar();
                    }

                    hideAttachmentBar();
                }
                else {
                    hideEditorToolBar();
                }
            }
        }
    }

    /**
     * Reacts only to ACTION_DOWN, so a drag or lift does not toggle the bars again.
     */
    class EditorWebviewtOnTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                // 如果编辑器的toolbar是隐藏的，并且有的子WebView获得过焦点，
                // 显示编辑器的toolbar
                if(editorToolbar.getVisibility() == View.GONE && curFocusSummernoteWebview != null){
                    showEditorToolBar();
                }

                // The visibility check skips the hide call when the bar is already hidden.
                if(attachmentBar.getVisibility() == View.VISIBLE){
                    hideAttachmentBar();
                }
            }
            // Returning false leaves the event unconsumed, so the webview still gets the touch for
            // cursor placement and scrolling.
            return false;
        }
    }


    /**
     * Works directly on the activity's view fields. bccRecipient and notifyRecipient are the lists
     * that the collapsed summaries are built from.
     */
    public class MailComposeRecipientViewController{
        private List<BaseContact> bccRecipient = new ArrayList<>();
        private List<String> notifyRecipient = new ArrayList<>();
        private RecipientPrensenter recipientPrensenter;

        public void clearBccRecipientFocus(){
            String mailAddress = bccRecipientEditText.getEditableText().toString();
            if(cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(mailAddress)){
                recipientPrensenter.addBccRecipient(mailAddress);
                bccRecipientEditText.setText("");
            }

            bccRecipientPlusImageView.setVisibility(View.GONE);
            bccRecipientFlowLayout.setVisibility(View.GONE);
            bccRecipientTextView.setText(getSelectedHint(bccRecipient));
            bccRecipientTextView.setVisibility(View.VISIBLE);
            // Posting defers the check until after the text view has laid out the new text. If the
            // last line is ellipsized, the joined names did not fit, and the count form is used
            // instead. For example, with three long names it becomes the string formatted with 3.
            bccRecipientTextView.post(new Runnable() {
                @Override
                public void run() {
                    android.text.Layout l = bccRecipientTextView.getLayout();
                    // getLayout can be null before the view is laid out; then the full joined text
                    // stays as set.
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0)
                            if (l.getEllipsisCount(lines - 1) > 0)
                                bccRecipientTextView.setText(getShortSelectedHint(bccRecipient));
                    }
                }
            });
        }

        /**
         * Same flow as the Bcc row, but input is accepted only if it passes the phone-number
         * check, and the summary lists the numbers themselves.
         */
        public void clearNotifyRecipientFocus(){
            String mobileNum = notifyRecipientEditText.getEditableText().toString();
            if(cn.lormerel.ares.framework.util.StringUtils.isSendSmsSuitPhoneNum(mobileNum)){
                recipientPrensenter.addNotifyRecipient(mobileNum);
                notifyRecipientEditText.setText("");
            }

            notifyRecipientPlusImageView.setVisibility(View.GONE);
            notifyRecipientFlowLayout.setVisibility(View.GONE);
            notifyRecipientTextView.setText(getSelectedPhoneHint(notifyRecipient));
            notifyRecipientTextView.setVisibility(View.VISIBLE);
            notifyRecipientTextView.post(new Runnable() {
                @Override
                public void run() {
                    android.text.Layout l = notifyRecipientTextView.getLayout();
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0)
                            if (l.getEllipsisCount(lines - 1) > 0)
                                notifyRecipientTextView.setText(getShortSelectedPhoneHint(notifyRecipient));
                    }
                }
            });
        }

        /**
         * Both bars are hidden first, then the summary text view is swapped for the chip flow
         * layout and plus icon, and focus moves to the input. The Cc, Bcc and notify versions
         * below repeat this for their own rows.
         */
        public void focusToRecipient() {
            hideAttachmentBar();
            hideEditorToolBar();

            toRecipientTextView.setVisibility(View.GONE);
            toRecipientFlowLayout.setVisibility(View.VISIBLE);
            toRecipientPlusImageView.setVisibility(View.VISIBLE);
            toRecipientEditText.requestFocus();
        }

        public void focusCcRecipient(){
            hideAttachmentBar();
            hideEditorToolBar();

            ccRecipientTextView.setVisibility(View.GONE);
            ccRecipientFlowLayout.setVisibility(View.VISIBLE);
            ccRecipientPlusImageView.setVisibility(View.VISIBLE);
            ccRecipientEditText.requestFocus();
        }

        public void focusBccRecipient(){
            hideAttachmentBar();
            hideEditorToolBar();

            bccRecipientTextView.setVisibility(View.GONE);
            bccRecipientFlowLayout.setVisibility(View.VISIBLE);
            bccRecipientPlusImageView.setVisibility(View.VISIBLE);
            bccRecipientEditText.requestFocus();
        }

        public void focusNotifyRecipient(){
            hideAttachmentBar();
            hideEditorToolBar();

            notifyRecipientTextView.setVisibility(View.GONE);
            notifyRecipientFlowLayout.setVisibility(View.VISIBLE);
            notifyRecipientPlusImageView.setVisibility(View.VISIBLE);
            notifyRecipientEditText.requestFocus();
        }

        /**
         * Makes the whole Cc row visible, then expands it for editing through focusCcRecipient.
         */
        public void showCcRecipientRow(){
            ccRecipientRowLinearLayout.setVisibility(View.VISIBLE);
            focusCcRecipient();
        }

        public void showBccRecipientRow(){
            bccRecipientRowLinearLayout.setVisibility(View.VISIBLE);
            focusBccRecipient();
        }

        /**
         * Shows the notify row, then expands it for editing through focusNotifyRecipient.
         */
        public void showNotifyRecipient(){
            notifyRecipientRowLinearLayout.setVisibility(View.VISIBLE);
            focusNotifyRecipient();
        }

        /**
         * Count-only form used when the full list is ellipsized. For example, two contacts fill 2
         * into the format string. An empty list gives the "none selected" string.
         */
        private String getShortSelectedHint(List<BaseContact> selectedContact) {
            String hintToSend;
            if (selectedContact.size() > 0)
                hintToSend = String.format(getString(R.string.mc_mail_choosed_these_contact), selectedContact.size());
            else
                hintToSend = getString(R.string.mc_no_selected_contact_yet);

            return hintToSend;
        }


        private String getShortSelectedPhoneHint(List<String> selectedPhones) {
            String hintToSend;
            if (selectedPhones.size() > 0)
                hintToSend = String.format(getString(R.string.mc_mail_choosed_these_phone), selectedPhones.size());
            else
                hintToSend = getString(R.string.mc_no_selected_phone_yet);

            return hintToSend;
        }

        /**
         * Joins display names with ", ", adding no separator before the first one. For example,
         * contacts A, B and C give "A, B, C". An empty list gives the "none selected" string.
         */
        private String getSelectedHint(List<BaseContact> selectedContact) {
            String hintToSend;
            if (selectedContact.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (BaseContact eachContact : selectedContact) {
                    if (stringBuilder.length() == 0)
                        stringBuilder.append(eachContact.getDisplayName());
                    else
                        stringBuilder.append(", " + eachContact.getDisplayName());
                }
                hintToSend = stringBuilder.toString();
            }
            else
                hintToSend = getString(R.string.mc_no_selected_contact_yet);

            return hintToSend;
        }

        /**
         * Same joining as getSelectedHint, but over raw phone strings. For example, two numbers
         * give "n1, n2".
         */
        private String getSelectedPhoneHint(List<String> selectedPhoneNumbers) {
            String hintToSend;
            if (selectedPhoneNumbers.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String eachContact : selectedPhoneNumbers) {
                    if (stringBuilder.length() == 0)
                        stringBuilder.append(eachContact);
                    else
                        stringBuilder.append(", " + eachContact);
                }
                hintToSend = stringBuilder.toString();
            }
            else
                hintToSend = getString(R.string.mc_no_selected_phone_yet);

            return hintToSend;
        }
    }

    /**
     * A popup for one recipient chip. Delete keys remove that recipient, a tap on the text opens
     * its contact page, and a one-time pre-draw pass shifts the arrow to line up with the anchor.
     */
    class MailFullInfoPopWin extends PopupWindow {
        /**
         * Default left margin of the arrow, in dp. It is converted once to pixels into
         * mArrowOffSet and restored on every dismiss.
         */
        private final int ARROW_OFFSET_DP = 8;
        private View mContentView;
        private TextView mTextView;
        private View mTriangle;
        private int mAnchorViewLeft;
        private final int mArrowOffSet;
        /**
         * Set by setAnchorViewLeft and cleared after the first pre-draw adjustment, so the margin
         * is moved only once per anchor.
         */
        private boolean mFirstLayout;
        private ViewTreeObserver mViewTreeObserver;
        private View mRootLayout;

        public MailFullInfoPopWin() {
            super(MailComposeActivity.this);
            mArrowOffSet = (int)dp2px(ARROW_OFFSET_DP);
            mContentView = getLayoutInflater().inflate(R.layout.popwin_email_full_info, null);
            mContentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consume = false;
                    // DEL or forward DEL
                    if(keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL){
                        // The tag is read before dismiss(), because the dismiss listener sets
                        // mSelectedItemView to null.
                        ViewTagSelectContactItemArg data = (ViewTagSelectContactItemArg)mSelectedItemView.getTag(R.id.view_tag_key_select_contact_item);
                        // Dismissing also runs the dismiss listener, which returns focus to the
                        // chip's row input before the recipient is removed by its index.
                        mMailFullInfoPopWin.dismiss();
                        switch (data.mSelectContactType){
                            case To:
                                recipientViewController.removeToRecipientAt(data.indexInParent);
                                break;
                            case Cc:
                                recipientViewController.removeCcRecipientAt(data.indexInParent);
                                break;
                            case Bcc:
                                recipientViewController.removeBccRecipientAt(data.indexInParent);
                                break;
                        }
                        // Only delete keys are consumed; every other key passes through.
                        consume = true;
                    }

                    return consume;
                }
            });

            // Together with setFocusable(true), a background drawable lets the popup close on an
            // outside touch or the back key.
            setBackgroundDrawable(new BitmapDrawable());
            setContentView(mContentView);
            // Focus is needed for the popup's content view to receive the key events the delete
            // handling relies on.
            setFocusable(true);
            setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);


            mTextView = (TextView) mContentView.findViewById(R.id.full_email_info_tv);

            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before the contact page opens. The popup is dismissed
                    // whether or not a chip is selected.
                    SystemTool.hideKeyBoard(getContentView().getWindowToken());

                    if(mSelectedItemView != null){
                        ViewTagSelectContactItemArg data = (ViewTagSelectContactItemArg)mSelectedItemView.getTag(R.id.view_tag_key_select_contact_item);
                        BaseContactManager.getInstance().actionContactInfoPage(MailComposeActivity.this, data.email);
                    }
                    mMailFullInfoPopWin.dismiss();
                }
            });

            mTriangle = mContentView.findViewById(R.id.triangle_iv);
            // The pre-draw listener is registered once here. setAnchorViewLeft re-registers it if
            // this observer is no longer alive.
            mViewTreeObserver =  mTriangle.getViewTreeObserver();
            mViewTreeObserver.addOnPreDrawListener(mPreDrawListener);
            mRootLayout = mContentView.findViewById(R.id.root_ll);

            // Returns focus to the input of the chip's row, clears the selection, and resets the
            // arrow to its default margin so the next anchor offset is measured from a known
            // start.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(mSelectedItemView != null) {
                        ViewTagSelectContactItemArg viewTag = (ViewTagSelectContactItemArg) mSelectedItemView.getTag(R.id.view_tag_key_select_contact_item);
                        switch (viewTag.mSelectContactType) {
                            case To:
                                toRecipientEditText.requestFocus();
                                break;
                            case Cc:
                                ccRecipientEditText.requestFocus();
                                break;
                            case Bcc:
                                bccRecipientEditText.requestFocus();
                                break;
                        }
                    }

                    mSelectedItemView = null;

                    // 箭头设置缺省的margin值
                    LinearLayout.LayoutParams triangleLayoutParams = (LinearLayout.LayoutParams) mTriangle.getLayoutParams();
                    triangleLayoutParams.leftMargin = mArrowOffSet;
                    mTriangle.setLayoutParams(triangleLayoutParams);
                 }
            });
        }

        /**
         * Runs before each draw but adjusts only while mFirstLayout is set. It computes leftMargin
         * = anchor left − arrow screen x + offset. For example, anchor 200px, arrow at 150px and
         * offset 24px give 200 − 150 + 24 = 74.
         */
        private ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 只设置一次
                // 出现在布局开始绘制前的状态，返回true为正常绘制，返回false为取消绘制本次视图
                if (mFirstLayout) {

                    // 获取三角形在屏幕上的坐标
                    int[] location = new int[2];
                    mTriangle.getLocationOnScreen(location);

                    //获取三角形的布局参数
                    LinearLayout.LayoutParams triangleLayoutParams = (LinearLayout.LayoutParams) mTriangle.getLayoutParams();

                    // 设置leftMargin
                    triangleLayoutParams.leftMargin = mAnchorViewLeft - location[0] + mArrowOffSet;
                    mTriangle.setLayoutParams(triangleLayoutParams);

                    mRootLayout.requestLayout();
                    mFirstLayout = false;
                    // Cancels this frame so the arrow is never drawn at the old spot. The
                    // requested layout draws it at the new margin, and the cleared flag lets that
                    // draw proceed.
                    return false;
                }
                return true;
            }
        };

        public void setFullEmailInfo(String info) {
            mTextView.setText(info);
        }

        /**
         * Calling this before the popup is shown arms the one-time arrow adjustment for the new
         * anchor.
         */
        public void setAnchorViewLeft(int anchorViewLeft) {
            mAnchorViewLeft = anchorViewLeft;
            mFirstLayout = true;
            // A ViewTreeObserver can stop being alive once the view is attached to a new window,
            // so a fresh one is fetched and the listener is added again.
            if(mViewTreeObserver == null || !mViewTreeObserver.isAlive()){
                mViewTreeObserver =  mTriangle.getViewTreeObserver();
                mViewTreeObserver.addOnPreDrawListener(mPreDrawListener);
            }
        }
    }

    /**
     * A focusable, wrap-content popup showing a fixed tip layout. Its dismiss listener does
     * nothing.
     */
    class MsgNotifyTipPopWin extends PopupWindow {
        private View mContentView;

        public MsgNotifyTipPopWin() {
            super(MailComposeActivity.this);
            mContentView = getLayoutInflater().inflate(R.layout.popwin_msg_notify_tip, null);
            setBackgroundDrawable(new BitmapDrawable());
            setContentView(mContentView);
            setFocusable(true);
            setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

            this.setOnDismissListener(new OnDismissListener() {
                 @Override
                 public void onDismiss() {

                    }
            });
        }
    }

    private enum SendType{
        Normal,
        Reply
    }

    private MailFullInfoPopWin mMailFullInfoPopWin;
    /**
     * The chip the full-info popup refers to. Its tag holds a ViewTagSelectContactItemArg. The
     * popup's listeners read it, and it is set to null on every dismiss.
     */
    private View mSelectedItemView;

    /**
     * Tag payload for a recipient chip: email opens the contact page, indexInParent picks the
     * entry to remove, and mSelectContactType picks the row to act on.
     */
    private static class ViewTagSelectContactItemArg{
        public String email;
        public int indexInParent;
        public SelectContactType mSelectContactType;
    }

    private enum SelectContactType{
        To,
        Cc,
        Bcc
    }

    public enum BoldState{
        Noarmal,
        Bold
    }

    public enum ListStyle{
        None,
        Unordered
    }

    public enum TextAlign{
        Start,
        Center
    }

    interface ShouldSaveDraftCallback{
        void shouldSaveDraft(boolean shouldSave);
    }

    public enum QuotedMailRelation{
        Quoted,
        No_Quoted,
        Edit_Quoted_Mail,
        Hidden
    }

    private MailComposeRecipientViewController recipientViewController;

    /**
     * Draft fields beyond the header rows. Ids are longs, and several notify numbers, quoted
     * attachment ids and attachment paths can be carried in arrays.
     */
    private class MailDraftExtra{
        public String content;
        public long quotedMailId;
        public long mailId;
        public QuotedMailRelation quotedRelation;
        public String quotedMailContent;
        public long[] quotedAttIds;
        public Mail.Type type;
        public String[] notifyNums;
        public String signature;
        public String[] attPaths;
    }
}
