/*
 * Keeps the local database copy of a user's groups, group members, shared group files and group
 * notices in step with the server, and turns notices into group chat messages. Reads and
 * single-field updates go straight to one of five table helpers. Sync methods fetch remote lists,
 * then apply them inside a transaction on the matching helper. A notice flows from updateAffiches
 * into sendAfficheMessage, which may first reload the member list before it writes an encrypted
 * message row and a chat-list row and asks the UI to refresh.
 */
package com.dortarex.mixin.app.message;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.app.message.bean.FriendCircleAfficheList;
import com.dortarex.mixin.app.message.bean.FriendCircleFile;
import com.dortarex.mixin.app.message.bean.FriendCircleFileList;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleGroupList;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.bean.FriendCircleUserList;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.AfficheDb;
import com.dortarex.mixin.dbhelper.FriendGroupDB;
import com.dortarex.mixin.dbhelper.GroupMessageDb;
import com.dortarex.mixin.dbhelper.friend.FriendCircleFileDb;
import com.dortarex.mixin.dbhelper.friend.FriendMemberDB;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One shared service whose table helpers are all built from the AppContext passed on first use, so
 * every method works on that context's databases.
 */
public class GroupService {
    /**
     * Lazily set by getInstance; stays null until the first call.
     */
    private static GroupService instance = null;
    private AppContext appContext;
    private FriendMemberDB friendMemberDb;
    private FriendGroupDB friendGroupDb;
    private GroupMessageDb groupMessageDb;
    private FriendCircleFileDb friendCircleFileDb;
    private AfficheDb afficheDb;
    /**
     * Used only by updateAffiches to fetch notices from the server.
     */
    private MessageModelImpl messageModel = new MessageModelImpl();
    private GroupService(AppContext appContext) {
        this.appContext = appContext;
        friendMemberDb = new FriendMemberDB(appContext);
        friendGroupDb = new FriendGroupDB(appContext);
        groupMessageDb = new GroupMessageDb(appContext);
        friendCircleFileDb = new FriendCircleFileDb(appContext);
        afficheDb = new AfficheDb(appContext);
    }
    /**
     * Builds the instance on the first call only; the appContext passed to any later call is
     * ignored and the first one stays in use.
     */
    public static GroupService getInstance(AppContext appContext) {
        if (instance == null) {
            instance = new GroupService(appContext);
        }
        return instance;
    }

    /**
     * 查询群中的成员列表
     *
     * @param accountId    当前账号
     * @param undelete     是否删除
     * @param friendCircle 群id
     * @return 返回数据集
     */
    public FriendCircleUserList getGroupMembers(long accountId, int undelete, long friendCircle) {
        return friendMemberDb.loadMemberList(accountId, undelete, friendCircle);
    }

    /**
     * 搜索群里的成员
     */
    public List<FriendCircleUser> searchMembers(String keyword, String ids) {
        // Always scopes the search to the current user's undeleted members; ids and keyword go to
        // the query as given.
        return friendMemberDb.loadMembersByAccountIds(appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, ids, keyword);
    }


    /**
     * 同步成员
     *
     * @param account     当前用户
     * @param friendCircle 群id
     */
    public void syncGroupMembers(final long account, final long friendCircle) {
        // Step one runs on the io scheduler and emits the newest member update time stored
        // locally, so the server is asked only for changes after it.
        Observable.create((Observable.OnSubscribe<Long>) subscriber -> {
            long time = friendMemberDb.getMaxUpdateTime(account, friendCircle);
            subscriber.onNext(time);
        }).flatMap(time -> new GroupListModelImpl().getGroupNumList(appContext, friendCircle, time.longValue())).map(groupNumList -> {
            if ("0".equals(groupNumList.getErrorCode())) {
                GroupService.getInstance(appContext).saveGroupMembers(groupNumList, appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, friendCircle);
            }
            return groupNumList;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onNext(Object obj) {
                // Runs on the main thread for every emitted list, whether or not it was saved, so
                // the member screen refreshes even after a server-side error code.
                UIHelper.refreshGroupMembers(appContext, false);
            }

            // Empty, so a failed read or network call ends the chain with no refresh and no log.
            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onCompleted() {

            }
        });
    }


