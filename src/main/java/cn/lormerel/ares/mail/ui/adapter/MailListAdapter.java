/*
 * Feeds a RecyclerView with mail rows from a list of MailListItem. In NORMAL mode it adds a filter
 * header, while more mail loads it adds a loading footer, and in SEARCH mode it can add a footer
 * that starts a server search. getItemCount, getItemViewType and getRealPosition share one
 * position layout: in NORMAL mode row 0 is the header, so a mail index is the position minus one,
 * while in EDIT and SEARCH modes positions map straight to mail indices. onBindViewHolder fills
 * each mail row and sends its clicks, long press and swipe menus to the owning MailListFragment,
 * which carries out moves, flags, deletes and mode changes. In EDIT mode the selection lives in
 * mSelectedMails and is matched by mail id, and each change refreshes the list and the fragment's
 * edit bars.
 */
package cn.lormerel.ares.mail.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.ui.guide.component.MailListHeadGuide;
import cn.lormerel.ares.framework.util.DensityUtil;
import cn.lormerel.ares.framework.util.PopupWindowUtil;
import cn.lormerel.ares.framework.util.TimeShowHelper;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.framework.view.swipemenu.SwipeRightLayout;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MailListAdapter extends RecyclerView.Adapter<MailListAdapter.ViewHolder> {
	/**
	 * View type codes returned by getItemViewType and tested in onCreateViewHolder and
	 * onBindViewHolder; TYPE_NORMAL is the fallback for every mail row.
	 */
	public final static int TYPE_HEADER = 0;  
	public final static int TYPE_NORMAL = 1;  
	public final static int TYPE_FOOTER = 2;
	public final static int TYPE_FOOTER_SEARCH_REMOTE = 3;
	
	private LayoutInflater mLayoutInflater;
	private Activity mContext;
	private MailManager mMailManager;
	
	/**
	 * Current list mode. It decides whether the header row exists, how positions map to mail
	 * indices, which footer can appear and what row taps do. It is changed through switchMode.
	 */
	private MailListFragment.Mode mMode = MailListFragment.Mode.NORMAL;	
	private MailListFragment mMailListFragment;
	private RecyclerView mRecyclerView;
	/**
	 * While true, getItemCount adds one footer row after the mail rows for the loading layout, and
	 * this footer takes precedence over the search-remote hint.
	 */
	private boolean mIsLoadingMore = false;
	
	/**
	 * Views of the header and footers, stored when they are inflated so the ViewHolder constructor
	 * can recognise them by identity and skip the mail-row lookups.
	 */
	private View mHeaderView;
	private View mFooterView;
	private View mFooterSearchRemoteView;
	
	/**
	 * Text view inside the search-remote footer; it stays null until that footer has been inflated
	 * once.
	 */
	private TextView mFooterSearchRemotetTextView;
	private boolean mShowSearchRemoteHint = false;
	
	/**
	 * Header controls and the filter popup. They are created when a TYPE_HEADER row is built, so
	 * they stay null until a header has been laid out in NORMAL mode.
	 */
	private ImageView optArrowImageView;
	private TextView optTextView;
	private TextView editTextView;
	private LinearLayout optAllLayout;
	private LinearLayout optUnreadLayout;
	private LinearLayout optFavLayout;
    private PopupWindow optPopupWindow;
	/**
	 * Popup size in dp, converted to pixels with DensityUtil when the popup is built; the width
	 * also sets the drop-down's left offset.
	 */
	private int morePopwinWidthDp = 96;
	private int morePopwinHeightDp = 140;
	/**
	 * Records which way the header arrow points, so rotateArrow knows whether to turn it up or
	 * back down.
	 */
	private boolean isAccountMoreArrowUp = false;
	
	private MailListHeadGuide mMailListHeadGuide;
    private BaseContactManager mContactManager;
    /**
     * Rows currently shown, already filtered by setData; positions, counts and the select-all
     * check all refer to this list.
     */
    private List<MailListItem> mMailInfos;
    /**
     * Mails picked in EDIT mode, matched by id rather than by reference. It is a copy-on-write
     * list, so iterating it while entries are added or removed does not throw
     * ConcurrentModificationException.
     */
    private List<Mail> mSelectedMails;	
    /**
     * Navigator handed to MailDetailActivity so the detail screen can step to neighbouring mails
     * in this same list.
     */
    private MailDetailActivity.MailViewIndicator mMailViewIndicator;
	/**
	 * Data for one row: the mail, plus the sender contact, the first recipient and a recipient
	 * summary that the caller prepares, so binding needs no contact lookups.
	 */
	public static class MailListItem {
		public Mail mMail;
		public BaseContact mFromContact;
		public BaseContact mFirstRecipient;
		public String mRecipientInfos;
	}
	
	
	/**
	 * Counts mail rows only, without the header or footers; returns 0 when the list is null.
	 */
	public int mailInfoSize(){
		return (mMailInfos==null)?0:mMailInfos.size();
	}

	/**
	 * Once the flag is set, getItemCount includes the loading footer, so scrolling to the last
	 * position brings that footer into view. This needs the RecyclerView passed to the
	 * constructor.
	 */
	public void setIsLoadingMore(boolean isLoadingMore) {
		this.mIsLoadingMore = isLoadingMore;
		if(isLoadingMore) {
			mRecyclerView.scrollToPosition(getItemCount()-1);
		}
	}
	
	public boolean isLoadingMore() {
		return this.mIsLoadingMore;
	}
	

	
	/**
	 * Resets the footer text and enabled state before storing the flag, so a footer left disabled
	 * in its searching state becomes usable again. getItemCount reads this flag, but no notify
	 * call is made here, so the footer row appears or disappears on the next refresh of the list.
	 */
	public void setShowSearchRemoteHint(boolean showSearchRemote) {
		initShowSearchRemoteHint();
		mShowSearchRemoteHint = showSearchRemote;
	}
	
	public boolean getShowSearchRemoteHint() {
		return mShowSearchRemoteHint;
	}
	
	/**
	 * Posts the reset onto the text view's message queue so it runs on the UI thread; it does
	 * nothing until the search-remote footer has been created.
	 */
	public void initShowSearchRemoteHint(){
		if(mFooterSearchRemotetTextView!=null){
			mFooterSearchRemotetTextView.post(new Runnable() {
				@Override
				public void run() {
					mFooterSearchRemotetTextView.setEnabled(true);
					mFooterSearchRemotetTextView.setText(R.string.mc_mail_goon_search_in_server);
				}
			});
		}
	}
	
	
	/**
	 * Example in NORMAL mode with 3 mails and loading on: position 0 is the header, positions 1 to
	 * 3 are mails, and position 4 (size + 1) is the loading footer. In EDIT or SEARCH mode with 3
	 * mails there is no header, so the footer sits at position 3 (size). If loading and the search
	 * hint are both set in SEARCH mode, the loading footer wins because it is tested first, which
	 * matches getItemCount adding only one extra row.
	 */
	@Override
	public int getItemViewType(int position) {
		if(position==0 && mMode == MailListFragment.Mode.NORMAL){
			return TYPE_HEADER;
		}else if((mMode == MailListFragment.Mode.NORMAL && position == mMailInfos.size()+1 && mIsLoadingMore)
				|| (mMode == MailListFragment.Mode.EDIT && position == mMailInfos.size() && mIsLoadingMore)
				|| (mMode == MailListFragment.Mode.SEARCH && position == mMailInfos.size() && mIsLoadingMore)
				){
			return TYPE_FOOTER;
		}else if ((mMode == MailListFragment.Mode.SEARCH && position == mMailInfos.size() && mShowSearchRemoteHint)) {
			return TYPE_FOOTER_SEARCH_REMOTE;
		}else{
			return TYPE_NORMAL;
		}
	}
	
	/**
	 * Turns an adapter position into an index into mMailInfos by removing the header offset in
	 * NORMAL mode. It uses the holder's layout position; for example, layout position 3 in NORMAL
	 * mode gives index 2.
	 */
	public int getRealPosition(RecyclerView.ViewHolder holder){
		int position = holder.getLayoutPosition();
		if(mMode==MailListFragment.Mode.EDIT || mMode == MailListFragment.Mode.SEARCH){
			return position;
		}else{
			return position-1;
		}
	}
	
	
	 /**
	  * The context must be an Activity because it is cast directly. mailInfos is used as given
	  * until setData replaces it, and the selection starts empty.
	  */
	 public MailListAdapter(Context context, List<MailListItem> mailInfos, final MailListFragment mailListFragment, RecyclerView recyclerView) {
		 mLayoutInflater = LayoutInflater.from(context);
		 mContext = (Activity)context;
		 mMailManager = MailManager.getInstance(mContext);
		 mMailInfos = mailInfos;
		 mContactManager = BaseContactManager.getInstance();
		 mSelectedMails = new CopyOnWriteArrayList<Mail>();
		 mMailListFragment = mailListFragment;
		 mRecyclerView = recyclerView;
		 
		 // Neighbour lookup compares mail ids rather than references, so it finds the current mail
		 // even when the detail screen holds a different Mail object for it.
		 mMailViewIndicator = new MailDetailActivity.MailViewIndicator() {
			@Override
			public Mail getPreMail(Mail curMail) {
				Mail mail = null;
				if(mMailInfos==null || mMailInfos.size()==0){
					return mail;
				}
				for (int i = 0; i < mMailInfos.size(); i++) {
					MailListItem mailItem = mMailInfos.get(i);
					if(mailItem.mMail.getId()==curMail.getId()){
						if(i!=0){
							mail = mMailInfos.get(i-1).mMail;
						}
						break;
					}
				}
				return mail;
			}
			@Override
			public Mail getNextMail(Mail curMail) {
				Mail mail = null;
				if(mMailInfos==null || mMailInfos.size()==0){
					return mail;
				}
				for (int i = 0; i < mMailInfos.size(); i++) {
					MailListItem mailItem = mMailInfos.get(i);
					if(mailItem.mMail.getId()==curMail.getId()){
						if(i<mMailInfos.size()-1){
							mail = mMailInfos.get(i+1).mMail;
						}
						break;
					}
				}
				return mail;
			}
		};
	 }
	 
	 /**
	  * A full refresh is needed because a mode change alters the row count, whether the header
	  * exists, and what every position means.
	  */
	 public void switchMode(MailListFragment.Mode mode){
		 mMode = mode;
		 notifyDataSetChanged();
	 }
	 
	 /**
	  * Rotates the arrow half a turn about its centre: 0 to 180 degrees when opening and 180 to
	  * 360 when closing, flipping the direction flag each time. Fill-after keeps the final angle
	  * once the 200 ms animation ends.
	  */
	 private void rotateArrow() {
		 RotateAnimation animation;
			if (isAccountMoreArrowUp == true) {
				isAccountMoreArrowUp = false;
				animation = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			} else {
				isAccountMoreArrowUp = true;
				animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			}
			animation.setDuration(200);
			animation.setFillAfter(true);
			optArrowImageView.startAnimation(animation);
		}
	 
	 /**
	  * Builds the filter popup once and reuses it afterwards. Each of the three options sets the
	  * fragment's filter, closes the popup and logs an analytics event.
	  */
	 private void initOptPopupWindow() {
			if (optPopupWindow == null) {
				View popupWinContentView = mLayoutInflater.inflate(R.layout.popupwindow_mail_list_option, null);
				int w = DensityUtil.dip2px(mContext, morePopwinWidthDp);
				int h = DensityUtil.dip2px(mContext, morePopwinHeightDp);
				// The last constructor argument makes the popup focusable.
				optPopupWindow = new PopupWindow(popupWinContentView, w, h,	true);
				optPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				optPopupWindow.setContentView(popupWinContentView);
				optAllLayout = (LinearLayout) popupWinContentView.findViewById(R.id.mail_list_popwin_all);
				optUnreadLayout = (LinearLayout) popupWinContentView.findViewById(R.id.mail_list_popwin_unread);
				optFavLayout = (LinearLayout) popupWinContentView.findViewById(R.id.mail_list_popwin_fav);
				
				optAllLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMailListFragment.setFilter(MailListFragment.Filter.ALL);
						optPopupWindow.dismiss();
						MobclickAgent.onEvent(mContext, "mail_list_filter_all");
					}
				});
				
				optUnreadLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMailListFragment.setFilter(MailListFragment.Filter.UNREAD);
						optPopupWindow.dismiss();
						MobclickAgent.onEvent(mContext, "mail_list_filter_unread");
					}
				});
				optFavLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mMailListFragment.setFilter(MailListFragment.Filter.FLAGGED);
						optPopupWindow.dismiss();
						MobclickAgent.onEvent(mContext, "mail_list_filter_fav");
					}
				});
				
				// Any dismissal, whether by an option or otherwise, turns the arrow back, pairing
				// with the rotation done when the header opens the popup.
				optPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						rotateArrow();
					}
				});
			}

		}
	 
	 /**
	  * Shows the popup under the arrow, shifted left by four fifths of its width and 10 px down.
	  * With the 96 dp width that is a 76.8 dp shift converted to pixels. It needs
	  * initOptPopupWindow to have run, which happens when the header row is created.
	  */
	 public void showToRecipientMorePopupWindow(){
			float w = morePopwinWidthDp*1.0f;
			float xPercent = 4/5f;
			int xOffSet = -DensityUtil.dip2px(mContext, w*xPercent);
			optPopupWindow.showAsDropDown(optArrowImageView, xOffSet, 10);
		} 
	 

	/**
	 * Header and footer views are saved in fields before their holder is built, because the
	 * ViewHolder constructor compares its view against them to decide which lookups to do.
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder viewHolder;
		if(viewType==TYPE_HEADER){
			mHeaderView = mLayoutInflater.inflate(R.layout.header_mail_list, parent, false);
			optArrowImageView = (ImageView)mHeaderView.findViewById(R.id.opt_arrow);
			optTextView = (TextView)mHeaderView.findViewById(R.id.opt_tv);
			editTextView = (TextView)mHeaderView.findViewById(R.id.edit_tv);
			optTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(LormeRelApplication.getInstance(), "mail_list_open_filter");
					rotateArrow();
	                showToRecipientMorePopupWindow();
				}
			});
			editTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(LormeRelApplication.getInstance(), "mail_list_edit");
					mMailListFragment.setMode(MailListFragment.Mode.EDIT);
				}
			});
			// A freshly inflated arrow has no rotation, so the flag must restart at the down state
			// to keep the two in step.
			isAccountMoreArrowUp = false;
			initOptPopupWindow();
			viewHolder = new ViewHolder(mHeaderView);
		}else if(viewType==TYPE_FOOTER){
			mFooterView = mLayoutInflater.inflate(R.layout.footer_mail_list, parent, false);
			viewHolder = new ViewHolder(mFooterView);
		}else if(viewType==TYPE_FOOTER_SEARCH_REMOTE){
			mFooterSearchRemoteView = mLayoutInflater.inflate(R.layout.footer_mail_search_remote, parent, false);
			mFooterSearchRemotetTextView = (TextView) mFooterSearchRemoteView.findViewById(R.id.searchremote_tv);
			viewHolder = new ViewHolder(mFooterSearchRemoteView);
		}else{
			 // Mail rows are inflated from the parent's context, while the header and footers use
			 // the stored inflater.
			 View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mail_list, parent, false);
			 viewHolder = new ViewHolder(v);
		}
		return viewHolder;
	}

	/**
	 * Header rows only refresh the filter label, and loading footers need no binding. The
	 * search-remote footer gets its click handler, and every other position is a mail row filled
	 * from mMailInfos through getRealPosition.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		if(getItemViewType(position)==TYPE_HEADER){
			switch (mMailListFragment.getFilter()) {
			case ALL:
			default:
				optTextView.setText(R.string.mc_mail_list_filter_all);
				break;
			case UNREAD:
				optTextView.setText(R.string.mc_mail_list_filter_unread);
				break;
			case FLAGGED:
				optTextView.setText(R.string.mc_mail_list_filter_flagged);
				break;
			}
		}else if(getItemViewType(position)==TYPE_FOOTER){
			return;
		}else if(getItemViewType(position)==TYPE_FOOTER_SEARCH_REMOTE){
			// A click shows the searching text and disables the footer, so further clicks are
			// ignored until initShowSearchRemoteHint re-enables it.
			holder.mSearchRemoteTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.mSearchRemoteTextView.setText(R.string.mc_mail_searching_in_server);
					holder.mSearchRemoteTextView.setEnabled(false);
					mMailListFragment.searchRemote();
				}
			});
		}else{
			// Removes the header offset: in NORMAL mode, adapter position 1 maps to index 0.
			int pos = getRealPosition(holder);
			final MailListItem mailInfo = mMailInfos.get(pos);
			final Mail mail = mailInfo.mMail;
			// First sender address, or null when the mail has none. In folders other than outbox,
			// sent and draft, the avatar uses the sender contact only when both this address and
			// the contact exist.
			MailAddress from = null;
			List<MailAddress> froms = mail.getFrom();
			if(froms!=null && froms.size()>0){
				from = froms.get(0);
			}
			BaseContact contact = mailInfo.mFromContact;
			
			if(GlobalPreferences.isMailListAvatar()){ //显示头像
				holder.mAvatarLayout.setVisibility(View.VISIBLE);
				if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX ||
						mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT || 
						mMailManager.getCurrentFolder().getType() == MailFolder.Type.DRAFT) {  // 发件箱 已发送 草稿箱 统一用收件人头像
					BaseContact firstRecipient = mailInfo.mFirstRecipient;
					if (firstRecipient != null) {
						holder.mMailAvatar.setUserAvatarUrl(firstRecipient.getEmail(), firstRecipient.getDisplayName(),  firstRecipient.getAvatarUrl_S());
					} else {
						holder.mMailAvatar.setUserAvatarUrl(null, null, null);
					}
				

					// In these folders, tapping the avatar opens the first recipient's contact
					// page in NORMAL or SEARCH mode and toggles selection in EDIT mode. An
					// exception from the lookup, including one from a null recipient, is caught,
					// so the tap does nothing.
					holder.mMailAvatar.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mMode == MailListFragment.Mode.NORMAL || mMode == MailListFragment.Mode.SEARCH) {
								try {
									mMailListFragment.setSkipAutoRefresh(true);
									mContactManager.actionContactInfoPage(mContext, mailInfo.mFirstRecipient.getEmail());
								} catch (Exception e) {
								}
							} else if (mMode == MailListFragment.Mode.EDIT) {
								toggleSelectedMail(mail);
							}
						}
					});					
				} else {
					if(from!=null && contact!=null){
						holder.mMailAvatar.setUserAvatarUrl(contact.getEmail(),	contact.getDisplayName(), contact.getAvatarUrl_S());
					}else{
						holder.mMailAvatar.setUserAvatarUrl(null, null, null);
					}

					// Same tap rules, except that it opens the first From address; a mail with no
					// sender throws inside the try, and the tap is ignored.
					holder.mMailAvatar.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mMode == MailListFragment.Mode.NORMAL || mMode == MailListFragment.Mode.SEARCH) {
								try {
									mMailListFragment.setSkipAutoRefresh(true);
									mContactManager.actionContactInfoPage(mContext, mail.getFrom().get(0).getAddress());
								} catch (Exception e) {
								}
							} else if (mMode == MailListFragment.Mode.EDIT) {
								toggleSelectedMail(mail);
							}
						}
					});
				}
			}else{ //隐藏头像
				holder.mAvatarLayout.setVisibility(View.GONE);
			}
			
			// The read-count badge appears only for mail in the sent folder that has a positive
			// read count, when the current account's is35User returns true.
			if(mail.getReadCount()>0 && mMailManager.getCurrentAccount().is35User() && mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT){
				View readCountView; //展示已读详情View
				if(GlobalPreferences.isMailListAvatar()){ //如果展示头像
					holder.mMailReadCount.setText(mContext.getString(R.string.mc_mail_read_count, mail.getReadCount()));
					holder.mMailReadCount.setVisibility(View.VISIBLE);
					holder.mMailReadCountLinear.setVisibility(View.VISIBLE);
					holder.mMailBackupReadCount.setVisibility(View.GONE);
					readCountView = holder.mMailReadCountLinear;
				}else{
					holder.mMailReadCount.setVisibility(View.GONE);
					holder.mMailReadCountLinear.setVisibility(View.GONE);
					holder.mMailBackupReadCount.setText(mContext.getString(R.string.mc_mail_read_count, mail.getReadCount()));
					holder.mMailBackupReadCount.setVisibility(View.VISIBLE);
					readCountView = holder.mMailBackupReadCount;
				}
				// Either badge opens a tip that lists readers from getRead. When the count exceeds
				// 5 but exactly 5 readers are listed, an "etc." string is appended; for example, a
				// count of 8 with 5 names shows the names followed by that string.
				readCountView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String contactStr = mMailManager.getContactString(mMailManager.getCurrentAccount(), mail.getRead());
						if(mail.getReadCount()>5 && mail.getRead().size()==5){
							contactStr = contactStr+" "+mContext.getString(R.string.mc_mail_contact_etc);
						}
						PopupWindowUtil.showTip(view, contactStr);
					}
				});
				
			} else{
				// Both badges are hidden explicitly because holders are reused and may still show
				// a previous row's badge.
				holder.mMailReadCount.setVisibility(View.GONE);
				holder.mMailReadCountLinear.setVisibility(View.GONE);
				holder.mMailBackupReadCount.setVisibility(View.GONE);
			}
			
			if(mail.isUnread()){
				holder.mMailUnread.setVisibility(View.VISIBLE);
			}else{
				holder.mMailUnread.setVisibility(View.GONE);
			}
			
			// Unread mail draws the sender in bold. This is set on every bind so that a recycled
			// row loses the bold once its mail is read.
			holder.mMailSender.getPaint().setFakeBoldText(mail.isUnread());
			if (mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX ||
					mMailManager.getCurrentFolder().getType() == MailFolder.Type.SENT || 
					mMailManager.getCurrentFolder().getType() == MailFolder.Type.DRAFT) {  // 发件箱 已发送 草稿箱 统一用收件人昵称
				// In these folders the sender line shows the prepared recipient summary,
				// highlighted when searching.
				if (mMode == MailListFragment.Mode.SEARCH) {
					holder.mMailSender.setText(highLightKeyword(mailInfo.mRecipientInfos, mMailListFragment.getmSearchKeyword()));
				} else {
					holder.mMailSender.setText(mailInfo.mRecipientInfos);
				}
							
			} else {
				if(mMode == MailListFragment.Mode.SEARCH){  //搜索时需要高亮替换
					holder.mMailSender.setText(contact!=null?highLightKeyword(contact.getDisplayName(),mMailListFragment.getmSearchKeyword()):mContext.getString(R.string.mc_error_mail_without_sender));
				}else{
					holder.mMailSender.setText(contact!=null?contact.getDisplayName():mContext.getString(R.string.mc_error_mail_without_sender));
				}
			}
			
			
			if (mail.isLocal()) {
				holder.mMailLocal.setVisibility(View.VISIBLE);
			} else {
				holder.mMailLocal.setVisibility(View.GONE);
			}
			// Each status icon is set both visible and gone according to the mail, so a reused
			// holder never keeps a stale icon.
			holder.mMailForwarded.setVisibility(mail.isForwarded() ? View.VISIBLE : View.GONE);
			holder.mMailAnswered.setVisibility(mail.isAnswered() ? View.VISIBLE : View.GONE);
			holder.mMailAtt.setVisibility((mail.getAttachmentCount()>0)?View.VISIBLE:View.GONE);
			
			// Date text comes from TimeShowHelper; the subject goes through MailBean.parseSubject
			// before it is shown or highlighted.
			holder.mMailDate.setText(TimeShowHelper.getTimeShowString(mail.getDate()));
			
			if(mMode == MailListFragment.Mode.SEARCH){  //搜索时需要高亮替换
				holder.mMailSubject.setText(highLightKeyword(MailBean.parseSubject(mail.getSubject()),mMailListFragment.getmSearchKeyword()));
			}else{
				holder.mMailSubject.setText(MailBean.parseSubject(mail.getSubject()));
			}
			
			if (mail.isFlagged()) {
				holder.mMailFlag.setVisibility(View.VISIBLE);
			} else {
				holder.mMailFlag.setVisibility(View.GONE);
			}
			
			if(mMode == MailListFragment.Mode.SEARCH){  //搜索时需要高亮替换
				// Search results never show the failed-send layout and always show the highlighted
				// preview.
				holder.mMailSendFailed.setVisibility(View.GONE);
				holder.mMailPreview.setText(highLightKeyword(mail.getPreview(),mMailListFragment.getmSearchKeyword()));
				holder.mMailSendFailedDetail.setVisibility(View.GONE);
			}else{
				// When the current folder is the outbox and getSendMailProgress returns -1 for
				// this mail, the row switches to its failed layout. The preview then shows a short
				// hint from getSendFailedHint, and the detail link shows the full exception text
				// in a tip.
				if( (mMailManager.getCurrentFolder().getType() == MailFolder.Type.OUTBOX) && mMailManager.getSendMailProgress(mail.getId())==-1 ){
					holder.mMailSendFailed.setVisibility(View.VISIBLE);
					holder.mMailPreview.setText(getSendFailedHint(mail.getException()));
					holder.mMailSendFailedDetail.setVisibility(View.VISIBLE);
					holder.mMailSendFailedDetail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupWindowUtil.showTip(view, mail.getException());
						}
					});
				}else{
					holder.mMailSendFailed.setVisibility(View.GONE);
					holder.mMailPreview.setText(mail.getPreview());
					holder.mMailSendFailedDetail.setVisibility(View.GONE);
				}
			}
			
			// Checkboxes appear only in EDIT mode, and their state comes from id matching in
			// ifSelectedMail rather than from the view's own state.
			if (mMode == MailListFragment.Mode.NORMAL || mMode == MailListFragment.Mode.SEARCH) {
				holder.mCheckBoxWrapperLayout.setVisibility(View.GONE);
			}else if (mMode == MailListFragment.Mode.EDIT) {
				holder.mCheckBoxWrapperLayout.setVisibility(View.VISIBLE);
				if (ifSelectedMail(mail)) {
					holder.mCheckBox.setChecked(true);
				} else {
					holder.mCheckBox.setChecked(false);
				}
			}
			
			// Move action: adds this mail to the shared selection list and asks the fragment to
			// move the selected mails.
			OnClickListener swipeRightMenu1ClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(LormeRelApplication.getInstance(), "mail_list_item_move");
					mSelectedMails.add(mail);
					mMailListFragment.moveSelectedMails();
				}
			};
			
			// Flag toggle: sends a one-mail list with the action opposite to the mail's current
			// flag.
			OnClickListener swipeRightMenu2ClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(LormeRelApplication.getInstance(), "mail_list_item_fav");
					List<Mail> mails = new ArrayList<Mail>();
					mails.add(mail);
					if(mail.isFlagged()){
						mMailListFragment.setMailFavFlag(mails, MailListFragment.MarkFlaggedAction.MARK_UNFLAGGED);
					}else{
						mMailListFragment.setMailFavFlag(mails, MailListFragment.MarkFlaggedAction.MARK_FLAGGED);
					}
				}
			};
			
			// Long press enters EDIT mode only from NORMAL; in any other mode it returns false, so
			// the press is not consumed.
			OnLongClickListener onLongClickListener = new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if(mMode==MailListFragment.Mode.NORMAL){
						mMailListFragment.setMode(MailListFragment.Mode.EDIT);
						return true;
					}
					return false;
				}
			};
			
			// Row tap in NORMAL or SEARCH mode sets the manager's current mail first. Drafts and
			// outbox mail then reopen in the compose screen, and other mail opens the detail
			// screen together with the neighbour navigator. In EDIT mode the tap toggles selection
			// instead.
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMode == MailListFragment.Mode.NORMAL || mMode == MailListFragment.Mode.SEARCH) {
						mMailManager.setCurrentMail(mail);
						mMailListFragment.setSkipAutoRefresh(true);
						MailFolder.Type folderType = mMailManager.getCurrentFolder().getType();
						if(folderType == MailFolder.Type.DRAFT || folderType == MailFolder.Type.OUTBOX){
							MailComposeActivity.actionStart(mContext, mail);
						}else{
							MailDetailActivity.actionMailDetail(mContext);
							MailDetailActivity.setMailViewIndicator(mMailViewIndicator);
							MobclickAgent.onEvent(mContext, "mail_list_jump_mail_detail");
						}
					} else if (mMode == MailListFragment.Mode.EDIT) {
						toggleSelectedMail(mail);
					}
				}
			};
			
			// The checkbox shares the row handler, so ticking it toggles selection through the
			// same path. Closing the swipe layout resets any menu left open on a recycled row.
			holder.mCheckBox.setOnClickListener(onClickListener);
			holder.mSwipeRightLayout.close();
			holder.mSwipeRightLayout.setOnClickListener(onClickListener);
			holder.mSwipeRightLayout.setOnLongClickListener(onLongClickListener);
			// Swiping is allowed only in NORMAL mode and outside the draft and outbox folders. The
			// check runs when a swipe starts, so it follows mode changes made after binding.
			holder.mSwipeRightLayout.setmSwipeDetector(new SwipeRightLayout.SwipeDetector() {
				@Override
				public boolean canSwipe() {
					MailFolder currentFolder = mMailManager.getCurrentFolder();
					return currentFolder.getType() != MailFolder.Type.DRAFT && currentFolder.getType() != MailFolder.Type.OUTBOX && mMode == MailListFragment.Mode.NORMAL;
				}

				@Override
				public boolean canDragToLeft() {
					return true;
				}

				@Override
				public boolean canDragToRight() {
					return true;
				}

			});
			// A long drag toggles the read state in the same way as tapping the left menu: unread
			// mail is marked read, and read mail is marked unread.
			holder.mSwipeRightLayout.setmSwipeLeftMenuAction(new SwipeRightLayout.SwipeLeftMenuAction() {
				@Override
				public void longDragAction() {
					List<Mail> mails = new ArrayList<Mail>();
					mails.add(mail);
					if(mail.isUnread()){
						mMailListFragment.setMailUnreadFlag(mails, MailListFragment.MarkReadAction.MARK_READ);
					}else{
						mMailListFragment.setMailUnreadFlag(mails, MailListFragment.MarkReadAction.MARK_UNREAD);
					}
				}
				
			});
			// Menu labels describe the action a tap would take, so they follow the mail's current
			// read and flag state.
			if(mail.isUnread()){
				holder.mSwipeLeftMenuTextView.setText(R.string.mc_mail_set_readed);
			}else{
				holder.mSwipeLeftMenuTextView.setText(R.string.mc_mail_set_unread);
			}
			holder.mSwipeLeftMenuLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					List<Mail> mails = new ArrayList<Mail>();
					mails.add(mail);
					if(mail.isUnread()){
						mMailListFragment.setMailUnreadFlag(mails, MailListFragment.MarkReadAction.MARK_READ);
					}else{
						mMailListFragment.setMailUnreadFlag(mails, MailListFragment.MarkReadAction.MARK_UNREAD);
					}
					
				}
			});
			
			holder.mSwipeRightMenuLayout_1.setOnClickListener(swipeRightMenu1ClickListener);
			if(mail.isFlagged()){
				holder.mSwipeRightMenuTextview_2.setText(R.string.mc_mail_cancel_flaged);
			}else{
				holder.mSwipeRightMenuTextview_2.setText(R.string.mc_mail_set_flaged);
			}
			holder.mSwipeRightMenuLayout_2.setOnClickListener(swipeRightMenu2ClickListener);
			// Delete action: passes a one-mail list to the fragment.
			holder.mSwipeRightMenuLayout_3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(LormeRelApplication.getInstance(), "mail_list_item_delete");
					List<Mail> mails = new ArrayList<Mail>();
					mails.add(mail);
					mMailListFragment.deleteMails(mails);
				}
			});
			// The feature guide is built only for the row at adapter position 1, which is the
			// first mail in NORMAL mode, and only while the stored guide version is below 2.
			// Posting to the avatar defers creation until after the current bind.
			if(position==1 && GlobalPreferences.getFunctionGuideVersion() < 2){
				holder.mMailAvatar.post(new Runnable() {
					@Override
					public void run() {
						createGuideView();
					}
				});
			}
		}

	}
	
	/**
	 * Creates the guide once, anchored to the avatar view id; dismissGuideView clears it so that a
	 * later call can build it again.
	 */
	public void createGuideView(){
		if(mMailListHeadGuide==null){
			mMailListHeadGuide = new MailListHeadGuide();
			mMailListHeadGuide.createGuideView(R.id.image_mail_item_avatar);
		}
	}
	
	/**
	 * Does nothing unless createGuideView has already run and the guide version is still below 2.
	 */
	public void showGuideView(){
		if(mMailListHeadGuide!=null && GlobalPreferences.getFunctionGuideVersion() < 2){
			mMailListHeadGuide.show(mContext);
		}
	}

	public void dismissGuideView(){
		if(mMailListHeadGuide!=null){
			mMailListHeadGuide.dismiss();
			mMailListHeadGuide = null;
		}
	}
	
	/**
	 * Example: NORMAL mode, 3 mails and loading on give 3 + 1 header + 1 footer = 5. Loading and
	 * the search hint together add only one row, which matches getItemViewType preferring the
	 * loading footer.
	 */
	@Override
	public int getItemCount() {
		int itemCount = 0;
		itemCount += mMailInfos.size();
		if(mMode==MailListFragment.Mode.NORMAL){
			itemCount += 1;
		}
		if(mIsLoadingMore){
			itemCount += 1;
		}else if(mShowSearchRemoteHint){
			itemCount += 1;
		}
		return itemCount;
	}
	
	/**
	 * Counts unread mail among the shown rows only, so under the FLAGGED filter it counts flagged
	 * mail that is unread.
	 */
	public int getCurrentUnreadMailCount(){
		int result = 0;
		for (MailListItem mailInfo : mMailInfos) {
			Mail mail = mailInfo.mMail;
			if(mail.isUnread()){
				result++;
			}
		}
		return result;
	}
	
	/**
	 * Returns a new list of the unread mails among the shown rows, in display order.
	 */
	public List<Mail> getUnreadMails(){
		List<Mail> result = new ArrayList<Mail>();
		for (MailListItem mailInfo : mMailInfos) {
			Mail mail = mailInfo.mMail;
			if(mail.isUnread()){
				result.add(mail);
			}
		}
		return result;
	}
	
	/**
	 * UNREAD and FLAGGED build a new filtered list, while ALL keeps the caller's list object
	 * itself. For example, 5 mails with 2 unread under UNREAD leave 2 rows. After the refresh, the
	 * fragment's switchContentOrHint is called.
	 */
	public void setData(List<MailListItem> mailInfos) {
		switch (mMailListFragment.getFilter()) {
		case UNREAD:
			mMailInfos = new ArrayList<MailListItem>();
			for (MailListItem mailInfo : mailInfos) {
				Mail mail = mailInfo.mMail;
				if(mail.isUnread()){
					mMailInfos.add(mailInfo);
				}
			}
			break;
		case FLAGGED:
			mMailInfos = new ArrayList<MailListItem>();
			for (MailListItem mailInfo : mailInfos) {
				Mail mail = mailInfo.mMail;
				if(mail.isFlagged()){
					mMailInfos.add(mailInfo);
				}
			}
			break;
		case ALL:
		default:
			mMailInfos = mailInfos;
			break;
		}
		
		this.notifyDataSetChanged();
		
		mMailListFragment.switchContentOrHint();
	}
	
	/**
	 * Returns the live selection list rather than a copy, so any change the caller makes is seen
	 * by the adapter.
	 */
	public List<Mail> getSelectedMails(){
		return mSelectedMails;
	}
	
	private void toggleSelectedMail(Mail mail) {
		if (ifSelectedMail(mail)) {
			unselectedMail(mail);
		} else {
			selectMail(mail);
		}
	}
	
	/**
	 * Linear scan that matches on mail id.
	 */
	private boolean ifSelectedMail(Mail mail){
		boolean ifSelected = false;
		for (Mail sMail : mSelectedMails) {
			if (sMail.getId() == mail.getId()) {
				ifSelected = true;
				break;
			}
		}
		return ifSelected;
	}
	
	/**
	 * When the selection has at least as many entries as there are shown rows, the top bar is told
	 * that everything is selected; for example, a fourth pick among 4 rows passes true.
	 */
	private void selectMail(Mail mail) {
		mSelectedMails.add(mail);
		notifyDataSetChanged();
		
		if (mSelectedMails.size() >= mMailInfos.size()) {
			mMailListFragment.updateEditTopBar(true);
		} else {
			mMailListFragment.updateEditTopBar(false);
		}
		
		mMailListFragment.updateEditBottomBar();
	}
	
	/**
	 * Removes every entry with the same id, stepping the index back after each removal so the
	 * element that shifted into slot i is checked next.
	 */
	private void unselectedMail(Mail mail) {
		for (int i = 0; i < mSelectedMails.size(); i++) {
			Mail sMail = mSelectedMails.get(i);
			if (sMail.getId() == mail.getId()) {
				mSelectedMails.remove(i);
				i--;
			}
		}
		notifyDataSetChanged();
		mMailListFragment.updateEditTopBar(false);
		mMailListFragment.updateEditBottomBar();
	}
	
	/**
	 * Replaces the selection with every shown mail and marks the top bar as all selected.
	 */
	public void selectAll() {
		mSelectedMails.clear();
		mSelectedMails.addAll(getMails());
		notifyDataSetChanged();
		
		mMailListFragment.updateEditTopBar(true);
		mMailListFragment.updateEditBottomBar();
	}

	public void unSelectAll() {
		mSelectedMails.clear();
		notifyDataSetChanged();
		
		mMailListFragment.updateEditTopBar(false);
		mMailListFragment.updateEditBottomBar();
	}
	
	private List<Mail> getMails(){
		List<Mail> result = new ArrayList<Mail>();
		for (MailListItem mailInfo : mMailInfos) {
			result.add(mailInfo.mMail);
		}
		return result;
	}
	
	/**
	 * Holder for every row type; its fields are looked up only for the view kind it was built for,
	 * and the rest stay null.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout mMailItem;
		public AvatarCircleView mMailAvatar;
		public LinearLayout mMailReadCountLinear;
		public TextView mMailReadCount;
		public TextView mMailBackupReadCount;
		public ImageView mMailUnread;
		public TextView mMailSender;
		public ImageView mMailLocal;
		public ImageView mMailForwarded;
		public ImageView mMailAnswered;
		public ImageView mMailAtt;
		public TextView mMailDate;
		public TextView mMailSubject;
		public ImageView mMailFlag;
		public ImageView mMailSendFailed;
		public TextView mMailPreview;
		public TextView mMailSendFailedDetail;
		public CheckBox mCheckBox;
		public RelativeLayout mCheckBoxWrapperLayout;
		public RelativeLayout mAvatarLayout;
		public LinearLayout mMailContentLayout;
		public SwipeRightLayout mSwipeRightLayout;
		public RelativeLayout mSwipeLeftMenuLayout;
		public TextView mSwipeLeftMenuTextView;
		public RelativeLayout mSwipeRightMenuLayout_1;
		public RelativeLayout mSwipeRightMenuLayout_2;
		public RelativeLayout mSwipeRightMenuLayout_3;
		public TextView mSwipeRightMenuTextview_2;
		
		private TextView mSearchRemoteTextView;

		public ViewHolder(View v) {
			super(v);
			// The header and loading footer are recognised by identity with the views just
			// inflated for them, so their holders keep every field null.
			if (v == mHeaderView || v == mFooterView) {
				return;
			}else if(v == mFooterSearchRemoteView){
				mSearchRemoteTextView = (TextView) v.findViewById(R.id.searchremote_tv);
			}else{
				mMailItem = (LinearLayout) v.findViewById(R.id.card_mail_item);
				mMailAvatar = (AvatarCircleView) v.findViewById(R.id.image_mail_item_avatar);
				mMailReadCountLinear = (LinearLayout) v.findViewById(R.id.linear_mail_item_read_count);
				mMailReadCount = (TextView) v.findViewById(R.id.text_mail_item_read_count);
				mMailBackupReadCount = (TextView) v.findViewById(R.id.text_mail_item_backup_read_count);
				mMailUnread = (ImageView) v.findViewById(R.id.image_mail_item_unread);
				mMailSender = (TextView) v.findViewById(R.id.text_mail_item_sender);
				mMailLocal = (ImageView) v.findViewById(R.id.image_mail_item_local);
				mMailForwarded = (ImageView) v.findViewById(R.id.image_mail_item_forwarded);
				mMailAnswered = (ImageView) v.findViewById(R.id.image_mail_item_answered);
				mMailAtt = (ImageView) v.findViewById(R.id.image_mail_item_att);
				mMailDate = (TextView) v.findViewById(R.id.text_mail_item_date);
				mMailSubject = (TextView) v.findViewById(R.id.text_mail_item_subject);
				mMailFlag = (ImageView) v.findViewById(R.id.image_mail_item_flag);
				mMailSendFailed = (ImageView) v.findViewById(R.id.image_mail_item_send_failed);
				mMailPreview = (TextView) v.findViewById(R.id.text_mail_item_preview);
				mMailSendFailedDetail = (TextView) v.findViewById(R.id.text_mail_item_send_failed_detail);
				mCheckBox = (CheckBox) v.findViewById(R.id.mail_list_checkbox);
				mCheckBoxWrapperLayout = (RelativeLayout) v.findViewById(R.id.mail_list_checkbox_wrapper);
				mAvatarLayout = (RelativeLayout) v.findViewById(R.id.relative_mail_item_avatar);
				mMailContentLayout = (LinearLayout) v.findViewById(R.id.mail_content_ll);
				mSwipeRightLayout = (SwipeRightLayout) v.findViewById(R.id.swipe_wrapper);
				mSwipeLeftMenuLayout = (RelativeLayout) v.findViewById(R.id.swipe_left_menu_ll);
				mSwipeLeftMenuTextView = (TextView) v.findViewById(R.id.swipe_left_menu_tv);
				mSwipeRightMenuLayout_1 = (RelativeLayout) v.findViewById(R.id.swipe_right_menu_1_rl);
				mSwipeRightMenuLayout_2 = (RelativeLayout) v.findViewById(R.id.swipe_right_menu_2_rl);
				mSwipeRightMenuLayout_3 = (RelativeLayout) v.findViewById(R.id.swipe_right_menu_3_rl);
				mSwipeRightMenuTextview_2 = (TextView) v.findViewById(R.id.swipe_right_menu_2_tv);
			}
		}
	}
	
	/**
	 * Highlight colour, read once when the adapter is created.
	 */
	private int mKeywordHighLightColor = LormeRelApplication.getInstance().getResources().getColor(R.color.mc_mail_keyword_highlight);
	/**
	 * Highlights each case-insensitive occurrence of keyword in rawStr. The keyword is quoted, so
	 * characters such as '.' or '*' match literally. Matching runs on a lower-cased copy while
	 * spans go on the original text, and the bounds check skips any match ending past the original
	 * length, since lower-casing can change length. Null or empty rawStr gives an empty string;
	 * for example, "Hello World" with "o" marks offsets 4 and 7.
	 */
	private SpannableString highLightKeyword(String rawStr, String keyword){
    	if(StringUtils.isEmpty(rawStr)){
    		return new SpannableString("");
    	}
    	
    	final Pattern pattern = Pattern.compile(Pattern.quote(keyword.toLowerCase()));
        SpannableString spannableString = new SpannableString(rawStr);
        String rawStrLowerCase = rawStr.toLowerCase();
        Matcher matcher = pattern.matcher(rawStrLowerCase);
        while (matcher.find()) {
            if (matcher.start() >= 0 && matcher.end() <= spannableString.length()) {
                spannableString.setSpan(new ForegroundColorSpan(mKeywordHighLightColor), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }
	
	/**
	 * Turns the stored exception text into a user hint by substring match. One hint covers the
	 * account-not-exist message and another covers EAI_NODATA. Any other text, including null or
	 * empty, gets the generic send-failed hint.
	 */
	private String getSendFailedHint(String exception){
		if (exception != null && exception.length() != 0) {
			if (exception.contains("The email account does not exist")) {
				return mContext.getString(R.string.mc_error_send_mail_account_not_exist);
			} else if (exception.contains("EAI_NODATA")) {
				return mContext.getString(R.string.mc_error_send_mail_connect);
			} else {
				return mContext.getString(R.string.mc_mail_outbox_send_failed);
			}
		} else {
			return mContext.getString(R.string.mc_mail_outbox_send_failed);
		}
	}
	
	
}
