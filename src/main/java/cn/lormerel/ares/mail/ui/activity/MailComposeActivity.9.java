/*
 * Handles the mail compose screen: recipient chips for To, Cc and Bcc, a list of phone numbers for
 * message notification, a one-time guide popup, and a text digest used to tell whether a draft
 * changed. The inner controller keeps each recipient list in step with a FlowLayout of chip views,
 * where every row holds its input view as the last child and chips are inserted just before it.
 * The list index and the child index of a chip therefore match, and the remove methods depend on
 * that. All rows share one mSelectedItemView, which records the chip the user last tapped.
 */
package cn.lormerel.ares.mail.ui.activity;
import android.content.res.Configuration;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.ui.guide.component.MailComposeAddGuide;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.FlowLayout;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.ui.activity.compose.RecipientPrensenter;
import java.util.ArrayList;
import java.util.List;

/**
 * 撰写页面
 */
public class MailComposeActivity extends BaseSwipeBackActivity {

    /**
     * Summary label for the To row; clearToRecipientFocus shows it in place of the chip layout.
     */
    private TextView toRecipientTextView;
    /**
     * Input for a To address, committed by clearToRecipientFocus when its text is a valid email
     * address.
     */
    private AutoCompleteTextView toRecipientEditText;
    /**
     * Holds To chips followed by the input row as the last child; chips are always inserted at
     * getChildCount() - 1.
     */
    private FlowLayout toRecipientFlowLayout;
    private ImageView toRecipientPlusImageView;


    private TextView ccRecipientTextView;
    private AutoCompleteTextView ccRecipientEditText;
    private FlowLayout ccRecipientFlowLayout;
    private ImageView ccRecipientPlusImageView;


    /**
     * Holds Bcc chips with the same last-child layout rule as the To and Cc rows.
     */
    private FlowLayout bccRecipientFlowLayout;

    private ImageView showNotifyRowImageView;

    /**
     * Holds one chip per entry in notifyRecipient, in the same order, before a trailing input
     * child.
     */
    private FlowLayout notifyRecipientFlowLayout;
    private EditText notifyRecipientEditText;

    private LayoutInflater layoutInflater;
    /**
     * The chip last tapped in any row, or null; focus loss and delete on a notify chip reset it,
     * and click handlers on all rows overwrite it.
     */
    private View mSelectedItemView;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The guide is only tried when the window gains focus; showAddMsgNotifyGuideView itself
        // decides whether it was already shown.
        if (hasFocus){
            showAddMsgNotifyGuideView();
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In practice this dismisses the add guide only when the new orientation is landscape; a
        // portrait change leaves it open.
        if (newConfig.orientation != getResources().getConfiguration().ORIENTATION_PORTRAIT && newConfig.orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE){
            dismissmailComposeAddGuideView();
        }
    }

    /**
     * Says which recipient row a tapped chip belongs to.
     */
    private enum SelectContactType{
        To, Cc, Bcc
    }
    /**
     * Tag stored on a tapped chip under R.id.view_tag_key_select_contact_item; indexInParent is
     * the child index at tap time and is not updated if earlier chips are removed later.
     */
    private static class ViewTagSelectContactItemArg{
        public String email;
        public int indexInParent;
        public SelectContactType mSelectContactType;
    }

    /**
     * Held separately from the controller's own presenter field; the controller only uses the one
     * passed to its setter.
     */
    private RecipientPrensenter recipientPrensenter;

    private void showAddMsgNotifyGuideView(){
        // The flag is set right after the popup is shown, so later focus gains skip it; the y
        // offset of -10 dp, converted to pixels, lifts the popup toward its anchor icon.
        if (!GlobalPreferences.showedMsgNotifyTip()) {
            mMsgNotifyTipPopWin.showAsDropDown(showNotifyRowImageView, 0, (int) dp2px(-10));
            GlobalPreferences.setShowedNotifyTip(true);
        }
    }


