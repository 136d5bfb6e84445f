/*
 * Browses the department tree one level at a time. showDepartment makes a department current,
 * writes its name into the path line and asks the presenter for its sub departments by id and its
 * members by code. The presenter answers through showDepartments and showUsers, which refill the
 * two lists in place and refresh their adapters. A tap on a sub department pushes the current one
 * onto parents before moving down, and back pops it again. In forward mode the member page is
 * started for a result, and its RESULT_OK is passed straight on to this screen's caller.
 */
package com.dortarex.mixin.app.department;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.department.bean.Department;
import com.dortarex.mixin.app.department.presenter.DeptPresenterImpl;
import com.dortarex.mixin.app.department.view.IDeptView;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Department directory, starting at the user's own department: its sub departments open in
 * place (back returns to the parent) and its members open their page. Started for forwarding,
 * the member page picks the receiver: it lands in selectedContacts and this screen answers
 * RESULT_OK to the forward screen (request 1001).
 */
public class DeptActivity extends BaseActivity implements IDeptView, View.OnClickListener {

    private static final String EXTRA_FORWARD = "forward";
    /**
     * startForForward starts this screen with this request code, and its caller then sees the
     * RESULT_OK set in onActivityResult.
     */
    private static final int FORWARD_REQUEST_CODE = 1001;
    /**
     * Must equal the request code DeptMemberActivity uses when forward is true (1), or its answer
     * is not recognised in onActivityResult.
     */
    private static final int MEMBER_REQUEST_CODE = 1;

    /**
     * Receivers picked for forwarding, keyed by user id. The forward screen reads and then clears
     * it.
     */
    public static LongSparseArray<UserBean> selectedContacts;

    private TextView pathText;
    private List<Department> departments = new ArrayList<>();
    private List<UserBean> members = new ArrayList<>();
    private CommonAdapter<Department> departmentAdapter;
    private CommonAdapter<UserBean> memberAdapter;
    /** The departments above the one shown, nearest last. */
    private List<Department> parents = new ArrayList<>();
    /**
     * The department on screen, pushed onto parents before a sub department replaces it.
     */
    private Department current;
    private boolean forward;
    private DeptPresenterImpl presenter;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DeptActivity.class));
    }

    public static void startForForward(Activity activity, boolean forward) {
        // A fresh map on every forward start, so picks from an earlier forward do not carry over.
        selectedContacts = new LongSparseArray<>();
        Intent intent = new Intent(activity, DeptActivity.class);
        intent.putExtra(EXTRA_FORWARD, forward);
        activity.startActivityForResult(intent, FORWARD_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department);
        setupToolbar(getString(R.string.dept_title));
        forward = getIntent().getBooleanExtra(EXTRA_FORWARD, false);
        pathText = (TextView) findViewById(R.id.tv_dept_path);
        findViewById(R.id.tv_dept_search).setOnClickListener(this);
        initLists();

        // Must exist before showDepartment, which calls it; pathText and both adapters are already
        // set up by then.
        presenter = new DeptPresenterImpl(this);
        // The starting department has no parents, so back from it closes the screen.
        showDepartment(DeptService.getInstance(appContext).getCurrentDepartment());
    }

    private void initLists() {
        RecyclerView departmentList = (RecyclerView) findViewById(R.id.rv_dept_list);
        departmentAdapter = new CommonAdapter<Department>(this, R.layout.item_dept_node, departments) {
            @Override
            protected void convert(ViewHolder holder, Department department, int position) {
                holder.setText2(R.id.tv_dept_name, department.getName());
            }
        };
        departmentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Pushed before the move so that back can return here.
                parents.add(current);
                showDepartment(departments.get(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        departmentList.setLayoutManager(new LinearLayoutManager(this));
        departmentList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        departmentList.setAdapter(departmentAdapter);

        RecyclerView memberList = (RecyclerView) findViewById(R.id.rv_dept_members);
        memberAdapter = new CommonAdapter<UserBean>(this, R.layout.item_dept_search, members) {
            @Override
            protected void convert(ViewHolder holder, UserBean userBean, int position) {
                ImageLoader.getInstance().loadAvatar(context, (ImageView) holder.getView(R.id.iv_avatar), userBean.getAvatar());
                holder.setText2(R.id.tv_first_name, userBean.getUsername());
                holder.setText2(R.id.tv_second_name, userBean.getRegion());
            }
        };
        memberAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The forward flag decides in DeptMemberActivity.start whether the member page
                // opens for a result.
                DeptMemberActivity.start(DeptActivity.this, members.get(position).getUserId(), forward);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        memberList.setLayoutManager(new LinearLayoutManager(this));
        memberList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        memberList.setAdapter(memberAdapter);
    }

    private void showDepartment(Department department) {
        current = department;
        pathText.setText(department.getName());
        presenter.loadDepartments(department.getId());
        // The presenter's member query takes the department code.
        presenter.searchUsers(department.getDepartCode());
    }

    @Override
    public void showDepartments(List<Department> deptList) {
        // The adapter holds this very list object, so the list is cleared and refilled rather than
        // replaced.
        departments.clear();
        departments.addAll(deptList);
        departmentAdapter.notifyDataSetChanged();
    }

    @Override
    public void showUsers(List<UserBean> userList) {
        members.clear();
        members.addAll(userList);
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_dept_search) {
            DeptSearchActivity.start(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MEMBER_REQUEST_CODE && resultCode == RESULT_OK) {
            // No data is attached; the picked receiver travels in selectedContacts.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // For example, moving root → A → B leaves parents as [root, A]. Back then shows A with
        // [root], then root with [], and a third back closes the screen.
        if (parents.isEmpty()) {
            super.onBackPressed();
        } else {
            // showDepartment does not push, so popping never re-adds the department just left.
            showDepartment(parents.remove(parents.size() - 1));
        }
    }
}
