/*
 * Binds a list of Chat records into RecyclerView rows for the conversation list.
 * onCreateViewHolder inflates item_chat_list through createHolder, which also attaches click and
 * long-click handlers that report the holder's current adapter position to the OnItemClickListener
 * set by setOnItemClickListener. onBindViewHolder hands each row to bindHolder, which fills the
 * avatar, name, preview text, time and badges from the Chat at that index. The chats list is
 * stored by reference, so changes the caller makes later appear only after the adapter is
 * notified.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * 消息列表数据适配器
 */
public class ChatAdapter1 extends RecyclerView.Adapter {

    private Context context;
    private List<Chat> chats;

    /**
     * Null until setOnItemClickListener is called. Both handlers read it at event time, so it may
     * be set before or after rows exist.
     */
    protected OnItemClickListener itemClickListener;

    public ChatAdapter1(Context context, List<Chat> chats) {
        this.chats = chats;
        this.context = context;
    }

    /**
     * The int argument is the view type RecyclerView passes to onCreateViewHolder, not a list
     * position.
     */
    public ChatAdapter1.Holder createHolder(ViewGroup parent, int position) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_list, parent, false);
        ChatAdapter1.Holder holder = new Holder(convertView);
        setItemListeners(parent, holder, position);
        return holder;
    }

    private void setItemListeners(ViewGroup parent, final Holder holder, int viewType) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                if (itemClickListener != null) {
                    // The position is read at click time rather than captured at creation, because
                    // a recycled holder moves between rows. A negative value means the holder is
                    // not tied to a row, so the click is dropped.
                    int pos = holder.getAdapterPosition();
                    if (pos < 0) return;
                    itemClickListener.onItemClick(itemView, holder, pos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View itemView) {
                if (itemClickListener != null) {
                    int pos = holder.getAdapterPosition();
                    // Returning the listener's result lets it consume the long press. Without a
                    // listener, false leaves the event unhandled.
                    return itemClickListener.onItemLongClick(itemView, holder, pos);
                }
                return false;
            }
        });
    }

    public void bindHolder(Holder holder, int position) {

        Chat chatInfo = chats.get(position);
        int chatType = chatInfo.getChatType();

        // A positive lastTime gives the row a fixed light gray background. Otherwise the ripple
        // selector is restored, which must happen on every bind because holders are reused.
        if (chatInfo.getLastTime() > 0) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_light));
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.selecter_background_ripple_comm);
        }

        holder.nameView.setText(chatInfo.getMediaUrl());

        // Person chats load a thumbnail keyed by avatarKey, using the local avatar when one exists
        // and the hash otherwise. The -2 and -3 checks below then overwrite that image and the
        // name with built-in ones.
        if (EnumType.CHATTYPE.PERSON.code == chatType) {
            String username = chatInfo.hasLocalAvatar() ? chatInfo.getLocalAvatar() : chatInfo.getHash();
            String remarkName = chatInfo.getAvatarKey();
            loadAvatar(holder.avatarView, remarkName, username);

            if (chatInfo.getModifyTime() == -2) {
                ImageLoader.getInstance().loadRoundedResource(context, holder.avatarView, R.drawable.app_avatar_small_secretary);
                holder.nameView.setText(context.getString(R.string.contact_assistant_ni_cheng));
            } else if (chatInfo.getModifyTime() == -3 || chatInfo.getCreateTime() == -3) {
                ImageLoader.getInstance().loadRoundedResource(context, holder.avatarView, R.drawable.icon_my_pc);
                holder.nameView.setText(context.getString(R.string.my_pc_name));
            }
        } else if (EnumType.CHATTYPE.NOTICE.code == chatType) {
            ImageLoader.getInstance().loadRoundedResource(context, holder.avatarView, R.drawable.app_avatar_small_secretary);
            holder.nameView.setText(context.getString(R.string.contact_notice_nickname));
        } else {
            String avatarUrl = chatInfo.getHash();
            loadDefaultAvatar(holder.avatarView, avatarUrl);
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // A positive at-count prepends the red mention text, so the preview reads that text
        // followed by the gray type label.
        if (chatInfo.getAtCount() > 0) {
            String atText = context.getString(R.string.message_has_at_me);
            SpannableString colorSb = new SpannableString(atText);
            colorSb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_light)), 0, colorSb.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append(colorSb);
        }

        // The label starts as the generic one. Each branch compares getType() with an EnumType
        // code, so an unmatched type keeps the default.
        String slabel = context.getString(R.string.chat_encrypt_other);
        if (chatInfo.getType().equals(EnumType.MessageType.TEXT.code)) {
            slabel = context.getString(R.string.chat_encrypt_text);
        } else if (chatInfo.getType().equals(EnumType.MessageType.VIDEO.code)) {
            slabel = context.getString(R.string.chat_encrypt_video);
        } else if (chatInfo.getType().equals(EnumType.MessageType.VOICE.code)) {
            slabel = context.getString(R.string.chat_encrypt_voice);
        } else if (chatInfo.getType().equals(EnumType.MessageType.PICTURE.code)) {
            slabel = context.getString(R.string.chat_encrypt_picture);
        } else if (chatInfo.getType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
            slabel = context.getString(R.string.chat_encrypt_file);
        } else if (chatInfo.getType().equals(EnumType.MessageType.AFFICHE.code)) {
            slabel = context.getString(R.string.chat_encrypt_affiche);
        }

        SpannableString colorSb = new SpannableString(slabel);
        colorSb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), 0, colorSb.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append(colorSb);
        holder.lastMessageView.setText(sb);
        // getSequence is treated as epoch milliseconds, then formatted and turned into a friendly
        // time string.
        holder.timeView.setText(StringUtils.getFriendlyTime(context, StringUtils.formatDate(new Date(chatInfo.getSequence()))) + "");

        holder.notPushView.setVisibility(View.GONE);
        // A viewType of 0 shows the not-push icon and, when messages are unread, a plain dot
        // instead of a numeric badge.
        int circleType = chatInfo.getViewType();
        holder.notPushView.setVisibility(0 == circleType ? View.VISIBLE : View.GONE);
        int badgeNum = chatInfo.getUnreadCount();
        if (badgeNum <= 0) {
            holder.badgePot.setVisibility(View.GONE);
            holder.badgeView.setVisibility(View.GONE);
        } else {
            if (0 == circleType) {
                holder.badgePot.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.GONE);
            } else {
                holder.badgePot.setVisibility(View.GONE);
                holder.badgeView.setVisibility(View.VISIBLE);
                String badge = "";
                // Counts above 99 are capped: 150 shows "99+", while 7 shows "7".
                if (badgeNum > 99) {
                    badge = "99+";
                } else {
                    badge = badgeNum + "";
                }
                holder.badgeView.setText(badge);
            }
        }

        // The icon is hidden first so a recycled row does not keep it. Only content starting with
        // "-2_" shows it again.
        holder.secretaryView.setVisibility(View.GONE);
        if (chatInfo.getContent().startsWith("-2_")) {
            holder.secretaryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void loadAvatar(ImageView imageView, String name, String displayName) {
        ImageLoader.getInstance().loadWithThumbnail(context, imageView, name, displayName);
    }

    public void loadDefaultAvatar(ImageView imageView, String avatarUrl) {
        ImageLoader.getInstance().loadGroupAvatar(context, imageView, avatarUrl);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((Holder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return createHolder(parent, position);
    }

    /**
     * Looks up each subview of item_chat_list once per inflation, so bindHolder can reuse the
     * references on every bind.
     */
    class Holder extends RecyclerView.ViewHolder {

        RelativeLayout itemLayout;
        TextView badgeView;
        ImageView badgePot;
        ImageView avatarView;
        TextView nameView;
        TextView lastMessageView;
        TextView timeView;
        ImageView notPushView;
        ImageView secretaryView;

        public Holder(View itemView) {
            super(itemView);

            itemLayout = (RelativeLayout) itemView.findViewById(R.id.chat_list_bg);
            badgeView = (TextView) itemView.findViewById(R.id.tv_chat_badge);
            badgePot = (ImageView) itemView.findViewById(R.id.iv_chat_badge_pot);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_chat_item_pic);
            nameView = (TextView) itemView.findViewById(R.id.tv_chat_item_name);
            lastMessageView = (TextView) itemView.findViewById(R.id.tv_chat_item_last_message);
            timeView = (TextView) itemView.findViewById(R.id.tv_chat_item_time);
            notPushView = (ImageView) itemView.findViewById(R.id.iv_chat_not_push);
            secretaryView = (ImageView) itemView.findViewById(R.id.iv_chat_secretary);
        }
    }
}
