/*
 * Turns a server JSON response into a list of Schedule objects. parse reads errCode and errMessage
 * and passes them to BaseBean.checkResult. On errCode "0" it re-serializes the data value and
 * hands it to parseItems, which builds one Schedule per array element and joins their ids into a
 * comma-separated string. Any other code yields an empty list carrying the error message.
 */
package com.dortarex.mixin.app.calendar.bean;

import android.content.Context;

import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.utils.DateUtil;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 日程列表响应数据类
 */
public class ScheduleList extends BaseBean {

    /**
     * Starts as an empty list; parseItems appends to it through getItems.
     */
    private List<Schedule> items = new ArrayList<Schedule>();
    /**
     * Comma-joined ids of the parsed items in array order, so ids 5, 7 and 9 give "5,7,9".
     */
    private String ids = new String();

    public void setIds(String ids) {
        this.ids = ids;
    }

    public List<Schedule> getItems() {
        return items;
    }


    /**
     * 解析响应数据
     *
     * @param jsonString 响应数据
     * @return 日程信息列表
     */
    public static ScheduleList parse(Context context, String jsonString) {
        ScheduleList scheduleList = new ScheduleList();
        Map<String, Object> map = JsonUtil.json2Map(jsonString);
        // When json2Map returns null, parse returns an empty list with neither an error code nor a
        // message set.
        if (map != null) {
            String errCode = (String) map.get("errCode");
            String msg = (String) map.get("errMessage");
            BaseBean.checkResult(context, errCode, msg);
            // errCode must be present as a string, since equals is called on it directly.
            if (errCode.equals("0")) {
                jsonString = JsonUtil.object2Json(map.get("data"));
                // An empty data string keeps the fresh empty list, but the error code is still
                // recorded on it.
                if (StringUtils.isNotEmpty(jsonString))
                    scheduleList = parseItems(jsonString);
                scheduleList.setErrorCode(errCode);
            } else {
                scheduleList.setErrorMsg((String) map.get("errMessage"));
            }
            // Clears the map after all its values have been read.
            map.clear();
        }
        return scheduleList;
    }

    /**
     * 具体的解析方法
     *
     * @param jsonString 响应数据
     * @return 日程信息列表
     */
    private static ScheduleList parseItems(String jsonString) {
        ScheduleList scheduleList = new ScheduleList();
        if (StringUtils.isNotEmpty(jsonString)) {
            StringBuilder ids = new StringBuilder();
            // Each element is re-serialized and read back as a map. Numeric fields are cast from
            // Double, so the map must hold them as Double; they are then truncated to long or int.
            List<Object> list = JsonUtil.json2List(jsonString);
            for (int i = 0; i < list.size(); i++) {
                String str = JsonUtil.object2Json(list.get(i));
                Map<String, Object> map = JsonUtil.json2Map(str);
                Schedule schedule = new Schedule();
                if (map.get("id") != null)
                    schedule.setId((long) ((Double) map.get("id")).doubleValue());
                if (map.get("level") != null)
                    schedule.setLevel((int) ((Double) map.get("level")).doubleValue());
                // The response's startTime is stored in remarks, which compareSchedule parses for
                // ordering, and endTime in notes.
                if (map.get("startTime") != null)
                    schedule.setRemarks((String) map.get("startTime"));
                if (map.get("endTime") != null)
                    schedule.setNotes((String) map.get("endTime"));
                if (map.get("toIDs") != null)
                    schedule.setToIds((String) map.get("toIDs"));
                if (map.get("createUser") != null)
                    schedule.setCreateUser((long) ((Double) map.get("createUser")).doubleValue());
                if (map.get("title") != null)
                    schedule.setTitle((String) map.get("title"));
                if (map.get("content") != null)
                    schedule.setContent((String) map.get("content"));
                // createTime arrives as a number and is stored as the string
                // DateUtil.formatTimestamp returns for an empty pattern.
                if (map.get("createTime") != null)
                    schedule.setCreateTime(DateUtil.formatTimestamp((long) ((Double) map.get("createTime")).doubleValue(), ""));
                if (map.get("updateTime") != null)
                    schedule.setRowId((long) ((Double) map.get("updateTime")).doubleValue());
                // An element without "id" contributes 0, and no comma follows the last element, so
                // the string has no trailing separator.
                ids.append(schedule.getId());
                if (i != list.size() - 1)
                    ids.append(",");
                scheduleList.getItems().add(schedule);
                map.clear();
            }
            scheduleList.setIds(ids.toString());
        }
        return scheduleList;
    }
}
