/*
 * Central store and sync hub for one-to-one chats, group chats, assistant conversations and system
 * notices, shared app-wide through a lazily created singleton that owns one helper per table.
 * syncMessages sends the three stored watermarks to the server through messageModel and hands each
 * returned list to a dispatcher. The dispatcher sends a message to a "sent" or "received" save
 * path depending on whether fromId equals the current user. Every save path builds a chat key with
 * Chat.buildKey, fetches any media file, and checks and re-wraps the message key under the current
 * user's stored password string. It then writes the message, the chat-list row and the userDataDb
 * version and time watermarks, so the next sync resumes after them. reencryptLocalData re-wraps
 * every stored per-item key when that password string changes.
 */
package com.dortarex.mixin.app.message;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.AbortMessageBean;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.MessageBeanList;
import com.dortarex.mixin.app.message.bean.SystemNoticeBean;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.dbhelper.AfficheDb;
import com.dortarex.mixin.dbhelper.BusinessDb;
import com.dortarex.mixin.dbhelper.ChatDb;
import com.dortarex.mixin.dbhelper.FacesDetailsDb;
import com.dortarex.mixin.dbhelper.FriendGroupDB;
import com.dortarex.mixin.dbhelper.GroupMessageDb;
import com.dortarex.mixin.dbhelper.GuestDb;
import com.dortarex.mixin.dbhelper.MessageDb;
import com.dortarex.mixin.dbhelper.PersonalDb;
import com.dortarex.mixin.dbhelper.SystemNoticeDb;
import com.dortarex.mixin.dbhelper.UserDataDB;
import com.dortarex.mixin.dbhelper.cloud.CloudFilesDb;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.longconn.LongConnManager;
import com.dortarex.mixin.longconn.bean.GroupMsgRead;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.Md5Util;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息（通知）组件
 *
 */
public class MessageService {

    /**
     * Created by the first getInstance call and reused from then on; later calls return it no
     * matter which context they pass.
     */
    private static MessageService instance;

    /**
     * Supplies the current user id and password type, string resources and the Toast context for
     * every method below.
     */
    private AppContext context;

    /**
     * The table helpers are all built once in the constructor around the same context. messageDb
     * and groupMessageDb also open the transactions that bracket the chat and watermark writes in
     * the receive paths.
     */
    private MessageDb messageDb;

    private GroupMessageDb groupMessageDb;

    private FriendGroupDB friendGroupDb;

    private SystemNoticeDb systemNoticeDb;

    private ChatDb chatDb;

    private PersonalDb personalDb;

    private BusinessDb businessDb;

    private UserDataDB userDataDb;

    private AfficheDb afficheDb;

    /**
     * Network side of the service, used by syncMessages to fetch pending messages and by
     * receiveAssistantMessage to report a message as served.
     */
    private MessageModelImpl messageModel = new MessageModelImpl();

    /**
     * Holds the simple class name and tags the per-table error logs written by reencryptLocalData.
     */
    private final String logTag = this.getClass().getSimpleName();

    private MessageService(AppContext context) {
        this.context = context;
        this.messageDb = new MessageDb(context);
        this.groupMessageDb = new GroupMessageDb(context);
        this.friendGroupDb = new FriendGroupDB(context);
        this.systemNoticeDb = new SystemNoticeDb(context);
        this.userDataDb = new UserDataDB(context);
        this.personalDb = new PersonalDb(context);
        this.businessDb = new BusinessDb(context);
        this.chatDb = new ChatDb(context);
        this.afficheDb = new AfficheDb(context);
    }

    /**
     * The context argument matters only on the first call, because the cached instance keeps the
     * context it was built with.
     */
    public static MessageService getInstance(AppContext context) {
        if (instance == null) {
            instance = new MessageService(context);
        }
        return instance;
    }

    //检测密码是否符合要求（基本密码直接通过，其他则判断是否在关系表中）
    public boolean checkPassword(long friendId, long userId) {
        // With the base password type active, every friend passes. Under any other type, a friend
        // passes only if businessDb lists it as a disguise contact of this user.
        if (context.getPasswordType() == EnumType.PasswordType.BASE_PASSWORD.code) {
            return true;
        }
        boolean isContains = businessDb.isDisguiseContact(friendId, userId);
        return isContains;
    }

    //清空消息（通知）记录
    public void clearChat(long userId, String chatContent) {
        // Uses the same deleteNotices call as markNoticeRead but passes null instead of a sync
        // time, then drops the notice chat row that matches chatContent.
        systemNoticeDb.deleteNotices(userId, null);
        chatDb.deleteNoticeChat(userId, chatContent);
    }

    //清空消息（通知）未读数
    public void markNoticeRead(long userId, long syncTime) {
        // deleteNotices takes the time as a string, so the long sync time is converted before the
        // call.
        systemNoticeDb.deleteNotices(userId, String.valueOf(syncTime));
    }

    //查找所有好友聊天列表
    public List<Chat> getChatList(long pageIndex, int pageSize) {
        // pageIndex is used as the current user's id here: it is the owner for getPersonChatList
        // and getMarkName, and it is compared with each row's participant ids.
        List<Chat> mList = chatDb.getPersonChatList(pageIndex, pageSize);
        for (Chat chat : mList) {
            // A person chat row keeps both participant ids in modifyTime and createTime, and the
            // one that is not the current user is the friend. Example: with pageIndex 10,
            // modifyTime 10 and createTime 42, the friend id is 42.
            long friendId = chat.getModifyTime();
            if (friendId == pageIndex) {
                friendId = chat.getCreateTime();
            }
            // The title is always replaced with whatever mark name the current user stored for
            // that friend.
            String markName = businessDb.getMarkName(pageIndex, friendId);
            chat.setTitle(markName);
        }
        return mList;
    }

    //查找所有群聊天列表
    public List<Chat> getChatListWithDetails(long pageIndex, int pageSize) {
        // pageIndex again acts as the owning user id, and each group chat row keeps its group id
        // in modifyTime.
        List<Chat> chats = chatDb.getGroupChatList(pageIndex, pageSize);
        // The group ids holding messages that mention the user come back as strings, so each row's
        // numeric group id is turned into a string before the contains check.
        List<String> atList = groupMessageDb.queryAtMeGroupIds(pageIndex);
        for (Chat chat : chats) {
            // The title and avatar hash are filled from the group table only when the chat row
            // lacks them, so values already stored on the row win.
            if (TextUtils.isEmpty(chat.getTitle())) {
                String groupName = friendGroupDb.getGroupName(pageIndex, chat.getModifyTime());
                chat.setTitle(groupName);
            }
            if (TextUtils.isEmpty(chat.getHash())) {
                String groupAvatar = friendGroupDb.getGroupAvatar(pageIndex, chat.getModifyTime());
                chat.setHash(groupAvatar);
            }
            if (atList.contains(String.valueOf(chat.getModifyTime()))) {
                // Status 1 marks a group chat that contains a message mentioning the current user.
                // Other rows keep the status they were loaded with.
                chat.setStatus(1);
            }
        }
        return chats;
    }

    //查找所有消息（通知）列表
    public List<Chat> getChats(long id) {
        return chatDb.getNoticeChatList(id);
    }

    //删除好友聊天记录
    public void deleteFriendChat(long userId, String chatId) {
        // Steps run in this order: delete the messages, broadcast the delete with the friend id
        // parsed from chatId, then remove the chat-list row.
        messageDb.deleteChatMessages(userId, chatId, null, null);
        Map<String, String> map = new HashMap<>();
        // Chat.parseSecondId takes the friend's id out of the chat key, and the EACH_OTHER delete
        // type goes with it in the broadcast.
        map.put("friendId", Chat.parseSecondId(chatId));
        UIHelper.broadcastDelete(AppContext.getInstance(), map, EnumType.DeleteType.EACH_OTHER.code);
        chatDb.deletePersonChat(userId, chatId);
    }

    //删除群聊天记录
    public void deleteChatByKey(String chatId) {
        // Removes the group chat row first, then every group message stored under the same key.
        chatDb.deleteGroupChat(chatId);
        groupMessageDb.deleteChatMessages(chatId);
    }

    //根据加密chatId，返回聊天列表每行对应实体
    public Chat getOrCreateChat(String chatId, long userId, long friendId, int chatType) {
        // A missing row is built in memory only when both friendId and chatType are non-zero;
        // otherwise the result may be null. The built Chat is not saved here, and the caller
        // persists it with saveChat when needed.
        Chat chat = chatDb.getPersonChat(chatId, userId, friendId);
        if (chat == null && friendId != 0 && chatType != 0) {
            Contact contact = businessDb.getContactWithDetails(userId, friendId);
            String password = personalDb.getBasePassword(userId);
            // The new row is filled from the friend's contact record plus the user's base
            // password, with the user id given as both owner and creator.
            chat = new Chat(chatId, userId, friendId, userId, contact.getDesc(), contact.getMark(),
                    contact.getMobile(), contact.getUsername(), contact.getAccount(),
                    contact.getAlias(), contact.getAvatar(), contact.getPublicKey(), password, chatType);
        }
        return chat;
    }

    //根据加密chatId，返回群聊天列表详情对应实体
    public Chat getOrCreateGroupChat(long userId, long chatId) {
        // Group chat keys take the form "userId_groupId", so user 7 in group 300 gives "7_300".
        String groupChatId = userId + "_" + chatId;
        Chat chat = chatDb.getGroupChat(groupChatId, userId);
        if (chat == null && chatId != 0) {
            FriendCircleGroup friendCircleGroup = friendGroupDb.getGroupById(userId, chatId);
            Chat newChat = new Chat();
            newChat.setContent(groupChatId);
            newChat.setTime(userId);
            newChat.setModifyTime(chatId);
            newChat.setCreateTime(userId);
            newChat.setHash(friendCircleGroup.getGroupAvatar());
            newChat.setMediaUrl(friendCircleGroup.getGroupName());
            return newChat;
        }
        return chat;
    }

