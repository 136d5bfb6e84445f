package com.dortarex.mixin.app.message.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.MessageDetail;
import com.dortarex.mixin.app.message.activity.MessageGroupDetail;
import com.dortarex.mixin.app.message.adapter.ChatAdapter1;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.presenter.ChatPresenterImpl;
import com.dortarex.mixin.app.message.view.ChatView;
import com.dortarex.mixin.base.BaseLazyFragment;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.widget.OptionCenterDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天列表Fragment
 */
public class ChatFragment extends BaseLazyFragment implements ChatView {
    private LinearLayout networkErrorLayout;
    private RecyclerView chatList;
    private RelativeLayout emptyLayout;

    private ChatAdapter1 adapter;
    private LinearLayoutManager layoutManager;
    private List<Chat> chats;

    private ChatPresenterImpl presenter;

    private BroadcastReceiver networkReceiver;
    private boolean needLoad = true;
    private boolean needInit = true;

    // 初始化presenter
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ChatPresenterImpl(this);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        initViews(view);
        return view;
    }

    // 初始化控件
    private void initViews(View view) {
        networkErrorLayout = (LinearLayout) view.findViewById(R.id.ll_app_net_error);
        chatList = (RecyclerView) view.findViewById(R.id.recyc_chatlist);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.message_chat_null);
    }

    @Override
    protected void initData() {
        chats = new ArrayList<Chat>();
        adapter = new ChatAdapter1(getContext(), chats);
        layoutManager = new LinearLayoutManager(getActivity());
        chatList.setLayoutManager(layoutManager);
        chatList.setItemAnimator(null);
        chatList.setAdapter(adapter);

        if (needLoad) {
            loadData();
            needLoad = false;
        }

        setItemListeners();
    }

    private void setItemListeners() {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, final int position) {
                Chat chat = chats.get(position);
                int type = chat.getChatType();
                if (EnumType.CHATTYPE.PERSON.code == type) {
                    String content = chat.getContent();
                    long userId = chat.getModifyTime();
                    if (appContext.getUserId() == userId || -2 == userId) {
                        userId = chat.getCreateTime();
                    }
                    MessageDetail.openChat(getActivity(), userId, content,EnumType.EntryMessageType.DEFAULT.code);
                } else if (EnumType.CHATTYPE.GROUP.code == type) {
                    long modifyTime = chat.getModifyTime();
                    String subTitle = chat.getTitle();
                    String remark = chat.getContent();
                    MessageGroupDetail.startWithChatId(getContext(), remark, modifyTime, subTitle, EnumType.EntryMessageType.DEFAULT.code);
                } else if (EnumType.CHATTYPE.NOTICE.code == type) {
                    long userId = chat.getModifyTime();
                    if (appContext.getUserId() == userId) {
                        userId = chat.getCreateTime();
                    }
                    String content = chat.getContent();
                    MessageDetail.openChat(getActivity(), userId,content,EnumType.EntryMessageType.DEFAULT.code);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, final int position) {
                final Chat chat = chats.get(position);

                final ArrayList<String> options = new ArrayList<String>();
                // 标记未读
                options.add(getString(R.string.chat_list_picker_mark_no_read));
                if (chat.getLastTime() == 0) {
                    // 标记置顶
                    options.add(getString(R.string.chat_list_mark_top));
                } else {
                    // 取消置顶
                    options.add(getString(R.string.chat_list_cancel_top));
                }
                // 删除聊天
                options.add(getString(R.string.chat_list_picker_delete)); //删除聊天


                final OptionCenterDialog dialog = new OptionCenterDialog();
                dialog.show(getActivity(), options);
                dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position0, long id) {
                        dialog.dismiss();

                        String option = options.get(position0);
                        if (option.equals(getString(R.string.chat_list_picker_mark_no_read))) { //标记未读
                            markNoRead(position);
                        } else if (option.equals(getString(R.string.chat_list_picker_delete))) { //删除聊天
                            deleteChat(position);
                        } else if (option.equals(getString(R.string.chat_list_cancel_top))) { //取消置顶
                            cancelTop(chat);
                        } else if (option.equals(getString(R.string.chat_list_mark_top))) { //标记置顶
                            markTop(chat);
                        }
                    }
                });

                return true;
            }
        });
    }

    /**
     * 标记置顶
     */
    private void markTop(Chat chat) {
        presenter.pinChat(chat, true);
    }

    /**
     * 取消置顶
     */
    private void cancelTop(Chat chat) {
        presenter.pinChat(chat, false);
    }

    /**
     * 标记未读
     */
    private void markNoRead(int position) {
        Chat chat = chats.get(position);
        presenter.markRead(chat);
    }

    /**
     * 删除会话
     */
    private void deleteChat(int position) {
        presenter.deleteChat(chats.get(position), position);
    }

    @Override
    protected void loadData() {
        if (needInit) {
            presenter.loadChats(); // 加载聊天列表
            presenter.loadUnreadCount(); // 加载未读消息数

            registerNetworkReceiver(); // 注册网络监听广播
            needInit = false;
        }

        if (NetworkHelper.isNetworkAvailable(getActivity())) { // 有网络
            networkErrorLayout.setVisibility(View.GONE);
        } else { // 无网络
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showChats(List<Chat> newChats) {
        if (newChats != null && newChats.size() > 0) {
            chats.clear();
            chats.addAll(newChats);
            adapter.notifyDataSetChanged();

            chatList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            chatList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showUnreadCount(int unreadCount) {
        notifyActivity(R.id.message_not_count, unreadCount);
    }

    @Override
    public void removeChatAt(int position) {
        adapter.notifyItemRemoved(position);
        chats.remove(position);
        adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
        presenter.loadUnreadCount();

        if (chats.size() <= 0) {
            chatList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    // 注册网络监听广播
    private void registerNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) { // 网络监听广播
                        if (NetworkHelper.isNetworkAvailable(getActivity())) { // 有网络
                            networkErrorLayout.setVisibility(View.GONE);
                        } else { // 无网络
                            networkErrorLayout.setVisibility(View.VISIBLE);
                        }
                    } else if (UIConfig.chatListRefreshAction.equals(action)) { // 刷新聊天列表和未读消息数
                        presenter.loadChats();
                        presenter.loadUnreadCount();
                    }
                }
            }
        };
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(UIConfig.chatListRefreshAction);
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (getContext() != null) {
            getContext().registerReceiver(networkReceiver, networkFilter);
        }
    }

    @Override
    public void onDestroy() {
        if(getActivity() != null) {
            if(networkReceiver != null) {
                getActivity().unregisterReceiver(networkReceiver); // 注销广播
            }
        }

        super.onDestroy();

        presenter.detachView();
    }

}
