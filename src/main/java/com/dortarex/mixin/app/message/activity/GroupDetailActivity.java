/*
 * Shows one group's details: a member grid, the group name, its creator, the user's own nickname
 * in the group, file space and three switches. It also lets the user quit the group or, as
 * creator, dissolve it. onCreate binds the views, reads groupId and attaches the presenter, starts
 * a server load under a non-cancelable progress dialog, and registers a local broadcast receiver.
 * The presenter answers through view callbacks. showGroup fills in the fields and, until the first
 * broadcast, also triggers a member sync and a space load; showMembers fills the grid and only
 * then attaches click listeners. Later broadcasts reload members, group info or space, from the
 * network or locally depending on the "isNet" extra.
 */
package com.dortarex.mixin.app.message.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.adapter.GroupNumAdapter;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.presenter.GroupDetailPresenterImpl;
import com.dortarex.mixin.app.message.presenter.SelectContactListAddGroupMemberPresenterImpl;
import com.dortarex.mixin.app.message.presenter.SelectGroupMemberListDelMemberPresenterImpl;
import com.dortarex.mixin.app.message.view.GroupDetailView;
import com.dortarex.mixin.app.user.activity.GroupQRCodeActivity;
import com.dortarex.mixin.app.user.activity.InputActivity;
import com.dortarex.mixin.app.user.presenter.InputGroupNamePresenterImpl;
import com.dortarex.mixin.app.user.presenter.InputGroupNickNamePresenterImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.UnitConversion;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class GroupDetailActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        GroupDetailView {

    private ImageView avatarView;
    private GroupDetailPresenterImpl presenter;
    private long groupId;
    /**
     * Latest group from showGroup; it stays null until the first load returns, which is why
     * several click paths check it.
     */
    private FriendCircleGroup group;
    /**
     * Set true in showGroup when the group's creator id equals the current user id. It chooses
     * dissolve over quit, adds the remove-member cell and shows the invite row.
     */
    private boolean isOwner;
    private LocalBroadcastManager lbm;
    private LocalReceiver receiver;
    private RecyclerView memberList;
    private GroupNumAdapter memberAdapter;
    private TextView moreMembersText;
    private RelativeLayout groupNameLayout;
    private TextView groupNameText;
    private RelativeLayout qrLayout;
    private TextView managerNameText;
    private RelativeLayout afficheLayout;
    private RelativeLayout myNickLayout;
    private TextView nickNameText;
    private RelativeLayout fileLayout;
    private TextView filePercentText;
    private RelativeLayout inviteVisibleLayout;
    private SwitchCompat inviteSwitch;
    private SwitchCompat noDisturbSwitch;
    private SwitchCompat visitorInvisibleSwitch;
    private Button exitButton;
    /**
     * Backing list of the grid adapter: a slice of the real members plus placeholder cells. It is
     * changed in place so the adapter sees the updates.
     */
    private List<FriendCircleUser> members = new ArrayList<>();
    /**
     * Full member list from the last showMembers, handed to the add-member presenter.
     */
    private List<FriendCircleUser> selectedMembers = new ArrayList<>();
    private final int REQUEST_EDIT_NAME = 1;
    private final int REQUEST_EDIT_NICK = 2;
    private final int REQUEST_DELETE_MEMBER = 3;
    private final int REQUEST_ADD_MEMBER = 4;

    /**
     * True until the first broadcast arrives. While it is true, each showGroup also syncs members
     * and loads space info; afterwards only broadcasts drive those reloads.
     */
    boolean refreshOnLoad = true;

    public static void start(Activity context, long groupId) {
        Intent intent = new Intent(context, GroupDetailActivity.class);
        intent.putExtra("groupId", groupId);
        // Started for a result with request code 1502; onBackPressed always returns RESULT_OK to
        // the caller.
        context.startActivityForResult(intent, 1502);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        // bindViews must come first, since setupMembers sets the adapter on memberList and
        // loadGroup uses the presenter that setupMembers creates.
        bindViews();
        setupMembers();
        loadGroup();
        registerReceiver3();
    }

    private void bindViews() {
        setupToolbar(getString(R.string.message_group_detail_null));

        memberList = (RecyclerView) findViewById(R.id.recyc_num_list);
        moreMembersText = (TextView) findViewById(R.id.tv_group_num_more);
        groupNameLayout = (RelativeLayout) findViewById(R.id.rl_message_group_name);
        groupNameText = (TextView) findViewById(R.id.tv_message_group_name);
        qrLayout = (RelativeLayout) findViewById(R.id.rl_message_group_qr);
        afficheLayout = (RelativeLayout) findViewById(R.id.rl_message_group_affiche);
        managerNameText = (TextView) findViewById(R.id.tv_message_group_manager_name);
        myNickLayout = (RelativeLayout) findViewById(R.id.rl_message_group_my_nick);
        nickNameText = (TextView) findViewById(R.id.tv_message_group_nick_name);
        noDisturbSwitch = (SwitchCompat) findViewById(R.id.sb_no_disturb);
        visitorInvisibleSwitch = (SwitchCompat) findViewById(R.id.sb_visitor_invisible);
        exitButton = (Button) findViewById(R.id.btn_message_group_exit);
        avatarView = (ImageView) findViewById(R.id.iv_group_avatar);
        fileLayout = (RelativeLayout) findViewById(R.id.rl_message_group_file);
        filePercentText = (TextView) findViewById(R.id.tv_message_group_file_percent);

        inviteSwitch = (SwitchCompat) findViewById(R.id.sb_set_invite_visible);
        inviteVisibleLayout = (RelativeLayout) findViewById(R.id.rl_set_invite_visible);
    }

    private void setupMembers() {
        Intent intent = getIntent();
        // Without a "groupId" extra the field keeps its default of 0, and the presenter is built
        // with 0.
        if (intent.hasExtra("groupId")) {
            groupId = intent.getLongExtra("groupId", 0);
        }

        presenter = new GroupDetailPresenterImpl(groupId);
        presenter.attachView(this);
        memberAdapter = new GroupNumAdapter(GroupDetailActivity.this, R.layout.item_group_number, members);
        // Five columns per row. For example, an owner view with 8 shown members plus the add and
        // remove cells fills exactly two rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(GroupDetailActivity.this, 5);
        memberList.setItemAnimator(null);
        memberList.setLayoutManager(gridLayoutManager);
        memberList.setAdapter(memberAdapter);
    }

    private void loadGroup() {
        showProgress(R.string.dialog_loading);
        presenter.loadGroupFromServer(appContext, groupId);

    }

    /**
     * The receiver registered here is unregistered in onDestroy through the same lbm.
     */
    private void registerReceiver3() {
        lbm = LocalBroadcastManager.getInstance(this);
        receiver = new LocalReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_group_detail_member");
        filter.addAction("action_group_detail_group_info");
        filter.addAction("action_group_detail_group_space");
        lbm.registerReceiver(receiver, filter);
    }

    @Override
    public int[] getHiddenViewIds() {
        return new int[]{R.id.rl_set_visitor_visible};
    }

    /**
     * Called from showMembers, so the rows and switches respond only after the members have
     * loaded. Plain clicks go to onClick and switch changes go to onCheckedChanged.
     */
    private void bindListeners() {
        moreMembersText.setOnClickListener(this);
        groupNameLayout.setOnClickListener(this);
        qrLayout.setOnClickListener(this);
        myNickLayout.setOnClickListener(this);
        noDisturbSwitch.setOnCheckedChangeListener(this);
        visitorInvisibleSwitch.setOnCheckedChangeListener(this);
        inviteSwitch.setOnCheckedChangeListener(this);
        exitButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        fileLayout.setOnClickListener(this);
        afficheLayout.setOnClickListener(this);

        memberAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                final FriendCircleUser member = members.get(position);
                // Ids -3 and -4 are the placeholder cells added in showMembers. -3 opens contact
                // selection to add members, -4 opens member selection to remove them, and any
                // other id opens that member's info screen.
                if (-3 == member.getUserId()) {
                    SelectContactListActivity.start(GroupDetailActivity.this,
                            getString(R.string.group_detail_select_contact), R.string.group_details_add_member_confirm, REQUEST_ADD_MEMBER,
                            new SelectContactListAddGroupMemberPresenterImpl(selectedMembers, groupId, isOwner));
                } else if (-4 == member.getUserId()) {
                    SelectGroupMemberListActivity.start(GroupDetailActivity.this, getString(R.string.group_detail_select_group),
                            R.string.group_details_delete_member_confirm, REQUEST_DELETE_MEMBER,
                            new SelectGroupMemberListDelMemberPresenterImpl(groupId));

                } else {
                    GroupNumInfoActivity.start(GroupDetailActivity.this, member.getUserId(), groupId);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }



    @Override
    public void showGroup(FriendCircleGroup group) {
        // Only the load that happens before any broadcast also syncs members and fetches space
        // info; reloads caused by broadcasts skip this step.
        if (refreshOnLoad) {
            GroupService.getInstance(appContext).syncGroupMembers(appContext.getUserId(), groupId);
            presenter.loadSpaceInfo(appContext, groupId);
        }
        this.group = group;

        // The owner sees a dissolve button; everyone else sees an exit button.
        if (this.group != null && group.getCreateUserId() == appContext.getUserId()) {
            isOwner = true;
            exitButton.setText(R.string.message_group_btn_dissolve);
        } else {
            exitButton.setText(R.string.message_group_btn_exit);
        }

        if (!TextUtils.isEmpty(group.getGroupName())) {
            groupNameText.setText(group.getGroupName());
        }

        // The manager label falls back from createMark to createNickname to createUsername. For
        // example, an empty mark with a nickname set shows the nickname. For non-owners,
        // showMembers later overwrites this label from the member list.
        String groupMark = group.getCreateMark();
        if (TextUtils.isEmpty(groupMark)) {
            groupMark = group.getCreateNickname();
            if (TextUtils.isEmpty(groupMark)) {
                groupMark = group.getCreateUsername();
            }
        }
        managerNameText.setText(groupMark);
        String markName = group.getMark();
        if (!TextUtils.isEmpty(markName)) {
            nickNameText.setText(markName);
        }

        // showMemberCount receives the push flag and sets the no-disturb switch from it;
        // setMuteState sets the visitor-invisible switch from the identity value.
        showMemberCount(group.getPushFlag());

        setMuteState(group.getIdentity());

        ImageLoader.getInstance().loadGroupAvatar(this, avatarView, group.getGroupAvatar());
        // Shown as "used/total", with each size formatted by formatFileSize.
        filePercentText.setText(getString(R.string.group_file_alloc,
                UnitConversion.formatFileSize((double) group.getUsedSize()) + "/" + UnitConversion.formatFileSize((double) group.getSpaceSize())));

        // The invite switch state is set only for the owner; for non-owners the invite row is
        // hidden in showMembers.
        if (isOwner) {
            setAdminState(group.getJoinWay());
        }

    }

    @Override
    public void showMembers(List<FriendCircleUser> members) {
        selectedMembers.clear();
        selectedMembers.addAll(members);
        this.members.clear();
        // Lists of 9 or fewer are shown whole; longer lists are cut. For example, with 12 members
        // the owner sees the first 8 and a non-owner the first 9, leaving room for the owner's
        // extra remove cell.
        this.members.addAll(members.size() > 9 ? members.subList(0, isOwner ? 8 : 9) : members);

        // Placeholder entries for the add-member and remove-member buttons
        FriendCircleUser addMember = new FriendCircleUser();
        addMember.setUserId(-3);
        FriendCircleUser deleteMember = new FriendCircleUser();
        deleteMember.setUserId(-4);
        this.members.add(addMember);
        if (isOwner) {
            this.members.add(deleteMember);
            inviteVisibleLayout.setVisibility(View.VISIBLE);
        }

        // The "more" link shows when the full count exceeds the slice size, e.g. 12 > 8 for an
        // owner and 12 > 9 for a non-owner.
        moreMembersText.setVisibility(members.size() > (isOwner ? 8 : 9) ? View.VISIBLE : View.GONE);
        memberAdapter.notifyDataSetChanged();
        // The title uses the full member count, not the number of grid cells.
        setTitle(getString(R.string.message_group_detail, members.size()));
        if (!isOwner) {

            inviteVisibleLayout.setVisibility(View.GONE);
            // A non-owner's manager label is taken from the creator's member entry: remark name,
            // then group nickname, then nickname. The loop stops at the first match.
            for (int i = 0; i < members.size(); i++) {
                FriendCircleUser member = members.get(i);
                if (member.getUserId() == group.getCreateUserId()) {
                    String groupName = member.getRemarkName();
                    if (TextUtils.isEmpty(groupName)) {
                        groupName = member.getGroupNickname();
                    }
                    if (TextUtils.isEmpty(groupName)) {
                        groupName = member.getNickname();
                    }
                    managerNameText.setText(groupName);
                    break;
                }
            }

        }

        // Listeners are attached on every member refresh.
        bindListeners();
    }

    @Override
    public void updateGroup(FriendCircleGroup group) {

        filePercentText.setText(getString(R.string.group_file_alloc,
                String.format("%s/%s", UnitConversion.formatFileSize((double) group.getUsedSize()),
                        UnitConversion.formatFileSize((double) group.getSpaceSize()))));
    }

    @Override
    public void showGroupName(String info) {

        // The dialog shows the presenter's text, and this screen closes once the dialog is
        // acknowledged.
        showDialog(this, "", info, new IDialogCallBack() {
            @Override
            public void onResult(Object var) {

                GroupDetailActivity.this.finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_message_group_exit:
                confirmExit();
                break;
            case R.id.iv_group_avatar:
                // Only the creator may change the avatar; hideEmpty asks for permissions and then
                // opens the image selector.
                if (appContext.getUserId() == group.getCreateUserId()) {
                    hideEmpty();
                } else {
                    showToast(getString(R.string.group_detail_alter_avatar_limit));
                }
                break;
            case R.id.rl_message_group_affiche:
                AfficheListActivity.start(this, groupId, isOwner);
                break;
            case R.id.rl_message_group_file:
                // The group files screen is told whether the current user created the group.
                GroupFileActivity.start(this, groupId, group.getCreateUserId() == appContext.getUserId());
                break;
            case R.id.rl_message_group_my_nick:
                if (group != null) {
                    InputActivity.start(this, 2, group.getMark(), getString(R.string.group_detail_modify_nicheng),
                            new InputGroupNickNamePresenterImpl(groupId));
                }
                break;
            case R.id.rl_message_group_name:
                // Renaming is allowed only for the owner once the group has loaded; otherwise a
                // message is shown instead.
                if (group != null && isOwner) {
                    InputActivity.start(this, 1, group.getGroupName(), getString(R.string.group_detail_modify_group_name),
                            new InputGroupNamePresenterImpl(groupId));
                } else {
                    showCount(R.string.group_detail_only_manager_modify);
                }
                break;
            case R.id.rl_message_group_qr:
                GroupQRCodeActivity.start(this, group);
                break;
            case R.id.tv_group_num_more:
                GroupNumMoreActivity.start(this, groupId);
                break;
            default:
                break;
        }
    }

    /**
     * The owner is asked about dissolving, everyone else about quitting. Only the confirm callback
     * acts, since the cancel callback is null.
     */
    private void confirmExit() {
        if (group != null && isOwner) {
            showConfirmCancelDialog(this, getString(R.string.dialog_title),
                    getString(R.string.group_details_dissolve_inquiry), new IDialogCallBack() {
                        @Override
                        public void onResult(Object var) {
                            dissolveGroup();
                        }
                    }, null);
        } else {
            showConfirmCancelDialog(this, getString(R.string.dialog_title),
                    getString(R.string.group_details_quit_inquiry), new IDialogCallBack() {
                        @Override
                        public void onResult(Object var) {
                            quitGroup();
                        }
                    }, null);
        }
    }

    private void dissolveGroup() {
        presenter.dissolveGroup(groupId);
    }

    private void quitGroup() {
        presenter.quitGroup(groupId);
    }

    @Override
    public void refresh() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP means that if MainActivity is already in the task, the
        // activities above it, including this one, are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    public void showNotice(String notice) {
        // The given string is used as the source for the group avatar image.
        ImageLoader.getInstance().loadGroupAvatar(this, avatarView, notice);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sb_no_disturb:
                // A non-null tag marks a change made from code by showMemberCount, setMuteState or
                // setAdminState. Such changes return here without calling the presenter, so only
                // user toggles are sent.
                if (noDisturbSwitch.getTag() != null) {
                    return;
                }
                // Checked no-disturb sends FriendCirclePush.NO, unchecked sends YES;
                // showMemberCount maps the same code back to checked.
                presenter.updateMute((isChecked ? EnumType.FriendCirclePush.NO
                        : EnumType.FriendCirclePush.YES).code);

                break;
            case R.id.sb_set_invite_visible:
                if (inviteSwitch.getTag() != null) {
                    return;
                }
                presenter.updateInvite((isChecked ? EnumType.GroupInvite.ON
                        : EnumType.GroupInvite.OFF).code);
                break;
            case R.id.sb_visitor_invisible:
                if (visitorInvisibleSwitch.getTag() != null) {
                    return;
                }
                presenter.updateAdmin((isChecked ? EnumType.FriendCircleVisible.INVISIBLE
                        : EnumType.FriendCircleVisible.VISIBLE).code);

                break;
            default:
                break;
        }

    }

    @Override
    public void showMemberCount(int memberType) {

        // The tag is set before setChecked and cleared after it, so the resulting onCheckedChanged
        // call is ignored. The flag is also written back into group.
        noDisturbSwitch.setTag(memberType);
        noDisturbSwitch.setVisibility(View.INVISIBLE);
        noDisturbSwitch.setChecked(memberType == EnumType.FriendCirclePush.NO.code);
        noDisturbSwitch.setVisibility(View.VISIBLE);
        noDisturbSwitch.setTag(null);
        group.setPushFlag(memberType);
    }

    @Override
    public void setMuteState(int state) {

        // Same tag guard, so setting the visitor-invisible switch from the identity value sends
        // nothing to the presenter.
        visitorInvisibleSwitch.setTag(state);
        visitorInvisibleSwitch.setVisibility(View.INVISIBLE);
        visitorInvisibleSwitch.setChecked(state == EnumType.FriendCircleVisible.INVISIBLE.code);
        visitorInvisibleSwitch.setVisibility(View.VISIBLE);
        visitorInvisibleSwitch.setTag(null);
    }

    @Override
    public void setAdminState(int state) {

        // Same tag guard for the invite switch; it is checked only when the state equals
        // GroupInvite.ON.
        inviteSwitch.setTag(state);
        inviteSwitch.setVisibility(View.INVISIBLE);
        inviteSwitch.setChecked(state == EnumType.GroupInvite.ON.code);
        inviteSwitch.setVisibility(View.VISIBLE);
        inviteSwitch.setTag(null);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, and data is not read for them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only request code 66 is handled. The first path in "outputList" is shown at once as the
        // avatar and then uploaded.
        if (requestCode == 66) {
            ArrayList<String> imagePaths = (ArrayList<String>) data.getSerializableExtra("outputList");
            ImageLoader.getInstance().loadGroupAvatar(this, avatarView, imagePaths.get(0));
            presenter.uploadAvatar(groupId, imagePaths.get(0));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button goes through onBackPressed, so the presenter is detached and
            // the result is set.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Detaches the presenter and returns RESULT_OK to the starter whether or not anything
        // changed.
        presenter.detachView();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Requests camera and storage permissions, then opens the image picker.
     */
    public void hideEmpty() {
        new RxPermissions(this).request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                // Each emitted value is cast to Boolean; onError and onCompleted are empty, so a
                // failed request does nothing visible.
                handlePermission((Boolean) o);
            }

            public void handlePermission(Boolean granted) {
                if (granted) {
                    ImageSelectActivity2.launchVideo(GroupDetailActivity.this, true);
                } else {
                    GroupDetailActivity.this.showCount(R.string.permission_tips);
                }
            }
        });

    }

    @Override
    public void showProgress(int resId) {
        super.showProgress(resId);
        // The loading dialog cannot be dismissed by the user while the group loads.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        // lbm is set in onCreate, so it is null only if onCreate never reached registerReceiver3.
        if (lbm != null) {
            lbm.unregisterReceiver(receiver);
        }
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any received action turns refreshOnLoad off. A missing "isNet" extra counts as true,
            // meaning a network reload.
            String action = intent.getAction();
            boolean isNet = intent.getBooleanExtra("isNet", true);
            refreshOnLoad = false;
            if ("action_group_detail_member".equals(action)) {
                if (presenter != null) {
                    // With isNet, the member list is fetched through loadGroupNumList starting
                    // from 0L; otherwise loadMembers reads it locally.
                    if (isNet) {
                        presenter.loadGroupNumList(appContext, groupId, 0L);
                    } else {
                        presenter.loadMembers(appContext, groupId);
                    }
                }
            } else if ("action_group_detail_group_info".equals(action)) {
                if (presenter != null) {
                    if (isNet) {
                        presenter.loadGroupFromServer(appContext, groupId);
                    } else {
                        presenter.loadGroupInfo(appContext, groupId);
                    }
                }
            } else if ("action_group_detail_group_space".equals(action)) {
                // Space info is reloaded only for network broadcasts; a local one is ignored.
                if (presenter != null && isNet) {
                    presenter.loadSpaceInfo(appContext, groupId);
                }
            }
        }
    }
}
