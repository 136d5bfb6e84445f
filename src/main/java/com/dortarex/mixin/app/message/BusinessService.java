/*
 * Keeps the signed-in user's local records in step with the server: contacts and friend requests,
 * friend-circle notices, groups and their members, and integral records. Most methods either
 * forward to one database helper or fetch from a model object and write the result in a
 * transaction. Those writes use beginTransaction, setTransactionSuccessful and endTransaction (in
 * finally), so a failure before the success mark rolls back that helper's batch. Most such blocks
 * log and swallow exceptions, so callers get no error signal. All helpers are built once in the
 * constructor from the same AppContext. The three server-driven sync methods are synchronized on
 * the instance.
 */
package com.dortarex.mixin.app.message;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.bean.ContactList;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleGroupList;
import com.dortarex.mixin.app.message.bean.FriendCircleInfo;
import com.dortarex.mixin.app.message.bean.FriendCircleInfoList;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.bean.FriendCircleUserList;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.NewFriend;
import com.dortarex.mixin.app.message.bean.NewFriendList;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.IntegralDetail;
import com.dortarex.mixin.app.user.bean.IntegralDetailList;
import com.dortarex.mixin.app.user.bean.IntegralExchange;
import com.dortarex.mixin.app.user.bean.IntegralExchangeList;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.config.EnumType.CHATTYPE;
import com.dortarex.mixin.config.EnumType.EncryptionType;
import com.dortarex.mixin.config.EnumType.FriendStatus;
import com.dortarex.mixin.config.EnumType.GroupDeleteType;
import com.dortarex.mixin.config.EnumType.GroupNotifyType;
import com.dortarex.mixin.config.EnumType.MessageType;
import com.dortarex.mixin.config.EnumType.PasswordType;
import com.dortarex.mixin.config.EnumType.ReadStatus;
import com.dortarex.mixin.config.EnumType.SaveType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.dbhelper.BusinessDb;
import com.dortarex.mixin.dbhelper.ChatDb;
import com.dortarex.mixin.dbhelper.FriendGroupDB;
import com.dortarex.mixin.dbhelper.IntegralDetailDB;
import com.dortarex.mixin.dbhelper.IntegralExchangeDb;
import com.dortarex.mixin.dbhelper.PersonalDb;
import com.dortarex.mixin.dbhelper.friend.FriendCircleNotifyDb;
import com.dortarex.mixin.dbhelper.friend.FriendMemberDB;
import com.dortarex.mixin.longconn.response.ContactNotice;
import com.dortarex.mixin.utils.Callback;
import com.dortarex.mixin.utils.DateUtil;
import com.dortarex.mixin.utils.GetImageInstance;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.util.List;
import java.util.UUID;

/**
 * Normally reached through getInstance. The constructor is public, so other code can also build
 * instances that do not share the cached one.
 */
public class BusinessService {

	/**
	 * Created lazily by getInstance. After that, every getInstance call returns this object and
	 * ignores its argument.
	 */
	private static BusinessService instance;
	/**
	 * Source of the current user id, string resources and login state, and the context each helper
	 * was built with.
	 */
	private AppContext appContext;
	/**
	 * Only fetchFriendCircleList uses this model, to request the group list.
	 */
	private MessageModelImpl messageModel = new MessageModelImpl();

	private BusinessDb businessDb;
	private PersonalDb personalDb;
	private FriendCircleNotifyDb friendCircleNotifyDb;

	private FriendGroupDB friendGroupDb;
	private FriendMemberDB friendMemberDb;
	private IntegralExchangeDb integralExchangeDb;

	private IntegralDetailDB integralDetailDb;

	private ChatDb chatDb;

	/**
	 * Binds each database helper to the given context. No reads or network calls happen here.
	 */
	public BusinessService(AppContext ct) {
		this.appContext = ct;
		businessDb = new BusinessDb(ct);
		personalDb = new PersonalDb(ct);
		friendGroupDb = new FriendGroupDB(ct);
		friendCircleNotifyDb = new FriendCircleNotifyDb(ct);
		integralExchangeDb = new IntegralExchangeDb(ct);
		friendGroupDb = new FriendGroupDB(ct);

		integralDetailDb =  new IntegralDetailDB(ct);

		chatDb = new ChatDb(ct);

		friendMemberDb = new FriendMemberDB(ct);
	}

	/**
	 * The first caller's context is the one kept. Later contexts passed in are never used.
	 */
	public static BusinessService getInstance(AppContext ct) {
		if (instance == null) {
			instance = new BusinessService(ct);
		}
		return instance;
	}

