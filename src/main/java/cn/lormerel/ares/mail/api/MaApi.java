/*
 * Exposes a process-wide facade that turns the app's mail models (MailAccount, MailFolder, Mail,
 * MailAttachment) into requests on a C35Store and writes the replies back into those models. Each
 * server operation resolves the saved Account through getMaAccount, which may create, validate and
 * save one. It then gets a per-account store from getMaStore, which opens it and fetches a ticket,
 * and closes the socket in a finally block. Folder listing merges six fixed default folders with
 * server-defined folders into a tree. Flag and move changes are sent as one FolderObj holding
 * MailObjs that share one StatusObj list. Static helpers convert addresses, messages and
 * attachments in both directions.
 */
package cn.lormerel.ares.mail.api;

import android.content.Context;
import android.util.Log;

import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAddressBean;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailAttachmentBean;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.model.MailFolderBean;

import com.c35.mtd.pushmail.EmailApplication;
import com.c35.mtd.pushmail.GlobalVariable;
import com.c35.mtd.pushmail.beans.Account;
import com.c35.mtd.pushmail.beans.C35Attachment;
import com.c35.mtd.pushmail.beans.C35Folder;
import com.c35.mtd.pushmail.beans.C35Message;
import com.c35.mtd.pushmail.beans.FolderObj;
import com.c35.mtd.pushmail.beans.MailObj;
import com.c35.mtd.pushmail.beans.MailStatusObj;
import com.c35.mtd.pushmail.beans.StatusObj;
import com.c35.mtd.pushmail.command.request.BaseRequest;
import com.c35.mtd.pushmail.command.request.GetIdsByIdRequest;
import com.c35.mtd.pushmail.command.request.UpLoadAttachmentRequest;
import com.c35.mtd.pushmail.command.response.BaseResponse;
import com.c35.mtd.pushmail.command.response.CommitMailsStatusResponse;
import com.c35.mtd.pushmail.command.response.GetFolderListResponse;
import com.c35.mtd.pushmail.exception.MessagingException;
import com.c35.mtd.pushmail.interfaces.AttDownLoadCallback;
import com.c35.mtd.pushmail.logic.AccountUtil;
import com.c35.mtd.pushmail.logic.C35AccountManager;
import com.c35.mtd.pushmail.store.C35Store;
import com.c35.mtd.pushmail.store.Store;
import com.c35.mtd.pushmail.util.MailUtil;
import com.melletix.k9.mail.ProgressCallback;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public instance method except getDefaultFolderList is synchronized on the singleton, so
 * server calls through one instance run one at a time and share the cached stores in mMaStores.
 */
public class MaApi {

	public static final String TAG = MaApi.class.getSimpleName();
    private static final String ERROR_ILLEGAL_PARAMETER = "illegal parameter";
    private static final String ERROR_INVOKE_FAILED = "invoke failed";
    /**
     * Shared minute-precision pattern used only by updateMail; a send time that does not match
     * makes updateMail fall back to the current time.
     */
    private static DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static MaApi sInstance;
    
