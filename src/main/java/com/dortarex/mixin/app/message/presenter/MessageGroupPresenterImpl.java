/*
 * Runs the group chat screen. It loads group info and pages of messages on an RxJava io thread and
 * delivers them on the Android main thread to the attached MessageGroupDetailView. It hands
 * messages to the shared SendGroupManager and DecryptGroupManager, whose callbacks return through
 * the inner listener classes. Received http pictures are fetched through the DownloadManager
 * singleton, and DownLoadMsgListener tracks their progress, persists them and queues pictures for
 * decryption. The user name read in the constructor is the key used to unwrap each message's
 * encrypted key. loadGroup must fill the group before composeAndSend or resendMessage run,
 * setChatId must run before loadMessages or updateUnreadBadge, and detachView cancels the stored
 * subscriptions before the base class detaches.
 */
package com.dortarex.mixin.app.message.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.MessageBeanList;
import com.dortarex.mixin.app.message.listener.DecryptListener;
import com.dortarex.mixin.app.message.listener.SendMessageListener;
import com.dortarex.mixin.app.message.model.GroupListModelImpl;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.app.message.utils.DecryptGroupManager;
import com.dortarex.mixin.app.message.utils.SendGroupManager;
import com.dortarex.mixin.app.message.view.MessageGroupDetailView;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.TXTReaderActivity;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.base.openfile.FileFormatToOpen;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.listener.DownloadListener;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Presenter state lives in plain fields shared between the main thread and the io threads that
 * write group, so one instance serves one open group screen.
 */
public class MessageGroupPresenterImpl extends BaseMvpPresenter<MessageGroupDetailView> implements MessageGroupPresenter {

  /**
   * Set by loadGroup on an io thread and null until that finishes; composeAndSend and
   * resendMessage read its public key without a null check.
   */
  private FriendCircleGroup group;
  /**
   * Kept so detachView can cancel the message load before its result reaches a detached view.
   */
  private Subscription messageSubscription;
  /**
   * Subscription of updateUnreadBadge, cancelled in detachView.
   */
  private Subscription countSubscription;
  /**
   * Subscription of loadGroup, cancelled in detachView.
   */
  private Subscription groupSubscription;
  /**
   * Subscription of saveToSafeBox, cancelled in detachView.
   */
  private Subscription saveSubscription;
  private DownloadManager downloadManager;
  private GroupListModelImpl groupModel;
  private MessageModelImpl messageModel;
  /**
   * Set by loadGroup and read by deleteMessage to look up read state; zero until loadGroup is
   * called.
   */
  private long groupId;
  /**
   * Composite chat key from Chat.buildKey over the current user id and the group chat id; null
   * until setChatId runs, and loadMessages and updateUnreadBadge pass it to MessageService.
   */
  private String chatId;
  /**
   * The current user's user name from PersonalService. It is given to DecryptGroupManager as its
   * decrypt key, to SendGroupManager with each dispatch, and to EncDecUtil.decryptPassword to
   * unwrap per-message keys.
   */
  private String secretKey;

  public MessageGroupPresenterImpl(MessageGroupDetailView view) {
    // The view is attached first so the listeners registered below can reach getView as soon as
    // they fire.
    attachView(view);
    downloadManager = DownloadManager.getInstance();
    downloadManager.getThreadPool().setCorePoolSize(1);//同时只下载一条

    // The key is derived from the logged-in user id, so it must be read after the user is known
    // and before any decrypt or send.
    secretKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
    groupModel = new GroupListModelImpl();
    messageModel = new MessageModelImpl();
    //设置发送监听
    SendGroupManager.getInstance().setListener(new SendGroupMessageListener());
    // The key is set on the shared decrypt manager before its listener, so decryption started by
    // later submitMessage calls uses this user's key.
    DecryptGroupManager.getInstance(appContext).setDecryptKey(secretKey);
    DecryptGroupManager.getInstance(appContext).setListener(new DecryptGroupListener());
  }