	/**
	 * 将小秘书作为一个联系人保存到本地
	 */
	public void addAssistantContact() {
		// Nothing is written when no one is logged in.
		if (SPConfig.isLoggedIn(appContext) == false) {
			return;
		}

		// Adds the local clock to the stored server time value. The result is the chat's last time
		// and sequence, and also the message's sequence number.
		long logTime = System.currentTimeMillis()
				+ SPConfig.getServerTime(appContext);
		long userId = appContext.getUserId();
		// -2 is the fixed id of the assistant entry; deleteAssistantContact uses the same value.
		// The chat key is Chat.buildKey(userId, -2).
		long contactId = -2;
		String chatId = Chat.buildKey(userId, contactId);
		PersonalService service = PersonalService.getInstance(appContext);
		MessageService mservice = MessageService.getInstance(appContext);
		// A VIP user never gets the assistant entry. The method returns before any row is written.
		if (service.isVip(userId)) {
			return;
		}

		try {
			// 保存用户信息到数据库
			Contact assistant = businessDb.getContact(userId, contactId);
			// Only runs when no assistant contact exists yet, so a second call writes nothing.
			if (assistant == null) {
				UserBean user = new UserBean();
				user.setUserId(contactId);
				user.setNickname(appContext.getResources().getString(
						R.string.contact_assistant_ni_cheng));
				// Signature and avatar hold resource ids turned into decimal strings, not file
				// paths or URLs.
				user.setSignature(String
						.valueOf(R.drawable.app_avatar_small_secretary));
				user.setAvatar(String.valueOf(R.mipmap.ic_launcher));// 设置头像资源
				service.saveUser(user);

				// 保存联系人关系到数据库
				Contact contact = new Contact();
				contact.setUserId(userId);
				contact.setFriendId(contactId);
				contact.setIdentity(PasswordType.DISGUISE_PASSWORD.code);
				contact.setStatus(FriendStatus.AGREE.code);
				contact.setContactId(-2);
				businessDb.insertContact(contact);

				// 保存会话到数据库
				Chat chat = new Chat();
				chat.setContent(chatId);
				chat.setTime(userId);
				chat.setCreateTime(-2);
				chat.setType(MessageType.TEXT.code);
				chat.setModifyTime(userId);
				chat.setLastTime(logTime);
				chat.setSequence(logTime);
				// One more than the chat's current unread count. For example, 0 unread becomes 1.
				chat.setUnreadCount(MessageService.getInstance(appContext)
						.getChatUnreadCount(userId, chatId) + 1);
				chat.setChatType(CHATTYPE.PERSON.code);
				mservice.saveChat(chat);

				// A fresh AES key for this message. The welcome text is encrypted with it, and the
				// key itself is stored through setEncryptedKey after aesEncrypt with the key the
				// chat decrypts every message key with (getUserName).
				String aesKey = EncDecUtil.generateAesKey();
				String msg = appContext.getString(R.string.contact_prompt_assistant);

				// A new random id for each welcome message.
				String uuid = UUID.randomUUID().toString();
				String ecertPubKey = service.getUserName(userId);
				String content = EncDecUtil.aesEncrypt(aesKey,ecertPubKey);

				// 保存消息到本地数据库
				MessageBean messageBean = new MessageBean();
				messageBean.setEncryptedKey(content);
				messageBean.setSeqNo(logTime);
				messageBean.setSenderId(userId);
				messageBean.setToId(userId);
				messageBean.setFromId(-2);

				messageBean.setUuid(uuid);
				messageBean.setText(chatId);
				// The welcome text is passed through aesEncrypt together with the generated key,
				// and the result is stored with setFilePath.
				messageBean.setFilePath(EncDecUtil.aesEncrypt(msg, aesKey));
				messageBean.setVoiceLength(-1);
				messageBean.setMessageType(MessageType.TEXT.code);
				messageBean.setReadStatus(ReadStatus.HAS_READ_SUCCESS.code);
				messageBean.setEncryptionType(EncryptionType.ENCRYPTION.code);

				// Stored with the receive save type, so it is saved as an incoming message.
				mservice.saveMessage(messageBean, SaveType.RECEIVE_MESSAGE.code);

			}

		} catch (Exception e) {
			LogUtil.logError("dds_error", e.toString());
		}
	}

	/**
	 * 将我的电脑作为一个联系人保存到本地
	 */
	public void addMyPcContact() {
		// Unlike addAssistantContact, this method has no try/catch, so database exceptions reach
		// the caller.
		if (SPConfig.isLoggedIn(appContext) == false)
			return;

		long userId = appContext.getUserId();
		// -3 is the fixed id of the "my PC" entry.
		long contactId = -3;

		PersonalService service = PersonalService.getInstance(appContext);
		// The current user's own public key is copied onto both the pseudo user and the contact
		// row.
		String source = service.getEcertPubkey(userId);

		// 保存用户信息到数据库
		Contact assistant = businessDb.getContact(userId, contactId);
		// Only inserts when the contact is absent. An existing row is not updated, even if the key
		// has since changed.
		if (assistant == null) {
			UserBean user = new UserBean();
			user.setUserId(contactId);
			user.setNickname(appContext.getString(R.string.my_pc_name));
			user.setSignature(String.valueOf(R.drawable.icon_my_pc));
			user.setAvatar(String.valueOf(R.drawable.icon_my_pc));// 设置头像资源
			user.setEcertPubkey(source);
			service.saveUser(user);

			// 保存联系人关系到数据库
			Contact contact = new Contact();
			contact.setUserId(userId);
			contact.setFriendId(contactId);
			contact.setIdentity(PasswordType.DISGUISE_PASSWORD.code);
			contact.setStatus(FriendStatus.AGREE.code);
			contact.setContactId(-3);
			contact.setPublicKey(source);
			businessDb.insertContact(contact);
		}

	}

