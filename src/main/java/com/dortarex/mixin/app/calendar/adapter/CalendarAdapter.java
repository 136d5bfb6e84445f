/*
 * Binds one Schedule to a list row through the project's CommonAdapter and ViewHolder helpers. For
 * each row, convert picks a dot drawable and a title colour from the level and completion codes,
 * and builds the start and end time labels. It resolves the creator's display name from either the
 * personal or the business service, and shows the first ten characters of the creation time. The
 * AppContext singleton is captured once per adapter and supplies the current user id for the
 * creator check.
 */
package com.dortarex.mixin.app.calendar.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.calendar.bean.Schedule;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.DateUtil;

import java.util.List;
import java.util.Queue;

public class CalendarAdapter extends CommonAdapter<Schedule> {

    /**
     * Read in convert to compare the signed-in user id against each schedule's creator.
     */
    protected AppContext appContext = AppContext.getInstance();

    public CalendarAdapter(Context context, int layoutId, List<Schedule> datas) {
        super(context, layoutId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, Schedule schedule, int position) {

        // 日历点
        ImageView imageView = holder.getView(R.id.iv_schdule_item_pic);
        int level = schedule.getLevel();
        int complete = schedule.getComplete();
        // A completed schedule falls to the gray branch whatever its level, as does any level code
        // other than ordinary or urgent; only unfinished ordinary rows get black titles and
        // unfinished urgent rows red ones.
        if (level == EnumType.ScheduleLevel.ORDINARY.code && complete != EnumType.ScheduleComplete.YES.code) { // 普通
            imageView.setImageResource(R.drawable.shape_schdule_2);
            holder.setTextColor2(R.id.tv_schdule_title, ContextCompat.getColor(context2, R.color.black));
        } else if (level == EnumType.ScheduleLevel.URGENT.code && complete != EnumType.ScheduleComplete.YES.code) { // 紧急
            imageView.setImageResource(R.drawable.shape_schdule_1);
            holder.setTextColor2(R.id.tv_schdule_title, ContextCompat.getColor(context2, R.color.red));
        } else {
            imageView.setImageResource(R.drawable.shape_schdule_3);
            holder.setTextColor2(R.id.tv_schdule_title, ContextCompat.getColor(context2, R.color.gray));
        }

        // 日程标题
        holder.setText2(R.id.tv_schdule_title, schedule.getTitle());

        // 日程时间
        holder.setVisible(R.id.tv_schdule_starttime, true);
        // Both time views are made visible first because only the all-day branch below hides the
        // end view, so each bind restores it before choosing again.
        holder.setVisible(R.id.tv_schdule_endtime, true);
        int amorpmOfEnd = DateUtil.getAmPm(schedule.getEndTime());
        int amorpmOfStart = DateUtil.getAmPm(schedule.getStartTime());
        String endTime = "";
        String startTime = "";
        // A getAmPm result of 0 selects the am template and any other value the pm one; both
        // strings are built before the branch below picks which to show.
        if (amorpmOfEnd == 0) {
            endTime = context2.getString(R.string.schedule_time_am, schedule.getEndTime());
        } else {
            endTime = context2.getString(R.string.schedule_time_pm, schedule.getEndTime());
        }
        if (amorpmOfStart == 0) {
            startTime = context2.getString(R.string.schedule_time_am, schedule.getStartTime());
        } else {
            startTime = context2.getString(R.string.schedule_time_pm, schedule.getStartTime());
        }
        // Times are compared as literal strings. "00:00" to "23:59" shows "全天" alone. "00:00" to
        // "18:00" shows the formatted end time followed by "结束". "09:00" to "23:59" shows the
        // start time with "开始". Any other pair shows both formatted times. Both time strings must
        // be non-null.
        if (schedule.getStartTime().equals("00:00") && schedule.getEndTime().equals("23:59")) {
            holder.setText2(R.id.tv_schdule_starttime, "全天");
            holder.setVisible(R.id.tv_schdule_endtime, false);
        } else if (schedule.getStartTime().equals("00:00") && !schedule.getEndTime().equals("23:59")) {
            holder.setText2(R.id.tv_schdule_starttime, endTime);
            holder.setText2(R.id.tv_schdule_endtime, "结束");
        } else if (!schedule.getStartTime().equals("00:00") && schedule.getEndTime().equals("23:59")) {
            holder.setText2(R.id.tv_schdule_starttime, startTime);
            holder.setText2(R.id.tv_schdule_endtime, "开始");
        } else if (!schedule.getStartTime().equals("00:00") && !schedule.getEndTime().equals("23:59")) {
            holder.setText2(R.id.tv_schdule_starttime, startTime);
            holder.setText2(R.id.tv_schdule_endtime, endTime);
        }

        // 创建人
        long creatUser = schedule.getCreateUser();
        // For the current user's own rows, the nickname comes from their profile. Other creators
        // are looked up as contacts of the current user and shown by the head of their label
        // queue, or by empty text when no contact exists.
        if (appContext.getUserId() == creatUser) {
            UserBean bean = PersonalService.getInstance(appContext).getUser(appContext.getUserId());
            holder.setText2(R.id.tv_schdule_creatuser, bean.getNickname());
        } else {
            Contact contact = BusinessService.getInstance(appContext).getContact(appContext.getUserId(), creatUser);
            if (contact != null) {
                Queue<String> queue = contact.buildLabelQueue(context2, false);
                holder.setText2(R.id.tv_schdule_creatuser, queue.poll());
            } else {
                holder.setText2(R.id.tv_schdule_creatuser, "");
            }
        }

        // 创建时间
        String createTime = schedule.getCreateTime();
        // createTime needs at least ten characters or substring throws; the leading ten are
        // inserted into the release-time template.
        String str = createTime.substring(0, 10);
        holder.setText2(R.id.tv_schdule_creattime, context2.getString(R.string.schedule_release_time, str));
    }
}
