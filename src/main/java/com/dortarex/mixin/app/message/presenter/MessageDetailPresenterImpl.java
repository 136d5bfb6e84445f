/*
 * Presenter for a one-to-one chat screen: it opens or creates the chat, pages stored messages into
 * the view, and drives file downloads, decryption, sending, cloud-file handling and saving to the
 * safe box. Most work runs on the RxJava io scheduler or on the thread a model call emits on, and
 * results reach the view on the Android main thread. The constructor installs inner listeners on
 * the shared SendPersonManager and DecryptManager, and DownLoadMsgListener feeds download progress
 * into the view. openChat should run before sending, because sendMessage, resendMessage and
 * loadContact use curChat. Subscriptions kept in fields are cancelled in detachView.
 */
package com.dortarex.mixin.app.message.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.internal.LinkedTreeMap;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.CloudService;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.activity.UploadToCloudActivity;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.SystemNoticeBean;
import com.dortarex.mixin.app.message.listener.DecryptListener;
import com.dortarex.mixin.app.message.listener.SendMessageListener;
import com.dortarex.mixin.app.message.model.ContactModelImpl;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.app.message.utils.DecryptManager;
import com.dortarex.mixin.app.message.utils.MsgFileUtil;
import com.dortarex.mixin.app.message.utils.SendPersonManager;
import com.dortarex.mixin.app.message.view.MessageDetailView;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.activity.TXTReaderActivity;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.base.openfile.FileFormatToOpen;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.lib.okserver.download.DownloadInfo;
import com.dortarex.mixin.lib.okserver.download.DownloadManager;
import com.dortarex.mixin.lib.okserver.download.DownloadService;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * A single instance keeps the state of one open chat: the peer id, the chat id, the Chat row and
 * the key material used to unwrap per-message keys. The model and download helpers are created or
 * looked up once in the constructor.
 */
public class MessageDetailPresenterImpl extends BaseMvpPresenter<MessageDetailView> implements MessageDetailPresenter {
    /**
     * Each field holds the handle of the last chain started by its method, so detachView can
     * cancel it; a second call to the same method replaces the handle, and only the newest chain
     * is cancelled.
     */
    private Subscription listSubscription;
    private Subscription deleteSubscription;
    private Subscription noticeSubscription;
    private Subscription cloudFileSubscription;
    private Subscription addFriendSubscription;
    private Subscription acceptSubscription;
    private Subscription abortSubscription;
    private Subscription decryptSubscription;
    private Subscription saveSubscription;

    /**
     * Holds the signed-in user's user name, read in the constructor. It is the key passed to
     * EncDecUtil.aesDecryptDefault to unwrap each message's encryptedKey, and it is also handed to
     * SendPersonManager and DecryptManager.
     */
    private String secretKey;
    /**
     * Set by openChat, or by sendMessage when still null. loadContact stores the peer's public key
     * in its path, and that path goes with every send. sendNotice replaces it with the notice
     * chat, so later sends use that chat until openChat runs again.
     */
    private Chat curChat;
    private MessageModelImpl messageModel;
    /**
     * Together with curUserId, this lets sendMessage rebuild curChat when it is null.
     */
    private String chatId;
    private ContactModelImpl contactModel;
    private long curUserId;
    /**
     * Comes from a static accessor, so downloads queued here can outlive this presenter;
     * resumeDownloads looks them up again by file path.
     */
    private DownloadManager downloadManager;

    /**
     * Order matters here: secretKey is read before DecryptManager receives it as the random key.
     * Both listeners are installed before resendMessages is called, so they are in place when
     * pending messages are sent again.
     */
    public MessageDetailPresenterImpl(MessageDetailView baseMvpView) {
        attachView(baseMvpView);
        messageModel = new MessageModelImpl();
        contactModel = new ContactModelImpl();
        downloadManager = DownloadService.getDownloadManager();
        // Sets the core size of the shared download pool to one thread. This changes the pool for
        // every user of the manager, not only this screen.
        downloadManager.getThreadPool().setCorePoolSize(1);
        // appContext is inherited from BaseMvpPresenter. The signed-in user's name becomes the key
        // material for this whole presenter.
        secretKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());

        // Any earlier listener on these singletons is replaced, so callbacks go to the most
        // recently built presenter.
        SendPersonManager.getInstance().setListener(new SendPersonMessageListener());
        DecryptManager.getInstance(appContext).setRandomKey(secretKey);
        DecryptManager.getInstance(appContext).setListener(new DecryptPersonListener());