    /**
     * 保存同步的群成员
     *
     * @param friendCircleUserList
     */
    public void saveGroupMembers(FriendCircleUserList friendCircleUserList, long account, int type, long friendCircle) {
        // A null list or a list with no users changes nothing, not even the group's member count.
        if (friendCircleUserList != null) {
            List<FriendCircleUser> data = friendCircleUserList.getUsers();
            if (data != null && data.size() > 0) {
                try {
                    friendMemberDb.beginTransaction();
                    int number = 0;
                    for (FriendCircleUser groupUser : data) {
                        // Every incoming user's stored delete state is set to the status the
                        // server sent, even when that user is not saved below. E.g. with type
                        // UNDELETE and statuses UNDELETE, DELETE, UNDELETE, three states are
                        // updated and two members are saved.
                        friendMemberDb.updateDeleteState(account, groupUser.getStatus(), friendCircle, groupUser.getFriendId());
                        if (groupUser.getStatus() == type) {
                            friendMemberDb.saveMember(groupUser, account, friendCircle);
                            number += 1;
                        }
                    }
                    // The member count written to the group is the total of stored members whose
                    // state equals type, after the changes above are applied.
                    friendGroupDb.updateGroupNowPerson(account, friendCircle, friendMemberDb.loadMemberList(account, type, friendCircle).getUsers().size());
                    // Reached only if every write and the count update succeed; any exception
                    // skips it, so endTransaction closes the transaction without marking it
                    // successful.
                    friendMemberDb.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.e(e.toString());
                } finally {
                    friendMemberDb.endTransaction();
                }
            }
        }
    }

    /**
     * 查询群聊的别名
     *
     * @param appContext   当前用户id
     * @param friendCircle 群id
     * @return 返回别名
     */
    public String getGroupAlias(long appContext, long friendCircle) {
        // The first parameter, named appContext, is the user id; the result is whatever
        // getGroupPubkey returns for that group and user.
        return friendGroupDb.getGroupPubkey(friendCircle, appContext);
    }

    /**
     * 查询群聊列表
     *
     * @param appContext   当前用户id
     * @param page         每次分页起始位置
     * @param pageSize     每次分页大小
     */
    public FriendCircleGroupList getGroups(long appContext, int page, int pageSize) {
        // page is the start offset and pageSize the row count, both passed to the query unchanged.
        return friendGroupDb.getGroupList(appContext, page, pageSize);
    }

    /**
     * 查询群聊列表
     *
     * @param appContext   当前用户id
     * @param page         每次分页起始位置
     * @param pageSize     每次分页大小
     * @param keyword      搜索关键字
     */
    public FriendCircleGroupList searchGroups(long appContext, int page, int pageSize, String keyword) {
        return friendGroupDb.searchGroupList(appContext, page, pageSize, keyword);
    }

    /**
     * 返回最后的更新时间
     * @param accountId 当前用户id
     * @return 返回时间
     */
    public long getGroupCount(long accountId){
        // Returns friendGroupDb.getLastUpdateTime, a timestamp for the account's groups.
        return friendGroupDb.getLastUpdateTime(accountId);
    }

    /**
     * 更新群名
     *
     * @param account    用户id
     * @param friendCircle 群id
     * @param name      修改名称
     */
    public void setGroupName(long account, long friendCircle, String name) {
        friendGroupDb.updateGroupName(account, friendCircle, name);
    }

    public void updateGroupRemark(long appContext, long friendCircle, String mark) {
        friendGroupDb.updateGroupMark(appContext, friendCircle, mark);
    }

    /**
     * Writes the group's push setting for the current user; isPushEnabled compares the stored
     * value with FriendCirclePush.YES.
     */
    public void updateGroupStatus(long friendCircle, int status) {
        friendGroupDb.updateGroupPush(appContext.getUserId(), friendCircle, status);
    }

