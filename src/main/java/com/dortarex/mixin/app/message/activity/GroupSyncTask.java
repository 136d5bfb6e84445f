/*
 * Runnable that updates the held screen's group message status through GroupService for the
 * current user, then refreshes the chat list; activity must be set before run is called.
 */
package com.dortarex.mixin.app.message.activity;

import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.UIHelper;

class GroupSyncTask implements Runnable {
    MessageGroupDetail activity;

    @Override
    public void run() {
        GroupService.getInstance(activity.appContext).updateGroupMessageStatus(activity.appContext.getUserId(),
                activity.groupId, EnumType.CHATTYPE.GROUP.code);
        UIHelper.refreshChatList(activity.appContext);
    }
}