	/**
	 * 删除小秘书
	 */
	public void deleteAssistantContact() {
		long userId = appContext.getUserId();
		long contactId = -2;
		// With the DELETE status, updateContactStatus removes the contact, its messages and its
		// chat-list entry.
		updateContactStatus(userId, contactId, FriendStatus.DELETE.code);
	}

	/**
	 * Only DELETE removes rows, in one transaction; any other status just overwrites the contact's
	 * status. A null status throws inside the try, so it is logged and the transaction is rolled
	 * back.
	 */
	public void updateContactStatus(long userId, long contactId, String status) {
		String chatId = Chat.buildKey(userId, contactId);

		try {
			businessDb.beginTransaction();
			if (status.equals(FriendStatus.DELETE.code)) {
				businessDb.deleteContact(userId, contactId);
				businessDb.deleteMessagesByChatId(userId, chatId);
				businessDb.deleteChatList(userId, chatId);
			} else {
				businessDb.setContactStatus(userId, contactId, status);
			}

			businessDb.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			// Closes the transaction on every path. The batch is kept only if the success mark
			// above was reached.
			businessDb.endTransaction();
		}
	}

	/**
	 * 返回未读数量 好友申请
	 */
	public int getUnreadTotal() {
		// Sum of pending friend requests with status "0" and friend-circle notices still waiting.
		// For example, 2 + 3 gives 5.
		int result = 0;
		// 验证好友
		int verify = countNewFriends(appContext.getUserId(), "0");
		result += verify;
		//朋友圈 消息
		int notity= countFriendCircleNotifies(appContext.getUserId());
		result+=notity;

		return result;
	}

	/**
	 * 保存联系人关系
	 */
	public void saveContact(Contact contact) {
		businessDb.updateContact(contact);
	}

	/**
	 * 删除这个联系人
	 */
	public void deleteContact(Contact contact) {
		// Only forwards the contact to businessDb.updateContactStatus. Unlike
		// deleteContactAndChat, it does not touch the chat or its messages.
		businessDb.updateContactStatus(contact);
	}

	/**
	 * 设置这个联系人的伪装标志
	 */
	public void updateContactFlag(long userId, long contactId, int flag) {
		// Only forwards to businessDb.setIdentity.
		businessDb.setIdentity(userId, contactId, flag);
	}

	/**
	 * Deletes only when a local row exists and its update time is not newer than the incoming one.
	 * Local 100 with incoming 120 is deleted; local 150 with incoming 120 is kept; no local row
	 * means nothing happens.
	 */
	public void removeStaleContact(long userId, Contact contact) {
		Contact existing = businessDb.getContact(userId, contact.getFriendId());
		if (existing != null && existing.getUpdateTime() <= contact.getUpdateTime()) {
			deleteContactAndChat(userId, contact.getFriendId());
		}
	}


	/**
	 * 彻底的删除掉联系人和会话
	 */
	public void deleteContactAndChat(long userId, long contactId) {
		// Clears the contact status, deletes the person chat through chatDb, then deletes the
		// messages. A failure before the success mark rolls back businessDb's transaction.
		String chatId = Chat.buildKey(userId, contactId);
		businessDb.beginTransaction();
		try {
			// 更新这个联系人的状态为删除
			businessDb.clearContactStatus(userId, contactId);
			chatDb.deletePersonChat(userId, chatId);
			businessDb.deleteMessagesByChatId(userId, chatId);
			businessDb.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e(e.toString());
		} finally {
			businessDb.endTransaction();
		}
	}

	/**
	 * 修改联系人的备注名称
	 */
	public void updateContactRemark(long userId, long contactId, String markName) {
		// Keyed by contact id. updateContactAlias looks similar but calls the friend-id variant.
		businessDb.setMarkNameByContactId(userId, contactId, markName);
	}

	/**
	 * 修改联系人的别名
	 */
	public void updateContactAlias(long userId, long contactId, String aliasName) {
		businessDb.setMarkNameByFriendId(userId, contactId, aliasName);
	}

	/**
	 * 条件查询联系人的状态 关键字是联系人的账号
	 */
	public List<Contact> queryContacts(long userId, int identity, String status) {
		// Filters by owner, identity flag and status with no search text. The next two methods add
		// a key.
		return businessDb.getContactsByStatus(userId, identity, status);
	}

	/**
	 * 查询联系人
	 */
	public List<Contact> queryContactsFiltered(long userId, int identity, String status, String key) {
		// Forwards to businessDb.searchContactsByNickName with the key.
		return businessDb.searchContactsByNickName(userId, identity, status, key);
	}

	/**
	 * 查询联系人
	 */
	public List<Contact> queryContactsSearch(long userId, int identity, String status, String key) {
		// Forwards to businessDb.getContactsExcluding with the key.
		return businessDb.getContactsExcluding(userId, identity, status, key);
	}