	/**
	 * The first context passed creates the instance and is kept in mContext; the context argument
	 * of every later call is ignored.
	 */
	public static synchronized MaApi getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MaApi(context);
        }
        return sInstance;
    }

    /**
     * EmailApplication is initialised before the account manager is fetched, and the store cache
     * is concurrent because it is keyed by account email and read and changed from several
     * methods.
     */
    private MaApi(Context context) {
        mContext = context;
		EmailApplication.init(mContext);
		mMaAccountManager = C35AccountManager.getInstance();
    	mMaStores = new ConcurrentHashMap<String, C35Store>();
	}
	
	/**
	 * Replaces the saved account for this address with a freshly validated one; if anything fails
	 * after the old account was deleted, the finally block saves the old one back, and the
	 * exception still reaches the caller.
	 */
	public synchronized void validateAccount(MailAccount mailAccount) throws MessagingException {
		if (mailAccount == null) {
	       throw new MessagingException(ERROR_ILLEGAL_PARAMETER); 
		}
		
		/* 先删除原有账号，再重新创建新账号，失败时恢复原账号 */
		Account savedMaAccount = getMaAccount(mailAccount);
		if (savedMaAccount != null) {
			savedMaAccount.delete(mMaAccountManager);
		}
    	
		// Set only after the new account is saved; the finally block uses it to decide whether the
		// old account must be restored.
		boolean isValid = false;
		
		try {
			Account maAccount = createMaAccount(mailAccount.getEmail(), mailAccount.getPassword());
			validateMaAccount(maAccount);
			// Only domain types "2" and "3" are accepted; the rejected account is deleted before
			// the exception so it is not left saved.
			if (!(maAccount.getDomainType().equals("2")
					|| maAccount.getDomainType().equals("3"))) {
				maAccount.delete(mMaAccountManager);
				throw new MessagingException(mContext.getString(R.string.mc_error_not_35_account));
			}
			saveMaAccount(maAccount);
			isValid = true;
		} finally {
			// A null savedMaAccount means nothing existed to restore.
			if (!isValid && savedMaAccount != null) {
				saveMaAccount(savedMaAccount);
			}
		}
	}
    
	/**
	 * Matches saved accounts by their display email when one is set, otherwise by their email,
	 * against the converted form of the given address; it acts on the first match only and throws
	 * when none matches.
	 */
	public synchronized void deleteMaAccount(MailAccount mailAccount) throws MessagingException {
	    List<Account> MaAccounts = mMaAccountManager.getAccountsFromSP();
	    if (MaAccounts != null && MaAccounts.size() > 0) {
	   	    String maAccountEmail = null;
	        String mailAccountEmail = MailUtil.convert35CNToChinaChannel(mailAccount.getEmail());
	   	    for (Account maAccount : MaAccounts) {
	   	    	maAccountEmail = maAccount.getmEmailShow() == null ? maAccount.getEmail() : maAccount.getmEmailShow();
	   	    	if (maAccountEmail != null && maAccountEmail.equals(mailAccountEmail)) {
	   	    		// The store cache is keyed by getEmail, not the display email, so that key is
	   	    		// used here; the cached store is closed before the account is deleted.
	   	    		C35Store maStore = mMaStores.remove(maAccount.getEmail());
	   	    		if (maStore != null) {
	   	    			maStore.closeSocket();
	   	    			maStore.close();
	   	    		}
	   	    		maAccount.delete(mMaAccountManager);
	   	            return;
	   	        }
	   	    }
	    }
		throw new MessagingException("未找到对应MA账号");
	}
	
    /**
     * Returns only root folders: the defaults come first and are followed by server-defined
     * folders, and child folders are reachable only through their parent's children.
     */
    public synchronized List<MailFolder> getFolders(MailAccount mailAccount)
    		throws MessagingException {
    	// 参数校验
    	if (mailAccount == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号
    	Account maAccount = getMaAccount(mailAccount);
    	if (maAccount == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA存储引擎
    	C35Store maStore = getMaStore(maAccount);
    	
    	// MA文件夹列表
    	List<C35Folder> maFolders;
    	// The socket is closed right after the one request, in a finally block so an exception
    	// also closes it.
    	try {
    		// Only self-defined folders are requested; the standard folders come from
    		// getDefaultFolderList instead of the server.
    		maFolders = maStore.getFolderList(maStore.getTiket(), GetFolderListResponse.GetFolderType.SELFDEFINED);
    	} finally {
    		maStore.closeSocket();
    	}
    	
    	// 默认文件夹列表
    	List<MailFolder> mailFolders = getDefaultFolderList(mailAccount);
    	for (C35Folder maFolder : maFolders) {
    		mailFolders.add(new MailFolderBean(0L, MailFolder.Type.NORMAL, null, maFolder));
		}
    	
    	// 遍历，寻找子文件夹并连接父文件夹
    	for (MailFolder mailFolder : mailFolders) {
    		String parentId = mailFolder.getMaFolder().getParentId();
			if (!"0".equals(parentId)) {
				MailFolder parentFolder = getMailFolderByMaFolderId(mailFolders, parentId);
				if (parentFolder != null) {
					parentFolder.addChild(mailFolder);
					mailFolder.setParent(parentFolder);
				}
			}
		}
    	
    	// 去除子文件夹
    	List<MailFolder> returnValues = new ArrayList<MailFolder>();
    	// Folders with a parent were attached above, so dropping them here still keeps them in the
    	// tree.
    	for (MailFolder mailFolder : mailFolders) {
    		if (mailFolder.getParent() == null) {
				returnValues.add(mailFolder);
			}
		}
    	
		return returnValues;
    }
    
    /**
     * Fills in unread counts for the given folders in one "getMailsCount" request; counts are
     * matched to ids by position, so ids [A, B] with mailCounts [{unreadCount:3},{unreadCount:0}]
     * give A 3 and B 0.
     */
    public synchronized void getFoldersStatus(MailAccount mailAccount, List<MailFolder> mailFolders) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolders == null || mailFolders.size() < 1) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号
    	Account maAccount = getMaAccount(mailAccount);
    	
    	// 过滤MA文件夹
    	final List<String> maFolderIds = new ArrayList<String>();
    	// Folders whose MA id is DEFAULT_MA_ID, such as the default outbox, are left out of the
    	// request.
    	for (MailFolder mailFolder : mailFolders) {
			if(mailFolder.getMaId() != MailFolder.DEFAULT_MA_ID) {
				maFolderIds.add(mailFolder.getMaId());
			}
		}
    	
    	// 获取MA存储引擎
    	C35Store maStore = getMaStore(maAccount);
    	
		// 参数校验
    	if(maAccount == null  || maFolderIds == null || maFolderIds.size() < 0 || maStore == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
		try {
			
			// 未读数
	    	final int[] unreadCounts = new int[maFolderIds.size()];
	    	
			// 构造请求对象
		    BaseRequest request = new BaseRequest() {
		    	// The anonymous request exists only to carry the collected folder ids through
		    	// getFolderIds.
		    	private List<String> mFolderIds = maFolderIds;
		    	public List<String> getFolderIds() {
		            return mFolderIds;
		    	}
			};
			
			// 构造返回结果
			BaseResponse response = new BaseResponse() {
				
				@Override
				public void initFeild(String response) throws MessagingException {
					// The superclass handles the raw response first; the count array is then read
					// from the inherited commandMessage.
					super.initFeild(response);
					
					JSONArray mailCounts;
					
	                try {
						mailCounts = new JSONObject(commandMessage).getJSONArray("mailCounts");
						for (int i = 0; i < mailCounts.length(); i++) {
	                    	JSONObject mailCount = mailCounts.getJSONObject(i);                    
	                    	unreadCounts[i] = mailCount.getInt("unreadCount");
	                    }
					} catch (JSONException e) {
						Log.e(MaApi.TAG, "getFoldersStatus() failed", e);
						throw new MessagingException(ERROR_INVOKE_FAILED);
					}						
				}
			};
			
			// 获取MA文件夹未读数
			maStore.executeRequest(request, response, "getMailsCount");
			
			// 设置到文件夹
	        for (int i = 0; i < unreadCounts.length; i++) {
	        	// Every folder carrying the id at position i gets that count, so duplicate folders
	        	// with the same MA id all receive it.
	        	for (MailFolder mailFolder : mailFolders) {
					if (maFolderIds.get(i).equals(mailFolder.getMaId())) {
						mailFolder.setUnreadCount(unreadCounts[i]);
					}
				}
	        }
		} finally {
	    	// Runs whether or not the request succeeded, closing the socket that getMaStore
	    	// opened.
	    	maStore.closeSocket();
		}
    }
    
    /**
     * 分页获取MA邮件ID，会填充邮件文件夹、MA ID
     * @param mailAccount
     * @param mailFolder
     * @param size
     * @return
     * @throws MessagingException 
     */
    public synchronized List<Mail> getMailsId(MailAccount mailAccount, MailFolder mailFolder, int size) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null || size < 1) {
    		// size is the page size passed to the server and must be at least 1.
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号、MA文件夹ID、MA存储引擎
    	Account maAccount = getMaAccount(mailAccount);
    	String maFolderId = mailFolder.getMaId();
    	C35Store maStore = getMaStore(maAccount);
    	
    	// 参数校验
    	if(maAccount == null || maFolderId == null|| maFolderId.length() == 0 || maStore == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// The local folder id is copied into each new mail so the placeholders stay tied to this
    	// folder.
    	long folderId = mailFolder.getId();
    	
    	// 分页获取MA邮件ID
    	List<Mail> mails = new ArrayList<Mail>();
    	try {
        	// The null anchor with GetIdsType.OLD asks for up to size ids from the folder.
        	List<String> maIds = maStore.getIdsById(maFolderId, size, null, GetIdsByIdRequest.GetIdsType.OLD);
        	for (String maId : maIds) {
        		// Each id becomes a placeholder with -1 local ids and default content; getMails
        		// later fills the real fields by MA id.
        		mails.add(new MailBean(-1L, folderId, -1L, maId, null, Mail.DEFAULT_SUBJECT, Mail.DEFAULT_PREVIEW, 
        				Mail.DEFAULT_PLAIN, Mail.DEFAULT_HTML, null, null, null, null, 
        				-1L, Mail.DEFAULT_EXTRA, Mail.DEFAULT_EXCEPTION, 0L));
    		}
		} finally {
	    	maStore.closeSocket();
		}
    	
    	return mails;
    }
    
    /**
     * 批量获取邮件并填充其他信息
     * @param mailAccount
     * @param mailFolder
     * @param mails 带有部分信息的邮件
     * @throws MessagingException
     */
    public synchronized void getMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null || mails == null || mails.size() < 1) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号、MA文件夹ID、MA存储引擎
    	Account maAccount = getMaAccount(mailAccount);
    	String maFolderId = mailFolder.getMaId();
    	C35Store maStore = getMaStore(maAccount);
    	
    	// 参数校验
    	if(maAccount == null || maFolderId == null|| maFolderId.length() == 0 || maStore == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 批量获取MA邮件并填充其他信息
    	List<String> maIds = new ArrayList<String>();
    	// The id list follows the order of mails, but replies are matched back by id below, not by
    	// position.
    	for (Mail mail : mails) {
    		maIds.add(mail.getMaId());
		}
    	try {
			// The account's preview size is sent with the request, and the reply is used to build
			// each mail's preview.
			List<C35Message> maMails = maStore.getMailListByMailIds(maIds, mailAccount.getPreviewSize());
			// 检查是否是完整响应？
			if (maMails == null || maMails.size() != mails.size()) {
				throw new MessagingException(ERROR_INVOKE_FAILED);
			}
			Mail mail;
	    	for (C35Message maMail : maMails) {
				// Matching by MA id lets the server return messages in any order; updateMail then
				// overwrites the matched mail's fields.
				mail = getMailFromMails(mails, maMail.getMailId());
				updateMail(mail, maMail);
			}
		} finally {
			
	    	maStore.closeSocket();
		}
    }
    
    /**
     * 批量获取邮件已读和标星状态并更新
     * @param mailAccount
     * @param mailFolder
     * @param mails 只有Folder和Id
     * @throws MessagingException
     */
    public synchronized void getMailsFlag(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null || mails == null || mails.size() < 1) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号、MA文件夹ID、MA存储引擎
    	Account maAccount = getMaAccount(mailAccount);
    	String maFolderId = mailFolder.getMaId();
    	C35Store maStore = getMaStore(maAccount);
    	
    	// 参数校验
    	if(maAccount == null || maFolderId == null || maFolderId.length() == 0 || maStore == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 批量获取MA邮件已读和标星状态
    	List<String> maIds = new ArrayList<String>();
    	for (Mail mail : mails) {
    		maIds.add(mail.getMaId());
		}
    	
    	try {
			// Only read, star, reply and read-receipt state is fetched; updateMailStatus marks a
			// mail changed only when a value differs.
			List<MailStatusObj> maMailStatuses = maStore.getMailsStatus(maFolderId, maIds).getMailStatusObjs();
			Mail mail;
	    	for (MailStatusObj maMailStatus : maMailStatuses) {
				mail = getMailFromMails(mails, maMailStatus.getMailId());
				updateMailStatus(mail, maMailStatus);
			}
		} finally {
	    	maStore.closeSocket();
		}
    }
    
    /**
     * 设置邮件已读、标星、删除等标志
     * @param mailAccount
     * @param mailFolder
     * @param mails 只有MA ID，无有效数据
     * @param mailFlag 目前只支持已读、标星、删除
     * @param value
     * @throws MessagingException
     */
    public synchronized void setMailsFlag(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails, Mail.Flag mailFlag, boolean value) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null || mails == null || mails.size() < 1) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	// Only these three flags can be sent; any other flag is rejected before any account lookup
    	// or connection.
    	if (mailFlag != Mail.Flag.DELETED && mailFlag != Mail.Flag.UNREAD && mailFlag != Mail.Flag.FLAGGED) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号、MA文件夹ID
    	Account maAccount = getMaAccount(mailAccount);
    	String maFolderId = mailFolder.getMaId();
    	
    	// 参数校验
    	if(maAccount == null || maFolderId == null || maFolderId.length() == 0) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 构造MA状态属性
    	StatusObj maStatusObj = new StatusObj();
    	// The operation time is in milliseconds since the epoch and is sent with the status.
    	maStatusObj.setOperateTime(System.currentTimeMillis());
    	// DELETED uses status id 12 and FLAGGED uses 11, each with "1" for true; UNREAD uses 10
    	// with the value inverted, so marking unread sends "0" and marking read sends "1".
    	switch (mailFlag) {
		case DELETED:
	    	maStatusObj.setStatusId(12);
	    	if (value) {
				maStatusObj.setStatusValue("1");
			} else {
		    	maStatusObj.setStatusValue("0");
			}
			break;
		case UNREAD:
			maStatusObj.setStatusId(10);
	    	if (value) {
				maStatusObj.setStatusValue("0");
			} else {
		    	maStatusObj.setStatusValue("1");
			}
			break;
		case FLAGGED:
			maStatusObj.setStatusId(11);
	    	if (value) {
				maStatusObj.setStatusValue("1");
			} else {
		    	maStatusObj.setStatusValue("0");
			}
			break;

		// Returns without sending anything; the check above already rejects flags that would reach
		// this branch.
		default:
			return;
		}

    	// One status list is shared by every MailObj below, so all mails get the same change.
    	List<StatusObj> maStatusObjs = new ArrayList<StatusObj>();
    	maStatusObjs.add(maStatusObj);
    	
    	// 设置MA邮件ID和状态
    	List<MailObj> maMailObjs = new ArrayList<MailObj>();
    	for (Mail mail : mails) {
        	MailObj maMailObj = new MailObj();
        	maMailObj.setMailId(mail.getMaId());
        	maMailObj.setStatusObjs(maStatusObjs);
        	maMailObjs.add(maMailObj);
		}
    	
    	// 设置MA文件夹和邮件
    	FolderObj maFolderObj = new FolderObj();
    	maFolderObj.setFolderId(maFolderId);
    	maFolderObj.setMailObjs(maMailObjs);
    	
    	// 设置所有MA文件夹
    	List<FolderObj> maFolderObjs= new ArrayList<FolderObj>();
    	maFolderObjs.add(maFolderObj);
    	
    	// 提交状态
    	C35Store maStore = getMaStore(maAccount);
    	try {
        	CommitMailsStatusResponse maResponse = maStore.commitMailsStatus(maFolderObjs);
        	
			// Any non-zero status from the server is treated as failure.
			if (maResponse.getStatus() != 0) {
				throw new MessagingException(ERROR_INVOKE_FAILED);
			}
		} finally {
	    	maStore.closeSocket();
		}
    }
    
    /**
     * 移动邮件
     * @param mailAccount
     * @param mailFolder 原文件夹
     * @param mails
     * @param targetFolder 目标文件夹
     * @throws MessagingException
     */
    public synchronized void moveMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails, MailFolder targetFolder) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null || mails == null || mails.size() < 1 || targetFolder == null) {
    		// Moving reuses the status-commit path of setMailsFlag and needs both the source and
    		// target MA folder ids.
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号、MA文件夹ID、目标MA文件夹ID
    	Account maAccount = getMaAccount(mailAccount);
    	String maFolderId = mailFolder.getMaId();
    	String maTargetFolderId = targetFolder.getMaId();
    	
    	// 参数校验
    	if(maAccount == null || maFolderId == null || maFolderId.length() == 0|| maTargetFolderId == null|| maTargetFolderId.length() == 0) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 构造MA状态属性
    	StatusObj maStatusObj = new StatusObj();
    	maStatusObj.setOperateTime(System.currentTimeMillis());
    	// Status id 13 carries the target folder's MA id as its value, which makes this a move in
    	// the commit request.
    	maStatusObj.setStatusId(13);
    	maStatusObj.setStatusValue(maTargetFolderId);
    	List<StatusObj> maStatusObjs = new ArrayList<StatusObj>();
    	maStatusObjs.add(maStatusObj);
    	
    	// 设置MA邮件ID和状态
    	List<MailObj> maMailObjs = new ArrayList<MailObj>();
    	// Every mail shares the same status list, so all of them move to the same target.
    	for (Mail mail : mails) {
        	MailObj maMailObj = new MailObj();
        	maMailObj.setMailId(mail.getMaId());
        	maMailObj.setStatusObjs(maStatusObjs);
        	maMailObjs.add(maMailObj);
		}
    	
    	// 设置MA文件夹和邮件
    	FolderObj maFolderObj = new FolderObj();
    	maFolderObj.setFolderId(maFolderId);
    	maFolderObj.setMailObjs(maMailObjs);
    	
    	// 设置所有MA文件夹
    	List<FolderObj> maFolderObjs= new ArrayList<FolderObj>();
    	maFolderObjs.add(maFolderObj);
    	
    	// 提交状态
    	C35Store maStore = getMaStore(maAccount);
    	try {
        	CommitMailsStatusResponse maResponse = maStore.commitMailsStatus(maFolderObjs);
			if (maResponse.getStatus() != 0) {
				throw new MessagingException(ERROR_INVOKE_FAILED);
			}
		} finally {
	    	maStore.closeSocket();
		}
    }
    
    /**
     * 删除邮件
     * @param mailAccount
     * @param mailFolder
     * @param mails
     * @param mode
     * @throws MessagingException
     */
    public synchronized void deleteMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails, boolean mode) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null || mails == null || mails.size() < 1) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号、MA文件夹ID
    	Account maAccount = getMaAccount(mailAccount);
    	String maFolderId = mailFolder.getMaId();
    	
    	// 参数校验
    	if(maAccount == null || maFolderId == null|| maFolderId.length() == 0) {
    		// The folder id is checked but not sent; deleteMail receives only the mail ids and
    		// mode.
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	List<String> maMailIds = new ArrayList<String>();
    	for (Mail mail : mails) {
    		maMailIds.add(mail.getMaId());
		}
    	
    	C35Store maStore = getMaStore(maAccount);
    	try {
    		// mode is passed to deleteMail unchanged.
    		maStore.deleteMail(maMailIds, mode);
		} finally {
			maStore.closeSocket();
		}
    	
    }
    
    /**
     * 获取邮件正文等详细信息并填充
     * @param mailAccount
     * @param mailFolder
     * @param mail 只有MA ID
     * @throws MessagingException
     */
    public synchronized Mail getMail(MailAccount mailAccount, MailFolder mailFolder, Mail mail) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null || mail == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号、MA文件夹ID、MA邮件ID
    	Account maAccount = getMaAccount(mailAccount);
    	String maFolderId = mailFolder.getMaId();
    	String maMailId = mail.getMaId();
    	
    	// 参数校验
    	if(maAccount == null || maFolderId == null|| maFolderId.length() == 0 
    			|| maMailId == null|| maMailId.length() == 0) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取邮件详细信息
    	C35Store maStore = getMaStore(maAccount);
    	try {
        	// The mail is fetched with fixed request arguments; the result replaces the fields of
        	// the given mail through updateMail.
        	C35Message maMail = maStore.getMailById(maMailId, 0, 524288, 1, 4);
    		// A reply with mail type 1 is turned into a cancellation exception, so the mail is
    		// neither updated nor marked downloaded.
    		if (maMail.getMailType().intValue() == 1) {
    			throw new MessagingException("CANCELED BY USER");
    		}
    		updateMail(mail, maMail);
        	// Set only after updateMail finishes, so a failed update leaves the mail not
        	// downloaded.
        	mail.setDownloaded(true);
		} finally {
	    	maStore.closeSocket();
		}

    	return mail;
    }
    
    /**
     * 获取附件并填充其他信息
     * @param mailAccount
     * @param mailFolder
     * @param mail
     * @param mailAttachment 只有MA附件ID
     * @param path
     * @param mailCallBack 进度回调接口
     * @throws MessagingException
     */
    public synchronized MailAttachment getAttachment(MailAccount mailAccount, MailFolder mailFolder, 
    		Mail mail, final MailAttachment mailAttachment, File path, final MailProgressCallback<MailAttachment> mailCallBack) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null|| mail == null || mailAttachment == null || path == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// The attachment's MA id is required because it names the local file recorded after the
    	// download.
    	String attachmentMaId = mailAttachment.getMaId();
    	if (attachmentMaId == null || attachmentMaId.length() == 0) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号
    	Account maAccount = getMaAccount(mailAccount);
    	
    	// 参数校验
    	if (maAccount == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// The store downloads using the server attachment object held by the model; the cancel
    	// code below is recorded against its id.
    	final C35Attachment maAttachment = mailAttachment.getMaAttachment();
    	
    	C35Store maStore = getMaStore(maAccount);
    	
    	try {
    		// Only progress is forwarded to the caller; the start, finish, stop and failure
    		// callbacks do nothing, so failures reach the caller only as exceptions from
    		// downloadData.
    		maStore.downloadData(maAttachment, path.toString(), new AttDownLoadCallback() {
                @Override
                public void downloadStarted(C35Attachment attachment) {
                }

                @Override
                public void updateProgress(C35Attachment attachment, int progress) {
                	if (mailCallBack != null) {
                		// When the caller has cancelled, the code 1205 is recorded for this
                		// attachment in GlobalVariable, and progress is still forwarded
                		// afterwards.
                		if (mailCallBack.isCanceled()) {
			                GlobalVariable.recordProgress(maAttachment.getId(), 1205);
						}
                		mailCallBack.onProgress(progress);
                	}
                }

                @Override
                public void downloadFinished(C35Attachment attachment, Account updateAccount) {
                }

                @Override
                public void downloadStoped(C35Attachment attachment) {
                }

                @Override
                public void downloadFailed(C35Attachment attachment, MessagingException exp) {
                }
            },
            maAccount.getUpdownloadport());
    		
    		// The model's path is set to a file named after the attachment's MA id inside the
    		// given directory, and the attachment is marked downloaded.
    		File file = new File(path, mailAttachment.getMaId());
    		mailAttachment.setPath(file.getPath());
    		mailAttachment.setIsDownloaded(true);
		} finally {
			maStore.closeSocket();
		}
    	
    	return mailAttachment;
    }

    /**
     * Asks the server for an HTML rendering of an attachment by mail id, attachment id and content
     * id; the folder is only checked for null.
     */
    public synchronized String getAttachmentPreview(MailAccount mailAccount, MailFolder mailFolder, 
    		Mail mail, MailAttachment mailAttachment) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mailFolder == null|| mail == null || mailAttachment == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号、MA邮件ID
    	Account maAccount = getMaAccount(mailAccount);
    	String maMailId = mail.getMaId();
    	
    	// 参数校验
    	if(maAccount == null || maMailId == null || maMailId.length() == 0) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	C35Attachment maAttachment = mailAttachment.getMaAttachment();
    	
    	C35Store maStore = getMaStore(maAccount);
    	
    	try {
    		// The finally block still closes the socket after the returned value has been
    		// computed.
    		return maStore.fileViewByHtml(maMailId, maAttachment.getId(), maAttachment.getCid(), null);
		} finally {
			maStore.closeSocket();
		}
    	
    }
    
    /**
     * 发送邮件，包括转发和回复
     * @param mailAccount
     * @param mail
     * @param quotedMail 被转发或回复的邮件
     * @param progressCallback 进度回调
     * @throws MessagingException
     */
    public synchronized void sendMail(MailAccount mailAccount, Mail mail, Mail quotedMail, ProgressCallback progressCallback) throws MessagingException {
    	// 参数校验
    	if (mailAccount == null || mail == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
    	}
    	
    	// 获取MA账号
    	Account maAccount = getMaAccount(mailAccount);
    	
    	// The message is built before the store is opened, so an invalid address or attachment
    	// never opens a connection.
    	C35Message maMail = createMaMessage(mail, quotedMail);
    	
    	C35Store maStore = getMaStore(maAccount);
    	
    	try {
    		// The account and progress callback are passed through, so progress reporting depends
    		// on the caller's ProgressCallback.
    		maStore.sendMail(maMail, maAccount, progressCallback);
		} finally {
			maStore.closeSocket();
		}
    }

	/**
	 * Builds six folders in a fixed order: inbox, outbox, sent, draft, trash and spam. Each uses
	 * its Type value as local id, the account's matching folder value and a fixed MA id. No server
	 * call is made, and each call returns a new mutable list.
	 */
	public List<MailFolder> getDefaultFolderList(MailAccount mailAccount) {
		List<MailFolder> mailFolders = new ArrayList<MailFolder>();

		mailFolders.add(new MailFolderBean(MailFolder.Type.INBOX.getValue(),
				MailFolder.Type.INBOX, mailAccount.getInboxFolder(),
				createMaFolder(mContext
						.getString(R.string.mc_inbox_folder_name),
						"inbox")));
		
        // The outbox gets DEFAULT_MA_ID, which getFoldersStatus uses to leave it out of
        // unread-count requests.
        mailFolders.add(new MailFolderBean(MailFolder.Type.OUTBOX.getValue(),
                MailFolder.Type.OUTBOX, mailAccount.getOutboxFolder(),
                createMaFolder(mContext
                                .getString(R.string.mc_outbox_folder_name),
                        MailFolder.DEFAULT_MA_ID)));

		mailFolders.add(new MailFolderBean(MailFolder.Type.SENT.getValue(),
				MailFolder.Type.SENT, mailAccount.getSentFolder(),
				createMaFolder(
						mContext.getString(R.string.mc_sent_folder_name),
						".Sent")));

		mailFolders.add(new MailFolderBean(MailFolder.Type.DRAFT.getValue(),
				MailFolder.Type.DRAFT, mailAccount.getDraftFolder(),
				createMaFolder(
						mContext.getString(R.string.mc_draft_folder_name),
						".Draft")));

		mailFolders.add(new MailFolderBean(MailFolder.Type.TRASH.getValue(),
				MailFolder.Type.TRASH, mailAccount.getTrashFolder(),
				createMaFolder(
						mContext.getString(R.string.mc_trash_folder_name),
						".Trash")));

		mailFolders.add(new MailFolderBean(MailFolder.Type.SPAM.getValue(),
				MailFolder.Type.SPAM, mailAccount.getSpamFolder(),
				createMaFolder(
						mContext.getString(R.string.mc_spam_folder_name),
						".Spam")));

		return mailFolders;
	}
	
	/**
	 * Builds an unsaved account with the converted email and the given password, with automatic
	 * checking (interval -1), new-mail notification, auto sync and the shake option all turned
	 * off.
	 */
	private Account createMaAccount(String email, String password) throws MessagingException {
		if (email == null || password == null) {
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
		Account maAccount = new Account();
		maAccount.setEmail(MailUtil.convert35CNToChinaChannel(email));
		maAccount.setPassword(password);
		maAccount.setAutomaticCheckIntervalMinutes(-1);
		maAccount.setNotifyNewMail(false);
		maAccount.setAutoSync(false);
		maAccount.setShakeUnRead(false);

		return maAccount;
	}
	
	/**
	 * Callers read the account's domain type right after this call; any failure from AccountUtil
	 * is wrapped in a MessagingException whose message is TAG.
	 */
	private void validateMaAccount(Account maAccount) throws MessagingException {
		
		if (maAccount == null) {
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
		
		String email = maAccount.getEmail();
		String password = maAccount.getPassword();

		try {
			AccountUtil.getProxyDomainToAccountFromDP(email, password, maAccount);
		} catch (Exception e) {
			throw new MessagingException(TAG, e);
		}
	}
	
	/**
	 * Stores the account through AccountUtil's SharedPreferences path; getMaAccount and
	 * deleteMaAccount find accounts there through getAccountsFromSP.
	 */
	private void saveMaAccount(Account maAccount) throws MessagingException {
        AccountUtil maAccountUtil = new AccountUtil(null, maAccount.getEmail(), 
        		maAccount.getPassword(), maAccount, false, TAG, false);
        maAccountUtil.save2SharedPreferences(maAccount);
	}
	
	/**
	 * Never returns null: it either returns a saved account whose display email and password both
	 * match, or creates, validates and saves a new one. A saved account with the same email but
	 * another password has its cached store closed and is deleted first, so a changed password
	 * replaces the old account.
	 */
	private Account getMaAccount(MailAccount mailAccount) throws MessagingException {
		if (mailAccount == null) {
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
	   String maAccountEmail = null;
       String mailAccountEmail = MailUtil.convert35CNToChinaChannel(mailAccount.getEmail());
	   List<Account> MaAccounts = mMaAccountManager.getAccountsFromSP();
	   if (MaAccounts != null && MaAccounts.size() > 0) {
	   	    for (Account maAccount : MaAccounts) {
	   	    	maAccountEmail = maAccount.getmEmailShow() == null ? maAccount.getEmail() : maAccount.getmEmailShow();
	   	    	if (maAccountEmail != null && maAccountEmail.equals(mailAccountEmail)) {
	   	    		if (maAccount.getPassword().equals(mailAccount.getPassword())) {
	   	    			return maAccount;
	   	    		} else {
	   	    			C35Store maStore = mMaStores.remove(maAccount.getEmail());
	   	    			if (maStore != null) {
	   	    				maStore.closeSocket();
	   	    				maStore.close();
	   	    			}
				    		maAccount.delete(mMaAccountManager);
						}
	   	            }
	   	    }
       }
	   
	   // This reaches the server for validation, so a first call for an address costs a round trip
	   // before the requested operation.
	   Account maAccount = createMaAccount(mailAccount.getEmail(), mailAccount.getPassword());
	   validateMaAccount(maAccount);
		if (!(maAccount.getDomainType().equals("2")
				|| maAccount.getDomainType().equals("3"))) {
			maAccount.delete(mMaAccountManager);
			throw new MessagingException(mContext.getString(R.string.mc_error_not_35_account));
		}
	   saveMaAccount(maAccount);
	   
	   return maAccount;
	}
	
	/**
	 * Stores are cached per account email and created from the account's store URI on first use.
	 * Every call opens the store and gets a ticket, so each caller must call closeSocket
	 * afterwards, as the public methods do in finally.
	 */
	private C35Store getMaStore(Account maAccount) throws MessagingException {
		if (maAccount == null) {
			throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
		C35Store maStore = mMaStores.get(maAccount.getEmail());
		if (maStore == null) {
			maStore = (C35Store) Store.getInstance(maAccount.getStoreUri());
			mMaStores.put(maAccount.getEmail(), maStore);
		}
		maStore.openAndGetTicket();

		return maStore;
	}

	/**
	 * Creates a folder with only a name and id, used for the default folders that have no server
	 * entry.
	 */
	private static C35Folder createMaFolder(String folderName, String folderId) {
		C35Folder maFolder = new C35Folder();
		maFolder.setFolderName(folderName);
		maFolder.setFolderId(folderId);

		return maFolder;
	}

	/**
	 * Linear scan returning the first folder whose MA id equals folderId, or null.
	 */
	private static MailFolder getMailFolderByMaFolderId(List<MailFolder> mailFolders, String folderId) {
		for (MailFolder folder : mailFolders) {
			if (folderId.equals(folder.getMaId())) {
				return folder;
			}
		}
		return null;
	}
	
    /**
     * The sender is the first entry of the mail's from list. To, cc and bcc must be non-null
     * lists, since convertToMaAddresses rejects null, though they may be empty.
     */
    private static C35Message createMaMessage(Mail mail, Mail quotedMail) throws MessagingException {
    	C35Message maMessage = new C35Message();
    	
    	// 设置发件人
    	String from = convertToMaAddress(mail.getFrom().get(0));
    	maMessage.setFrom(from);
    	
    	// 设置收件人
    	List<String> to = convertToMaAddresses(mail.getTo());
    	maMessage.setTo(to);

    	// 设置抄送人
    	List<String> cc = convertToMaAddresses(mail.getCc());
    	maMessage.setCc(cc);
    	
    	// 设置密送人
    	List<String> bcc = convertToMaAddresses(mail.getBcc());
    	maMessage.setBcc(bcc);
    	
    	// 设置标题
    	maMessage.setSubject(mail.getSubject());
    	
    	// 设置纯文本正文
    	String plainText = mail.getPlain();
    	// Each body part is set only when present and is always marked UTF-8.
    	if (plainText != null) {
        	maMessage.setPlainText(plainText);
        	maMessage.setPlainTextCharset("UTF-8");
		}
    	
    	// 设置超文本正文
    	String htmlText = mail.getHtml();
    	if (htmlText != null) {
        	maMessage.setHyperText(htmlText);
        	maMessage.setHyperTextCharset("UTF-8");
		}
    	
    	// 设置附件
    	List<MailAttachment> mailAttachments = mail.getAttachments();
    	if (mailAttachments != null && mailAttachments.size() > 0) {
        	List<C35Attachment> maAttachments = new ArrayList<C35Attachment>();
        	for (MailAttachment mailAttachment : mailAttachments) {
        		C35Attachment maAttachment = new C35Attachment();
        		
        		// Inline attachments and those still on DEFAULT_MA_ID are uploaded from a local
        		// file, so they must already be downloaded; any other attachment is relayed from
        		// the quoted mail, which must then be non-null.
        		if(mailAttachment.isInline() || mailAttachment.getMaId() == MailAttachment.DEFAULT_MA_ID) {
        			if (!mailAttachment.isDownloaded()) {
                		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
					}
                	maAttachment.setFileName(mailAttachment.getName());
                	maAttachment.setPath(mailAttachment.getPath());
                	maAttachment.setCid(mailAttachment.getCid());
                	// 设置下载状态
                	maAttachment.setDownState(1);
				} else {
					// 转发原邮件中的附件
					maAttachment.setType(UpLoadAttachmentRequest.AttachmentType.RELAY_ATT.getType());
					maAttachment.setFileName(mailAttachment.getName());
					maAttachment.setSourceMessageUid(quotedMail.getMaId());
					maAttachment.setSourceAttachmentId(mailAttachment.getMaId());
					maAttachment.setCid(mailAttachment.getCid());
				}
				maAttachments.add(maAttachment);
			}
        	maMessage.setAttachs(maAttachments);
		}
    	
		return maMessage;
	}
	
    /**
     * Converts each address in order and fails on the first null or invalid entry.
     */
    private static List<String> convertToMaAddresses(List<MailAddress> mailAddresses) throws MessagingException {
    	if (mailAddresses == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
    	List<String> maAddresses = new ArrayList<String>();
    	for (MailAddress mailAddress : mailAddresses) {
    		maAddresses.add(convertToMaAddress(mailAddress));
		}
    	
    	return maAddresses;
    }
    
    private static String convertToMaAddress(MailAddress mailAddress) throws MessagingException {
    	if (mailAddress == null) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
    	String name = mailAddress.getName();
    	String address = mailAddress.getAddress();
    	
        // The address must pass StringUtils.isValidEmailAddress; the name is not validated.
        if (address == null || !StringUtils.isValidEmailAddress(address)) {
    		throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
		}
        
        if (name != null && name.length() > 0) {
			if (!name.matches("^\".*\"$"))
				name = "\"" + name + "\"";
        	
        	address = name + "<" + address + ">";
		}
		return address;
	}
    
    /**
     * Unread, flagged and answered are updated and changed is set only when a value differs. The
     * read count is always overwritten, but readers are replaced only when the count is positive,
     * so the earlier reader list stays in place when the count is zero.
     */
    private static void updateMailStatus(Mail mail, MailStatusObj maMailStatus) {
    	boolean unread = maMailStatus.getRead() == 0;
    	if (mail.isUnread() != unread) {
    		mail.setUnread(unread);
        	mail.setChanged(true);
		}
    	
    	boolean flagged = maMailStatus.getImportantFlag() != 0;
    	if (mail.isFlagged() != flagged) {
    		mail.setFlagged(flagged);
        	mail.setChanged(true);
		}
    	
    	boolean answered = maMailStatus.getReplyFlag() != 0;
    	if (mail.isAnswered() != answered) {
    		mail.setAnswered(answered);
        	mail.setChanged(true);
		}
    	
    	mail.setReadCount(maMailStatus.getDeliveredReadCount());
		if (mail.getReadCount() > 0) {
			mail.setRead(MailBean.parseAddresses(maMailStatus.getDeliveredReadUsers()));
		}
    }

    /**
     * Overwrites the mail's id, date, text, addresses, attachments and status from a full message,
     * without touching the changed flag.
     */
    private static void updateMail(Mail mail, C35Message maMail) {
    	// 设置MA邮件ID
    	mail.setMaId(maMail.getMailId());
    	
    	// 解析日期，失败时使用当前时间
    	try {
    		// A send time that cannot be parsed is logged and replaced by the current time instead
    		// of failing the whole batch.
    		mail.setDate(sDateFormat.parse(maMail.getSendTime()));
		} catch (ParseException e) {
			Log.e(TAG, "Parse date failed", e);
			mail.setDate(new Date());
		}
    	
    	// 设置标题、预览、纯文本、超文本
    	mail.setSubject(maMail.getSubject());
    	mail.setPreview(MailBean.parsePreview(maMail.getPreview(), maMail.getPlainText(), maMail.getHyperText()));
    	mail.setPlain(maMail.getPlainText());
    	mail.setHtml(maMail.getHyperText());
    	
    	// 设置发件人、收件人、抄送人、密送人
    	String[] arr = StringUtils.getFromAddressList(maMail.getFrom());
    	// When the sender string splits into a pair, its two parts build one address directly;
    	// otherwise the raw string is parsed like the other address lists.
    	if (arr != null) {
    		List<MailAddress> list = new ArrayList<MailAddress>();
    		list.add(new MailAddressBean(arr[0], arr[1]));
    		mail.setFrom(list);
		} else {
			List<String> from = new ArrayList<String>();
			from.add(maMail.getFrom());
    		mail.setFrom(MailBean.parseAddresses(from));
		}

    	mail.setTo(MailBean.parseAddresses(maMail.getTo()));
    	mail.setCc(MailBean.parseAddresses(maMail.getCc()));
    	mail.setBcc(MailBean.parseAddresses(maMail.getBcc()));
    	
    	// 设置附件、未读、标星、回复和已读状态
    	mail.setAttachmentCount(maMail.getAttachSize());
    	mail.setAttachments(parseMaAttachments(maMail));
    	// Flagged is true only when importantFlag equals 1, unlike updateMailStatus, which treats
    	// any non-zero value as flagged.
    	mail.setUnread(maMail.getRead() == 0);
    	mail.setFlagged(maMail.getImportantFlag() == 1);
    	// A non-empty reply string marks the mail answered.
    	mail.setAnswered((maMail.getReply().length() > 0) ? true : false);
		mail.setReadCount(maMail.getDeliveredReadCount());
		if (mail.getReadCount() > 0) {
			mail.setRead(MailBean.parseAddresses(maMail.getDeliveredReadUsers()));
		}
    }
    
    /**
     * Returns null for a null or empty id, or when no mail in the list has that MA id.
     */
    private static Mail getMailFromMails(List<Mail> mails, String maId) {
    	if (maId == null || maId.length() <= 0) {
    		return null;
    	}
    	    	
    	for (Mail mail : mails) {
    		if (maId.equals(mail.getMaId())) {
				return mail;
			}
		}
    	
    	return null;
    }
    
    /**
     * Always returns a list, which is empty when the message has no attachments.
     */
    private static List<MailAttachment> parseMaAttachments(C35Message maMail) {
        List<MailAttachment> mailAttachments = new ArrayList<MailAttachment>();
        List<C35Attachment> maAttachments = maMail.getAttachs();
        if (maAttachments != null && maAttachments.size() > 0) {                	
            for (C35Attachment maAttachment : maAttachments) {
                mailAttachments.add(new MailAttachmentBean(maAttachment));
            }                        	
        }           
        
        return mailAttachments;
    }
    
    /**
     * Used only to read string resources for folder names and error messages.
     */
    private Context mContext;
    /**
     * Keyed by Account.getEmail; getMaStore adds entries, and getMaAccount and deleteMaAccount
     * remove and close them when an account is replaced or deleted.
     */
    private Map<String, C35Store> mMaStores;
    /**
     * Source of the saved accounts through getAccountsFromSP, and the manager passed to
     * Account.delete.
     */
    private C35AccountManager mMaAccountManager;
}