    private void dismissmailComposeAddGuideView(){
        // Nulling the field after dismissing makes a second call, such as on repeated landscape
        // changes, a no-op.
        if (mailComposeAddGuide != null) {
            mailComposeAddGuide.dismiss();
            mailComposeAddGuide = null;
        }
    }
    private MsgNotifyTipPopWin mMsgNotifyTipPopWin;
    private MailComposeAddGuide mailComposeAddGuide;

    /**
     * Returns false when either mail is null, so a missing mail never counts as modified;
     * otherwise the two digests are compared as strings.
     */
    private static boolean isMailModified(Mail orgMail, Mail curMail) {
        if (orgMail == null || curMail == null) {
            return false;
        }
        return !getMailDigest(orgMail).equals(getMailDigest(curMail));
    }

    public static String getMailDigest(Mail mail) {
        if (mail == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mail.getSubject());
        stringBuilder.append(mail.getPlain());
        stringBuilder.append(mail.getHtml());
        if (mail.getTo() != null) {
            for (MailAddress mailAddress : mail.getTo()) {
                stringBuilder.append(mailAddress.getAddress());
            }
        }
        if (mail.getCc() != null) {
            for (MailAddress mailAddress : mail.getCc()) {
                stringBuilder.append(mailAddress.getAddress());
            }
        }
        if (mail.getBcc() != null) {
            for (MailAddress mailAddress : mail.getBcc()) {
                stringBuilder.append(mailAddress.getAddress());
            }
        }
        if (mail.getAttachments() != null) {
            for (MailAttachment mailAttachment : mail.getAttachments()) {
                stringBuilder.append(mailAttachment.getPath());
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Keeps the chosen recipients and their chip views in step; it uses the outer activity's
     * inflater, layouts, input fields and mSelectedItemView, so it only works while those views
     * are set.
     */
    public class MailComposeRecipientViewController {

        private RecipientPrensenter recipientPrensenter;
        private List<BaseContact> toRecipient = new ArrayList<BaseContact>();
        private List<BaseContact> ccRecipient = new ArrayList<BaseContact>();
        private List<BaseContact> bccRecipient = new ArrayList<BaseContact>();
        /**
         * Phone numbers chosen for notification, at most five, kept in chip order.
         */
        private List<String> notifyRecipient = new ArrayList<String>();

        /**
         * Returns the list itself, not a copy, so changes made by callers also change the
         * controller's state.
         */
        public List<String> getSelectedNotifyRecipient() {
            return notifyRecipient;
        }
        /**
         * Copies the notify numbers into an array in chip order; an empty list gives an empty
         * array.
         */
        public String[] getSelectedNotifyRecipientPhoneNumber(){
            String[] result = new String[notifyRecipient.size()];
            for (int i = 0; i < notifyRecipient.size(); i++ ){
                result[i] =  notifyRecipient.get(i);
            }
            return result;
        }
        public List<BaseContact> getSelectedToRecipient() {
            return toRecipient;
        }

        /**
         * Maps each To contact to its email in list order; the array length always equals the
         * number of To contacts.
         */
        public String[] getSelectedToRecipientEmail() {

            final String[] email = new String[toRecipient.size()];
            for (int i = 0; i < toRecipient.size(); i++) {
                BaseContact baseContact =  toRecipient.get(i);
                email[i] = baseContact.getEmail();
            }
            return email;
        }

        public List<BaseContact> getSelectedCcRecipient() {
            return ccRecipient;
        }

        public String[] getSelectedCcRecipientEmail() {

            final String[] email = new String[ccRecipient.size()];
            for (int i = 0; i < ccRecipient.size(); i++) {
                BaseContact baseContact =  ccRecipient.get(i);
                email[i] = baseContact.getEmail();
            }
            return email;
        }

        public List<BaseContact> getSelectedBccRecipient() {
            return bccRecipient;
        }

        public String[] getSelectedBccRecipientEmail() {

            final String[] email = new String[bccRecipient.size()];
            for (int i = 0; i < bccRecipient.size(); i++) {
                BaseContact baseContact =  bccRecipient.get(i);
                email[i] = baseContact.getEmail();
            }
            return email;
        }

        /**
         * Must be called before clearToRecipientFocus or clearCcRecipientFocus, which call this
         * presenter when the input holds a valid address.
         */
        public void setRecipientPrensenter(RecipientPrensenter recipientPrensenter) {
            this.recipientPrensenter = recipientPrensenter;
        }

        /**
         * Finds a child by identity rather than equals; returns -1 once the view has been removed,
         * which the chip click handlers check for.
         */
        private int getChildViewIndex(ViewGroup parent, View child) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View tempChildView = parent.getChildAt(i);
                if (tempChildView == child) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Skips numbers already present and stops at five. Example: with four numbers held and
         * input {a, b, c}, a is added as the fifth, b shows the at-most toast and returns, and c
         * is never looked at. That early return also skips the input hint update at the end.
         */
        public void addNotifyRecipient(String[] notifyRecs){
            for (String notifyRec:notifyRecs) {
                if (!notifyRecipient.contains(notifyRec)) {
                    if (notifyRecipient.size()>=5){
                        ToastUtil.toast(R.string.mc_mail_toast_choosed_phones_at_most);
                        return;
                    }
                    notifyRecipient.add(notifyRec);
                    final View addView = layoutInflater.inflate(R.layout.item_compose_mail_selected_contact, notifyRecipientFlowLayout, false);
                    TextView addbuttonView = (TextView) addView.findViewById(R.id.selected_contact_name_btn);
                    addbuttonView.setText(notifyRec);
                    addView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Clears the selection when this chip loses focus, and collapses the
                            // notify row unless focus moved to the notify input.
                            if (v == addView && !hasFocus) {
                                mSelectedItemView = null;
                                if (!notifyRecipientEditText.isFocused()) {
                                    clearNotifyRecipientFocus();
                                }
                            }
                        }
                    });
                    addView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean result = false;
                            // Both backspace and forward delete remove the chip that has focus.
                            if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                                int childIndex = getChildViewIndex(notifyRecipientFlowLayout, addView);
                                if (mSelectedItemView == addView) {
                                    mSelectedItemView = null;
                                }
                                // The focus listener is detached first so the focus loss caused by
                                // the removal does not run the collapse logic for a chip that is
                                // being deleted.
                                addView.setOnFocusChangeListener(null);
                                removeNotifyRecipientAt(childIndex);
                                result = true;
                            }
                            return result;
                        }
                    });
                    addbuttonView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mSelectedItemView = addView;
                            addView.requestFocus();
                            SystemTool.showKeyboard(MailComposeActivity.this, addView);
                        }
                    });
                    // Inserted before the last child so the input view stays at the end of the
                    // row.
                    notifyRecipientFlowLayout.addView(addView, notifyRecipientFlowLayout.getChildCount() - 1);
                }
            }
            updateNotifyRecipientInputHint();
        }
        /**
         * Relies on list index and child index matching; removing a view in any other way would
         * make later calls remove the wrong entry.
         */
        public void removeNotifyRecipientAt(int index){
            notifyRecipient.remove(index);
            notifyRecipientFlowLayout.removeViewAt(index);
        }

        /**
         * With needClear, removes every chip view but keeps the trailing input view; then adds
         * chips only for contacts not already in toRecipient, using BaseContact equality.
         */
        public void addToRecipient(BaseContact[] contacts, boolean needClear) {
            if (needClear) {
                int childCount = toRecipientFlowLayout.getChildCount();
                if (childCount > 1) {
                    toRecipientFlowLayout.removeViews(0, childCount - 1);
                }
            }
            for (final BaseContact baseContact : contacts) {
                if (!toRecipient.contains(baseContact)) {
                    toRecipient.add(baseContact);
                    final View addView = layoutInflater.inflate(R.layout.item_compose_mail_selected_contact, toRecipientFlowLayout, false);
                    TextView addbuttonView = (TextView) addView.findViewById(R.id.selected_contact_name_btn);
                    addbuttonView.setText(baseContact.getDisplayName());
                    addbuttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Works out the index on each click rather than keeping it, since
                            // earlier chips may have been removed since this one was added.
                            final int childIndex = getChildViewIndex(toRecipientFlowLayout, addView);
                            if (childIndex >= 0) {
                                mSelectedItemView = addView;
                                addView.requestFocus();
                                SystemTool.showKeyboard(MailComposeActivity.this, addView);
                                // The tag records the email, position and row type of the selected
                                // chip for whatever acts on the current selection.
                                ViewTagSelectContactItemArg viewTag = new ViewTagSelectContactItemArg();
                                viewTag.email = baseContact.getEmail();
                                viewTag.indexInParent = childIndex;
                                viewTag.mSelectContactType = SelectContactType.To;
                                mSelectedItemView.setTag(R.id.view_tag_key_select_contact_item, viewTag);
                                showFullMailInfoPopwin(addView,baseContact.getEmail());
                            }
                        }
                    });
                    toRecipientFlowLayout.addView(addView, toRecipientFlowLayout.getChildCount() - 1);
                }
            }
        }

        /**
         * The view and the list entry are removed at the same index, which only holds while chips
         * are added in list order.
         */
        public void removeToRecipientAt(int index) {
            toRecipientFlowLayout.removeViewAt(index);
            toRecipient.remove(index);
        }

        /**
         * Same flow as addToRecipient but for the Cc row; needClear removes every child except the
         * trailing input view.
         */
        public void addCcRecipient(BaseContact[] contacts, boolean needClear) {
            if (needClear) {
                int childCount = ccRecipientFlowLayout.getChildCount();
                if (childCount > 1) {
                    ccRecipientFlowLayout.removeViews(0, childCount - 1);
                }
            }
            for (final BaseContact baseContact : contacts) {
                if (!ccRecipient.contains(baseContact)) {
                    ccRecipient.add(baseContact);
                    final View addView = layoutInflater.inflate(R.layout.item_compose_mail_selected_contact, ccRecipientFlowLayout, false);
                    TextView addbuttonView = (TextView) addView.findViewById(R.id.selected_contact_name_btn);
                    addbuttonView.setText(baseContact.getDisplayName());
                    addbuttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finds the index when clicked; a negative result means the chip was
                            // already removed, and the click is ignored.
                            final int childIndex = getChildViewIndex(ccRecipientFlowLayout, addView);
                            if (childIndex >= 0) {
                                mSelectedItemView = addView;
                                addView.requestFocus();
                                SystemTool.showKeyboard(MailComposeActivity.this, addView);
                                ViewTagSelectContactItemArg viewTag = new ViewTagSelectContactItemArg();
                                viewTag.email = baseContact.getEmail();
                                viewTag.indexInParent = childIndex;
                                viewTag.mSelectContactType = SelectContactType.Cc;
                                mSelectedItemView.setTag(R.id.view_tag_key_select_contact_item, viewTag);
                                showFullMailInfoPopwin(addView,baseContact.getEmail());
                            }
                        }
                    });
                    ccRecipientFlowLayout.addView(addView, ccRecipientFlowLayout.getChildCount() - 1);
                }
            }
        }

        public void removeCcRecipientAt(int index) {
            ccRecipientFlowLayout.removeViewAt(index);
            ccRecipient.remove(index);
        }

        /**
         * Same flow as addToRecipient but for the Bcc row, tagging a tapped chip with
         * SelectContactType.Bcc.
         */
        public void addBccRecipient(BaseContact[] contacts, boolean needClear) {
            if (needClear) {
                int childCount = bccRecipientFlowLayout.getChildCount();
                if (childCount > 1) {
                    bccRecipientFlowLayout.removeViews(0, childCount - 1);
                }
            }
            for (final BaseContact baseContact : contacts) {
                if (!bccRecipient.contains(baseContact)) {
                    bccRecipient.add(baseContact);

                    final View addView = layoutInflater.inflate(R.layout.item_compose_mail_selected_contact, bccRecipientFlowLayout, false);
                    TextView addbuttonView = (TextView) addView.findViewById(R.id.selected_contact_name_btn);
                    addbuttonView.setText(baseContact.getDisplayName());
                    addbuttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int childIndex = getChildViewIndex(bccRecipientFlowLayout, addView);
                            if (childIndex >= 0) {
                                mSelectedItemView = addView;
                                addView.requestFocus();
                                SystemTool.showKeyboard(MailComposeActivity.this, addView);
                                ViewTagSelectContactItemArg viewTag = new ViewTagSelectContactItemArg();
                                viewTag.email = baseContact.getEmail();
                                viewTag.indexInParent = childIndex;
                                viewTag.mSelectContactType = SelectContactType.Bcc;
                                mSelectedItemView.setTag(R.id.view_tag_key_select_contact_item, viewTag);
                                showFullMailInfoPopwin(addView,baseContact.getEmail());
                            }

                        }
                    });
                    bccRecipientFlowLayout.addView(addView, bccRecipientFlowLayout.getChildCount() - 1);
                }
            }
        }

        /**
         * Keeps the Bcc list and chip views in step by removing at one shared index.
         */
        public void removeBccRecipientAt(int index) {
            bccRecipientFlowLayout.removeViewAt(index);
            bccRecipient.remove(index);
        }

        /**
         * Collapses all three address rows in a fixed order: To, then Cc, then Bcc.
         */
        public void clearAllRecipientFocus() {
            clearToRecipientFocus();
            clearCcRecipientFocus();
            clearBccRecipientFocus();
        }

        public void clearToRecipientFocus() {

            // A valid address still typed in the input is committed through the presenter before
            // the row collapses, so it is not lost; invalid text stays in the field.
            final String input = toRecipientEditText.getEditableText().toString();
            if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                recipientPrensenter.addToRecipient(input);
                toRecipientEditText.setText("");
            }
            toRecipientPlusImageView.setVisibility(View.GONE);
            toRecipientFlowLayout.setVisibility(View.GONE);
            // The summary is built from toRecipient once any typed address has been passed to the
            // presenter.
            toRecipientTextView.setText(getSelectedHint(toRecipient));
            toRecipientTextView.setVisibility(View.VISIBLE);

            // fall back to the short hint when the full one gets ellipsized
            toRecipientTextView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so that it runs after layout; before that getLayout can return null
                    // and the ellipsis check is skipped.
                    Layout l = toRecipientTextView.getLayout();
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0) {
                            // Only the last line is checked for ellipsis, since a TextView's
                            // trailing ellipsis appears on its final line.
                            if (l.getEllipsisCount(lines - 1) > 0) {
                                toRecipientTextView.setText(getShortSelectedHint(toRecipient));
                            }
                        }
                    }
                }
            });
        }


        public void clearCcRecipientFocus() {

            // Like the To row, a valid typed Cc address is passed to the presenter and the field
            // cleared before the summary replaces the chips.
            final String input = ccRecipientEditText.getEditableText().toString();
            if (cn.lormerel.ares.framework.util.StringUtils.isValidEmailAddress(input)) {
                recipientPrensenter.addCcRecipient(input);
                ccRecipientEditText.setText("");
            }
            ccRecipientPlusImageView.setVisibility(View.GONE);
            ccRecipientFlowLayout.setVisibility(View.GONE);
            ccRecipientTextView.setText(getSelectedHint(ccRecipient));
            ccRecipientTextView.setVisibility(View.VISIBLE);

            // fall back to the short hint when the full one gets ellipsized
            ccRecipientTextView.post(new Runnable() {
                @Override
                public void run() {
                    // Returns null until the TextView has been laid out, which is why this runs in
                    // a posted Runnable.
                    Layout l = ccRecipientTextView.getLayout();
                    if (l != null) {
                        int lines = l.getLineCount();
                        if (lines > 0) {
                            if (l.getEllipsisCount(lines - 1) > 0) {
                                ccRecipientTextView.setText(getShortSelectedHint(ccRecipient));
                            }
                        }
                    }
                }
            });
        }

    }
    /**
     * Callbacks from a recipient input: a delete at a position, and text the user has finished
     * typing.
     */
    interface RecipientEditTextAction{

        void onDelete(int pos);

        void onInputComplete(String input);
    }

    /**
     * Receives the Mail once it has been built.
     */
    interface CreateMailCallback{

        void OnCreateMailFinish(Mail mail);
    }
}
