/*
 * Builds a notification settings screen. It loads stored flags from GlobalPreferences into
 * checkboxes, sends every row and checkbox click to one handler, and writes changes back. Chat,
 * mail and detail toggles go to the server through ChatController first, and the stored value and
 * checkbox are set in its success or failure callback. Sound, vibrate, OA and quiet-hours toggles
 * are written straight to preferences. A sound picker lists a default entry followed by the system
 * notification tones, plays the chosen one and stores its index and title. A list of accounts
 * shows each account's notification summary and opens a per-account screen; an OK result from that
 * screen redraws the list.
 */
package cn.lormerel.ui.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.util.TimeUtils;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.activity.DisplayFragmentEnum;

import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 通知设置页面
 */
public class NotifySettingFragment extends BaseFragment {

    /**
     * Request code passed when opening the per-account screen from a list row; onActivityResult
     * matches it to know the list needs redrawing.
     */
    private static final int REQUESTCODE_ACCOUNT_NOTIFY_SET = 0;
    protected TextView mTextViewSelectNotifySound;
    protected RelativeLayout mLayoutSettingIsShowNewMsgNotify;
    protected View oaLineView;
    protected CheckBox mCheckBoxIsShowNewMailNotify;
    protected RelativeLayout mLayoutSettingIsShowNewMailNotify;
    protected CheckBox mCheckBoxIsShowNewOANotify;
    protected RelativeLayout mLayoutSettingIsShowNewOANotify;
    protected CheckBox mCheckBoxIsShowDetailsNotify;
    protected RelativeLayout mLayoutSettingIsShowDetailsNotify;
    protected CheckBox mCheckBoxIsSoundNotify;
    protected RelativeLayout mLayoutSettingIsSoundNotify;
    protected CheckBox mCheckBoxIsVibrateNotify;
    protected RelativeLayout mLayoutSettingIsVibrateNotify;
    protected LinearLayout mLayoutSettingSelectNotifySound;
    protected CheckBox mCheckBoxIsNewMsgNotify;
    private List<Account> mAccountList;
    protected ListView mListViewSettingAccountNotify;
    private AccountSettingNotifyAdapter mAdapter;
    private ChatController mChatController;
    private LayoutInflater mInflater;
    protected RelativeLayout mLayoutQuietTime;
    protected CheckBox mCheckBoxIsSetQuietTime;
    protected LinearLayout mLayoutQuiet;
    protected TextView mTvQuietStart;
    protected TextView mTvQuietEnd;

    protected LinearLayout mWrapperNotifyDetail;
    protected LinearLayout mWrapperDisturbSetting;

    /**
     * Titles shown in the sound dialog, rebuilt by getRingName each time the dialog opens.
     * Position 0 is the app default entry and position n is system tone n-1; the confirm callback
     * reads a title back by the chosen index.
     */
    List<String> ringList;
    /**
     * Index of the tone currently picked in the dialog, using the same numbering as ringList. It
     * is reloaded from preferences each time the dialog opens and is stored only when the user
     * confirms.
     */
    private int selectRingWhich = GlobalPreferences.getSelectNotifyRingtone();

