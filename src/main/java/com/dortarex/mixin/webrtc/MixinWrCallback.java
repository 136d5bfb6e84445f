/*
 * Implements the webrtc library's BusinessCallback in two parts. getUserInfo turns a numeric user
 * id string into an OtherInfo from the logged-in user's contacts. onCallEnded builds a message
 * record and a chat entry for the finished call on the calling thread. It then saves both and
 * refreshes the chat page and chat list on a pool thread. The record's direction, read state,
 * status code and display text all depend on whether the call was outgoing and how it ended.
 */
package com.dortarex.mixin.webrtc;

import android.text.TextUtils;

import com.dalsanor.webrtclib.EnumMsg;
import com.dalsanor.webrtclib.bean.OtherInfo;
import com.dalsanor.webrtclib.callback.BusinessCallback;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;

import java.util.UUID;

/**
 * Tells the call screens who a user is, from the local contacts of the logged-in user: the remark
 * if set, else the nickname, else the account; and keeps each one-to-one call's record in the chat
 * with the other user (a VOIP or VOIP_VIDEO message, its text the outcome, its status the VOICECHAT
 * one).
 */
public class MixinWrCallback implements BusinessCallback {

    private final AppContext appContext;

    public MixinWrCallback(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public OtherInfo getUserInfo(String userId) {
        // A non-numeric id gives null instead of an exception. So does an unknown user or one
        // whose id is 0.
        long id;
        try {
            id = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return null;
        }
        UserBean user = PersonalService.getInstance(appContext).getUserBySource(appContext.getUserId(), id);
        if (user == null || user.getUserId() == 0) {
            return null;
        }
        // The name falls through each empty value. With no remark and no nickname, the account's
        // username is shown.
        String name = user.getRemark();
        if (TextUtils.isEmpty(name)) name = user.getNickname();
        if (TextUtils.isEmpty(name)) name = user.getUsername();
        OtherInfo info = new OtherInfo();
        info.setId(userId);
        info.setName(name);
        info.setAvatar(UriUtil.resolveUrl(user.getAvatar()));
        return info;
    }

    @Override
    public void onCallEnded(final String peerId, final EnumMsg.MediaType mediaType, final boolean outgoing,
                            final EnumMsg.CallEnd end, final long seconds) {
        final long userId = appContext.getUserId();
        final long friendId = Long.parseLong(peerId);
        final long now = System.currentTimeMillis();
        final MessageBean record = new MessageBean();
        record.setUuid(UUID.randomUUID().toString());
        // Audio maps to VOIP, and any other media type maps to VOIP_VIDEO.
        record.setMessageType(mediaType == EnumMsg.MediaType.Audio ? EnumType.MessageType.VOIP.code : EnumType.MessageType.VOIP_VIDEO.code);
        record.setChatType(EnumType.CHATTYPE.PERSON.code);
        // The record's text is the chat key of the two users, and the chat entry copies it as its
        // content.
        record.setText(Chat.buildKey(userId, friendId));
        record.setSenderId(userId);
        // From and to follow the call's direction, so an incoming call goes from the friend to the
        // user. senderId is always the logged-in user.
        record.setFromId(outgoing ? userId : friendId);
        record.setToId(outgoing ? friendId : userId);
        record.setCreateTime(now);
        // The end time serves as both creation time and sequence number, so the record sorts at
        // the moment the call ended.
        record.setSeqNo(now);
        // an incoming call that was not answered shows its dot until the record is tapped
        boolean missed = !outgoing && end != EnumMsg.CallEnd.ANSWERED;
        record.setReadStatus(missed ? EnumType.ReadStatus.NOT_READ.code : EnumType.ReadStatus.HAS_READ_SUCCESS.code);
        record.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.code);
        record.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.code);
        // Each outcome sets a status code and a display string, which is stored in filePath. The
        // direction decides which side's code is used.
        switch (end) {
            case ANSWERED:
                record.setSendStatus(EnumType.SendStatus.VOICECHATSUCCESS.code);
                // For example, 125 seconds shows as "02:05". Minutes are not capped, so 3725
                // seconds shows as "62:05".
                record.setFilePath(appContext.getString(R.string.call_record_duration, String.format("%02d:%02d", seconds / 60, seconds % 60)));
                break;
            case CANCELLED:
                record.setSendStatus(outgoing ? EnumType.SendStatus.VOICECHAT_CALL_USER_DECLINED.code : EnumType.SendStatus.VOICECHAT_CALL_FRIEND_DECLINED.code);
                // A cancelled outgoing call reads as cancelled, while a cancelled incoming call
                // reads as missed.
                record.setFilePath(appContext.getString(outgoing ? R.string.call_record_cancelled : R.string.call_record_missed));
                break;
            case DECLINED:
                record.setSendStatus(outgoing ? EnumType.SendStatus.VOICECHAT_INVI_USER_DECLINED.code : EnumType.SendStatus.VOICECHAT_INVI_FRIEND_DECLINED.code);
                record.setFilePath(appContext.getString(R.string.call_record_declined));
                break;
            // Any other end value is recorded as unanswered, with a timeout status chosen by
            // direction.
            default:
                record.setSendStatus(outgoing ? EnumType.SendStatus.VOICECHAT_INVI_TIMEOUT.code : EnumType.SendStatus.VOICECHAT_CALL_TIMEOUT.code);
                record.setFilePath(appContext.getString(R.string.call_record_no_answer));
        }
        final Chat chat = new Chat();
        chat.setContent(record.getText());
        chat.setTime(userId);
        chat.setCreateTime(userId);
        chat.setModifyTime(friendId);
        // The chat entry points to its record through the record's uuid and shares its sequence.
        chat.setFileName(record.getUuid());
        chat.setSequence(now);
        chat.setChatType(EnumType.CHATTYPE.PERSON.code);
        // Saving runs on the pool, so this method returns before the record is stored. The message
        // is saved before the chat, and only then are the pages refreshed.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // The record is saved as a received message whichever way the call went.
                MessageService.getInstance(appContext).saveMessage(record, EnumType.SaveType.RECEIVE_MESSAGE.code);
                MessageService.getInstance(appContext).saveChat(chat);
                UIHelper.refreshPersonChatPage(appContext, outgoing);
                UIHelper.refreshChatList(appContext);
            }
        });
    }
}