	/**
	 * 同步联系人
	 */
	public synchronized ContactList syncContacts(long userId, boolean isUpdate) {
		ContactList result;
		ContactModelImpl model = new ContactModelImpl();

		// 直接使用请求服务器,并返回结果数据,处理本地数据库
		long last_update_time = businessDb.getMaxUpdateTime(userId);
		boolean hasChanges = false;

		if (last_update_time < 0) {
			last_update_time = 0;
		}

		if (isUpdate == true) {
			last_update_time = 0;//更新全量的联系人
		}

		String flag = isUpdate ? "全量:" : "增量:";
		LogUtil.logDebug("dds", "同步更新联系人==============" + flag + last_update_time + ","
				+ DateUtil.formatTimestamp(last_update_time, null));

		// Blocking server call. A null result skips all local work, and null is returned.
		result = model.syncGetContactList(appContext, last_update_time);
		if (result != null) {
			List<Contact> contactList = result.getContacts();
			List<UserBean> userList = result.getUsers();

			// An empty contact list skips everything below, including saving users and downloading
			// avatars.
			if (contactList != null && contactList.size() > 0) {
				// 处理本地数据库
				businessDb.beginTransaction();
				try {

					// Assumes the user list is present when contacts are. A null list throws here,
					// is caught, and the transaction rolls back.
					for (UserBean user : userList) {
						personalDb.saveUserBrief(user);
						// 如果能获取到用户信息,说明这个人已经存在于申请好友关联表里面了,则将这个人的相关信息更新一下

						NewFriend tmp = businessDb.getNewFriend(
								appContext.getUserId(), user.getUserId());
						// A pending request from this user becomes AGREE, and hasChanges later
						// triggers the new-friend notice refresh.
						if (tmp != null) {
							hasChanges = true;
							businessDb.updateNewFriendStatus(
									appContext.getUserId(), user.getUserId(),
									FriendStatus.AGREE.code);
						}


						//更新关联关系的的好友状态
						Contact contact = businessDb.getContact(
								appContext.getUserId(), user.getUserId());
						if(contact !=null){
							// Only in incremental mode: a local contact still in APPLY state means
							// the other side has accepted, so the user is notified.
							if(FriendStatus.APPLY.code.equals(contact.getStatus())&& !isUpdate){
								UIHelper.notifyFriendAgreed(appContext,user);
							}
						}

						// In incremental mode, a user with no local contact row, a non-empty
						// public key and AGREE status also triggers the accepted notice.
						if (contact == null && !isUpdate && !TextUtils.isEmpty(user.getEcertPubkey()) && user.getStatus().equals(FriendStatus.AGREE.code)) {
							//增量更新，关系表不存在
							UIHelper.notifyFriendAgreed(appContext,user);
						}

					}

					// Deleted contacts go through removeStaleContact, so a newer local row
					// survives, and their request row is removed. Any other contact is stamped
					// with the owner id and saved.
					for (Contact contact : contactList) {
						if (contact.getStatus().equals(FriendStatus.DELETE.code)) {
							getInstance(appContext).removeStaleContact(appContext.getUserId(), contact);
							getInstance(appContext).setNewFriendRead(appContext.getUserId(), contact.getFriendId());
						}else{
							contact.setUserId(userId);
							businessDb.saveContact(contact);
						}
					}

					// The success mark comes before the avatar download and UI refreshes. Those
					// steps run while the transaction is still open, and endTransaction closes it
					// in finally.
					businessDb.setTransactionSuccessful();

					//下载好友头像
					downloadAvatars(userList);

					// 更新界面
					UIHelper.refreshContactList(appContext);

					UIHelper.refreshContactList(appContext);

					if (hasChanges) {
						UIHelper.refreshNewFriendNotice(appContext);
					}

				} catch (Exception e) {
					Logger.d(e.toString());
				} finally {
					businessDb.endTransaction();
				}
			}
		}
		// Returns the server result whether or not the local write succeeded.
		return result;
	}

	/**
	 * 处理联系人推送通知
	 */
	public void handleContactNotice(ContactNotice contactNotice) {
		// 直接使用请求服务器,并返回结果数据,处理本地数据库
		try {
			// Push version of syncContacts for a single contact. Here DELETE removes the contact,
			// chat and messages right away, with no update-time comparison.
			businessDb.beginTransaction();
			NewFriend tmp = businessDb.getNewFriend(appContext.getUserId(), contactNotice.getFriendID());
			if (tmp != null) {
				//更新申请表
				businessDb.updateNewFriendStatus(appContext.getUserId(),contactNotice.getFriendID(),contactNotice.getStatus());
			}

			UserBean user = contactNotice.dataToUser();
			personalDb.saveUserBrief(user);

			Contact contact = contactNotice.dataToCantact();
			if (contact.getStatus().equals(FriendStatus.DELETE.code)) {
				getInstance(appContext).deleteContactAndChat(appContext.getUserId(), contact.getFriendId());
				getInstance(appContext).setNewFriendRead(appContext.getUserId(), contact.getFriendId());
			}else{
				contact.setUserId(appContext.getUserId());
				businessDb.saveContact(contact);
			}

			businessDb.setTransactionSuccessful();

			// The UI refreshes happen before endTransaction, still inside the open transaction.
			UIHelper.refreshNewFriendNotice(appContext);
			UIHelper.refreshContactList(appContext);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			businessDb.endTransaction();
		}
	}