    /**
     * Stores flag through updateGroupIdentity for the current user's row of this group.
     */
    public void updateGroupFlag(long friendCircle, int flag) {
        friendGroupDb.updateGroupIdentity(appContext.getUserId(), friendCircle, flag);
    }

    /**
     * Stores state through updateGroupJoinWay for the current user's row of this group.
     */
    public void updateGroupState(long friendCircle, int state) {
        friendGroupDb.updateGroupJoinWay(appContext.getUserId(),friendCircle,state);
    }

    public FriendCircleUser getGroupMember(long account, int deleteType, long friendCircle, long id) {
        return friendMemberDb.loadMember(account, deleteType, friendCircle, id);
    }

    public void updateMemberRemark(long appContext, long id, String markName) {
        friendMemberDb.updateMemberMark(appContext, id, markName);
    }

    /**
     * 更新群为deleted状态
     *
     * @param appContext 当前用户id
     * @param friendCircle 群id
     */
    public void deleteGroup(long appContext, long friendCircle) {
        // Only marks the group with the DELETE code, so the row stays and a later
        // soft-delete-aware query can tell it apart; removeGroup calls the table's deleteGroup
        // instead.
        friendGroupDb.updateGroupDelete(appContext, friendCircle, EnumType.GroupDeleteType.DELETE.code);
    }

    /**
     * 删除群和群成员
     *
     * @param account    用户id
     * @param friendCircle 群id
     */
    public void removeGroup(long account, long friendCircle) {
        friendGroupDb.deleteGroup(account, friendCircle);
    }

    /**
     * Writes the new mark to the member row and to that member's group messages in one transaction
     * opened on friendMemberDb; a failure is logged and that transaction is not marked successful.
     */
    public void addGroupMember(long appContext, long friendCircle, long friendCircleUser, String defaultMark) {
        try {
            friendMemberDb.beginTransaction();
            friendMemberDb.updateAccountMark(appContext, friendCircle, friendCircleUser, defaultMark);
            groupMessageDb.updateFromMark(appContext, friendCircle, defaultMark, friendCircleUser);
            friendMemberDb.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(e.toString());
        } finally {
            friendMemberDb.endTransaction();
        }
    }

    /**
     * Same two-table update as addGroupMember, but keyed by member id alone with no group filter,
     * so the mark changes across every group holding that id.
     */
    public void updateMember(long appContext, long id, String defaultMark){
        try{
            friendMemberDb.beginTransaction();
            friendMemberDb.updateAccountMarkByAccount(appContext,id,defaultMark);
            groupMessageDb.updateFromMarkByUser(appContext,defaultMark,id);
            friendMemberDb.setTransactionSuccessful();
        }catch (Exception e){
            Logger.e(e.toString());
        }finally {
            friendMemberDb.endTransaction();
        }
    }

    public void addGroupMessage(long account, String toXMPPName, int type) {
        // Delegates to deleteGroupsWithMessages with the account, name and type unchanged; nothing
        // is added here.
        groupMessageDb.deleteGroupsWithMessages(account, toXMPPName, type);
    }

    /**
     * 通过群id和deleteType，更新消息记录中为无效状态
     *
     * @param account
     * @param friendCircle
     * @param status
     */
    public void updateGroupMessageStatus(long account, long friendCircle, int status) {
        // Delegates to deleteGroupMessages with status passed through as given.
        groupMessageDb.deleteGroupMessages(account, friendCircle, status);
    }

