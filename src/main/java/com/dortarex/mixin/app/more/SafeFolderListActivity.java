/*
 * Lists safe-box folders and opens the matching screen for each. onCreate binds the RecyclerView,
 * builds an adapter and item decoration over one shared folder list, and asks a new presenter to
 * load. showFolders, the view callback, refills that list in place and refreshes the display.
 * Tapping a folder opens a screen chosen by its type, long press offers info and, for unlocked
 * folders, delete, and the toolbar action opens folder creation; OK results from the create and
 * info screens reload the list.
 */
package com.dortarex.mixin.app.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.activity.SafeCreateFolderActivity;
import com.dortarex.mixin.app.safebox.activity.SafeFolderInfoActivity;
import com.dortarex.mixin.app.safebox.activity.SafeOtherListActivity;
import com.dortarex.mixin.app.safebox.activity.SafePreviewListActivity;
import com.dortarex.mixin.app.safebox.activity.SafeVoiceListActivity;
import com.dortarex.mixin.app.safebox.adapter.SafeFolderAdapter;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.presenter.SafeFolderListPresenter;
import com.dortarex.mixin.app.safebox.presenter.SafeFolderListPresenterImpl;
import com.dortarex.mixin.app.safebox.presenter.SafePictureListPresenterImpl;
import com.dortarex.mixin.app.safebox.presenter.SafeVideoListPresenterImpl;
import com.dortarex.mixin.app.safebox.view.ISafeFolderListView;
import com.dortarex.mixin.app.safebox.widget.ItemDecorationSafeBoxFolder;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.widget.OptionCenterDialog;

import java.util.ArrayList;
import java.util.List;

public class SafeFolderListActivity extends BaseActivity implements View.OnClickListener, ISafeFolderListView, OnItemClickListener {

    private RecyclerView recyclerView;
    private SafeFolderAdapter adapter;
    private SafeFolderListPresenter presenter;
    /**
     * The adapter and the decoration hold this same list object, so it must be changed in place
     * and never replaced.
     */
    private List<Folder> folders = new ArrayList<>();
    /**
     * Request codes that tell apart, in onActivityResult, results from the create screen (1) and
     * the info screen (2).
     */
    private int createRequest = 1;
    private int infoRequest = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_folder_list);

        // Passes this activity as a click listener next to the create-folder label; onClick opens
        // folder creation whatever view is clicked.
        setupToolbarFull(getString(R.string.more_safe_name), -1, null, -1, R.string.create_safe_folder, this);

        /**
         * 初始化各view对象
         */
        initViews();

        //UI数据绑定
        refresh();


        // Runs after refresh because refresh creates the adapter this sets the listener on, just
        // as initViews must run before refresh, which uses recyclerView.
        hideEmpty();
    }

    public void refresh() {
        //准备数据
        adapter = new SafeFolderAdapter(SafeFolderListActivity.this, R.layout.recycler_view_item_safe_folder, folders);
        recyclerView.setLayoutManager(new LinearLayoutManager(SafeFolderListActivity.this));
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new ItemDecorationSafeBoxFolder(this, folders));

        presenter = new SafeFolderListPresenterImpl(this);
        // The presenter is given this activity as its view, and loading starts only once the
        // adapter exists, so showFolders always has an adapter to notify.
        presenter.loadFolders();

    }

    public void hideEmpty() {
        adapter.setOnItemClickListener(this);
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_safe_folder);
    }

    @Override
    public void showFolders(List<Folder> data) {
        // clear and addAll keep the list object the adapter and decoration hold, and
        // invalidateItemDecorations makes the decoration recompute its offsets for the new
        // folders.
        folders.clear();
        folders.addAll(data);
        adapter.notifyDataSetChanged();
        recyclerView.invalidateItemDecorations();
    }

    @Override
    public void onClick(View v) {
        SafeCreateFolderActivity.startForResult(this, createRequest);
    }

    /**
     * 条目点击回调
     */
    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int index) {
        Folder folder = folders.get(index);
        int type = folder.getFolderType();
        // Picture and video folders share the preview list with a different presenter class, text
        // and cloud folders share the other list, and any other type does nothing.
        if (EnumType.FolderType.PICTURE.code == type) {
            SafePreviewListActivity.start(this, folder.getFolderId(), SafePictureListPresenterImpl.class, folder.getName());
        } else if (EnumType.FolderType.VIDEO.code == type) {
            SafePreviewListActivity.start(this, folder.getFolderId(), SafeVideoListPresenterImpl.class, folder.getName());
        } else if (EnumType.FolderType.VOICE.code == type) {
            SafeVoiceListActivity.start(this, folder.getFolderId(), folder.getName());
        } else if (EnumType.FolderType.TEXT.code == type || EnumType.FolderType.CLOUD.code == type) {
            SafeOtherListActivity.launch(this, folder.getName(), folder.getFolderId(), folder.getFolderType());
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int index) {
        //长按条目
        final Folder folder = folders.get(index);
        final ArrayList<String> strings = new ArrayList<>();
        strings.add(getString(R.string.info));
        // Delete is offered only for unlocked folders, so dialog position 1 can only be chosen for
        // them.
        if (folder.getLockType() == EnumType.FolderLockType.UN_LOCKED.code) {
            strings.add(getString(R.string.delete));
        }

        final OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(SafeFolderListActivity.this, strings);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                switch (position) {
                    // 对应条目是文件夹信息
                    case 0:
                        SafeFolderInfoActivity.launch(SafeFolderListActivity.this, infoRequest, folder.getFolderId());
                        break;
                    // 对应条目是删除文件夹
                    case 1:
                        // The dialog has an empty title, and its callback ignores the result value
                        // and deletes the folder through the presenter.
                        showConfirmCancelDialog(SafeFolderListActivity.this, "", getString(R.string.safe_dialog_content_delete_file), new IDialogCallBack() {
                            @Override
                            public void onResult(Object op) {
                                presenter.deleteFolder(folder);
                            }
                        }, null);
                        break;
                    default:
                        break;
                }
            }
        });
        // Returns false even though the dialog has already been shown.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; both request codes reload, since creating or
        // editing a folder can change the list.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == createRequest) {
            //创建文件夹返回
            presenter.loadFolders();
        } else if (requestCode == infoRequest) {
            //编辑文件夹返回
            presenter.loadFolders();
        }
    }
}
