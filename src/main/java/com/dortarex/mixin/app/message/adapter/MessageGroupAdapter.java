/*
 * Binds group-chat MessageBean items to a RecyclerView. Each item gets one of two row layouts by
 * isHidden(): false gives the right-hand layout and true the left-hand one. A full bind resets the
 * row's views, fills the time header, avatar, nickname and a type-specific bubble, then lays send,
 * decrypt and self-destruct countdown state over them; a bind with Integer payloads only refreshes
 * progress text. Countdowns run as CountDownTimers kept in the shared Timer.timers map under the
 * message uuid, and each row's countdown label is tagged with that uuid so a recycled row ignores
 * ticks for a message it no longer shows. Taps and long presses go to listeners supplied through
 * setters, and setRecyclerView must be called before any timer ticks.
 */
package com.dortarex.mixin.app.message.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalsanor.gpslib.bean.SearchAddressInfo;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.GroupNumInfoActivity;
import com.dortarex.mixin.app.message.activity.ShowBigImageActivity;
import com.dortarex.mixin.app.message.bean.MessageBean;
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
import com.dortarex.mixin.app.message.utils.DecryptGroupManager;
import com.dortarex.mixin.app.message.utils.Timer;
import com.dortarex.mixin.base.adapter.MultiItemTypeAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.ItemViewDelegate;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.ImageUtils;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.TextViewClickableSpan;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.Date;
import java.util.List;

/**
 * The delegates and helpers read the data list and context fields inherited from
 * MultiItemTypeAdapter directly. The two delegates registered in the constructor test isHidden()
 * with opposite results, so every item matches exactly one of them.
 */
public class MessageGroupAdapter extends MultiItemTypeAdapter<MessageBean> {

    /**
     * Display width in pixels, read once in the constructor; voice, picture and link bubble widths
     * are scaled from it. It stays 0 when no WindowManager was available. Voice bubbles then fall
     * back to their 40dp minimum, and link bubbles get width 0.
     */
    private int screenWidth;
    /**
     * Position of the voice item currently playing, or -1 for none; updateVoicePlayIcon animates
     * only the row at this position. It is static and public, so all adapter instances share it.
     * Within this class it is only read, and reset to -1 by each new adapter.
     */
    public static int currentVoicePosition = -1;
    private OnErrorSend errorSendListener;
    private OnContentClick contentClickListener;
    private OnVoiceClick voiceClickListener;
    private OnImageClickListener imageClickListener;
    private OnLinkClickListener linkClickListener;
    private OnVideoClickListener videoClickListener;
    private OnDownLoadListener downLoadListener;
    private OnLocalFileClickListener localFileClickListener;
    private OnGroupFileListener groupFileListener;
    private OnLocationClickListener locationClickListener;
    private OnAfficheClickListener afficheClickListener;
    /**
     * The countdown helpers use it to check that an item is still laid out before they touch its
     * row. Its layout manager is cast to LinearLayoutManager, so it must have one attached.
     */
    private RecyclerView recyclerView;

    /**
     * Must be called before any self-destruct timer started by this adapter ticks or finishes;
     * until then the countdown helpers have no RecyclerView to query.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public MessageGroupAdapter(Context context, List<MessageBean> datas) {
        super(context, datas);

        // Fills outMetrics from the default display. If the service is missing, the metrics keep
        // their defaults and screenWidth is read from an unfilled object.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        screenWidth = outMetrics.widthPixels;

        // Clears the shared playing-voice position so that a freshly built adapter starts with no
        // row animating.
        currentVoicePosition = -1;

        // Right-hand delegate for items whose isHidden() is false. It uses the right layout, which
        // holds the avatar, the bubble, upload status views and a countdown label.
        addItemViewDelegate(new ItemViewDelegate<MessageBean>() {
            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_message_group_right;
            }

            @Override
            public boolean isForViewType(MessageBean item, int position) {
                return !item.isHidden();
            }

            @Override
            public void convert(final ViewHolder holder, final MessageBean message, final int position, List<Object> payloads) {
                // A bind with no payloads redraws the whole row. Otherwise only progress labels
                // are rewritten, and the rest of the row stays as the last full bind left it.
                if (payloads == null || payloads.isEmpty()) {
                    holder.setVisible(R.id.tv_message_time, false);
                    // The row may have been recycled from another message. If its countdown label
                    // carries a different uuid, clearing the tag makes the old timer's
                    // isTimerHolder check fail, so that timer's ticks stop writing into this row,
                    // and bindRightSuccessStatus starts a fresh timer.
                    if (!isTimerHolder(holder, R.id.tv_chat_count_down_time, message)) {
                        holder.getView(R.id.tv_chat_count_down_time).setTag(R.id.message_timer, null);
                    }
                    // The time header shows for the last item, or when this item's seqNo exceeds
                    // the next item's by more than 120000 ms. For example, 1,000,000 against a
                    // next item at 850,000 is a gap of 150,000, so the header shows. The size
                    // check runs first, so position + 1 is never read past the end.
                    if (position >= MessageGroupAdapter.this.data.size() - 1 || message.getSeqNo() - MessageGroupAdapter.this.data.get(position + 1).getSeqNo() > 120000L) {
                        // seqNo is used as an epoch-millisecond time; it is formatted and then
                        // turned into a friendly relative label.
                        String timeStr = StringUtils.getFriendlyTime(MessageGroupAdapter.this.context, StringUtils.formatDate(new Date(message.getSeqNo())));
                        holder.setVisible(R.id.tv_message_time, true);
                        holder.setText2(R.id.tv_message_time, timeStr);
                    }
                    /**显示右侧头像*/
                    ImageView headView = (ImageView) holder.getView(R.id.iv_user_head_right);
                    String iconUrl = message.getAvatarUrl();
                    ImageLoader.getInstance().loadAvatar(MessageGroupAdapter.this.context, headView, iconUrl);
                    // A fromId of -2 opens a bundled drawable full size instead of loading the
                    // avatar URL; every other sender opens the URL image.
                    holder.setOnClickListener2(R.id.iv_user_head_right, v -> {
                        if (message.getFromId() == -2L) {
                            ShowBigImageActivity.startWithRes((Activity) MessageGroupAdapter.this.context, v, R.drawable.app_avatar_small_secretary);
                        } else {
                            ShowBigImageActivity.startWithUrl((Activity) MessageGroupAdapter.this.context, v, message.getAvatarUrl());
                        }
                    });
                    String contentType = message.getMessageType();
                    // The type-specific bubble is bound first and the send status second, because
                    // bindRightSendStatus may hide or replace what bindRightContent just showed.
                    bindRightContent(holder, message, contentType, position);

                    String status = message.getSendStatus();
                    bindRightSendStatus(holder, message, status, position);

