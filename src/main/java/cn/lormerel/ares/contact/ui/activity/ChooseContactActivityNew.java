/*
 * Lets the user pick mail recipients from three collapsible lists (enterprise or same-domain
 * contacts, personal contacts, and important or frequent contacts) or by typing addresses, and
 * returns the chosen addresses to the caller as a string array. The selection lives in one ordered
 * list of contact wrappers. List taps, dropdown picks, typed separators, chip taps and the delete
 * key all go through selectedContacts or unselectContacts, which end in refreshAfterSelectChanged
 * to resync the chips, the confirm button and the three adapters. ContactManager loads each list
 * and reports back through the callback interfaces this class implements, and each success handler
 * moves the data onto the UI thread. When only-internal mode is requested, new selections must
 * share the email domain of the first selected contact, or of the account when nothing is
 * selected.
 */
package cn.lormerel.ares.contact.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.callback.LoadEISContactCallbak;
import cn.lormerel.ares.contact.business.callback.LoadImportantAndFrequentContactCallback;
import cn.lormerel.ares.contact.business.callback.LoadPersonalContactCallback;
import cn.lormerel.ares.contact.business.callback.LoadSameDomainContactCallback;
import cn.lormerel.ares.contact.business.listener.EISInfoListener;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.models.eis.EISNode;
import cn.lormerel.ares.contact.ui.adapter.BaseContactSelectorAdapter;
import cn.lormerel.ares.contact.ui.adapter.EISContactAdapter;
import cn.lormerel.ares.contact.ui.adapter.FrequentContactAdapterSimple;
import cn.lormerel.ares.contact.ui.adapter.PersonalContactAdapterSimple;
import cn.lormerel.ares.contact.ui.adapter.SameDomainContactAdapterSimple;
import cn.lormerel.ares.contact.ui.fragment.EISContactFragment;
import cn.lormerel.ares.contact.ui.fragment.FrequentContactFragment;
import cn.lormerel.ares.contact.ui.fragment.PersonalContactFragment;
import cn.lormerel.ares.contact.ui.fragment.SameDomainContactFragment;
import cn.lormerel.ares.contact.ui.interfaces.ContactSelector;
import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.ui.adapter.ContactSearchResultAdapter;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.FlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 通讯录选择
 * <p/>
 * E联系人：3.5用户使用内部通讯录，其他用户使用同域联系人
 */
