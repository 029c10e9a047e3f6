/*
 * Shows one contact's details, looked up by the email passed in the fragment arguments. onCreate
 * reads that email and fetches the default account and the ContactManager. onCreateView inflates
 * the layout, keeps references to each section, then calls refresh. refresh reloads the contact
 * and shows or hides each section by whether its value is non-blank. It fills the company and
 * personal phone lists with rows that open the dialer when tapped. Two flags collected along the
 * way decide whether the separating divider and the personal-info label appear. refresh needs the
 * views from onCreateView, so it must not run before that.
 */
package cn.lormerel.ares.contact.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.ui.fragment.RefreshableFragment;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 联系人详情页Fragment
 *
 *
 */
public class ContactInfoFragment extends RefreshableFragment {

    /**
     * Argument key under which callers pass the email of the contact to show.
     */
    public static final String CONTACT_EMAIL = "contact_email";
    private ContactInfoWrapper mContact;
    private Account mAccount;
    private ContactManager mContactManager;
    private String mContactEmail;

    /**
     * Kept from onCreateView so that refresh can inflate phone rows whenever it runs again.
     */
    private LayoutInflater mLayoutInflatrer;

    private LinearLayout mCompanyLinearLayout;
    private TextView mCompanyTextView;

    private LinearLayout mDepartmentLinearLayout;
    private TextView mDepartmentTextView;

    private LinearLayout mPositionLinearLayout;
    private TextView mPositionTextView;

    private LinearLayout mAddressLinearLayout;
    private TextView mAddressTextView;

    private LinearLayout mOtherLinearLayout;
    private TextView mOtherTextView;

    private LinearLayout mNickNameLinearLayout;
    private TextView mNickNameTextView;

    private LinearLayout mComPhoneLinearLayout;
    private LinearLayout mPhoneLinearLayout;

    private LinearLayout mPersonalInfoLabel;

    private View mContentView;

