package cn.lormerel.ares.mail.ui.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.MailFolder;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a folder tree as a flat list. Only folders whose isVisible is true are displayed, and each
 * is indented by its depth.
 */
public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView mFolderItem;
        public ImageView mFolderIcon;
        public TextView mFolderName;
        public TextView mUnreadCount;
        private RelativeLayout mIconWrapper;

        public ViewHolder(View v) {
            super(v);
            mFolderItem = (CardView) v.findViewById(R.id.card_folder_item);
            mFolderIcon = (ImageView) v.findViewById(R.id.image_folder_icon);
            mFolderName = (TextView) v.findViewById(R.id.text_folder_name);
            mUnreadCount = (TextView) v.findViewById(R.id.text_unread_count);
            mIconWrapper = (RelativeLayout) v.findViewById(R.id.icon_wrapper_layout);
        }
    }

    private Context mContext;

    private List<MailFolder> mMailFolders;
    /**
     * Derived from mMailFolders by updateVisibleFolders. Positions in the RecyclerView index this
     * list, while the unread-count methods search the full list.
     */
    private List<MailFolder> mVisibleFolders;
    private MailManager mMailManager;
    // 默认值50，左边距50px
    private int FOLDER_PADDING_LEFT = 50;

    public FolderListAdapter(Context context, List<MailFolder> mailFolders) {
        mContext = context;
        mMailManager = MailManager.getInstance(mContext);
        mMailFolders = mailFolders;

        mVisibleFolders = new ArrayList<>();
        updateVisibleFolders();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public FolderListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mail_folder_list, parent, false);
        FolderListAdapter.ViewHolder vh = new FolderListAdapter.ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(FolderListAdapter.ViewHolder holder, int position) {
        final MailFolder mailFolder = mVisibleFolders.get(position);
        switch (mailFolder.getType()) {
            case INBOX:
                holder.mFolderIcon.setImageResource(R.mipmap.mc_icon_inbox);
                break;
            case OUTBOX:
                holder.mFolderIcon.setImageResource(R.mipmap.mc_icon_outbox);
                break;
            case SENT:
                holder.mFolderIcon.setImageResource(R.mipmap.mc_icon_sent);
                break;
            case DRAFT:
                holder.mFolderIcon.setImageResource(R.mipmap.mc_icon_draft);
                break;
            case TRASH:
                holder.mFolderIcon.setImageResource(R.mipmap.mc_icon_trash);
                break;
            case SPAM:
                holder.mFolderIcon.setImageResource(R.mipmap.mc_icon_spam);
                break;
            default:
                holder.mFolderIcon.setImageResource(R.mipmap.mc_icon_folder);
                break;
        }
        holder.mIconWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon of a folder with children expands or collapses it instead of
                // switching to it. The toggle is assumed to update the children's isVisible, which
                // the rebuilt list then reflects.
                if (mailFolder.hasChild()) {
                    mailFolder.toggleOpenState();
                    updateVisibleFolders();
                } else {
                    switch (mailFolder.getType()) {
                        case INBOX:
                            MobclickAgent.onEvent(mContext, "folder_choose_inbox");
                            break;
                        case OUTBOX:
                            MobclickAgent.onEvent(mContext, "folder_choose_outbox");
                            break;
                        case SENT:
                            MobclickAgent.onEvent(mContext, "folder_choose_sent");
                            break;
                        case DRAFT:
                            MobclickAgent.onEvent(mContext, "folder_choose_draft");
                            break;
                        case TRASH:
                            MobclickAgent.onEvent(mContext, "folder_choose_trash");
                            break;
                        case SPAM:
                            MobclickAgent.onEvent(mContext, "folder_choose_spam");
                            break;
                        default:
                            break;
                    }
                    mMailManager.onSwitch(mMailManager.getCurrentAccount(), mailFolder);
                }
            }
        });
        holder.mFolderName.setText(mailFolder.getName());

        long unreadCount = mailFolder.getUnreadCount();
        if (unreadCount > 0) {
            holder.mUnreadCount.setVisibility(View.VISIBLE);
            // Counts above 99 are capped in the text, e.g. 150 shows as "99+".
            holder.mUnreadCount.setText(unreadCount > 99 ? "99+" : unreadCount + "");
        } else {
            holder.mUnreadCount.setVisibility(View.GONE);
        }

        // The selected folder is matched by name, not id, so two folders with the same name would
        // both be highlighted.
        if (mMailManager.getCurrentFolder() != null
                && mMailManager.getCurrentFolder().getName().equals(mailFolder.getName()))  {
            holder.mFolderItem.setBackgroundColor(mContext.getResources().getColor(R.color.mc_folder_list_selected_item_bg));
        } else {
            holder.mFolderItem.setBackgroundColor(mContext.getResources().getColor(R.color.mc_folder_list_item_bg));
        }


        RelativeLayout relativeLayout = (RelativeLayout) holder.mFolderItem.findViewById(R.id.folder_wrapper_layout);
        relativeLayout.setPadding(mailFolder.getDepth() * FOLDER_PADDING_LEFT, 0, 0, 0);

        holder.mFolderItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the icon handler, this one logs no event for OUTBOX, though it still
                // switches folder.
                switch (mailFolder.getType()) {
                    case INBOX:
                        MobclickAgent.onEvent(mContext, "folder_choose_inbox");
                        break;
                    case SENT:
                        MobclickAgent.onEvent(mContext, "folder_choose_sent");
                        break;
                    case DRAFT:
                        MobclickAgent.onEvent(mContext, "folder_choose_draft");
                        break;
                    case TRASH:
                        MobclickAgent.onEvent(mContext, "folder_choose_trash");
                        break;
                    case SPAM:
                        MobclickAgent.onEvent(mContext, "folder_choose_spam");
                        break;
                    default:
                        break;
                }
                mMailManager.onSwitch(mMailManager.getCurrentAccount(), mailFolder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mVisibleFolders.size();
    }

    public void updateFolderUnreadCount(long folderId, int unreadCount) {
        for (MailFolder folder : mMailFolders) {
            if (folder.getId() == folderId) {
                folder.setUnreadCount(unreadCount);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The new count is clamped at zero: a count of 2 with a delta of -5 becomes 0, not -3.
     */
    public void changeFolderUnreadCount(long folderId, int delta) {
        for (MailFolder folder : mMailFolders) {
            if (folder.getId() == folderId) {
                int oUnreadCount = folder.getUnreadCount();
                int nUnreadCount = Math.max(oUnreadCount + delta, 0);
                folder.setUnreadCount(nUnreadCount);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sums every folder, including collapsed ones that are not visible.
     */
    public int getTotalUnreadCount() {
        int totalUnreadCount = 0;
        for (MailFolder folder : mMailFolders) {
            totalUnreadCount += folder.getUnreadCount();
        }
        return totalUnreadCount;
    }

    public void setData(List<MailFolder> mailFolders) {
        this.mMailFolders = mailFolders;
        updateVisibleFolders();
    }

    /**
     * Rebuilt in place, keeping the order of mMailFolders, and always followed by a full refresh.
     */
    private void updateVisibleFolders() {
        if (mVisibleFolders == null) {
            mVisibleFolders = new ArrayList<>();
        }
        mVisibleFolders.clear();
        for (MailFolder mailFolder : mMailFolders) {
            if (mailFolder.isVisible()) {
                mVisibleFolders.add(mailFolder);
            }
        }
        notifyDataSetChanged();
    }
}
