package cn.lormerel.ares.mail.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lormerel.ares.framework.layout.SwipeLayout;
import cn.lormerel.ares.framework.mail.MailUnreadCountAware;
import cn.lormerel.ares.framework.mail.MailUnreadCountNotifier;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.BaseMailListener;
import cn.lormerel.ares.mail.core.MailActionCallback;
import cn.lormerel.ares.mail.core.MailUpdateCallback;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.adapter.FolderListAdapter;
import cn.lormerel.ares.mail.util.MailHelper;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FolderListFragment extends Fragment implements MailUnreadCountAware {

    private static final String TAG = FolderListFragment.class.getSimpleName();

    public static FolderListFragment sInstance;
    private static final List<MailFolder> EMPTY_MAIL_FOLDER_LIST = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private FolderListAdapter mAdapter;
    private SwipeLayout mSwipeLayout;
    private MailManager mMailManager;
    private MailListener mMailListener;
    private List<MailFolder> mData;
    private MailAccount mMailAccount;
    private MailFolder mMailFolder;

    private boolean mIsDifferentAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        sInstance = this;

        View contentView = inflater.inflate(R.layout.fragment_mail_folder_list, container, false);

        mSwipeLayout = (SwipeLayout) contentView.findViewById(R.id.swipe_folder_list);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(true);
                MobclickAgent.onEvent(getActivity(), "refresh_folder_list");
            }
        });

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_folder_list);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mData = MailHelper.getExpandedFolders(EMPTY_MAIL_FOLDER_LIST);
        mAdapter = new FolderListAdapter(getActivity(), mData);
        mRecyclerView.setAdapter(mAdapter);

        mMailListener = new MailListener();
        mMailManager = MailManager.getInstance(getActivity());
        mMailManager.addMailListener(mMailListener);
        mMailListener.onSwitch(mMailManager.getCurrentAccount(), mMailManager.getCurrentFolder());

        refresh(false);

        MailUnreadCountNotifier.regiester(this);

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MailUnreadCountNotifier.release(this);
    }

    public void open() {
        mMailManager.loadFoldersStatus(mMailAccount, mData, new MailActionCallback<List<MailFolder>>() {
            @Override
            public void onSuccess(List<MailFolder> data) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();

                            notifyTotalUnreadCount();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
            }
        });
    }

    private void notifyFoldersLoadAware() {
        MailListFragment mailListFragment = MailListFragment.sInstance;
        if (mailListFragment != null) {
            mailListFragment.updateSendMailErrorHint();
        }
    }

    private void refresh(final boolean isRefreshRemote) {
        if (mMailAccount == null) {
            return;
        }

        MailAccountBean accountBean = (MailAccountBean) mMailAccount;
        if (!accountBean.getBaseAccount().getMailAbility()) {
            return;
        }

        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(true);
        }

        mMailManager.loadFolders(mMailAccount, isRefreshRemote, new MailUpdateCallback<List<MailFolder>>() {
            @Override
            public void onRefresh(final List<MailFolder> data) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mData = copyUnreadCount(MailHelper.getExpandedFolders(data), mData);
                            mAdapter.setData(mData);

                            notifyTotalUnreadCount();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(final List<MailFolder> data) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsDifferentAccount = false;

                            mData = copyUnreadCount(MailHelper.getExpandedFolders(data), mData);
                            mAdapter.setData(mData);

                            mSwipeLayout.setRefreshing(false);

                            notifyFoldersLoadAware();

                            notifyTotalUnreadCount();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsDifferentAccount) {
                                mIsDifferentAccount = false;
                            }

                            ToastUtil.toast(R.string.mc_error_load_folders_failed);
                            mSwipeLayout.setRefreshing(false);
                        }
                    });
                }
            }

            @Override
            public void onUpdate(final int position) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
                            int lastVisible = mLayoutManager.findLastVisibleItemPosition();
                            if (position >= firstVisible && position <= lastVisible) {
                                mAdapter.notifyItemChanged(position);

                                notifyTotalUnreadCount();
                            }
                        }
                    });
                }
            }


        });
    }

    public MailFolder getFolderById(long id) {
        for (MailFolder mailFolder : mData) {
            if (mailFolder.getId() == id) {
                return mailFolder;
            }
        }

        return null;
    }

    public MailFolder getFolderByMaId(String maId) {
        if (StringUtils.isBlank(maId)) {
            return null;
        }

        for (MailFolder mailFolder : mData) {
            if (maId.equals(mailFolder.getMaId())) {
                return mailFolder;
            }
        }

        return null;
    }

    public MailFolder getFolderByType(MailFolder.Type type) {
        for (MailFolder mailFolder : mData) {
            if (type.equals(mailFolder.getType())) {
                return mailFolder;
            }
        }

        return null;
    }

    public MailFolder getFolderByPath(String path) {
        for (MailFolder mailFolder : mData) {
            if (path.equals(mailFolder.getPath())) {
                return mailFolder;
            }
        }

        return null;
    }

    @Override
    public void folderUnreadCount(final long folderId, final int unreadCount) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.updateFolderUnreadCount(folderId, unreadCount);

                notifyTotalUnreadCount();
            }
        });
    }

    @Override
    public void totalUnreadCount(int unreadCount) {
    }

    private void notifyTotalUnreadCount() {
        int unreadCount = mAdapter.getTotalUnreadCount();
        MailUnreadCountNotifier.notifyTotalUnreadCount(unreadCount);
    }

    /**
     * 将老数据中的未读数复制到新数据中
     */
    private static List<MailFolder> copyUnreadCount(List<MailFolder> mailFolders, List<MailFolder> oldMailFolders) {
        for (MailFolder mailFolder : mailFolders) {
            for (MailFolder oldMailFolder : oldMailFolders) {
                if (mailFolder.getPath().equals(oldMailFolder.getPath())) {
                    mailFolder.setUnreadCount(oldMailFolder.getUnreadCount());
                    break;
                }
            }
        }
        return mailFolders;
    }

    private class MailListener extends BaseMailListener {

        @Override
        public void onSwitch(MailAccount mailAccount, MailFolder mailFolder) {
            mIsDifferentAccount = mailAccount != mMailAccount;

            mMailAccount = mailAccount;
            mMailFolder = mailFolder;

            if (mIsDifferentAccount) {
                refresh(false);
            } else if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
