/*
 * Shows one group member's card from the local group store. onCreate looks the member up for the
 * logged-in user among undeleted groups and closes the screen if none is found. Otherwise it fills
 * in the avatar and names. Unless the card is the user's own, it then shows one button whose text
 * and action depend on whether the member is already a friend.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.Queue;

/**
 * 群成员资料：the member's avatar and names. A friend's card leads to the friend details, anyone
 * else's to a friend request; the user's own card has no button.
 */
public class GroupNumInfoActivity extends BaseActivity {

    /**
     * The extras "userId" and "groupId" are read back in onCreate, with 0 when missing.
     */
    public static void start(Activity activity, long userId, long groupId) {
        Intent intent = new Intent(activity, GroupNumInfoActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("groupId", groupId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_num_info);
        setupToolbarFull(getString(R.string.friend_detail_title), -1, null, -1, -1, null);

        final long memberId = getIntent().getLongExtra("userId", 0);
        long groupId = getIntent().getLongExtra("groupId", 0);
        final FriendCircleUser member = GroupService.getInstance(appContext).getGroupMember(appContext.getUserId(),
                EnumType.GroupDeleteType.UNDELETE.code, groupId, memberId);
        if (member == null) {
            // The return keeps the code below from running with a null member while the screen
            // closes.
            showStatus(R.string.app_exception);
            finish();
            return;
        }

        ImageLoader.getInstance().loadAvatar(this, (ImageView) findViewById(R.id.iv_group_num_info_avatar), member.getMobile());
        // Each label goes on its own line of the names view.
        Queue<String> labels = member.buildFullNameLabels(this, true);
        ((TextView) findViewById(R.id.tv_group_num_info_names)).setText(TextUtils.join("\n", labels));

        if (memberId == appContext.getUserId()) {
            // Returns before the button is made visible.
            return;
        }
        Button actionButton = (Button) findViewById(R.id.btn_group_num_info_action);
        actionButton.setVisibility(View.VISIBLE);
        // The member counts as a friend when the stored contact record carries the member's id as
        // its friend id.
        boolean isFriend = BusinessService.getInstance(appContext).getContact(appContext.getUserId(), memberId).getFriendId() == memberId;
        if (isFriend) {
            actionButton.setText(R.string.friend_detail_title);
            // this in the lambda is the activity, passed as the screen to start from.
            actionButton.setOnClickListener(v -> FriendDetailActivity.startDetail(this, memberId));
        } else {
            actionButton.setText(R.string.add_friend_title);
            actionButton.setOnClickListener(v -> AddFriendActivity.startWithAccount(this, member.getAccountName()));
        }
    }
}