        SendPersonManager.getInstance().resendMessages();
    }

    /**
     * Fetches the peer's profile. With error code "0" it saves a Contact inside map, before the
     * main-thread hop, and then stores the peer's public key as curChat's path so later sends
     * carry it. Any other code only refreshes the view. Errors are swallowed.
     */
    @Override
    public void loadContact(long userId) {
        // The ids -2 and -3 are the ones isValidChat also treats specially. No request is made for
        // them.
        if (userId == -2L || userId == -3L)
            return;

        // No subscribeOn is applied, so this map runs on whatever thread getUser emits on; only
        // the subscriber below is moved to the main thread.
        contactModel.getUser(appContext, userId).map(new Func1<UserBean, UserBean>() {
            @Override
            public UserBean call(UserBean userBean) {
                String errorCode = userBean.getErrorCode();
                if ("0".equals(errorCode)) {
                    // Builds a contact row owned by the signed-in user for the fetched peer,
                    // carrying the peer's user name, nickname, avatar and public key.
                    Contact contact = new Contact(0, appContext.getUserId(), userBean.getUserId(), 0, 0, userBean.getUsername(), userBean.getNickname(), userBean.getAvatar(), userBean.getEcertPubkey(), null);
                    BusinessService.getInstance(appContext).saveContact(contact);
                }
                return userBean;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<UserBean>() {
            @Override
            public void onNext(UserBean userBean) {
                String errorCode = userBean.getErrorCode();
                if ("0".equals(errorCode)) {
                    // Relies on curChat having been set by openChat or sendMessage before the
                    // response arrives.
                    curChat.setPath(userBean.getEcertPubkey());
                } else {
                    getView().refresh();
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Records the peer id and chat id, then fetches or creates the person chat and shows it if a
     * view is attached. These two fields are what sendMessage falls back on when curChat is null.
     */
    @Override
    public void openChat(long userId, String chatId) {
        this.curUserId = userId;
        this.chatId = chatId;
        // getOrCreateChat returns the existing row for this chat id or creates one for the
        // signed-in user and the peer.
        curChat = MessageService.getInstance(appContext).getOrCreateChat(chatId, appContext.getUserId(), userId,
                EnumType.CHATTYPE.PERSON.code);
        if (!isValidChat(userId, curChat.getPath())) {
            if (isViewAttached()) {

            }
        }
        // The view may already be detached when this runs, so the chat is shown only while
        // attached.
        if (isViewAttached()) {
            getView().showChat(curChat);
        }
    }

    /**
     * Loads one page on io and picks how the view merges it. isUpdateAll with !isFront prepends,
     * !isUpdateAll with isFront appends, and !isUpdateAll with !isFront replaces the list. With
     * isUpdateAll and isFront the view gets nothing, but processMessages still runs on the page.
     */
    @Override
    public void updateMessageList(List<MessageBean> dataList,
                                  long userId, String where, boolean isFront, boolean isUpdateAll, boolean isMysql) {
        // The raw Observable of Object lets the emitted List reach the typed subscriber below. The
        // page comes from getOtherMessages of the paged load result, which also takes the current
        // list and the where filter.
        rx.Observable observable = rx.Observable.create((rx.Observable.OnSubscribe<Object>) subscriber -> {
            List<MessageBean> list = MessageService.getInstance(appContext).loadMessagesPage(dataList,
                    appContext.getUserId(), userId, where, isFront, isMysql).getOtherMessages();
            subscriber.onNext(list);
            subscriber.onCompleted();
        });
        observable = observable.subscribeOn(Schedulers.io());
        observable = observable.observeOn(AndroidSchedulers.mainThread());
        // Only the newest page load is kept here, so detachView cancels that one load.
        listSubscription = observable.subscribe(new Subscriber<List<MessageBean>>() {
            @Override
            public void onError(Throwable e) {
                Logger.e(e.toString());
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(List<MessageBean> list) {
                deliverMessages(list);
            }

            public void deliverMessages(List<MessageBean> list) {
                // The view can detach while the page loads on io; in that case nothing is
                // delivered and processMessages is skipped as well.
                if (getView() == null) {
                    return;
                }
                if (isUpdateAll && !isFront) {
                    getView().prependMessages(list);
                } else if (!isUpdateAll && isFront) {
                    getView().appendMessages(list);
                } else if (!isUpdateAll) {
                    getView().showMessages(list);
                }
                // Runs after the view update, so downloads, decrypt submissions and the status
                // sync start for the page that was just shown.
                processMessages(list);
            }
        });
    }

    /**
     * Reads the signed-in user's system notices on io and passes them to the view on the main
     * thread. Errors are ignored.
     */
    @Override
    public void loadSystemNotices() {
        noticeSubscription = rx.Observable.create(new rx.Observable.OnSubscribe<List<SystemNoticeBean>>() {
            @Override
            public void call(Subscriber<? super List<SystemNoticeBean>> subscriber) {
                List<SystemNoticeBean> list = MessageService.getInstance(appContext).getSystemNotices(appContext.getUserId());
                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<SystemNoticeBean>>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(List<SystemNoticeBean> list) {
                onNoticesLoaded(list);
            }

            public void onNoticesLoaded(List<SystemNoticeBean> list) {
                getView().showSystemNotices(list);
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * For each hidden message that the shared download manager still knows by its file path, marks
     * the list item PROCESSING and reattaches a progress listener. The listener is built on the
     * bean stored in the DownloadInfo (info.getData()), not on the list item, so later progress
     * updates that stored bean.
     */
    @Override
    public void resumeDownloads(List<MessageBean> dataList) {
        int size = dataList.size();
        for (int i = 0; i < size; ++i) {
            MessageBean data = dataList.get(i);
            // Only hidden messages are checked; all others are left as they are even if a download
            // for their path exists.
            if (data.isHidden()) {
                DownloadInfo info = downloadManager.getDownloadInfo(data.getFilePath());
                if (info != null) {
                    data.setSendStatus(EnumType.SendStatus.PROCESSING.code);
                    MessageBean ad = (MessageBean) info.getData();
                    info.setListener(new DownLoadMsgListener(ad));
                }
            }
        }
    }

    /**
     * Uses the passed context instead of appContext for both the service and the user id. The
     * integer from updateChatByType, computed with the user's password type and the chat id, goes
     * to showUnread if a view is still attached. Its Subscription is not stored, so detachView
     * does not cancel it.
     */
    @Override
    public void loadUnreadCount(AppContext aty, String chatId) {

        rx.Observable.create(new rx.Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                subscriber.onNext(MessageService.getInstance(aty).updateChatByType(aty.getUserId(), aty.getPasswordType(), chatId));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Integer integer) {
                showUnreadCount(integer);
            }

            public void showUnreadCount(Integer unreadCount) {
                if (getView() == null) return;
                getView().showUnread(unreadCount);
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Despite its name, this only calls updateMessagesReadTime with the list and uuid on io. The
     * integer it returns drives the view: for example 3 leads to setUnreadCount(3), while 0 or
     * null leads to hideEmpty.
     */
    @Override
    public void deleteMessages(List<MessageBean> list, String uuid) {
        deleteSubscription = rx.Observable.create(new rx.Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                Integer curCnt = MessageService.getInstance(appContext).updateMessagesReadTime(list,
                        appContext.getUserId(), uuid);
                subscriber.onNext(curCnt);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Integer integer) {
                updateUnreadBadge(integer);
            }

            public void updateUnreadBadge(Integer curCnt) {
                // A null result from the service is treated as 0, which takes the hideEmpty
                // branch.
                curCnt = curCnt == null ? 0 : curCnt;
                if (curCnt > 0) {
                    getView().setUnreadCount(curCnt);
                } else {
                    getView().hideEmpty();
                }
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Asks the server for the status of the comma-joined ids. For error code "0" it writes each
     * returned status into storage through updateMessageExpiry. No scheduler is set, so both the
     * map and the empty onNext run on the thread getMsgStatus emits on.
     */
    private void syncMessageStatus(String msgIds) {
        messageModel.getMsgStatus(msgIds).map(new Func1<Result, Result>() {
            @Override
            public Result call(Result result) {
                if ("0".equals(result.getErrorCode())) {
                    // The value is read as a list of Gson LinkedTreeMap entries, each with "msgID"
                    // and "status" keys.
                    ArrayList<LinkedTreeMap> valueList = (ArrayList<LinkedTreeMap>) result.getValue();
                    for (LinkedTreeMap valueMap : valueList) {
                        String uuid = (String) valueMap.get("msgID");
                        // Gson turns JSON numbers into Double, so a status of 2 arrives as 2.0.
                        // Going through String.valueOf and parseDouble before the int cast yields
                        // 2, and a string value "2" parses the same way.
                        int status = (int) Double.parseDouble(String.valueOf(valueMap.get("status")));
                        MessageService.getInstance(appContext).updateMessageExpiry(uuid, status);
                    }
                }
                return result;
            }
        }).subscribe(new Subscriber<Result>() {
            @Override
            public void onError(Throwable e) {
                Logger.e(e.toString());
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Result result) {
                onStatusSynced(result);
            }

            public void onStatusSynced(Result result) {
            }
        });
    }

    /**
     * Walks the page once. Picture messages whose path still starts with "http" are handed to
     * downloadMessageFile and skip the rest of the loop. Other messages may be submitted for
     * decryption, and the user's own served or successful messages have their uuids collected for
     * one status request.
     */
    @Override
    public void processMessages(List<MessageBean> dataList) {
        StringBuilder sb = new StringBuilder();
        int size = dataList.size();

        for (int i = 0; i < size; ++i) {
            MessageBean data = dataList.get(i);
            // A picture whose path is still a remote URL is not yet local, so it is queued for
            // download instead of being decrypted or synced.
            if (data.getMessageType().equals(EnumType.MessageType.PICTURE.code) && data.getFilePath().startsWith("http")) {
                downloadMessageFile(data);
                continue;
            }

            // MsgFileUtil.shouldNotifyUser decides whether DecryptManager gets the message;
            // DecryptPersonListener then reports the result to the view.
            if (MsgFileUtil.shouldNotifyUser(data)) {
                DecryptManager.getInstance(appContext).submitMessage(data);
            }
            // getText serves as the chat id elsewhere in this class (countMessages, setChatState).
            // This test therefore leaves out messages whose chat id contains "-2", such as the
            // "<userId>_-2" chat that sendNotice uses.
            if (data.getFromId() == appContext.getUserId()
                    && (data.getSendStatus().equals(EnumType.SendStatus.HAS_BEEN_SERVED.code)
                    || data.getSendStatus().equals(EnumType.SendStatus.SUCCESS.code))
                    && !data.getText().contains(String.valueOf(-2))) {
                sb.append(data.getUuid());
                sb.append(",");
            }
        }

        // With no matching messages no request is made. Otherwise the trailing comma is cut, so
        // uuids a and b are sent as "a,b".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            syncMessageStatus(sb.toString());
        }
    }

    /**
     * First, if the app is in the foreground and the message is hidden and not fully read, it
     * records the read and may set a voice expiry time. Then, if the message carries an encrypted
     * key, it decrypts the file into the decrypt folder and emits the message. A message without a
     * key emits nothing and completes, which only hides the progress dialog.
     */
    @Override
    public void decryptAndOpen(Context aty, final MessageBean oldMsg, final int type) {
        // Returns before the progress dialog is shown if no view is attached, so no chain is
        // started.
        if (getView() == null) return;
        getView().showProgress(R.string.message_decode);
        decryptSubscription = rx.Observable.create(new rx.Observable.OnSubscribe<MessageBean>() {
            @Override
            public void call(Subscriber<? super MessageBean> subscriber) {
                // The caller's bean is changed in place, so the view's list sees the new read
                // status and raw content.
                MessageBean message = oldMsg;
                int readStatus = message.getReadStatus();
                // All three conditions must hold. A message that is not hidden, or one already
                // marked HAS_READ_SUCCESS, skips the read notification.
                if (WindowUtils.isAppForeground(appContext)
                        && readStatus != EnumType.ReadStatus.HAS_READ_SUCCESS.code
                        && message.isHidden()) {
                    UIHelper.notifyMessageRead(appContext, message);
                    // The width field takes an absolute time. For a voice length of 5 it becomes
                    // now + 5000 ms and is stored through updateMessageTimestamp. The width == 0
                    // guard means this is set only once.
                    if (message.getVoiceLength() > 0 && message.getWidth() == 0) {
                        long time = message.getVoiceLength() * 1000L + System.currentTimeMillis();
                        message.setWidth(time);
                        MessageService.getInstance(appContext)
                                .updateMessageTimestamp(message.getUuid(), time);
                    }
                    // These interim states stay only when there is no encrypted key or decryption
                    // fails. A successful decryption below overwrites the read status with
                    // HAS_READ_SUCCESS.
                    message.setReadStatus(EnumType.ReadStatus.HAS_READ_FAILED.code);
                    message.setSendStatus(EnumType.SendStatus.HAS_READ.code);
                }
                try {
                    // Without an encrypted key there is nothing to decrypt, and the subscriber
                    // only gets onCompleted.
                    if (!TextUtils.isEmpty(message.getEncryptedKey())) {
                        String fp = message.getFilePath();
                        String key = message.getEncryptedKey();
                        // The message key is itself encrypted; secretKey unwraps it before the
                        // file can be decrypted. This runs before the cache check, so a key that
                        // cannot be unwrapped fails the chain even when a decrypted copy already
                        // exists.
                        String encryptedKey = EncDecUtil.aesDecryptDefault(key, secretKey);
                        // The decrypted copy is named after the encrypted file's name, so two
                        // messages whose files share a name share one decrypted copy.
                        String rawPath = PathConfig.getDecryptDir(appContext) + FilesUtil.getFileName(fp);
                        // An existing decrypted file is reused instead of being decrypted again.
                        if (new File(rawPath).exists()) {
                            message.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                            message.setRawContent(rawPath);
                        } else {
                            // aesDecryptFixedMode returns the path it wrote to, and that path is
                            // stored as the raw content that later opens the file.
                            rawPath = EncDecUtil.aesDecryptFixedMode(fp, rawPath, encryptedKey);
                            message.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                            message.setRawContent(rawPath);
                        }
                        subscriber.onNext(message);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<MessageBean>() {
            @Override
            public void onError(Throwable e) {
                if (getView() == null) return;
                getView().hideProgress();
                getView().showStatus(R.string.message_decrypt_fail);
            }

            @Override
            public void onCompleted() {
                if (getView() == null) return;
                getView().hideProgress();
            }

            // Runs on the main thread after a message with a key was decrypted. type 1 only
            // refreshes the message in the list; any other type also opens the file.
            public void showDecryptedMessage(MessageBean message) {
                getView().hideProgress();
                // An empty raw path means no decrypted file is known, so nothing is opened.
                if (TextUtils.isEmpty(message.getRawContent())) {
                    getView().showStatus(R.string.message_decrypt_fail);
                } else {
                    if (type != 1) {
                        // Names ending in "txt" open in the built-in text reader. All others go to
                        // FileFormatToOpen with a ShowFileInfo built from the message.
                        if (message.getFileName().endsWith("txt")) {
                            TXTReaderActivity.start(aty, message.getRawContent());
                        } else {
                            ShowFileInfo fileInfo = buildShowFileInfo(message);
                            FileFormatToOpen.open(aty,
                                    message.getRawContent(), fileInfo,
                                    EnumType.SafeFileFromType.SecEMS.code, false);
                        }
                    }
                    // Updates the list row in both open and non-open cases, so the view shows the
                    // new read status.
                    getView().updateMessage(message);
                }
            }

            @Override
            public void onNext(MessageBean messageBean) {
                showDecryptedMessage(messageBean);
            }
        });
    }

    /**
     * Decrypts a cloud file that already has a local encrypted copy and opens it. The message's
     * file path holds the numeric cloud file id. Without a local path the view is scrolled to the
     * bottom and nothing opens. The chain is not stored, so detachView does not cancel it.
     */
    @Override
    public void openCloudFile(final Context aty, final MessageBean oldMessage) {
        rx.Observable.create(new rx.Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The id is parsed with Integer.parseInt, so this path only works for messages
                // whose file path is a decimal cloud id.
                String fileId = oldMessage.getFilePath();
                CloudService service = CloudService.getInstance(appContext);
                CloudBaseInfo baseInfo = service.findFile(Integer.parseInt(fileId), appContext.getUserId());
                if (TextUtils.isEmpty(baseInfo.getLocalPath())) {
                    subscriber.onError(new Exception());
                } else {
                    String cloudPath = baseInfo.getLocalPath();
                    String cloudKey = baseInfo.getKey();
                    String targetPath = PathConfig.getCloudDecryptDir(appContext);
                    // The decrypted copy name is "Decrypt" plus the last path segment; for a local
                    // path "/a/b/f.bin" it becomes "Decryptf.bin" inside the cloud decrypt
                    // directory.
                    String cloudFileName = "Decrypt" + cloudPath.substring(cloudPath.lastIndexOf("/") + 1);
                    targetPath = targetPath + cloudFileName;
                    File rawFile = new File(targetPath);
                    // A copy that is missing or zero bytes long is decrypted again; a non-empty
                    // copy is reused as it is.
                    if (!rawFile.exists() || rawFile.length() == 0) {
                        // The user name is read here instead of using secretKey, and unwraps the
                        // cloud record's key the same way secretKey unwraps message keys.
                        String key = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
                        try {
                            key = EncDecUtil.aesDecryptDefault(cloudKey, key);
                            EncDecUtil.aesDecryptFixedMode(cloudPath, targetPath, key);
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                    subscriber.onNext(targetPath);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onError(Throwable e) {
                // The view is scrolled to the bottom instead of showing an error message.
                if (getView() == null) return;
                getView().scrollToBottom();
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(String path) {
                openDecrypted(path);
            }

            // Opens the decrypted copy with the same ShowFileInfo layout as the message-file
            // viewers.
            public void openDecrypted(String path) {
                ShowFileInfo fileInfo = buildShowFileInfo(oldMessage);
                FileFormatToOpen.open(aty, path, fileInfo,
                        EnumType.SafeFileFromType.SecEMS.code, false);
            }
        });
    }

    /**
     * Marks the message read before decrypting. Decryption and reuse of an existing copy work as
     * in decryptAndOpen, but the file always opens through FileFormatToOpen without the
     * text-reader branch, and no foreground check takes place. The chain is not stored, so
     * detachView does not cancel it.
     */
    @Override
    public void decryptMessageFile(final Context aty, final MessageBean oldMessage) {
        getView().showProgress(R.string.message_decode);
        rx.Observable.create(new rx.Observable.OnSubscribe<MessageBean>() {
            @Override
            public void call(Subscriber<? super MessageBean> subscriber) {
                // For an unread message, the read state is written to storage. The chat's unread
                // count, with getText used as the chat id, is then recounted and saved on the
                // chat, and the chat list is told to refresh.
                if (oldMessage.getReadStatus() != EnumType.ReadStatus.HAS_READ_SUCCESS.code) {
                    MessageService.getInstance(appContext)
                            .setMessageStatus(oldMessage.getUuid(), EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                    // The count is taken after setMessageStatus, so it no longer includes this
                    // message.
                    int unreadCount = MessageService.getInstance(appContext)
                            .countMessages(appContext.getUserId(), oldMessage.getText(), EnumType.ReadStatus.NOT_READ.code);
                    MessageService.getInstance(appContext)
                            .setChatState(oldMessage.getText(), unreadCount, EnumType.CHATTYPE.PERSON.code);
                    UIHelper.refreshChatList(appContext);
                }

                // Without an encrypted key the subscriber only gets onCompleted, which hides the
                // progress dialog without opening anything.
                try {
                    if (!TextUtils.isEmpty(oldMessage.getEncryptedKey())) {
                        String path = oldMessage.getFilePath();
                        String key = oldMessage.getEncryptedKey();
                        String fileName = FilesUtil.getFileName(path);
                        String rawPath = PathConfig.getDecryptDir(appContext) + fileName;
                        File rawFile = new File(rawPath);
                        // Unlike decryptAndOpen, the key is unwrapped only when the file must be
                        // decrypted, so an existing copy opens even if the key could not be
                        // unwrapped.
                        if (rawFile.exists()) {
                            oldMessage.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                            oldMessage.setRawContent(rawPath);
                        } else {
                            key = EncDecUtil.aesDecryptDefault(key, secretKey);
                            rawPath = EncDecUtil.aesDecryptFixedMode(path, rawPath, key);
                            oldMessage.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                            oldMessage.setRawContent(rawPath);
                        }
                        subscriber.onNext(oldMessage);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<MessageBean>() {
            @Override
            public void onError(Throwable e) {
                if (getView() == null) return;
                getView().hideProgress();
                getView().showStatus(R.string.message_decrypt_fail);
            }

            @Override
            public void onCompleted() {
                if (getView() == null) return;
                getView().hideProgress();
            }

            @Override
            public void onNext(MessageBean message) {
                openDecryptedMessage(message);
            }

            // Hides the dialog here as well as in onCompleted; both can run for the same message.
            public void openDecryptedMessage(MessageBean message) {
                if (getView() == null) return;
                getView().hideProgress();
                String rawPath = message.getRawContent();

                // The ShowFileInfo is built from oldMessage, the same bean that was changed in
                // place on the io thread.
                if (!TextUtils.isEmpty(rawPath)) {
                    ShowFileInfo fileInfo = buildShowFileInfo(oldMessage);
                    FileFormatToOpen.open(aty, rawPath, fileInfo,
                            EnumType.SafeFileFromType.SecEMS.code, false);
                } else {
                    getView().showStatus(R.string.message_decrypt_fail);
                }
            }
        });
    }

    /**
     * Fills ShowFileInfo by slot, not by name: the url slot carries the formatted duration, the
     * label the formatted file size, filePath the formatted send time and size the message height.
     * Type is always SecEMS.
     */
    private ShowFileInfo buildShowFileInfo(MessageBean message) {
        ShowFileInfo fileInfo = new ShowFileInfo();
        fileInfo.setFileName(message.getFileName());
        fileInfo.setType(EnumType.SafeFileFromType.SecEMS.code);
        fileInfo.setUrl(UnitConversion.formatDuration(message.getDuration()));
        fileInfo.setLabel(UnitConversion.formatFileSize((double) message.getFileSize()));
        // The long create time and height are narrowed to int.
        fileInfo.setCreateTime((int) message.getCreateTime());
        fileInfo.setSize((int) message.getHeight());
        fileInfo.setFilePath(UnitConversion.formatTime(message.getSendTime()));
        return fileInfo;
    }

    /**
     * Builds a new bean from the current chat and the given media fields, then hands it to
     * SendPersonManager together with the chat path and secretKey. Progress and results arrive
     * through SendPersonMessageListener.
     */
    @Override
    public void sendMessage(AppContext appContext, String filePath, long duration,
                            int width, int file_type, String content, long voiceLength, final FacesBean facesBean) {

        MessageBean msgBean = new MessageBean();
        // Rebuilds the chat from the chatId and curUserId that openChat recorded, for example
        // after the presenter lost its chat reference.
        if (curChat == null) {
            curChat = MessageService.getInstance(appContext).getOrCreateChat(chatId, appContext.getUserId(), curUserId, EnumType.CHATTYPE.PERSON.code);
        }
        msgBean.fillFromChat(appContext, msgBean,
                curChat, filePath, duration, width, file_type, content, voiceLength, facesBean);
        // For text messages, removeMessage is called on the view before sending.
        // SendPersonMessageListener.onSendStart calls the same method later.
        if (msgBean.getMessageType().equals(EnumType.MessageType.TEXT.code)) {
            getView().removeMessage(msgBean);
        }
        // The chat path carries the peer's public key once loadContact has stored it.
        SendPersonManager.getInstance().sendMessage(msgBean, curChat.getPath(), secretKey);
    }

    /**
     * Resets a failed message and sends it again through the same manager. curChat must already be
     * set, because its path is read without a null check.
     */
    @Override
    public void resendMessage(AppContext appContext, MessageBean msgBean) {
        msgBean.setSendStatus(EnumType.SendStatus.PROCESSING.code);
        // The raw content holds the local file path, which replaces the file path before
        // resending.
        msgBean.setFilePath(msgBean.getRawContent());
        // A fresh seqNo is computed as SPConfig.getServerTime plus the current time in
        // milliseconds.
        msgBean.setSeqNo(SPConfig.getServerTime(appContext) + System.currentTimeMillis());
        getView().onMessageRevoked(msgBean);
        SendPersonManager.getInstance().sendMessage(msgBean, curChat.getPath(), secretKey);
    }

    /**
     * Synchronized so that two calls for the same message cannot both pass the duplicate check
     * below and queue the same URL twice. Cloud files first ask the server for a download URL and
     * key. Other messages are queued only when no task exists for their path and the path is
     * remote.
     */
    @Override
    public synchronized void downloadMessageFile(final MessageBean msgBean) {
        // Cloud-file messages have no direct URL. The request returns one, resolved by UriUtil,
        // together with the decryption key.
        if (msgBean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)) {
            getView().showProgress(R.string.dialog_loading);
            cloudFileSubscription = messageModel.getDownLoadCloudUrl(msgBean.getUuid())
                    .map(new Func1<Result, Result>() {
                        @Override
                        public Result call(Result result) {
                            // Runs on the thread the model emits on. The bean gets the new URL and
                            // key, its stored row is removed, and the download is queued; onFinish
                            // later calls updateMessage with this bean.
                            if (result.getErrorCode().equals("0")) {
                                Map valueMap = (Map) result.getValue();
                                String key = (String) valueMap.get("key");
                                String url = (String) valueMap.get("downloadUrl");
                                url = UriUtil.resolveUrl(url);
                                msgBean.setFilePath(url);
                                msgBean.setEncryptedKey(key);
                                MessageService.getInstance(appContext).removeMessage(msgBean);
                                // Files download into the account's "MSource" folder under the
                                // internal root; the same folder is used in the non-cloud branch.
                                String path = PathConfig.internalRootDir + appContext.getAccount()
                                        + "/MSource/";
                                GetRequest request = OkGoUtils.get(msgBean.getFilePath());
                                // The task key is the message's file path, now the resolved URL.
                                // resumeDownloads and the duplicate check look tasks up by that
                                // same path.
                                downloadManager.addTask(msgBean.getFilePath(), path, msgBean, request, new DownLoadMsgListener(msgBean));
                            }
                            return result;
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
                        @Override
                        public void onError(Throwable e) {
                            if (getView() == null) return;
                            LogUtil.logError("dds_test", e.toString());
                            getView().hideProgress();
                            getView().showStatus(R.string.app_error_http_time_out);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onNext(Result result) {
                            handleDownloadResult(result);
                        }

                        public void handleDownloadResult(Result result) {
                            if (getView() == null) return;
                            getView().hideProgress();
                            // A non-zero error code clears the view's message list; a success only
                            // hides the progress dialog.
                            if (!result.getErrorCode().equals("0")) {
                                getView().clearMessages();
                            }
                        }
                    });
        } else if (downloadManager.getDownloadInfo(msgBean.getFilePath()) == null
                && msgBean.getFilePath().startsWith("http")) {
            // A path that is already local, or one with a task already in the manager, starts
            // nothing.
            String path = PathConfig.internalRootDir + appContext.getAccount() + "/MSource/";
            GetRequest request = OkGoUtils.get(msgBean.getFilePath());
            downloadManager.addTask(msgBean.getFilePath(), path, msgBean, request, new DownLoadMsgListener(msgBean));
        }
    }

    /**
     * Asks the server to abort a message sent to the peer. On success the local bean and storage
     * are changed according to isMessage, before the main-thread hop; the view then gets
     * onFileProgress, or a toast with the server's error.
     */
    @Override
    public void abortMessage(AppContext appContext, final MessageBean message, final int isMessage) {
        String msgId = message.getUuid();
        // The peer id is narrowed from long to int for the model call.
        final int userId = (int) message.getToId();
        getView().showProgress(R.string.dialog_loading);
        abortSubscription = messageModel.abort(appContext, msgId, userId, isMessage, EnumType.AbortIsGroup.person.code)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        if (result.getErrorCode().equals("0")) {
                            // For ABORTMESSAGE the message stays, and its send status is set to
                            // ABOTRMESSAGE in both the bean and storage.
                            if (isMessage == EnumType.ABOTRMESSAGE.ABORTMESSAGE.code) {
                                message.setSendStatus(EnumType.SendStatus.ABOTRMESSAGE.code);
                                MessageService.getInstance(appContext).updateMessageSendStatus(message.getUuid(), EnumType.SendStatus.ABOTRMESSAGE.code);
                            }
                            // For ABOTRMESSAGELIVING the bean's width is zeroed and its duration
                            // and voice length set to -1, then the stored row is deleted for the
                            // signed-in user. The bean itself stays in the view's list.
                            if (isMessage == EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.code) {
                                message.setWidth(0L);
                                message.setDuration(-1L);
                                message.setVoiceLength(-1L);
                                MessageService.getInstance(appContext).deleteMessagesByUser(appContext.getUserId(), message.getUuid());
                            }
                        }
                        return result;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e.toString());
                        if (getView() == null) {
                            return;
                        }
                        getView().hideProgress();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        handleAbortResult(result);
                    }

                    // No getView null check here, unlike in onError.
                    public void handleAbortResult(Result result) {
                        getView().hideProgress();
                        if (result.getErrorCode().equals("0")) {
                            getView().onFileProgress(message);
                        } else {
                            getView().showToast(result.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Sends a friend request by mobile number or email with the base password type and an empty
     * last argument. The result is shown as a status or toast.
     */
    @Override
    public void addFriend(String mobileOrEmail) {
        getView().showProgress(R.string.dialog_loading);
        addFriendSubscription = contactModel.applyFriend(appContext, EnumType.PasswordType.BASE_PASSWORD.code, mobileOrEmail, "")
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<UserBean>() {
                    @Override
                    public void onError(Throwable e) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        getView().showStatus(R.string.app_error_http_time_out);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(UserBean user) {
                        handleFriendResult(user);
                    }

                    public void handleFriendResult(UserBean user) {
                        getView().hideProgress();
                        // With error code "0", both status "1" and status "0" show the same
                        // success message; any other status shows nothing. A non-zero code shows
                        // the server's error text.
                        if ("0".equals(user.getErrorCode())) {
                            if (user.getStatus().equals("1")) {
                                getView().showStatus(R.string.message_add_friend_success);
                            } else {
                                if (user.getStatus().equals("0")) {
                                    getView().showStatus(R.string.message_add_friend_success);
                                }
                            }
                        } else {
                            getView().showToast(user.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Copies or records a message into the safe box on io, then shows a success or error status.
     * The type of record depends on the message type first and on the file type guessed from its
     * path second. An empty file path fails with an error before anything is written.
     */
    @Override
    public void saveToSafeBox(final MessageBean msgBean) {
        getView().showProgress(R.string.dialog_loading);
        saveSubscription = rx.Observable.create(new rx.Observable.OnSubscribe<MessageBean>() {
            @Override
            public void call(Subscriber<? super MessageBean> subscriber) {
                try {
                    String srcPath = msgBean.getFilePath();
                    // The message's file path doubles as the text content for TEXT and LINK
                    // messages, so it is required for every type.
                    if (StringUtils.isEmpty(srcPath)) {
                        subscriber.onError(new Exception("url can not be empty! "));
                        return;
                    }

                    SafeService safeService = SafeService.getInstance(appContext);
                    // The first SafeFile argument is the current file count plus one; with 12
                    // stored files it is 13.
                    int userId = safeService.getCount() + 1;
                    int fileType;
                    int folderType;
                    long fileSize;
                    String folderName = "";
                    String filePath = "";

                    String safeDir = PathConfig.getSafeOtherDir();
                    long createTime = msgBean.getCreateTime();
                    // The duration field is filled from the message height, and sendTime is
                    // multiplied by 1000, so a stored 1 becomes 1000.
                    long duration = msgBean.getHeight();
                    long sendTime = msgBean.getSendTime() * 1000L;
                    String encryptedKey = msgBean.getEncryptedKey();
                    String key = secretKey;
                    String description = "";

                    // Hidden messages take their source label from the thumbnail URL field; all
                    // others get the "from me" string.
                    String tagFrom = msgBean.isHidden() ? msgBean.getThumbnailUrl() :
                            appContext.getString(R.string.safe_file_from_me);
                    int fileFrom = EnumType.SafeFileFromType.SecEMS.code;

                    String fileName;
                    if (StringUtils.isEmpty(msgBean.getFileName())) {
                        fileName = FilesUtil.getFileName(srcPath);
                    } else {
                        fileName = msgBean.getFileName();
                    }

                    String msgType = msgBean.getMessageType();
                    // The file type is guessed from the path. It is only used when the message
                    // type is neither TEXT, LINK nor NOTIFY.
                    int msgfileType = ImageTypeIcon.getFileType(msgBean.getFilePath());
                    boolean isCopyFile = true;

                    // TEXT and LINK store their text as the description with size = character
                    // count ("hello" gives 5) and no file copy. LINK defaults to the LINK type
                    // unless the bean is marked LINKVIDEO; TEXT uses the TEXT type.
                    if (EnumType.MessageType.TEXT.code.equals(msgType)
                            || EnumType.MessageType.LINK.code.equals(msgType)) {
                        folderType = EnumType.FolderType.TEXT.code;
                        description = msgBean.getFilePath();
                        fileSize = description.length();
                        isCopyFile = false;
                        fileType = EnumType.SafeFileType.LINK.code;
                        folderName = "Text Files";
                        if (EnumType.MessageType.LINK.code.equals(msgType)) {
                            if (msgBean.getFileType() == EnumType.SafeFileType.LINKVIDEO.code) {
                                fileType = EnumType.SafeFileType.LINKVIDEO.code;
                            }
                        } else if (EnumType.MessageType.TEXT.code.equals(msgType)) {
                            fileType = EnumType.SafeFileType.TEXT.code;
                        }
                    } else if (EnumType.MessageType.NOTIFY.code.equals(msgType)) {
                        // NOTIFY messages store a file built from the avatar URL in the safe
                        // "other" folder, named after the URL's file name, using the message key
                        // unwrapped with secretKey.
                        folderType = EnumType.FolderType.TEXT.code;
                        folderName = "Text Files";
                        fileType = EnumType.SafeFileType.PICTURE.code;
                        safeDir = PathConfig.getSafeOtherDir();
                        fileName = FilesUtil.getFileName(msgBean.getAvatarUrl());
                        filePath = safeDir + fileName;
                        String key2 = EncDecUtil.aesDecryptDefault(encryptedKey, key);
                        EncDecUtil.aesCheckValue(msgBean.getAvatarUrl(), filePath, key2);
                        // File.length returns 0 when the file does not exist, so a failed write
                        // gives a size of 0 instead of an exception.
                        File mFile = new File(filePath);
                        fileSize = mFile.length();
                        isCopyFile = false;
                    } else if (EnumType.SafeFileType.PICTURE.code == msgfileType) {
                        folderType = EnumType.FolderType.PICTURE.code;
                        folderName = "Images Files";
                        fileType = EnumType.SafeFileType.PICTURE.code;
                        safeDir = PathConfig.getSafePicturesDir();
                        fileSize = 0;
                    } else if (EnumType.SafeFileType.VOICE.code == msgfileType) {
                        folderType = EnumType.FolderType.VOICE.code;
                        folderName = "Audio Files";
                        fileType = EnumType.SafeFileType.VOICE.code;
                        safeDir = PathConfig.getSafeVoicesDir();
                        fileSize = 0;
                    } else if (EnumType.SafeFileType.VIDEO.code == msgfileType) {
                        folderType = EnumType.FolderType.VIDEO.code;
                        folderName = "Video Files";
                        fileType = EnumType.SafeFileType.VIDEO.code;
                        safeDir = PathConfig.getSafeVideosDir();
                        fileSize = 0;
                    } else {
                        // Any other file type gets folder type 4 and keeps the guessed file type,
                        // and the copy goes into the default "other" folder.
                        folderType = 4;
                        fileType = msgfileType;
                        fileSize = 0;
                    }

                    // Only media and other files are copied. The name is made unique within the
                    // target folder so an existing safe file is not overwritten.
                    if (isCopyFile) {
                        File rawFile = new File(srcPath);
                        fileName = FilesUtil.getUniqueFileName(new File(safeDir), fileName);
                        filePath = safeDir + fileName;
                        // If the source file is gone, no copy is made and the size stays 0, but
                        // the record is still added with the planned path.
                        if (rawFile.exists()) {
                            fileSize = rawFile.length();
                            FilesUtil.copyFile(srcPath, filePath);
                        }
                    }


                    // The same SafeFile is used for all branches; the key field stores the
                    // message's still-encrypted key.
                    SafeFile safeFile = new SafeFile(userId, folderType, folderName, fileName, filePath, fileSize,
                            createTime, duration, sendTime, encryptedKey, "", fileType, description,
                            tagFrom, fileFrom);
                    SafeService.getInstance(appContext).addFile(safeFile);
                    subscriber.onNext(msgBean);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<MessageBean>() {
            @Override
            public void onError(Throwable e) {
                if (getView() == null) return;
                getView().hideProgress();
                getView().showStatus(R.string.app_exception);
            }

            @Override
            public void onCompleted() {
                getView().hideProgress();
            }

            @Override
            public void onNext(MessageBean messageBean) {
                onSaved(messageBean);
            }

            public void onSaved(MessageBean msg) {
                getView().showStatus(R.string.safe_save_success);
            }
        });
    }

    /**
     * Tells the server to accept or refuse a cloud file. On success, before the main-thread hop,
     * it stores the new send status and marks the message read as decryptMessageFile does. On the
     * main thread it updates the bean and passes it to the view.
     */
    @Override
    public void acceptCloudFile(final MessageBean msgBean, final int type) {
        getView().showProgress(R.string.dialog_loading);
        acceptSubscription = messageModel.moveCloudFile(appContext, msgBean.getUuid(), type)
                .map(new Func1<Result, Result>() {
                    @Override
                    public Result call(Result result) {
                        if (result.getErrorCode().equals("0")) {
                            // Accepting does not overwrite HAS_DOWNLOAD, so a file already
                            // downloaded keeps that state; any other type value stores the refused
                            // status.
                            if (type == EnumType.CloudAcceptType.ACCEPT.code) {
                                if (!msgBean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)) {
                                    MessageService.getInstance(appContext).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.code);
                                }
                            } else {
                                MessageService.getInstance(appContext).updateMessageSendStatus(msgBean.getUuid(), EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.code);
                            }
                            // Same read-marking sequence as decryptMessageFile: mark read, recount
                            // unread messages in the chat named by getText, save the count on the
                            // chat, and refresh the chat list.
                            if (msgBean.getReadStatus() != EnumType.ReadStatus.HAS_READ_SUCCESS.code) {
                                MessageService.getInstance(appContext).setMessageStatus(msgBean
                                        .getUuid(), EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                                int unReadCount = MessageService
                                        .getInstance(appContext)
                                        .countMessages(appContext.getUserId(),
                                                msgBean.getText(), EnumType.ReadStatus.NOT_READ.code);
                                MessageService.getInstance(appContext).setChatState(msgBean.getText(),
                                        unReadCount, EnumType.CHATTYPE.PERSON.code);
                                UIHelper.refreshChatList(appContext);
                            }
                        }
                        return result;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Result>() {
                    @Override
                    public void onError(Throwable e) {
                        if (getView() == null) return;
                        getView().hideProgress();
                        getView().showStatus(R.string.app_error_http_time_out);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Result result) {
                        handleAcceptResult(result);
                    }

                    public void handleAcceptResult(Result result) {
                        getView().hideProgress();
                        if (result.getErrorCode().equals("0")) {
                            // The main-thread branch tests type == 1, while the worker branch
                            // above compares with CloudAcceptType.ACCEPT.code.
                            if (type == 1) {
                                if (!msgBean.getSendStatus().equals(EnumType.SendStatus.HAS_DOWNLOAD.code)) {
                                    msgBean.setSendStatus(EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.code);
                                }
                                getView().onFileDownloaded(msgBean);
                                getView().showStatus(R.string.message_cloud_succ_accept);
                            } else {
                                msgBean.setSendStatus(EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.code);
                                getView().onFileDownloaded(msgBean);
                            }
                        } else {
                            getView().showToast("" + result.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Opens the cloud-upload screen with a single forward entry built from this message.
     */
    @Override
    public void uploadToCloud(Activity aty, MessageBean msgBean) {
        // Only content and path carry data: content is the message's file path and path its
        // encrypted key. All other getters return null or 0.
        ForwardMessage fileMessage = new ForwardMessage() {
            @Override
            public String getForwardFileName() {
                return null;
            }

            @Override
            public long getForwardFileSize() {
                return 0;
            }

            @Override
            public int getForwardWidth() {
                return 0;
            }

            @Override
            public int getForwardHeight() {
                return 0;
            }

            @Override
            public long getForwardDuration() {
                return 0;
            }

            @Override
            public String getForwardType() {
                return null;
            }

            @Override
            public String getForwardContent() {
                return msgBean.getFilePath();
            }

            @Override
            public String getForwardPath() {
                return msgBean.getEncryptedKey();
            }
        };
        ArrayList<ForwardMessage> list = new ArrayList<>();
        list.add(fileMessage);
        UploadToCloudActivity.start(aty, list);
    }

    /**
     * A chat counts as valid when its id marks one of the special chats (prefix "-2_", suffix
     * "_-2" or "_-3"), when the peer is -2, or when the path, the peer's public key, is not empty.
     * For example "15_-2" is valid whatever its path.
     */
    private boolean isValidChat(long userId, String path) {
        boolean empty = TextUtils.isEmpty(path);
        return chatId.startsWith("-2_")
                || chatId.endsWith("_-2")
                || chatId.endsWith("_-3")
                || userId == -2L
                || !empty;
    }

    /**
     * Cancels each stored chain that is still running, then detaches the view through the
     * superclass. Chains whose handle is not kept in a field (unread count, status sync, contact
     * load, cloud open, message-file decrypt) keep running. The listeners on the shared managers
     * also stay installed.
     */
    @Override
    public void detachView() {
        if ((listSubscription != null) && !listSubscription.isUnsubscribed()) {
            listSubscription.unsubscribe();
        }
        if ((deleteSubscription != null) && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
        if ((abortSubscription != null) && !abortSubscription.isUnsubscribed()) {
            abortSubscription.unsubscribe();
        }
        if ((decryptSubscription != null) && !decryptSubscription.isUnsubscribed()) {
            decryptSubscription.unsubscribe();
        }
        if ((saveSubscription != null) && !saveSubscription.isUnsubscribed()) {
            saveSubscription.unsubscribe();
        }
        if ((noticeSubscription != null) && !noticeSubscription.isUnsubscribed()) {
            noticeSubscription.unsubscribe();
        }
        if ((cloudFileSubscription != null) && !cloudFileSubscription.isUnsubscribed()) {
            cloudFileSubscription.unsubscribe();
        }
        if ((addFriendSubscription != null) && !addFriendSubscription.isUnsubscribed()) {
            addFriendSubscription.unsubscribe();
        }
        if ((acceptSubscription != null) && !acceptSubscription.isUnsubscribed()) {
            acceptSubscription.unsubscribe();
        }
        // The superclass call comes last, so cancelled chains stop before the view reference is
        // dropped.
        super.detachView();
    }

    /**
     * Sends content to the notice chat "<userId>_-2" with peer -2, using the flagged send with
     * flag 7700.
     */
    @Override
    public void sendNotice(String content) {
        MessageBean msgBean = new MessageBean();
        // This replaces curChat, so a following sendMessage goes to the notice chat until openChat
        // runs again.
        curChat = MessageService.getInstance(appContext).getOrCreateChat(appContext.getUserId() + "_-2",
                appContext.getUserId(), -2L, EnumType.CHATTYPE.PERSON.code);
        // Here content fills the file path parameter, the content parameter is "0" and the voice
        // length is -1.
        msgBean.fillFromChat(appContext, msgBean,
                curChat, content, 0, 0, 0, "0", -1, null);
        SendPersonManager.getInstance().sendMessageWithFlag(msgBean, curChat.getPath(),
                secretKey, 7700);
    }

    /**
     * Download callbacks for one message bean. Progress is stored as a percentage in the bean's
     * chat type field, and each view update is posted to the main looper, because the callbacks
     * may run off the main thread. A failure resets the bean for a retry; a finish records the
     * local path and persists the bean.
     */
    public class DownLoadMsgListener extends DownloadListener {
        public MessageBean message;

        /**
         * The bean passed here is the one changed and persisted by every callback; resumeDownloads
         * passes the bean stored in the task.
         */
        DownLoadMsgListener(MessageBean message) {
            this.message = message;
        }

        @Override
        public void onProgress(DownloadInfo progress) {
            // Progress is a fraction; the cast truncates, so 0.429 becomes 42 and 0.999 becomes
            // 99.
            int cur = (int) (progress.getProgress() * 100);
            LogUtil.logDebug("dds_info", "message__progress__" + cur);
            message.setSendStatus(EnumType.SendStatus.PROCESSING.code);
            message.setChatType(cur);
            // The view is checked again inside the posted task, because it can detach between the
            // post and the run.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        getView().onMessageReceived(message);
                    }
                }
            });
        }

        @Override
        public void onError(DownloadInfo progress, String errmsg, Exception e) {
            // A failed download returns the bean and its stored row to DEFAULT off the caller's
            // thread, so it can be started again.
            message.setSendStatus(EnumType.SendStatus.DEFAULT.code);
            message.setChatType(0);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        getView().onMessageReceived(message);
                    }
                }
            });

            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    MessageService.getInstance(appContext).updateMessageSendStatus(message.getUuid(), EnumType.SendStatus.DEFAULT.code);
                }
            });
            // Removing the task lets downloadMessageFile queue the same path again, since its
            // duplicate check looks for an existing task.
            downloadManager.removeTask(progress.getTaskKey());
        }

        /**
         * Sets the bean's path to the downloaded file, marks it HAS_DOWNLOAD with 100 as progress,
         * and writes it to storage on the thread pool. For messages sent by the signed-in user,
         * HAS_READ replaces HAS_DOWNLOAD.
         */
        @Override
        public void onFinish(DownloadInfo progress) {
            // From here on the path is local, so processMessages no longer sees an "http" picture
            // path and will not queue it again.
            message.setFilePath(progress.getTargetPath());
            message.setSendStatus(EnumType.SendStatus.HAS_DOWNLOAD.code);
            message.setChatType(100);

            if (message.getFromId() == appContext.getUserId()) {
                message.setSendStatus(EnumType.SendStatus.HAS_READ.code);
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        getView().onMessageRead(message);
                    }
                }
            });

            // Downloaded pictures go on to DecryptManager, whose DecryptPersonListener reports the
            // result to the view.
            if (message.getMessageType().equals(EnumType.MessageType.PICTURE.code)) {
                DecryptManager.getInstance(appContext).submitMessage(message);
            }

            // Persisting runs on the shared thread pool to keep storage writes off the download
            // callback thread.
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    MessageService.getInstance(appContext).updateMessage(message);
                }
            });
        }
    }

    /**
     * Installed on the SendPersonManager singleton by the constructor. It forwards each stage of a
     * send to the view and drops the event when no view is attached.
     */
    public class SendPersonMessageListener extends SendMessageListener {
        @Override
        public void onSendStart(MessageBean msgBean) {
            if (getView() == null) return;
            getView().removeMessage(msgBean);
        }

        @Override
        public void onSendProgress(MessageBean msgBean) {
            if (getView() == null) return;
            getView().showTitle(msgBean.getUuid(), msgBean.getSendStatus());
        }

        @Override
        public void onSendSuccess(MessageBean msgBean) {
            if (getView() == null) return;
            getView().onMessageSent(msgBean);
        }

        @Override
        public void onSendFail(MessageBean msgBean) {
            if (getView() == null) return;
            getView().showSendFailure(msgBean);
        }
    }

    /**
     * Installed on the DecryptManager singleton by the constructor. A started decryption adds the
     * message to the view and a success updates it; a failure calls markSent. Events are dropped
     * when no view is attached.
     */
    public class DecryptPersonListener extends DecryptListener {
        @Override
        public void onDecryptStart(MessageBean msgBean) {
            if (getView() == null) return;
            getView().addMessage(msgBean);
        }

        @Override
        public void onDecryptSuccess(MessageBean msgBean) {
            if (getView() == null) return;
            getView().updateMessage(msgBean);
        }

        @Override
        public void onDecryptFail(MessageBean msgBean) {
            if (getView() == null) return;
            getView().markSent(msgBean);
        }
    }
}
