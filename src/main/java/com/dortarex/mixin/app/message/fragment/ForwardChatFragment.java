/*
 * Lists recent chats, plus contacts when the forward parameters allow them, as forward targets
 * inside ForwardActivity, and forwards the pending messages to the ones the user checks. Chats are
 * loaded on an io thread, sorted, filtered and given display names in an RxJava chain, then copied
 * into the list the adapter renders on the main thread. Tapping a row flips the chat's read flag,
 * which drives its checkbox, and records the chat in a SparseArray keyed by position. After the
 * user confirms, each selected entry is sent through the activity's forwardToPerson or
 * forwardToGroup. Other buttons open a person picker, the department screen, or cloud and group
 * uploads guarded by a file-size check.
 */
package com.dortarex.mixin.app.message.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.department.DeptActivity;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.activity.ForwardActivity;
import com.dortarex.mixin.app.message.activity.Upload2GroupActivity;
import com.dortarex.mixin.app.message.activity.UploadToCloudActivity;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Forward chat list fragment.
 */
public class ForwardChatFragment
    extends BaseFragment
    implements View.OnClickListener {

    /**
     * The host activity, which owns the messages being forwarded, the forward methods, dialogs and
     * fragment navigation.
     */
    private ForwardActivity activity;
    private EditText searchEdit;
    private TextView moreView;
    private TextView uploadToCloudView;
    private RecyclerView chatListView;
    private CommonAdapter<Chat> adapter;
    private List<Chat> chats = new ArrayList<>();
    /**
     * Selected chats keyed by their adapter position at the time of the tap. The key drives the
     * removal when a row is unchecked.
     */
    private SparseArray<Chat> selectedChats = new SparseArray<>();
    private TextView uploadToGroupView;
    private TextView departmentView;
    /**
     * Read from the arguments in onAttach. setupViews and loadChats use it without a null check,
     * so the bundle must carry it.
     */
    private ForwardActivity.ForwardParameter forwardParameter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be hosted by ForwardActivity.
        activity = (ForwardActivity) getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            forwardParameter = (ForwardActivity.ForwardParameter) bundle.getSerializable("forwardParameter");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this fragment to the host activity under current_fragment each time it becomes
        // visible again.
        notifyActivity(R.id.current_fragment, this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forward_chat, container, false);
        bindViews(view);
        // The order matters: setupViews creates the adapter, which loadChats fills from its
        // callback and setListeners attaches the click listener to.
        setupViews();
        loadChats();
        setListeners();
        return view;
    }

    private void bindViews(View view) {
        searchEdit = (EditText) view.findViewById(R.id.forward_chat_search);
        moreView = (TextView) view.findViewById(R.id.forward_chat_more);
        uploadToCloudView = (TextView) view.findViewById(R.id.forward_chat_upload_to_cloud);
        chatListView = (RecyclerView) view.findViewById(R.id.recyc_chat_list);
        uploadToGroupView = (TextView) view.findViewById(R.id.forward_chat_upload_to_group);
        departmentView = (TextView) view.findViewById(R.id.forward_department);
    }

    private void setupViews() {
        // Each flag in the forward parameters controls one entry view: showGroups the cloud
        // upload, showRecent the group upload, and allowMultiSelect the department entry.
        if (forwardParameter.showGroups) {
            uploadToCloudView.setVisibility(View.VISIBLE);
        } else {
            uploadToCloudView.setVisibility(View.GONE);
        }
        if (forwardParameter.showRecent) {
            uploadToGroupView.setVisibility(View.VISIBLE);
        } else {
            uploadToGroupView.setVisibility(View.GONE);
        }
        if (forwardParameter.allowMultiSelect) {
            departmentView.setVisibility(View.VISIBLE);
        } else {
            departmentView.setVisibility(View.GONE);
        }
        chatListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CommonAdapter<Chat>(getActivity(), R.layout.item_forward_chat_list, chats) {
            @Override
            protected void convert(ViewHolder holder, Chat item, int position) {
                holder.setVisible(R.id.iv_chat_secretary, false);
                int chatType = item.getChatType();
                ImageView view = holder.getView(R.id.iv_forward_chat_pic);

                // Person chats take the avatar key from url when enabled and from hash otherwise,
                // with the tag as the default avatar cache URL. Groups use hash as the icon URL.
                if (EnumType.CHATTYPE.PERSON.code == chatType) {
                    boolean isContact = item.isEnabled();
                    String identityNumber;
                    if (isContact) {
                        identityNumber = item.getUrl();
                    } else {
                        identityNumber = item.getHash();
                    }
                    String defaultAvatarCacheUrl = item.getTag();
                    ImageLoader.getInstance().loadWithThumbnail(context, view,
                        defaultAvatarCacheUrl, identityNumber);
                    // A create time of -2 or -3 replaces the thumbnail just requested with a fixed
                    // drawable resource.
                    if (item.getCreateTime() == -2L) {
                        ImageLoader.getInstance().loadRoundedResource(context, view,
                            R.drawable.app_avatar_small_secretary);
                    } else if (item.getCreateTime() == -3L) {
                        ImageLoader.getInstance().loadRoundedResource(context, view,
                            R.drawable.icon_my_pc);
                    }
                    //屏蔽秘书推送消息
                    if (item.getContent().startsWith(String.valueOf(-2))) {
                        holder.setVisible(R.id.iv_chat_secretary, true);
                        holder.setVisible(R.id.check_forward_chat, false);
                    } else {
                        holder.setVisible(R.id.iv_chat_secretary, false);
                        holder.setVisible(R.id.check_forward_chat, true);

                    }


                } else {
                    String groupIconUrl = item.getHash();
                    ImageLoader.getInstance().loadGroupAvatar(context, view,
                        groupIconUrl);
                }
                // The name comes from mediaUrl, which the map step in loadChats filled with the
                // resolved display text. The checkbox mirrors the read flag that the click handler
                // flips.
                holder.setText2(R.id.tv_forward_chat_name, item.getMediaUrl());
                holder.setChecked(R.id.check_forward_chat, item.isRead());
            }
        };
        chatListView.setAdapter(adapter);
    }

    private void loadChats() {
        Observable.create(new Observable.OnSubscribe<List<Chat>>() {
            @Override
            public void call(Subscriber<? super List<Chat>> subscriber) {
                // This runs on the io scheduler set below, so both database queries stay off the
                // main thread.
                List<Chat> chats = MessageService.getInstance(appContext).getChatList(appContext.getUserId(),
                    appContext.getPasswordType());
                List<Chat> toShowChats = new ArrayList<>(chats);
                //允许显示联系人
                if (forwardParameter.showContacts) {
                    List<Chat> noChatsContacts = MessageService.getInstance(appContext).getChatListWithDetails(appContext.getUserId(),
                        appContext.getPasswordType());
                    toShowChats.addAll(noChatsContacts);
                }
                // With nothing to show, nothing is emitted, so the adapter keeps its current
                // contents.
                if (toShowChats.size() > 0) {
                    Collections.sort(toShowChats, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByTime((Chat) o1, (Chat) o2);
                        }

                        public int compareByTime(Chat u1, Chat u2) {
                            long sequence1 = u1.getSequence();
                            long sequence2 = u2.getSequence();
                            // Entries with a non-zero last time come before those with zero, and
                            // each group is ordered by sequence, highest first. For example, last
                            // time 5 with sequence 1 comes before last time 0 with sequence 9.
                            if (u1.getLastTime() == 0L && u2.getLastTime() == 0L) {
                                return Long.compare(sequence2, sequence1);
                            } else if (u1.getLastTime() == 0L && u2.getLastTime() != 0L) {
                                return 1;
                            } else if (u1.getLastTime() == 0L || u2.getLastTime() == 0L) {
                                return -1;
                            } else {
                                return Long.compare(sequence2, sequence1);
                            }

                        }
                    });
                    subscriber.onNext(toShowChats);
                    subscriber.onCompleted();
                }
            }
        }).map(new Func1<List<Chat>, List<Chat>>() {
            @Override
            public List<Chat> call(List<Chat> chats) {
                Iterator<Chat> iterator = chats.iterator();
                String mediaUrl;
                // The iterator is used so entries can be removed while the list is being walked.
                while (iterator.hasNext()) {
                    Chat chat = iterator.next();
                    if (EnumType.CHATTYPE.PERSON.code == chat.getChatType()) {
                        boolean isContact = chat.isEnabled();
                        mediaUrl = (chat.getTitle());
                        // For person chats the name falls back from title to subtitle (enabled) or
                        // cover (not enabled), then to body or thumbnail in the same way.
                        if (TextUtils.isEmpty(mediaUrl)) {
                            if (isContact) {
                                mediaUrl = chat.getSubtitle();
                            } else {
                                mediaUrl = chat.getCover();
                            }
                            if (TextUtils.isEmpty(mediaUrl)) {
                                if (isContact) {
                                    mediaUrl = chat.getBody();
                                } else {
                                    mediaUrl = chat.getThumbnail();
                                }
                            }
                        }
                        // An entry with no resolved name is dropped, unless its modify time is -1,
                        // in which case it stays with an empty name.
                        if (TextUtils.isEmpty(mediaUrl) && chat.getModifyTime() != -1) {
                            iterator.remove();
                        } else {
                            // When allowCreateGroup is set, entries with a create time of -2 or -3
                            // are dropped even if they have a name.
                            if (forwardParameter.allowCreateGroup
                                && (chat.getCreateTime() == -2L
                                || chat.getCreateTime() == -3L)) {
                                iterator.remove();
                            } else {

                                chat.setMediaUrl(mediaUrl);
                            }
                        }
                    } else {
                        // Group chats use only the title, with the same -1 modify-time exception.
                        mediaUrl = chat.getTitle();
                        if (TextUtils.isEmpty(mediaUrl) && chat.getModifyTime() != -1) {
                            iterator.remove();
                        } else {
                            chat.setMediaUrl(mediaUrl);
                        }
                    }
                }
                return chats;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Chat>>() {
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(List<Chat> chatsList) {
                showChats(chatsList);

            }

            @Override
            public void onCompleted() {
            }

            public void showChats(List<Chat> chatsList) {
                // Runs on the main thread because of observeOn. The shared list is refilled in
                // place because the adapter holds this instance.
                chats.clear();
                chats.addAll(chatsList);
                adapter.notifyDataSetChanged();
            }

        });
    }

    private void setListeners() {
        // The toolbar belongs to the host activity, so its navigation clicks also come into this
        // fragment's onClick.
        Toolbar toolbar=(Toolbar)activity.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this);
        moreView.setOnClickListener(this);
        uploadToCloudView.setOnClickListener(this);
        uploadToGroupView.setOnClickListener(this);
        departmentView.setOnClickListener(this);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (position != RecyclerView.NO_POSITION) {
                    // The read flag is flipped first; it is the state bound to the checkbox in
                    // convert.
                    Chat chat = chats.get(position);
                    //设置多选,选中状态
                    chat.setRead(!chat.isRead());

                    boolean b = chat.getContent().startsWith(String.valueOf(-2));
                    //屏蔽掉chatSecretary 数据
                    if (b) {
                        // Rows whose content starts with -2 return here, so they never enter
                        // selectedChats and the row is not redrawn.
                        return;
                    }

                    // Flipping the flag on and then off puts the chat under its position and
                    // removes it again, so selectedChats holds only the currently checked rows.
                    if (!chat.isRead()) {
                        selectedChats.remove(position);
                    } else {
                        selectedChats.put(position, chat);
                    }
                    adapter.notifyItemChanged(position);
                }

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The navigation button is matched as a view with no id. It pops this fragment's back
            // stack entry if there is one, otherwise it closes the activity.
            case Toolbar.NO_ID:
                int backStackEntryCount = activity.getSupportFragmentManager().getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    activity.getSupportFragmentManager().popBackStack();
                } else {
                    activity.finish();
                }
                break;
            case R.id.btn_toolbar:
                // Forwarding needs at least one selected chat, and it runs only after the confirm
                // dialog's callback fires.
                if (selectedChats.size() <= 0) {
                    showToast(getString(R.string.forward_no_select));
                } else {
                    activity.showConfirmCancelDialog(getContext(), null,
                        getString(R.string.message_forward_tips), new IDialogCallBack() {
                            @Override
                            public void onResult(Object context) {
                                forwardSelectedChats();
                            }
                        }, null);
                }
                break;
            case R.id.forward_chat_more:
                // more select
                if (selectedChats.size() > 0) {
                    showStatus(R.string.forward_select_unfinished);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("forwardParameter", forwardParameter);
                    ForwardPersonFragment fragment =
                        (ForwardPersonFragment) ForwardPersonFragment.newFragment(ForwardPersonFragment.class, bundle);
                    activity.replaceFragment(R.id.fl_forwad_content, fragment, true);
                }
                break;
            case R.id.forward_chat_upload_to_cloud:
                // upload to cloud
                uploadToCloud();
                break;
            case R.id.forward_chat_upload_to_group:
                // to group
                uploadToGroup();
                break;
            case R.id.forward_department:
                openDepartment();
                break;

            default:
                break;
        }
    }

    private void openDepartment() {

        // The true argument is passed to startForForward for the forward flow.
        DeptActivity.startForForward(activity, true);
    }

    private void uploadToGroup() {
        // Every message is checked against the cache limit, and the first oversized one stops the
        // upload with a toast showing the formatted limit. An empty list skips the check.
        if (activity.forwardMessages.size() != 0) {
            for (int i = 0; i < activity.forwardMessages.size(); i++) {
                long progressInt = activity.forwardMessages.get(i).getForwardFileSize();
                if (progressInt > appContext.getCacheLimit()) {
                    showToast(
                        appContext.getString(R.string.error_single_file_oversize,
                            FilesUtil.formatFileSize(appContext.getCacheLimit())));
                    return;
                }
            }
        }
        Upload2GroupActivity.start(activity, activity.forwardMessages);
    }

    private void uploadToCloud() {
        // Uses the same size check as uploadToGroup before the cloud upload screen is started.
        if (activity.forwardMessages.size() != 0) {
            for (int i = 0; i < activity.forwardMessages.size(); i++) {
                long progressInt = activity.forwardMessages.get(i).getForwardFileSize();
                if (progressInt > appContext.getCacheLimit()) {
                    showToast(
                        appContext.getString(R.string.error_single_file_oversize,
                            FilesUtil.formatFileSize(appContext.getCacheLimit())));
                    return;
                }
            }
        }
        UploadToCloudActivity.start(activity, activity.forwardMessages);
    }

    private void forwardSelectedChats() {
        int size = selectedChats.size();
        if (size == 0) {
            return;
        }
        // The SparseArray is walked by index, and keyAt gives the position key used to fetch each
        // chat.
        for (int i = 0; i < size; i++) {
            int key = selectedChats.keyAt(i);
            Chat chat = selectedChats.get(key);
            long forwardToId = chat.getModifyTime();
            // The target defaults to the modify time, but when that equals the current user's id
            // or -2, the create time is used instead.
            if (forwardToId == appContext.getUserId()
                || -2L == forwardToId) {
                forwardToId = chat.getCreateTime();
            }
            int chatType = chat.getChatType();
            if (EnumType.CHATTYPE.PERSON.code == chatType) {
                String content = chat.getContent();
                // For a person target, the content is passed only when it starts with -2, and null
                // otherwise.
                activity.forwardToPerson(forwardToId, content.startsWith("-2") ? content : null);

            } else {

                activity.forwardToGroup(forwardToId);
            }
        }
        // Success is read from the activity after every forward call, and only a success shows the
        // status and closes the screen.
        if (activity.forwardSucceeded) {

            showStatus(R.string.forward_success);
            activity.finish();

        }
    }
}
