/*
 * Runs the chat screen for one group. It keeps the group's messages in a shared list, with the
 * newest message at index 0, shown in a reversed RecyclerView. MessageGroupPresenterImpl loads and
 * sends messages and reports back through the MessageGroupDetailView methods, which change that
 * list and notify the load-more wrapper. The embedded MessageFragment1 input panel reports user
 * actions through onCallback, and each view id there becomes a composeAndSend call or a panel
 * change. The row playing voice is stored in the static MessageGroupAdapter.currentVoicePosition,
 * which inserts at index 0 and row removals shift so it keeps pointing at the same message. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, applies refreshes,
 * recalls, burns, notice deletions, member renames and leaving the group.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsanor.gpslib.ShowAddressActivity;
import com.dalsanor.gpslib.bean.SearchAddressInfo;
import com.google.gson.JsonObject;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.adapter.MessageGroupAdapter;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.fragment.MessageFragment1;
import com.dortarex.mixin.app.message.listener.OnAfficheClickListener;
import com.dortarex.mixin.app.message.listener.OnContentClick;
import com.dortarex.mixin.app.message.listener.OnDownLoadListener;
import com.dortarex.mixin.app.message.listener.OnErrorSend;
import com.dortarex.mixin.app.message.listener.OnGroupFileListener;
import com.dortarex.mixin.app.message.listener.OnImageClickListener;
import com.dortarex.mixin.app.message.listener.OnLinkClickListener;
import com.dortarex.mixin.app.message.listener.OnLocalFileClickListener;
import com.dortarex.mixin.app.message.listener.OnLocationClickListener;
import com.dortarex.mixin.app.message.listener.OnVideoClickListener;
import com.dortarex.mixin.app.message.listener.OnVoiceClick;
import com.dortarex.mixin.app.message.presenter.MessageGroupPresenterImpl;
import com.dortarex.mixin.app.message.utils.DecryptGroupManager;
import com.dortarex.mixin.app.message.utils.MsgFileUtil;
import com.dortarex.mixin.app.message.utils.SendGroupManager;
import com.dortarex.mixin.app.message.utils.Timer;
import com.dortarex.mixin.app.message.view.MessageGroupDetailView;
import com.dortarex.mixin.app.message.widget.RecoderPlayer;
import com.dortarex.mixin.app.user.activity.WebViewActivity;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.base.BaseFragmentCallback;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.wrapper.LoadMoreWrapper;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.config.UserConfig;
import com.dortarex.mixin.utils.AudioModeManger;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.ImageUtils;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.StatusBarCompat;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.widget.OptionCenterDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the presenter's view contract and every adapter click listener, so each row callback
 * from MessageGroupAdapter arrives in this activity.
 */
