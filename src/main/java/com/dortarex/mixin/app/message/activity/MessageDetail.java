/*
 * Runs the screen for one conversation: a one-to-one chat, a file-helper chat or a list of system
 * notices, chosen from the friendId and chatId intent extras. initData builds a reversed
 * RecyclerView over the shared messages list, with MessageAdapter wrapped in MsgLoadMoreWrapper,
 * and adds the input fragment. MessageDetailPresenterImpl loads, sends and decrypts messages and
 * reports back through the MessageDetailView methods, which find rows by uuid and notify the
 * wrapper. Broadcast receivers push status changes in from outside. Voice playback state lives in
 * the static MessageAdapter.playingPosition, which every insert or delete here shifts. onPause
 * saves a chat preview on a worker thread, and the back press cancels timers and detaches the
 * presenter.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanor.gpslib.ShowAddressActivity;
import com.dalsanor.gpslib.bean.SearchAddressInfo;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.adapter.MessageAdapter;
import com.dortarex.mixin.app.message.adapter.MsgLoadMoreWrapper;
import com.dortarex.mixin.app.message.adapter.NoticeAdapter;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.bean.SystemNoticeBean;
import com.dortarex.mixin.app.message.fragment.MessageFragment1;
import com.dortarex.mixin.app.message.listener.OnCloudClickListener;
import com.dortarex.mixin.app.message.listener.OnContentClick;
import com.dortarex.mixin.app.message.listener.OnDownLoadListener;
import com.dortarex.mixin.app.message.listener.OnErrorSend;
import com.dortarex.mixin.app.message.listener.OnImageClickListener;
import com.dortarex.mixin.app.message.listener.OnLinkClickListener;
import com.dortarex.mixin.app.message.listener.OnLocalFileClickListener;
import com.dortarex.mixin.app.message.listener.OnLocationClickListener;
import com.dortarex.mixin.app.message.listener.OnPersonAvatarListener;
import com.dortarex.mixin.app.message.listener.OnVideoClickListener;
import com.dortarex.mixin.app.message.listener.OnVoiceClick;
import com.dortarex.mixin.app.message.listener.OnVoipListener;
import com.dortarex.mixin.app.message.presenter.MessageDetailPresenterImpl;
import com.dortarex.mixin.app.message.utils.DecryptManager;
import com.dortarex.mixin.app.message.utils.MsgFileUtil;
import com.dortarex.mixin.app.message.utils.SendPersonManager;
import com.dortarex.mixin.app.message.utils.Timer;
import com.dortarex.mixin.app.message.view.MessageDetailView;
import com.dortarex.mixin.app.message.widget.RecoderPlayer;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.base.BaseFragmentCallback;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.utils.AudioModeManger;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.GenerateRandomUtils;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.ImageUtils;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.StatusBarCompat;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.voip.VoipUtil;
import com.dortarex.mixin.webrtc.WebrtcUtil;
import com.dortarex.mixin.widget.OptionCenterDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageDetail extends BaseActivity
        implements MessageAdapter.OnAddFriendListener,
        MessageAdapter.OnBurnAfterReadListener, NoticeAdapter.NoticeListener,
        OnCloudClickListener, OnContentClick, OnDownLoadListener,
        OnErrorSend, OnImageClickListener, OnLinkClickListener, OnLocalFileClickListener,
        OnLocationClickListener, OnPersonAvatarListener, OnVideoClickListener,
        OnVoiceClick, OnVoipListener, MessageDetailView, BaseFragmentCallback,
        AudioModeManger.onSpeakerListener {

    /**
     * Shows the message rows, or the notice rows once showSystemNotices swaps the adapter; the
     * input fragment also gets a reference to it.
     */
    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to MessageAdapter, so every change here must be followed by
     * a wrapper notify call. Index 0 holds the newest message, and the reversed layout draws it at
     * the bottom.
     */
    private List<MessageBean> messages = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private MsgLoadMoreWrapper loadMoreWrapper;
    private MessageAdapter messageAdapter;
    /**
     * Set from the intent in initData. The value -1 selects the system-notice path, -2 marks a
     * system chat and -3 marks the file helper.
     */
    private long friendId;
    private String chatId;
    private MessageFragment1 chatFragment;
    private RelativeLayout moreLayout;
    private TextView moreText;
    /**
     * Burn time passed with every outgoing message except locations. It starts at -1 and is
     * replaced by the message_livetime callback from the input fragment.
     */
    private long burnTime = -1;

    private NoticeAdapter noticeAdapter;
    private List<SystemNoticeBean> notices = new ArrayList<>();
    private String friendName = "";

    private boolean isSystemChat;
    private boolean isNoticeChat;
    private boolean isFileHelper;
    private LocalBroadcastManager localBroadcastManager;
    private MessageLocalReceiver messageReceiver;
    private NewDataReceiver newDataReceiver;
    /**
     * Filled from the display metrics in initData, then overwritten with the last picture's size
     * by sendPicture and sendFiles; sendLocation passes whatever values they hold at the time.
     */
    protected int screenWidth;
    protected int screenHeight;
    private MessageDetailPresenterImpl presenter;
    /**
     * Read only by onActivityResult for request code 10001, which opens it in ShowBurnMsgActivity
     * when not null.
     */
    private MessageBean pendingMessage;
    private int entryType;
    /**
     * Path of the clip now playing, kept so onSpeakerStateChanged can start it again on the new
     * audio route; the completion listeners clear it.
     */
    private String playingPath;
    /**
     * Created at the end of onCreate; startVoice uses it without a null check, so playback is only
     * reached after creation.
     */
    private AudioModeManger audioManager;

    // region 静态启动方法

    public static void openChat(Context context, long friendId, String chatId, int entryType) {
        // Both launchers send the same extras, read back by initData; openChatNamed also sends
        // friendName, which takes priority in showChat's title fallback.
        Intent intent = new Intent(context, MessageDetail.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("friendId", friendId);
        intent.putExtra("entryType", entryType);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so only that case adds it. CLEAR_TOP is set on both paths, so an
        // existing instance higher in the task is reused rather than stacked.
        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    public static void openChatNamed(Context context, long friendId, String chatId,
                                     String friendName, int entryType) {
        Intent intent = new Intent(context, MessageDetail.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("friendId", friendId);
        intent.putExtra("entryType", entryType);
        intent.putExtra("friendName", friendName);
        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    // endregion

    // region 生命周期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarCompat.setTransparentStatusBar(this);
        setContentView(R.layout.activity_message_detail);

        // The order matters: initData needs the views from initViews and builds the adapter that
        // setListeners wires up. Receivers are registered before the first load, so refresh
        // broadcasts sent during loading are not lost.
        initViews();
        initData();
        registerReceivers();
        loadInitialMessages();
        setListeners();
        initVoip();

        if (audioManager == null) {
            audioManager = new AudioModeManger();
        }
    }

    @Override
    protected void onResume() {
        LogUtil.logDebug("dds_test", "MessageDetail onResume");
        super.onResume();
    }

    private void initVoip() {
        VoipUtil.initVoipActivity(this);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recyc_msglist);
        moreText = findViewById(R.id.tv_message_more);
        moreLayout = findViewById(R.id.rl_message_more);
    }

    /**
     * Reads the intent, classifies the chat, adds the input fragment and sets up the list and
     * adapter. Each extra is read only when present, so a missing one leaves the field default (0,
     * null or "").
     */
    private void initData() {
        presenter = new MessageDetailPresenterImpl(this);

        Intent intent = getIntent();
        if (intent.hasExtra("friendId")) {
            friendId = intent.getLongExtra("friendId", 0);
        }
        if (intent.hasExtra("entryType")) {
            entryType = intent.getIntExtra("entryType",
                    EnumType.EntryMessageType.DEFAULT.code);
        }
        if (intent.hasExtra("chatId")) {
            chatId = intent.getStringExtra("chatId");
        }
        if (intent.hasExtra("friendName")) {
            friendName = intent.getStringExtra("friendName");
        }

        // 判断是否是系统通知或文件助手
        if (-2 == friendId || chatId.startsWith("-2")) {
            isSystemChat = true;
            if (chatId.startsWith("-2")) {
                isNoticeChat = true;
            }
        }
        if (-3 == friendId) {
            isFileHelper = true;
        }

        LogUtil.logDebug("dds_info", "MessageDetail ---mFriendId:" + friendId);
        LogUtil.logDebug("dds_info", "MessageDetail ---mChatId:" + chatId);


        // The notice-list path (friendId -1) gets no input fragment, so chatFragment stays null;
        // onBackPressed and the emoji and burn callbacks depend on that null check or on being
        // unreachable in that mode.
        if (friendId != -1) {
            Bundle bundle = new Bundle();
            // The fragment's "type" is 3 for system chats, 5 for the file helper and 1 for
            // ordinary chats; system classification wins when both flags could apply.
            if (isSystemChat) {
                bundle.putInt("type", 3);
            } else if (isFileHelper) {
                bundle.putInt("type", 5);
            } else {
                bundle.putInt("type", 1);
            }
            bundle.putLong("friendId", friendId);
            chatFragment = (MessageFragment1) MessageFragment1.newFragment(
                    MessageFragment1.class, bundle);
            chatFragment.setRecyclerView(recyclerView);
            showFragment(R.id.fl_message_emotion, chatFragment);
        }

        layoutManager = new LinearLayoutManager(this);
        // Reverse layout plus stackFromEnd puts adapter position 0 at the bottom, so inserting at
        // index 0 makes a message appear as the newest line and scrollToPosition(0) means "scroll
        // to the latest".
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // With every duration at 0 and change animations off, partial rebinds such as a
        // send-status update redraw in place without cross-fades or slide-ins.
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);
        animator.setAddDuration(0);
        animator.setChangeDuration(0);
        animator.setMoveDuration(0);
        animator.setRemoveDuration(0);
        recyclerView.setItemAnimator(animator);
        messageAdapter = new MessageAdapter(this, messages, isNoticeChat);
        // The wrapper adds the load-more footer after the last message; rows are notified through
        // the wrapper, not the inner adapter.
        loadMoreWrapper = new MsgLoadMoreWrapper(messageAdapter);
        loadMoreWrapper.setFooterLayoutId(R.layout.widget_load_more);
        recyclerView.setAdapter(loadMoreWrapper);
        messageAdapter.setRecyclerView(recyclerView);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
    }

    private void setListeners() {
        messageAdapter.setBurnAfterReadListener(this);
        messageAdapter.setErrorSendListener(this);
        messageAdapter.setVoiceClickListener(this);
        messageAdapter.setImageClickListener(this);
        messageAdapter.setContentClickListener(this);
        messageAdapter.setLinkClickListener(this);
        messageAdapter.setVideoClickListener(this);
        messageAdapter.setDownLoadListener(this);
        messageAdapter.setAddFriendListener(this);
        messageAdapter.setLocalFileClickListener(this);
        messageAdapter.setCloudClickListener(this);
        messageAdapter.setVoipListener(this);
        messageAdapter.setPersonAvatarListener(this);
        messageAdapter.setLocationClickListener(this);

        // Under the reversed layout the last index is the oldest loaded message, drawn at the top.
        moreLayout.setOnClickListener(v ->
                recyclerView.smoothScrollToPosition(messages.size() - 1));

        // Each load-more trigger waits 800 ms on the main thread and then asks the presenter for
        // the next older page, with a different flag set from the first load in
        // loadInitialMessages; the null check covers a presenter that has gone away in that time.
        loadMoreWrapper.setLoadMoreListener(() ->
                new Handler().postDelayed(() -> {
                    if (presenter != null) {
                        presenter.updateMessageList(messages, friendId, chatId, false, true, false);
                    }
                }, 800));
    }

    /**
     * Notice mode loads only notices; chat mode first loads the contact (for the title) and opens
     * the chat, then asks for the first page. Both paths ask for the unread count for chatId.
     */
    private void loadInitialMessages() {
        if (friendId == -1) {
            presenter.loadSystemNotices();
        } else {
            presenter.loadContact(friendId);
            presenter.openChat(friendId, chatId);
            presenter.updateMessageList(messages, friendId, chatId, false, false, false);
        }
        presenter.loadUnreadCount(appContext, chatId);
    }

    // endregion

    // region MessageDetailView 接口实现

    @Override
    public void showMessages(List<MessageBean> list) {
        // First page: a page shorter than UIConfig.smallPadding means there is nothing older, so
        // the footer id is set to 0 before the rows are added.
        if (list.size() < UIConfig.smallPadding) {
            loadMoreWrapper.setFooterLayoutId(0);
        }
        messages.addAll(list);
        loadMoreWrapper.notifyDataSetChanged();

        // Jumps to the newest row at once, then repeats the scroll smoothly 500 ms later, after
        // the rows have been laid out; the null check guards against a view gone by then.
        recyclerView.scrollToPosition(0);

        recyclerView.postDelayed(() -> {
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        }, 500);

        // Runs over the whole list after the first page, handing each message to the presenter's
        // cleanup and download-resume logic.
        presenter.deleteMessages(messages, chatId);
        presenter.resumeDownloads(messages);
    }

    @Override
    public void prependMessages(List<MessageBean> list) {
        // Older pages are added at the end of the list, which the reversed layout draws at the
        // top. The footer sits just after the messages, at index messages.size().
        int oldSize = messages.size();
        int size = list.size();
        // An empty page ends paging. With 40 rows loaded, the footer at index 40 is notified as
        // removed.
        if (size == 0) {
            // 结束补录
            loadMoreWrapper.setFooterLayoutId(0);
            loadMoreWrapper.notifyItemRemoved(oldSize);
            return;
        }

        // A short page is the last one. With 40 rows and a page of 5, rows 40 to 44 are added and
        // notified, then the footer now at index 45 is removed.
        if (size < UIConfig.smallPadding) {
            messages.addAll(list);
            loadMoreWrapper.notifyItemRangeChanged(oldSize, size);
            // 这里需要把load去掉 同时结束补录
            loadMoreWrapper.setFooterLayoutId(0);
            loadMoreWrapper.notifyItemRemoved(messages.size());
            return;
        }

        messages.addAll(list);
        loadMoreWrapper.notifyItemRangeChanged(oldSize, size);
        presenter.deleteMessages(messages, chatId);
    }

    @Override
    public void appendMessages(List<MessageBean> list) {
        int size = list.size();
        if (MessageAdapter.playingPosition != -1) {
            MessageAdapter.playingPosition += size;
        }

        // Rows from index size onward are rebound because every older row moved down by size
        // positions.
        loadMoreWrapper.notifyItemRangeInserted(0, size);
        messages.addAll(0, list);
        loadMoreWrapper.notifyItemRangeChanged(size, messages.size() - size);
        // Auto-scroll only when the first or second row from the bottom is fully visible, meaning
        // the reader is at the latest messages; someone scrolled up through history keeps their
        // place. A second scroll after 500 ms catches layout that finished late.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
            layoutManager.scrollToPosition(0);
            layoutManager.setStackFromEnd(true);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 500);
        }
    }

    @Override
    public void showSystemNotices(List<SystemNoticeBean> systemNoticeList) {
        notices.clear();
        notices.addAll(systemNoticeList);
        noticeAdapter = new NoticeAdapter(this, notices);
        noticeAdapter.setNoticeListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(noticeAdapter);
        noticeAdapter.notifyDataSetChanged();
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(systemNoticeList.size() - 1);
            }
        });
        // On a worker thread, sets the notice chat's state to 0 in the store, then refreshes the
        // chat list so it picks up the change.
        ThreadPoolManager.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        MessageService.getInstance(appContext)
                                .setChatState(chatId, 0,
                                        EnumType.CHATTYPE.NOTICE.code);
                        UIHelper.refreshChatList(appContext);
                    }
                });
    }

    @Override
    public void onItemClick4(int position, SystemNoticeBean model) {
        // Only notices whose type string is "11" open a detail screen; taps on other types do
        // nothing.
        if (model.getType().equals("11")) {
            AffichePersonDetailActivity.start(this, model);
        }
    }

    @Override
    public void onItemLongClick(int position, SystemNoticeBean model) {
        // The menu holds one entry, and the tap is matched by its text rather than its index.
        final ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.message_delete));
        OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, list);
        dialog.setOnItemClickListener((adapterView, view, i, l) -> {
            dialog.dismiss();
            if (list.get(i).equals(getString(R.string.message_delete))) {
                deleteNotice(position, model);
            }
        });
    }

    /**
     * Removes the row, rebinds the rows after it so their positions refresh, then marks the notice
     * read in the store by its source id for the current user.
     */
    private void deleteNotice(int position, SystemNoticeBean model) {
        noticeAdapter.notifyItemRemoved(position);
        notices.remove(position);
        noticeAdapter.notifyItemRangeChanged(position, notices.size() - position);
        MessageService.getInstance(appContext).markNoticeRead(appContext.getUserId(), model.getSourceId());
    }

    @Override
    public void refresh() {
        showDialog(this, "", getString(R.string.message_user_is_delete),
                result -> finish());
    }

    @Override
    public void showChat(Chat model) {
        int type = model.getChatType();
        boolean isEncryption = model.isEnabled();
        if (EnumType.CHATTYPE.NOTICE.code == type) {
            friendName = appContext.getString(R.string.contact_notice_nickname);
        } else {
            if (TextUtils.isEmpty(friendName)) {
                friendName = model.getMediaUrl();
            }
            if (TextUtils.isEmpty(friendName)) {
                friendName = isEncryption ? model.getSubtitle() : model.getCover();
            }
            if (TextUtils.isEmpty(friendName)) {
                friendName = model.getThumbnail();
            }
        }
        setTitle(friendName);
    }

    @Override
    public void setUnreadCount(int unread) {
        // Slides the unread banner in from its own width to the right over 500 ms, but only when
        // it is hidden, so repeated counts just update the text.
        if (!moreLayout.isShown()) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(500);
            moreLayout.startAnimation(animation);
            moreLayout.setVisibility(View.VISIBLE);
        }
        moreText.setText(getString(R.string.message_more_count, unread));
    }

    @Override
    public void hideEmpty() {
        // The reverse of setUnreadCount: slides the banner out to the right and sets it GONE, and
        // only when it is showing.
        if (moreLayout.isShown()) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(500);
            moreLayout.startAnimation(animation);
            moreLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void addMessage(final MessageBean model) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(model.getUuid())) {
                messages.set(i, model);
                index = i;
                break;
            }
        }
        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index);
        }
    }

    @Override
    public void updateMessage(MessageBean model) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(model.getUuid())) {
                messages.set(i, model);
                index = i;
                break;
            }
        }
        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index);
            if (model.getMessageType().equals(EnumType.MessageType.VOICE.code)) {
                if (MessageAdapter.playingPosition != -1) {
                    MessageAdapter.playingPosition = -1;
                    onVoiceClick(index, model);
                }
            }
        }
    }

    @Override
    public void markSent(MessageBean model) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(model.getUuid())) {
                messages.set(i, model);
                index = i;
                break;
            }
        }
        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index);
        }
    }

    private void refreshMessage(MessageBean model) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(model.getUuid())) {
                messages.set(i, model);
                index = i;
                break;
            }
        }
        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index);
        }
    }

    @Override
    public void showTitle(String messageId, String sendStatus) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(messageId)) {
                messages.get(i).setSendStatus(sendStatus);
                index = i;
                break;
            }
        }
        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index, 1);
        }
    }

    /**
     * Applies a status pushed by the send-status broadcast. For HAS_READ it also sets the read
     * status and stores destroyTime through setWidth.
     */
    public void updateReadStatus(String messageId, String sendStatus, long destroyTime) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(messageId)) {
                messages.get(i).setSendStatus(sendStatus);
                if (sendStatus.equals(EnumType.SendStatus.HAS_READ.code)) {
                    messages.get(i).setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                    messages.get(i).setWidth(destroyTime);
                }
                index = i;
                break;
            }
        }
        if (index >= 0) {
            // HAS_BEEN_SERVED needs only a partial rebind (payload 1). HAS_READ rebinds fully and
            // sends the message to DecryptManager, except local files and videos, which skip that
            // step. Any other status gets a plain rebind.
            if (sendStatus.equals(EnumType.SendStatus.HAS_BEEN_SERVED.code)) {
                loadMoreWrapper.notifyItemChanged(index, 1);
            } else if (sendStatus.equals(EnumType.SendStatus.HAS_READ.code)) {
                loadMoreWrapper.notifyItemChanged(index);
                MessageBean bean = messages.get(index);
                if (!(bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code) ||
                        bean.getMessageType().equals(EnumType.MessageType.VIDEO.code))) {
                    DecryptManager.getInstance(appContext).submitMessage(bean);
                }
            } else {
                loadMoreWrapper.notifyItemChanged(index);
            }
        }
    }

    /**
     * Lazily creates the presenter when it is missing, then passes the text to sendNotice; blank
     * text only shows a toast.
     */
    public void sendText(String text) {
        if (TextUtils.isEmpty(text)) {
            showToast(getString(R.string.message_null_text_tips));
            return;
        }

        if (presenter == null) {
            presenter = new MessageDetailPresenterImpl(this);
        }

        presenter.sendNotice(text);
    }

    @Override
    public void onCallback(String action, int type, Object data) {
        switch (type) {
            case R.id.message_emoji_big_send: {
                // 表情
                FacesBean facesBean = (FacesBean) data;
                // A large emoji goes out as a NOTIFY-type message with the FacesBean attached and
                // no size values.
                presenter.sendMessage(appContext, facesBean.getContent(), 0, 0, 0,
                        EnumType.MessageType.NOTIFY.code, burnTime, facesBean);
                break;
            }
            case R.id.message_emoji_small_add: {
                FacesBean model = (FacesBean) data;
                chatFragment.addEmoji(model);
                break;
            }
            case R.id.message_emoji_small_back: {
                chatFragment.deleteEmoji();
                break;
            }
            case R.id.message_livetime: {
                // The payload must be a Long. It becomes the burn time for later sends and is
                // shown in the fragment.
                burnTime = (Long) data;
                LogUtil.logVerbose("fj_test", "liveTime:" + burnTime);
                chatFragment.setBurnTime(burnTime);
                break;
            }

            case R.id.message_livetime_close: {
                chatFragment.setBurnEnabled(false);
                break;
            }
            case R.id.message_livetime_open: {
                chatFragment.setBurnEnabled(true);
                break;
            }
            case R.id.message_scroll_to_buttom: {
                // Scrolls to the newest row, then again after 250 ms so that rows added during the
                // first layout pass are also reached.
                recyclerView.scrollToPosition(0);
                recyclerView.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(0);
                            }
                        }, 250);
                break;
            }
            case R.id.message_text_send: {
                // An empty string or null shows a toast and returns, skipping the switch.
                String text = (String) data;
                if (TextUtils.isEmpty(text)) {
                    showToast(getString(R.string.message_null_text_tips));
                    return;
                }
                presenter.sendMessage(appContext, text, 0, 0, 0,
                        EnumType.MessageType.TEXT.code, burnTime, null);
                break;
            }
            case R.id.message_voice_send: {
                // The map must hold an Integer "time" and a String "path"; a missing "time" throws
                // when unboxed.
                HashMap map = (HashMap) data;
                int duration = (Integer) map.get("time");
                String path = (String) map.get("path");
                presenter.sendMessage(appContext, path, duration, 0, 0,
                        EnumType.MessageType.VOICE.code, burnTime, null);
                break;
            }
        }
    }

    @Override
    public void removeMessage(MessageBean model) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(model.getUuid())) {
                messages.set(i, model);
                index = i;
                break;
            }
        }

        if (index < 0) {
            // Inserting at 0 pushes every row down by one, so a playing index of 4 becomes 5.
            if (MessageAdapter.playingPosition != -1) {
                MessageAdapter.playingPosition++;
            }
            loadMoreWrapper.notifyItemInserted(0);
            messages.add(0, model);
            loadMoreWrapper.notifyItemRangeChanged(0, messages.size());
            layoutManager.scrollToPosition(0);
        } else {
            // Link rows get a full rebind; other types get a payload-1 partial rebind.
            if (model.getMessageType().equals(EnumType.MessageType.LINK.code)) {
                loadMoreWrapper.notifyItemChanged(index);
            } else {
                loadMoreWrapper.notifyItemChanged(index, 1);
            }
            layoutManager.scrollToPosition(0);
        }
    }

    @Override
    public void showSendFailure(MessageBean model) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(model.getUuid())) {
                messages.get(i).setSendStatus(EnumType.SendStatus.PROCESSING.code);
                messages.get(i).setChatType(model.getChatType());
                index = i;
                break;
            }
        }

        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index, 2);
        }
    }

    @Override
    public void onMessageSent(MessageBean model) {
        refreshMessage(model);
    }

    @Override
    public void onMessageReceived(MessageBean model) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(model.getUuid())) {
                messages.set(i, model);
                index = i;
                break;
            }
        }

        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index, 3);
        }
    }

    @Override
    public void onMessageRead(MessageBean model) {
        refreshMessage(model);

        if (model.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)
                || model.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)
                || model.getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
            return;
        }
        if (model.getFromId() == appContext.getUserId()) {
            presenter.decryptAndOpen(this, model, 0);
        }
        if (model.getVoiceLength() > 0) {
            ShowTimeMsgActivity.launch(this, model);
        } else if (model.getVoiceLength() == 0) {
            ShowBurnMsgActivity.start2(this, model);
        }
    }

    @Override
    public void onVoiceClick(int position, MessageBean model) {
        String path = model.getRawContent();
        if (MessageAdapter.playingPosition == -1) {
            startVoice(path,position);
        } else if (position == MessageAdapter.playingPosition) {
            if (RecoderPlayer.isPlaying()) {
                stopVoice();
            } else {
                startVoice(path,position);
            }
        } else {
            stopVoice();
            startVoice(path,position);
        }
    }

    /**
     * Stops the player, clears the play index, rebinds the row that was playing so its icon
     * resets, and releases the audio-route listener.
     */
    private void stopVoice(){
        RecoderPlayer.stop();
        int lastPlayPos = MessageAdapter.playingPosition;
        MessageAdapter.playingPosition = -1;
        if (lastPlayPos != -1) {
            loadMoreWrapper.notifyItemChanged(lastPlayPos);
        }
        if (audioManager != null) {
            audioManager.unregister();
        }
    }

    private void startVoice(String path, int position){
        // Registers for speaker changes before playback starts, so onSpeakerStateChanged can
        // restart playingPath when the route switches.
        audioManager.register(this);
        audioManager.setSpeakerListener(this);
        playingPath = path;
        // Both the old and new rows are rebound, so only the new one shows as playing.
        int lastPlayPos = MessageAdapter.playingPosition;
        MessageAdapter.playingPosition = position;
        if (lastPlayPos != -1) {
            loadMoreWrapper.notifyItemChanged(lastPlayPos);
        }
        loadMoreWrapper.notifyItemChanged(MessageAdapter.playingPosition);
        new RecoderPlayer().play(playingPath);
        // The completion listener is set after play starts. On completion it releases the player,
        // clears the path and index, rebinds the finished row and unregisters the audio manager.
        RecoderPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                RecoderPlayer.release();
                playingPath = null;
                int lastPlayPos = MessageAdapter.playingPosition;
                MessageAdapter.playingPosition = -1;
                loadMoreWrapper.notifyItemChanged(lastPlayPos);
                if (audioManager != null) {
                    audioManager.unregister();
                }
            }
        });
    }

    @Override
    public void onBurnMessageOpen(MessageBean model) {

        if (model.getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
        }
        // Every message type, video included, is opened in ShowBurnMsgActivity.start2.
        ShowBurnMsgActivity.start2(this, model);
    }

    @Override
    public void onBurnTimerStart(ViewHolder viewHolder, MessageBean model, int position) {
        if (model.getMessageType().equals(EnumType.MessageType.TEXT.code) || model.getMessageType().equals(EnumType.MessageType.LINK.code)) {
            DecryptManager.getInstance(appContext).submitMessage(model);
        } else if (model.getMessageType().equals(EnumType.MessageType.VOICE.code)) {
            stopVoice();
            MessageAdapter.playingPosition = position;
            DecryptManager.getInstance(appContext).submitMessage(model);
        } else if (model.getMessageType().equals(EnumType.MessageType.NOTIFY.code)) {
            DecryptManager.getInstance(appContext).submitMessage(model);
        } else if (model.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
            LogUtil.logInfo("dds_info", "本地文件不需要解密");
        } else {
            ShowTimeMsgActivity.launch(this, model);
        }
    }

    @Override
    public void onImageClick(ViewHolder viewHolder, MessageBean model, int position) {
        // A hidden message uses the left-side image view and any other message the right-side one;
        // that view is passed to the preview screen together with the message and chat ids.
        ImageView imageViewItem = model.isHidden() ? (ImageView) viewHolder
                .getView(R.id.iv_message_picture_left) : (ImageView) viewHolder
                .getView(R.id.iv_message_picture_right);
        ImagePreViewActivity.start(this, imageViewItem, model, EnumType.CHATTYPE.PERSON.code,
                friendId, chatId);
    }

    @Override
    public void onContentItemClick(int position, MessageBean model) {
        final ArrayList<String> list = new ArrayList<>();

        // Copy is offered for text and link messages that are not hidden, or that are hidden with
        // voiceLength -1.
        if ((model.getMessageType().equals(EnumType.MessageType.TEXT.code) || model
                .getMessageType().equals(EnumType.MessageType.LINK.code))
                && ((!model.isHidden())
                || (model.isHidden() && model.getVoiceLength() == -1))) {
            //文本
            list.add(getString(R.string.message_copy));
        }

        if (MsgFileUtil.needsDownload(model)) {
            list.add(getString(R.string.message_forward));
        }
        list.add(getString(R.string.message_delete));
        // Recall (and cancel-burn when voiceLength is not -1) is offered only for messages in
        // SUCCESS, HAS_READ or HAS_BEEN_SERVED status that are neither cloud files nor hidden.
        if ((model.getSendStatus().equals(
                EnumType.SendStatus.SUCCESS.code)
                || model.getSendStatus().equals(
                EnumType.SendStatus.HAS_READ.code)
                || (model.getSendStatus().equals(
                EnumType.SendStatus.HAS_BEEN_SERVED.code))) && !model.getMessageType()
                .equals(EnumType.MessageType.CLOUD_FILE.code) && !model.isHidden()) {
            list.add(getString(R.string.message_back));
            if (model.getVoiceLength() != -1) list
                    .add(getString(R.string.message_cancel_burn));
        }
        if (MsgFileUtil.canOpenLocally(model)) {
            list.add(getString(R.string.message_add_safe));
        }

        OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, list);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                dialog.dismiss();

                if (list.get(position2).equals(
                        getString(R.string.message_copy))) {
                    // A link copies its text and URL joined with no separator; other types copy
                    // the raw content.
                    String text = model.getRawContent();
                    if (model.getMessageType().equals(
                            EnumType.MessageType.LINK.code)) {
                        text = model.getLinkText() + model.getLinkUrl();
                    }
                    UIHelper.copyToClipboard(MessageDetail.this, text);
                } else if (list.get(position2)
                        .equals(getString(R.string.message_forward))) {
                    // Forwarding goes ahead only when appContext.shouldShowLock() is true;
                    // otherwise a limit message is shown.
                    if (appContext.shouldShowLock()) {
                        forwardMessage(position, model);
                        return;
                    }
                    showStatus(R.string.general_userInfolimit);
                } else if (list.get(position2).equals(
                        getString(R.string.message_delete))) {
                    deleteMessage(position, model);
                } else if (list.get(position2).equals(
                        getString(R.string.message_add_safe))) {
                    addToSafe(model);
                } else if (list.get(position2).equals(
                        getString(R.string.message_back))) {
                    recallMessage(model);
                } else if (list.get(position2).equals(
                        getString(R.string.message_cancel_burn))) {
                    cancelBurn(model);
                }
            }
        });
    }

    private void addToSafe(MessageBean model) {
        presenter.saveToSafeBox(model);
    }


    /**
     * Cancel-burn and recall differ only in the abort code sent to the presenter; both need
     * isLargeCacheEnabled and otherwise show the vip_tips_burn status.
     */
    private void cancelBurn(MessageBean model) {
        if (appContext.isLargeCacheEnabled()) {
            presenter.abortMessage(appContext, model,
                    EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.code);
        } else {
            showStatus(R.string.vip_tips_burn);
        }
    }

    private void recallMessage(MessageBean model) {
        if (appContext.isLargeCacheEnabled()) {
            presenter.abortMessage(appContext, model,
                    EnumType.ABOTRMESSAGE.ABORTMESSAGE.code);
        } else {
            showStatus(R.string.vip_tips_burn);
        }
    }

    /**
     * Removes one message and everything tied to it. Deleting at or before the play index shifts
     * it up: deleting row 2 while row 4 plays leaves playingPosition 3.
     */
    private void deleteMessage(int position, MessageBean model) {
        if (position <= MessageAdapter.playingPosition) {
            MessageAdapter.playingPosition--;
        }
        loadMoreWrapper.notifyItemRemoved(position);
        messages.remove(position);
        // The range runs to the wrapper's item count, so the footer is rebound along with the
        // shifted rows.
        loadMoreWrapper.notifyItemRangeChanged(position, loadMoreWrapper.getItemCount() - position);

        recyclerView.invalidateItemDecorations();
        // Also stops any pending send task and cancels and removes the message's countdown timer
        // from the shared Timer.timers map, so no callback fires for a deleted row.
        SendPersonManager.getInstance().stopTask(model.getUuid());
        if (Timer.timers.get(model.getUuid()) != null) {
            Timer.timers.get(model.getUuid()).cancel();
            Timer.timers.remove(model.getUuid());
        }

        UIHelper.deleteMessage(model, EnumType.CHATTYPE.PERSON);

        // When the last message is gone, a worker thread resets the chat's type to 0 in the store,
        // keyed by the deleted model's text, and refreshes the chat list.
        if (messages.size() <= 0) {
            ThreadPoolManager.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            MessageService.getInstance(appContext).setChatType(
                                    model.getText(), 0);
                            UIHelper.refreshChatList(appContext);
                        }
                    });
        }
    }

    private void forwardMessage(int position, MessageBean model) {
        // The model is the same object the list shows, so clearing its styled text also clears it
        // on the visible row.
        model.setStyledText((SpannableString) null);
        ArrayList<MessageBean> beanList = new ArrayList<>();
        beanList.add(model);
        ForwardActivity.forwardDefault(this, beanList);
    }

    @Override
    public void onResend(final ViewHolder holder, final int position, final MessageBean model) {
        showConfirmCancelDialog(this, this.getString(R.string.dialog_title),
                this.getString(R.string.message_error_send_tips), new IDialogCallBack() {
                    @Override
                    public void onResult(Object result) {

                        // The holder's current adapter position is read when the user confirms,
                        // not when the dialog opened. For a row at 3, swaps (3,2), (2,1) and (1,0)
                        // carry the failed message to index 0 while the others move down one,
                        // matching the single notifyItemMoved to 0.
                        int positions = holder.getAdapterPosition();
                        if (positions < 0) {
                            for (int i = positions; i < 0; i++) {
                                Collections.swap(messages, i, i + 1);
                            }
                        } else {
                            for (int i = positions; i > 0; i--) {
                                Collections.swap(messages, i, i - 1);
                            }
                        }
                        loadMoreWrapper.notifyItemMoved(positions, 0);

                        presenter.resendMessage(appContext, model);
                    }
                }, null);
    }

    @Override
    public void onMessageRevoked(MessageBean model) {
        refreshMessage(model);
    }

    /**
     * Shows only the cloud-tips toast and does not scroll.
     */
    @Override
    public void scrollToBottom() {
        showToast(this.getString(R.string.message_cloud_tips));
    }

    @Override
    public void onFileProgress(MessageBean model) {
        refreshMessage(model);
    }

    @Override
    public void showUnread(Integer unread) {
        if (unread > 99) {
            setTitle("(99+) " + friendName);
        } else if (unread > 0) {
            setTitle("(" + unread + ") " + friendName);
        }
    }

    @Override
    public void onFileDownloaded(MessageBean model) {
        refreshMessage(model);
    }

    @Override
    public void clearMessages() {
        showStatus(R.string.cloud_message_download_failed);
    }

    @Override
    public void onLinkClick(MessageBean model) {
        WebViewActivity.startWebView(this, model.getLinkUrl(),
                model.getLinkTitle());
    }

    @Override
    public void onVideoClick(final MessageBean model) {
        // A file path containing "http" means the video is not yet local, so it is downloaded
        // instead of played. On a mobile network with the lock off, the user confirms cellular use
        // first.
        if (model.getFilePath().contains("http")) {
            if (!appContext.isLockEnabled() && NetworkHelper.isMobileNetwork(this)) {
                showConfirmCancelDialog(this, null, getString(R.string.dialog_content_allow_cellular_data), new IDialogCallBack() {
                    @Override
                    public void onResult(Object result) {
                        presenter.downloadMessageFile(model);
                    }
                }, null);
            } else {
                presenter.downloadMessageFile(model);
            }
            return;
        }
        ShowVideoActivity.launch(this, model, EnumType.CHATTYPE.PERSON.code);
    }

    @Override
    public void onDownloadClick(final MessageBean model) {
        // Same cellular-data check as onVideoClick: confirm on mobile data when the lock is off,
        // otherwise download at once.
        if (!appContext.isLockEnabled() && NetworkHelper.isMobileNetwork(this)) {
            showConfirmCancelDialog(this, null, getString(R.string.dialog_content_allow_cellular_data), new IDialogCallBack() {
                @Override
                public void onResult(Object result) {
                    presenter.downloadMessageFile(model);
                }
            }, null);
        } else {
            presenter.downloadMessageFile(model);
        }
    }

    @Override
    public void onAddFriend(String friendId) {
        presenter.addFriend(friendId);
    }

    @Override
    public void onLocalFileClick(final MessageBean c) {
        final ArrayList<String> list = new ArrayList<>();
        list.add("打开文件");
        OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, list);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                dialog.dismiss();
                if (list.get(position2).equals("打开文件")) {
                    // Office and PDF names open the server file URL in a watermarked web view and
                    // also start decryptAndOpen in mode 1. Text and all other names download first
                    // when the path is still remote, or else open locally in mode 0.
                    if (!TextUtils.isEmpty(c.getFileName()) || !TextUtils.isEmpty(c.getUuid())) {
                        if (c.getFileName().endsWith("doc") || c.getFileName().endsWith("docx") || c.getFileName().endsWith("pptx") || c.getFileName().endsWith("ppt") || c.getFileName().endsWith("xlsx") || c.getFileName().endsWith("xls") || c.getFileName().endsWith("pdf")) {
                            WebViewActivity.startWebViewWithWater(MessageDetail.this, Urls.getInstance().getFileUrl(c.getUuid()), "打开文件", null, true, true);
                            presenter.decryptAndOpen(MessageDetail.this, c, 1);
                        } else if (c.getFileName().endsWith("txt")) {
                            if (c.getFilePath().contains("http")) {
                                presenter.downloadMessageFile(c);
                                return;
                            }
                            presenter.decryptAndOpen(MessageDetail.this, c, 0);
                        } else {
                            if (c.getFilePath().contains("http")) {
                                presenter.downloadMessageFile(c);
                                return;
                            }
                            presenter.decryptAndOpen(MessageDetail.this, c, 0);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCloudClick(final MessageBean c) {
        final ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.message_file_download));
        list.add(getString(R.string.message_cloud_receive));
        list.add(getString(R.string.message_cloud_refuse));
        OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, list);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                dialog.dismiss();
                if (list.get(position2).equals(getString(R.string.message_file_download))) {
                    // 下载
                    if (!appContext.isLockEnabled() && NetworkHelper.isMobileNetwork(MessageDetail.this)) {
                        showConfirmCancelDialog(MessageDetail.this, null, getString(R.string.dialog_content_allow_cellular_data), new IDialogCallBack() {
                            @Override
                            public void onResult(Object result) {
                                presenter.downloadMessageFile(c);
                            }
                        }, null);
                    } else {
                        presenter.downloadMessageFile(c);
                    }
                } else if (list.get(position2).equals(getString(R.string.message_cloud_receive))) {
                    // 接收
                    presenter.acceptCloudFile(c, EnumType.CloudAcceptType.ACCEPT.code);
                } else if (list.get(position2).equals(getString(R.string.message_cloud_refuse))) {
                    presenter.acceptCloudFile(c, EnumType.CloudAcceptType.REFUSE.code);
                }
            }
        });
    }

    @Override
    public void onCloudLongClick(MessageBean bean) {
        if (bean.isHidden()) {
            if (bean.getSendStatus().equals(EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.code)) {
                showToast(getString(R.string.message_cloud_tips));
                return;
            }
            presenter.decryptMessageFile(this, bean);
            return;
        }
        presenter.openCloudFile(this, bean);
    }

    @Override
    public void onCloudItemClick(final int position, final MessageBean model) {
        // The menu offers delete and add-to-safe; taps are matched by text against these entries.
        final ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.message_delete));
        list.add(getString(R.string.message_add_safe));
        OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, list);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position2, long id) {
                dialog.dismiss();
                if (list.get(position2).equals(getString(R.string.message_delete))) {
                    deleteMessage(position, model);
                } else if (list.get(position2).equals(getString(R.string.message_cloud_receive))) {
                    // 接收
                    presenter.openCloudFile(MessageDetail.this, model);
                } else if (list.get(position2).equals(
                        getString(R.string.message_add_safe))) {
                    presenter.saveToSafeBox(model);
                }
            }
        });
    }

    // endregion

    // region 广播

    private void registerReceivers() {
        // Two channels. In-process "action_new_notify" broadcasts reload notices, and a
        // context-registered receiver takes refresh, status, abort, key-reset and tab-reset
        // actions at the highest priority.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        messageReceiver = new MessageLocalReceiver();
        IntentFilter intentFilterImage = new IntentFilter();
        intentFilterImage.addAction("action_new_notify");
        localBroadcastManager.registerReceiver(messageReceiver, intentFilterImage);

        newDataReceiver = new NewDataReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UIConfig.messageDetailsRefreshAction);
        intentFilter.addAction(UIConfig.resetMessageDetailsSendStatusAction);
        intentFilter.addAction(UIConfig.messageDetailAbortRefreshAction);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(UIConfig.resetPublicKeyMessageDetailAction);
        intentFilter.addAction(UIConfig.resetMessageTabAction);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // the actions are the app's own: other apps may not send them
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(newDataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(newDataReceiver, intentFilter);
        }
    }

    @Override
    public void onVoipCall(final MessageBean bean) {
        // Calls need isLargeCacheEnabled. An unread call record is marked read in the store on a
        // worker thread and in memory after the call starts, then its row is rebound.
        if (!appContext.isLargeCacheEnabled()) {
            showStatus(R.string.vip_tips_burn);
            return;
        }

        if (bean.getReadStatus() == EnumType.ReadStatus.NOT_READ.code) {
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    MessageService.getInstance(appContext).setMessageStatus(bean.getUuid(),
                            EnumType.ReadStatus.HAS_READ_SUCCESS.code);
                }
            });
        }

        // VOIP_VIDEO records start a video call; any other type starts a voice call.
        startVoip(bean.getMessageType().equals(EnumType.MessageType.VOIP_VIDEO.code));

        bean.setReadStatus(EnumType.ReadStatus.HAS_READ_SUCCESS.code);
        refreshMessage(bean);
    }

    @Override
    public void onSpeakerStateChanged(boolean usingSpeaker) {
        // Only a switch away from the speaker while a clip is active replays playingPath through a
        // new player, with the same completion cleanup as startVoice; switching to the speaker
        // does nothing here.
        if (!usingSpeaker && !TextUtils.isEmpty(playingPath)) {
            new RecoderPlayer().play(playingPath);
            RecoderPlayer.setOnCompletionListener(mp -> {
                RecoderPlayer.release();
                playingPath = null;
                int lastPlayPos = MessageAdapter.playingPosition;
                MessageAdapter.playingPosition = -1;
                loadMoreWrapper.notifyItemChanged(lastPlayPos);
                if (audioManager != null) {
                    audioManager.unregister();
                }
            });
        }
    }

    @Override
    public void onPersonAvatarClick(long friendId) {
        FriendDetailActivity.startDetail(this, friendId);
    }

    @Override
    public void onLocationClick(double latitude, double longitude, String address, String title) {
        // The target screen takes longitude before latitude, so the order is swapped from this
        // callback's parameters.
        ShowAddressActivity.start(this, longitude, latitude, address, title);
    }

    private class MessageLocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reloads only in notice mode (friendId -1); see reloadSystemNotices.
            if ("action_new_notify".equals(action)) {
                reloadSystemNotices();
            }
        }
    }

    private class NewDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UIConfig.messageDetailsRefreshAction.equals(action)) {
                // "hasMe" defaults to false and is forwarded with the refresh flag set, so the
                // presenter reloads against the current list.
                boolean hasMe = intent.getBooleanExtra("hasMe", false);
                presenter.updateMessageList(messages, friendId, chatId, true, false, hasMe);
            } else if (UIConfig.resetMessageTabAction.equals(action)) {
                presenter.loadUnreadCount(appContext, chatId);
            } else if (UIConfig.resetMessageDetailsSendStatusAction.equals(action)) {
                // The status update runs only when all three extras are present; otherwise the
                // broadcast is ignored.
                if (intent.hasExtra("messageId") && intent.hasExtra("sendStatus") && intent.hasExtra("destroyTime")) {
                    String messageID = intent.getStringExtra("messageId");
                    String sendStatus = intent.getStringExtra("sendStatus");
                    long destroyTime = intent.getLongExtra("destroyTime", 0);
                    updateReadStatus(messageID, sendStatus, destroyTime);
                }
            } else if (UIConfig.messageDetailAbortRefreshAction.equals(action)) {
                final String messageId = intent.getStringExtra("messageId");
                int type = intent.getIntExtra("type", 0);
                // An abort type of ABORTMESSAGE marks the row recalled; ABOTRMESSAGELIVING clears
                // its burn state. Any other type, including the default 0, is ignored.
                if (type == EnumType.ABOTRMESSAGE.ABORTMESSAGE.code) {
                    markBurnAborted(messageId);
                } else if (type == EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.code) {
                    resetBurnMessage(messageId);
                }
            } else if (UIConfig.resetPublicKeyMessageDetailAction.equals(action)) {
                // A key reset reopens the chat through the presenter without reloading messages.
                presenter.openChat(friendId, chatId);
            }
        }
    }

    // endregion

    // region 私有辅助方法

    private void reloadSystemNotices() {
        if (friendId == -1) {
            presenter.loadSystemNotices();
        }
    }

    /**
     * Clears a message's burn state (width 0, duration -1, voice length -1) and rebinds it. Unless
     * it is already decrypted or is a video or local file, it is then queued for decryption.
     */
    private void resetBurnMessage(String messageId) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(messageId)) {
                messages.get(i).setWidth(0);
                messages.get(i).setDuration(-1);
                messages.get(i).setVoiceLength(-1);
                index = i;
                break;
            }
        }
        if (index >= 0) {
            MessageBean bean = messages.get(index);
            loadMoreWrapper.notifyItemChanged(index);
            if (bean.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.code) {
                return;
            }

            if (!(bean.getMessageType().equals(EnumType.MessageType.VIDEO.code) || bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code))) {
                DecryptManager.getInstance(appContext).submitMessage(bean);
            }
        }
    }

    /**
     * Marks matching rows as aborted. The loop stops early only after a video match, where it also
     * stops the player, so for other types it keeps scanning and index ends on the last match.
     */
    private void markBurnAborted(String messageId) {
        int index = -1;
        for (int i = 0, size = messages.size(); i < size; i++) {
            if (messages.get(i).getUuid().equals(messageId)) {
                messages.get(i).setSendStatus(EnumType.SendStatus.ABOTRMESSAGE.code);
                index = i;
                if (messages.get(i).getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
                    RecoderPlayer.stop();
                    break;
                }
            }
        }
        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index);
        }
    }

    /**
     * Uses the fragment's simple class name as its tag. The first call adds it to resId; later
     * calls find it by tag, call its onResume directly and show it.
     */
    public void showFragment(int resId, BaseFragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String tag = fragment.getClass().getSimpleName();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentTransaction.add(resId, fragment, tag);
        } else {
            fragment.onResume();
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so it gets the same fragment and notification handling,
        // and super still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The input fragment consumes back first, for example while a panel is open. Only when it
        // declines are resources released. A screen entered from a notification then opens
        // MainActivity before finishing, so the user does not leave the app.
        if (chatFragment != null) {
            if (!chatFragment.handleBackPressed()) {
                // 释放资源
                releaseResources();
                if (EnumType.EntryMessageType.FROM_NOTIFICATION.code == entryType) {
                    MainActivity.start(this);
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            releaseResources();
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback stops and the chat preview is saved each time the screen leaves the foreground,
        // not only when it closes.
        stopVoice();

        saveChatSession();
    }

    private void releaseResources() {
        // Cancels and clears every countdown timer in the shared static map, so it affects all
        // messages, not just those in this chat. Then it releases DecryptManager and detaches the
        // presenter's view.
        for (Map.Entry<String, CountDownTimer> entry : Timer.timers.entrySet()) {
            entry.getValue().cancel();
        }
        if (Timer.timers != null) {
            Timer.timers.clear();
        }
        DecryptManager.getInstance(appContext).release();
        presenter.detachView();
    }

    @Override
    protected void onDestroy() {
        // Both receivers are removed before super.onDestroy, and the audio listener is dropped in
        // case playback was still registered.
        unregisterReceiver(newDataReceiver);

        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(messageReceiver);
        }
        if (audioManager != null) {
            audioManager.unregister();
        }

        super.onDestroy();
    }

    /**
     * 保存Chat
     */
    public void saveChatSession() {
        // Runs on a worker thread. It builds a preview from the newest message that was not
        // recalled, fills in the unread count from the store and saves it, then refreshes the chat
        // list. Any exception is only logged.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (messages != null
                            && messages.size() > 0) {
                        Chat chat = new Chat();
                        for (int i = 0; i <= messages.size() - 1; i++) {
                            MessageBean message = messages.get(i);

                            //已经撤回预览就不保存了
                            if (message.getSendStatus().equals(
                                    EnumType.SendStatus.ABOTRMESSAGE.code)) {
                                continue;
                            }

                            // The hidden and visible branches differ only in swapping fromId and
                            // toId between createTime and modifyTime; both take the sequence from
                            // the newest message at index 0.
                            if (message.isHidden()) {
                                chat.setContent(message.getText());
                                chat.setTime(appContext.getUserId());
                                chat.setCreateTime(message.getFromId());
                                chat.setModifyTime(message.getToId());
                                chat.setFileName(message.getUuid());
                                chat.setType(message.getMessageType());
                                chat.setChatType(EnumType.CHATTYPE.PERSON.code);
                                chat.setExtraData(message.getRemark());
                                chat.setSequence(messages.get(0).getSeqNo());
                            } else {
                                chat.setContent(message.getText());
                                chat.setTime(appContext.getUserId());
                                chat.setCreateTime(message.getToId());
                                chat.setModifyTime(message.getFromId());
                                chat.setFileName(message.getUuid());
                                chat.setType(message.getMessageType());
                                chat.setChatType(EnumType.CHATTYPE.PERSON.code);
                                chat.setExtraData(message.getRemark());
                                chat.setSequence(messages.get(0).getSeqNo());
                            }
                            // Stops after the first message that was not recalled, so the preview
                            // always comes from the newest usable one.
                            break;
                        }
                        // 更新session 设置未读,然后存到chat表以便主页恢复预览
                        chat.setUnreadCount(MessageService.getInstance(appContext)
                                .countMessages(appContext.getUserId(), chat.getContent(), EnumType.ReadStatus.NOT_READ.code));
                        MessageService.getInstance(appContext).saveChat(chat);

                        UIHelper.refreshChatList(appContext);
                    }
                } catch (Exception exception) {
                    Logger.d((Object) ("聊天界面退出时更新Chat界面出错" + exception));
                }
            }
        });
    }

    @Override
    public void showStatus(int id) {
        Toast toast = Toast.makeText(this, getString(id), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first switch handles codes whose results carry picked content and may run on any
        // result code. 10001 returns early, and for the others only the second switch below
        // requires RESULT_OK.
        switch (requestCode) {
            case 10001:
                if (resultCode == RESULT_OK && pendingMessage != null) {
                    ShowBurnMsgActivity.start2(this, pendingMessage);
                } else if (resultCode == RESULT_CANCELED) {
                    showStatus(R.string.chat_message_decrypt_failed);
                }
                return;
            case 2000:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> list = data.getStringArrayListExtra("outputList");
                    sendLocalFiles(list);
                }
                break;
            case 66:
                if (data == null) {
                    return;
                }
                ArrayList<String> pathList = data.getStringArrayListExtra("outputList");
                sendFiles(pathList);
                break;
            case 257:
                // Request 257 uses custom result codes: 513 sends the "file" extra as a picture
                // and 514 sends it as a video.
                if (resultCode == 513) {
                    String photoPath = data.getStringExtra("file");

                    sendPicture(photoPath);
                } else if (resultCode == 514) {
                    String videoPath = data.getStringExtra("file");
                    sendVideo(videoPath);
                }
                break;
            case 3232:
                if (data != null && data.hasExtra("addressInfo")) {
                    SearchAddressInfo addressInfo = data.getParcelableExtra("addressInfo");
                    if (addressInfo != null) {
                        sendLocation(addressInfo);
                    }
                }
                break;
            default:
                break;
        }

        if (resultCode != RESULT_OK) {
            return;
        }
        int index = -1;
        switch (requestCode) {
            // 2002 replaces the row and updates the stored message. 2008 replaces it, rebinds it
            // and posts a full refresh. 2004 copies only read status and width, and falls back to
            // a full refresh when the uuid is not found.
            case 2002: {
                MessageBean bean = (MessageBean) data.getSerializableExtra("message");
                refreshMessage(bean);
                UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
                break;
            }
            case 2008: {
                MessageBean message = (MessageBean) data.getSerializableExtra("message");
                for (int i = 0, size = messages.size(); i < size; i++) {
                    MessageBean bean = messages.get(i);
                    if (message.getUuid().equals(bean.getUuid())) {
                        messages.set(i, message);
                        index = i;
                        break;
                    }
                }

                if (index >= 0) {
                    loadMoreWrapper.notifyItemChanged(index);
                    // The posted full refresh runs after the current frame, after the single-row
                    // change has been applied.
                    recyclerView.post(() -> loadMoreWrapper.notifyDataSetChanged());
                    recyclerView.smoothScrollToPosition(index);
                }
                break;
            }
            case 2004: {
                MessageBean message = (MessageBean) data.getSerializableExtra("message");
                for (int i = 0, size = messages.size(); i < size; i++) {
                    MessageBean bean = messages.get(i);
                    if (message.getUuid().equals(bean.getUuid())) {
                        messages.get(i).setReadStatus(message.getReadStatus());
                        messages.get(i).setWidth(message.getWidth());
                        index = i;
                        break;
                    }
                }

                if (index < 0) {
                    loadMoreWrapper.notifyDataSetChanged();
                } else {
                    loadMoreWrapper.notifyItemChanged(index);
                }

                break;
            }
        }

    }

    private void sendLocation(SearchAddressInfo addressInfo) {
        // Location is serialized as a Gson object with longitude, latitude, address and title. It
        // is sent with burn time -1 instead of burnTime, plus the current screenWidth and
        // screenHeight values.
        JsonObject param = new JsonObject();
        param.addProperty("longitude", addressInfo.point.getLongitude());
        param.addProperty("latitude", addressInfo.point.getLatitude());
        param.addProperty("address", addressInfo.address);
        param.addProperty("title", addressInfo.title);
        presenter.sendMessage(appContext, param.toString(), 0, screenWidth, screenHeight,
                EnumType.MessageType.LOCATION.code, -1, null);
    }

    private void sendPicture(String photoPath) {
        // getImageSize returns width and height, which are sent as the picture's dimensions.
        int[] size = ImageUtils.getImageSize(photoPath);
        screenWidth = size[0];
        screenHeight = size[1];
        presenter.sendMessage(appContext, photoPath, 0, screenWidth, screenHeight,
                EnumType.MessageType.PICTURE.code, burnTime, null);
    }

    private void sendFiles(ArrayList<String> pathList) {
        // The picker list is reversed in place before sending, and the caller's list changes too.
        // Files ending in ".mp4" go out as videos and all others as pictures.
        Collections.reverse(pathList);
        for (String path : pathList) {
            if (path.endsWith(".mp4")) {
                // The first video over AppContext.getCacheLimit() shows an error and stops the
                // loop, so files already sent stay sent and the rest are skipped. The toast shows
                // UserConfig.maxCloudFileSizeBytes as the limit.
                if ((new File(path).length()) > AppContext.getCacheLimit()) {
                    showToast(getString(R.string.error_single_file_oversize,
                            FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)));
                    return;
                }
                presenter.sendMessage(appContext, path, 0, 0, 0,
                        EnumType.MessageType.VIDEO.code, burnTime, null);
            } else {
                int[] size = ImageUtils.getImageSize(path);
                screenWidth = size[0];
                screenHeight = size[1];
                presenter.sendMessage(appContext, path, 0, screenWidth, screenHeight,
                        EnumType.MessageType.PICTURE.code, burnTime, null);
            }
        }
    }

    private void sendVideo(String videoPath) {
        presenter.sendMessage(appContext, videoPath, 0, 0, 0,
                EnumType.MessageType.VIDEO.code, burnTime, null);
    }

    private void sendLocalFiles(ArrayList<String> list) {
        // Each path becomes its own LOCAL_FILE message with the current burn time.
        for (String path : list) {
            presenter.sendMessage(appContext, path, 0, 0, 0,
                    EnumType.MessageType.LOCAL_FILE.code, burnTime, null);
        }
    }

    /**
     * 点击语音通话
     */
    public void startVoip(final boolean isVideo) {
        // Needs a network, then shows progress while the worker thread makes a 40-character random
        // key, encrypts it with the text fetched for friendId, and posts it with toID.
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showStatus(R.string.app_error_http_time_out);
            return;
        }

        showProgress(R.string.voip);

        Observable.create((Observable.OnSubscribe<Object>) subscriber -> {
            try {
                // 随机密钥
                String mRandomKey = GenerateRandomUtils.generateRandomString(40);
                String mPublicKey = MessageService.getInstance(AppContext.getInstance())
                        .getBusinessText(AppContext.getInstance().getUserId(), friendId);
                String mEncryptedKey = EncDecUtil.encrypt(mRandomKey, mPublicKey);
                String mUrl = Urls.getInstance().getSendMasterKeyUrl();
                HttpParams params = new HttpParams();
                params.put("toID", friendId, new boolean[0]);
                params.put("key", mEncryptedKey, new boolean[0]);
                String result = OkGoUtils.postRequestSync(mUrl, params);
                JSONObject json = new JSONObject(result);
                String errCode = json.getString("errCode");
                // errCode "0" emits the key to the main thread. Any other code is raised as an
                // error carrying errMessage, which, like any exception, ends up as a toast after
                // the progress is hidden.
                if (errCode.equals("0")) {
                    subscriber.onNext(mRandomKey);
                } else {
                    String sRet = json.getString("errMessage");
                    subscriber.onError(new Throwable(sRet));
                }
            } catch (Exception e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {

            @Override
            public void onNext(Object mRandomKey) {
                onKeyReady((String) mRandomKey);
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                showToast("" + e.getMessage());
            }

            @Override
            public void onCompleted() {
            }

            // Hides the progress and starts the call through VoipUtil with the friend id as a
            // string and the video flag.
            public void onKeyReady(String mRandomKey) {
                hideProgress();
                VoipUtil.startCall(MessageDetail.this, String.valueOf(friendId), isVideo);
            }

        });
    }

    /* 根据isVideo参数，开启音频或视频通话窗口 */
    public void startVideoCall(final boolean isVideo) {
        // Unlike startVoip, this path does no key exchange and starts the WebRTC call at once
        // after the network check.
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showStatus(R.string.app_error_http_time_out);
            return;
        }

        WebrtcUtil.startOutgoingCall(this, String.valueOf(friendId), isVideo);
    }

    // endregion

}