    /**
     * The chat row's fileSize field holds the affiche id. A missing row or a value of 0 returns
     * null without querying afficheDb.
     */
    public FriendCircleAffiche getAffiche(String chatId, long friendId) {
        Chat chatById = chatDb.getChatById(chatId);
        long longValue = 0;
        if (chatById != null) {
            longValue = chatById.getFileSize();
        }
        FriendCircleAffiche affiche = null;
        if (longValue != 0) {
            affiche = afficheDb.getAffiche(context.getUserId(), friendId, longValue);
        }
        return affiche;
    }

    //根据加密chatId，判断列表是否存在
    public boolean isChatExist(String chatId) {
        return chatDb.clearGroupAffiche(chatId);
    }

    //保存聊天的最后一条聊天内容
    public void saveChat(Chat chat) {
        chatDb.saveChat(chat);
    }

    //根据加密chatid，修改数据库加密状态
    public void setChatType(String chatId, int beDeleted) {
        // Uses the same updateNotReadCount call as setChatState, with beDeleted as the status type
        // and the person chat type code as its value.
        chatDb.updateNotReadCount(chatId, beDeleted, EnumType.CHATTYPE.PERSON.code);
    }

    //根据加密chatid，修改阅后即焚（群聊为屏幕常亮）
    public void setChatState(String chatId, int statusType, int value) {
        chatDb.updateNotReadCount(chatId, statusType, value);
    }

    //根据消息uuid，修改阅后即焚
    public void updateMessageStatus(String messageId, int statusType, long value) {
        messageDb.markMessagesRead(messageId, statusType, value);
    }

    //点对点保存消息
    public void saveMessage(MessageBean message, int saveType) {
        messageDb.saveMessage(message, saveType);
    }

    //获取当前账号系统通知列表
    public List<SystemNoticeBean> getSystemNotices(long userId) {
        return systemNoticeDb.queryNotices(userId);
    }

    /**
     * 查询个人聊天消息，用于分页显示
     * messages 已加载的消息（bean对象） userId 当前账号id
     * friendId 好友id chatId 聊天标识id isScrollUp 是否向上拉（获取历史纪录）
     */
    public MessageBeanList loadMessagesPage(List<MessageBean> messages, long userId, long friendId, String chatId, boolean isScrollUp, boolean manyMessage) {
        // Works out a paging cursor from the messages already loaded. Scrolling up sets
        // activeStatus from the first message; scrolling down sets syncTime from the last one. An
        // empty or null list leaves both null and asks for the first page. The page size is always
        // UIConfig.smallPadding.
        int pageSize = UIConfig.smallPadding;
        Long syncTime = null, activeStatus = null;
        if (messages != null && messages.size() > 0) {
            if (isScrollUp) {
                // The scan stops at the first match. With manyMessage it takes index 0 directly;
                // otherwise it takes the first hidden message. If nothing is hidden, activeStatus
                // stays null.
                for (int i = 0; i <= messages.size()-1; i++) {
                    MessageBean messageBean = messages.get(i);
                    if(manyMessage){
                        activeStatus = messageBean.getSeqNo();
                        break;
                    }else if (messageBean.isHidden()) {
                        activeStatus = messageBean.getSeqNo();
                        break;
                    }
                }
            } else {
                // The list is expected in ascending order, so the last entry's seqNo marks where
                // newer messages start. Example: loaded seqNos 11, 12, 13 give syncTime 13.
                int lastOrder = messages.size() - 1;
                syncTime = messages.get(lastOrder).getSeqNo();
            }
        }
        return messageDb.getChatDetailsList(userId, friendId, chatId, syncTime, activeStatus, pageSize, isScrollUp, manyMessage);
    }

    /**
     * Same cursor rules as loadMessagesPage, but the caller chooses the page size through count.
     */
    public MessageBeanList loadMessagesPageWithCount(List<MessageBean> messages, long userId, long friendId, String chatId, boolean isScrollUp, boolean manyMessage, int count) {
        int pageSize = count;
        Long syncTime = null, activeStatus = null;
        if (messages != null && messages.size() > 0) {
            if (isScrollUp) {
                for (int i = 0; i <= messages.size()-1; i++) {
                    MessageBean messageBean = messages.get(i);
                    if(manyMessage){
                        activeStatus = messageBean.getSeqNo();
                        break;
                    }else if (messageBean.isHidden()) {
                        activeStatus = messageBean.getSeqNo();
                        break;
                    }
                }
            } else {
                int lastOrder = messages.size() - 1;
                syncTime = messages.get(lastOrder).getSeqNo();
            }
        }
        return messageDb.getChatDetailsList(userId, friendId, chatId, syncTime, activeStatus, pageSize, isScrollUp, manyMessage);
    }

