/*
 * Background task that turns a template MessageBean into an outgoing message and hands it to
 * SendPersonManager. It picks the chat key and starting sequence, finds or creates the chat, and
 * builds a fresh MessageBean with encryption type and file details. decodeContent then runs with
 * personKey, the current user's name from PersonalService, as key material. The message is saved
 * as PROCESSING, or as FAILURE if decoding throws. The chat is updated or a new one saved before
 * the message is submitted. Every path returns null, so onPostExecute never receives the message.
 */
package com.dortarex.mixin.app.message.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

public class SendPersonAsyncTask2 extends AsyncTask<MessageBean, Void, MessageBean> {
    private AppContext appContext = AppContext.getInstance();
    /**
     * Looked up once when the task object is built, from the current user id. It is the key for
     * aesDecryptDefault and is also passed to decodeContent.
     */
    private String personKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());

    @Override
    protected MessageBean doInBackground(MessageBean... params) {
        return sendPersonMessage(params);
    }


    protected MessageBean sendPersonMessage(MessageBean... params) {
        long seqStart;
        // Only the first bean is used, so execute must be given at least one or this throws.
        MessageBean sendMessage = params[0];
        long eventId = sendMessage.getToId();
        // A non-empty text on the template is taken as an existing chat key and forces seqStart to
        // -1. Otherwise the key is built from the user and target ids.
        String chatKey = sendMessage.getText();
        if (TextUtils.isEmpty(chatKey)) {
            chatKey = Chat.buildKey(appContext.getUserId(), eventId);
            // Targets -2 and -3 skip the business-value lookup and start at -1.
            if (eventId == -2 || eventId == -3) {
                seqStart = -1;
            } else {
                seqStart = MessageService.getInstance(appContext).getBusinessValue(appContext.getUserId(), eventId);
                // Cloud-file messages also start at -1, overriding the value just looked up.
                if (sendMessage.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)) {
                    seqStart = -1;
                }
            }
        } else {
            seqStart = -1;
        }
        // The result can still be null, which is why the chat update below has a separate branch
        // that builds a new Chat.
        Chat chat = MessageService.getInstance(appContext).getOrCreateChat(chatKey, appContext.getUserId(), sendMessage.getToId(), EnumType.CHATTYPE.PERSON.code);
        MessageBean message = new MessageBean();
        String fileKey = sendMessage.getEncryptedKey();
        String filepath;
        // A blank encrypted key marks a plaintext message whose path comes from rawContent.
        // Otherwise the path comes from filePath and the key is decrypted later.
        if (TextUtils.isEmpty(fileKey)) {
            message.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
            filepath = sendMessage.getRawContent();
        } else {
            message.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
            filepath = sendMessage.getFilePath();
        }
        // filepath must not be null here. The suffix test is case-sensitive and has no dot, so
        // only paths ending in lowercase "gif" get the GIF file type.
        if (filepath.endsWith("gif")) {
            message.setFileType(EnumType.SafeFileType.GIF.code);
        }
        // The new message is passed as both receiver and argument. createTime and height are
        // narrowed from the template to int.
        message.fillSendInfo(appContext, message, eventId, chatKey, filepath, sendMessage.getSendTime(), (int) sendMessage.getCreateTime(), (int) sendMessage.getHeight(), sendMessage.getMessageType(), seqStart);
        message.setFileSize(sendMessage.getFileSize());
        message.setFileName(sendMessage.getFileName());
        // Fetched once and passed to decodeContent in both branches.
        String startText = MessageService.getInstance(appContext).getBusinessText(appContext.getUserId(), eventId);
        // In either branch a decoding exception saves the message as FAILURE and ends the task
        // with null, so no chat update or submit happens.
        if (message.getEncryptionType() == EnumType.EncryptionType.NO_ENCRYPTION.code) {
            try {
                message.decodeContent(appContext, message, null, startText, this.personKey);
            } catch (Exception e) {
                message.setSendStatus(EnumType.SendStatus.FAILURE.code);
                MessageService.getInstance(appContext).saveMessage(message, EnumType.SaveType.SEND_MESSAGE.code);
                return null;
            }
        } else {
            try {
                // The stored key is decrypted with personKey, and the plain result is what
                // decodeContent receives.
                String enasectyKey = EncDecUtil.aesDecryptDefault(fileKey, this.personKey);
                message.decodeContent(appContext, message, enasectyKey, startText, this.personKey);
            } catch (Exception e) {
                message.setSendStatus(EnumType.SendStatus.FAILURE.code);
                MessageService.getInstance(appContext).saveMessage(message, EnumType.SaveType.SEND_MESSAGE.code);
                return null;
            }
        }
        // Whatever branch ran, the PROCESSING record is saved with ENCRYPTION as its type. The
        // in-memory message is then set back to NO_ENCRYPTION before the chat update and dispatch.
        message.setEncryptionType(EnumType.EncryptionType.ENCRYPTION.code);
        message.setSendStatus(EnumType.SendStatus.PROCESSING.code);
        MessageService.getInstance(appContext).saveMessage(message, EnumType.SaveType.SEND_MESSAGE.code);
        message.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
        // For an existing chat, the message uuid is stored in the chat's fileName and its sequence
        // number is copied in, followed by a chat-list refresh.
        if (chat != null) {
            chat.setFileName(message.getUuid());
            chat.setSequence(message.getSeqNo());
            chat.setChatType(EnumType.CHATTYPE.PERSON.code);
            MessageService.getInstance(appContext).saveChat(chat);
            UIHelper.refreshChatList(appContext);
        } else {
            // Fallback chat filled from message fields: senderId goes into time, fromId into
            // createTime and toId into modifyTime. This path does not refresh the chat list.
            Chat chat2 = new Chat();
            chat2.setTime(message.getSenderId());
            chat2.setContent(message.getText());
            chat2.setCreateTime(message.getFromId());
            chat2.setModifyTime(message.getToId());
            chat2.setType(message.getMessageType());
            chat2.setSequence(message.getSeqNo());
            chat2.setChatType(EnumType.CHATTYPE.PERSON.code);
            MessageService.getInstance(appContext).saveChat(chat2);
        }
        return dispatchMessage(message);
    }

    /**
     * Marks the message selected and queues it with SendPersonManager. It returns null, so the
     * task result carries nothing.
     */
    private MessageBean dispatchMessage(MessageBean message) {
        message.setSelected(true);
        SendPersonManager.getInstance().submit(message);
        return null;
    }

}