public class ChooseContactActivityNew extends BaseSwipeBackActivity implements LoadEISContactCallbak
        , LoadPersonalContactCallback, LoadImportantAndFrequentContactCallback
        , ContactSelector, LoadSameDomainContactCallback,EISInfoListener {

    /**
     * Intent extra holding a String array of addresses to show as already selected;
     * fillPreSelected reads it and adds them without the only-internal domain check.
     */
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL = "arg_selected_contact_email";
    /**
     * Key under which the confirm button returns the selected addresses as a String array, in
     * selection order, together with RESULT_OK.
     */
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL = "result_selected_contact_email";

    /**
     * Boolean extra, false when absent; when true, isDomainValid rejects addresses whose domain
     * differs from the reference domain.
     */
    public static final String BUNLDE_KEY_ONLY_INTERNAL = "ChooseContactActivityNew_only_internal";
    /**
     * Boolean extra, false when absent, that makes the group-chat row visible.
     */
    public static final String BUNLDE_KEY_SHOW_MSG_GROUP = "ChooseContactActivityNew_show_msg_group";

    private ContactManager mContactManager;
    private AccountManager mAccountManager;
    /**
     * 用户当前所使用的账号
     */
    private Account mAccount;

    /**
     * Container rows for the three sections; updateEContactVisible hides only the enterprise row,
     * for free personal mail accounts.
     */
    private LinearLayout mEContactLinearLayout;
    private LinearLayout mPContactLinearLayout;
    private LinearLayout mFContactLinearLayout;

    /**
     * E联系人（内部通讯录或同一域下的联系人）
     */
    private BaseContactSelectorAdapter mEContactAdapter;
    private ListView mEContactListview;

    /**
     * 保存所有节点信息
     */
    private List<EISNode> mEISNodes = new LinkedList<>();

    /**
     * 个人联系人
     */
    private PersonalContactAdapterSimple mPersonalContactAdapter;
    private ListView mPersonalContactListView;

    /**
     * 推荐联系人（频繁联系人和重要联系人）
     */
    private FrequentContactAdapterSimple mFrequentContactAdapter;
    private ListView mFrequentContactListView;

    /**
     * Header rows that toggle their section; their click handlers keep at most one of the three
     * lists expanded.
     */
    private RelativeLayout mEnterpriseContactToggleRelativeLayout;
    private RelativeLayout mPersonalContactToggleRelativeLayout;
    private RelativeLayout mFrequentContactToggleRelativeLayout;

    private View mDividerETop;
    private View mDividerEBottom;
    private View mDividerPTop;
    private View mDividerPBottom;
    private View mDividerFTop;
    private View mDividerFBottom;

    private ImageView mArrowEImageView;
    private ImageView mArrowPImageView;
    private ImageView mArrowFImageView;

    private Toolbar mToolbar;
    private TextView mSureTextView;
    /**
     * Holds one chip per selected contact followed by a final child that refreshFlowlayout never
     * treats as a chip; each chip stores its address in the tag of
     * R.id.button_selected_contact_name.
     */
    private FlowLayout mFlowLayout;
    private LinearLayout mMsgGroupLinearLayout;     // 跳转群聊
    private ContactSearchResultAdapter searchResultAdapter;
    /**
     * Free-text recipient input; typed separators, Enter, editor actions and dropdown picks all
     * add addresses through selectedContact.
     */
    private AutoCompleteTextView mInputEmailEditText;

    /**
     * 已选择的联系人
     */
    private List<ContactInfoWrapper> mSelectedContacts = new ArrayList<>();


    /**
     * 是否只能选择内部联系人
     */
    private boolean mOnlyInternal;

    /**
     * 首次本地无数据时才从网络获取
     */
    private boolean mFirstLoadEmptyData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact_new);

        setSwipeBack();

        mContactManager = ContactManager.getInstance();
        // Until onDestroy: a fetch started by loadEISContactNoLocalData ends in notifyEISInfoUpdate.
        mContactManager.registEISInfoListener(this);
        mAccountManager = AccountManager.getInstance(this);
        // The default account drives the rest of setup: which enterprise adapter is built, which
        // lists load, the search adapter's own address, and the reference domain for only-internal
        // mode.
        mAccount = mAccountManager.getDefaultAccount();
        mEContactLinearLayout = (LinearLayout) findViewById(R.id.e_contact_row_ll);
        mPContactLinearLayout = (LinearLayout) findViewById(R.id.p_contact_row_ll);
        mFContactLinearLayout = (LinearLayout) findViewById(R.id.f_contact_row_ll);

        mMsgGroupLinearLayout = (LinearLayout) findViewById(R.id.msg_group_row_ll);
        boolean showMsgGroup = getIntent().getBooleanExtra(BUNLDE_KEY_SHOW_MSG_GROUP,false);
        mOnlyInternal = getIntent().getBooleanExtra(BUNLDE_KEY_ONLY_INTERNAL, false);
        // The group-chat shortcut leaves the picker without calling setResult, so the caller
        // receives the default cancelled result.
        if(showMsgGroup) {
            mMsgGroupLinearLayout.setVisibility(View.VISIBLE);
            mMsgGroupLinearLayout.setOnClickListener(v->{
                BaseActionManager.getInstance().actionGroupConversationList(ChooseContactActivityNew.this);
                finish();
            });
        }
        mEContactListview = (ListView) findViewById(R.id.listview_eis_contact);
        // Accounts where is35User is true get the tree adapter backed by mEISNodes and the EIS
        // loader; all others get the same-domain adapter and loader. Each success callback checks
        // the adapter's type, so only the data matching the chosen adapter is applied.
        if (mAccount.is35User()) {
            mEContactAdapter = new EISContactAdapter(this, mEISNodes, mEContactListview, EISContactFragment.WorkMode.Select);
            mEContactAdapter.setmContactSelector(this);
            //load data
            mContactManager.loadEISContact(this, mAccount);
        } else {
            mEContactAdapter = new SameDomainContactAdapterSimple(this, SameDomainContactFragment.WorkMode.Select, mEContactListview);
            mEContactAdapter.setmContactSelector(this);
            mContactManager.loadSameDomainContact(this, mAccount);
        }
        mEContactListview.setAdapter(mEContactAdapter);

        mPersonalContactListView = (ListView) findViewById(R.id.listview_personal_contact);
        mPersonalContactAdapter = new PersonalContactAdapterSimple(this, PersonalContactFragment.WorkMode.Select, mPersonalContactListView);
        mPersonalContactAdapter.setmContactSelector(this);
        mPersonalContactListView.setAdapter(mPersonalContactAdapter);
        // A tap adds or removes the tapped contact by address; the adapters also receive this
        // activity as their ContactSelector.
        mPersonalContactListView.setOnItemClickListener((parent, view, position, id) -> {
            ContactInfoWrapper contact = (ContactInfoWrapper) mPersonalContactAdapter.getItem(position);
            toggleSelect(contact.getEmail());
        });

        mFrequentContactListView = (ListView) findViewById(R.id.listview_frequent_contact);
        mFrequentContactAdapter = new FrequentContactAdapterSimple(this, FrequentContactFragment.WorkMode.Select, mFrequentContactListView);
        mFrequentContactAdapter.setmContactSelector(this);
        mFrequentContactListView.setAdapter(mFrequentContactAdapter);
        mFrequentContactListView.setOnItemClickListener((parent, view, position, id) -> {
            ContactInfoWrapper contact = (ContactInfoWrapper) mFrequentContactAdapter.getItem(position);
            toggleSelect(contact.getEmail());
        });

        // Enterprise and personal lists start collapsed; the frequent list's starting visibility
        // is left to the layout.
        mEContactListview.setVisibility(View.GONE);
        mPersonalContactListView.setVisibility(View.GONE);

        mEnterpriseContactToggleRelativeLayout = (RelativeLayout) findViewById(R.id.eis_contact_rl);
        mPersonalContactToggleRelativeLayout = (RelativeLayout) findViewById(R.id.p_contact_rl);
        mFrequentContactToggleRelativeLayout = (RelativeLayout) findViewById(R.id.f_contact_rl);

        // Each header click hides the keyboard, then either collapses its own open list or closes
        // the other two before opening its own.
        mEnterpriseContactToggleRelativeLayout.setOnClickListener(v -> {
            SystemTool.hideKeyBoard(this);
            if (mEContactListview.getVisibility() == View.VISIBLE) {
                closeEContact();
            } else {
                closeFContact();
                closePContact();
                openEContact();
            }
        });
        mPersonalContactToggleRelativeLayout.setOnClickListener(v -> {
            SystemTool.hideKeyBoard(this);
            if (mPersonalContactListView.getVisibility() == View.VISIBLE) {
                closePContact();
            } else {
                closeEContact();
                closeFContact();
                openPContact();
            }
        });
        mFrequentContactToggleRelativeLayout.setOnClickListener(v -> {
            SystemTool.hideKeyBoard(this);
            if (mFrequentContactListView.getVisibility() == View.VISIBLE) {
                closeFContact();
            } else {
                closeEContact();
                closePContact();
                openFContact();
            }
        });

        mDividerETop = findViewById(R.id.dv_e_top);
        mDividerEBottom = findViewById(R.id.dv_e_bottom);
        mDividerPTop = findViewById(R.id.dv_p_top);
        mDividerPBottom = findViewById(R.id.dv_p_bottom);
        mDividerFTop = findViewById(R.id.dv_f_top);
        mDividerFBottom = findViewById(R.id.dv_f_bottom);

        mArrowEImageView = (ImageView) findViewById(R.id.eis_contact_arrow);
        mArrowPImageView = (ImageView) findViewById(R.id.p_contact_arrow);
        mArrowFImageView = (ImageView) findViewById(R.id.f_contact_arrow);

        // Personal and frequent contacts are requested alongside the enterprise list; results
        // arrive through the matching Success callbacks further down.
        mContactManager.loadPersonalContact(this, mAccount);
        mContactManager.loadImportantAndFrequentContact(this, mAccount);

        //初始化收件人输入
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mSureTextView = (TextView) findViewById(R.id.sure_tv);
        // Stays disabled until there is typed text or a selection; updateCompleteButton keeps this
        // state current.
        mSureTextView.setEnabled(false);

        mFlowLayout = (FlowLayout) findViewById(R.id.flowlayout);
        mInputEmailEditText = (AutoCompleteTextView) findViewById(R.id.edittext_input_email);

        // Tapping empty space among the chips moves focus to the input and opens the keyboard.
        mFlowLayout.setOnClickListener(v -> {
            mInputEmailEditText.requestFocus();
            SystemTool.showKeyboard(ChooseContactActivityNew.this, mInputEmailEditText);
        });
        if (mOnlyInternal) {
            ToastUtil.toast("只允许添加内部成员");
        }

        // Preselection runs last, after all adapters and listeners exist, because selectedContacts
        // refreshes the chips, the button and all three adapters.
        updateEContactVisible();
        highLightInputHint();
        initListener();

        fillPreSelected();
    }

    /**
     * E联系人视图是否可见
     */
    private void updateEContactVisible() {
        // Free personal mail accounts get no enterprise section, although its adapter and loader
        // were still set up in onCreate.
        if (!mAccount.isFreePersonalMailAccount()) {

            mEContactLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mEContactLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Copies addresses in selection order; an empty selection yields an empty array rather than
     * null.
     */
    private String[] toSelectedContactsEmail() {
        String[] sa = new String[mSelectedContacts.size()];
        for (int i = 0; i < mSelectedContacts.size(); i++) {
            sa[i] = mSelectedContacts.get(i).getEmail();
        }
        return sa;
    }

    private void initListener() {

        mToolbar.setNavigationOnClickListener(v -> finish());

        mSureTextView.setOnClickListener(v -> {
            // Leftover typed text must be a valid address; it is added to the selection first so
            // it appears in the result, while invalid text shows a toast and keeps the screen
            // open.
            if (examRemainInput()) {
                Intent intent = new Intent();
                intent.putExtra(BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL, toSelectedContactsEmail());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        //输入框相关
        searchResultAdapter = new ContactSearchResultAdapter(this, mAccount.getEmail());

        mInputEmailEditText.setAdapter(searchResultAdapter);
        mInputEmailEditText.setDropDownAnchor(R.id.linearlayout_header_container);
        mInputEmailEditText.setOnItemClickListener((parent, view, position, id) -> {
            BaseContact contact = (BaseContact) searchResultAdapter.getItem(position);
            selectedContact(contact.getEmail());
        });
        // On key-down, Enter or key code 62 selects the trimmed input when it is a valid address
        // and clears the field; an invalid address shows a toast and the event is not consumed.
        mInputEmailEditText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 62) {
                    String inputStr = mInputEmailEditText.getEditableText().toString().trim();
                    // 验证邮箱格式是不是正确
                    if (isRightMailFormat(inputStr)) {
                        selectedContact(inputStr);
                        mInputEmailEditText.setText("");
                        mInputEmailEditText.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (mInputEmailEditText.length() == 0) {
                        int position = mFlowLayout.getChildCount() - 2;
                        if (position >= 0) {
                            View view = mFlowLayout.getChildAt(position);
                            TextView button = (TextView) view.findViewById(R.id.button_selected_contact_name);
                            String mail = (String) button.getTag();
                            unselectContact(mail);
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        // Editor actions repeat the Enter path, except that the input is cleared before the
        // address is selected.
        mInputEmailEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == KeyEvent.KEYCODE_ENTER) {
                String inputStr = mInputEmailEditText.getEditableText().toString().trim();
                // 验证邮箱格式是不是正确
                if (isRightMailFormat(inputStr)) {
                    mInputEmailEditText.setText("");
                    mInputEmailEditText.requestFocus();
                    selectedContact(inputStr);
                    return true;
                }
            }
            return false;
        });
        mInputEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                String newAddr = null;
                // Once this test passes, the text contains at least one separator, so one of the
                // branches below always sets newAddr.
                if (text != null && text.trim().length() > 0
                        && (text.endsWith(",") || text.endsWith(";") || text.endsWith(" ") || text.endsWith("\n"))) {
                    int separatorIndex = text.length() - 1;
                    if (text.contains(",")) {
                        separatorIndex = text.indexOf(",");
                        newAddr = (text.substring(0, separatorIndex));
                    } else if (text.contains(";")) {
                        separatorIndex = text.indexOf(";");
                        newAddr = (text.substring(0, separatorIndex));
                    } else if (text.contains(" ")) {
                        separatorIndex = text.indexOf(" ");
                        newAddr = (text.substring(0, separatorIndex));
                    } else if (text.contains("\n")) {
                        separatorIndex = text.indexOf("\n");
                        newAddr = (text.substring(0, separatorIndex));
                    }
                    // 验证邮箱格式是不是正确
                    if (isRightMailFormat(newAddr)) {
                        // Leading whitespace of the remainder is dropped, so typing ', ' after an
                        // address leaves an empty field instead of a lone space.
                        String rest = text.substring(separatorIndex + 1).replaceFirst("^\\s+", "");
                        // setText and append fire this watcher again, so the field is cleared
                        // before selecting and the remainder is then processed as fresh input.
                        mInputEmailEditText.setText("");
                        mInputEmailEditText.requestFocus();
                        selectedContact(newAddr);
                        if (rest.length() > 0) {
                            mInputEmailEditText.append(rest);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the programmatic clears above, so the confirm
                // button follows the text.
                updateCompleteButton();
            }
        });
    }

    /**
     * Example: no text and no selection gives a disabled plain label; three selected gives an
     * enabled label ending in '(3)'; text with no selection enables the plain label so
     * examRemainInput can validate that text.
     */
    private void updateCompleteButton() {
        String inputStr = mInputEmailEditText.getEditableText().toString();
        if (StringUtils.isBlank(inputStr) && mSelectedContacts.size() <= 0) {
            mSureTextView.setEnabled(false);
            mSureTextView.setText(R.string.mc_contact_sure);
        } else {
            mSureTextView.setEnabled(true);
            if (mSelectedContacts.size() > 0) {
                mSureTextView.setText(getString(R.string.mc_contact_sure) + "(" + mSelectedContacts.size() + ")");
            } else {
                mSureTextView.setText(R.string.mc_contact_sure);
            }
        }
    }

    /**
     * 检查剩余的用户输入
     *
     * @return 没有剩余输入或剩余输入为合法邮箱时返回true
     */
    private boolean examRemainInput() {
        boolean result = true;
        String inputStr = mInputEmailEditText.getEditableText().toString();
        if (!StringUtils.isBlank(inputStr)) {
            // 验证邮箱格式是不是正确
            if (isRightMailFormat(inputStr)) {
                // The field is cleared before selecting, so the refresh triggered by
                // selectedContact already sees an empty input.
                mInputEmailEditText.setText("");
                selectedContact(inputStr);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * 验证邮件地址是否正确
     */
    private boolean isRightMailFormat(String str) {
        // A toast is shown whenever the address is rejected, so every caller that checks input
        // also notifies the user.
        boolean valid = false;
        if (StringUtil.isValidEmailAddress(str)) {
            valid = true;
        } else {
            Toast.makeText(this, R.string.mc_contact_please_input_right_email_address, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    private void fillPreSelected() {
        // Only-internal mode is switched off while preselected addresses are added and restored
        // afterwards, so the domain check never drops them; the first of them then becomes the
        // reference domain for later checks in that mode.
        boolean tempInternal = mOnlyInternal;
        mOnlyInternal = false;
        String[] preSelectedEmail = getIntent().getStringArrayExtra(BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL);
        // A missing or empty array adds nothing.
        if (preSelectedEmail != null && preSelectedEmail.length > 0) {
            for (String email : preSelectedEmail) {
                selectedContact(email);
            }
        }
        mOnlyInternal = tempInternal;
    }

    /**
     * 高亮输入框的提示语
     */
    private void highLightInputHint() {
        String editTextHit = getResources().getString(R.string.message_compose_edittext_tips);
        String highLightString = getResources().getString(R.string.message_compose_edittext_tips_2);
        // The second string is compiled as a regular expression, and every match inside the hint
        // text gets the highlight color.
        Pattern mPattern = Pattern.compile(highLightString);

        SpannableString span = new SpannableString(editTextHit);
        Matcher matcher = mPattern.matcher(editTextHit);
        while (matcher.find()) {
            span.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.message_op_bg))
                    , matcher.start()
                    , matcher.end()
                    , SpannableString.SPAN_INCLUSIVE_EXCLUSIVE
            );
        }

        mInputEmailEditText.setHint(span);
    }

    private void openEContact() {
        mArrowEImageView.setImageResource(R.drawable.icon_chat_arrow_up);
        mEContactListview.setVisibility(View.VISIBLE);
    }

    private void closeEContact() {
        mArrowEImageView.setImageResource(R.drawable.icon_chat_arrow_down);
        mEContactListview.setVisibility(View.GONE);
    }

    private void openPContact() {
        mArrowPImageView.setImageResource(R.drawable.icon_chat_arrow_up);
        mPersonalContactListView.setVisibility(View.VISIBLE);
    }

    private void closePContact() {
        mArrowPImageView.setImageResource(R.drawable.icon_chat_arrow_down);
        mPersonalContactListView.setVisibility(View.GONE);
    }

    private void openFContact() {
        // Only the frequent section hides its bottom divider while open and shows it again on
        // close.
        mDividerFBottom.setVisibility(View.GONE);
        mArrowFImageView.setImageResource(R.drawable.icon_chat_arrow_up);
        mFrequentContactListView.setVisibility(View.VISIBLE);
    }

    private void closeFContact() {
        mDividerFBottom.setVisibility(View.VISIBLE);
        mArrowFImageView.setImageResource(R.drawable.icon_chat_arrow_down);
        mFrequentContactListView.setVisibility(View.GONE);
    }

    @Override
    public void loadEISContactSuccess(final List<EISNode> eisContacts) {
        // Posted to the UI thread before the adapter is touched; the type check ignores the nodes
        // when this account uses the same-domain adapter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEContactAdapter instanceof EISContactAdapter) {
                    ((EISContactAdapter) mEContactAdapter).setNodes(eisContacts);
                }
            }
        });
    }

    @Override
    public void loadEISContactFail(Exception e) {
    }

    @Override
    public void loadEISContactNoLocalData() {
        // The network fetch runs at most once per screen. Its completion reaches
        // notifyEISInfoUpdate, which reloads; if local data is still empty, this flag keeps that
        // reload from starting another fetch.
        if(mFirstLoadEmptyData) {
            mContactManager.fetchEISInfo(mAccount);
            mFirstLoadEmptyData = false;
        }
    }

    @Override
    public void selectedContact(String mail) {
        // Single-address select wraps the address in a list and reuses the batch version;
        // unselectContact does the same.
        ArrayList<String> mails = new ArrayList<>();
        mails.add(mail);
        selectedContacts(mails);
    }

    @Override
    public void unselectContact(String mail) {
        ArrayList<String> mails = new ArrayList<>();
        mails.add(mail);
        unselectContacts(mails);
    }

    @Override
    public void selectedContacts(List<String> mails) {
        // Known contacts come from ContactManager. Any address it does not return, or every
        // address if it returns null, becomes a temporary contact built from the address alone.
        List<ContactInfoWrapper> newContacts = mContactManager.getContacts(mails, mAccount, true);
        if(null == newContacts){
            newContacts = new ArrayList<>();
        }
        for (String mail : mails) {
            if(!inContactList(mail,newContacts)) {
                ContactInfoWrapper contactInfoWrapper = ContactInfoWrapper.buildTempContact(mail);
                newContacts.add(contactInfoWrapper);
            }
        }

        // The set of selected addresses is taken once, before the loop. Contacts already selected
        // are skipped, and the others are appended in order only if the domain check passes.
        Set<String> selectedMail = getSelectedMail();
        for (ContactInfoWrapper contact : newContacts) {
            if (!selectedMail.contains(contact.getEmail())) {
                // 仅限内部成员时需校验域名
                if (isDomainValid(contact.getEmail())) {
                    mSelectedContacts.add(contact);
                }
            }
        }

        refreshAfterSelectChanged();
    }

    /**
     * Exact, case-sensitive address comparison; a null or empty list counts as not found.
     */
    private boolean inContactList(String email, List<ContactInfoWrapper> contacts){
        if(contacts == null || contacts.size() <= 0){
            return false;
        }
        for(ContactInfoWrapper contact : contacts){
            if (contact.getEmail().equals(email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 该email的域名是否和已经选择的人的域名相同，如果是则可以被选择。如果非，则不应该被选择
     *
     * @param email
     * @return
     */
    private boolean isDomainValid(String email) {
        if(!mOnlyInternal) {
            // 没有强制内部，则任何合法邮箱都可以选择
            return true;
        }else{
            // The reference domain comes from the first selected contact, or from the account when
            // nothing is selected. The match compares the two domains, and any
            // exception, such as a null domain, counts as invalid.
            String domain = cn.lormerel.ares.framework.util.StringUtils.getEmailDomain(email);
            String internalEmail;
            if (mSelectedContacts == null || mSelectedContacts.isEmpty()) {
                internalEmail = mAccount.getEmail();
            } else {
                internalEmail = mSelectedContacts.get(0).getEmail();
            }
            try {
                return domain.equalsIgnoreCase(cn.lormerel.ares.framework.util.StringUtils.getEmailDomain(internalEmail));
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public void unselectContacts(List<String> mails) {
        // Every entry with a matching address is removed. The index steps back after each removal
        // so that the entry shifted into that slot is not skipped. The elapsed time is logged.
        long bgTime = System.currentTimeMillis();
        for (String mail : mails) {
            for (int i = 0; i < mSelectedContacts.size(); i++) {
                ContactInfoWrapper contact = mSelectedContacts.get(i);
                if (contact.getEmail().equals(mail)) {
                    mSelectedContacts.remove(i);
                    i--;
                }
            }
        }

        Log.d("xxx", "unselectContacts time = " + (System.currentTimeMillis() - bgTime));
        refreshAfterSelectChanged();
    }

    @Override
    public List<ContactInfoWrapper> getSelectedContacts() {
        // Returns the selection list field itself, so changes made through it alter this screen's
        // state without triggering a refresh.
        return mSelectedContacts;
    }

    @Override
    public Set<String> getSelectedMail() {
        // Builds a fresh set on each call, so duplicate addresses in the selection collapse to one
        // entry.
        Set<String> mails = new HashSet<>();
        for(ContactInfoWrapper contact : mSelectedContacts){
            mails.add(contact.getEmail());
        }
        return mails;
    }

    @Override
    public void toggleSelect(String mail) {
        // Membership is decided by address, so tapping a contact that is already selected removes
        // every entry with that address.
        if (!getSelectedMail().contains(mail)) {
            selectedContact(mail);
        } else {
            unselectContact(mail);
        }
    }

    @Override
    public void loadPersonalContactSuccess(final List<ContactInfoWrapper> personalContacts) {
        // Adapter data is replaced on the UI thread.
        runOnUiThread(() -> mPersonalContactAdapter.setDatas(personalContacts));
    }

    @Override
    public void loadPersonalContactFail(Exception e) {

    }

    @Override
    public void loadImportantAndFrequentContactSuccess(final List<ContactInfoWrapper> importantContacts, final List<ContactInfoWrapper> frequentContacts) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFrequentContactAdapter.setDatas(importantContacts, frequentContacts);
            }
        });
    }

    @Override
    public void loadImportantAndFrequentContactFail(Exception e) {

    }

    /**
     * 已选中联系人被改变需要的刷新处理
     */
    private void refreshAfterSelectChanged() {
        // Chips are synced first, which also updates the hint and the confirm button; then all
        // three adapters redraw so their selection marks follow mSelectedContacts.
        refreshFlowlayout();
        mEContactAdapter.notifyDataSetChanged();
        mPersonalContactAdapter.notifyDataSetChanged();
        mFrequentContactAdapter.notifyDataSetChanged();
    }

    private void refreshFlowlayout() {
        // Two-pass sync: chips whose address is no longer selected are removed, then chips are
        // added for selected addresses not yet shown, so existing chips keep their views.
        Set<String> mailsInFlowlayoutAndSelected = new HashSet<>();
        Set<String> mailsSelected = getSelectedMail();

        // 删除流式布局中不在 已选邮箱 中的View
        for (int i = 0; i < mFlowLayout.getChildCount() - 1; i++) {
            // The last child is excluded from the scan; after a removal the index steps back
            // because the following children shift down.
            View mailView = mFlowLayout.getChildAt(i);
            TextView btnView = (TextView) mailView.findViewById(R.id.button_selected_contact_name);
            String mail = (String) btnView.getTag();
            if (mailsSelected.contains(mail)) {
                mailsInFlowlayoutAndSelected.add(mail);
            } else {
                mFlowLayout.removeViewAt(i);
                i--;
            }
        }

        // 增加流式布局中尚未显示的View
        for (ContactInfoWrapper contact : mSelectedContacts) {
            if (!mailsInFlowlayoutAndSelected.contains(contact.getEmail())) {
                // New chips are inserted just before the last child, in selection order, and
                // tapping a chip unselects its address.
                ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.address_view_btn, mFlowLayout, false);
                TextView mailBtn = (TextView) viewGroup.findViewById(R.id.button_selected_contact_name);
                mailBtn.setText(contact.getShowName());
                mailBtn.setTag(contact.getEmail());
                mailBtn.setOnClickListener(v -> unselectContact(contact.getEmail()));

                mFlowLayout.addView(viewGroup, mFlowLayout.getChildCount() - 1);
            }
        }

        updateInputHint();
        updateCompleteButton();

    }

    private void updateInputHint() {
        // The hint is cleared while any contact is selected and restored with its highlight when
        // the selection becomes empty.
        if (mSelectedContacts.size() > 0) {
            mInputEmailEditText.setHint("");
        } else {
            highLightInputHint();
        }
    }

    @Override
    public void loadSameDomainContactSuccess(final List<ContactInfoWrapper> sameDomainContacts) {
        // Applied on the UI thread, and only when this account uses the same-domain adapter.
        runOnUiThread(() -> {
            if(mEContactAdapter instanceof  SameDomainContactAdapterSimple) {
                ((SameDomainContactAdapterSimple)mEContactAdapter).setDatas(sameDomainContacts);
            }
        });
    }

    @Override
    public void loadSameDomainContactFail(Exception e) {

    }

    @Override
    public void notifyEISInfoUpdate() {
        // Reloads from local storage after a fetch; results come back through the EIS load
        // callbacks.
        mContactManager.loadEISContact(this, mAccount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate, so later EIS updates no longer reach this
        // activity.
        mContactManager.removeEISInfoListener(this);
    }

    @Override
    public void finish() {
        // Every exit path, including the confirm and group-chat paths, hides the keyboard before
        // closing.
        SystemTool.hideKeyBoard(this);
        super.finish();
    }
}
