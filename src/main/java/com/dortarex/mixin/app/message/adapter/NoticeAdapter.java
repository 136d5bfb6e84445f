/*
 * Shows system notices in two row layouts chosen by the item's string type: "0" gives a plain
 * message row and "11" a titled announcement row. Both delegates set the same avatar drawable and
 * a formatted send time. Both also wire the same row background to the single NoticeListener for
 * click and long click. The listener is read when the user acts, so setNoticeListener may be
 * called after the list is bound.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.SystemNoticeBean;
import com.dortarex.mixin.base.adapter.MultiItemTypeAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.ItemViewDelegate;
import com.dortarex.mixin.utils.StringUtils;

import java.util.Date;
import java.util.List;

public class NoticeAdapter extends MultiItemTypeAdapter<SystemNoticeBean> {

    /**
     * Null until setNoticeListener is called; clicks are ignored while it is null.
     */
    private NoticeListener noticeListener;

    public NoticeAdapter(Context context, List<SystemNoticeBean> datas) {
        super(context, datas);
        addItemViewDelegate(new ItemViewDelegate<SystemNoticeBean>() {

            @Override
            public boolean isForViewType(SystemNoticeBean item, int position) {
                // getType must be non-null. The comparison is an exact string match, so "0"
                // matches but " 0" does not.
                return item.getType().equals("0");
            }

            @Override
            public void convert(ViewHolder holder, final SystemNoticeBean noticeBean, final int position, List<Object> payLoads) {
                holder.setImageResource2(R.id.iv_user_head_left, R.drawable.app_avatar_small_secretary);
                // Message rows show the raw content through the holder's emoji-aware setter.
                holder.setEmojiText(R.id.tv_message_content_left, noticeBean.getContent(), 0);
                // The Date constructor treats getSendTime as milliseconds since the epoch.
                holder.setText2(R.id.tv_message_time, StringUtils.formatDate(new Date(noticeBean.getSendTime())));
                holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (noticeListener != null) {
                            noticeListener.onItemClick4(position, noticeBean);

                        }
                    }
                });
                holder.setOnLongClickListener2(R.id.rl_message_left_bg, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (noticeListener != null) {
                            noticeListener.onItemLongClick(position, noticeBean);
                        }
                        // Returning true consumes the long press, so no click follows it, even
                        // when no listener is set.
                        return true;
                    }
                });

            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_notice_message;
            }
        });

        addItemViewDelegate(new ItemViewDelegate<SystemNoticeBean>() {

            @Override
            public boolean isForViewType(SystemNoticeBean item, int position) {
                // Type "11" selects the announcement layout, which shows the title and display
                // text instead of the raw content.
                return item.getType().equals("11");
            }

            @Override
            public void convert(ViewHolder holder, final SystemNoticeBean noticeBean, final int position, List<Object> payLoads) {

                holder.setImageResource2(R.id.iv_user_head_left, R.drawable.app_avatar_small_secretary);
                holder.setText2(R.id.tv_message_time, StringUtils.formatDate(new Date(noticeBean.getSendTime())));
                holder.setText2(R.id.tv_affiche_title_left, noticeBean.getTitle());
                holder.setText2(R.id.tv_affiche_content_left, noticeBean.getDisplayText());

                holder.setOnClickListener2(R.id.rl_message_left_bg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (noticeListener != null) {
                            noticeListener.onItemClick4(position, noticeBean);

                        }
                    }
                });
                holder.setOnLongClickListener2(R.id.rl_message_left_bg, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (noticeListener != null) {
                            noticeListener.onItemLongClick(position, noticeBean);
                        }
                        // As in the message row, the long press is always consumed.
                        return true;
                    }
                });

            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_notice_person;
            }
        });


    }

    public void setNoticeListener(NoticeListener noticeListener) {
        this.noticeListener = noticeListener;
    }


    /**
     * Both callbacks receive the position captured at bind time together with the item itself.
     */
    public interface NoticeListener {
        void onItemClick4(int position, SystemNoticeBean item);

        void onItemLongClick(int position, SystemNoticeBean item);
    }
}