    /**
     * 更新群共享中的文件数据
     *
     * @param friendCircleFileList
     * @param friendCircle
     */
    public void syncGroupFiles(FriendCircleFileList friendCircleFileList, long friendCircle) {
        // The server list is authoritative. Example: local files A, B, C and server files A, D
        // leave A updated, D inserted, B and C deleted.
        List<FriendCircleFile> list = friendCircleFileList.getFiles();
        if (list.size() > 0) {
            try {
                friendCircleFileDb.beginTransaction();
                // Deletion runs first so the loop below only has to decide between insert and
                // update for each server file.
                friendCircleFileDb.deleteFilesNotIn(appContext.getUserId(), friendCircle, friendCircleFileList.getFileIds());
                for (FriendCircleFile friendCircleFile : list) {
                    int count = friendCircleFileDb.countFile(appContext.getUserId(), friendCircleFile.getFileId(), friendCircle);
                    // countFile decides the path: zero rows inserts, any positive count updates
                    // the existing row.
                    if (count == 0) {
                        friendCircleFileDb.insertFile(friendCircleFile, appContext.getUserId(), friendCircle);
                    } else if (count > 0) {
                        friendCircleFileDb.updateFile(friendCircleFile, appContext.getUserId(), friendCircle);
                    }
                }
                friendCircleFileDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                friendCircleFileDb.endTransaction();
            }
        }else{
            // An empty server list removes all of this user's files for the group, outside any
            // transaction.
            friendCircleFileDb.deleteGroupFiles(appContext.getUserId(),friendCircle);
        }
    }

    public List<FriendCircleFile> getGroupFiles(long friendCircle) {
        List<FriendCircleFile> friendCircleFiles = friendCircleFileDb.queryFiles(appContext.getUserId(), friendCircle);
        for (FriendCircleFile friendCircleFile : friendCircleFiles) {
            // Each file's cover is filled with the remark name of the undeleted member whose id
            // equals the file's getCreateTime value; when no such member is found the cover keeps
            // what the query gave.
            FriendCircleUser groupUser = friendMemberDb.loadMember(appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, friendCircle, friendCircleFile.getCreateTime());
            if (groupUser != null) {
                friendCircleFile.setCover(groupUser.getRemarkName());
            }
        }
        return friendCircleFiles;
    }


    public boolean isPushEnabled(long userId, long friendCircle) {
        int pushEnabled = friendGroupDb.getPushState(userId, friendCircle);
        // True only when the stored push state equals FriendCirclePush.YES; any other value,
        // including whatever getPushState returns for a missing row, gives false.
        return pushEnabled == EnumType.FriendCirclePush.YES.code;
    }

    public boolean hasGroup(long userId, long gId) {
        FriendCircleGroup group = friendGroupDb.getGroup(userId, gId);
        return group != null;
    }

    /**
     * With the base password type every group is allowed; otherwise the answer comes from whether
     * the group has a disguise identity for this account.
     */
    public boolean hasPermission(long accountId, long friendCircleId) {
        if (appContext.getPasswordType() == EnumType.PasswordType.BASE_PASSWORD.code) {
            return true;
        } else {
            return friendGroupDb.hasDisguiseIdentity(accountId, friendCircleId);
        }
    }

    /**
     * 更新群公告
     *
     * @param friendCircle
     */
    public void updateAffiches(long friendCircle) {
        // Asks only for notices changed after the newest one stored for this group.
        // getGroupAfficheList returns the list directly, so the fetch runs on the calling thread.
        long updateTime = afficheDb.getLatestUpdateTime(friendCircle);
        FriendCircleAfficheList afficheList = messageModel.getGroupAfficheList(appContext, updateTime, friendCircle);
        if (afficheList != null) {
            List<FriendCircleAffiche> infoList = afficheList.getAffiches();
            FriendCircleGroup group = friendGroupDb.getGroupById(appContext.getUserId(), friendCircle);
            if (group == null) {
                LogUtil.logWarn("dds_db", "updateGroupAfficheMsg 群不存在");
            } else {
                // Checked before the error code, so a failed response carrying no notices returns
                // without logging the error.
                if (infoList.size() <= 0) {
                    return;
                }
                if (!"0".equals(afficheList.getErrorCode())) {
                    LogUtil.logError("dds_net", "获取群信息失败：" + afficheList.getErrorMsg());
                } else {
                    for (int i = 0; i < infoList.size(); i++) {
                        FriendCircleAffiche affiche = infoList.get(i);
                        // Each notice is stored before its message is built, so the next call's
                        // getLatestUpdateTime already includes it even if sending returns early.
                        afficheDb.saveAffiche(affiche);
                        sendAfficheMessage(appContext, affiche, group);
                    }
                }
            }
        }
    }