	/**
	 * 下载用户头像
	 */
	public void downloadAvatars(final List<UserBean> users) {
		// Images go to the friend directory. onSuccess records each downloaded file's path against
		// its user id.
		final String friendDir = PathConfig.getFriendChartDir(appContext);
		final GetImageInstance getImage = new GetImageInstance(friendDir);
		GetImageInstance.IGetHeadPortrait getHeadPortrait = new GetImageInstance.IGetHeadPortrait() {

			@Override
			public void onStart() {

				// A null or empty list starts no loads.
				if (users != null && users.size() > 0) {
					for (UserBean record : users) {
						LogUtil.logDebug("dds_avatar", record.getAccountName());
						getImage.loadHeadImage(record.getAccountName(), record.getAvatar(), record.getUserId());
					}

				}

			}

			@Override
			public void onSuccess(long id, final String fileOrginPath) {
				personalDb.updateHeadLocalPath(id, fileOrginPath);
			}

			@Override
			public void onError(String error) {
				LogUtil.logError("getImageFiles", error);
			}
		};

		GetImageInstance.IGetHeadComplete getHeadComplete = new GetImageInstance.IGetHeadComplete() {
			@Override
			public void onComplete() {
				// 无需后续处理
			}
		};

		// Both listeners are attached before ensureDirThenNotify, which is the last call here.
		getImage.setCompleteListener(getHeadComplete);
		getImage.setPortraitListener(getHeadPortrait);
		getImage.ensureDirThenNotify();
	}

	/**
	 * 获取联系人，联系人和用户信息被放在一个对象中
	 */
	public Contact getContact(long userId, long contactId) {
		// Returns the contact row together with its user details in one object.
		return businessDb.getContactWithDetails(userId, contactId);
	}

	/**
	 * 获取新的好友申请
	 */
	public List<NewFriend> getNewFriends(long userId, boolean sync) {
		try {
			// Syncs only when the network is up and sync is true. Sync errors are logged, and the
			// local list is still returned, possibly out of date.
			if (NetworkHelper.isNetworkAvailable(appContext) && sync == true) {
				syncNewFriends(userId);
			}
		} catch (Exception e) {
			Logger.e(e.toString());
		}
		return businessDb.getNewFriends(userId);
	}

	/**
	 * 获取新的好友申请数量
	 */
	public int countNewFriends(long userId, String status) {
		// status is compared as a string; getUnreadTotal passes "0".
		return businessDb.getNewFriendCountByStatus(userId, status);
	}

	/**
	 * 保存一条新的好友申请
	 */
	public void saveNewFriend(long userId, NewFriend newFriend) {
		businessDb.updateNewFriend(userId, newFriend, true);
	}

	/**
	 * 删除这个好友的申请记录
	 */
	public void setNewFriendRead(long userId, long newFriendId) {
		// Despite the name, this deletes the request row through deleteNewFriend. deleteNewFriend
		// below uses the contact-id variant instead.
		businessDb.deleteNewFriend(userId, newFriendId);
	}

	/**
	 * 删除好友申请
	 */
	public void deleteNewFriend(long userId, long newFriendId) {
		businessDb.deleteNewFriendByContactId(userId, newFriendId);
	}

	/**
	 * 获取朋友圈新的消息
	 */
	public List<FriendCircleInfo> getFriendCircleNotifies(long userId, boolean sync) {
		try {
			// Same pattern as getNewFriends: sync only with network and sync true, then always
			// read the local rows.
			if (NetworkHelper.isNetworkAvailable(appContext) && sync == true) {
				syncFriendCircleNotifies(userId);
			}
		} catch (Exception e) {
			Logger.e(e.toString());
		}
		return friendCircleNotifyDb.queryNotifies(userId);
	}

	/**
	 * 获取朋友圈新的消息数量
	 */
	public int countFriendCircleNotifies(long userId) {

		// Counts only notices still waiting.
		return friendCircleNotifyDb.countWaitingApplies(userId);
	}

	public void syncFriendCircleNotifies(long userId) {
		GroupListModelImpl model = new GroupListModelImpl();
		FriendCircleInfoList result = model.applyGroupList(appContext);
		if (result != null) {
			// Saves only when the error code is "0". Any other response leaves the local notices
			// as they are.
			if ("0".equals(result.getErrorCode())) {
				getInstance(appContext).saveFriendCircleNotifies(result, userId);
			}
		}
	}

	/**
	 * 从服务器同步好友申请并保存到本地
	 */
	public void syncNewFriends(long userId) {
		ContactModelImpl model = new ContactModelImpl();
		// Always a full fetch from time 0. Each request is stamped with the owner as invite id and
		// the local creation time.
		NewFriendList result = model.syncGetNewFriendList(appContext, 0);
		if (result != null) {
			List<NewFriend> newFriends = result.getFriends();
			List<UserBean> users = result.getUsers();

			// An empty request list writes nothing, including the accompanying users.
			if (newFriends != null && newFriends.size() > 0) {
				businessDb.beginTransaction();
				try {
					for (NewFriend newFriend : newFriends) {
						newFriend.setInviteId(userId);
						newFriend.setCreateTime(System.currentTimeMillis());
						businessDb.saveNewFriend(userId, newFriend);
					}

					for (UserBean user : users) {
						personalDb.saveUserBrief(user);
					}

					businessDb.setTransactionSuccessful();
				} catch (Exception e) {
					Logger.e(e.toString());
				} finally {
					businessDb.endTransaction();
				}
			}
		}
	}

