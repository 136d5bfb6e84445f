/*
 * Binds a list of NewNotify items to three row layouts, choosing the layout for each item by its
 * getState value: 0 gives a friend invite row, 1 a group invite row and 2 a group notice row. Each
 * delegate is registered with MultiItemTypeAdapter in the constructor and fills its views in
 * convert from the item's getters. Both invite rows show an enabled button only while the item is
 * still pending. Clicking that button calls the single AgreeLister set through setAgreeListener.
 * The listener is read at click time, so it may be set before or after the rows are bound.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.NewNotify;
import com.dortarex.mixin.app.message.listener.AgreeLister;
import com.dortarex.mixin.base.adapter.MultiItemTypeAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.ItemViewDelegate;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.List;

public class NewNotifyAdapter extends MultiItemTypeAdapter<NewNotify> {

    /**
     * Shared by both invite delegates; while it is null, clicks on the accept buttons do nothing.
     */
    private AgreeLister agreeListener;

    public NewNotifyAdapter(Context context, List<NewNotify> datas) {
        super(context, datas);
        addItemViewDelegate(new ItemViewDelegate<NewNotify>() {
            @Override
            public boolean isForViewType(NewNotify item, int position) {
                // Items whose state is not 0, 1 or 2 match none of the delegates registered here.
                return item.getState() == 0;
            }

            @Override
            public void convert(ViewHolder holder, final NewNotify newNotify, final int position, List<Object> payLoads) {
                ImageView ivAvatar = (ImageView) holder.getView(R.id.iv_new_friend_list_item_avatar);
                // The avatar is loaded from getDesc, while the name line uses getTag.
                ImageLoader.getInstance().loadAvatar(NewNotifyAdapter.this.context, ivAvatar, newNotify.getDesc());
                holder.setText2(R.id.tv_new_friend_list_item_friend_name, newNotify.getTag());
                // Without a remark, the type line falls back to a fixed string with a colored
                // leading part; an item with a remark shows that text unstyled.
                if (TextUtils.isEmpty(newNotify.getRemark())) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(NewNotifyAdapter.this.context.getString(R.string.new_notify_person_sub));
                    // An alpha of 99 out of 255 makes this color partly transparent.
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.argb(99, 51, 181, 229));
                    // The length of the colored prefix depends on the localized string: 10
                    // characters when it contains "Personal", otherwise 4. The string must be at
                    // least that long, or setSpan throws.
                    if (NewNotifyAdapter.this.context.getString(R.string.new_notify_person_sub).contains("Personal")){
                      builder.setSpan(span, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        builder.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    holder.setSpannableText(R.id.tv_new_friend_list_item_type, builder);
                } else {
                    holder.setText2(R.id.tv_new_friend_list_item_type, newNotify.getRemark());
                }
                // getCode must be non-null here. An agreed request gets a disabled button with the
                // accepted label and no new click listener; any other code re-enables the button.
                if (newNotify.getCode().equals(EnumType.FriendStatus.AGREE.code)) {
                    holder.setEnabled2(R.id.btn_accept, false);
                    holder.setText2(R.id.btn_accept, NewNotifyAdapter.this.context.getString(R.string.new_friend_btn_text_accepted));
                } else {
                    holder.setEnabled2(R.id.btn_accept, true);
                    holder.setText2(R.id.btn_accept, NewNotifyAdapter.this.context.getString(R.string.new_friend_btn_text_accept));
                    holder.setOnClickListener2(R.id.btn_accept, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // position is the index captured at bind time, and the listener
                            // receives that index rather than the item.
                            if (agreeListener != null) {
                                agreeListener.onAgree(position);
                            }
                        }
                    });
                }

            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_new_friend_invite;
            }

        });
        addItemViewDelegate(new ItemViewDelegate<NewNotify>() {
            @Override
            public boolean isForViewType(NewNotify item, int position) {
                return item.getState() == 1;
            }

            @Override
            public void convert(ViewHolder holder, final NewNotify newNotify, final int position, List<Object> payLoads) {
                ImageView ivAvatar = (ImageView) holder.getView(R.id.iv_new_notify_avatar);
                // Group invite rows load a group avatar from getContent and show getTitle as the
                // group name.
                ImageLoader.getInstance().loadGroupAvatar(NewNotifyAdapter.this.context, ivAvatar, newNotify.getContent());
                holder.setText2(R.id.tv_new_notify_group_name, newNotify.getTitle());
                holder.setText2(R.id.tv_new_notify_description, NewNotifyAdapter.this.context.getString(R.string.notify_group_invite));
                String name = newNotify.getSenderAvatar();
                String title = newNotify.getFileName();
                NewNotifyAdapter.this.context.getString(R.string.notify_invite_in_group,title, name);

                // The content line shows only getFileName, formatted into the invite string.
                holder.setText2(R.id.tv_new_notify_content, NewNotifyAdapter.this.context.getString(R.string.notify_invite_you_in_group,  title));
                // There are three outcomes: applied and rejected both disable the button with
                // their own label, and any other flag leaves it enabled with a click listener.
                if (newNotify.getFlag() == EnumType.GroupApplyType.APPLIED.code) {
                    holder.setEnabled2(R.id.btn_new_notify_accept, false);
                    holder.setText2(R.id.btn_new_notify_accept, NewNotifyAdapter.this.context.getString(R.string.new_friend_btn_text_accepted));
                } else if (newNotify.getFlag() == EnumType.GroupApplyType.REJECTED.code) {
                    holder.setEnabled2(R.id.btn_new_notify_accept, false);
                    holder.setText2(R.id.btn_new_notify_accept, NewNotifyAdapter.this.context.getString(R.string.new_friend_btn_text_reject));
                } else {
                    holder.setEnabled2(R.id.btn_new_notify_accept, true);
                    holder.setText2(R.id.btn_new_notify_accept, NewNotifyAdapter.this.context.getString(R.string.new_friend_btn_text_accept));
                    holder.setOnClickListener2(R.id.btn_new_notify_accept, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (agreeListener != null) {
                                agreeListener.onRefuse(position);
                            }
                        }
                    });
                }
            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_new_group_invite;
            }
        });
        addItemViewDelegate(new ItemViewDelegate<NewNotify>() {
            @Override
            public boolean isForViewType(NewNotify item, int position) {
                return item.getState() == 2;
            }


            @Override
            public void convert(ViewHolder holder, NewNotify newNotify, int position, final List<Object> payLoads) {
                ImageView imageView = (ImageView) holder.getView(R.id.iv_new_friend_list_item_avatar);
                ImageLoader.getInstance().loadGroupAvatar(NewNotifyAdapter.this.context, imageView, newNotify.getContent());
                holder.setText2(R.id.tv_notify_group_name, newNotify.getTitle());
                // getGroupId selects the notice kind: 1 means removal and 2 means dissolution; any
                // other value sets neither text view.
                if ( newNotify.getGroupId() ==1) {
                    holder.setText2(R.id.tv_new_notify_notify, NewNotifyAdapter.this.context.getString(R.string.notify_remove_from_group));
                    // The actor name is getSenderAvatar, falling back to getSenderName when that
                    // is empty; for example, an empty getSenderAvatar with a sender name of "x"
                    // formats "x" into the kick string.
                    holder.setText2(R.id.tv_group_notice_operate, NewNotifyAdapter.this.context.getString(R.string.new_notify_group_kick, TextUtils.isEmpty(newNotify.getSenderAvatar())?newNotify.getSenderName():
                    newNotify.getSenderAvatar()));
                } else if(newNotify.getGroupId() == 2){
                    holder.setText2(R.id.tv_new_notify_notify, NewNotifyAdapter.this.context.getString(R.string.notify_dissolve_group));
                    // The same sender fallback as in the removal case, formatted into the dissolve
                    // string.
                    holder.setText2(R.id.tv_group_notice_operate, NewNotifyAdapter.this.context.getString(R.string.new_notify_group_dissolve, TextUtils.isEmpty(newNotify.getSenderAvatar())?newNotify.getSenderName():
                            newNotify.getSenderAvatar()));
                }

            }

            @Override
            public int getItemViewLayoutId() {
                return R.layout.item_new_group_notify;
            }
        });

    }

    /**
     * Replaces any earlier listener; passing null turns both accept buttons into no-ops.
     */
    public void setAgreeListener(AgreeLister agreeListener) {
        this.agreeListener = agreeListener;
    }

}
