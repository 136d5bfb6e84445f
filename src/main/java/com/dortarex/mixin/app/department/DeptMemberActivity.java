/*
 * Shows one member whose id comes in the intent. onCreate sets up the toolbar, finds the views and
 * asks a DeptMemberPresenterImpl to load the member, which comes back through showMember. In
 * forward mode the toolbar gets a send button. Its click stores the loaded member in the shared
 * DeptActivity.selectedContacts and finishes with RESULT_OK, which DeptActivity passes on to its
 * own caller.
 */
package com.dortarex.mixin.app.department;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.department.presenter.DeptMemberPresenterImpl;
import com.dortarex.mixin.app.department.view.IDeptMemberView;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.lib.engine.ImageLoader;

/**
 * One department member's page. Opened for forwarding, its send button picks the member as the
 * receiver (DeptActivity.selectedContacts) and answers RESULT_OK.
 */
public class DeptMemberActivity extends BaseActivity implements IDeptMemberView, View.OnClickListener {

    private static final String EXTRA_MEMBER_ID = "memberId";
    private static final String EXTRA_FORWARD = "forward";
    /**
     * Matches DeptActivity.MEMBER_REQUEST_CODE, which onActivityResult there checks for.
     */
    private static final int FORWARD_REQUEST_CODE = 1;

    private ImageView avatarView;
    private TextView nameText;
    private TextView telText;
    private TextView departmentText;
    private UserBean member;

    public static void start(Activity activity, long memberId, boolean forward) {
        Intent intent = new Intent(activity, DeptMemberActivity.class);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_FORWARD, forward);
        // Only a forward start waits for a result, so only then does RESULT_OK reach DeptActivity.
        if (forward) {
            activity.startActivityForResult(intent, FORWARD_REQUEST_CODE);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dept_member);
        boolean forward = getIntent().getBooleanExtra(EXTRA_FORWARD, false);
        // The send label and this activity as listener are passed only when forwarding; otherwise
        // -1 and null are passed.
        setupToolbarFull(getString(R.string.dept_member_title), -1, null, -1, forward ? R.string.send : -1, forward ? this : null);
        avatarView = (ImageView) findViewById(R.id.iv_dept_member_avatar);
        nameText = (TextView) findViewById(R.id.tv_dept_member_name);
        telText = (TextView) findViewById(R.id.tv_dept_member_tel);
        departmentText = (TextView) findViewById(R.id.tv_dept_member_department);
        // A missing id extra loads member 0.
        new DeptMemberPresenterImpl(this).loadMember(getIntent().getLongExtra(EXTRA_MEMBER_ID, 0));
    }

    @Override
    public void showMember(UserBean user) {
        member = user;
        ImageLoader.getInstance().loadAvatar(this, avatarView, user.getAvatar());
        nameText.setText(user.getUsername());
        telText.setText(getString(R.string.dept_member_tel, user.getMobile()));
        departmentText.setText(getString(R.string.dept_member_department, user.getRegion()));
    }

    @Override
    public void onClick(View v) {
        // member is null until showMember has run, so a tap before the load finishes does nothing.
        if (v.getId() == R.id.btn_toolbar && member != null) {
            // The map is null if DeptActivity was never started through startForForward, so it is
            // made here.
            if (DeptActivity.selectedContacts == null) {
                DeptActivity.selectedContacts = new LongSparseArray<>();
            }
            // Entries are keyed by user id, so picking the same member again overwrites the entry.
            DeptActivity.selectedContacts.put(member.getUserId(), member);
            setResult(RESULT_OK);
            finish();
        }
    }
}