	/**
	 * 保存新的联系人同时保存关联用户信息
	 */
	public void saveNewFriendWithUser(long userId, NewFriend newFriend, UserBean newUser) {
		// Saves the request and the applicant's brief profile in one transaction. If either fails,
		// neither is kept.
		try {
			businessDb.beginTransaction();

			newFriend.setInviteId(userId);
			newFriend.setCreateTime(System.currentTimeMillis());

			//保存申请的好友信息到新的好友中
			businessDb.saveNewFriend(userId, newFriend);
			//保存当前申请的用户的信息
			personalDb.saveUserBrief(newUser);

			businessDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			businessDb.endTransaction();
		}

	}

	/**
	 * 清空申请
	 */
	public void clearFriendCircleNotifies(long userId) {
		// Only forwards to friendCircleNotifyDb.deleteByGroup.
		friendCircleNotifyDb.deleteByGroup(userId);
	}

	public void updateFriendCircleNotify(long userId, long noticeId, int status) {
		// Only forwards to friendCircleNotifyDb.updateApplyResult.
		friendCircleNotifyDb.updateApplyResult(userId, noticeId, status);
	}

	public void deleteFriendCircleNotify(long userId, long apply_id,
                                         int status) {
		// Despite the name, this updates the notice result rather than deleting a row.
		friendCircleNotifyDb.updateNoticeResult(userId, apply_id, status);
	}

	private void saveFriendCircleNotifies(FriendCircleInfoList result, long user_id) {
		List<FriendCircleInfo> infos = result.getInfos();
		// Each info is saved as an apply or a notice by its type; other types are skipped. A null
		// or empty list deletes the user's stored applies instead.
		if (infos != null && infos.size() > 0) {
			try {
				friendCircleNotifyDb.beginTransaction();
				for (int i = 0; i < infos.size(); i++) {
					int msgType = infos.get(i).getType();
					if (msgType == GroupNotifyType.APPLY.code) {
						friendCircleNotifyDb.saveApplyInfo(infos.get(i), user_id);
					} else if (msgType == GroupNotifyType.NOTICE.code) {
						friendCircleNotifyDb.saveNoticeInfo(infos.get(i), user_id);
					}
				}
				friendCircleNotifyDb.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.e(e.toString());
			} finally {
				friendCircleNotifyDb.endTransaction();
			}
		} else {
			friendCircleNotifyDb.deleteApplies(user_id);
		}
	}

	public void saveFriendCircleNotify(FriendCircleInfo info, long user_id) {
		friendCircleNotifyDb.saveApplyInfo(info, user_id);
	}

