/*
 * Shows the account's contacts in a list with an alphabetical slide bar and, in some modes, a
 * horizontal header strip of common contacts, and lets the user pick recipients into a
 * ChoseAddressView. The arguments written by one of the two factories choose the mode: plain
 * browsing (a tap opens contact info), global search results, or a picking mode used to start a
 * chat, add group members, compose mail or invite users. onCreateView decodes the arguments,
 * builds the views, then the adapters, then seeds any given members. onResume registers this
 * fragment with ContactController and MessagingController and starts a load, and their callbacks
 * fill the adapters. Taps flow through choseContact or addGroupMember into the address view, whose
 * callbacks update the host's count and resize the scroll area. The public action methods read the
 * chosen addresses and call MessagingController, whose listener callbacks report the outcome.
 */
package cn.lormerel.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.Account;
import cn.lormerel.Preferences;
import cn.lormerel.R;
import cn.lormerel.activity.ChattingActivity;
import cn.lormerel.activity.ContactInfoActivity;
import cn.lormerel.adapter.CommonContactsAdapter;
import cn.lormerel.adapter.ContactsPersionAdapter;
import cn.lormerel.adapter.SearchContactsEmailAdapter;
import cn.lormerel.chatting.beans.CGroup;
import cn.lormerel.chatting.beans.CGroupMember;
import cn.lormerel.contacts.beans.ContactAttribute;
import cn.lormerel.controller.ContactController;
import cn.lormerel.controller.ContactListener;
import cn.lormerel.controller.MessagingController;
import cn.lormerel.controller.MessagingListener;
import cn.lormerel.mail.Address;
import cn.lormerel.utils.GlobalTools;
import cn.lormerel.utils.StringUtil;
import cn.lormerel.view.AddressViewCallBack;
import cn.lormerel.view.AddressViewControl;
import cn.lormerel.view.ChoseAddressView;
import cn.lormerel.view.SlideSelectView;
import cn.lormerel.view.hlistview.HListView;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 选择联系人列表
 * 
 */