    /**
     * Scans backwards to find the newest hidden message and passes its seqNo as the bound for the
     * unread count. Example: seqNos 5, 6, 7 with 6 and 7 hidden give 7. A null list, an empty list
     * or one with no hidden message uses 0.
     */
    public int updateMessagesReadTime(List<MessageBean> messages, long userId, String chatId) {
        Long maxActiveStatus = 0L;
        if (messages != null && messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageBean messageBean = messages.get(i);
                if (messageBean.isHidden()) {
                    maxActiveStatus = messageBean.getSeqNo();
                    break;
                }
            }
        }
        //获取未读数
        return messageDb.getNotReadCountBeforeTime(userId, chatId, maxActiveStatus);
    }

    //获取左侧聊天类型对应未读数
    public int clearChatType(long id, int chatType) {
        // Passes an empty remark, while updateChatByType forwards the caller's remark to the same
        // unread-total query.
        return chatDb.getTotalUnreadCount(id, chatType, "");
    }

    //获取左侧群聊详情类型未读数
    public int updateChatByType(long id, int chatType, String remark) {
        return chatDb.getTotalUnreadCount(id, chatType, remark);
    }

    //确定未读信息数目
    public int countMessages(long userId, String groupId, int active) {
        // Counts unread person messages in the given chat that have the given active status.
        return messageDb.getNotReadCountByStatus(userId, groupId, active);
    }

    /**
     * 更新商家信息（仅仅用于更新）
     */
    public void updateBusinessInfo(long userId, long friendId, long setTime) {
        businessDb.updateLiveTime(userId, friendId, setTime);
    }

    //查询默认焚毁时间
    public long getBusinessValue(long userId, long friendId) {
        return businessDb.getLiveTime(userId, friendId);
    }

    //查询默认公钥
    public String getBusinessText(long userId, long friendId) {
        return businessDb.getFriendPublicKey(userId, friendId);
    }

    public void updateMessage(MessageBean messageBean) {
        messageDb.updateMessage(messageBean);
    }

    public void removeMessage(MessageBean messageBean) {
        // Does not delete the row. It asks messageDb to rewrite the message's random key and
        // content.
        messageDb.updateRandomKeyAndContent(messageBean);
    }

    //消息置为已过期
    public void deleteMessagesByUser(long userId, String chatId) {
        messageDb.expireMessages(userId, chatId);
    }

    //消息置为已过期（群）
    public void deleteGroupMessages(long userId, String groupId) {
        groupMessageDb.resetMessageTimers(userId, groupId);
    }

    //删除与助理(-2)之间的消息和聊天列表
    public void deleteAssistantChat(long userId) {
        // Deletes rows where the assistant is sender or receiver in both tables, all inside one
        // messageDb transaction. If any step throws, the error is logged and
        // setTransactionSuccessful is skipped before endTransaction.
        try {
            messageDb.beginTransaction();
            messageDb.deleteMessagesBySender(userId, -2L);
            messageDb.deleteMessagesByReceiver(userId, -2L);
            // The two chat deletion counts are only written to the info log.
            long firstCount = chatDb.deleteChatsBySender(userId, -2L);
            long secondCount = chatDb.deleteChatsByReceiver(userId, -2L);
            LogUtil.logInfo("dds_info", "删除Chat_List1：" + firstCount);
            LogUtil.logInfo("dds_info", "删除Chat_List2：" + secondCount);
            messageDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            messageDb.endTransaction();
        }
    }

    //重置与助理(-2)的会话：删除其消息和聊天列表
    public void resetAssistantChats(long userId) {
        deleteAssistantChat(userId);
    }

    /**
     * Looks up a group message by the value stored in its fileSize field, scoped to the user and
     * group.
     */
    public MessageBean getGroupMessage(long userId, long groupId, long fileSize) {
        return groupMessageDb.findMessageByFileSize(userId, groupId, fileSize);
    }

    //判断消息是否存在
    public boolean messageExists(String messageUuid) {
        // The lookup is scoped to the logged-in user, so the same uuid stored under another
        // account reads as absent.
        long userId = context.getUserId();
        MessageBean messageBean = messageDb.getMessageByIdAndUser(messageUuid, userId);
        return messageBean != null;
    }

    //是否存在群聊消息
    public boolean groupMessageExists(String messageUuid) {
        long userId = context.getUserId();
        MessageBean result = groupMessageDb.findMessage(userId, messageUuid);
        return result != null;
    }

    //保存群聊消息
    public boolean saveGroupMessage(MessageBean message, int saveType) {
        // Returns whatever groupMessageDb reports. receiveGroupMessage uses this result to decide
        // whether the unread count grows.
        return groupMessageDb.saveMessage(message, saveType);
    }

    //查询群信息
    public FriendCircleGroup getGroupInfo(long userId, long groupId) {
        return friendGroupDb.getGroupById(userId, groupId);
    }

    public long getGroupUnread(long uid, long syncTime) {
        return friendGroupDb.getExpiryDuration(uid, syncTime);
    }

    //更新群信息（仅仅用于更新）
    public void updateGroupData(long userId, long groupId, long groupDataExpiry) {
        friendGroupDb.setExpiryDuration(userId, groupId, groupDataExpiry);
    }

    /**
     * 查询群聊天消息，用于分页显示
     * messages 已加载的消息（bean对象） userId 当前账号id
     * fgId 群聊标识符 isScrollUp 是否向上拉（获取历史纪录）
     */
    public MessageBeanList loadGroupMessages(List<MessageBean> messages, long userId, String fgId, boolean isScrollUp,  boolean manyMessage) {
        // Group version of loadMessagesPage: the same cursor rules, the fixed
        // UIConfig.smallPadding page size, and groupMessageDb as the source.
        int pageSize = UIConfig.smallPadding;
        Long syncTime = null, activeStatus = null;
        if (messages != null && messages.size() > 0) {
            if (isScrollUp) {
                for (int i = 0; i <= messages.size()-1; i++) {
                    MessageBean messageBean = messages.get(i);
                    if(manyMessage){
                        activeStatus = messageBean.getSeqNo();
                        break;
                    }else if (messageBean.isHidden()) {
                        activeStatus = messageBean.getSeqNo();
                        break;
                    }
                }
            } else {
                int lastOrder = messages.size() - 1;
                syncTime = messages.get(lastOrder).getSeqNo();
            }
        }
        return groupMessageDb.queryMessageList(userId, fgId, syncTime, activeStatus, pageSize, isScrollUp, manyMessage);
    }


    /**
     * 查询群聊天消息，用于分页显示
     * @param messages 已加载的消息（bean对象） userId 当前账号id
     * @param fgId 群聊标识符
     * @param pageSize 条件数
     */
    public MessageBeanList loadGroupMessagesPage(List<MessageBean> messages, long userId, String fgId, boolean isScrollUp, int pageSize) {
        // Unlike loadGroupMessages, only a hidden message sets the cursor when scrolling up, and
        // manyMessage is always sent as false.
        Long syncTime = null, activeStatus = null;
        if (messages != null && messages.size() > 0) {
            if (isScrollUp) {
                for (int i = 0; i <= messages.size()-1; i++) {
                    MessageBean messageBean = messages.get(i);
                    if (messageBean.isHidden()) {
                        activeStatus = messageBean.getSeqNo();
                        break;
                    }
                }
            } else {
                int lastOrder = messages.size() - 1;
                syncTime = messages.get(lastOrder).getSeqNo();
            }
        }
        return groupMessageDb.queryMessageList(userId, fgId, syncTime, activeStatus, pageSize, isScrollUp, false);
    }

    //获取群聊未读数
    public int updateGroupReadTime(List<MessageBean> messages, long userId, String fgId) {
        // Group version of updateMessagesReadTime: the seqNo of the newest hidden message, or 0,
        // bounds the unread count.
        Long maxActiveStatus = 0L;
        if (messages != null && messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageBean messageBean = messages.get(i);
                if (messageBean.isHidden()) {
                    maxActiveStatus = messageBean.getSeqNo();
                    break;
                }
            }
        }
        //获取未读数
        return groupMessageDb.countNotRead(userId, fgId, maxActiveStatus);
    }

    //获取消息列表未读数
    public int getChatUnreadCount(long userId, String groupId) {
        return chatDb.getGroupNotReadCount(userId, groupId);
    }

    /**
     * Returns friendGroupDb.getPushState for the group. The receive paths store the same value as
     * the chat row's view type.
     */
    public int getGroupMemberCount(long userId, long groupId) {
        return friendGroupDb.getPushState(userId, groupId);
    }

    public void updateGroupMessageExtra(String messageId, String extraData) {
        groupMessageDb.updateSendStatus(messageId, extraData);
    }

    //删除群聊记录
    public void deleteChatMessages(long userId, String groupId) {
        groupMessageDb.deleteMessageWithFiles(userId, groupId);
    }

    //删除群聊单条消息，
    public void deleteMessageInChat(MessageBean messageBean) {
        groupMessageDb.updateSendStatusAndContent(messageBean);
    }

    //根据已读时间更改消息阅后即焚消息状态
    public void updateGroupMessageTime(String messageId, int readStatus, long activeTime) {
        groupMessageDb.markChatRead(messageId, readStatus, activeTime);
    }

    //根据加密fileId，修改发送状态
    public void updateGroupMessageState(String messageId, int readStatus) {
        groupMessageDb.updateGroupReadStatus(messageId, readStatus);
    }

    //根据加密fileId，修改阅读状态，确定焚毁
    public void markMessagesAsRead(List<MessageBean> unreadMessages) {
        // Every step runs in one groupMessageDb transaction. Each message is marked read on the
        // server side and locally, and its destroy time is set. All uuids then go to the long
        // connection as one comma-separated read receipt. An exception anywhere skips the commit.
        StringBuilder uuids = new StringBuilder();
        try {
            groupMessageDb.beginTransaction();
            for (MessageBean messageBean : unreadMessages) {
                //更改自己本地数据库状态
                groupMessageDb.updateGroupReadStatus(messageBean.getUuid(), EnumType.ServerStatus.HAS_READ.code);
                groupMessageDb.updateReadStatus(messageBean.getUuid(), EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                // The message's width field supplies the destroy time stored for it.
                groupMessageDb.setDestroyTime(messageBean.getUuid(), messageBean.getWidth());
            }
            for (MessageBean messageBean : unreadMessages) {
                uuids.append(messageBean.getUuid());
                uuids.append(",");
            }
            // Example: uuids a, b and c build "a,b,c," and the trailing comma is removed. An empty
            // list sends no receipt but still commits the empty transaction.
            if (uuids.length() > 0) {//服务器端更新
                uuids.deleteCharAt(uuids.length() - 1);
                GroupMsgRead groupMsgRead = new GroupMsgRead(uuids.toString());
                // The send result is only logged, so the local read state is committed even when
                // the receipt cannot be sent.
                if (LongConnManager.getInstance().sendGroupRead(groupMsgRead)) {
                    LogUtil.logDebug("dds_test", "read success");
                }
            }
            groupMessageDb.commitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("dds_test", e.toString());
        } finally {
            groupMessageDb.endTransaction();
        }
    }

    //是否存在群聊消息（指定账号）
    public boolean hasGroupMessage(long userId, String messageUuid) {
        return groupMessageDb.findMessage(userId, messageUuid) != null;
    }

    //更新消息焚毁时间
    public void updateMessageTimestamp(String messageId, long destroyTime) {
        messageDb.setDestroyTime(messageId, destroyTime);
    }

    //包含更新群聊消息焚毁时间
    public void updateGroupMessageTimestamp(String messageId, long destroyTime) {
        groupMessageDb.setDestroyTime(messageId, destroyTime);
    }

    //判断群聊消息的可读属性
    public boolean isGroupMessageRead(long userId, long fileSize, String groupId) {
        return groupMessageDb.isGroupMessageRead(userId, fileSize, groupId);
    }

    public void deleteMessages(String chatId) {
        messageDb.deleteMessages(chatId);
    }

    //彻底删除单条消息
    public void deleteMessage(MessageBean messageBean) {
        // The database row goes first, then any local media files that belong to the message.
        messageDb.deleteMessage(messageBean.getUuid());
        deleteMessageFiles(messageBean);
    }

    //彻底删除群聊单条消息
    public void deleteGroupMessage(MessageBean messageBean) {
        // The current user id comes from the AppContext singleton, not from the context field.
        groupMessageDb.deleteMessage(AppContext.getInstance().getUserId(), messageBean.getUuid());
        deleteMessageFiles(messageBean);
    }

    //删除消息对应的本地文件
    private void deleteMessageFiles(MessageBean messageBean) {
        // Text messages own no files. Link messages keep their local path in receiverName; other
        // types use filePath and thumbnailUrl.
        if (!EnumType.MessageType.TEXT.code.equals(messageBean.getMessageType())) {
            String filePath;
            String thumbnailPath;
            if (EnumType.MessageType.LINK.code.equals(messageBean.getMessageType())) {
                filePath = messageBean.getReceiverName();
                thumbnailPath = null;
            } else {
                filePath = messageBean.getFilePath();
                thumbnailPath = messageBean.getThumbnailUrl();
            }
            if (!TextUtils.isEmpty(thumbnailPath)) {
                new File(thumbnailPath).exists();
            }
            // Only the file at filePath is removed. A missing file is skipped, and the result of
            // delete is not checked.
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    //删除当前账号所有消息及缓存文件
    public void deleteAllMessages(long userId) {
        // Clears both message tables for the user, then removes the whole source and decrypt
        // directories given by PathConfig.
        messageDb.deleteAllMessages(userId);
        groupMessageDb.deleteAllMessages(userId);
        FilesUtil.deleteFileOrDir(PathConfig.getSourceDir(AppContext.getInstance()));
        FilesUtil.deleteFileOrDir(PathConfig.getDecryptDir(AppContext.getInstance()));
    }

    public void setGroupMessageStatus(String messageId, int activeStatus) {
        groupMessageDb.updateActiveStatus(messageId, activeStatus);
    }

    public void setMessageStatus(String messageId, int activeStatus) {
        messageDb.updateReadStatus(messageId, activeStatus);
    }

    /**
     * All read-status updates share one messageDb transaction. An exception prints its stack trace
     * and ends the transaction without marking it successful.
     */
    public void setMessagesStatus(List<MessageBean> messages, int readStatus) {
        try {
            messageDb.beginTransaction();
            for (MessageBean messageBean : messages) {
                messageDb.updateReadStatus(messageBean.getUuid(), readStatus);
            }
            messageDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            messageDb.endTransaction();
        }
    }

    public void updateMessageSendStatus(String messageId, String sendStatus) {
        messageDb.updateSendStatus(messageId, sendStatus);
    }

    //消息发送错误消息提示
    public void showSizeErrorToast(int errorCode) {
        // Only error code 3, picture too large, shows anything. The toast is posted to the main
        // looper so this can be called from a background thread.
        if (errorCode == 3) {
            //图片过大
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, context.getText(R.string.send_picture_size_too_big), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Re-wraps every stored per-item key from the old password string to newBasepass across five
     * stores: person messages, group messages, guests, safe box files and cloud files, then big
     * faces. For each entry it decrypts with the old value and encrypts the result with the new
     * one. Empty results and exceptions are logged and skipped, so those entries keep their old
     * wrapping.
     */
    public void reencryptLocalData(long userId, String newBasepass) {
        // The old value must be read before updateUserEmail overwrites it, otherwise every
        // decryption below would use the new password.
        String oldPassword = PersonalService.getInstance(context).getUserName(userId);//旧的基本密码
        PersonalService.getInstance(context).updateUserEmail(userId, newBasepass);//更新基本密码

        //个人消息randomKey
        Map<String, String> messagesMap = messageDb.getRandomKeyMap(userId);
        if (messagesMap != null && messagesMap.size() > 0) {
            Map<String, String> resultMap = new HashMap<>();
            try {
                for (Map.Entry<String, String> entry : messagesMap.entrySet()) {
                    String randomKey = entry.getValue();
                    if (!TextUtils.isEmpty(randomKey)) {
                        try {
                            // An empty decryption result counts as failure, so the entry is left
                            // out instead of storing a key derived from nothing.
                            String tempKey = EncDecUtil.aesDecryptDefault(randomKey, oldPassword);
                            if (!TextUtils.isEmpty(tempKey)) {
                                String newRandomKey = EncDecUtil.aesEncrypt(tempKey, newBasepass);
                                resultMap.put(entry.getKey(), newRandomKey);
                            }
                        } catch (Exception e) {
                            LogUtil.logError(logTag, "个人聊天" + entry.getKey() + " " + e.toString());
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logError(logTag, "个人聊天" + e.toString());
            } finally {
                // Runs in finally, so whatever has been converted is written even if the loop ends
                // early. Unconverted rows keep their old keys.
                messageDb.updateRandomKeys( resultMap);
            }
        }

        //群聊消息randomKey
        Map<String, String> groupChatKeyMap = groupMessageDb.getRandomKeyMap(userId);
        if (groupChatKeyMap != null && groupChatKeyMap.size() > 0) {
            Map<String, String> resultMap = new HashMap<>();
            try {
                for (Map.Entry<String, String> entry : groupChatKeyMap.entrySet()) {
                    String randomKey = entry.getValue();
                    if (!TextUtils.isEmpty(randomKey)) {
                        try {
                            String tempKey = EncDecUtil.aesDecryptDefault(randomKey, oldPassword);
                            if (!TextUtils.isEmpty(tempKey)) {
                                String newRandomKey = EncDecUtil.aesEncrypt(tempKey, newBasepass);
                                resultMap.put(entry.getKey(), newRandomKey);
                            }
                        } catch (Exception e) {
                            LogUtil.logError(logTag, "群聊天" + entry.getKey() + " " + e.toString());
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logError(logTag, "群聊天" + e.toString());
            } finally {
                groupMessageDb.updateRandomKeys(resultMap);
            }
        }

        //Guest表
        GuestDb guestDb = new GuestDb(context);
        Map<Long, String> guestKeys = guestDb.queryRandomKeys(userId);
        if (guestKeys != null && guestKeys.size() > 0) {
            try {
                Map<Long, String> guestKeysMap = new HashMap<>();
                for (Map.Entry<Long, String> entry : guestKeys.entrySet()) {
                    String randomKey = entry.getValue();
                    if (!TextUtils.isEmpty(randomKey)) {
                        try {
                            String tempKey = EncDecUtil.aesDecryptDefault(randomKey, oldPassword);
                            if (!TextUtils.isEmpty(tempKey)) {
                                String newRandomKey = EncDecUtil.aesEncrypt(tempKey, newBasepass);
                                guestKeysMap.put(entry.getKey(), newRandomKey);
                            }
                        } catch (Exception e) {
                            LogUtil.logError(logTag, "Guest表" + entry.getKey() + " " + e.toString());
                        }
                    }
                }
                // Unlike the message tables, guests are written only when at least one key
                // converted.
                if (guestKeysMap.size() > 0) {
                    PersonalService.getInstance(context).saveGuests(guestKeysMap);
                }
            } catch (Exception e) {
                LogUtil.logError(logTag, "Guest表" + e.toString());
            }

        }

        //保险箱
        List<SafeFile> fileList = SafeService.getInstance(context).getFolderFiles(userId);
        if (fileList != null && fileList.size() > 0) {
            // The SafeFile objects are also changed in memory through setEncryptKey. renameFiles
            // receives only the map from localId to the new key, and only when it is non-empty.
            Map<Long, String> safeFileMap = null;
            try {
                safeFileMap = new HashMap<>();
                for (SafeFile safeFile : fileList) {
                    String encryptKey = safeFile.getEncryptKey();
                    if (!TextUtils.isEmpty(encryptKey)) {
                        try {
                            String tempKey = EncDecUtil.aesDecryptDefault(encryptKey, oldPassword);
                            if (!TextUtils.isEmpty(tempKey)) {
                                String newEncryptKey = EncDecUtil.aesEncrypt(tempKey, newBasepass);
                                safeFile.setEncryptKey(newEncryptKey);
                                safeFileMap.put(safeFile.getLocalId(), newEncryptKey);
                            }
                        } catch (Exception e) {
                            LogUtil.logError(logTag, "保险箱" + safeFile.getLocalId() + " " + e.toString());
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logError(logTag, "保险箱" + e.toString());
            }
            if (safeFileMap != null && safeFileMap.size() > 0) {
                SafeService.getInstance(context).renameFiles(safeFileMap);
            }
        }

        //云存储表
        CloudFilesDb cloudFilesDb = new CloudFilesDb(context);
        Map<Long, String> cloudKeys = cloudFilesDb.getRandomKeys(userId);
        if (cloudKeys != null && cloudKeys.size() > 0) {
            try {
                Map<Long, String> cloudKeysMap = new HashMap<>();
                for (Map.Entry<Long, String> entry : cloudKeys.entrySet()) {
                    String randomKey = entry.getValue();
                    if (!TextUtils.isEmpty(randomKey)) {
                        try {
                            String tempKey = EncDecUtil.aesDecryptDefault(randomKey, oldPassword);
                            if (!TextUtils.isEmpty(tempKey)) {
                                String newRandomKey = EncDecUtil.aesEncrypt(tempKey, newBasepass);
                                cloudKeysMap.put(entry.getKey(), newRandomKey);
                            }
                        } catch (Exception e) {
                            LogUtil.logError(logTag, "云数据库中" + entry.getKey() + " " + e.toString());
                        }
                    }
                }
                if (cloudKeysMap.size() > 0) {
                    cloudFilesDb.updateRandomKeys(cloudKeysMap);
                }
            } catch (Exception e) {
                LogUtil.logError(logTag, "云数据库中" + e.toString());
            }
        }

        //大表情数据
        FacesDetailsDb detailsDb = new FacesDetailsDb(context);
        // Face keys live in a SparseArray keyed by int face code. The rebuilt array is written in
        // finally, the same way as the message tables.
        SparseArray<String> detailKeys = detailsDb.getRandomKeys(userId);
        if (detailKeys != null && detailKeys.size() > 0) {
            SparseArray<String> detailKeysMap = new SparseArray<>();
            try {
                int size = detailKeys.size();
                for (int i = 0; i < size; i++) {
                    int faceCode = detailKeys.keyAt(i);
                    String randomKey = detailKeys.valueAt(i);
                    if (!TextUtils.isEmpty(randomKey)) {
                        try {
                            String tempKey = EncDecUtil.aesDecryptDefault(randomKey, oldPassword);
                            if (!TextUtils.isEmpty(tempKey)) {
                                String newRandomKey = EncDecUtil.aesEncrypt(tempKey, newBasepass);
                                detailKeysMap.put(faceCode, newRandomKey);
                            }
                        } catch (Exception e) {
                            LogUtil.logError(logTag, "大表情" + faceCode + " " + e.toString());
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logError(logTag, "大表情" + e.toString());
            } finally {
                detailsDb.updateRandomKeys(userId, detailKeysMap);
            }
        }
    }

    //头像变化时更新用户信息
    private void updateUserContact(UserBean userBean) {
        // Compares the stored avatar for this contact with the incoming one. Only on a change does
        // it store the new avatar through updateDepartment and queue that single user for avatar
        // download.
        UserBean existing = PersonalService.getInstance(context).getUserBySource(context.getUserId(), userBean.getUserId());
        if (!existing.getAvatar().equals(userBean.getAvatar())) {
            PersonalService.getInstance(context).updateDepartment(userBean.getUserId(), userBean.getAvatar());
            List<UserBean> users = new ArrayList<>();
            users.add(userBean);
            BusinessService.getInstance(context).downloadAvatars(users);
        }
    }

    public long getLastSyncTime(long userId) {
        return userDataDb.getLastTime(userId);
    }

    /**
     * synchronized, so only one sync runs at a time on the shared instance. The result has seven
     * slots: index 0 counts person messages, 1 group messages, 2 notices and 6 their total. The
     * other slots stay 0, and everything stays 0 when the network is down or the server returns
     * nothing.
     */
    public synchronized int[] syncMessages() {

        /**
         * 0 个人消息数量
         * 1 群消息数量
         * 2 系统通知消息数量
         * 6 总数
         */
        int[] newMsgNums = new int[7];
        if (!NetworkHelper.isNetworkAvailable(context))
            return newMsgNums;

        // The three watermarks sent here are advanced by the receive and save methods below, so
        // each sync asks only for what came after the last saved item.
        long msgLastTime = userDataDb.getMsgLastTime(context.getUserId());
        long groupMsgLastTime = userDataDb.getGroupMsgLastTime(context.getUserId());
        long noticeLastTime = userDataDb.getMaxNoticeMsgTime(context.getUserId());
        HttpParams para = new HttpParams();
        para.put("lastMsgTime", msgLastTime);
        para.put("lastGroupMsgTime", groupMsgLastTime);
        para.put("lastNoticeTime", noticeLastTime);
        MessageBeanList msgList = messageModel.getMsgList(context, para);
        if (msgList != null) {
            long serverTime = msgList.getServerTime();
            if (serverTime > 0) {
                // Stores the clock offset, server minus local. Example: server time 1000500 and
                // local time 1000000 store 500. A zero or negative server time leaves the offset
                // unchanged.
                SPConfig.setServerTime(context, serverTime - System.currentTimeMillis());
            }
            List<MessageBean> otherMessages = msgList.getOtherMessages();
            List<MessageBean> groupMessages = msgList.getGroupMessages();
            List<SystemNoticeBean> systemNotices = msgList.getSystemNotices();
            // Person messages are saved before the abort list is applied, so an abort can reach a
            // message saved in this same batch. Group messages and notices follow.
            processPersonMessages(otherMessages);
            // messages recalled or burnt by their senders while this user was away
            for (AbortMessageBean abort : msgList.getAbortMessages()) {
                // The abort's reason field is passed as the message id and its code as the abort
                // type.
                handleAbortMessage(abort.getReason(), abort.getCode());
            }
            processGroupMessages(groupMessages);
            processSystemNotices(systemNotices);
            // The counts are the sizes of the server lists, not how many rows were actually saved,
            // so duplicates and failed saves are still counted.
            newMsgNums[0] = otherMessages.size();
            newMsgNums[1] = groupMessages.size();
            newMsgNums[2] = systemNotices.size();
            newMsgNums[6] = newMsgNums[0] + newMsgNums[1] + newMsgNums[2];

        }
        return newMsgNums;
    }

    /**
     * A message whose fromId is the current user takes the sent path; every other message takes
     * the receive path.
     */
    private void processPersonMessages(List<MessageBean> messageBean) {

        int size = messageBean.size();
        for (int i = 0; i < size; i++) {
            MessageBean message = messageBean.get(i);
            if (message.getFromId() == context.getUserId()) {
                saveSentPersonMessage(message);
            } else {
                receivePersonMessage(message);
            }
        }
    }

    private void processGroupMessages(List<MessageBean> messageBean) {
        int size = messageBean.size();
        for (int i = 0; i < size; i++) {
            MessageBean message = messageBean.get(i);
            if (message.getFromId() == context.getUserId()) {
                saveSentGroupMessage(message);
            } else {
                receiveGroupMessage(message);
            }
        }
    }

    /**
     * Each notice is handled on its own, and duplicates are filtered inside receiveSystemNotice.
     */
    private void processSystemNotices(List<SystemNoticeBean> systemNoticeBeans) {
        int size = systemNoticeBeans.size();
        for (int i = 0; i < size; i++) {
            receiveSystemNotice(systemNoticeBeans.get(i));
        }
    }

    /**
     * Does nothing for unknown, inactive or aborted messages. Only the HAS_READ status starts the
     * burn timer: expiry is now plus liveTime seconds in milliseconds, so liveTime 30 gives now +
     * 30000. Other statuses, or a negative liveTime, store 0. The UI broadcast follows the
     * database update.
     */
    public void updateMessageExpiry(String messageId, int readStatus) {
        String status = String.valueOf(readStatus);
        long userid = context.getUserId();
        long lastVisibilityId = 0;
        MessageBean message = messageDb.getMessageByIdAndUser(messageId, userid);
        if (message != null) {
            if (message.getActiveStatus() == EnumType.IsActive.NOT_ACTIVE.code
                    || EnumType.SendStatus.ABOTRMESSAGE.code.equals(message.getSendStatus()))
                return;
            if (status.equals(EnumType.SendStatus.HAS_READ.code)) {
                long liveTime = messageDb.getLiveTime(messageId);
                if (liveTime >= 0) {
                    lastVisibilityId = System.currentTimeMillis() + liveTime * 1000;
                }
            }
            messageDb.updateMessageStatus(messageId, status, lastVisibilityId);
            UIHelper.broadcastMessageStatus(context, messageId, status, lastVisibilityId);
        }

    }

    /**
     * ABORTMESSAGE marks the message aborted and its read as failed in one messageDb transaction.
     * ABOTRMESSAGELIVING expires it as an active message instead. The abort broadcast goes out for
     * every type, including codes matching neither branch.
     */
    public void handleAbortMessage(String messageId, int abortType) {
        if (abortType == EnumType.ABOTRMESSAGE.ABORTMESSAGE.code) {
            try {
                messageDb.beginTransaction();
                messageDb.updateSendStatus(messageId, EnumType.SendStatus.ABOTRMESSAGE.code);
                messageDb.updateReadStatus(messageId, EnumType.ReadStatus.HAS_READ_FAILED.code);
                messageDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                messageDb.endTransaction();
            }

        }

        if (abortType == EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.code) {
            messageDb.expireActiveMessages(context.getUserId(), messageId, EnumType.IsActive.ACTIVE.code);
        }

        UIHelper.broadcastAbort(context, abortType, messageId);

    }

    /**
     * Group version of handleAbortMessage. For the living type, the message id is passed where
     * resetMessageTimers takes a group id.
     */
    public void handleGroupAbortMessage(String messageId, int abortType) {
        if (abortType == EnumType.ABOTRMESSAGE.ABORTMESSAGE.code) {
            try {
                groupMessageDb.beginTransaction();
                groupMessageDb.updateSendStatus(messageId, EnumType.SendStatus.ABOTRMESSAGE.code);
                groupMessageDb.updateReadStatus(messageId, EnumType.ReadStatus.HAS_READ_FAILED.code);
                groupMessageDb.commitTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                groupMessageDb.endTransaction();
            }

        }

        if (abortType == EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.code) {
            groupMessageDb.resetMessageTimers(context.getUserId(), messageId);
        }

        UIHelper.broadcastGroupAbort(context, abortType, messageId);

    }

    /**
     * Receive path for a person message from someone else. It raises the version watermark to the
     * larger value, points the message at the chat key for the current user and the sender,
     * fetches any media file and checks the key. It then saves the message, the chat row, the
     * watermarks, the invite-code state and any avatar change. A file failure, a failed or
     * duplicate save, or an exception returns false.
     */
    public boolean receivePersonMessage(MessageBean messageBean) {

        long userId = AppContext.getInstance().getUserId();
        long currentVersion = userDataDb.getMaxMsgId(userId);
        String department = PersonalService.getInstance(context).getUserDepartment(userId);
        String username = PersonalService.getInstance(context).getUserName(userId);
        String nickname = PersonalService.getInstance(context).getUserNickname(userId);

        long newVersion = messageBean.getVersion();
        long friendId = messageBean.getFromId();
        if (newVersion > currentVersion) {
            currentVersion = newVersion;
        }

        String chatContent = Chat.buildKey(userId, friendId);
        messageBean.setText(chatContent);
        // Both senderId and toId are set to the current user, which marks the stored row as
        // belonging to this account.
        messageBean.setSenderId(userId);
        messageBean.setToId(userId);

        //下载图片,语音等文件
        if (!prepareMessageFile(messageBean)) {
            return false;
        }

        messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
        boolean decrypted = decryptMessageContent(messageBean, department, username, nickname);
        if (!decrypted) return false;

        Chat chat = new Chat();
        chat.setContent(chatContent);
        chat.setTime(userId);
        chat.setCreateTime(userId);
        chat.setModifyTime(friendId);
        chat.setFileName(messageBean.getUuid());
        chat.setSequence(messageBean.getSeqNo());
        chat.setChatType(EnumType.CHATTYPE.PERSON.code);
        chat.setExtraData(messageBean.getRemark());

        // The unread count is read before the message is saved, so the new row adds exactly one to
        // the existing count.
        int unreadCount = chatDb.getPersonNotReadCount(userId, chatContent) + 1;
        chat.setUnreadCount(unreadCount);

        UserBean bean = new UserBean();
        bean.setUserId(messageBean.getFromId());
        // The message's groupName field carries the sender's avatar, which updateUserContact
        // compares with the stored one.
        bean.setAvatar(messageBean.getGroupName());
        boolean flag = false;
        try {
            flag = messageDb.saveMessage(messageBean, EnumType.SaveType.RECEIVE_MESSAGE.code);
            // If saveMessage reports false, the chat row, watermarks and contact are left
            // untouched.
            if(!flag){
                return flag;
            }
            chatDb.saveChat(chat);
            userDataDb.setMaxMsgId(userId, currentVersion);
            userDataDb.setMsgLastTime(userId, messageBean.getSeqNo());
            //更新邀请码状态
            PersonalService.getInstance(context).setInviteCodeStatus(userId, messageBean.getSeqNo());
            updateUserContact(bean);
        } catch (Exception e) {
            Logger.e(e.toString());
            flag = false;
        }

        return flag && decrypted;
    }

    /**
     * decrypted status是的消息接收依然会成功
     * 消息的显示根据decrypted_state 定制，显示解密错误
     */
    public boolean receiveGroupMessage(MessageBean messageBean) {
        // The message's syncTime field holds the group id. It supplies the chat key, the toId and
        // the local group lookup.
        long userId = AppContext.getInstance().getUserId();
        long currentVersion = userDataDb.getMaxGroupMsgId(userId);
        String username = PersonalService.getInstance(context).getUserName(userId);
        long newVersion = messageBean.getVersion();
        long friendId = messageBean.getFromId();
        long groupId = messageBean.getSyncTime();
        if (newVersion > currentVersion) {
            currentVersion = newVersion;
        }
        String chatContent = Chat.buildKey(userId, messageBean.getSyncTime());
        messageBean.setText(chatContent);
        messageBean.setSenderId(userId);
        messageBean.setToId(groupId);
        messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
        // If the sender's display fields are missing, they are filled from the stored group
        // member: contentKey from its nickname, groupName from its mobile and nickName from its
        // account name.
        if (TextUtils.isEmpty(messageBean.getNickName()) ||
                TextUtils.isEmpty(messageBean.getGroupName())) {
            FriendCircleUser gm = GroupService.getInstance(context).getGroupMember(context.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, messageBean.getSyncTime(), messageBean.getFromId());
            if (gm != null) {
                messageBean.setContentKey(gm.getNickname());
                messageBean.setGroupName(gm.getMobile());
                messageBean.setNickName(gm.getAccountName());
            }
        }
        if (!prepareMessageFile(messageBean)) {
            return false;
        }
        boolean decrypted = decryptGroupFileMessage(messageBean, username);
        if (!decrypted) return false;
        // The remark name the user stored for the sender becomes targetName, or an empty string
        // when there is none.
        String markName = personalDb.getRemarkName(userId, messageBean.getFromId());
        messageBean.setTargetName(TextUtils.isEmpty(markName) ? "" : markName);
        Chat chat = new Chat();
        chat.setContent(chatContent);
        chat.setTime(userId);
        chat.setCreateTime(userId);
        chat.setModifyTime(groupId);
        chat.setFileName(messageBean.getUuid());
        chat.setSequence(messageBean.getSeqNo());
        chat.setChatType(EnumType.CHATTYPE.GROUP.code);
        chat.setExtraData(messageBean.getRemark());
        if (!TextUtils.isEmpty(messageBean.getDisplayName())) {
            chat.setSender(messageBean.getDisplayName());
        }

        /** 在同一个事务中同步群列表和群消息 **/
        try {
            messageDb.beginTransaction();
            // The message and chat row are saved only when the group exists locally. The
            // watermarks below advance either way, so messages for unknown groups are skipped and
            // not fetched again.
            FriendCircleGroup group = friendGroupDb.getGroup(context.getUserId(), messageBean.getSyncTime());
            if (group != null) {
                boolean isSuccess = groupMessageDb.saveMessage(messageBean, EnumType.SaveType.RECEIVE_MESSAGE.code);
                int unreadCount = MessageService.getInstance(context).getChatUnreadCount(userId, chatContent);
                if (isSuccess) {
                    // Only a successful save bumps the unread count, so a message that is already
                    // stored refreshes the chat row without adding one.
                    unreadCount += 1;
                }
                int pushState = friendGroupDb.getPushState(context.getUserId(), groupId);
                chat.setUnreadCount(unreadCount);
                chat.setViewType(pushState);
                chatDb.saveChat(chat);
            }
            userDataDb.setMaxGroupMsgId(userId, currentVersion);
            userDataDb.setGroupMsgLastTime(userId, messageBean.getSeqNo());
            messageDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(e.toString());
            return false;
        } finally {
            messageDb.endTransaction();
        }

        return decrypted;
    }

    /**
     * decrypted status是的消息接收依然会成功
     * 消息的显示根据decrypted_state 定制，显示解密错误
     * 保存自己发送的群消息
     */
    public boolean saveSentGroupMessage(MessageBean messageBean) {

        // Saves a group message sent by the current user, for example one returned by sync. An
        // existing uuid returns false before anything is written. The chat row gets no unread
        // count, and the result is the outcome of the message save.
        long userId = AppContext.getInstance().getUserId();
        boolean exist = hasGroupMessage(userId, messageBean.getUuid());
        if (exist) return false;

        long currentVersion = userDataDb.getMaxGroupMsgId(userId);
        String username = PersonalService.getInstance(context).getUserName(userId);

        long newVersion = messageBean.getVersion();
        long friendId = messageBean.getFromId();
        long groupId = messageBean.getSyncTime();
        if (newVersion > currentVersion) {
            currentVersion = newVersion;
        }

        String chatContent = Chat.buildKey(userId, messageBean.getSyncTime());
        messageBean.setText(chatContent);
        messageBean.setSenderId(userId);
        messageBean.setToId(groupId);
        messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);

        if (!prepareMessageFile(messageBean)) {
            return false;
        }

        boolean decrypted = decryptGroupFileMessage(messageBean, username);
        if (!decrypted) return false;
        messageBean.setSendStatus(EnumType.SendStatus.SUCCESS.code);

        // The avatar carried in groupName becomes the sender avatar, because no member lookup is
        // done for the user's own messages.
        messageBean.setSenderAvatar(messageBean.getGroupName());

        Chat chat = new Chat();
        chat.setContent(chatContent);
        chat.setTime(userId);
        chat.setCreateTime(userId);
        chat.setModifyTime(groupId);
        chat.setFileName(messageBean.getUuid());
        chat.setSequence(messageBean.getSeqNo());
        chat.setChatType(EnumType.CHATTYPE.GROUP.code);
        chat.setExtraData(messageBean.getRemark());
        if (!TextUtils.isEmpty(messageBean.getDisplayName())) {
            chat.setSender(messageBean.getDisplayName());
        }

        boolean isSuccess = false;
        try {
            messageDb.beginTransaction();
            // The chat row and watermarks are written even if this save reports false; only an
            // exception skips the commit.
            isSuccess = groupMessageDb.saveMessage(messageBean, EnumType.SaveType.RECEIVE_MESSAGE.code);
            int pushState = friendGroupDb.getPushState(context.getUserId(), groupId);
            chat.setViewType(pushState);
            chatDb.saveChat(chat);
            userDataDb.setMaxGroupMsgId(userId, currentVersion);
            userDataDb.setGroupMsgLastTime(userId, messageBean.getSeqNo());
            messageDb.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            messageDb.endTransaction();
        }
        return isSuccess;
    }

    /**
     * Runs inside a systemNoticeDb transaction. A notice whose sourceId is already stored is
     * skipped, but the version and time watermarks still advance. New notices add a row, a chat
     * row counted as one more unread, and the notice pseudo-user.
     */
    public void receiveSystemNotice(SystemNoticeBean bean) {
        systemNoticeDb.beginTransaction();
        try {
            long userId = AppContext.getInstance().getUserId();
            long currentVersion = userDataDb.getMaxNoticeMsgId(userId);
            long newVersion = bean.getSourceId();
            // The notice's sourceId doubles as its version, and the stored maximum only moves
            // forward.
            if (newVersion > currentVersion) {
                currentVersion = newVersion;
            }
            if (systemNoticeDb.countNotices(userId, "" + bean.getSourceId()) == 0) {
                long insertedId = systemNoticeDb.insertNotice(bean, userId);
                LogUtil.logDebug("dds", insertedId);
                // The id -1 stands for the notice sender throughout this block: in the chat key,
                // in createTime and modifyTime, and as the saved user's id.
                String chatContent = Chat.buildKey(userId, -1L);
                Chat chat = new Chat();
                chat.setContent(chatContent);
                chat.setTime(userId);
                chat.setCreateTime(-1L);
                chat.setModifyTime(-1L);
                chat.setFileName(bean.getSourceId() + "");
                chat.setChatType(EnumType.CHATTYPE.NOTICE.code);
                chat.setSequence(bean.getSendTime());
                int unreadCount = chatDb.getNoticeNotReadCount(userId, chatContent) + 1;
                chat.setUnreadCount(unreadCount);
                // The chat row write gets its own messageDb transaction inside the outer notice
                // transaction.
                messageDb.beginTransaction();
                chatDb.saveChat(chat);
                messageDb.setTransactionSuccessful();
                messageDb.endTransaction();
                // 保存通知用户信息
                UserBean user = new UserBean();
                user.setUserId(-1L);
                user.setUsername(context.getString(R.string.contact_notice_nickname));
                user.setAvatar("");
                user.setNickname(context.getString(R.string.contact_notice_nickname));
                PersonalService.getInstance(context).updateUser(user);
            }
            systemNoticeDb.markTransactionSuccessful();
            userDataDb.setMaxNoticeMsgId(userId, currentVersion);
            userDataDb.setMaxNoticeMsgTime(userId, bean.getSendTime());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            systemNoticeDb.endTransaction();
        }
    }

    /*** 接收系统助理消息*/
    public boolean receiveAssistantMessage(MessageBean messageBean) {
        // The assistant is always sender -3. Unlike the other receive paths, the message version
        // is not compared, so the max message id is written back as it was read. The result of
        // saveMessage is ignored, and success means no exception was thrown.
        long userId = AppContext.getInstance().getUserId();
        long currentVersion = userDataDb.getMaxMsgId(userId);
        String department = PersonalService.getInstance(context).getUserDepartment(userId);
        String username = PersonalService.getInstance(context).getUserName(userId);
        String nickname = PersonalService.getInstance(context).getUserNickname(userId);

        String chatContent = Chat.buildKey(userId, -3L);
        messageBean.setText(chatContent);
        messageBean.setSenderId(userId);
        messageBean.setFromId(-3L);
        messageBean.setToId(userId);

        //下载图片,语音等文件
        if (!prepareMessageFile(messageBean)) {
            return false;
        }

        messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
        boolean decrypted = decryptMessageContent(messageBean, department, username, nickname);
        if (!decrypted) return false;

        Chat chat = new Chat();
        chat.setContent(chatContent);
        chat.setTime(userId);
        // The chat row keeps -3 in createTime and the user in modifyTime.
        chat.setCreateTime(-3L);
        chat.setModifyTime(userId);
        chat.setFileName(messageBean.getUuid());
        chat.setSequence(messageBean.getSeqNo());
        chat.setChatType(EnumType.CHATTYPE.PERSON.code);

        int unreadCount = chatDb.getPersonNotReadCount(userId, chatContent) + 1;
        chat.setUnreadCount(unreadCount);

        boolean flag = false;
        try {
            messageDb.beginTransaction();
            messageDb.saveMessage(messageBean, EnumType.SaveType.RECEIVE_MESSAGE.code);
            chatDb.saveChat(chat);
            userDataDb.setMaxMsgId(userId, currentVersion);
            userDataDb.setMsgLastTime(userId, messageBean.getSeqNo());
            //更新邀请码状态
            PersonalService.getInstance(context).setInviteCodeStatus(userId, messageBean.getSeqNo());
            messageDb.setTransactionSuccessful();
            flag = true;
        } catch (Exception e) {
            Logger.e(e.toString());
            flag = false;
        } finally {
            messageDb.endTransaction();
        }

        // Only after the transaction has been ended does the service tell the server the message
        // was served. An AppException there is printed and does not change the return value.
        if (flag) {
            try {
                messageModel.updateMsgStatus(context, String.valueOf(messageBean.getUuid()), EnumType.SendStatus.HAS_BEEN_SERVED.code, -3L);
            } catch (AppException e) {
                e.printStackTrace();
            }
        }

        return flag && decrypted;
    }

    /*** 接收助理通知消息 */
    public boolean receiveAssistantNotice(MessageBean messageBean) {
        // For assistant notices the key is checked without RSA. Whether the user is VIP decides
        // how the conversation is keyed: VIP users get key(-2, sender) and toId -2, others get
        // key(user, -2) and toId user. The sender's profile is saved with the message and chat row
        // only when saveMessage succeeds.
        long userId = AppContext.getInstance().getUserId();
        long currentVersion = userDataDb.getMaxMsgId(userId);
        String username = PersonalService.getInstance(context).getUserName(userId);

        long newVersion = messageBean.getVersion();
        long friendId = messageBean.getFromId();
        long targetId = messageBean.getToId();
        if (newVersion > currentVersion) {
            currentVersion = newVersion;
        }

        boolean isSent = PersonalService.getInstance(context).isVip(userId);

        String chatContent = null;
        if (isSent) {
            chatContent = Chat.buildKey(-2L, friendId);
        } else {
            chatContent = Chat.buildKey(userId, -2L);
        }
        messageBean.setText(chatContent);
        messageBean.setSenderId(userId);
        messageBean.setToId(isSent ? -2L : userId);

        if (!prepareMessageFile(messageBean)) {
            return false;
        }
        messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
        boolean decrypted = decryptSimpleMessage(messageBean, username);
        if (!decrypted) return false;

        Chat chat = new Chat();
        chat.setContent(chatContent);
        chat.setTime(userId);
        chat.setCreateTime(friendId);
        chat.setModifyTime(-2L);
        chat.setFileName(messageBean.getUuid());
        chat.setSequence(messageBean.getSeqNo());
        chat.setChatType(EnumType.CHATTYPE.PERSON.code);
        int unreadCount = chatDb.getPersonNotReadCount(userId, chatContent) + 1;
        chat.setUnreadCount(unreadCount);

        // 保存通知用户信息
        UserBean user = new UserBean();
        user.setUserId(friendId);
        user.setUsername(messageBean.getNickName());
        user.setNickname(messageBean.getContentKey());
        user.setAvatar(messageBean.getGroupName());
        // The assistant itself, id -2, is stored under the localized assistant name instead of the
        // names carried in the message.
        if (friendId == -2L) {
            user.setUsername(context.getString(R.string.contact_assistant_ni_cheng));
            user.setNickname(context.getString(R.string.contact_assistant_ni_cheng));
        }

        try {
            messageDb.beginTransaction();
            boolean flag = messageDb.saveMessage(messageBean,
                    EnumType.SaveType.RECEIVE_MESSAGE.code);
            if (flag) {
                chatDb.saveChat(chat);
                personalDb.saveUser(user);
            } else {
                // Returning from inside try still runs finally, which ends the transaction without
                // marking it successful, so nothing is committed.
                return false;
            }
            messageDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(e.toString());
            return false;
        } finally {
            messageDb.endTransaction();
        }
        return decrypted;
    }

    /*** 发送服务助理消息， 直接当作普通信息处理*/
    public boolean sendAssistantMessage(MessageBean messageBean, boolean isSelf) {
        // Stores a message exchanged with the assistant (-2); isSelf decides the direction instead
        // of the VIP check. It is saved as already served and read, the unread count is not
        // raised, and no watermark is written.
        long userId = AppContext.getInstance().getUserId();
        long currentVersion = userDataDb.getMaxMsgId(userId);
        String username = PersonalService.getInstance(context).getUserName(userId);

        long newVersion = messageBean.getVersion();
        long friendId = messageBean.getFromId();
        long targetId = messageBean.getToId();
        if (newVersion > currentVersion) {
            currentVersion = newVersion;
        }

        boolean isSent = isSelf;

        String chatContent = null;
        if (isSent) {
            chatContent = Chat.buildKey(-2L, friendId);
        } else {
            chatContent = Chat.buildKey(userId, -2L);
        }
        messageBean.setText(chatContent);
        messageBean.setSenderId(userId);
        // With isSelf, the assistant is the sender and the user the receiver; otherwise the other
        // way round.
        messageBean.setFromId(isSent ? -2L : userId);
        messageBean.setToId(isSent ? userId : -2L);
        messageBean.setSendStatus(EnumType.SendStatus.HAS_BEEN_SERVED.code);
        messageBean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);

        if (!prepareMessageFile(messageBean)) {
            return false;
        }
        messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
        boolean decrypted = decryptSimpleMessage(messageBean, username);
        if (!decrypted) return false;

        Chat chat = new Chat();
        chat.setContent(chatContent);
        chat.setTime(userId);
        chat.setCreateTime(friendId);
        chat.setModifyTime(-2L);
        chat.setFileName(messageBean.getUuid());
        chat.setSequence(messageBean.getSeqNo());
        chat.setChatType(EnumType.CHATTYPE.PERSON.code);
        int unreadCount = chatDb.getPersonNotReadCount(userId, chatContent);
        chat.setUnreadCount(unreadCount);

        try {
            messageDb.beginTransaction();
            boolean flag = messageDb.saveMessage(messageBean,
                    EnumType.SaveType.RECEIVE_MESSAGE.code);
            if (flag) {
                chatDb.saveChat(chat);
            } else {
                return false;
            }
            messageDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(e.toString());
            return false;
        } finally {
            messageDb.endTransaction();
        }
        return decrypted;
    }

    /*** 保存自己发送的个人消息 */
    public boolean saveSentPersonMessage(MessageBean messageBean) {

        // Saves the user's own person message as returned by sync. The chat key follows the
        // message's own fromId and toId, and the message is stored as sent and read. There is no
        // duplicate check beyond what saveMessage reports, and no unread count is set on the chat
        // row.
        long userId = AppContext.getInstance().getUserId();
        long currentVersion = userDataDb.getMaxMsgId(userId);
        String department = PersonalService.getInstance(context).getUserDepartment(userId);
        String username = PersonalService.getInstance(context).getUserName(userId);
        String nickname = PersonalService.getInstance(context).getUserNickname(userId);

        long newVersion = messageBean.getVersion();
        if (newVersion > currentVersion) {
            currentVersion = newVersion;
        }
        long fromId = messageBean.getFromId();
        long toId = messageBean.getToId();

        String chatContent = Chat.buildKey(fromId, toId);
        messageBean.setText(chatContent);
        messageBean.setSenderId(userId);

        //下载图片,语音等文件
        if (!prepareMessageFile(messageBean)) {
            return false;
        }

        messageBean.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
        messageBean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
        messageBean.setSendStatus(EnumType.SendStatus.SUCCESS.code);
        // The sender's copy of the key is read from fileUrl instead of the encrypted content
        // field.
        boolean decrypted = decryptMessageWithKey(messageBean, department, username, nickname);
        if (!decrypted) return false;

        Chat chat = new Chat();
        chat.setContent(chatContent);
        chat.setTime(userId);
        chat.setCreateTime(fromId);
        chat.setModifyTime(toId);
        chat.setFileName(messageBean.getUuid());
        chat.setSequence(messageBean.getSeqNo());
        chat.setChatType(EnumType.CHATTYPE.PERSON.code);
        chat.setExtraData(messageBean.getRemark());

        try {
            messageDb.beginTransaction();
            if (!messageDb.saveMessage(messageBean, EnumType.SaveType.RECEIVE_MESSAGE.code)) {
                return false;
            }
            chatDb.saveChat(chat);
            userDataDb.setMaxMsgId(userId, currentVersion);
            userDataDb.setMsgLastTime(userId, messageBean.getSeqNo());
            //更新邀请码状态
            PersonalService.getInstance(context).setInviteCodeStatus(userId, messageBean.getSeqNo());
            messageDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(e.toString());
            return false;
        } finally {
            messageDb.endTransaction();
        }

        return decrypted;
    }

    /**
     * 构建消息解密时需要的文件
     *
     */
    private boolean prepareMessageFile(MessageBean messageBean) {
        // Only voice and picture messages are downloaded. Group files pass straight through, and
        // local files and videos only have their path resolved. Other types are left untouched,
        // and the method returns true for them.
        String type = messageBean.getMessageType();
        if (EnumType.MessageType.GROUP_FILE.code.equals(type)) {
            return true;
        }
        if (EnumType.MessageType.VOICE.code.equals(type) || EnumType.MessageType.PICTURE.code.equals(type)) {
            String fileUrl = messageBean.getFilePath();
            // A voice or picture message without a remote path is the only case that returns
            // false, and it makes every caller abandon the message.
            if (TextUtils.isEmpty(fileUrl)) {
                LogUtil.logError("dds_msg_file_download", "net file path is null ---- messageId:" + messageBean.getUuid(), "dds_msg_file_download");
                return false;
            }
            // Files go under internalRootDir, then the account name, then "/MSource/". If the
            // directory cannot be prepared, this is logged and the remote path stays on the
            // message.
            String fileDir = PathConfig.internalRootDir + context.getAccount() + "/MSource/";
            //创建文件夹
            fileDir = FilesUtil.ensureExternalDir(fileDir);
            if (!TextUtils.isEmpty(fileDir)) {
                try {
                    String realPath = UriUtil.resolveUrl(fileUrl);
                    fileUrl = FilesUtil.downloadToFile(realPath, fileDir, 1);
                    // The path is replaced only when the download returns one. A failed download
                    // or an exception is logged and still returns true.
                    if (!TextUtils.isEmpty(fileUrl)) {
                        messageBean.setFilePath(fileUrl);
                    }
                    if (!(new File(fileUrl).exists())) {
                        LogUtil.logError("dds_msg_file_download", "local file path is not exists ---- messageId:" + messageBean.getUuid(), "dds_msg_file_download");
                    }

                } catch (Exception e) {
                    Logger.e(e.toString());
                }
            } else {
                LogUtil.logError("dds_msg_file_download", "Check and CreateFile failed " + " ---- " + "messageId:" + messageBean.getUuid(), "dds_msg_file_download");
            }
            // Raises the voice length to sendTime when that value is larger. Example: voiceLength
            // 3 and sendTime 5 give 5. A zero length is left alone.
            if (EnumType.MessageType.VOICE.code.equals(type) && messageBean.getVoiceLength() > 0 && messageBean.getSendTime() > messageBean.getVoiceLength()) {
                messageBean.setVoiceLength(messageBean.getSendTime());
            }
        } else if (EnumType.MessageType.LOCAL_FILE.code.equals(type) || EnumType.MessageType.VIDEO.code.equals(type)) {
            messageBean.setFilePath(UriUtil.resolveUrl(messageBean.getFilePath()));
        }
        return true;
    }

    /**
     * 解密消息内容
     *
     */
    private boolean decryptMessageContent(MessageBean messageBean, String department, String username, String nickname) {
        // The encrypted content is a 4-character check prefix followed by an RSA-encrypted random
        // key, opened with the user's department and nickname. The first 4 hex characters of the
        // recovered key's MD5 must equal the prefix. On a match, the key is AES-wrapped under the
        // user-name string and stored. Every outcome returns true; failures only set
        // DESCRYPT_FAILED, so the message is still saved and shown as a decryption error.
        String secureText = messageBean.getEncryptedContent();
        if (!TextUtils.isEmpty(secureText)) {
            try {
                // Example: "ab12XYZ..." splits into the prefix "ab12" and the ciphertext "XYZ...".
                // Input shorter than four characters throws, which the catch below turns into the
                // failed status.
                String headerMd5 = secureText.substring(0, 4);
                String randomKey = EncDecUtil.rsaDecrypt(secureText.substring(4, secureText.length()), department, nickname);
                String randomKey2 = Md5Util.md5Hex(randomKey);
                String randomKeyMd5 = randomKey2.substring(0, 4);
                if (randomKeyMd5.equals(headerMd5)) {
                    messageBean.setEncryptedKey(EncDecUtil.aesEncrypt(randomKey, username));
                    return true;
                } else {
                    Logger.d((Object) "密码错误1");
                    messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                    return true;
                }
            } catch (Exception e) {
                Logger.d((Object) "密码错误2");
                messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                return true;
            }
        } else {
            messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
            return true;
        }
    }

    /**
     * 解密消息分割文件
     */
    private boolean decryptMessageWithKey(MessageBean messageBean, String department, String username, String nickname) {
        // Same check and re-wrap as decryptMessageContent, but the prefixed ciphertext comes from
        // the fileUrl field.
        String secureText = messageBean.getFileUrl();
        if (!TextUtils.isEmpty(secureText)) {
            String headerMd5;
            String randomKey;
            try {
                headerMd5 = secureText.substring(0, 4);
                randomKey = EncDecUtil.rsaDecrypt(secureText.substring(4, secureText.length()), department, nickname);
                String randomKey2 = Md5Util.md5Hex(randomKey);
                String randomKeyMd5 = randomKey2.substring(0, 4);
                if (randomKeyMd5.equals(headerMd5)) {
                    messageBean.setEncryptedKey(EncDecUtil.aesEncrypt(randomKey,username));
                    return true;
                } else {
                    Logger.d((Object) "密码错误1");
                    messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                    return true;
                }
            } catch (Exception e) {
                Logger.d((Object) "密码错误2");
                messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                return true;
            }
        } else {
            messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
            return true;
        }
    }

    /**
     * 解密未经RSA加密的消息内容
     *
     */
    private boolean decryptSimpleMessage(MessageBean messageBean, String username) {
        // Here the text after the 4-character prefix is the key itself, not RSA ciphertext. The
        // MD5 check runs on that plain remainder, and a match stores it AES-wrapped under the
        // user-name string. Every branch returns true.
        String secureText = messageBean.getEncryptedContent();
        String tempContent;
        String messageMd5;
        String messageMd5s;

        if (!TextUtils.isEmpty(secureText)) {
            try {
                messageMd5 = secureText.substring(0, 4);
                tempContent = secureText.substring(4, secureText.length());
                messageMd5s = Md5Util.md5Hex(tempContent);
                String tempContentMd5 = messageMd5s.substring(0, 4);
                if (tempContentMd5.equals(messageMd5)) {
                    messageBean.setEncryptedKey(EncDecUtil.aesEncrypt(tempContent, username));
                    return true;
                } else {
                    Logger.d((Object) "密码错误1");
                    messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                    return true;
                }
            } catch (Exception e) {
                Logger.d((Object) "密码错误2");
                messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                return true;
            }
        } else {
            messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
            return true;
        }
    }

    /**
     * 解密群消息
     *
     */
    private boolean decryptGroupFileMessage(MessageBean messageBean, String username) {
        // Group files skip decryption and keep their fields unchanged.
        if (messageBean.getMessageType().equals(EnumType.MessageType.GROUP_FILE.code)) {
            return true;
        }
        String secureText = messageBean.getEncryptedContent();

        if (!TextUtils.isEmpty(secureText)) {
            try {
                // decode publicKey
                String publicKey = friendGroupDb.getGroupPubkey(messageBean.getSyncTime(), messageBean.getSenderId());
                // Both callers have already set senderId to the current user, so the stored group
                // key for this user is fetched, unwrapped with a fixed constant and used as the
                // AES key for the content.
                String decodePubKey = EncDecUtil.aesDecryptDefault(publicKey, "GROUP_PUBKEY_PASSWORD_PLACEHOLDER");
                String tempContent = EncDecUtil.aesDecryptDefault(messageBean.getEncryptedContent(), decodePubKey);
                // A non-empty result is stored wrapped under the user-name string. An empty result
                // or any exception marks the message DESCRYPT_FAILED but still returns true.
                if (!TextUtils.isEmpty(tempContent)) {
                    messageBean.setEncryptedKey(EncDecUtil.aesEncrypt(tempContent, username));
                    return true;
                } else {
                    messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                    return true;
                }
            } catch (Exception e) {
                Logger.e(e.toString());
                messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
                return true;
            }
        } else {
            messageBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.code);
            return true;
        }

    }
}