    /**
     * Shows or hides the quiet-hours panel whenever the quiet-time checkbox changes, including
     * changes made in code through setChecked, so the row-tap path in onClick also updates the
     * panel.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.cb_quiet_time:
                    setQuietDefaultData(isChecked);
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notify_setting;
    }

    @Override
    public void decodeArguments() {

    }

    /**
     * Binds the views from the layout. When GlobalPreferences.isPushSpecialOS() is true, the
     * detail and do-not-disturb sections are hidden and their settings cannot be reached from this
     * screen.
     */
    @Override
    public void initView(View view) {
        mLayoutSettingIsShowNewMsgNotify = (RelativeLayout) view.findViewById(R.id.layout_setting_is_new_msg_notify);
        mCheckBoxIsNewMsgNotify = (CheckBox) view.findViewById(R.id.cb_is_new_msg_notify);
        mLayoutSettingIsShowNewMailNotify = (RelativeLayout) view.findViewById(R.id.layout_setting_is_new_mail_notify);
        mCheckBoxIsShowNewMailNotify = (CheckBox) view.findViewById(R.id.cb_is_show_mail_notify);
        mLayoutSettingIsShowNewOANotify = (RelativeLayout) view.findViewById(R.id.layout_setting_is_new_oa_notify);
        mCheckBoxIsShowNewOANotify = (CheckBox) view.findViewById(R.id.cb_is_show_oa_notify);
        mLayoutSettingIsShowDetailsNotify = (RelativeLayout) view.findViewById(R.id.layout_setting_is_notify_details);
        mCheckBoxIsShowDetailsNotify = (CheckBox) view.findViewById(R.id.cb_is_show_notify_details);
        mLayoutSettingIsSoundNotify = (RelativeLayout) view.findViewById(R.id.layout_setting_is_new_notify_sound);
        mCheckBoxIsSoundNotify = (CheckBox) view.findViewById(R.id.cb_is_new_notify_sound);
        mLayoutSettingIsVibrateNotify = (RelativeLayout) view.findViewById(R.id.layout_setting_is_new_notify_vibrate);
        mCheckBoxIsVibrateNotify = (CheckBox) view.findViewById(R.id.cb_is_new_notify_vibrate);
        mLayoutSettingSelectNotifySound = (LinearLayout) view.findViewById(R.id.layout_setting_select_notify_sound);
        mTextViewSelectNotifySound = (TextView) view.findViewById(R.id.tv_select_notify_sound);
        mListViewSettingAccountNotify = (ListView) view.findViewById(R.id.lv_setting_account_notify);
        oaLineView = view.findViewById(R.id.view_oa_line);

        mLayoutQuietTime = (RelativeLayout) view.findViewById(R.id.layout_setting_quiet_time);
        mCheckBoxIsSetQuietTime = (CheckBox) view.findViewById(R.id.cb_quiet_time);
        mLayoutQuiet = (LinearLayout) view.findViewById(R.id.layout_quiet);
        mTvQuietStart = (TextView) view.findViewById(R.id.tv_quiet_start);
        mTvQuietEnd = (TextView) view.findViewById(R.id.tv_quiet_end);

        mWrapperNotifyDetail = (LinearLayout) view.findViewById(R.id.wrapper_notify_detail);
        mWrapperDisturbSetting = (LinearLayout) view.findViewById(R.id.wrapper_disturb_setting);

        if (GlobalPreferences.isPushSpecialOS()) {
            mWrapperNotifyDetail.setVisibility(View.GONE);
            mWrapperDisturbSetting.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every control from GlobalPreferences, decides whether the OA row is visible, and
     * builds the account list adapter. mChatController is set here, so it exists before any click
     * handler that sends settings to the server.
     */
    @Override
    public void initData() {

        mInflater = getActivity().getLayoutInflater();
        mAccountList = AccountManager.getInstance(getActivity()).getShowAccounts();
        mCheckBoxIsNewMsgNotify.setChecked(GlobalPreferences.isChatNotify());
        mCheckBoxIsShowNewMailNotify.setChecked(GlobalPreferences.isMailNotify());
        mCheckBoxIsShowNewOANotify.setChecked(GlobalPreferences.isOANotify());
        mCheckBoxIsShowDetailsNotify.setChecked(GlobalPreferences.isNotifyDetails());
        mCheckBoxIsSoundNotify.setChecked(GlobalPreferences.isNotifySound());
        mCheckBoxIsVibrateNotify.setChecked(GlobalPreferences.isNotifyVibrate());
        mCheckBoxIsSetQuietTime.setChecked(GlobalPreferences.isQuietTimeEnabled());
        mTvQuietStart.setText(GlobalPreferences.getQuietTimeStarts());
        mTvQuietEnd.setText(GlobalPreferences.getQuietTimeEnds());

        // Syncs the quiet-hours panel with the stored flag by calling the method directly, so the
        // panel is correct without relying on the change listener.
        setQuietDefaultData(mCheckBoxIsSetQuietTime.isChecked());

        updateSelectNotifySoundName();
        // The OA row and its divider are shown only if at least one listed account passes
        // is35User(). An empty account list therefore hides them.
        boolean isShowOASet = false;
        for (Account account : mAccountList) {
            if (account.is35User()) {
                isShowOASet = true;
                break;
            }
        }
        if (isShowOASet) {
            mLayoutSettingIsShowNewOANotify.setVisibility(View.VISIBLE);
            oaLineView.setVisibility(View.VISIBLE);
        } else {
            mLayoutSettingIsShowNewOANotify.setVisibility(View.GONE);
            oaLineView.setVisibility(View.GONE);
        }
        mAdapter = new AccountSettingNotifyAdapter();
        mListViewSettingAccountNotify.setAdapter(mAdapter);
        mChatController = ChatController.getInstance(LormeRelApplication.getInstance());


    }

    /**
     * Each row and its own checkbox share this fragment as click listener. The quiet-time checkbox
     * also gets the change listener, which only toggles the panel; saving happens in onClick.
     */
    @Override
    public void setListener() {
        mCheckBoxIsSetQuietTime.setOnCheckedChangeListener(checkedListener);

        mLayoutSettingIsShowNewMsgNotify.setOnClickListener(this);
        mCheckBoxIsNewMsgNotify.setOnClickListener(this);
        mLayoutSettingIsShowNewMailNotify.setOnClickListener(this);
        mCheckBoxIsShowNewMailNotify.setOnClickListener(this);
        mLayoutSettingIsShowNewOANotify.setOnClickListener(this);
        mCheckBoxIsShowNewOANotify.setOnClickListener(this);
        mLayoutSettingIsShowDetailsNotify.setOnClickListener(this);
        mCheckBoxIsShowDetailsNotify.setOnClickListener(this);
        mLayoutSettingIsSoundNotify.setOnClickListener(this);
        mCheckBoxIsSoundNotify.setOnClickListener(this);
        mLayoutSettingIsVibrateNotify.setOnClickListener(this);
        mCheckBoxIsVibrateNotify.setOnClickListener(this);
        mLayoutSettingSelectNotifySound.setOnClickListener(this);
        mLayoutQuietTime.setOnClickListener(this);
        mCheckBoxIsSetQuietTime.setOnClickListener(this);
        mTvQuietStart.setOnClickListener(this);
        mTvQuietEnd.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each row case flips its checkbox and then falls through with no break into the
            // checkbox case. Tapping the row and tapping the box run the same save step. A direct
            // tap on the box needs no flip, because the widget has already toggled itself before
            // onClick runs.
            case R.id.layout_setting_is_new_msg_notify:
                mCheckBoxIsNewMsgNotify.setChecked(mCheckBoxIsNewMsgNotify.isChecked() ? false : true);
            case R.id.cb_is_new_msg_notify:

                // Sends the new chat state to the server, then logs an analytics open or close
                // event that matches the checkbox state at this moment.
                setMsgNotifySetting();

                if (mCheckBoxIsNewMsgNotify.isChecked()) {
                    MobclickAgent.onEvent(getActivity(), "global_open_chat_notify");
                } else {
                    MobclickAgent.onEvent(getActivity(), "global_close_chat_notify");
                }

                break;
            case R.id.layout_setting_is_new_mail_notify:
                mCheckBoxIsShowNewMailNotify.setChecked(mCheckBoxIsShowNewMailNotify.isChecked() ? false : true);
            case R.id.cb_is_show_mail_notify:
                // Sends the mail state with pushConfig, which always carries both the chat and
                // mail flags.
                setEmailNotifySetting();

                if (mCheckBoxIsShowNewMailNotify.isChecked()) {
                    MobclickAgent.onEvent(getActivity(), "global_open_mail_notify");
                } else {
                    MobclickAgent.onEvent(getActivity(), "global_close_mail_notify");
                }
                break;
            case R.id.layout_setting_is_new_oa_notify:
                mCheckBoxIsShowNewOANotify.setChecked(mCheckBoxIsShowNewOANotify.isChecked() ? false : true);
            case R.id.cb_is_show_oa_notify:
                GlobalPreferences.setOANotify(mCheckBoxIsShowNewOANotify.isChecked());
                break;
            case R.id.layout_setting_is_notify_details:
                mCheckBoxIsShowDetailsNotify.setChecked(mCheckBoxIsShowDetailsNotify.isChecked() ? false : true);
            case R.id.cb_is_show_notify_details:
                // The detail flag is stored only inside the server callback, not here.
                setPushDetailConfig();
                break;
            case R.id.layout_setting_is_new_notify_sound:
                mCheckBoxIsSoundNotify.setChecked(mCheckBoxIsSoundNotify.isChecked() ? false : true);
            case R.id.cb_is_new_notify_sound:
                GlobalPreferences.setNotifySound(mCheckBoxIsSoundNotify.isChecked());
                break;
            // Opens the tone picker. The stored choice changes only when the dialog's confirm
            // button is pressed.
            case R.id.layout_setting_select_notify_sound:
                showSelectNotifySoundDailog();
                break;

            case R.id.layout_setting_is_new_notify_vibrate:
                mCheckBoxIsVibrateNotify.setChecked(mCheckBoxIsVibrateNotify.isChecked() ? false : true);
            case R.id.cb_is_new_notify_vibrate:
                GlobalPreferences.setNotifyVibrate(mCheckBoxIsVibrateNotify.isChecked());
                break;

            // Unlike the other rows, this case does not fall through. The setChecked call fires
            // checkedListener, which shows or hides the time panel, and then the new state is
            // saved.
            case R.id.layout_setting_quiet_time:
                mCheckBoxIsSetQuietTime.setChecked(mCheckBoxIsSetQuietTime.isChecked() ? false : true);
                saveQuietTime();
                break;
            // The framework has already toggled the box, so the change listener has already
            // updated the panel; only saving is left.
            case R.id.cb_quiet_time:
                saveQuietTime();
                break;

            // Both time labels open the same picker. The picker writes its result into the label
            // it was given and saves both times.
            case R.id.tv_quiet_start:
                showChooseQuietTimeDialog(mTvQuietStart);
                break;
            case R.id.tv_quiet_end:
                showChooseQuietTimeDialog(mTvQuietEnd);
                break;
        }

    }

    /**
     * Captures the checkbox state before the asynchronous call so both callbacks refer to the
     * value the user chose. Success stores that value and shows it. Failure stores and shows the
     * opposite value.
     */
    private void setPushDetailConfig() {
        final boolean pushDetailSetting = mCheckBoxIsShowDetailsNotify.isChecked();
        mChatController.setPushDetailConfig(pushDetailSetting, new ChatController.SimpleSuccessFailCallback() {
            @Override
            public void onSuccess() {
                // 成功
                GlobalPreferences.setNotifyDetails(pushDetailSetting);
                mCheckBoxIsShowDetailsNotify.setChecked(pushDetailSetting);
            }

            @Override
            public void onFail() {
                // 失败
                GlobalPreferences.setNotifyDetails(!pushDetailSetting);
                mCheckBoxIsShowDetailsNotify.setChecked(!pushDetailSetting);
            }
        });
    }

    /**
     * Both current checkbox values are sent together, because the server call takes the chat and
     * mail flags as one pair. Only the chat preference and checkbox are updated from the result.
     */
    private void setMsgNotifySetting() {
        final boolean msgSetting = mCheckBoxIsNewMsgNotify.isChecked();
        final boolean emailSetting = mCheckBoxIsShowNewMailNotify.isChecked();
        // 根据成功与失败更新设置
        mChatController.pushConfig(msgSetting, emailSetting, new ChatController.SimpleSuccessFailCallback() {
            @Override
            public void onSuccess() {
                GlobalPreferences.setChatNotify(msgSetting);
                mCheckBoxIsNewMsgNotify.setChecked(msgSetting);
            }

            @Override
            public void onFail() {
                GlobalPreferences.setChatNotify(!msgSetting);
                mCheckBoxIsNewMsgNotify.setChecked(!msgSetting);
            }
        });
    }

    /**
     * Mirrors setMsgNotifySetting with the same pushConfig call, but the callbacks update only the
     * mail preference and checkbox.
     */
    private void setEmailNotifySetting() {
        final boolean msgSetting = mCheckBoxIsNewMsgNotify.isChecked();
        final boolean emailSetting = mCheckBoxIsShowNewMailNotify.isChecked();
        mChatController.pushConfig(msgSetting, emailSetting, new ChatController.SimpleSuccessFailCallback() {
            @Override
            public void onSuccess() {
                GlobalPreferences.setMailNotify(emailSetting);
                mCheckBoxIsShowNewMailNotify.setChecked(emailSetting);
            }

            @Override
            public void onFail() {
                GlobalPreferences.setMailNotify(!emailSetting);
                mCheckBoxIsShowNewMailNotify.setChecked(!emailSetting);
            }
        });
    }


    /**
     * 显示通知声音选择
     */
    private void showSelectNotifySoundDailog() {
        // Starts from the stored index so the dialog opens with the saved tone selected; previews
        // while the dialog is open change only this field.
        selectRingWhich = GlobalPreferences.getSelectNotifyRingtone();
        DialogHelper.getInstance().getSingleChoiceListDialogs(getActivity(),
                selectRingWhich,
                getRingName(),
                getActivity().getString(R.string.tone),
                getActivity().getString(R.string.dialog_cancel),
                getActivity().getString(R.string.sure),
                (dialog, view, which, text) -> {
                    // Each selection plays the tone right away. Returning true tells the dialog
                    // helper to keep the selection.
                    selectRingWhich = which;
                    startPlaySelectRing(which);
                    return true;
                },
                (dialog, which) -> {
                    GlobalPreferences.setSelectNotifyRingtone(selectRingWhich);
                    // The default entry is stored as an empty title, which
                    // updateSelectNotifySoundName turns back into the default label. Example: with
                    // system tones A, B, C, ringList is [default, A, B, C], and confirming index 2
                    // stores 2 and "B".
                    GlobalPreferences.setSelectNotifyRingtoneName(selectRingWhich == 0 ? "" : ringList.get(selectRingWhich));
                    updateSelectNotifySoundName();
                });
    }


    /**
     * Queries RingtoneManager for notification tones and reads each row's title column after the
     * prepended default entry, then copies the list into an array for the dialog. If there are no
     * system tones, only the default entry is returned.
     */
    private CharSequence[] getRingName() {
        ringList = new ArrayList<>();
        ringList.add(mContext.getString(R.string.setting_is_select_notify_sound_default));
        RingtoneManager rm = new RingtoneManager(mContext);
        rm.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = rm.getCursor();
        if (cursor.moveToFirst()) {
            do {
                ringList.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            } while (cursor.moveToNext());
        }
        // The cursor is closed once titles are read. Positions are resolved again later with a
        // fresh RingtoneManager when a tone is previewed.
        cursor.close();

        CharSequence[] ringArrays = new CharSequence[ringList.size()];
        for (int i = 0; i < ringList.size(); i++) {
            ringArrays[i] = ringList.get(i);
        }
        return ringArrays;
    }


    /**
     * 试听选中的铃声，0 为应用默认提示音
     */
    private void startPlaySelectRing(int i) {
        try {
            // Dialog index i maps to system tone position i-1 because ringList has the default
            // entry in front. Calling getCursor first loads the manager's tone list, which
            // getRingtone(int) needs to resolve a position.
            if (i != 0) {
                RingtoneManager rm = new RingtoneManager(getActivity());
                rm.setType(RingtoneManager.TYPE_NOTIFICATION);
                rm.getCursor();
                Ringtone ringtone = rm.getRingtone(i - 1);
                ringtone.play();
            }
            if (i == 0) {
                // Index 0 plays a tone bundled with the app, addressed by an android.resource URI
                // built from the package name.
                Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/2131230721");
                if (uri == null) {
                    RingtoneManager rm = new RingtoneManager(mContext);
                    rm.setType(RingtoneManager.TYPE_NOTIFICATION);
                    rm.getCursor();
                    uri = rm.getRingtoneUri(0);
                }
                Ringtone rt = RingtoneManager.getRingtone(getActivity(), uri);
                rt.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void updateSelectNotifySoundName() {
        // An empty or missing stored name means the app default tone, so the default label is
        // shown instead.
        mTextViewSelectNotifySound.setText(StringUtils.isEmpty(GlobalPreferences.getSelectNotifyRingtoneName()) ? getString(R.string.setting_is_select_notify_sound_default) : GlobalPreferences.getSelectNotifyRingtoneName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result counts. For the per-account screen, the list is redrawn from the same
        // Account objects in mAccountList, and each row reads its flags again in getView.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case REQUESTCODE_ACCOUNT_NOTIFY_SET:
                    mAdapter.notifyDataSetChanged();
                    break;
            }

    }



    /**
     * When shown, the labels are refreshed from stored times, so times that were picked but never
     * saved are replaced by the stored ones.
     */
    private void setQuietDefaultData(boolean isShow) {
        if (isShow) {
            mLayoutQuiet.setVisibility(View.VISIBLE);
            mTvQuietStart.setText(GlobalPreferences.getQuietTimeStarts());
            mTvQuietEnd.setText(GlobalPreferences.getQuietTimeEnds());
        } else {
            mLayoutQuiet.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the picker at the label's current time, parsed with TimeUtils.DateFormatHM. If
     * parsing fails, it falls back to 00:00. The picker is set to 24-hour mode.
     */
    private void showChooseQuietTimeDialog(final TextView view) {
        int hour = 0;
        int minute = 0;
        try {
            Date date = TimeUtils.DateFormatHM.parse(view.getText().toString().trim());
            hour = date.getHours();
            minute = date.getMinutes();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), (timePicker, selectedHour, selectedMinute) -> {
            String hours = "";
            // Hour and minute are padded to two digits, so picking 7 and 5 writes "07:05", which
            // keeps the label in the same form that is parsed when the picker opens again.
            if (String.valueOf(selectedHour).length() == 1) {
                hours = "0" + String.valueOf(selectedHour);
            } else {
                hours = String.valueOf(selectedHour);
            }
            view.setText(hours
                    + ":"
                    + (String.valueOf(selectedMinute).length() == 1 ? ("0" + String.valueOf(selectedMinute)) : String
                    .valueOf(selectedMinute)));
            // The new time is saved immediately. saveQuietTime stores it only while quiet time is
            // enabled.
            saveQuietTime();
        }, hour, minute, true);
        dialog.show();
    }

    /**
     * The enabled flag is always written. Start and end times are written only while enabled, so
     * turning quiet time off keeps the last saved times for when it is turned back on.
     */
    private void saveQuietTime() {
        GlobalPreferences.setQuietTimeEnabled(mCheckBoxIsSetQuietTime.isChecked());
        if (mCheckBoxIsSetQuietTime.isChecked()) {
            GlobalPreferences.setQuietTimeStarts(mTvQuietStart.getText().toString().trim());
            GlobalPreferences.setQuietTimeEnds(mTvQuietEnd.getText().toString().trim());
        }
    }




    /**
     * Opens the system notification settings for this app. It puts both the platform extras and
     * the "app_package"/"app_uid" extras on the intent. For one specific device model it uses the
     * app details screen instead.
     */
    public void goToNotificationSettings(Context context) {
        Intent intent;
        try{
            intent = new Intent();
            intent .setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", context.getApplicationInfo().uid);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            if ("MI 6".equals(Build.MODEL)) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
            }
            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
            intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }

    }

    /**
     * 账号设置通知
     */
    class AccountSettingNotifyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return NotifySettingFragment.this.mAccountList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The holder pattern: a new row is inflated and its views cached in a tag, while a
            // recycled row reuses the cached views.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.layout_item_account_setting_notify, null);
                holder.emailTv = (TextView) convertView.findViewById(R.id.tv_email);
                holder.accountNotifyShowTv = (TextView) convertView.findViewById(R.id.tv_account_notify_show);
                holder.lineView = convertView.findViewById(R.id.account_notify_setting_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Account account = mAccountList.get(position);
            holder.emailTv.setText(account.getEmail());
            // OA users have three flags, chat, mail and OA, giving eight combinations. Seven have
            // their own text, and the final else covers all three off. Example: chat off, mail on,
            // OA on selects allow_reminder_mail_oa. Other accounts use only chat and mail, giving
            // four combinations.
            if (account.isOAUser()) {
                if (account.isChatNotify() && account.isMailNotify() && account.isOaNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_mail_message_oa));
                } else if (!account.isChatNotify() && account.isMailNotify() && account.isOaNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_mail_oa));
                } else if (account.isChatNotify() && !account.isMailNotify() && account.isOaNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_message_oa));
                } else if (account.isChatNotify() && account.isMailNotify() && !account.isOaNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_mail_message));
                } else if (!account.isChatNotify() && !account.isMailNotify() && account.isOaNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_oa));
                } else if (!account.isChatNotify() && account.isMailNotify() && !account.isOaNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_mail));
                } else if (account.isChatNotify() && !account.isMailNotify() && !account.isOaNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_message));
                } else {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_close));
                }

            } else {
                if (account.isChatNotify() && account.isMailNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_mail_message));
                } else if (account.isChatNotify() && !account.isMailNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_message));
                } else if (!account.isChatNotify() && account.isMailNotify()) {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_mail));
                } else {
                    holder.accountNotifyShowTv.setText(getString(R.string.allow_reminder_close));
                }
            }

            // The divider is hidden on the last row only.
            if (position == mAccountList.size() - 1) {
                holder.lineView.setVisibility(View.GONE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }
            // The account is final so the listener opens the screen for this row's account even
            // after the row is recycled. The screen is opened for result with
            // REQUESTCODE_ACCOUNT_NOTIFY_SET, so an OK return redraws the list.
            convertView.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    bundle.putString(NotifyAccountSettingFragment.EXTRA_ACCOUNT_UUID, account.getUuid());
                    DispalyFragmentActivity.showSimpleBackForResult(NotifySettingFragment.this, REQUESTCODE_ACCOUNT_NOTIFY_SET, DisplayFragmentEnum.SETTING_ACCOUNT_NOTIFY, bundle);
                });

            return convertView;
        }

        class ViewHolder {
            TextView emailTv;
            TextView accountNotifyShowTv;
            View lineView;
        }
    }
}
