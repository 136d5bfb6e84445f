/*
 * Lets the user pick members from a list and hands the picked set back to a presenter that the
 * caller serializes into the launching Intent. onCreate binds the views, reads the extras,
 * attaches that presenter and asks it to load members. The members come back through showMembers
 * into the list the adapter displays. On a click, the selected members go to the presenter, either
 * at once or after a confirm dialog. The presenter answers through clearSelection or
 * onMeetingStarted, and both of them close the screen.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.adapter.SelectGroupMemberAdapter;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.presenter.AbstractSelectGroupMemberListPresenter;
import com.dortarex.mixin.app.message.view.ISelectGroupMemberView;
import com.dortarex.mixin.app.message.widget.SideBar;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.webrtc.WebrtcUtil;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择联系人Activity
 */
public class SelectGroupMemberListActivity extends BaseMvpActivity<AbstractSelectGroupMemberListPresenter, ISelectGroupMemberView>
        implements View.OnClickListener, ISelectGroupMemberView {

    private RecyclerView recyclerView;
    private SideBar sideBar;
    private SelectGroupMemberAdapter adapter;
    /**
     * The adapter is built over this same list instance, so showMembers refills it in place
     * instead of assigning a new list.
     */
    private List<FriendCircleUser> members = new ArrayList<>();
    private TextView floatLetter;

    private String title;
    /**
     * A value of 0 submits the selection straight away; any other value is passed to getString as
     * the resource id of the confirm dialog's text.
     */
    private int confirmMode;

    /**
     * The presenter travels as a Serializable extra. The screen is started for a result, so the
     * caller gets RESULT_OK under reqCode when clearSelection runs.
     */
    public static void start(Activity activity, String title, int confirmMode, int reqCode, AbstractSelectGroupMemberListPresenter presenter) {

        Intent starter = new Intent(activity, SelectGroupMemberListActivity.class);
        starter.putExtra("PRESENTER", presenter);
        starter.putExtra("TITLE", title);
        starter.putExtra("CONFIRM", confirmMode);
        activity.startActivityForResult(starter, reqCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_contact_list);
        // The order matters: refresh binds the views that hideEmpty uses, and loadIntentExtras
        // must set presenter before hideEmpty calls presenter.loadMembers.
        refresh();
        loadIntentExtras();
        hideEmpty();

        // title was read from the extras just above, so the toolbar shows the caller's text.
        setupToolbarFull(title, -1, null, -1, -1, this);
    }

    @NonNull
    @Override
    public Loader<AbstractSelectGroupMemberListPresenter> onCreateLoader(int id, Bundle args) {

        // The loader's factory deserializes its own presenter from the "PRESENTER" extra,
        // separately from the assignment in loadIntentExtras.
        return new PresenterLoader<>(this, () -> (AbstractSelectGroupMemberListPresenter) getIntent().getSerializableExtra("PRESENTER"));
    }

    public void refresh() {

        recyclerView = (RecyclerView) findViewById(R.id.rv_contactList);
        sideBar = (SideBar) findViewById(R.id.sb_num_list);
        floatLetter = (TextView) findViewById(R.id.tv_float_letter);
        // The floating letter starts hidden; the side bar receives the view and drives its
        // display.
        floatLetter.setVisibility(View.GONE);
        sideBar.setTextView(floatLetter);
    }

    private void loadIntentExtras() {

        presenter = (AbstractSelectGroupMemberListPresenter)getIntent().getExtras().get("PRESENTER");
        title = getIntent().getExtras().getString("TITLE");
        confirmMode = getIntent().getExtras().getInt("CONFIRM");
        // The view is attached only when the extra actually held a presenter.
        if(presenter != null) {
            presenter.attachView(this);
        }
    }

    public void hideEmpty() {

        presenter.loadMembers();
        sideBar.setRecyclerView(recyclerView);
        adapter = new SelectGroupMemberAdapter(this, R.layout.recycler_view_item_select_contact, members);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
    }

    @Override
    public void showMembers(List<FriendCircleUser> users) {

        // Clearing and refilling the shared list, then notifying, keeps the adapter's reference
        // valid.
        members.clear();
        members.addAll(users);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onMeetingStarted(final EnumType.MeetingType meetingType, final String title, final List<FriendCircleUser> members, final String chatGroupId) {

        WebrtcUtil.startMeeting(this, meetingType, title, members, String.valueOf(chatGroupId));
        finish();
    }

    @Override
    public void onClick(View v) {

        // An empty selection only shows a status message and never reaches the presenter.
        if(adapter.getSelectedMembers().size() <= 0) {
            showStatus(R.string.group_member_is_required);
            return;
        }

        if(confirmMode == 0) {
            List<FriendCircleUser> selectedMembers = adapter.getSelectedMembers();
            presenter.onMembersLoaded(selectedMembers);
        } else { //Show Confirm Dialog
            // The selection is read inside the callback, so the members sent are those selected at
            // the moment of confirming.
            showConfirmCancelDialog(this, null, getString(confirmMode), (v1) -> {
                List<FriendCircleUser> selectedMembers = adapter.getSelectedMembers();
                presenter.onMembersLoaded(selectedMembers);
            },null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
