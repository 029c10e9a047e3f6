/*
 * Shows one mail folder of the current account as a swipe-refreshable list, and lets the user
 * search it, select mails to mark, flag, move or delete, and recover from a failed login. Mail
 * lists come from MailManager through asynchronous callbacks. Each result is turned into list
 * items by mailsToListItems, which looks up sender and recipient contacts in one batch, and is
 * then stored in mData and handed to MailListAdapter on the UI thread. The inner MailListener
 * receives folder switches and pushed changes. refresh, more and search each capture the account
 * and folder at call time and drop results that arrive after the user has moved to another account
 * or folder. The fragment's Mode (NORMAL, EDIT or SEARCH) decides which bars show, what
 * pull-to-refresh does and what loading more means, and only SEARCH survives recreation from saved
 * state.
 */
package cn.lormerel.ares.mail.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.listener.AccountManagerListener;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.layout.SwipeLayout;
import cn.lormerel.ares.framework.mail.MailUnreadCountNotifier;
import cn.lormerel.ares.framework.mail.MainActivityAbilityForMail;
import cn.lormerel.ares.framework.mail.event.MailSendResult;
import cn.lormerel.ares.framework.util.NetworkUtils;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRecyclerView;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.BaseMailListener;
import cn.lormerel.ares.mail.core.MailActionCallback;
import cn.lormerel.ares.mail.core.MailUpdateCallback;
import cn.lormerel.ares.mail.event.ChatWithHelperEvent;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.NoMailGuideActivity;
import cn.lormerel.ares.mail.ui.activity.ServerSettingActivity;
import cn.lormerel.ares.mail.ui.adapter.MailListAdapter;
import cn.lormerel.ares.mail.ui.dialog.DialogApi;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 邮件清单界面
 */