	/**
	 * For each group: deleted on the server and already deleted locally → the row is removed. Not
	 * deleted → it is saved. Deleted and not yet deleted locally → it is marked deleted and its id
	 * recorded. Ids 7 and 9 give "7,9," and then "7,9" once the last comma is cut.
	 */
	public void saveFriendGroups(FriendCircleGroupList list, long userId) {
		if (list != null) {
			if (list.getGroups().size() > 0) {
				StringBuilder deleteGroupIds = new StringBuilder(); // 需要在聊天列表中显示已删除群组的系统消息
				friendGroupDb.beginTransaction();
				try {
					try {
						for (FriendCircleGroup group : list.getGroups()) {
							FriendCircleGroup vGroup = friendGroupDb.getGroupById(userId, group.getGroupId());// 查询数据库中是否存在该朋友圈
							if (group.getDeleteFlag() == GroupDeleteType.DELETE.code && vGroup != null
									&& vGroup.getDeleteFlag() == GroupDeleteType.DELETE.code) {// 如果本地存在记录且被删除，则删除数据库信息
								friendGroupDb.deleteGroup(userId, group.getGroupId());
								continue;
							}

							if (group.getDeleteFlag() == GroupDeleteType.UNDELETE.code) {// 新增数据的情况
								friendGroupDb.saveGroup(group, userId);
							}

							if (group.getDeleteFlag() == GroupDeleteType.DELETE.code) {// 更新数据的情况
								deleteGroupIds.append(group.getGroupId());
								deleteGroupIds.append(",");
								friendGroupDb.updateGroupDelete(userId, group.getGroupId(), group.getDeleteFlag());
							}
						}
						businessDb.setTransactionSuccessful();

						if (deleteGroupIds.length() > 0) {
							deleteGroupIds.setLength(deleteGroupIds.length() - 1);
						}
						// Called even when no ids were recorded, in which case it gets an empty
						// string.
						GroupService.getInstance(appContext).addGroupMessage(userId, deleteGroupIds.toString().trim(), CHATTYPE.GROUP.code);
					} catch (Exception e) {
						LogUtil.logError("dds_error", "saveFriendGroup_All:" + e.toString());
					} finally {
						businessDb.endTransaction();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 保存朋友圈信息
	 */
	public void saveFriendGroup(FriendCircleGroup group, long userId) {
		// Same rules as saveFriendGroups for a single group, without a transaction. An undeleted
		// group also gets its announcements refreshed.
		StringBuilder deleteGroupIds = new StringBuilder(); // 需要在聊天列表中显示已删除群组的系统消息

		FriendCircleGroup vGroup = friendGroupDb.getGroupById(userId, group.getGroupId());// 查询数据库中是否存在该朋友圈
		if (group.getDeleteFlag() == GroupDeleteType.DELETE.code && vGroup != null
				&& vGroup.getDeleteFlag() == GroupDeleteType.DELETE.code) {// 如果本地存在记录且被删除，则删除数据库信息
			friendGroupDb.deleteGroup(userId, group.getGroupId());
		} else {
			if (group.getDeleteFlag() == GroupDeleteType.UNDELETE.code) {// 新增数据的情况
				friendGroupDb.saveGroup(group, userId);
				GroupService.getInstance(appContext).updateAffiches(group.getGroupId());  //更新公告
			}

			if (group.getDeleteFlag() == GroupDeleteType.DELETE.code) {// 更新数据的情况
				deleteGroupIds.append(group.getGroupId());
				deleteGroupIds.append(",");
				friendGroupDb.updateGroupDelete(userId, group.getGroupId(), group.getDeleteFlag());
			}
		}

		// 将更新的数据刷新到群组信息解散消息里
		if (deleteGroupIds.length() > 0) {
			deleteGroupIds.setLength(deleteGroupIds.length() - 1);
		}
		GroupService.getInstance(appContext).addGroupMessage(userId, deleteGroupIds.toString().trim(), CHATTYPE.GROUP.code);
	}

	/**
	 * 刷新朋友圈列表
	 */
	public void refreshFriendCircleList() {
		fetchFriendCircleList(null);
	}

	/**
	 * 根据上次更新时间更新朋友圈列表
	 *
	 */
	public void fetchFriendCircleList(Callback callback) {
		try {
			// Asks the server only for groups changed since the newest local update time.
			long last_update_time = friendGroupDb
					.getLastUpdateTime(appContext.getUserId());
			FriendCircleGroupList result = messageModel.getGroupList(appContext, 0,
					last_update_time);
			// The callback runs only when there are groups and the error code is "0". The group
			// list is read before the code is checked.
			if (result != null && result.getGroups().size() > 0
					&& result.getErrorCode().equals("0")) {
				getInstance(appContext).saveFriendGroups(result,
						appContext.getUserId());// 批量保存
				if (callback != null) {
					callback.onCallback();
				}
			}

		} catch (Exception e) {
			Logger.e("updateLocalFriendCircleList \n" + e.toString());
		}
	}

	/**
	 * A last update time of 0 means no local member data. In that case members are saved and one
	 * prompt is built from msgType and accountName. Otherwise server members are compared with
	 * local ones to build prompts. msgType must be non-null. Members are saved and the info page
	 * refreshed in both cases.
	 */
	public synchronized void updateGroupMembers(long userId,long groupId,String accountName, String msgType) {
		// 直接使用请求服务器,并返回结果数据,处理本地数据库
		long last_update_time = friendMemberDb.getMaxUpdateTime(userId,groupId);

		GroupListModelImpl model = new GroupListModelImpl();
		FriendCircleUserList result = model.getGroupNumListSync(appContext,groupId,last_update_time);
		if (last_update_time != 0) {
			// 有了历史数据再进行比较，这样才好加上提示
			if (result != null && result.getUsers() != null && !msgType.equals("kick_group")) { //被踢出群组不处理这项
				List<FriendCircleUser> users = result.getUsers();
				if (users.size() > 0) {
					// 将不在该队列里的成员数据处理，例如，退群、踢群的用户，或者有新增用户情况
					for (int i = 0; i < users.size(); i++) {
						FriendCircleUser userTemp = users.get(i);
						FriendCircleUser localFriend = GroupService.getInstance(appContext).getGroupMember(appContext.getUserId(),
								GroupDeleteType.UNDELETE.code, groupId, userTemp.getUserId());
						// A member missing locally gets a join prompt only if the server marks
						// them undeleted.
						if (localFriend == null) {
							if (userTemp.getStatus() == GroupDeleteType.UNDELETE.code) {
								String msg = appContext.getString(R.string.join_group_message, userTemp.getAccountName());
								UIHelper.addGroupPromptMessage(appContext, groupId, "", null, userId, msg);
							}
						} else {
							// 如果和本地的状态对比出现差异,则在群聊界面进行提示
							if (userTemp.getStatus() != localFriend.getStatus()) {
								if (userTemp.getStatus() == GroupDeleteType.UNDELETE.code) {
									String msg = appContext.getString(R.string.join_group_message, userTemp.getAccountName());
									UIHelper.addGroupPromptMessage(appContext, groupId, "", null, userId, msg);
								} else {
									String msg = appContext.getString(R.string.quit_group_message, userTemp.getAccountName());
									UIHelper.addGroupPromptMessage(appContext, groupId, "", null, userId, msg);
								}
							}

						}
					}
				}
			}
		} else {
			// 需要保存这个群的成员到数据库,并且在界面进行提示显示
			GroupService.getInstance(appContext).saveGroupMembers(result, appContext.getUserId(), GroupDeleteType.UNDELETE.code, groupId);

			if (msgType.equals("join_group")) {
				String msg = appContext.getString(R.string.join_group_message, accountName);
				UIHelper.addGroupPromptMessage(appContext, groupId, "", null, userId, msg);
				UIHelper.refreshGroupMembers(appContext,true);
			} else if (msgType.equals("quit_group")) {
				String msg = appContext.getString(R.string.quit_group_message, accountName);
				UIHelper.addGroupPromptMessage(appContext, groupId, "", null, userId, msg);
			}
		}
		GroupService.getInstance(appContext).saveGroupMembers(result, appContext.getUserId(), GroupDeleteType.UNDELETE.code, groupId);
		UIHelper.refreshGroupInfoPage(appContext,true);
	}

	public synchronized void updateGroupAdmin(long groupId, long newAdmin) {
		GroupListModelImpl model = new GroupListModelImpl();
		// Blocking call. Only the first returned group is used.
		FriendCircleGroupList result = model.getGroupInfoSync(appContext, groupId);
		if (result != null && result.getGroups() != null && !result.getGroups().isEmpty()) {
			FriendCircleGroup tmpGroup = result.getGroups().get(0);
			FriendCircleGroup localGroup = friendGroupDb.getGroup(appContext.getUserId(), groupId);
			// If the admin is unchanged, the method returns before anything is saved or shown.
			if (localGroup.getCreateUserId() == newAdmin) {
				// 群主没有发生变化，不做以下过程
				return;
			}
			boolean isPreAdmin = false;
			if (localGroup.getCreateUserId() == appContext.getUserId()) {
				// 原来的管理员是自身
				isPreAdmin = true;
			}

			String msgInfo = "";
			FriendCircleUser user = GroupService.getInstance(appContext).getGroupMember(appContext.getUserId(),
					GroupDeleteType.UNDELETE.code, groupId, newAdmin);// 查询数据库中是否存在该成员
			// If the new admin is not a local member, the full member list is fetched from time 0,
			// saved, and queried again.
			if (user == null) {
				// 需要获取这个成员的信息,需要再次获取这个群的成员用户信息
				FriendCircleUserList userResult = model.getGroupNumListSync(appContext, groupId, 0);
				GroupService.getInstance(appContext).saveGroupMembers(userResult, appContext.getUserId(), GroupDeleteType.UNDELETE.code,
						groupId);
				user = GroupService.getInstance(appContext).getGroupMember(appContext.getUserId(), GroupDeleteType.UNDELETE.code, groupId,
						newAdmin);
			}

			// The prompt depends on roles: becoming admin yourself, losing admin status yourself,
			// or another member being named.
			if (newAdmin == appContext.getUserId()) {
				msgInfo = appContext.getString(R.string.designation_group);
			} else {
				if (isPreAdmin) {
					msgInfo = appContext.getString(R.string.cancel_administrator);
				} else {
					msgInfo = appContext.getString(
							R.string.join_group_message_other,
							user.getAccountName());
				}
			}

			// 刷新本地群组朋友圈信息
			friendGroupDb.saveGroup(tmpGroup, appContext.getUserId());
			UIHelper.addGroupPromptMessage(appContext, groupId, "", null, appContext.getUserId(), msgInfo);
			UIHelper.refreshGroupInfoPage(appContext, true);
			// 将变更信息刷新到UI
			UIHelper.refreshContactList(appContext);
		}


	}

	/**
	 * Inserts an exchange when no row with its id exists yet, and updates it otherwise.
	 */
	public void saveIntegralExchanges(IntegralExchangeList exchangeList, long userId) {
		List<IntegralExchange> exchanges = exchangeList.getExchanges();
		if (exchanges != null && exchanges.size() > 0) {
			try {
				//处理本地数据库
				integralExchangeDb.beginTransaction();
				for (IntegralExchange exchange : exchanges) {
					int number = integralExchangeDb.countExchanges(userId, exchange.getId());
					if (number == 0) {
						integralExchangeDb.insertExchange(exchange, userId);
					} else {
						integralExchangeDb.updateExchange(exchange, userId);
					}
				}
				integralExchangeDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				integralExchangeDb.endTransaction();
			}
		}
	}


	/**
	 * Each detail is handed to saveDetail, with no existence check here.
	 */
	public void saveIntegralDetails(IntegralDetailList detailList, long userId) {
		List<IntegralDetail> details = detailList.getDetails();
		if (details != null && details.size() > 0) {
			try {
				//处理本地数据库
				integralDetailDb.beginTransaction();
				for (IntegralDetail detail : details) {
					integralDetailDb.saveDetail(detail, userId);
				}
				integralDetailDb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				integralDetailDb.endTransaction();
			}
		}
	}

	public IntegralDetailList getIntegralDetails(long userId) {
		return integralDetailDb.queryDetails(userId);
	}

	public IntegralDetailList getIntegralDetailsPage(long userId, int pageCurrent) {
		// pageCurrent is passed straight to queryDetailsByType.
		return integralDetailDb.queryDetailsByType(userId, pageCurrent);
	}

}
