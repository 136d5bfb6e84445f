/*
 * Copies one MessageBean into a new outgoing group message and hands it to SendGroupManager on a
 * background thread. The group id is read from the source bean's sync time. Group info, chat key
 * and group chat are looked up first; then the copy is filled, its content decoded with the
 * current user's name as key and saved as PROCESSING, and the chat entry is updated before the
 * copy is queued. A decoding exception saves the copy as FAILURE and stops. The task's result is
 * null whether it fails or queues the message.
 */
package com.dortarex.mixin.app.message.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

public class SendGroupAsyncTask2 extends AsyncTask {

    private AppContext appContext;
    private String encryptionKey;

    /**
     * The AppContext singleton and the current user's name are read when the task is built, not
     * when it runs.
     */
    public SendGroupAsyncTask2() {
        this.appContext = AppContext.getInstance();
        this.encryptionKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params must be a MessageBean array at runtime for this cast, and only its first element
        // is used.
        return doSend((MessageBean[]) params);
    }

    protected MessageBean doSend(MessageBean... args) {
        String msg = "", tempString = "";
        MessageBean orig = args[0];
        long gid = orig.getSyncTime();
        FriendCircleGroup groupBean = MessageService.getInstance(appContext).getGroupInfo(appContext.getUserId(), gid);
        //转化成群聊的key
        String key = Chat.buildKey(appContext.getUserId(), gid);
        //修改数据库中聊天框数据
        Chat chat = MessageService.getInstance(appContext).getOrCreateGroupChat(appContext.getUserId(), gid);
        MessageBean msub = new MessageBean();
        //消息体的值
        tempString = orig.getEncryptedKey();
        // Without an encrypted key the raw content is the body and fillFromGroup gets false; with
        // one, the file path is the body and the flag is true. getCreateTime and getHeight are
        // narrowed to int.
        if(TextUtils.isEmpty(tempString)) {
            msg = orig.getRawContent();
            msub.fillFromGroup(appContext, msub, key, groupBean, msg, orig.getSendTime(), (int) orig.getCreateTime(), (int) orig.getHeight(), orig.getMessageType(),false, orig.getVoiceLength());
        }else{
            msg = orig.getFilePath();
            msub.fillFromGroup(appContext, msub, key, groupBean, msg, orig.getSendTime(), (int) orig.getCreateTime(), (int) orig.getHeight(), orig.getMessageType(),true, orig.getVoiceLength());
        }
        //后缀参数为 .gif 设置类型为gif
        if (msg.endsWith("gif")) {
            // The test is a plain suffix match on "gif" with no dot, so any body ending in those
            // letters is marked GIF.
            msub.setFileType(EnumType.SafeFileType.GIF.code);
        }
        msub.setFileSize(orig.getFileSize());
        msub.setFileName(orig.getFileName());
        // The copy's voice length is set to the group's unread count, replacing the value passed
        // to fillFromGroup.
        msub.setVoiceLength(MessageService.getInstance(appContext).getGroupUnread(appContext.getUserId(), gid));
        String alias = GroupService.getInstance(appContext).getGroupAlias(appContext.getUserId(), msub.getSyncTime());
        // On failure the copy is saved as FAILURE and the task ends without queueing it.
        if(msub.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.code) {
            try {
                msub.decodeContentWithKey(appContext, msub, null, alias, encryptionKey);
            } catch (Exception ex){
                Logger.e(ex.toString());
                //更新为发送失败状态
                msub.setSendStatus(EnumType.SendStatus.FAILURE.code);
                MessageService.getInstance(appContext).saveGroupMessage(msub, EnumType.SaveType.SEND_MESSAGE.code);
                return null;
            }
        }else{
            try {
                // The encrypted key is decrypted with EncDecUtil.aesDecryptDefault using the user
                // name before decoding, and afterwards the raw content is copied back from the
                // source bean.
                String encryptedKey = EncDecUtil.aesDecryptDefault(tempString, encryptionKey);
                msub.decodeContentWithKey(appContext, msub, encryptedKey, alias, encryptionKey);
                msub.setRawContent(orig.getRawContent());
            } catch (Exception ex){
                Logger.e(ex.toString());
                //更新为发送失败状态
                msub.setSendStatus(EnumType.SendStatus.FAILURE.code);
                MessageService.getInstance(appContext).saveGroupMessage(msub, EnumType.SaveType.SEND_MESSAGE.code);
                return null;
            }
        }
        // The saved row is marked ENCRYPTION, but the in-memory copy is reset to NO_ENCRYPTION
        // right after the save, so what SendGroupManager receives differs from the stored row in
        // this field.
        msub.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);

        //准备发送状态，存入数据库
        msub.setSendStatus(EnumType.SendStatus.PROCESSING.code);
        MessageService.getInstance(appContext).saveGroupMessage(msub, EnumType.SaveType.SEND_MESSAGE.code);
        msub.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
        // An existing chat gets the message uuid and sequence and the chat list is refreshed;
        // otherwise a new Chat is built from the message fields and saved without a refresh.
        if (chat != null) {
            chat.setFileName(msub.getUuid());
            chat.setSequence(msub.getSeqNo());
            chat.setChatType(EnumType.CHATTYPE.GROUP.code);
            MessageService.getInstance(appContext).saveChat(chat);
            UIHelper.refreshChatList(appContext);
        } else {
            Chat c = new Chat();
            c.setTime(msub.getSenderId());
            c.setContent(msub.getText());
            c.setCreateTime(msub.getFromId());
            c.setModifyTime(msub.getToId());
            c.setType(msub.getMessageType());
            c.setSequence(msub.getSeqNo());
            c.setChatType(EnumType.CHATTYPE.GROUP.code);
            MessageService.getInstance(appContext).saveChat(c);
        }
        return dispatchMessage(msub);
    }

    private MessageBean dispatchMessage(MessageBean messageBean) {
        messageBean.setSelected(true);
        // Marks the copy selected and queues it. The null return means callers can learn the
        // outcome only from the saved send status.
        SendGroupManager.getInstance().enqueue(messageBean);
        return null;
    }
}
