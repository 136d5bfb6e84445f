/*
 * Binds chat messages into a RecyclerView with two layouts: items whose isHidden() is false use
 * the right-hand layout, and all others use the left-hand one. A full bind first resets the
 * recycled views. It then shows the parts for the message type, and last applies the send,
 * download, decrypt or read state. Integer payloads refresh only progress or status text. Burn
 * countdowns run as CountDownTimer objects kept in Timer.timers by message uuid, and the uuid is
 * also tagged on the countdown view so a recycled row ignores another message's ticks. Taps go to
 * listener fields set through the public setters.
 */
package com.dortarex.mixin.app.message.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalsanor.gpslib.bean.SearchAddressInfo;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.ShowBigImageActivity;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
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
import com.dortarex.mixin.app.message.utils.DecryptManager;
import com.dortarex.mixin.app.message.utils.Timer;
import com.dortarex.mixin.app.message.utils.showBottomDialog;
import com.dortarex.mixin.base.adapter.MultiItemTypeAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.ItemViewDelegate;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.ImageUtils;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.TextViewClickableSpan;
import com.dortarex.mixin.utils.ThreadPoolManager;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.WindowUtils;

import java.util.Date;
import java.util.List;

/**
 * Both delegates are registered in the constructor. Their isForViewType tests are exact opposites
 * on isHidden(), so every item matches exactly one delegate, and MultiItemTypeAdapter picks that
 * delegate's layout and convert method.
 */
public class MessageAdapter extends MultiItemTypeAdapter<MessageBean> {

    /**
     * Set through setRecyclerView. The countdown callbacks cast its layout manager to
     * LinearLayoutManager, so it must be set, with that kind of manager, before any burn timer
     * ticks or finishes.
     */
    private RecyclerView recyclerView;
    private Context mContext;
    /**
     * Display width in pixels, read once in the constructor. It stays 0 when no WindowManager is
     * returned. Voice bubble widths and link card widths are derived from it, and it is passed to
     * ImageUtils for pictures.
     */
    private int screenWidth;
    /**
     * The four ImageSpan fields are built lazily on the first VOIP row of their kind. After that
     * they are shared by every such row, so each drawable is loaded and sized once per adapter.
     */
    private ImageSpan voipChatOverRightSpan;
    private ImageSpan voipVideoChatOverLeftSpan;
    private ImageSpan voipChatOverLeftSpan;
    private ImageSpan voipVideoChatOverRightSpan;
    static showBottomDialog bottomDialog = new showBottomDialog();


    /**
     * 播放的voice的位置
     */
    public static int playingPosition = -1;

