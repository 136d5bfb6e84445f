package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.message.bean.ForwardMessage;
import com.dortarex.mixin.app.message.presenter.UploadToCloudPresenterImpl;
import com.dortarex.mixin.app.message.view.IUploadToCloudView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 转存到云盘：browse the cloud folders from the root and queue the forwarded files for upload into
 * the folder shown. Folders come from the server; when that fails, from the local copy.
 */
public class UploadToCloudActivity extends BaseActivity implements IUploadToCloudView {

    /** The root folder of the cloud. */
    private static final String ROOT_ID = "0";

    /**
     * The files to upload. Handed over in memory: not every ForwardMessage can be put in an
     * Intent.
     */
    private static ArrayList<ForwardMessage> pendingMessages;

    private ArrayList<ForwardMessage> messages;
    private UploadToCloudPresenterImpl presenter;
    private CommonAdapter<CloudBaseInfo> adapter;
    private List<CloudBaseInfo> folders = new ArrayList<>();
    /** The folders opened below the root, innermost last. */
    private LinkedList<CloudBaseInfo> openFolders = new LinkedList<>();
    private TextView pathView;

    public static void start(Activity activity, ArrayList<ForwardMessage> messages) {
        pendingMessages = messages;
        activity.startActivity(new Intent(activity, UploadToCloudActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_member_list);
        setupToolbarFull(getString(R.string.cloud_move_root_name), -1, v -> onBackPressed(), -1, R.string.confirm,
                v -> presenter.uploadForwardMessages(messages, currentFolderId()));
        messages = pendingMessages != null ? pendingMessages : new ArrayList<ForwardMessage>();
        pendingMessages = null;

        pathView = (TextView) findViewById(R.id.tv_member_list_tip);
        pathView.setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_member_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        adapter = new CommonAdapter<CloudBaseInfo>(this, R.layout.item_picker_list, folders) {
            @Override
            protected void convert(ViewHolder holder, CloudBaseInfo folder, int position) {
                holder.setText2(R.id.tv_picker_list_item, folder.getFileName());
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                openFolders.add(folders.get(position));
                openFolder();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        presenter = new UploadToCloudPresenterImpl(this);
        openFolder();
    }

    private String currentFolderId() {
        return openFolders.isEmpty() ? ROOT_ID : String.valueOf(openFolders.getLast().getFileId());
    }

    private void openFolder() {
        StringBuilder path = new StringBuilder(getString(R.string.cloud_move_root_name));
        for (CloudBaseInfo folder : openFolders) {
            path.append(" / ").append(folder.getFileName());
        }
        pathView.setText(path);
        folders.clear();
        adapter.notifyDataSetChanged();
        presenter.loadCloudFolder(currentFolderId());
    }

    @Override
    public void onBackPressed() {
        if (openFolders.isEmpty()) {
            super.onBackPressed();
        } else {
            openFolders.removeLast();
            openFolder();
        }
    }

    @Override
    public void showCloudFiles(List<CloudBaseInfo> lists) {
        folders.clear();
        appendCloudFiles(lists);
    }

    /**
     * A null page means the request failed; the folders stored locally are shown instead.
     */
    @Override
    public void appendCloudFiles(List<CloudBaseInfo> lists) {
        if (lists == null) {
            presenter.loadLocalCloudFolder(currentFolderId());
            return;
        }
        for (CloudBaseInfo info : lists) {
            if (info.getFileType() == EnumType.CloudFolderFile.Folder.code) {
                folders.add(info);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Every file is queued; the uploads go on in the background.
     */
    @Override
    public void hideProgress3() {
        showToast(getString(R.string.uploading));
        finish();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        presenter.clearView();
        super.onDestroy();
    }
}