    public void sendAfficheMessage(AppContext appContext, FriendCircleAffiche affiche, FriendCircleGroup group) {

        // The string used to encrypt and decrypt each message's AES key is the value getUserName
        // returns for the current user.
        String password = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
        long userId = appContext.getUserId();
        long friendCircle = affiche.getGroupId();
        long mRoster = affiche.getAccountId();
        String uuid = UUID.randomUUID().toString();
        // content is the chat key for this user and group; it also serves as the message text and
        // the key for the unread-count lookup.
        String content = Chat.buildKey(userId, friendCircle);

        String encrypedPW;
        // A message already stored for this notice id decides between the update branch and the
        // create branch below.
        MessageBean message = MessageService.getInstance(appContext).getGroupMessage(userId, affiche.getId(), friendCircle);
        FriendCircleUser self = getInstance(appContext).getGroupMember(appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, friendCircle, appContext.getUserId());
        // A missing self row triggers a full member reload from time 0, run synchronously, then
        // one retry of the lookup.
        if (self == null) {
            FriendCircleUserList groupNumList = new GroupListModelImpl().getGroupNumListSync(appContext, friendCircle, 0L);
            getInstance(appContext).saveGroupMembers(groupNumList, appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, friendCircle);
            self = getInstance(appContext).getGroupMember(appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, friendCircle, appContext.getUserId());
        }
        // A notice last updated before the current user joined the group, or with the current
        // user still not found as a member, produces no message at all.
        if (self == null || self.getJoinTime() > affiche.getUpdateTime()) {
            return;
        }
        FriendCircleUser friendCircleUser = getInstance(appContext).getGroupMember(appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, friendCircle, affiche.getAccountId());
        // The author is looked up the same way; if still null after a reload, the message is kept
        // but its group name is not set.
        if (friendCircleUser == null) {
            FriendCircleUserList groupNumList = new GroupListModelImpl().getGroupNumListSync(appContext, friendCircle, 0L);
            getInstance(appContext).saveGroupMembers(groupNumList, appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, friendCircle);
            friendCircleUser = getInstance(appContext).getGroupMember(appContext.getUserId(), EnumType.GroupDeleteType.UNDELETE.code, friendCircle, affiche.getAccountId());
        }
        if (message != null) {
            // A notice with delete flag 1 makes the existing message inactive and tells the UI it
            // was revoked; no chat row is written.
            if (affiche.getDeleteFlag() == 1) {
                MessageService.getInstance(appContext).setGroupMessageStatus(message.getUuid(), EnumType.IsActive.NOT_ACTIVE.code);
                UIHelper.notifyMessageRevoked(appContext, message.getUuid());
            } else {
                // The message's seqNo holds the notice update time, so an equal value means this
                // version is already stored and nothing is written.
                if (message.getSeqNo() != affiche.getUpdateTime()) {
                    encrypedPW = message.getEncryptedKey();
                    try {
                        // The stored AES key is reused: it is decrypted with the per-user string
                        // and re-encrypts the new title and content. Any failure returns before
                        // the message is saved.
                        String aesKey = EncDecUtil.decrypt(encrypedPW, password);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("context", affiche.getContent());
                        jsonObject.put("title", affiche.getTitle());
                        String key = jsonObject.toString();
                        String filePasswd = EncDecUtil.encrypt(key, aesKey);
                        message.setFilePath(filePasswd);
                        message.setSeqNo(affiche.getUpdateTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    if (friendCircleUser != null) {
                        message.setGroupName(friendCircleUser.getMobile());
                    }
                    MessageService.getInstance(appContext).saveGroupMessage(message, -1);
                    Chat lastChat = new Chat();
                    lastChat.setContent(content);
                    lastChat.setTime(userId);
                    lastChat.setSequence(affiche.getUpdateTime());
                    lastChat.setFileName(message.getUuid());
                    // The chat row uses time for the user id, createTime for the author,
                    // modifyTime for the group and fileSize for the notice id; the create branch
                    // uses the same mapping.
                    lastChat.setCreateTime(affiche.getAccountId());
                    lastChat.setModifyTime(friendCircle);
                    int chatUnreadCount = MessageService.getInstance(appContext).getChatUnreadCount(appContext.getUserId(), content);
                    // A notice by someone else adds one unread to the current count, e.g. 2
                    // becomes 3; the user's own notice leaves it at 2.
                    if (userId != affiche.getAccountId()) {
                        chatUnreadCount++;
                    }
                    lastChat.setUnreadCount(chatUnreadCount);
                    lastChat.setFileSize(affiche.getId());
                    lastChat.setChatType(EnumType.CHATTYPE.GROUP.code);
                    MessageService.getInstance(appContext).saveChat(lastChat);
                    UIHelper.refreshChatList(appContext);
                }
            }

        } else {
            // A deleted notice with no stored message is dropped, so nothing is created only to be
            // revoked.
            if (affiche.getDeleteFlag() == 1) {
                return;
            }
            // A new message reuses notice and group fields in its other slots: syncTime and toId
            // hold the group id, localPath the group name, receiverId the avatar, fileSize the
            // notice id and text the chat key.
            message = new MessageBean();
            message.setSeqNo(affiche.getUpdateTime());
            message.setSenderId(userId);
            message.setSyncTime(friendCircle);
            message.setToId(friendCircle);
            message.setLocalPath(group.getGroupName());
            message.setReceiverId(group.getGroupAvatar());
            message.setFromId(affiche.getAccountId());
            message.setFileSize(affiche.getId());
            message.setUuid(uuid);
            message.setText(content);
            message.setVoiceLength(-1L);
            message.setContentKey(affiche.getNickname());
            message.setNickName(affiche.getUsername());
            if (friendCircleUser != null) {
                message.setGroupName(friendCircleUser.getMobile());
            }
            // The message is stored as already read, while the chat row below still counts it as
            // unread when someone else wrote it.
            message.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("context", affiche.getContent());
                jsonObject.put("title", affiche.getTitle());
                String key = jsonObject.toString();
                // A fresh AES key per message encrypts the title and content; the key itself is
                // stored encrypted with the per-user string, and a failure returns before anything
                // is saved.
                String aesKey = EncDecUtil.generateKey();
                encrypedPW = EncDecUtil.encrypt(aesKey, password);
                message.setEncryptedKey(encrypedPW);
                String filePasswd = EncDecUtil.encrypt(key, aesKey);
                message.setFilePath(filePasswd);
                message.setMessageType(EnumType.MessageType.AFFICHE.code);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            MessageService.getInstance(appContext).saveGroupMessage(message, -1);
            Chat lastChat = new Chat();
            lastChat.setContent(content);
            lastChat.setTime(userId);
            lastChat.setSequence(affiche.getUpdateTime());
            lastChat.setFileName(uuid);
            lastChat.setSequence(message.getSeqNo());
            lastChat.setCreateTime(affiche.getAccountId());
            lastChat.setModifyTime(friendCircle);
            int chatUnreadCount = MessageService.getInstance(appContext).getChatUnreadCount(appContext.getUserId(), content);
            if (affiche.getAccountId() != userId) {
                chatUnreadCount++;
            }
            lastChat.setUnreadCount(chatUnreadCount);
            lastChat.setFileSize(affiche.getId());
            lastChat.setChatType(EnumType.CHATTYPE.GROUP.code);
            MessageService.getInstance(appContext).saveChat(lastChat);
            // Only a newly created notice message raises the new-message notice; updated ones just
            // refresh the chat list.
            UIHelper.notifyNewMessage(appContext, 1);
            UIHelper.refreshChatList(appContext);
        }
    }
}