    /**
     * isPublic is captured only by the left delegate's avatar click handler. When it is true,
     * tapping another person's avatar does nothing.
     */
    public MessageAdapter(final Context context, List<MessageBean> datas, final boolean isPublic) {
        super(context, datas);
        this.mContext = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Without a WindowManager the metrics keep their default values, so screenWidth becomes 0.
        // The voice width clamp then falls back to its 40dp minimum, and link cards get zero
        // width.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        // playingPosition is static and shared by every adapter instance, so it is reset here.
        // Otherwise a position left over from an earlier adapter would start a voice animation on
        // an unrelated row of this list.
        playingPosition = -1;
        // Right-hand delegate, used for messages whose isHidden() is false.
        addItemViewDelegate(new ItemViewDelegate<MessageBean>() {
            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_message_right;
            }


            @Override
            public boolean isForViewType(MessageBean item, int position) {
                return !item.isHidden();
            }


            @Override
            public void convert(final ViewHolder holder, final MessageBean bean, final int position, List<Object> param) {
                // A non-empty payload list means a partial rebind, and the method returns without
                // touching the rest of the row. Each payload must be an Integer, or the cast
                // throws. Value 1 refreshes send status, 2 and 3 refresh progress text, and any
                // other value is read and ignored.
                if (param != null && !param.isEmpty()) {
                    int payload = 0;
                    for (Object o : param) {
                        payload = (int) o;
                        switch (payload) {
                            case 1:
                                updateSendStatus(holder, bean);
                                break;
                            case 2:
                                updateVideoProgress(holder, bean);
                                break;
                            case 3:
                                updateSendProgress(holder, bean);
                                break;
                        }
                    }
                    return;
                }
                // The time header is hidden first because the recycled holder may have shown one
                // for a previous message.
                holder.setVisible(R.id.tv_message_time, false);
                // The header shows for the last item, or when this seqNo is more than 120 000
                // above the next item's. For example, 1 000 000 against 850 000 gives 150 000, so
                // it shows. The size check comes first, so data.get(position + 1) is never read
                // past the end.
                if ((position >= data.size() - 1) || (bean.getSeqNo() - data.get(position + 1).getSeqNo() > 120 * 1000)) {
                    // seqNo is turned into a Date as milliseconds, formatted, and then turned into
                    // a friendly relative description by StringUtils.
                    String timeDesc = StringUtils.getFriendlyTime(MessageAdapter.this.mContext, StringUtils.formatDate(new Date(bean.getSeqNo())));
                    holder.setVisible(R.id.tv_message_time, true);
                    holder.setText2(R.id.tv_message_time, timeDesc);
                }
                //头像URL
                ImageView ivHead = (ImageView) holder.getView(R.id.iv_user_head_right);
                // fromId -2 uses a bundled drawable instead of a URL. The right avatar is loaded
                // again on every full bind, unlike the left one, which skips the load when its tag
                // matches.
                if (bean.getFromId() == -2L) {
                    ImageLoader.getInstance().loadRoundedResource(mContext, ivHead, R.drawable.app_avatar_small_secretary);
                } else {
                    String avatar = bean.getSenderAvatar();
                    ImageLoader.getInstance().loadAvatar(mContext, ivHead, avatar);
                }
                // A tap opens the same picture full size: the bundled resource for fromId -2,
                // otherwise the sender avatar URL. mContext must be an Activity, or the cast
                // throws.
                holder.setOnClickListener2(R.id.iv_user_head_right, v -> {
                    ImageView imageView = (ImageView) holder.getView(R.id.iv_user_head_right);
                    if (bean.getFromId() == -2L) {
                        ShowBigImageActivity.startWithRes((Activity) mContext, imageView, R.drawable.app_avatar_small_secretary);
                    } else {
                        ShowBigImageActivity.startWithUrl((Activity) mContext, imageView, bean.getSenderAvatar());
                    }
                });
                //内容
                String messageType = bean.getMessageType().trim();
                // Content is bound before status because bindRightStatus can hide the bubble and
                // avatar that bindRightContent has just made visible, as it does for withdrawn,
                // destroyed or reset rows.
                bindRightContent(holder, bean, messageType, position);
                String sendStatus = bean.getSendStatus();
                bindRightStatus(holder, bean, sendStatus, position);
                // contentClickListener is called without a null check here and in most other
                // long-press handlers. setContentClickListener must therefore be called before the
                // list can be long-pressed.
                holder.setOnLongClickListener2(R.id.rl_message_right_bg, v -> {
                    contentClickListener.onContentItemClick(position, bean);
                    return true;
                });
                //重新发送
                holder.setOnClickListener2(R.id.iv_uploading_error, v -> errorSendListener.onResend(holder, position, bean));
            }
        });
        // Left-hand delegate, used for messages whose isHidden() is true.
        addItemViewDelegate(new ItemViewDelegate<MessageBean>() {
            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_message_left;
            }


            @Override
            public boolean isForViewType(MessageBean item, int position) {
                return item.isHidden();
            }


            @Override
            public void convert(final ViewHolder holder, MessageBean bean, final int position, List<Object> param) {
                // Left rows react only to payload 3, which refreshes download progress text
                // through updateFileProgress. Every other payload is read and ignored, and the
                // full bind is still skipped.
                if (param != null && !param.isEmpty()) {
                    int payload = 0;
                    for (Object o : param) {
                        payload = (int) o;
                        switch (payload) {
                            case 3:
                                updateFileProgress(holder, bean);
                                break;
                        }
                    }
                    return;
                }
                // Same time-header rule as the right delegate: shown for the last item or after a
                // gap of more than 120 000 in seqNo.
                holder.setVisible(R.id.tv_message_time, false);
                if ((position >= data.size() - 1) || (bean.getSeqNo() - data.get(position + 1).getSeqNo() > 120 * 1000)) {
                    String timeDesc = StringUtils.getFriendlyTime(MessageAdapter.this.mContext, StringUtils.formatDate(new Date(bean.getSeqNo())));
                    holder.setVisible(R.id.tv_message_time, true);
                    holder.setText2(R.id.tv_message_time, timeDesc);
                }
                //头像URL
                ImageView imageView = (ImageView) holder.getView(R.id.iv_user_head_left);
                // The message_avatar tag holds the avatar URL last loaded into this view, so
                // rebinding a row with the same sender skips the load. A null tag, as on a fresh
                // view, always loads.
                String tag = (String) imageView.getTag(R.id.message_avatar);
                if (tag == null || !tag.equals(bean.getSenderAvatar())) {
                    ImageView ivHead = (ImageView) holder.getView(R.id.iv_user_head_left);
                    // fromId -2 and -3 map to bundled drawables. The tag still records
                    // getSenderAvatar(), so the check above compares against that value for these
                    // senders too.
                    if (bean.getFromId() == -2L) {
                        ImageLoader.getInstance().loadRoundedResource(mContext, ivHead, R.drawable.app_avatar_small_secretary);
                    } else if (bean.getFromId() == -3L) {
                        ImageLoader.getInstance().loadRoundedResource(mContext, ivHead, R.drawable.icon_my_pc);
                    } else {
                        String avatar = bean.getSenderAvatar();
                        ImageLoader.getInstance().loadAvatar(mContext, ivHead, avatar);
                    }
                    holder.setTag2(R.id.iv_user_head_left, R.id.message_avatar, bean.getSenderAvatar());
                }
                //个人头像点击
                holder.setOnClickListener2(R.id.iv_user_head_left, v -> {
                    // The profile id defaults to toId. When toId equals senderId, the other party
                    // is fromId: for example, toId 7, senderId 7 and fromId 9 give 9. Nothing
                    // happens for public chats or when no listener is set.
                    long personId = bean.getToId();
                    //接收者就是自己
                    if (personId == bean.getSenderId()) {
                        //取发送者id
                        personId = bean.getFromId();
                    }
                    if (!isPublic) {
                        if (personAvatarListener != null) {
                            personAvatarListener.onPersonAvatarClick(personId);
                        }
                    }
                });
                // Set before bindLeftContent runs, so type-specific handlers on the same bubble,
                // such as the downloaded cloud-file one, replace it.
                holder.setOnLongClickListener2(R.id.rl_message_left_bg, v -> {
                    contentClickListener.onContentItemClick(position, bean);
                    return true;
                });
                //内容
                String messageType = bean.getMessageType().trim();
                // The trimmed type chooses the content branch, but the prompt check inside
                // bindLeftContent reads getMessageType() again without trimming.
                bindLeftContent(holder, messageType, bean, position);
            }
        });
    }


    /**
     * 更新发送进度
     */
    private void updateSendProgress(final ViewHolder holder, final MessageBean bean) {
        // Payload 3 on the right side rewrites only the progress text, and the mask and labels
        // keep the visibility from the last full bind. Video and local file share the local-file
        // progress label here. The format argument is bean.getChatType().
        String messageType = bean.getMessageType();
        if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
            holder.setText2(R.id.message_picture_mask, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
        if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
        if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
    }


    /**
     * 更新发送结果
     */
    private void updateSendStatus(final ViewHolder holder, final MessageBean bean) {
        // Payload 1 handler. It turns a finished transfer state into status text without rebinding
        // the content.
        String sendStatus = bean.getSendStatus();
        String messageType = bean.getMessageType();
        // 隐藏进度
        holder.setVisible(R.id.message_picture_mask, false);
        holder.setVisible(R.id.tv_message_video_progress, false);

        // Only SUCCESS also shows the status label and hides the upload spinner. Each listed
        // status writes the same text into the local or cloud file label, so a file bubble shows
        // it as well.
        if (EnumType.SendStatus.SUCCESS.code.equals(sendStatus)) {
            holder.setVisible(R.id.tv_message_status, true);
            holder.setVisible(R.id.pb_uploading, false);
            holder.setText2(R.id.tv_message_status, mContext.getString(R.string.message_send_status_success));
            if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
                holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_success));
            } else if (EnumType.MessageType.CLOUD_FILE.code.equals(messageType)) {
                holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_send_status_success));
            }
        } else if (EnumType.SendStatus.HAS_BEEN_SERVED.code.equals(sendStatus)) {
            holder.setText2(R.id.tv_message_status, mContext.getString(R.string.message_send_status_has_been_server));
            if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
                holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_has_been_server));
            } else if (EnumType.MessageType.CLOUD_FILE.code.equals(messageType)) {
                holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_send_status_has_been_server));
            }
        } else if (EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.code.equals(sendStatus)) {
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_refuse_accept));

        } else if (bean.getSendStatus().equals(EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.code)) {
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_has_accept));

        } else if (bean.getSendStatus().equals(EnumType.SendStatus.FILE_REFUSED_ACCEPT.code)) {
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_cloud_refuse_accept));
        } else if (EnumType.SendStatus.HAS_READ.code.equals(sendStatus)) {
            holder.setText2(R.id.tv_message_status, mContext.getString(R.string.message_send_status_has_read));
            if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
                holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_has_read));
            } else if (EnumType.MessageType.CLOUD_FILE.code.equals(messageType)) {
                holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_send_status_has_read));
            }
        }
        // Runs after every branch above. Cloud and local files hide the general status label again
        // because their status text sits inside the file bubble.
        if (bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code) || bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
            holder.setVisible(R.id.tv_message_status, false);
        }
    }


    /**
     * 更新视频进度
     */
    private void updateVideoProgress(final ViewHolder holder, final MessageBean bean) {
        // Payload 2 handler. It works like updateSendProgress, except that a video writes into the
        // video progress overlay rather than the local-file label.
        String messageType = bean.getMessageType();
        if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
            holder.setText2(R.id.message_picture_mask, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
        if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
            holder.setText2(R.id.tv_message_video_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
        if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
    }


    /**
     * 绑定我发送的信息类型
     */
    private void bindRightContent(final ViewHolder holder, final MessageBean bean, String messageType, final int position) {
        // Every optional part is hidden, and the bubble background and click handler are reset,
        // before the type branch. The holder may still show a different message type from its
        // previous bind.
        holder.setVisible(R.id.tv_message_notify, false);
        holder.setVisible(R.id.iv_user_head_right, true);
        holder.setVisible(R.id.rl_message_right_bg, true);
        holder.setBackgroundResource2(R.id.rl_message_right_bg, R.drawable.message_content_right);
        holder.setVisible(R.id.tv_message_content_right, false);
        holder.setVisible(R.id.fl_message_voice_right, false);
        holder.setVisible(R.id.tv_message_right_voice_time, false);
        // The voice icon goes back to its still frame so a recycled row does not keep the last
        // image set for another message.
        holder.setImageResource2(R.id.iv_message_voice_right, R.drawable.voice_right_play_three);
        holder.setVisible(R.id.fl_message_picture_right, false);
        holder.setVisible(R.id.fl_message_video_right, false);
        holder.setVisible(R.id.rl_message_link_right, false);
        holder.setVisible(R.id.iv_message_big_right, false);
        holder.setVisible(R.id.rl_message_local_file, false);
        holder.setVisible(R.id.rl_message_cloud_file, false);
        // The cast selects the View.OnClickListener overload for null, which clears any tap action
        // left from the previous message.
        holder.setOnClickListener2(R.id.rl_message_right_bg, (View.OnClickListener) null);
        holder.setVisible(R.id.tv_message_right_decodeing, false);
        holder.setVisible(R.id.ll_message_location, false);
        // The countdown tag is cleared so a timer of the previous message no longer writes here.
        holder.getView(R.id.tv_chat_count_down_time).setTag(R.id.message_timer, null);

        // An unknown type matches no branch and leaves the row showing just the avatar and an
        // empty bubble.
        if (EnumType.MessageType.PROMPT.code.equals(messageType)) {
            String content = bean.getFilePath();               //以filePath为提示内容
            // A prompt row shows only the notice text. The avatar, bubble, spinner, status label
            // and countdown are all hidden, because bindRightStatus skips prompts and would not
            // hide them.
            holder.setVisible(R.id.tv_message_notify, true);
            holder.setVisible(R.id.iv_user_head_right, false);
            holder.setVisible(R.id.rl_message_right_bg, false);
            holder.setVisible(R.id.pb_uploading, false);
            holder.setVisible(R.id.tv_message_status, false);
            holder.setVisible(R.id.tv_chat_count_down_time, false);
            holder.setText2(R.id.tv_message_notify, content);
        } else if (EnumType.MessageType.TEXT.code.equals(messageType)) {
            holder.setVisible(R.id.tv_message_content_right, true);
            // Text is drawn in white through setEmojiText. The long-press handler is registered on
            // the text view as well as the bubble, so a long press on either reaches
            // contentClickListener.
            holder.setEmojiText(R.id.tv_message_content_right, bean.getRawContent(), Color.WHITE);
            holder.setOnLongClickListener2(R.id.tv_message_content_right, v -> {
                contentClickListener.onContentItemClick(position, bean);
                return true;
            });
        } else if (EnumType.MessageType.VOICE.code.equals(messageType)) {
            holder.setVisible(R.id.fl_message_voice_right, true);
            holder.setVisible(R.id.tv_message_right_voice_time, true);
            holder.setText2(R.id.tv_message_right_voice_time, String.valueOf(bean.getSendTime()));
            // Bubble width grows with getSendTime(): screenWidth × sendTime / 40. For example,
            // 1080 px and 10 give 270, kept between 40dp and half the screen, so 30 gives 810,
            // capped to 540.
            int walkWidth = (int) (screenWidth * bean.getSendTime() / 40);
            if (walkWidth > screenWidth / 2) {
                walkWidth = screenWidth / 2;
            } else if (walkWidth < WindowUtils.dip2px(mContext, 40)) {
                walkWidth = WindowUtils.dip2px(mContext, 40);
            }
            holder.setViewWidth(R.id.fl_message_voice_right, walkWidth);
            // bindVoiceIcon compares position with the static playingPosition to choose the
            // animated or the still icon.
            bindVoiceIcon(holder, position, bean);
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (voiceClickListener != null) {
                    voiceClickListener.onVoiceClick(position, bean);
                }
            });
        } else if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
            // Pictures get the plain background colour instead of the bubble drawable.
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.color.white_dark);
            holder.setVisible(R.id.fl_message_picture_right, true);
            //用创建时间字段和高度字段作为图片的宽高
            int width = (int) bean.getCreateTime();
            int height = (int) bean.getHeight();
            // getShowWidth receives height before width, and getShowHeight the reverse. Both also
            // take screenWidth, and the results size the image and its foreground overlay.
            int picWidth = ImageUtils.getShowWidth(mContext, height, width, screenWidth);
            int picHeight = ImageUtils.getShowHeight(mContext, width, height, screenWidth);
            holder.setImageWidth(R.id.iv_message_picture_right, picWidth);
            holder.setImageHeight(R.id.iv_message_picture_right, picHeight);
            // The frame is made 3dp narrower than the image, while the foreground overlay gets
            // only the height.
            holder.setViewWidth(R.id.fl_message_picture_right, picWidth - WindowUtils.dip2px(mContext, 3));
            holder.setImageHeight(R.id.iv_message_picture_forground, picHeight);
            //加载图片
            String filePath = bean.getRawContent();
            ImageView sendImageView = (ImageView) holder.getView(R.id.iv_message_picture_right);
            ImageLoader.getInstance().loadImage(mContext, sendImageView, filePath, picWidth, picHeight);

            // imageClickListener is called without a null check on this side, unlike on the left
            // side.
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> imageClickListener.onImageClick(holder, bean, position));

        } else if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
            // Only the video frame is made visible here. Upload progress comes from
            // bindRightStatus and from payload 2.
            holder.setVisible(R.id.fl_message_video_right, true);
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (videoClickListener != null) {
                    videoClickListener.onVideoClick(bean);
                }
            });
        } else if (EnumType.MessageType.LINK.code.equals(messageType)) {
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.drawable.message_content_white_right);
            holder.setVisible(R.id.rl_message_link_right, true);
            // Link cards are fixed at three fifths of the screen width, for example 648 px on a
            // 1080 px screen.
            holder.setViewWidth(R.id.rl_message_link_right, screenWidth * 3 / 5);
            // The mark line appears only when linkText is non-empty. The body falls back to the
            // title when there is no description, so the card does not show an empty body next to
            // a title.
            if (!TextUtils.isEmpty(bean.getLinkText())) {
                holder.setVisible(R.id.tv_message_link_mark, true);
                holder.setText2(R.id.tv_message_link_mark, bean.getLinkText());
            } else {
                holder.setVisible(R.id.tv_message_link_mark, false);
            }
            holder.setText2(R.id.tv_messsage_link_title, bean.getLinkTitle());
            if (TextUtils.isEmpty(bean.getLinkDescription())) {
                holder.setText2(R.id.iv_message_link_content, bean.getLinkTitle());
            } else {
                holder.setText2(R.id.iv_message_link_content, bean.getLinkDescription());
            }
            ImageView iconView = (ImageView) holder.getView(R.id.iv_message_link_icon);
            ImageLoader.getInstance().loadLink(mContext, iconView, bean.getImageUrl());
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (linkClickListener != null) {
                    linkClickListener.onLinkClick(bean);
                }
            });
        } else if (EnumType.MessageType.NOTIFY.code.equals(messageType)) {
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.color.white_dark);
            holder.setVisible(R.id.iv_message_big_right, true);
            // The large image is loaded from getAvatarUrl() through the holder's loadSourceImage.
            holder.loadSourceImage(R.id.iv_message_big_right, bean.getAvatarUrl());
        } else if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
            holder.setVisible(R.id.rl_message_local_file, true);
            // The icon is chosen from getFileType() by ImageTypeIcon, and the size is formatted by
            // UnitConversion.
            holder.setImageResource2(R.id.iv_message_local_file, ImageTypeIcon.getIconRes(bean.getFileType()));
            holder.setText2(R.id.tv_message_local_file_name, bean.getFileName());
            holder.setText2(R.id.tv_message_local_file_size, UnitConversion.formatFileSize(bean.getFileSize()));

            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (localFileClickListener != null) {
                    localFileClickListener.onLocalFileClick(bean);
                }
            });
        } else if (EnumType.MessageType.CLOUD_FILE.code.equals(messageType)) {
            // Cloud files use the white bubble and a fixed cloud icon. A tap goes to
            // onCloudLongClick, checked for null.
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.drawable.message_content_white_right);
            holder.setVisible(R.id.rl_message_cloud_file, true);
            holder.setImageResource2(R.id.iv_message_cloud_file, R.drawable.cloud_file);
            holder.setText2(R.id.tv_message_cloud_file_name, bean.getFileName());
            holder.setText2(R.id.tv_message_cloud_file_size, FilesUtil.formatFileSize(bean.getFileSize()));
            holder.setOnClickListener2(R.id.rl_message_right_bg, v -> {
                if (cloudClickListener != null) {
                    cloudClickListener.onCloudLongClick(bean);
                }
            });
        } else if (EnumType.MessageType.VOIP.code.equals(messageType)) {
            // Voice-call rows hide the status label and countdown here because bindRightStatus
            // returns early for VOIP types and would not hide them.
            holder.setVisible(R.id.tv_message_content_right, true);
            holder.setVisible(R.id.tv_message_status, false);
            holder.setVisible(R.id.tv_chat_count_down_time, false);
            // The four placeholder characters after the space are covered by an image span, so the
            // call icon is drawn after the text. For example, filePath "abc" gives an 8-character
            // text with the span over [4, 8).
            String text = bean.getFilePath() + " easy";
            SpannableString spannableString = new SpannableString(text);
            // The drawable bounds are set to its intrinsic size because an ImageSpan draws its
            // drawable at those bounds. Without them, the icon would have empty bounds.
            if (voipChatOverRightSpan == null) {
                Drawable voipChatOverDrawable = mContext.getResources().getDrawable(R.drawable.voip_chat_over_right);
                voipChatOverDrawable.setBounds(0, 0, voipChatOverDrawable.getIntrinsicWidth(), voipChatOverDrawable.getIntrinsicHeight());
                voipChatOverRightSpan = new ImageSpan(voipChatOverDrawable, ImageSpan.ALIGN_BASELINE);
            }
            spannableString.setSpan(voipChatOverRightSpan, bean.getFilePath().length() + 1, text.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.setSpanText(R.id.tv_message_content_right, spannableString, Color.WHITE);
            holder.setOnClickListener2(R.id.rl_message_right_bg, view -> {
                if (voipListener != null) {
                    voipListener.onVoipCall(bean);
                }
            });
            // The long-press handler is set again on the bubble after the tap handler, so both
            // work on call rows.
            holder.setOnLongClickListener2(R.id.rl_message_right_bg, v -> {
                contentClickListener.onContentItemClick(position, bean);
                return true;
            });
        } else if (EnumType.MessageType.VOIP_VIDEO.code.equals(messageType)) {
            // Same layout as a voice call, and this branch also hides the error icon and the
            // spinner. The field voipVideoChatOverLeftSpan holds the icon for this right-hand
            // case.
            holder.setVisible(R.id.tv_message_content_right, true);
            holder.setVisible(R.id.tv_message_status, false);
            holder.setVisible(R.id.tv_chat_count_down_time, false);
            holder.setVisible(R.id.iv_uploading_error, false);
            holder.setVisible(R.id.pb_uploading, false);
            String videoText = bean.getFilePath() + " easy";
            SpannableString videoSpannable = new SpannableString(videoText);
            if (voipVideoChatOverLeftSpan == null) {
                Drawable videoChatOverDrawable = mContext.getResources().getDrawable(R.drawable.voip_video_chat_over_left);
                videoChatOverDrawable.setBounds(0, 0, videoChatOverDrawable.getIntrinsicWidth(), videoChatOverDrawable.getIntrinsicHeight());
                voipVideoChatOverLeftSpan = new ImageSpan(videoChatOverDrawable, ImageSpan.ALIGN_BASELINE);
            }
            // The span starts one character past filePath, the same placeholder layout as the
            // voice call.
            videoSpannable.setSpan(voipVideoChatOverLeftSpan, bean.getFilePath().length() + 1, videoText.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.setSpanText(R.id.tv_message_content_right, videoSpannable, Color.WHITE);
            holder.setOnClickListener2(R.id.rl_message_right_bg, view -> {
                if (voipListener != null) {
                    voipListener.onVoipCall(bean);
                }
            });
            holder.setOnLongClickListener2(R.id.rl_message_right_bg, v -> {
                contentClickListener.onContentItemClick(position, bean);
                return true;
            });
        } else if (EnumType.MessageType.LOCATION.code.equals(messageType)) {
            holder.setBackgroundResource2(R.id.rl_message_right_bg, R.color.white_dark);
            holder.setVisible(R.id.ll_message_location, true);
            // fromJson parses rawContent. When it returns null, nothing in the location block is
            // set.
            final SearchAddressInfo info = SearchAddressInfo.fromJson(bean.getRawContent());
            if (info != null) {
                // With an empty title only the address is shown. Otherwise the title is put in
                // parentheses in front of it: title "A" and address "B" give "(A)B".
                if (TextUtils.isEmpty(info.title))
                    holder.setText2(R.id.tv_message_location, info.address);
                else
                    holder.setText2(R.id.tv_message_location, String.format("(%s)%s", info.title, info.address));
                // The tap handler is on the location text, not on the bubble, and passes the
                // point's latitude and longitude, the address and the title.
                holder.setOnClickListener2(R.id.tv_message_location, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locationClickListener != null) {
                            locationClickListener.onLocationClick(info.point.getLatitude(), info.point.getLongitude(), info.address, info.title);
                        }
                    }
                });
            }
        }
    }


    /**
     * 绑定我发送的消息状态
     */
    private void bindRightStatus(final ViewHolder holder, final MessageBean bean, String sendStatus, final int position) {
        // Prompts and both call types skip status binding entirely. Their content branches already
        // hide the status views they use.
        String messageType = bean.getMessageType().trim();
        if (!messageType.equals(EnumType.MessageType.PROMPT.code) && !messageType.equals(EnumType.MessageType.VOIP_VIDEO.code) && !messageType.equals(EnumType.MessageType.VOIP.code)) {
            // A message whose isVisible() is false is blanked: resetRightItem hides even the
            // avatar, time header and bubble. UIHelper.updateMessage is then called with the
            // person chat type on every such bind.
            if (!bean.isVisible()) {
                //重置Item
                resetRightItem(holder);
                UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
            } else {
                // All status indicators start hidden, so only the branch below decides which one
                // shows. This matters because the holder is reused.
                holder.setVisible(R.id.pb_uploading, false);
                holder.setVisible(R.id.iv_uploading_error, false);
                holder.setVisible(R.id.tv_message_status, false);
                holder.setVisible(R.id.rl_relation_not, false);
                holder.setVisible(R.id.message_picture_mask, false);
                holder.setVisible(R.id.tv_message_video_progress, false);
                holder.setText2(R.id.tv_message_local_file_progress, "");
                // A positive voiceLength shows the countdown label with voiceLength formatted by
                // StringUtils.formatCountDown. A running timer later overwrites it with the time
                // that is left.
                if (bean.getVoiceLength() > 0) {
                    holder.setVisible(R.id.tv_chat_count_down_time, true);
                    holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(mContext, bean.getVoiceLength()));
                } else {
                    holder.setVisible(R.id.tv_chat_count_down_time, false);
                }

                // sendStatus must not be null, since equals is called on it. FAILURE shows the
                // resend icon wired in convert.
                if (sendStatus.equals(EnumType.SendStatus.FAILURE.code)) {
                    holder.setVisible(R.id.iv_uploading_error, true);
                    if (bean.getVoiceLength() > 0) {
                        holder.setVisible(R.id.tv_chat_count_down_time, true);
                        holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(mContext, bean.getVoiceLength()));
                    }
                } else if (sendStatus.equals(EnumType.SendStatus.PROCESSING.code)) {
                    // PROCESSING shows the spinner. Pictures, videos and local files swap it for
                    // their own progress text, using getChatType() as the format argument.
                    holder.setVisible(R.id.pb_uploading, true);
                    if (bean.getVoiceLength() > 0) {
                        holder.setVisible(R.id.tv_chat_count_down_time, true);
                        holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(mContext, bean.getVoiceLength()));
                    }
                    String msgType = bean.getMessageType();
                    if (EnumType.MessageType.PICTURE.code.equals(msgType)) {
                        holder.setVisible(R.id.pb_uploading, false);
                        holder.setVisible(R.id.message_picture_mask, true);
                        holder.setText2(R.id.message_picture_mask, mContext.getString(R.string.message_progress, bean.getChatType()));
                    }
                    if (EnumType.MessageType.VIDEO.code.equals(msgType)) {
                        holder.setVisible(R.id.pb_uploading, false);
                        holder.setVisible(R.id.tv_message_video_progress, true);
                        holder.setText2(R.id.tv_message_video_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
                    }
                    if (EnumType.MessageType.LOCAL_FILE.code.equals(msgType)) {
                        //发送大文件
                        holder.setVisible(R.id.pb_uploading, false);
                        holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
                    }
                } else if (sendStatus.equals(EnumType.SendStatus.ABOTRMESSAGE.code)) {
                    // A withdrawn message turns the row into a notice: the status, avatar and
                    // bubble are hidden and the notice line is shown.
                    holder.setVisible(R.id.tv_message_status, false);
                    holder.setVisible(R.id.tv_message_notify, true);
                    holder.setVisible(R.id.iv_user_head_right, false);
                    holder.setVisible(R.id.rl_message_right_bg, false);
                    if (EnumType.MessageType.TEXT.code.equals(bean.getMessageType())) {
                        // Text withdrawn less than 120 000 after its seqNo, measured with the
                        // current time, gets a clickable suffix carrying the trimmed original
                        // text. For example, seqNo 1 000 000 and now 1 100 000 give 100 000, so
                        // the suffix appears. The check runs on every bind.
                        if (System.currentTimeMillis() - bean.getSeqNo() < 120 * 1000) {
                            //文本消息撤回消息
                            SpannableStringBuilder s1 = new SpannableStringBuilder(mContext.getString(R.string.message_abort_right));
                            SpannableStringBuilder s = new SpannableStringBuilder(" 重新编辑");
                            // The ClickableSpan covers exactly the suffix characters, and the
                            // suffix is appended after the notice text.
                            s.setSpan(new TextViewClickableSpan(mContext, " 重新编辑", bean.getRawContent().trim()), 0, " 重新编辑".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            s1.append(s);
                            holder.setSpannableText(R.id.tv_message_notify, s1);
                            // LinkMovementMethod is what delivers taps to the ClickableSpan.
                            // Without it, the suffix would show but do nothing.
                            holder.setMovementMethod2(R.id.tv_message_notify, LinkMovementMethod.getInstance());
                        } else {
                            // 超过两分钟不再提供重新编辑
                            holder.setText2(R.id.tv_message_notify, mContext.getString(R.string.message_abort_right));
                        }
                    } else {
                        holder.setText2(R.id.tv_message_notify, mContext.getString(R.string.message_abort_right));
                    }
                    holder.setVisible(R.id.tv_chat_count_down_time, false);
                } else if (bean.getSendStatus().equals(EnumType.SendStatus.RELATIONSHIP_ERROR.code)) {
                    //和好友关系断开
                    holder.setVisible(R.id.iv_uploading_error, true);
                    // This branch shows the error icon plus the relation row. Its add-friend
                    // button passes getChecksum() to addFriendListener, if one is set.
                    if (bean.getVoiceLength() > 0) {
                        holder.setVisible(R.id.tv_chat_count_down_time, true);
                        holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(mContext, bean.getVoiceLength()));
                    }
                    holder.setVisible(R.id.rl_relation_not, true);
                    holder.setOnClickListener2(R.id.tv_message_add_friend, view -> {
                        if (addFriendListener != null) {
                            String content = bean.getChecksum();
                            addFriendListener.onAddFriend(content);
                        }
                    });
                } else {
                    // Any other status shows the status label, hidden again for file types whose
                    // status sits in the bubble, and lets bindRightReadState choose its text.
                    holder.setVisible(R.id.tv_message_status, true);
                    if (bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code) || bean.getMessageType().equals(EnumType.MessageType.LOCAL_FILE.code)) {
                        holder.setVisible(R.id.tv_message_status, false);
                    }
                    bindRightReadState(holder, bean, position);
                }
            }

        }
    }


    /**
     * 绑定我的消息读取状态
     */
    private void bindRightReadState(final ViewHolder holder, final MessageBean bean, final int position) {
        // The right content block is made visible first. Only the read-and-burn branches below
        // hide it again.
        holder.setVisible(R.id.rl_message_content_right, true);
        // SUCCESS and HAS_BEEN_SERVED write the same text into the status label and both file
        // labels, whatever the type. The countdown shows for a positive voiceLength except on
        // cloud files.
        if (bean.getSendStatus().equals(EnumType.SendStatus.SUCCESS.code)) {
            holder.setText2(R.id.tv_message_status, mContext.getString(R.string.message_send_status_success));
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_success));
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_send_status_success));
            if (bean.getVoiceLength() > 0 && !bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)) {
                holder.setVisible(R.id.tv_chat_count_down_time, true);
                holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(mContext, bean.getVoiceLength()));
            }
        } else if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_BEEN_SERVED.code)) {
            holder.setText2(R.id.tv_message_status, mContext.getString(R.string.message_send_status_has_been_server));
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_has_been_server));
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_send_status_has_been_server));
            if (bean.getVoiceLength() > 0 && !bean.getMessageType().equals(EnumType.MessageType.CLOUD_FILE.code)) {
                holder.setVisible(R.id.tv_chat_count_down_time, true);
                holder.setText2(R.id.tv_chat_count_down_time, StringUtils.formatCountDown(mContext, bean.getVoiceLength()));
            }
        } else if (bean.getSendStatus().equals(EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.code)) {
            // Cloud accepted and refused change only the cloud label and hide the countdown.
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_has_accept));
            holder.setVisible(R.id.tv_chat_count_down_time, false);
        } else if (bean.getSendStatus().equals(EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.code)) {
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_refuse_accept));
            holder.setVisible(R.id.tv_chat_count_down_time, false);
        } else if (bean.getSendStatus().equals(EnumType.SendStatus.FILE_REFUSED_ACCEPT.code)) {
            // FILE_REFUSED_ACCEPT writes the refusal text into all three labels.
            holder.setText2(R.id.tv_message_status, mContext.getString(R.string.message_cloud_refuse_accept));
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_cloud_refuse_accept));
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_refuse_accept));
        } else if (bean.getSendStatus().equals(EnumType.SendStatus.HAS_READ.code)) {
            // A read message with voiceLength 0 becomes the destroyed notice.
            // UIHelper.updateMessage is called each time such a row is bound.
            if (bean.getVoiceLength() == 0) {
                //阅后即焚
                holder.setVisible(R.id.rl_message_content_right, false);
                holder.setText2(R.id.tv_message_status, "");
                holder.setVisible(R.id.tv_message_status, false);
                holder.setVisible(R.id.tv_message_notify, true);
                holder.setVisible(R.id.iv_user_head_right, false);
                holder.setVisible(R.id.rl_message_right_bg, false);
                holder.setText2(R.id.tv_message_notify, mContext.getString(R.string.message_destory_right));
                UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
            } else if (bean.getVoiceLength() > 0 && bean.getWidth() > 0) {
                //阅后即焚倒计时
                long time = bean.getWidth() - System.currentTimeMillis();
                // getWidth() is used as an end time in milliseconds: remaining = width − now. For
                // example, width = now + 10 500 gives 10 500, which starts a timer. 900 ms or less
                // counts as expired and takes the destroyed branch.
                if (time > 900) {
                    holder.setText2(R.id.tv_message_status, mContext.getString(R.string.message_send_status_has_read));
                    holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_has_read));
                    holder.setVisible(R.id.tv_chat_count_down_time, true);
                    // A timer is created when the view's plain tag is null or differs from the
                    // uuid. Any timer already stored for this uuid is cancelled first, so two
                    // timers never drive the same message.
                    Object obj = holder.getView(R.id.tv_chat_count_down_time).getTag();
                    if (obj == null || !holder.getView(R.id.tv_chat_count_down_time).getTag().equals(bean.getUuid())) {
                        if (Timer.timers.get(bean.getUuid()) != null) {
                            Timer.timers.get(bean.getUuid()).cancel();
                        }
                        // The timer ticks every 1000 ms with the milliseconds left. Both the tick
                        // and the finish go through isBoundTo, because by then the holder may be
                        // showing a different message.
                        CountDownTimer downTimer = new CountDownTimer(time, 1000) {
                            @Override
                            public void onTick(long time) {
                                updateRightCountDown(holder, bean, time, position);
                            }


                            @Override
                            public void onFinish() {
                                // The row is hidden at once if still bound. notifyItemChanged then
                                // rebinds the row, and UIHelper.updateMessage is called.
                                destroyRightMessage(holder, bean, position);
                                notifyItemChanged(position);
                                UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
                            }
                        };
                        // The timer is stored by uuid, and the uuid is tagged on the view under
                        // message_timer, the keyed tag that isBoundTo reads.
                        downTimer.start();
                        Timer.timers.put(bean.getUuid(), downTimer);
                        holder.setTag2(R.id.tv_chat_count_down_time, R.id.message_timer, bean.getUuid());
                    }
                } else {
                    // 消息已销毁
                    holder.setVisible(R.id.rl_message_content_right, false);
                    // Already expired when bound: the same destroyed notice as onFinish, with the
                    // countdown hidden, and the message passed to UIHelper.updateMessage.
                    holder.setVisible(R.id.tv_message_status, false);
                    holder.setVisible(R.id.tv_message_notify, true);
                    holder.setVisible(R.id.iv_user_head_right, false);
                    holder.setVisible(R.id.rl_message_right_bg, false);
                    holder.setVisible(R.id.tv_chat_count_down_time, false);
                    holder.setText2(R.id.tv_message_notify, mContext.getString(R.string.message_destory_right));
                    LogUtil.logDebug("fj_test", "焚毁消息");
                    UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
                }
            } else {
                // Read messages that are not burning, with a negative voiceLength or a positive
                // one with no end time, only show the read text.
                holder.setText2(R.id.tv_message_status, mContext.getString(R.string.message_send_status_has_read));
                holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_has_read));
            }
        }
    }


    /**
     * 更新倒计时
     */
    private void updateRightCountDown(ViewHolder holder, MessageBean bean, long time, int position) {
        // Ticks for a message no longer bound to this holder are dropped, so a recycled row never
        // shows another message's countdown.
        if (!isBoundTo(holder, bean)) {
            return;
        }
        // index counts back from the last visible adapter position. For example, last visible 12
        // and position 9 give 3. A negative value means the row lies after the last visible one,
        // and nothing is written.
        int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() - position;//可见时候才更新
        if (index >= 0 && bean != null) {
            // The offset is then used as a child index. If there is no child at that index, the
            // update stops.
            if (recyclerView.getChildAt(index) == null) {
                return;
            }
            // Writes the left or right countdown label according to isHidden(), so left-side burn
            // timers use this method too. time / 1000 turns milliseconds into seconds: 9 400 gives
            // 9.
            holder.setText2(bean.isHidden() ? R.id.tv_chat_count_down_time_left : R.id.tv_chat_count_down_time, StringUtils.formatCountDown(mContext, time / 1000));
        }
    }


    /**
     * 销毁消息
     */
    private void destroyRightMessage(ViewHolder holder, MessageBean bean, int position) {
        //销毁可见阅后即焚消息
        if (!isBoundTo(holder, bean)) {
            return;
        }
        // Same visibility offset test as updateRightCountDown before the row is switched to the
        // destroyed notice.
        int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() - position;//可见时候才更新
        if (index >= 0 && bean != null) {
            if (recyclerView.getChildAt(index) == null) {
                return;
            }
            holder.setVisible(R.id.rl_message_content_right, false);
            holder.setVisible(R.id.tv_message_status, false);
            holder.setVisible(R.id.tv_message_notify, true);
            holder.setVisible(R.id.iv_user_head_right, false);
            holder.setVisible(R.id.rl_message_right_bg, false);
            holder.setText2(R.id.tv_message_notify, mContext.getString(R.string.message_destory_right));
            holder.setVisible(R.id.tv_chat_count_down_time, false);
        }
    }


    /**
     * Whether the holder's countdown view still belongs to this message.
     */
    private boolean isBoundTo(ViewHolder holder, MessageBean bean) {
        // A null bean is never bound. Otherwise, the keyed message_timer tag on that side's
        // countdown view must equal the uuid. Both content binders clear that tag on each full
        // bind, so after recycling the check fails until a new timer tags the view.
        if (bean == null) {
            return false;
        }
        Object tag = holder.getView(bean.isHidden() ? R.id.tv_chat_count_down_time_left : R.id.tv_chat_count_down_time).getTag(R.id.message_timer);
        return tag != null && tag.equals(bean.getUuid());
    }


    /**
     * 重置Right类型的Item
     */
    private void resetRightItem(ViewHolder holder) {
        // Hides every part of the right row, including the time header, spinner, status and
        // countdown. It also restores the default background and the still voice icon, leaving an
        // empty row with no tap handler.
        holder.setVisible(R.id.tv_message_notify, false);
        holder.setVisible(R.id.iv_user_head_right, false);
        holder.setVisible(R.id.rl_message_right_bg, false);
        holder.setBackgroundResource2(R.id.rl_message_right_bg, R.drawable.message_content_right);
        holder.setVisible(R.id.tv_message_content_right, false);
        holder.setVisible(R.id.fl_message_voice_right, false);
        holder.setVisible(R.id.tv_message_right_voice_time, false);
        holder.setImageResource2(R.id.iv_message_voice_right, R.drawable.voice_right_play_three);
        holder.setVisible(R.id.fl_message_picture_right, false);
        holder.setVisible(R.id.fl_message_video_right, false);
        holder.setVisible(R.id.rl_message_link_right, false);
        holder.setVisible(R.id.iv_message_big_right, false);
        holder.setVisible(R.id.rl_message_local_file, false);
        holder.setVisible(R.id.rl_message_cloud_file, false);
        holder.setOnClickListener2(R.id.rl_message_right_bg, (View.OnClickListener) null);
        holder.setVisible(R.id.tv_message_right_decodeing, false);
        holder.setVisible(R.id.ll_message_location, false);
        holder.setVisible(R.id.tv_message_time, false);
        holder.setVisible(R.id.pb_uploading, false);
        holder.setVisible(R.id.tv_message_status, false);
        holder.setVisible(R.id.tv_chat_count_down_time, false);
    }


    //刷新文件传输进度
    private void updateFileProgress(ViewHolder holder, MessageBean bean) {
        // Left payload 3: picture, video and local file each write their own progress label,
        // formatted with getChatType().
        String messageType = bean.getMessageType();
        if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
            holder.setText2(R.id.message_picture_mask, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
        if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
            holder.setText2(R.id.tv_message_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
        if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
    }


    /********************************************
     * 别人发送在左侧的消息
     ***********************************************/
    private void bindLeftContent(final ViewHolder holder, String messageType, final MessageBean bean, final int position) {
        // Every optional part is hidden and the bubble background restored before any branch,
        // since the holder may keep state from another message.
        holder.setVisible(R.id.tv_message_notify, false);
        holder.setVisible(R.id.iv_user_head_left, true);
        holder.setVisible(R.id.rl_message_left_bg, true);
        holder.setBackgroundResource2(R.id.rl_message_left_bg, R.drawable.message_content_left);
        holder.setVisible(R.id.tv_message_content_left, false);
        holder.setVisible(R.id.fl_message_voice_left, false);
        holder.setVisible(R.id.fl_message_picture_left, false);
        holder.setVisible(R.id.fl_message_video_left, false);
        holder.setVisible(R.id.rl_message_link_left, false);
        holder.setVisible(R.id.iv_message_big_left, false);
        holder.setVisible(R.id.rl_message_file_progress, false);
        holder.setVisible(R.id.rl_message_local_file, false);
        holder.setVisible(R.id.rl_message_cloud_file, false);
        holder.setVisible(R.id.ll_message_location, false);
        holder.setVisible(R.id.rl_message_content_left, false);
        holder.setVisible(R.id.iv_message_left_not_read, false);
        holder.setVisible(R.id.tv_message_left_burn, false);
        holder.setVisible(R.id.tv_message_left_decodeing, false);
        holder.setVisible(R.id.voip_message_pot, false);

        // A positive voiceLength shows its formatted countdown at once. Later branches such as
        // bindDownloadClick, bindLeftPrompt or the video states hide it again.
        if (bean.getVoiceLength() > 0) {
            holder.setVisible(R.id.tv_chat_count_down_time_left, true);
            holder.setText2(R.id.tv_chat_count_down_time_left, StringUtils.formatCountDown(mContext, bean.getVoiceLength()));
        } else {
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
        }

        // The bubble's tap handler is cleared here, and each branch below may set a new one.
        holder.setOnClickListener2(R.id.rl_message_left_bg, (View.OnClickListener) null);
        // The countdown tag is cleared so a timer of the previous message no longer writes here.
        holder.getView(R.id.tv_chat_count_down_time_left).setTag(R.id.message_timer, null);
        // Notice rows are checked in a fixed order before any content: prompt, withdrawn, not
        // visible, then decrypt failed. Each one returns early, so no content part shows.
        if (EnumType.MessageType.PROMPT.code.equals(bean.getMessageType())) {
            //这里是展示提示行
            bindLeftPrompt(holder, bean.getFilePath());
            return;
        }
        if (bean.getSendStatus().equals(EnumType.SendStatus.ABOTRMESSAGE.code)) {
            //这里是撤销消息通知行
            String name = " ";
            if (!TextUtils.isEmpty(bean.getTargetName())) {
                name = bean.getTargetName();
            } else if (!TextUtils.isEmpty(bean.getContentKey())) {
                name = bean.getContentKey();
            } else if (!TextUtils.isEmpty(bean.getChecksum())) {
                name = bean.getChecksum();
            }
            bindLeftPrompt(holder, "\"" + name + "\" " + mContext.getString(R.string.message_abort_left));
            return;
        }
        // isVisible() false shows the destroyed notice. UIHelper.updateMessage is called on every
        // bind of such a row.
        if (!bean.isVisible()) {
            //这里是销毁消息通知行
            bindLeftPrompt(holder, mContext.getString(R.string.message_destory_left));
            UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
            return;
        }

        // Failed decryption shows its own notice and also calls UIHelper.updateMessage.
        if (EnumType.DecryptStatus.DESCRYPT_FAILED.code == bean.getDecryptStatus()) {
            //这里是解码失败消息通知行
            bindLeftPrompt(holder, mContext.getString(R.string.message_decode_left_failed));
            UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
            return;
        }

        // Read once and passed to bindLeftStatus. Each content branch calls bindLeftStatus last,
        // so the status can replace tap handlers set above it.
        int readStatus = bean.getReadStatus();
        //刷新读取状态等信息

        if (EnumType.MessageType.TEXT.code.equals(messageType)) {
            holder.setVisible(R.id.tv_message_content_left, true);
            // The not-read mask image differs by type. bindLeftStatus decides whether the mask is
            // shown.
            holder.setImageResource2(R.id.iv_message_left_not_read, R.drawable.chat_text_left_mask);
            holder.setEmojiText(R.id.tv_message_content_left, bean.getRawContent(), 0);
            bindLeftStatus(holder, readStatus, bean, position, messageType);
            holder.setOnLongClickListener2(R.id.tv_message_content_left, v -> {
                contentClickListener.onContentItemClick(position, bean);
                return true;
            });
        } else if (EnumType.MessageType.VOICE.code.equals(messageType)) {
            holder.setImageResource2(R.id.iv_message_left_not_read, R.drawable.chat_voice_left_mask);
            holder.setVisible(R.id.fl_message_voice_left, true);
            holder.setText2(R.id.tv_message_left_voice_time, String.valueOf(bean.getSendTime()));
            // Same width rule as the right side, but capped at three fifths of the screen. For
            // example, 1080 px and 30 give 810, capped to 648.
            int walkWidth = (int) (screenWidth * bean.getSendTime() / 40);
            if (walkWidth > screenWidth * 3 / 5) {
                walkWidth = screenWidth * 3 / 5;
            } else if (walkWidth < WindowUtils.dip2px(mContext, 40)) {
                walkWidth = WindowUtils.dip2px(mContext, 40);
            }
            holder.setViewWidth(R.id.fl_message_voice_left, walkWidth);
            bindVoiceIcon(holder, position, bean);
            // voiceClickListener is called unchecked here. For unread items, bindLeftStatus below
            // may replace this handler with a download or burn one.
            holder.setOnClickListener2(R.id.rl_message_left_bg, v -> voiceClickListener.onVoiceClick(position, bean));
            bindLeftStatus(holder, readStatus, bean, position, messageType);
        } else if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
            holder.setImageResource2(R.id.iv_message_left_not_read, R.drawable.chat_picture_left_mask);
            holder.setVisible(R.id.fl_message_picture_left, true);
            //用创建时间字段和高度字段作为图片的宽高
            int width = (int) bean.getCreateTime();
            int height = (int) bean.getHeight();
            int picWidth = ImageUtils.getShowWidth(mContext, height, width, screenWidth);
            int picHeight = ImageUtils.getShowHeight(mContext, width, height, screenWidth);
            holder.setImageWidth(R.id.iv_message_picture_left, picWidth);
            holder.setImageHeight(R.id.iv_message_picture_left, picHeight);
            // The frame is 10dp narrower than the image here, against 3dp on the right side.
            holder.setViewWidth(R.id.fl_message_picture_left, picWidth - WindowUtils.dip2px(mContext, 10));
            holder.setImageHeight(R.id.iv_message_picture_forground, picHeight);
            //加载图片
            String filePath = bean.getRawContent();
            ImageView sendImageView = (ImageView) holder.getView(R.id.iv_message_picture_left);
            ImageLoader.getInstance().loadImage(mContext, sendImageView, filePath, picWidth, picHeight);

            // Tap and long press are registered on the image view itself, not on the bubble.
            holder.setOnClickListener2(R.id.iv_message_picture_left, v -> {
                if (imageClickListener != null) {
                    imageClickListener.onImageClick(holder, bean, position);
                }
            });
            holder.setOnLongClickListener2(R.id.iv_message_picture_left, v -> {
                contentClickListener.onContentItemClick(position, bean);
                return true;
            });
            bindLeftStatus(holder, readStatus, bean, position, messageType);
        } else if (EnumType.MessageType.LINK.code.equals(messageType)) {
            holder.setImageResource2(R.id.iv_message_left_not_read, R.drawable.chat_text_left_mask);
            holder.setVisible(R.id.rl_message_link_left, true);
            holder.setViewWidth(R.id.rl_message_link_left, screenWidth * 3 / 5);
            if (!TextUtils.isEmpty(bean.getLinkText())) {
                holder.setVisible(R.id.tv_message_link_mark, true);
                holder.setText2(R.id.tv_message_link_mark, bean.getLinkText());
            } else {
                holder.setVisible(R.id.tv_message_link_mark, false);
            }
            holder.setText2(R.id.tv_messsage_link_title, bean.getLinkTitle());
            if (TextUtils.isEmpty(bean.getLinkDescription())) {
                holder.setText2(R.id.iv_message_link_content, bean.getLinkTitle());
            } else {
                holder.setText2(R.id.iv_message_link_content, bean.getLinkDescription());
            }
            // The icon goes through the holder's loadLinkImageBlue rather than
            // ImageLoader.loadLink as on the right.
            holder.loadLinkImageBlue(R.id.iv_message_link_icon, bean.getImageUrl());

            holder.setOnClickListener2(R.id.rl_message_left_bg, v -> {
                if (linkClickListener != null) {
                    linkClickListener.onLinkClick(bean);
                }
            });
            bindLeftStatus(holder, readStatus, bean, position, messageType);
        } else if (EnumType.MessageType.NOTIFY.code.equals(messageType)) {
            holder.setImageResource2(R.id.iv_message_left_not_read, R.drawable.chat_text_left_mask);
            holder.setVisible(R.id.iv_message_big_left, true);
            holder.loadSourceImage(R.id.iv_message_big_left, bean.getAvatarUrl());
            bindLeftStatus(holder, readStatus, bean, position, messageType);
        } else if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
            holder.setImageResource2(R.id.iv_message_left_not_read, R.drawable.chat_video_left_mask);
            holder.setVisible(R.id.fl_message_video_left, true);
            holder.setOnClickListener2(R.id.fl_message_video_left, v -> {
                if (videoClickListener != null) {
                    videoClickListener.onVideoClick(bean);
                }
            });
            // This long press checks for a null listener, unlike the bubble's handler.
            holder.setOnLongClickListener2(R.id.fl_message_video_left, v -> {
                if (contentClickListener != null) {
                    contentClickListener.onContentItemClick(position, bean);
                }
                return true;
            });
            bindLeftStatus(holder, readStatus, bean, position, messageType);
        } else if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
            // No tap handler is set here. bindLocalFileState chooses it from the send status.
            holder.setVisible(R.id.rl_message_local_file, true);
            holder.setImageResource2(R.id.iv_message_local_file, ImageTypeIcon.getIconRes(bean.getFileType()));
            holder.setText2(R.id.tv_message_local_file_name, bean.getFileName());
            holder.setText2(R.id.tv_message_local_file_size, UnitConversion.formatFileSize(bean.getFileSize()));
            bindLeftStatus(holder, readStatus, bean, position, messageType);
        } else if (EnumType.MessageType.CLOUD_FILE.code.equals(messageType)) {
            // Same as local files but with a fixed cloud icon. The tap behaviour comes from
            // bindCloudFileState.
            holder.setVisible(R.id.rl_message_cloud_file, true);
            holder.setImageResource2(R.id.iv_message_cloud_file, R.drawable.cloud_file);
            holder.setText2(R.id.tv_message_cloud_file_name, bean.getFileName());
            holder.setText2(R.id.tv_message_cloud_file_size, UnitConversion.formatFileSize(bean.getFileSize()));
            bindLeftStatus(holder, readStatus, bean, position, messageType);
        } else if (EnumType.MessageType.VOIP.code.equals(messageType)) {
            // voip_message_pot shows only while the record is NOT_READ. Call rows never reach
            // bindLeftStatus.
            holder.setVisible(R.id.rl_message_content_left, true);
            holder.setVisible(R.id.tv_message_content_left, true);
            if (bean.getReadStatus() == EnumType.ReadStatus.NOT_READ.code) {
                holder.setVisible(R.id.voip_message_pot, true);
            } else {
                holder.setVisible(R.id.voip_message_pot, false);
            }
            // Here the placeholder comes before the text, so the span covers [0, 4) and the icon
            // leads: "easy abc" shows the icon over its first four characters.
            String text = "easy " + bean.getFilePath();
            SpannableString spannableString = new SpannableString(text);
            if (voipChatOverLeftSpan == null) {
                Drawable voipChatOverDrawable = mContext.getResources().getDrawable(R.drawable.voip_chat_over_left);
                voipChatOverDrawable.setBounds(0, 0, voipChatOverDrawable.getIntrinsicWidth(), voipChatOverDrawable.getIntrinsicHeight());
                voipChatOverLeftSpan = new ImageSpan(voipChatOverDrawable, ImageSpan.ALIGN_BASELINE);
            }
            spannableString.setSpan(voipChatOverLeftSpan, 0, "easy".length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.setSpanText(R.id.tv_message_content_left, spannableString, 0);
            holder.setOnClickListener2(R.id.rl_message_left_bg, view -> {
                if (voipListener != null) {
                    voipListener.onVoipCall(bean);
                }
            });
        } else if (EnumType.MessageType.VOIP_VIDEO.code.equals(messageType)) {
            holder.setVisible(R.id.rl_message_content_left, true);
            holder.setVisible(R.id.tv_message_content_left, true);
            if (bean.getReadStatus() == EnumType.ReadStatus.NOT_READ.code) {
                holder.setVisible(R.id.voip_message_pot, true);
            } else {
                holder.setVisible(R.id.voip_message_pot, false);
            }
            String text = "easy " + bean.getFilePath();
            SpannableString spannableString = new SpannableString(text);
            // The field named voipVideoChatOverRightSpan holds the icon for this left-hand case.
            if (voipVideoChatOverRightSpan == null) {
                Drawable voipVideoChatOverDrawable = mContext.getResources().getDrawable(R.drawable.voip_video_chat_over_right);
                voipVideoChatOverDrawable.setBounds(0, 0, voipVideoChatOverDrawable.getIntrinsicWidth(), voipVideoChatOverDrawable.getIntrinsicHeight());
                voipVideoChatOverRightSpan = new ImageSpan(voipVideoChatOverDrawable, ImageSpan.ALIGN_BASELINE);
            }
            spannableString.setSpan(voipVideoChatOverRightSpan, 0, "easy".length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.setSpanText(R.id.tv_message_content_left, spannableString, 0);
            holder.setOnClickListener2(R.id.rl_message_left_bg, view -> {
                if (voipListener != null) {
                    voipListener.onVoipCall(bean);
                }
            });
        } else if (EnumType.MessageType.LOCATION.code.equals(messageType)) {
            // Same location binding as the right side, with the plain background colour. Location
            // rows skip bindLeftStatus.
            holder.setBackgroundResource2(R.id.rl_message_left_bg, R.color.white_dark);
            holder.setVisible(R.id.ll_message_location, true);
            final SearchAddressInfo info = SearchAddressInfo.fromJson(bean.getRawContent());
            if (info != null) {
                if (TextUtils.isEmpty(info.title))
                    holder.setText2(R.id.tv_message_location, info.address);
                else
                    holder.setText2(R.id.tv_message_location, String.format("(%s)%s", info.title, info.address));
                holder.setOnClickListener2(R.id.tv_message_location, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locationClickListener != null) {
                            locationClickListener.onLocationClick(info.point.getLatitude(), info.point.getLongitude(), info.address, info.title);
                        }
                    }
                });
            }
        }
    }


    /**
     * 绑定别人发来消息的解密和读取状态
     */
    private void bindLeftStatus(final ViewHolder holder, final int readStatus, final MessageBean bean, final int position, String messageType) {
        // Makes the content block visible, then branches on decrypt status and read status.
        // Combinations not listed leave the block visible with no extra handler.
        holder.setVisible(R.id.rl_message_content_left, true);
        int decryptStatus = bean.getDecryptStatus();
        // Not yet decrypted and unread, or a failed read: videos and both file kinds bind their
        // transfer state and return. Pictures set their mask and then, like text, voice, link and
        // notify, end in bindDownloadClick.
        if (EnumType.DecryptStatus.NOT_YET.code == decryptStatus && (EnumType.ReadStatus.NOT_READ.code == readStatus || EnumType.ReadStatus.HAS_READ_FAILED.code == readStatus)) {
            //未解密且未读
            if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
                bindVideoState(holder, bean, position);
                return;
            } else if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
                bindLocalFileState(holder, bean, position);
                return;
            } else if (EnumType.MessageType.CLOUD_FILE.code.equals(messageType)) {
                bindCloudFileState(holder, bean, position);
                return;
            } else if (EnumType.MessageType.PICTURE.code.equals(messageType)) {
                bindPictureState(holder, bean, position);
            }
            bindDownloadClick(holder, bean, position);
        } else if (EnumType.DecryptStatus.NOT_YET.code == decryptStatus && EnumType.ReadStatus.HAS_READ_SUCCESS.code == readStatus) {
            //已读成功后开始倒计时
            if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
                // Read successfully but not decrypted: local files and videos go through
                // bindBurnState first. They stop when voiceLength is 0, because the row is already
                // the destroyed notice.
                bindBurnState(holder, bean, position);
                if (bean.getVoiceLength() == 0) return;
                bindLocalFileState(holder, bean, position);
            } else if (EnumType.MessageType.CLOUD_FILE.code.equals(messageType)) {
                // Cloud files skip the burn step and only bind their transfer state.
                bindCloudFileState(holder, bean, position);
            } else if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
                bindBurnState(holder, bean, position);
                if (bean.getVoiceLength() == 0) return;
                bindVideoState(holder, bean, position);
            }
        } else if (EnumType.DecryptStatus.DESCRYPT_ING.code == decryptStatus) {
            // While decrypting, the content block is swapped for the decoding label.
            holder.setVisible(R.id.rl_message_content_left, false);
            holder.setVisible(R.id.tv_message_left_decodeing, true);
        } else if (EnumType.DecryptStatus.DESCRYPT_OVER.code == decryptStatus) {
            // Decrypted: notify and picture bubbles get the plain background, and files and videos
            // bind their download state. Then every type goes through bindBurnState.
            if (EnumType.MessageType.NOTIFY.code.equals(bean.getMessageType())) {
                holder.setBackgroundResource2(R.id.rl_message_left_bg, R.color.white_dark);
            }
            if (EnumType.MessageType.PICTURE.code.equals(bean.getMessageType())) {
                holder.setBackgroundResource2(R.id.rl_message_left_bg, R.color.white_dark);
            }
            if (EnumType.MessageType.LOCAL_FILE.code.equals(messageType)) {
                bindLocalFileState(holder, bean, position);
            }
            if (EnumType.MessageType.VIDEO.code.equals(messageType)) {
                bindVideoDownload(holder, bean, position);
            }
            //解码成功
            bindBurnState(holder, bean, position);
        }
    }


    /**
     * 绑定别人发送的视频信息状态,新增未下载前的默认状态显示
     */
    private void bindVideoDownload(final ViewHolder holder, final MessageBean bean, final int position) {

        // An http file path on a left-side bean, where isHidden() is true, resets the send status
        // to DEFAULT on the bean itself. This selects the download prompt below and changes the
        // model object.
        if (bean.getFilePath().contains("http") && bean.isHidden()) {
            bean.setSendStatus(EnumType.SendStatus.DEFAULT.code);
        }
        // DEFAULT hides the video frame and countdown and shows the size and the download text. A
        // tap calls downLoadListener if it is set.
        if (EnumType.SendStatus.DEFAULT.code.equals(bean.getSendStatus())) {
            //显示下载进度即可,显示默认状态，等待下载,隐藏界面
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setVisible(R.id.rl_message_file_progress, true);
            holder.setText2(R.id.tv_message_file_size, UnitConversion.formatFileSize(bean.getFileSize()));
            holder.setText2(R.id.tv_message_file_progress, mContext.getString(R.string.message_file_download));
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downLoadListener != null) {
                        downLoadListener.onDownloadClick(bean);
                    }
                }
            });
        } else if (EnumType.SendStatus.PROCESSING.code.equals(bean.getSendStatus())) {
            // PROCESSING shows size and progress text. Any other status changes nothing here.
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setVisible(R.id.rl_message_file_progress, true);
            holder.setText2(R.id.tv_message_file_size, UnitConversion.formatFileSize(bean.getFileSize()));
            holder.setText2(R.id.tv_message_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        }
    }


    /**
     * 绑定别人发送的视频信息状态
     */
    private void bindVideoState(final ViewHolder holder, final MessageBean bean, final int position) {
        // Same http reset as in bindVideoDownload.
        if (bean.getFilePath().contains("http") && bean.isHidden()) {
            bean.setSendStatus(EnumType.SendStatus.DEFAULT.code);
        }
        if (EnumType.SendStatus.DEFAULT.code.equals(bean.getSendStatus())) {
            //显示下载进度即可,显示默认状态，等待下载,隐藏界面
            holder.setVisible(R.id.fl_message_video_left, false);
            // Unlike bindVideoDownload, the countdown stays visible when getWidth() is non-zero.
            if (bean.getWidth() == 0) {
                holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            }
            holder.setVisible(R.id.rl_message_file_progress, true);
            holder.setText2(R.id.tv_message_file_size, UnitConversion.formatFileSize(bean.getFileSize()));
            holder.setText2(R.id.tv_message_file_progress, mContext.getString(R.string.message_file_download));
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downLoadListener != null) {
                        downLoadListener.onDownloadClick(bean);
                    }
                }
            });
        } else if (EnumType.SendStatus.PROCESSING.code.equals(bean.getSendStatus())) {
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setVisible(R.id.rl_message_file_progress, true);
            holder.setText2(R.id.tv_message_file_size, UnitConversion.formatFileSize(bean.getFileSize()));
            holder.setText2(R.id.tv_message_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        } else if (EnumType.SendStatus.HAS_DOWNLOAD.code.equals(bean.getSendStatus())) {
            // HAS_DOWNLOAD with voiceLength -1 submits the bean to DecryptManager on each bind
            // that reaches here. With width 0, the row also gets the unread mask and handler from
            // bindDownloadClick.
            if (bean.getVoiceLength() == -1) {
                // 送到队列中解密
                DecryptManager.getInstance(AppContext.getInstance()).submitMessage(bean);
            }
            if (bean.getWidth() == 0) {
                bindDownloadClick(holder, bean, position);
            }
        }
    }


    /**
     * 绑定别人发送的文件信息状态
     */
    private void bindLocalFileState(final ViewHolder holder, final MessageBean bean, final int position) {
        // DEFAULT: a tap sets the loading text at once, then calls downLoadListener. With no
        // listener the tap does nothing and the text stays.
        if (EnumType.SendStatus.DEFAULT.code.equals(bean.getSendStatus())) {
            //显示下载进度即可,显示默认状态，等待下载,隐藏界面
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_file_download));
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downLoadListener != null) {
                        holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.cloud_down_state_loading));
                        downLoadListener.onDownloadClick(bean);
                    }
                }
            });
        } else if (EnumType.SendStatus.PROCESSING.code.equals(bean.getSendStatus())) {
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
            // The empty handler replaces any earlier one, so taps during a transfer do nothing.
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else if (EnumType.SendStatus.HAS_DOWNLOAD.code.equals(bean.getSendStatus())) {
            // HAS_DOWNLOAD hides the content block. Width 0 shows the not-read text and hides the
            // countdown, and any other width shows the read text. A tap opens the file through
            // localFileClickListener.
            holder.setVisible(R.id.rl_message_content_left, false);
            if (bean.getWidth() == 0) {
                //非阅后即焚的
                holder.setVisible(R.id.tv_chat_count_down_time_left, false);
                holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_local_not_read));
            } else {
                holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_has_read));
            }
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (localFileClickListener != null) {
                        localFileClickListener.onLocalFileClick(bean);
                    }
                }
            });
        } else if (EnumType.SendStatus.HAS_READ.code.equals(bean.getSendStatus())) {
            // HAS_READ shows the read text with the same open handler.
            holder.setVisible(R.id.rl_message_content_left, false);
            holder.setText2(R.id.tv_message_local_file_progress, mContext.getString(R.string.message_send_status_has_read));
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (localFileClickListener != null) {
                        localFileClickListener.onLocalFileClick(bean);
                    }
                }
            });
        }
    }


    /**
     * 绑定别人发送的云文件信息状态
     */
    private void bindCloudFileState(final ViewHolder holder, final MessageBean bean, final int position) {
        // Cloud files never show a countdown. The status chooses the label and which
        // cloudClickListener method a tap reaches.
        holder.setVisible(R.id.tv_chat_count_down_time_left, false);
        if (EnumType.SendStatus.DEFAULT.code.equals(bean.getSendStatus())) {
            //显示下载进度即可,显示默认状态，等待下载
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_not_receive));

            // A file not yet received goes to onCloudClick on tap.
            holder.setOnClickListener2(R.id.rl_message_left_bg, v -> {
                if (cloudClickListener != null) {
                    cloudClickListener.onCloudClick(bean);
                }
            });
        } else if (EnumType.SendStatus.PROCESSING.code.equals(bean.getSendStatus())) {
            holder.setVisible(R.id.fl_message_video_left, false);
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_progress, bean.getChatType()));
        } else if (EnumType.SendStatus.HAS_DOWNLOAD.code.equals(bean.getSendStatus())) {
            // HAS_DOWNLOAD: a tap calls onCloudLongClick and a long press calls onCloudItemClick,
            // replacing the long press set in convert.
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_downloaded));
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cloudClickListener != null) {
                        cloudClickListener.onCloudLongClick(bean);
                    }
                }
            });
            holder.setOnLongClickListener2(R.id.rl_message_left_bg, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (cloudClickListener != null) {
                        cloudClickListener.onCloudItemClick(position, bean);
                    }
                    return true;
                }
            });
        } else if (EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.code.equals(bean.getSendStatus())) {
            // Accepted files reach onCloudLongClick on tap, like downloaded ones.
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_has_accept));
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cloudClickListener != null) {
                        cloudClickListener.onCloudLongClick(bean);
                    }
                }
            });
        } else if (EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.code.equals(bean.getSendStatus())) {
            // Refused and failed receipts get empty handlers, so taps do nothing.
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_refuse_accept));
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else if (EnumType.SendStatus.CLOUD_FILE_RECEIVER_FAILED.code.equals(bean.getSendStatus())) {
            holder.setText2(R.id.tv_message_cloud_file_progress, mContext.getString(R.string.message_cloud_error_accept));
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 暂不做操作
                }
            });
        }
    }


    /**
     * 别人发送图片消息状态
     */
    private void bindPictureState(final ViewHolder holder, final MessageBean bean, final int position) {
        // Only PROCESSING shows the mask with progress text. Downloaded and read pictures hide it,
        // and other statuses leave it as it was.
        if (EnumType.SendStatus.PROCESSING.code.equals(bean.getSendStatus())) {
            holder.setVisible(R.id.message_picture_mask, true);
            holder.setText2(R.id.message_picture_mask, mContext.getString(R.string.message_progress, bean.getChatType()));
        } else if (EnumType.SendStatus.HAS_DOWNLOAD.code.equals(bean.getSendStatus())) {   //已下载，未阅读
            holder.setVisible(R.id.message_picture_mask, false);
        } else if (EnumType.SendStatus.HAS_READ.code.equals(bean.getSendStatus())) {        //已阅读
            holder.setVisible(R.id.message_picture_mask, false);
        }
    }


    /**
     * 别人发送消息未下载时候的状态，设置下载的监听
     */
    private void bindDownloadClick(final ViewHolder holder, final MessageBean bean, final int position) {
        // Covers the content with the type's not-read mask and hides the countdown. The tap then
        // depends on voiceLength: 0 calls onBurnMessageOpen, and a positive value calls
        // onBurnTimerStart with the holder and position. A negative value keeps whatever handler
        // the content branch set.
        holder.setVisible(R.id.rl_message_content_left, false);
        holder.setVisible(R.id.iv_message_left_not_read, true);
        holder.setVisible(R.id.tv_chat_count_down_time_left, false);
        if (bean.getVoiceLength() == 0) {
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (burnAfterReadListener != null) {
                        burnAfterReadListener.onBurnMessageOpen(bean);
                    }
                }
            });
        }

        if (bean.getVoiceLength() > 0) {
            holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (burnAfterReadListener != null) {
                        burnAfterReadListener.onBurnTimerStart(holder, bean, position);
                    }
                }
            });
        }
    }


    /**
     * 绑定阅后即焚状态
     */
    private void bindBurnState(final ViewHolder holder, final MessageBean bean, final int position) {
        // voiceLength 0 shows the destroyed notice and clears the voice time text.
        if (bean.getVoiceLength() == 0) {
            holder.setVisible(R.id.tv_message_notify, true);
            holder.setVisible(R.id.iv_user_head_left, false);
            holder.setVisible(R.id.rl_message_left_bg, false);
            holder.setVisible(R.id.tv_message_left_burn, false);
            holder.setText2(R.id.tv_message_left_voice_time, "");
            holder.setText2(R.id.tv_message_notify, mContext.getString(R.string.message_destory_left));
        } else if (bean.getVoiceLength() > 0 && bean.getWidth() > 0) {
            //阅后即焚倒计时
            long time = bean.getWidth() - System.currentTimeMillis();
            // Same end-time rule as the right side: width − now above 900 ms starts a timer, and
            // otherwise the row is shown as burned now. A positive voiceLength with width 0 or
            // less does nothing here.
            if (time > 900) {
                // A timer is created when the plain tag is null or differs from the uuid. Any
                // timer stored under the uuid is cancelled first.
                Object obj = holder.getView(R.id.tv_chat_count_down_time_left).getTag();
                if (obj == null || !holder.getView(R.id.tv_chat_count_down_time_left).getTag().equals(bean.getUuid())) {
                    if (Timer.timers.get(bean.getUuid()) != null) {
                        Timer.timers.get(bean.getUuid()).cancel();
                    }
                    CountDownTimer downTimer = new CountDownTimer(time, 1000) {
                        @Override
                        public void onTick(long time) {
                            // Ticks go through updateRightCountDown, which writes the left label
                            // because isHidden() is true here.
                            updateRightCountDown(holder, bean, time, position);
                        }


                        @Override
                        public void onFinish() {
                            // 销毁界面
                            if (isBoundTo(holder, bean)) {
                                updateLeftDestroyed(holder, bean, position);
                            }
                            // The row is rebound whether or not it was still bound.
                            // UIHelper.updateMessage then runs, and destroyOnServer posts the
                            // destroy request.
                            notifyItemChanged(position);
                            UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
                            destroyOnServer(bean);
                        }
                    };
                    downTimer.start();
                    Timer.timers.put(bean.getUuid(), downTimer);
                    // The keyed tag links this countdown view to the uuid for isBoundTo.
                    holder.setTag2(R.id.tv_chat_count_down_time_left, R.id.message_timer, bean.getUuid());
                }
            } else {
                // 消息已焚毁
                holder.setVisible(R.id.tv_message_notify, true);
                holder.setVisible(R.id.iv_user_head_left, false);
                holder.setVisible(R.id.rl_message_left_bg, false);
                holder.setVisible(R.id.tv_message_left_burn, false);
                holder.setText2(R.id.tv_message_left_voice_time, "");
                holder.setText2(R.id.tv_message_notify, mContext.getString(R.string.message_destory_left));
                holder.setVisible(R.id.tv_chat_count_down_time_left, false);

                // An already expired message calls UIHelper.updateMessage on every bind that
                // reaches this branch.
                UIHelper.updateMessage(bean, EnumType.CHATTYPE.PERSON);
            }
        }
    }


    /**
     * The burn is over: the server's copy is destroyed too (message/destroy), so a login on another
     * phone does not get the message again.
     */
    private void destroyOnServer(MessageBean bean) {
        // Sends the uuid as msgID. postRequest runs on ThreadPoolManager, so the network call
        // stays off the main thread where the timer callbacks run.
        final HttpParams params = new HttpParams();
        params.put("msgID", bean.getUuid());
        ThreadPoolManager.execute(() -> new MessageModelImpl().postRequest(AppContext.getInstance(), params));
    }


    /**
     * 别人的左侧Item，阅后即焚销毁更新
     */
    private void updateLeftDestroyed(ViewHolder holder, MessageBean bean, int position) {
        // Has no isBoundTo check of its own; its caller in bindBurnState checks first. It uses the
        // same visibility offset test as the right side.
        int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() - position;//可见时候才更新
        if (index >= 0 && bean != null) {
            if (recyclerView.getChildAt(index) == null) {
                return;
            }
            holder.setVisible(R.id.tv_message_notify, true);
            holder.setVisible(R.id.iv_user_head_left, false);
            holder.setVisible(R.id.rl_message_left_bg, false);
            holder.setVisible(R.id.tv_message_left_burn, false);
            holder.setText2(R.id.tv_message_left_voice_time, "");
            holder.setText2(R.id.tv_message_notify, mContext.getString(R.string.message_destory_left));
            holder.setVisible(R.id.tv_chat_count_down_time_left, false);
        }
    }


    /**
     * 别人发来的提示消息,撤销和销毁
     */
    private void bindLeftPrompt(final ViewHolder holder, String content) {
        // Turns the row into a single notice line. The time header keeps the visibility set in
        // convert.
        holder.setVisible(R.id.tv_message_notify, true);
        holder.setVisible(R.id.iv_user_head_left, false);
        holder.setVisible(R.id.rl_message_left_bg, false);
        holder.setVisible(R.id.tv_message_left_decodeing, false);
        holder.setVisible(R.id.tv_message_left_burn, false);
        holder.setVisible(R.id.tv_chat_count_down_time_left, false);
        holder.setText2(R.id.tv_message_notify, content);
    }

    /********************************************
     * ItemLListener
     ***********************************************/

    public void setBurnAfterReadListener(OnBurnAfterReadListener burnAfterReadListener) {
        this.burnAfterReadListener = burnAfterReadListener;
    }


    /**
     * Left-side burn hooks called from bindDownloadClick: onBurnMessageOpen for voiceLength 0, and
     * onBurnTimerStart, with holder and position, for a positive voiceLength.
     */
    public interface OnBurnAfterReadListener {
        void onBurnMessageOpen(MessageBean bean);           //打开消息

        void onBurnTimerStart(ViewHolder holder, MessageBean bean, int position);        //开始阅后即焚消息倒计时
    }


    /**
     * Listener fields start null, and each is set by its own setter. Some call sites skip the null
     * check, as noted at those sites.
     */
    private OnBurnAfterReadListener burnAfterReadListener;
    private OnAddFriendListener addFriendListener;
    private OnErrorSend errorSendListener;
    private OnContentClick contentClickListener;
    private OnVoiceClick voiceClickListener;
    private OnImageClickListener imageClickListener;
    private OnLinkClickListener linkClickListener;
    private OnVideoClickListener videoClickListener;
    private OnDownLoadListener downLoadListener;
    private OnLocalFileClickListener localFileClickListener;
    private OnCloudClickListener cloudClickListener;
    private OnVoipListener voipListener;
    private OnPersonAvatarListener personAvatarListener;
    private OnLocationClickListener locationClickListener;

    /**
     * Receives getChecksum() from a message whose status is RELATIONSHIP_ERROR.
     */
    public interface OnAddFriendListener {
        void onAddFriend(String content);
    }

    public void setAddFriendListener(OnAddFriendListener addFriendListener) {
        this.addFriendListener = addFriendListener;
    }

    public void setErrorSendListener(OnErrorSend errorSendListener) {
        this.errorSendListener = errorSendListener;
    }

    public void setContentClickListener(OnContentClick contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    public void setVoiceClickListener(OnVoiceClick voiceClickListener) {
        this.voiceClickListener = voiceClickListener;
    }

    public void setImageClickListener(OnImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void setLinkClickListener(OnLinkClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
    }

    public void setVideoClickListener(OnVideoClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }

    public void setDownLoadListener(OnDownLoadListener downLoadListener) {
        this.downLoadListener = downLoadListener;
    }

    public void setLocalFileClickListener(OnLocalFileClickListener localFileClickListener) {
        this.localFileClickListener = localFileClickListener;
    }

    public void setCloudClickListener(OnCloudClickListener cloudClickListener) {
        this.cloudClickListener = cloudClickListener;
    }

    public void setVoipListener(OnVoipListener voipListener) {
        this.voipListener = voipListener;
    }

    public void setPersonAvatarListener(OnPersonAvatarListener personAvatarListener) {
        this.personAvatarListener = personAvatarListener;
    }

    public void setLocationClickListener(OnLocationClickListener locationClickListener) {
        this.locationClickListener = locationClickListener;
    }

    /**
     * 绑定语音图标,playingPosition为正在播放的位置
     */
    private void bindVoiceIcon(final ViewHolder holder, final int position, final MessageBean bean) {
        // The side comes from isHidden(). The row at playingPosition runs the frame animation and
        // every other row gets the still icon, so moving playingPosition needs both the old and
        // the new row rebound.
        if (!bean.isHidden()) {
            //右边的语音
            if (playingPosition == position) {
                holder.startFrameAnimation(R.id.iv_message_voice_right, R.drawable.voice_bubble_right);
            } else {
                holder.setImageResource2(R.id.iv_message_voice_right, R.drawable.voice_right_play_three);
            }
        } else {
            if (playingPosition == position) {
                holder.startFrameAnimation(R.id.iv_message_voice_left, R.drawable.voice_bubble_left);
            } else {
                holder.setImageResource2(R.id.iv_message_voice_left, R.drawable.voice_left_play_three);
            }
        }
    }

    /**
     * Must be called before any burn timer ticks, because the countdown methods dereference this
     * field and cast its layout manager.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

}