public class ContactListFragment extends Fragment implements SlideSelectView.SlideSelectListener,
		ContactListener ,AddressViewCallBack{
	
	/**
	 * Used as the page name for the analytics page start and end calls in onResume and onPause.
	 */
	private static final String TAG = "ContactListFragment";
	/**
	 * This key carries the isCreateChattingView flag: both factories write it and decodeArguments
	 * reads it back into isCreateChattingView, which turns on checkboxes and the picking mode.
	 */
	private static String EXTRA_IS_SHOW_CHECK_BOX = "isShowCheckBox";
	private static final String EXTRA_IS_ADD_GROUP_MEMBER = "isAddGroupMembers";
	private static final String EXTRA_IS_COMPOSE_MAIL = "isComposeMail";
	private static String EXTRA_MENBERS = "menbers";
	private static String EXTRA_GROUP_NAME = "groupName";
	private static String EXTRA_SEARCH_KEYWORD = "searchKeyword";
	private static String EXTRA_IS_SEARCH_VIEW = "searchView";
	private static String EXTRA_IS_INVITE_CHAT = "isInviteChat";
	/**
	 * Static, so the value is shared by every instance. 0 means the address rows have not been
	 * measured yet; changeComposeAddressViewHeightByContent computes it once and then caps the
	 * scroll area at it.
	 */
	public static int maxHeightScroll = 0;
	/**
	 * Number of address rows shown before the area scrolls. For example, a 30 px button with 5 px
	 * top and bottom margins gives (30 + 5 + 5) * 4.5 = 180 px as maxHeightScroll.
	 */
	private static final double SHOWCONTENTSCOUNT = 4.5; 
	
	private boolean isCreateChattingView = false;  
	private boolean isSearchView;

	private SlideSelectView letterLv;
	private CommonContactsAdapter commonAdapter;
	private ContactsPersionAdapter contactsListAdapter; // 全部联系人列表
	private ChoseAddressView searchContactsEditView;
	private RelativeLayout layoutContat;
	private RelativeLayout layoutCommContact;
	private FrameLayout slideFrameLayout;
	private ListView mListView;
	private HListView mHListView;
	private TextView slideSelectResult;
	private TextView emptyView;
	/**
	 * Only used in search mode, where setSearchView passes it to the global search.
	 */
	private String mKeyWord;
	/**
	 * Set by highLightKeyWord and reused by onRemoveContactsCallBack when the last address is
	 * removed.
	 */
	private String editTextHit;
	private LinearLayout searchContactsLayout;

	private ContactController controller;
	private MessagingController messagingController;
	private Preferences mPreferences;
	private Account mAccount;
	/**
	 * Swapped into mListView by onSearch when a typed search matches no contacts, so the user can
	 * pick the typed text as a raw email address.
	 */
	private SearchContactsEmailAdapter searchContactsEmailAdapter ;  //搜索联系人列表
	private FragmentActivity mActivity;
	private List<Address> mAddresses;
	private LayoutInflater mInflater;

	private ContactListFragmentListener mContactListFragmentListener;
	/**
	 * Existing group members passed in the arguments. In add-member and compose modes they cannot
	 * be unchecked, and onAddGroupMembers rejects typed text equal to one of their emails.
	 */
	private List<CGroupMember> mMembers;
	private String groupName;
	private boolean isAddGroupMembers = false;
	private boolean isComposeMail = false;
	/**
	 * Makes loadAllContactForViewFinished sync remote user info only on the first full load.
	 * addContactFinish sets it back to true when it gets an empty list.
	 */
	private boolean isFirstReflash = true;
	
	/**
	 * Not cancelable, so it stays up while group creation, a direct chat or an invitation is
	 * pending; the listener callbacks dismiss it.
	 */
	private ProgressDialog dialog;
	
	/**
	 * 自定义监听
	 * 
	 */
	public interface ContactListFragmentListener {
		/**
		 * Called with the current number of chosen addresses after each add or remove.
		 */
		void updateChoseCount(int size);

		/**
		 * Called with the number of results from a global contact search.
		 */
		void updateContactSearchReasut(int size);
	}

	/**
	 * The search factory sets only the checkbox, keyword and search flags, so the add-member,
	 * compose and invite flags read back as false and mMembers as null.
	 */
	public static ContactListFragment newInstance(String keyWord, boolean isSearchView, boolean isCreateChattingView) {
		ContactListFragment fragment = new ContactListFragment();
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_IS_SHOW_CHECK_BOX, isCreateChattingView);
		args.putString(EXTRA_SEARCH_KEYWORD, keyWord);
		args.putBoolean(EXTRA_IS_SEARCH_VIEW, isSearchView);
		fragment.setArguments(args);
		return fragment;
	}

	public static ContactListFragment newInstance(boolean isShowCheckBox,
			List<CGroupMember> memebers, String groupName,boolean isAddGroupMembers,boolean isComposeMail,boolean isInviteChat) {
		ContactListFragment fragment = new ContactListFragment();
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_IS_SHOW_CHECK_BOX, isShowCheckBox);
		args.putBoolean(EXTRA_IS_ADD_GROUP_MEMBER, isAddGroupMembers);
		args.putBoolean(EXTRA_IS_COMPOSE_MAIL, isComposeMail);
		// The cast means the caller must pass a Serializable list such as ArrayList, otherwise a
		// ClassCastException is thrown here.
		args.putSerializable(EXTRA_MENBERS, (Serializable) memebers);
		args.putString(EXTRA_GROUP_NAME, groupName);
		args.putBoolean(EXTRA_IS_INVITE_CHAT, isInviteChat);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = getActivity();
		try {
			// The host activity must implement the listener. The cast failure is rethrown with the
			// host's class name in the message.
			mContactListFragmentListener = (ContactListFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass()
					+ " must implement ContactListFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mInflater = inflater;
		View mView = inflater.inflate(R.layout.fragment_tab_contact_list, null);
		// The order matters: initSearchEditView reads isCreateChattingView from the arguments;
		// initData needs the list views and the address view from initView; addAddresses needs the
		// adapter made in initData; initListener needs letterLv and mListView.
		decodeArguments();
		// 初始化view
		initView(mView);
		// 初始化数据
		initData();	
		addAddresses();
		// 设置listener
		initListener();
		return mView;
	}

	/** 头部头像 一个Grid形式的Listview。*/
	private void initCommHList(){

		View commHListView = mInflater.inflate(R.layout.fragment_contact_person_comm_list_new, null);
		// The header is added as not selectable and before initData sets the list adapter, since
		// older platform versions require header views to be added before setAdapter. Positions
		// reported by mListView therefore include the header count.
		mListView.addHeaderView(commHListView, null, false);
		mHListView = (HListView) commHListView.findViewById(R.id.mHListView);
		layoutCommContact= (RelativeLayout) commHListView.findViewById(R.id.layout_comm_contact);
	}
	private void initListener() {
		// 字母条监听
		letterLv.setSlideSelectListener(this);

		// 点击单个联系人条目 事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In browse mode a tap opens the contact's info screen.
				if (!isCreateChattingView) {
					// Example: with one header view, a tap at position 3 opens item 2 of
					// getAllContactsInList.
					if (mListView.getHeaderViewsCount() > 0) {   //这个判断以为着 头部有东西。
						position = position
								- mListView.getHeaderViewsCount();
					}
					ContactInfoActivity.actionView(mActivity, mAccount,
							(ContactAttribute) contactsListAdapter
									.getAllContactsInList().get(position));
				}else{
					// Add-member and compose modes subtract the header offset here before calling
					// addGroupMember. choseContact instead gets the raw position and handles the
					// offset itself.
					if(isAddGroupMembers | isComposeMail){
						if (mListView.getHeaderViewsCount() > 0) {   //这个判断以为着 头部有东西。
							position = position
									- mListView.getHeaderViewsCount();
						}
						addGroupMember(view, position);
					}else{
						choseContact(parent,null,view,position);
					}
				}
			}
		});
	}
	/**
	 * Branches on which adapter the list is showing. Because a header view exists, mListView wraps
	 * its adapter in HeaderViewListAdapter, which the cast relies on.
	 */
	private void addGroupMember(View view,int position) {
		if (((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter() instanceof SearchContactsEmailAdapter) {   //不是通讯录列表。
			// A tap on an email suggestion toggles it: an address already in the view is removed,
			// otherwise it is validated and added.
			String email = searchContactsEmailAdapter.getItem(position).toString();
			if (searchContactsEditView.isDuplicateAddress(email)) {
				searchContactsEditView.removeContacts(email);
			} else {
				int index = email.indexOf("@");
				String userName = email.substring(0, index);
				if (StringUtil.isEmailAllValid(email)) {
					ContactAttribute contactAttribute = new ContactAttribute();
					contactAttribute.setEmail(email);
					contactAttribute.setNickName(userName);
					ArrayList<ContactAttribute> contactAttributes = new ArrayList<ContactAttribute>();
					contactAttributes.add(contactAttribute);
					searchContactsEditView
							.addContacts(changeAddresssByContacts(contactAttributes));
				} else {
					Toast toast = Toast.makeText(mActivity,
							R.string.message_compose_error_wrong_recipients,
							Toast.LENGTH_LONG);
					toast.show();
					// Returns without swapping the contacts adapter back, so the suggestion list
					// stays visible for another try.
					return;
				}
			}
			// After a toggle the list goes back from the suggestion list to the contacts list.
			mListView.setAdapter(contactsListAdapter);
			contactsListAdapter.notifyDataSetChanged();
		}else{
			ContactAttribute contactAttribute = contactsListAdapter.getItem(position);
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.muliple_select_user_item_cb);
			// A checked box means this tap deselects the contact.
			if (checkBox.isChecked()) {
				String personAddress = ((ContactAttribute) contactsListAdapter.getAllContactsInList().get(position)).getEmail();
				if (mMembers!=null&&mMembers.size()>0) {
					for (CGroupMember member:mMembers) {
						if (member.getEmail().equals(personAddress)) {
							// Existing group members cannot be deselected: the method returns
							// early and the checkbox stays checked.
							return ;
						}	
					}
				}
				// The selected set, the checkbox and the address view are updated together so the
				// three stay in step.
				contactsListAdapter.getSelectedContacts().remove(contactsListAdapter.getAllContactsInList().get(position));
				checkBox.setChecked(false);   
				searchContactsEditView.removeContacts(contactAttribute.getEmail());   //从联系人列表里移除
			} else {
				contactsListAdapter.getSelectedContacts().add((ContactAttribute)contactsListAdapter.getAllContactsInList().get(position));
				checkBox.setChecked(true);   //选择了以后
				ArrayList<ContactAttribute> contactAttributes=new ArrayList<ContactAttribute>();
				contactAttributes.add(contactAttribute);
				searchContactsEditView.addContacts(changeAddresssByContacts(contactAttributes));
			}
			contactsListAdapter.notifyDataSetChanged();
			changeComposeAddressViewHeightByContent();	
		}
	}

	/**
	 * 改变联系人勾选状态
	 * @param checkBox
	 * @param position
	 */
	public void changeContactCheckBoxStatus(CheckBox checkBox,int position, ContactAttribute contactAttribute, AdapterView<?> parent, cn.lormerel.view.hlistview.AdapterView<?> commParent) {
		// parent is set for taps on the main list and commParent for taps on the common-contacts
		// strip. Only main-list positions carry the header offset.
		if (checkBox.isChecked()) {   //取消了
			if (parent!=null) {
				if (mListView.getHeaderViewsCount() > 0) {   //这个判断以为着 头部有东西。
					position = position - mListView.getHeaderViewsCount();
				}
			}
			contactsListAdapter.getSelectedContacts().remove(parent != null ? contactsListAdapter.getAllContactsInList().get(position) : commonAdapter.getData().get(position));
			checkBox.setChecked(false);
			commonAdapter.notifyDataSetChanged();
			searchContactsEditView.removeContacts(contactAttribute.getEmail());   //从联系人列表里移除
		} else {
			if (parent!=null) {
				switch (parent.getId()) {
					case R.id.lv_view_muliple_select_user:
						// In the select branch the header count is subtracted without the zero
						// check used in the deselect branch.
						position = position - mListView.getHeaderViewsCount();
						contactsListAdapter.getSelectedContacts().add((ContactAttribute)contactsListAdapter.getAllContactsInList().get(position));
						break;
					default:
						break;
				}
			}else if(commParent!=null){
				switch (commParent.getId()) {
				case R.id.mHListView:
					// A common-contact tap adds the object from commonAdapter. The unselect branch
					// removes commonAdapter's item at the same position, so the toggle round-trips.
					contactsListAdapter.getSelectedContacts().add((ContactAttribute)commonAdapter.getData().get(position));
					break;
				default:
					break;
				}
			}
			checkBox.setChecked(true);
			// The single contact is wrapped in a list so the shared converter can be used.
			ArrayList<ContactAttribute> contactAttributes=new ArrayList<ContactAttribute>();
			contactAttributes.add(contactAttribute);
			searchContactsEditView.addContacts(changeAddresssByContacts(contactAttributes));
		}
	}
	/**
	 * 将ContactAttribute转化为可用于聊天的address
	 * @param changeAddresssByContacts
	 * @return
	 */
	public static Address[] changeAddresssByContacts(ArrayList<ContactAttribute> changeAddresssByContacts) {
		// Returns null for a null list. Otherwise each contact becomes an Address with its email
		// and a personal name that falls back to the nickname: for example, a null name and
		// nickname "ann" give personal "ann".
		Address address[] = null;
		if (changeAddresssByContacts==null) {
			return address;
		}
		address = new Address[changeAddresssByContacts.size()];
		for (int i = 0; i < changeAddresssByContacts.size(); i++) {
			ContactAttribute contactAttribute=changeAddresssByContacts.get(i);
			Address address2=new Address("");
			address2.setAddress(contactAttribute.getEmail());
			String name=contactAttribute.getName();
			if (name==null) {
				name=contactAttribute.getNickName();
			}	
			address2.setPersonal(name);
			address[i]=address2;	
		}				
		return address;
	}
	   /**
	    * 添加联系人后，拖动scrollview的位置
	    */
	   protected void changeComposeAddressViewHeightByContent() {
				   // Runs on a background thread and sleeps 100 ms so the address view can lay out
				   // the changed chip before it is measured, then does the measuring on the UI
				   // thread.
				   new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AddressViewControl control = searchContactsEditView
										.getAddressViewControl();
								if (control.isClickable()) {
									control.setClickable(false);
								}
								// 如果是scrollview则重新设置scrollview的高度
								if (control.getHeight() < maxHeightScroll) {
									LinearLayout.LayoutParams paramsScroLayout = (LinearLayout.LayoutParams) searchScroll
											.getLayoutParams();
									if (paramsScroLayout.height != LinearLayout.LayoutParams.WRAP_CONTENT) {
										paramsScroLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
										searchScroll.setLayoutParams(paramsScroLayout);
										searchScroll.invalidate();
									}
								}

								// When the cap is unknown or has been reached, the first Button
								// child (an address chip) is used. With a known cap the scroll
								// area is pinned to it; with no cap the cap is computed from that
								// button's height and margins. The area then scrolls to the bottom
								// so the newest address is visible.
								if (maxHeightScroll == 0
										|| control.getHeight() >= maxHeightScroll) {

									for (int i = 0; i < control.getChildCount(); i++) {
										if (control.getChildAt(i) instanceof Button) {
											LinearLayout.LayoutParams paramsScroLayout = (LinearLayout.LayoutParams) searchScroll
													.getLayoutParams();
											if (maxHeightScroll!=0&&paramsScroLayout.height != maxHeightScroll) {
												paramsScroLayout.height = maxHeightScroll;
												searchScroll.setLayoutParams(paramsScroLayout);
												searchScroll.invalidate();
											}else if (maxHeightScroll == 0) {
												Button button = (Button) control.getChildAt(i);
												RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button
														.getLayoutParams();
												int margintop = GlobalTools.dip2px(
														mActivity, control.PADDING[1]);
												int marginBottom = GlobalTools.dip2px(
														mActivity, control.PADDING[3]);
												// Example: button height 40 px and margins of 6 px
												// each give (40 + 6 + 6) * 4.5 = 234 px.
												maxHeightScroll = (int) ((params.height + margintop + marginBottom) * SHOWCONTENTSCOUNT);
											}
											searchScroll.fullScroll(ScrollView.FOCUS_DOWN);
											break;
										}

									}
								}
							}
						});						
					}
		               
			          }).start();

	   }

	/**
	 * Add-member and compose modes give mMembers to the adapter. The other modes pre-fill the
	 * address view with each member as an Address of email and nickname.
	 */
	private void addAddresses() {
		if (isAddGroupMembers|isComposeMail) {
			contactsListAdapter.setmMembers(mMembers);
		}else{
			mAddresses = new ArrayList<Address>();
			if (mMembers != null && mMembers.size() > 0) {
				for (CGroupMember member : mMembers) {
					Address address = new Address(member.getEmail(), member.getNickName());
					mAddresses.add(address);  //返回了包含这群人的一个list
				}
			}
			if (mAddresses != null && !mAddresses.isEmpty()) {
				searchContactsEditView.addContacts(mAddresses.toArray(new Address[0]));

			}
		}

	}
	/** 获取联系人数据。 和消息方面的数据、 */
	private void initData() {
		// Registers both listeners and takes the default account, which setSearchView and every
		// listener account check compare against.
		messagingController = MessagingController.getInstance(getActivity().getApplication());
		mPreferences = Preferences.getPreferences(mActivity);
		controller = ContactController.getInstance(mActivity);
		controller.addListener(this);
		messagingController.addListener(listener);
		mAccount = mPreferences.getDefaultAccount();
		if (isCreateChattingView) {
			contactsListAdapter = new ContactsPersionAdapter(mActivity,
					searchContactsEditView);
			// In picking mode the common-contacts adapter gets the main adapter's selected set and
			// the address view, so taps in the header strip and in the list work on the same
			// selection.
			commonAdapter = new CommonContactsAdapter(mActivity,isCreateChattingView, contactsListAdapter.getSelectedContacts(), searchContactsEditView, null);
		} else {
			contactsListAdapter = new ContactsPersionAdapter(mActivity,null);
			commonAdapter = new CommonContactsAdapter(mActivity,isCreateChattingView);
		}
			// Checkboxes are shown only in picking mode; seleteContact uses this flag to decide
			// between toggling and checking for duplicates.
			contactsListAdapter.setShowCheckbox(isCreateChattingView);
		mListView.setAdapter(contactsListAdapter);
		mHListView.setAdapter(commonAdapter);
		ArrayList<String> arrayAccounts = new ArrayList<String>();
		// The suggestion adapter starts empty; onSearch filters it with the typed text.
		searchContactsEmailAdapter = new SearchContactsEmailAdapter(mActivity, arrayAccounts);
	}
	private void hideView(View hideView) {
		hideView.setVisibility(View.GONE);
		// postInvalidate may be called from any thread, but setVisibility still needs the UI
		// thread, so callers stay on it.
		hideView.forceLayout();
		hideView.postInvalidate();
	}

	/** 解析属性。 */
	private void decodeArguments() {
		// Requires the fragment to be created through a newInstance factory; otherwise
		// getArguments is null.
		Bundle args = getArguments();
		// Missing booleans read as false and missing strings or serializables as null.
		isCreateChattingView = args.getBoolean(EXTRA_IS_SHOW_CHECK_BOX);
		isAddGroupMembers = args.getBoolean(EXTRA_IS_ADD_GROUP_MEMBER);
		isComposeMail = args.getBoolean(EXTRA_IS_COMPOSE_MAIL);
		isSearchView = args.getBoolean(EXTRA_IS_SEARCH_VIEW);
		mKeyWord = args.getString(EXTRA_SEARCH_KEYWORD);
		mMembers = (List<CGroupMember>) args.getSerializable(EXTRA_MENBERS);
		groupName = args.getString(EXTRA_GROUP_NAME);

	}
	 private void initView(View view) {
		 dialog= new ProgressDialog(mActivity);
		 dialog.setCancelable(false);
		mListView = (ListView) view
				.findViewById(R.id.lv_view_muliple_select_user); // 联系人列表
		letterLv = (SlideSelectView) view
				.findViewById(R.id.llv_view_muliple_select_user); // 联系人字母列表
		slideSelectResult = (TextView) view.findViewById(R.id.slide_select_result);
		slideFrameLayout = (FrameLayout) view.findViewById(R.id.slide_frameLayout);
		searchResult = (TextView) view.findViewById(R.id.search_result_no_data); // 搜索无结果时的提示
		// Must follow the mListView lookup because it adds a header view to that list.
		initCommHList();
		// Taps on the common-contacts strip: browse mode opens contact info, other modes go to
		// choseContact with commParent. Strip positions have no header offset.
		mHListView.setOnItemClickListener(new cn.lormerel.view.hlistview.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(cn.lormerel.view.hlistview.AdapterView<?> parent, View view, int position, long id) {
				if (!isCreateChattingView) {
					ContactInfoActivity.actionView(
							mActivity,
							mAccount,
							(ContactAttribute) commonAdapter
									.getData().get(
											position));
				}else{
					choseContact(null,parent,view,position);
				}
		
			}	
		});
		initSearchEditView(view);	
		
	}

	/**
	 * 选中或取消联系人
	 * @param parent
	 * @param commParent
	 * @param view
	 * @param position
	 */
	public void choseContact(AdapterView<?> parent, cn.lormerel.view.hlistview.AdapterView<?> commParent, View view, int position) {
		// When the list is showing email suggestions, the tapped text is toggled as a raw address.
		// Otherwise the tap is routed by the id of the view that was tapped.
		if (((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter() instanceof SearchContactsEmailAdapter) { // 搜索联系人时显示的邮箱地址列表
            int currentPosition = position;
			if (mListView.getHeaderViewsCount() > 0) {   //这个判断以为着 头部有东西。
				// Example: with one header view, position 1 maps to suggestion 0.
				currentPosition = position - mListView.getHeaderViewsCount();
			}
			String email = searchContactsEmailAdapter.getItem(currentPosition).toString();
			if (searchContactsEditView.isDuplicateAddress(email)) {
				searchContactsEditView.removeContacts(email);
			} else {
				int index = email.indexOf("@");
				String userName = email.substring(0, index);
				if (StringUtil.isEmailAllValid(email)) {
					ContactAttribute contactAttribute = new ContactAttribute();
					contactAttribute.setEmail(email);
					contactAttribute.setNickName(userName);
					ArrayList<ContactAttribute> contactAttributes = new ArrayList<ContactAttribute>();
					contactAttributes.add(contactAttribute);
					searchContactsEditView
							.addContacts(changeAddresssByContacts(contactAttributes));
				} else {
					Toast toast = Toast.makeText(mActivity,
							R.string.message_compose_error_wrong_recipients,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}else if (parent!=null) {
			switch (parent.getId()) {
				case R.id.lv_view_muliple_select_user:  //general contacts list view
					// The raw position is passed on: seleteContact reads through the
					// header-wrapped adapter, whose getItem counts the header, and
					// changeContactCheckBoxStatus subtracts the offset itself.
					seleteContact(parent, null, view, position);
					break;
				default:
					break;
			}
		}else if (commParent!=null) {
			switch (commParent.getId()) {
				case R.id.mHListView:  // common contacts horizontal listview
					seleteContact(null, commParent, view, position);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * 选中或取消联系人
	 * @param parent
	 * @param commParent
	 * @param view
	 * @param position
	 */
	private void seleteContact(AdapterView<?> parent, cn.lormerel.view.hlistview.AdapterView<?> commParent, View view,int position) {
		// Reads the contact from whichever list was tapped. In picking mode the checkbox is
		// toggled directly; otherwise an address already in the view is refused with a toast.
		ContactAttribute contactAttribute = null;
		if (parent!=null) {
			contactAttribute = (ContactAttribute) mListView.getAdapter().getItem(position);
		}else if(commParent != null){
			contactAttribute = (ContactAttribute) mHListView.getAdapter().getItem(position);
		}
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.muliple_select_user_item_cb);
		if (contactsListAdapter.isShowCheckbox()&& commonAdapter.isShowCheckbox()) {
			if (parent!=null) {
				changeContactCheckBoxStatus(checkBox, position,contactAttribute,parent,null);
			}else if(commParent!=null){
				changeContactCheckBoxStatus(checkBox, position,contactAttribute,null,commParent);		
			}
		} else {
			if (searchContactsEditView.isDuplicateAddress(contactAttribute.getEmail())) {
				Toast.makeText(mActivity, R.string.message_compose_contact_repeat, Toast.LENGTH_LONG).show();
			}else {
				if (parent!=null) {
					changeContactCheckBoxStatus(checkBox, position,contactAttribute,parent,null);
				}else if(commParent!=null){
					changeContactCheckBoxStatus(checkBox, position,contactAttribute,null,commParent);		
				}
			}
		}
		// Runs after both branches, so the scroll area is resized even when nothing changed.
		changeComposeAddressViewHeightByContent();
	}

	private ScrollView searchScroll;
	private TextView searchResult;
	/**
	 * 初始化搜索框
	 */
	private void initSearchEditView(View view) {
		searchScroll = (ScrollView) view.findViewById(R.id.address_view_scroll);
		searchContactsLayout = (LinearLayout) view.findViewById(R.id.layout_view_contacts_search);		//搜索框整个一个layout
		searchContactsEditView = (ChoseAddressView) view.findViewById(R.id.cview_contacts_search);   //一个搜索框，addressView;
		layoutContat = (RelativeLayout) view .findViewById(R.id.layout_contat);  // 全部联系人
		emptyView = (TextView) view.findViewById(R.id.txt_view_no_data);   // 无数据提示
		
		// The search layout is made visible and focusable only in picking mode; otherwise it keeps
		// its layout visibility.
		if (isCreateChattingView) {
			searchContactsLayout.setVisibility(View.VISIBLE);
			searchContactsEditView.setFocusable(true);
			searchContactsEditView.setFocusableInTouchMode(true);
		}
		// Passing this as the callback routes typing, add and remove events from the address view
		// to onTextWatcherCallBack, onAddContactsCallBack and onRemoveContactsCallBack.
		searchContactsEditView.init(ChoseAddressView.AddressType.TO, "", this,true);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The colored hint is shown only while no address has been chosen.
		if (isCreateChattingView && (searchContactsEditView.getAddresses() == null || searchContactsEditView.getAddresses().size() <=0)) {
			highLightKeyWord(searchContactsEditView.getAutoCompleteTextView(),getResources().getString(R.string.message_compose_edittext_tips_2));
		}

		// Each listener is removed before it is added, because initData already registered them
		// before the first onResume and onPause removes them again.
		controller.removeListener(this);
		controller.addListener(this);
		messagingController.removeListener(listener);
		messagingController.addListener(listener);
		// Starts a fresh load on every resume; the results arrive in the listener callbacks.
		setSearchView();
		MobclickAgent.onPageStart(TAG); 
	}
	private void setSearchView() {
		// Add-member and compose modes hide the strip and load all contacts. Picking mode shows
		// the strip, re-reads the default account and loads all contacts. Search mode hides the
		// strip and runs the global search with the keyword. Browse mode shows the strip and loads
		// all contacts.
		if (isAddGroupMembers | isComposeMail) {
			hideView(layoutCommContact);
			controller.loadAllContactForView(mAccount, this);
		} 
		else {
			if (isCreateChattingView) {
				layoutCommContact.setVisibility(View.VISIBLE);
				mAccount = Preferences.getPreferences(mActivity)
						.getDefaultAccount();
				controller.loadAllContactForView(mAccount, this);
			} else if (isSearchView) {
				hideView(layoutCommContact);
					messagingController.searchGlobalData(mAccount, mKeyWord,
							"contant");
			
			} else {
				layoutCommContact.setVisibility(View.VISIBLE);
				controller.loadAllContactForView(mAccount, this);
			}
		}
	}

	/**
	 * 高亮来设置的字体
	 * @param textView
	 * @param k
	 */
	private void highLightKeyWord(TextView textView,String k){
		editTextHit = getResources().getString(
				R.string.message_compose_edittext_tips);
		// k is compiled as a regular expression, so regex characters in the resource string act as
		// patterns. Each match in the hint is colored, e.g. k "email" in a hint "Enter name or
		// email" colors just that word.
		Pattern mPattern = Pattern.compile(k);
		SpannableString span = new SpannableString(editTextHit);
		Matcher matcher = mPattern.matcher(editTextHit);
		while (matcher.find()) {
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.message_op_bg)), matcher.start(), matcher.end(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			    }
		textView.setHint(span);
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are removed here and added again in onResume.
		controller.removeListener(this);
		messagingController.removeListener(listener);
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// The chosen addresses and typed text are cleared before the view goes away, and the
		// dialog is dismissed so its window does not outlive the view.
		searchContactsEditView.getAddresses().clear();
		searchContactsEditView.getAutoCompleteTextView().setText("");

		super.onDestroyView();
		messagingController.removeListener(listener);
		controller.removeListener(this);
		dialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * 列表滚动监听
	 */
	@Override
	public void onSlideSelectedChanged(String content, int index) {
		// The adapter looks up the first character of the slid letter, or null for empty content.
		// It returns -2 for the top of the list and -1 when there is no match.
		slideSelectResult.setText(content);
		Character c = null;
		if (content != null && content.length() > 0) {
			c = content.charAt(0);
		}
		int position = contactsListAdapter.getPosition(c);
		// -2 和 -1 为适配器返回的特殊位置
		if (position == -2) {
			// 此处的layoutCommContact的高度要在布局显示出来后才能正确获取高度
			int firY = contactsListAdapter.getTagHeight() + layoutCommContact.getMeasuredHeight();
			// Position 0 is the header, so a negative-free offset of tag height plus strip height
			// scrolls to the top.
			mListView.setSelectionFromTop(0, firY);
		} else if (position != -1) {
			// 相对可见的第一个的Item
			View listItem = mListView.getAdapter().getView(position, null,
					mListView);
			listItem.measure(0, 0);
			int firY = 0;
			// The picking and search modes offset by the search layout height. Browse mode uses a
			// negative offset: e.g. tag 30 px, strip 120 px and 50 dp = 100 px give -(30 + 120 -
			// 100) = -50.
			if(isAddGroupMembers|isComposeMail|isSearchView|isCreateChattingView){   //direct walk to the item.
				firY = searchContactsLayout.getHeight()- (listItem.getMeasuredHeight()+ layoutCommContact.getMeasuredHeight()+contactsListAdapter.getTagHeight());
			}else {
				firY = -(contactsListAdapter.getTagHeight()+ layoutCommContact.getMeasuredHeight()- GlobalTools.dip2px(mActivity, 50));//50:base item height
		
			}
			mListView.setSelectionFromTop(position, firY);

		}
	}
	/**
	 * slideSelectLayout control is show or hide
	 */
	@Override
	public void onSlideSelectStateChanged(boolean isSelecting) {
		// The letter overlay is shown while sliding starts; any other call hides it.
		if (isSelecting && slideFrameLayout.getVisibility() == View.GONE) {
			slideFrameLayout.setVisibility(View.VISIBLE);
			slideSelectResult.setText(slideSelectResult.getText());
		}else {
			slideFrameLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Messaging listener
	 */
	private MessagingListener listener = new MessagingListener() {
		

		@Override
		public void globalContantSearchSuccess(Account account,final List<ContactAttribute> contactAttribute) {
			if (account.getUuid().equals(mAccount.getUuid())) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mContactListFragmentListener
								.updateContactSearchReasut(contactAttribute
										.size());
						contactsListAdapter.setContacts(null, contactAttribute);
						// An empty result in search mode hides the contact layout and shows the
						// no-result text. getString is guarded by isAdded because the fragment may
						// already be detached when the post runs.
						if (contactAttribute.size() <= 0&&isSearchView) {
							searchResult.setVisibility(View.VISIBLE);
							hideView(layoutContat);
							if (isAdded()) {
								searchResult.setText(getString(R.string.search_no_result));	
							}
						}
					}
				});

			}
		}

		@Override
		public void createGroupSuccess(String accountUuid, final CGroup cGroup) {
			if (mAccount.getUuid().equals(accountUuid)&&isCreateChattingView) {
				mActivity.runOnUiThread(new Runnable() {							
					@Override
					public void run() {
						if (isAdded()) {
							Toast.makeText(getActivity(), mActivity.getString(R.string.create_group_success), Toast.LENGTH_SHORT).show();	
						}
						// After a group is created, its chat is opened, the progress dialog is
						// closed and the host activity finishes.
						ChattingActivity.actionCreateGroupSuccess(getActivity(), cGroup, mAccount);
						dialog.hide();
						dialog.dismiss();
						mActivity.finish();
					}
				});
			
			}
		}

		@Override
		public void createGroupFail(final String accountUuid) {
			if (mAccount.getUuid().equals(accountUuid)&&isCreateChattingView) {
				mActivity.runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						if (isAdded()) {
							Toast.makeText(getActivity(), mActivity.getString(R.string.create_group_fail), Toast.LENGTH_SHORT).show();	

						}
						// A failure only hides the dialog, so the chosen addresses remain for a
						// retry.
						dialog.hide();
					}
				});
			}
		}

		@Override
		public void addGroupMemberSuccess(Account account, final String cGroupUid, List<CGroupMember> cGroupMembers) {
			if (mAccount.getUuid().equals(account.getUuid())&&isCreateChattingView) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (isAdded()) {
							Toast.makeText(getActivity(), mActivity.getResources().getString(R.string.add_group_member_success), Toast.LENGTH_SHORT).show();
						}
						
						// Refreshes the local member list of that group before closing the host.
						messagingController.listLocalCGroupMember(mAccount, cGroupUid, null);
						mActivity.finish();
					}
				});
			}
	
		}

		@Override
		public void addGroupMemberFailed(Account account,List<CGroupMember> cGroupMembers) {
			if (mAccount.getUuid().equals(account.getUuid())&&isCreateChattingView) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (isAdded()) {
							Toast.makeText(getActivity(), getString(R.string.add_group_member_fail), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

		}

		@Override
		public void addContactFinish(Account account,List<ContactAttribute> cAttributes) {
			if (mAccount != null && account != null
					&& mAccount.getUuid().equals(account.getUuid())) {
				// A new contact triggers a full reload. A non-empty list of added contacts is
				// synced remotely now, while an empty one makes the next full load do the sync.
				controller.loadAllContactForView(account, ContactListFragment.this);
				if (cAttributes!=null) {
					if (cAttributes.size()>0) {
						messagingController.syncRemoteUserInfo(account, cAttributes, listener);
					}else{
						isFirstReflash = true;
					}
				}
			}
		}

		@Override
		public void inviteActionUsersSuccess(Account account) {
			if (mAccount.getUuid().equals(account.getUuid())&& isCreateChattingView) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (isAdded()) {
							Toast.makeText(getActivity(),R.string.invite_contacts_success, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
							getActivity().finish();
						
						}
					}
				});
			}
		}

		@Override
		public void inviteActionUsersFailed(Account account) {
			if (mAccount.getUuid().equals(account.getUuid())&&isCreateChattingView) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (isAdded()) {
							Toast.makeText(getActivity(),R.string.invite_contacts_fail, Toast.LENGTH_SHORT).show();
							dialog.dismiss();	
						}
					}
				});
			}

		}

		

	};
	/**
	 * Created when the fragment is constructed, so it posts to that thread's Looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void loadAllContactForViewStarted(Account account) {

	}

	@Override
	public void loadAllContactForViewFinished(Account account,
			List<ContactAttribute> allcontacts) {
		// Only browse mode loads the common contacts for the header strip and shows the full
		// contact layout.
		if (!isSearchView&&!isCreateChattingView) {
			controller.loadCommonContactForView(mAccount, this);   //加载常用联系人。  显示在头部。
			layoutContat.setVisibility(View.VISIBLE);	
		}
			contactsListAdapter.setContacts(null, allcontacts);
		// The first full load also fetches remote user info for every loaded contact.
		if (isFirstReflash) {
			isFirstReflash = false;
			messagingController.syncRemoteUserInfo(account, allcontacts, listener);
		}
	}

	@Override
	public void loadAllContactForViewFailed(Account account) {

	}

	@Override
	public void loadCommonContactForViewStarted(Account account) {
	}

	@Override
	public void loadCommonContactForViewFinished(Account account,
			List<ContactAttribute> commonContacts) {
		commonAdapter.setData(commonContacts);   //设置通用联系人。  拿到通用联系人集合之后。
		// The main adapter is notified as well, since the header strip is shown inside mListView.
		contactsListAdapter.notifyDataSetChanged();
	}

	@Override
	public void loadCommonContactForViewFailed(Account account) {

	}

	@Override
	public void onTextWatcherCallBack(String s) {
		// Only picking mode reacts to typing. Empty text restores the letter-sorted list and
		// scrolls just past the header; other text starts a search whose results come back through
		// onSearch.
		if (isCreateChattingView) {
			if (StringUtil.isEmpty(s)) {
				List<ContactAttribute> commonContactsArrayList = controller
						.getLetterSortContacts();
				contactsListAdapter.setContacts(null, commonContactsArrayList);
				mListView.setSelection(mListView.getHeaderViewsCount());
				if (commonContactsArrayList != null
						&& commonContactsArrayList.size() != 0) {
					// Both branches put the contacts adapter back, replacing a suggestion list if
					// one was shown; they differ only in the empty view.
					mListView.setAdapter(contactsListAdapter);
					emptyView.setVisibility(View.GONE);
				} else {
					mListView.setAdapter(contactsListAdapter);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				controller.search(s);
			}			
		}	
	}

	@Override
	public void onSearch(List<ContactAttribute> results) {
		if (isCreateChattingView) {
			contactsListAdapter.setSearchResults(results);	
			if (mListView.getHeaderViewsCount() > 0) {   //这个判断以为着 头部有东西。
				mListView.setSelection(mListView.getHeaderViewsCount());
			}
			// With no matches, the list shows email suggestions filtered by the typed text and the
			// letter bar is hidden. With matches, the contacts adapter and the letter bar come
			// back. The strip is hidden in both cases.
			if (results.size() == 0) {
				if (!(((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter() instanceof SearchContactsEmailAdapter)) {
					mListView.setAdapter(searchContactsEmailAdapter);				
				}
				searchContactsEmailAdapter.performFiltering(searchContactsEditView.getAutoCompleteTextView().getText().toString());
				if (letterLv.getVisibility() == View.VISIBLE) {
					letterLv.setVisibility(View.GONE);					
				}
			} else {
				if (((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter() instanceof SearchContactsEmailAdapter) {
					mListView.setAdapter(contactsListAdapter);	
				}
				if (letterLv.getVisibility() == View.GONE) {
					letterLv.setVisibility(View.VISIBLE);
				}
			}
			if (layoutCommContact.getVisibility() == View.VISIBLE) {
				hideView(layoutCommContact);
			}
		}
	}

	@Override
	public void onRemoveContactsCallBack(boolean isListValue) {
		contactsListAdapter.notifyDataSetChanged();
		commonAdapter.notifyDataSetChanged();
		// Once the last address is removed, the plain hint is set and then recolored.
		if (searchContactsEditView.getAddresses().size() == 0) {
			searchContactsEditView.getAutoCompleteTextView().setHint(editTextHit);
			highLightKeyWord(searchContactsEditView.getAutoCompleteTextView(),getResources().getString(R.string.message_compose_edittext_tips_2));
		}
		mContactListFragmentListener.updateChoseCount(searchContactsEditView.getAddresses().size());
		changeComposeAddressViewHeightByContent();
	}

	@Override
	public void onAddContactsCallBack(Address[] addresses) {
		contactsListAdapter.notifyDataSetChanged();
		commonAdapter.notifyDataSetChanged();
		mContactListFragmentListener.updateChoseCount(searchContactsEditView.getAddresses().size());
		changeComposeAddressViewHeightByContent();
	}

	@Override
	public void onActiveChanged(ChoseAddressView view, boolean hasFocus) {

	}

	@Override
	public void onNameClicked(ChoseAddressView addressView) {

	}

	@Override
	public void onViewClicked(ChoseAddressView addressView) {

	}

	@Override
	public void onAddClicked(ChoseAddressView addressView) {

	}

	@Override
	public void onSelectedAction(int actionType) {

	}

	/**
	 * Adds the typed text as a final address and then starts a chat: exactly one address opens a
	 * direct chat, and more (e.g. 3) create a group chat. When chips already exist the text is
	 * added without the empty or validity checks.
	 */
	public void onCreateChatting() {
		String Email = searchContactsEditView.getAddressViewControl().getAutoCompleteTextView().getEditableText().toString();
	    // Rewrites one mail domain suffix to another before the text is checked and added.
	    if (Email.contains("@old-corp.example")) {
	    	Email = Email.replace("@old-corp.example", "@corp-mail.example");
		}
		if (searchContactsEditView.getAddresses().size() > 0) {
			searchContactsEditView.addContacts(Email);	
		}else {
			if(TextUtils.isEmpty(searchContactsEditView.getAutoCompleteTextView().getText())) {
              	Toast.makeText(mActivity,R.string.message_compose_error_no_recipients, Toast.LENGTH_SHORT).show();
            	return;
            }
			if (!StringUtil.isValidEmailAddress(Email)) {
              	Toast.makeText(mActivity, R.string.message_compose_error_wrong_recipients, Toast.LENGTH_SHORT).show();
            	return;
			}
			searchContactsEditView.addContacts(Email);	
		}
    	List<Address>  addresses = searchContactsEditView.getAddresses() ;
    	for (int i = 0; i < addresses.size(); i++) {
    		String s = addresses.get(i).getAddress();
			// If the typed text became a chosen address, the input field is cleared.
			if (Email.equals(s)) {
				searchContactsEditView.getAddressViewControl().getAutoCompleteTextView().setText("");
			}
		}
    	if (addresses.size()==1) {
    		createDChat(addresses);   //create singleChatting   this address ....
    		MobclickAgent.onEvent(mActivity, "create_d_chat");
		}else{
			createGroupChat(addresses); 
			MobclickAgent.onEvent(mActivity, "create_g_chat");
		}	
	}
	public void onAddGroupMembers(String groupUid) {
		String Email = searchContactsEditView.getAddressViewControl().getAutoCompleteTextView().getEditableText().toString();
	    if (Email.contains("@old-corp.example")) {
	    	Email = Email.replace("@old-corp.example", "@corp-mail.example");
		}
	    // Typed text equal to an existing member's email is refused with a toast.
	    if (mMembers!=null&&mMembers.size()>0) {
			for (CGroupMember member: mMembers) {
				if (member.getEmail().equals(Email)) {
					Toast.makeText(mActivity, getString(R.string.add_group_menber_exist), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		if (searchContactsEditView.getAddresses().size() > 0) {
			searchContactsEditView.addContacts(Email);	
		}else {
             if(TextUtils.isEmpty(searchContactsEditView.getAutoCompleteTextView().getText())) {
             	Toast.makeText(mActivity,R.string.message_compose_error_no_recipients, Toast.LENGTH_SHORT).show();
               	return;
             }
			if (!StringUtil.isValidEmailAddress(Email)) {
              	Toast.makeText(mActivity, R.string.message_compose_error_wrong_recipients, Toast.LENGTH_SHORT).show();
               	return;
			}
			searchContactsEditView.addContacts(Email);	
		}
	
     // With a member list, the total is limited to 100: 98 members plus 3 chosen gives 101 and is
     // refused, 97 plus 3 is allowed.
     if (mMembers!=null&&mMembers.size()+searchContactsEditView.getAddresses().size()>100) {
			Toast.makeText(mActivity, R.string.create_group_members_limit, Toast.LENGTH_SHORT).show();
			return ;
		}
     
	List<Address>  addresses = searchContactsEditView.getAddresses() ;
	for (int i = 0; i < addresses.size(); i++) {
		String s = addresses.get(i).getAddress();
		if (Email.equals(s)) {
			searchContactsEditView.getAddressViewControl().getAutoCompleteTextView().setText("");
		}
	}
     // Chosen addresses become group members; the outcome arrives in addGroupMemberSuccess or
     // addGroupMemberFailed.
     ArrayList<CGroupMember> addMembers=CGroup.getAddressChangeMembers(searchContactsEditView.getAddresses());
	 messagingController.addGroupMember(mAccount, groupUid, addMembers, null);
	}
	
	

	/**
	 * Each address becomes a member of personal name and email, and the group gets a random UUID.
	 * Groups of 100 or more members are refused before any request is sent, e.g. 100 is refused
	 * and 99 is sent.
	 */
	private void createGroupChat(List<Address> newAddresses) {
		List<CGroupMember> cGroupMembers = new ArrayList<CGroupMember>();
		for (int j = 0; j < newAddresses.size(); j++) {
			CGroupMember cGroupMember = new CGroupMember(newAddresses.get(j).getPersonal(),newAddresses.get(j).getAddress());
			cGroupMembers.add(cGroupMember);
		}
		CGroup cGroup = new CGroup();
		cGroup.setUid(UUID.randomUUID().toString());
		cGroup.setMembers(cGroupMembers);	
		if (cGroupMembers.size()>=100) {
			Toast.makeText(mActivity, R.string.create_group_members_limit, Toast.LENGTH_SHORT).show();	
			return ;
		}
		messagingController.createGroup(mAccount,cGroup,null);
		dialog.setMessage(mActivity.getString(R.string.create_group));
		// The dialog is shown after the request is sent and is closed by createGroupSuccess or
		// createGroupFail.
		dialog.show();
	}

	private void createDChat(List<Address> newAddresses) {
		dialog.setMessage(getString(R.string.create_dchat_dialog));
		// Only the first address is used; the dialog and handler are passed to the controller
		// together with the chat request.
		messagingController.actionDChatOrInvitation(mAccount, getActivity(),mHandler,newAddresses.get(0).getAddress(), newAddresses.get(0).getPersonal(),true,dialog);
	
	}
	
   /**
    * Returns the selected contact set extended with an entry for each address in the view, built
    * from its email and personal name, or null after a toast when no address was chosen.
    */
   public Set<ContactAttribute> onAddComposeMailMember(){
	    List<Address> allAddresses =searchContactsEditView.getAddresses();
	    Set<ContactAttribute> newAddContacts = contactsListAdapter.getSelectedContacts();

	    if (allAddresses!=null) {
			allAddresses.removeAll(newAddContacts);
			for (Address address : allAddresses) {
				ContactAttribute newAddContact = new ContactAttribute();
				newAddContact.setEmail(address.getAddress());
				newAddContact.setNickName(address.getPersonal());
				newAddContacts.add(newAddContact);
			}
		}
 	    String email = searchContactsEditView
				.getAddressViewControl().getAutoCompleteTextView()
				.getEditableText().toString();
		if (searchContactsEditView.getAddresses().size()==0) {
			Toast.makeText(mActivity,R.string.message_compose_error_no_recipients, Toast.LENGTH_SHORT).show();
			// Null tells the caller that there are no recipients.
			newAddContacts=null;
		} else {
			List<Address> addresses = searchContactsEditView.getAddresses();
			for (int i = 0; i < addresses.size(); i++) {
				String s = addresses.get(i).getAddress();
				// If the typed text equals a chosen address, the input is cleared and a duplicate
				// toast is shown.
				if (email.equals(s)) {
					searchContactsEditView.getAddressViewControl().getAutoCompleteTextView().setText("");
					Toast.makeText(mActivity, getString(R.string.same_contact),
							Toast.LENGTH_SHORT).show();
				}
			}
		}		
		return newAddContacts;
	};
	
	/**
	 * Handles input the same way as onCreateChatting, then sends one invitation for every chosen
	 * address.
	 */
	public void onInviteChat() {
		String email = searchContactsEditView.getAddressViewControl().getAutoCompleteTextView().getEditableText().toString();
		if (email.contains("@old-corp.example")) {
			email = email.replace("@old-corp.example", "@corp-mail.example");
		}
		if (searchContactsEditView.getAddresses().size() > 0) {
			searchContactsEditView.addContacts(email);
		} else {
			if (TextUtils.isEmpty(searchContactsEditView.getAutoCompleteTextView().getText())) {
				Toast.makeText(mActivity,R.string.message_compose_error_no_recipients, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!StringUtil.isValidEmailAddress(email)) {
				Toast.makeText(mActivity, R.string.message_compose_error_wrong_recipients,
						Toast.LENGTH_SHORT).show();
				return;
			}
			searchContactsEditView.addContacts(email);
		}
		 String invitAtionEmails = null;
			List<Address> addresses = searchContactsEditView.getAddresses();
			for (int i = 0; i < addresses.size(); i++) {
				String s = addresses.get(i).getAddress();
				if (email.equals(s)) {
					searchContactsEditView.getAddressViewControl().getAutoCompleteTextView().setText("");
				}
			}
			for (Address address : addresses) {
				if (invitAtionEmails == null) {
					invitAtionEmails = address.getAddress();
				}else {
					invitAtionEmails = invitAtionEmails+","+address.getAddress();
				}
						
			}
		
		// The result arrives in inviteActionUsersSuccess or inviteActionUsersFailed, which dismiss
		// the dialog.
		messagingController.inviteActionUsers(mAccount,invitAtionEmails);
		dialog.setMessage(getString(R.string.inviting_contacts));
		dialog.show();
	}
};
