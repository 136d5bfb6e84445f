/*
 * Feeds a RecyclerView with schedule rows plus one trailing footer row. setSchedules swaps in the
 * data and refreshes. getItemCount adds the footer only when the list is non-empty, and
 * getItemViewType marks the last position as type 1. onCreateViewHolder inflates either a schedule
 * row with click handlers or the footer, keeping the footer holder in footHolder so outside code
 * can drive its state. Row binding applies the level colouring, time labels, creator lookup and
 * release-time text to the holder's cached views.
 */
package com.dortarex.mixin.app.calendar.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * 日程列表适配器
 */
public class ScheduleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Starts empty, so getItemCount returns 0 before any data arrives; setSchedules replaces this
     * reference with the caller's list.
     */
    private List<Schedule> schedules = new ArrayList<Schedule>();
    protected OnItemClickListener itemClickListener;
    /**
     * Refers to the most recently inflated footer holder, and is null until a footer row has been
     * created.
     */
    public FootViewHolder footHolder;
    /**
     * Holds the last value passed to FootViewHolder.setState; it is 0 until then.
     */
    public int footState = 0;
    private AppContext appContext;

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
        // Refreshes every row, including the footer row, whose presence depends on whether the new
        // list is empty.
        notifyDataSetChanged();
    }

    public ScheduleListAdapter(Context context) {
        this.context = context;
        // Captured once and used in onBindViewHolder to compare the current user id with each
        // creator.
        appContext = AppContext.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a schedule row and type 1 the footer, as decided by getItemViewType; click
        // listeners are attached once here rather than on every bind.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_schdule_list, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);
            bindClickListeners(parent, itemViewHolder, viewType);
            return itemViewHolder;
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_foot, parent, false);
            // Each footer creation overwrites the earlier holder, so footHolder tracks the latest
            // one.
            footHolder = new FootViewHolder(view);
            return footHolder;
        }
        return null;


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is left as created; only schedule rows bind data, and position indexes
        // schedules directly because the footer sits after the last schedule.
        if (holder instanceof ItemViewHolder) {
            Schedule schedule = schedules.get(position);

            // 日历点
            int level = schedule.getLevel();
            int complete = schedule.getComplete();
            // Completed schedules and unknown level codes get the third dot and a gray title; only
            // unfinished ordinary rows are black and unfinished urgent rows red.
            if (level == EnumType.ScheduleLevel.ORDINARY.code && complete != EnumType.ScheduleComplete.YES.code) { // 普通
                ((ItemViewHolder) holder).picView.setImageResource(R.drawable.shape_schdule_2);
                ((ItemViewHolder) holder).titleView.setTextColor(ContextCompat.getColor(context, R.color.black));
            } else if (level == EnumType.ScheduleLevel.URGENT.code && complete != EnumType.ScheduleComplete.YES.code) { // 紧急
                ((ItemViewHolder) holder).picView.setImageResource(R.drawable.shape_schdule_1);
                ((ItemViewHolder) holder).titleView.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                ((ItemViewHolder) holder).picView.setImageResource(R.drawable.shape_schdule_3);
                ((ItemViewHolder) holder).titleView.setTextColor(ContextCompat.getColor(context, R.color.gray));
            }

            // 日程标题
            ((ItemViewHolder) holder).titleView.setText(schedule.getTitle());

            // 日程时间
            ((ItemViewHolder) holder).startView.setVisibility(View.VISIBLE);
            ((ItemViewHolder) holder).endView.setVisibility(View.VISIBLE);
            // A getAmPm result of 0 picks the am template and anything else the pm one; both
            // strings are prepared before the branch that decides which view shows them.
            int amorpmOfEnd = DateUtil.getAmPm(schedule.getEndTime());
            int amorpmOfStart = DateUtil.getAmPm(schedule.getStartTime());
            String endTime = "";
            String startTime = "";
            if (amorpmOfEnd == 0) {
                endTime = context.getString(R.string.schedule_time_am, schedule.getEndTime());
            } else {
                endTime = context.getString(R.string.schedule_time_pm, schedule.getEndTime());
            }
            if (amorpmOfStart == 0) {
                startTime = context.getString(R.string.schedule_time_am, schedule.getStartTime());
            } else {
                startTime = context.getString(R.string.schedule_time_pm, schedule.getStartTime());
            }
            // With 00:00 to 23:59, only "全天" shows and the end view is hidden. With 00:00 to
            // 17:30, the end time shows followed by "结束". With 08:00 to 23:59, the start time
            // shows with "开始". Any other pair shows both times. The visibility reset above brings
            // back an end view hidden by an earlier all-day bind on a recycled holder.
            if (schedule.getStartTime().equals("00:00") && schedule.getEndTime().equals("23:59")) {
                ((ItemViewHolder) holder).startView.setText("全天");
                ((ItemViewHolder) holder).endView.setVisibility(View.GONE);
            } else if (schedule.getStartTime().equals("00:00") && !schedule.getEndTime().equals("23:59")) {
                ((ItemViewHolder) holder).startView.setText(endTime);
                ((ItemViewHolder) holder).endView.setText("结束");
            } else if (!schedule.getStartTime().equals("00:00") && schedule.getEndTime().equals("23:59")) {
                ((ItemViewHolder) holder).startView.setText(startTime);
                ((ItemViewHolder) holder).endView.setText("开始");
            } else if (!schedule.getStartTime().equals("00:00") && !schedule.getEndTime().equals("23:59")) {
                ((ItemViewHolder) holder).startView.setText(startTime);
                ((ItemViewHolder) holder).endView.setText(endTime);
            }

            // 创建人
            long creatUser = schedule.getCreateUser();
            // If the current user created the schedule, the row shows their own nickname.
            // Otherwise it shows the head of the creator's contact label queue, or empty text when
            // the contact lookup returns null.
            if (appContext.getUserId() == creatUser) {
                UserBean bean = PersonalService.getInstance(appContext).getUser(appContext.getUserId());
                ((ItemViewHolder) holder).creatorView.setText(bean.getNickname());
            } else {
                Contact contact = BusinessService.getInstance(appContext).getContact(appContext.getUserId(), creatUser);
                if (contact != null) {
                    Queue<String> queue = contact.buildLabelQueue(context, false);
                    ((ItemViewHolder) holder).creatorView.setText(queue.poll());
                } else {
                    ((ItemViewHolder) holder).creatorView.setText("");
                }
            }

            // 创建时间
            String createTime = schedule.getCreateTime();
            // createTime needs at least ten characters or substring throws; the first ten fill the
            // release-time template.
            String str = createTime.substring(0, 10);
            ((ItemViewHolder) holder).timeView.setText(context.getString(R.string.schedule_release_time, str));
        }
    }


    @Override
    public int getItemCount() {
        // Three schedules give four items, the fourth being the footer; an empty list gives zero,
        // so no footer appears.
        return schedules.size() == 0 ? 0 : schedules.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position is the footer: with three schedules, position 3 returns 1 and
        // positions 0 to 2 return 0.
        if (position + 1 == getItemCount()) {
            return 1;
        } else {
            return 0;
        }
    }


    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * The handlers read the holder's adapter position at click time rather than capturing it at
     * creation, so a row still reports its current index after items shift.
     */
    private void bindClickListeners(final ViewGroup parent, final RecyclerView.ViewHolder holder, final int viewType) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    int adapterPosition = holder.getAdapterPosition();
                    // getAdapterPosition returns RecyclerView.NO_POSITION, which is negative, when
                    // the holder is not tied to an adapter position, and such clicks are dropped.
                    if (adapterPosition < 0)
                        return;
                    itemClickListener.onItemClick(v, holder, adapterPosition);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    int adapterPosition = holder.getAdapterPosition();
                    // The listener's return value decides whether the long click is consumed; the
                    // result is false when no listener is set.
                    return itemClickListener.onItemLongClick(v, holder, adapterPosition);
                }
                return false;
            }
        });
    }

    /**
     * Looks up the row's child views once per holder so each bind reuses them.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView picView;
        TextView titleView, creatorView, timeView, startView, endView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            picView = itemView.findViewById(R.id.iv_schdule_item_pic);
            titleView = itemView.findViewById(R.id.tv_schdule_title);
            creatorView = itemView.findViewById(R.id.tv_schdule_creatuser);
            timeView = itemView.findViewById(R.id.tv_schdule_creattime);
            startView = itemView.findViewById(R.id.tv_schdule_starttime);
            endView = itemView.findViewById(R.id.tv_schdule_endtime);
        }
    }

    public class FootViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        LinearLayout footLayout;
        TextView footText;

        public FootViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            footText = itemView.findViewById(R.id.foot);
            footLayout = itemView.findViewById(R.id.foot_bac);
        }

        /**
         * Records the state in the adapter's footState, then shows the footer layout for 0 and 1
         * and hides it for 2; any other value only updates footState.
         */
        public void setState(int state) {
            footState = state;
            switch (state) {
                case 0:
                    footLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    footLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    footLayout.setVisibility(View.GONE);
                    break;

            }
        }
    }
}