  /**
   * Reads the group from the local store first. When none is cached, it asks the server through
   * GroupListModelImpl and then reads the local store again, emitting that second read rather than
   * the network response. The result goes to showGroup on the main thread, and errors are only
   * logged.
   */
  public void loadGroup(long groupId) {
    // Stored before the async work so deleteMessage has the id even if the lookup fails.
    this.groupId = groupId;
    groupSubscription = Observable.create(
        (Observable.OnSubscribe<Object>) subscriber -> {
          // The field is written on the io thread, so group is visible to other methods only after
          // this runs.
          group = MessageService.getInstance(appContext).getGroupInfo(appContext.getUserId(),
              groupId);
          subscriber.onNext(group);
          subscriber.onCompleted();
        }
    ).flatMap(o -> {
      if (o == null) {
        // A null cached group triggers the network fetch; the emitted value is whatever the store
        // holds after the fetch, which can still be null.
        return groupModel.getGroupInfo(appContext, groupId).flatMap(
            i -> {
              group = MessageService.getInstance(appContext).getGroupInfo(appContext.getUserId(),
                  groupId);
              return Observable.just(group);
            }
        );
      } else {
        LogUtil.logError("dds_test", "friendCircleGroup not null");
        return Observable.just(o);
      }
    }).subscribeOn(
        Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
      @Override
      public void onNext(Object o) {
        handleGroup((FriendCircleGroup) o);
      }

      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        LogUtil.logDebug("dds_test", e);
      }

      // The view may be gone by the time the io work completes, so the group is shown only while
      // attached.
      public void handleGroup(FriendCircleGroup friendCircleGroup) {
        if (isViewAttached()) {
          getView().showGroup(friendCircleGroup);
        }
      }
    });
  }

  /**
   * Runs GroupService.syncGroupMembers directly on the caller's thread, with no scheduler switch.
   */
  public void syncGroupMembers(long groupId) {
    GroupService.getInstance(appContext).syncGroupMembers(appContext.getUserId(), groupId);

  }

  /**
   * Turns the numeric chat id into the string key used by the message queries; e.g. user 5 and
   * chat 9 both go through Chat.buildKey.
   */
  public void setChatId(long chatId) {
    this.chatId = Chat.buildKey(appContext.getUserId(), chatId);
  }

  /**
   * Loads one page of group messages from MessageService on an io thread. On the main thread the
   * flags pick the view update. aroundLoad with not initialLoad prepends, not aroundLoad with
   * initialLoad appends, and both false replaces via showMessages. When both are true no view list
   * method is called, though decryption and resend still run.
   */
  public void loadMessages(final AppContext appContext, final List<MessageBean> myMessage,
      final long sinceId,
      final boolean initialLoad, final boolean aroundLoad, final boolean loadNewerMessage) {
    Observable observable = Observable.create(
        (Observable.OnSubscribe<Object>) subscriber -> {
          // The two timestamps bracket the database load so the log shows how long it took.
          LogUtil.logError("dds_test", System.currentTimeMillis());
          MessageBeanList messageBeanList = MessageService.getInstance(appContext)
              .loadGroupMessages(myMessage,
                  appContext.getUserId(), chatId, initialLoad, loadNewerMessage);
          LogUtil.logError("dds_test", System.currentTimeMillis());
          // Only the group message list of the returned MessageBeanList is emitted.
          subscriber.onNext(messageBeanList.getGroupMessages());
          subscriber.onCompleted();
        });
    observable = observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());

    messageSubscription = observable.subscribe(new Subscriber() {
      @Override
      public void onNext(Object o) {
        handleMessages((List<MessageBean>) o);
      }

      @Override
      public void onCompleted() {
      }

      @Override
      public void onError(Throwable e) {
        Logger.e(e.toString());
      }

      public void handleMessages(List<MessageBean> o) {
        // A detached view ends handling here, so neither decryption nor pending resends start for
        // this page.
        if (getView() == null) {
          return;
        }
        if (aroundLoad && !initialLoad) {
          getView().prependMessages(o);
        } else if (!aroundLoad && initialLoad) {
          getView().appendMessages(o);
        } else if (!aroundLoad) {
          getView().showMessages(o);
        }
        // Decryption and resend begin only after the view holds the list, so their callbacks
        // update entries already shown.
        decryptMessages(o);
        SendGroupManager.getInstance().resendPending();
      }
    });

  }

  /**
   * Counts messages for the given chat key under the app's current password type and shows the
   * number through showUnread if the view is attached. Errors are swallowed and the subscription
   * is not stored.
   */
  public void loadMessageCount(final AppContext appContext, final String chatKey) {

    Observable.create(new Observable.OnSubscribe<Integer>() {

      @Override
      public void call(Subscriber<? super Integer> subscriber) {
        Integer unreadCount = MessageService.getInstance(appContext)
            .countMessages(appContext.getUserId(), chatKey, appContext.getPasswordType());
        subscriber.onNext(unreadCount);
        subscriber.onCompleted();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
      @Override
      public void onNext(Object o) {
        handleCount((Integer) o);
      }

      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {

      }

      public void handleCount(Integer count) {
        if (isViewAttached()) {
          getView().showUnread(count);
        }
      }
    });
  }

  /**
   * Updates the read time for the given messages on an io thread. MessageService returns a count,
   * and on the main thread a positive count goes to setUnreadCount while zero or null calls
   * showLoading.
   */
  public void updateUnreadBadge(final List<MessageBean> messages) {
    countSubscription = Observable.create(new Observable.OnSubscribe<Integer>() {

      @Override
      public void call(Subscriber<? super Integer> subscriber) {
        Integer count = MessageService.getInstance(appContext)
            .updateGroupReadTime(messages,
                appContext.getUserId(), chatId);
        subscriber.onNext(count);
        subscriber.onCompleted();
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
      @Override
      public void onNext(Object o) {
        handleBadge((Integer) o);
      }

      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {

      }

      public void handleBadge(Integer result) {
        // A null count is treated as 0 and so takes the showLoading branch.
        result = result != null ? result : 0;
        if (result.intValue() > 0) {
          getView().setUnreadCount(result);
        } else {
          getView().showLoading();
        }
      }
    });
  }

  /**
   * 恢复下载进度
   */
  public void resumeDownloads(List<MessageBean> myMessage) {
    // Walks the list to reattach listeners to downloads still held by the DownloadManager, for
    // example after the screen is reopened.
    int size = myMessage.size();
    for (int i = 0; i < size; i++) {
      MessageBean bean = myMessage.get(i);
      //判断是否为收到的消息
      if (bean.isHidden()) {
        //判断是否正在下载中
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(bean.getContent());
        if (downloadInfo != null) {
          //置正在发送
          bean.setSendStatus(EnumType.SendStatus.PROCESSING.code);
          // The listener is bound to the MessageBean stored as the download's data when the task
          // was added, so progress updates that object.
          MessageBean messageBean = (MessageBean) downloadInfo.getData();
          downloadInfo.setListener(new DownLoadMsgListener(messageBean));
        }
      }
    }
  }

  /**
   * Sorts each message through ordered checks. Pictures whose content starts with http go to
   * download, and prompt, aborted, cloud file and group file messages are skipped. Any type other
   * than video or local file is submitted for decryption at once. Video and local files are
   * submitted only when already downloaded or not hidden. For example, a hidden local file that is
   * not downloaded yet is left alone.
   */
  public void decryptMessages(final List<MessageBean> myMessage) {
    // Placeholder reused across iterations; it is reassigned before each submit in the non-video
    // branch.
    MessageBean messageBean = new MessageBean();
    for (int i = 0; i < myMessage.size(); i++) {
      MessageBean bean = myMessage.get(i);

      //单独处理在线图片
      if (bean.getMessageType().equals(EnumType.MessageType.PICTURE.code) && bean.getContent()
          .startsWith("http")) {
        // Decryption for these pictures is queued later by DownLoadMsgListener.onFinish once the
        // file is on disk.
        downloadMessage(bean);
        continue;
      }
      //不需要解密的消息
      if (bean.getMessageType().equals(EnumType.MessageType.PROMPT.code) || bean.getSendStatus()
          .equals(EnumType.SendStatus.ABOTRMESSAGE.code) || bean.getMessageType()
          .equals(EnumType.MessageType.CLOUD_FILE.code) || bean.getMessageType()
          .equals(EnumType.MessageType.GROUP_FILE.code)) {
        continue;
      }
      //处理文本等不需要下载的消息
      if (!bean.getMessageType().equals(EnumType.MessageType.VIDEO.code) && !bean.getMessageType()
          .equals(EnumType.MessageType.LOCAL_FILE.code)) {
        // The outer test already excludes video, so this check always passes and messageBean is
        // the current bean when submitted.
        if (!bean.getMessageType()
            .equals(EnumType.MessageType.VIDEO.code)) {
          messageBean = bean;
        }
        DecryptGroupManager.getInstance(appContext).submitMessage(messageBean);
        continue;
      }
      //已下载或自己发送的视频和本地文件
      if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code) || !bean
          .isHidden()) {
        if (!bean.getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
          messageBean = bean;
        }
        //放到队列中解密
        DecryptGroupManager.getInstance(appContext).submitMessage(bean);
      }
    }
  }

  /**
   * Copies a message into the safe box as a new SafeFile on an io thread, showing a loading dialog
   * until it finishes. Text and link messages store their text inline. NOTIFY messages decrypt the
   * file at the avatar URL into the safe box. Other messages are classified by ImageTypeIcon and
   * have their file copied into the matching safe box folder under a unique name.
   */
  public void saveToSafeBox(final MessageBean messageBean) {
    getView().showProgress(R.string.dialog_loading);
    saveSubscription = Observable.create(new Observable.OnSubscribe<MessageBean>() {
      @Override
      public void call(Subscriber<? super MessageBean> subscriber) {
        try {
          String url = messageBean.getContent();
          // Empty content fails the stream at once, so the view shows the generic error.
          if (StringUtils.isEmpty(url)) {
            subscriber.onError(new Exception("url can not be empty! "));
            return;
          }

          // New ids continue from the current count; e.g. 7 saved files give id 8.
          int id = SafeService.getInstance(appContext).getCount() + 1;
          int safeFileTypeCode, index = 0;
          String localUrl = "";
          String displayName = "";
          String content;
          String path = PathConfig.getSafeOtherDir();
          long width = messageBean.getWidth();
          long height = messageBean.getHeight();
          long size = 0;
          // Send time is held in seconds and converted to milliseconds; e.g. 12 becomes 12000.
          long sendTime = messageBean.getSendTime() * 1000L;
          String nPassword = messageBean.getEncryptedKey();
          // Hidden messages are credited to the sender's nickname with FriendCircle as origin; the
          // user's own messages use the Myself label with SecEMS.
          String tmpDesc = messageBean.isHidden() ? messageBean.getNickName()
              : EnumType.SafeFromWhere.Myself.source;
          int tmpTypeCode = messageBean.isHidden() ? EnumType.SafeFileFromType.FriendCircle.code
              : EnumType.SafeFileFromType.SecEMS.code;

          // The message's file name is preferred, falling back to the last path part of the
          // content.
          String displayNameDefault =
              StringUtils.isEmpty(messageBean.getFileName()) ? FilesUtil.getFileName(url)
                  : messageBean.getFileName();
          String messType = messageBean.getMessageType();
          // This guess from the content path is kept only in the file branch; the text, link and
          // NOTIFY branches overwrite it.
          int fileType = ImageTypeIcon.getFileType(messageBean.getContent());
          if (EnumType.MessageType.TEXT.code
              .equals(messType) || EnumType.MessageType.LINK.code.equals(messType)) {
            safeFileTypeCode = EnumType.FolderType.TEXT.code;
            displayName = "Text Files";
            content = messageBean.getContent();
            // Size here is the character count of the text, not a byte length.
            size = content.length();

            if (EnumType.MessageType.LINK.code.equals(messType)) {
              // Links keep the LINKVIDEO type when the message already carries it, otherwise they
              // become plain LINK.
              if (messageBean.getFileType() == EnumType.SafeFileType.LINKVIDEO.code) {
                fileType = EnumType.SafeFileType.LINKVIDEO.code;
              } else {
                fileType = EnumType.SafeFileType.LINK.code;
              }
            } else if (EnumType.MessageType.TEXT.code
                .equals(messType)) {
              fileType = EnumType.SafeFileType.TEXT.code;
            }

          } else if (EnumType.MessageType.NOTIFY.code.equals(messType)) {
            //txt类型
            safeFileTypeCode = EnumType.FolderType.TEXT.code;
            displayName = "Text Files";
            fileType = EnumType.SafeFileType.PICTURE.code;
            path = PathConfig.getSafeOtherDir();
            // The file name comes from the avatar URL, and the decrypted copy lands in the other
            // folder under that name.
            displayNameDefault = FilesUtil.getFileName(messageBean.getAvatarUrl());
            localUrl = path + displayNameDefault;
            // The message's encrypted key is unwrapped with the user key, then used to decrypt the
            // file into the safe box.
            String key = EncDecUtil
                .decryptPassword(nPassword, secretKey);
            EncDecUtil
                .decryptToFile(messageBean.getAvatarUrl(), localUrl,
                    key);
            File fileOldnew = new File(localUrl);
            size = fileOldnew.length();
            content = "";
          } else {
            //本地文件
            if (EnumType.SafeFileType.PICTURE.code == fileType) {
              safeFileTypeCode = EnumType.FolderType.PICTURE.code;
              displayName = "Images Files";
              path = PathConfig.getSafePicturesDir();
            } else if (EnumType.SafeFileType.VOICE.code == fileType) {
              safeFileTypeCode = EnumType.FolderType.VOICE.code;
              displayName = "Audio Files";
              path = PathConfig.getSafeVoicesDir();
            } else if (EnumType.SafeFileType.VIDEO.code == fileType) {
              safeFileTypeCode = EnumType.FolderType.VIDEO.code;
              displayName = "Video Files";
              path = PathConfig.getSafeVideosDir();
            } else {
              // 其他类型
              safeFileTypeCode = 4;
            }
            content = "";
            // Marks that a file must be copied below; the text and NOTIFY branches leave it at 0
            // and store no copy.
            index = 1;

          }
          if (index != 0) {
            File fileOld = new File(url);
            //设置在app保险箱的相应类型文件夹下
            displayNameDefault = FilesUtil
                .getUniqueFileName(new File(path), displayNameDefault);
            String newName = path + displayNameDefault;
            localUrl = newName;
            // If the source is gone, the record is still added, with size 0 and a path to a file
            // that was not written.
            if (fileOld.exists()) {
              size = fileOld.length();
              FilesUtil.copyFile(url, localUrl);
            }

          }
          SafeFile newFile = new SafeFile(id, safeFileTypeCode,
              displayName,
              displayNameDefault, localUrl, size, width, height,
              sendTime, nPassword, "",
              fileType,
              content, tmpDesc, tmpTypeCode);
          // The record is added only after any copy, so a failed copy or decryption throws and
          // reaches onError instead.
          SafeService.getInstance(appContext)
              .addFile(newFile);
          subscriber.onNext(messageBean);
          subscriber.onCompleted();
        } catch (Exception e) {
          subscriber.onError(e);
        }


      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
      @Override
      public void onNext(Object o) {
        handleSaved((MessageBean) o);
      }

      @Override
      public void onCompleted() {
        getView().hideProgress();
      }

      @Override
      public void onError(Throwable e) {
        getView().hideProgress();
        getView().showStatus(R.string.app_exception);
        // The exception text is logged after the view has shown the generic failure.
        Logger.e("saveMessage error:" + e.toString());
      }

      public void handleSaved(MessageBean messageBean) {
        getView().hideProgress();
        getView().showStatus(R.string.safe_save_success);
      }
    });

  }

  /**
   * Builds an outgoing message from the input with fillFromGroup, keyed by the current user and
   * uid and stamped with the sender nickname. Text messages are placed in the view at once, before
   * dispatch. Other types appear when SendGroupManager calls onSendStart. Needs loadGroup to have
   * set group, since its public key is read here.
   */
  public void composeAndSend(AppContext appContext, long uid, String inputContent, long secret,
      int fileSize,
      int width, String headPath, long recode, FacesBean row, String nickName) {
    MessageBean messageBean = new MessageBean();
    messageBean.fillFromGroup(appContext, messageBean, Chat.buildKey(appContext.getUserId(), uid), group,
        inputContent, secret, fileSize, width, headPath, false, recode);
    messageBean.setDisplayName(nickName);
    if (messageBean.getMessageType().equals(EnumType.MessageType.TEXT.code)) {
      getView().onMessageSent(messageBean);
    }
    dispatchMessage(messageBean, group.getPubKey(), secretKey);
  }

  /**
   * 消息包装好，下面要发送
   */
  public void dispatchMessage(MessageBean message, String pubKeysStr, String key) {
    // Sends through the shared manager, whose progress and results return through
    // SendGroupMessageListener.
    SendGroupManager.getInstance().dispatchMessage(message, pubKeysStr, key);
  }

  //打开消息文件前的解密操作
  public void openMessage(Context context, final MessageBean newMessage, int pastFlag) {
    getView().showProgress(R.string.message_decode);

    Observable.create((Observable.OnSubscribe<Object>) subscriber -> {
      try {

        int readStatus = newMessage.getReadStatus();
        // Read marking happens only when the screen is on, the message is hidden and it has not
        // already been read successfully.
        if (WindowUtils.isScreenOn(appContext)
            && readStatus != EnumType.ReadStatus.HAS_READ_SUCCESS
            .code && newMessage.isHidden()) {

          if (newMessage.getVoiceLength() > 0 && newMessage.getWidth() == 0) {
            // The expiry time is the voice length in seconds from now; e.g. length 10 gives now
            // plus 10000 ms. It is stored in width and persisted once, since width must still be
            // 0.
            long timestamp = newMessage.getVoiceLength() * 1000L + System.currentTimeMillis();
            newMessage.setWidth(timestamp);
            MessageService.getInstance(appContext)
                .updateGroupMessageTimestamp(newMessage.getUuid(),
                    timestamp);
          }
          // These statuses are set only on the object in memory; only the timestamp is written to
          // the store here.
          newMessage.setReadStatus(
              EnumType.ReadStatus.HAS_READ_FAILED.code);
          newMessage.setSendStatus(
              EnumType.SendStatus.HAS_READ.code);
        }
        if (!TextUtils.isEmpty(newMessage.getEncryptedKey())) {
          String key = EncDecUtil
              .decryptPassword(newMessage.getEncryptedKey(), secretKey);
          String filePath = newMessage.getContent();
          // The decrypted copy is named after the source file, so an earlier decryption of the
          // same file is reused without decrypting again.
          String localFileName = PathConfig
              .getDecryptDir(appContext) + FilesUtil.getFileName(filePath);
          if (new File(localFileName).exists()) {
            readStatus = EnumType.ReadStatus.HAS_READ_SUCCESS
                .code;
            newMessage.setReadStatus(readStatus);
            newMessage.setRawContent(localFileName);
          } else {
            // decryptFile returns the path to show, which becomes the raw content; a failure
            // throws and shows the decrypt-failure status.
            String url = EncDecUtil
                .decryptFile(filePath, localFileName, key);
            readStatus = EnumType.ReadStatus.HAS_READ_SUCCESS
                .code;
            newMessage.setReadStatus(readStatus);
            newMessage.setRawContent(url);
          }
          subscriber.onNext(newMessage);
        }
        subscriber.onCompleted();
      } catch (Exception e) {
        subscriber.onError(e);
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
      @Override
      public void onNext(Object o) {
        handleDecrypted((MessageBean) o);
      }

      @Override
      public void onCompleted() {
        getView().hideProgress();
      }

      @Override
      public void onError(Throwable e) {
        getView().hideProgress();
        getView().showStatus(R.string.message_decrypt_fail);

      }

      // pastFlag 1 skips opening the file, but the message is still passed to markSent whenever
      // raw content exists.
      public void handleDecrypted(MessageBean messageBean) {
        getView().hideProgress();
        if (!TextUtils.isEmpty(messageBean.getRawContent())) {
          if (pastFlag != 1) {
            // Names ending in txt open in the text reader and everything else goes to
            // FileFormatToOpen; a null file name would throw here.
            if (messageBean.getFileName().endsWith("txt")) {
              // 打开txt文件的activity
              TXTReaderActivity.start(context, messageBean.getRawContent());
            } else {
              FileFormatToOpen
                  .open(context, messageBean.getRawContent(),
                      buildShowFileInfo(
                          messageBean),
                      EnumType.SafeFileFromType.SecEMS
                          .code, false);
            }
          }

          getView().markSent(messageBean);
        }
      }
    });
  }

  // 文件详细信息
  private ShowFileInfo buildShowFileInfo(MessageBean messageBean) {
    ShowFileInfo showFileInfo = new ShowFileInfo();
    showFileInfo.setFileName(messageBean.getFileName());
    showFileInfo.setType(EnumType.SafeFileFromType.CloudFiles
        .code);
    showFileInfo.setUrl(UnitConversion
        .formatDuration(messageBean.getDuration()));
    showFileInfo.setLabel(
        UnitConversion.formatFileSize((double) messageBean.getFileSize()));
    showFileInfo.setDuration((int) messageBean.getWidth());
    showFileInfo.setSize((int) messageBean.getHeight());
    showFileInfo.setFilePath(UnitConversion
        .formatTime(messageBean.getSendTime()));
    return showFileInfo;
  }


  /**
   * 下载收到的图片
   */
  public void downloadMessage(MessageBean messageBean) {
    //判断是否已经下载过了
    DownloadInfo downloadInfo = downloadManager.getDownloadInfo(messageBean.getContent());
    if (downloadInfo == null) {
      // Downloads go to a per-account MSource folder under the internal root directory.
      String saveDir = PathConfig.internalRootDir
          + appContext.getAccount()
          + "/MSource/";
      //添加到下载队列
      GetRequest request = OkGoUtils.get(messageBean.getContent());
      // The message is stored as task data, which resumeDownloads later reads back to reattach a
      // listener.
      downloadManager.addTask(
          messageBean.getContent(), saveDir, messageBean,
          request,
          new DownLoadMsgListener(messageBean));
    }
  }


  /*
     * 重复发送
     */
  public void resendMessage(AppContext appContext, MessageBean message) {
    message.setSendStatus(EnumType.SendStatus.PROCESSING.code);
    message.setFilePath(message.getRawContent());

    // The new sequence number is the stored server time value plus the current millis.
    message.setSeqNo(SPConfig.getServerTime(appContext)
        + System.currentTimeMillis());
    getView().onFileDownloaded(message);
    dispatchMessage(message, group.getPubKey(), secretKey);
  }

  /*
     * 删除聊天信息
     */
  public void deleteMessage(AppContext appContext, MessageBean bean) {
    final MessageBean message = bean;
    ThreadPoolManager.execute(() -> {
      if (!MessageService.getInstance(appContext)
          .isGroupMessageRead(groupId,
              appContext.getUserId(),
              message.getUuid())) {
        UIHelper.cancelMessageNotification(appContext, message.getUuid());
      }
    });
  }

  /*
     *
     * 消息中止
     */
  public void abortMessage(
      AppContext appContext,
      MessageBean bean, int abortType) {
    final MessageBean message = bean;
    final String msgUUID = bean.getUuid();
    // The recipient id is narrowed from long to int for the abort call.
    final int toUserId = (int) bean.getToId();
    getView().showProgress(R.string.dialog_loading);
    messageModel.abort(appContext, msgUUID, toUserId,
        abortType, EnumType.AbortIsGroup.group.code)
        .map(new Func1<Result, Result>() {

          // This map runs on whatever thread the model's observable emits on, since no subscribeOn
          // is set here; the database updates happen there.
          @Override
          public Result call(Result result) {
            //如果收件人终止成功，更改数据库状态，界面刷新
            if (result.getErrorCode().equals("0")) {
              if (abortType == EnumType.ABOTRMESSAGE.ABORTMESSAGE.code) {
                message.setSendStatus(EnumType.SendStatus.ABOTRMESSAGE.code);
                MessageService.getInstance(appContext).updateGroupMessageExtra(message.getUuid(),
                    EnumType.SendStatus.ABOTRMESSAGE.code);
              }
              if (abortType == EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.code) {
                // Width 0 and voice length and duration -1 clear the timing fields on the object
                // before its rows are deleted.
                message.setWidth(0L);
                message.setVoiceLength(-1L);
                message.setDuration(-1L);
                MessageService.getInstance(appContext).deleteGroupMessages(appContext.getUserId(),
                    message.getUuid());
              }
            }
            return result;
          }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
      @Override
      public void onNext(Object o) {
        handleResult((Result) o);
      }

      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        Logger.e(e.toString());
        if (getView() != null) {
          getView().hideProgress();
        }

      }

      // The view gets the changed message on success, so it reflects the aborted status or cleared
      // timing.
      public void handleResult(Result result) {
        getView().hideProgress();
        if (result.getErrorCode().equals("0")) {
          getView().addMessage(message);
        } else {
          getView().showToast(result.getErrorMsg());
        }
      }
    });
  }


  /**
   * Sends DecryptGroupManager callbacks to the view: start goes to updateMessage, success to
   * markSent and failure to removeMessage. Each one stops when the view is detached, since
   * decryption can finish after the screen closes.
   */
  public class DecryptGroupListener extends DecryptListener {

    @Override
    public void onDecryptStart(MessageBean message) {
      if (getView() == null) {
        return;
      }
      getView().updateMessage(message);
    }

    @Override
    public void onDecryptSuccess(MessageBean message) {
      if (getView() == null) {
        return;
      }
      getView().markSent(message);
    }

    @Override
    public void onDecryptFail(MessageBean message) {
      if (getView() == null) {
        return;
      }
      getView().removeMessage(message);
    }

  }


  /**
   * 消息发送监听
   */
  public class SendGroupMessageListener extends SendMessageListener {

    /**
     * Callback mapping to the view: start goes to onMessageSent, success to onMessageReceived,
     * failure to onMessageEdited and progress to onMessageRead. onMessageSent goes to
     * onMessageEdited plus the message_group_has_delete status.
     */
    @Override
    public void onSendStart(MessageBean message) {
      if (getView() == null) {
        return;
      }
      getView().onMessageSent(message);
    }

    @Override
    public void onSendSuccess(MessageBean message) {
      if (getView() == null) {
        return;
      }
      //发送方反馈消息发送成功
      getView().onMessageReceived(message);

    }

    @Override
    public void onSendFail(MessageBean message) {
      if (getView() == null) {
        return;
      }
      getView().onMessageEdited(message);
    }

    @Override
    public void onSendProgress(MessageBean message) {
      if (getView() == null) {
        return;
      }
      //发送文件时更新进度
      getView().onMessageRead(message);
    }

    @Override
    public void onMessageSent(MessageBean message) {
      if (getView() == null) {
        return;
      }
      getView().onMessageEdited(message);
      getView().showStatus(R.string.message_group_has_delete);
    }

  }


  /**
   * Tracks one download, using the message's chatType field as a 0 to 100 percent and sendStatus
   * as the state shown by the view.
   */
  public class DownLoadMsgListener extends DownloadListener {

    MessageBean message;

    public DownLoadMsgListener(MessageBean msg) {
      this.message = msg;
    }

    @Override
    public void onProgress(DownloadInfo progress) {
      // The fraction becomes a whole percent, truncated; e.g. 0.375 gives 37.
      int pro = (int) (progress.getProgress() * 100);
      message.setChatType(pro);
      message.setSendStatus(EnumType.SendStatus.PROCESSING.code);
      if (getView() != null) {
        getView().onMessageRevoked(message);
      }
    }

    @Override
    public void onFinish(DownloadInfo downloadInfo) {

      // A received file is marked downloaded with its local path, but the user's own messages are
      // marked SUCCESS instead.
      message.setSendStatus(EnumType.SendStatus.HAS_DOWNLOAD.code);
      message.setChatType(100);
      message.setLocalPath(downloadInfo.getTargetPath());
      LogUtil.logDebug("dds", "下载成功");
      if (message.getFromId() == appContext.getUserId()) {
        message.setSendStatus(EnumType.SendStatus.SUCCESS.code);
      }
      if (getView() != null) {
        getView().onFileProgress(message);
      }
      // Only pictures are decrypted here; other types are submitted by decryptMessages once their
      // status is HAS_DOWNLOAD.
      if (message.getMessageType()
          .equals(EnumType.MessageType.PICTURE.code)) {
        // 图片立即解密
        DecryptGroupManager.getInstance(appContext)
            .submitMessage(message);
      }
      // Saving goes to a queued executor so it runs off the download callback, in submission
      // order.
      ThreadPoolManager.executeInQueue(new Runnable() {

        @Override
        public void run() {
          MessageService.getInstance(appContext)
              .saveGroupMessage(message, EnumType.SaveType.RECEIVE_MESSAGE.code);
        }
      });
      // The finished task is removed from the manager once the message state has been updated and
      // queued for saving.
      downloadManager.removeTask(downloadInfo.getUrl());
    }

    @Override
    public void onError(DownloadInfo info, String errorMsg, Exception e) {
      // 下载错误
      LogUtil.logDebug("dds", "下载失败" + errorMsg);
      // Status DEFAULT and progress 0 reset the message so the view no longer shows it
      // downloading, and the DEFAULT status is persisted.
      message.setSendStatus(EnumType.SendStatus.DEFAULT.code);
      message.setChatType(0);
      if (getView() != null) {
        getView().onMessageRevoked(message);
      }
      ThreadPoolManager.executeInQueue(new Runnable() {

        @Override
        public void run() {
          MessageService.getInstance(appContext)
              .updateGroupMessageExtra(message.getUuid(), EnumType.SendStatus.DEFAULT.code);
        }
      });
      downloadManager.removeTask(info.getUrl());
    }
  }


  /**
   * Each stored subscription is cancelled before the base detach, so pending results are not
   * delivered to a view being released.
   */
  @Override
  public void detachView() {
    if (messageSubscription != null && !messageSubscription.isUnsubscribed()) {
      messageSubscription.unsubscribe();
    }
    if (countSubscription != null && !countSubscription.isUnsubscribed()) {
      countSubscription.unsubscribe();
    }
    if (groupSubscription != null && !groupSubscription.isUnsubscribed()) {
      groupSubscription.unsubscribe();
    }
    if (saveSubscription != null && !saveSubscription.isUnsubscribed()) {
      saveSubscription.unsubscribe();
    }
    super.detachView();
  }

}