    private LinearLayout mDivider;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments containing CONTACT_EMAIL, because getArguments() is dereferenced
        // directly.
        mContactEmail = getArguments().getString(CONTACT_EMAIL);
        mAccount = AccountManager.getInstance(LormeRelApplication.getInstance()).getDefaultAccount();
        mContactManager = ContactManager.getInstance();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mLayoutInflatrer = inflater;
        mContentView = inflater.inflate(R.layout.fragment_contact_info,container,false);
        mCompanyLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_company);
        mCompanyTextView = (TextView) mContentView.findViewById(R.id.textview_company);
        mDepartmentLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_department);
        mDepartmentTextView = (TextView) mContentView.findViewById(R.id.textview_department);
        mPositionLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_position);
        mPositionTextView = (TextView) mContentView.findViewById(R.id.textview_position);
        mAddressLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_address);
        mAddressTextView = (TextView) mContentView.findViewById(R.id.textview_address);
        mOtherLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_other);
        mOtherTextView = (TextView) mContentView.findViewById(R.id.textview_other);
        mNickNameLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_nick_name);
        mNickNameTextView = (TextView) mContentView.findViewById(R.id.textview_nick_name);
        mPhoneLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_phone);
        mComPhoneLinearLayout = (LinearLayout) mContentView.findViewById(R.id.layout_com_phone);
        mDivider = (LinearLayout) mContentView.findViewById(R.id.divider);
        mPersonalInfoLabel = (LinearLayout) mContentView.findViewById(R.id.personal_info_label);

        // Runs once the view references above are assigned, because refresh writes to all of them.
        refresh();
        return mContentView;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself.
     * The number is appended to "tel:" as it is.
     */
    private void callPhone(String phoneno){
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneno));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void refresh() {
        // If the manager returns no contact, refresh stops before touching any view, and the
        // sections keep whatever the layout or an earlier refresh left in them.
        mContact = mContactManager.getContact(mContactEmail,true,mAccount);
        if (mContact == null) return;

        // hasCompanyInfo is set by company, department, position, company phones and address;
        // hasPreFix is set by nickname, personal phones and remark. The two flags together drive
        // the divider and the label at the end.
        boolean hasCompanyInfo = false;
        boolean hasPreFix = false;
        //公司
        if (!StringUtils.isBlank(mContact.getShowCompany())) {
            mCompanyLinearLayout.setVisibility(View.VISIBLE);
            mCompanyTextView.setText(mContact.getShowCompany());
            hasCompanyInfo = true;
        } else {
            mCompanyLinearLayout.setVisibility(View.GONE);
        }

        //部门
        if (!StringUtils.isBlank(mContact.getShowDepartment())) {
            mDepartmentLinearLayout.setVisibility(View.VISIBLE);
            mDepartmentTextView.setText(mContact.getShowDepartment());
            hasCompanyInfo = true;
        } else {
            mDepartmentLinearLayout.setVisibility(View.GONE);
        }

        //职位
        if (!StringUtils.isBlank(mContact.getShowPosition())) {
            mPositionLinearLayout.setVisibility(View.VISIBLE);
            mPositionTextView.setText(mContact.getShowPosition());
            hasCompanyInfo = true;
        } else {
            mPositionLinearLayout.setVisibility(View.GONE);
        }

        //公司电话
        List<String> comPhones= mContact.getShowComPhones();
        // Clearing the container first means a repeated refresh rebuilds the phone rows instead of
        // adding duplicates.
        mComPhoneLinearLayout.removeAllViews();
        if (comPhones !=null && comPhones.size() > 0) {
            mComPhoneLinearLayout.setVisibility(View.VISIBLE);
            final LayoutInflater layoutInflater = mLayoutInflatrer;
            for(final String phone: comPhones){
                ViewGroup phoneItemView = (ViewGroup) layoutInflater.inflate(R.layout.item_contact_info_phone,mComPhoneLinearLayout,false);

                TextView phoneTextView = (TextView) phoneItemView.findViewById(R.id.textview_phone);
                phoneTextView.setText(phone);
                // Each listener captures its own loop variable, so tapping a row dials the number
                // shown on that row.
                phoneTextView.setOnClickListener(v->{
                        callPhone(phone);
                });
                // Appending at the current child count keeps the rows in the order the contact's
                // list gives them.
                mComPhoneLinearLayout.addView(phoneItemView,mComPhoneLinearLayout.getChildCount());
                hasCompanyInfo = true;
            }
        } else {
            mComPhoneLinearLayout.setVisibility(View.GONE);
        }

        //地址
        if (!StringUtils.isBlank(mContact.getShowAddress())) {
            mAddressLinearLayout.setVisibility(View.VISIBLE);
            mAddressTextView.setText(mContact.getShowAddress());
            hasCompanyInfo = true;
        } else {
            mAddressLinearLayout.setVisibility(View.GONE);
        }

        //昵称
        if (!StringUtils.isBlank(mContact.getShowNickName())) {
            mNickNameLinearLayout.setVisibility(View.VISIBLE);
            mNickNameTextView.setText(mContact.getShowNickName());
            hasPreFix = true;
        } else {
            mNickNameLinearLayout.setVisibility(View.GONE);
        }

        //手机号
        List<String> phones= mContact.getShowPhones();
        // Same rebuild as for company phones: old rows are removed before the current numbers are
        // added.
        mPhoneLinearLayout.removeAllViews();
        if (phones !=null && phones.size() > 0) {
            mPhoneLinearLayout.setVisibility(View.VISIBLE);
            final LayoutInflater layoutInflater = mLayoutInflatrer;
            for(final String phone: phones){
                ViewGroup phoneItemView = (ViewGroup) layoutInflater.inflate(R.layout.item_contact_info_phone,mPhoneLinearLayout,false);

                TextView phoneTextView = (TextView) phoneItemView.findViewById(R.id.textview_phone);
                phoneTextView.setText(phone);
                phoneTextView.setOnClickListener(v->{
                        callPhone(phone);
                });
                mPhoneLinearLayout.addView(phoneItemView,mPhoneLinearLayout.getChildCount());
                hasPreFix = true;
            }
        } else {
            mPhoneLinearLayout.setVisibility(View.GONE);
        }

        //备注
        if (!StringUtils.isBlank(mContact.getOtherRemark())) {
            mOtherLinearLayout.setVisibility(View.VISIBLE);
            mOtherTextView.setText(mContact.getOtherRemark());
            hasPreFix = true;
        } else {
            mOtherLinearLayout.setVisibility(View.GONE);
        }

        // The divider appears only when both groups have content. A contact with a company and one
        // mobile number shows the divider; a contact with only a nickname does not, but still
        // shows the personal-info label below.
        if (hasCompanyInfo && hasPreFix) {
            mDivider.setVisibility(View.VISIBLE);
        } else {
            mDivider.setVisibility(View.GONE);
        }

        // The label follows hasPreFix alone, so it is hidden whenever nickname, phones and remark
        // are all empty.
        if (hasPreFix) {
            mPersonalInfoLabel.setVisibility(View.VISIBLE);
        } else {
            mPersonalInfoLabel.setVisibility(View.GONE);
        }

    }

}
