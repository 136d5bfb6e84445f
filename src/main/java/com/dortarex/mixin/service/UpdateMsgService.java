/*
 * Calls MessageService to mark the shared static list of pending messages as read, then empties
 * the list. Callers put MessageBean objects into pendingMessages and then call start.
 * IntentService handles these intents one at a time on its worker thread.
 */
package com.dortarex.mixin.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.utils.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 将待处理的消息写入数据库
 */

public class UpdateMsgService extends IntentService {
    //待写入数据库的MessageBean
    public static List<MessageBean> pendingMessages= new CopyOnWriteArrayList<>();

    public static void start(Context context) {
        Intent intent = new Intent(context, UpdateMsgService.class);
        context.startService(intent);
    }

    public UpdateMsgService() {
        super("UpdateMsgService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        LogUtil.logDebug("dds_test", "开始更新数据库");
        // The whole list is passed at once; an empty list still triggers the call.
        MessageService.getInstance(AppContext.getInstance()).markMessagesAsRead(pendingMessages);
        pendingMessages.clear();
    }
}