public class MailListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MailListFragment.class.getSimpleName();
    /**
     * Set to the live fragment in onCreateView and cleared in onDestroy, so other code reading it
     * gets null once the fragment is destroyed. It is not cleared in onDestroyView, so it can
     * still point at a fragment whose view is gone.
     */
    public static MailListFragment sInstance;
    /**
     * Bundle key under which onSaveInstanceState stores mMode and onCreate reads it back.
     */
    private static final String SaveInstanceStateKeyMode = "SaveInstanceStateKeyMode";
    /**
     * Immutable empty list used to build an empty item list. removeNullItem returns on its zero
     * size before trying any removal, so the list is never modified.
     */
    private static final List<Mail> EMPTY_MAIL_LIST = Collections.emptyList();
    private static final int DEFAULT_INDEX = -1;
    private TextView mEmptyHintTextView;
    private View mEmptyHintImageView_1, mEmptyHintImageView_2;
    private RelativeLayout mNoDataHintRelativeLayout;
    private TextView mGotoNoMailGuideTextView;
    private SwipeRecyclerView mRecyclerView;
    private SwipeLayout mSwipeLayout;
    private LinearLayout mEditBottomBar;
    private LinearLayoutManager mLayoutManager;
    private TextView mMoveTextView, mDeleteTextView;
    private MailListAdapter mAdapter;
    /**
     * Set by moveSelectedMails so that the resume after the folder picker does not trigger an auto
     * refresh. onResume clears it again on that pass.
     */
    private boolean mIsSkipAutoRefresh = false;
    private MailListener mMailListener;
    private MailManager mMailManager;
    private BaseContactManager mContactManager;
    private MailFolder mMailFolder;
    private MailAccount mMailAccount;
    private RelativeLayout mSendMailErrorHint;
    private ImageView mCancelSendErrorHint;
    /**
     * The list last handed to the adapter with setData. It is replaced wholesale by refresh, more
     * and search results, and edited in place by delete, move and pushed updates.
     */
    private List<MailListAdapter.MailListItem> mData;
    /**
     * Starts in NORMAL. onCreate switches it to SEARCH when the saved state says so, before
     * onCreateView applies it to the adapter and the swipe layout.
     */
    private MailListFragment.Mode mMode = MailListFragment.Mode.NORMAL;
    private MailListFragment.Filter mFilter = MailListFragment.Filter.ALL;
    /**
     * Trimmed keyword of the current search. It is part of the staleness check in search and more,
     * so a changed keyword makes earlier callbacks drop their results.
     */
    private String mSearchKeyword = "";
    /**
     * Full result list of the last successful search. The pages shown are prefixes of it, grown by
     * loadMoreSearchResults.
     */
    private List<Mail> mSearchResults = Collections.emptyList();
    private Mail.SearchRange mSearchRange;
    /**
     * Whether the last search ran remotely. When a local search runs out of results the adapter is
     * asked to show the remote-search hint, and switchContentOrHint shows the no-data layout for
     * an empty result only when this is true.
     */
    private boolean mSearchIsRemote;
    private TextView mMarkReadTextView;
    private TextView mMarkFlaggedTextView;
    private DialogApi mDialogApi;
    private Account mAccount;
    /**
     * Non-null while the auth-failure dialog is up. authFailed returns early while it is set, so
     * repeated failures show a single dialog. Either button, or onSwitch to another account or
     * folder, clears it.
     */
    private MaterialDialog mAuthFailedDialog;
    /**
     * Keeps mAccount in step with the default account. The assignment is posted to the UI thread,
     * where the other readers of mAccount run, and it is dropped when the fragment has no
     * activity.
     */
    private AccountManagerListener mAccountManagerListener = new AccountManagerListener() {
        @Override
        public void changeAccount(Account newDefaultAccount) {
            super.changeAccount(newDefaultAccount);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAccount = newDefaultAccount;
                    }
                });
            }
        }
    };
    //密码错误提示布局
    private LinearLayout mPwdErrorLayout;
    //密码错误提示语
    private TextView mMailPwdErrorTv;
    //重新登录按钮
    private Button mReloginBtn;
    //和聊邮助手聊天
    private TextView mChatHelpTv;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are registered on every creation, including a fragment recreated from saved
        // state.
        AccountManager.getInstance(LormeRelApplication.getInstance())
                .addCallback(mAccountManagerListener);
        // Registered for the fragment's whole life up to onDestroy. onMailSendResult receives
        // events on the main thread.
        EventBus.getDefault().register(this);
        // Only SEARCH is restored. A fragment saved in EDIT comes back in NORMAL, the field
        // default.
        if (savedInstanceState != null && savedInstanceState.getSerializable(SaveInstanceStateKeyMode) == Mode.SEARCH) {
            mMode = Mode.SEARCH;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MailListFragment.sInstance = null;
        // Pairs with the register in onCreate, so EventBus stops delivering MailSendResult to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
        AccountManager.getInstance(LormeRelApplication.getInstance()).removeCallback(mAccountManagerListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The mail listener is added with each new view.
        mMailManager.removeMailListener(mMailListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMailSendResult(MailSendResult mailSendResult) {
        // The event is ignored while the fragment has no activity. Otherwise the failed-send hint
        // is recomputed for every send result.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSendMailErrorHint();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Published before the view is built so other components can reach this fragment, much as
        // updateSendMailErrorHint reaches FolderListFragment.sInstance.
        MailListFragment.sInstance = this;

        // mAccount is read fresh on each new view and later kept current by
        // mAccountManagerListener.
        mAccount = AccountManager.getInstance(getActivity()).getDefaultAccount();

        View fragmentView = inflater.inflate(R.layout.fragment_mail_list, container, false);
        mContactManager = BaseContactManager.getInstance();
        mNoDataHintRelativeLayout = (RelativeLayout) fragmentView.findViewById(R.id.no_data_hint_rl);
        mEmptyHintTextView = (TextView) fragmentView.findViewById(R.id.empty_hint_tv);
        mEmptyHintImageView_1 = fragmentView.findViewById(R.id.empty_hint_tv_1);
        mEmptyHintImageView_2 = fragmentView.findViewById(R.id.empty_hint_tv_2);
        mGotoNoMailGuideTextView = (TextView) fragmentView.findViewById(R.id.goto_no_mail_setting_tv);
        mGotoNoMailGuideTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NoMailGuideActivity.class));
            }
        });

        mRecyclerView = (SwipeRecyclerView) fragmentView.findViewById(R.id.recycler_mail_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Vertical delta of the last onScrolled call. A negative value means the list last
            // moved upward, which blocks loading more.
            int lastDirection;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page only when all of these hold: scrolling has stopped, the last
                // item is visible, the list is non-empty, the last movement was not upward, and no
                // refresh or load-more is in flight. The last two checks keep a second request
                // from starting while one is pending.
                if (!mSwipeLayout.isRefreshing()
                        && newState == RecyclerView.SCROLL_STATE_IDLE
                        && mData.size() > 0
                        && !mAdapter.isLoadingMore()
                        && lastDirection >= 0
                        && mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - 1) {
                    more();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastDirection = dy;
            }
        });
        // Starts with an empty ArrayList so mData is not null before the first load completes.
        mData = mailsToListItems(EMPTY_MAIL_LIST);
        mAdapter = new MailListAdapter(getActivity(), mData, this, mRecyclerView);
        // Applies the mode restored in onCreate to the new adapter.
        mAdapter.switchMode(mMode);
        mRecyclerView.setAdapter(mAdapter);
        mSwipeLayout = (SwipeLayout) fragmentView.findViewById(R.id.swipe_mail_list);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // In SEARCH mode, pull-to-refresh repeats the current search remotely instead of
                // reloading the folder.
                if (mMode == MailListFragment.Mode.SEARCH) {
                    search(mSearchRange, mSearchKeyword, true);
                } else {
                    refresh();
                }
            }
        });
        // Pull-to-refresh is disabled when the view is rebuilt in SEARCH mode.
        if (mMode == Mode.SEARCH) {
            mSwipeLayout.setEnabled(false);
        }

        mMailListener = new MailListener();
        mDialogApi = DialogApi.getInstance(getActivity());
        mMailManager = MailManager.getInstance(getActivity());
        // Registered once per view and removed in onDestroyView, so a rebuilt view does not leave
        // two listeners attached.
        mMailManager.addMailListener(mMailListener);
        // The account and folder start from MailManager's current selection. MailListener.onSwitch
        // replaces them later.
        mMailAccount = mMailManager.getCurrentAccount();
        mMailFolder = mMailManager.getCurrentFolder();

        mEditBottomBar = (LinearLayout) fragmentView.findViewById(R.id.mail_list_edit_bottom_bar);
        mMarkReadTextView = (TextView) fragmentView.findViewById(R.id.mark_readed_tv);
        // The view tag holds the action the button will perform. updateEditBottomBar flips it
        // between MARK_READ and MARK_UNREAD as the selection changes, and the click handler reads
        // it back.
        mMarkReadTextView.setTag(MailListFragment.MarkReadAction.MARK_READ);
        mMarkReadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Mail> selectedMails = mAdapter.getSelectedMails();
                setMailUnreadFlag(selectedMails, (MarkReadAction) mMarkReadTextView.getTag());
            }
        });

        mMarkFlaggedTextView = (TextView) fragmentView.findViewById(R.id.fav_tv);
        mMarkFlaggedTextView.setTag(MailListFragment.MarkFlaggedAction.MARK_FLAGGED);
        mMarkFlaggedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Mail> selectedMails = mAdapter.getSelectedMails();
                setMailFavFlag(selectedMails, (MarkFlaggedAction) mMarkFlaggedTextView.getTag());
            }
        });

        mMoveTextView = (TextView) fragmentView.findViewById(R.id.move_tv);
        mMoveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelectedMails();
            }
        });
        mDeleteTextView = (TextView) fragmentView.findViewById(R.id.delete_tv);
        mDeleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "mail_list_edit_mark_delete");
                final List<Mail> selectedMails = mAdapter.getSelectedMails();
                deleteMails(selectedMails);
            }
        });

        mSendMailErrorHint = (RelativeLayout) fragmentView.findViewById(R.id.send_mail_error_hint_rl);
        mSendMailErrorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSendMailErrorHint.setVisibility(View.GONE);
                mAccount.setShowSendMailErrorHint(false);
                // FolderListFragment.sInstance is null when that fragment is not alive. The tap
                // then only hides the hint, without switching to the outbox.
                FolderListFragment folderListFragment = FolderListFragment.sInstance;
                if (folderListFragment == null) {
                    return;
                }
                MailFolder mailFolder = folderListFragment.getFolderByType(MailFolder.Type.OUTBOX);
                if (mailFolder != null) {
                    mMailManager.onSwitch(mMailAccount, mailFolder);
                }
            }
        });
        mCancelSendErrorHint = (ImageView) fragmentView.findViewById(R.id.send_mail_error_cancel);
        // The close icon hides the hint and clears the account's show flag, without switching
        // folders.
        mCancelSendErrorHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSendMailErrorHint.setVisibility(View.GONE);
                mAccount.setShowSendMailErrorHint(false);
            }
        });

        //密码错误提示
        initValidationFailView(fragmentView);
        return fragmentView;
    }

    /**
     * 初始化验证失败页布局
     *
     * @param view root
     */
    private void initValidationFailView(View view) {
        mPwdErrorLayout = (LinearLayout) view.findViewById(R.id.layout_mail_pwd_error);
        mMailPwdErrorTv = (TextView) view.findViewById(R.id.textView_mail_pwd_error);
        mReloginBtn = (Button) view.findViewById(R.id.btn_relogin);
        mChatHelpTv = (TextView) view.findViewById(R.id.tv_chat_help);
        mReloginBtn.setOnClickListener(this);
        mChatHelpTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Relogin calls showSimpleBackForResult with request code 1001 and the uuid of mAccount.
        if (v.getId() == R.id.btn_relogin) {//重新登录
            BaseActionManager.getInstance().showSimpleBackForResult(getActivity(),
                    1001, mAccount.getUuid());
        } else if (v.getId() == R.id.tv_chat_help){//和聊邮助手聊天
            MobclickAgent.onEvent(getActivity(), "login_help");
            // Chat help is handed off as a ChatWithHelperEvent on EventBus. This fragment posts it
            // but has no subscriber for it.
            EventBus.getDefault().post(new ChatWithHelperEvent());
        }
    }

    /**
     * Chooses, on the UI thread, between the list and the no-data layout, and which empty hint
     * shows. In SEARCH mode a blank keyword hides both, an empty remote result shows only the
     * no-data layout, and anything else shows the list. Outside search, an empty mData shows only
     * the no-data layout; rows present but no mail rows (mailInfoSize 0) show both; otherwise only
     * the list shows.
     */
    public void switchContentOrHint() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first block picks the hint widgets: the text hint in search, the first
                    // image hint otherwise. The second image hint is hidden in both cases.
                    if (mMode == MailListFragment.Mode.SEARCH) {
                        mEmptyHintTextView.setVisibility(View.VISIBLE);
                        mEmptyHintImageView_1.setVisibility(View.GONE);
                        mEmptyHintImageView_2.setVisibility(View.GONE);
                    } else {
                        mEmptyHintTextView.setVisibility(View.GONE);
                        mEmptyHintImageView_1.setVisibility(View.VISIBLE);
                        mEmptyHintImageView_2.setVisibility(View.GONE);
                    }

                    if (mMode == MailListFragment.Mode.SEARCH) {
                        mEmptyHintTextView.setVisibility(View.VISIBLE);
                        if (StringUtils.isBlank(mSearchKeyword)) {
                            mRecyclerView.setVisibility(View.GONE);
                            mNoDataHintRelativeLayout.setVisibility(View.GONE);
                        } else if (mAdapter.mailInfoSize() == 0 && mSearchIsRemote) {
                            mRecyclerView.setVisibility(View.GONE);
                            mNoDataHintRelativeLayout.setVisibility(View.VISIBLE);
                        } else {
                            // An empty local search result lands here, keeping the list visible
                            // rather than the no-data layout.
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mNoDataHintRelativeLayout.setVisibility(View.GONE);
                        }
                    } else if (mData.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        mNoDataHintRelativeLayout.setVisibility(View.VISIBLE);
                    } else if (mAdapter.mailInfoSize() == 0) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mNoDataHintRelativeLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNoDataHintRelativeLayout.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Hides the list while the adapter holds no mail rows and always hides the no-data layout.
     * refresh calls it before loading, and the onRefresh callback calls it again once rows may
     * have arrived.
     */
    private void showLoadingView() {//加载时
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("xxx", "showLoadingView");
                    if (mAdapter.mailInfoSize() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }

                    mNoDataHintRelativeLayout.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Deletes through MailManager behind a progress dialog. The boolean passed is true only when
     * the current folder is TRASH. On success the mails are removed from mData by id, edit mode
     * ends and the folder's unread count is republished. On failure only a toast shows and the
     * mode is unchanged.
     */
    public void deleteMails(final List<Mail> mails) {
        final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_deleting);
        progressDialog.show();
        mMailManager.deleteMails(mMailAccount, mMailFolder, mails, mMailFolder.getType() == MailFolder.Type.TRASH, new MailActionCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each deleted mail is removed by id from every matching position. i is
                        // stepped back after a removal so the item that slides into that slot is
                        // also checked.
                        for (Mail mail : mails) {
                            for (int i = 0; i < mData.size(); i++) {
                                if (mData.get(i).mMail.getId() == mail.getId()) {
                                    mData.remove(i);
                                    i--;
                                }
                            }
                            progressDialog.dismiss();
                            setMode(Mode.NORMAL);
                            refreshFolderUnreadCount();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String error, String message) {
                progressDialog.dismiss();
                ToastUtil.toast(R.string.mc_error_delete_mail_failed);
            }
        });
    }

    /**
     * Opens the folder picker on the host activity, which must implement
     * MainActivityAbilityForMail. The chosen folder comes back through handleSelectFolderResult.
     * Auto refresh is suppressed first so returning from the picker does not reload the list
     * before the move runs.
     */
    public void moveSelectedMails() {
        setSkipAutoRefresh(true);
        MainActivityAbilityForMail mainActivityAbilityForMail = (MainActivityAbilityForMail) getActivity();
        mainActivityAbilityForMail.selectFolder();
    }

    /**
     * Sets or clears the FLAGGED flag on the given mails: MARK_FLAGGED sets it, MARK_UNFLAGGED
     * clears it, and any other action does nothing. A progress dialog shows until the callback.
     * Success returns to NORMAL mode; failure shows a toast and keeps the current mode.
     */
    public void setMailFavFlag(final List<Mail> mails, MailListFragment.MarkFlaggedAction action) {
        if (action == MailListFragment.MarkFlaggedAction.MARK_FLAGGED) {
            // 数据统计：edit>mark_flagged
            MobclickAgent.onEvent(getActivity(), "mail_list_edit_mark_fav");
            final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_flag);
            progressDialog.show();
            mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.FLAGGED, true, new MailActionCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // The UI work is skipped when the callback arrives after the fragment has lost
                    // its activity.
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            setMode(Mode.NORMAL);
                        }
                    });
                }

                @Override
                public void onFailure(String error, String message) {
                    progressDialog.dismiss();
                    ToastUtil.toast(R.string.mc_error_flag_mail_failed);
                }
            });
        } else if (action == MailListFragment.MarkFlaggedAction.MARK_UNFLAGGED) {
            final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_unflag);
            progressDialog.show();
            mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.FLAGGED, false, new MailActionCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            setMode(Mode.NORMAL);
                        }
                    });
                }

                @Override
                public void onFailure(String error, String message) {
                    progressDialog.dismiss();
                    ToastUtil.toast(R.string.mc_error_flag_mail_failed);
                }
            });
        }
    }

    /**
     * Read state is stored as the UNREAD flag, so marking read clears UNREAD (false) and marking
     * unread sets it (true). Both paths republish the folder's unread count on success and on
     * failure, so MailUnreadCountNotifier gets whatever the adapter now reports.
     */
    public void setMailUnreadFlag(final List<Mail> mails, MailListFragment.MarkReadAction action) {
        if (action == MailListFragment.MarkReadAction.MARK_READ) {
            // 数据统计：edit>mark_read
            MobclickAgent.onEvent(getActivity(), "mail_list_edit_mark_read");
            final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_read);
            progressDialog.show();
            mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.UNREAD, false, new MailActionCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            setMode(Mode.NORMAL);
                            refreshFolderUnreadCount();
                        }
                    });
                }

                @Override
                public void onFailure(String error, String message) {
                    progressDialog.dismiss();
                    refreshFolderUnreadCount();
                    ToastUtil.toast(R.string.mc_error_flag_mail_failed);
                }
            });
        } else if (action == MailListFragment.MarkReadAction.MARK_UNREAD) {
            // 数据统计：edit>mark_unread
            MobclickAgent.onEvent(getActivity(), "mail_list_edit_mark_unread");
            final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_marking_unread);
            progressDialog.show();
            mMailManager.setMailsFlag(mMailAccount, mMailFolder, mails, Mail.Flag.UNREAD, true, new MailActionCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            setMode(Mode.NORMAL);
                            refreshFolderUnreadCount();
                        }
                    });
                }

                @Override
                public void onFailure(String error, String message) {
                    progressDialog.dismiss();
                    refreshFolderUnreadCount();
                    ToastUtil.toast(R.string.mc_error_flag_mail_failed);
                }
            });
        }
    }

    /**
     * Second half of moveSelectedMails. With RESULT_OK and a target folder, it moves the adapter's
     * selected mails there, removes them from mData by id on success and returns to NORMAL mode.
     * Any other result code just leaves edit mode.
     */
    public void handleSelectFolderResult(int resultCode, MailFolder targetFolder) {
        if (resultCode == Activity.RESULT_OK) {
            if (targetFolder != null) {
                // 数据统计：edit>move
                MobclickAgent.onEvent(getActivity(), "mail_list_edit_mark_move");
                // The selection is read after the picker returns, so it relies on the adapter
                // still holding the selection made before moveSelectedMails.
                final List<Mail> selectedMails = mAdapter.getSelectedMails();
                final MaterialDialog progressDialog = mDialogApi.getProgressDialog(R.string.mc_mail_moving);
                progressDialog.show();
                mMailManager.moveMails(mMailAccount, mMailFolder, selectedMails, targetFolder, new MailActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        final Activity activity = getActivity();
                        if (null == activity) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (Mail mail : selectedMails) {
                                    for (int i = 0; i < mData.size(); i++) {
                                        if (mData.get(i).mMail.getId() == mail.getId()) {
                                            mData.remove(i);
                                            i--;
                                        }
                                    }
                                }
                                progressDialog.dismiss();
                                setMode(MailListFragment.Mode.NORMAL);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error, String message) {
                        progressDialog.dismiss();
                        ToastUtil.toast(R.string.mc_error_move_mail_failed);
                    }
                });
            }
        } else {
            setMode(MailListFragment.Mode.NORMAL);
        }
    }

    /**
     * Marks every mail the adapter reports as unread. With none, no dialog is shown and no request
     * is made.
     */
    public void setAllMailRead() {
        List<Mail> unreadMails = mAdapter.getUnreadMails();
        if (unreadMails != null && unreadMails.size() > 0) {
            setMailUnreadFlag(unreadMails, MailListFragment.MarkReadAction.MARK_READ);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSendMailErrorHint();
        // Nothing is reloaded without an account and a folder, or while a search is showing, so
        // returning to the screen keeps search results.
        if (mMailAccount == null
                || mMailFolder == null
                || mMode == MailListFragment.Mode.SEARCH) {
            return;
        }

        // Auto refresh runs when the time since the folder's last refresh exceeds the account's
        // interval. For example, 400000 elapsed against an interval of 300000 reloads through
        // onSwitch with the same account and folder, which keeps mData and calls refresh.
        // Otherwise, or when skipping was requested, the skip flag is reset and the list is only
        // redrawn.
        if (!mIsSkipAutoRefresh && System.currentTimeMillis() - mMailFolder.getLastRrefreshTime() > mMailAccount.getAutoRefreshInterval()) {
            mMailListener.onSwitch(mMailAccount, mMailFolder);
        } else {
            setSkipAutoRefresh(false);
            mAdapter.notifyDataSetChanged();
            refreshFolderUnreadCount();
        }
    }

    /**
     * Shows the failed-send hint when a mail loaded from the outbox has a send progress of -1 and
     * the account still wants the hint. It hides the hint and returns early when there is no
     * current folder, the current folder is the outbox, or the folder list fragment or the hint
     * view is missing; being in the outbox also clears the account's show flag. Otherwise it loads
     * the outbox with a window of 1 and decides on the UI thread.
     */
    public void updateSendMailErrorHint() {
        if (mMailManager.getCurrentFolder() == null
                || mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX
                || FolderListFragment.sInstance == null
                || mSendMailErrorHint == null) {
            if (mMailManager.getCurrentFolder() == null
                    || mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX) {
                mAccount.setShowSendMailErrorHint(false);
            }
            mSendMailErrorHint.setVisibility(View.GONE);
            return;
        }
        final MailFolder mailFolder = FolderListFragment.sInstance.getFolderByType(MailFolder.Type.OUTBOX);
        if (mailFolder == null) {
            mSendMailErrorHint.setVisibility(View.GONE);
            return;
        }
        mMailManager.loadMails(mMailAccount, mailFolder, 1, new MailUpdateCallback<List<Mail>>() {
            @Override
            public void onSuccess(final List<Mail> data) {
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each loaded mail whose send progress is -1 adds to erroCounter, and any
                        // count above zero shows the hint. An empty result or a cleared account
                        // flag hides it.
                        if (data != null && data.size() >= 1) {
                            if (mAccount.showSendMailErrorHint()) {
                                int erroCounter = 0;
                                for (Mail mail : data) {
                                    int percent = mMailManager.getSendMailProgress(mail.getId());
                                    if (percent == -1) {
                                        erroCounter++;
                                    }
                                }
                                if (erroCounter > 0)
                                    mSendMailErrorHint.setVisibility(View.VISIBLE);
                                else {
                                    mSendMailErrorHint.setVisibility(View.GONE);
                                }
                            } else {
                                mSendMailErrorHint.setVisibility(View.GONE);
                            }
                        } else {
                            mSendMailErrorHint.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Only the success result matters here; partial updates and failures leave the hint as
            // it was.
            @Override
            public void onUpdate(int position) {
                // do nothing
            }

            @Override
            public void onRefresh(List<Mail> initData) {
                //do nothing
            }

            @Override
            public void onFailure(String error, String message) {
                // do nothing
            }
        });
    }

    public MailListFragment.Mode getMode() {
        return mMode;
    }

    /**
     * Every mode change clears the selection first. When the host implements
     * MainActivityAbilityForMail, NORMAL hides the edit bar and restores the normal top bar, and
     * EDIT shows the bar and offers Select_All; SEARCH changes neither bar. Before onCreateView
     * has built the adapter, only the field changes.
     */
    public void setMode(MailListFragment.Mode mode) {
        mMode = mode;
        if (mAdapter != null) {
            unSelectAll();
            mAdapter.switchMode(mMode);
            Activity activity = getActivity();
            if (activity != null && activity instanceof MainActivityAbilityForMail) {
                if (mMode == MailListFragment.Mode.NORMAL) {
                    mEditBottomBar.setVisibility(View.GONE);
                    ((MainActivityAbilityForMail) activity).updateViewForCancelMailListEdit();
                } else if (mMode == Mode.EDIT) {
                    mEditBottomBar.setVisibility(View.VISIBLE);
                    ((MainActivityAbilityForMail) activity).updateViewForMailListEdit(MainActivityAbilityForMail.SelectAction.Select_All);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the mode so onCreate can restore SEARCH after recreation.
        outState.putSerializable(SaveInstanceStateKeyMode, mMode);
    }

    public MailListFragment.Filter getFilter() {
        return mFilter;
    }

    /**
     * Stores the filter, hands the unchanged mData back to the adapter, redraws and republishes
     * the unread count. MailListener.onSwitch resets the filter to ALL on every folder switch.
     */
    public void setFilter(final MailListFragment.Filter filter) {
        mFilter = filter;
        mAdapter.setData(mData);
        mAdapter.notifyDataSetChanged();
        refreshFolderUnreadCount();
    }

    public void setSkipAutoRefresh(boolean isSkip) {
        mIsSkipAutoRefresh = isSkip;
    }

    /**
     * Publishes the adapter's current unread count under this folder's id. Callers run it after
     * changes to mData or to read state, and mMailFolder must already be set.
     */
    private void refreshFolderUnreadCount() {
        MailUnreadCountNotifier.notifyFolderUnreadCount(mMailFolder.getId(), mAdapter.getCurrentUnreadMailCount());
    }

    /**
     * Returns 0 before the adapter exists, so it can be called before onCreateView.
     */
    public int getCurFolderUnreadCount() {
        return mAdapter != null ? mAdapter.getCurrentUnreadMailCount() : 0;
    }

    /**
     * Takes the first page of a fresh search result as a subList view of searchResults. It passes
     * that page to MailManager.getMails on the calling thread, which can throw LormeRelException,
     * and returns it. The remote-search hint is reset first and set again only when a local search
     * returned less than one window.
     */
    private List<Mail> getMoreSearchResults(List<Mail> searchResults) throws LormeRelException {
        mAdapter.setShowSearchRemoteHint(false);

        // The first page takes one "more" window. For example, with a window of 20 and 50
        // results, the first 20 are taken. With only 10 results the count is clamped to 10.
        int newSize = mMailAccount.getMoreWindowSize();
        if (newSize > searchResults.size()) {
            newSize = searchResults.size();

            if (!mSearchIsRemote) {
                mAdapter.setShowSearchRemoteHint(true);
            }
        }

        List<Mail> results = searchResults.subList(0, newSize);
        mMailManager.getMails(mMailAccount, mMailFolder, results);
        return results;
    }

    /**
     * Grows the search page asynchronously. getMails runs on a new thread, and the callback is
     * invoked on that thread, so callers must hop to the UI thread before touching views, as more
     * does.
     */
    private void loadMoreSearchResults(final MailActionCallback<List<Mail>> callback) {
        mAdapter.setShowSearchRemoteHint(false);

        // The page grows by one "more" window from the rows shown, reading the stored
        // mSearchResults instead of a fresh result list.
        int newSize = mData.size() + mMailAccount.getMoreWindowSize();
        // For example, 20 rows shown, a window of 20 and 30 stored results give 40, clamped to 30.
        // For a local search the remote hint is then turned on because the stored list is used up.
        if (newSize > mSearchResults.size()) {
            newSize = mSearchResults.size();

            if (!mSearchIsRemote) {
                mAdapter.setShowSearchRemoteHint(true);
            }
        }

        final List<Mail> results = mSearchResults.subList(0, newSize);
        new Thread() {
            @Override
            public void run() {
                try {
                    mMailManager.getMails(mMailAccount, mMailFolder, results);
                    if (callback != null) {
                        callback.onSuccess(results);
                    }
                } catch (LormeRelException e) {
                    if (callback != null) {
                        // Any LormeRelException is reported with the fixed code "500". The real
                        // cause is not passed on.
                        callback.onFailure("500", "invoke failed");
                    }
                }
            }
        }.start();
    }

    /**
     * Repeats the current keyword and range as a remote search, as pull-to-refresh does in SEARCH
     * mode.
     */
    public void searchRemote() {
        search(mSearchRange, mSearchKeyword, true);
    }

    /**
     * Runs a local or remote search in the current folder. A null keyword is stored as empty and
     * other keywords are trimmed. A blank keyword clears the list and stops the spinner without a
     * request. Otherwise the range and remote flag are stored, the spinner starts, and the result
     * is kept only if account email, folder path and keyword still match and the fragment is still
     * added.
     */
    public void search(Mail.SearchRange searchRange, String keyword, final boolean isRemote) {
        if (keyword == null) {
            mSearchKeyword = "";
        } else {
            mSearchKeyword = keyword.trim();
        }
        // The blank check runs on the raw keyword. isBlank treats whitespace-only text as blank,
        // so it agrees with the trimmed value stored above.
        if (StringUtils.isBlank(keyword)) {
            mSearchIsRemote = false;
            mAdapter.setData(mailsToListItems(EMPTY_MAIL_LIST));
            mAdapter.notifyDataSetChanged();
            mAdapter.setIsLoadingMore(false);
            mSwipeLayout.setRefreshing(false);
        } else if (mSwipeLayout != null) {
            // This branch, and so the request, runs only once the swipe layout exists, that is
            // after onCreateView.
            mSwipeLayout.setRefreshing(true);
            mSearchRange = searchRange;
            mSearchIsRemote = isRemote;

            // Captured so the callbacks can tell whether the user moved to another account, folder
            // or keyword in the meantime.
            final MailAccount mailAccount = mMailAccount;
            final MailFolder mailFolder = mMailFolder;
            final String searchKeyword = mSearchKeyword;
            mMailManager.searchMails(mMailAccount, mMailFolder, mSearchRange, mSearchKeyword, mSearchIsRemote,
                    new MailActionCallback<List<Mail>>() {
                        @Override
                        public void onSuccess(final List<Mail> data) {
                            if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                    && mailFolder.getPath().equals(mMailFolder.getPath())
                                    && searchKeyword.equals(mSearchKeyword)
                                    && isAdded()) {
                                // Remote searches report the total hit count in a toast before
                                // paging.
                                if (mSearchIsRemote)
                                    ToastUtil.toast(fgetString(R.string.mc_mail_search_result, data.size()));

                                // Defaults to an empty item list, so a failed first page still
                                // clears the previous results.
                                List<MailListAdapter.MailListItem> suitData = mailsToListItems(EMPTY_MAIL_LIST);

                                List<MailListAdapter.MailListItem> normalResultData = null;
                                try {
                                    // The first page's mails are fetched and turned into items on
                                    // the callback's thread, before the hop to the UI thread.
                                    normalResultData = mailsToListItems(getMoreSearchResults(data));
                                } catch (LormeRelException e) {
                                    ToastUtil.toast(R.string.mc_error_search_mails_failed);
                                }
                                if (normalResultData != null) {
                                    suitData = normalResultData;
                                }
                                final List resultData = suitData;

                                final Activity activity = getActivity();
                                if (null == activity) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // mSearchResults is updated together with mData on the UI
                                        // thread, so loadMoreSearchResults pages through the same
                                        // list that produced the rows shown.
                                        mSearchResults = data;
                                        mData = resultData;
                                        mAdapter.setData(mData);
                                        mAdapter.notifyDataSetChanged();
                                        // Scrolls back to the top because the new result replaces
                                        // whatever page was shown.
                                        mRecyclerView.smoothScrollToPosition(0);
                                        mSwipeLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(String error, String message) {
                            // Failures that belong to an outdated account, folder or keyword are
                            // ignored.
                            if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                    && mailFolder.getPath().equals(mMailFolder.getPath())
                                    && searchKeyword.equals(mSearchKeyword)) {
                                final Activity activity = getActivity();
                                if (null == activity) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.toast(R.string.mc_error_search_mails_failed);
                                        mSwipeLayout.setRefreshing(false);
                                        // After a failed remote search, a remote hint that is
                                        // showing is put back to its initial state with
                                        // initShowSearchRemoteHint.
                                        if (isRemote && mAdapter.getShowSearchRemoteHint()) {
                                            mAdapter.initShowSearchRemoteHint();
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Reloads the first window of the current folder. The account and folder are captured so every
     * callback can discard results once the user has switched away, compared by email and folder
     * path. onSuccess and onRefresh replace mData, onUpdate only redraws, and onFailure opens
     * either the auth-failure flow or a toast.
     */
    public void refresh() {
        // Hides the password-error layout first, so each new attempt starts from the list view.
        pwdErrorLayoutShow(false);
        showLoadingView();
        // setRefreshing is posted to the swipe layout's queue, so it runs on the UI thread after
        // the work already queued for that view.
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(true);
            }
        });

        final MailAccount mailAccount = mMailAccount;
        final MailFolder mailFolder = mMailFolder;
        // refresh always asks for the account's refresh window, however many rows more has loaded.
        // For example, 45 rows shown and a refresh window of 20 leave 20 rows once the result
        // replaces mData.
        final int windowSize = mailAccount.getRefreshWindowSize();

        mMailManager.loadMails(mailAccount, mailFolder, windowSize, new MailUpdateCallback<List<Mail>>() {
            @Override
            public void onSuccess(final List<Mail> data) {
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                // Items, including the contact lookup, are built on the callback's thread; only
                // the assignment runs on the UI thread.
                final List<MailListAdapter.MailListItem> listData = mailsToListItems(data);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                && mailFolder.getPath().equals(mMailFolder.getPath())) {
                            mData = listData;
                            mAdapter.setData(mData);
                            mAdapter.notifyDataSetChanged();
                            refreshFolderUnreadCount();
                            mSwipeLayout.setRefreshing(false);
                        }
                    }
                });
            }

            @Override
            public void onUpdate(int position) {
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is redrawn only when the updated position lies between the
                        // first and last visible rows, so off-screen updates cause no redraw.
                        if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                && mailFolder.getPath().equals(mMailFolder.getPath())
                                && position >= mLayoutManager.findFirstVisibleItemPosition()
                                && position <= mLayoutManager.findLastVisibleItemPosition()) {
                            mAdapter.notifyDataSetChanged();
                            refreshFolderUnreadCount();
                        }
                    }
                });
            }

            @Override
            public void onRefresh(final List<Mail> data) {
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                final List<MailListAdapter.MailListItem> listData = mailsToListItems(data);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                && mailFolder.getPath().equals(mMailFolder.getPath())) {
                            mData = listData;
                            mAdapter.setData(mData);
                            mAdapter.notifyDataSetChanged();
                            // showLoadingView re-checks list visibility now that rows may have
                            // arrived. The spinner is left running for onSuccess or onFailure to
                            // stop.
                            showLoadingView();
                            refreshFolderUnreadCount();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final String error, final String message) {
                // Network diagnostics are logged on the callback's thread before the UI hop:
                // network type, device IP, and a ping to the IMAP server's domain when an account
                // is set.
                com.tencent.mars.xlog.Log.i(TAG, "refresh mail list current network type >>> " + NetworkUtils.getNetworkType().name());
                NetworkUtils.logOutNetIP("refresh mail list this android devices extra net ip >>> ");
                if (mMailAccount != null) {
                    NetworkUtils.pingHost(NetworkUtils.getDomain(mMailAccount.getImapServer()));
                }
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                && mailFolder.getPath().equals(mMailFolder.getPath())) {
                            // Error code "401" goes to authFailed, which swaps in the
                            // password-error layout and a dialog; every other code gets a toast.
                            if ("401".equals(error)) {
                                authFailed(mailAccount, activity, message);
                            } else {
                                ToastUtil.toast(R.string.mc_error_load_mails_failed);
                            }
                            mSwipeLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the next page. In SEARCH mode it pages through the stored search results. Otherwise it
     * reloads the folder with a window one more-window larger than the rows shown, and the whole
     * list is replaced rather than appended to. The loading flag and spinner are set first, so the
     * scroll listener does not start another load until a callback clears them.
     */
    private void more() {
        mSwipeLayout.setRefreshing(true);
        mAdapter.setIsLoadingMore(true);

        final MailAccount mailAccount = mMailAccount;
        final MailFolder mailFolder = mMailFolder;
        // The keyword is captured so a search page is dropped if the keyword changed in the
        // meantime.
        final String getMoreKeyWord = mSearchKeyword;
        if (mMode == MailListFragment.Mode.SEARCH) {
            loadMoreSearchResults(new MailActionCallback<List<Mail>>() {
                @Override
                public void onSuccess(final List<Mail> data) {
                    // Items are built on the worker thread that ran getMails.
                    final List<MailListAdapter.MailListItem> suitData = mailsToListItems(data);
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Search pages are applied only when account, folder and keyword still
                            // match.
                            if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                    && mailFolder.getPath().equals(mMailFolder.getPath())
                                    && StringUtils.equals(getMoreKeyWord, mSearchKeyword)) {
                                mData = suitData;
                                mAdapter.setData(mData);
                                mAdapter.notifyDataSetChanged();
                                mAdapter.setIsLoadingMore(false);
                                mSwipeLayout.setRefreshing(false);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String error, String message) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This path checks account and folder only, then clears the loading
                            // flag, the remote hint and the spinner.
                            if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                    && mailFolder.getPath().equals(mMailFolder.getPath())) {
                                ToastUtil.toast(R.string.mc_error_load_mails_failed);
                                mAdapter.setIsLoadingMore(false);
                                mAdapter.setShowSearchRemoteHint(false);
                                mSwipeLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            });
        } else {
            // For example, 25 rows shown and a more window of 20 ask MailManager for a window of
            // 45 from the top of the folder.
            int windowSize = mData.size() + mailAccount.getMoreWindowSize();
            mMailManager.loadMails(mailAccount, mailFolder, windowSize, new MailUpdateCallback<List<Mail>>() {
                @Override
                public void onSuccess(final List<Mail> data) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    final List<MailListAdapter.MailListItem> listData = mailsToListItems(data);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                    && mailFolder.getPath().equals(mMailFolder.getPath())) {
                                mData = listData;
                                mAdapter.setData(mData);
                                mAdapter.notifyDataSetChanged();
                                mAdapter.setIsLoadingMore(false);
                                refreshFolderUnreadCount();
                                mSwipeLayout.setRefreshing(false);
                            }
                        }
                    });
                }

                @Override
                public void onUpdate(int position) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                    && mailFolder.getPath().equals(mMailFolder.getPath())
                                    && position >= mLayoutManager.findFirstVisibleItemPosition()
                                    && position <= mLayoutManager.findLastVisibleItemPosition()) {
                                mAdapter.notifyDataSetChanged();
                                refreshFolderUnreadCount();
                            }
                        }
                    });
                }

                @Override
                public void onRefresh(final List<Mail> data) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    final List<MailListAdapter.MailListItem> listData = mailsToListItems(data);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                    && mailFolder.getPath().equals(mMailFolder.getPath())) {
                                mData = listData;
                                mAdapter.setData(mData);
                                mAdapter.notifyDataSetChanged();
                                // onRefresh replaces the rows but leaves the loading flag and
                                // spinner for onSuccess or onFailure to clear.
                                refreshFolderUnreadCount();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String error, String message) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mailAccount.getEmail().equals(mMailAccount.getEmail())
                                    && mailFolder.getPath().equals(mMailFolder.getPath())) {
                                ToastUtil.toast(R.string.mc_error_load_mails_failed);
                                mAdapter.setIsLoadingMore(false);
                                mSwipeLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * In EDIT mode the top bar offers the opposite of the current state: UnSelect_All when
     * everything is selected, Select_All otherwise. Other modes leave it alone.
     */
    public void updateEditTopBar(boolean isDataAllSelected) {
        if (getActivity() instanceof MainActivityAbilityForMail) {
            MainActivityAbilityForMail mainActivityAbilityForMail = (MainActivityAbilityForMail) getActivity();
            if (mMode == MailListFragment.Mode.EDIT) {
                if (isDataAllSelected) {
                    mainActivityAbilityForMail.updateViewForMailListEdit(MainActivityAbilityForMail.SelectAction.UnSelect_All);
                } else {
                    mainActivityAbilityForMail.updateViewForMailListEdit(MainActivityAbilityForMail.SelectAction.Select_All);
                }
            }
        }
    }

    /**
     * Relabels and re-tags the read and flag buttons from the selection. For two selected mails
     * that are both read, the read button becomes mark-unread with tag MARK_UNREAD; one unread
     * mail among them makes it mark-read. The flag button works the same way through isAllFlagged.
     * With nothing selected the labels reset and every button is disabled, while the tags keep
     * their last values.
     */
    public void updateEditBottomBar() {
        if (mAdapter.getSelectedMails().size() > 0) {
            List<Mail> selectedMail = mAdapter.getSelectedMails();
            if (isAllRead(selectedMail)) {
                mMarkReadTextView.setText(R.string.mc_mail_set_unread);
                mMarkReadTextView.setTag(MailListFragment.MarkReadAction.MARK_UNREAD);
            } else {
                mMarkReadTextView.setText(R.string.mc_mail_set_readed);
                mMarkReadTextView.setTag(MailListFragment.MarkReadAction.MARK_READ);
            }
            if (isAllFlagged(selectedMail)) {
                mMarkFlaggedTextView.setText(R.string.mc_mail_cancel_flaged);
                mMarkFlaggedTextView.setTag(MailListFragment.MarkFlaggedAction.MARK_UNFLAGGED);
            } else {
                mMarkFlaggedTextView.setText(R.string.mc_mail_set_flaged);
                mMarkFlaggedTextView.setTag(MailListFragment.MarkFlaggedAction.MARK_FLAGGED);
            }
            setEditButtonsEnable();
        } else {
            mMarkReadTextView.setText(R.string.mc_mail_set_readed);
            mMarkFlaggedTextView.setText(R.string.mc_mail_set_flaged);
            setEditButtonsDisable();
        }
    }

    /**
     * Returns true for an empty list. updateEditBottomBar only calls it with at least one selected
     * mail.
     */
    private boolean isAllRead(List<Mail> mails) {
        for (Mail mail : mails) {
            if (mail.isUnread()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false at the first unflagged mail and true for an empty list.
     */
    private boolean isAllFlagged(List<Mail> mails) {
        for (Mail mail : mails) {
            if (!mail.isFlagged()) {
                return false;
            }
        }
        return true;
    }

    private void setEditButtonsEnable() {
        // In DRAFT and OUTBOX folders only delete stays enabled; in every other folder all four
        // buttons are enabled.
        if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.DRAFT
                || mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX) {
            mMarkReadTextView.setEnabled(false);
            mMarkFlaggedTextView.setEnabled(false);
            mMoveTextView.setEnabled(false);
            mDeleteTextView.setEnabled(true);
        } else {
            mMarkReadTextView.setEnabled(true);
            mMarkFlaggedTextView.setEnabled(true);
            mMoveTextView.setEnabled(true);
            mDeleteTextView.setEnabled(true);
        }
    }

    private void setEditButtonsDisable() {
        mMarkReadTextView.setEnabled(false);
        mMarkFlaggedTextView.setEnabled(false);
        mMoveTextView.setEnabled(false);
        mDeleteTextView.setEnabled(false);
    }

    public void selectAll() {
        if (mAdapter != null)
            mAdapter.selectAll();
    }

    public void unSelectAll() {
        if (mAdapter != null)
            mAdapter.unSelectAll();
    }

    /**
     * Turns mails into list items with one contact lookup for the whole batch. Null mails are
     * first removed from the given list in place, so the caller's list changes, and a null or
     * empty list gives a new empty list. The first sender and all To recipients of each mail are
     * looked up together, and each item then gets its sender, first recipient and joined recipient
     * names from the resulting map, with temporary contacts for misses.
     */
    public List<MailListAdapter.MailListItem> mailsToListItems(List<Mail> mails) {
        removeNullItem(mails);
        List<MailListAdapter.MailListItem> result = new ArrayList<>();
        if (mails == null || mails.size() <= 0) return result;
        List<String> argMails = new ArrayList<>();
        for (Mail mail : mails) {
            argMails.addAll(getFromContactMails(mail));
            argMails.addAll(getFirstRecipientMail(mail));
            argMails.addAll(getRecipientMails(mail));
        }

        // One lookup for every collected address. If two contacts share an email, the later one
        // wins in the map.
        List<BaseContact> contacts = mContactManager.getContacts(argMails, mMailManager.getCurrentAccount().getEmail());
        HashMap<String, BaseContact> mailContactMap = new HashMap<>();
        for (BaseContact contact : contacts) {
            mailContactMap.put(contact.getEmail(), contact);
        }

        for (Mail mail : mails) {
            MailListAdapter.MailListItem listItem = new MailListAdapter.MailListItem();
            listItem.mMail = mail;
            listItem.mFromContact = getFromContact(mail, mailContactMap);
            listItem.mFirstRecipient = getFirstRecipient(mail, mailContactMap);
            listItem.mRecipientInfos = getDisplayRecipientInfos(mail, mailContactMap);
            result.add(listItem);
        }
        return result;
    }

    //deal with the null item in List<Mail>.
    private void removeNullItem(List<Mail> mails) {
        if (mails == null || mails.size() <= 0) return;
        // Walks by index and steps back after each removal so consecutive nulls are all removed.
        // For example, [a, null, null, b] becomes [a, b].
        for (int i = 0; i < mails.size(); i++) {
            if (mails.get(i) == null) {
                mails.remove(i);
                i--;
            }
        }
    }

    /**
     * Single-mail version of mailsToListItems, used by MailListener.onUpdate. It makes its own
     * contact lookup per call and returns null for a null mail.
     */
    private MailListAdapter.MailListItem mailToListItem(Mail mail) {
        MailListAdapter.MailListItem listItem = null;
        if (mail != null) {
            listItem = new MailListAdapter.MailListItem();
            listItem.mMail = mail;
            List<String> argMails = new ArrayList<>();
            argMails.addAll(getFromContactMails(mail));
            argMails.addAll(getFirstRecipientMail(mail));
            argMails.addAll(getRecipientMails(mail));

            List<BaseContact> contacts = mContactManager.getContacts(argMails, mMailManager.getCurrentAccount().getEmail());
            HashMap<String, BaseContact> mailContactMap = new HashMap<>();
            for (BaseContact contact : contacts) {
                mailContactMap.put(contact.getEmail(), contact);
            }
            listItem.mFromContact = getFromContact(mail, mailContactMap);
            listItem.mFirstRecipient = getFirstRecipient(mail, mailContactMap);
            listItem.mRecipientInfos = getDisplayRecipientInfos(mail, mailContactMap);
        }
        return listItem;
    }

    /**
     * Collects only the first sender's address, as a one-element or empty list, for the batch
     * lookup.
     */
    private List<String> getFromContactMails(Mail mail) {
        List<String> result = new ArrayList<>();
        if (mail != null) {
            MailAddress from = null;
            List<MailAddress> froms = mail.getFrom();
            if (froms != null && froms.size() > 0) {
                from = froms.get(0);
            }
            if (from != null) {
                result.add(from.getAddress());
            }
        }
        return result;
    }

    //mail 必须非空
    private BaseContact getFromContact(Mail mail, HashMap<String, BaseContact> contactsMap) {
        // Only the first sender is used. The map key goes through filterEmailString. A miss builds
        // a temporary contact from the raw address, and no sender gives null.
        MailAddress from = null;
        List<MailAddress> froms = mail.getFrom();
        if (froms != null && froms.size() > 0) {
            from = froms.get(0);
        }
        BaseContact contact = null;
        if (from != null) {
            contact = contactsMap.get(filterEmailString(from.getAddress()));
            if (contact == null) {
                contact = mContactManager.buildTempContact(from.getAddress());
            }
        }
        return contact;
    }

    /**
     * Returns all To addresses in order; a null or empty To list gives an empty list.
     */
    private List<String> getRecipientMails(Mail mail) {
        List<String> result = new ArrayList<>();
        List<MailAddress> toRecipients = mail.getTo();
        if (toRecipients != null && toRecipients.size() > 0) {
            for (MailAddress mailAddress : toRecipients) {
                result.add(mailAddress.getAddress());
            }
        }
        return result;
    }

    /**
     * Resolves formatted strings through the application's resources, so it needs no attached
     * fragment or activity.
     */
    private String fgetString(int resId, Object... arg) {
        return LormeRelApplication.getInstance().getResources().getString(resId, arg);
    }

    /**
     * Joins the display names of all To recipients with the separator string, so recipients A and
     * B give A, then the separator, then B. Misses in the map fall back to temporary contacts.
     * When the joined text is blank, the no-recipient string is returned instead.
     */
    private String getDisplayRecipientInfos(Mail mail, HashMap<String, BaseContact> contactsMap) {
        StringBuilder recipientInfo = new StringBuilder();
        List<MailAddress> toRecipients = mail.getTo();
        if (toRecipients != null && toRecipients.size() > 0) {
            for (MailAddress mailAddress : toRecipients) {
                BaseContact baseContact = contactsMap.get(filterEmailString(mailAddress.getAddress()));
                if (baseContact == null) {
                    baseContact = mContactManager.buildTempContact(mailAddress.getAddress());
                }
                if (recipientInfo.length() == 0) {
                    recipientInfo.append(baseContact.getDisplayName());
                } else {
                    recipientInfo.append(fgetString(R.string.mc_mail_contact_separator) + baseContact.getDisplayName());
                }
            }
        }
        return StringUtils.isBlank(recipientInfo.toString()) ? fgetString(R.string.mc_error_mail_without_recipient) : recipientInfo.toString();
    }

    /**
     * The loop takes the first To address and breaks at once, giving a list of at most one
     * element.
     */
    private List<String> getFirstRecipientMail(Mail mail) {
        List<String> result = new ArrayList<>();
        List<MailAddress> toRecipients = mail.getTo();
        if (toRecipients != null && toRecipients.size() > 0) {
            for (MailAddress mailAddress : toRecipients) {
                result.add(mailAddress.getAddress());
                break;
            }
        }
        return result;
    }

    /**
     * Returns the contact for the first To address only, or null when there are no recipients.
     */
    private BaseContact getFirstRecipient(Mail mail, HashMap<String, BaseContact> contactsMap) {
        List<MailAddress> toRecipients = mail.getTo();
        if (toRecipients != null && toRecipients.size() > 0) {
            for (MailAddress mailAddress : toRecipients) {
                BaseContact contact = contactsMap.get(filterEmailString(mailAddress.getAddress()));
                if (contact == null) {
                    contact = mContactManager.buildTempContact(mailAddress.getAddress());
                }
                return contact;
            }
        }
        return null;
    }

    private String filterEmailString(String srcEmail) {
        return !StringUtils.isBlank(srcEmail) ? srcEmail.replaceAll("@legacy-mail.example", "@mail.example") : srcEmail;
    }

    public String getmSearchKeyword() {
        return mSearchKeyword;
    }

    /**
     * Shows the password-error layout and a non-cancelable dialog with a readable explanation and
     * the raw error message. It returns at once while another such dialog is tracked or the
     * activity is missing or finishing. The positive button opens ServerSettingActivity for result
     * with request code 1001 and mAccount's uuid. Both buttons clear mAuthFailedDialog so a later
     * failure can show a new dialog.
     */
    private void authFailed(final MailAccount mailAccount, final Activity activity, final String message) {
        if (mAuthFailedDialog != null || getActivity() == null || getActivity().isFinishing())
            return;
        pwdErrorLayoutShow(true);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View contentView = layoutInflater.inflate(R.layout.dialog_login, null);
        TextView mainTip = (TextView) contentView.findViewById(R.id.main_tip_tv);
        TextView neteaseTip = (TextView) contentView.findViewById(R.id.netease_tip_tv);
        TextView errorLog = (TextView) contentView.findViewById(R.id.error_log_tv);
        String humanRead = mMailManager.errorToHumanRead(message);
        neteaseTip.setVisibility(View.GONE);
        // When errorToHumanRead yields nothing, the main tip is hidden and only the raw message
        // shows.
        if (StringUtils.isEmpty(humanRead)) {
            mainTip.setVisibility(View.GONE);
        } else {
            mainTip.setText(humanRead);
        }
        errorLog.setText(message);

        mAuthFailedDialog = new MaterialDialog.Builder(activity)
                .title(fgetString(R.string.mc_mail_dialog_title_account_check_fail))
                .customView(contentView, true)
                .positiveText(fgetString(R.string.mc_mail_dialog_btn_check_again))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mAuthFailedDialog = null;
                        ServerSettingActivity.showSimpleBackForResult(getActivity(),
                                1001, mAccount.getUuid(), false);
                    }
                })
                .negativeText(fgetString(R.string.mc_mail_dialog_btn_cancel))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mAuthFailedDialog = null;
                    }
                })
                .build();
        // Not cancelable, so the dialog closes only through a button or onSwitch's dismiss, both
        // of which clear mAuthFailedDialog.
        mAuthFailedDialog.setCancelable(false);
        mAuthFailedDialog.show();
    }

    public MailListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Drives the adapter layout, the edit and top bars, pull-to-refresh and load-more behaviour.
     * It is changed through setMode and saved across recreation.
     */
    public enum Mode {
        NORMAL, // 显示菜单
        EDIT, // 编辑模式，显示可选择的复选框，选中邮件及移动邮件操作
        SEARCH, // 显示搜索关键字
    }

    /**
     * Current list filter. setFilter stores it and MailListener.onSwitch resets it to ALL.
     */
    public enum Filter {
        ALL,
        UNREAD,
        FLAGGED,
    }

    /**
     * Action stored as the read button's view tag and read back on click.
     */
    public enum MarkReadAction {
        MARK_READ,
        MARK_UNREAD,
    }

    /**
     * Action stored as the flag button's view tag and read back on click.
     */
    public enum MarkFlaggedAction {
        MARK_FLAGGED,
        MARK_UNFLAGGED,
    }

    /**
     * Receives MailManager events for this fragment. onSwitch adopts a new account and folder and
     * reloads. onUpdate, onMove and onDelete patch mData on the UI thread when the event concerns
     * the current account (matched by uuid) and folder (matched by id).
     */
    private class MailListener extends BaseMailListener {
        @Override
        public void onSwitch(MailAccount mailAccount, MailFolder mailFolder) {
            // The list is cleared only when the account email or folder path differs, so onResume
            // calling this with the same selection keeps the rows while refresh runs. A pending
            // auth dialog belongs to the old selection and is dismissed.
            if (mMailAccount == null || mMailFolder == null
                    || !mMailAccount.getEmail().equals(mailAccount.getEmail()) || !mMailFolder.getPath().equals(mailFolder.getPath())) {
                mData = mailsToListItems(EMPTY_MAIL_LIST);
                mAdapter.setData(mData);
                mAdapter.notifyDataSetChanged();
                if (null != mAuthFailedDialog && null != getActivity() && !getActivity().isFinishing()) {
                    mAuthFailedDialog.dismiss();
                    mAuthFailedDialog = null;
                }
            }
            mMailAccount = mailAccount;
            mMailFolder = mailFolder;
            mFilter = MailListFragment.Filter.ALL;
            updateSendMailErrorHint();
            // Entering the outbox turns off the account's failed-send hint flag.
            if (mailFolder.getType() == MailFolder.Type.OUTBOX) {
                mAccount.setShowSendMailErrorHint(false);
            }
            // Always ends with a refresh, including when the selection did not change.
            refresh();
        }

        @Override
        public void onUpdate(MailAccount mailAccount, MailFolder mailFolder, final List<Mail> mails) {
            if (mMailAccount.getUuid().equals(mailAccount.getUuid())
                    && mMailFolder.getId() == mailFolder.getId()) {
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null entries are removed from the event's own list before merging.
                        removeNullItem(mails);
                        for (Mail mail : mails) {
                            boolean isExist = false;
                            int index = 0;
                            for (int i = 0; i < mData.size(); i++) {
                                // A mail with a known id replaces its item in place. Otherwise
                                // index ends just after the last shown mail dated later than it.
                                // With shown dates 10, 8, 5 and a new mail dated 7, items 10 and 8
                                // are later, so index becomes 2 and the mail goes between 8 and 5.
                                if (mData.get(i).mMail.getId() == mail.getId()) {
                                    mData.set(i, mailToListItem(mail));
                                    isExist = true;
                                    break;
                                } else if (mData.get(i).mMail.getDate().after(mail.getDate())) {
                                    index = i + 1;
                                }
                            }
                            if (!isExist) {
                                mData.add(index, mailToListItem(mail));
                            }
                        }
                        mAdapter.setData(mData);
                        mAdapter.notifyDataSetChanged();
                        refreshFolderUnreadCount();
                    }
                });
            }
        }

        @Override
        public void onMove(MailAccount mailAccount, MailFolder srcMailFolder, final List<Mail> mails, MailFolder targetMailFolder) {
            // Moves out of the current folder remove the mails, and moves into it insert them by
            // date. Moves between other folders of this account are ignored.
            if (mMailAccount.getUuid().equals(mailAccount.getUuid())) {
                if (mMailFolder.getId() == srcMailFolder.getId()) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Mail mail : mails) {
                                for (int i = 0; i < mData.size(); i++) {
                                    if (mData.get(i).mMail.getId() == mail.getId()) {
                                        // Only the first item with each id is removed; the search
                                        // then stops.
                                        mData.remove(i);
                                        break;
                                    }
                                }
                            }
                            mAdapter.setData(mData);
                            mAdapter.notifyDataSetChanged();
                            refreshFolderUnreadCount();
                        }
                    });
                } else if (mMailFolder.getId() == targetMailFolder.getId()) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<Mail> data = new ArrayList<Mail>();
                            for (MailListAdapter.MailListItem item : mData) {
                                data.add(item.mMail);
                            }
                            for (Mail mail : mails) {
                                for (int i = 0; i < data.size(); i++) {
                                    // Each moved mail goes in front of the first shown mail dated
                                    // earlier than it. With shown dates 10 and 5 and a moved mail
                                    // dated 7, the result is 10, 7, 5.
                                    if (data.get(i).getDate().before(mail.getDate())) {
                                        data.add(i, mail);
                                        break;
                                    }
                                }
                            }
                            // The freshly built list becomes mData and is handed to the adapter.
                            mData = mailsToListItems(data);
                            mAdapter.setData(mData);
                            mAdapter.notifyDataSetChanged();
                            refreshFolderUnreadCount();
                        }
                    });
                }
            }
        }

        @Override
        public void onDelete(MailAccount mailAccount, MailFolder mailFolder, final List<Mail> mails) {
            // Applied only for the current account and folder. Each mail removes the first item
            // with the same id.
            if (mMailAccount.getUuid().equals(mailAccount.getUuid())
                    && mMailFolder.getId() == mailFolder.getId()) {
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Mail mail : mails) {
                            for (int i = 0; i < mData.size(); i++) {
                                if (mData.get(i).mMail.getId() == mail.getId()) {
                                    mData.remove(i);
                                    break;
                                }
                            }
                        }
                        mAdapter.setData(mData);
                        mAdapter.notifyDataSetChanged();
                        refreshFolderUnreadCount();
                    }
                });
            }
        }
    }

    /**
     * Swaps the list area for the password-error layout or back. It refreshes the error text with
     * mAccount's email on every call, including when hiding, so mAccount must be set, as
     * onCreateView does.
     */
    protected void pwdErrorLayoutShow(boolean isShow) {
        mSwipeLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
        mPwdErrorLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mMailPwdErrorTv.setText(String.format(mMailPwdErrorTv.getContext().getString(R.string.mail_pwd_auth_error), mAccount.getEmail()));
    }
}