                    // A long press on the bubble background passes the item and its position to
                    // the content listener. Returning true consumes the event, so no click fires
                    // after it.
                    holder.setOnLongClickListener2(R.id.rl_message_right_bg, v -> {
                        if (contentClickListener != null) {
                            contentClickListener.onContentItemClick(position, message);
                        }
                        return true;
                    });
                } else {
                    // Each payload is cast to int as a code: 2 refreshes upload progress, 3
                    // refreshes local-file progress, and any other code is ignored. Several
                    // payloads can be applied in one bind.
                    for (Object payload : payloads) {
                        int content = (int) payload;
                        switch (content) {
                            case 2://显示进度
                                updateRightProgress(holder, message);
                                break;
                            case 3:
                                updateRightLocalFileProgress(holder, message);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        });
        // Left-hand delegate for items whose isHidden() is true. It shows the sender's avatar and
        // nickname, and PROMPT notices replace the bubble with a single line.
        addItemViewDelegate(new ItemViewDelegate<MessageBean>() {
            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_message_group_left;
            }

            @Override
            public boolean isForViewType(MessageBean item, int position) {
                return item.isHidden();
            }

            @Override
            public void convert(final ViewHolder holder, final MessageBean message, final int position, List<Object> payloads) {
                if (payloads == null || payloads.isEmpty()) {
                    // Same header rule as the right-hand delegate: shown for the last item or
                    // after a seqNo gap of more than 120000 ms. Here the else branch hides the
                    // header explicitly.
                    if (position >= MessageGroupAdapter.this.data.size() - 1 || message.getSeqNo() - MessageGroupAdapter.this.data.get(position + 1).getSeqNo() > 120000L) {
                        String timeStr = StringUtils.getFriendlyTime(MessageGroupAdapter.this.context, StringUtils.formatDate(new Date(message.getSeqNo())));
                        holder.setVisible(R.id.tv_message_time, true);
                        holder.setText2(R.id.tv_message_time, timeStr);
                    } else {
                        holder.setVisible(R.id.tv_message_time, false);
                    }
                    // Clears a countdown tag left by another message, so that message's timer no
                    // longer updates this recycled row and updateLeftCountDown can start a timer
                    // for the new one.
                    if (!isTimerHolder(holder, R.id.tv_chat_count_down_time_left, message)) {
                        holder.getView(R.id.tv_chat_count_down_time_left).setTag(R.id.message_timer, null);
                    }
                    // Restores the bubble and avatar and hides the notice. A recycled row may have
                    // been turned into a notice by a PROMPT, an aborted message or an expired
                    // countdown.
                    holder.setVisible(R.id.rl_message_left_bg, true);
                    holder.setVisible(R.id.iv_user_head_left, true);
                    holder.setVisible(R.id.tv_message_notify, false);

                    // PROMPT items show the text held in getFilePath() as a notice and drop the
                    // bubble, nickname and countdown. The bubble's click listener is cleared so a
                    // handler left from a recycled row cannot fire.
                    if (EnumType.MessageType.PROMPT.code.equals(message.getMessageType())) {
                        holder.setVisible(R.id.rl_message_left_bg, false);
                        holder.setVisible(R.id.iv_user_head_left, false);
                        holder.setVisible(R.id.tv_message_notify, true);
                        holder.setVisible(R.id.tv_message_nick, false);
                        holder.setText2(R.id.tv_message_notify, message.getFilePath());
                        holder.setOnClickListener2(R.id.rl_message_left_bg, null);
                        holder.setVisible(R.id.tv_chat_count_down_time_left, false);
                    } else {
                        View headView = holder.getView(R.id.iv_user_head_left);
                        // The avatar URL last loaded into this view is cached as a tag. Rebinding
                        // the same sender therefore skips reloading the image, while a null tag or
                        // a different URL triggers a load and then refreshes the tag.
                        String avatarPath = (String) headView.getTag(R.id.message_avatar);
                        if (avatarPath == null || !avatarPath.equals(message.getAvatarUrl())) {
                            ImageView iv = (ImageView) holder.getView(R.id.iv_user_head_left);
                            String uheadUri = message.getAvatarUrl();
                            ImageLoader.getInstance().loadAvatar(MessageGroupAdapter.this.context, iv, uheadUri);
                            holder.setTag2(R.id.iv_user_head_left, R.id.message_avatar, message.getAvatarUrl());
                        }
                        holder.setOnClickListener2(R.id.iv_user_head_left, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a sender's avatar opens member info, passing getFromId()
                                // and getSyncTime() from the bound message.
                                GroupNumInfoActivity.start((Activity) MessageGroupAdapter.this.context, message.getFromId(), message.getSyncTime());
                            }
                        });
                        //显示群头像下方的昵称
                        holder.setVisible(R.id.tv_message_nick, true);
                        // The nickname falls back through targetName, fromUserId, contentKey and
                        // nickName and takes the first non-empty one. If all are empty, the
                        // nickName value is shown as it is.
                        String showName = message.getTargetName();
                        if (TextUtils.isEmpty(showName)) {
                            showName = message.getFromUserId();
                            if (TextUtils.isEmpty(showName)) {
                                showName = message.getContentKey();
                                if (TextUtils.isEmpty(showName)) {
                                    showName = message.getNickName();
                                }
                            }
                        }
                        holder.setText2(R.id.tv_message_nick, showName);

                        // The type is trimmed before matching here, while the right-hand delegate
                        // passes it untrimmed.
                        String contentType = message.getMessageType().trim();
                        bindLeftContent(holder, message, contentType, position);
                        holder.setOnLongClickListener2(R.id.rl_message_left_bg, v -> {
                            if (contentClickListener != null) {
                                contentClickListener.onContentItemClick(position, message);
                            }
                            return true;
                        });
                    }
                } else {
                    // Only payload 3 is handled on this side, where it refreshes download
                    // progress; code 2 and any other code are ignored.
                    for (Object payload : payloads) {
                        int content = (int) payload;
                        switch (content) {
                            case 3://显示进度
                                updateLeftProgress(holder, message);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        });

    }

    /**
     * Rewrites only the progress label for picture, video and local-file items, formatting the
     * message_progress string with getChatType(). No view is shown or hidden here, so a label
     * hidden by the last full bind stays hidden.
     */
    private void updateLeftProgress(final ViewHolder holder, final MessageBean message) {
        String contentType = message.getMessageType();
        if (EnumType.MessageType.PICTURE.code.equals(contentType)) {
            holder.setText2(R.id.message_picture_mask, context.getString(R.string.message_progress, message.getChatType()));
        }
        if (EnumType.MessageType.VIDEO.code.equals(contentType)) {
            holder.setText2(R.id.tv_message_file_progress, context.getString(R.string.message_progress, message.getChatType()));
        }
        if (EnumType.MessageType.LOCAL_FILE.code.equals(contentType)) {
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_progress, message.getChatType()));
        }
    }

    /**
     * Handles payload 3 on the right side. For video items it writes to the local-file progress
     * label, unlike updateRightProgress, which uses the video label.
     */
    private void updateRightLocalFileProgress(final ViewHolder holder, final MessageBean message) {
        String contentType = message.getMessageType();
        if (EnumType.MessageType.PICTURE.code.equals(contentType)) {
            holder.setText2(R.id.message_picture_mask, context.getString(R.string.message_progress, message.getChatType()));
        }
        if (EnumType.MessageType.VIDEO.code.equals(contentType)) {
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_progress, message.getChatType()));
        }
        if (EnumType.MessageType.LOCAL_FILE.code.equals(contentType)) {
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_progress, message.getChatType()));
        }
    }

    /**
     * Handles payload 2 on the right side, refreshing the picture mask, video progress or
     * local-file progress label with the same message_progress string used by bindRightSendStatus.
     */
    private void updateRightProgress(final ViewHolder holder, final MessageBean message) {
        String contentType = message.getMessageType();
        if (EnumType.MessageType.PICTURE.code.equals(contentType)) {
            holder.setText2(R.id.message_picture_mask, context.getString(R.string.message_progress, message.getChatType()));
        }
        if (EnumType.MessageType.VIDEO.code.equals(contentType)) {
            holder.setText2(R.id.tv_message_video_progress, context.getString(R.string.message_progress, message.getChatType()));
        }
        if (EnumType.MessageType.LOCAL_FILE.code.equals(contentType)) {
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_progress, message.getChatType()));
        }
    }


    /**
     * First hides every type-specific container, restores the default background and voice icon,
     * and clears the bubble click, because the row may last have shown another type. A single
     * branch on the type then shows and fills the matching container and sets its tap handler. An
     * unmatched type leaves the bubble showing with no content. The PROMPT check reads
     * getMessageType(); the other branches use contentType.
     */
    private void bindRightContent(final ViewHolder holder, final MessageBean message, String contentType, int position) {
        holder.setVisible(R.id.rl_message_right_bg, true);
        holder.setVisible(R.id.iv_user_head_right, true);
        holder.setVisible(R.id.tv_message_notify, false);
        holder.setVisible(R.id.rl_message_affiche_right, false);
        holder.setBackgroundResource2(R.id.rl_message_right_bg, R.drawable.message_content_right);
        holder.setVisible(R.id.tv_message_content_right, false);
        holder.setVisible(R.id.fl_message_voice_right, false);
        holder.setImageResource2(R.id.iv_message_voice_right, R.drawable.voice_right_play_three);
        holder.setVisible(R.id.fl_message_picture_right, false);
        holder.setVisible(R.id.fl_message_video_right, false);
        holder.setVisible(R.id.rl_message_link_right, false);
        holder.setVisible(R.id.iv_message_big_right, false);
        holder.setVisible(R.id.rl_message_local_file, false);
        holder.setVisible(R.id.rl_message_group_file_right, false);
        holder.setOnClickListener2(R.id.rl_message_right_bg, null);
        holder.setVisible(R.id.ll_message_location, false);

        // Notices hide the bubble, the avatar, the decoding label and every status view, and show
        // the text held in getFilePath().
        if (EnumType.MessageType.PROMPT.code.equals(message.getMessageType())) {
            holder.setVisible(R.id.rl_message_right_bg, false);
            holder.setVisible(R.id.iv_user_head_right, false);
            holder.setVisible(R.id.tv_message_right_decodeing, false);
            holder.setVisible(R.id.tv_message_notify, true);
            holder.setVisible(R.id.pb_uploading, false);
            holder.setVisible(R.id.iv_uploading_error, false);
            holder.setVisible(R.id.tv_chat_count_down_time, false);
            holder.setText2(R.id.tv_message_notify, message.getFilePath());
        } else if (EnumType.MessageType.TEXT.code.equals(contentType)) {
            holder.setVisible(R.id.tv_message_content_right, true);
            // The last argument, -1, is passed to setEmojiText as it stands; the left-hand text
            // bubble passes 0.
            holder.setEmojiText(R.id.tv_message_content_right, message.getRawContent(), -1);
            // A long press on the text itself also reaches the content listener, since the text
            // view would otherwise take the press before the background does.
            holder.setOnLongClickListener2(R.id.tv_message_content_right, v -> {
                if (contentClickListener != null) {
                    contentClickListener.onContentItemClick(position, message);
                }
                return true;
            });
        } else if (EnumType.MessageType.VOICE.code.equals(contentType)) {
            holder.setVisible(R.id.fl_message_voice_right, true);
            holder.setText2(R.id.tv_message_right_voice_time, String.valueOf(message.getSendTime()));
            // Width grows linearly as screenWidth * sendTime / 40, then is clamped to at most 3/5
            // of the screen and at least 40dp. On a 1080 px screen, a sendTime of 10 gives 270 px;
            // 30 gives 810, cut to 648; 1 gives 27, raised to 40dp (120 px at density 3).
            int voiceMaxWidth = (int) (screenWidth * message.getSendTime() / 40L);
            if (voiceMaxWidth > (screenWidth * 3 / 5)) {
                voiceMaxWidth = (screenWidth * 3 / 5);
            } else if (voiceMaxWidth < WindowUtils.dip2px(context, 40.0F)) {
                voiceMaxWidth = WindowUtils.dip2px(context, 40.0F);
            }
            holder.setViewWidth(R.id.fl_message_voice_right, voiceMaxWidth);
            updateVoicePlayIcon(holder, position, message);
            // The voice listener is called without a null check, so setVoiceClickListener must be
            // called before voice rows can be tapped.
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> voiceClickListener.onVoiceClick(position, message));
        } else if (EnumType.MessageType.PICTURE.code.equals(contentType)) {
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.color.white_dark);
            holder.setVisible(R.id.fl_message_picture_right, true);
            ImageView ivPicture = (ImageView) holder.getView(R.id.iv_message_picture_right);
            //显示图片
            int imageWidth = (int) message.getCreateTime();
            int imageHight = (int) message.getHeight();
            int showHight = ImageUtils.getShowHeight(context, imageWidth, imageHight, screenWidth);
            int showWidth = ImageUtils.getShowWidth(context, imageHight, imageWidth, screenWidth);
            holder.setImageWidth(R.id.iv_message_picture_right, showWidth);
            holder.setImageHeight(R.id.iv_message_picture_right, showHight);
            // The frame is made 3dp narrower than the image, and the foreground overlay takes the
            // image's height so the progress mask covers it.
            holder.setViewWidth(R.id.fl_message_picture_right, showWidth - WindowUtils.dip2px(context, 3.0F));
            holder.setImageHeight(R.id.iv_message_picture_forground, showHight);

            String imamgePath = message.getRawContent();
            ImageLoader.getInstance().loadImage(context, ivPicture, imamgePath, showWidth, showHight);
            // The image listener is called without a null check and receives the holder so it can
            // work on this row. setImageClickListener must therefore be called before pictures are
            // tapped.
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> imageClickListener.onImageClick(holder, message, position));

        } else if (EnumType.MessageType.VIDEO.code.equals(contentType)) {
            holder.setVisible(R.id.fl_message_video_right, true);
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (videoClickListener != null) {
                    videoClickListener.onVideoClick(message);
                }
            });
        } else if (EnumType.MessageType.LINK.code.equals(contentType)) {
            // Link bubbles switch to a white background and a fixed width of 3/5 of the screen.
            // The mark line shows only when linkText is non-empty, and an empty description falls
            // back to the title.
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.drawable.message_content_white_right);
            holder.setVisible(R.id.rl_message_link_right, true);
            holder.setViewWidth(R.id.rl_message_link_right, screenWidth * 3 / 5);
            if (!TextUtils.isEmpty(message.getLinkText())) {
                holder.setVisible(R.id.tv_message_link_mark, true);
                holder.setText2(R.id.tv_message_link_mark, message.getLinkText());
            } else {
                holder.setVisible(R.id.tv_message_link_mark, false);
            }
            holder.setText2(R.id.tv_messsage_link_title, message.getLinkTitle());
            if (TextUtils.isEmpty(message.getLinkDescription())) {
                holder.setText2(R.id.iv_message_link_content, message.getLinkTitle());
            } else {
                holder.setText2(R.id.iv_message_link_content, message.getLinkDescription());
            }

            holder.loadLinkImageWhite(R.id.iv_message_link_icon, message.getImageUrl());
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (linkClickListener != null) {
                    linkClickListener.onLinkClick(message);
                }
            });

        } else if (EnumType.MessageType.AFFICHE.code.equals(contentType)) {

            // Affiche bubbles show getLinkTitle() as the title and getLinkText() as the body; taps
            // go to the affiche listener only when one is set.
            holder.setVisible(R.id.rl_message_affiche_right, true);
            holder.setText2(R.id.tv_affiche_content_right, message.getLinkText());
            holder.setText2(R.id.tv_affiche_titile_right, message.getLinkTitle());
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (afficheClickListener != null) {
                    afficheClickListener.onAfficheClick(message);
                }
            });

        } else if (EnumType.MessageType.NOTIFY.code.equals(contentType)) {
            // NOTIFY items show only a large image loaded from getImageUrl() on a plain
            // background, and no tap handler is set for them.
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.color.white_dark);
            holder.setVisible(R.id.iv_message_big_right, true);
            holder.loadSourceImage(R.id.iv_message_big_right, message.getImageUrl());

        } else if (EnumType.MessageType.LOCAL_FILE.code.equals(contentType)) {
            holder.setVisible(R.id.rl_message_local_file, true);
            // The icon comes from the file type through ImageTypeIcon, and the byte count is
            // formatted by UnitConversion. Tapping passes the message to the local-file listener
            // when one is set.
            holder.setImageResource2(R.id.iv_message_local_file, ImageTypeIcon.getIconRes(message.getFileType()));
            holder.setText2(R.id.tv_message_local_file_name, message.getFileName());
            holder.setText2(R.id.tv_message_local_file_size, UnitConversion.formatFileSize(message.getFileSize()));
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (localFileClickListener != null) {
                    localFileClickListener.onLocalFileClick(message);
                }
            });
        } else if (EnumType.MessageType.GROUP_FILE.code.equals(contentType)) {//显示群文件
            holder.setVisible(R.id.rl_message_group_file_right, true);
            holder.setImageResource2(R.id.iv_message_group_file_right, ImageTypeIcon.getIconRes(message.getFileType()));
            holder.setText2(R.id.tv_message_group_file_name_right, message.getFileName());
            holder.setText2(R.id.tv_message_group_file_size_right, UnitConversion.formatFileSize(message.getFileSize()));
            // Group-file taps also pass the position, so the listener can refresh this item
            // afterwards.
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (groupFileListener != null) {
                    groupFileListener.onGroupFileClick(position, message);
                }
            });
        } else if (EnumType.MessageType.LOCATION.code.equals(contentType)) {
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.color.white_dark);
            holder.setVisible(R.id.ll_message_location, true);

            // The raw content holds JSON parsed into a SearchAddressInfo. When parsing yields
            // null, the container is shown but no text or handler is set for it.
            SearchAddressInfo poiItem = SearchAddressInfo.fromJson(message.getRawContent());
            if (poiItem != null) {
                if (TextUtils.isEmpty(poiItem.title)) {
                    holder.setText2(R.id.tv_message_location, poiItem.address);
                } else {
                    // With a title the label reads "(title)address", e.g. "(Station)1 Main St";
                    // without a title only the address is shown.
                    holder.setText2(R.id.tv_message_location, String.format("(%s)%s", poiItem.title, poiItem.address));
                }

                // A tap passes the point's latitude and longitude, the address and the title to
                // the location listener.
                holder.setOnClickListener2(R.id.tv_message_location, v -> {
                    if (locationClickListener != null) {
                        locationClickListener.onLocationClick(poiItem.point.getLatitude(), poiItem.point.getLongitude(), poiItem.address, poiItem.title);
                    }
                });

                holder.setOnLongClickListener2(R.id.tv_message_location, v -> {
                    if (contentClickListener != null) {
                        contentClickListener.onContentItemClick(position, message);
                    }
                    return true;
                });
            }
        }
    }

    /**
     * Lays send state over the bubble built by bindRightContent. PROMPT items return at once.
     * Items whose isVisible() is false are blanked and passed to UIHelper.updateMessage. Otherwise
     * the status views are reset, one branch for the status shows the spinner, error icon,
     * progress text or countdown, and bindRightDecryptStatus runs last, so decrypt state wins over
     * the content shown.
     */
    private void bindRightSendStatus(final ViewHolder holder, final MessageBean message, String status, int position) {
        if (message.getMessageType().equals(EnumType.MessageType.PROMPT.code)) {
            return;
        }
        if (!message.isVisible()) {
            // Hidden items get every right-hand view hidden, leaving only the time header, and the
            // message is then updated through UIHelper for the group chat type.
            resetRightViews(holder);
            UIHelper.updateMessage(message, EnumType.CHATTYPE.GROUP);
            return;
        }
        // Resets the status views, because a recycled row may still show the spinner, error icon,
        // mask or countdown of another message.
        holder.setVisible(R.id.pb_uploading, false);
        holder.setVisible(R.id.iv_uploading_error, false);
        holder.setVisible(R.id.message_picture_mask, false);
        holder.setVisible(R.id.tv_message_video_progress, false);
        holder.setText2(R.id.tv_message_local_file_progress, "");
        holder.setVisible(R.id.tv_chat_count_down_time, false);
        // While sending, the spinner shows by default. Pictures and videos swap it for progress
        // text on their own overlay, and local files write the progress into their file label
        // while the spinner stays visible.
        if (EnumType.SendStatus.PROCESSING.code.equals(status)) {
            holder.setVisible(R.id.pb_uploading, true);
            if (EnumType.MessageType.PICTURE.code.equals(message.getMessageType())) {
                holder.setVisible(R.id.pb_uploading, false);
                holder.setVisible(R.id.message_picture_mask, true);
                holder.setText2(R.id.message_picture_mask, context.getString(R.string.message_progress, message.getChatType()));
            }

            if (EnumType.MessageType.VIDEO.code.equals(message.getMessageType())) {
                holder.setVisible(R.id.pb_uploading, false);
                holder.setVisible(R.id.tv_message_video_progress, true);
                holder.setText2(R.id.tv_message_video_progress, context.getString(R.string.message_progress, message.getChatType()));
            }

            if (EnumType.MessageType.LOCAL_FILE.code.equals(message.getMessageType())) {

                holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_progress, message.getChatType()));

            }
            // A positive voiceLength marks a self-destructing message. Before the send completes,
            // the full duration is shown unchanged, in the same unit as the later countdown /
            // 1000, i.e. seconds.
            if (message.getVoiceLength() > 0) {
                holder.setVisible(R.id.tv_chat_count_down_time, true);
                holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(context, message.getVoiceLength()));
            }
        } else if (EnumType.SendStatus.FAILURE.code.equals(status)) {
            holder.setVisible(R.id.iv_uploading_error, true);
            if (message.getVoiceLength() > 0) {
                holder.setVisible(R.id.tv_chat_count_down_time, true);
                holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(context, message.getVoiceLength()));
            }
            // Retry marks the item PROCESSING in the adapter's data and redraws it before calling
            // onResend, so the spinner replaces the error icon at once. With no errorSendListener
            // set, the tap does nothing.
            holder.setOnClickListener2(R.id.iv_uploading_error, v -> {
                if (errorSendListener != null) {
                    data.get(position).setSendStatus(EnumType.SendStatus.PROCESSING.code);
                    refreshItem(position);
                    errorSendListener.onResend(holder, position, message);
                }
            });
        } else if (EnumType.SendStatus.RELATIONSHIP_ERROR.code.equals(status)) {
            holder.setVisible(R.id.iv_uploading_error, true);
            if (message.getVoiceLength() > 0) {
                holder.setVisible(R.id.tv_chat_count_down_time, true);
                holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(context, message.getVoiceLength()));
            }
            // Relationship errors also offer a retry. The status becomes PROCESSING, but the row
            // is not refreshed here, so its look changes only when the item is next bound.
            holder.setOnClickListener2(R.id.iv_uploading_error, v -> {
                if (errorSendListener != null) {
                    data.get(position).setSendStatus(EnumType.SendStatus.PROCESSING.code);
                    errorSendListener.onResend(holder, position, message);
                }
            });
        } else if (EnumType.SendStatus.SUCCESS.code.equals(status) || EnumType.SendStatus.HAS_READ.code.equals(status)) {
            if (message.getVoiceLength() > 0) {
                holder.setVisible(R.id.tv_chat_count_down_time, true);
                holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(context, message.getVoiceLength()));
            }
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_send_status_success));
            bindRightSuccessStatus(holder, message, position);
        } else if (status.equals(EnumType.SendStatus.ABOTRMESSAGE.code)) {
            holder.setVisible(R.id.tv_message_notify, true);
            holder.setVisible(R.id.iv_user_head_right, false);
            holder.setVisible(R.id.rl_message_right_bg, false);
            if (EnumType.MessageType.TEXT.code.equals(message.getMessageType())) {
                // A text message withdrawn within 120000 ms of its seqNo gets the appended span
                // text as a clickable span built from its trimmed raw text. Setting
                // LinkMovementMethod is what lets the span receive taps. After two minutes, or for
                // other types, only the plain notice shows.
                if (System.currentTimeMillis() - message.getSeqNo() < 120000L) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(context.getString(R.string.message_abort_right));
                    String recallString = " 重新编辑";
                    SpannableStringBuilder recallBuilder = new SpannableStringBuilder(recallString);
                    TextViewClickableSpan recallSpan = new TextViewClickableSpan(context, recallString, message.getRawContent().trim());
                    // SPAN_EXCLUSIVE_INCLUSIVE over 0..length covers the whole appended text, so a
                    // tap anywhere on it triggers the span.
                    recallBuilder.setSpan(recallSpan, 0, recallString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    builder.append(recallBuilder);
                    holder.setSpannableText(R.id.tv_message_notify, builder);
                    holder.setMovementMethod2(R.id.tv_message_notify, LinkMovementMethod.getInstance());
                } else {
                    holder.setText2(R.id.tv_message_notify, context.getString(R.string.message_abort_right));
                }
            } else {
                holder.setText2(R.id.tv_message_notify, context.getString(R.string.message_abort_right));
            }
        }
        // Runs after every status branch except the PROMPT and invisible returns. It can hide the
        // content shown above while decrypting is pending or has failed.
        bindRightDecryptStatus(holder, message, message.getDecryptStatus());
    }

    /**
     * Writes a tick's remaining time as whole seconds (millis / 1000, e.g. 15,400 → 15) into the
     * left or right countdown label, chosen by isHidden(); the left-hand timers use it too. It
     * returns early when the position lies after the last visible one, when message is null, or
     * when getChildAt has no child at index lastVisible − position (e.g. 20 − 17 = 3).
     */
    private void updateRightCountDown(final ViewHolder holder, final MessageBean message, long countDown, int position) {
        int positionOffset = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() - position;
        if (positionOffset < 0 || message == null) {
            return;
        }
        View childView = recyclerView.getChildAt(positionOffset);
        if (childView == null) {
            return;
        }
        holder.setText2(message.isHidden() ? R.id.tv_chat_count_down_time_left : R.id.tv_chat_count_down_time, StringUtils.formatCountDown(context, countDown / 1000));
    }


    /**
     * Called when a right-hand timer finishes. After the same visibility guard as
     * updateRightCountDown, it swaps the content for the destroyed notice and hides the avatar,
     * bubble and countdown.
     */
    private void destroyRightMessage(final ViewHolder holder, final MessageBean message, int position) {
        int positionOffset = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() - position;
        if (positionOffset < 0 || message == null) {
            return;
        }
        View childView = recyclerView.getChildAt(positionOffset);
        if (childView == null) {
            return;
        }
        holder.setVisible(R.id.rl_message_content_right, false);
        holder.setVisible(R.id.tv_message_notify, true);
        holder.setVisible(R.id.iv_user_head_right, false);
        holder.setVisible(R.id.rl_message_right_bg, false);
        holder.setText2(R.id.tv_message_notify, context.getString(R.string.message_destory_right));
        holder.setVisible(R.id.tv_chat_count_down_time, false);
    }

    /**
     * Only SUCCESS status does anything here. A voiceLength of 0 shows the message as destroyed. A
     * positive voiceLength with a positive getWidth() treats getWidth() as the expiry time in
     * epoch ms and either starts a CountDownTimer or shows the destroyed notice when that time is
     * already reached. Any other case shows only the success label.
     */
    private void bindRightSuccessStatus(final ViewHolder holder, final MessageBean message, int position) {
        holder.setVisible(R.id.rl_message_content_right, true);
        if (message.getSendStatus().equals(EnumType.SendStatus.SUCCESS.code)) {
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_send_status_success));
            holder.setText2(R.id.tv_message_cloud_file_progress, context.getString(R.string.message_send_status_success));
            // Cloud files get no countdown label here. For the rest, the remaining seconds come
            // from getWidth() when it is set, and from the unchanged voiceLength otherwise.
            if (message.getVoiceLength() > 0 && !message.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)) {
                if (message.getVoiceLength() > 0) {
                    holder.setVisible(R.id.tv_chat_count_down_time, true);
                    if (message.getWidth() > 0) {
                        long countDown = message.getWidth() - System.currentTimeMillis();
                        holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(context, countDown / 1000));
                    } else {
                        holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(context, message.getVoiceLength()));
                    }
                }
            }
            // A zero voiceLength means the message has already been destroyed, so the notice
            // replaces the row and the message is updated through UIHelper.
            if (message.getVoiceLength() == 0) {
                holder.setVisible(R.id.rl_message_content_right, false);
                holder.setVisible(R.id.tv_message_notify, true);
                holder.setVisible(R.id.iv_user_head_right, false);
                holder.setVisible(R.id.rl_message_right_bg, false);
                holder.setText2(R.id.tv_message_notify, context.getString(R.string.message_destory_right));
                UIHelper.updateMessage(message, EnumType.CHATTYPE.GROUP);
            } else if (message.getVoiceLength() > 0 && message.getWidth() > 0) {
                // Example: getWidth() 10,000 ms after now gives a countDown of 10,000, which is
                // above 900, so a timer runs with a 1000 ms interval and the label counts down
                // from 10 until onFinish.
                long countDown = message.getWidth() - System.currentTimeMillis();
                // 900 ms or less counts as already expired, so the row goes straight to the
                // destroyed notice in the else branch without starting a timer.
                if (countDown > 900L) {
                    holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_send_status_success));
                    holder.setVisible(R.id.tv_chat_count_down_time, true);

                    // 视图上的标记与消息不同时才重新开始倒计时
                    if (holder.getView(R.id.tv_chat_count_down_time).getTag(R.id.message_timer) == null
                            || !holder.getView(R.id.tv_chat_count_down_time).getTag(R.id.message_timer).equals(message.getUuid())) {
                        // A timer already stored under this uuid, perhaps started in another row,
                        // is cancelled before its replacement is stored under the same key, so one
                        // message has at most one timer in the map.
                        if (Timer.timers.get(message.getUuid()) != null) {
                            Timer.timers.get(message.getUuid()).cancel();
                        }
                        CountDownTimer timer = new CountDownTimer(countDown, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Ticks and finish touch this row only while its label still
                                // carries this message's uuid; a recycled row carries another uuid
                                // or none.
                                if (isTimerHolder(holder, R.id.tv_chat_count_down_time, message)) {
                                    updateRightCountDown(holder, message, millisUntilFinished, position);
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (isTimerHolder(holder, R.id.tv_chat_count_down_time, message)) {
                                    destroyRightMessage(holder, message, position);
                                }
                                // These run even when the row was recycled: the adapter rebinds
                                // the position captured at bind time, and the message is updated
                                // through UIHelper for the group chat type.
                                notifyItemChanged(position);
                                UIHelper.updateMessage(message, EnumType.CHATTYPE.GROUP);
                            }
                        };
                        timer.start();
                        Timer.timers.put(message.getUuid(), timer);
                        // Tags the label with the uuid so that isTimerHolder, the rebind check
                        // above and the delegate's tag reset can tell which message owns this
                        // row's countdown.
                        holder.setTag2(R.id.tv_chat_count_down_time, R.id.message_timer, message.getUuid());
                    }

                } else {
                    // Expired path: the content gives way to the destroyed notice, the countdown
                    // is hidden, and the message is updated through UIHelper.
                    holder.setVisible(R.id.rl_message_content_right, false);
                    holder.setVisible(R.id.tv_message_notify, true);
                    holder.setVisible(R.id.iv_user_head_right, false);
                    holder.setVisible(R.id.rl_message_right_bg, false);
                    holder.setVisible(R.id.tv_chat_count_down_time, false);
                    holder.setText2(R.id.tv_message_notify, context.getString(R.string.message_destory_right));

                    UIHelper.updateMessage(message, EnumType.CHATTYPE.GROUP);
                }
            } else {
                holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_send_status_success));
            }
        }
    }

    /**
     * Shows the content and hides the decoding label by default. A failed decrypt hides the
     * content. While decrypting, the content is swapped for the decoding label, except for
     * pictures, which return early and stay visible.
     */
    private void bindRightDecryptStatus(final ViewHolder holder, MessageBean message, int decryptStatus) {
        holder.setVisible(R.id.rl_message_content_right, true);
        holder.setVisible(R.id.tv_message_right_decodeing, false);
        if (EnumType.DecryptStatus.DESCRYPT_FAILED.code == decryptStatus) {
            holder.setVisible(R.id.rl_message_content_right, false);

        } else if (EnumType.DecryptStatus.DESCRYPT_ING.code == decryptStatus) {
            if (message.getMessageType().equals(EnumType.MessageType.PICTURE.code)) {
                return;
            }
            holder.setVisible(R.id.rl_message_content_right, false);
            holder.setVisible(R.id.tv_message_right_decodeing, true);
        }
    }


    /**
     * Hides the bubble, the avatar, the notice, every type-specific container and all status
     * views, and restores the default background and voice icon. It is used for items whose
     * isVisible() is false, which leaves the row blank apart from the time header.
     */
    private void resetRightViews(final ViewHolder holder) {

        holder.setVisible(R.id.rl_message_right_bg, false);
        holder.setVisible(R.id.iv_user_head_right, false);
        holder.setVisible(R.id.tv_message_notify, false);
        holder.setVisible(R.id.rl_message_affiche_right, false);
        holder.setBackgroundResource2(R.id.rl_message_right_bg, R.drawable.message_content_right);
        holder.setVisible(R.id.tv_message_content_right, false);
        holder.setVisible(R.id.fl_message_voice_right, false);
        holder.setImageResource2(R.id.iv_message_voice_right, R.drawable.voice_right_play_three);
        holder.setVisible(R.id.fl_message_picture_right, false);
        holder.setVisible(R.id.fl_message_video_right, false);
        holder.setVisible(R.id.rl_message_link_right, false);
        holder.setVisible(R.id.iv_message_big_right, false);
        holder.setVisible(R.id.rl_message_local_file, false);
        holder.setVisible(R.id.rl_message_group_file_right, false);
        holder.setOnClickListener2(R.id.rl_message_right_bg, null);
        holder.setVisible(R.id.tv_message_right_decodeing, false);
        holder.setVisible(R.id.pb_uploading, false);
        holder.setVisible(R.id.iv_uploading_error, false);
        holder.setVisible(R.id.tv_chat_count_down_time, false);
    }


    /**
     * Resets the left bubble's containers, background and click, then sets the countdown label.
     * Withdrawn messages return early as a notice. Two separate chains follow, one for text,
     * voice, picture, link and affiche and one for notify, video and the file and location types.
     * The types are distinct, so at most one branch across both chains runs, and most branches
     * then call bindLeftDecryptStatus.
     */
    private void bindLeftContent(final ViewHolder holder, final MessageBean message, String contentType, int position) {
        holder.setBackgroundResource2(R.id.rl_message_left_bg, R.drawable.message_content_left);
        holder.setVisible(R.id.tv_message_content_left, false);
        holder.setVisible(R.id.fl_message_voice_left, false);
        holder.setVisible(R.id.fl_message_picture_left, false);
        holder.setVisible(R.id.message_picture_mask, false);
        holder.setVisible(R.id.fl_message_video_left, false);
        holder.setVisible(R.id.rl_message_link_left, false);
        holder.setVisible(R.id.iv_message_big_left, false);
        holder.setVisible(R.id.rl_message_affiche_left, false);
        holder.setVisible(R.id.rl_message_file_progress, false);
        holder.setVisible(R.id.rl_message_local_file, false);
        holder.setVisible(R.id.rl_message_cloud_file, false);
        holder.setVisible(R.id.rl_message_group_file, false);
        holder.setOnClickListener2(R.id.rl_message_left_bg, null);
        holder.setVisible(R.id.ll_message_location, false);
        // The label shows the remaining seconds to getWidth() when getWidth() is set, otherwise
        // the unchanged voiceLength. Without a positive voiceLength the label is hidden.
        if (message.getVoiceLength() > 0) {
            holder.setVisible(R.id.tv_chat_count_down_time_left, true);
            if (message.getWidth() > 0) {
                long countDown = message.getWidth() - System.currentTimeMillis();
                holder.setText2(R.id.tv_chat_count_down_time_left, StringUtils.formatCountDown(context, countDown / 1000));
            } else {
                holder.setText2(R.id.tv_chat_count_down_time_left, StringUtils.formatCountDown(context, message.getVoiceLength()));
            }
        } else {
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
        }
        // A withdrawn message shows the sender's name in quotes before the abort text, taken from
        // targetName, contentKey or nickName in that order, or a single space when all are empty,
        // e.g. "Ann" followed by the message_abort_left string. The return skips both type chains.
        if (message.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.code)) {
            String showContent = " ";
            if (!TextUtils.isEmpty(message.getTargetName())) {
                showContent = message.getTargetName();
            } else if (!TextUtils.isEmpty(message.getContentKey())) {
                showContent = message.getContentKey();
            } else if (!TextUtils.isEmpty(message.getNickName())) {
                showContent = message.getNickName();
            }
            showLeftNotify(holder, "\"" + showContent + "\" " + context.getString(R.string.message_abort_left));
            return;
        } else if (EnumType.MessageType.TEXT.code.equals(contentType)) {
            holder.setVisible(R.id.tv_message_content_left, true);
            // The last argument, 0, is passed to setEmojiText as it stands. Decrypt state is
            // applied next and may hide the text.
            holder.setEmojiText(R.id.tv_message_content_left, message.getRawContent(), 0);
            bindLeftDecryptStatus(holder, message, position);
            holder.setOnLongClickListener2(R.id.tv_message_content_left, v -> {
                if (contentClickListener != null) {
                    contentClickListener.onContentItemClick(position, message);
                }
                return true;
            });

        } else if (EnumType.MessageType.VOICE.code.equals(contentType)) {
            holder.setVisible(R.id.fl_message_voice_left, true);
            holder.setText2(R.id.tv_message_left_voice_time, String.valueOf(message.getSendTime()) + "\"");
            // Same width rule as the right side: screenWidth * sendTime / 40, clamped between 40dp
            // and 3/5 of the screen. On a 1080 px screen a sendTime of 5 gives 135 px.
            int voiceMaxWidth = (int) (screenWidth * message.getSendTime() / 40L);
            if (voiceMaxWidth > (screenWidth * 3 / 5)) {
                voiceMaxWidth = (screenWidth * 3 / 5);
            } else if (voiceMaxWidth < WindowUtils.dip2px(context, 40.0F)) {
                voiceMaxWidth = WindowUtils.dip2px(context, 40.0F);
            }
            holder.setViewWidth(R.id.fl_message_voice_left, voiceMaxWidth);

            updateVoicePlayIcon(holder, position, message);
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon switches to the left animation drawable at the tap, before the
                    // listener runs. The voice listener is called without a null check, so it must
                    // be set first.
                    holder.setImageResource2(R.id.iv_message_voice_left, R.drawable.voice_bubble_left);
                    voiceClickListener.onVoiceClick(position, message);
                }
            });
            bindLeftDecryptStatus(holder, message, position);
        } else if (EnumType.MessageType.PICTURE.code.equals(contentType)) {
            holder.setBackgroundResource2(R.id.rl_message_left_bg, R.color.white_dark);
            holder.setVisible(R.id.fl_message_picture_left, true);
            String thumbPath = message.getRawContent();
            ImageView ivPicture = (ImageView) holder.getView(R.id.iv_message_picture_left);
            //显示图片
            if (!TextUtils.isEmpty(thumbPath) && !thumbPath.startsWith("http")) {
                int imageWidth = (int) message.getCreateTime();
                int imageHight = (int) message.getHeight();
                int showWidth = ImageUtils.getShowWidth(context, imageHight, imageWidth, screenWidth);

                int showHight = ImageUtils.getShowHeight(context, imageWidth, imageHight, screenWidth);
                holder.setImageWidth(R.id.iv_message_picture_left, showWidth);
                holder.setImageHeight(R.id.iv_message_picture_left, showHight);
                holder.setViewWidth(R.id.fl_message_picture_left, showWidth - WindowUtils.dip2px(context, 10.0F));
                holder.setImageHeight(R.id.iv_message_picture_forground, showHight);
                ImageLoader.getInstance().loadImage(context, ivPicture, thumbPath, showWidth, showHight);
                holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageClickListener.onImageClick(holder, message, position);
                    }
                });
                bindLeftDecryptStatus(holder, message, position);
            } else {
                //显示未下载图片
                int imageWidth = (int) message.getCreateTime();
                int imageHight = (int) message.getHeight();
                int showWidth = ImageUtils.getShowWidth(context, imageHight, imageWidth, screenWidth);

                int showHight = ImageUtils.getShowHeight(context, imageWidth, imageHight, screenWidth);
                holder.setImageWidth(R.id.iv_message_picture_left, showWidth);
                holder.setImageHeight(R.id.iv_message_picture_left, showHight);
                holder.setViewWidth(R.id.fl_message_picture_left, showWidth - WindowUtils.dip2px(context, 10.0F));
                holder.setImageHeight(R.id.iv_message_picture_forground, showHight);

                // The placeholder is sized to the final image so the row does not change height
                // when the real picture replaces it.
                ImageLoader.getInstance().loadResourceSized(context, ivPicture, showWidth, showHight, R.drawable.msg_image_newsmall_loading);

            }
        } else if (EnumType.MessageType.LINK.code.equals(contentType)) {
            // Link bubbles keep the default left background, take 3/5 of the screen and load their
            // icon through the blue variant. Mark and description fall back as on the right side.
            holder.setVisible(R.id.rl_message_link_left, true);
            holder.setViewWidth(R.id.rl_message_link_left, screenWidth * 3 / 5);
            if (!TextUtils.isEmpty(message.getLinkText())) {
                holder.setVisible(R.id.tv_message_link_mark, true);
                holder.setText2(R.id.tv_message_link_mark, message.getLinkText());
            } else {
                holder.setVisible(R.id.tv_message_link_mark, false);
            }
            holder.setText2(R.id.tv_messsage_link_title, message.getLinkTitle());
            if (TextUtils.isEmpty(message.getLinkDescription())) {
                holder.setText2(R.id.iv_message_link_content, message.getLinkTitle());
            } else {
                holder.setText2(R.id.iv_message_link_content, message.getLinkDescription());
            }
            holder.loadLinkImageBlue(R.id.iv_message_link_icon, message.getImageUrl());
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (linkClickListener != null) {
                        linkClickListener.onLinkClick(message);
                    }
                }
            });
            bindLeftDecryptStatus(holder, message, position);
        } else if (EnumType.MessageType.AFFICHE.code.equals(contentType)) {
            // Affiche items get no decrypt binding, so their content wrapper stays as the last
            // bind left it.
            holder.setVisible(R.id.rl_message_affiche_left, true);
            holder.setText2(R.id.tv_affiche_titile_left, message.getLinkTitle());
            holder.setText2(R.id.tv_affiche_content_left, message.getLinkText());
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (afficheClickListener != null) {
                        afficheClickListener.onAfficheClick(message);
                    }
                }
            });
        }

        // A second, separate chain. The withdrawn case has already returned, so any type not
        // matched above is tested here.
        if (EnumType.MessageType.NOTIFY.code.equals(contentType)) {
            holder.setBackgroundResource2(R.id.rl_message_left_bg, R.color.white_dark);
            holder.setVisible(R.id.iv_message_big_left, true);
            holder.loadSourceImage(R.id.iv_message_big_left, message.getImageUrl());
            bindLeftDecryptStatus(holder, message, position);
        } else if (EnumType.MessageType.VIDEO.code.equals(contentType)) {
            holder.setVisible(R.id.fl_message_video_left, true);
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoClickListener != null) {
                        videoClickListener.onVideoClick(message);
                    }
                }
            });
            bindLeftDecryptStatus(holder, message, position);
        } else if (EnumType.MessageType.LOCAL_FILE.code.equals(contentType)) {
            // The progress label is cleared here. The tap handler and the download or progress
            // text are set by bindLeftDecryptStatus, depending on decrypt, read and send state.
            holder.setVisible(R.id.rl_message_local_file, true);
            holder.setImageResource2(R.id.iv_message_local_file, ImageTypeIcon.getIconRes(message.getFileType()));
            holder.setText2(R.id.tv_message_local_file_name, message.getFileName());
            holder.setText2(R.id.tv_message_local_file_size, UnitConversion.formatFileSize(message.getFileSize()));
            holder.setText2(R.id.tv_message_local_file_progress, "");
            bindLeftDecryptStatus(holder, message, position);
        } else if (EnumType.MessageType.CLOUD_FILE.code.equals(contentType)) {
            // Cloud files are bound with icon, name and size but no tap handler, so taps on the
            // bubble do nothing.
            holder.setVisible(R.id.rl_message_cloud_file, true);
            holder.setImageResource2(R.id.iv_message_cloud_file, ImageTypeIcon.getIconRes(message.getFileType()));
            holder.setText2(R.id.tv_message_cloud_file_name, message.getFileName());
            holder.setText2(R.id.tv_message_cloud_file_size, UnitConversion.formatFileSize(message.getFileSize()));
            bindLeftDecryptStatus(holder, message, position);
        } else if (EnumType.MessageType.GROUP_FILE.code.equals(contentType)) {
            // Group files get a tap handler at once and no decrypt binding, so they open through
            // the listener whatever their decrypt state.
            holder.setVisible(R.id.rl_message_group_file, true);
            holder.setImageResource2(R.id.iv_message_group_file, ImageTypeIcon.getIconRes(message.getFileType()));
            holder.setText2(R.id.tv_message_group_file_name, message.getFileName());
            holder.setText2(R.id.tv_message_group_file_size, UnitConversion.formatFileSize(message.getFileSize()));
            holder.setOnClickListener2(R.id.rl_message_left_bg, v -> {
                if (groupFileListener != null) {
                    groupFileListener.onGroupFileClick(position, message);
                }
            });

        } else if (EnumType.MessageType.LOCATION.code.equals(contentType)) {
            holder.setBackgroundResource2(R.id.rl_message_left_bg, R.color.white_dark);
            holder.setVisible(R.id.ll_message_location, true);

            SearchAddressInfo poiItem = SearchAddressInfo.fromJson(message.getRawContent());
            if (poiItem != null) {
                if (TextUtils.isEmpty(poiItem.title)) {
                    holder.setText2(R.id.tv_message_location, poiItem.address);
                } else {
                    holder.setText2(R.id.tv_message_location, String.format("(%s)%s", poiItem.title, poiItem.address));
                }

                holder.setOnClickListener2(R.id.tv_message_location, v -> {
                    if (locationClickListener != null) {
                        locationClickListener.onLocationClick(poiItem.point.getLatitude(), poiItem.point.getLongitude(), poiItem.address, poiItem.title);
                    }
                });

                // The long press on the left is registered on the whole location container; the
                // right side registers it on the label only.
                holder.setOnLongClickListener2(R.id.ll_message_location, v -> {
                    if (contentClickListener != null) {
                        contentClickListener.onContentItemClick(position, message);
                    }
                    return true;
                });
            }
        }
    }

    /**
     * Turns the row into a single notice line by hiding the avatar, bubble, nickname, decoding
     * label and countdown, then sets the notice text.
     */
    private void showLeftNotify(final ViewHolder holder, String content) {
        holder.setVisible(R.id.tv_message_notify, true);
        holder.setVisible(R.id.iv_user_head_left, false);
        holder.setVisible(R.id.rl_message_left_bg, false);
        holder.setVisible(R.id.tv_message_nick, false);
        holder.setVisible(R.id.tv_message_left_decodeing, false);
        holder.setVisible(R.id.tv_chat_count_down_time_left, false);
        holder.setText2(R.id.tv_message_notify, content);
    }


    /**
     * Shows the content and hides the decoding label by default. An item not yet decrypted and
     * unread shows a per-type download state. A failed decrypt hides the content, and an item
     * being decrypted shows the decoding label. In any other state, local files become tappable
     * and the self-destruct countdown starts.
     */
    private void bindLeftDecryptStatus(final ViewHolder holder, final MessageBean message, int position) {
        holder.setVisible(R.id.rl_message_content_left, true);
        holder.setVisible(R.id.tv_message_left_decodeing, false);

        int decryptStatus = message.getDecryptStatus();
        String contentType = message.getMessageType().trim();

        // Both conditions must hold: not yet decrypted and not yet read. A read message whose
        // decrypt status is still NOT_YET falls through to the final branch.
        if (EnumType.DecryptStatus.NOT_YET.code == decryptStatus && EnumType.ReadStatus.NOT_READ.code == message.getReadStatus()) {

            // Video, local-file and picture items return after binding their own download state.
            // The decoding label is never shown for them in this state.
            if (message.getMessageType().equals(EnumType.MessageType.VIDEO.code)) {
                bindVideoDownloadState(holder, message, position);
                return;
            }
            if (EnumType.MessageType.LOCAL_FILE.code.equals(contentType)) {
                bindLocalFileState(holder, message);
                updateLeftCountDown(holder, message, position);
                return;
            }
            if (EnumType.MessageType.PICTURE.code.equals(contentType)) {
                bindPictureState(holder, message, position);
                return;
            }
            // Any other unread type waits for decryption behind the decoding label and shows its
            // full, unchanged countdown.
            holder.setVisible(R.id.rl_message_content_left, false);
            holder.setVisible(R.id.tv_message_left_decodeing, true);
            bindLeftDownloadCountDown(holder, message, position);
        } else if (EnumType.DecryptStatus.DESCRYPT_FAILED.code == decryptStatus) {
            holder.setVisible(R.id.rl_message_content_left, false);
        } else if (EnumType.DecryptStatus.DESCRYPT_ING.code == decryptStatus) {
            //解密中
            holder.setVisible(R.id.rl_message_content_left, false);
            holder.setVisible(R.id.tv_message_left_decodeing, true);
        } else {
            if (EnumType.MessageType.LOCAL_FILE.code.equals(contentType)) {
                holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (localFileClickListener != null) {
                            localFileClickListener.onLocalFileClick(message);
                        }
                    }
                });
            }
            updateLeftCountDown(holder, message, position);
        }

    }

    /**
     * Mirrors the right-hand timer logic. It does nothing unless voiceLength and getWidth() are
     * both positive. Above 900 ms remaining it starts a CountDownTimer unless this label already
     * carries the uuid; at 900 ms or less it shows the destroyed notice and updates the message.
     * Ticks go through updateRightCountDown, which picks the left label because isHidden() is true
     * here.
     */
    private void updateLeftCountDown(final ViewHolder holder, final MessageBean message, int position) {
        if (message.getVoiceLength() > 0 && message.getWidth() > 0) {
            long countDown = message.getWidth() - System.currentTimeMillis();
            if (countDown > 900L) {
                if (holder.getView(R.id.tv_chat_count_down_time_left).getTag(R.id.message_timer) == null
                        || !holder.getView(R.id.tv_chat_count_down_time_left).getTag(R.id.message_timer).equals(message.getUuid())) {
                    // A timer stored under this uuid is cancelled first, so replacing it in
                    // Timer.timers leaves one live timer per message.
                    if (Timer.timers.get(message.getUuid()) != null) {
                        Timer.timers.get(message.getUuid()).cancel();
                    }
                    CountDownTimer timer = new CountDownTimer(countDown, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (isTimerHolder(holder, R.id.tv_chat_count_down_time_left, message)) {
                                updateRightCountDown(holder, message, millisUntilFinished, position);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (isTimerHolder(holder, R.id.tv_chat_count_down_time_left, message)) {
                                destroyLeftMessage(holder, message, position);
                            }
                            // Runs even if the row was recycled, so the position is rebound and
                            // the message is updated through UIHelper whatever the row now shows.
                            notifyItemChanged(position);
                            UIHelper.updateMessage(message, EnumType.CHATTYPE.GROUP);
                        }
                    };
                    timer.start();
                    Timer.timers.put(message.getUuid(), timer);
                    // Tags the left countdown label with the uuid, which the delegate's reset,
                    // isTimerHolder and the restart check above all compare against.
                    holder.setTag2(R.id.tv_chat_count_down_time_left, R.id.message_timer, message.getUuid());
                }
            } else {
                // Expired path: the row becomes the destroyed notice, the voice time text is
                // cleared, and the message is updated through UIHelper.
                holder.setVisible(R.id.tv_message_notify, true);
                holder.setVisible(R.id.iv_user_head_left, false);
                holder.setVisible(R.id.rl_message_left_bg, false);
                holder.setText2(R.id.tv_message_left_voice_time, "");
                holder.setVisible(R.id.tv_message_nick, false);
                holder.setText2(R.id.tv_message_notify, context.getString(R.string.message_destory_left));
                holder.setVisible(R.id.tv_chat_count_down_time_left, false);
                holder.setVisible(R.id.tv_message_nick, false);
                UIHelper.updateMessage(message, EnumType.CHATTYPE.GROUP);
            }
        }
    }

    /**
     * Called when a left-hand timer finishes. It uses the same guard as updateRightCountDown, then
     * replaces the row with the destroyed notice and hides the nickname and countdown.
     */
    private void destroyLeftMessage(final ViewHolder holder, final MessageBean message, int position) {
        int positionOffset = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() - position;
        if (positionOffset < 0 || message == null) {
            return;
        }
        View childView = recyclerView.getChildAt(positionOffset);
        if (childView == null) {
            return;
        }
        holder.setVisible(R.id.tv_message_notify, true);
        holder.setVisible(R.id.iv_user_head_left, false);
        holder.setVisible(R.id.rl_message_left_bg, false);
        holder.setText2(R.id.tv_message_left_voice_time, "");
        holder.setVisible(R.id.tv_message_nick, false);
        holder.setText2(R.id.tv_message_notify, context.getString(R.string.message_destory_left));
        holder.setVisible(R.id.tv_message_nick, false);
        holder.setVisible(R.id.tv_chat_count_down_time_left, false);


    }


    /**
     * True only when the view's timer tag equals the message's uuid; a tag that was never set, or
     * was cleared on rebind, gives false.
     */
    private boolean isTimerHolder(ViewHolder holder, int viewId, MessageBean message) {
        Object tag = holder.getView(viewId).getTag(R.id.message_timer);
        return tag != null && tag.equals(message.getUuid());
    }

    /**
     * Shows the full, unchanged voiceLength for an unread message whose countdown has not started,
     * and hides the label when voiceLength is not positive.
     */
    private void bindLeftDownloadCountDown(final ViewHolder holder, final MessageBean message, int position) {
        holder.setVisible(R.id.tv_chat_count_down_time_left, false);
        if (message.getVoiceLength() > 0) {
            holder.setVisible(R.id.tv_chat_count_down_time_left, true);
            holder.setText2(R.id.tv_chat_count_down_time_left, StringUtils.formatCountDown(context, message.getVoiceLength()));
        }
    }


    /**
     * For an unread video: DEFAULT shows the file size and a download prompt that calls the
     * download listener; PROCESSING shows progress; HAS_DOWNLOAD hands the message to
     * DecryptGroupManager. Any other status sets nothing here.
     */
    private void bindVideoDownloadState(final ViewHolder holder, final MessageBean message, int position) {
        if (EnumType.SendStatus.DEFAULT.code.equals(message.getSendStatus())) {
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setVisible(R.id.rl_message_file_progress, true);
            holder.setText2(R.id.tv_message_file_size, UnitConversion.formatFileSize(message.getFileSize()));
            holder.setText2(R.id.tv_message_file_progress, context.getString(R.string.message_file_download));
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downLoadListener != null) {
                        downLoadListener.onDownloadClick(message);
                    }
                }
            });
        } else if (EnumType.SendStatus.PROCESSING.code.equals(message.getSendStatus())) {
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setVisible(R.id.rl_message_file_progress, true);
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setText2(R.id.tv_message_file_size, UnitConversion.formatFileSize(message.getFileSize()));
            holder.setText2(R.id.tv_message_file_progress, context.getString(R.string.message_progress, message.getChatType()));
            // An empty listener replaces the download handler, so taps during a download do
            // nothing.
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else if (EnumType.SendStatus.HAS_DOWNLOAD.code.equals(message.getSendStatus())) {
            // Submission happens inside binding, so it repeats whenever the item is rebound while
            // still in HAS_DOWNLOAD. The full countdown is then shown while decryption runs.
            DecryptGroupManager.getInstance(AppContext.getInstance()).submitMessage(message);
            bindLeftDownloadCountDown(holder, message, position);
        }
    }


    /**
     * For an unread local file: DEFAULT offers a download, PROCESSING shows progress and ignores
     * taps, and HAS_DOWNLOAD hides the content wrapper, shows the not-read label and opens the
     * file on tap. updateLeftCountDown runs after this in every case.
     */
    private void bindLocalFileState(final ViewHolder holder, final MessageBean message) {
        if (EnumType.SendStatus.DEFAULT.code.equals(message.getSendStatus())) {
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_file_download));
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downLoadListener != null) {
                        downLoadListener.onDownloadClick(message);
                    }
                }
            });
        } else if (EnumType.SendStatus.PROCESSING.code.equals(message.getSendStatus())) {
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_progress, message.getChatType()));
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else if (EnumType.SendStatus.HAS_DOWNLOAD.code.equals(message.getSendStatus())) {
            // The countdown shows the full voiceLength when it is positive and is hidden
            // otherwise; the timer itself starts only through updateLeftCountDown.
            holder.setVisible(R.id.rl_message_content_left, false);
            holder.setText2(R.id.tv_message_local_file_progress, context.getString(R.string.message_local_not_read));
            if (message.getVoiceLength() > 0) {
                holder.setVisible(R.id.tv_chat_count_down_time_left, true);
                holder.setText2(R.id.tv_chat_count_down_time_left, StringUtils.formatCountDown(context, message.getVoiceLength()));
            } else {
                holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            }

            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (localFileClickListener != null) {
                        localFileClickListener.onLocalFileClick(message);
                    }
                }
            });
        }
    }

    /**
     * The progress mask shows only while PROCESSING. Other statuses hide it, and an unmatched
     * status keeps it hidden as bindLeftContent reset it.
     */
    private void bindPictureState(final ViewHolder holder, final MessageBean message, int position) {
        if (EnumType.SendStatus.DEFAULT.code.equals(message.getSendStatus())) {
            holder.setVisible(R.id.message_picture_mask, false);
        } else if (EnumType.SendStatus.PROCESSING.code.equals(message.getSendStatus())) {
            holder.setVisible(R.id.message_picture_mask, true);
            holder.setText2(R.id.message_picture_mask, context.getString(R.string.message_progress, message.getChatType()));
        } else if (EnumType.SendStatus.HAS_DOWNLOAD.code.equals(message.getSendStatus())) {
            holder.setVisible(R.id.message_picture_mask, false);
        } else if (EnumType.SendStatus.HAS_READ.code.equals(message.getSendStatus())) {
            holder.setVisible(R.id.message_picture_mask, false);
        }
    }

    /**
     * Without an errorSendListener, the retry tap on the error icon does nothing and the status
     * stays unchanged.
     */
    public void setErrorSendListener(OnErrorSend errorSendListener) {
        this.errorSendListener = errorSendListener;
    }

    /**
     * Receives long presses on bubbles, text and location views from both sides, and the
     * withdrawn-text span is independent of it.
     */
    public void setContentClickListener(OnContentClick contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    /**
     * Must be set before voice rows can be tapped, since both sides call it without a null check.
     */
    public void setVoiceClickListener(OnVoiceClick voiceClickListener) {
        this.voiceClickListener = voiceClickListener;
    }

    /**
     * Must be set before picture rows can be tapped, since both sides call it without a null
     * check.
     */
    public void setImageClickListener(OnImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void setLinkClickListener(OnLinkClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
    }

    public void setVideoClickListener(OnVideoClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }

    /**
     * Used by the download prompts of unread left-hand videos and local files; with none set,
     * those taps do nothing.
     */
    public void setDownLoadListener(OnDownLoadListener downLoadListener) {
        this.downLoadListener = downLoadListener;
    }

    public void setLocalFileClickListener(OnLocalFileClickListener localFileClickListener) {
        this.localFileClickListener = localFileClickListener;
    }

    public void setGroupFileListener(OnGroupFileListener groupFileListener) {
        this.groupFileListener = groupFileListener;
    }

    public void setLocationClickListener(OnLocationClickListener locationClickListener) {
        this.locationClickListener = locationClickListener;
    }

    public void setAfficheClickListener(OnAfficheClickListener afficheClickListener) {
        this.afficheClickListener = afficheClickListener;
    }


    /**
     * The side is chosen by isHidden(). The row at currentVoicePosition starts the frame animation
     * on its voice icon, and every other row gets its static icon. This lets a recycled row that
     * was animating stop once the position no longer matches.
     */
    private void updateVoicePlayIcon(ViewHolder holder, int position, MessageBean message) {
        if (!message.isHidden()) {
            if (currentVoicePosition == position) {
                holder.startFrameAnimation(R.id.iv_message_voice_right, R.drawable.voice_bubble_right);
            } else {
                holder.setImageResource2(R.id.iv_message_voice_right, R.drawable.voice_right_play_three);
            }
        } else {
            if (currentVoicePosition == position) {
                holder.startFrameAnimation(R.id.iv_message_voice_left, R.drawable.voice_bubble_left);
            } else {
                holder.setImageResource2(R.id.iv_message_voice_left, R.drawable.voice_left_play_three);
            }
        }
    }
}
