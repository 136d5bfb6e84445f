/*
 * Declares the chat detail screen's presenter operations. These cover loading contacts, chats,
 * notices and unread counts; updating, processing and deleting message lists; sending, resending
 * and aborting messages; decrypting, downloading and opening message files; and handling cloud
 * files and the safe box. Contexts and the AppContext are passed with each call.
 */
package com.dortarex.mixin.app.message.presenter;

import android.app.Activity;
import android.content.Context;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.view.MessageDetailView;
import com.dortarex.mixin.base.mvp.presenter.Presenter;

import java.util.List;

/**
 * Ties Presenter to MessageDetailView and declares the chat screen's actions.
 */
public interface MessageDetailPresenter extends Presenter<MessageDetailView>
{
    void loadContact(long userId);

    void openChat(long userId, String chatId);

    void updateMessageList(List<MessageBean> dataList, long userId, String where, boolean isFront, boolean isUpdateAll, boolean isMysql);

    void loadSystemNotices();

    void resumeDownloads(List<MessageBean> dataList);

    void loadUnreadCount(AppContext aty, String chatId);

    void deleteMessages(List<MessageBean> list, String uuid);

    void processMessages(List<MessageBean> dataList);

    void decryptAndOpen(Context aty, MessageBean oldMsg, int type);

    void openCloudFile(Context aty, MessageBean oldMessage);

    void decryptMessageFile(Context aty, MessageBean oldMessage);

    void sendMessage(AppContext appContext, String filePath, long duration, int width, int file_type, String content, long voiceLength, FacesBean facesBean);

    void resendMessage(AppContext appContext, MessageBean msgBean);

    void downloadMessageFile(MessageBean msgBean);

    void abortMessage(AppContext appContext, MessageBean message, int isMessage);

    void addFriend(String mobileOrEmail);

    void saveToSafeBox(MessageBean msgBean);

    void acceptCloudFile(MessageBean msgBean, int type);

    void uploadToCloud(Activity aty, MessageBean msgBean);

    void sendNotice(String content);
}
