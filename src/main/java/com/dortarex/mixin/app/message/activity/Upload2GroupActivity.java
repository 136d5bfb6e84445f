package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.GroupService;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.message.bean.FriendCircleGroup;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.upload.UploadInfo;
import com.dortarex.mixin.dbhelper.upload.UploadService;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 上传到群文件：pick a group, and the forwarded files are queued as permanent files of that group;
 * the group's upload list opens to follow them.
 */
public class Upload2GroupActivity extends BaseActivity {

    /**
     * The files to upload, handed over in memory: not every ForwardMessage can be put in an
     * Intent.
     */
    private static ArrayList<ForwardMessage> pendingMessages;

    private ArrayList<ForwardMessage> messages;
    private List<FriendCircleGroup> groups = new ArrayList<>();
    private CommonAdapter<FriendCircleGroup> adapter;

    public static void start(Activity activity, ArrayList<ForwardMessage> messages) {
        pendingMessages = messages;
        activity.startActivity(new Intent(activity, Upload2GroupActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_member_list);
        setupToolbarFull(getString(R.string.forward_upload_to_group), -1, null, -1, -1, null);
        messages = pendingMessages != null ? pendingMessages : new ArrayList<ForwardMessage>();
        pendingMessages = null;

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_member_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new CommonAdapter<FriendCircleGroup>(this, R.layout.item_picker_list, groups) {
            @Override
            protected void convert(ViewHolder holder, FriendCircleGroup group, int position) {
                holder.setText2(R.id.tv_picker_list_item, group.getGroupName());
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                final FriendCircleGroup group = groups.get(position);
                showConfirmCancelDialog(Upload2GroupActivity.this, null, getString(R.string.forward_upload_to_group_confirm, group.getGroupName()),
                        result -> uploadTo(group.getGroupId()), null);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        Observable.create((Observable.OnSubscribe<List<FriendCircleGroup>>) subscriber -> {
            subscriber.onNext(GroupService.getInstance(appContext).getGroups(appContext.getUserId(),
                    EnumType.GroupDeleteType.UNDELETE.code, appContext.getPasswordType()).getGroups());
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
            groups.clear();
            groups.addAll(list);
            adapter.notifyDataSetChanged();
        }, throwable -> showToast(throwable.getMessage()));
    }

    /**
     * The files go as they are stored (encrypted); each file's key, which the safebox keeps under the
     * user's key, goes under the group's key, so that the members can open the file.
     */
    private void uploadTo(long groupId) {
        String userKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
        String groupKey;
        try {
            groupKey = EncDecUtil.aesDecryptDefault(GroupService.getInstance(appContext).getGroupAlias(appContext.getUserId(), groupId),
                    "GROUP_PUBKEY_PASSWORD_PLACEHOLDER");
        } catch (Exception e) {
            showStatus(R.string.app_exception);
            return;
        }
        for (ForwardMessage message : messages) {
            String path = message.getForwardContent();
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            UploadInfo info = new UploadInfo();
            info.setUserId(appContext.getUserId());
            info.setType(3);
            info.setPath(path);
            try {
                info.setKey(EncDecUtil.aesEncrypt(EncDecUtil.decryptText(message.getForwardPath(), userKey), groupKey));
            } catch (Exception e) {
                continue;
            }
            info.setGroupId(groupId);
            info.setEffectDay("-1");
            info.setDuration(message.getForwardDuration());
            info.setBlockSize(0L);
            info.setCurrentBlock(0);
            info.setFileId("");
            info.setUniqueId(UUID.randomUUID().toString());
            info.setFileInfo("");
            info.setTime(System.currentTimeMillis());
            UploadService.enqueue(appContext, info);
        }
        GroupFileUpListActivity.start(this, groupId);
        finish();
    }
}
