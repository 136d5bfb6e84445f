/*
 * Loads, orders, deletes, marks read and pins the chat sessions shown in a ChatView. loadChats,
 * loadUnreadCount, deleteChat and markRead each build an Observable that does its MessageService
 * work on an io thread and delivers to the view on the main thread. markRead and pinChat end by
 * calling loadChats again, and markRead also reloads the unread count. The load, delete and read
 * subscriptions are kept in fields so detachView can cancel them before the base class detaches.
 */
package com.dortarex.mixin.app.message.presenter;

import android.text.TextUtils;

import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.view.ChatView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.ChatDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 消息界面
 */
public class ChatPresenterImpl extends BaseMvpPresenter<ChatView> implements ChatPresenter {

    /**
     * Each call overwrites its field, so only the most recent subscription of each kind can be
     * cancelled.
     */
    private Subscription chatListSubscription;
    private Subscription deleteSubscription;
    private Subscription readSubscription;

    /**
     * Used only by pinChat, which writes through it on the calling thread.
     */
    private ChatDb chatDb;

    public ChatPresenterImpl(ChatView view) {
        attachView(view);
        chatDb = new ChatDb(appContext);
    }

    public void loadChats() {
        Observable observable = Observable.create((Observable.OnSubscribe<List<Chat>>) subscriber -> {

            // The three lists for the current user are merged into a new ArrayList, so the sorting
            // and removal below change only that list and not the ones MessageService returned.
            List<Chat> chatList = MessageService.getInstance(appContext).getChatList(appContext.getUserId(), appContext.getPasswordType());
            List<Chat> list = new ArrayList<>(chatList);
            list.addAll(MessageService.getInstance(appContext).getChatListWithDetails(appContext.getUserId(), appContext.getPasswordType()));
            list.addAll(MessageService.getInstance(appContext).getChats(appContext.getUserId()));
            if (list.size() > 0) {
                // 置顶的会话排在前面，其余按时间倒序
                Collections.sort(list, (o1, o2) -> {
                    long o1Stamp = o1.getSequence();
                    long o2Stamp = o2.getSequence();
                    // Chats with a non-zero lastTime come first, and each group is ordered by
                    // sequence, highest first: A(lastTime 5, sequence 3), B(0, 9) and C(7, 8) sort
                    // to C, A, B.
                    if (o1.getLastTime() == 0 && o2.getLastTime() == 0) {
                        return Long.compare(o2Stamp, o1Stamp);
                    } else {
                        if (o1.getLastTime() == 0 && o2.getLastTime() != 0) return 1;
                        else if (o1.getLastTime() != 0 && o2.getLastTime() != 0) return Long.compare(o2Stamp, o1Stamp);
                        else return -1;
                    }
                });
            }
            subscriber.onNext(list);
            subscriber.onCompleted();
        }).map(list -> {
            Iterator<Chat> iterator = list.iterator();
            while (iterator.hasNext()) {
                Chat chat = iterator.next();
                if (EnumType.CHATTYPE.PERSON.code == chat.getChatType()) {
                    boolean isRemarkAlias = chat.isRemarkAlias();
                    String title = chat.getTitle();
                    // For a person chat with no title, the fallback is mediaUrl then remarkAccount
                    // when isRemarkAlias is set, otherwise cover then thumbnail: title "", alias
                    // off, cover "" and thumbnail "Ann" give "Ann".
                    if (TextUtils.isEmpty(title)) {
                        if (isRemarkAlias) title =chat.getMediaUrl();
                        else title =chat.getCover();
                        if (TextUtils.isEmpty(title))
                            title  = isRemarkAlias?chat.getRemarkAccount():chat.getThumbnail();
                    }
                    // A chat whose contactId is -1 is kept even when it has no name.
                    if (TextUtils.isEmpty(title) && chat.getContactId() != -1) {
                        //没有可显示名称的会话直接删去
                        iterator.remove();
                        continue;
                    }
                    // The chosen name is written into mediaUrl, overwriting the value that was
                    // read as a fallback above.
                    chat.setMediaUrl(title);
                } else {
                    String title  = chat.getTitle();
                    if (TextUtils.isEmpty(title) && chat.getContactId() != -1) {
                        //没有可显示名称的会话直接删去
                        iterator.remove();
                        continue;
                    }
                    chat.setMediaUrl(title);
                }
            }
            return list;
        });
        observable = observable.subscribeOn(Schedulers.io());
        observable = observable.observeOn(AndroidSchedulers.mainThread());

        // A failure in either step leaves the view's current list unchanged.
        chatListSubscription = observable.subscribe(new Subscriber<List<Chat>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<Chat> o) {
                handleChats(o);
            }

            public void handleChats(List<Chat> chatList) {
                ((ChatView)getView()).showChats(chatList);
            }
        });
    }

    public void loadUnreadCount() {
        Observable.create((Observable.OnSubscribe<Object>) subscriber -> {
            // Whatever clearChatType returns is cast to Integer in onNext and passed to
            // showUnreadCount.
            subscriber.onNext(MessageService.getInstance(appContext).clearChatType(appContext.getUserId(), appContext.getPasswordType()));
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                handleUnreadCount((Integer)o);
            }

            public void handleUnreadCount(Integer unReadCount) {
                getView().showUnreadCount(unReadCount);
            }
        });
    }

    public void deleteChat(final Chat item, final int position) {
        deleteSubscription = Observable.create((Observable.OnSubscribe<String>) subscriber -> {
            // The chat key is the item content for person and group chats, while a notice chat is
            // cleared by its time and content. Any other type deletes nothing but still completes.
            if (item.getChatType() == EnumType.CHATTYPE.PERSON.code) {
                String chatKey = item.getContent();
                MessageService.getInstance(appContext).deleteFriendChat(appContext.getUserId(), chatKey);
            } else if (item.getChatType() == EnumType.CHATTYPE.GROUP.code) {
                MessageService.getInstance(appContext).deleteChatByKey(item.getContent());
            } else if (item.getChatType() == EnumType.CHATTYPE.NOTICE.code) {
                MessageService.getInstance(appContext).clearChat(item.getTime(), item.getContent());
            }
            subscriber.onNext("success");
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                // The row is removed only after the io work completes, and by the position passed
                // at call time, so it refers to the list as it was then.
                getView().removeChatAt(position);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(String s) {
                onResult(s);
            }

            public void onResult(String value) {
            }
        });
    }

    public void markRead(final Chat item) {
        readSubscription = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The unread count is reset on the passed object itself before it is saved, so the
                // caller's item changes too.
                item.setUnreadCount(0);
                if (item.getChatType() == EnumType.CHATTYPE.PERSON.code) {
                    MessageService.getInstance(appContext).updateMessageStatus(item.getContent(), EnumType.ReadStatus.HAS_READ_FAILED.code, appContext.getUserId());
                } else if (item.getChatType() == EnumType.CHATTYPE.GROUP.code) {
                    MessageService.getInstance(appContext).updateGroupMessageTime(item.getContent(), EnumType.ReadStatus.HAS_READ_FAILED.code, appContext.getUserId());
                }
                MessageService.getInstance(appContext).saveChat(item);
                // Only onCompleted is signalled, and it triggers the two reloads.
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                loadChats();
                loadUnreadCount();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(String s) {
                onResult(s);
            }

            public void onResult(String value) {
            }
        });
    }

    public void pinChat(Chat item, boolean pin) {
        // Pinning stores the current time in milliseconds and unpinning stores 0; the write is
        // issued before loadChats starts the reload.
        chatDb.updateStickTopTime(item.getTime(), item.getContent(), item.getChatType(), pin ? System.currentTimeMillis(): 0);
        loadChats();
    }

    @Override
    public void detachView() {
        if (chatListSubscription != null && !chatListSubscription.isUnsubscribed()) chatListSubscription.unsubscribe();
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) deleteSubscription.unsubscribe();
        if (readSubscription != null && !readSubscription.isUnsubscribed()) readSubscription.unsubscribe();
        super.detachView();
    }
}