public class MessageGroupDetail extends BaseActivity implements View.OnClickListener, OnAfficheClickListener,
        OnContentClick, OnDownLoadListener, OnErrorSend, OnGroupFileListener, OnImageClickListener, OnLinkClickListener,
        OnLocalFileClickListener, OnLocationClickListener, OnVideoClickListener, OnVoiceClick,
        MessageGroupDetailView, BaseFragmentCallback, AudioModeManger.onSpeakerListener {

    private RecyclerView recyclerView;
    private MessageGroupAdapter adapter;
    /**
     * All change notifications go through this wrapper rather than the inner adapter. Rows below
     * messages.size() match list indexes, and the load-more row follows them until
     * setLoadMoreView(0) turns it off.
     */
    private LoadMoreWrapper loadMoreWrapper;
    private LinearLayoutManager layoutManager;
    /**
     * Backing list shared with MessageGroupAdapter and passed to the presenter's loadMessages.
     * Index 0 is the newest message and is drawn at the bottom. New messages are inserted at 0 and
     * older pages are appended at the end.
     */
    private List<MessageBean> messages = new ArrayList<>();
    /**
     * Input panel fragment, created in initData and attached with addFragment; its actions come
     * back through onCallback.
     */
    private MessageFragment1 messageFragment;
    /**
     * Created first in initData; requestData, the listeners and every send path depend on it.
     */
    private MessageGroupPresenterImpl presenter;
    private ImageView groupDetailIcon;
    private RelativeLayout moreLayout;
    private TextView moreText;

    // 群名称
    private String groupName;
    // 群头像
    private String groupIcon;
    /**
     * Null until registerReceivers runs, which is why onDestroy checks it before unregistering.
     */
    private NewDataReceiver dataReceiver = null;

    // 是否是群主
    private boolean isGroupOwner;

    /**
     * When this equals FROM_NOTIFICATION, onBackPressed opens MainActivity instead of returning to
     * the previous screen.
     */
    private int entryType = EnumType.EntryMessageType.DEFAULT.code;
    /**
     * Stays 0 when the intent has no groupId extra, and every load and send then uses group 0.
     */
    long groupId = 0;

    /**
     * Set only by startWithChatId. When it is non-empty, showMessages looks up a group notice and
     * appendMessages calls isChatExist.
     */
    private String chatId;

    /**
     * Replaced by the message_at_add callback and passed with every composeAndSend; it starts
     * empty and is never reset after a send.
     */
    private String atContent = "";

    /**
     * Default -1 until the message_livetime callback sets it. It goes with every send except
     * sendLocation, which always passes -1.
     */
    private long liveTime = -1;

    // 播放声音
    private AudioModeManger audioModeManager;

    /**
     * Path of the voice clip now playing. The completion listeners clear it, and
     * onSpeakerStateChanged replays it only while it is non-empty.
     */
    private String playingPath;

    /**
     * Start as the screen's pixel size from initData and are overwritten by each picture's
     * measured size. Video sends reuse whatever values are left, so a video sent after a picture
     * carries that picture's dimensions.
     */
    protected int mediaWidth;
    protected int mediaHeight;

    /**
     * Static handle set to this instance at the end of onCreate.
     */
    public static Activity currentActivity;

    /**
     * Opens the screen without a chatId, so showMessages skips the notice lookup. From an Activity
     * only CLEAR_TOP is set. Other contexts also need NEW_TASK, because Android requires a new
     * task when starting an activity from a non-activity context.
     */
    public static void startWithGroupId(Context context, long groupId, String groupName, int type) {
        Intent intent = new Intent(context, MessageGroupDetail.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("entryType", type);

        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        context.startActivity(intent);
    }

    /**
     * Same launch path as startWithGroupId, plus the chatId extra that enables the notice dialog
     * in showMessages.
     */
    public static void startWithChatId(Context context, String chatId, long groupId, String groupName, int type) {
        Intent intent = new Intent(context, MessageGroupDetail.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("entryType", type);
        intent.putExtra("chatId", chatId);

        if (context instanceof Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        context.startActivity(intent);
    }

    /**
     * The order matters. initViews must run before initData, which hands recyclerView to the
     * fragment and the adapter. requestData needs the presenter built in initData, and
     * initListeners needs the adapter and wrapper. audioModeManager is created last and is first
     * used when a voice row is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_message_detail);

        StatusBarCompat.setStatusBarTranslucent(this);
        initViews();
        initData();
        requestData();
        initListeners();
        registerReceivers();

        if (audioModeManager == null) {
            audioModeManager = new AudioModeManger();
        }
        currentActivity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only looks up views and installs the toolbar as the action bar; setTitle calls later depend
     * on that.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        groupDetailIcon = findViewById(R.id.iv_message_group_detail);
        recyclerView = findViewById(R.id.recyc_msglist);
        moreText = findViewById(R.id.tv_message_more);
        moreLayout = findViewById(R.id.rl_message_more);
    }

    private void initData() {
        presenter = new MessageGroupPresenterImpl(this);
        Intent intent = getIntent();

        // Each extra is read only when present, so missing values keep their field defaults:
        // groupId 0, entryType DEFAULT, a null name and a null chatId.
        if (intent.hasExtra("groupId")) {
            groupId = getIntent().getExtras().getLong("groupId");
        }

        if (intent.hasExtra("groupName")) {
            groupName = getIntent().getExtras().getString("groupName");
        }

        if (intent.hasExtra("entryType")) {
            entryType = getIntent().getExtras().getInt("entryType");
        }

        if (intent.hasExtra("chatId")) {
            chatId = getIntent().getExtras().getString("chatId");
        }

        if (groupName != null) {
            setTitle(groupName);
        }

        // The fragment receives type 2 and the group id under the key friendId; it gets the
        // recycler view before being attached.
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putLong("friendId", groupId);
        messageFragment = (MessageFragment1) MessageFragment1.newFragment(MessageFragment1.class, bundle);
        messageFragment.setRecyclerView(recyclerView);
        addFragment(R.id.fl_message_emotion, messageFragment);

        adapter = new MessageGroupAdapter(this, messages);
        layoutManager = new LinearLayoutManager(this);
        // reverseLayout draws index 0 at the bottom and stackFromEnd anchors content there, so a
        // short chat sits at the bottom and scrolling to position 0 means scrolling to the newest
        // message.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // 去闪动
        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Turning off change animations and setting every duration to zero makes each
        // notifyItemChanged redraw at once; progress and status updates arrive often.
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setAddDuration(0);
        itemAnimator.setChangeDuration(0);
        itemAnimator.setMoveDuration(0);
        itemAnimator.setRemoveDuration(0);
        recyclerView.setItemAnimator(itemAnimator);
        // The wrapper, not the adapter, is set on the RecyclerView, so every later notify call
        // must go through loadMoreWrapper.
        loadMoreWrapper = new LoadMoreWrapper(adapter);
        loadMoreWrapper.setLoadMoreView(R.layout.widget_load_more);
        recyclerView.setAdapter(loadMoreWrapper);
        adapter.setRecyclerView(recyclerView);
        // The screen size becomes the default media size for sends that never measure a file.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mediaWidth = dm.widthPixels;
        mediaHeight = dm.heightPixels;
    }

    private void initListeners() {
        groupDetailIcon.setOnClickListener(this);
        adapter.setErrorSendListener(this);
        adapter.setContentClickListener(this);
        adapter.setVoiceClickListener(this);
        adapter.setImageClickListener(this);
        adapter.setLinkClickListener(this);
        adapter.setVideoClickListener(this);
        adapter.setDownLoadListener(this);
        adapter.setLocalFileClickListener(this);
        adapter.setGroupFileListener(this);
        adapter.setAfficheClickListener(this);
        adapter.setLocationClickListener(this);

        // Tapping the unread banner scrolls to messages.size() - 1, the oldest loaded message at
        // the top. showLoading then hides the banner, and a pool thread marks the group's messages
        // with the HAS_READ_FAILED read status.
        moreLayout.setOnClickListener(v -> {
            recyclerView.smoothScrollToPosition(messages.size() - 1);
            showLoading();
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    // Builds the key by hand as userId_groupId; the receiver's
                    // resetMessageTabAction branch uses the same form, while requestData uses
                    // Chat.buildKey.
                    MessageService.getInstance(appContext).updateGroupMessageTime(appContext.getUserId() + "_" + groupId,
                            EnumType.ReadStatus.HAS_READ_FAILED.code, appContext.getUserId());
                }
            });
        });

        // Each load-more request waits 800 ms on a new main-thread Handler and then asks for older
        // messages. It differs from the first load in requestData only in the second flag.
        loadMoreWrapper.setOnLoadMoreListener(() -> new Handler().postDelayed(() -> {
            if (presenter != null) {
                presenter.loadMessages(appContext, messages, groupId, false, true, false);
            }
        }, 800L));
    }

    /**
     * Loads group info, syncs members, sets the chat id, loads the first page of messages and
     * counts unread. The results come back through the view methods below.
     */
    private void requestData() {
        presenter.loadGroup(groupId);
        presenter.syncGroupMembers(groupId);
        presenter.setChatId(groupId);
        presenter.loadMessages(appContext, messages, groupId, false, false, false);
        presenter.loadMessageCount(appContext, Chat.buildKey(appContext.getUserId(), groupId));
    }

    /**
     * A null group is ignored. Otherwise the avatar, owner flag and name are cached and the title
     * is replaced with the server's group name.
     */
    @Override
    public void showGroup(FriendCircleGroup group) {
        if (group != null) {
            groupIcon = group.getGroupAvatar();
            isGroupOwner = group.getCreateUserId() == appContext.getUserId();
            groupName = group.getGroupName();
            setTitle(group.getGroupName());
        }
    }

    /**
     * The banner slides in from one full width to the right over 500 ms, but only when it is
     * hidden. The text is updated on every call, so a second count of 12 replaces an earlier 5
     * without another animation.
     */
    @Override
    public void setUnreadCount(int count) {
        if (!moreLayout.isShown()) {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(500);
            moreLayout.startAnimation(anim);

            moreLayout.setVisibility(View.VISIBLE);
        }
        moreText.setText(getString(R.string.message_more_count, count));
    }

    /**
     * Hides the unread banner: when it is showing, it slides right by its own width over 500 ms
     * and is set to GONE. The banner click calls this before marking the group read.
     */
    @Override
    public void showLoading() {
        if (moreLayout.isShown()) {
            TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            anim.setDuration(500);
            moreLayout.startAnimation(anim);
            moreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the first page. Fewer than UIConfig.smallPadding messages means there are no older
     * pages, so the load-more row is turned off before the list grows.
     */
    @Override
    public void showMessages(List<MessageBean> messageBeanList) {
        if (messageBeanList.size() < UIConfig.smallPadding) {
            loadMoreWrapper.setLoadMoreView(0);
        }
        messages.addAll(messageBeanList);
        loadMoreWrapper.notifyDataSetChanged();
        // Scrolls at once and again smoothly after 500 ms, so the newest message is reached even
        // if the first scroll ran before layout finished.
        recyclerView.scrollToPosition(0);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(0);
            }
        }, 500);
        // The unread badge and resumed downloads are worked out from the whole list after the
        // first page is added.
        presenter.updateUnreadBadge(messages);
        presenter.resumeDownloads(messages);

        if (!TextUtils.isEmpty(chatId)) {
            FriendCircleAffiche affiche = MessageService.getInstance(appContext).getAffiche(chatId, groupId);
            if (affiche != null) {
                // A notice written by the current user opens no dialog. For anyone else,
                // confirming the dialog opens AfficheDetailActivity in read-only mode for that
                // notice id.
                final boolean canEdit = affiche.getAccountId() == appContext.getUserId();
                if (!canEdit) {
                    showDetailsDialog(this, getString(R.string.affiche), affiche.getTitle(), "", new IDialogCallBack() {
                        @Override
                        public void onResult(Object object) {
                            AfficheDetailActivity.start(MessageGroupDetail.this, groupId, canEdit, affiche.getId());
                        }
                    }, null);
                }
                MessageService.getInstance(appContext).isChatExist(chatId);
            }
        }

        // Runs on a pool thread; it sets the chat's state to 0 for this group key and then
        // refreshes the chat list.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                MessageService.getInstance(appContext).setChatState(Chat.buildKey(appContext.getUserId(), groupId), 0, EnumType.CHATTYPE.GROUP.code);
                UIHelper.refreshChatList(appContext);
            }
        });
    }

    /**
     * Older messages are appended after the current ones. There are three cases by page size. An
     * empty page removes the load-more row at the old size. A short page adds rows and then
     * removes the row that follows them. A full page keeps the row and resumes downloads.
     */
    @Override
    public void prependMessages(List<MessageBean> messageBeanList) {
        int before = messages.size();
        int size = messageBeanList.size();
        if (size == 0) {
            loadMoreWrapper.setLoadMoreView(0);
            loadMoreWrapper.notifyItemRemoved(before);
        } else if (size < UIConfig.smallPadding) {
            messages.addAll(messageBeanList);
            loadMoreWrapper.notifyItemRangeChanged(before, size);
            loadMoreWrapper.setLoadMoreView(0);
            loadMoreWrapper.notifyItemRemoved(messages.size());
        } else {
            messages.addAll(messageBeanList);
            loadMoreWrapper.notifyItemRangeChanged(before, size);
            presenter.resumeDownloads(messages);
        }
    }

    /**
     * New messages go in at index 0. The playing voice row moves down by the count, so a clip at
     * row 3 becomes row 5 when 2 messages arrive. Every row after the inserted block is then
     * rebound.
     */
    @Override
    public void appendMessages(List<MessageBean> messageList) {

        int len = messageList.size();
        if (MessageGroupAdapter.currentVoicePosition != -1) {
            MessageGroupAdapter.currentVoicePosition = MessageGroupAdapter.currentVoicePosition + len;
        }
        loadMoreWrapper.notifyItemRangeInserted(0, len);
        messages.addAll(0, messageList);
        loadMoreWrapper.notifyItemRangeChanged(len, messages.size() - len);

        if (!TextUtils.isEmpty(chatId)) {
            MessageService.getInstance(appContext).isChatExist(chatId);
        }

        // Scrolls to the newest message only if index 0 or 1 is the first fully visible row, so a
        // user reading older history is not pulled down.
        if (layoutManager.findFirstCompletelyVisibleItemPosition() < 2) {
            recyclerView.scrollToPosition(0);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 500);
        }
    }

    /**
     * The title shows the count capped at 99+: 150 gives "(99+) name" and 7 gives "(7) name". Zero
     * or less leaves the title unchanged, so an earlier count stays on screen.
     */
    @Override
    public void showUnread(Integer unread) {
        if (unread > 99) {
            setTitle("(" + "99+" + ") " + groupName);
        } else if (unread > 0) {
            setTitle("(" + unread + ") " + groupName);
        }
    }

    /**
     * This and the next three callbacks all call updateMessage2. It only replaces a row whose uuid
     * is already in the list, so an unknown uuid changes nothing and adds no row.
     */
    @Override
    public void addMessage(MessageBean message) {
        updateMessage2(message);
    }

    @Override
    public void updateMessage(MessageBean message) {
        updateMessage2(message);
    }

    @Override
    public void markSent(MessageBean message) {
        updateMessage2(message);
    }

    @Override
    public void removeMessage(MessageBean message) {
        updateMessage2(message);
    }

    /**
     * Scans the whole list without stopping. Every row with a matching uuid is replaced, and only
     * the last match is notified.
     */
    public void updateMessage2(MessageBean message) {
        int index = -1;
        int size = messages.size();
        for (int m = 0; m < size; m++) {
            if (messages.get(m).getUuid().equals(message.getUuid())) {
                messages.set(m, message);
                index = m;
            }
        }

        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index);
        }
    }

    /**
     * The tag argument is not used. Each branch keys on the view id the input fragment reports,
     * and the object's runtime type depends on that id.
     */
    @Override
    public void onCallback(String tag, int id, Object object) {
        switch (id) {
            case R.id.message_at_add:
                atContent = (String) object;
                break;
            case R.id.message_at_open:
                // Request code 1501 is handled in onActivityResult, which passes the chosen
                // members back to the fragment.
                GroupAtActivity.startForResult(this, groupId, groupIcon, 1501);
                break;
            // Both emoji branches send the FacesBean's content as NOTIFY type and pass the bean
            // along, with zero length and zero size.
            case R.id.message_emoji_big_send:
                FacesBean facesBean = (FacesBean) object;
                presenter.composeAndSend(appContext, groupId, facesBean.getContent(), 0, 0, 0,
                        EnumType.MessageType.NOTIFY.code, liveTime, facesBean, atContent);
                break;
            case R.id.message_emoji_send_file:
                FacesBean emojiFacesBean = (FacesBean) object;
                presenter.composeAndSend(appContext, groupId, emojiFacesBean.getContent(), 0, 0, 0,
                        EnumType.MessageType.NOTIFY.code, liveTime, emojiFacesBean, atContent);
                break;
            case R.id.message_emoji_small_add:
                FacesBean faces = (FacesBean) object;
                messageFragment.addEmoji(faces);
                break;
            case R.id.message_emoji_small_back:
                if (messageFragment != null) {
                    messageFragment.hideEmoji();
                }
                break;
            case R.id.message_livetime:
                // The object must be a Long here; the value is kept for later sends and also shown
                // in the fragment.
                liveTime = (Long) object;
                if (messageFragment != null) {
                    messageFragment.setLiveTime(liveTime);
                }
                break;
            case R.id.message_livetime_close:
                messageFragment.setLiveTimeOpen(false);
                break;
            case R.id.message_livetime_open:
                messageFragment.setLiveTimeOpen(true);
                break;
            case R.id.message_picture_send_file:
                String picPath = (String) object;
                // The picture's measured width and height replace the shared media size before
                // sending, and later video sends reuse them.
                int[] imageSize = ImageUtils.getImageSize(picPath);
                mediaWidth = imageSize[0];
                mediaHeight = imageSize[1];
                presenter.composeAndSend(appContext, groupId, picPath, 0, mediaWidth, mediaHeight,
                        EnumType.MessageType.PICTURE.code, liveTime, null, atContent);
                break;
            case R.id.message_scroll_to_buttom:
                // A second scroll 250 ms later runs after any pending layout, so the newest
                // message ends up visible.
                recyclerView.scrollToPosition(0);
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(0);
                    }
                }, 250);
                break;
            case R.id.message_send_select_file:
                String filePath = (String) object;
                presenter.composeAndSend(appContext, groupId, filePath, 0, 0, 0,
                        EnumType.MessageType.LOCAL_FILE.code, liveTime, null, atContent);
                break;
            case R.id.message_text_send:
                String text = (String) object;
                // Empty text shows a toast and returns; nothing is sent.
                if (TextUtils.isEmpty(text)) {
                    showToast(getString(R.string.message_null_text_tips));
                    return;
                } else {
                    presenter.composeAndSend(appContext, groupId, text, 0, 0, 0,
                            EnumType.MessageType.TEXT.code, liveTime, null, atContent);
                }
                break;
            case R.id.message_video_send:
                String videoPath = (String) object;
                // The video is sent with whatever mediaWidth and mediaHeight hold now, either the
                // screen size or the last picture's size.
                presenter.composeAndSend(appContext, groupId, videoPath, 0, mediaWidth, mediaHeight,
                        EnumType.MessageType.VIDEO.code, liveTime, null, atContent);
                break;
            case R.id.message_voice_send:
                // The voice map must hold an Integer under "time" and a String path under "path";
                // the time is sent as the length argument.
                HashMap voiceMap = (HashMap) object;
                int voiceTime = (int) voiceMap.get("time");
                String voicePath = (String) voiceMap.get("path");
                presenter.composeAndSend(appContext, groupId, voicePath, voiceTime, 0, 0,
                        EnumType.MessageType.VOICE.code, liveTime, null, atContent);
                break;
        }
    }

    /**
     * Stops at the first uuid match, unlike updateMessage2. If no row matches, the message is new:
     * the voice position shifts by one, the message is inserted at 0 and all rows are rebound.
     */
    @Override
    public void onMessageSent(MessageBean bean) {
        int index = -1;
        int count = messages.size();
        for (int m = 0; m < count; m++) {
            if (messages.get(m).getUuid().equals(bean.getUuid())) {
                messages.set(m, bean);
                index = m;
                break;
            }
        }

        if (index < 0) {
            if (MessageGroupAdapter.currentVoicePosition != -1) {
                MessageGroupAdapter.currentVoicePosition = MessageGroupAdapter.currentVoicePosition + 1;
            }
            loadMoreWrapper.notifyItemInserted(0);
            messages.add(0, bean);
            loadMoreWrapper.notifyItemRangeChanged(0, messages.size());
            layoutManager.scrollToPosition(0);
        } else {
            // An existing row is rebound with payload 1 so the adapter can do a partial bind; a
            // LINK message gets a full rebind without a payload.
            if (!bean.getMessageType().equals(EnumType.MessageType.LINK.code)) {
                loadMoreWrapper.notifyItemChanged(index, 1);
            } else {
                loadMoreWrapper.notifyItemChanged(index);
            }
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Copies only the send status and chat type onto the existing object in place, then rebinds
     * the last match with payload 2.
     */
    @Override
    public void onMessageReceived(MessageBean bean) {
        int index = -1;
        int count = messages.size();
        for (int m = 0; m < count; m++) {
            if (messages.get(m).getUuid().equals(bean.getUuid())) {
                messages.get(m).setSendStatus(bean.getSendStatus());
                messages.get(m).setChatType(bean.getChatType());
                index = m;
            }
        }

        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index, 2);
        }
    }

    /**
     * Turns the voice length in seconds into an absolute deadline in milliseconds and stores it in
     * width. A length of 10 read at time t stores t + 10000. A negative length stores 0. The value
     * is saved to storage and read later by hideEmpty.
     */
    @Override
    public void onMessageRead(MessageBean bean) {
        long time = 0;
        if (bean.getVoiceLength() >= 0) {
            time = System.currentTimeMillis() + bean.getVoiceLength() * 1000;
        }
        bean.setWidth(time);
        MessageService.getInstance(appContext).updateGroupMessageTimestamp(bean.getUuid(), time);
        updateMessage2(bean);
    }

    @Override
    public void onMessageEdited(MessageBean messageBean) {
        updateMessage2(messageBean);
    }

    /**
     * Replaces the matching row with the revoked version and rebinds it with payload 3.
     */
    @Override
    public void onMessageRevoked(MessageBean messageBean) {
        int index = -1;
        int count = messages.size();
        for (int m = 0; m < count; m++) {
            if (messages.get(m).getUuid().equals(messageBean.getUuid())) {
                messages.set(m, messageBean);
                index = m;
            }
        }

        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index, 3);
        }
    }

    @Override
    public void onFileProgress(MessageBean messageBean) {
        // For messages sent by the current user, openMessage runs with mode 0 on every progress
        // update before the row is refreshed.
        if (messageBean.getFromId() == appContext.getUserId()) {
            presenter.openMessage(MessageGroupDetail.this, messageBean, 0);
        }
        updateMessage2(messageBean);
    }

    @Override
    public void onFileDownloaded(MessageBean messageBean) {
        updateMessage2(messageBean);
    }

    /**
     * The row moves to index 0 only after the user confirms, using the holder's position at that
     * moment.
     */
    @Override
    public void onResend(final ViewHolder holder, int fromWhere, final MessageBean bean) {
        showConfirmCancelDialog(this, null, getString(R.string.message_error_send_tips), new IDialogCallBack() {
            @Override
            public void onResult(Object object) {
                int pos = holder.getAdapterPosition();
                if (pos < 0) {
                    for (int index = pos; index < 0; index++) {
                        Collections.swap(messages, index, index + 1);
                    }
                } else {
                    // Adjacent swaps move the message to the front while keeping everyone else in
                    // order. From position 3, the swaps 3↔2, 2↔1 and 1↔0 leave it at 0 and move
                    // the others one place toward the end.
                    for (int index = pos; index > 0; index--) {
                        Collections.swap(messages, index, index - 1);
                    }
                }

                loadMoreWrapper.notifyItemMoved(pos, 0);
                presenter.resendMessage(appContext, bean);
            }
        }, null);
    }

    /**
     * Builds the menu labels that fit the message, then dispatches by comparing the chosen label's
     * text, so two options with the same string would run the first matching branch.
     */
    @Override
    public void onContentItemClick(final int position, final MessageBean messageBean) {
        final ArrayList<String> options = new ArrayList<>();

        if (messageBean.getMessageType().equals(EnumType.MessageType.TEXT.code)
                || messageBean.getMessageType().equals(EnumType.MessageType.LINK.code)) {

            // Copy is offered for a message that is not hidden, or for a hidden one whose
            // voiceLength is -1, the value onMessageBurned sets.
            if (messageBean.isHidden() == false || messageBean.isHidden() && messageBean.getVoiceLength() == -1) {
                options.add(getString(R.string.message_copy));
            }
        }
        if (MsgFileUtil.isForwardable(messageBean)) {
            options.add(getString(R.string.message_forward));
        }
        // Delete is always offered, whatever the message type.
        options.add(getString(R.string.message_delete));

        if (MsgFileUtil.isShareable(messageBean)) {
            options.add(getString(R.string.message_add_safe));
        }

        if (MsgFileUtil.canBeRecalled(messageBean)) {
            options.add(getString(R.string.message_long_more_not_read));
        }

        if (MsgFileUtil.canBeRevoked(messageBean)) {
            options.add(getString(R.string.message_back));

            // Cancel-burn appears only with the revoke option and only while voiceLength is not
            // -1.
            if (messageBean.getVoiceLength() != -1) {
                options.add(getString(R.string.message_cancel_burn));
            }
        }

        final OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, options);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                dialog.dismiss();

                String action = options.get(pos);
                if (action.equals(getString(R.string.message_copy))) {
                    String raw = messageBean.getRawContent();
                    // A link copies its text and URL joined with no separator; other types copy
                    // the raw content.
                    String copyText = messageBean.getMessageType().equals(EnumType.MessageType.LINK.code)
                            ? messageBean.getLinkText() + messageBean.getLinkUrl()
                            : raw;
                    UIHelper.copyToClipboard(MessageGroupDetail.this, copyText);
                } else if (action.equals(getString(R.string.message_forward))) {
                    // Forwarding goes ahead only when shouldShowLock() is true; otherwise the
                    // limit message is shown.
                    if (!appContext.shouldShowLock()) {
                        showCount(R.string.general_userInfolimit);
                    } else {
                        forwardMessage(position, messageBean);
                    }
                } else if (action.equals(getString(R.string.message_delete))) {
                    deleteMessage(position, messageBean);
                } else if (action.equals(getString(R.string.message_add_safe))) {
                    addSafeMessage(messageBean);
                } else if (action.equals(getString(R.string.message_back))) {
                    recallMessage(messageBean);
                } else if (action.equals(getString(R.string.message_cancel_burn))) {
                    cancelBurnMessage(messageBean);
                } else if (action.equals(getString(R.string.message_long_more_not_read))) {
                    // Opens the unread-members list for this message's sync time and uuid.
                    UnReadActivity.start(MessageGroupDetail.this, messageBean.getSyncTime(), messageBean.getUuid());
                }
            }
        });
    }

    private void addSafeMessage(MessageBean bean) {
        presenter.saveToSafeBox(bean);
    }

    /**
     * Both cancel-burn and recall need isLargeCacheEnabled(). They differ only in the abort code,
     * and the receiver later splits on the same codes.
     */
    private void cancelBurnMessage(MessageBean messageBean) {
        if (appContext.isLargeCacheEnabled()) {
            presenter.abortMessage(appContext, messageBean, EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.code);
        } else {
            showCount(R.string.vip_tips_burn);
        }
    }

    private void recallMessage(MessageBean messageBean) {
        if (appContext.isLargeCacheEnabled()) {
            presenter.abortMessage(appContext, messageBean, EnumType.ABOTRMESSAGE.ABORTMESSAGE.code);
        } else {
            showCount(R.string.vip_tips_burn);
        }
    }

    /**
     * Clears the bean's styled text before handing it to ForwardActivity in a one-item list.
     */
    private void forwardMessage(int pos, MessageBean messageBean) {
        messageBean.setStyledText((SpannableString) null);
        ArrayList<MessageBean> selectedMsgs = new ArrayList<>();
        selectedMsgs.add(messageBean);

        ForwardActivity.forwardDefault(MessageGroupDetail.this,
                selectedMsgs);
    }

    /**
     * A voice position at or after the deleted row moves up by one. Deleting row 2 while row 5
     * plays leaves it at 4, and deleting the playing row itself also decrements it.
     */
    private void deleteMessage(int pos, MessageBean messageBean) {
        if (pos <= MessageGroupAdapter.currentVoicePosition) {
            MessageGroupAdapter.currentVoicePosition--;
        }

        // After removal every later row is rebound, and decorations are redrawn so spacing matches
        // the new neighbours.
        loadMoreWrapper.notifyItemRemoved(pos);
        messages.remove(pos);
        loadMoreWrapper.notifyItemRangeChanged(pos, loadMoreWrapper.getItemCount() - pos);
        recyclerView.invalidateItemDecorations();
        // Any running send task for the uuid is stopped before the message is removed from storage
        // as a group message.
        SendGroupManager.getInstance().stopTask(messageBean.getUuid());
        UIHelper.deleteMessage(messageBean, EnumType.CHATTYPE.GROUP);
    }

    /**
     * If nothing is playing, the clip plays. Tapping the playing row toggles stop and replay.
     * Tapping another row stops the current clip first.
     */
    @Override
    public void onVoiceClick(int pos, MessageBean messageBean) {
        String path = messageBean.getRawContent();
        if (MessageGroupAdapter.currentVoicePosition == -1) {
            playAudio(path, pos);
        } else {
            if (pos == MessageGroupAdapter.currentVoicePosition) {
                if (RecoderPlayer.isPlaying()) {
                    stopAudioPlayback();
                } else {
                    playAudio(path, pos);
                }
            } else {
                stopAudioPlayback();
                playAudio(path, pos);
            }
        }
    }

    /**
     * Clears the stored position before rebinding the old row, so it redraws as idle, and stops
     * listening for speaker changes. onPause also calls this.
     */
    private void stopAudioPlayback() {
        RecoderPlayer.stop();
        int voicePosition = MessageGroupAdapter.currentVoicePosition;
        MessageGroupAdapter.currentVoicePosition = -1;
        if (voicePosition != -1) {
            loadMoreWrapper.notifyItemChanged(voicePosition);
        }
        // 停止监听扬声器
        if (audioModeManager != null) {
            audioModeManager.unregister();
        }
    }

    /**
     * Registers the speaker listener before playback so onSpeakerStateChanged can replay
     * playingPath.
     */
    private void playAudio(String path, int pos) {
        // 播放语音
        audioModeManager.register(this);
        audioModeManager.setSpeakerListener(this);

        playingPath = path;
        // Both the old and the new row are rebound so only one shows the playing state.
        int voicePosition = MessageGroupAdapter.currentVoicePosition;
        MessageGroupAdapter.currentVoicePosition = pos;
        if (voicePosition != -1) {
            loadMoreWrapper.notifyItemChanged(voicePosition);
        }
        loadMoreWrapper.notifyItemChanged(MessageGroupAdapter.currentVoicePosition);

        RecoderPlayer recoderPlayer = new RecoderPlayer();
        recoderPlayer.play(playingPath);
        // The completion listener is set on RecoderPlayer statically, so it replaces any earlier
        // one. It resets the position, clears the path and unregisters the listener.
        RecoderPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                RecoderPlayer.release();
                int voicePosition = MessageGroupAdapter.currentVoicePosition;
                MessageGroupAdapter.currentVoicePosition = -1;
                loadMoreWrapper.notifyItemChanged(voicePosition);
                playingPath = null;
                if (audioModeManager != null) {
                    audioModeManager.unregister();
                }
            }
        });

        // Once playback starts, presenter.deleteMessage runs for the played message, the same call
        // video viewing and file opening make.
        presenter.deleteMessage(appContext, messages.get(pos));
    }

    /**
     * The tag is the fragment's simple class name. If a fragment with that tag is already
     * registered, the passed instance gets onResume and is shown instead of being added twice.
     */
    public void addFragment(int viewId, BaseFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String tag = fragment.getClass().getSimpleName();
        Fragment foundFragment = fragmentManager.findFragmentByTag(tag);

        if (foundFragment == null) {
            transaction.add(viewId, fragment, tag);
        } else {
            fragment.onResume();
            transaction.show(fragment);
        }

        transaction.commit();
    }

    /**
     * isHidden chooses the left or right picture view as the start of the preview animation.
     */
    @Override
    public void onImageClick(ViewHolder viewHolder, MessageBean messageBean, int pos) {
        ImagePreViewActivity.start(this, messageBean.isHidden()
                ? (ImageView) viewHolder.getView(R.id.iv_message_picture_left)
                : (ImageView) viewHolder.getView(R.id.iv_message_picture_right),
                messageBean, EnumType.CHATTYPE.GROUP.code, groupId, Chat.buildKey(appContext.getUserId(), groupId));
    }

    /**
     * Only the group header icon is wired here; it opens the group detail screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_message_group_detail:
                GroupDetailActivity.start(this, groupId);
                break;
        }
    }

    @Override
    public void onLinkClick(MessageBean bean) {
        WebViewActivity.startWebView(this, bean.getLinkUrl(), bean.getLinkTitle());
    }

    /**
     * A path containing "http" is treated as remote and downloaded. Otherwise the video plays and
     * deleteMessage runs for it.
     */
    @Override
    public void onVideoClick(final MessageBean bean) {
        if (bean.getFilePath().contains("http")) {
            presenter.downloadMessage(bean);
        } else {
            ShowVideoActivity.launch(this, bean, EnumType.CHATTYPE.GROUP.code);
            presenter.deleteMessage(appContext, bean);
        }
    }

    /**
     * On a mobile network, when the lock is not enabled, a confirmation is needed before
     * downloading; other cases download at once.
     */
    @Override
    public void onDownloadClick(final MessageBean bean) {
        if (!appContext.isLockEnabled() && NetworkHelper.isMobileNetwork(this)) {
            showConfirmCancelDialog(this, null, getString(R.string.dialog_content_allow_cellular_data), new IDialogCallBack() {
                @Override
                public void onResult(Object object) {
                    presenter.downloadMessage(bean);
                }
            }, null);
        } else {
            presenter.downloadMessage(bean);
        }
    }

    /**
     * Offers a single "open file" option. Its label text is both shown and compared in the click
     * handler, so the two strings must stay equal.
     */
    @Override
    public void onLocalFileClick(final MessageBean messageBean) {
        final ArrayList<String> options = new ArrayList<>();
        options.add("打开文件");

        final OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, options);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                dialog.dismiss();
                String action = options.get(pos);
                if (action.equals("打开文件")) {
                    // Returns only when both the file name and the uuid are empty.
                    if (TextUtils.isEmpty(messageBean.getFileName()) && TextUtils.isEmpty(messageBean.getUuid())) {
                        return;
                    }

                    // endsWith tests the bare suffix with no dot, so any name ending in these
                    // letters opens in the watermarked web viewer through the group file URL for
                    // the uuid, with openMessage mode 1.
                    if (messageBean.getFileName().endsWith("doc")
                            || messageBean.getFileName().endsWith("docx")
                            || messageBean.getFileName().endsWith("pptx")
                            || messageBean.getFileName().endsWith("xlsx")
                            || messageBean.getFileName().endsWith("xls")
                            || messageBean.getFileName().endsWith("pdf")
                            || messageBean.getFileName().endsWith("ppt")) {

                        WebViewActivity.startWebViewWithWater(MessageGroupDetail.this, Urls.getInstance().getGroupFileUrl(messageBean.getUuid())
                                , "打开文件", null, true, true);
                        presenter.openMessage(MessageGroupDetail.this, messageBean, 1);
                        presenter.deleteMessage(appContext, messageBean);
                    } else if (messageBean.getFileName().endsWith("txt")) {
                        if (messageBean.getFilePath().contains("http")) {
                            presenter.downloadMessage(messageBean);
                        } else {
                            presenter.openMessage(MessageGroupDetail.this, messageBean, 0);
                            presenter.deleteMessage(appContext, messageBean);
                        }
                    } else {
                        if (messageBean.getFilePath().contains("http")) {
                            presenter.downloadMessage(messageBean);
                        } else {
                            presenter.openMessage(MessageGroupDetail.this, messageBean, 0);
                            presenter.deleteMessage(appContext, messageBean);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onGroupFileClick(int pos, MessageBean messageBean) {
        // Opens the group file list for the message's sync time, and the owner flag decides what
        // that screen allows.
        GroupFileActivity.start(this, messageBean.getSyncTime(), isGroupOwner);
    }

    /**
     * Inner receiver, so it reads this activity's list and presenter directly. Registered actions
     * that have no branch below are received and ignored.
     */
    private class NewDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UIConfig.groupMessageRefreshAction.equals(action)) {
                boolean hasMe = intent.getBooleanExtra("hasMe", false);
                // A refresh broadcast reloads with the first flag set and passes the hasMe extra,
                // which defaults to false.
                presenter.loadMessages(appContext, messages, groupId, true, false, hasMe);
            } else if (UIConfig.resetMessageTabAction.equals(action)) {
                presenter.loadMessageCount(appContext, appContext.getUserId() + "_" + groupId);
            } else if (UIConfig.groupersDetailAbortRefreshAction.equals(action)) {
                String messageId = intent.getStringExtra("messageId");
                int type = intent.getIntExtra("type", 0);
                // The type extra chooses a recall or a burn; any other value, including the
                // default 0 when the extra is missing, does nothing.
                if (type == EnumType.ABOTRMESSAGE.ABORTMESSAGE.code) {
                    onMessageAborted(messageId);
                } else if (type == EnumType.ABOTRMESSAGE.ABOTRMESSAGELIVING.code) {
                    onMessageBurned(messageId);
                }
            } else if (UIConfig.afficheDeleteAction.equals(action)) {
                String messageId = intent.getStringExtra("messageId");
                // Removes the deleted notice's message the same way deleteMessage does, including
                // the voice shift, but does not touch storage or send tasks; only the first match
                // is removed.
                for (int index = 0; index < messages.size(); index++) {
                    MessageBean bean = messages.get(index);
                    if (bean.getUuid().equals(messageId)) {
                        if (index <= MessageGroupAdapter.currentVoicePosition) {
                            MessageGroupAdapter.currentVoicePosition--;
                        }

                        loadMoreWrapper.notifyItemRemoved(index);
                        messages.remove(index);
                        loadMoreWrapper.notifyItemRangeChanged(index, loadMoreWrapper.getItemCount() - index);
                        recyclerView.invalidateItemDecorations();
                        break;
                    }
                }
            } else if (UIConfig.groupMessagePropertyRefreshAction.equals(action)) {
                long userId = intent.getLongExtra("userId", -1);
                String mark = intent.getStringExtra("mark");
                // 实时修改该群群内的所有改用户
                for (MessageBean bean : messages) {
                    if (bean.getFromId() == userId) {
                        bean.setTargetName(mark);
                    }
                }
                loadMoreWrapper.notifyDataSetChanged();
            } else if (UIConfig.groupDeleteAction.equals(action)) {
                // Dismissal, kick and quit each act only when the groupID extra matches; the
                // default -1 never matches a real group. Quit shows the same text as kick.
                if (intent.getLongExtra("groupID", -1) == groupId) {
                    showToast(getString(R.string.group_dismiss, groupName));
                    MainActivity.start(MessageGroupDetail.this);
                    finish();
                }
            } else if (UIConfig.groupKickAction.equals(action)) {
                if (intent.getLongExtra("groupID", -1) == groupId) {
                    showToast(getString(R.string.kick_group_message));
                    MainActivity.start(MessageGroupDetail.this);
                    finish();
                }
            } else if (UIConfig.groupQuitAction.equals(action)) {
                if (intent.getLongExtra("groupID", -1) == groupId) {
                    showToast(getString(R.string.kick_group_message));
                    MainActivity.start(MessageGroupDetail.this);
                    finish();
                }
            }
        }

    }

    private void registerReceivers() {
        dataReceiver = new NewDataReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UIConfig.groupMessageRefreshAction);
        intentFilter.addAction(UIConfig.resetMessageDetailsSendStatusAction);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(UIConfig.resetPublicKeyMessageDetailAction);
        intentFilter.addAction(UIConfig.resetMessageTabAction);
        intentFilter.addAction(UIConfig.groupMessagePropertyRefreshAction);
        intentFilter.addAction(UIConfig.groupersDetailAbortRefreshAction);
        intentFilter.addAction(UIConfig.afficheDeleteAction);
        intentFilter.addAction(UIConfig.groupDeleteAction);
        intentFilter.addAction(UIConfig.groupKickAction);
        intentFilter.addAction(UIConfig.groupQuitAction);
        // Maximum priority only affects ordering when these actions arrive as ordered broadcasts.
        intentFilter.setPriority(Integer.MAX_VALUE);
        // the actions are the app's own: other apps may not send them
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dataReceiver, intentFilter);
        }
    }

    @Override
    public void onAfficheClick(MessageBean bean) {
        // The notice can be edited only by its author. The id argument comes from getFileSize, in
        // the slot where showMessages passes affiche.getId().
        boolean canEdit = bean.getFromId() == appContext.getUserId();
        AfficheDetailActivity.start(this, groupId, canEdit, bean.getFileSize());
    }

    @Override
    public void onSpeakerStateChanged(boolean isSpeaker) {
        // When audio leaves the speaker while a clip is loaded, the same path is played again with
        // the same completion handling as playAudio.
        if (!isSpeaker && !TextUtils.isEmpty(playingPath)) {
            RecoderPlayer recoderPlayer = new RecoderPlayer();
            recoderPlayer.play(playingPath);
            RecoderPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    RecoderPlayer.release();
                    int voicePosition = MessageGroupAdapter.currentVoicePosition;
                    MessageGroupAdapter.currentVoicePosition = -1;
                    loadMoreWrapper.notifyItemChanged(voicePosition);
                    playingPath = null;
                    if (audioModeManager != null) {
                        audioModeManager.unregister();
                    }
                }
            });
        }
    }

    @Override
    public void onLocationClick(double lat, double lng, String location, String name) {
        // Arguments go as lng then lat, the reverse of the order this callback receives them.
        ShowAddressActivity.start(MessageGroupDetail.this, lng, lat, location, name);
    }

    /**
     * Marks every matching row as aborted. A video match also stops playback and ends the scan,
     * otherwise the last match is the one rebound.
     */
    private void onMessageAborted(String messageId) {
        int index = -1;
        int count = messages.size();
        for (int i = 0; i < count; i++) {
            if (messages.get(i).getUuid().equals(messageId)) {
                messages.get(i).setSendStatus(EnumType.SendStatus.ABOTRMESSAGE.code);
                if (messages.get(i).getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
                    RecoderPlayer.stop();
                    index = i;
                    break;
                }
                index = i;
            }
        }
        if (index >= 0) {
            loadMoreWrapper.notifyItemChanged(index);
        }
    }

    /**
     * Clears the burn deadline in width and sets duration and voiceLength to -1 for the first
     * match. The copy option then applies to a hidden message.
     */
    private void onMessageBurned(String messageId) {
        int index = -1;
        int count = messages.size();
        for (int i = 0; i < count; i++) {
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
            // Once the row is refreshed, a message already fully decrypted needs nothing more.
            if (bean.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.code) {
                return;
            }
            if (bean.getMessageType().equals(EnumType.MessageType.VIDEO.code)) {

            } else if (bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow takes the same path as the system back key, and super still runs
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The input fragment handles back first, for example to close a panel. Resources are released
     * only when it declines. Leaving a screen opened from a notification goes to MainActivity.
     */
    @Override
    public void onBackPressed() {
        if (messageFragment != null) {
            if (!messageFragment.handleBackPress()) {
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

    /**
     * 释放资源
     */
    private void releaseResources() {
        // Timer是静态变量
        for (Map.Entry<String, CountDownTimer> timerEntry : Timer.timers.entrySet()) {
            // Timer.timers is shared static state, so every countdown is cancelled and the map
            // cleared, including timers started by other screens. Only onBackPressed calls this
            // method.
            timerEntry.getValue().cancel();
        }
        if(Timer.timers !=null){
            Timer.timers.clear();
        }

        // Decryption work is released and the presenter detached, so its later callbacks stop
        // reaching this view.
        DecryptGroupManager.getInstance(appContext).release();
        presenter.detachView();
    }

    @Override
    protected void onPause() {
        // Playback stops on every pause, then hideEmpty saves the newest message as the chat-list
        // entry.
        stopAudioPlayback();
        hideEmpty();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches registerReceivers in onCreate; the null check covers a create that failed before
        // registration.
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }
        if(audioModeManager != null){
            audioModeManager.unregister();
        }
        super.onDestroy();
    }

    /**
     * Runs on a pool thread. It skips the update when the newest message has a positive
     * voiceLength and its width deadline is less than 900 ms away, which includes a deadline of 0
     * or one already passed.
     */
    public void hideEmpty() {
        ThreadPoolManager.execute(() -> {
            if (messages != null && messages.size() > 0) {
                MessageBean bean = messages.get(0);
                // Example: a deadline at now + 5000 ms gives 5000, which is not under 900, so the
                // chat row is written.
                if (bean.getVoiceLength() > 0 && bean.getWidth() - System.currentTimeMillis() < 900) {
                    return;
                }
                // Fills a Chat entry with the group key, the user and group ids, the newest
                // message's uuid, type and sequence, zero unread and the member count, then saves
                // it and refreshes the chat list.
                Chat chat = new Chat();
                chat.setContent(Chat.buildKey(appContext.getUserId(), groupId));
                chat.setTime(appContext.getUserId());
                chat.setCreateTime(appContext.getUserId());
                chat.setModifyTime(groupId);
                chat.setFileName(bean.getUuid());
                chat.setType(bean.getMessageType());
                chat.setSequence(bean.getSeqNo());
                chat.setChatType(EnumType.CHATTYPE.GROUP.code);
                chat.setUnreadCount(0);
                chat.setViewType(MessageService.getInstance(appContext).getGroupMemberCount(appContext.getUserId(), groupId));
                MessageService.getInstance(appContext).saveChat(chat);
                UIHelper.refreshChatList(appContext);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first switch keys on the request code alone. The second switch below runs only when
        // the result is RESULT_OK.
        switch (requestCode) {
            case 3232:
                // The location result is sent only when an addressInfo parcelable is present and
                // non-null.
                if (data != null && data.hasExtra("addressInfo")) {
                    SearchAddressInfo info = data.getParcelableExtra("addressInfo");
                    if (info != null) {
                        sendLocation(info);
                    }
                }
                break;
            case 66:
                if (data == null) {
                    return;
                }
                // The outputList paths go to sendFiles, which tells videos from pictures by
                // extension.
                ArrayList<String> list = data.getStringArrayListExtra("outputList");
                sendFiles(list);
                break;
            case 257:
                // For request 257, result code 513 sends the returned file as a picture and 514 as
                // a video; other codes do nothing.
                if (resultCode == 513) {
                    sendPicture(data.getStringExtra("file"));
                } else if (resultCode == 514) {
                    sendVideo(data.getStringExtra("file"));
                }
                break;
            case 2000:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> fileList = data.getStringArrayListExtra("outputList");
                    sendLocalFiles(fileList);
                }
                break;
            case 1502:
                // Request 1502 reloads the group and unread count whatever the result code.
                presenter.loadGroup(groupId);
                presenter.loadMessageCount(appContext, Chat.buildKey(appContext.getUserId(), groupId));
                break;
            case 1501:
                // Request 1501 comes from the at-member picker. RESULT_OK passes the selected
                // users to the fragment, and code 100 clears them.
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    ArrayList atUsers = (ArrayList) data.getSerializableExtra("data");
                    if (messageFragment != null) {
                        messageFragment.setAtUsers(atUsers);
                    }
                } else if (resultCode == 100) {
                    if (null == messageFragment) {
                        return;
                    }
                    messageFragment.setAtUsers((List) null);
                }
                break;
        }

        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 2002:
                        MessageBean bean = (MessageBean) data.getSerializableExtra("message");
                        // Request 2002 updates the returned message through updateMessage2's uuid
                        // match.
                        updateMessage2(bean);
                        break;
                    case 2008:
                        // Request 2008 replaces the first uuid match. A loop that reaches the end
                        // means no match and becomes -1, while a match is rebound, followed by a
                        // posted full rebind, and scrolled into view.
                        bean = (MessageBean) data.getSerializableExtra("message");
                        int pos = 0;
                        for (pos = 0; pos < messages.size(); pos++) {
                            MessageBean bean_ = messages.get(pos);
                            if (bean.getUuid().equals(bean_.getUuid())) {
                                messages.set(pos, bean);
                                break;
                            }
                        }
                        if (pos >= messages.size()) {
                            pos = -1;
                        }
                        if (pos >= 0) {
                            loadMoreWrapper.notifyItemChanged(pos);
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadMoreWrapper.notifyDataSetChanged();
                                }
                            });
                            recyclerView.smoothScrollToPosition(pos);
                        }
                        break;
                    case 2004:
                        // Request 2004 copies only the read status and width onto the matching row
                        // in place; with no match the whole list is rebound.
                        bean = (MessageBean) data.getSerializableExtra("message");
                        for (pos = 0; pos < messages.size(); pos++) {
                            MessageBean bean_ = messages.get(pos);
                            if (bean.getUuid().equals(bean_.getUuid())) {
                                messages.get(pos).setReadStatus(bean.getReadStatus());
                                messages.get(pos).setWidth(bean.getWidth());
                                break;
                            }
                        }
                        if (pos >= messages.size()) {
                            pos = -1;
                        }
                        if (pos < 0) {
                            loadMoreWrapper.notifyDataSetChanged();
                        } else {
                            loadMoreWrapper.notifyItemChanged(pos);
                        }
                        break;
                    case 1503:
                        // Request 1503 refreshes the group's notices on a pool thread.
                        ThreadPoolManager.execute(new Runnable() {
                            @Override
                            public void run() {
                                GroupService.getInstance(appContext).updateAffiches(groupId);
                            }
                        });
                        break;
                }
                break;
        }
    }

    private void sendLocation(SearchAddressInfo info) {
        // The location is sent as a JSON string with longitude, latitude, address and title, and
        // the live time is always -1.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("longitude", info.point.getLongitude());
        jsonObject.addProperty("latitude", info.point.getLatitude());
        jsonObject.addProperty("address", info.address);
        jsonObject.addProperty("title", info.title);
        presenter.composeAndSend(appContext, groupId, jsonObject.toString(), 0, 0, 0,
                EnumType.MessageType.LOCATION.code, -1, null, atContent);
    }

    private void sendPicture(String filePath) {
        // Measuring first means the shared media size matches this picture, and later video sends
        // inherit it.
        int[] imageSize = ImageUtils.getImageSize(filePath);
        mediaWidth = imageSize[0];
        mediaHeight = imageSize[1];
        presenter.composeAndSend(appContext, groupId, filePath, 0, mediaWidth, mediaHeight,
                EnumType.MessageType.PICTURE.code, liveTime, null, atContent);
    }

    private void sendFiles(ArrayList<String> fileList) {
        // Paths ending in .mp4 are videos and all others are sent as pictures. One oversized video
        // returns from the whole loop, so earlier files are already sent and later ones are
        // skipped.
        for (String filePath : fileList) {
            if (filePath.endsWith(".mp4")) {
                long size = new File(filePath).length();
                // The file's byte length is compared with AppContext.getCacheLimit(); a length
                // above it stops sending.
                if (size > AppContext.getCacheLimit()) {
                    showToast(getString(R.string.error_single_file_oversize,
                            FilesUtil.formatFileSize(UserConfig.maxCloudFileSizeBytes)));
                    return;
                }

                presenter.composeAndSend(appContext, groupId, filePath, 0, mediaWidth, mediaHeight,
                        EnumType.MessageType.VIDEO.code, liveTime, null, atContent);
            } else {
                int[] imageSize = ImageUtils.getImageSize(filePath);
                mediaWidth = imageSize[0];
                mediaHeight = imageSize[1];
                presenter.composeAndSend(appContext, groupId, filePath, 0, mediaWidth, mediaHeight,
                        EnumType.MessageType.PICTURE.code, liveTime, null, atContent);
            }
        }
    }

    private void sendVideo(String filePath) {
        // Uses the current shared media size instead of measuring the video.
        presenter.composeAndSend(appContext, groupId, filePath, 0, mediaWidth, mediaHeight, EnumType.MessageType.VIDEO.code, liveTime, null, atContent);
    }

    private void sendLocalFiles(ArrayList<String> fileList) {
        // Sends one LOCAL_FILE message per path, in list order, with no size check.
        for (String filePath : fileList) {
            presenter.composeAndSend(appContext, groupId, filePath, 0, 0, 0, EnumType.MessageType.LOCAL_FILE.code, liveTime, null, atContent);
        }
    }
}
